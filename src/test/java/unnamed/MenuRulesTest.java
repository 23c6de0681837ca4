/*
 * Drives dialogs, text boxes and lists with the phone's keys. A modal dialog runs as a task
 * through Phone.runAlone while the test thread presses keys through pressUntil until that task is
 * done. The class fixture world is built on map 1 at 26,25 with a player, and the unlock test
 * checks that its points and bag stay unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Phone;

/** Menu rules; modal dialogs run through Phone.runAlone and are answered with the phone's keys. */
public class MenuRulesTest {
   static GameWorld world;

   @BeforeClass
   public static void start() {
      Phone.start();
      Phone.waitUntil(() -> GameResources.monsters != null, 20000);
      world = new GameWorld(1, 26, 25);
      world.initPlayer();
   }

   static void pressUntil(int key, Phone.Condition done) {
      // Stops as soon as done holds; the final assert makes a dialog that never reacts fail after
      // 40 presses instead of blocking.
      for (int n = 0; n < 40 && !done.holds(); n++) {
         Phone.press(key);
      }
      assertTrue(done.holds());
   }

   @Test
   public void aDialogConfirmsItsChoiceAndCancelsOnlyWhereAllowed() throws Exception {
      final MessageDialog menu = new MessageDialog(new String[] {"买", "卖", "离开"}, true);
      FutureTask<Integer> picked = Phone.runAlone(() -> {
         menu.run();
         return menu.getDepth();
      });
      // UP from the first of three options wraps to the last, index 2, which FIRE then confirms.
      pressUntil(Phone.UP, () -> menu.getSelectedIndex() == 2);
      pressUntil(Phone.FIRE, picked::isDone);
      // After run ends, getDepth must be 0 and the confirmed label must be 离开.
      assertEquals(0, picked.get().intValue());
      assertEquals("离开", menu.getSelectedText());

      // With true as the second argument, FIRE answers yes and RIGHT_SOFT answers no.
      FutureTask<Boolean> yes = Phone.runAlone(() -> MessageDialog.confirm("确定存档吗？", true));
      pressUntil(Phone.FIRE, yes::isDone);
      assertTrue(yes.get());
      FutureTask<Boolean> no = Phone.runAlone(() -> MessageDialog.confirm("确定存档吗？", true));
      pressUntil(Phone.RIGHT_SOFT, no::isDone);
      assertFalse(no.get());
      MessageDialog choice = new MessageDialog("去哪？", new String[] {"村里", "林中"}, 4, 0, false); // a script's
      // Built with false, these dialogs do not take RIGHT_SOFT as a cancel, so onKey returns
      // false.
      assertFalse(choice.onKey(Phone.RIGHT_SOFT, 0));
      assertFalse(new MessageDialog("是否存档？", new String[] {"存档", "不存档"}, false).onKey(Phone.RIGHT_SOFT, 0));
   }

   @Test
   public void aTextShownLetterByLetterIsShownWholeByFiveAndALongOneKeepsItsNewestLineInView() {
      DialogBox line = new DialogBox(null, "ab", null, 0);
      // The first FIRE shows the rest of the text and keeps the box open; only the second FIRE
      // closes it.
      assertFalse(line.onKey(Phone.FIRE, 0));
      assertTrue(line.onKey(Phone.FIRE, 0));

      StringBuffer text = new StringBuffer();
      for (int i = 0; i < 40; i++) {
         text.append("ab\n");
      }
      Toast toast = new Toast(text.toString());
      // perPage is how many whole lines fit on the screen; 40 lines need more than one page, so
      // the box must scroll.
      int perPage = game.GameScreen.screenHeight / DrawUtil.lineHeight;
      for (int n = 0; n < 2 * (perPage + 1) + 1; n++) {
         toast.onKey(0, 0); // letter by letter to the first letter of the second line past the first page
      }
      Image shown = Image.createImage(game.GameScreen.screenWidth, game.GameScreen.screenHeight);
      toast.paintContent(shown.getGraphics(), 0, 0);
      // Reads the pixels of the last whole line slot, perPage - 1 lines down, and looks for white,
      // which shows that the newest line is drawn on the bottom row.
      int[] row = new int[shown.getWidth() * DrawUtil.lineHeight];
      shown.getRGB(row, 0, shown.getWidth(), 0, (perPage - 1) * DrawUtil.lineHeight, shown.getWidth(), DrawUtil.lineHeight);
      boolean written = false;
      for (int i = 0; i < row.length; i++) {
         written |= (row[i] & 0xFFFFFF) == 0xFFFFFF;
      }
      assertTrue(written); // the line being written stands on the bottom row
   }

