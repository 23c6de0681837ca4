/*
 * A radial battle command menu drawn over the battle scene. The constructor loads icons,
 * highlights, background and cursor images from one resource pack, and each index lines up with a
 * name in BattleScreen.menuNames. onKey moves the selection with wrap-around, or confirms it by
 * handing the selected name to BattleScreen.handleCommand. Each key press advances animTick, which
 * paint uses to alternate the cursor frame and the extra background layer. For players at level 7
 * or below, the constructor also posts a title hint about the first living ally with low health.
 */
package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BattleMenuView extends BasePanel {
	
	private int selected;
	private Image[] icons;
	private Image[] highlights;
	private Image menuBack;
	private Image menuBackAlt;
	private Image[] cursorFrames;
	private int animTick;
	private final BattleScreen owner;
	
	public BattleMenuView(BattleScreen owner) {
		this.owner = owner;
		
		// paint indexes highlights[selected] before any key is pressed, so menuNames needs at
		// least three entries for this starting value.
		selected = 2;
		icons = null;
		highlights = null;
		menuBack = null;
		menuBackAlt = null;
		cursorFrames = null;
		animTick = 0;
		
		// Both arrays are sized from menuNames, so icon i and highlight i always belong to the
		// command menuNames[i] that onKey passes on.
		icons = new Image[BattleScreen.menuNames.length];
		highlights = new Image[BattleScreen.menuNames.length];
		
		ResourcePack pack = ResourcePack.load("/battle.pak");
		for (int i = 0; i < icons.length; i++) {
			icons[i] = pack.getImage("/b_i_" + i + ".png");
			highlights[i] = pack.getImage("/b_" + i + ".png");
		}
		menuBack = pack.getImage("/b_menu0.png");
		menuBackAlt = pack.getImage("/b_menu1.png");
		cursorFrames = new Image[2];
		for (int i = 0; i < cursorFrames.length; i++)
			cursorFrames[i] = pack.getImage("/b_hl_" + i + ".png");
		
		// The hint only appears at level 7 or below. Null or dead allies are skipped, and the
		// break stops after the first ally at or below 30% health, so only one name is ever shown.
		if (GameWorld.instance.player.level <= 7) {
			for (int i = 0; i < BattleScreen.alliesOf(owner).length; i++) {
				if (BattleScreen.alliesOf(owner)[i] == null || BattleScreen.alliesOf(owner)[i].isDead())
					continue;
				
				if (BattleScreen.alliesOf(owner)[i].getHpPercent() <= 30) {
					owner.setTitle(BattleScreen.alliesOf(owner)[i].name + "\u751f\u547d\u4f4e\u4e0b,\u5efa\u8bae\u4f7f\u7528\u8865\u836f.");
					break;
				}
			}
		}
	}
	
	/**
	 * Clears the status text that the battle screen shows while this menu is open.
	 */
	public final void hide() {
		super.hide();
		
		BattleScreen.setStatusText(owner, null);
	}
	
	public final boolean onKey(int keyCode, int heldKey) {
		// animTick runs from 0 to 9. paint splits it into two phases, 0 to 4 and 5 to 9, for the
		// cursor frame and the alternate background.
		animTick = (animTick + 1) % 10;
		BattleScreen.advanceSprites(owner);
		
		switch (keyCode) {
		case Canvas.KEY_NUM2:	// \u4e0a
		case Canvas.KEY_NUM4:	// \u5de6
			// Adding the length keeps the value non-negative before the modulo. With 5 entries, 0
			// becomes (0 - 1 + 5) % 5 = 4.
			selected = (selected - 1 + BattleScreen.menuNames.length) % BattleScreen.menuNames.length;
			break;
		
		case Canvas.KEY_NUM8:	// \u4e0b
		case Canvas.KEY_NUM6:	// \u53f3
			selected = (selected + 1 + BattleScreen.menuNames.length) % BattleScreen.menuNames.length;
			break;
		
		case Canvas.KEY_NUM5:	// \u786e\u5b9a
			// \u5173\u95ed\u83dc\u5355
			visible = false;
			String cmd = BattleScreen.menuNames[selected];
			boolean handled = BattleScreen.handleCommand(owner, cmd);
			if (!handled) {
				visible = true;
			}
			return handled;
		}
		
		return false;
	}
	
	public final void paintContent(Graphics g, int sx, int sy) {
		BattleScreen.paintStatusPanel(owner, g);
		owner.drawBackground(g);
		BattleScreen.paintActors(owner, g);
		
		// Starting at 360 minus 30 degrees per half of the icon count centres the fan on the top.
		// With 5 icons, MENU_SPACE is 2 and the angles are 300, 330, 360, 390 and 420, so the
		// middle icon sits straight above the centre.
		final int MENU_SPACE = (icons.length) / 2;
		final int ANGLE_SPACE = 30;
		final int cx = GameScreen.halfWidth;
		final int cy = GameScreen.halfHeight + menuBack.getHeight() / 2;
		
		// The background is drawn once to the left of cx and once through drawTransformed to the
		// right of cx, so the two halves meet at the centre.
		g.drawImage(menuBack, cx, cy, Graphics.BOTTOM | Graphics.RIGHT);
		DrawUtil.drawTransformed(g, menuBack, 2, cx, cy, Graphics.BOTTOM | Graphics.LEFT);
		
		if (animTick < 5) {
			g.drawImage(menuBackAlt, cx - 9, cy - 3, Graphics.BOTTOM | Graphics.RIGHT);
			DrawUtil.drawTransformed(g, menuBackAlt, 2, cx + 9, cy - 3, Graphics.BOTTOM | Graphics.LEFT);
		}
		
		int angle = 360 - ANGLE_SPACE * MENU_SPACE;
		int radius = menuBack.getHeight();
		
		for (int i = 0; i < icons.length; i++, angle += ANGLE_SPACE) {
			// The sin and cos results are divided by 1024, treating them as fixed-point values
			// where 1024 means one. Subtracting the cosine puts angle 360 above cy, and growing
			// angles move clockwise.
			int x = cx + radius * DrawUtil.sin(angle) / 1024;
			int y = cy - radius * DrawUtil.cos(angle) / 1024;
			
			g.drawImage(icons[i], x, y, Graphics.BOTTOM | Graphics.HCENTER);
			if (i == selected) {
				// animTick / 5 is 0 or 1, which matches the two cursor frames.
				g.drawImage(cursorFrames[animTick / 5], x, y - 2, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		
		g.drawImage(highlights[selected], cx, cy - menuBack.getHeight() / 2 + highlights[selected].getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
