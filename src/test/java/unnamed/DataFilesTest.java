/*
 * Runs the game's own readers over every shipped data file and cross-checks the ids those files
 * name. Packs are opened and each listed entry is decoded, and the resource index is followed into
 * its packs. The record, monster, header, recipe, world-map and encounter tables are parsed and
 * checked against each other. Sprite sets named by code, tables and map objects are opened, and
 * each asked animation is played to its end onto the shared off-screen graphics g. Maps are
 * crawled from map 1, following every map a scene script travels to; walk checks each script node,
 * and set, song and get are shared helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Phone;

/** The game's own readers on every shipped data file: packs, tables, the sprite sets the data names, map scripts. */
public class DataFilesTest {
   /**
    * Off-screen 96 by 96 target that set draws every animation step into; the draw point 48,64
    * lies inside it. It is built once in start, so set can only be used after the class fixture
    * has run.
    */
   private static Graphics g;

   @BeforeClass
   public static void start() {
      Phone.start();
      // The tables are read through GameResources, so the phone is started and the tests wait,
      // with a limit of 20000, until GameResources.monsters has been filled.
      Phone.waitUntil(() -> GameResources.monsters != null, 20000);
      g = Image.createImage(96, 96).getGraphics();
   }

   @Test
   public void everyPackOpensAndEachEntryDecodes() throws Exception {
      // Each row pairs a pack with the space-separated names that must be in it as .png images. An
      // empty list splits into a single empty name, which the check below lets through, so m0.pak
      // and m1.pak get only the check of their own listed entries.
      String[][] named = {{"c.pak", "border num num_big arrow0 me in r o select hp mp exp level battle dialog1 bigarrow"
            + " alert_b1 alert_b2 alert_b3 alert_b4 alert_b5 alert_b6"},
            {"battle.pak", "arrow1 bg_battle crit aphla zt_0 zt_1 zt_2 zt_3 zt_4 zt_5 zt_6 zt_7 zt_8 weak b_i_0 b_i_1"
            + " b_i_2 b_i_3 b_i_4 b_0 b_1 b_2 b_3 b_4 b_menu0 b_menu1 b_hl_0 b_hl_1"},
            {"menu.pak", "atk def hp2 mp2 spd inte"}, {"m0.pak", ""}, {"m1.pak", ""}};
      for (int p = 0; p < named.length; p++) {
         ResourcePack pack = ResourcePack.load("/" + named[p][0]);
         assertNotNull(named[p][0], pack);
         for (String name : named[p][1].split(" ")) {
            assertTrue(named[p][0] + " lacks " + name, name.isEmpty() || pack.getImage(name + ".png") != null);
         }
         // names is a private field read by reflection; every name the pack itself lists must
         // decode as an image, so a pack holding any entry that is not an image fails here.
         for (String name : (String[]) get(pack, "names")) {
            assertNotNull(named[p][0] + ": " + name, pack.getImage(name));
         }
      }
      ResourceIndex index = ResourceIndex.load("/ref.dat");
      // names and aliases are parallel: aliases[p] holds the entry names the index sends to pack
      // names[p], and each such pack must also load on its own.
      String[] packs = (String[]) get(index, "names");
      String[][] entries = (String[][]) get(index, "aliases");
      assertTrue(packs.length > 0);
      for (int p = 0; p < packs.length; p++) {
         assertNotNull(packs[p], ResourcePack.load("/" + packs[p]));
         for (String name : entries[p]) {
            byte[] bytes = index.loadBytes(name);
            assertNotNull(packs[p] + " lacks " + name, bytes);
            // Drops the two-character suffix, so a_r1.f gives a_r1. Names ending in .s must open
            // as a sprite set by that base name; every other entry is parsed from its bytes as a
            // single sprite sheet and must yield an image.
            String base = name.substring(0, name.length() - 2);
            if (name.endsWith(".s")) {
               assertNotNull(name, SpriteLibrary.open(base));
            } else {
               Sprite sheet = new Sprite(base);
               sheet.load(new DataInputStream(new ByteArrayInputStream(bytes)));
               assertNotNull(name, sheet.getImage());
            }
         }
      }
   }

