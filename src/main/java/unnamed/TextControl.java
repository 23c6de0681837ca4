/*
 * A scrollable text box. setText counts wrapped lines at width minus 6, keeping that strip for the
 * scrollbar. scrollOffset counts whole lines. paint shifts the text up by that many lines and adds
 * a scrollbar only when the text has more lines than fit. onKey scrolls on held keys 2 and 8.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextControl extends Tweened {
	private String text = null;
	public TextControl() { super(1); }
	public final void setText(String text) {
		this.text = text;
		// The line count uses the current width, so width must be set before setText. scrollOffset
		// is not reset here.
		this.lineCount = DrawUtil.countLines(text, this.width - 6);
	}
	private int scrollOffset = 0;
	public final void scrollUp() { if(scrollOffset > 0) --scrollOffset; }
	public final void scrollDown() {
		if(text == null) return;
		int visibleLines = this.height / DrawUtil.lineHeight;
		// Scrolling stops once the last line is visible. With height 60, lineHeight 15 and 10
		// lines, 4 lines show and the offset tops out at 6.
		if(this.scrollOffset + visibleLines < this.lineCount) ++this.scrollOffset;
	}
	public final void paint(Graphics g, int x, int y) {
		if(this.text == null) return;
		
		int visibleLines = this.height / DrawUtil.lineHeight;
		// A box shorter than one line draws nothing.
		if(visibleLines == 0) return;
		
		boolean isScrollbarNeeded = visibleLines < this.lineCount;
		DrawUtil.drawText(g, this.text, this.textColor, y - this.scrollOffset * DrawUtil.lineHeight, x, y, this.width - 6, this.height, true);
		
		if(isScrollbarNeeded)
			DrawUtil.drawScrollBar(g, this.lineCount, this.scrollOffset, visibleLines, x + this.width - 6, y, this.height);
	}
	public int textColor = 0xffffff;
	private int lineCount = 0;
	public final void onKey(int key, int heldKey) {
		switch(heldKey) {
			case Canvas.KEY_NUM2: { scrollUp(); } break;
			case Canvas.KEY_NUM8: { scrollDown(); } break;
		}
	}
}
