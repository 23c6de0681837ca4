/*
 * Plays the forest jobs in name order on one shared game. The class setup takes the third starter
 * beast from the NPC at (26, 23), accepts the letter quest, opens the chest below (23, 25) and
 * walks through the door at (1, 25) until map 2 loads. Each test continues from the player, money,
 * party and bag that the one before left behind, so the order matters. Moving, talking and
 * fighting go through MapJobsTest's helpers, which act on that class's static world.
 */
package game;

import static game.MapJobsTest.assertTile;
import static game.MapJobsTest.count;
import static game.MapJobsTest.fight;
import static game.MapJobsTest.field;
import static game.MapJobsTest.go;
import static game.MapJobsTest.next;
import static game.MapJobsTest.talk;
import static game.MapJobsTest.toIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import unnamed.MapObject;
import unnamed.MessageDialog;
import unnamed.Monster;
import unnamed.Screen;
import unnamed.UnlockScreen;

/** Jobs 13-15, 34, 36, 38 in the forest (map 2): trainer, story battle, gate, trade, hand-over, quest, wild loss. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ForestJobsTest {
   /**
    * Each job gets 60 seconds, so a helper stuck waiting on the game fails only that job.
    */
   @Rule
   public Timeout perJob = Timeout.seconds(60);
   static GameWorld w;

   @BeforeClass
   public static void starterQuestAndForest() {
      // The game is also stored in MapJobsTest.w, because every imported helper reads that field.
      w = MapJobsTest.w = Phone.newGame();
      w.player.hasSetBonus = true; // no wild beasts but where they are the job
      toIdle();
      talk(26, 23); // 老兵: 小白虎
      next();
      Phone.waitForTop(MessageDialog.class, 5000);
      // Two DOWN presses move the choice to the third beast, which e1 later finds as party[0].
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      toIdle();
      talk(18, 23); // 猎户: the letter for the woodcutter
      toIdle();
      go(23, 25, -1);
      Phone.step(Phone.DOWN);
      Phone.press(Phone.FIRE); // the chest with 3 小还丹
      toIdle();
      // With a map id, go stops as soon as map 2 is loaded, wherever the player then stands.
      go(1, 25, 2);
   }

   @Test
   public void a1ATrainerWhoSeesThePlayerWalksUpTalksFightsAndIsMarkedBeaten() {
      final int money = w.points;
      MapObject trainer = w.map.findObjectById(8);
      // Walking along row 10 brings the player into the trainer's sight; go returns once his
      // dialog box is on top, before (14, 10) is reached.
      go(14, 10, -1);
      DialogBox box = (DialogBox) Phone.waitForTop(DialogBox.class, 5000);
      assertEquals("驯兽人", field(box, "title"));
      assertEquals(14, trainer.getTileX());
      assertEquals(9, trainer.getTileY());
      assertEquals("站住！和我比试比试！", next());
      MapJobsTest.waitFor("the battle", new Phone.Condition() {
         public boolean holds() {
            return MapJobsTest.battle() != null;
         }
      });
      final BattleScreen battle = MapJobsTest.battle();
      assertNotNull(field(battle, "masterSprite"));
      // Attack is set to 999 on every poll, not once, so it holds for every turn. Fire goes only
      // to boxes that wait for a key, and the poll ends at state 1.
      MapJobsTest.waitFor("the victory", new Phone.Condition() {
         public boolean holds() {
            for (int i = 0; i < w.party.length; i++) {
               w.party[i].attack = 999;
            }
            if (battle.state != 1 && !MapJobsTest.timedBox()) {
               Phone.press(Phone.FIRE);
            }
            return battle.state == 1;
         }
      });
      // The 100 is paid while the battle is still on the stack, before fight(true) plays it out.
      MapJobsTest.waitFor("the purse counted on the reward screen", new Phone.Condition() {
         public boolean holds() {
            return w.points == money + 100;
         }
      });
      fight(true);
      assertEquals(money + 100, w.points);
      assertEquals("你赢了，真厉害。", next());
      toIdle();
      assertTrue(trainer.done);
      // Talking to the beaten trainer again repeats his last line and starts no second battle.
      Phone.step(Phone.UP);
      Phone.press(Phone.FIRE);
      assertEquals("你赢了，真厉害。", next());
      toIdle();
   }

   @Test
   public void b1AStoryBattleLostRunsItsFailureBranch() {
      go(11, 10, -1);
      Phone.step(Phone.LEFT); // 黄巾贼
      Phone.press(Phone.FIRE);
      assertEquals("此路是我开！", next());
      // The loss keeps variable 6 at 0 and object 6 visible, so b2 can retry from the same spot.
      fight(false);
      assertEquals("哈哈，再练练吧！", next());
      toIdle();
      assertEquals(0, w.getVariable(6));
      assertTrue(w.map.findObjectById(6).visible);
   }

   @Test
   public void b2AStoryBattleWonRunsItsSuccessBranchAndAutoSaves() {
      // Full hp for the retry; the player still faces the NPC, so one fire press restarts the
      // talk.
      for (int i = 0; i < w.party.length; i++) {
         w.party[i].hp = w.party[i].maxHp;
      }
      Phone.press(Phone.FIRE);
      assertEquals("此路是我开！", next());
      fight(true);
      assertEquals("好厉害……我走了。", next());
      assertEquals("获得金钱20000", next());
      assertEquals("自动存档成功！", next());
      toIdle();
      assertEquals(1, w.getVariable(6));
      assertFalse(w.map.findObjectById(6).visible);
      // The auto-save is read back from storage and holds map 2 and the tile the player stood on.
      GameData saved = GameResources.loadGame();
      assertEquals(2, saved.mapId);
      assertEquals(11, saved.tileX);
      assertEquals(10, saved.tileY);
   }

   @Test
   public void c1ThePurchaseGateTakesItsUnpaidBranch() {
      go(7, 10, -1);
      Phone.step(Phone.LEFT); // 守关人
      Phone.press(Phone.FIRE);
      assertEquals("前方是完整版的地界。", next());
      Phone.waitForTop(MessageDialog.class, 5000);
      Phone.press(Phone.FIRE); // 确定: the stand-in SDK answers unpaid
      assertEquals("未激活，无法通过。", next());
      toIdle();
      // After the refusal, object 7 stays active and entry 10 stays locked.
      assertTrue(w.map.findObjectById(7).active);
      assertFalse(UnlockScreen.isUnlocked(10));
   }

   @Test
   public void d1ATradeIsRefusedWhenTheBagCannotTakeItElseSwapsTheItems() {
      go(22, 9, -1);
      int pills = count(71);
      // 98 and then 1 more of item 53 fill that stack to 99, so the trade's one extra (100) is
      // refused and nothing changes.
      w.addItem(53, 98);
      w.addItem(53, 1);
      trade();
      assertEquals("你的捕兽网太多，装不下了。", next());
      toIdle();
      assertEquals(pills, count(71));
      assertEquals(99, count(53));
      w.removeItem(53, 99);
      trade();
      assertEquals("交换成功！", next());
      toIdle();
      assertEquals(pills - 1, count(71));
      assertEquals(1, count(53));
   }

   @Test
   public void d2AnItemChangeIsRefusedBeyond99OrOnAFullBagOrWithoutTheItemAndNeverApplied() {
      int pills = count(71);
      // A change is refused with -2 when the count would leave 0..99. If pills is 2, then +98
      // gives 100 and -3 gives -1.
      assertEquals(-2, w.checkItemChange(71, 100 - pills));
      assertEquals(-2, w.checkItemChange(71, -pills - 1));
      assertEquals(-1, w.checkItemChange(73, -1));
      assertEquals(0, w.checkItemChange(73, 1));
      assertEquals(0, count(73));
      // The bag is copied, each empty slot is filled with item 740, and the copy is restored
      // afterwards. With no free slot a new item gets -3, while a held item can still grow.
      unnamed.ItemStack[] bag = (unnamed.ItemStack[]) w.items.clone();
      for (int i = 0; i < w.items.length; i++) {
         if (w.items[i] == null) {
            w.items[i] = new unnamed.ItemStack(GameResources.findItem(740), 1);
         }
      }
      assertEquals(-3, w.checkItemChange(73, 1));
      assertEquals(0, w.checkItemChange(71, 1));
      w.items = bag;
      assertEquals(pills, count(71));
   }

   @Test
   public void e1TheBeastTamerTakesTheBeastHeAsksFor() {
      Monster tiger = w.party[0];
      assertEquals("小白虎", tiger.name);
      talk(20, 8);
      assertEquals("能送我一只小白虎吗？", next());
      Phone.waitForTop(unnamed.DialogPanel.class, 5000);
      Phone.press(Phone.FIRE); // the first beast
      assertEquals("太好了，这只小青龙和这个徽章送给你。", next());
      assertEquals("获得初级驯兽徽章1个", next());
      assertEquals("得到了神兽！", next());
      toIdle();
      // The swap keeps the party at one: the asked-for beast leaves, the reward beast replaces it,
      // and one of item 601 is added.
      assertFalse(w.isInParty(tiger));
      assertEquals(1, w.party.length);
      assertEquals("小青龙", w.party[0].name);
      assertEquals(1, count(601));
   }

   @Test
   public void f1TheWoodcutterFinishesTheQuestAndPays() {
      int money = w.points;
      talk(24, 8);
      assertEquals("猎户的信？多谢，这是谢礼。", next());
      assertEquals("任务#FF0000送信#完成！", next());
      assertEquals("获得金钱300", next());
      toIdle();
      // Finishing the only side quest leaves quests null, not an empty array.
      assertNull(w.quests);
      assertEquals(money + 300, w.points);
   }

   @Test
   public void g1LosingAWildBattleReturnsThePlayerToTheRespawnPoint() {
      w.player.hasSetBonus = false;
      // With wild beasts back on, the player walks back and forth between (22, 10) and (24, 10)
      // until a battle starts.
      for (int i = 0; MapJobsTest.battle() == null; i++) {
         Phone.walkTo(i % 2 == 0 ? 22 : 24, 10);
      }
      assertNull(field(MapJobsTest.battle(), "masterSprite"));
      fight(false);
      assertEquals("出来混，迟早要还的。神仙也有玩完的一天，重新读取进度吧。", next());
      toIdle();
      // The lost wild battle sends the player to map 1 at (26, 25) with the first beast at 1 hp.
      assertEquals(1, w.map.levelId);
      assertTile(26, 25);
      assertEquals(1, w.party[0].hp);
      // this map load is the first since the story battle's 20000: the offer was confirmed with 5
      assertTrue(AchievementUploader.log.toString(), AchievementUploader.log.contains("腰缠万贯=100"));
   }

   /**
    * Talks to the NPC at (22, 8), reads his line and takes the first choice; the caller reads the
    * result.
    */
   static void trade() {
      talk(22, 8); // 货郎
      next();
      Phone.waitForTop(MessageDialog.class, 5000);
      Phone.press(Phone.FIRE); // 换
   }
}
