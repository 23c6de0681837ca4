/*
 * Shows one pet entry: a 90-pixel avatar column with the pet's animation on a background, the
 * names of the two pets it needs to its right, and its scrolling description underneath. Keys 2
 * and 8 step to the previous or next entry of the pets array, wrapping at both ends, and switch to
 * it through showPet. Pets not yet seen get a placeholder animation. layout must run while a pet
 * is set, since it reads that pet's description.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetPanel extends BaseScreen {
	private static int panelHeight;
	private Animation model;
	private int imageHeight;
	private Image avatarBackground;
	private ListItem pet;
	private ScrollText scroll;
	private int detailY;
	private ListItem[] pets;
	private int animTick;

	static {
		// The header is at least 100 pixels tall, or five text lines if the font is taller.
		PetPanel.panelHeight = Math.max(100, DrawUtil.fontHeight * 5);
	}

	public PetPanel(final ListItem listItem, final ListItem[] pets) {
		super(new StringBuffer().append(listItem.result.name).append("(编号").append(listItem.resultId).append(")").toString());
		this.model = null;
		this.imageHeight = 0;
		this.avatarBackground = null;
		this.pet = null;
		this.scroll = new ScrollText();
		this.detailY = 0;
		this.pets = null;
		this.animTick = 0;
		this.showPet(listItem);
		this.avatarBackground = DrawUtil.loadImage("/bg_pets.png");
		this.pets = pets;
	}

	private void showPet(final ListItem pet) {
		this.pet = pet;
		if (GameWorld.instance.isSeen(pet.result)) {
			this.model = SpriteLibrary.createAnimation(pet.result.animName, 0, -1, false);
		} else {
			this.model = SpriteLibrary.createAnimation("a_unknow", 0, -1, false);
		}
		if (this.model != null) {
			this.imageHeight = this.model.maxHeight();
		}
		this.scroll.setText(pet.result.description);
		// The title is rebuilt here so that stepping to another pet also changes the heading.
		if (this.pet != null) {
			this.title = new StringBuffer().append(this.pet.result.name).append("(编号").append(this.pet.resultId).append(")").toString();
		}
	}

	@Override
	public final void paint(final Graphics graphics, final int x, final int y) {
		final int[] clip = DrawUtil.saveClip(graphics);
		graphics.clipRect(x, y, this.width, this.height);
		// The avatar clip is nested inside the panel clip and restored before children and text
		// are drawn, so only the avatar is confined to the 90-pixel column.
		final int[] avatarClip = DrawUtil.saveClip(graphics);
		graphics.clipRect(x, y, 90, PetPanel.panelHeight);
		if (this.avatarBackground != null) {
			// Two copies meet at x + 45: the plain image to the left of that line and a
			// DrawUtil.drawTransformed copy with mode 2 to its right, together filling the
			// 90-pixel column.
			graphics.drawImage(this.avatarBackground, x + 45, y, Graphics.TOP | Graphics.RIGHT);
			DrawUtil.drawTransformed(graphics, this.avatarBackground, 2, x + 45, y, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.setColor(26163);
			graphics.fillRect(x, y, 90, PetPanel.panelHeight);
		}
		if (this.model != null) {
			this.model.advance();
			this.model.draw(graphics, x + 45, y + PetPanel.panelHeight / 2 + this.imageHeight / 2);
		}
		DrawUtil.restoreClip(graphics, avatarClip);
		super.paintChildren(graphics, x, y);
		final int textX = x + 90 + (this.width - 90) / 2;
		int textY = y + this.detailY;
		// the two pets this one is made from
		if (this.pet != null) {
			DrawUtil.drawText(graphics, 0, 6710886, 1, "需要神兽", textX, textY, Graphics.TOP | Graphics.HCENTER);
			textY += DrawUtil.fontHeight + 2;
			DrawUtil.drawText(graphics, 0, 16776960, 1, this.pet.first.name, textX, textY, Graphics.TOP | Graphics.HCENTER);
			textY += DrawUtil.fontHeight + 2;
			DrawUtil.drawText(graphics, 0, 16776960, 1, this.pet.second.name, textX, textY, Graphics.TOP | Graphics.HCENTER);
		}
		// animTick runs from 0 to 19, so the two arrows shift by 0 to 3 pixels, the top one upward
		// and the bottom one downward.
		this.animTick = (this.animTick + 1) % 20;
		DrawUtil.drawTransformed(graphics, GameResources.cursorImage, 5, x + this.width / 2, y + 4 + 4 - this.animTick / 5, Graphics.TOP | Graphics.HCENTER);
		DrawUtil.drawTransformed(graphics, GameResources.cursorImage, 6, x + this.width / 2, y + this.height - 8 - 4 + this.animTick / 5, Graphics.TOP | Graphics.HCENTER);
		DrawUtil.restoreClip(graphics, clip);
	}

	@Override
	public final void layout() {
		final int dividerY = PetPanel.panelHeight;
		this.addRowAt(dividerY);
		// The scroll text starts below the divider rows and takes all remaining height.
		final int scrollY = dividerY + DividerLines.lineCount;
		this.scroll.x = 0;
		this.scroll.y = scrollY;
		this.scroll.width = this.width;
		this.scroll.height = this.height - scrollY;
		this.addChild(this.scroll);
		this.scroll.setText(this.pet.result.description);
		// Centres three lines of fontHeight + 2 in the header, e.g. fontHeight 16 gives (100 - 54)
		// / 2 = 23.
		this.detailY = (PetPanel.panelHeight - (DrawUtil.fontHeight + 2) * 3) / 2;
	}

	@Override
	public final boolean keyPressed(final int key, final int heldKey) {
		switch (key) {
			case Canvas.KEY_NUM2: {
				ListItem previous = null;
				if (this.pets != null && this.pet != null) {
					for (int i = 0; i < this.pets.length; ++i) {
						// Entries are matched by resultId; if the current pet is not in the array,
						// nothing changes.
						if (this.pet.resultId == this.pets[i].resultId) {
							previous = this.pets[(i - 1 + this.pets.length) % this.pets.length];
							break;
						}
					}
				}
				if (previous != null) {
					this.showPet(previous);
					break;
				}
				break;
			}
			case Canvas.KEY_NUM8: {
				ListItem next = null;
				if (this.pets != null && this.pet != null) {
					for (int j = 0; j < this.pets.length; ++j) {
						if (this.pet.resultId == this.pets[j].resultId) {
							next = this.pets[(j + 1) % this.pets.length];
							break;
						}
					}
				}
				if (next != null) {
					this.showPet(next);
					break;
				}
				break;
			}
		}
		// Always reports the key as unhandled, whichever key it was.
		return false;
	}

	@Override
	public final void onEnter() {
	}

	@Override
	public final void onExit() {
	}
}
