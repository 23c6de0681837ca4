/*
 * Runs the overworld of a tile-based monster-collecting game and holds the player's persistent
 * progress. Map changes are queued through setDestination or setDestinationEntrance and carried
 * out by loadMap, which runs when the screen is shown, after a walk step or after a scene script.
 * loadMap saves the outgoing map's state, builds the next TileMap, reads its encounter table from
 * /enemy.dat, places the player and awards milestone achievements. tick and walkPlayer turn keys
 * into menus, movement, random battles, trainer battles, chests and scripts. The same object also
 * keeps the inventory, party, ranch storage, bestiary, quests, followers and script variables that
 * createSaveSlot and loadSaveSlot exchange with GameData.
 */
package unnamed;

import game.GameMIDlet;
import game.GameScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameWorld extends Screen {

    /**
     * Map id and tile x and y where the player respawns after losing a random battle. setSavePoint
     * replaces the whole array, and a save slot shares this same array.
     */
    private short[] savePoint;
    public Header player;
    public SpriteAnimation[] followers;
    public boolean followersActive;
    public Monster[] party;
    /**
     * Serialized ranch storage: a short count followed by each Monster's save record. It is null
     * until the first storeBeast, and it is only decoded when loadStoredBeasts is called.
     */
    private byte[] storageData;
    public ListEntryRenderer[] bestiary;
    /**
     * Script variables, 256 slots. They are read back unsigned (0..255) through getVariable.
     */
    private byte[] variables;
    /**
     * One serialized state per visited map. Byte 0 of each entry holds that map's id as an
     * unsigned value, and saveMapState and getMapState search on it.
     */
    private byte[][] mapStates;
    /**
     * Fixed 100-slot inventory. A null slot is free, and each non-null ItemStack holds one item
     * record with a count of 1..99.
     */
    public ItemStack[] items;
    public TileMap map;
    /**
     * Destination map of a pending load. loadMap sets it back to -1 once the load finishes.
     */
    private int mapId;
    /**
     * 0 places the player at startX/startY in tiles; 1 places the player on the map object whose
     * id is entranceId.
     */
    private int entryMode;
    private int entranceId;
    private int startX;
    private int startY;
    public Vector sprites;
    public Vector overlays;
    /**
     * Upper bound for points. addPoints and applyItemChange clamp to 0..MAX_POINTS.
     */
    private static int MAX_POINTS = 99999;
    public int points;
    /**
     * Set by the constructor, so it refers to the most recently constructed world.
     */
    public static GameWorld instance;
    /**
     * Set by the setDestination methods. It is checked after a walk step and after a script, and
     * loadMap runs when it is set.
     */
    private boolean mapChangePending;
    public SkillEntry mainQuest;
    public SkillEntry[] quests;
    /**
     * Name of the visible, active object on the tile the player faces. It is drawn in a panel at
     * the top of the screen, and hoverTextWidth caches its pixel width.
     */
    private String hoverText;
    private int hoverTextWidth;
    public byte questState;
    /**
     * Bit (tier - 1) marks recipe tier tier as open. The initial value 1 opens tier 1.
     */
    private byte recipeFlags;
    /**
     * Bit n marks destination n as open. The initial value 1 opens destination 0.
     */
    private byte destinationFlags;
    public short achievementPoints;
    /**
     * One bit per milestone already awarded in loadMap. Bit 0 is the points milestone and bits 1
     * to 5 are the seen-count milestones, so each is awarded at most once per save.
     */
    private byte achievementFlags;
    /**
     * When set, tick returns true and runScript stops its loop. It is set by a confirmed exit to
     * title and by a trainer loss that is not allowed.
     */
    public boolean exitRequested;
    /**
     * Menu labels. Selections are dispatched by comparing label text, so any change here must
     * match the string comparisons in tick, openSystemMenu, openPartyMenu, openRanch and
     * depositBeasts.
     */
    private static String[] MAIN_MENU;
    private static String[] SYSTEM_MENU;
    private static String[] EXIT_CONFIRM;
    private static String[] PARTY_ACTIONS;
    private static String[] RANCH_MENU;
    private static String[] DEPOSIT_ACTIONS;
    private static String[] WITHDRAW_ACTIONS;

    /**
     * Queues map 1 at tile (x, y); the map is not loaded until show() runs. The bestiary gets one
     * entry for each of the first min(50, monsters.length) species, in GameResources order and all
     * unseen. The player stays null until initPlayer or loadSaveSlot assigns it, and loadMap needs
     * it.
     */
    public GameWorld(int mapId, int x, int y) {
        super(1);
        this.savePoint = new short[3];
        this.player = null;
        this.followers = null;
        this.followersActive = true;
        this.party = null;
        this.storageData = null;
        this.bestiary = null;
        this.variables = new byte[256];
        this.mapStates = null;
        this.items = new ItemStack[100];
        this.map = null;
        this.mapId = -1;
        this.entryMode = 0;
        this.entranceId = -1;
        this.startX = 0;
        this.startY = 0;
        this.sprites = new Vector();
        this.overlays = new Vector();
        this.points = 0;
        this.mapChangePending = false;
        this.mainQuest = null;
        this.quests = null;
        this.hoverText = null;
        this.hoverTextWidth = 0;
        this.questState = 0;
        this.recipeFlags = 1;
        this.destinationFlags = 1;
        this.achievementPoints = 0;
        this.achievementFlags = 0;
        this.exitRequested = false;
        // Only queues the load; show() calls loadMap, which reads mapId and startX/startY.
        this.setDestination(1, x, y);
        instance = this;
        this.showSoftKeys();
        int count = Math.min(50, GameResources.monsters.length);
        this.bestiary = new ListEntryRenderer[count];
        for (int n = 0; n < count; n++) {
            this.bestiary[n] = new ListEntryRenderer();
            this.bestiary[n].entry = GameResources.monsters[n];
        }
    }

    /**
     * Restores the soft-key ids that loadMap clears and that runScript changes while a script is
     * running.
     */
    private void showSoftKeys() {
        this.leftSoftKey = 3;
        this.rightSoftKey = 5;
    }

    /**
     * Queues a load that places the player at tile (x, y). The tile is turned into pixels by << 4,
     * so tile 3 becomes pixel 48.
     */
    public final void setDestination(int mapId, int x, int y) {
        this.mapChangePending = true;
        this.entryMode = 0;
        this.mapId = mapId;
        this.startX = x;
        this.startY = y;
    }

    /**
     * Queues a load that places the player on the map object whose id is entranceId. If no such
     * object exists, the player is placed at pixel (0, 0).
     */
    public final void setDestinationEntrance(int mapId, int entranceId) {
        this.mapChangePending = true;
        this.entryMode = 1;
        this.mapId = mapId;
        this.entranceId = entranceId;
    }

    public final void show() {
        super.show();
        this.loadMap();
    }

    /**
     * Replaces the stored entry whose first byte matches the current map's id, or else appends
     * one. For example, with entries for maps 2 and 5, saving map 5 overwrites the second entry,
     * and saving map 7 grows the array to three entries. Nothing is stored when there is no map or
     * when saveState returns null.
     */
    public final void saveMapState() {
        if (this.map != null) {
            byte[] bytes = this.map.saveState();
            if (bytes != null) {
                int id = DrawUtil.toUnsigned((int) bytes[0]);
                if (this.mapStates != null) {
                    // Only the first matching entry found from the end is replaced, so each map id
                    // keeps at most one entry.
                    for (int n = this.mapStates.length - 1; n >= 0; n--) {
                        if (DrawUtil.toUnsigned((int) this.mapStates[n][0]) == id) {
                            this.mapStates[n] = bytes;
                            return;
                        }
                    }
                }
                if (this.mapStates == null) {
                    this.mapStates = new byte[1][];
                    this.mapStates[0] = bytes;
                } else {
                    byte[][] grown = new byte[this.mapStates.length + 1][];
                    for (int n = 0; n < this.mapStates.length; n++)
                        grown[n] = this.mapStates[n];
                    grown[grown.length - 1] = bytes;
                    this.mapStates = grown;
                }
            }
        }
    }

    /**
     * Loads the map named by mapId. The steps are: fade out, save the old map's state, drop the
     * old map and collect garbage, build and load the new map, read encounters, load images,
     * restore saved state, place the player and followers, centre the camera, run the two entry
     * scripts, fade in, then check achievements. The order matters: saveMapState must run while
     * this.map is still the old map, and loadState needs the images and the map data already
     * loaded.
     */
    private void loadMap() {
        this.mapChangePending = false;
        this.clearSoftKeys();
        DrawUtil.fadeOut(GameScreen.gfx, GameScreen.instance);
        GameResources.paused = false;
        this.hoverText = null;
        // Must come before this.map is cleared, or the old map's changes are lost.
        this.saveMapState();
        GameScreen.drawProgress(10);
        this.map = null;
        System.gc();
        DrawUtil.sleep(100L);
        GameScreen.loadTips();
        this.map = new TileMap(this.mapId);
        this.map.load();
        TileMap tilemap = this.map;
        // /enemy.dat is a byte for the area count followed by area records. Each record holds a
        // map id, minimum and maximum group size, encounter rate, battle background, slot count,
        // and then per slot a short monster id, two level bytes, a kind byte and a drop-chance
        // byte.
        InputStream inputstream = "".getClass().getResourceAsStream("/enemy.dat");
        if (inputstream != null) {
            DataInputStream datainputstream
                = new DataInputStream(inputstream);
            try {
                byte areaCount = datainputstream.readByte();
                // Every record is read in full even when it is for another map, because that is
                // the only way to move the stream to the next record.
                for (int area = 0; area < areaCount; area++) {
                    byte areaMapId = datainputstream.readByte();
                    // These tilemap fields are overwritten by every record read. The loop stops
                    // right after the record for this map, so they hold that record's values, or
                    // the last record's values if no record matched.
                    tilemap.minEncounter = datainputstream.readByte();
                    tilemap.minEncounter
                        = (byte) DrawUtil.clamp(tilemap.minEncounter, 3, 1);
                    tilemap.maxEncounter = datainputstream.readByte();
                    tilemap.maxEncounter
                        = (byte) DrawUtil.clamp(tilemap.maxEncounter, 3, 1);
                    tilemap.encounterRate = datainputstream.readByte();
                    tilemap.battleBackground = datainputstream.readByte();
                    byte slotCount = datainputstream.readByte();
                    for (int n = 0; n < slotCount; n++) {
                        SlotData slotdata = new SlotData();
                        slotdata.monsterId = datainputstream.readShort();
                        slotdata.species = GameResources.findMonster(slotdata.monsterId);
                        slotdata.levelRange[0] = (short) datainputstream.readByte();
                        slotdata.levelRange[1] = (short) datainputstream.readByte();
                        slotdata.kind = datainputstream.readByte();
                        slotdata.dropChance = datainputstream.readByte();
                        // A slot is kept only for this map, with kind > 0 and a species that
                        // GameResources.findMonster resolved.
                        if (areaMapId == tilemap.levelId)
                            if (slotdata.kind > 0
                                && slotdata.species != null)
                                tilemap.encounters.addElement(slotdata);
                    }
                    if (areaMapId == tilemap.levelId)
                        break;
                }
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            } finally {
                DrawUtil.close(datainputstream);
                DrawUtil.close(inputstream);
            }
        }
        GameScreen.drawProgress(20);
        this.map.loadImages();
        GameScreen.drawProgress(30);
        // Restores the object states saved the last time this map was left. getMapState returns
        // null on a first visit.
        byte[] bytes = this.getMapState(this.mapId);
        this.map.loadState(bytes);
        GameScreen.drawProgress(40);
        this.map.reset();
        GameScreen.drawProgress(50);
        this.player.updateState(false);
        // Entry mode 0 uses tile coordinates converted to pixels. Entry mode 1 copies the pixel
        // position of the entrance object.
        switch (this.entryMode) {
            case 0:
                this.player.posX = this.startX << 4;
                this.player.posY = this.startY << 4;
                break;
            case 1:
                Actor actor = this.map.findObjectById(this.entranceId);
                if (actor != null) {
                    this.player.posX = actor.posX;
                    this.player.posY = actor.posY;
                } else {
                    this.player.posX = 0;
                    this.player.posY = 0;
                }
                break;
        }
        // Followers start stacked on the player's position and separate as the player walks.
        if (this.followers != null && this.followersActive) {
            for (int n = this.followers.length - 1; n >= 0; n--) {
                this.followers[n].posX = this.player.posX;
                this.followers[n].posY = this.player.posY;
            }
        }
        GameScreen.drawProgress(60);
        GameResources.cameraMode = 1;
        GameResources.cameraTarget = this.player;
        this.map.centerOn(this.player);
        GameScreen.drawProgress(70);
        GameScreen.drawProgress(80);
        GameScreen.clearKeys();
        // Runs the scene for id -2 before the fade-in without redrawing, then the scene for id -1
        // after the fade-in with redrawing. A script can queue another map change, which runs a
        // nested loadMap from inside runScript.
        this.runScript(-2, false);
        GameScreen.drawProgress(100);
        DrawUtil.fadeIn(GameScreen.gfx, GameScreen.instance, this);
        GameScreen.clearKeys();
        this.runScript(-1, true);
        GameScreen.clearKeys();
        this.showSoftKeys();
        // Marks the destination as used, so a stale value is not applied again.
        this.mapId = -1;
        this.startX = -1;
        this.startY = -1;
        GameScreen.clearTip();
        // One-time milestones, each guarded by its bit in achievementFlags: bit 0 at 20000 points
        // for +100, then bits 1 to 5 at 10, 20, 30, 40 and 50 seen species for +50, +100, +100,
        // +100 and +150. The points are added whether or not the player agrees to upload.
        if ((this.achievementFlags & 1) == 0 && this.points >= 20000) {
            String achievement = "腰缠万贯";
            this.achievementPoints += 100;
            this.achievementFlags |= 1;
            if (MessageDialog.confirm(achievement + "，" + " 你的成就值达到了:" + this.achievementPoints + "，是否上传成就?", true))
                AchievementUploader.upload(GameMIDlet.midlet,
                                           GameScreen.instance, achievement, "",
                                           String.valueOf(this.achievementPoints),
                                           achievement);
        }
        if ((this.achievementFlags & 2) == 0 && this.countSeen() >= 10) {
            String achievement = "初识神兽";
            this.achievementPoints += 50;
            this.achievementFlags |= 2;
            if (MessageDialog.confirm(achievement + "，" + " 你的成就值达到了:" + this.achievementPoints + "，是否上传成就?", true))
                AchievementUploader.upload(GameMIDlet.midlet,
                                           GameScreen.instance, achievement, "",
                                           String.valueOf(this.achievementPoints),
                                           achievement);
        }
        if ((this.achievementFlags & 4) == 0 && this.countSeen() >= 20) {
            String achievement = "神兽猎手";
            this.achievementPoints += 100;
            this.achievementFlags |= 4;
            if (MessageDialog.confirm(achievement + "，" + " 你的成就值达到了:" + this.achievementPoints + "，是否上传成就?", true))
                AchievementUploader.upload(GameMIDlet.midlet,
                                           GameScreen.instance, achievement, "",
                                           String.valueOf(this.achievementPoints),
                                           achievement);
        }
        if ((this.achievementFlags & 8) == 0 && this.countSeen() >= 30) {
            String achievement = "神兽达人";
            this.achievementPoints += 100;
            this.achievementFlags |= 8;
            if (MessageDialog.confirm(achievement + "，" + " 你的成就值达到了:" + this.achievementPoints + "，是否上传成就?", true))
                AchievementUploader.upload(GameMIDlet.midlet,
                                           GameScreen.instance, achievement, "",
                                           String.valueOf(this.achievementPoints),
                                           achievement);
        }
        if ((this.achievementFlags & 0x10) == 0 && this.countSeen() >= 40) {
            String achievement = "神兽大师";
            this.achievementPoints += 100;
            this.achievementFlags |= 0x10;
            if (MessageDialog.confirm(achievement + "，" + " 你的成就值达到了:" + this.achievementPoints + "，是否上传成就?", true))
                AchievementUploader.upload(GameMIDlet.midlet,
                                           GameScreen.instance, achievement, "",
                                           String.valueOf(this.achievementPoints),
                                           achievement);
        }
        if ((this.achievementFlags & 0x20) == 0 && this.countSeen() >= 50) {
            String achievement = "神兽宗师";
            this.achievementPoints += 150;
            this.achievementFlags |= 0x20;
            if (MessageDialog.confirm(achievement + "，" + " 你的成就值达到了:" + this.achievementPoints + "，是否上传成就?", true))
                AchievementUploader.upload(GameMIDlet.midlet,
                                           GameScreen.instance, achievement, "",
                                           String.valueOf(this.achievementPoints),
                                           achievement);
        }
    }

    /**
     * One frame of the overworld. Returns true only when an exit was requested, after clearing
     * keys. Otherwise it handles held keys (menus and walking with 2, 4, 6 and 8), then the
     * consumed key (key codes -7 and -6 and the 5 key), then moves the camera, repaints and
     * returns false. Each opened panel runs its own loop until it closes.
     */
    public final boolean tick() {
        if (this.exitRequested) {
            GameScreen.clearKeys();
            return true;
        }
        int key = GameScreen.consumeKey();
        int heldKey = GameScreen.getHeldKey();
        switch (heldKey) {
            // Held keys are polled every frame. The menu keys call blocking panels, and the
            // direction keys call walkPlayer, which moves whole tiles before it returns.
            case Canvas.KEY_POUND:
                openQuickPanel();
                break;
            case Canvas.KEY_STAR:
                openItemMenu();
                break;
            case Canvas.KEY_NUM0:
                this.openPartyMenu();
                break;
            case Canvas.KEY_NUM1:
                openUnlockScreen();
                break;
            case Canvas.KEY_NUM2:
                this.walkPlayer(3);
                break;
            case Canvas.KEY_NUM3:
                openMenuContent();
                break;
            case Canvas.KEY_NUM4:
                this.walkPlayer(1);
                break;
            case Canvas.KEY_NUM6:
                this.walkPlayer(0);
                break;
            case Canvas.KEY_NUM7:
                openEquipScreen();
                break;
            case Canvas.KEY_NUM8:
                this.walkPlayer(2);
                break;
            case Canvas.KEY_NUM9:
                this.openSystemMenu();
                break;
        }
        switch (key) {
            case -7: {
                Screen screen = new DialogPanel(new UnlockScreen(), 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                screen.leftSoftKey = 0;
                screen.run();
            }
                break;
            case -6: {
                // Main menu. The choice is taken from the selected BlinkingLabel text and matched
                // against the MAIN_MENU labels, and only state 0 is acted on.
                ListMenu menu = new ListMenu(DrawUtil.loadImage("/menu_main.png"), MAIN_MENU);
                menu.list.highlightColor = 6834237;
                DialogPanel panel = new DialogPanel(menu, (GameScreen.screenWidth - 122) / 2, (GameScreen.screenHeight - 172) / 2, 122, 172);
                panel.icon = DrawUtil.loadImage("/bg_menu.png");
                panel.backColor = 9727058;
                panel.run();
                if (menu.getState() == 0) {
                    Drawable drawable = menu.list.getSelected();
                    String choice = drawable == null ? null : ((BlinkingLabel) drawable).text;
                    if (choice.equals("神兽")) {
                        this.openPartyMenu();
                    } else if (choice.equals("存档")) {
                        // Saves through GameResources.saveGame and shows the matching message for
                        // two seconds.
                        new MessageBox(GameResources.saveGame(this) ? "存档成功" : "存档失败", 2000L).run();
                    } else if (choice.equals("物品"))
                        openItemMenu();
                    else if (choice.equals("人物"))
                        openEquipScreen();
                    else if (choice.equals("图鉴"))
                        openMenuContent();
                    else if (choice.equals("任务"))
                        openQuickPanel();
                    else if (choice.equals("商城"))
                        openUnlockScreen();
                    else if (choice.equals("系统"))
                        this.openSystemMenu();
                }
            }
                break;
            case Canvas.KEY_NUM5: {
                // The 5 key acts on an active object with triggerType 1 on the tile the player
                // faces.
                int[] ahead = this.player.getNextTile();
                MapObject mapobject = this.map.findObjectAt(ahead[0], ahead[1], true);
                if (mapobject != null && mapobject.active
                    && mapobject.triggerType == 1) {
                    // The object's action and mirroring are saved, so that an object turned toward
                    // the player can be restored once interact returns.
                    int phase = mapobject.currentAction;
                    boolean mirrored = mapobject.isMirrored();
                    if (!mapobject.locked
                        && mapobject.currentAction >= 0
                        && mapobject.currentAction <= 5) {
                        // turn the object to face the player while talking
                        mapobject.setFacing(Actor.getOpposite
                            (this.player.getFacing()));
                        mapobject.updateState(false);
                    }
                    this.interact(mapobject);
                    if (!mapobject.locked
                        && mapobject.currentAction >= 0
                        && mapobject.currentAction <= 5)
                        mapobject.startAction(phase, 0, -1,
                                              mirrored);
                }
            }
                break;
        }
        this.map.followCamera();
        this.paintContent(GameScreen.gfx, 0, 0);
        GameScreen.instance.flushGraphics();
        return false;
    }

    /**
     * Each open* helper wraps one screen in a DialogPanel and blocks in run() until it closes.
     */
    private static void openItemMenu() {
        DialogPanel panel = new DialogPanel(new ItemMenuPanel());
        panel.icon = DrawUtil.loadImage("/bg_menu.png");
        panel.run();
    }

    private static void openQuickPanel() {
        DialogPanel panel = new DialogPanel(new QuestScreen());
        panel.run();
    }

    private static void openUnlockScreen() {
        DialogPanel panel = new DialogPanel(new UnlockScreen());
        panel.run();
    }

    private static void openMenuContent() {
        DialogPanel panel = new DialogPanel(new MenuScreen());
        panel.icon = DrawUtil.loadImage("/bg_menu.png");
        panel.run();
    }

    private static void openEquipScreen() {
        DialogPanel panel = new DialogPanel(new EquipScreen());
        panel.rightSoftKey = 0;
        panel.leftSoftKey = 0;
        panel.icon = DrawUtil.loadImage("/bg_menu.png");
        panel.run();
    }

    /**
     * Only the first two SYSTEM_MENU labels do anything. Depth 1 or the third label closes the
     * menu. Returning to title needs a second confirmation and then only sets exitRequested, which
     * tick reports on its next call.
     */
    private void openSystemMenu() {
        MessageDialog menubox = new MessageDialog(SYSTEM_MENU, true);
        menubox.run();
        if (menubox.getDepth() != 1
            && !menubox.getSelectedText().equals("继续游戏")) {
            String choice = menubox.getSelectedText();
            if (choice.equals("音量设置")) {
                SplashScreen.showVolumeMenu();
                return;
            }
            if (choice.equals("返回标题")) {
                MessageDialog confirm = new MessageDialog("返回标题画面？未存档的进度将会丢失。", EXIT_CONFIRM, true);
                confirm.run();
                if (confirm.getDepth() != 1
                    && confirm.getSelectedText().equals("确定"))
                    this.exitRequested = true;
            }
        }
    }

    /**
     * Modal party list with its own loop. Key -7 closes it, the 5 key opens the action menu for
     * the selected beast, and other keys go to the panel. Toggling keeps one to three beasts
     * active. For example, with two active beasts, resting one leaves one, and activating a fourth
     * is refused once three are already active.
     */
    private void openPartyMenu() {
        PetMenu menu = new PetMenu(this.party);
        DialogPanel panel = new DialogPanel(menu);
        panel.icon = DrawUtil.loadImage("/bg_menu.png");
        panel.show();
        while (true) {
            long start = System.currentTimeMillis();
            int key = GameScreen.consumeKey();
            switch (key) {
                case -7:
                    panel.hide();
                    return;
                case Canvas.KEY_NUM5: {
                    MessageDialog menubox
                        = new MessageDialog(PARTY_ACTIONS, true);
                    menubox.run();
                    Monster monster;
                    if (menubox.getDepth() == 0 && (monster = menu.getSelected()) != null) {
                        String choice = menubox.getSelectedText();
                        if (choice.equals("详细资料")) {
                            DialogPanel info = new DialogPanel(new PetInfoPanel(monster, this.party));
                            info.backColor = 9727058;
                            info.run();
                            break;
                        }
                        if (choice.equals("出战/休息")) {
                            int active = this.countActive();
                            if (monster.active && active <= 1) {
                                new MessageBox("至少需要一只神兽出战!").run();
                                break;
                            }
                            if (!monster.active && active >= 3) {
                                new MessageBox("至多只能有三只神兽出战!").run();
                                break;
                            }
                            monster.active = !monster.active;
                        }
                    }
                    break;
                }
                default:
                    panel.onKey(key, key);
                    break;
            }
            panel.paint(GameScreen.gfx);
            GameScreen.instance.flushGraphics();
            // Frame pacing used by every local loop here: sleep whatever remains of a 33 ms frame,
            // but at least 5 ms.
            DrawUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - start)));
        }
    }

    /**
     * Ranch menu loop. Key -7 or the leave option closes it. The withdraw option opens a nested
     * list of stored beasts, whose -7 leaves through break ranchKeys back to the ranch menu
     * repaint. The deposit option runs depositBeasts.
     */
    public final void openRanch() {
        MessageDialog menubox = new MessageDialog(RANCH_MENU, true);
        menubox.show();
        while (true) {
            long start = System.currentTimeMillis();
            int key = GameScreen.consumeKey();
            ranchKeys:
            switch (key) {
                case -7:
                    menubox.hide();
                    return;
                case Canvas.KEY_NUM5: {
                    String choice = menubox.getSelectedText();
                    if (choice.equals("取出神兽")) {
                        // Decoded once per visit to the withdraw list. The local stored array is
                        // then kept in step with storageData by hand after every change.
                        Monster[] stored = this.loadStoredBeasts();
                        PetMenu menu = new PetMenu(stored);
                        DialogPanel panel = new DialogPanel(menu);
                        panel.icon = DrawUtil.loadImage("/bg_menu.png");
                        panel.show();
                        while (true) {
                            long frameStart = System.currentTimeMillis();
                            int listKey = GameScreen.consumeKey();
                            switch (listKey) {
                                case -7:
                                    panel.hide();
                                    break ranchKeys;
                                case Canvas.KEY_NUM5: {
                                    Monster monster = menu.getSelected();
                                    if (monster != null) {
                                        MessageDialog actions
                                            = new MessageDialog(WITHDRAW_ACTIONS, true);
                                        actions.run();
                                        if (actions.getDepth() == 0) {
                                            String action = actions.getSelectedText();
                                            if (action.equals("详细资料")) {
                                                DialogPanel info = new DialogPanel(new PetInfoPanel(monster));
                                                info.backColor = 9727058;
                                                info.run();
                                                break;
                                            }
                                            if (action.equals("取出")) {
                                                // addBeast returns 0 when the party has room. Then
                                                // the beast leaves storage, the local array and the
                                                // list.
                                                if (this.addBeast(monster) == 0) {
                                                    this.removeStoredBeast(monster, stored);
                                                    stored = removeMonster(monster, stored);
                                                    menu.removePet(monster);
                                                    new MessageBox(monster.getLabel() + "回到了身边").run();
                                                    break;
                                                }
                                                // party is full: swap with a beast from the party
                                                new MessageBox("请替换身上的神兽").run();
                                                PetMenu partyMenu = new PetMenu(this.party);
                                                BasePanel partyPanel = new DialogPanel(partyMenu);
                                                partyPanel.run();
                                                Monster replaced;
                                                // Swap is done only when a party beast was picked
                                                // with depth 0. The order matters: removeFromParty
                                                // frees the party slot before addBeast, and
                                                // removeStoredBeast rewrites storage from the old
                                                // stored array before storeBeast appends the
                                                // replaced beast.
                                                if (partyPanel.getDepth() == 0 && (replaced = partyMenu.getSelected()) != null) {
                                                    this.removeFromParty(replaced);
                                                    this.removeStoredBeast(monster, stored);
                                                    menu.removePet(monster);
                                                    this.addBeast(monster);
                                                    this.storeBeast(replaced);
                                                    stored = addMonster(replaced, removeMonster(monster, stored));
                                                    menu.addPet(replaced);
                                                    new MessageBox("" + replaced.name + "已存入训兽场，" + monster.name + "回到了身边").run();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                default:
                                    panel.onKey(listKey, listKey);
                                    break;
                            }
                            panel.paint(GameScreen.gfx);
                            GameScreen.instance.flushGraphics();
                            DrawUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
                        }
                    }
                    // Reached only for the deposit label. The withdraw branch loops until break
                    // ranchKeys, which skips this check.
                    if (choice.equals("存入神兽")) {
                        this.depositBeasts();
                        break;
                    }
                    menubox.hide();
                    return;
                }
                default:
                    menubox.onKey(key, key);
                    break;
            }
            menubox.paint(GameScreen.gfx);
            GameScreen.instance.flushGraphics();
            DrawUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - start)));
        }
    }

    /**
     * Modal list of party beasts to move into ranch storage. Depositing is refused when only one
     * beast is carried or when storeBeast reports a full ranch (-12). If the removed beast was the
     * last active one, party[0] becomes active so at least one stays active.
     */
    private void depositBeasts() {
        PetMenu menu = new PetMenu(this.party);
        DialogPanel panel = new DialogPanel(menu);
        panel.icon = DrawUtil.loadImage("/bg_menu.png");
        panel.show();
        while (true) {
            long start = System.currentTimeMillis();
            int key = GameScreen.consumeKey();
            switch (key) {
                case -7:
                    panel.hide();
                    return;
                case Canvas.KEY_NUM5: {
                    Monster monster = menu.getSelected();
                    if (monster != null) {
                        MessageDialog menubox
                            = new MessageDialog(DEPOSIT_ACTIONS, true);
                        menubox.run();
                        if (menubox.getDepth() == 0) {
                            String choice = menubox.getSelectedText();
                            if (choice.equals("详细资料")) {
                                DialogPanel info = new DialogPanel(new PetInfoPanel(monster));
                                info.backColor = 9727058;
                                info.run();
                                break;
                            }
                            if (choice.equals("存入")) {
                                if (this.party != null
                                    && this.party.length == 1) {
                                    new MessageBox("至少需要携带一只神兽").run();
                                    break;
                                }
                                if (this.storeBeast(monster) != 0) {
                                    new MessageBox(getErrorMessage(-12)).run();
                                    break;
                                }
                                monster.active = false;
                                this.removeFromParty(monster);
                                if (this.countActive() == 0)
                                    this.party[0].active = true;
                                menu.removePet(monster);
                                new MessageBox(monster.getLabel() + "已存入训兽场").run();
                            }
                        }
                    }
                    break;
                }
                default:
                    panel.onKey(key, key);
                    break;
            }
            panel.paint(GameScreen.gfx);
            GameScreen.instance.flushGraphics();
            DrawUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - start)));
        }
    }

    /**
     * Sets hoverText from the visible, active object on the tile ahead, or clears it when there is
     * none or no map is loaded.
     */
    private void updateHoverText() {
        if (this.map == null)
            return;
        int[] ahead = this.player.getNextTile();
        MapObject mapobject = this.map.findObjectAt
                                     (ahead[0], ahead[1],
                                      false);
        if (mapobject != null && mapobject.visible && mapobject.active) {
            this.hoverText = mapobject.name;
            this.hoverTextWidth = DrawUtil.font.stringWidth(mapobject.name);
            return;
        }
        this.hoverText = null;
    }

    /**
     * Turns the player, or walks when the player already faces direction and canMoveInto allows
     * it. Direction codes by the sight checks below: 0 is +x, 1 is -x, 2 is +y, 3 is -y. A tile is
     * 16 px covered in 4 px steps, so one tile takes four frames. At each tile end it handles
     * random encounters, pending map changes, trainer sight, step triggers and the held key, which
     * can continue the walk onto the next tile.
     */
    private void walkPlayer(int direction) {
        int facing = this.player.getFacing();
        if (facing == direction && this.map.canMoveInto(this.player)) {
            this.player.updateState(true);
            int remaining = 16;
            while (true) {
                long start = System.currentTimeMillis();
                this.player.translate(direction, 4);
                remaining -= 4;
                if (this.followersActive && this.followers != null
                    && this.followers.length > 0) {
                    // Each follower chases the one ahead of it (the player for index 0). It moves
                    // only when more than 16 px behind, toward the leader's prevDirection, which
                    // keeps a one-tile gap in a chain.
                    for (int n = 0; n < this.followers.length; n++) {
                        Actor leader
                            = (n == 0 ? this.player : this.followers[n - 1]);
                        SpriteAnimation follower
                            = this.followers[n];
                        if (Actor.distanceBetween
                            (leader, follower) > 16) {
                            follower.setFacing(leader.prevDirection);
                            follower.updateState(true);
                            follower.translate(follower.getFacing(), 4);
                        }
                    }
                }
                this.map.updateActors();
                this.map.followCamera();
                this.paintContent(GameScreen.gfx, 0, 0);
                GameScreen.instance.flushGraphics();
                step:
                {
                    if (remaining <= 0) {
                        int roll;
                        // A random battle needs no set bonus, a nonzero roll of
                        // DrawUtil.random(100) no greater than encounterRate + 1, and at least one
                        // encounter slot. For example, with encounterRate 9, rolls 1 to 10 start a
                        // battle.
                        if (!this.player.hasSetBonus
                            && ((roll = DrawUtil.random(100)) != 0 && roll <= this.map.encounterRate + 1)
                            && this.map.encounters.size() != 0) {
                            // Group size is random between the map's minimum and maximum. Each
                            // member picks a random slot, a level within that slot's range, and a
                            // drop of the species' ultimateId when a roll under dropChance
                            // succeeds, otherwise -1.
                            int count = DrawUtil.randomRange(this.map.minEncounter, this.map.maxEncounter);
                            MonsterData[] monsterdatas = new MonsterData[count];
                            byte[] levels = new byte[count];
                            short[] drops = new short[count];
                            for (int n = 0; n < monsterdatas.length; n++) {
                                int slotIndex = DrawUtil.random(this.map.encounters.size());
                                SlotData slotdata = (SlotData) this.map.encounters.elementAt(slotIndex);
                                monsterdatas[n] = slotdata.species;
                                levels[n]
                                    = (byte) DrawUtil.randomRange(slotdata.levelRange[0],
                                                                 slotdata.levelRange[1]);
                                drops[n] = DrawUtil.random(100) < slotdata.dropChance ? slotdata.species.ultimateId : (short) -1;
                            }
                            Monster[] monsters
                                = GameResources.buildUnitsFromMonsters(monsterdatas, levels);
                            if (monsters != null) {
                                this.hoverText = null;
                                BattleScreen battle = new BattleScreen(monsters, null, this.map.battleBackground, 4, true, false, null, null, drops, true);
                                battle.run();
                                // Battle state 2 sends the player back to the save point through a
                                // full loadMap. Walking then continues to the pending-change check
                                // with the new map.
                                if (battle.state == 2) {
                                    new Toast("出来混，迟早要还的。神仙也有玩完的一天，重新读取进度吧。").run();
                                    this.setDestination(this.savePoint[0], this.savePoint[1],
                                                        this.savePoint[2]);
                                    this.loadMap();
                                }
                            }
                        }
                        if (this.mapChangePending) {
                            this.loadMap();
                            return;
                        }
                        // trainers that spot the player along their line of sight
                        if (this.map != null && this.map.mapObjects != null) {
                            for (int n = 0; n < this.map.mapObjects.length; n++) {
                                MapObject mapobject = this.map.mapObjects[n];
                                if (mapobject != null
                                    && mapobject.kind == 2
                                    && !mapobject.done) {
                                    boolean spotted = false;
                                    if (mapobject.sightRange != 0) {
                                        int playerX = this.player.getTileX();
                                        int playerY = this.player.getTileY();
                                        int objectX = mapobject.getTileX();
                                        int objectY = mapobject.getTileY();
                                        switch (mapobject.getFacing()) {
                                            case 0:
                                                if (playerY == objectY && playerX > objectX && playerX <= objectX + mapobject.sightRange)
                                                    spotted = true;
                                                break;
                                            case 1:
                                                if (playerY == objectY && playerX < objectX && playerX >= objectX - mapobject.sightRange)
                                                    spotted = true;
                                                break;
                                            case 2:
                                                if (playerX == objectX && playerY > objectY && playerY <= objectY + mapobject.sightRange)
                                                    spotted = true;
                                                break;
                                            case 3:
                                                if (playerX == objectX && playerY < objectY && playerY >= objectY - mapobject.sightRange)
                                                    spotted = true;
                                                break;
                                        }
                                    }
                                    if (spotted)
                                        this.interact(mapobject);
                                }
                            }
                        }
                        this.updateHoverText();
                        // prevDirection is set only at tile ends, so followers trace the path the
                        // leader took on the previous tile.
                        this.player.prevDirection = this.player.getFacing();
                        if (this.followers != null) {
                            for (int n = 0; n < this.followers.length; n++) {
                                this.followers[n].prevDirection = this.followers[n].getFacing();
                            }
                        }
                        // objects triggered by stepping into their range
                        if (this.map.mapObjects != null) {
                            // Step triggers scan from the end and fire only the first match.
                            // reachLeft/Right/Up/Down are in tiles and are turned into pixels by
                            // << 4. For example, an object 32 px left of the player needs
                            // reachRight of at least 2.
                            for (int n = this.map.mapObjects.length - 1; n >= 0; n--) {
                                MapObject mapobject = this.map.mapObjects[n];
                                if (mapobject.active && mapobject.triggerType == 2
                                    && ((mapobject.posX <= this.player.posX
                                         && Math.abs(mapobject.posX - this.player.posX) <= mapobject.reachRight << 4)
                                        || (mapobject.posX >= this.player.posX
                                            && Math.abs(mapobject.posX - this.player.posX) <= mapobject.reachLeft << 4))
                                    && ((mapobject.posY <= this.player.posY
                                         && Math.abs(mapobject.posY - this.player.posY) <= mapobject.reachDown << 4)
                                        || (mapobject.posY >= this.player.posY
                                            && Math.abs(mapobject.posY - this.player.posY) <= mapobject.reachUp << 4))) {
                                    this.interact(mapobject);
                                    break;
                                }
                            }
                        }
                        // keyToDirection returns 4 for no direction key. A held key in the current
                        // facing with an open tile restarts the 16 px counter and keeps walking.
                        // Any other case updates the facing and ends the walk.
                        int next = Actor.keyToDirection(GameScreen.getHeldKey());
                        if (next != 4
                            && (next != facing
                                || this.map.canMoveInto(this.player))) {
                            if (next == facing) {
                                remaining = 16;
                                break step;
                            }
                            this.player.setFacing(next);
                            this.player.updateState(false);
                        } else {
                            this.player.setFacing(next);
                            this.player.updateState(false);
                        }
                        this.player.updateState(false);
                        if (this.followersActive && this.followers != null) {
                            for (int n = 0; n < this.followers.length; n++)
                                this.followers[n].updateState(false);
                        }
                        return;
                    }
                }
                DrawUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - start)));
            }
        }
        // Not facing direction, or the way is blocked: only turn and refresh the hover label.
        this.player.setFacing(direction);
        this.player.updateState(false);
        this.updateHoverText();
    }

    /**
     * Draws the map, then, unless GameResources.paused, the hover label panel and the sprites,
     * then the overlays. Overlays are drawn even while paused. The x and y arguments are not used
     * for placement.
     */
    public final void paintContent(Graphics g, int x, int y) {
        if (this.map != null)
            this.map.paint(g);
        if (!GameResources.paused) {
            if (this.hoverText != null
                && this.hoverText.trim().length() != 0) {
                // Panel width is text width plus both corner image widths plus 10. Height is one
                // font line plus twice the corner height. The panel is centred horizontally at one
                // twentieth of the screen height.
                int width = this.hoverTextWidth + GameResources.alertTopLeftImage.getWidth() + GameResources.alertTopRightImage.getWidth() + 10;
                int height = (DrawUtil.fontHeight
                              + (GameResources.alertTopLeftImage.getHeight() << 1));
                int left = GameScreen.halfWidth - width / 2;
                int top = GameScreen.screenHeight / 20;
                MessageBox.drawPanel(g, left, top, width, height, 15916477);
                g.setColor(0);
                g.drawString(this.hoverText, left + GameResources.alertTopLeftImage.getWidth() + 4, top + GameResources.alertTopLeftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            // Sprites are drawn from last to first, so earlier entries end up on top.
            for (int n = this.sprites.size() - 1; n >= 0; n--) {
                Actor sprite
                    = (Actor) this.sprites.elementAt(n);
                sprite.draw(g, sprite.posX, sprite.posY);
            }
        }
        for (int n = 0; n < this.overlays.size(); n++) {
            BasePanel panel = (BasePanel) this.overlays.elementAt(n);
            panel.paint(g);
        }
    }

    /**
     * Acts on an object by kind: 2 starts a trainer battle or repeats its beaten text, 3 opens a
     * chest, and 1 runs the script with the object's index. Returns true when a battle, a repeated
     * beaten dialog or a script took place. Inactive or null objects return false.
     */
    private boolean interact(MapObject mapobject) {
        if (mapobject == null || !mapobject.active)
            return false;
        if (mapobject.kind == 2 && mapobject.visible) {
            if (mapobject.done) {
                new DialogBox(mapobject.name, mapobject.beatenText, DrawUtil.loadImage("/head" + mapobject.portraitId + ".png"),
                              36).run();
                return true;
            }
            SpriteLibrary animationset
                = SpriteLibrary.open("a_r128");
            // Converts the object's world position to screen space (minus camera, plus map
            // offset), offset by 8 px in x and -24 px in y.
            int animX = (mapobject.posX
                         - this.map.cameraX + this.map.mapOffsetX + 8);
            int animY = (mapobject.posY - 24
                         - this.map.cameraY + this.map.mapOffsetY);
            if (animationset != null) {
                this.playAnimation(animationset.getAnimation(1, false), 0, animX, animY);
            }
            // the trainer walks up to the tile next to the player
            int playerX = this.player.getTileX();
            int playerY = this.player.getTileY();
            int[] target;
            // The trainer's facing chooses the tile on its side of the player. For example, a
            // trainer facing 0 (toward +x) walks to playerX - 1.
            switch (mapobject.getFacing()) {
                case 0:
                    target = new int[] { playerX - 1, playerY };
                    break;
                case 1:
                    target = new int[] { playerX + 1, playerY };
                    break;
                case 2:
                    target = new int[] { playerX, playerY - 1 };
                    break;
                case 3:
                    target = new int[] { playerX, playerY + 1 };
                    break;
                default:
                    target = new int[] { playerX, playerY };
                    break;
            }
            this.walkTo(mapobject, target[0], target[1]);
            new DialogBox(mapobject.name, mapobject.challengeText, DrawUtil.loadImage("/head" + mapobject.portraitId + ".png"),
                          36).run();
            // Each team member gets a chance value of 70 for buildUnits.
            int[] chances
                = new int[mapobject.teamSpecies.length];
            for (int n = 0; n < chances.length; n++)
                chances[n] = 70;
            Monster[] monsters = GameResources.buildUnits(mapobject.teamSpecies, mapobject.teamLevels, chances);
            if (monsters != null) {
                this.hoverText = null;
                // flags packs the battle settings: bits 0 to 7 are the background, bits 16 to 23
                // are the fourth argument, and bit 24 is a boolean.
                BattleScreen battle
                    = new BattleScreen(monsters, mapobject.battleAnim, mapobject.flags & 0xff, mapobject.flags >> 16 & 0xff,
                                       (mapobject.flags >> 24 & 1) != 0,
                                       mapobject.isLossAllowed(), null,
                                       null, null, false);
                battle.rewardMoney = mapobject.rewardMoney;
                battle.run();
                // The trainer is marked done whatever the result, so it is not challenged again.
                mapobject.done = true;
                // A loss counts as game over only when the trainer does not allow a loss. Then
                // exitRequested ends the scene.
                if (battle.state == 2
                    && !mapobject.isLossAllowed()) {
                    new Toast("出来混，迟早要还的。神仙也有玩完的一天，重新读取进度吧。").run();
                    this.exitRequested = true;
                } else {
                    this.paint(GameScreen.gfx);
                    GameScreen.instance.flushGraphics();
                    new DialogBox(mapobject.name, mapobject.beatenText, DrawUtil.loadImage("/head" + mapobject.portraitId + ".png")
                        , 36).run();
                }
                return true;
            }
            mapobject.done = true;
            return false;
        }
        if (mapobject.kind == 3) {
            Graphics graphics = GameScreen.gfx;
            // A hidden chest opens only when unlock 4 is already held or tryUnlock(4) succeeds.
            // Otherwise a message is shown and the chest stays active.
            if (!UnlockScreen.unlock4 && mapobject.hidden
                && !UnlockScreen.tryUnlock(4))
                new MessageBox("真可惜，宝箱里的东西都是极奇珍贵的！").run();
            else {
                // Plays the opening frames and waits for them, then sets action 3 and repaints
                // before the reward message.
                mapobject.setActionFrames(1, 0);
                this.waitForSprite(mapobject, 0);
                mapobject.setAction(3);
                this.paint(graphics);
                GameScreen.instance.flushGraphics();
                StringBuffer stringbuffer = new StringBuffer();
                // chestItemId -1 means money of the given amount. Otherwise the item is added
                // through addItemStack, whose error result is not checked here.
                if (mapobject.chestItemId == -1) {
                    this.addPoints(mapobject.amount);
                    stringbuffer.append("获得金钱" + mapobject.amount);
                } else {
                    StatusEffect record
                        = GameResources.findItem(mapobject.chestItemId);
                    if (record == null)
                        stringbuffer.append("宝箱是空的");
                    else {
                        this.addItemStack(record, mapobject.amount);
                        stringbuffer.append("获得");
                        stringbuffer.append(record.name);
                        stringbuffer.append(mapobject.amount);
                        stringbuffer.append("个");
                    }
                }
                new MessageBox(stringbuffer.toString(), 3000L).run();
                // Deactivating stops the chest from being interacted with again, and the change is
                // stored by saveMapState.
                mapobject.active = false;
            }
        } else if (mapobject.kind == 1)
            return this.runScript(mapobject.index, true);
        return false;
    }

    /**
     * Plays an animation over the map once per loop round until isFinished, with a loop limit of
     * loopLimit. A null animation or a negative limit plays nothing. x and y are screen positions,
     * and the map offset is added again when drawing.
     */
    private void playAnimation(Animation animation, int loopLimit, int x, int y) {
        if (animation != null && loopLimit >= 0) {
            animation.setLoopLimit(loopLimit);
            while (!animation.isFinished()) {
                long start = System.currentTimeMillis();
                animation.advance();
                this.paint(GameScreen.gfx);
                animation.draw
                    (GameScreen.gfx,
                     x + this.map.mapOffsetX,
                     y + this.map.mapOffsetY);
                GameScreen.instance.flushGraphics();
                DrawUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - start)));
            }
        }
    }

    /**
     * Blocks while the sprite's current action plays, repainting each frame. It returns at once
     * when the sprite is null or already finished.
     */
    private void waitForSprite(SpriteAnimation sprite, int frame) {
        if (sprite == null)
            return;
        while (!sprite.isFinished()) {
            long start = System.currentTimeMillis();
            sprite.update();
            this.paint(GameScreen.gfx);
            GameScreen.instance.flushGraphics();
            DrawUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - start)));
        }
    }

    /**
     * Walks a sprite along map.findPath, one direction byte per tile, in eight 2 px moves per tile
     * with the camera following. When findPath returns null the sprite jumps straight to the tile.
     */
    private void walkTo(SpriteAnimation sprite,
                        int tileX, int tileY) {
        byte[] path
            = this.map.findPath(sprite.getTileX(),
                                sprite.getTileY(), tileX, tileY);
        if (path == null) {
            sprite.posX = tileX << 4;
            sprite.posY = tileY << 4;
        } else {
            sprite.updateState(true);
            for (int step = 0; step < path.length; step++) {
                if (sprite.getFacing()
                    != path[step]) {
                    sprite
                        .setFacing(path[step]);
                    sprite.updateState(true);
                }
                for (int n = 0; n < 8; n++) {
                    sprite.translate
                        (sprite.getFacing(), 2);
                    this.map.followCamera();
                    this.paint(GameScreen.gfx);
                    GameScreen.instance.flushGraphics();
                }
            }
            sprite.updateState(false);
        }
    }

    /**
     * Runs the map scene with this id to completion, feeding it one consumed key per frame.
     * Returns false when there is no scene or it is already done. While it runs, the left soft key
     * is 0 and hover text is cleared. redraw also paints and updates the map each frame. A map
     * change queued by the script is carried out after the loop.
     */
    private boolean runScript(int id, boolean redraw) {
        ScriptAction script
            = this.map.loadSceneData(id, this);
        if (script != null && !script.isDone()) {
            this.leftSoftKey = 0;
            this.hoverText = null;
            while (!script.isDone()) {
                long start = System.currentTimeMillis();
                script.update(GameScreen.consumeKey());
                // Checked after each update, so a script that ends the game stops without another
                // frame.
                if (this.exitRequested)
                    break;
                if (redraw) {
                    this.paintContent(GameScreen.gfx, 0, 0);
                    this.map.update();
                    this.map.updateCloud();
                    this.map.updateActors();
                }
                GameScreen.instance.flushGraphics();
                DrawUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - start)));
            }
            this.leftSoftKey = 3;
            if (this.mapChangePending)
                this.loadMap();
            return true;
        }
        return false;
    }

    /**
     * Builds a GameData from the current state. Arrays and objects are assigned, not copied, so
     * the slot shares them with this world. The position is read from the live map and player, so
     * map and player must not be null.
     */
    public final GameData createSaveSlot() {
        GameData saveslot = new GameData();
        saveslot.points = this.points;
        saveslot.mapId = this.map.levelId;
        saveslot.mapName = this.map.levelName;
        saveslot.tileX = this.player.getTileX();
        saveslot.tileY = this.player.getTileY();
        saveslot.facing = this.player.getFacing();
        saveslot.timestamp = DrawUtil.getTimestamp();
        saveslot.mapStates = this.mapStates;
        saveslot.items = this.items;
        saveslot.variables = this.variables;
        saveslot.player = this.player;
        saveslot.followers = this.followers;
        saveslot.party = this.party;
        saveslot.mainQuest = this.mainQuest;
        saveslot.quests = this.quests;
        saveslot.questState = this.questState;
        saveslot.storageData = this.storageData;
        saveslot.bestiary = this.bestiary;
        saveslot.recipeFlags = this.recipeFlags;
        saveslot.destinationFlags = this.destinationFlags;
        saveslot.savePoint = this.savePoint;
        saveslot.achievementPoints = this.achievementPoints;
        saveslot.achievementFlags = this.achievementFlags;
        return saveslot;
    }

    /**
     * Adds a signed amount and clamps the result to 0..MAX_POINTS. For example, 99990 + 50 gives
     * 99999.
     */
    public final void addPoints(int amount) {
        this.points = DrawUtil.addClamped(this.points, amount, MAX_POINTS, 0);
    }

    /**
     * Returns the saved state whose first byte, read unsigned, equals id, searching from the
     * newest entry. Returns null when nothing is stored.
     */
    public final byte[] getMapState(int id) {
        if (this.mapStates == null)
            return null;
        for (int n = this.mapStates.length - 1; n >= 0; n--) {
            if (DrawUtil.toUnsigned((int) this.mapStates[n][0]) == id)
                return this.mapStates[n];
        }
        return null;
    }

    /**
     * Reloads the resources for the player and every follower. It is needed after objects are
     * restored from a save slot or loaded fresh.
     */
    private void resetActors() {
        if (this.player != null)
            this.player.loadResource();
        if (this.followers != null) {
            for (int n = 0; n < this.followers.length; n++)
                this.followers[n].loadResource();
        }
    }

    /**
     * Linear search by Actor.index from the end. Returns null for a null array or no match, and
     * entries must not be null.
     */
    public static Actor findSpriteById(Actor[] actors, int id) {
        if (actors == null)
            return null;
        for (int n = actors.length - 1; n >= 0; n--) {
            Actor actor = actors[n];
            if (actor.index == id)
                return actor;
        }
        return null;
    }

    // checks whether the change is possible by applying and reverting it
    public final int checkItemChange(int itemId, int amount) {
        if (itemId == -1)
            return 0;
        StatusEffect record = GameResources.findItem(itemId);
        if (record == null)
            return -1;
        if (amount > 0) {
            int result;
            if ((result = this.addItem(itemId, amount)) == 0) {
                this.removeItem(itemId, amount);
                return 0;
            }
            return result;
        }
        if (amount < 0) {
            int result;
            if ((result = this.removeItem(itemId, -amount)) == 0) {
                this.addItem(itemId, -amount);
                return 0;
            }
            return result;
        }
        return 0;
    }

    /**
     * Mode 0 applies a signed delta: to points when itemId is -1, otherwise by adding or removing
     * items. Mode 1 sets an item's count absolutely: 0 deletes the stack, and a missing item goes
     * into the last free slot found. Other modes do nothing.
     */
    public final void applyItemChange(int itemId, int mode, int amount) {
        switch (mode) {
            case 0:
                if (itemId == -1) {
                    this.points = DrawUtil.addClamped(this.points, amount, MAX_POINTS, 0);
                    return;
                }
                if (amount > 0)
                    this.addItem(itemId, amount);
                else if (amount < 0)
                    this.removeItem(itemId, -amount);
                break;
            case 1: {
                StatusEffect record;
                if (amount >= 0 && (record = GameResources.findItem(itemId)) != null) {
                    int freeSlot = -1;
                    for (int n = 0; n < this.items.length; n++) {
                        if (this.items[n] == null)
                            freeSlot = n;
                        else if (this.items[n].item == record) {
                            if (amount == 0) {
                                this.items[n] = null;
                                return;
                            }
                            this.items[n].count = amount;
                            return;
                        }
                    }
                    if (freeSlot != -1) {
                        ItemStack listitem
                            = new ItemStack(record, amount);
                        this.items[freeSlot] = listitem;
                    }
                }
                return;
            }
        }
    }

    /**
     * Maps the negative result codes of the item and beast methods to messages. Any other code is
     * shown with a generic error prefix.
     */
    public static final String getErrorMessage(int code) {
        switch (code) {
            case -12:
                return "训兽场的神兽数已满";
            case -11:
                return "身上的神兽数已满";
            case -10:
                return "没有这只神兽";
            case -4:
                return "数量错误";
            case -3:
                return "物品栏已满";
            case -2:
                return "物品数量不足或已达上限";
            case -1:
                return "没有这种物品";
            default:
                return "错误:" + code;
        }
    }

    /**
     * Returns -1 when the id has no item record. Otherwise it follows addItemStack's codes.
     */
    public final int addItem(int itemId, int amount) {
        StatusEffect record = GameResources.findItem(itemId);
        if (record == null)
            return -1;
        return this.addItemStack(record, amount);
    }

    /**
     * Result codes: 0 added (an amount of 0 also returns 0), -4 negative amount, -2 amount over 99
     * or a stack that would pass 99, -1 null record, -3 no free slot. An existing stack of the
     * same record is topped up. Otherwise a new stack goes into the highest-index empty slot.
     */
    public final int addItemStack(StatusEffect record, int amount) {
        if (amount == 0)
            return 0;
        if (amount < 0)
            return -4;
        if (amount > 99)
            return -2;
        if (record == null)
            return -1;
        int freeSlot = -1;
        for (int n = 0; n < this.items.length; n++) {
            if (this.items[n] == null)
                freeSlot = n;
            else if (this.items[n].item == record) {
                if (this.items[n].count + amount > 99)
                    return -2;
                this.items[n].count += amount;
                return 0;
            }
        }
        if (freeSlot == -1)
            return -3;
        ItemStack listitem = new ItemStack(record, amount);
        this.items[freeSlot] = listitem;
        return 0;
    }

    /**
     * True only when none of the 100 slots is empty. An item that already has a stack may still be
     * addable.
     */
    public final boolean isInventoryFull() {
        int free = 0;
        for (int n = this.items.length - 1; n >= 0; n--) {
            if (this.items[n] == null)
                free++;
        }
        if (free == 0)
            return true;
        return false;
    }

    public final int removeItem(int itemId, int amount) {
        return this.removeItemStack(GameResources.findItem(itemId), amount);
    }

    /**
     * Takes amount from the first stack of this record and clears the slot when it reaches 0.
     * Returns 0 on success, -4 for a negative amount, -2 when the stack holds fewer than amount,
     * and -1 when the record is null or not held.
     */
    public final int removeItemStack(StatusEffect record, int amount) {
        if (amount == 0)
            return 0;
        if (amount < 0)
            return -4;
        if (record == null)
            return -1;
        for (int n = 0; n < this.items.length; n++) {
            if (this.items[n] != null
                && this.items[n].item == record) {
                if (this.items[n].count < amount)
                    return -2;
                this.items[n].count -= amount;
                if (this.items[n].count == 0)
                    this.items[n] = null;
                return 0;
            }
        }
        return -1;
    }

    /**
     * Clears the slot holding this exact ItemStack object. Returns 0 on success, -1 for null, -2
     * when the object is not in the inventory.
     */
    public final int removeStack(ItemStack listitem) {
        if (listitem == null)
            return -1;
        for (int n = this.items.length - 1; n >= 0; n--) {
            if (this.items[n] == listitem) {
                this.items[n] = null;
                return 0;
            }
        }
        return -2;
    }

    /**
     * The player comes from the first header in GameResources.loadHeaders, with its resources
     * loaded.
     */
    public final void initPlayer() {
        this.player = GameResources.loadHeaders()[0];
        this.resetActors();
    }

    /**
     * Restores state from a save slot and queues a tile-coordinate entry at the saved map and
     * tile. The map itself is loaded by the next show(). Followers are turned to the player's
     * facing so the chain starts aligned.
     */
    public final void loadSaveSlot(GameData saveslot) {
        this.points = saveslot.points;
        this.map = null;
        this.mapId = saveslot.mapId;
        this.startX = saveslot.tileX;
        this.startY = saveslot.tileY;
        this.entryMode = 0;
        this.mapStates = saveslot.mapStates;
        this.items = saveslot.items;
        this.variables = saveslot.variables;
        this.player = saveslot.player;
        this.followers = saveslot.followers;
        this.resetActors();
        this.player.updateState(false);
        if (this.followers != null) {
            for (int n = 0; n < this.followers.length; n++) {
                this.followers[n].setFacing(this.player.getFacing());
                this.followers[n].updateState(false);
            }
        }
        this.party = saveslot.party;
        this.mainQuest = saveslot.mainQuest;
        this.quests = saveslot.quests;
        this.questState = saveslot.questState;
        this.storageData = saveslot.storageData;
        this.bestiary = saveslot.bestiary;
        this.recipeFlags = saveslot.recipeFlags;
        this.destinationFlags = saveslot.destinationFlags;
        this.savePoint = saveslot.savePoint;
        this.achievementPoints = saveslot.achievementPoints;
        this.achievementFlags = saveslot.achievementFlags;
    }

    /**
     * Reads a variable as 0..255. An out-of-range index returns 0.
     */
    public final int getVariable(int index) {
        if (index >= 0 && index <= 255)
            return DrawUtil.toUnsigned((int) this.variables[index]);
        return 0;
    }

    /**
     * Writes are ignored for indexes outside the array.
     */
    public final void setVariable(int index, byte value) {
        if (index >= 0 && index < this.variables.length)
            this.variables[index] = DrawUtil.toByte(value);
    }

    /**
     * Adds a signed byte delta to the unsigned value and clamps it to 0..255. For example, 250 +
     * 10 gives 255, and 3 + (-5) gives 0.
     */
    public final void addVariable(int index, byte delta) {
        if (index >= 0 && index < this.variables.length)
            this.variables[index]
                = (byte) DrawUtil.addClamped(this.getVariable(index), delta, 255, 0);
    }

    /**
     * Collects non-empty stacks whose item type equals category, in descending slot order.
     */
    public final Vector getItemsByCategory(int category) {
        Vector vector = new Vector();
        for (int n = this.items.length - 1; n >= 0; n--) {
            ItemStack listitem = this.items[n];
            if (listitem != null && listitem.item.type == category && listitem.count > 0)
                vector.addElement(listitem);
        }
        return vector;
    }

    /**
     * Sums the counts of every stack of item record 740. It returns 0 when that record does not
     * exist.
     */
    public final int countSpecialItem(int unused) {
        StatusEffect record = GameResources.findItem(740);
        if (record == null)
            return 0;
        int total = 0;
        for (int n = 0; n < this.items.length; n++) {
            if (this.items[n] != null
                && this.items[n].item == record)
                total += this.items[n].count;
        }
        return total;
    }

    /**
     * Spawns a beast of the species at the given level and adds it. Returns -10 for an unknown
     * species, otherwise addBeast's result.
     */
    public final int addBeastByType(int typeId, int level) {
        MonsterData monsterdata
            = GameResources.findMonster(typeId);
        if (monsterdata == null)
            return -10;
        return this.addBeast(monsterdata.spawn(level));
    }

    /**
     * Appends a beast to the party (up to six) and marks its species as seen. The beast is active
     * only while fewer than three are active. Returns 0, -10 for null, or -11 when the party
     * already has six.
     */
    public final int addBeast(Monster monster) {
        if (monster == null)
            return -10;
        if (this.party != null && this.party.length >= 6)
            return -11;
        this.party = addMonster(monster, this.party);
        // mark the species as seen in the bestiary
        short speciesId = monster.species.id;
        for (int n = 0; n < this.bestiary.length; n++) {
            if (this.bestiary[n].entry.id == speciesId)
                this.bestiary[n].seen = true;
        }
        if (this.countActive() >= 3)
            monster.active = false;
        else
            monster.active = true;
        return 0;
    }

    /**
     * Removes by identity. Removing the only beast leaves party null.
     */
    public final int removeFromParty(Monster monster) {
        if (monster != null && this.party != null) {
            this.party = removeMonster(monster, this.party);
            return 0;
        }
        return -10;
    }

    public final void healAll() {
        if (this.party != null) {
            for (int n = 0; n < this.party.length; n++)
                this.party[n].restoreToFull();
        }
    }

    /**
     * Returns a new array without the first element identical to monster. It returns the same
     * array when monster is absent, and null for null input or when the removed element was the
     * only one.
     */
    private static Monster[] removeMonster(Monster monster,
                                           Monster[] monsters) {
        if (monster == null || monsters == null)
            return null;
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i] == monster) {
                if (monsters.length == 1)
                    return null;
                Monster[] remaining
                    = new Monster[monsters.length - 1];
                System.arraycopy(monsters, 0, remaining, 0, i);
                System.arraycopy(monsters, i + 1, remaining, i,
                                 (monsters.length - i - 1));
                return remaining;
            }
        }
        return monsters;
    }

    /**
     * Returns a new array with monster appended. A null array gives a one-element array.
     */
    private static Monster[] addMonster(Monster monster,
                                        Monster[] monsters) {
        Monster[] result;
        if (monsters == null) {
            result = new Monster[1];
            result[0] = monster;
        } else {
            result = new Monster[monsters.length + 1];
            System.arraycopy(monsters, 0, result, 0,
                             monsters.length);
            result[result.length - 1] = monster;
        }
        return result;
    }

    /**
     * Decodes storageData into new Monster objects. Returns null when there is no data, the stored
     * count is 0 or less, or reading fails. Each call builds fresh objects, so identity checks
     * only hold within one decoded array.
     */
    private Monster[] loadStoredBeasts() {
        if (this.storageData == null)
            return null;
        ByteArrayInputStream bytearrayinputstream
            = new ByteArrayInputStream(this.storageData);
        DataInputStream datainputstream
            = new DataInputStream(bytearrayinputstream);
        Monster[] monsters = null;
        try {
            short count = datainputstream.readShort();
            if (count > 0) {
                monsters = new Monster[count];
                for (int n = 0; n < count; n++) {
                    monsters[n] = new Monster(null);
                    monsters[n].load(datainputstream);
                }
            }
            return monsters;
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            return null;
        } finally {
            DrawUtil.close(bytearrayinputstream);
            DrawUtil.close(datainputstream);
        }
    }

    /**
     * Rewrites storageData as the count plus each beast's record. A null array is written as count
     * 0. On failure storageData keeps its previous value.
     */
    private void saveStoredBeasts(Monster[] monsters) {
        ByteArrayOutputStream bytearrayoutputstream
            = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream
            = new DataOutputStream(bytearrayoutputstream);
        try {
            if (monsters == null)
                dataoutputstream.writeShort(0);
            else {
                dataoutputstream.writeShort(monsters.length);
                for (int i = 0; i < monsters.length; i++)
                    monsters[i].save(dataoutputstream);
            }
            this.storageData = bytearrayoutputstream.toByteArray();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            DrawUtil.close(dataoutputstream);
            DrawUtil.close(bytearrayoutputstream);
        }
    }

    /**
     * Index by identity, or -1 when the beast is null or not present. The party must not be null
     * unless monster is null.
     */
    public final int indexInParty(Monster monster) {
        if (monster == null)
            return -1;
        for (int n = 0; n < this.party.length; n++) {
            if (this.party[n] == monster)
                return n;
        }
        return -1;
    }

    /**
     * Appends the beast to storage unless 50 are already stored (-12). The beast is set inactive
     * before it is serialized.
     */
    public final int storeBeast(Monster monster) {
        if (monster == null)
            return -10;
        Monster[] monsters = this.loadStoredBeasts();
        if (monsters != null && monsters.length >= 50)
            return -12;
        monster.active = false;
        this.saveStoredBeasts(addMonster(monster, monsters));
        return 0;
    }

    /**
     * Rewrites storage without the beast. The array must be the one decoded from the current
     * storageData, because removal is by identity.
     */
    private int removeStoredBeast(Monster monster, Monster[] monsters) {
        if (monster != null && monsters != null) {
            this.saveStoredBeasts(removeMonster(monster, monsters));
            return 0;
        }
        return -10;
    }

    /**
     * Number of party beasts flagged active, 0 when there is no party.
     */
    public final int countActive() {
        if (this.party == null)
            return 0;
        int count = 0;
        for (int n = 0; n < this.party.length; n++) {
            if (this.party[n].active)
                count++;
        }
        return count;
    }

    /**
     * Counts seen bestiary entries. The bestiary holds at most 50 entries, so this is at most 50.
     */
    public final int countSeen() {
        int count = 0;
        for (int n = 0; n < this.bestiary.length; n++) {
            if (this.bestiary[n].seen)
                count++;
        }
        return count;
    }

    /**
     * Finds the next seen species after the given one, wrapping around. If monsterdata is null or
     * not a seen entry, the search starts after index 0, so index 0 is checked last. For example,
     * with 50 entries and the current species at 49, the search starts at 0. Returns null when
     * nothing is seen.
     */
    public final MonsterData nextSeen(MonsterData monsterdata) {
        int index = 0;
        if (monsterdata != null) {
            for (int n = 0; n < this.bestiary.length; n++) {
                if (this.bestiary[n].entry == monsterdata
                    && this.bestiary[n].seen) {
                    index = n;
                    break;
                }
            }
        }
        int next = (index + 1) % this.bestiary.length;
        for (int checked = 0; checked < this.bestiary.length; checked++) {
            if (this.bestiary[next].seen)
                return this.bestiary[next].entry;
            next = (next + 1) % this.bestiary.length;
        }
        return null;
    }

    /**
     * Mirror of nextSeen going backwards. The start index is found the same way, and the modulo
     * keeps the index in range: from 0 it moves to length - 1.
     */
    public final MonsterData previousSeen(MonsterData monsterdata) {
        int index = 0;
        if (monsterdata != null) {
            for (int n = 0; n < this.bestiary.length; n++) {
                if (this.bestiary[n].entry == monsterdata
                    && this.bestiary[n].seen) {
                    index = n;
                    break;
                }
            }
        }
        int previous = ((index - 1 + this.bestiary.length)
                        % this.bestiary.length);
        for (int checked = 0; checked < this.bestiary.length; checked++) {
            if (this.bestiary[previous].seen)
                return this.bestiary[previous].entry;
            previous = ((previous - 1 + this.bestiary.length)
                        % this.bestiary.length);
        }
        return null;
    }

    /**
     * Two passes: count the active beasts, then fill an exact-size array in party order. Returns
     * null when there is no party or none is active.
     */
    public final Monster[] getActiveBeasts() {
        if (this.party == null)
            return null;
        int count = 0;
        for (int n = 0; n < this.party.length; n++) {
            if (this.party[n].active)
                count++;
        }
        if (count == 0)
            return null;
        Monster[] monsters = new Monster[count];
        int filled = 0;
        for (int n = 0; n < this.party.length; n++) {
            if (this.party[n].active) {
                monsters[filled] = this.party[n];
                filled++;
            }
        }
        return monsters;
    }

    /**
     * Filters by identity and drops null entries. It returns the input array itself when nothing
     * is excluded, and null when nothing is left.
     */
    public static Monster[] excludeBeasts(Monster[] monsters,
                                          Monster[] excluded) {
        if (monsters == null)
            return null;
        if (excluded == null || excluded.length == 0)
            return monsters;
        Vector vector = new Vector();
        for (int i = 0; i < monsters.length; i++) {
            Monster monster = monsters[i];
            if (monster != null) {
                boolean keep = true;
                for (int n = 0; n < excluded.length; n++) {
                    if (excluded[n] != null
                        && excluded[n] == monster) {
                        keep = false;
                        break;
                    }
                }
                if (keep)
                    vector.addElement(monster);
            }
        }
        if (vector.size() == 0)
            return null;
        Monster[] result = new Monster[vector.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = (Monster) vector.elementAt(i);
        return result;
    }

    /**
     * A main quest replaces mainQuest. Other quests are appended unless one with the same star
     * value is already listed.
     */
    public final void addQuest(SkillEntry questitem) {
        if (questitem == null)
            return;
        if (questitem.mainSkill) {
            this.mainQuest = questitem;
            return;
        }
        if (this.quests == null) {
            this.quests = new SkillEntry[1];
            this.quests[0] = questitem;
            return;
        }
        for (int i = 0; i < this.quests.length; i++) {
            if (this.quests[i].star == questitem.star)
                return;
        }
        SkillEntry[] grown = new SkillEntry[this.quests.length + 1];
        System.arraycopy(this.quests, 0, grown, 0,
                         this.quests.length);
        grown[grown.length - 1] = questitem;
        this.quests = grown;
    }

    /**
     * Removes and returns the quest whose star equals id. mainQuest is checked first, and the list
     * becomes null when its last entry goes. Returns null when nothing matches.
     */
    public final SkillEntry removeQuest(int id) {
        SkillEntry quest = null;
        if (this.mainQuest != null && this.mainQuest.star == id) {
            quest = this.mainQuest;
            this.mainQuest = null;
        } else if (this.quests != null) {
            for (int n = 0; n < this.quests.length; n++) {
                if (this.quests[n].star == id) {
                    quest = this.quests[n];
                    if (this.quests.length == 1) {
                        this.quests = null;
                        return quest;
                    }
                    SkillEntry[] remaining
                        = new SkillEntry[this.quests.length - 1];
                    System.arraycopy(this.quests, 0, remaining, 0, n);
                    System.arraycopy(this.quests, n + 1, remaining,
                                     n, (this.quests.length - n - 1));
                    this.quests = remaining;
                    return quest;
                }
            }
        }
        return quest;
    }

    /**
     * Adds a follower unless one with the same index is already following. It is loaded, placed on
     * the player, faced toward direction 2 and appended to the end of the chain. The player must
     * not be null.
     */
    public final boolean addFollower(SpriteAnimation follower) {
        if (follower == null)
            return false;
        if (this.followers != null) {
            for (int i = 0; i < this.followers.length; i++) {
                if (this.followers[i].index == follower.index)
                    return false;
            }
        }
        follower.loadResource();
        follower.posX = this.player.posX;
        follower.posY = this.player.posY;
        follower.setFacing(2);
        follower.updateState(false);
        if (this.followers == null) {
            this.followers = new SpriteAnimation[1];
            this.followers[0] = follower;
        } else {
            SpriteAnimation[] grown
                = new SpriteAnimation[this.followers.length + 1];
            System.arraycopy(this.followers, 0, grown, 0,
                             this.followers.length);
            grown[grown.length - 1] = follower;
            this.followers = grown;
        }
        return true;
    }

    /**
     * Releases and removes the first follower with this index. followers becomes null when it was
     * the only one.
     */
    public final boolean removeFollower(int id) {
        if (this.followers == null)
            return false;
        for (int n = 0; n < this.followers.length; n++) {
            if (this.followers[n].index == id) {
                this.followers[n].release();
                if (this.followers.length == 1)
                    this.followers = null;
                else {
                    SpriteAnimation[] remaining
                        = new SpriteAnimation[this.followers.length - 1];
                    System.arraycopy(this.followers, 0, remaining, 0,
                                     n);
                    System.arraycopy(this.followers, n + 1,
                                     remaining, n,
                                     (this.followers.length - n - 1));
                    this.followers = remaining;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the species has an entry in the bestiary and that entry is seen.
     */
    public final boolean isSeen(MonsterData monsterdata) {
        if (monsterdata == null || this.bestiary == null)
            return false;
        for (int i = this.bestiary.length - 1; i >= 0; i--) {
            if (this.bestiary[i].entry == monsterdata) {
                if (this.bestiary[i].seen)
                    return true;
                return false;
            }
        }
        return false;
    }

    /**
     * Tiers are 1-based. For example, tier 3 tests mask 1 << 2 = 4.
     */
    public final boolean isRecipeTierOpen(int tier) {
        if ((this.recipeFlags & 1 << tier - 1) != 0)
            return true;
        return false;
    }

    public final void setRecipeTierOpen(int tier, boolean open) {
        if (open)
            this.recipeFlags |= 1 << tier - 1;
        else
            this.recipeFlags &= ~(1 << tier - 1);
    }

    /**
     * Destinations are 0-based. For example, destination 2 tests mask 4.
     */
    public final boolean isDestinationOpen(int destination) {
        if ((this.destinationFlags & 1 << destination) != 0)
            return true;
        return false;
    }

    public final void setDestinationOpen(int destination, boolean open) {
        if (open)
            this.destinationFlags |= 1 << destination;
        else
            this.destinationFlags &= ~(1 << destination);
    }

    public final boolean isInParty(Monster monster) {
        return DrawUtil.contains(this.party, monster);
    }

    /**
     * Values are narrowed to short, so each must fit in -32768..32767.
     */
    public final void setSavePoint(int mapId, int x, int y) {
        this.savePoint = new short[] { (short) mapId, (short) x, (short) y };
    }

    static {
        // Builds the label arrays once at class load. Array order sets the display order, and
        // dispatch is by label text.
        String[] strings = new String[8];
        strings[0] = "神兽";
        strings[1] = "存档";
        strings[2] = "物品";
        strings[3] = "人物";
        strings[4] = "图鉴";
        strings[5] = "任务";
        strings[6] = "商城";
        strings[7] = "系统";
        MAIN_MENU = strings;
        String[] systemStrings = new String[3];
        systemStrings[0] = "音量设置";
        systemStrings[1] = "返回标题";
        systemStrings[2] = "继续游戏";
        SYSTEM_MENU = systemStrings;
        String[] confirmStrings = new String[2];
        confirmStrings[0] = "确定";
        confirmStrings[1] = "取消";
        EXIT_CONFIRM = confirmStrings;
        String[] partyStrings = new String[3];
        partyStrings[0] = "详细资料";
        partyStrings[1] = "出战/休息";
        partyStrings[2] = "返回";
        PARTY_ACTIONS = partyStrings;
        String[] ranchStrings = new String[3];
        ranchStrings[0] = "取出神兽";
        ranchStrings[1] = "存入神兽";
        ranchStrings[2] = "离开";
        RANCH_MENU = ranchStrings;
        String[] depositStrings = new String[3];
        depositStrings[0] = "详细资料";
        depositStrings[1] = "存入";
        depositStrings[2] = "返回";
        DEPOSIT_ACTIONS = depositStrings;
        String[] withdrawStrings = new String[3];
        withdrawStrings[0] = "详细资料";
        withdrawStrings[1] = "取出";
        withdrawStrings[2] = "返回";
        WITHDRAW_ACTIONS = withdrawStrings;
    }
}
