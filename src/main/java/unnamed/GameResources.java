/*
 * Holds the game's shared static state and its resource loaders: sprite library lookup, a record
 * table decoded on demand, monster data, background music, save data and monster merging. Sprite
 * and library lookups search the registered libraries first, then the extra libraries, then the
 * live world's player, followers and map objects. Records are located through the index that
 * loadRecordIndex reads and are decoded on first use into a cache sorted by code. The monsters
 * array must be filled before findMonster, buildUnits or the merge rules can resolve any id. Music
 * uses a single Player that playMusic, setVolume and stopMusic create, adjust or close.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameResources {
    /**
     * This initializer runs when the class is loaded, before the static block below, so the table
     * is read from the resource the first time any member of this class is touched.
     */
    public static ResourceIndex refTable = ResourceIndex.load("/ref.dat");
    /**
     * The static block sets this to 2 as its starting value.
     */
    public static int cameraMode;
    public static Actor cameraTarget;
    public static boolean paused;
    public static Image fontImage;
    public static int digitWidth;
    public static Image bigFontImage;
    public static int bigDigitWidth;
    public static Image cursorImage;
    public static Image selectImage;
    public static Image iconImage;
    public static Image panelImage;
    public static Image buttonImage;
    public static Image numberImage;
    public static Image bigArrowImage;
    public static Image hpIcon;
    public static Image mpIcon;
    public static Image expIcon;
    public static Image levelIcon;
    public static Image alertTopLeftImage;
    public static Image alertTopImage;
    public static Image alertLeftImage;
    public static Image alertTopRightImage;
    public static Image alertBottomRightImage;
    public static Image alertRightImage;
    public static Image battleIcon;
    public static Image overlayImage;
    public static SpriteAnimation speakerMarker;
    /**
     * These are libraries added through register. No shown method removes them, unlike
     * extraLibraries, which clearExtraLibraries empties.
     */
    private static ObjectList libraries;
    /**
     * Holds every decoded record so far, kept in ascending code order by insertRecordSorted so
     * that findRecord can binary search it. It is null until the first record is decoded.
     */
    private static StatusEffect[] recordCache;
    /**
     * This array and recordOffsets run in parallel: entry i of this one is a record key, and entry
     * i of recordOffsets is that record's start position inside recordData.
     */
    private static short[] recordKeys;
    private static int[] recordOffsets;
    private static byte[] recordData;
    /**
     * This is the only live music player. It is null whenever no song is loaded, and playMusic,
     * setVolume and stopMusic all depend on that.
     */
    private static Player musicPlayer;
    /**
     * This is the last song number passed to playMusic. It starts at -1, which tells setVolume
     * that there is nothing to resume.
     */
    public static int currentSong;
    public static MonsterData[] monsters;
    /**
     * These are volume levels on the VolumeControl 0 to 100 scale, picked by a volume step index.
     * Step 0 is silent, so both playMusic and setVolume stop the music at that step.
     */
    public static final int[] volumeLevels;
    public static int volumeIndex;
    private static Vector extraLibraries;

    static {
        cameraMode = 2;
        cameraTarget = null;
        paused = false;
        fontImage = null;
        digitWidth = 0;
        bigFontImage = null;
        bigDigitWidth = 0;
        cursorImage = null;
        selectImage = null;
        iconImage = null;
        panelImage = null;
        buttonImage = null;
        numberImage = null;
        bigArrowImage = null;
        hpIcon = null;
        mpIcon = null;
        expIcon = null;
        levelIcon = null;
        alertTopLeftImage = null;
        alertTopImage = null;
        alertLeftImage = null;
        alertTopRightImage = null;
        alertBottomRightImage = null;
        alertRightImage = null;
        battleIcon = null;
        overlayImage = null;
        speakerMarker = null;
        libraries = new ObjectList();
        recordCache = null;
        recordKeys = null;
        recordOffsets = null;
        recordData = null;
        musicPlayer = null;
        currentSong = -1;
        monsters = null;
        volumeLevels = new int[] { 0, 25, 50, 75, 100 };
        volumeIndex = 0;
        extraLibraries = new Vector();
    }

    /**
     * Adds a library to the primary search list only when ObjectList.contains reports that it is
     * not already there, so registering the same library twice leaves one entry.
     */
    public static void register(final SpriteLibrary set) {
        if (set != null && !GameResources.libraries.contains(set)) {
            GameResources.libraries.add(set);
        }
    }

    /**
     * Returns the first sprite with this name. The search order is registered libraries, then
     * extra libraries, then the player's animation set, then followers, then map objects. A blank
     * or null name returns null at once. The world-based stages are skipped when no GameWorld
     * instance exists.
     */
    public static Sprite findSprite(final String name) {
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        SpriteLibrary set;
        Sprite effect;
        for (int i = 0; i < GameResources.libraries.size(); ++i) {
            if ((effect = (set = (SpriteLibrary)GameResources.libraries.get(i)).findSpriteByName(name)) != null) {
                return effect;
            }
        }
        for (int i = 0; i < GameResources.extraLibraries.size(); ++i) {
            if ((effect = ((SpriteLibrary)GameResources.extraLibraries.elementAt(i)).findSpriteByName(name)) != null) {
                return effect;
            }
        }
        if (GameWorld.instance == null) {
            return null;
        }
        Sprite heroEffect;
        final SpriteAnimation hero = GameWorld.instance.player;
        if (name == null || name.trim().length() == 0) {
            heroEffect = null;
        }
        else if (hero == null) {
            heroEffect = null;
        }
        else {
            if ((set = hero.animationSet) != null && (effect = set.findSpriteByName(name)) != null) {
                heroEffect = effect;
            }
            else {
                heroEffect = null;
            }
        }
        if ((effect = heroEffect) != null) {
            return effect;
        }
        // Followers are searched before map objects, so when both hold a sprite of the same name,
        // the follower's sprite is the one returned.
        if ((effect = findSpriteIn(name, GameWorld.instance.followers)) != null) {
            return effect;
        }
        if (GameWorld.instance.map != null && (effect = findSpriteIn(name, GameWorld.instance.map.mapObjects)) != null) {
            return effect;
        }
        return null;
    }

    /**
     * Scans the array from the last element to the first, so a later entry wins over an earlier
     * one. With three sprites that share a name, the one at index 2 is returned. Elements whose
     * animationSet is null are skipped.
     */
    private static Sprite findSpriteIn(final String name, final SpriteAnimation[] sprites) {
        if (sprites == null || name == null || name.trim().length() == 0) {
            return null;
        }
        SpriteLibrary set;
        Sprite effect;
        for (int i = sprites.length - 1; i >= 0; --i) {
            if ((set = sprites[i].animationSet) != null && (effect = set.findSpriteByName(name)) != null) {
                return effect;
            }
        }
        return null;
    }

    /**
     * Finds a library by exact, case-sensitive name match, using the same search order as
     * findSprite. The matching library itself is returned rather than a sprite inside it.
     */
    public static SpriteLibrary findLibrary(final String name) {
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        SpriteLibrary set;
        for (int i = 0; i < GameResources.libraries.size(); ++i) {
            if ((set = (SpriteLibrary)GameResources.libraries.get(i)) != null && set.getName().equals(name)) {
                return set;
            }
        }
        for (int j = 0; j < GameResources.extraLibraries.size(); ++j) {
            if ((set = (SpriteLibrary)GameResources.extraLibraries.elementAt(j)) != null && set.getName().equals(name)) {
                return set;
            }
        }
        if (GameWorld.instance == null) {
            return null;
        }
        SpriteLibrary heroSet;
        final SpriteAnimation hero = GameWorld.instance.player;
        if (name == null || name.trim().length() == 0) {
            heroSet = null;
        }
        else if (hero == null) {
            heroSet = null;
        }
        else {
            if ((set = hero.animationSet) != null && set.getName().equals(name)) {
                heroSet = set;
            }
            else {
                heroSet = null;
            }
        }
        SpriteLibrary found = heroSet;
        if (heroSet != null) {
            return found;
        }
        if ((found = findLibraryIn(name, GameWorld.instance.followers)) != null) {
            return found;
        }
        if (GameWorld.instance.map != null && (found = findLibraryIn(name, GameWorld.instance.map.mapObjects)) != null) {
            return found;
        }
        return null;
    }

    /**
     * Walks backwards like findSpriteIn, so the highest-index sprite whose library name matches is
     * the one returned.
     */
    private static SpriteLibrary findLibraryIn(final String name, final SpriteAnimation[] sprites) {
        if (name == null || name.trim().length() == 0 || sprites == null) {
            return null;
        }
        SpriteLibrary set;
        for (int i = sprites.length - 1; i >= 0; --i) {
            if ((set = sprites[i].animationSet) != null && set.getName().equals(name)) {
                return set;
            }
        }
        return null;
    }

    /**
     * Reads the header resource: one signed byte for the count, followed by that many headers. A
     * missing resource returns null. So does any read failure, and so does a negative count,
     * because the array allocation then throws and the exception is caught. Both streams are
     * closed in every case.
     */
    public static Header[] loadHeaders() {
        InputStream resourceAsStream = null;
        DataInputStream dataInputStream = null;
        Header[] headers;
        try {
            if ((resourceAsStream = "".getClass().getResourceAsStream("/c.dat")) == null) {
                return null;
            }
            final int count = (dataInputStream = new DataInputStream(resourceAsStream)).readByte();
            headers = readHeaders(dataInputStream, count);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            DrawUtil.close(dataInputStream);
            DrawUtil.close(resourceAsStream);
        }
        return headers;
    }

    /**
     * Each Header consumes its own bytes from the shared stream, so headers must be read strictly
     * in file order.
     */
    private static Header[] readHeaders(final DataInputStream dataInputStream, final int count) throws IOException {
        final Header[] headers = new Header[count];
        for (int i = 0; i < count; ++i) {
            final Header header;
            (header = new Header()).readHeader(dataInputStream);
            headers[i] = header;
        }
        return headers;
    }

    /**
     * Returns the record only if its type byte equals the one asked for. A record that exists but
     * has another type gives null, the same as a code with no record. The typed finders below
     * depend on this check before they cast.
     */
    private static StatusEffect findRecordOfType(final int code, final byte type) {
        StatusEffect statusEffect;
        if ((statusEffect = findRecord(code)) != null && statusEffect.type == type) {
            return statusEffect;
        }
        return null;
    }

    /**
     * Looks up the record with type code 6. The check in findRecordOfType comes first, so the cast
     * to EquipBonus only runs on records of that type.
     */
    public static EquipBonus findEquipment(final int code) {
        StatusEffect statusEffect;
        if ((statusEffect = findRecordOfType(code, (byte)6)) != null) {
            return (EquipBonus)statusEffect;
        }
        return null;
    }

    /**
     * Looks up the record with type code 5 and casts it to SortedItemType.
     */
    public static SortedItemType findKind(final int code) {
        StatusEffect statusEffect;
        if ((statusEffect = findRecordOfType(code, (byte)5)) != null) {
            return (SortedItemType)statusEffect;
        }
        return null;
    }

    /**
     * Looks up the record with type code 3 and casts it to Skill. Any other type, or a missing
     * code, gives null.
     */
    public static Skill findSkill(final int code) {
        final StatusEffect record;
        if ((record = findRecordOfType(code, (byte)3)) == null) {
            return null;
        }
        return (Skill)record;
    }

    /**
     * Applies no type filter, so any record kind can be returned for the code.
     */
    public static StatusEffect findItem(final int code) {
        return findRecord(code);
    }

    /**
     * Looks the code up in two steps. The first is a binary search of the sorted cache. If the
     * code is not there, the record index is searched, the record is decoded from recordData at
     * its offset, and the result is inserted into the cache, so later calls for the same code
     * return the cached object. Codes that are absent from the index give null. Uncached lookups
     * rely on loadRecordIndex having run.
     */
    public static StatusEffect findRecord(final int code) {
        StatusEffect record;
        // binary search in the code-sorted cache first
        if (GameResources.recordCache == null) {
            record = null;
        }
        else {
            int low = 0;
            int high = GameResources.recordCache.length - 1;
            while (low <= high) {
                // The midpoint uses integer division. For a cache of 5 entries, the first probe is
                // index 2.
                final int mid = (low + high) / 2;
                if (GameResources.recordCache[mid].code == code) {
                    record = GameResources.recordCache[mid];
                    if (record != null) {
                        return record;
                    }
                    break;
                }
                else if (GameResources.recordCache[mid].code < code) {
                    low = mid + 1;
                }
                else {
                    high = mid - 1;
                }
            }
            record = null;
        }
        if (record == null) {
            // not cached yet: decode it from the packed record data and cache it
            final int index;
            if ((index = DrawUtil.findIndex(GameResources.recordKeys, code)) < 0) {
                return null;
            }
            final int offset = GameResources.recordOffsets[index];
            // The stream starts at the record's offset and runs to the end of the data. readRecord
            // only consumes as many bytes as one record needs, so the records that follow are not
            // touched.
            final ByteArrayInputStream in = new ByteArrayInputStream(GameResources.recordData, offset, GameResources.recordData.length - offset);
            final DataInputStream dataInputStream = new DataInputStream(in);
            final StatusEffect decoded = readRecord(dataInputStream);
            DrawUtil.close(in);
            DrawUtil.close(dataInputStream);
            // When decoding failed and decoded is null, insertRecordSorted returns the cache
            // unchanged, and null is returned to the caller.
            GameResources.recordCache = insertRecordSorted(GameResources.recordCache, decoded);
            return decoded;
        }
        return record;
    }

    /**
     * Wraps StatusEffect.readFrom so that an IOException is printed and turns into null instead of
     * reaching the caller.
     */
    private static StatusEffect readRecord(DataInputStream stream) {
        if(stream == null) return null;
        try {
            return StatusEffect.readFrom(stream);
        } catch(IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a new array one element longer, with the record placed before the first entry whose
     * code is not smaller than its own. For example, inserting code 5 into codes [3, 8] stops pos
     * at 1 and gives [3, 5, 8]. An equal code goes in front of the existing one. A null record
     * returns the original array. A null array starts a one-element cache.
     */
    private static StatusEffect[] insertRecordSorted(final StatusEffect[] records, final StatusEffect record) {
        if (record == null) {
            return records;
        }
        if (records != null) {
            final StatusEffect[] result = new StatusEffect[records.length + 1];
            int pos = 0;
            while (pos < records.length && records[pos].code < record.code) {
                result[pos] = records[pos];
                ++pos;
            }
            result[pos] = record;
            int i = pos + 1;
            while (i < result.length) {
                result[i] = records[i - 1];
                ++i;
            }
            return result;
        }
        final StatusEffect[] result = new StatusEffect[1];
        result[0] = record;
        return result;
    }

    /**
     * Stops, deallocates and closes the player, then clears the reference. If any of those calls
     * throws, the exception is printed and musicPlayer keeps its old value.
     */
    private static void stopMusic() {
        if (GameResources.musicPlayer == null) {
            return;
        }
        try {
            GameResources.musicPlayer.stop();
            GameResources.musicPlayer.deallocate();
            GameResources.musicPlayer.close();
            GameResources.musicPlayer = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Plays the song with the given number, read from a resource named after it: song 3 is read
     * from "/3.mid". A negative song stops playback. A volume step of 0 stops playback but still
     * records the song, so setVolume can restart it later. A step outside volumeLevels throws
     * inside the try and is only printed.
     */
    public static void playMusic(final int song, final int loopCount, final int volumeStep) {
        InputStream resourceAsStream = null;
        try {
            final int volume = GameResources.volumeLevels[volumeStep];
            if (song < 0) {
                stopMusic();
                return;
            }
            if (volume > 0) {
                // When the same song is already loaded, the player keeps running and the new loop
                // count and volume are not applied.
                if (song != GameResources.currentSong || GameResources.musicPlayer == null) {
                    if (GameResources.musicPlayer != null) {
                        stopMusic();
                    }
                    if ((resourceAsStream = "".getClass().getResourceAsStream("/" + song + ".mid")) == null) {
                        return;
                    }
                    (GameResources.musicPlayer = Manager.createPlayer(resourceAsStream, "audio/midi")).prefetch();
                    GameResources.musicPlayer.setLoopCount(loopCount);
                    ((VolumeControl)GameResources.musicPlayer.getControl("VolumeControl")).setLevel(volume);
                    GameResources.musicPlayer.start();
                }
            }
            else {
                stopMusic();
            }
            // This is reached only when no exception occurred and no early return happened. A
            // missing resource therefore leaves currentSong unchanged.
            GameResources.currentSong = song;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            DrawUtil.close(resourceAsStream);
        }
    }

    /**
     * With a player, step 0 stops it and any other step changes its level. Without a player,
     * playback of currentSong is retried with endless looping. If no song was ever set,
     * currentSong is -1, and that call only runs stopMusic, which does nothing.
     */
    public static void setVolume(final int volumeStep) {
        final int volume = GameResources.volumeLevels[volumeStep];
        if (GameResources.musicPlayer != null) {
            if (volume <= 0) {
                stopMusic();
            }
            else {
                ((VolumeControl)GameResources.musicPlayer.getControl("VolumeControl")).setLevel(volume);
            }
        }
        else {
            if (GameResources.musicPlayer == null) {
                playMusic(GameResources.currentSong, -1, volumeStep);
            }
        }
    }

    /**
     * Reads the record index resource. The layout is an int count, then count pairs of a short key
     * and an int offset, then an int byte length followed by the packed record bytes. A count of
     * zero or less returns early and leaves the previous index fields unchanged.
     */
    public static void loadRecordIndex() {
        InputStream resourceAsStream;
        if ((resourceAsStream = "".getClass().getResourceAsStream("/i.dat")) == null) {
            return;
        }
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            final int count;
            if ((count = dataInputStream.readInt()) <= 0) {
                return;
            }
            GameResources.recordKeys = new short[count];
            GameResources.recordOffsets = new int[count];
            for (int i = 0; i < count; ++i) {
                GameResources.recordKeys[i] = dataInputStream.readShort();
                GameResources.recordOffsets[i] = dataInputStream.readInt();
            }
            GameResources.recordData = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(GameResources.recordData);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            DrawUtil.close(resourceAsStream);
            DrawUtil.close(dataInputStream);
        }
    }

    /**
     * Spawns one unit per entry, pairing ids[i] with levels[i] and growthRates[i]. growthRates
     * must have at least as many entries as ids. Entries whose id is unknown, or whose spawn
     * returns null, are left out, so the result can be shorter than the input. It is null when
     * nothing spawns.
     */
    public static Monster[] buildUnits(final short[] ids, final byte[] levels, final int[] growthRates) {
        if (ids == null || ids.length <= 0 || levels == null || levels.length != ids.length) {
            return null;
        }
        final Vector vector = new Vector();
        for (int i = 0; i < ids.length; ++i) {
            final short id = ids[i];
            final byte level = levels[i];
            final int growthRate = growthRates[i];
            final MonsterData monster = findMonster(id);
            final Monster spawn;
            if ((spawn = ((monster != null) ? monster.spawn(level, growthRate) : null)) != null) {
                vector.addElement(spawn);
            }
        }
        if (vector.size() == 0) {
            return null;
        }
        final Monster[] units = new Monster[vector.size()];
        for (int j = 0; j < units.length; ++j) {
            units[j] = (Monster)vector.elementAt(j);
        }
        return units;
    }

    /**
     * Works like buildUnits, but takes monster data directly and spawns without a growth rate.
     * Null entries in the data array are skipped.
     */
    public static Monster[] buildUnitsFromMonsters(final MonsterData[] monsterDatas, final byte[] levels) {
        if (monsterDatas == null || monsterDatas.length <= 0 || levels == null || levels.length != monsterDatas.length) {
            return null;
        }
        final Vector vector = new Vector();
        for (int i = 0; i < monsterDatas.length; ++i) {
            final MonsterData monsterData = monsterDatas[i];
            final byte level = levels[i];
            final Monster spawn;
            if (monsterData == null) {
                spawn = null;
            }
            else {
                spawn = monsterData.spawn(level);
            }
            if (spawn != null) {
                vector.addElement(spawn);
            }
        }
        if (vector.size() == 0) {
            return null;
        }
        final Monster[] units = new Monster[vector.size()];
        for (int j = 0; j < units.length; ++j) {
            units[j] = (Monster)vector.elementAt(j);
        }
        return units;
    }

    /**
     * Scans the array in order and returns the first entry with a matching id. It returns null
     * when monsters has not been loaded.
     */
    public static MonsterData findMonster(final int id) {
        MonsterData monsterData = null;
        if (GameResources.monsters != null) {
            for (int i = 0; i < GameResources.monsters.length; ++i) {
                if (GameResources.monsters[i].id == id) {
                    monsterData = GameResources.monsters[i];
                    break;
                }
            }
        }
        return monsterData;
    }

    /**
     * Reads the monster resource. The layout is a short count, then a count-long table of short
     * and int pairs, then an int; all of these are read and discarded. After them come count
     * monster records, read in order. A read failure or a negative count returns null.
     */
    public static MonsterData[] loadMonsters() {
        InputStream resourceAsStream = null;
        DataInputStream dataInputStream = null;
        MonsterData[] result;
        try {
            if ((resourceAsStream = "".getClass().getResourceAsStream("/monster.dat")) == null) {
                return null;
            }
            final short count = (dataInputStream = new DataInputStream(resourceAsStream)).readShort();
            // skip the index table and the data length
            for (int i = 0; i < count; ++i) {
                dataInputStream.readShort();
                dataInputStream.readInt();
            }
            dataInputStream.readInt();
            final MonsterData[] loaded = new MonsterData[count];
            for (int j = 0; j < count; ++j) {
                loaded[j] = MonsterData.read(dataInputStream);
            }
            result = loaded;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            DrawUtil.close(resourceAsStream);
            DrawUtil.close(dataInputStream);
        }
        return result;
    }

    /**
     * Calls saveMapState first, so the current map's state is part of the snapshot before
     * createSaveSlot serializes the world. Returns whether DrawUtil.writeRecord reported success.
     */
    public static boolean saveGame(final GameWorld world) {
        if (world == null) {
            return false;
        }
        world.saveMapState();
        return DrawUtil.writeRecord("SangoMonster", world.createSaveSlot().toBytes());
    }

    /**
     * Reads the same record name that saveGame writes and parses it into GameData. It returns null
     * when nothing has been saved.
     */
    public static GameData loadGame() {
        final byte[] record;
        if ((record = DrawUtil.readRecord("SangoMonster")) == null) {
            return null;
        }
        final ByteArrayInputStream in = new ByteArrayInputStream(record);
        final DataInputStream dataInputStream = new DataInputStream(in);
        final GameData saved = GameData.read(dataInputStream);
        DrawUtil.close(in);
        DrawUtil.close(dataInputStream);
        return saved;
    }

    /**
     * Adds a library to the secondary search list only if the list does not already contain it.
     * Lookups reach this list only after the registered libraries.
     */
    public static void addExtraLibrary(final SpriteLibrary set) {
        if (set != null && !GameResources.extraLibraries.contains(set)) {
            GameResources.extraLibraries.addElement(set);
        }
    }

    public static void clearExtraLibraries() {
        GameResources.extraLibraries.removeAllElements();
    }

    /**
     * Draws one of three equal-width frames from selectImage, and frame / 10 picks which one.
     * Integer division runs first: with frame 25 and an image 90 pixels wide, srcX is 2 * 90 / 3 =
     * 60 and the width is 30.
     */
    public static void drawSelectMark(final Graphics graphics, final int frame, final int x, final int y, final int anchor) {
        if (GameResources.selectImage == null) {
            return;
        }
        final int srcX = frame / 10 * GameResources.selectImage.getWidth() / 3;
        final int partWidth = GameResources.selectImage.getWidth() / 3;
        final int height = GameResources.selectImage.getHeight();
        graphics.drawRegion(GameResources.selectImage, srcX, 0, partWidth, height, 0, x, y, anchor);
    }

    /**
     * Looks for the merge rule that pairs the two units' indices, in either order, checking the
     * tiers in order and skipping any tier that GameWorld has not opened. The first match produces
     * a level 1 unit of the rule's result monster. That unit gets averaged growth and affinity,
     * plus one twentieth of each averaged stat, and it gains the skills of both parents. With no
     * match, the result is null.
     */
    public static Monster combineUnits(final Monster first, final Monster second) {
        if (first == null || second == null) {
            return null;
        }
        final ListItem[][] mergeRules;
        if ((mergeRules = loadMergeRules()) == null) {
            return null;
        }
        for (int i = 0; i < mergeRules.length; ++i) {
            if (GameWorld.instance.isRecipeTierOpen(i + 1)) {
                for (int n = 0; n < mergeRules[i].length; ++n) {
                    final ListItem pairRef = mergeRules[i][n];
                    // entries whose monsters could not be resolved are stored as null
                    if (pairRef == null) {
                        continue;
                    }
                    final boolean sameOrder = first.index == pairRef.firstId && second.index == pairRef.secondId;
                    if (!sameOrder) {
                        if (first.index != pairRef.secondId || second.index != pairRef.firstId) {
                            continue;
                        }
                    }
                    // A rule is only kept in the table when its result monster resolved, so
                    // pairRef.result is non-null at this point.
                    final Monster spawn = pairRef.result.spawn(1);
                    spawn.setGrowthRate((first.getGrowthRate() + second.getGrowthRate()) / 2);
                    // Integer arithmetic gives the bonus. Parents with maxHp 200 and 100 average
                    // to 150, and 150 / 20 adds 7.
                    spawn.maxHp += (first.maxHp + second.maxHp) / 2 / 20;
                    spawn.maxMp += (first.maxMp + second.maxMp) / 2 / 20;
                    spawn.attack += (first.attack + second.attack) / 2 / 20;
                    spawn.defense += (first.defense + second.defense) / 2 / 20;
                    spawn.agility += (first.agility + second.agility) / 2 / 20;
                    spawn.wisdom += (first.wisdom + second.wisdom) / 2 / 20;
                    spawn.setAffinity((first.getAffinity() + second.getAffinity()) / 2);
                    // The first parent's skills are added before the second's. Any handling of
                    // repeated skills is left to addSkill.
                    final Vector firstSkills = first.getSkills();
                    for (int j = 0; j < firstSkills.size(); ++j) {
                        spawn.addSkill((Skill)firstSkills.elementAt(j));
                    }
                    final Vector secondSkills = second.getSkills();
                    for (int k = 0; k < secondSkills.size(); ++k) {
                        spawn.addSkill((Skill)secondSkills.elementAt(k));
                    }
                    return spawn;
                }
            }
        }
        return null;
    }

    /**
     * Reads three tiers of merge rules. Each tier is one byte giving the rule count, followed by
     * that many triples of shorts: first id, second id and result id. A rule is stored as null
     * unless all three ids resolve through findMonster, so monsters must be loaded before this
     * runs. The resource is read again on every call.
     */
    public static ListItem[][] loadMergeRules() {
        InputStream resourceAsStream;
        if ((resourceAsStream = "".getClass().getResourceAsStream("/smr.dat")) == null) {
            return null;
        }
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            final ListItem[][] rules = new ListItem[3][];
            for (int tier = 0; tier < rules.length; ++tier) {
                rules[tier] = new ListItem[dataInputStream.readByte()];
                for (int i = 0; i < rules[tier].length; ++i) {
                    final ListItem listItem = new ListItem();
                    listItem.firstId = dataInputStream.readShort();
                    listItem.secondId = dataInputStream.readShort();
                    listItem.resultId = dataInputStream.readShort();
                    listItem.first = findMonster(listItem.firstId);
                    listItem.second = findMonster(listItem.secondId);
                    listItem.result = findMonster(listItem.resultId);
                    rules[tier][i] = listItem.result != null && listItem.first != null && listItem.second != null ? listItem : null;
                }
            }
            return rules;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            DrawUtil.close(resourceAsStream);
            DrawUtil.close(dataInputStream);
        }
    }

    /**
     * Returns the rules of a single tier, numbered 0 to 2, by reloading the whole table.
     * Out-of-range tiers return null, as does a failed load.
     */
    public static ListItem[] getMergeRules(final int tier) {
        if (tier < 0) {
            return null;
        }
        final ListItem[][] mergeRules;
        if ((mergeRules = loadMergeRules()) == null || tier >= mergeRules.length) {
            return null;
        }
        return mergeRules[tier];
    }
}
