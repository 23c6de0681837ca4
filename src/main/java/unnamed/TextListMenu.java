/*
 * Scrolling list of text rows, each made of a label and a value stored at the same index in two
 * parallel vectors. moveUp and moveDown wrap the selection, and scrollToSelection adjusts topIndex
 * so the selected row stays visible. paint draws as many rows as fit, highlights the selected one
 * and adds a scroll bar when there are more rows than fit. onKey maps keys 2 and 8 to the two
 * moves.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextListMenu extends Tweened {
    private Vector labels;
    private Vector values;
    /**
     * Index of the first visible row.
     */
    private int topIndex;
    private int selected;
    private int highlightColor;
    private int selectedTextColor;
    private int textColor;

    public TextListMenu() {
        super(1);
        this.labels = null;
        this.values = null;
        this.topIndex = 0;
        this.selected = 0;
        this.highlightColor = 0x011f27;
        this.selectedTextColor = 0xffffff;
        this.textColor = 0xffffff;
        this.labels = new Vector();
        this.values = new Vector();
    }

    public void moveUp() {
        final int count = this.labels.size();
        if (count > 0) {
            // Adding count before the modulo wraps from the first row to the last.
            this.selected = (this.selected - 1 + count) % count;
            this.scrollToSelection();
        }
    }

    public void moveDown() {
        final int count = this.labels.size();
        if (count > 0) {
            this.selected = (this.selected + 1) % count;
            this.scrollToSelection();
        }
    }

    private void scrollToSelection() {
        final int maxRows = this.height / DrawUtil.lineHeight;
        if (this.selected < this.topIndex) {
            this.topIndex = this.selected;
        } else if (this.selected >= this.topIndex + maxRows - 1) {
            this.topIndex = this.selected - maxRows + 1;
        }
    }

    public void paint(final Graphics g, final int offsetX, final int offsetY) {
        final int labelsSize = this.labels.size();
        // Nothing is drawn when the list is empty or when the two vectors differ in size.
        if (labelsSize != 0 && labelsSize == this.values.size()) {
            final int maxRows = this.height / DrawUtil.lineHeight;
            if (maxRows <= 0) {
                return;
            }
            // When there are more rows than fit, the scroll bar is drawn and values move 6 pixels
            // further left to clear it.
            final boolean needsScroll = maxRows < this.labels.size();
            for (int row = 0; row < maxRows; ++row) {
                final int x = offsetX + 6;
                final int y = offsetY + row * DrawUtil.lineHeight;
                final int index = row + this.topIndex;
                if (index >= 0 && index < this.labels.size()) {
                    if (index == this.selected) {
                        g.setColor(this.highlightColor);
                        g.fillRect(offsetX, y, this.width - 1, DrawUtil.lineHeight);
                        g.setColor(this.selectedTextColor);
                    } else {
                        g.setColor(this.textColor);
                    }
                    final String label = (index >= 0 && index < this.labels.size()) ? ((String) this.labels.elementAt(index)) : null;
                    final String value = (index >= 0 && index < this.values.size())
                            ? ((String) this.values.elementAt(index)) : null;
                    if (label != null) {
                        // A row with only a label or only a value is centred; a row with both has
                        // the label on the left and the value on the right.
                        if (value == null) {
                            g.drawString(label, offsetX + this.width / 2, y, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (value != null) {
                        if (label == null) {
                            g.drawString(value, offsetX + this.width / 2, y, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            g.drawString(value, offsetX + this.width - 6 - (needsScroll ? 6 : 0), y,
                                    Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                }
            }
            if (needsScroll) {
                // The scroll bar takes the rightmost 6 pixels over the full height.
                DrawUtil.drawScrollBar(g, this.labels.size(), this.topIndex, maxRows, offsetX + this.width - 6, offsetY,
                        this.height);
            }
            return;
        }
    }

    /**
     * Label and value are always added together so the vectors stay in step; either one may be
     * null.
     */
    public void addItem(final String label, final String value) {
        this.labels.addElement(label);
        this.values.addElement(value);
    }

    public int getSelectedIndex() {
        return this.selected;
    }

    /**
     * Leaves selected and topIndex unchanged; clampSelection or reset adjusts them.
     */
    public void clear() {
        this.labels.removeAllElements();
        this.values.removeAllElements();
    }

    public String getSelectedLabel() {
        if (this.selected >= 0 && this.selected < this.labels.size()) {
            return (String) this.labels.elementAt(this.selected);
        }
        return null;
    }

    public void clampSelection() {
        // On an empty list, selected becomes -1 and topIndex 0.
        if (this.selected >= this.labels.size()) {
            this.selected = this.labels.size() - 1;
        }
        final int maxRows = this.height / DrawUtil.lineHeight;
        // Puts the selection on the last visible row when it lies beyond the first page.
        this.topIndex = Math.max(0, this.selected - maxRows + 1);
    }

    public void reset() {
        this.selected = 0;
        this.topIndex = 0;
    }

    @Override
    public void onKey(final int key, final int heldKey) {
        switch (key) {
            case Canvas.KEY_NUM2: {
                this.moveUp();
                return;
            }
            case Canvas.KEY_NUM8: {
                this.moveDown();
                break;
            }
        }
    }
}
