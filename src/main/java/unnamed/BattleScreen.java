/*
 * Runs a full-screen, turn-based fight between the player's party (allies) and an enemy group,
 * with the hero and an optional enemy master standing behind their sides. show() saves the hero
 * and map state, loads the art, places every fighter and plays a blocking intro. Each tick() first
 * checks for victory, defeat or a pending flee, then playRound() runs the command menu, queues the
 * enemies' moves by agility and executes the queue. Every animation is a blocking loop that
 * updates sprites, repaints and sleeps for roughly 33 ms per frame; the loops share the
 * actionAnims and effectAnims vectors, which flushEffects() drains. hide() releases battle art and
 * puts the hero, party and map back.
 */
package unnamed;

import game.GameScreen;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The turn based battle screen. Renders a battlefield with the party's status
 * panel beneath, animates attacks, and resolves victory (experience, loot,
 * captured monsters) or defeat (optional revive).
 */
public final class BattleScreen extends Screen {

	/**
	 * Width of one status-panel column: the screen width minus a 4-pixel margin on each side,
	 * split three ways. A 240-pixel screen gives (240 - 8) / 3 = 77.
	 */
	private static int slotWidth = (GameScreen.screenWidth - 8) / 3;

	/**
	 * Allies stand at 80% of the screen width. The three rows start at y 164 and are spaced evenly
	 * above the 81-pixel panel. On a 320-pixel-high screen, rowGap is (320 - 164 - 81) / 2 = 37,
	 * so the rows sit at 164, 201 and 238.
	 */
	private static int allyX = (GameScreen.screenWidth << 3) / 10;
	private static int rowTop = 164;
	private static int rowGap = (GameScreen.screenHeight - rowTop - 81) / 2;
	/**
	 * Three slots per side, so at most three allies and three enemies can be placed. The middle
	 * slot is pushed a tenth of the width toward the centre, forming a chevron. The hero then
	 * stands one more tenth outward, behind it.
	 */
	private static int[][] allyPos = { { allyX, rowTop },
			{ allyX - GameScreen.screenWidth / 10, rowTop + rowGap },
			{ allyX, rowTop + 2 * rowGap } };
	/**
	 * Enemies mirror the allies at 20% of the width. Their middle slot moves right toward the
	 * centre, and the master is placed a tenth further left.
	 */
	private static int enemyX = (GameScreen.screenWidth << 1) / 10;
	private static int[][] enemyPos = { { enemyX, rowTop },
			{ enemyX + GameScreen.screenWidth / 10, rowTop + rowGap },
			{ enemyX, rowTop + 2 * rowGap } };
	/**
	 * Colour ramps passed to DrawUtil.drawBar. The panel layout also uses the array length as the
	 * bar's height in pixels (hpBarPal.length in the y steps and in panelRowGap), so adding a
	 * colour makes both bars taller.
	 */
	private static int[] hpBarPal = { 15834779, 16335426, 11142150, 11866385,
			16198956, 10885915 };
	private static int[] mpBarPal = { 9888234, 4902651, 221088, 879531,
			3259634, 944797 };
	/**
	 * Item ids offered by the in-battle shop command through ShopMenu.
	 */
	private static int[] shopItem = { 103, 105, 71, 72, 53, 59, 91, 92, 93, 76, 96, 73, 106 };
	/**
	 * Hero position, action, frame, mirroring and facing, captured in show() before the map is
	 * torn down and reapplied in hide().
	 */
	private int[] savedPos = new int[2];
	private int savedAction = 0;
	private int savedFrame = 0;
	private boolean savedFlip = false;
	private int savedDir = 2;
	/**
	 * Only created when a master animation name is given. Its presence changes the intro, the
	 * victory pose and the team that gets an entrance effect, and it blocks capturing.
	 */
	private SpriteAnimation masterSprite = null;

	/**
	 * Entries are set to null when a monster is captured, so every loop over this array checks for
	 * null.
	 */
	private Monster[] enemies = null;

	private SpriteAnimation heroSprite = null;

	/**
	 * When the constructor receives null, placePlayers() fills this from the player's active
	 * beasts. Cleared in hide().
	 */
	private Monster[] allies = null;

	/**
	 * One slot per fighter, packed from index 0 and ordered fastest first by queueAction().
	 * processPendingAttacks() nulls each slot once it has run.
	 */
	private ActionTask[] actionQueue = null;

	/**
	 * Draw and update order for every fighter. Layout is allies, then enemies, then the hero, then
	 * the master if there is one, until sortSpritesByY() reorders by y. Captured monsters are
	 * nulled out here as well.
	 */
	private SpriteAnimation[] allSprites = null;

	/**
	 * True only when the caller supplied its own allies instead of using the player's active
	 * beasts.
	 */
	private boolean petFighting = false;

	private Image pointerImage = null;

	private Image overlayImage = null;

	private Image[] statusIcons = null;

	private int backgroundId = 0;

	private int previousSong = 0;

	private int battleMusic = 0;

	private boolean canFlee = true;

	private boolean canCapture = false;

	private Image bgImage = null;

	private Image panelBgImage = null;

	private Image weaknessImage = null;

	private boolean drawingEffect = false; // Only the effect is drawn while set

	private SpriteLibrary hitAnim = null;

	private SpriteLibrary deathAnim = null;

	private Animation deadPose = null;

	/**
	 * Set by handleCommand() and only examined at the start of the next tick(), which then rolls
	 * the escape.
	 */
	private boolean fleeRequested = false;

	/**
	 * Index into allies of the member whose command is being entered, or -1 for none.
	 * drawStatusPanel() draws a blinking frame around that column.
	 */
	private int commandedAlly = -1;

	public int state = 2; // 1 after a victory, 2 after a defeat, 3 after fleeing

	private int actionCount = 0;

	private static int[] frameColors = BasePanel.borderColors;

	/**
	 * actionAnims holds FloatingLabels that are removed once expired. effectAnims holds
	 * SpriteAnimations that are removed once finished. paintSprites() draws both after the
	 * fighters.
	 */
	private Vector actionAnims = new Vector();

	private Vector effectAnims = new Vector();

	private String statusText = null;

	/**
	 * Monsters captured during the fight. They leave the field at once and are offered to the
	 * party in reward() after a victory.
	 */
	private Vector capturedMonsters = null;

	/**
	 * Background offset for a critical hit. shakeTick() flips its sign each frame and zeroes it
	 * when shakeFrames runs out.
	 */
	private int shakeX = 0;

	private int shakeY = 0;

	private int shakeFrames = 0;

	/**
	 * Set from outside the class. reward() clamps a negative value to 0 before counting it into
	 * the player's points.
	 */
	public short rewardMoney = 0;

	private short[] dropItemIds = null;

	/**
	 * Cycles 0..9 once per panel paint. The commanded column's frame takes one colour for phases
	 * 0..4 and the other for 5..9.
	 */
	private int cursorPhase = 0;

	/**
	 * Vertical slack in the 73-pixel column, after the name line (fontHeight + 2) and two
	 * bar-plus-number blocks (palette length + digit height + 4 each), split into four gaps. With
	 * fontHeight 16, a 6-colour palette and 10-pixel digits: (73 - 18 - 2 * 20) / 4 = 3.
	 */
	private static int panelRowGap = (73 - (DrawUtil.fontHeight + 2) - ((hpBarPal.length
			+ GameResources.fontImage.getHeight() + 4) << 1)) / 4;

	/**
	 * Cycles 0..19 while targets are chosen. The weakness icon replaces the pointer during phases
	 * 0..9.
	 */
	private int blinkPhase = 0;

	/**
	 * captureOne() compares the chosen text against these same literals, so changing a label here
	 * means changing the matching comparison there.
	 */
	private static String[] fullPartyChoices;

	public static final String[] menuNames;

	static {
		String[] menuLabels = { "\u4e0b\u8fbe\u6307\u4ee4", "\u7269\u54c1", "\u6355\u83b7", "\u9003\u8dd1" };
		fullPartyChoices = new String[] { "\u8be6\u7ec6\u8d44\u6599",
				"\u4e0e\u8eab\u4e0a\u7684\u795e\u517d\u5bf9\u6bd4", "\u66ff\u6362",
				"\u9001\u53bb\u8bad\u517d\u573a", "\u91ca\u653e" };
		menuNames = new String[] { "\u5546\u5e97", "\u7269\u54c1", "\u6307\u4ee4", "\u6355\u6349", "\u9003\u8dd1" };
	}

	/**
	 * Only stores its arguments; assets, positions and sprites that depend on the world are set up
	 * in show().
	 */
	public BattleScreen(Monster[] enemies, String masterAnim, int backgroundId,
			int musicId, boolean canFlee, boolean allowDefeat, Monster[] allies,
			String heroAnim, short[] dropItemIds, boolean canCapture) {
		super(3); // Full screen
		this.enemies = enemies;
		this.backgroundId = backgroundId;
		this.previousSong = GameResources.currentSong;
		this.battleMusic = musicId;
		this.canFlee = canFlee;
		this.canCapture = canCapture;
		this.allies = allies;
		// Recorded before placePlayers() can fill in a null allies array, so it still reflects
		// what the caller passed.
		this.petFighting = allies != null;
		// A null or empty name leaves the sprite null. For the hero, placePlayers() then builds
		// one from the player's resource name plus "s".
		if (masterAnim != null && !masterAnim.equals("")) {
			this.masterSprite = new SpriteAnimation(masterAnim);
		}
		if (heroAnim != null && !heroAnim.equals("")) {
			this.heroSprite = new SpriteAnimation(heroAnim);
		}
		this.dropItemIds = dropItemIds;
	}

	/**
	 * Loads assets, positions combatants on the grid and runs the pre-fight
	 * summon intro.
	 */
	public final void show() {
		super.show();
		// Fades out first so the releases and loads below happen behind a dark screen.
		DrawUtil.fadeOut(GameScreen.gfx, GameScreen.instance);
		TileMap map = GameWorld.instance.map;
		// The map state is saved before its images are cleared; hide() reloads it through
		// getMapState(levelId).
		GameWorld.instance.saveMapState();
		map.clearImages();
		map.releaseAll();
		GameScreen.loadTips();
		GameScreen.drawProgress(10);

		// Save the hero's state so it can be restored when the battle ends
		Header hero = GameWorld.instance.player;
		this.savedPos[0] = hero.posX;
		this.savedPos[1] = hero.posY;
		this.savedDir = hero.getFacing();
		this.savedAction = hero.currentAction;
		this.savedFrame = hero.getFrameIndex();
		this.savedFlip = hero.isMirrored();

		// Load battle backdrop, effects and UI art
		ResourcePack pack = ResourcePack.load("/battle.pak");
		this.bgImage = DrawUtil.loadImage("/bg" + this.backgroundId + ".png");
		// Falls back to the default backdrop when no image exists for this background id.
		if (this.bgImage == null)
			this.bgImage = DrawUtil.loadImage("/bg0.png");
		this.hitAnim = SpriteLibrary.open("a_e0");
		this.deathAnim = SpriteLibrary.open("a_dead");
		this.deadPose = this.deathAnim.getAnimation(1, false);
		this.pointerImage = pack.getImage("/arrow1.png");
		this.panelBgImage = pack.getImage("/bg_battle.png");
		pack.getImage("/crit.png");
		this.overlayImage = pack.getImage("/aphla.png");
		// Nine icons, one for each status value that drawStatusIcon() maps.
		this.statusIcons = new Image[9];
		for (int i = 0; i < this.statusIcons.length; i++) {
			this.statusIcons[i] = pack.getImage("zt_" + i + ".png");
		}
		this.weaknessImage = pack.getImage("weak.png");
		GameScreen.drawProgress(20);
		// Must run before buildActorList() and before the queue is sized, because placePlayers()
		// may be what fills allies.
		this.placePlayers();
		this.placeEnemies();
		GameScreen.drawProgress(60);
		this.buildActorList();
		// One slot per fighter. queueAction() replaces an actor's earlier entry, so a fighter that
		// commands twice does not use a second slot.
		this.actionQueue = new ActionTask[this.allies.length
				+ this.enemies.length];
		this.sortSpritesByY();
		GameScreen.drawProgress(80);
		GameResources.playMusic(this.battleMusic, -1, GameResources.volumeIndex);
		GameScreen.drawProgress(100);
		GameScreen.clearTip();
		DrawUtil.fadeIn(GameScreen.gfx, GameScreen.instance, this);
		// Blocks until the intro and entrance animations have finished.
		this.playIntro();
	}

	/**
	 * Sizes the array for allies, enemies, the hero and an optional master, e.g. 3 allies, 2
	 * enemies and a master give 7 slots. The hero sits right after the enemies and the master
	 * right after the hero. Called again by playIntro() after the enemies are reordered.
	 */
	private void buildActorList() {
		this.allSprites = new SpriteAnimation[this.allies.length
				+ this.enemies.length + 1
				+ (this.masterSprite == null ? 0 : 1)];
		int idx = 0;
		for (int i = 0; i < this.allies.length; i++, idx++) {
			this.allSprites[idx] = this.allies[i];
		}
		for (int i = 0; i < this.enemies.length; i++, idx++) {
			this.allSprites[idx] = this.enemies[i];
		}
		this.allSprites[idx] = this.heroSprite;
		if (this.masterSprite != null) {
			this.allSprites[++idx] = this.masterSprite;
		}
	}

