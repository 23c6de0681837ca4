/*
 * Checks that starting a new game from the title menu puts the player on map 1 at tile 26, 25.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameWorld;

public class NewGameTest {
   @Test
   public void newGameStartsOnMapOneAtItsStartTile() {
      GameWorld world = Phone.newGame();
      assertEquals(1, world.map.levelId);
      assertEquals(26, world.player.getTileX());
      assertEquals(25, world.player.getTileY());
   }
}
