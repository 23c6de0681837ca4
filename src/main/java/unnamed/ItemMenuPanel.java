/*
 * An inventory screen with four category tabs: a tab strip on top, a scroll list of item stacks in
 * the middle and a three-line description panel at the bottom, with divider rows between them.
 * Left and right switch tabs and rebuild the list from GameWorld's category query. Up and down
 * move the selection and refresh the description. The select key opens a modal option dialog that
 * uses, discards or equips the highlighted stack. Use and equip open further blocking dialogs
 * before the list and description are updated.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScreen;

public final class ItemMenuPanel extends BaseScreen {

	public ItemMenuPanel() {
		super(DrawUtil.loadImage("/menu_item.png"));
		itemList = new ScrollList();
		tabImage = DrawUtil.loadImage("/item.png");
		tabTextOffset = tabImage.getHeight() + DrawUtil.lineHeight / 2;
	}

	public final void layout() {
		// The stack runs top to bottom as a 4-pixel margin, the tab strip, a divider row, the
		// list, a second divider row and the detail panel. The list height subtracts the margins,
		// the detail height and the second divider so everything fits within height.
		int curY = 4 + tabTextOffset;
		addRowAt(curY);
		curY += DividerLines.lineCount;

		itemList.x = 4;
		itemList.y = curY;
		itemList.width = width - 8;
		itemList.height = height - curY - 4 - detailHeight - DividerLines.lineCount;
		refreshItems();
		addChild(itemList);
		curY += itemList.height;

		addRowAt(curY);
		curY += DividerLines.lineCount;

		detailPanel.x = 4;
		detailPanel.y = curY;
		detailPanel.width = width - 8;
		detailPanel.height = detailHeight;
		addChild(detailPanel);
		updateDetail();

		// The inner width is split evenly among the four tabs; a width of 176 gives (176-8)/4 = 42
		// pixels per tab.
		tabWidth = (width - 8) / tabNames.length;
	}

	/**
	 * Clearing the list and resetting its scroll first means a tab switch never shows the previous
	 * tab's stacks. The four tab names map to categories 1, 2, 4 and 6.
	 */
	private void refreshItems() {
		itemList.clearItems();
		itemList.reset();

		Vector items = null;
		if (tabNames[tabIndex].equals("恢复")) {
			items = GameWorld.instance.getItemsByCategory(1);
		} else if (tabNames[tabIndex].equals("捕捉")) {
			items = GameWorld.instance.getItemsByCategory(2);
		} else if (tabNames[tabIndex].equals("特殊")) {
			items = GameWorld.instance.getItemsByCategory(4);
		} else if (tabNames[tabIndex].equals("徽章")) {
			items = GameWorld.instance.getItemsByCategory(6);
		}

		for (int i = 0; i < items.size(); i++) {
			ItemStack item = (ItemStack) items.elementAt(i);
			itemList.addItem(item);
		}

		// The selection changes after refilling, so the description must follow it.
		updateDetail();
	}

	// ---- Paint ----

	public final void paint(Graphics g, int ox, int oy) {
		g.setColor(0x25788A);
		g.fillRect(ox, oy, width, height - detailPanel.height);

		g.setColor(0x946C52);
		g.fillRect(ox, oy + height - detailPanel.height - BasePanel.borderColors.length, width,
				detailPanel.height + BasePanel.borderColors.length);

		// animTick cycles 0 to 19 once per paint. Divided by 4 it steps 0 to 4, so the arrows
		// drift up to 4 pixels outward and then snap back.
		animTick = (animTick + 1) % 20;
		// The tab image holds one frame per tab side by side, and frame idx starts at
		// idx*tabFrameWidth.
		int tabFrameWidth = tabImage.getWidth() / tabNames.length;
		int y = oy + 4;
		int cx = ox + 4 + tabWidth / 2;
		for (int idx = 0; idx < tabNames.length; idx++) {
			DrawUtil.drawRegion(g, tabImage, idx * tabFrameWidth, 0, tabFrameWidth, tabImage.getHeight(), 0, cx, y, Graphics.TOP | Graphics.HCENTER);
			// Only the selected tab gets its name drawn under the icon.
			if (idx == tabIndex) {
				DrawUtil.drawText(g, 0x614D39, 0xFFFDB0, tabNames[idx], cx, y + tabTextOffset, Graphics.BOTTOM | Graphics.HCENTER);
			}
			cx += tabWidth;
		}

		DrawUtil.drawTransformed(g, GameResources.bigArrowImage, 0, ox + 4 + 1 - animTick / 4, y + tabTextOffset, Graphics.BOTTOM | Graphics.LEFT);
		DrawUtil.drawTransformed(g, GameResources.bigArrowImage, 2, ox + width - 5 + animTick / 4, y + tabTextOffset, Graphics.BOTTOM | Graphics.RIGHT);

		super.paintChildren(g, ox, oy);
	}

	// ---- Key input ----

	public final boolean keyPressed(int key, int heldKey) {
		detailPanel.update();
		switch (key) {
		case -6:
			tabNames[tabIndex].equals("徽章");
			break;
		case Canvas.KEY_NUM4:
			// Adding the tab count before the modulo keeps the index non-negative: from tab 0,
			// (0-1+4)%4 = 3.
			tabIndex = (tabIndex - 1 + tabNames.length) % tabNames.length;
			refreshItems();
			break;
		case Canvas.KEY_NUM6:
			tabIndex = (tabIndex + 1 + tabNames.length) % tabNames.length;
			refreshItems();
			break;
		case Canvas.KEY_NUM2:
			itemList.moveUp();
			updateDetail();
			break;
		case Canvas.KEY_NUM8:
			itemList.moveDown();
			updateDetail();
			break;
		case Canvas.KEY_NUM5:
			// An empty tab has nothing to act on, so no dialog opens.
			if (itemList.size() == 0) {
				return false;
			}
			MessageDialog dlg;
			// The recovery tab offers use, discard and back. The special tab offers nothing. The
			// badge tab offers equip. Any other tab offers discard.
			if (tabNames[tabIndex].equals("恢复")) {
				dlg = new MessageDialog(useOptions, 4, 1, true);
			} else if (tabNames[tabIndex].equals("特殊")) {
				return false;
			} else if (tabNames[tabIndex].equals("徽章")) {
				dlg = new MessageDialog(equipOptions, 4, 1, true);
			} else {
				dlg = new MessageDialog(discardOptions, 4, 1, true);
			}
			dlg.run();
			// A non-zero depth means the dialog was cancelled rather than confirmed.
			if (dlg.getDepth() != 0) {
				break;
			}
			String choice = dlg.getSelectedText();
			if (choice.equals("使用")) {
				ItemStack item = getSelectedItem();
				if (item == null) {
					return false;
				}
				// The cast relies on use being offered only on the recovery tab. Target type 2
				// asks only for confirmation with a single option; otherwise there is one entry
				// per party member showing HP and MP.
				if (((ItemEffect) item.item).targetType == 2) {
					dlg = new MessageDialog(new String[] { "全部" }, 4, 1, true);
				} else {
					String[] names = new String[GameWorld.instance.party.length];
					for (int idx = 0; idx < names.length; idx++) {
						Monster member = GameWorld.instance.party[idx];
						names[idx] = member.name + "\n";
						names[idx] += "生命:" + member.getHp() + "/" + member.maxHp + "\n";
						names[idx] += "内力:" + member.getMp() + "/" + member.maxMp;
					}
					dlg = new MessageDialog(names, 4, 1, true);
				}
				dlg.run();
				if (dlg.getDepth() != 0) {
					break;
				}
				// The whole-party choice applies the effect to every member with no check on
				// whether they are dead.
				if (dlg.getSelectedText().equals("全部")) {
					for (int idx = 0; idx < GameWorld.instance.party.length; idx++) {
						Monster member = GameWorld.instance.party[idx];
						item.item.calcDamage(null, member);
					}
				} else {
					// The names were built in party order, so the dialog index is the party index.
					Monster member = GameWorld.instance.party[dlg.getSelectedIndex()];
					if (member.isDead() && !item.item.canTargetDead()) {
						(new MessageBox("无法对已死亡的神兽使用!")).run();
						break;
					}
					item.item.calcDamage(null, member);
				}
				// One unit is consumed per use, even for a whole-party effect. At zero the stack
				// leaves both the list and the world, and the description refreshes.
				item.count--;
				if (item.count <= 0) {
					itemList.removeItem(item);
					GameWorld.instance.removeStack(item);
					updateDetail();
				}
				(new MessageBox("使用成功")).run();
			} else if (choice.equals("丢弃")) {
				ItemStack item = getSelectedItem();
				if (item == null) {
					return false;
				}
				// Discarding removes the entire stack regardless of its count.
				itemList.removeItem(item);
				GameWorld.instance.removeStack(item);
				updateDetail();
			} else if (choice.equals("装备")) {
				openEquipMenu();
			}
			break;
		default:
			return false;
		}
		return false;
	}

	/**
	 * Runs its own blocking loop. Each pass takes one key from GameScreen, forwards navigation
	 * keys to the menu, repaints, flushes and sleeps 30 ms. The select key and key -7 close the
	 * menu.
	 */
	private void openEquipMenu() {
		String[][] choices = EquipScreen.buildEquipLists();
		ChoiceMenu menu = new ChoiceMenu("装备", choices[0], choices[1]);
		DialogPanel panel = new DialogPanel(menu);
		panel.show();
		Graphics g = GameScreen.gfx;
		for (;;) {
			int key = GameScreen.consumeKey();
			switch (key) {
			case -7:
				break;
			case Canvas.KEY_NUM5: {
				int idx = menu.getSelectedIndex();
				// Any slot other than the first needs unlock 7. A failed attempt closes the menu;
				// a successful one rebuilds the choices before equipping.
				if (idx > 0 && !UnlockScreen.unlock7) {
					if (!UnlockScreen.tryUnlock(7)) {
						break;
					}
					String[][] refreshed = EquipScreen.buildEquipLists();
					menu.setChoices(refreshed[0], refreshed[1]);
				}
				ItemStack item = getSelectedItem();
				// Type 6 matches the badge category. equip returning 0 counts as success, and the
				// list is rebuilt either way.
				if (item != null && item.item.type == 6) {
					if (GameWorld.instance.player.equip((EquipBonus) item.item, idx) == 0) {
						(new MessageBox("装备成功，请按快捷键7键到人物栏查看装备情况.")).run();
					}
					refreshItems();
				}
				break;
			}
			default:
				menu.keyPressed(key, key);
				panel.paint(g);
				GameScreen.instance.flushGraphics();
				DrawUtil.sleep(30L);
				continue;
			}
			// every key other than navigation closes the menu
			panel.hide();
			return;
		}
	}

	/**
	 * Returns null when the list has no selection, for example when a tab is empty.
	 */
	private ItemStack getSelectedItem() {
		Drawable d = itemList.getSelected();
		if (d == null) {
			return null;
		}
		return (ItemStack) d;
	}

	private void updateDetail() {
		ItemStack item = getSelectedItem();
		if (item != null) {
			detailPanel.setText(item.item.getDescription());
		} else {
			detailPanel.setText("");
		}
	}

	public final void onEnter() {
		refreshItems();
	}

	public final void onExit() {
	}

	private ScrollList itemList;
	private static int tabTextOffset = 0;
	private ScrollText detailPanel = new ScrollText();
	/**
	 * The detail panel is three text lines tall.
	 */
	private static int detailHeight = 3 * DrawUtil.lineHeight;
	private int tabIndex = 0;
	private int tabWidth = 0;
	private static final String[] tabNames = { "恢复", "捕捉", "特殊", "徽章" };
	private Image tabImage = null;
	private int animTick = 0;
	private static String[] useOptions;
	private static String[] discardOptions;
	private static String[] equipOptions;
	static {
		useOptions = (new String[] { "使用", "丢弃", "返回" });
		discardOptions = (new String[] { "返回", "丢弃" });
		equipOptions = (new String[] { "返回", "装备" });
	}
}