   /**
    * Each row is 10 high and logs its id, with * when selected, into a static buffer that shown
    * clears before each paint.
    */
   static class Row implements Drawable {
      static StringBuffer painted = new StringBuffer();
      final int id;

      Row(int id) {
         this.id = id;
      }

      public void paint(Graphics g, int x, int y, int w, boolean selected) {
         painted.append(id).append(selected ? "*" : "");
      }

      public int measure() {
         return 10;
      }
   }

   static String shown(ScrollList list, Graphics g) {
      Row.painted.setLength(0);
      list.paint(g, 0, 0);
      return Row.painted.toString();
   }

   @Test
   public void listsWrapTheirSelectionAndScrollToKeepItInView() {
      Graphics g = Image.createImage(100, 100).getGraphics();
      ScrollList list = new ScrollList();
      list.height = 33; // three rows of 10 + 1
      for (int i = 0; i < 6; i++) {
         list.addItem(new Row(i));
      }
      // The first page shows rows 0 to 2 with 0 selected. Two DOWNs move the mark to 2 without
      // scrolling, the next scrolls one row, and two more reach 5 on the last page. DOWN from the
      // last row wraps to 0 and back to the top, and UP from 0 wraps to 5.
      assertEquals("0*12", shown(list, g));
      list.onKey(Phone.DOWN, 0);
      list.onKey(Phone.DOWN, 0);
      assertEquals("012*", shown(list, g));
      list.onKey(Phone.DOWN, 0);
      assertEquals("123*", shown(list, g));
      list.onKey(Phone.DOWN, 0);
      list.onKey(Phone.DOWN, 0);
      assertEquals("345*", shown(list, g));
      list.onKey(Phone.DOWN, 0);
      assertEquals("0*12", shown(list, g));
      list.onKey(Phone.UP, 0);
      assertEquals("345*", shown(list, g));
      // Removing the selected last row moves the selection to row 4, the new last row.
      list.removeItem(list.getSelected());
      assertEquals(4, ((Row) list.getSelected()).id);

      TextListMenu menu = new TextListMenu();
      menu.height = 3 * DrawUtil.lineHeight;
      menu.addItem("甲", null);
      menu.addItem("乙", null);
      menu.addItem("丙", null);
      // UP from the first label wraps to 丙, and DOWN from the last wraps to 甲.
      menu.onKey(Phone.UP, 0);
      assertEquals("丙", menu.getSelectedLabel());
      menu.onKey(Phone.DOWN, 0);
      assertEquals("甲", menu.getSelectedLabel());
      menu.onKey(Phone.UP, 0);
      menu.clear();
      menu.addItem("丁", null);
      // The UP before clear left the selection on the third slot; after one label is added,
      // clampSelection pulls it back into range so 丁 is selected.
      menu.clampSelection();
      assertEquals("丁", menu.getSelectedLabel());
   }

   @Test
   public void aPaidExtraConfirmedButUnpaidGivesNothing() throws Exception {
      int money = world.points;
      // tryUnlock(2) is confirmed with FIRE but never paid, so it returns false, and the points
      // and every bag slot stay as they were.
      FutureTask<Boolean> bought = Phone.runAlone(() -> UnlockScreen.tryUnlock(2));
      pressUntil(Phone.FIRE, bought::isDone);
      assertFalse(bought.get());
      assertEquals(money, world.points);
      for (int i = 0; i < world.items.length; i++) {
         assertNull(world.items[i]);
      }
      // redeemCode with 10, confirmed but not paid, must return false, leave extra 10 locked and
      // log nothing to AchievementUploader.
      FutureTask<Boolean> gate = Phone.runAlone(() -> UnlockScreen.redeemCode("激活完整版，继续冒险？", 10)); // op 49
      pressUntil(Phone.FIRE, gate::isDone);
      assertFalse(gate.get());
      assertFalse(UnlockScreen.isUnlocked(10));
      assertTrue(AchievementUploader.log.isEmpty());
   }
}
