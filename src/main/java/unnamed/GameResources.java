package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameResources {
    public static ResourceIndex refTable = ResourceIndex.load("/ref.dat");
    public static int loadMode;
    public static Actor gameState;
    public static boolean paused;
    public static Image fontImage;
    public static int frameIndex;
    public static Image hudImage;
    public static int tick;
    public static Image cursorImage;
    public static Image backgroundImage;
    public static Image iconImage;
    public static Image panelImage;
    public static Image buttonImage;
    public static Image numberImage;
    public static Image bannerImage;
    public static Image portraitImage;
    public static Image shadowImage;
    public static Image arrowImage;
    public static Image gemImage;
    public static Image coinImage;
    public static Image barImage;
    public static Image cloudImage;
    public static Image mapImage;
    public static Image effectImage;
    public static Image titleImage;
    public static Image logoImage;
    public static Image overlayImage;
    public static SpriteAnimation currentScreen;
    private static ObjectList handlers;
    private static StatusEffect[] recordCache;
    private static short[] recordKeys;
    private static int[] recordOffsets;
    private static byte[] recordData;
    private static Player musicPlayer;
    public static int currentSong;
    public static MonsterData[] monsters;
    public static final int[] volumeLevels;
    public static int volumeIndex;
    private static Vector extraHandlers;

    static {
        loadMode = 2;
        gameState = null;
        paused = false;
        fontImage = null;
        frameIndex = 0;
        hudImage = null;
        tick = 0;
        cursorImage = null;
        backgroundImage = null;
        iconImage = null;
        panelImage = null;
        buttonImage = null;
        numberImage = null;
        bannerImage = null;
        portraitImage = null;
        shadowImage = null;
        arrowImage = null;
        gemImage = null;
        coinImage = null;
        barImage = null;
        cloudImage = null;
        mapImage = null;
        effectImage = null;
        titleImage = null;
        logoImage = null;
        overlayImage = null;
        currentScreen = null;
        handlers = new ObjectList();
        recordCache = null;
        recordKeys = null;
        recordOffsets = null;
        recordData = null;
        musicPlayer = null;
        currentSong = -1;
        monsters = null;
        volumeLevels = new int[] { 0, 25, 50, 75, 100 };
        volumeIndex = 0;
        extraHandlers = new Vector();
        new Hashtable();
    }

    public static void register(final SpriteLibrary set) {
        if (set != null && !GameResources.handlers.contains(set)) {
            GameResources.handlers.add(set);
        }
    }

    public static Sprite findEntry(final String s) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        SpriteLibrary set;
        Sprite effect;
        for (int i = 0; i < GameResources.handlers.size(); ++i) {
            if ((effect = (set = (SpriteLibrary)GameResources.handlers.get(i)).findEffectByName(s)) != null) {
                return effect;
            }
        }
        for (int i = 0; i < GameResources.extraHandlers.size(); ++i) {
            if ((effect = ((SpriteLibrary)GameResources.extraHandlers.elementAt(i)).findEffectByName(s)) != null) {
                return effect;
            }
        }
        if (GameWorld.instance == null) {
            return null;
        }
        Sprite effect2;
        final SpriteAnimation hero = GameWorld.instance.player;
        final String s2 = s;
        if (s == null || s2.trim().length() == 0) {
            effect2 = null;
        }
        else if (hero == null) {
            effect2 = null;
        }
        else {
            if ((set = hero.animationSet) != null && (effect = set.findEffectByName(s2)) != null) {
                effect2 = effect;
            }
            else {
                effect2 = null;
            }
        }
        if ((effect = effect2) != null) {
            return effect;
        }
        if ((effect = findEntryIn(s, GameWorld.instance.followers)) != null) {
            return effect;
        }
        if (GameWorld.instance.map != null && (effect = findEntryIn(s, GameWorld.instance.map.mapObjects)) != null) {
            return effect;
        }
        return null;
    }

    private static Sprite findEntryIn(final String s, final SpriteAnimation[] array) {
        if (array == null || s == null || s.trim().length() == 0) {
            return null;
        }
        SpriteLibrary set;
        Sprite effect;
        for (int i = array.length - 1; i >= 0; --i) {
            if ((set = array[i].animationSet) != null && (effect = set.findEffectByName(s)) != null) {
                return effect;
            }
        }
        return null;
    }

    public static SpriteLibrary findHandler(final String s) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        SpriteLibrary set;
        for (int i = 0; i < GameResources.handlers.size(); ++i) {
            if ((set = (SpriteLibrary)GameResources.handlers.get(i)) != null && set.getName().equals(s)) {
                return set;
            }
        }
        for (int j = 0; j < GameResources.extraHandlers.size(); ++j) {
            if ((set = (SpriteLibrary)GameResources.extraHandlers.elementAt(j)) != null && set.getName().equals(s)) {
                return set;
            }
        }
        if (GameWorld.instance == null) {
            return null;
        }
        SpriteLibrary set3;
        final SpriteAnimation hero = GameWorld.instance.player;
        final String s2 = s;
        if (s == null || s2.trim().length() == 0) {
            set3 = null;
        }
        else if (hero == null) {
            set3 = null;
        }
        else {
            if ((set = hero.animationSet) != null && set.getName().equals(s2)) {
                set3 = set;
            }
            else {
                set3 = null;
            }
        }
        SpriteLibrary set2 = set3;
        if (set3 != null) {
            return set2;
        }
        if ((set2 = findHandlerIn(s, GameWorld.instance.followers)) != null) {
            return set2;
        }
        if (GameWorld.instance.map != null && (set2 = findHandlerIn(s, GameWorld.instance.map.mapObjects)) != null) {
            return set2;
        }
        return null;
    }

    private static SpriteLibrary findHandlerIn(final String s, final SpriteAnimation[] array) {
        if (s == null || s.trim().length() == 0 || array == null) {
            return null;
        }
        SpriteLibrary set;
        for (int i = array.length - 1; i >= 0; --i) {
            if ((set = array[i].animationSet) != null && set.getName().equals(s)) {
                return set;
            }
        }
        return null;
    }

    public static Header[] loadHeaders() {
        InputStream resourceAsStream = null;
        DataInputStream dataInputStream = null;
        Header[] headers2;
        try {
            if ((resourceAsStream = "".getClass().getResourceAsStream("/c.dat")) == null) {
                return null;
            }
            final int readByte = (dataInputStream = new DataInputStream(resourceAsStream)).readByte();
            headers2 = readHeaders(dataInputStream, readByte);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            DrawUtil.close(dataInputStream);
            DrawUtil.close(resourceAsStream);
        }
        return headers2;
    }

    private static Header[] readHeaders(final DataInputStream dataInputStream, final int n) throws IOException {
        final Header[] array = new Header[n];
        for (int i = 0; i < n; ++i) {
            final Header obj;
            (obj = new Header()).readHeader(dataInputStream);
            array[i] = obj;
        }
        return array;
    }

    private static StatusEffect findRecordOfType(final int n, final byte b) {
        StatusEffect statusEffect;
        if ((statusEffect = findRecord(n)) != null && statusEffect.type == b) {
            return statusEffect;
        }
        return null;
    }

    public static EquipBonus findEquipment(final int n) {
        StatusEffect statusEffect;
        if ((statusEffect = findRecordOfType(n, (byte)6)) != null) {
            return (EquipBonus)statusEffect;
        }
        return null;
    }

    public static SortedItemType findKind(final int n) {
        StatusEffect statusEffect;
        if ((statusEffect = findRecordOfType(n, (byte)5)) != null) {
            return (SortedItemType)statusEffect;
        }
        return null;
    }

    public static Skill findSkill(final int n) {
        final StatusEffect record;
        if ((record = findRecordOfType(n, (byte)3)) == null) {
            return null;
        }
        return (Skill)record;
    }

    public static StatusEffect findItem(final int n) {
        return findRecord(n);
    }

    public static StatusEffect findRecord(final int n) {
        StatusEffect record;
        // binary search in the code-sorted cache first
        if (GameResources.recordCache == null) {
            record = null;
        }
        else {
            int i = 0;
            int n2 = GameResources.recordCache.length - 1;
            StatusEffect statusEffect;
            while (i <= n2) {
                final int n3 = (i + n2) / 2;
                if (GameResources.recordCache[n3].code == n) {
                    statusEffect = GameResources.recordCache[n3];
                    record = statusEffect;
                    if (statusEffect != null) {
                        return record;
                    }
                    break;
                }
                else if (GameResources.recordCache[n3].code < n) {
                    i = n3 + 1;
                }
                else {
                    n2 = n3 - 1;
                }
            }
            statusEffect = null;
            record = statusEffect;
        }
        if (record == null) {
            // not cached yet: decode it from the packed record data and cache it
            final int n4;
            if ((n4 = DrawUtil.findIndex(GameResources.recordKeys, n)) < 0) {
                return null;
            }
            final int n5 = GameResources.recordOffsets[n4];
            final ByteArrayInputStream in = new ByteArrayInputStream(GameResources.recordData, n5, GameResources.recordData.length - n5);
            final DataInputStream dataInputStream = new DataInputStream(in);
            final StatusEffect record2 = readRecord(dataInputStream);
            DrawUtil.close(in);
            DrawUtil.close(dataInputStream);
            GameResources.recordCache = insertRecordSorted(GameResources.recordCache, record2);
            return record2;
        }
        return record;
    }

    private static StatusEffect readRecord(DataInputStream stream) {
        if(stream == null) return null;
        try {
            return StatusEffect.readFrom(stream);
        } catch(IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static StatusEffect[] insertRecordSorted(final StatusEffect[] array, final StatusEffect statusEffect) {
        if (statusEffect == null) {
            return array;
        }
        if (array != null) {
            final StatusEffect[] array2 = new StatusEffect[array.length + 1];
            int n = 0;
            while (n < array.length && array[n].code < statusEffect.code) {
                array2[n] = array[n];
                ++n;
            }
            array2[n] = statusEffect;
            int a = n + 1;
            while (a < array2.length) {
                array2[a] = array[a - 1];
                ++a;
            }
            return array2;
        }
        final StatusEffect[] array2 = new StatusEffect[1];
        array2[0] = statusEffect;
        return array2;
    }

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

    public static void playMusic(final int currentSong, final int loopCount, final int n) {
        InputStream resourceAsStream = null;
        try {
            final int n2 = GameResources.volumeLevels[n];
            if (currentSong < 0) {
                stopMusic();
                return;
            }
            if (n2 > 0) {
                if (currentSong != GameResources.currentSong || GameResources.musicPlayer == null) {
                    if (GameResources.musicPlayer != null) {
                        stopMusic();
                    }
                    if ((resourceAsStream = "".getClass().getResourceAsStream("/" + currentSong + ".mid")) == null) {
                        return;
                    }
                    (GameResources.musicPlayer = Manager.createPlayer(resourceAsStream, "audio/midi")).prefetch();
                    GameResources.musicPlayer.setLoopCount(loopCount);
                    final VolumeControl volumeControl;
                    (volumeControl = (VolumeControl)GameResources.musicPlayer.getControl("VolumeControl")).setLevel(n2);
                    GameResources.musicPlayer.start();
                }
            }
            else {
                stopMusic();
            }
            GameResources.currentSong = currentSong;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            DrawUtil.close(resourceAsStream);
        }
    }

    public static void setVolume(final int n) {
        final int n2 = GameResources.volumeLevels[n];
        if (GameResources.musicPlayer != null) {
            if (n2 <= 0) {
                stopMusic();
            }
            else {
                final VolumeControl volumeControl;
                (volumeControl = (VolumeControl)GameResources.musicPlayer.getControl("VolumeControl")).setLevel(n2);
            }
        }
        else {
            if (GameResources.musicPlayer == null) {
                playMusic(GameResources.currentSong, -1, n);
            }
        }
    }

    public static void loadRecordIndex() {
        InputStream resourceAsStream;
        if ((resourceAsStream = "".getClass().getResourceAsStream("/i.dat")) == null) {
            return;
        }
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            final int int1;
            if ((int1 = dataInputStream.readInt()) <= 0) {
                return;
            }
            GameResources.recordKeys = new short[int1];
            GameResources.recordOffsets = new int[int1];
            for (int i = 0; i < int1; ++i) {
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

    public static Monster[] buildUnits(final short[] array, final byte[] array2, final int[] array3) {
        if (array == null || array.length <= 0 || array2 == null || array2.length != array.length) {
            return null;
        }
        final Vector vector = new Vector();
        for (int i = 0; i < array.length; ++i) {
            final short n = array[i];
            final byte b = array2[i];
            final int n2 = array3[i];
            final short value = n;
            final byte value2 = b;
            final MonsterData monster = findMonster(value);
            final int value3 = n2;
            final Monster spawn;
            if ((spawn = ((monster != null) ? monster.spawn(value2, value3) : null)) != null) {
                vector.addElement(spawn);
            }
        }
        if (vector.size() == 0) {
            return null;
        }
        final Monster[] array4 = new Monster[vector.size()];
        for (int j = 0; j < array4.length; ++j) {
            array4[j] = (Monster)vector.elementAt(j);
        }
        return array4;
    }

    public static Monster[] buildUnitsFromMonsters(final MonsterData[] array, final byte[] array2) {
        if (array == null || array.length <= 0 || array2 == null || array2.length != array.length) {
            return null;
        }
        final Vector vector = new Vector();
        for (int i = 0; i < array.length; ++i) {
            final MonsterData monsterData = array[i];
            final MonsterData monsterData2;
            final byte value = array2[i];
            final Monster spawn;
            if ((monsterData2 = monsterData) == null) {
                spawn = null;
            }
            else {
                spawn = monsterData2.spawn(value);
            }
            if (spawn != null) {
                vector.addElement(spawn);
            }
        }
        if (vector.size() == 0) {
            return null;
        }
        final Monster[] array3 = new Monster[vector.size()];
        for (int j = 0; j < array3.length; ++j) {
            array3[j] = (Monster)vector.elementAt(j);
        }
        return array3;
    }

    public static MonsterData findMonster(final int n) {
        MonsterData monsterData = null;
        if (GameResources.monsters != null) {
            for (int i = 0; i < GameResources.monsters.length; ++i) {
                if (GameResources.monsters[i].id == n) {
                    monsterData = GameResources.monsters[i];
                    break;
                }
            }
        }
        return monsterData;
    }

    public static MonsterData[] loadMonsters() {
        InputStream resourceAsStream = null;
        DataInputStream dataInputStream = null;
        MonsterData[] array;
        try {
            if ((resourceAsStream = "".getClass().getResourceAsStream("/monster.dat")) == null) {
                return null;
            }
            final short short1 = (dataInputStream = new DataInputStream(resourceAsStream)).readShort();
            // skip the index table and the data length
            for (int i = 0; i < short1; ++i) {
                dataInputStream.readShort();
                dataInputStream.readInt();
            }
            dataInputStream.readInt();
            final MonsterData[] array2 = new MonsterData[short1];
            for (int j = 0; j < short1; ++j) {
                array2[j] = MonsterData.read(dataInputStream);
            }
            array = array2;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            DrawUtil.close(resourceAsStream);
            DrawUtil.close(dataInputStream);
        }
        return array;
    }

    public static boolean saveGame(final GameWorld battleScene) {
        if (battleScene == null) {
            return false;
        }
        battleScene.saveMapState();
        return DrawUtil.writeRecord("SangoMonster", battleScene.createSaveSlot().toBytes());
    }

    public static GameData loadGame() {
        final byte[] record;
        if ((record = DrawUtil.readRecord("SangoMonster")) == null) {
            return null;
        }
        final ByteArrayInputStream in = new ByteArrayInputStream(record);
        final DataInputStream dataInputStream = new DataInputStream(in);
        final GameData read = GameData.read(dataInputStream);
        DrawUtil.close(in);
        DrawUtil.close(dataInputStream);
        return read;
    }

    public static void addExtraHandler(final SpriteLibrary set) {
        if (set != null && !GameResources.extraHandlers.contains(set)) {
            GameResources.extraHandlers.addElement(set);
        }
    }

    public static void clearExtraHandlers() {
        GameResources.extraHandlers.removeAllElements();
    }

    public static void drawBackgroundPart(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (GameResources.backgroundImage == null) {
            return;
        }
        final int n5 = n / 10 * GameResources.backgroundImage.getWidth() / 3;
        final int n6 = GameResources.backgroundImage.getWidth() / 3;
        final int height = GameResources.backgroundImage.getHeight();
        final int n7 = 0;
        final Image backgroundImage = GameResources.backgroundImage;
        graphics.drawRegion(backgroundImage, n5, n7, n6, height, 0, n2, n3, n4);
    }

    public static Monster combineUnits(final Monster fighter, final Monster fighter2) {
        if (fighter == null || fighter2 == null) {
            return null;
        }
        final ListItem[][] mergeRules;
        if ((mergeRules = loadMergeRules()) == null) {
            return null;
        }
        for (int i = 0; i < mergeRules.length; ++i) {
            if (GameWorld.instance.isFlagSet(i + 1)) {
                for (int n = 0; n < mergeRules[i].length; ++n) {
                    final ListItem pairRef = mergeRules[i][n];
                    // entries whose monsters could not be resolved are stored as null
                    if (pairRef == null) {
                        continue;
                    }
                    final boolean b = fighter.index == pairRef.typeId && fighter2.index == pairRef.secondaryId;
                    if (!b) {
                        if (fighter.index != pairRef.secondaryId || fighter2.index != pairRef.typeId) {
                            continue;
                        }
                    }
                    final Monster spawn = pairRef.tertiary.spawn(1);
                    spawn.setGrowthRate((fighter.getGrowthRate() + fighter2.getGrowthRate()) / 2);
                    spawn.maxHp += (fighter.maxHp + fighter2.maxHp) / 2 / 20;
                    spawn.maxMp += (fighter.maxMp + fighter2.maxMp) / 2 / 20;
                    spawn.attack += (fighter.attack + fighter2.attack) / 2 / 20;
                    spawn.defense += (fighter.defense + fighter2.defense) / 2 / 20;
                    spawn.agility += (fighter.agility + fighter2.agility) / 2 / 20;
                    spawn.wisdom += (fighter.wisdom + fighter2.wisdom) / 2 / 20;
                    spawn.setAffinity((fighter.getAffinity() + fighter2.getAffinity()) / 2);
                    final Vector skills = fighter.getSkills();
                    for (int j = 0; j < skills.size(); ++j) {
                        spawn.addSkill((Skill)skills.elementAt(j));
                    }
                    final Vector skills2 = fighter2.getSkills();
                    for (int k = 0; k < skills2.size(); ++k) {
                        spawn.addSkill((Skill)skills2.elementAt(k));
                    }
                    return spawn;
                }
            }
        }
        return null;
    }

    public static ListItem[][] loadMergeRules() {
        InputStream resourceAsStream;
        if ((resourceAsStream = "".getClass().getResourceAsStream("/smr.dat")) == null) {
            return null;
        }
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            final ListItem[][] array = new ListItem[3][];
            for (int n = 0; n < array.length; ++n) {
                array[n] = new ListItem[dataInputStream.readByte()];
                for (int n2 = 0; n2 < array[n].length; ++n2) {
                    final ListItem listItem = new ListItem();
                    listItem.typeId = dataInputStream.readShort();
                    listItem.secondaryId = dataInputStream.readShort();
                    listItem.tertiaryId = dataInputStream.readShort();
                    listItem.primary = findMonster(listItem.typeId);
                    listItem.secondary = findMonster(listItem.secondaryId);
                    listItem.tertiary = findMonster(listItem.tertiaryId);
                    array[n][n2] = listItem.tertiary != null && listItem.primary != null && listItem.secondary != null ? listItem : null;
                }
            }
            return array;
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

    public static ListItem[] getMergeRules(final int n) {
        if (n < 0) {
            return null;
        }
        final ListItem[][] mergeRules;
        if ((mergeRules = loadMergeRules()) == null || n >= mergeRules.length) {
            return null;
        }
        return mergeRules[n];
    }
}
