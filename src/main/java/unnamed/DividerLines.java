package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DividerLines extends Tweened {

	public DividerLines() {
		super(5);
		height = lineCount;
	}

	public final void paint(Graphics g, int x, int y) {
		int x2 = x + width - 1;
		for (int row = 0; row < lineColors.length; row++) {
			int lineY = y + row;
			g.setColor(lineColors[row]);
			g.drawLine(x, lineY, x2, lineY);
		}
	}

	public final void onKey(int key, int rawCode) {
	}

	public static final int lineCount;
	private static int lineColors[];

	static {
		lineCount = (lineColors = BasePanel.borderColors).length;
	}
}