   @Test
   public void everyTableParsesWithTheIdsTheCodeNames() throws Exception {
      // The record index is loaded first because recordKeys, read by reflection next, must already
      // be filled.
      GameResources.loadRecordIndex();
      short[] codes = (short[]) get(GameResources.class, "recordKeys");
      assertTrue(codes.length > 0);
      for (short code : codes) {
         StatusEffect record = GameResources.findRecord(code);
         assertNotNull("i.dat record " + code, record);
         // A record must carry the same code it is filed under; otherwise a lookup by that code
         // would hand back a record with another code.
         assertEquals(code, record.code);
      }
      // Ids the game looks up directly: these items, the badges below and the basic attack 2001
      // must all exist in the tables.
      for (int code : new int[] {740, 741, 28}) {
         assertNotNull("item " + code, GameResources.findRecord(code));
      }
      for (int code : new int[] {501, 502, 503, 601, 602, 603}) {
         assertNotNull("badge " + code, GameResources.findEquipment(code));
      }
      assertNotNull("basic attack", GameResources.findSkill(2001));
      MonsterData[] monsters = GameResources.loadMonsters();
      assertTrue(monsters.length > 0);
      int evolving = 0;
      for (MonsterData m : monsters) {
         assertNotNull(m.name + " family", m.kind);
         // The first skill slot must hold a real skill; later slots may hold -1 for an empty slot,
         // but any other value must resolve.
         assertNotNull(m.name + " first skill", GameResources.findSkill(m.skills[0]));
         for (short skill : m.skills) {
            assertTrue(m.name + " skill " + skill, skill == -1 || GameResources.findSkill(skill) != null);
         }
         // An ultimateId of -1 means no drop; any other value must name a record.
         assertTrue(m.name + " drop", m.ultimateId == -1 || GameResources.findRecord(m.ultimateId) != null);
         // An evolveLevel above zero marks a species that evolves, and its evolveId must name a
         // monster; at least one such species must exist.
         if (m.evolveLevel > 0) {
            evolving++;
            assertNotNull(m.name + " evolves into " + m.evolveId, GameResources.findMonster(m.evolveId));
         }
         // Even a spawn with argument 0 must come out with positive max HP, max MP and experience
         // needed.
         Monster young = m.spawn(0);
         assertTrue(m.name + " hp/mp/exp", young.maxHp > 0 && young.maxMp > 0 && young.expNeeded > 0);
      }
      assertTrue("a species that evolves", evolving > 0);
      for (int id = 1; id <= 3; id++) {
         assertNotNull("starter " + id, GameResources.findMonster(id));
      }
      assertTrue(GameResources.loadHeaders().length > 0);
      // Tiers are read by index 0 to 2, so loadMergeRules must return at least three; a null
      // recipe means it named a species that is missing.
      ListItem[][] recipes = GameResources.loadMergeRules();
      for (int tier = 0; tier < 3; tier++) {
         assertTrue("recipes of tier " + (tier + 1), recipes[tier].length > 0);
         for (ListItem recipe : recipes[tier]) {
            assertNotNull("a recipe of tier " + (tier + 1) + " names a missing species", recipe);
         }
      }
      // loadMapTable is private and static, so it is invoked by reflection with a null receiver;
      // element 1 of its result is a table of places whose first value is a map id, and each such
      // map's .m file must exist.
      Method loadMapTable = ScriptAction.class.getDeclaredMethod("loadMapTable");
      loadMapTable.setAccessible(true);
      Object[] worldMap = (Object[]) loadMapTable.invoke(null);
      for (short[] place : (short[][]) worldMap[1]) {
         assertNotNull("world map place on map " + place[0], DrawUtil.readResource("/" + place[0] + ".m"));
      }
      // the encounter table as GameWorld.loadMap reads it (inline there)
      DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/enemy.dat"));
      int slots = 0;
      for (int area = in.readByte(); area > 0; area--) {
         int map = in.readByte();
         assertNotNull("encounter map " + map, DrawUtil.readResource("/" + map + ".m"));
         in.readInt();
         for (int n = in.readByte(); n > 0; n--) {
            short id = in.readShort();
            int min = in.readByte(), max = in.readByte(), weight = in.readByte();
            in.readByte();
            assertNotNull("encounter species " + id, GameResources.findMonster(id));
            // A level range must start above zero and not run backwards: min 3, max 5 passes, but
            // 5..3 or 0..2 fails.
            assertTrue("encounter levels " + min + ".." + max, min > 0 && min <= max);
            // Only slots with a positive weight are counted, and at least one must exist across
            // all areas.
            slots += weight > 0 ? 1 : 0;
         }
      }
      // Nothing may follow the last area, which proves the layout above matches the file byte for
      // byte.
      assertEquals("enemy.dat read to its end", 0, in.available());
      assertTrue(slots > 0);
      assertTrue(DrawUtil.readLines("/tips.dat").length > 0);
      assertTrue(DrawUtil.readText("/help.dat").length() > 0);
   }

