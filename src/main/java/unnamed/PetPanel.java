package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetPanel extends BaseScreen {
	private static int auraSize;
	private Animation model;
	private int imageHeight;
	private Image background2;
	private ListItem pet;
	private ScrollText scroll;
	private int detailY;
	private ListItem[] pets;
	private int animTick;

	static {
		PetPanel.auraSize = Math.max(100, DrawUtil.fontHeight * 5);
	}

	public PetPanel(final ListItem listItem, final ListItem[] pets) {
		super(new StringBuffer().append(listItem.tertiary.name).append("(编号").append(listItem.tertiaryId).append(")").toString());
		this.model = null;
		this.imageHeight = 0;
		this.background2 = null;
		this.pet = null;
		this.scroll = new ScrollText();
		this.detailY = 0;
		this.pets = null;
		this.animTick = 0;
		this.showPet(listItem);
		this.background2 = DrawUtil.loadImage("/bg_pets.png");
		this.pets = pets;
	}

	private void showPet(final ListItem pet) {
		this.pet = pet;
		if (GameWorld.instance.isSeen(pet.tertiary)) {
			this.model = SpriteLibrary.createAnimation(pet.tertiary.animName, 0, -1, false);
		} else {
			this.model = SpriteLibrary.createAnimation("a_unknow", 0, -1, false);
		}
		if (this.model != null) {
			this.imageHeight = this.model.maxHeight();
		}
		this.scroll.setText(pet.tertiary.spriteName);
		final PetPanel petPanel = this;
		if (petPanel.pet != null) {
			petPanel.title = new StringBuffer().append(petPanel.pet.tertiary.name).append("(编号").append(petPanel.pet.tertiaryId).append(")").toString();
		}
	}

	@Override
	public final void paint(final Graphics graphics, final int n, final int n2) {
		final int[] clip = DrawUtil.saveClip(graphics);
		graphics.clipRect(n, n2, this.width, this.height);
		final int n3 = n2;
		final int n4 = n;
		final Graphics graphics2 = graphics;
		final PetPanel petPanel = this;
		final int[] clip2 = DrawUtil.saveClip(graphics2);
		graphics2.clipRect(n4, n3, 90, PetPanel.auraSize);
		if (petPanel.background2 != null) {
			graphics2.drawImage(petPanel.background2, n4 + 45, n3, 24);
			DrawUtil.drawTransformed(graphics2, petPanel.background2, 2, n4 + 45, n3, 20);
		} else {
			graphics2.setColor(26163);
			graphics2.fillRect(n4, n3, 90, PetPanel.auraSize);
		}
		if (petPanel.model != null) {
			petPanel.model.advance();
			petPanel.model.draw(graphics2, n4 + 45, n3 + PetPanel.auraSize / 2 + petPanel.imageHeight / 2);
		}
		DrawUtil.restoreClip(graphics2, clip2);
		super.paintChildren(graphics, n, n2);
		final int n5 = n + 90 + (this.width - 90) / 2;
		int n6 = n2 + this.detailY;
		// the two pets this one is made from
		if (this.pet != null) {
			DrawUtil.drawText(graphics, 0, 6710886, 1, "需要神兽", n5, n6, 17);
			n6 += DrawUtil.fontHeight + 2;
			DrawUtil.drawText(graphics, 0, 16776960, 1, this.pet.primary.name, n5, n6, 17);
			n6 += DrawUtil.fontHeight + 2;
			DrawUtil.drawText(graphics, 0, 16776960, 1, this.pet.secondary.name, n5, n6, 17);
		}
		this.animTick = (this.animTick + 1) % 20;
		DrawUtil.drawTransformed(graphics, GameResources.cursorImage, 5, n + this.width / 2, n2 + 4 + 4 - this.animTick / 5, 17);
		DrawUtil.drawTransformed(graphics, GameResources.cursorImage, 6, n + this.width / 2, n2 + this.height - 8 - 4 + this.animTick / 5, 17);
		DrawUtil.restoreClip(graphics, clip);
	}

	@Override
	public final void layout() {
		final int n = PetPanel.auraSize;
		this.addRowAt(n);
		final int n2 = n + DividerLines.lineCount;
		this.scroll.x = 0;
		this.scroll.y = n2;
		this.scroll.width = this.width;
		this.scroll.height = this.height - n2;
		this.addChild(this.scroll);
		this.scroll.setText(this.pet.tertiary.spriteName);
		this.detailY = (PetPanel.auraSize - (DrawUtil.fontHeight + 2) * 3) / 2;
	}

	@Override
	public final boolean keyPressed(final int n, final int n2) {
		switch (n) {
			case 50: {
				ListItem n3 = null;
				final PetPanel petPanel = this;
				final PetPanel petPanel2 = this;
				if (petPanel.pets != null && petPanel2.pet != null) {
					for (int i = 0; i < petPanel2.pets.length; ++i) {
						if (petPanel2.pet.tertiaryId == petPanel2.pets[i].tertiaryId) {
							n3 = petPanel2.pets[(i - 1 + petPanel2.pets.length) % petPanel2.pets.length];
							break;
						}
					}
				}
				final ListItem listItem = n3;
				if (n3 != null) {
					this.showPet(listItem);
					break;
				}
				break;
			}
			case 56: {
				ListItem n4 = null;
				final PetPanel petPanel3 = this;
				final PetPanel petPanel4 = this;
				if (petPanel3.pets != null && petPanel4.pet != null) {
					for (int j = 0; j < petPanel4.pets.length; ++j) {
						if (petPanel4.pet.tertiaryId == petPanel4.pets[j].tertiaryId) {
							n4 = petPanel4.pets[(j + 1) % petPanel4.pets.length];
							break;
						}
					}
				}
				final ListItem listItem2 = n4;
				if (n4 != null) {
					this.showPet(listItem2);
					break;
				}
				break;
			}
		}
		return false;
	}

	@Override
	public final void onEnter() {
	}

	@Override
	public final void onExit() {
	}
}
