/*
 * Pins down the readers' rules: lookups in packs and in the index and their null answers,
 * animation stepping with hit frames, loop limits and mirroring, a sprite's action queue, and the
 * record index handing out each record by its kind.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Phone;

/** The readers' rules, on the files src/build/DataGen.java ships (DataFilesTest checks that each file parses). */
public class ResourceReadersTest {
   @BeforeClass
   public static void start() {
      Phone.start();
      Phone.waitUntil(() -> GameResources.monsters != null, 20000);
   }

   @Test
   public void aPackAndTheIndexFindEntriesByNameAndAnswerNullForWhatIsNotThere() {
      ResourcePack pack = ResourcePack.load("/c.pak");
      // num.png in c.pak is 78 wide; missing entries and missing pack or index files give null,
      // not an exception.
      assertEquals(78, pack.getImage("/num.png").getWidth()); // a leading / is dropped
      assertNull(pack.getBytes("nothing.png"));
      assertNull(ResourcePack.load("/nothing.pak"));
      ResourceIndex index = ResourceIndex.load("/ref.dat");
      // The index finds a_r1.f in s.pak and returns the same bytes the pack does.
      assertArrayEquals(ResourcePack.load("/s.pak").getBytes("a_r1.f"), index.loadBytes("a_r1.f"));
      assertNull(index.loadBytes("a_none.s"));
      assertNull(ResourceIndex.load("/nothing.dat"));
   }

   @Test
   public void aSpriteSetPlaysItsStepsWithTheHitFrameAndEndsAfterItsLoops() {
      SpriteLibrary set = SpriteLibrary.open("a_m2");
      assertNotNull(set.findSpriteByName("a_m2"));
      assertNull(set.getAnimation(7, false));
      // Animation 3 of a_m2 is mirrored when asked for with true. With a loop limit of 0, nine
      // advances show frames 0,0,0,1,1,1,2,2,2, with the hit on every step of frame 1 although
      // getHitCount is 1, and then the animation is finished.
      Animation once = set.getAnimation(3, true);
      assertTrue(once.isMirrored());
      assertEquals(1, once.getHitCount());
      once.setLoopLimit(0);
      StringBuffer steps = new StringBuffer();
      for (int n = 0; n < 9; n++) {
         assertFalse(once.isFinished());
         steps.append(once.getFrame()).append(once.isHitFrame() ? "*" : "");
         once.advance();
      }
      assertEquals("0001*1*1*222", steps.toString());
      assertTrue(once.isFinished());
      Animation twice = set.getAnimation(3, false);
      // A loop limit of 1 plays two passes of nine steps: still running after 17 advances,
      // finished after the 18th.
      twice.setLoopLimit(1);
      for (int n = 0; n < 17; n++) {
         twice.advance();
      }
      assertFalse(twice.isFinished());
      twice.advance();
      assertTrue(twice.isFinished());
      // createAnimation sets mirroring and the loop limit in one call.
      Animation made = SpriteLibrary.createAnimation("a_m2", 3, 1, true);
      assertTrue(made.isMirrored());
      assertEquals(1, made.getLoopLimit());
   }

   @Test
   public void aSpriteWaitsOnItsActionThenPlaysTheQueuedOne() {
      SpriteAnimation sprite = new SpriteAnimation("a_m3");
      sprite.loadResource();
      // Action 2 runs for eight updates with three hit steps while 6 waits in the queue; the ninth
      // update starts action 6 and empties the queue.
      sprite.setActionFrames(2, 0);
      sprite.enqueue(6, -1);
      int hits = 0;
      for (int n = 0; n < 8; n++) {
         assertFalse(sprite.isFinished());
         hits += sprite.isHitFrame() ? 1 : 0;
         sprite.update();
      }
      assertEquals(3, hits);
      assertEquals(2, sprite.currentAction);
      sprite.update();
      assertEquals(6, sprite.currentAction);
      assertTrue(sprite.isQueueEmpty());
   }

   @Test
   public void theRecordIndexAnswersEachLookupWithItsKind() {
      // Codes of several kinds. findItem returns the very record that findRecord gives, while
      // findSkill and findEquipment return null for a record of another kind, as 71 shows.
      int[] codes = {740, 28, 2006, 301, 71, 53, 501};
      StatusEffect[] first = new StatusEffect[codes.length];
      for (int i = 0; i < codes.length; i++) {
         first[i] = GameResources.findRecord(codes[i]);
         assertEquals(codes[i], first[i].code);
      }
      for (int i = 0; i < codes.length; i++) {
         assertSame(first[i], GameResources.findItem(codes[i]));
      }
      assertEquals("落石", GameResources.findSkill(2006).name);
      assertNull(GameResources.findSkill(71));
      assertTrue(GameResources.findItem(71) instanceof ItemEffect);
      assertTrue(GameResources.findItem(53) instanceof ChanceEffect);
      assertTrue(GameResources.findEquipment(501) instanceof EquipBonus);
      assertNull(GameResources.findEquipment(71));
      assertEquals("龙族", GameResources.findKind(301).name);
      // An unknown code gives null, and monster 1's kind is the same object that findKind returns.
      assertNull(GameResources.findRecord(12345));
      assertSame(GameResources.findKind(301), GameResources.findMonster(1).kind);
   }
}
