/*
 * Draws a stack of one-pixel horizontal lines, one per colour in BasePanel's border palette, so
 * its height equals that palette's length; it ignores key input.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DividerLines extends Tweened {

	public DividerLines() {
		super(5);
		height = lineCount;
	}

	public final void paint(Graphics g, int x, int y) {
		// The end column is inclusive, so a width of 10 starting at x draws pixels x through x+9.
		int endX = x + width - 1;
		for (int row = 0; row < lineColors.length; row++) {
			int lineY = y + row;
			g.setColor(lineColors[row]);
			g.drawLine(x, lineY, endX, lineY);
		}
	}

	public final void onKey(int key, int heldKey) {
	}

	public static final int lineCount;
	private static int lineColors[];

	static {
		lineCount = (lineColors = BasePanel.borderColors).length;
	}
}
