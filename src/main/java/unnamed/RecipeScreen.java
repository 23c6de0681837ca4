/*
 * A recipe browser with three tier tabs. Each tab shows one row of the recipe table from
 * GameResources.loadMergeRules, but only if GameWorld reports that tier as open. Otherwise the
 * list is left empty and the title says the tier is locked. Keys 4 and 6 change the tab and reload
 * both the list and the title. Confirm opens a PetPanel for the chosen recipe inside a
 * DialogPanel. keyPressed always returns false.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RecipeScreen extends BaseScreen {
	
	private ScrollList list = new ScrollList();
	private int selectedTier = 0;
	private int columnWidth = 0;
	
	private static final String[] tiers = {"1\u661f", "2\u661f", "3\u661f"};
	
	public RecipeScreen() {
		super("\u5408\u6210\u914d\u65b9");
	}
	
	
	public final void layout() {
		// The tab row is one text line high, plus a 4-pixel top margin, followed by a divider, and
		// the list takes the rest of the height.
		int y = 4;
		y += DrawUtil.lineHeight;
		addRowAt(y);
		y += DividerLines.lineCount;
		
		list.x = 4;
		list.y = y;
		list.width = width - 8;
		list.height = height - y - 4;
		loadRecipes();
		addChild(list);
		
		// Each tab gets an equal share of the inner width. For example, a width of 176 gives (176
		// - 8) / 3 = 56.
		columnWidth = (width - 8) / tiers.length;
	}
	
	private void loadRecipes() {
		// The list is cleared before any checks, so missing rules or a locked tier leave it empty
		// rather than showing the previous tab.
		list.clearItems();
		list.reset();
		
		ListItem[][] rules = GameResources.loadMergeRules();
		if (rules == null)
			return;
		
		ListItem[] recipes = null;
		// The tab is matched by its label. Tiers 2 and 3 check that the table has enough rows, but
		// tier 1 reads rules[0] with no length check.
		if (tiers[selectedTier].equals("1\u661f") && GameWorld.instance.isRecipeTierOpen(1)) {
			recipes = rules[0];
		}
		else if (tiers[selectedTier].equals("2\u661f") && rules.length >= 2 && GameWorld.instance.isRecipeTierOpen(2)) {
			recipes = rules[1];
		}
		else if (tiers[selectedTier].equals("3\u661f") && rules.length >= 3 && GameWorld.instance.isRecipeTierOpen(3)) {
			recipes = rules[2];
		}
		
		if (recipes == null)
			return;
		
		for (int i = 0; i < recipes.length; i++) {
			list.addItem(recipes[i]);
		}
	}
	
	/**
	 * Every locked tier shares the same title text.
	 */
	private void updateTitle() {
		if (tiers[selectedTier].equals("1\u661f")) {
			if (GameWorld.instance.isRecipeTierOpen(1))
				title = "1\u661f\u5408\u6210\u914d\u65b9";
			else
				title = "\u914d\u65b9\u672a\u5f00\u542f";
		}
		else if (tiers[selectedTier].equals("2\u661f")) {
			if (GameWorld.instance.isRecipeTierOpen(2))
				title = "2\u661f\u5408\u6210\u914d\u65b9";
			else
				title = "\u914d\u65b9\u672a\u5f00\u542f";
		}
		else if (tiers[selectedTier].equals("3\u661f")) {
			if (GameWorld.instance.isRecipeTierOpen(3))
				title = "3\u661f\u5408\u6210\u914d\u65b9";
			else
				title = "\u914d\u65b9\u672a\u5f00\u542f";
		}
	}
	
	public final void paint(Graphics g, int sx, int sy) {
		g.setColor(0x25788a);
		g.fillRect(sx, sy, width, height);
		g.setColor(0x946c52);
		// The bottom strip is as tall as the number of border colours.
		g.fillRect(sx, sy + height - BasePanel.borderColors.length, width, BasePanel.borderColors.length);
		
		int tabX = sx + 4;
		
		// Unselected tabs are drawn first, centred in their columns. The selected tab is then
		// drawn on its own, on a filled box and in a lighter colour.
		for (int i = 0; i < tiers.length; i++, tabX += columnWidth) {
			if (i == selectedTier)
				continue;
			
			g.setColor(0x021f25);
			g.drawString(tiers[i], tabX + columnWidth / 2, sy + 4, Graphics.TOP | Graphics.HCENTER);
		}
		
		g.setColor(0x011f29);
		g.fillRect(sx + 4 + columnWidth * selectedTier, sy + 4, columnWidth, DrawUtil.lineHeight);
		g.setColor(0xf9dd89);
		g.drawString(tiers[selectedTier], sx + 4 + columnWidth * selectedTier + columnWidth / 2, sy + 4, Graphics.TOP | Graphics.HCENTER);

		
		super.paintChildren(g, sx, sy);
	}
	
	public final boolean keyPressed(int keyCode, int heldKey) {
		switch (keyCode) {
		case Canvas.KEY_NUM2:	// \u4e0a
			list.moveUp();
			break;
		case Canvas.KEY_NUM8:	// \u4e0b
			list.moveDown();
			break;
		case Canvas.KEY_NUM4:	// \u5de6
			// Wraps around, so moving left from the first tab goes to the third.
			selectedTier = (selectedTier - 1 + tiers.length) % tiers.length;
			loadRecipes();
			updateTitle();
			break;
		case Canvas.KEY_NUM6:	// \u53f3
			selectedTier = (selectedTier + 1 + tiers.length) % tiers.length;
			loadRecipes();
			updateTitle();
			break;
			
		case Canvas.KEY_NUM5:	// \u786e\u5b9a
			Drawable d = list.getSelected();
			ListItem item = (d == null ? null : (ListItem) d);
			if (item == null)
				break;
			
			// The recipe rules for the current tier go to PetPanel together with the chosen item.
			PetPanel panel = new PetPanel(item, GameResources.getMergeRules(selectedTier));
			DialogPanel dialog;
			dialog = new DialogPanel(panel);
			dialog.run();
			break;
		}
		
		return false;
	}
	
	/**
	 * Reloading here makes the list and title follow whichever tiers are open each time the screen
	 * is entered.
	 */
	public final void onEnter() {
		loadRecipes();
		updateTitle();
	}
	
	public final void onExit() {
	}
}
