/*
 * Checks battle rules on the game's shipped data while the game runs in the headless phone. Setup
 * waits for the monster table, then builds a world on map 1 at tile 26, 25 with an initialised
 * player. Tests spawn monsters by species id, set their stats directly, and call Skill, Monster
 * and BattleScreen methods, reaching private fields and methods by reflection. Random outcomes are
 * checked over many repeats within tolerances. For fleeing, DrawUtil's private generator is seeded
 * instead, so the roll is known. Two BattleScreen calls go through Phone.runAlone, so the game's
 * thread is held while they run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Phone;

/** Battle rules on the shipped monsters (monster.dat) and skills and items (i.dat). */
public class BattleRulesTest {
   static GameWorld world;

   @BeforeClass
   public static void start() {
      Phone.start();
      // monsters is filled while the game loads its data, and spawn and the lookups below need it.
      Phone.waitUntil(() -> GameResources.monsters != null, 20000);
      world = new GameWorld(1, 26, 25);
      world.initPlayer();
      world.addBeastByType(9, 1);
   }

   static Monster spawn(int species, int level) {
      // Every test monster passes 50 as spawn's second argument; only the level-up test uses 70.
      return GameResources.findMonster(species).spawn(level, 50);
   }

   static void assertDamage(int expected, Skill skill, Monster caster, Monster victim, boolean critical) {
      // Damage varies, so each of 100 calls must land within ±10 % of expected, using integer
      // division: 160 allows 144 to 176, and 40 allows 36 to 44.
      for (int n = 0; n < 100; n++) {
         int d = skill.calcDamage(caster, victim, critical);
         assertTrue(d + " for " + expected, d >= expected - expected / 10 && d <= expected + expected / 10);
      }
   }

