package game;

import static game.Phone.field;
import static game.Phone.stack;
import static game.Phone.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

import unnamed.BattleScreen;
import unnamed.GameWorld;
import unnamed.ItemStack;
import unnamed.MessageBox;
import unnamed.MessageDialog;
import unnamed.Monster;
import unnamed.Screen;

/** Jobs 16-22: orders, items, capture, flee, the battle shop, victory and defeat, in wild battles on map 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest {
   /**
    * Jobs run by name and share one world. Later jobs rely on earlier ones, for example j18 fills
    * the party to six and j21 frees the sixth slot. The timeout fails a stuck job instead of
    * hanging the run.
    */
   @Rule
   public Timeout perJob = Timeout.seconds(120);
   static GameWorld w;

   @BeforeClass
   public static void starterAndMapTwo() {
      w = Phone.newGame();
      toIdle();
      Phone.press(Phone.UP);
      Phone.press(Phone.UP); // facing 老兵
      Phone.press(Phone.FIRE);
      while (w.party == null || w.party.length == 0) {
         Phone.press(Phone.FIRE); // his talk, then the first of the three beasts
      }
      toIdle();
      Phone.press(Phone.DOWN);
      while (w.map.levelId != 2) {
         Phone.hold(Phone.LEFT, 1000); // along the village road to its west gate
      }
      toIdle();
   }

   @Before
   public void rested() {
      w.healAll(); // as the healer does: no beast carries its wounds into the next job
   }

   @Test
   public void j16OrdersRefuseASkillWithoutMpThenTheTurnRuns() {
      Monster beast = w.party[0];
      // With no MP the skill must be refused before the attack is chosen.
      beast.mp = 0;
      final BattleScreen battle = wildBattle();
      Monster[] enemies = enemies(battle);
      int enemyHp = hp(enemies), hp = beast.hp;
      Phone.press(Phone.FIRE); // 指令
      Phone.press(Phone.DOWN); // 水龙击, 5 MP
      Phone.press(Phone.FIRE);
      assertEquals("内力不足，请使用补药", message());
      Phone.press(Phone.UP); // 普通攻击
      Phone.press(Phone.FIRE);
      Phone.press(Phone.FIRE); // the first enemy
      final String disobeys = beast.name + "不受控制.";
      final boolean[] disobeyed = {false};
      // Polled repeatedly because the status text changes as the turn runs, so any sighting
      // counts.
      waitFor("the next turn", () -> {
         disobeyed[0] |= disobeys.equals(field(BattleScreen.class, battle, "statusText"));
         return wheel() || idle();
      });
      assertTrue(disobeyed[0] || hp(enemies) < enemyHp); // a beast above the hero's level may disobey
      assertTrue(beast.hp < hp);
      endBattle();
   }

   @Test
   public void j17ItemsHealOneOrAllAndAQuickOneKeepsTheTurn() {
      w.addBeastByType(2, 5);
      Monster a = w.party[0], b = w.party[1];
      w.addItem(92, 1);
      w.addItem(91, 1);
      wildBattle();
      a.hp = 10;
      b.hp = 10;
      Phone.press(Phone.LEFT);
      Phone.press(Phone.FIRE); // 物品
      pickItem(92); // 速效丹: one beast, +30, the turn goes on
      Phone.press(Phone.FIRE); // the first beast
      waitForMenuOrMap();
      assertEquals(40, a.hp);
      assertEquals(10, b.hp);
      Phone.press(Phone.FIRE); // 物品
      pickItem(91); // 群体还丹: every beast, +50, ends the turn
      Phone.press(Phone.FIRE);
      waitForMenuOrMap();
      assertEquals(0, count(91));
      assertTrue(a.hp > 40 && b.hp > 10);
      endBattle();
   }

   @Test
   public void j18CaptureIsRefusedForATrainersBeastAndAFullPartyMaySendTheCatchToTheRanch() {
      w.player.hasSetBonus = true; // no wild beasts on the step into his sight
      walkLeft(14); // into the sight of the beast trainer
      w.player.hasSetBonus = false;
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.FIRE); // 捕捉
      assertEquals("无法捕捉有主人的神兽!", message());
      endBattle();
      // A full party makes the catch open the party-full menu.
      while (w.party.length < 6) {
         w.addBeastByType(9, 3);
      }
      w.addItem(60, 1); // 神兽环, never fails
      Vector said = new Vector();
      Monster caught = capture(said, "MessageDialog"); // the full party's menu
      assertTrue(said.contains("身上的神兽数已满"));
      MessageDialog menu = (MessageDialog) Screen.top();
      assertEquals("详细资料", menu.getSelectedText());
      for (int i = 0; i < 3; i++) {
         Phone.press(Phone.DOWN);
      }
      assertEquals("送去训兽场", menu.getSelectedText());
      Phone.press(Phone.FIRE);
      assertEquals(caught.name + "已存入训兽场", message());
      toIdle();
      assertEquals(6, w.party.length);
      assertFalse(Arrays.asList(w.party).contains(caught));
   }

   @Test
   public void j19FleeIsRefusedInTheBanditsFightAndEndsAWildOneAboutHalfTheTime() {
      walkLeft(11);
      Phone.press(Phone.LEFT); // facing 黄巾贼
      Phone.press(Phone.FIRE);
      while (!(Screen.top() instanceof BattleScreen)) {
         Phone.press(Phone.FIRE); // 此路是我开！
      }
      waitFor("the command wheel", BattleJobsTest::wheel);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.FIRE); // 逃跑
      assertEquals("无法逃跑", message());
      endBattle();
      BattleScreen battle = wildBattle();
      int tries = 0;
      // Each failed attempt shows "逃跑失败" and the loop tries again. Needing 12 or more tries at
      // even odds happens about once in 2000 runs.
      do {
         waitFor("the command wheel", BattleJobsTest::wheel);
         Phone.press(Phone.RIGHT);
         Phone.press(Phone.RIGHT);
         Phone.press(Phone.FIRE); // 逃跑: the enemies still act this turn
         tries++;
      } while (message().equals("逃跑失败"));
      toIdle();
      assertEquals(3, battle.state);
      assertTrue(tries < 12);
   }

   @Test
   public void j20TheBattleShopSellsForMoneyAndRefusesTheUnpaidMoneyPack() {
      // 60 pays for one potion at 50 and leaves 10, too little for the next purchase.
      w.points = 60;
      int potions = count(71);
      wildBattle();
      Phone.press(Phone.LEFT);
      Phone.press(Phone.LEFT);
      Phone.press(Phone.FIRE); // 商店: 金钱礼包, 小还丹 (50), ...
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.RIGHT); // one
      Phone.press(Phone.FIRE);
      assertEquals("购买成功", message());
      assertEquals(10, w.points);
      assertEquals(potions + 1, count(71));
      Phone.press(Phone.FIRE);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.FIRE);
      assertEquals("金钱不够", message());
      waitFor("the money pack's offer", () -> Screen.top() instanceof MessageDialog);
      Phone.press(Phone.FIRE); // 确定: the charge answers unpaid
      waitFor("the shop again", () -> !(Screen.top() instanceof MessageDialog));
      Phone.press(Phone.RIGHT_SOFT); // out of the quantity box
      Phone.press(Phone.RIGHT_SOFT); // out of the shop
      waitFor("the command wheel", BattleJobsTest::wheel);
      assertEquals(10, w.points);
      assertEquals(potions + 1, count(71));
      assertEquals(0, count(28));
      endBattle();
   }

   @Test
   public void j21VictoryCountsExperienceLevelsUpTeachesEvolvesDropsAndTheCatchJoins() {
      // Frees index 5 so the catch joins there.
      w.removeFromParty(w.party[5]);
      Monster dragon = w.party[0];
      while (dragon.getLevel() < 9) {
         dragon.levelUp();
      }
      dragon.exp = dragon.expNeeded;
      w.player.totalExp = 0;
      int potions = count(71);
      w.addItem(60, 1);
      Vector said = new Vector();
      Monster caught = capture(said, "GameWorld");
      assertEquals(10, w.player.totalExp); // the hero's 10, counted up once
      assertEquals(8, dragon.species.id);
      assertEquals("青龙", dragon.name);
      assertTrue(said.contains("青龙习得了#0000ff龙卷#!"));
      assertTrue(said.contains("#00cc00小青龙#进化成#00cc00青龙#了!"));
      assertTrue(said.contains("得到:小还丹"));
      assertTrue(count(71) > potions);
      assertTrue(said.contains("捕获" + caught.name + "成功!"));
      assertEquals(caught, w.party[5]);
   }

   @Test
   public void j22DefeatWithTheReviveUnpaidSendsTheWildLoserBackToTheSavePoint() {
      BattleScreen battle = wildBattle();
      Monster[] allies = (Monster[]) field(BattleScreen.class, battle, "allies");
      for (Monster m : allies) {
         m.hp = 0;
      }
      allies[0].hp = 1;
      Phone.press(Phone.FIRE); // 指令
      // One DOWN per skill moves past the skill list to the entry after it.
      for (int i = 0; i < allies[0].getSkills().size(); i++) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE); // 休息
      waitFor("the revive offer", () -> Screen.top() instanceof MessageDialog);
      Phone.press(Phone.FIRE); // 确定: the charge answers unpaid
      toIdle(); // the toast
      assertEquals(2, battle.state);
      assertEquals(1, w.map.levelId);
      for (Monster m : allies) {
         assertEquals(1, m.hp);
      }
      assertEquals(0, count(28));
   }

   // ---- playing helpers ----

   /** Walks to and fro on map 2's road until a wild beast appears, then waits for the battle's command wheel. */
   static BattleScreen wildBattle() {
      while (!(Screen.top() instanceof BattleScreen)) {
         Phone.hold(w.player.getTileX() > 22 ? Phone.LEFT : Phone.RIGHT, 300); // east of the trainer's sight
      }
      BattleScreen battle = (BattleScreen) Screen.top();
      waitFor("the command wheel", BattleJobsTest::wheel);
      return battle;
   }

   /** Waits until the command wheel is up again or the battle is over. */
   static void waitForMenuOrMap() {
      waitFor("the next turn or the map", () -> wheel() || idle());
   }

   /** Wins the battle on top (striking with every beast until the enemies fall) and reads through the rewards. */
   static Vector endBattle() {
      Vector said = new Vector();
      playUntil(said, "GameWorld");
      return said;
   }

   /** Strikes with every beast at each command wheel and presses 5 on all else, noting the messages, until the named
    *  screen is on top (the map: once it waits for keys). */
   static void playUntil(Vector said, String top) {
      Screen seen = null;
      // "GameWorld" waits for idle(); any other name waits for that simple class name on top.
      while (!(top.equals("GameWorld") ? idle() : topIs(top))) {
         if (wheel()) {
            // A high attack makes every strike end the battle quickly.
            for (Monster m : w.party) {
               m.attack = 999;
            }
            // Moves the wheel's selection to index 2 before FIRE.
            while ((Integer) field(Screen.top().getClass(), Screen.top(), "selected") > 2) {
               Phone.press(Phone.LEFT); // back to 指令
            }
            while ((Integer) field(Screen.top().getClass(), Screen.top(), "selected") < 2) {
               Phone.press(Phone.RIGHT);
            }
         } else if (Screen.top() == GameWorld.instance) {
            Phone.sleep(50); // the map comes back
            continue;
         } else if (Screen.top() instanceof MessageBox && Screen.top() != seen) {
            seen = Screen.top();
            said.addElement(field(MessageBox.class, seen, "text"));
         }
         Phone.press(Phone.FIRE);
      }
   }

   /** In a wild battle, throws the first capture item at the first enemy, then wins and plays on to the given screen. */
   static Monster capture(Vector said, String until) {
      final BattleScreen battle = wildBattle();
      Monster[] enemies = enemies(battle);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.FIRE); // 捕捉
      Phone.press(Phone.FIRE); // the item
      Phone.press(Phone.FIRE); // the first enemy
      waitFor("the catch", () -> Arrays.asList(enemies(battle)).contains(null));
      // Read from the copy taken before the throw, since the live array now holds null at that
      // slot.
      Monster caught = enemies[Arrays.asList(enemies(battle)).indexOf(null)];
      playUntil(said, until);
      return caught;
   }

   /** Walks left along the road to the given column; a battle with a master on the way is returned, wild ones are won. */
   static BattleScreen walkLeft(int x) {
      while (true) {
         if (Screen.top() instanceof BattleScreen) {
            BattleScreen battle = (BattleScreen) Screen.top();
            waitFor("the command wheel", BattleJobsTest::wheel);
            if (field(BattleScreen.class, battle, "masterSprite") != null) {
               return battle;
            }
            endBattle();
         } else if (Screen.top() != GameWorld.instance) {
            Phone.press(Phone.FIRE); // the trainer's talk
         } else if (!idle()) {
            Phone.sleep(50);
         } else if (w.player.getTileX() <= x) {
            return null;
         } else {
            Phone.step(Phone.LEFT);
         }
      }
   }

   /** In the item list, moves to the item with the given id and takes it. */
   static void pickItem(int id) {
      Vector list = w.getItemsByCategory(1);
      for (int i = 0; ((ItemStack) list.elementAt(i)).item.code != id; i++) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
   }

   static int count(int id) {
      int n = 0;
      for (ItemStack item : w.items) {
         n += item != null && item.item.code == id ? item.count : 0;
      }
      return n;
   }

   static Monster[] enemies(BattleScreen battle) {
      // Cloned so the result keeps the line-up as it was at the call.
      return ((Monster[]) field(BattleScreen.class, battle, "enemies")).clone();
   }

   static int hp(Monster[] group) {
      int hp = 0;
      for (Monster m : group) {
         hp += m == null ? 0 : m.hp;
      }
      return hp;
   }

   /** The text of the next message box shown, once it has closed (5 closes one that waits for a key). */
   static String message() {
      waitFor("a message", () -> Screen.top() instanceof MessageBox);
      final Screen box = Screen.top();
      while (Screen.top() == box) {
         // A negative timeout means the box waits for a key. Other boxes close by themselves and
         // get no FIRE.
         if ((Long) field(MessageBox.class, box, "timeout") < 0) {
            Phone.press(Phone.FIRE);
         }
         Phone.sleep(50);
      }
      return (String) field(MessageBox.class, box, "text");
   }

   /** The command wheel is up and waits for keys. */
   static boolean wheel() {
      // While handleCommand is on the stack, the wheel is still working on the last choice.
      return topIs("BattleMenuView") && stack().indexOf("handleCommand") < 0;
   }

   static boolean topIs(String simpleName) {
      Screen top = Screen.top();
      return top != null && top.getClass().getSimpleName().equals(simpleName);
   }

   /** The map is on top and the game waits for keys on it (it runs none of its own code: no script, battle, load). */
   static boolean idle() {
      // A frame containing "GameWorld." means map code is still running.
      return Screen.top() == GameWorld.instance && stack().indexOf("GameWorld.") < 0;
   }

   /** Reads through whatever is over the map (talk, messages, rewards) until the map waits for keys. */
   static void toIdle() {
      while (!idle()) {
         if (Screen.top() == GameWorld.instance) {
            Phone.sleep(50);
         } else {
            Phone.press(Phone.FIRE);
         }
      }
   }
}
