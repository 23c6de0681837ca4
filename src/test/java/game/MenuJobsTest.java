/*
 * Plays the menu jobs in name order on one new game that starts with the first starter beast,
 * using the phone's shortcut and soft keys. The class keeps its own helpers. content unwraps the
 * DialogPanel on top, pick moves through the MessageDialog's choices by label, message reads and
 * closes the next MessageBox, and idle checks the game thread's stack through Phone. Each test
 * builds on what the one before left: the party of four, the used items, the ranch storage, the
 * synthesized beast and the save.
 */
package game;

import static game.Phone.field;
import static game.Phone.stack;
import static game.Phone.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.*;

/** Jobs 25-34, 37, 40: the main and system menus and what they open, played from a new game with the phone's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
   /**
    * Set once in setup and read by every test and helper.
    */
   static GameWorld w;

   @BeforeClass
   public static void starter() {
      w = Phone.newGame();
      toIdle();
      Phone.press(Phone.UP);
      Phone.press(Phone.UP); // facing 老兵
      Phone.press(Phone.FIRE);
      // Fire is pressed until a beast has joined, which takes the first choice of the starter
      // list.
      while (w.party == null || w.party.length == 0) {
         Phone.press(Phone.FIRE); // his talk, then 小青龙
      }
      toIdle();
   }

   @Test
   public void j1EveryMainMenuItemOpensItsOwnScreen() {
      // items and screens are parallel arrays: each label must open the screen at the same index.
      // The system entry is checked apart because it opens a choice dialog.
      String[] items = {"神兽", "物品", "人物", "图鉴", "任务", "商城"};
      Class[] screens = {PetMenu.class, ItemMenuPanel.class, EquipScreen.class, MenuScreen.class, QuestScreen.class,
            UnlockScreen.class};
      for (int i = 0; i < items.length; i++) {
         mainMenu(items[i]);
         final Class screen = screens[i];
         waitFor(items[i], () -> screen.isInstance(content()));
         // The right soft key closes each screen, and waiting for idle keeps the next press from
         // landing on a busy map.
         Phone.press(Phone.RIGHT_SOFT);
         waitFor("the map", () -> idle());
      }
      mainMenu("系统");
      waitFor("the system menu", () -> Screen.top() instanceof MessageDialog);
      assertEquals("音量设置", ((MessageDialog) Screen.top()).getSelectedText());
      pick("继续游戏");
      waitFor("the map", () -> idle());
   }

   @Test
   public void j2PartyDetailsFlipThroughTheBeastsAndOneToThreeFight() {
      // Together with the starter, the party now has four beasts, kept in order in p.
      w.addBeastByType(2, 5);
      w.addBeastByType(3, 5);
      w.addBeastByType(9, 3); // the third and fourth join standing by
      Monster[] p = w.party;
      // '0' opens the party list, and fire on the first beast opens its actions.
      Phone.press('0');
      waitFor("the party", () -> content() instanceof PetMenu);
      Phone.press(Phone.FIRE);
      pick("详细资料");
      waitFor("the details", () -> content() instanceof PetInfoPanel);
      assertEquals("小青龙-属性", content().title);
      // DOWN in the details turns to the next beast's page.
      Phone.press(Phone.DOWN);
      assertEquals("小火雀-属性", content().title);
      Phone.press(Phone.RIGHT_SOFT);
      waitFor("the party", () -> content() instanceof PetMenu);
      // p[1] already fights, so turning on p[2] makes three and p[3] is refused. Turning 1 and 2
      // off leaves one fighter, and turning off 0 is then refused.
      toggle(2);
      toggle(3);
      assertEquals("至多只能有三只神兽出战!", message());
      assertTrue(p[0].active && p[1].active && p[2].active && !p[3].active);
      toggle(1);
      toggle(2);
      toggle(0);
      assertEquals("至少需要一只神兽出战!", message());
      assertTrue(p[0].active && !p[1].active && !p[2].active && !p[3].active);
      Phone.press(Phone.RIGHT_SOFT);
      waitFor("the map", () -> idle());
   }

   @Test
   public void j3TheBagUsesOnOneOrAllNotOnTheDeadUnlessItRevivesDiscardsAndEquips() {
      Monster[] p = w.party;
      // Item 71 is added twice and each other item once. The hp values make the healing show: 10 +
      // 50 = 60 on the first use.
      for (int id : new int[] {71, 71, 76, 91, 53, 741, 501}) {
         w.addItem(id, 1);
      }
      p[0].hp = 10;
      p[1].hp = 0;
      Phone.press('*');
      waitFor("the bag", () -> content() instanceof ItemMenuPanel);
      assertEquals(71, selectedItem());
      // use(n) aims at the n-th beast. Beast 1 is at 0 hp, so item 71 is refused and not used up.
      use(0);
      assertEquals("使用成功", message());
      assertEquals(60, p[0].hp);
      assertEquals(1, count(71));
      use(1);
      assertEquals("无法对已死亡的神兽使用!", message());
      assertEquals(0, p[1].hp);
      assertEquals(1, count(71));
      Phone.press(Phone.DOWN); // 还魂散 revives
      use(1);
      assertEquals("使用成功", message());
      // Using the only 76 empties its stack, so the selection moves on to item 91.
      assertEquals(20, p[1].hp);
      assertEquals(91, selectedItem()); // 群体还丹, for every beast
      Phone.press(Phone.FIRE);
      pick("使用");
      waitFor("the target", () -> Screen.top() instanceof MessageDialog);
      // '全部' heals every beast. From 60 and 20, each gains 50, capped at maxHp: 110 and 70.
      pick("全部");
      assertEquals("使用成功", message());
      assertEquals(Math.min(110, p[0].maxHp), p[0].hp);
      assertEquals(Math.min(70, p[1].maxHp), p[1].hp);
      Phone.press(Phone.RIGHT);
      assertEquals(53, selectedItem());
      Phone.press(Phone.FIRE);
      pick("丢弃");
      // Discarding removes the whole stack of 53, not just one.
      waitFor("the stack gone", () -> count(53) == 0);
      Phone.press(Phone.RIGHT);
      assertEquals(741, selectedItem());
      Phone.press(Phone.FIRE); // special items are only shown
      Phone.press(Phone.RIGHT);
      assertEquals(501, selectedItem());
      Phone.press(Phone.FIRE);
      pick("装备");
      waitFor("the badge slots", () -> content() instanceof ChoiceMenu);
      Phone.press(Phone.FIRE);
      assertEquals("装备成功，请按快捷键7键到人物栏查看装备情况.", message());
      // Equipping moves the item from the bag into player slot 0.
      assertEquals(501, w.player.slots[0].code);
      assertEquals(0, count(501));
      Phone.press(Phone.RIGHT_SOFT);
      waitFor("the map", () -> idle());
   }

   @Test
   public void j4TheHeroScreenUnequipsAndEquipsAndKeepsSlotsTwoAndThreeShutUnpaid() {
      // '7' opens the hero screen, and the left soft key opens its badge slots.
      Phone.press('7');
      waitFor("the hero", () -> content() instanceof EquipScreen);
      Phone.press(Phone.LEFT_SOFT);
      waitFor("the badge slots", () -> content() instanceof ChoiceMenu);
      Phone.press(Phone.FIRE);
      pick("卸下");
      waitFor("the badge back in the bag", () -> count(501) == 1);
      assertNull(w.player.slots[0]);
      Phone.press(Phone.FIRE);
      pick("装备");
      waitFor("the bag's badges", () -> content() instanceof ItemListPanel);
      Phone.press(Phone.FIRE);
      waitFor("the badge on", () -> w.player.slots[0] != null);
      assertEquals(0, count(501));
      // Wearing the badge again sets attackPercent to 2.
      assertEquals(2, w.player.attackPercent);
      Phone.press(Phone.DOWN); // 未开通
      Phone.press(Phone.FIRE);
      waitFor("the offer", () -> Screen.top() instanceof MessageDialog);
      assertEquals("开通徽章栏2和3？", field(MessageDialog.class, Screen.top(), "title"));
      pick("确定"); // the charge answers unpaid
      waitFor("the hero again", () -> content() instanceof EquipScreen);
      // After the refused charge, unlock7 stays false and slot 1 stays empty.
      assertFalse(UnlockScreen.unlock7);
      assertNull(w.player.slots[1]);
      Phone.press(Phone.RIGHT_SOFT);
      waitFor("the map", () -> idle());
   }

   @Test
   public void j5TheBestiaryOpensSeenSpeciesOnlyAndTheQuestLogListsTheQuests() {
      // '3' opens the bestiary. A seen species opens its page, while an unseen one leaves the list
      // on top.
      Phone.press('3');
      waitFor("the bestiary", () -> content() instanceof MenuScreen);
      Phone.press(Phone.FIRE); // 小青龙, seen
      waitFor("its page", () -> content() instanceof PetScreen);
      Phone.press(Phone.RIGHT_SOFT);
      waitFor("the bestiary", () -> content() instanceof MenuScreen);
      for (int i = 0; i < 3; i++) {
         Phone.press(Phone.DOWN); // 黄巾兽, never seen
      }
      Phone.press(Phone.FIRE);
      assertTrue(content() instanceof MenuScreen);
      Phone.press(Phone.RIGHT_SOFT);
      waitFor("the map", () -> idle());
      Phone.press('#');
      waitFor("the quests", () -> content() instanceof QuestScreen);
      ScrollList quests = (ScrollList) field(QuestScreen.class, content(), "taskList");
      // The quest log's first entry is the main quest.
      assertEquals("神兽之路", ((SkillEntry) quests.getSelected()).name);
      Phone.press(Phone.RIGHT_SOFT);
      waitFor("the map", () -> idle());
   }

   @Test
   public void j6TheRanchTakesAndGivesBackBeastsKeepingOneCarriedAndFiftyStored() {
      Monster dragon = w.party[0], bird = w.party[1], tiger = w.party[2], boar = w.party[3];
      talk("村长");
      pick("训兽场");
      // Fire is pressed through the NPC's lines until the ranch's choice dialog opens.
      while (!(Screen.top() instanceof MessageDialog)) {
         Phone.press(Phone.FIRE); // his word on the ranch
      }
      pick("存入神兽");
      // After each deposit one beast still fights. The last carried beast, the bird, is then
      // refused, so the party ends at one.
      for (Monster m : new Monster[] {dragon, tiger, boar}) { // 小青龙 is the only one fighting
         deposit(m);
         assertEquals(m.getLabel() + "已存入训兽场", message());
         assertEquals(1, w.countActive());
      }
      deposit(bird);
      assertEquals("至少需要携带一只神兽", message());
      assertEquals(1, w.party.length);
      Phone.press(Phone.RIGHT_SOFT);
      pick("取出神兽");
      waitFor("the stored beasts", () -> content() instanceof PetMenu);
      // Each withdrawal appends the beast after those carried: bird, dragon, then tiger.
      for (int i = 0; i < 2; i++) {
         Phone.press(Phone.FIRE);
         pick("取出");
         assertTrue(message().endsWith("回到了身边"));
      }
      assertEquals(1, stored()); // 野猪兽 only
      assertEquals("小火雀小青龙小白虎", w.party[0].name + w.party[1].name + w.party[2].name);
      // Filling the party to six with species 10 forces a swap: the chosen party beast goes into
      // storage, and the boar comes back into slot 5.
      while (w.party.length < 6) {
         w.addBeastByType(10, 3);
      }
      Phone.press(Phone.FIRE);
      pick("取出");
      assertEquals("请替换身上的神兽", message());
      waitFor("the party", () -> content() instanceof PetMenu);
      Phone.press(Phone.FIRE); // 小火雀 goes in its place
      assertEquals("小火雀已存入训兽场，野猪兽回到了身边", message());
      assertEquals("野猪兽", w.party[5].name);
      assertEquals(1, stored());
      // Level-1 beasts of species 9 are stored directly until the count reaches 50, the limit that
      // the next deposit hits.
      while (stored() < 50) {
         w.storeBeast(GameResources.findMonster(9).spawn(1));
      }
      Phone.press(Phone.RIGHT_SOFT);
      pick("存入神兽");
      deposit(w.party[0]);
      assertEquals("训兽场的神兽数已满", message());
      assertEquals(6, w.party.length);
      assertEquals(50, stored());
      Phone.press(Phone.RIGHT_SOFT);
      pick("离开");
      toIdle();
   }

   @Test
   public void j7SynthesisJoinsTwoBeastsByAnOpenRecipeAndAStone() {
      Monster dragon = w.party[0], tiger = w.party[1], cat = w.party[2], boar = w.party[5];
      int party = w.party.length;
      w.player.hasSetBonus = true; // no wild beasts on the way
      Phone.press(Phone.DOWN);
      // LEFT is held a second at a time until map 2 has loaded.
      while (w.map.levelId != 2) {
         Phone.hold(Phone.LEFT, 1000); // along the village road to its west gate
      }
      toIdle();
      w.setRecipeTierOpen(3, true); // three-star recipes open, two-star ones not
      talk("炼丹师");
      pick("配方书");
      waitFor("the recipe book", () -> content() instanceof RecipeScreen);
      // The book shows one tier per page. RIGHT goes from tier 1 (one recipe) to the closed tier 2
      // (no recipes, 'not open' title) to tier 3 (one recipe).
      ScrollList recipes = (ScrollList) field(RecipeScreen.class, content(), "list");
      assertEquals("1星合成配方", content().title);
      assertEquals(1, recipes.size());
      Phone.press(Phone.RIGHT);
      assertEquals("配方未开启", content().title);
      assertEquals(0, recipes.size());
      Phone.press(Phone.RIGHT);
      assertEquals("3星合成配方", content().title);
      assertEquals(1, recipes.size());
      Phone.press(Phone.RIGHT_SOFT);
      toIdle();
      talk("炼丹师");
      pick("合成");
      waitFor("synthesis", () -> content() instanceof SynthesisScreen);
      // With both slots empty, three RIGHT presses move the cursor to the synthesize button.
      for (int i = 0; i < 3; i++) {
         Phone.press(Phone.RIGHT);
      }
      Phone.press(Phone.FIRE); // 合成
      assertEquals("请先选择要合成的神兽", message());
      choose(dragon, tiger);
      // A pair without a recipe is refused by name. The boar and the cat match a recipe but still
      // need a stone.
      assertEquals("#0000cc小青龙#无法与#00cc00小白虎#合成!", message());
      choose(boar, cat);
      waitFor("the stone's warning", () -> Screen.top() instanceof MessageDialog);
      pick("确定");
      assertEquals("合成石不足!", message());
      waitFor("the stones' offer", () -> Screen.top() instanceof MessageDialog);
      pick("确定"); // the charge answers unpaid
      waitFor("synthesis", () -> content() instanceof SynthesisScreen);
      // A refusal uses up nothing: no stones are taken and the party size stays the same.
      assertEquals(0, count(740));
      assertEquals(party, w.party.length);
      Phone.press(Phone.RIGHT_SOFT);
      toIdle();
      talk("炼丹师");
      pick("合成石");
      toIdle();
      talk("炼丹师");
      pick("合成");
      waitFor("synthesis", () -> content() instanceof SynthesisScreen);
      choose(boar, cat);
      waitFor("the stone's warning", () -> Screen.top() instanceof MessageDialog);
      pick("确定");
      // Waits until the game thread sleeps in DrawUtil.sleep called from
      // SynthesisScreen.keyPressed, the pause that shows the new beast, before fire ends it.
      waitFor("the new beast shown", () -> stack().matches(".*DrawUtil\\.sleep[^,]*, [^,]*SynthesisScreen\\.keyPressed.*"));
      Phone.press(Phone.FIRE);
      assertEquals("野猪兽 与 山猫兽 合成为 石灵了", message());
      assertEquals(1, count(740));
      // Two beasts become one: the party shrinks by one, species 12 sits at the new last index
      // (party - 2), and neither input remains.
      assertEquals(party - 1, w.party.length);
      assertEquals(12, w.party[party - 2].species.id);
      assertFalse(Arrays.asList(w.party).contains(boar) || Arrays.asList(w.party).contains(cat));
      Phone.press(Phone.RIGHT_SOFT);
      toIdle();
   }

   @Test
   public void j8EveryPaidExtraIsConfirmedThenRefusedUnpaidAndGivesNothing() {
      int money = w.points, level = w.party[0].getLevel();
      Phone.press('1');
      waitFor("the extras", () -> content() instanceof UnlockScreen);
      TextListMenu offers = (TextListMenu) field(UnlockScreen.class, content(), "menu");
      // One title per offer, in list order. Each offer is confirmed and refused, then DOWN moves
      // to the next.
      String[] titles = {"开通双倍经验？", "全部神兽提升5级？", "购买金钱5000？", "购买合成石5个？"};
      for (int i = 0; i < titles.length; i++) {
         Phone.press(Phone.FIRE);
         waitFor("the offer", () -> Screen.top() instanceof MessageDialog);
         assertEquals(titles[i], field(MessageDialog.class, Screen.top(), "title"));
         pick("确定"); // the charge answers unpaid
         waitFor("the extras", () -> content() instanceof UnlockScreen);
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.RIGHT_SOFT);
      waitFor("the map", () -> idle());
      Phone.press(Phone.RIGHT_SOFT); // the extras full screen
      waitFor("the extras", () -> content() instanceof UnlockScreen);
      Phone.press(Phone.FIRE);
      waitFor("the offer", () -> Screen.top() instanceof MessageDialog);
      pick("确定");
      waitFor("the extras", () -> content() instanceof UnlockScreen);
      Phone.press(Phone.RIGHT_SOFT);
      waitFor("the map", () -> idle());
      // Nothing paid for has changed: unlock3 is false, and money, level and item counts are as
      // before.
      assertFalse(UnlockScreen.unlock3);
      assertEquals(money, w.points);
      assertEquals(level, w.party[0].getLevel());
      assertEquals(0, count(28));
      assertEquals(1, count(740)); // the one left from synthesis
   }

   @Test
   public void j9SaveFromTheMainMenuThenBackToTheTitleAfterConfirming() {
      mainMenu("存档");
      assertEquals("存档成功", message());
      GameData saved = GameResources.loadGame();
      assertNotNull(saved);
      // The save written from the main menu holds as many beasts as the party.
      assertEquals(w.party.length, saved.party.length);
      Phone.press('9');
      waitFor("the system menu", () -> Screen.top() instanceof MessageDialog);
      pick("返回标题");
      waitFor("the confirmation", () -> Screen.top() instanceof MessageDialog);
      // Cancelling the confirmation returns to the map; only confirming leads to the title.
      pick("取消");
      waitFor("the map", () -> idle());
      Phone.press('9');
      waitFor("the system menu", () -> Screen.top() instanceof MessageDialog);
      pick("返回标题");
      waitFor("the confirmation", () -> Screen.top() instanceof MessageDialog);
      pick("确定");
      Phone.waitForTop(TitleScreen.class, 15000);
   }

   // ---- playing helpers ----

   /** Opens the main menu with the left soft key and takes the item with the given label. */
   static void mainMenu(String label) {
      Phone.press(Phone.LEFT_SOFT);
      waitFor("the main menu", () -> content() instanceof ListMenu);
      ListMenu menu = (ListMenu) content();
      while (!((BlinkingLabel) menu.list.getSelected()).text.equals(label)) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
   }

   /** In the choice list on top, moves to the given label and takes it. */
   static void pick(String label) {
      MessageDialog menu = (MessageDialog) Screen.top();
      for (int i = 0; !label.equals(menu.getSelectedText()); i++) {
         // Fails after 10 DOWN presses, with the label as message, when the label never comes up.
         assertTrue(label, i < 10);
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
   }

   /** In the party list, goes to the n-th beast and toggles whether it fights. */
   static void toggle(int n) {
      PetMenu menu = (PetMenu) content();
      // The selection is matched by identity with w.party[n].
      while (menu.getSelected() != w.party[n]) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
      pick("出战/休息");
   }

   /** In the bag's recovery tab, uses the selected item on the n-th beast. */
   static void use(int n) {
      Phone.press(Phone.FIRE);
      pick("使用");
      waitFor("the target", () -> Screen.top() instanceof MessageDialog);
      // The target list opens on beast 0, so n DOWN presses reach beast n.
      for (int i = 0; i < n; i++) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
   }

   static int selectedItem() {
      // Reads ItemMenuPanel's private itemList and returns the selected stack's item code.
      return ((ItemStack) ((ScrollList) field(ItemMenuPanel.class, content(), "itemList")).getSelected()).item.code;
   }

   static int count(int id) {
      int n = 0;
      for (ItemStack item : w.items) {
         n += item != null && item.item.code == id ? item.count : 0;
      }
      return n;
   }

   /** Walks to the tile below the named object on this map, faces it, talks, and reads on to its choice list. */
   static void talk(String name) {
      MapObject npc = null;
      // When several objects share the name the last one wins; npc stays null when none has it.
      for (MapObject o : w.map.mapObjects) {
         npc = name.equals(o.name) ? o : npc;
      }
      Phone.walkTo(npc.getTileX(), npc.getTileY() + 1);
      Phone.step(Phone.UP);
      Phone.press(Phone.FIRE);
      // Fire is pressed through the lines and fails after 20 presses without a choice dialog.
      for (int i = 0; !(Screen.top() instanceof MessageDialog); i++) {
         assertTrue(name, i < 20);
         Phone.press(Phone.FIRE);
      }
   }

   /** In the ranch's deposit list, deposits the given beast. */
   static void deposit(Monster m) {
      waitFor("the party", () -> content() instanceof PetMenu);
      PetMenu menu = (PetMenu) content();
      while (menu.getSelected() != m) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
      pick("存入");
   }

   /** The number of beasts in the ranch. */
   static int stored() {
      byte[] data = (byte[]) field(GameWorld.class, w, "storageData");
      // The first two bytes of storageData hold the stored count, high byte first. For bytes 0 and
      // 50 this gives 0 << 8 | 50 = 50, and & 255 keeps the low byte unsigned. With no data the
      // ranch counts as empty.
      return data == null ? 0 : data[0] << 8 | data[1] & 255;
   }

   /** On the synthesis screen, puts the two beasts in its slots and presses 合成. */
   static void choose(Monster a, Monster b) {
      SynthesisScreen screen = (SynthesisScreen) content();
      for (int slot = 0; slot < 2; slot++) {
         // RIGHT is pressed until the slot is the selected index, then the beast for it is picked
         // from the party list by identity.
         while ((Integer) field(SynthesisScreen.class, screen, "selectedIndex") != slot) {
            Phone.press(Phone.RIGHT);
         }
         Phone.press(Phone.FIRE);
         pick("选择神兽");
         waitFor("the party", () -> content() instanceof PetMenu);
         PetMenu menu = (PetMenu) content();
         while (menu.getSelected() != (slot == 0 ? a : b)) {
            Phone.press(Phone.DOWN);
         }
         Phone.press(Phone.FIRE);
         pick("选择");
         // Waits for the same SynthesisScreen instance to return before the next slot.
         waitFor("synthesis", () -> content() == screen);
      }
      // From slot 1, two RIGHT presses reach the synthesize button.
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.RIGHT); // 合成
      Phone.press(Phone.FIRE);
   }

   /** The content of the titled panel on top, if one is. */
   static BaseScreen content() {
      Screen top = Screen.top();
      // null when no DialogPanel is on top, so instanceof checks on the result are then false.
      return top instanceof DialogPanel ? (BaseScreen) field(DialogPanel.class, top, "content") : null;
   }

   /** The text of the next message box shown, once it has closed (5 closes one that waits for a key). */
   static String message() {
      waitFor("a message", () -> Screen.top() instanceof MessageBox);
      final Screen box = Screen.top();
      while (Screen.top() == box) {
         // Only boxes with a negative timeout wait for a key. The others close on their own and
         // are polled every 50 ms.
         if ((Long) field(MessageBox.class, box, "timeout") < 0) {
            Phone.press(Phone.FIRE);
         }
         Phone.sleep(50);
      }
      return (String) field(MessageBox.class, box, "text");
   }

   /** The map is on top and the game waits for keys on it (no script, battle or map load running). */
   static boolean idle() {
      String s = stack();
      // The same check as MapJobsTest.idle, without the interact frame.
      return Screen.top() == GameWorld.instance && s.indexOf("runScript") < 0 && s.indexOf("GameWorld.show") < 0
            && s.indexOf("loadMap") < 0 && s.indexOf("Battle") < 0;
   }

   static void toIdle() {
      // Fire is pressed again and again, with no wait and no bound, until the game is idle.
      while (!idle()) {
         Phone.press(Phone.FIRE);
      }
   }
}