	/**
	 * Plays the summon intro animation, then brings every fighter into its
	 * idle pose.
	 */
	private void playIntro() {
		this.setTitle("\u53ec\u5524!");
		// The flash is only added to effectAnims on the master branch; in a wild fight it is never
		// queued, so the wait loop after the branch is skipped.
		SpriteAnimation flash = new SpriteAnimation("a_e3");
		flash.loadResource();
		// This library serves as the summon effect for wild enemies and as the entrance effect for
		// the party below.
		SpriteLibrary enemySet = SpriteLibrary.open("a_e4");
		if (this.masterSprite == null) {
			// Wild encounter: a summon sprite is played at each enemy's slot before the enemies
			// show their own animations.
			SpriteAnimation[] summons = new SpriteAnimation[this.enemies.length];
			for (int i = 0; i < summons.length; i++) {
				summons[i] = new SpriteAnimation(enemySet);
				summons[i].setActionFrames(0, 0);
				summons[i].posX = this.enemies[i].posX;
				summons[i].posY = this.enemies[i].posY;
			}
			if (summons != null && summons.length != 0) {
				// Frame loop at about 33 ms with at least 5 ms of sleep. Below 15 fps each summon
				// advances two frames unless it is on a hit frame, so the effect still finishes on
				// time.
				while (!spritesDone(summons)) {
					long t = System.currentTimeMillis();
					for (int i = 0; i < summons.length; i++) {
						if (summons[i] != null) {
							summons[i].update();
							if (GameScreen.instance.fps < 15 && !summons[i].isHitFrame()) {
								summons[i].update();
							}
						}
					}
					this.updateSprites();
					// paint() draws the battlefield first, and the summons are drawn over it
					// before the buffer is flushed.
					this.paint(GameScreen.gfx);
					for (int i = 0; i < summons.length; i++) {
						if (summons[i] != null) {
							summons[i].draw(GameScreen.gfx, summons[i].posX, summons[i].posY);
						}
					}
					GameScreen.instance.flushGraphics();
					DrawUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - t)));
				}
			}
			// Reset enemies back to idle after the summon finishes
			for (int i = 0; i < this.enemies.length; i++) {
				Monster enemy = this.enemies[i];
				if (enemy != null && !enemy.isDead()) {
					enemy.loadResource();
					GameResources.addExtraLibrary(enemy.animationSet);
					enemy.playAction(0, true);
				}
			}
			// Order the enemies by the height of their current animation
			if (this.canCapture) {
				for (int i = 1; i < this.enemies.length; i++) {
					for (int j = i; j < this.enemies.length; j++) {
						if (this.enemies[j].getAnimation().maxHeight() > this.enemies[j - 1]
								.getAnimation().maxHeight()) {
							Monster temp = this.enemies[j - 1];
							this.enemies[j - 1] = this.enemies[j];
							this.enemies[j] = temp;
						}
					}
				}
				// Slots are reassigned by the new array order. allSprites is then rebuilt and
				// re-sorted so drawing follows the new positions.
				for (int i = 0; i < this.enemies.length; i++) {
					this.enemies[i].posX = enemyPos[i][0];
					this.enemies[i].posY = enemyPos[i][1];
				}
				this.buildActorList();
				this.sortSpritesByY();
			}
			this.refresh();
		} else {
			// The enemy has a master: show the effect around both leaders
			this.heroSprite.enqueue(1, -1);
			flash.setActionFrames(0, 0);
			flash.posX = this.heroSprite.posX;
			flash.posY = this.heroSprite.posY - this.heroSprite.height / 2;
			this.effectAnims.addElement(flash);
			this.masterSprite.loadResource();
			this.masterSprite.setAction(0);
			this.masterSprite.posX = enemyX - GameScreen.screenWidth / 10;
			this.masterSprite.posY = rowTop + rowGap;
			// Second flash instance sharing the same animation set, so both flashes can run at
			// once.
			flash = new SpriteAnimation(flash.animationSet);
			flash.setActionFrames(0, 0);
			flash.posX = this.masterSprite.posX;
			flash.posY = this.masterSprite.posY - this.masterSprite.height / 2;
			this.effectAnims.addElement(flash);
		}
		// Waits until the flash has left the effect list; updateEffects() removes it when it
		// finishes. Only the last flash created is checked.
		if (flash != null
				&& (this.actionAnims.contains(flash) || this.effectAnims
						.contains(flash))) {
			while (true) {
				long t = System.currentTimeMillis();
				this.updateSprites();
				this.refresh();
				if (this.actionAnims.contains(flash)
						|| this.effectAnims.contains(flash)) {
					DrawUtil.sleep(Math.max(5L, 33 - (System.currentTimeMillis() - t)));
				} else {
					break;
				}
			}
		}
		// Each leader plays one entrance action and then queues its idle loop. A null master in
		// the array is skipped by spritesDone().
		this.heroSprite.enqueue(2, 0);
		this.heroSprite.enqueue(0, -1);
		if (this.masterSprite != null) {
			this.masterSprite.enqueue(1, 0);
			this.masterSprite.enqueue(0, -1);
		}
		this.waitForSprites(new SpriteAnimation[] { this.heroSprite,
				this.masterSprite });
		// Party members always get an entrance effect. Enemies are included only in a master
		// fight, because wild enemies were already summoned.
		Monster[] team = new Monster[this.allies.length
				+ (this.masterSprite == null ? 0 : this.enemies.length)];
		System.arraycopy(this.allies, 0, team, 0, this.allies.length);
		if (this.masterSprite != null) {
			System.arraycopy(this.enemies, 0, team, this.allies.length,
					this.enemies.length);
		}
		for (int i = 0; i < team.length; i++) {
			Monster m = team[i];
			if (m != null) {
				// Dead members use the death library and living ones the entrance library, each
				// starting at action 0.
				if (m.isDead()) {
					m.animationSet = this.deathAnim;
				} else {
					m.animationSet = enemySet;
				}
				m.setActionFrames(0, 0);
			}
		}
		this.waitForSprites(team);
		// After the effect, each member reloads its own animations, registers them so hide() can
		// clear them, and loops its idle action.
		for (int i = 0; i < team.length; i++) {
			Monster m = team[i];
			if (m != null) {
				m.loadResource();
				GameResources.addExtraLibrary(m.animationSet);
				m.playAction(0, true);
			}
		}
		this.refresh();
		DrawUtil.sleep(200L);
		this.setTitle(null);
	}

	/** Places the hero sprite and the player's party on the right side. */
	private void placePlayers() {
		// Fallback hero sprite built from the player's resource name when none was passed in.
		if (this.heroSprite == null) {
			this.heroSprite = new SpriteAnimation(
					GameWorld.instance.player.resourceName + "s");
		}
		this.heroSprite.loadResource();
		this.heroSprite.setActionFrames(0, -1);
		this.heroSprite.posX = allyX + GameScreen.screenWidth / 10;
		this.heroSprite.posY = rowTop + rowGap;
		if (this.allies == null) {
			this.allies = GameWorld.instance.getActiveBeasts();
		}
		// allyPos has three entries, so the party must have at most three members here. Facing 1
		// marks the player side for pointer and icon placement, and any status from a previous
		// fight is cleared.
		for (int i = 0; i < this.allies.length; i++) {
			Monster m = this.allies[i];
			m.posX = allyPos[i][0];
			m.posY = allyPos[i][1];
			m.mirrored = false;
			m.setFacing(1);
			m.statusTurns = 0;
			m.status = 0;
		}
	}

	/** Places the enemy party on the left side of the field. */
	private void placeEnemies() {
		if (this.masterSprite != null) {
			this.masterSprite.posX = enemyX - GameScreen.screenWidth / 10;
			this.masterSprite.posY = rowTop + rowGap;
		}
		for (int i = 0; i < this.enemies.length; i++) {
			Monster m = this.enemies[i];
			// Enemies are mirrored and face 0. paintSprites() and chooseTargets() use facing 0 to
			// flip the death pose and put pointers on the right edge.
			m.mirrored = true;
			m.posX = enemyPos[i][0];
			m.posY = enemyPos[i][1];
			m.setFacing(0);
		}
	}

	/** Releases battle assets and restores the hero, party and map state. */
	public final void hide() {
		GameScreen.loadTips();
		GameScreen.drawProgress(10);
		// Drops the animation libraries that the intro and entrance code registered.
		GameResources.clearExtraLibraries();
		this.bgImage = null;
		this.enemies = null;
		this.deathAnim = null;
		this.hitAnim = null;
		GameScreen.drawProgress(30);
		Header hero = GameWorld.instance.player;
		// Reloads the hero's map sprite and reapplies the pose saved in show().
		hero.loadResource();
		hero.posX = this.savedPos[0];
		hero.posY = this.savedPos[1];
		hero.applyAction(this.savedAction, this.savedFrame, -1, this.savedFlip,
				true);
		hero.setFacing(this.savedDir);
		// Followers are stacked on the hero's restored tile.
		if (GameWorld.instance.followers != null) {
			for (int h = 0; h < GameWorld.instance.followers.length; h++) {
				GameWorld.instance.followers[h].posX = hero.posX;
				GameWorld.instance.followers[h].posY = hero.posY;
			}
		}
		// Flags 502 and 503 refill the hp / mp of the weakest party member
		if (GameWorld.instance.player.hasItemWithId(502)) {
			// Picks the lowest current hp; ties keep the earliest member. For hp 30, 12, 12 the
			// second member is refilled.
			Monster w = this.allies[0];
			for (int i = 1; i < this.allies.length; i++) {
				if (this.allies[i].hp < w.hp) {
					w = this.allies[i];
				}
			}
			w.hp = w.maxHp;
		}
		if (GameWorld.instance.player.hasItemWithId(503)) {
			Monster w = this.allies[0];
			for (int i = 1; i < this.allies.length; i++) {
				if (this.allies[i].mp < w.mp) {
					w = this.allies[i];
				}
			}
			w.mp = w.maxMp;
		}
		// Each ally's battle animations are released before the reference to the array is dropped.
		for (int i = 0; i < this.allies.length; i++) {
			Monster m = this.allies[i];
			m.release();
		}
		GameScreen.drawProgress(50);
		this.allies = null;
		GameScreen.drawProgress(60);
		GameResources.playMusic(this.previousSong, -1, GameResources.volumeIndex);
		GameScreen.drawProgress(70);
		TileMap map = GameWorld.instance.map;
		// Restores the map state saved in show(), then reloads its images and resets it.
		map.loadState(GameWorld.instance.getMapState(map.levelId));
		GameScreen.drawProgress(80);
		map.loadImages();
		GameScreen.drawProgress(90);
		map.reset();
		GameScreen.drawProgress(100);
		GameScreen.clearTip();
		super.hide();
	}

	/** Renders the whole battle frame: background, top bar, panel and actors. */
	public final void paintContent(Graphics g, int vx, int vy) {
		// While drawingEffect is set, the screen is cleared instead of drawing the backdrop, title
		// bar and panel, so only the sprites and effects show.
		if (this.drawingEffect)
			GameScreen.clearScreen(g);
		if (!this.drawingEffect) {
			this.drawBackground(g);
			this.drawTitleBar(g);
			this.drawStatusPanel(g);
		}
		// Clips sprites to the field between the 58-pixel title bar and the 81-pixel panel. On a
		// 320-pixel-high screen that is y 58 to 239, 181 rows.
		int[] clipState = DrawUtil.saveClip(g);
		g.clipRect(0, 58, GameScreen.screenWidth, GameScreen.screenHeight
				- 58 - 81);
		this.paintSprites(g);
		DrawUtil.restoreClip(g, clipState);
		// state becomes 1 only after a victory, so the overlay covers the whole screen from then
		// on.
		if (this.state == 1) {
			DrawUtil.drawRepeated(g, this.overlayImage, 0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
		}
	}

	/** Draws the battle backdrop, shifted by the active screen-shake offset. */
	void drawBackground(Graphics g) {
		if (this.bgImage != null) {
			// The source region is capped at both the image size and the field size. The image is
			// drawn at y 58, offset by the current shake.
			DrawUtil.drawRegion(g, this.bgImage, 0, 0,
					Math.min(this.bgImage.getWidth(), GameScreen.screenWidth),
					Math.min(this.bgImage.getHeight(), GameScreen.screenHeight
							- 58 - 81), 0, this.shakeX, this.shakeY + 58, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draws every combatant, damage popups and active effects in layer order. */
	private void paintSprites(Graphics g) {
		for (int i = 0; i < this.allSprites.length; i++) {
			SpriteAnimation actor = this.allSprites[i];
			if (actor != null) {
				// Kind 3 actors are treated as Monsters. Dead ones share a single death pose,
				// mirrored when they face 0.
				if (actor.kind == 3 && ((Monster) actor).isDead()) {
					this.deadPose.draw(g, actor.posX, actor.posY,
							actor.getFacing() == 0);
				} else {
					actor.draw(g, actor.posX, actor.posY);
				}
				if (actor.kind == 3) {
					this.drawStatusIcon(g, (Monster) actor);
				}
			}
		}
		// Damage popups are drawn over the fighters, and effects last of all.
		for (int i = 0; i < this.actionAnims.size(); i++) {
			Actor sub = (Actor) this.actionAnims.elementAt(i);
			sub.draw(g, sub.posX, sub.posY);
		}
		for (int i = 0; i < this.effectAnims.size(); i++) {
			Actor fx = (Actor) this.effectAnims.elementAt(i);
			fx.draw(g, fx.posX, fx.posY);
		}
	}

	/** Stamps the status-effect icon above a living monster with a status. */
	private void drawStatusIcon(Graphics g, Monster m) {
		// Status values are single bit flags. A combined or unmapped value falls to the default
		// case and shows no icon.
		if (m == null || m.status == 0 || m.isDead()) {
			return;
		}
		int icon;
		switch (m.status) {
		case 1:
			icon = 0;
			break;
		case 2:
			icon = 1;
			break;
		case 4:
			icon = 2;
			break;
		case 8:
			icon = 3;
			break;
		case 16:
			icon = 4;
			break;
		case 32:
			icon = 5;
			break;
		case 128:
			icon = 6;
			break;
		case 256:
			icon = 7;
			break;
		case 512:
			icon = 8;
			break;
		default:
			return;
		}
		if (this.statusIcons[icon] != null) {
			// Facing-1 (player side) monsters get the icon at their left edge above the head; the
			// others get it at their right edge.
			if (m.getFacing() == 1) {
				g.drawImage(this.statusIcons[icon], m.posX - m.width / 2, m.posY - m.height,
						Graphics.BOTTOM | Graphics.LEFT);
			} else {
				g.drawImage(this.statusIcons[icon], m.posX + m.width / 2, m.posY - m.height,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	/** Paints the three-column panel with each party member's hp and mp. */
	private void drawStatusPanel(Graphics g) {
		int startY = GameScreen.screenHeight - 81;
		// Advanced once per panel paint, so the blink rate follows the paint rate.
		this.cursorPhase = (this.cursorPhase + 1) % 10;
		DrawUtil.drawRepeated(g, this.panelBgImage, 0, startY, GameScreen.screenWidth, 81);
		BasePanel.drawFrame(g, frameColors, 0, startY, GameScreen.screenWidth, 81);
		int colX = 4;
		// Always three columns. Empty ones are skipped, but the highlight check still runs.
		for (int col = 0; col < 3; col++, colX += slotWidth) {
			if (col < this.allies.length) {
				int y = startY + 4;
				// Text centre, about the middle of a column. With a 240-pixel screen, column 0
				// starts at 4, so x = 4 + 40 = 44.
				int x = colX + GameScreen.screenWidth / 6;
				Monster mon = this.allies[col];
				DrawUtil.drawText(g, 0, 16777215, mon.name, x, y,
						Graphics.TOP | Graphics.HCENTER);
				y += DrawUtil.fontHeight + 2 + panelRowGap;
				// Bars use three quarters of the column, centred: 77 * 3 / 4 = 57 wide, starting
				// 10 pixels in.
				int hpW = slotWidth * 3 / 4;
				int hpX = colX + (slotWidth - hpW) / 2;
				DrawUtil.drawBar(g, hpX, y, hpW, 0, hpBarPal, mon.getHpPercent());
				y += hpBarPal.length + 2;
				// Slash centred on x, current value right-aligned to its left and maximum
				// left-aligned to its right, reading like 12/40.
				DrawUtil.drawSlash(g, GameResources.fontImage, x, y,
						Graphics.TOP | Graphics.HCENTER);
				DrawUtil.drawNumber(g, GameResources.fontImage, mon.getHp(), x
						- GameResources.digitWidth / 2, y, Graphics.TOP
						| Graphics.RIGHT);
				DrawUtil.drawNumber(g, GameResources.fontImage, mon.maxHp, x
						+ GameResources.digitWidth / 2, y, Graphics.TOP
						| Graphics.LEFT);
				y += GameResources.fontImage.getHeight() + panelRowGap + 1;
				// The mp bar reuses the hp bar's x and width.
				DrawUtil.drawBar(g, hpX, y, hpW, 0, mpBarPal, mon.getMpPercent());
				y += hpBarPal.length + 2;
				DrawUtil.drawSlash(g, GameResources.fontImage, x, y,
						Graphics.TOP | Graphics.HCENTER);
				DrawUtil.drawNumber(g, GameResources.fontImage, mon.getMp(), x
						- GameResources.digitWidth / 2, y, Graphics.TOP
						| Graphics.RIGHT);
				DrawUtil.drawNumber(g, GameResources.fontImage, mon.maxMp, x
						+ GameResources.digitWidth / 2, y, Graphics.TOP
						| Graphics.LEFT);
				y += GameResources.fontImage.getHeight();
			}
			if (col == this.commandedAlly) {
				// Blinking frame around the party member being commanded
				g.setColor(this.cursorPhase < 5 ? 16755968 : 16776871);
				g.drawRect(colX + slotWidth / 16, startY + 4,
						slotWidth * 15 / 16, 73);
				g.drawRect(colX + slotWidth / 16 - 1, startY + 4 - 1,
						slotWidth * 15 / 16 + 2, 75);
			}
		}
	}

	/** Draws the top banner strip with the battle title. */
	private void drawTitleBar(Graphics g) {
		g.setColor(2954256);
		g.fillRect(0, 0, GameScreen.screenWidth, 58);
		BasePanel.drawFrame(g, frameColors, 0, 0, GameScreen.screenWidth, 58);
		// Draws into GameScreen.gfx rather than the g parameter, centred vertically on the
		// 58-pixel bar (y = 29 - fontHeight / 2).
		DrawUtil.drawText(GameScreen.gfx, 0, 16776960, this.statusText,
				GameScreen.halfWidth, 29 - DrawUtil.fontHeight / 2,
				Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * One battle turn: win/lose/flee checks, then the player's commands and
	 * the queued actions.
	 */
	public final boolean tick() {
		// Victory is tested before defeat, so a turn that wipes out both sides counts as a win.
		this.actionCount = 0;
		boolean leave;

		if (allDead(this.enemies)) {
			this.setTitle("\u6218\u6597\u80dc\u5229!");
			SpriteAnimation[] seq;
			if (this.masterSprite != null) {
				seq = new SpriteAnimation[2];
				seq[0] = this.masterSprite;
				seq[1] = this.heroSprite;
				this.masterSprite.setActionFrames(2, 0);
			} else {
				seq = new SpriteAnimation[1];
				seq[0] = this.heroSprite;
			}
			// Plays the victory pose of the hero and, if present, the master, and waits until both
			// finish.
			this.heroSprite.setActionFrames(5, 0);
			this.waitForSprites(seq);
			this.state = 1;
			// Experience shrinks when the enemy is far below the fighter's level
			int[] gain = new int[this.allies.length];
			for (int i = 0; i < gain.length; i++) {
				Monster ally = this.allies[i];
				int exp;
				// Dead allies and those at the level-30 cap gain nothing.
				if (ally != null && !ally.isDead() && ally.getLevel() != 30) {
					int total = 0;
					for (int j = 0; j < this.enemies.length; j++) {
						Monster foe = this.enemies[j];
						// A foe 10 or more levels below the ally gives nothing. Each level beyond
						// a 5-level gap takes off a fifth. With the ally at 20, a foe at 12 worth
						// 100 gives 100 - 3 * 100 / 5 = 40, and a foe at 10 gives 0. Captured
						// (null) foes give nothing.
						if (foe != null && foe.getLevel() + 10 > ally.getLevel()) {
							int expBase = foe.getExpValue();
							if (ally.getLevel() - 5 > foe.getLevel()) {
								expBase -= (ally.getLevel() - 5 - foe.getLevel()) * expBase
										/ 5;
							}
							total += expBase;
						}
					}
					// The total is split over the whole party, dead members included, and doubled
					// when unlock3 is set.
					int share = total / this.allies.length;
					if (UnlockScreen.unlock3)
						share <<= 1;
					exp = Math.max(0, share);
				} else {
					exp = 0;
				}
				gain[i] = exp;
			}
			this.reward(gain);
			leave = true;
		} else if (allDead(this.allies)) {
			leave = this.defeat();
		} else if (this.fleeRequested) {
			this.fleeRequested = false;
			int enemyLevel = Monster.averageLevel(this.enemies);
			// Integer division means the level gap changes the chance only in steps of 20 levels.
			// An ally average 20 levels above the enemies gives 50 - 100 / 100 = 49.
			int fleeChance = 50 - (Monster.averageLevel(this.allies) - enemyLevel) * 5 / 100;
			if (DrawUtil.random(100) <= fleeChance) {
				this.state = 3;
				new MessageBox("\u9003\u8dd1\u6210\u529f", 2000L).run();
				leave = true;
			} else {
				new MessageBox("\u9003\u8dd1\u5931\u8d25", 2000L).run();
				// A failed escape does not end the tick, so playRound() runs and the enemies act
				// again.
				leave = false;
			}
		} else {
			leave = false;
		}
		if (leave) {
			return true;
		}
		this.playRound();
		return false;
	}

	/** Lets the player give commands, then queues the enemies' actions. */
	private void playRound() {
		// Clears the highlight; handleCommand() sets it while commands are entered inside the menu
		// view.
		this.commandedAlly = -1;
		BattleMenuView cmdPanel = new BattleMenuView(this);
		cmdPanel.run();
		for (int i = 0; i < this.enemies.length; i++) {
			if (this.enemies[i] != null && !this.enemies[i].isDead()) {
				Monster m = this.enemies[i];
				this.setTitle(m.name + "(" + StatusEffect.typeName(m.species.attribute) + ")");
				Skill skill = m.chooseSkill();
				Monster[] targets;
				if (skill.targetSide == 1 && DrawUtil.random(100) < 70
						&& skill.targetType == 1) { // Hit the lowest level one
					targets = new Monster[] { weakest(this.allies) };
				} else {
					targets = pickRandomSome(skill.targetSide == 1 ? this.allies
							: this.enemies,
							skill.targetType == 1 ? 1 : this.allies.length);
				}
				// queueAction() places the task by agility. Pending popups are drained before the
				// next enemy chooses.
				this.queueAction(new ActionTask(this, m, skill, targets));
				this.flushEffects();
				this.setTitle(null);
			}
		}
		this.processPendingAttacks();
	}

	/**
	 * Counts down one frame per call and flips the offset each time. Starting from shakeX 5 with 5
	 * frames, the backdrop alternates -5 and 5 for four frames and then snaps back to 0.
	 */
	private void shakeTick() {
		if (this.shakeFrames <= 0)
			return;
		this.shakeFrames--;
		if (this.shakeFrames <= 0) {
			this.shakeX = 0;
			this.shakeY = 0;
			return;
		}
		this.shakeX = -this.shakeX;
		this.shakeY = -this.shakeY;
	}

	/** Runs the queued actions in order, applying status effects first. */
	private void processPendingAttacks() {
		this.commandedAlly = -1;
		// Runs in queue order, i.e. fastest first as arranged by queueAction().
		for (int i = 0; i < this.actionQueue.length; i++) {
			ActionTask task = this.actionQueue[i];
			if (task != null) {
				boolean consumed;
				Monster m = task.actor;
				// A status ticks only while its turns remain, and it ticks before the fighter
				// acts, using one turn per queued action.
				if (m != null && !m.isDead() && m.status != 0 && m.statusTurns > 0) {
					m.statusTurns--;
					boolean skip = false;
					int delta = 0;
					switch (m.status) {
					case 2:
						// Status 2 costs a tenth of max hp each turn, e.g. -25 for 250 max hp.
						// Status 16 drains a tenth of max mp in the same way.
						delta = -m.maxHp / 10;
						m.changeHp(delta);
						break;
					case 8:
						skip = true;
						break;
					case 16:
						delta = -m.maxMp / 10;
						m.addMp(delta);
						break;
					case 32: {
						// Strikes a random fighter of either side
						Monster target = pickRandomAlive(DrawUtil.random(100) > 50 ? this.allies
								: this.enemies);
						if (m != null && target != null) {
							this.performAttack(m, target, GameResources.findSkill(2001), true);
						}
						// A confused fighter's strike with skill 2001 replaces its own queued
						// action.
						skip = true;
						break;
					}
					default:
						break;
					}
					if (delta != 0) {
						FloatingLabel hitText = makeImagePopup(delta,
								GameResources.numberImage, m.posX, m.posY);
						this.actionAnims.addElement(hitText);
						this.flushEffects();
					}
					// Plays the death animation when the status damage was fatal.
					if (m.isDead()) {
						this.playAnimation(this.deathAnim.getAnimation(0, m.getFacing() == 0),
								0, m.posX, m.posY);
					}
					if (m.statusTurns <= 0) {
						m.status = 0;
					}
					consumed = skip;
				} else {
					consumed = false;
				}
				if (!consumed) {
					task.execute();
				}
				// Each slot is cleared after running, so the next round starts from empty slots.
				this.actionQueue[i] = null;
				// Stops as soon as one side is wiped out, so tick() can report the result.
				if (allDead(this.enemies) || allDead(this.allies))
					return;
			}
		}
	}

	/**
	 * Runs queued damage-number / effect animations until nothing is pending.
	 */
	private void flushEffects() {
		// Returns at once when nothing is pending. Otherwise it keeps updating and repainting
		// until updateSprites() has removed every expired label and finished effect, so the final
		// frame is still drawn.
		if (this.actionAnims.isEmpty() && this.effectAnims.isEmpty())
			return;
		int flushInterval = 33;
		do {
			long t = System.currentTimeMillis();
			this.updateSprites();
			this.refresh();
			if (this.actionAnims.isEmpty() && this.effectAnims.isEmpty())
				return;
			DrawUtil.sleep(Math.max(5L, flushInterval
					- (System.currentTimeMillis() - t)));
		} while (true);
	}

	/**
	 * Returns the index of the first living ally after idx, or -1. Passing -1 starts the search at
	 * 0. With allies [dead, alive, alive], findNextAlive(-1) gives 1 and findNextAlive(2) gives
	 * -1.
	 */
	private int findNextAlive(int idx) {
		if (++idx < 0) {
			idx = 0;
		}
		while (idx < this.allies.length) {
			if (!this.allies[idx].isDead()) {
				return idx;
			}
			idx++;
		}
		return -1;
	}

	/**
	 * Negative result codes become a red text popup through captureResultText; the direction
	 * argument is not used.
	 */
	private static FloatingLabel makeItemPopup(int code, int x, int y, int direction) {
		return makeTextPopup(StatusEffect.captureResultText(code), x, y);
	}

	private static StatusEffect pickItem(int itemType) {
		// Shows the bag of the given item type in a dialog over the middle three quarters of the
		// screen. handleCommand() treats a null result as a cancel.
		ItemListScreen bag = new ItemListScreen(itemType);
		DialogPanel m = new DialogPanel(bag, GameScreen.screenWidth / 8,
				GameScreen.screenHeight / 8, GameScreen.screenWidth * 3 / 4,
				GameScreen.screenHeight * 3 / 4);
		m.run();
		return bag.getSelected();
	}

	/**
	 * Lets the player pick targets. Keys 2 and 8 move the selection, 5
	 * confirms and the right soft key cancels.
	 */
	Monster[] chooseTargets(Monster[] group, boolean considerDead,
			int size, StatusEffect item) {
		if (group == null)
			return null;
		// nextTarget() returns -1 only for a null group. When no member qualifies, selectWindow()
		// yields null, so confirming then returns null.
		int current = nextTarget(group, -1, considerDead);
		if (current == -1)
			return null;
		Monster[] selection = selectWindow(group, current, size, considerDead);
		while (true) {
			long s = System.currentTimeMillis();
			switch (GameScreen.consumeKey()) {
			case -7: // SoftRight
				return null;
			case Canvas.KEY_NUM2: {
				int found;
				if (group != null) {
					// Key 2 walks backward with wraparound until it finds a valid member, and
					// stays put if there is none. For 3 members and current 0, it tries 2, then 1,
					// then 0.
					int candidate = (current - 1 + group.length) % group.length;
					found = current;
					for (int i = 0; i < group.length; i++) {
						Monster actor = group[candidate];
						if (actor != null && (considerDead || !actor.isDead())) {
							found = candidate;
							break;
						}
						candidate = (candidate - 1 + group.length) % group.length;
					}
				} else {
					found = -1;
				}
				current = found;
				selection = selectWindow(group, current, size, considerDead);
				break;
			}
			case Canvas.KEY_NUM5:
				return selection;
			case Canvas.KEY_NUM8:
				current = nextTarget(group, current, considerDead);
				// The selection is a window of size members starting at current, so multi-target
				// picks cover consecutive members with wraparound.
				selection = selectWindow(group, current, size, considerDead);
				break;
			default:
				break;
			}
			this.updateSprites();
			this.paint(GameScreen.gfx);
			if (selection != null) {
				for (int i = 0; i < selection.length; i++) {
					Monster a = selection[i];
					if (a == null)
						continue;
					Graphics g = GameScreen.gfx;
					if (this.pointerImage != null && a != null) {
						// For an attack skill (type 3), a target with a type relation to it shows
						// the weakness icon in place of the pointer during half of each blink
						// cycle. blinkPhase advances once per selected target per frame, so
						// several selections blink faster.
						boolean strong = item != null
								&& item.type == 3
								&& (StatusEffect.isStrongAgainst(
										((Skill) item).attribute, a.species.attribute) || StatusEffect
										.isWeakAgainst(((Skill) item).attribute,
												a.species.attribute));
						this.blinkPhase = (this.blinkPhase + 1) % 20;
						int y = a.posY - a.height / 2;
						switch (a.getFacing()) {
						// Facing 0 puts the pointer at the target's right edge. Facing 1 uses a
						// mirrored pointer at the left edge.
						case 0: {
							int x = a.posX + a.width / 2;
							if (strong && this.blinkPhase < 10) {
								this.drawHitIcon(g, item, a, x, y, Graphics.VCENTER | Graphics.LEFT);
								break;
							}
							g.drawImage(this.pointerImage, x, y, Graphics.VCENTER | Graphics.LEFT);
							break;
						}
						case 1: {
							int x = a.posX - a.width / 2;
							if (strong && this.blinkPhase < 10) {
								this.drawHitIcon(g, item, a, x, y, Graphics.VCENTER | Graphics.RIGHT);
								break;
							}
							DrawUtil.drawTransformed(g, this.pointerImage, 2, x, y, Graphics.VCENTER | Graphics.RIGHT);
							break;
						}
						default:
							break;
						}
						// A 40-pixel hp bar drawn at the target's feet, filled in proportion to
						// hp. At 50%, 40 * 50 / 100 - 2 = 18 pixels are filled.
						if (a.kind == 3) { // Hp bar of the target
							int x0 = a.posX - 20;
							int y0 = a.posY - 7;
							g.setColor(13245467);
							g.fillRect(x0 + 1, y0 + 1, 40 * a.getHpPercent() / 100 - 2, 5);
							g.setColor(0);
							g.drawRect(x0, y0, 39, 6);
						}
					}
				}
				// With exactly one target, the title shows its name and attribute.
				if (selection.length == 1 && selection[0] != null) {
					this.setTitle(selection[0].name
							+ "[ "
							+ StatusEffect.typeName(selection[0].species.attribute)
							+ " ]");
				}
			}
			GameScreen.instance.flushGraphics();
			DrawUtil.sleep(Math.max(5L, 33 - (System.currentTimeMillis() - s)));
		}
	}

	/** Collects up to {@code width} fighters starting at {@code start}. */
	private static Monster[] selectWindow(Monster[] group, int start,
			int width, boolean includeDead) {
		// Walks the group circularly from start and keeps up to width members that are alive, or
		// any member when includeDead is set. For [A, dead B, C], start 2 and width 2, the result
		// is C, A.
		if (group == null || width <= 0)
			return null;
		Vector v = new Vector();
		int count = 0;
		int idx = start;
		for (int i = 0; i < group.length; i++) {
			Monster a = group[idx];
			if (!a.isDead() || includeDead) {
				v.addElement(a);
				if (++count == width)
					break;
			}
			idx = (idx + 1) % group.length;
		}
		if (v.size() == 0) {
			return null;
		}
		Monster[] result = new Monster[v.size()];
		v.copyInto(result);
		return result;
	}

	/** Draws the strong or weak half of the weakness icon for a skill. */
	private void drawHitIcon(Graphics g, StatusEffect skill, Monster target, int x, int y,
			int anchor) {
		// The weakness image holds two halves side by side: the left half is drawn when the skill
		// is strong against the target and the right half when it is weak. Strong is checked
		// first.
		if (this.weaknessImage == null || skill == null
				|| skill.type != 3 || target == null) {
			return;
		}
		if (StatusEffect.isStrongAgainst(((Skill) skill).attribute, target.species.attribute)) {
			DrawUtil.drawRegion(g, this.weaknessImage, 0, 0,
					this.weaknessImage.getWidth() / 2, this.weaknessImage.getHeight(), 0, x,
					y, anchor);
			return;
		}
		if (StatusEffect.isWeakAgainst(((Skill) skill).attribute, target.species.attribute)) {
			DrawUtil.drawRegion(g, this.weaknessImage, this.weaknessImage.getWidth() / 2, 0,
					this.weaknessImage.getWidth() / 2, this.weaknessImage.getHeight(), 0, x, y, anchor);
		}
	}

	private static Monster pickRandomAlive(Monster[] group) {
		Vector v = aliveList(group);
		if (v == null || v.size() == 0)
			return null;
		return (Monster) v.elementAt(DrawUtil.random(v.size()));
	}

	/**
	 * Lowest-level living member, the first one on ties, or null when all are dead.
	 */
	private static Monster weakest(Monster[] group) {
		if (group == null)
			return null;
		Monster lowest = null;
		for (int i = 0; i < group.length; i++) {
			if (group[i] == null || group[i].isDead())
				continue;
			if (lowest == null)
				lowest = group[i];
			if (group[i].getLevel() < lowest.getLevel()) {
				lowest = group[i];
			}
		}
		return lowest;
	}

	/**
	 * When width covers all living members, returns every one of them in aliveList order.
	 * Otherwise it draws width distinct members at random by removing each pick from the list.
	 * Returns null when no one is alive.
	 */
	private static Monster[] pickRandomSome(Monster[] group, int width) {
		Vector v = aliveList(group);
		if (v == null || v.size() == 0)
			return null;
		if (width >= (v.size())) {
			Monster[] picked = new Monster[v.size()];
			for (int i = 0; i < picked.length; i++) {
				picked[i] = (Monster) v.elementAt(i);
			}
			return picked;
		}
		Monster[] picked = new Monster[width];
		for (int i = 0; i < picked.length; i++) {
			int index = DrawUtil.random(v.size());
			picked[i] = (Monster) v.elementAt(index);
			v.removeElementAt(index);
		}
		return picked;
	}

	/**
	 * Collects living members in reverse index order. Returns null for a null or empty group and
	 * an empty Vector when every member is dead.
	 */
	private static Vector aliveList(Monster[] group) {
		if (group == null || group.length == 0)
			return null;
		Vector v = new Vector();
		for (int i = group.length - 1; i >= 0; i--) {
			if (group[i] != null && !group[i].isDead()) {
				v.addElement(group[i]);
			}
		}
		return v;
	}

	/**
	 * Searches from index + 1 with wraparound for a member that is alive, or any non-null member
	 * when includeDead is set. If a full lap finds none, it ends on the starting index rather than
	 * returning -1.
	 */
	private static int nextTarget(Monster[] group, int index, boolean includeDead) {
		if (group == null)
			return -1;
		// Find the next one, skipping the dead unless they are allowed
		index++;
		index = index % (group.length);
		for (int i = 0; i < group.length; i++) {
			Monster a = group[index];
			if (a != null && (includeDead || !a.isDead())) {
				return index;
			}
			index++;
			index = index % (group.length);
		}
		return index;
	}

	/**
	 * A null group, and null (captured) entries, count as dead, so capturing the last enemy counts
	 * as a victory.
	 */
	private static boolean allDead(Monster[] group) {
		if (group == null)
			return true;
		for (int i = 0; i < group.length; i++) {
			if (group[i] != null && !group[i].isDead())
				return false;
		}
		return true;
	}

	/**
	 * Handles a party wipe: an optional revive that halves the enemies' hp,
	 * or the end of the battle with every party member at 1 hp.
	 */
	private boolean defeat() {
		this.state = 2;
		this.setTitle("\u6218\u6597\u5931\u8d25!");
		this.heroSprite.setActionFrames(6, 0);
		this.playSprite(this.heroSprite);
		boolean revived;
		// On a successful unlock, each living enemy's hp is halved (75 becomes 37). Every ally
		// gains two levels and is restored to full. Returning false lets the same tick go on to a
		// new round.
		if (revived = UnlockScreen.tryUnlock(0)) {
			for (int i = 0; i < this.enemies.length; i++) {
				if (this.enemies[i] != null && !this.enemies[i].isDead()) {
					this.enemies[i].hp = this.enemies[i].hp / 2;
				}
			}
			for (int i = 0; i < this.allies.length; i++) {
				for (int j = 0; j < 2; j++) {
					this.allies[i].levelUp();
				}
				this.allies[i].restoreToFull();
			}
			return false;
		}
		// Without a revive, every ally gets 1 hp back through changeHp and the battle ends.
		for (int i = 0; i < this.allies.length; i++) {
			this.allies[i].changeHp(1);
		}
		return true;
	}

	/** Animated reward screen: counts up money and experience until key 5. */
	private void reward(int[] xps) {
		int[] shown = new int[xps.length];
		int[] nameWidths = new int[this.allies.length];
		for (int i = 0; i < nameWidths.length; i++) {
			nameWidths[i] = DrawUtil.font.stringWidth(this.allies[i].name);
		}
		int heroNameWidth = DrawUtil.font.stringWidth(GameWorld.instance.player.name);
		int heroExpShown = 0;
		int money = Math.max(0, this.rewardMoney);
		Graphics g = GameScreen.gfx;
		int moneyLeft = money;
		// Money is counted in tenths, at least 1 per frame. For 95 the step is 9: ten frames of 9
		// and then a final 5, because Math.min stops the last step from overshooting.
		int moneyStep = Math.max(1, money / 10);
		int iconHeight = Math.max(GameResources.fontImage.getHeight(),
				GameResources.levelIcon.getHeight());
		int rowHeight = Math.max(DrawUtil.fontHeight, Monster.expColors.length
				+ iconHeight);
		int barWidth = GameScreen.screenWidth / 4;
		// Six rows (money, experience label, hero, three allies) share the height with seven equal
		// gaps.
		int rowSpacing = (GameScreen.screenHeight - rowHeight * 6) / 7;
		// Clears stale key presses so a key held from the battle cannot skip the screen.
		GameScreen.clearKeys();
		while (true) {
			long s = System.currentTimeMillis();
			int key = GameScreen.consumeKey();
			if (moneyLeft > 0) {
				GameWorld.instance.points += Math.min(moneyStep, moneyLeft);
				moneyLeft -= moneyStep;
			}
			for (int i = 0; i < shown.length; i++) {
				int before = shown[i];
				// Each frame moves the shown value toward the target, and only that frame's
				// increment is added to the ally's exp, so exp is awarded gradually. The hero
				// always receives 10.
				shown[i] = DrawUtil.approach(shown[i], xps[i]);
				this.allies[i].exp += shown[i] - before;
			}
			int heroBefore = heroExpShown;
			heroExpShown = DrawUtil.approach(heroExpShown, 10);
			GameWorld.instance.player.totalExp += heroExpShown - heroBefore;
			boolean complete = moneyLeft <= 0 && heroExpShown == 10;
			for (int i = 0; i < shown.length; i++) {
				if (xps[i] != shown[i]) {
					complete = false;
					break;
				}
			}

			// Level-up checks repeat every frame once counting ends. Each ally levels up at most
			// once per frame while its exp still meets the requirement.
			if (complete) {
				for (int i = 0; i < this.allies.length; i++) {
					Monster ally = this.allies[i];
					if (ally != null && ally.getLevel() < 30 && ally.exp >= ally.expNeeded) {
						String monsterName = ally.name;
						// levelUp() returns the stat gains at indices 0..7 (shown by showLevelUp),
						// a learned skill id at 8 and an evolution id at 9.
						int[] gains = ally.levelUp();
						this.showLevelUp(ally, gains);
						StatusEffect learned = GameResources.findSkill(gains[8]);
						if (learned != null) {
							new MessageBox(ally.name + "\u4e60\u5f97\u4e86#0000ff"
									+ learned.name + "#!").run();
						}
						showEvolution(monsterName, ally, gains[9]);
					}
				}

				Header hero;
				if (GameWorld.instance.player.level < 30
						&& GameWorld.instance.player.totalExp >= GameWorld.instance.player.expNeeded
						&& (hero = GameWorld.instance.player).level < 30) {
					// A hero level-up resets the experience to 0 and raises the requirement by a
					// fifth, e.g. 100 becomes 120.
					hero.totalExp = 0;
					hero.level++;
					hero.expNeeded = hero.expNeeded * 12 / 10;
				}
				// Key 5 is honoured only once counting has finished. It grants each drop one at a
				// time and then offers each captured monster to the party.
				if (key == Canvas.KEY_NUM5) {
					StatusEffect[] drops = this.getDrops();
					if (drops != null) {
						for (int i = 0; i < drops.length; i++) {
							StatusEffect item;
							if ((item = drops[i]) != null) {
								GameWorld.instance.addItemStack(item, 1);
								new MessageBox("\u5f97\u5230:" + item.name).run();
							}
						}
					}
					if (this.capturedMonsters != null) {
						for (int i = 0; i < this.capturedMonsters.size(); i++) {
							this.captureOne((Monster) this.capturedMonsters
									.elementAt(i));
						}
					}
					return;
				}
			}

			DrawUtil.drawRepeated(g, this.overlayImage, 0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			int rowY = rowSpacing;
			DrawUtil.drawText(g, 0, 16777215, "\u91d1\u94b1:"
					+ GameWorld.instance.points, GameScreen.screenWidth / 3, rowY, Graphics.TOP | Graphics.HCENTER);
			DrawUtil.drawText(g, 0, 16776960, "+" + money,
					(GameScreen.screenWidth << 1) / 3, rowY, Graphics.TOP | Graphics.HCENTER);
			rowY += rowHeight + rowSpacing;
			DrawUtil.drawText(g, 0, 16777215, "\u7ecf\u9a8c\u503c:",
					GameScreen.screenWidth / 3, rowY, Graphics.TOP | Graphics.HCENTER);
			rowY += rowHeight + rowSpacing;
			DrawUtil.drawText(g, 0, 16711680, GameWorld.instance.player.name,
					GameScreen.screenWidth / 3, rowY + rowHeight / 2 - DrawUtil.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
			DrawUtil.drawNumber(g, GameResources.fontImage, 10, GameScreen.screenWidth / 3
					+ heroNameWidth / 2 + 2, rowY + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT, true);
			g.drawImage(GameResources.levelIcon, GameScreen.screenWidth * 3 / 4,
					rowY + iconHeight, Graphics.BOTTOM | Graphics.RIGHT);
			DrawUtil.drawNumber(g, GameResources.fontImage, GameWorld.instance.player.level,
					GameScreen.screenWidth * 3 / 4, rowY + iconHeight, Graphics.BOTTOM | Graphics.LEFT);
			// Fill percent is exp modulo the requirement, e.g. 45 of 120 gives 37.
			DrawUtil.drawBar(g, GameScreen.screenWidth * 3 / 4 - barWidth / 2,
					rowY + iconHeight, barWidth, 0, Monster.expColors,
					GameWorld.instance.player.totalExp
							% GameWorld.instance.player.expNeeded * 100
							/ GameWorld.instance.player.expNeeded);
			rowY += rowHeight + rowSpacing;
			for (int i = 0; i < this.allies.length; i++) {
				Monster ally = this.allies[i];
				// Dead and capped allies are not drawn, but their row height is still used.
				if (ally != null && !ally.isDead() && ally.getLevel() < 30) {
					DrawUtil.drawText(g, 0, 16777215, ally.name,
							GameScreen.screenWidth / 3, rowY + rowHeight / 2 - DrawUtil.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
					DrawUtil.drawNumber(g, GameResources.fontImage, xps[i],
							GameScreen.screenWidth / 3 + nameWidths[i] / 2 + 2,
							rowY + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT, true);
					g.drawImage(GameResources.levelIcon, GameScreen.screenWidth * 3 / 4,
							rowY + iconHeight, Graphics.BOTTOM | Graphics.RIGHT);
					DrawUtil.drawNumber(g, GameResources.fontImage, ally.getLevel(),
							GameScreen.screenWidth * 3 / 4, rowY + iconHeight, Graphics.BOTTOM | Graphics.LEFT);
					DrawUtil.drawBar(g, GameScreen.screenWidth * 3 / 4 - barWidth / 2,
							rowY + iconHeight, barWidth, 0, Monster.expColors,
							ally.exp % ally.expNeeded * 100 / ally.expNeeded);
				}
				rowY += rowHeight + rowSpacing;
			}
			GameScreen.instance.flushGraphics();
			DrawUtil.sleep(Math.max(5L, 33 - (System.currentTimeMillis() - s)));
		}
	}

	/** Reveals the stat gains of a level up line by line. */
	private void showLevelUp(Monster ally, int[] gains) {
		Graphics g = GameScreen.gfx;
		// The box is five lines tall and holds ten fields in two columns: even rows on the left,
		// odd rows on the right, with lineY advancing after each odd row.
		int height = Math.max(DrawUtil.fontHeight + 2,
				GameResources.numberImage.getHeight()) * 5 + 8;
		int width = GameScreen.screenWidth;
		int left = (GameScreen.screenWidth - width) / 2;
		int top = (GameScreen.screenHeight - height) / 2;
		int step = -1;
		// step starts at -1 and reveals one more field per 800 ms redraw, 11 redraws in all.
		// Fields not yet revealed show the value minus its gain, i.e. the value before the
		// level-up.
		while (step < 10) {
			g.setColor(2455690);
			g.fillRect(left, top, width, height);
			g.setColor(16776960);
			int lineHeight = Math.max(GameResources.numberImage.getHeight(),
					DrawUtil.fontHeight + 2);
			int value = 0;
			int lineY = top + 4 + lineHeight / 2;
			for (int row = 0; row < 10; row++) {
				String label;
				switch (row) {
				case 0:
					label = ally.name;
					break;
				case 1:
					label = "\u7b49\u7ea7";
					value = ally.getLevel();
					break;
				case 2:
					label = "\u751f\u547d";
					value = ally.maxHp;
					break;
				case 3:
					label = "\u5185\u529b";
					value = ally.maxMp;
					break;
				case 4:
					label = "\u653b\u51fb";
					value = ally.attack;
					break;
				case 5:
					label = "\u9632\u5fa1";
					value = ally.defense;
					break;
				case 6:
					label = "\u654f\u6377";
					value = ally.agility;
					break;
				case 7:
					label = "\u667a\u6167";
					value = ally.wisdom;
					break;
				case 8:
					label = "\u6210\u957f";
					value = ally.getGrowthRate();
					break;
				case 9:
					label = "\u4eb2\u5bc6";
					// Affinity is shown in hundreds, so the 6000 set on capture reads 60.
					value = ally.getAffinity() / 100;
					break;
				default:
					continue;
				}
				int labelX = row % 2 == 0 ? left + 4 + 2 : left + width / 2;
				DrawUtil.drawText(g, 0, 16776960, label, labelX, lineY
						- DrawUtil.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
				int valueX = labelX + (DrawUtil.font.stringWidth(label) + 1);
				if (row != 0) {
					if (row <= step) {
						DrawUtil.drawNumber(g, GameResources.fontImage, value, valueX, lineY, Graphics.VCENTER | Graphics.LEFT);
						int arrowX = valueX + ((value + "").length()
								* GameResources.digitWidth + 1);
						DrawUtil.drawTransformed(g, GameResources.expIcon, 5, arrowX, lineY, Graphics.VCENTER | Graphics.LEFT);
						int gainX = arrowX + GameResources.expIcon.getHeight();
						DrawUtil.drawNumber(g, GameResources.numberImage,
								row == 1 ? 1 : gains[row - 2], gainX, lineY, Graphics.VCENTER | Graphics.LEFT, true);
					} else {
						DrawUtil.drawNumber(g, GameResources.fontImage, value
								- (row == 1 ? 1 : gains[row - 2]), valueX, lineY, Graphics.VCENTER | Graphics.LEFT);
					}
				}
				if (row % 2 != 0) {
					lineY += lineHeight;
				}
			}
			BasePanel.drawFrame(g, BasePanel.borderColors, left, top, width, height);
			GameScreen.instance.flushGraphics();
			step++;
			DrawUtil.sleep(800L);
		}
	}

	/**
	 * Entries can be null when findItem finds no item; reward() skips those.
	 */
	private StatusEffect[] getDrops() {
		if (this.dropItemIds == null)
			return null;
		StatusEffect[] list = new StatusEffect[this.dropItemIds.length];
		for (int i = 0; i < this.dropItemIds.length; i++) {
			list[i] = GameResources.findItem(this.dropItemIds[i]);
		}
		return list;
	}

	/**
	 * Runs a single target attack: walk up to the target (unless in place),
	 * hit on the animation's hit frames, then walk back.
	 */
	private void performAttack(Monster attacker, Monster target,
			Skill skill, boolean inPlace) {
		if (attacker == null || skill == null || target == null)
			return;

		// An ally gives up on a dead target, while an enemy switches to a random living ally.
		if (target.isDead()) {
			if (this.isAlly(attacker)) {
				this.setTitle("\u76ee\u6807\u6b7b\u4ea1,\u653e\u5f03\u653b\u51fb");
				return;
			}
			target = pickRandomAlive(this.allies);
		}
		// The mp cost is paid before any animation runs.
		attacker.addMp(-skill.mpCost);
		boolean isCritical;
		if (isCritical = attacker.rollCritical()) {
			// With drawingEffect set, paint() shows only the critical effect on a cleared screen.
			this.drawingEffect = true;
			SpriteLibrary critSet = SpriteLibrary.open("a_e1");
			if (critSet != null) {
				this.playAnimation(critSet.getAnimation(0, false), 0, attacker.posX,
						attacker.posY - attacker.height / 2);
			}
			this.drawingEffect = false;
			this.refresh();
		}

		int oldStartX = attacker.posX;
		int oldStartY = attacker.posY;

		if (!inPlace) {
			// The walk pose is used only when the attacker has an action 4.
			if (attacker.animationSet.getAnimation(4, attacker.mirrored) != null) {
				attacker.setAction(4);
			}
			int targetLocationX;
			int targetLocationY;
			// Stops 50 pixels in front of the target, to its left for a facing-0 attacker and to
			// its right otherwise. approach() closes the gap step by step each frame.
			if (attacker.getFacing() == 0) {
				targetLocationX = target.posX - 50;
				targetLocationY = target.posY;
			} else {
				targetLocationX = target.posX + 50;
				targetLocationY = target.posY;
			}
			Graphics g = GameScreen.gfx;
			while (attacker.posX != targetLocationX
					|| attacker.posY != targetLocationY) {
				long s = System.currentTimeMillis();
				this.updateSprites();
				attacker.posX = DrawUtil.approach(attacker.posX, targetLocationX);
				attacker.posY = DrawUtil.approach(attacker.posY, targetLocationY);
				this.drawBackground(g);
				this.paintSprites(g);
				GameScreen.instance.flushGraphics();
				DrawUtil.sleep(Math.max(5L, 33 - (System.currentTimeMillis() - s)));
			}
			// Re-sorted because the attacker's y changed, so the layering stays correct.
			this.sortSpritesByY();
			this.paint(GameScreen.gfx);
			GameScreen.instance.flushGraphics();
		}
		attacker.applyAction(1, 0, 0, attacker.mirrored, true);
		boolean canHit = true;
		if (attacker != null && target != null && !target.isDead()) {
			Graphics g = GameScreen.gfx;
			int lastFrame = -1;
			// The damage is split over the animation's hit frames, e.g. 90 over 3 hits lands as 30
			// per hit.
			int hitCount = attacker.getAnimation() == null ? 1 : attacker
					.getAnimation().getHitCount();
			while (!attacker.isFinished()) {
				long s = System.currentTimeMillis();
				this.updateSprites();
				this.shakeTick();
				// Damage is dealt once per hit frame of the attack animation
				if (attacker.isHitFrame()
						&& lastFrame != attacker.getFrameIndex() && canHit) {
					this.actionCount++;
					target.setActionFrames(3, 0);
					target.enqueue(0, -1);
					lastFrame = attacker.getFrameIndex();
					SpriteAnimation spark = new SpriteAnimation(this.hitAnim);
					spark.setActionFrames(0, 0);
					spark.posX = target.posX;
					spark.posY = target.posY - target.height / 2;
					this.effectAnims.addElement(spark);
					int damage;
					FloatingLabel popup;
					if ((damage = skill.calcDamage(attacker, target, isCritical)
							/ hitCount) >= 0) {
						target.changeHp(-damage);
						canHit = true;
						popup = makeImagePopup(-damage, GameResources.numberImage,
								target.posX, target.posY);
					} else {
						popup = makeMissPopup(damage, target.posX, target.posY,
								attacker.getFacing());
					}
					this.actionAnims.addElement(popup);
					// A critical hit shakes the backdrop for five frames.
					if (isCritical) {
						this.shakeX = 5;
						this.shakeY = 0;
						this.shakeFrames = 5;
					}
				}
				this.paint(g);
				GameScreen.instance.flushGraphics();
				DrawUtil.sleep(Math.max(5L, 33 - (System.currentTimeMillis() - s)));
			}
			this.shakeFrames = 0;
			this.shakeX = 0;
			this.shakeY = 0;
			if (lastFrame == -1) { // The animation had no hit frame
				// Animations without hit frames deal the full, undivided damage once after they
				// finish.
				if (canHit) {
					int damage;
					FloatingLabel hurt;
					if ((damage = skill.calcDamage(attacker, target)) >= 0) {
						target.changeHp(-damage);
						hurt = makeImagePopup(-damage, GameResources.numberImage,
								target.posX, target.posY);
					} else {
						hurt = makeMissPopup(damage, target.posX, target.posY,
								attacker.getFacing());
					}
					this.actionAnims.addElement(hurt);
				} else {
					FloatingLabel missText = makeTextPopup("\u5931\u8bef",
							target.posX, target.posY);
					this.actionAnims.addElement(missText);
				}
			}
			if (target.isDead()) {
				this.playEffect(this.deathAnim, 0, target.getFacing() == 0, 0,
						target.posX, target.posY);
			}
		}
		// The attacker is put back on its slot and the layering is re-sorted.
		if (!inPlace) {
			attacker.posX = oldStartX;
			attacker.posY = oldStartY;
			this.sortSpritesByY();
		}
		if (!attacker.isDead()) {
			attacker.setAction(0);
		}
		this.refresh();
		this.flushEffects();
		this.setTitle(null);
		this.drawingEffect = false;
	}

	/**
	 * The popup carries the signed amount, so the callers pass -damage for a hit. It moves with
	 * velocityY -3 and has a distanceLimit 42 pixels above its start.
	 */
	private static FloatingLabel makeImagePopup(int damage, Image img, int x, int y) {
		FloatingLabel label = new FloatingLabel(damage, img);
		label.posX = x;
		label.posY = y;
		label.distanceLimit = label.posY - 42;
		label.velocityY = -3;
		return label;
	}

	private static FloatingLabel makeMissPopup(int code, int x, int y,
			int direction) {
		return makeTextPopup(StatusEffect.captureResultText(code), x, y);
	}

	private static FloatingLabel makeTextPopup(String msg, int x, int y) {
		if (msg == null)
			return null;
		FloatingLabel label = new FloatingLabel(msg, 16711680); // Red text
		label.posX = x;
		label.posY = y;
		label.distanceLimit = label.posY - 42;
		label.velocityY = -3;
		return label;
	}

	/** Plays a skill animation over all targets and applies damage and status. */
	private void resolveAttack(Monster attacker, Skill skill, Monster[] targets) {
		if (attacker == null || skill == null || targets == null)
			return;
		// Only type 3 skills are resolved here.
		if (skill.type != 3)
			return;

		// Targets that are already dead are nulled in the caller's array, so they are neither hit
		// nor drawn over.
		for (int i = 0; i < targets.length; i++) {
			if (targets[i] != null && targets[i].isDead()) {
				targets[i] = null;
			}
		}

		Animation skillAnim = null;
		// The skill animation library is named after the skill's index and plays a single pass.
		SpriteLibrary skillSet = SpriteLibrary.open("a_m" + skill.index);
		if (skillSet != null) {
			skillAnim = skillSet.getAnimation(0, attacker.getFacing() == 0);
			skillAnim.setLoopLimit(0);
		}
		Graphics g = GameScreen.gfx;
		int lastFrame = -1;
		int hitCount = skillAnim == null ? 1 : skillAnim.getHitCount();
		while (skillAnim != null && !skillAnim.isFinished()) {
			long s = System.currentTimeMillis();
			this.updateSprites();
			skillAnim.advance();
			if (GameScreen.instance.fps < 15 && !skillAnim.isHitFrame()) {
				skillAnim.advance();
			}
			// Each new hit frame deals hitCount-divided damage to every living target. lastFrame
			// only changes when some target was hit.
			if (skillAnim.isHitFrame() && lastFrame != skillAnim.getFrame()) {
				this.actionCount++;
				for (int i = 0; i < targets.length; i++) {
					Monster target = targets[i];
					if (target == null || target.isDead()) {
						continue;
					}
					target.setActionFrames(3, 0);
					target.enqueue(0, -1);
					lastFrame = skillAnim.getFrame();
					SpriteAnimation spark = new SpriteAnimation(this.hitAnim);
					spark.startAction(0, 0, 0, target.getFacing() == 0);
					spark.posX = target.posX;
					spark.posY = target.posY - target.height / 2;
					this.effectAnims.addElement(spark);
					int damage = skill.calcDamage(attacker, target, false) / hitCount;
					target.changeHp(-damage);
					// Unlike melee hits, zero damage shows no popup.
					if (damage != 0) {
						FloatingLabel popup = makeImagePopup(-damage,
								GameResources.numberImage, target.posX, target.posY);
						this.actionAnims.addElement(popup);
					}
				}
			}
			// The screen is cleared rather than the backdrop drawn, and the skill animation is
			// drawn over each target.
			GameScreen.clearScreen(g);
			this.shakeTick();
			this.paintSprites(g);
			if (skillAnim != null) {
				for (int i = 0; i < targets.length; i++) {
					if (targets[i] != null) {
						skillAnim.draw(g, targets[i].posX, targets[i].posY);
					}
				}
			}
			GameScreen.instance.flushGraphics();
			DrawUtil.sleep(Math.max(5L, 33 - (System.currentTimeMillis() - s)));
		}
		// Without hit frames, the full damage is applied once after the animation.
		if (lastFrame == -1) {
			for (int i = 0; i < targets.length; i++) {
				Monster target = targets[i];
				if (target != null && !target.isDead()) {
					int damage = skill.calcDamage(attacker, target, false);
					target.changeHp(-damage);
					if (damage != 0) {
						FloatingLabel popup = makeImagePopup(-damage,
								GameResources.numberImage, target.posX, target.posY);
						this.actionAnims.addElement(popup);
					}
				}
			}
		}
		this.flushEffects();
		short[] status = new short[targets.length];
		for (int i = 0; i < targets.length; i++) {
			if (targets[i] != null && !targets[i].isDead()) {
				// Rolls a status for each living target. Without the capture option a second roll
				// must also succeed, and its value is kept. A cooldown of 10 drives
				// jitterTargets().
				status[i] = skill.rollStatus();
				if (status[i] != 0) {
					// Without the capture option a second roll must succeed too
					if (!this.canCapture) {
						status[i] = skill.rollStatus();
						if (status[i] == 0) {
							continue;
						}
					}
					targets[i].cooldown = 10;
				}
			}
		}
		this.jitterTargets(targets);
		// The status is applied after the jitter, and only to targets still alive.
		for (int i = 0; i < status.length; i++) {
			if (status[i] != 0 && targets[i] != null
					&& !targets[i].isDead()) {
				targets[i].setStatus(status[i], skill.duration);
			}
		}
		for (int i = 0; i < targets.length; i++) {
			Monster target = targets[i];
			if (target != null && target.isDead()) {
				this.playAnimation(this.deathAnim.getAnimation(0,
						target.getFacing() == 0), 0, target.posX, target.posY);
			}
		}
	}

	/**
	 * Always plays animation 0 for a single pass; type and loops are not used.
	 */
	private void playEffect(SpriteLibrary anims, int type, boolean flip,
			int loops, int x, int y) {
		if (anims == null)
			return;
		this.playAnimation(anims.getAnimation(0, flip), 0, x, y);
	}

	/**
	 * Blocks while the animation runs; a negative loop count does nothing. Below 15 fps, frames
	 * that are not hit frames advance twice.
	 */
	private void playAnimation(Animation anim, int loops, int x, int y) {
		if (anim == null || loops < 0)
			return;
		anim.setLoopLimit(loops);
		while (!anim.isFinished()) {
			long s = System.currentTimeMillis();
			anim.advance();
			if (GameScreen.instance.fps < 15 && !anim.isHitFrame()) {
				anim.advance();
			}
			this.paint(GameScreen.gfx);
			anim.draw(GameScreen.gfx, x, y);
			GameScreen.instance.flushGraphics();
			DrawUtil.sleep(Math.max(5L, 33 - (System.currentTimeMillis() - s)));
		}
	}

	private void playSprite(SpriteAnimation sprite) {
		if (sprite == null)
			return;
		this.waitForSprites(new SpriteAnimation[] { sprite });
	}

	/**
	 * Blocks until every given sprite has finished and emptied its action queue, at a fixed 20 ms
	 * per frame.
	 */
	private void waitForSprites(SpriteAnimation[] sprites) {
		if (sprites == null || sprites.length == 0)
			return;
		while (!spritesDone(sprites)) {
			this.updateSprites();
			this.refresh();
			DrawUtil.sleep(20L);
		}
	}

	/**
	 * Null entries count as done.
	 */
	private static boolean spritesDone(SpriteAnimation[] sprites) {
		if (sprites == null || sprites.length == 0)
			return true;
		for (int i = sprites.length - 1; i >= 0; i--) {
			if (sprites[i] != null
					&& (!sprites[i].isFinished() || !sprites[i].isQueueEmpty()))
				return false;
		}
		return true;
	}

	/** Advances every animation, damage popup and effect by one frame. */
	private void updateSprites() {
		for (int i = 0; i < this.allSprites.length; i++) {
			SpriteAnimation sprite = this.allSprites[i];
			if (sprite == null)
				continue;
			sprite.update();
			if (GameScreen.instance.fps < 15 && !sprite.isHitFrame()) {
				sprite.update(); // Catch up when the frame rate is low
			}
		}
		Vector expired = new Vector();
		// Labels advance twice below 15 fps, hit frame or not. Expired ones are collected first
		// and removed afterwards, so removal does not shift the indices being iterated.
		for (int i = 0; i < this.actionAnims.size(); i++) {
			FloatingLabel label = (FloatingLabel) this.actionAnims.elementAt(i);
			label.update();
			if (GameScreen.instance.fps < 15) {
				label.update();
			}
			if (label.isExpired()) {
				expired.addElement(label);
			}
		}
		for (int i = 0; i < expired.size(); i++) {
			this.actionAnims.removeElement(expired.elementAt(i));
		}
		this.updateEffects();
	}

	private void updateEffects() {
		Vector expired = new Vector();
		for (int i = 0; i < this.effectAnims.size(); i++) {
			SpriteAnimation sprite = (SpriteAnimation) this.effectAnims
					.elementAt(i);
			sprite.update();
			if (GameScreen.instance.fps < 15 && !sprite.isHitFrame()) {
				sprite.update();
			}
			if (sprite.isFinished()) {
				expired.addElement(sprite);
			}
		}
		for (int i = 0; i < expired.size(); i++) {
			this.effectAnims.removeElement(expired.elementAt(i));
		}
	}

	// Checks whether the monster belongs to the player's party
	private boolean isAlly(Monster target) {
		return DrawUtil.contains(this.allies, target);
	}

	/** Adds a captured monster to the party, offering choices when it is full. */
	private void captureOne(Monster caught) {
		if (caught == null)
			return;
		// Captured monsters start with affinity 6000.
		caught.setAffinity(6000);
		int result;
		if ((result = GameWorld.instance.addBeast(caught)) == 0) {
			new MessageBox("\u6355\u83b7" + caught.name
					+ "\u6210\u529f!").run();
			return;
		}
		// Any failure is reported first. Code -11 then opens the full-party menu.
		new MessageBox(GameWorld.getErrorMessage(result)).run();
		if (result == -11) {
			new MessageBox(
					"\u8eab\u4e0a\u7684\u795e\u517d\u5df2\u6ee1,\n\u7528#00cc00"
							+ caught.name
							+ "#\u66ff\u6362\u8eab\u4e0a\u7684\u795e\u517d,\n\u8fd8\u662f\u653e\u5165\u8bad\u517d\u573a?")
					.run();
			MessageDialog menu = new MessageDialog(fullPartyChoices, false);
			menu.show();
			do {
				long t0 = System.currentTimeMillis();
				int code = GameScreen.consumeKey();
				switch (code) {
				// Swap and send to storage close the menu only when they succeed, release always
				// closes it, and details and compare return to the menu. Other keys move the
				// selection.
				case Canvas.KEY_NUM5: {
					String choice = menu.getSelectedText();
					if (choice.equals("\u8be6\u7ec6\u8d44\u6599")) {
						if (caught != null) {
							PetInfoPanel petInfo = new PetInfoPanel(caught);
							DialogPanel dialog = new DialogPanel(petInfo);
							dialog.backColor = 9727058;
							dialog.run();
						}
						break;
					}
					if (choice.equals("\u4e0e\u8eab\u4e0a\u7684\u795e\u517d\u5bf9\u6bd4")) {
						showCompare(caught);
						break;
					}
					if (choice.equals("\u66ff\u6362")) {
						if (!this.swapPet(caught)) {
							break;
						}
					} else if (choice.equals("\u9001\u53bb\u8bad\u517d\u573a")) {
						int storeResult = GameWorld.instance.storeBeast(caught);
						boolean stored;
						if (storeResult == 0) {
							new MessageBox(caught.name
									+ "\u5df2\u5b58\u5165\u8bad\u517d\u573a").run();
							stored = true;
						} else {
							new MessageBox(GameWorld.getErrorMessage(storeResult))
									.run();
							stored = false;
						}
						if (!stored) {
							break;
						}
					} else if (!choice.equals("\u91ca\u653e")) {
						break;
					}
					menu.hide();
					return;
				}
				default:
					menu.onKey(code, code);
					break;
				}
				menu.paint(GameScreen.gfx);
				GameScreen.instance.flushGraphics();
				DrawUtil.sleep(Math.max(5L, 33
						- (System.currentTimeMillis() - t0)));
			} while (true);
		}
	}

	private static void showCompare(Monster caught) {
		// Loops until the right soft key. Key 5 compares the selected party member with the
		// captured monster.
		PetMenu menu = new PetMenu(GameWorld.instance.party);
		DialogPanel dialog = new DialogPanel(menu);
		dialog.icon = DrawUtil.loadImage("/bg_menu.png");
		dialog.show();
		do {
			long t = System.currentTimeMillis();
			int code = GameScreen.consumeKey();
			switch (code) {
			case -7: // SoftRight
				dialog.hide();
				return;
			case Canvas.KEY_NUM5: {
				Monster selected = menu.getSelected();
				if (selected != null) {
					DialogPanel msgPnl = new DialogPanel(new TextPopup(
							"\u5bf9\u6bd4", selected.compareWith(caught)));
					msgPnl.run();
				}
				break;
			}
			default:
				dialog.onKey(code, code);
				break;
			}
			dialog.paint(GameScreen.gfx);
			GameScreen.instance.flushGraphics();
			DrawUtil.sleep(Math.max(5L, 33 - (System.currentTimeMillis() - t)));
		} while (true);
	}

	private boolean swapPet(Monster caught) {
		// Returns true only after confirmSwap() has replaced a member; the right soft key returns
		// false.
		PetMenu menu = new PetMenu(GameWorld.instance.party);
		DialogPanel dialog = new DialogPanel(menu);
		dialog.show();
		do {
			long t = System.currentTimeMillis();
			int code = GameScreen.consumeKey();
			switch (code) {
			case -7: // SoftRight
				dialog.hide();
				return false;
			case Canvas.KEY_NUM5: {
				Monster selected = menu.getSelected();
				if (this.confirmSwap(selected, caught)) {
					dialog.hide();
					return true;
				}
				break;
			}
			default:
				dialog.onKey(code, code);
				break;
			}
			dialog.paint(GameScreen.gfx);
			GameScreen.instance.flushGraphics();
			DrawUtil.sleep(Math.max(5L, 33 - (System.currentTimeMillis() - t)));
		} while (true);
	}

	/** Asks whether {@code member} should be replaced by {@code caught} and does so. */
	private boolean confirmSwap(Monster member, Monster caught) {
		if (member == null || caught == null)
			return false;
		// The first label includes the member's name, so it is matched by elimination: any choice
		// that is neither of the other two performs the swap.
		MessageDialog menu = new MessageDialog(new String[] {
				"\u66ff\u6362" + member.name, "\u5bf9\u6bd4", "\u8fd4\u56de" }, true);
		menu.show();
		boolean swapped;
		choose: while (true) {
			long t = System.currentTimeMillis();
			int code = GameScreen.consumeKey();
			switch (code) {
			case -7:
				swapped = false;
				break choose;
			case Canvas.KEY_NUM5: {
				String choice = menu.getSelectedText();
				if (choice.equals("\u8fd4\u56de")) {
					swapped = false;
					break choose;
				}
				if (choice.equals("\u5bf9\u6bd4")) {
					DialogPanel msgPnl = new DialogPanel(new TextPopup(
							"\u5bf9\u6bd4", member.compareWith(caught)));
					msgPnl.run();
					break;
				}
				// The captured monster takes the member's party slot and is active only when
				// countActive() reports fewer than three.
				int index = GameWorld.instance.indexInParty(member);
				GameWorld.instance.party[index] = caught;
				if (GameWorld.instance.countActive() >= 3) {
					caught.active = false;
				} else {
					caught.active = true;
				}
				swapped = true;
				break choose;
			}
			default:
				menu.onKey(code, code);
				break;
			}
			menu.paint(GameScreen.gfx);
			GameScreen.instance.flushGraphics();
			DrawUtil.sleep(Math.max(5L, 33 - (System.currentTimeMillis() - t)));
		}
		menu.hide();
		return swapped;
	}

	private static void showEvolution(String oldName, Monster monster,
			int evolvedId) {
		// A negative id means no evolution.
		if (evolvedId < 0)
			return;
		MonsterData info = GameResources.findMonster(evolvedId);
		if (info == null)
			return;
		SpriteLibrary anims = SpriteLibrary.open(info.animName);
		if (anims == null)
			return;
		Animation anim = anims.getAnimation(0, false);
		if (anim == null)
			return;
		Graphics g = GameScreen.gfx;
		Animation oldAnim = monster.getAnimation();
		// Centred 100 by 100 box. The background image is drawn twice, once normal and once
		// mirrored, on either side of the centre line.
		int x = (GameScreen.screenWidth - 100) / 2;
		int y = (GameScreen.screenHeight - 100) / 2;
		Image bgimg = DrawUtil.loadImage("/bg_pets.png");
		// Alternate between the old and the new form, faster each time
		for (int i = 10; i >= 0; i--) {
			if (bgimg != null) {
				g.drawImage(bgimg, x + 50, y, Graphics.TOP | Graphics.RIGHT);
				DrawUtil.drawTransformed(g, bgimg, 2, x + 50, y, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(9727058);
				g.fillRect(x, y, 100, 100);
			}
			oldAnim.draw(g, x + 50, y + 50 + monster.height / 2);
			GameScreen.instance.flushGraphics();
			DrawUtil.sleep(i * 50);
			if (bgimg != null) {
				g.drawImage(bgimg, x + 50, y, Graphics.TOP | Graphics.RIGHT);
				DrawUtil.drawTransformed(g, bgimg, 2, x + 50, y, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(9727058);
				g.fillRect(x, y, 100, 100);
			}
			anim.draw(g, x + 50, y + 50 + info.height / 2);
			GameScreen.instance.flushGraphics();
			DrawUtil.sleep(i * 50);
		}
		if (bgimg != null) {
			g.drawImage(bgimg, x + 50, y, Graphics.TOP | Graphics.RIGHT);
			DrawUtil.drawTransformed(g, bgimg, 2, x + 50, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(9727058);
			g.fillRect(x, y, 100, 100);
		}
		anim.draw(g, x + 50, y + 50 + info.height / 2);
		GameScreen.instance.flushGraphics();
		DrawUtil.sleep(2000L);
		new MessageBox("#00cc00" + oldName + "#\u8fdb\u5316\u6210#00cc00"
				+ info.name + "#\u4e86!").run();
	}

	/**
	 * Appends at the first empty slot. A fighter already queued has its entry replaced in place. A
	 * faster fighter is inserted before the first slower entry and the later entries shift right.
	 * With [A 50, B 30] and a new C 40, the result is [A, C, B]. Ties go after the existing entry.
	 */
	void queueAction(ActionTask task) {
		if (task == null || task.actor == null)
			return;
		for (int i = 0; i < this.actionQueue.length; i++) {
			if (this.actionQueue[i] == null) {
				this.actionQueue[i] = task;
				return;
			}
			// Replace the fighter's earlier action
			ActionTask exist = this.actionQueue[i];
			if (exist.actor == task.actor) {
				this.actionQueue[i] = task;
				return;
			}
			if (task.actor.getEffectiveAgility() > exist.actor.getEffectiveAgility()) {
				// Faster fighters act first: insert before the slower one
				for (int j = this.actionQueue.length - 1; j > i; j--) {
					this.actionQueue[j] = this.actionQueue[j - 1];
				}
				this.actionQueue[i] = task;
				return;
			}
		}
	}

	void setTitle(String t) {
		this.statusText = t;
	}

	/** Jitters the hit monsters left and right until their hurt pose ends. */
	private void jitterTargets(Monster[] group) {
		if (group == null)
			return;
		int[] originalXs = new int[group.length];
		for (int i = 0; i < originalXs.length; i++) {
			if (group[i] != null) {
				originalXs[i] = group[i].posX;
			}
		}
		boolean complete = false;
		boolean left = false;
		while (!complete) {
			left = !left;
			complete = true;
			for (int i = 0; i < group.length; i++) {
				Monster m = group[i];
				if (m != null && !m.tickCooldown()) {
					complete = false;
					m.posX = originalXs[i] + (left ? -2 : 2);
				}
			}
			this.refresh();
			DrawUtil.sleep(50L);
		}
		// Restore the original offsets
		for (int i = 0; i < group.length; i++) {
			if (group[i] != null) {
				group[i].posX = originalXs[i];
			}
		}
	}

	private void sortSpritesByY() {
		if (this.allSprites == null
				|| this.allSprites.length <= 1)
			return;
		// Bubble sort by y so lower sprites are drawn on top; nulls go last
		for (int i = 1; i < this.allSprites.length; i++) {
			for (int j = this.allSprites.length - 1; j >= i; j--) {
				SpriteAnimation sjm1 = this.allSprites[j - 1];
				SpriteAnimation sj = this.allSprites[j];
				int yjm1 = Integer.MAX_VALUE;
				int yj = Integer.MIN_VALUE;
				if (sj != null) {
					yj = sj.posY;
				}
				if (sjm1 != null) {
					yjm1 = sjm1.posY;
				}
				if (sj == null) { // Do nothing
				} else if (sjm1 == null || yj < yjm1) { // Swap
					this.allSprites[j - 1] = sj;
					this.allSprites[j] = sjm1;
				}
			}
		}
	}

	/**
	 * These static bridges let other battle classes reach private members and methods of a given
	 * screen.
	 */
	static void paintStatusPanel(BattleScreen battle, Graphics g) {
		battle.drawStatusPanel(g);
	}

	static void enqueueAction(BattleScreen battle, ActionTask task) {
		battle.queueAction(task);
	}

	static Monster[] enemiesOf(BattleScreen battle) {
		return battle.enemies;
	}

	static Monster[] alliesOf(BattleScreen battle) {
		return battle.allies;
	}

	static Monster[] pickTargets(BattleScreen battle, Monster[] group,
			boolean considerDead, int size, StatusEffect item) {
		return battle.chooseTargets(group, considerDead, size, item);
	}

	static void showTitle(BattleScreen battle, String title) {
		battle.setTitle(title);
	}

	static boolean isAllyOf(BattleScreen battle, Monster m) {
		return battle.isAlly(m);
	}

	static SpriteAnimation heroSpriteOf(BattleScreen battle) {
		return battle.heroSprite;
	}

	static void animateSprite(BattleScreen battle, SpriteAnimation sprite) {
		battle.playSprite(sprite);
	}

	static boolean isPetFighting(BattleScreen battle) {
		return battle.petFighting;
	}

	/**
	 * Range-1 skills become a melee attack on the first target. Otherwise the skill is cast at all
	 * targets.
	 */
	static void performSkill(BattleScreen battle, Monster caster,
			Monster[] targets, Skill skill) {
		if (caster == null || targets == null || targets.length == 0
				|| skill == null)
			return;
		battle.setTitle(skill.name + "(" + StatusEffect.typeName(skill.attribute) + ")");
		if (skill.range == 1) {
			battle.performAttack(caster, targets[0], skill, false);
			return;
		}
		// When every target is dead, an ally caster gives up and an enemy caster picks new targets
		// by the same rule playRound() uses.
		if (allDead(targets)) {
			if (battle.isAlly(caster)) {
				battle.setTitle("\u76ee\u6807\u6b7b\u4ea1,\u653e\u5f03\u653b\u51fb");
				return;
			}
			if (skill.targetSide == 1
					&& DrawUtil.random(100) < 70 && skill.targetType == 1) {
				targets = new Monster[] { weakest(battle.allies) };
			} else {
				targets = pickRandomSome(
						skill.targetSide == 1 ? battle.allies : battle.enemies,
						skill.targetType == 1 ? 1 : battle.allies.length);
			}
		}
		caster.addMp(-skill.mpCost);
		int oldStartX = caster.posX;
		int oldStartY = caster.posY;
		int castType; // 2 when the caster has a casting animation
		// Action 2 is the casting pose when the caster's library has it; otherwise action 1 is
		// used.
		Animation castAnim = caster.animationSet == null ? null
				: caster.animationSet.getAnimation(2, false);
		if (castAnim != null) {
			castType = 2;
		} else {
			castType = 1;
		}
		caster.setActionFrames(castType, 0);
		battle.playSprite(caster);
		battle.resolveAttack(caster, skill, targets);
		battle.refresh();
		caster.posX = oldStartX;
		caster.posY = oldStartY;
		caster.setAction(0);
		battle.sortSpritesByY();
		battle.refresh();
		battle.setTitle(null);
	}

	static String setStatusText(BattleScreen battle, String title) {
		battle.statusText = title;
		// Always returns null after setting the title.
		return null;
	}

	static void advanceSprites(BattleScreen battle) {
		battle.updateSprites();
	}

	/** Executes a battle menu command; returns whether the turn is over. */
	static boolean handleCommand(BattleScreen battle, String command) {
		if (command == null)
			return false;
		if (command.equals("\u6307\u4ee4")) {
			// Walks the living allies in order, opening the command dialog over the field area for
			// each one.
			battle.commandedAlly = battle.findNextAlive(-1);
			for (;;) {
				Monster ally = battle.allies[battle.commandedAlly];
				battle.setTitle(ally.name);
				DeployScreen panel = new DeployScreen(battle, ally);
				int width = GameScreen.areaWidth;
				int height = GameScreen.screenHeight - 58 - 81;
				int left = (GameScreen.screenWidth - width) / 2;
				DialogPanel dialog = new DialogPanel(panel, left, 58, width, height);
				dialog.run();
				boolean back;
				// A dialog depth of 1 is taken as going back. That ally's queued action is removed
				// and the later entries shift left, and the previous living ally is selected.
				// Backing out past the first returns false.
				if (dialog.getDepth() == 1) {
					// Go back: drop the fighter's queued action
					if (ally != null) {
						ActionTask task;
						// The queue is packed, so the search stops at the first empty slot.
						for (int i = 0; i < battle.actionQueue.length
								&& (task = battle.actionQueue[i]) != null; i++) {
							if (ally == task.actor) {
								battle.actionQueue[i] = null;
								for (int j = i; j < battle.actionQueue.length - 1; j++) {
									battle.actionQueue[j] = battle.actionQueue[j + 1];
								}
								break;
							}
						}
					}
					back = true;
				} else {
					battle.setTitle(null);
					back = false;
				}
				if (back) {
					int j = battle.commandedAlly;
					j--;
					if (j >= battle.allies.length - 1) {
						j = battle.allies.length - 1;
					}
					int previous;
					while (true) {
						if (j < 0) {
							previous = -1;
							break;
						}
						if (!battle.allies[j].isDead()) {
							previous = j;
							break;
						}
						j--;
					}
					battle.commandedAlly = previous;
					if (battle.commandedAlly == -1)
						return false;
					continue;
				}
				// Returns true once no living ally is left to command.
				battle.commandedAlly = battle.findNextAlive(battle.commandedAlly);
				if (battle.commandedAlly == -1)
					return true;
			}
		}
		if (command.equals("\u9003\u8dd1")) {
			if (battle.canFlee) {
				battle.fleeRequested = true;
				return true;
			}
			new MessageBox("\u65e0\u6cd5\u9003\u8dd1", 2000L).run();
		} else {
			if (command.equals("\u7269\u54c1")) {
				StatusEffect item;
				if ((item = pickItem(1)) == null)
					return false;
				Monster[] targets;
				// Items target allies, dead ones too when the item allows it, and all allies at
				// once for targetType 2. The item is used up before its effect plays.
				if ((targets = battle.chooseTargets(battle.allies, item.canTargetDead(),
						((ItemEffect) item).targetType == 2 ? battle.allies.length : 1,
						null)) == null)
					return false;
				GameWorld.instance.removeItemStack(item, 1);
				battle.performItem(battle.heroSprite, (ItemEffect) item, targets);
				return ((ItemEffect) item).consumesTurn;
			}
			if (command.equals("\u6355\u6349")) {
				// Capture is refused against a master's monsters or when the capture option is
				// off. Otherwise a capture item and a single living enemy are chosen, and the turn
				// always ends.
				if (battle.masterSprite != null) {
					new MessageBox("\u65e0\u6cd5\u6355\u6349\u6709\u4e3b\u4eba\u7684\u795e\u517d!")
							.run();
					return false;
				}
				if (!battle.canCapture) {
					new MessageBox("\u602a\u7269\u5904\u4e8e\u6781\u5ea6\u5174\u594b\u72b6\u6001,\u65e0\u6cd5\u6355\u6349!")
							.run();
					return false;
				}
				StatusEffect item;
				if ((item = pickItem(2)) == null)
					return false;
				Monster[] targets;
				if ((targets = battle.chooseTargets(battle.enemies, false, 1,
						null)) == null)
					return false;
				GameWorld.instance.removeItemStack(item, 1);
				battle.performCapture(battle.heroSprite, targets[0],
						(ChanceEffect) item);
				return true;
			}
			if (command.equals("\u5f85\u673a")) {
				return true;
			}
			// Opening the shop does not end the turn.
			if (command.equals("\u5546\u5e97")) {
				ShopMenu shop = new ShopMenu(shopItem);
				DialogPanel dialog = new DialogPanel(shop);
				dialog.run();
			}
		}
		return false;
	}

	static void paintBackground(BattleScreen battle, Graphics g) {
		battle.drawBackground(g);
	}

	static void paintActors(BattleScreen battle, Graphics g) {
		battle.paintSprites(g);
	}

	static void paintTopBar(BattleScreen battle, Graphics g) {
		battle.drawTitleBar(g);
	}

	void performItem(SpriteAnimation cmdSprite, ItemEffect item,
			Monster[] targets) {
		if (cmdSprite == null || targets == null || targets.length == 0
				|| item == null)
			return;
		this.setTitle(item.name);
		// The hero plays its item action, then the a_e5 effect plays over every target at
		// mid-height.
		cmdSprite.setActionFrames(4, 0);
		this.playSprite(cmdSprite);

		if (cmdSprite != null && item != null && targets != null) {
			SpriteLibrary effectSet = SpriteLibrary.open("a_e5");
			Animation itemAnim = null;
			if (effectSet != null) {
				itemAnim = effectSet.getAnimation(0, false);
				itemAnim.setLoopLimit(0);
			}
			while (itemAnim != null && !itemAnim.isFinished()) {
				long s = System.currentTimeMillis();
				this.updateSprites();
				itemAnim.advance();
				if (GameScreen.instance.fps < 15 && !itemAnim.isHitFrame()) {
					itemAnim.advance();
				}
				Graphics g = GameScreen.gfx;
				this.paint(g);
				for (int i = 0; i < targets.length; i++) {
					if (targets[i] != null) {
						itemAnim.draw(g, targets[i].posX,
								targets[i].posY - targets[i].height / 2);
					}
				}
				GameScreen.instance.flushGraphics();
				DrawUtil.sleep(Math.max(5L, 33 - (System.currentTimeMillis() - s)));
			}
			this.refresh();
			for (int i = 0; i < targets.length; i++) {
				Monster cur = targets[i];
				if (cur == null)
					continue;
				int amount;
				FloatingLabel popup;
				// Non-negative amounts are shown as numbers, negative ones as result text.
				if ((amount = item.calcDamage(null, cur)) >= 0) {
					popup = makeImagePopup(amount, GameResources.numberImage,
							cur.posX, cur.posY);
				} else {
					popup = makeItemPopup(amount, cur.posX, cur.posY,
							cur.getFacing());
				}
				this.actionAnims.addElement(popup);
			}
			for (int i = 0; i < targets.length; i++) {
				if (targets[i] != null && !targets[i].isDead()) {
					targets[i].enqueue(0, -1);
				}
			}
			this.flushEffects();
		}
		this.refresh();
		cmdSprite.setAction(0);
		this.refresh();
		// The title is left showing the acting sprite's name.
		this.setTitle(cmdSprite.name);
	}

	void performCapture(SpriteAnimation cmdSprite, Monster target,
			ChanceEffect item) {
		if (cmdSprite == null || target == null || item == null)
			return;
		this.setTitle(item.name);
		// The capture result is decided before any animation plays.
		int result = target.tryCapture(item);
		cmdSprite.setActionFrames(4, 0);
		this.playSprite(cmdSprite);
		if (cmdSprite != null && target != null) {
			this.playEffect(SpriteLibrary.open("a_e6"), 0, false, 0, target.posX,
					target.posY);
			FloatingLabel popup;
			if (result >= 0) {
				popup = makeImagePopup(result, GameResources.numberImage, target.posX,
						target.posY);
			} else {
				popup = makeItemPopup(result, target.posX, target.posY,
						target.getFacing());
			}
			this.actionAnims.addElement(popup);
			this.flushEffects();
		}
		this.refresh();
		cmdSprite.setAction(0);
		this.refresh();
		if (result == -14) { // Captured: leaves the field and joins after the battle
			target.release();
			if (target != null) {
				if (this.capturedMonsters == null) {
					this.capturedMonsters = new Vector();
				}
				this.capturedMonsters.addElement(target);
			}
			// The captured monster is removed from enemies and allSprites. allDead() ignores
			// nulls, so taking the last enemy wins the fight on the next tick.
			for (int i = 0; i < this.enemies.length; i++) {
				if (this.enemies[i] != null && this.enemies[i] == target) {
					this.enemies[i] = null;
					break;
				}
			}
			for (int i = 0; i < this.allSprites.length; i++) {
				if (this.allSprites[i] == target) {
					this.allSprites[i] = null;
				}
			}
		}
		this.setTitle(cmdSprite.name);
	}

}
