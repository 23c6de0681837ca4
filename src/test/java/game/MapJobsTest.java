/*
 * Plays the village jobs in name order on one new game and holds the helpers that ForestJobsTest
 * also uses. The helpers read private game state by reflection. field walks the class chain,
 * battle scans Screen's static stack, and idle inspects the game thread's stack trace for frames
 * of running work. go, talk, next, fight and toIdle press keys through Phone and poll until the
 * game reaches the wanted state. Each wait fails after 30 seconds with the top screen and the
 * game's stack in its message. The tests share one world, so each relies on those before it.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

import unnamed.AchievementUploader;
import unnamed.BattleScreen;
import unnamed.DialogBox;
import unnamed.GameData;
import unnamed.GameResources;
import unnamed.GameWorld;
import unnamed.ItemStack;
import unnamed.MessageBox;
import unnamed.PictureDialog;
import unnamed.MessageDialog;
import unnamed.Monster;
import unnamed.Screen;
import unnamed.SkillEntry;
import unnamed.TileMap;
import unnamed.TitleScreen;

/** Jobs 9-12, 34-36, 39 in the village (map 1), its door and world map; the last one ends at the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
   @Rule
   public Timeout perJob = Timeout.seconds(60);
   /**
    * The game the helpers act on; ForestJobsTest replaces it with its own game.
    */
   static GameWorld w;
   /**
    * The game thread, looked up by gameThread and cached here.
    */
   static Thread game;

   @BeforeClass
   public static void newGame() {
      w = Phone.newGame();
      w.player.hasSetBonus = true; // no wild beasts on the way
      toIdle(); // the intro and the main quest
   }

   @Test
   public void a1WalkingTurnsThenStepsAndStopsAtObjectsAndWalls() {
      Phone.step(Phone.UP); // facing down: turns only
      assertTile(26, 25);
      assertEquals(3, w.player.getFacing());
      Phone.step(Phone.UP);
      assertTile(26, 24);
      Phone.step(Phone.UP); // 老兵 stands there
      assertTile(26, 24);
      // Bumping into an object shows its name as hoverText, which is cleared once the player walks
      // away.
      assertEquals("老兵", field(w, "hoverText"));
      Phone.hold(Phone.RIGHT, 1200); // to the wall
      assertTile(28, 24);
      assertNull(field(w, "hoverText"));
   }

   @Test
   public void a2WalkableIsTheFloorInsideTheMapAndPassableObjects() {
      TileMap map = w.map;
      assertFalse(map.isWalkable(-1, 25));
      assertFalse(map.isWalkable(25, 28));
      assertFalse(map.isWalkable(0, 25)); // wall
      assertFalse(map.isWalkable(26, 23)); // 老兵
      assertTrue(map.isWalkable(1, 25)); // the door, pass-through
      assertTrue(map.isWalkable(25, 25));
   }

   @Test
   public void b1TheDoorAndTheWorldMapStayShutBeforeTheStarter() {
      // Without a beast, the door runs a refusal instead of loading map 2 and leaves the player on
      // (2, 25).
      Phone.walkTo(1, 25);
      assertEquals("没有神兽，林子里太危险了，先去找老兵吧。", next());
      toIdle();
      assertEquals(1, w.map.levelId);
      assertTile(2, 25);
      talk(16, 23); // 驿站
      assertEquals("要去哪里？", next());
      waitFor("the world map", new Phone.Condition() {
         public boolean holds() {
            return inWorldMap();
         }
      });
      Phone.press(Phone.RIGHT); // 黑风林, not open yet
      Phone.press(Phone.FIRE);
      // Confirming a place that is not open does nothing, so the right soft key backs out and map
      // 1 stays loaded.
      Phone.press(Phone.RIGHT_SOFT);
      toIdle();
      assertEquals(1, w.map.levelId);
   }

   @Test
   public void c1TalkShowsNameAndPortraitRunsTheChosenBranchAndAFollowerTrails() {
      talk(20, 23);
      DialogBox box = (DialogBox) Phone.waitForTop(DialogBox.class, 5000);
      assertEquals("村长", field(box, "title"));
      assertNotNull(field(box, "icon"));
      assertEquals("少年，这里是桃园村。", next());
      Phone.waitForTop(MessageDialog.class, 5000);
      Phone.press(Phone.FIRE); // 神兽
      assertEquals("神兽是我们的伙伴，这是神兽图。", next());
      assertNotNull(field(Phone.waitForTop(PictureDialog.class, 5000), "image"));
      toIdle();
      // The first branch adds no follower. The second one adds one, who trails the player to (23,
      // 24) and stands a tile behind at (22, 24).
      assertNull(w.followers);
      talk(20, 23);
      next();
      Phone.waitForTop(MessageDialog.class, 5000);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE); // 出村
      assertEquals("村西口通往黑风林，小心野兽。让小妹陪你去吧。", next());
      toIdle();
      assertEquals("小妹", w.followers[0].name);
      Phone.walkTo(23, 24);
      assertEquals(22, w.followers[0].getTileX());
      assertEquals(24, w.followers[0].getTileY());
   }

   @Test
   public void d1TheVeteranGivesTheStarterBeastOnce() {
      talk(26, 23);
      assertEquals("这三只神兽，你挑一只吧。", next());
      MessageDialog pick = (MessageDialog) Phone.waitForTop(MessageDialog.class, 5000);
      // The choice opens on the first beast. Taking it gives a level-5 beast whose species is then
      // marked seen.
      assertEquals("小青龙", pick.getSelectedText());
      Phone.press(Phone.FIRE);
      assertEquals("得到了神兽！", next());
      toIdle();
      assertEquals(1, w.party.length);
      assertEquals("小青龙", w.party[0].name);
      assertEquals(5, w.party[0].getLevel());
      assertTrue(w.isSeen(w.party[0].species));
      // A second talk gives a different line and no beast.
      talk(26, 23);
      assertEquals("好好照顾你的神兽。", next());
      toIdle();
      assertEquals(1, w.party.length);
   }

   @Test
   public void e1ChestsGiveMoneyAndItemsOnceAndAPreciousOneStaysShutUnpaid() {
      Phone.walkTo(22, 25);
      Phone.step(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertEquals("获得金钱500", next());
      toIdle();
      Phone.press(Phone.FIRE); // open now: nothing more
      toIdle();
      assertEquals(500, w.points);
      Phone.walkTo(23, 25);
      Phone.step(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertEquals("获得小还丹3个", next());
      assertEquals(3, count(71));
      Phone.walkTo(24, 25);
      Phone.step(Phone.DOWN);
      Phone.press(Phone.FIRE);
      Phone.waitForTop(MessageDialog.class, 5000);
      Phone.press(Phone.FIRE); // buy: the stand-in SDK answers unpaid
      assertEquals("真可惜，宝箱里的东西都是极奇珍贵的！", next());
      toIdle();
      // Declining leaves item 60 out of the bag and chest object 9 active for a later try.
      assertEquals(0, count(60));
      assertTrue(w.map.findObjectById(9).active);
   }

   @Test
   public void f1TheHealerHealsThePartyAndSetsTheRespawnPoint() {
      Monster beast = w.party[0];
      // Dropping hp to 1 makes the full restore visible. The save point becomes map 1 at (22, 24),
      // the tile the player talks from.
      beast.hp = 1;
      talk(22, 23);
      assertEquals("让我看看你的神兽。", next());
      assertEquals("神兽都恢复了！", next());
      toIdle();
      assertEquals(beast.maxHp, beast.hp);
      assertArrayEquals(new short[] {1, 22, 24}, (short[]) field(w, "savePoint"));
   }

   @Test
   public void g1TheSaveStoneSaves() {
      talk(28, 23);
      assertEquals("要记录冒险吗？", next());
      MessageDialog menu = (MessageDialog) Phone.waitForTop(MessageDialog.class, 5000);
      assertEquals("存档", menu.getSelectedText());
      Phone.press(Phone.FIRE);
      assertEquals("存档成功！", next());
      // The save holds the tile below the stone and the 500 from the first chest.
      GameData saved = GameResources.loadGame();
      assertEquals(1, saved.mapId);
      assertEquals(28, saved.tileX);
      assertEquals(24, saved.tileY);
      assertEquals(500, saved.points);
   }

   @Test
   public void h1TheHunterGivesAQuestShownInTheQuestLog() {
      talk(18, 23);
      assertEquals("帮我把这封信交给黑风林的樵夫吧。", next());
      assertEquals("接到新任务：#FF0000送信#", next());
      toIdle();
      assertEquals("神兽之路", w.mainQuest.name);
      assertEquals(1, w.quests.length);
      assertEquals("送信", w.quests[0].name);
      Phone.press('#');
      // The '#' key opens the quest log, whose taskList must hold the very quest object.
      Object list = field(field(Phone.waitForTop(unnamed.DialogPanel.class, 5000), "content"), "taskList");
      assertTrue(((java.util.Vector) field(list, "items")).contains(w.quests[0]));
      Phone.press(Phone.RIGHT_SOFT);
      toIdle();
   }

   @Test
   public void h2QuestsAreUniqueByIdAndTheMainOneIsReplaced() {
      // quest() uses star as the id. Adding id 7 twice keeps two quests (the letter and 7), and
      // adding main quest 8 replaces mainQuest. removeQuest returns the removed entry or null, and
      // removing 8 clears mainQuest. The old main quest is put back for the later jobs.
      SkillEntry main = w.mainQuest, side = quest(7, false), again = quest(7, false), other = quest(8, true);
      w.addQuest(side);
      w.addQuest(again);
      assertEquals(2, w.quests.length);
      w.addQuest(other);
      assertSame(other, w.mainQuest);
      assertSame(side, w.removeQuest(7));
      assertNull(w.removeQuest(7));
      assertSame(other, w.removeQuest(8));
      assertNull(w.mainQuest);
      assertEquals(1, w.quests.length);
      w.addQuest(main);
   }

   @Test
   public void i1TheDoorLeadsToTheForestAndBackWithTheVillageAsLeftAndTheWorldMapTravels() {
      // Map 2 opens at (27, 10), and walking to (28, 10) there returns to map 1 at (2, 25).
      go(1, 25, 2);
      assertTile(27, 10);
      go(28, 10, 1);
      assertTile(2, 25);
      assertFalse(w.map.findObjectById(7).active);
      assertFalse(w.map.findObjectById(8).active);
      assertTrue(w.map.findObjectById(9).active);
      assertEquals(500, w.points);
      talk(16, 23);
      next();
      waitFor("the world map", new Phone.Condition() {
         public boolean holds() {
            return inWorldMap();
         }
      });
      Phone.press(Phone.RIGHT); // 黑风林, open since the visit
      Phone.press(Phone.FIRE);
      toIdle();
      assertEquals(2, w.map.levelId);
      assertTile(25, 10);
   }

   @Test
   public void j1AMapLoadOffersTheAchievementUploadToTheSdk() {
      // 20000 points makes the next map load offer the upload, which fire confirms; the log must
      // then hold the entry with 100.
      w.points = 20000;
      go(28, 10, -1);
      Phone.waitForTop(MessageDialog.class, 10000);
      Phone.press(Phone.FIRE); // 确定
      toIdle();
      assertEquals(1, w.map.levelId);
      assertTrue(AchievementUploader.log.toString(), AchievementUploader.log.contains("腰缠万贯=100"));
   }

   @Test
   public void k1LosingToATrainerWhoMayNotBeLostEndsAtTheTitle() {
      go(1, 25, 2);
      go(14, 10, -1); // the trainer sees the player on the road below him
      assertEquals("站住！和我比试比试！", next());
      // This trainer loss runs the game-over line, then sets exitRequested and returns to the
      // title.
      fight(false);
      assertEquals("出来混，迟早要还的。神仙也有玩完的一天，重新读取进度吧。", next());
      Phone.waitForTop(TitleScreen.class, 10000);
      assertTrue(w.exitRequested);
   }

   // ---- playing helpers (also used by ForestJobsTest) ----

   static void assertTile(int x, int y) {
      // Both coordinates are compared as one string, so a failure shows the whole tile.
      assertEquals(x + "," + y, w.player.getTileX() + "," + w.player.getTileY());
   }

   /** Walks up to the object at (x, y) from the tile below it, faces it and presses 5. */
   static void talk(int x, int y) {
      go(x, y + 1, -1);
      Phone.step(Phone.UP);
      Phone.press(Phone.FIRE);
   }

   /** Walks to a tile (on map {@code mapId}, if it is not -1, the walk ends at its load), winning wild battles and
    *  stopping at anything else that comes up. */
   static void go(int x, int y, int mapId) {
      // Each of at most 400 rounds does one of four things: win a wild battle, wait 50 ms, return
      // at the goal, or walk a path.
      for (int i = 0; i < 400; i++) {
         Screen top = Screen.top();
         BattleScreen battle = battle();
         // A battle without a masterSprite is wild and is won here; a trainer battle is left to
         // the caller.
         if (battle != null && field(battle, "masterSprite") == null) {
            fight(true);
         } else if (!idle()) {
            // With a tile goal, any other screen on top outside a battle ends the walk. With a map
            // goal the loop keeps waiting without pressing.
            if (mapId == -1 && top != GameWorld.instance && battle == null) {
               return; // a dialog: the caller reads it
            }
            Phone.sleep(50);
         } else if (mapId != -1 ? w.map.levelId == mapId : w.player.getTileX() == x && w.player.getTileY() == y) {
            return;
         } else {
            // posX + posY * 4096 packs the position into one number. If walkTo ends idle at the
            // same number, the way is blocked and the assert fails.
            int from = w.player.posX + w.player.posY * 4096;
            Phone.walkTo(x, y);
            assertFalse("blocked on the way to " + x + "," + y, idle() && from == w.player.posX + w.player.posY * 4096);
         }
      }
   }

   /** Plays the battle on top to its end, striking hard to win or standing weak at 1 hp to lose. */
   static void fight(boolean win) {
      waitFor("a battle", new Phone.Condition() {
         public boolean holds() {
            return battle() != null;
         }
      });
      while (battle() != null) {
         for (int i = 0; i < w.party.length; i++) {
            // This is set every turn. To win, attack is 999; to lose, attack is 0 and hp is at
            // most 1, so a beast at 0 stays at 0.
            w.party[i].attack = win ? 999 : 0;
            w.party[i].hp = win ? w.party[i].hp : Math.min(1, w.party[i].hp);
         }
         // Boxes with a timeout close themselves, so fire goes only to the others.
         if (!timedBox()) {
            Phone.press(Phone.FIRE);
         }
         Phone.sleep(30);
      }
   }

   /** The text of the next message, dialog or toast, once it has closed (5 closes those that wait for a key). */
   static String next() {
      waitFor("a message", new Phone.Condition() {
         public boolean holds() {
            return Screen.top() instanceof MessageBox || Screen.top() instanceof DialogBox
                  || Screen.top() instanceof unnamed.Toast;
         }
      });
      Screen box = Screen.top();
      // A MessageBox keeps its text as one String. Other boxes keep lines, which are joined with
      // no separator when they are a String[].
      Object text = box instanceof MessageBox ? field(box, "text") : field(box, "lines");
      // The text is read first, because fire is then pressed until that box has left the top.
      while (Screen.top() == box) {
         if (!timedBox()) {
            Phone.press(Phone.FIRE);
         }
         Phone.sleep(30);
      }
      if (text instanceof String[]) {
         StringBuffer all = new StringBuffer();
         for (int i = 0; i < ((String[]) text).length; i++) {
            all.append(((String[]) text)[i]);
         }
         return all.toString();
      }
      return (String) text;
   }

   /** Presses 5 through whatever the map shows until it waits for keys again. */
   static void toIdle() {
      waitFor("the map, idle", new Phone.Condition() {
         public boolean holds() {
            if (idle()) {
               return true;
            }
            // Fire goes only to screens above the map, so a press on the bare map cannot start a
            // new talk.
            if (!timedBox() && Screen.top() != GameWorld.instance) {
               Phone.press(Phone.FIRE);
            }
            return false;
         }
      });
   }

   static boolean timedBox() {
      Screen top = Screen.top();
      // A timeout of 0 or more marks a box that closes on its own.
      return top instanceof MessageBox && ((Long) field(top, "timeout")).longValue() >= 0;
   }

   /** The map is on top and waits for keys (no script, battle, trainer or map load running). */
   static boolean idle() {
      String s = stack();
      // The map being on top is not enough; the game thread must also be outside every script,
      // show, map-load, battle and interact frame.
      return Screen.top() == GameWorld.instance && s.indexOf("runScript") < 0 && s.indexOf("GameWorld.show") < 0
            && s.indexOf("loadMap") < 0 && s.indexOf("Battle") < 0 && s.indexOf("interact") < 0;
   }

   /** The battle on the game's screen stack, if one runs. */
   static BattleScreen battle() {
      try {
         // Reads Screen's private static Vector and returns the first BattleScreen in it, whether
         // or not it is on top.
         Field f = Screen.class.getDeclaredField("stack");
         f.setAccessible(true);
         Object[] screens = ((java.util.Vector) f.get(null)).toArray();
         for (int i = 0; i < screens.length; i++) {
            if (screens[i] instanceof BattleScreen) {
               return (BattleScreen) screens[i];
            }
         }
         return null;
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   static boolean inWorldMap() {
      StackTraceElement[] s = gameThread().getStackTrace();
      // True while the game thread sleeps directly from ScriptAction, which these tests take as
      // the world map waiting for keys.
      return s.length > 2 && s[1].getMethodName().equals("sleep") && s[2].getClassName().equals("unnamed.ScriptAction");
   }

   static Thread gameThread() {
      if (game == null) {
         // The search picks the thread whose trace contains GameScreen.run. If none is found, game
         // stays null and the next call searches again.
         for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.toString(e.getValue()).indexOf("GameScreen.run") >= 0) {
               game = e.getKey();
            }
         }
      }
      return game;
   }

   static String stack() {
      return Arrays.toString(gameThread().getStackTrace());
   }

   static int count(int id) {
      int n = 0;
      for (int i = 0; i < w.items.length; i++) {
         ItemStack item = w.items[i];
         // Sums every stack with that item code, skipping null slots, so split stacks count
         // together.
         n += item != null && item.item.code == id ? item.count : 0;
      }
      return n;
   }

   static SkillEntry quest(int id, boolean main) {
      SkillEntry quest = new SkillEntry();
      quest.star = id;
      quest.mainSkill = main;
      return quest;
   }

   static Object field(Object o, String name) {
      // Looks in the class and then each superclass, so fields declared in a base screen are
      // found.
      for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
         } catch (NoSuchFieldException e) {
            // look in the superclass
         } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
         }
      }
      throw new IllegalStateException("no field " + name);
   }

   static void waitFor(final String what, final Phone.Condition c) {
      // The wrapper's toString names what was awaited, the top screen and the game's stack, for
      // the failure message after 30 seconds.
      Phone.waitUntil(new Phone.Condition() {
         public boolean holds() {
            return c.holds();
         }

         public String toString() {
            return what + " (top " + Screen.top() + ", game at " + stack() + ")";
         }
      }, 30000);
   }
}