   static Object field(Object o, String name) throws Exception {
      // getDeclaredField on the runtime class finds only fields declared in that class, not
      // inherited ones.
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   @Test
   public void damageFollowsTheElementWheelCriticalsAndStatus() {
      Monster bird = spawn(2, 5); // fire skill 烈焰: element 8, +20 %
      // Fixed attack and wisdom, with every victim's defence at 20, make each expected value below
      // the centre of its window; 100 is the neutral baseline.
      bird.attack = 100;
      bird.wisdom = 10;
      Monster dragon = spawn(1, 5), stone = spawn(12, 5), tiger = spawn(3, 5); // water 4, earth 16, metal 1
      dragon.defense = stone.defense = tiger.defense = 20;
      Skill flame = GameResources.findSkill(2003);
      assertDamage(100, flame, bird, dragon, false);
      assertDamage(160, flame, bird, tiger, false); // 8 beats 1: +50 %
      assertDamage(40, flame, bird, stone, false); // 8 is weak against 16: -50 %
      assertDamage(160, flame, bird, dragon, true); // critical: attack +50 %
      dragon.status = 4; // defence halved
      assertDamage(110, flame, bird, dragon, false);
      dragon.status = 0;
      bird.status = 1; // damage halved
      assertDamage(40, flame, bird, dragon, false);
      bird.status = 128; // berserk: damage +50 %
      assertDamage(160, flame, bird, dragon, false);
      bird.status = 16; // sealed: only the basic attack
      for (int n = 0; n < 20; n++) {
         assertEquals(2001, bird.chooseSkill().code);
      }
      int crits = 0;
      // By the formula noted below, 7900 gives (79 - 80) / 2, below zero, so none of 1000 rolls
      // may be critical.
      bird.setAffinity(7900);
      for (int n = 0; n < 1000; n++) {
         assertFalse(bird.rollCritical());
      }
      bird.setAffinity(10000); // (100 - 80) / 2 = 10 %
      for (int n = 0; n < 4000; n++) {
         crits += bird.rollCritical() ? 1 : 0;
      }
      // 10 % of 4000 rolls is about 400; the 250 to 550 window leaves room for chance.
      assertTrue(crits + " criticals", crits > 250 && crits < 550);
   }

   @Test
   public void fastestActsFirstAndASleeperLosesItsTurnsUntilItWakes() throws Exception {
      Monster slow = spawn(9, 1), fast = spawn(10, 1), mid = spawn(2, 1), foe = spawn(3, 1);
      slow.agility = 5;
      fast.agility = 30;
      mid.agility = 15;
      // The foe is the first argument and the three allies the seventh; the fifth argument is true
      // here, while the flee test's false value refuses fleeing.
      BattleScreen battle = new BattleScreen(new Monster[] {foe}, null, 0, 4, true, false,
            new Monster[] {slow, fast, mid}, null, null, true);
      Field queue = BattleScreen.class.getDeclaredField("actionQueue");
      queue.setAccessible(true);
      // A fresh four-slot array, so the queue starts empty whatever the constructor put in it.
      queue.set(battle, new ActionTask[4]);
      Skill hit = GameResources.findSkill(2001);
      Monster[] target = {foe};
      // slow is queued twice, yet the queue keeps one entry for it: fast (agility 30), mid (15),
      // slow (5), and slot 3 stays empty.
      for (Monster m : new Monster[] {slow, fast, mid, slow}) {
         battle.queueAction(new ActionTask(battle, m, hit, target));
      }
      ActionTask[] order = (ActionTask[]) queue.get(battle);
      assertSame(fast, order[0].actor);
      assertSame(mid, order[1].actor);
      assertSame(slow, order[2].actor);
      assertNull(order[3]);

      // Status 8 with a turn count: fast sleeps one turn, mid and slow two.
      fast.setStatus((short) 8, 1);
      mid.setStatus((short) 8, 2);
      slow.setStatus((short) 8, 2);
      int hp = foe.hp;
      Method turn = BattleScreen.class.getDeclaredMethod("processPendingAttacks");
      turn.setAccessible(true);
      // After one turn no sleeper has hit the foe. fast's count has run out and its status is
      // cleared. mid keeps status 8 with one turn left, and slot 0 has been emptied.
      turn.invoke(battle);
      assertEquals(hp, foe.hp);
      assertEquals(0, fast.status);
      assertEquals(8, mid.status);
      assertEquals(1, mid.statusTurns);
      assertNull(order[0]);
   }

   @Test
   public void captureOddsGrowAsTheBeastWeakens() {
      Monster boar = spawn(9, 3);
      ChanceEffect net = (ChanceEffect) GameResources.findItem(53), ring = (ChanceEffect) GameResources.findItem(60);
      // Without an item the attempt returns -16, the same value counted as a miss below.
      assertEquals(-16, boar.tryCapture(null));
      for (int n = 0; n < 200; n++) {
         // All 200 tries with item 60 return -14, the value counted as a catch.
         assertEquals(-14, boar.tryCapture(ring));
      }
      for (int hp : new int[] {boar.maxHp, 1}) {
         boar.hp = hp;
         // The odds grow with rewardScale plus 20 and with 110 minus the hp percentage; at full hp
         // (100 %) they are (rewardScale + 20) × 10 / 10000.
         double odds = (boar.species.rewardScale + 20) * (110 - boar.getHpPercent()) / 10000.0;
         int caught = 0;
         for (int n = 0; n < 4000; n++) {
            int r = boar.tryCapture(net);
            assertTrue(r == -14 || r == -16);
            caught += r == -14 ? 1 : 0;
         }
         // The tolerance is 0.01 plus a fifth of the odds, over 4000 tries.
         assertEquals(odds, caught / 4000.0, 0.01 + odds / 5);
      }
   }

   @Test
   public void fleeingIsRefusedWhereForbiddenAndOtherwiseEndsTheBattleOnARollInsideItsChance() throws Exception {
      Monster[] allies = {spawn(9, 5)}, enemies = {spawn(10, 5)};
      BattleScreen locked = new BattleScreen(enemies, null, 0, 4, false, false, allies, null, null, true);
      // With the fifth argument false the command is refused, and no flee is requested.
      assertFalse(Phone.runAlone(() -> BattleScreen.handleCommand(locked, "逃跑")).get());
      assertFalse(((Boolean) field(locked, "fleeRequested")).booleanValue());
      BattleScreen open = new BattleScreen(enemies, null, 0, 4, true, false, allies, null, null, true);
      assertTrue(BattleScreen.handleCommand(open, "逃跑"));
      Field roll = DrawUtil.class.getDeclaredField("rnd");
      roll.setAccessible(true);
      Random rnd = (Random) roll.get(null);
      // Finds the first seed whose first random(100) is below 30, then resets to that seed so the
      // next random(100) draw repeats that value.
      for (long seed = 0; ; seed++) {
         rnd.setSeed(seed);
         if (DrawUtil.random(100) < 30) {
            rnd.setSeed(seed);
            break;
         }
      }
      // With that roll in place, tick returns true and the battle state becomes 3.
      assertTrue(Phone.runAlone(() -> open.tick()).get());
      assertEquals(3, open.state);
   }

   @Test
   public void levelUpsLearnSkillsEvolveAndStopAtThirty() {
      Monster dragon = GameResources.findMonster(1).spawn(4, 70);
      assertEquals(1, dragon.getSkills().size());
      int need = dragon.expNeeded;
      // The three points of experience past the threshold carry over after the level-up.
      dragon.exp = need + 3;
      dragon.hp = 1;
      int[] gains = dragon.levelUp();
      assertEquals(5, dragon.getLevel());
      assertEquals(3, dragon.exp);
      // The threshold grows by a tenth, truncated; for example, 100 becomes 110.
      assertEquals(need * 11 / 10, dragon.expNeeded);
      assertEquals(dragon.maxHp, dragon.hp);
      // gains[8] holds the code of the skill learned at this level, and gains[9] holds the species
      // evolved into.
      assertEquals(2002, gains[8]);
      assertTrue(dragon.getSkills().contains(GameResources.findSkill(2002)));
      // After the loop reaches 9, the level-up to 10 learns 2005 and evolves into species 8, whose
      // level restarts at 1 with three skills.
      while (dragon.getLevel() < 9) {
         dragon.levelUp();
      }
      gains = dragon.levelUp();
      assertEquals(2005, gains[8]);
      assertEquals(8, gains[9]);
      assertEquals(8, dragon.species.id);
      assertEquals("青龙", dragon.name);
      assertEquals(1, dragon.getLevel());
      assertEquals(3, dragon.getSkills().size());
      Monster boar = spawn(9, 30);
      // At level 30 levelUp returns null and the level stays the same.
      assertNull(boar.levelUp());
      assertEquals(30, boar.getLevel());
      // The experience given is 18 at level 30 and 10 at level 1.
      assertEquals(18, boar.getExpValue());
      assertEquals(10, spawn(9, 1).getExpValue());
   }
}
