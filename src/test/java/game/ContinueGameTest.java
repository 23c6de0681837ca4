/*
 * Plays a new game past its opening talk, walks right, saves, sets the exit flag and takes entry 1
 * on the title. It then checks that a new GameWorld instance is restored on level 1, with the
 * player on the saved tile.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

import unnamed.GameResources;
import unnamed.GameWorld;
import unnamed.Screen;

public class ContinueGameTest {
   @Test
   public void continueRestoresTheSavedGameWhereItWasSaved() {
      GameWorld world = Phone.newGame();
      // Fire is pressed until the world is on top and its show routine has left the game thread's
      // stack.
      while (Screen.top() != world || TitleJobsTest.in("GameWorld.show")) {
         Phone.press(Phone.FIRE); // the opening talk
      }
      Phone.hold(Phone.RIGHT, 1500);
      int x = world.player.getTileX(), y = world.player.getTileY();
      GameResources.saveGame(world);
      world.exitRequested = true; // what the system menu's exit sets
      TitleJobsTest.pick(1);
      Phone.waitFor("the restored world", () -> Screen.top() instanceof GameWorld && !TitleJobsTest.in("GameWorld.show"));
      GameWorld restored = GameWorld.instance;
      assertNotSame(world, restored);
      assertEquals(1, restored.map.levelId);
      assertEquals(x, restored.player.getTileX());
      assertEquals(y, restored.player.getTileY());
   }
}
