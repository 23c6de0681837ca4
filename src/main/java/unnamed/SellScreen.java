/*
 * A screen for selling inventory items. The list holds every non-empty item stack whose item type
 * is not 4, priced at half the item's power. A detail box below shows the selected item's
 * description, and a header shows the player's money. Confirming opens a quantity box that runs
 * its own frame loop inside keyPressed. That loop reads keys from GameScreen and draws straight to
 * GameScreen.gfx until the player backs out or a sale succeeds. A sale removes the stack count
 * from the world inventory first, and credits money only when that works.
 */
package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SellScreen extends BaseScreen {
	
	private ScrollList listPanel = new ScrollList();
	private ScrollText detailPanel = new ScrollText();
	private int tick = 0;
	
	public SellScreen() {
		super("\u5356\u51fa");
	}
	
	public final void paint(Graphics g, int sx, int sy) {
		tick = (tick + 1) % 20;
		
		g.setColor(0xffe44b);
		g.drawString("\u62e5\u6709\u91d1\u94b1:" + GameWorld.instance.points, sx + width / 2, sy + 4, Graphics.TOP | Graphics.HCENTER);
		
		super.paintChildren(g, sx, sy);
	}
	
	public final void layout() {
		int y = 4;
		
		y += DrawUtil.lineHeight;
		addRowAt(y);
		y += DividerLines.lineCount;
		
		listPanel.x = 4;
		listPanel.y = y;
		listPanel.width = width - 8;
		// The list leaves room for the detail box and the second divider below it.
		listPanel.height = height - y - ScrollText.detailHeight - DividerLines.lineCount;
		loadSellItems();
		addChild(listPanel);
		
		y += listPanel.height;
		addRowAt(y);
		y += DividerLines.lineCount;
		
		detailPanel.x = 4;
		detailPanel.y = y;
		detailPanel.width = width - 8;
		detailPanel.height = ScrollText.detailHeight;
		refreshDetail();
		addChild(detailPanel);
	}
	
	private void loadSellItems() {
		listPanel.clearItems();
		
		for (int i = 0; i < GameWorld.instance.items.length; i++) {
			ItemStack item = GameWorld.instance.items[i];
			
			if (item != null) {
				// Type 4 items are never offered. Integer division rounds the price down, so power
				// 15 sells for 7 each.
				if (item.item.type != 4)
					listPanel.addItem(new ItemRow(item, item.item.power / 2));
			}
		}
		
		// Keeps the selection in range after a reload has shrunk the list.
		listPanel.clampSelection();
	}
	
	private ItemRow selectedItem() {
		Drawable selected = listPanel.getSelected();
		if (selected == null)
			return null;
		return (ItemRow) selected;
	}
	
	private void refreshDetail() {
		ItemRow item = selectedItem();
		
		if (item == null) {
			detailPanel.setText(null);
		}
		else {
			detailPanel.setText(item.item.item.getDescription());
		}
	}
	
	public final boolean keyPressed(int keyCode, int heldKey) {
		ItemRow item;
		
		// Advances the detail text on every key press.
		detailPanel.update();
		
		switch (keyCode) {
		case Canvas.KEY_NUM2:	// \u4e0a
			listPanel.moveUp();
			refreshDetail();
			break;
		case Canvas.KEY_NUM8:	// \u4e0b
			listPanel.moveDown();
			refreshDetail();
			break;
		case Canvas.KEY_NUM5:	// \u786e\u5b9a
			item = selectedItem();
			if (item == null)
				break;
			
			final int boxWidth = 100;
			// The box holds three rows of one line plus 2 pixels each, with 4 pixels of margin
			// above and below. It is centred on this.panel, which DialogPanel sets, so the screen
			// must be hosted in a panel before confirm is pressed.
			final int boxHeight = (DrawUtil.lineHeight + 2) * 3 + 4 * 2;
			final int boxX = this.panel.x + (this.panel.width - boxWidth) / 2;
			final int boxY = this.panel.y + (this.panel.height - boxHeight) / 2;
			final Graphics boxGfx = GameScreen.gfx;
			
			int sellCount = 0;
			int sellPoints = 0;
			int cursorEffect = 0;
			
			// Nothing else on this screen repaints while the loop runs. The box is drawn over
			// whatever the last frame left and then flushed each pass.
			while (true) {
				cursorEffect = (cursorEffect + 1) % 20;
				long waitStart = System.currentTimeMillis();
				
				int key = GameScreen.consumeKey();
				boolean exitBox = false;
				switch (key) {
					case Canvas.KEY_NUM4:	// \u5de6
						// The count stays between 0 and the stack size, and the total is
						// recomputed each time. For example, a price of 7 and a count of 3 give
						// 21.
						sellCount -= 1;
						if (sellCount < 0)
							sellCount = 0;
						sellPoints = item.price * sellCount;
						break;
					
					case Canvas.KEY_NUM6:	// \u53f3
						sellCount += 1;
						if (sellCount > item.item.count)
							sellCount = item.item.count;
						sellPoints = item.price * sellCount;
						break;
					
					case -7:	// \u8fd4\u56de
						exitBox = true;
						break;
					
					case Canvas.KEY_NUM5:	// \u786e\u5b9a
						// Confirming with zero selected does nothing and keeps the box open.
						if (sellCount == 0)
							break;
						
						// A negative code shows the matching error for 2000 ms and keeps the box
						// open. Money is only added after the items are removed.
						int errcode = GameWorld.instance.removeItemStack(item.item.item, sellCount);
						if (errcode < 0) {
							new MessageBox(GameWorld.getErrorMessage(errcode), 2000L).run();
							break;
						}
						
						GameWorld.instance.addPoints(sellPoints);
						new MessageBox("\u5356\u51fa\u6210\u529f", 2000L).run();
						
						// The list is rebuilt only when the stack runs out, which drops the empty
						// row.
						if (item.item.count <= 0)
							loadSellItems();
						exitBox = true;
						break;
				}
				if (exitBox)
					break;
				
				int lineY = boxY + 4;
				
				boxGfx.setColor(0x938161);
				boxGfx.fillRect(boxX, lineY, boxWidth, (DrawUtil.lineHeight << 1) + 4);
				
				// \u7ed8\u5236\u540d\u5b57
				DrawUtil.drawText(boxGfx, 0, 0xffffff, item.item.item.name, boxX + boxWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
				
				lineY += DrawUtil.lineHeight + 2;
				
				DrawUtil.drawText(boxGfx, 0x311b06, 0xffe06b, "" + sellPoints + " " + "\u94b1", boxX + boxWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
				
				lineY += DrawUtil.lineHeight + 2;
				
				boxGfx.setColor(0xc5b096);	//12955798#
				boxGfx.fillRect(boxX, lineY, boxWidth, DrawUtil.lineHeight + 2);
				
				lineY += (DrawUtil.lineHeight) / 2 + 1;
				
				DrawUtil.drawNumber(boxGfx, GameResources.fontImage, sellCount, boxX + boxWidth / 2, lineY, Graphics.VCENTER | Graphics.HCENTER);
				// cursorEffect / 4 moves each arrow outward by 0 to 4 pixels during its 20-step
				// cycle.
				DrawUtil.drawTransformed(boxGfx, GameResources.cursorImage, 0, boxX + 4 + 5 - cursorEffect / 4, lineY, Graphics.VCENTER | Graphics.LEFT);
				DrawUtil.drawTransformed(boxGfx, GameResources.cursorImage, 2, boxX + boxWidth - 4 - 5 + cursorEffect / 4, lineY, Graphics.VCENTER | Graphics.RIGHT);
				
				BasePanel.drawFrame(boxGfx, BasePanel.borderColors, boxX, boxY, boxWidth, boxHeight);
				
				GameScreen.instance.flushGraphics();
				
				// Aims for about 33 ms per frame but always sleeps at least 5 ms. For example, 20
				// ms of work leads to a 13 ms sleep.
				long waitTime = Math.max(5L, 33L - (System.currentTimeMillis() - waitStart));
				DrawUtil.sleep(waitTime);
			}
			
			break;
		}
		
		return false;
	}
	
	public final void onEnter() {
	}
	
	public final void onExit() {
	}
}
