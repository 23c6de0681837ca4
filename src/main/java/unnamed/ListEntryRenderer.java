/*
 * Draws one fixed-height row for a monster data entry: its id and name, or its id with question
 * marks until seen is set. The row is highlighted when hovered.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListEntryRenderer implements Drawable {
	public ListEntryRenderer() {
		seen = false;
		entry = null;
	}

	public final int measure() {
		return DrawUtil.lineHeight;
	}

	public final void paint(Graphics g, int x, int y, int width, boolean hovered) {
		if (hovered) {
			g.setColor(0xF9DD89);
		} else {
			g.setColor(0);
		}
		if (seen) {
			g.drawString(entry.id + ". " + entry.name, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.drawString(entry.id + ". " + "???", x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public boolean seen;
	public MonsterData entry;
}
