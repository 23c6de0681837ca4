/*
 * Checks world rules on map 1: walking and blocking, a save that comes back whole, reading and
 * running scripts, and painting a tile sheet stored turned. The class fixture world starts on map
 * 1 at 26,25. The save and script tests change it (its map, player position, party, points, bag
 * and variables 5 and 7) and leave it changed, and the script test makes it ScriptAction.game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Phone;

public class WorldRulesTest {
   static GameWorld world;

   @BeforeClass
   public static void start() {
      Phone.start();
      Phone.waitUntil(() -> GameResources.monsters != null, 20000);
      world = new GameWorld(1, 26, 25);
      world.initPlayer();
   }

   static TileMap map1() {
      TileMap map = new TileMap(1);
      map.load();
      return map;
   }

   static boolean canStep(TileMap map, int x, int y, int facing) {
      Header walker = new Header();
      // Tile coordinates become pixels by a shift of 4, so tiles are 16 pixels and tile 26 is at
      // 416. canMoveInto is judged for the walker's facing, as the cases below show with 老兵 one
      // tile away.
      walker.posX = x << 4;
      walker.posY = y << 4;
      walker.setFacing(facing);
      return map.canMoveInto(walker);
   }

   @Test
   public void walkingIsBlockedByWallsSolidObjectsAndTheEdgeButNotByWalkThroughOnes() {
      TileMap map = map1();
      assertEquals("桃园村", map.levelName);
      // Map 1 is 30 by 28 tiles with 11 objects, so tile columns run 0 to 29 and rows 0 to 27; the
      // probes at -1, 30 and 28 lie just outside.
      assertEquals(30, map.columns);
      assertEquals(28, map.rows);
      assertEquals(11, map.mapObjects.length);
      assertTrue(canStep(map, 26, 25, 3));
      assertFalse(canStep(map, 1, 5, 1)); // the wall at x 0
      assertFalse(canStep(map, 26, 24, 3)); // 老兵 stands at 26,23
      assertTrue(canStep(map, 2, 25, 1)); // 村口 at 1,25 is walked through
      assertFalse(map.isWalkable(-1, 5));
      assertFalse(map.isWalkable(30, 5));
      assertFalse(map.isWalkable(5, 28));
      // The object with id 1 is the one standing at 20,23.
      assertSame(map.findObjectById(1), map.findObjectAt(20, 23, true));
   }

   @Test
   public void aSavedGameComesBackWithItsMapTilePartyMoneyBagAndMapState() throws IOException {
      // The saved state is map 1, tile 24,25 facing 1, a type 1 monster at level 5, 1234 points,
      // three of item 71, variable 7 set to 9, and object 1 moved to tile 21 and hidden.
      // saveMapState runs before the slot is built, and the object's change is expected back from
      // getMapState(1).
      world.map = map1();
      world.player.posX = 24 << 4;
      world.player.posY = 25 << 4;
      world.player.setFacing(1);
      world.addBeastByType(1, 5);
      world.addPoints(1234);
      world.addItem(71, 3);
      world.setVariable(7, (byte) 9);
      MapObject chief = world.map.findObjectById(1);
      chief.posX = 21 << 4;
      chief.visible = false;
      world.saveMapState();
      byte[] bytes = world.createSaveSlot().toBytes();

      GameData saved = GameData.read(new DataInputStream(new ByteArrayInputStream(bytes)));
      assertEquals(1, saved.mapId);
      assertEquals(24, saved.tileX);
      assertEquals(25, saved.tileY);
      assertEquals(1, saved.facing);
      // The loading world starts on map 2 at 0,0, so every value checked after the load must come
      // from the save.
      GameWorld back = new GameWorld(2, 0, 0);
      back.loadSaveSlot(saved);
      // Puts the fixture world back as GameWorld.instance after back was built and loaded.
      GameWorld.instance = world;
      assertEquals(1234, back.points);
      assertEquals(9, back.getVariable(7));
      assertEquals(1, back.player.getFacing());
      assertEquals(1, back.party.length);
      Monster dragon = back.party[0];
      assertEquals("小青龙", dragon.name);
      assertEquals(5, dragon.getLevel());
      assertEquals(world.party[0].maxHp, dragon.maxHp);
      assertEquals(2, dragon.getSkills().size());
      // Asking for four when three are held returns -2 and takes nothing, since all three can then
      // be removed for 0.
      assertEquals(-2, back.removeItem(71, 4));
      assertEquals(0, back.removeItem(71, 3));
      TileMap again = map1();
      again.loadState(back.getMapState(1));
      MapObject chiefAgain = again.findObjectById(1);
      assertEquals(21, chiefAgain.getTileX());
      assertFalse(chiefAgain.visible);
      // Object 2 was not touched and stays visible.
      assertTrue(again.findObjectById(2).visible);
   }

   @Test
   public void aScriptReadsEachOpcodeToItsEndAndRunsItsBranches() throws IOException {
      byte[] vars = {4, 0, 3, // a sequence of 3
            12, 5, 7, 2, // variable 5 = 7
            16, 0, 5, 1, 0, 7, 0, 1, 12, 5, 3, 1, // if variable 5 == 7: variable 5 += 3
            16, 0, 5, 0, 0, 10, 0, 1, 12, 5, 0, 2}; // if variable 5 > 10: variable 5 = 0
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // A sequence of two: the variable block, then a choice with its two options.
      out.write(new byte[] {4, 0, 2});
      out.write(vars);
      out.writeByte(2); // a choice: prompt, 2 options (op 3: label, its nodes)
      out.writeUTF("去哪？");
      out.writeByte(2);
      out.writeByte(3);
      out.writeUTF("村里");
      out.writeShort(1);
      out.writeByte(1); // a line by object 2, with a name and portrait of its own
      out.writeUTF("好。");
      out.write(new byte[] {2, 3});
      out.writeUTF("老兵");
      out.writeByte(3);
      out.writeByte(3);
      out.writeUTF("林中");
      out.writeShort(1);
      out.write(new byte[] {9, 0, 2, 0, 0, 27, 0, 10}); // to map 2 at 27,10
      // A marker byte after the tree; reading must stop exactly before it, which proves each op
      // took only its own bytes.
      out.writeByte(0x7E);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      assertTrue(ScriptAction.read(in, null) != null);
      assertEquals(0x7E, in.readByte());
      // An unknown op, 99, read on its own gives null.
      assertNull(ScriptAction.read(new DataInputStream(new ByteArrayInputStream(new byte[] {99})), null));

      // Runs against the world: variable 5 goes from 0 to 7, the equality branch adds 3 to give
      // 10, and the 10 > 10 branch does not fire, so it stays at 10.
      ScriptAction run = ScriptAction.read(new DataInputStream(new ByteArrayInputStream(vars)), null);
      ScriptAction.game = world;
      world.setVariable(5, (byte) 0);
      for (int n = 0; n < 20 && !run.isDone(); n++) {
         run.update(0);
      }
      assertTrue(run.isDone());
      assertEquals(10, world.getVariable(5));

      // Starts from the 10 left above; nine updates raise variable 5 by three to 13, and the
      // unknown op inside does not stop the repeat.
      ScriptAction repeat = ScriptAction.read(new DataInputStream(new ByteArrayInputStream(
            new byte[] {76, 0, 2, 12, 5, 1, 1, 99})), null); // repeat: variable 5 += 1, then an action of no known type
      for (int n = 0; n < 9; n++) {
         repeat.update(0);
      }
      assertEquals(13, world.getVariable(5));
   }

   @Test
   public void aRotatedTileSheetGivesEachTileItsOwnPicture() throws Exception {
      int[] sheet = new int[16 * 32]; // two tiles side by side, stored turned a quarter: tile 1 above tile 0
      for (int i = 0; i < sheet.length; i++) {
         // The top 16 rows are blue and the bottom 16 red; by the stated turn, tile 0 is the red
         // half and tile 1 the blue half.
         sheet[i] = i < 16 * 16 ? 0xFF0000FF : 0xFFFF0000;
      }
      TileSet set = new TileSet(null);
      set.image = Image.createRGBImage(sheet, 16, 32, false);
      set.count = 2;
      set.tileWidth = set.tileHeight = 16;
      set.columns = 2;
      set.rows = 1;
      set.transform = 5; // flags 0x10: turned clockwise
      TileMap map = new TileMap(0);
      map.columns = map.rows = 1;
      // tileSets and tilePlacements are private and are set by reflection on a 1 by 1 map, whose
      // single placement is the byte pair 0, key.
      java.lang.reflect.Field sets = TileMap.class.getDeclaredField("tileSets");
      sets.setAccessible(true);
      sets.set(map, new TileSet[] {set});
      java.lang.reflect.Field tiles = TileMap.class.getDeclaredField("tilePlacements");
      tiles.setAccessible(true);
      int[] pixel = new int[1];
      for (int key = 0; key < 2; key++) {
         tiles.set(map, new byte[] {0, (byte) key});
         Image screen = Image.createImage(16, 16);
         map.paint(screen.getGraphics());
         // Samples the middle pixel, 8,8, of the painted tile: tile 0 must come out red and tile 1
         // blue, so each tile gets its own half of the sheet.
         screen.getRGB(pixel, 0, 1, 8, 8, 1, 1);
         assertEquals(key == 0 ? 0xFF0000 : 0x0000FF, pixel[0] & 0xFFFFFF);
      }
   }
}