   /**
    * Each set call names a sprite set, the animation that must contain a hit frame (-1 for none)
    * and the animations to play; the sets come from fixed names, the hero headers, the monsters
    * and the skills.
    */
   @Test
   public void everySpriteSetTheCodeAndTheTablesNameOpensWithItsAnimations() {
      set("a_r128", -1, 0, 1);
      set("a_r130", -1, 0);
      set("a_open", -1, 0);
      // Besides its animations, a_open must hold a sheet named cg8 that has an image.
      Sprite bar = SpriteLibrary.open("a_open").findSpriteByName("cg8");
      assertTrue("a_open sheet cg8", bar != null && bar.getImage() != null);
      set("a_dead", -1, 0, 1);
      for (int e : new int[] {0, 1, 3, 4, 5, 6}) {
         set("a_e" + e, -1, 0);
      }
      set("a_cloud", -1, 0);
      set("a_unknow", -1, 0);
      // Every hero header's resourceName needs animations 0 to 5; the first hero's name with s
      // appended is a second set that needs 0, 4, 5 and 6.
      for (Header hero : GameResources.loadHeaders()) {
         set(hero.resourceName, -1, 0, 1, 2, 3, 4, 5);
      }
      set(GameResources.loadHeaders()[0].resourceName + "s", -1, 0, 4, 5, 6);
      // Every monster set needs animations 0, 1 and 3, and animation 1 must have a hit frame.
      for (MonsterData m : GameResources.loadMonsters()) {
         set(m.animName, 1, 0, 1, 3);
      }
      for (short code : (short[]) get(GameResources.class, "recordKeys")) {
         StatusEffect record = GameResources.findRecord(code);
         // Only Skill records name a sprite set, a_m followed by the skill's index, and its
         // animation 0 must have a hit frame.
         if (record instanceof Skill) {
            set("a_m" + ((Skill) record).index, 0, 0);
         }
      }
   }

