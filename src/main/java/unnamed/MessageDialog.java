/*
 * A modal list dialog that wraps each option into lines fitting four fifths of the screen width,
 * then sizes and centres itself. It can show a title band that pages through long text. It draws
 * the options with the selected one highlighted and adds a scroll bar when the lines overflow. Up
 * and down cycle the selection and scroll so the whole selected item stays in view. Select sets
 * depth 0, and cancel sets depth 1 when cancelable; callers read depth after run() together with
 * getSelectedText or getSelectedIndex.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public final class MessageDialog extends BasePanel {

	public MessageDialog(String title, String[] items, boolean cancelable) {
		this(title, items, 4, 1, cancelable);
	}

	public MessageDialog(String[] items, boolean cancelable) {
		this(items, 4, cancelable ? 1 : 0, cancelable);
	}

	public MessageDialog(String[] items, int lineSpacing, int fill, boolean cancelable) {
		this(null, items, lineSpacing, fill, cancelable);
	}

	public static boolean confirm(String message, boolean cancelable) {
		// Returns true only when the dialog was confirmed and the first option is the one
		// selected.
		MessageDialog dlg = new MessageDialog(message, new String[] { "确定", "取消" }, 4, cancelable ? 1 : 0, cancelable);
		dlg.run();
		if (dlg.getDepth() == 0 && dlg.getSelectedText().equals("确定")) {
			return true;
		}
		return false;
	}

	public MessageDialog(String title, String[] items, int lineSpacing, int fill, boolean cancelable) {
		// A blank or whitespace-only title is treated as no title at all.
		if (title != null && title.trim().length() != 0) {
			this.title = title;
		}
		this.cancelable = cancelable;
		this.leftSoftKey = 4;
		rightSoftKey = fill;
		backColor = 0x25788A;
		fillColor = 0;
		layoutLines(items);
	}

	private void layoutLines(String[] items) {
		if (items == null) {
			return;
		}
		// The height limit is four fifths of the screen; a title shrinks it to two fifths of that.
		// With screenHeight 320, this gives 256, then 256*2/5 = 102.
		int maxPanelHeight = (GameScreen.screenHeight << 2) / 5;
		if (title != null) {
			maxPanelHeight = (maxPanelHeight << 1) / 5;
		}
		int totalLines = 0;
		int maxPanelWidth = (GameScreen.screenWidth << 2) / 5;
		int maxLineWidth = 0;
		lines = new String[items.length][];
		for (int itemIdx = 0; itemIdx < items.length; itemIdx++) {
			lines[itemIdx] = DrawUtil.wrapText(items[itemIdx], DrawUtil.font, maxPanelWidth - 2 * textPadding);
			totalLines += lines[itemIdx].length;
			for (int lineIdx = 0; lineIdx < lines[itemIdx].length; lineIdx++) {
				maxLineWidth = Math.max(maxLineWidth, DrawUtil.font.stringWidth(lines[itemIdx][lineIdx]));
			}
		}
		if (title == null) {
			// Without a title the panel shrinks to the widest line plus padding on both sides. A
			// widest line of 80 with padding 12 gives 104.
			maxPanelWidth = Math.min(maxPanelWidth, maxLineWidth + 2 * textPadding);
		}
		if (title != null) {
			// titleScrollMax is the index of the last title line. titleVisibleLines is how many
			// lines fit in the title band (12/25 of the screen height) once the taller of the
			// arrow and digit images is taken out.
			titleScrollMax = DrawUtil.countLines(title, maxPanelWidth) - 1;
			titleVisibleLines = ((GameScreen.screenHeight << 2) * 3 / 25 - Math.max(GameResources.bigArrowImage.getHeight(), GameResources.fontImage.getHeight())) / DrawUtil.lineHeight;
		}
		lineTotal = totalLines;
		int maxVisibleLines = maxPanelHeight / DrawUtil.lineHeight;
		int contentHeight;
		// On overflow the view is clipped to the lines that fit, and the panel widens by 10 pixels
		// to make room for the scroll bar drawn near the right edge.
		if (totalLines > maxVisibleLines) {
			contentHeight = maxVisibleLines * DrawUtil.lineHeight;
			scrollable = true;
			maxPanelWidth += 10;
		} else {
			contentHeight = totalLines * DrawUtil.lineHeight;
			scrollable = false;
		}
		int panelHeight = contentHeight + (title == null ? 0 : (GameScreen.screenHeight << 2) * 3 / 25);
		// Adds a 4-pixel border on each side before centring.
		width = maxPanelWidth + 4 + 4;
		height = panelHeight + 4 + 4;
		x = (GameScreen.screenWidth - width) / 2;
		y = (GameScreen.screenHeight - height) / 2;
		visibleCount = Math.min(maxVisibleLines, totalLines);
	}

	public final void paintContent(Graphics g, int ox, int oy) {
		animTick = (animTick + 1) % 20;
		int saved[] = DrawUtil.saveClip(g);
		g.clipRect(x, y, width, height);
		fillRoundPanel(g, ox, oy);
		// A dialog with no lines paints only its frame, and the clip is still restored.
		if (lineTotal == 0) {
			paintPanel(g);
			DrawUtil.restoreClip(g, saved);
			return;
		}

		// The highlight covers every wrapped line of the selected option.
		int selectedHeight = lines[selectedIndex].length * DrawUtil.lineHeight;
		int textStartX = x + textPadding;
		int textStartY = y + 4;
		int contentWidth = width - 2 * textPadding;

		if (title != null) {
			g.setColor(0x011F29);
			g.fillRect(ox, textStartY, width, (GameScreen.screenHeight << 2) * 3 / 25);
			DrawUtil.drawText(g, title, 0xFFFFFF, textStartY - titleScroll * DrawUtil.lineHeight, x + textPadding, textStartY, width - 2 * textPadding, DrawUtil.lineHeight * titleVisibleLines, true);
			textStartY += (GameScreen.screenHeight << 2) * 3 / 25 + 1;
			// Pages hold titleVisibleLines lines each. The indicator shows the current page over
			// the total, so titleScrollMax 7 with 3 visible lines gives 7/3+1 = 3 pages. The
			// arrows sit past the digits and drift by animTick/5, which ranges 0 to 3.
			if (titleScrollMax / titleVisibleLines > 0) {
				DrawUtil.drawNumber(g, GameResources.fontImage, titleScroll / titleVisibleLines + 1, ox + width / 2 - GameResources.digitWidth / 2, textStartY - 1, Graphics.BOTTOM | Graphics.RIGHT);
				DrawUtil.drawSlash(g, GameResources.fontImage, ox + width / 2, textStartY - 1, Graphics.BOTTOM | Graphics.HCENTER);
				DrawUtil.drawNumber(g, GameResources.fontImage, titleScrollMax / titleVisibleLines + 1, ox + width / 2 + GameResources.digitWidth / 2, textStartY - 1, Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(GameResources.bigArrowImage, ox + width / 2 - GameResources.digitWidth / 2 - new StringBuffer().append("").append(titleScroll / titleVisibleLines + 1).toString().length() * GameResources.digitWidth - 4 - animTick / 5, textStartY - 1, Graphics.BOTTOM | Graphics.RIGHT);
				DrawUtil.drawTransformed(g, GameResources.bigArrowImage, 2, ox + width / 2 + GameResources.digitWidth / 2 + new StringBuffer().append("").append(titleScrollMax / titleVisibleLines + 1).toString().length() * GameResources.digitWidth + animTick / 5, textStartY - 1, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		// Starting at line topOffset of item topIndex, this walks lines across item boundaries
		// until visibleCount lines are drawn. drawY keeps the first row's position for the scroll
		// bar.
		int itemIndex = topIndex;
		int lineIndex = topOffset;
		int drawY = textStartY;
		int drawn = 0;
		do {
			if (drawn >= visibleCount) {
				break;
			}
			if (itemIndex == selectedIndex && lineIndex == 0) {
				g.setColor(0x011F27);
				g.fillRect(textStartX, textStartY, contentWidth - 1, selectedHeight);
			}
			if (itemIndex == selectedIndex) {
				g.setColor(selectedColor);
			} else {
				g.setColor(fillColor);
			}
			g.drawString(lines[itemIndex][lineIndex], ox + width / 2, textStartY, Graphics.TOP | Graphics.HCENTER);
			lineIndex++;
			if (lineIndex >= lines[itemIndex].length) {
				lineIndex = 0;
				itemIndex++;
			}
			drawn++;
			textStartY += DrawUtil.lineHeight;
		} while (true);

		if (scrollable) {
			int scrollLineIdx = lineStart(topIndex);
			int barY = drawY;
			int barHeight = height - 4 - drawY + oy;
			// The bar position is the absolute index of the top visible line: the lines before
			// topIndex plus topOffset.
			DrawUtil.drawScrollBar(g, lineTotal, scrollLineIdx + topOffset, visibleCount, (x + width) - 6, barY, barHeight);
		}

		paintPanel(g);
		DrawUtil.restoreClip(g, saved);
	}

	public final boolean onKey(int key, int heldKey) {
		switch (key) {
		case Canvas.KEY_NUM6:
			if (titleScrollMax >= titleVisibleLines) {
				// With P pages, the new scroll is ((page+1+P)%P)*titleVisibleLines. For 3 lines
				// and max 7 (P=3), moving forward from scroll 6 gives (2+1+3)%3 = 0, which wraps
				// to the first page.
				titleScroll = (titleScroll / titleVisibleLines + 1 + titleScrollMax / titleVisibleLines + 1)
						% (titleScrollMax / titleVisibleLines + 1) * titleVisibleLines;
			}
			break;
		case Canvas.KEY_NUM4:
			if (titleScrollMax >= titleVisibleLines) {
				titleScroll = (titleScroll / titleVisibleLines - 1 + titleScrollMax / titleVisibleLines + 1)
						% (titleScrollMax / titleVisibleLines + 1) * titleVisibleLines;
			}
			break;
		case Canvas.KEY_NUM2:
			// Adding the option count keeps the wrap from the first option to the last
			// non-negative.
			selectedIndex = (selectedIndex - 1 + lines.length) % lines.length;
			scrollToSelection();
			break;
		case Canvas.KEY_NUM8:
			selectedIndex = (selectedIndex + 1) % lines.length;
			scrollToSelection();
			break;
		// Key -6 and the centre key both confirm with depth 0.
		case -6:
		case Canvas.KEY_NUM5:
			depth = 0;
			return true;
		// A dialog that is not cancelable ignores this key and stays open.
		case -7:
			if (cancelable) {
				depth = 1;
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * If the selection lies above the view, or is the top item with its first lines scrolled off,
	 * the view snaps to the selection's first line. Otherwise it counts lines from the view top
	 * through the end of the selection, and does nothing if they fit.
	 */
	private void scrollToSelection() {
		if (selectedIndex >= topIndex && (selectedIndex != topIndex || topOffset == 0)) {
			// number of lines from the top of the view to the end of the selected item
			int linesToSelection;
			if (topIndex >= 0 && topIndex < lines.length && selectedIndex >= 0 && selectedIndex < lines.length
					&& topOffset >= 0 && topOffset < lines[topIndex].length) {
				if (topIndex == selectedIndex) {
					linesToSelection = 0;
				} else {
					int count = lines[topIndex].length - topOffset;
					for (int i = topIndex + 1; i < selectedIndex; i++) {
						count += lines[i].length;
					}
					linesToSelection = count + lines[selectedIndex].length;
				}
			} else {
				// A value of -1 always counts as fitting, so invalid indices leave the view
				// unchanged.
				linesToSelection = -1;
			}
			if (linesToSelection <= visibleCount) {
				return;
			}
			// Walks back from the selected item, filling visibleCount lines so the selection ends
			// at the bottom. With lengths [2,3,2], selection 2 and 4 visible lines: item 2 uses 2
			// lines, and item 1 has 3 lines but only 2 spaces remain, so topOffset becomes 1.
			int spaceLeft = visibleCount;
			topIndex = selectedIndex + 1;
			while (spaceLeft > 0) {
				topIndex--;
				if (spaceLeft < lines[topIndex].length) {
					topOffset = lines[topIndex].length - spaceLeft;
					break;
				}
				spaceLeft -= lines[topIndex].length;
				topOffset = 0;
			}
			return;
		}
		topIndex = selectedIndex;
		topOffset = 0;
	}

	/**
	 * Returns the number of wrapped lines before itemIndex, or 0 when the index is out of range.
	 */
	private int lineStart(int itemIndex) {
		if (lines == null || itemIndex < 0 || itemIndex >= lines.length) {
			return 0;
		}
		int total = 0;
		for (int i = 0; i < itemIndex; i++) {
			total += lines[i].length;
		}

		return total;
	}

	/**
	 * Rejoins the selected option's wrapped lines with no separator; callers compare the result
	 * with literal option strings. Returns null when there are no lines or the index is out of
	 * range.
	 */
	public final String getSelectedText() {
		if (selectedIndex < 0 || lines == null || selectedIndex >= lines.length) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (int j = 0; j < lines[selectedIndex].length; j++) {
			buf.append(lines[selectedIndex][j]);
		}

		return buf.toString();
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	private static int borderColor = 0x59483E;
	private static int shadowColor = 0x2E1C10;
	private int visibleCount;
	/**
	 * The horizontal inset applied on each side of the text and used in the wrap width.
	 */
	private int textPadding = 12;
	private int selectedColor = 0xFFE44B;
	private boolean cancelable = true;
	private String lines[][];
	private int lineTotal;
	private boolean scrollable;
	private int selectedIndex;
	private int topIndex;
	private int topOffset;
	private String title;
	private int titleScrollMax;
	private int titleScroll;
	private int titleVisibleLines;
	private int animTick;
}