   @Test
   public void everySceneOfEachMapReadsToItsEnd() throws Exception {
      // Maps still to visit, starting from map 1; walk adds each map a script travels to. The
      // insertion order of LinkedHashSet lets done index the next unvisited map, and since a set
      // ignores repeats, the loop ends once no new map turns up.
      LinkedHashSet<Integer> maps = new LinkedHashSet<Integer>();
      maps.add(1);
      for (int done = 0; maps.size() > done; ) {
         int id = (Integer) maps.toArray()[done++];
         TileMap map = new TileMap(id);
         map.load();
         assertTrue("map " + id, map.levelName != null && map.rows > 0 && map.columns > 0 && map.mapObjects != null);
         // The start tile 26,25 is where the other tests place the player on map 1.
         assertTrue("map 1 holds the start tile 26,25", id != 1 || map.columns > 26 && map.rows > 25);
         // loadImages must give every tile set an image; tileSets is private and is read by
         // reflection.
         map.loadImages();
         for (TileSet tiles : (TileSet[]) get(map, "tileSets")) {
            assertNotNull("map " + id + " tiles " + tiles.name, tiles.image);
         }
         // The file is read again by hand: a UTF string, a short and a long are skipped, then come
         // an unsigned count of scenes, each with an id byte and a body length int, then the
         // bodies in the same order.
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(DrawUtil.readResource("/" + id + ".m")));
         in.readUTF();
         in.readShort();
         in.readLong();
         int[][] scenes = new int[in.readUnsignedByte()][];
         for (int s = 0; s < scenes.length; s++) {
            scenes[s] = new int[] {in.readByte(), in.readInt()};
         }
         for (int[] scene : scenes) {
            byte[] body = new byte[scene[1]];
            // readFully takes exactly the stated length, so each scene is parsed from its own
            // bytes and must be used to the last byte; a parse that stops short or runs over is
            // caught at the scene where it happens.
            in.readFully(body);
            DataInputStream script = new DataInputStream(new ByteArrayInputStream(body));
            String where = "map " + id + " scene " + scene[0];
            walk(ScriptAction.read(script, null), map, maps, where);
            assertEquals(where + " read to its end", 0, script.available());
            // loadSceneData must also find each scene by its id.
            assertNotNull(where, map.loadSceneData(scene[0], null));
         }
         for (MapObject o : map.mapObjects) {
            String where = "map " + id + " object " + o.index + " " + o.name;
            // Chests (kind 3) need animations 0 to 3, locked objects only the action they stand
            // in, and all others 0 to 5.
            if (o.resourceName.length() > 0) {
               set(o.resourceName, -1, o.kind == 3 ? new int[] {0, 1, 2, 3}
                     : o.locked ? new int[] {o.currentAction} : new int[] {0, 1, 2, 3, 4, 5});
            }
            // An active kind 1 object must have a scene filed under its own index.
            if (o.kind == 1 && o.active) {
               assertNotNull(where + " has no scene", map.loadSceneData(o.index, null));
            } else if (o.kind == 2) {
               for (short species : o.teamSpecies) {
                  assertTrue(where + " species " + species, species == -1 || GameResources.findMonster(species) != null);
               }
               if (o.battleAnim.length() > 0) {
                  set(o.battleAnim, -1, 0, 2);
               }
               // The song id is bits 16 to 23 of flags: flags 0x00050000 give 5, and so /5.mid.
               song(o.flags >> 16 & 0xff);
            } else if (o.kind == 3) {
               assertTrue(where + " item", o.chestItemId == -1 || GameResources.findItem(o.chestItemId) != null);
            }
         }
      }
   }

   /** Walks a script tree: no null node; the sprite sets, images, songs, maps, scenes and ids it names exist. */
   private static void walk(ScriptAction node, TileMap map, LinkedHashSet<Integer> maps, String where) throws Exception {
      assertNotNull(where + ": a node did not read", node);
      // Node fields are private, so each is read by reflection through get, and the boxed Integer
      // values are unboxed here.
      int type = (Integer) get(node, "type");
      int arg0 = (Integer) get(node, "arg0"), arg1 = (Integer) get(node, "arg1"), arg2 = (Integer) get(node, "arg2");
      int arg3 = (Integer) get(node, "arg3"), arg4 = (Integer) get(node, "arg4"), arg6 = (Integer) get(node, "arg6");
      String text = (String) get(node, "text"), extra = (String) get(node, "extraText");
      where += " op " + type;
      switch (type) {
      case 9:
         // Op 9 sends the player to map arg0, which is queued for the outer crawl.
         maps.add(arg0);
         break;
      case 14:
         if (text.length() > 0) {
            set(text, -1, 0, 1, 2, 3, 4, 5);
         }
         break;
      case 31:
         // Each id is cast to short first, so an int holding 65535 counts as -1 and means no
         // enemy.
         for (int enemy : new int[] {arg0, arg1, arg2}) {
            assertTrue(where, (short) enemy == -1 || GameResources.findMonster((short) enemy) != null);
         }
         if (text.length() > 0) {
            set(text, -1, 0, 2);
         }
         // Bit 0 of arg3 turns on a second sprite set, named by extraText.
         if ((arg3 & 1) != 0 && extra.length() > 0) {
            set(extra, -1, 0, 4, 5, 6);
         }
         // The unsigned shift keeps the top byte positive: 0x85000000 gives 133, not a negative
         // id.
         song(arg3 >>> 24);
         break;
      case 34:
         song(arg6);
         break;
      case 37:
         // arg6 names a scene of the current map.
         assertNotNull(where, map.loadSceneData(arg6, null));
         break;
      case 38:
      case 43:
         // Ops 38 and 43 name an item in arg4, with -1 for none.
         assertTrue(where + " item " + arg4, arg4 == -1 || GameResources.findItem(arg4) != null);
         break;
      case 39:
         set(text, -1, arg6);
         break;
      case 40:
         // target may be null, which is treated as no items.
         for (int item : get(node, "target") == null ? new int[0] : (int[]) get(node, "target")) {
            assertNotNull(where + " item " + item, GameResources.findRecord(item));
         }
         break;
      case 62:
         // With arg0 of 1, extraText names a sprite set played at animation arg1; otherwise it
         // names a .png loaded on its own.
         if (arg0 == 1) {
            set(extra, -1, arg1);
         } else {
            assertNotNull(where + " /" + extra + ".png", DrawUtil.loadImage("/" + extra + ".png"));
         }
         break;
      case 69:
         assertTrue(where, GameResources.findItem(arg4) != null && GameResources.findItem(arg0) != null);
         break;
      case 77:
         // Only when arg0 is 1 and arg2 is not negative must arg1 name a monster.
         assertTrue(where, arg0 != 1 || arg2 < 0 || GameResources.findMonster(arg1) != null);
         break;
      }
      // Leaves have null children. Each child is walked with where extended by this op's type, so
      // a failure message shows the path of ops down to the bad node.
      ScriptAction[] children = (ScriptAction[]) get(node, "children");
      for (int i = 0; children != null && i < children.length; i++) {
         walk(children[i], map, maps, where);
      }
   }

   /** Opens a sprite set and plays each asked animation once, drawing every step; animation `hit` must hit. */
   private static void set(String name, int hit, int... animations) {
      SpriteLibrary set = SpriteLibrary.open(name);
      assertNotNull("sprite set " + name, set);
      for (int id : animations) {
         Animation a = set.getAnimation(id, false);
         assertNotNull(name + " lacks animation " + id, a);
         // A loop limit of 0 makes the animation finish after a single pass, as
         // ResourceReadersTest checks, so the loop below ends.
         a.setLoopLimit(0);
         int hits = 0;
         for (int n = 0; !a.isFinished(); n++) {
            // The 5000-step cap turns an animation that never finishes into a failure instead of a
            // hanging test.
            assertTrue(name + " animation " + id + " never ends", n < 5000);
            AnimationFrame frame = a.currentFrame();
            // Every step must have a frame of positive height before it is drawn.
            assertTrue(name + " animation " + id + " has an empty step", frame != null && frame.getHeight() > 0);
            a.draw(g, 48, 64);
            hits += a.isHitFrame() ? 1 : 0;
            a.advance();
         }
         // Callers pass -1 as hit when no animation has to hit; otherwise the named animation must
         // show at least one hit step.
         assertTrue(name + " animation " + id + " has no hit frame", id != hit || hits > 0);
      }
   }

   private static void song(int song) {
      // A value of 0 or less means no song; a positive one must have its .mid file.
      assertTrue("/" + song + ".mid", song <= 0 || DrawUtil.readResource("/" + song + ".mid") != null);
   }

   private static Object get(Object owner, String field) {
      try {
         // A Class owner means a static field, read with a null receiver; otherwise the field is
         // looked up on the object's own class, so getDeclaredField does not find a field declared
         // only in a superclass.
         Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
         Field f = type.getDeclaredField(field);
         f.setAccessible(true);
         return f.get(owner instanceof Class ? null : owner);
      } catch (ReflectiveOperationException e) {
         // Any reflection failure becomes an AssertionError, so the test fails and shows the
         // cause.
         throw new AssertionError(e);
      }
   }
}
