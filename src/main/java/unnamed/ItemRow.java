/*
 * Draws one list row: the item name at the left and the price number right-aligned against the
 * row's width, in a different colour when the row is selected. Each row is one text line tall.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemRow implements Drawable {

    public ItemStack item = null;
    public int price = 0;

    /**
     * The second argument is stored as the displayed price.
     */
    public ItemRow(ItemStack item, int count) {
        this.item = item;
        this.price = count;
    }

    public final void paint(Graphics g, int x, int y, int w, boolean selected) {
        if (item == null) {
            return;
        }
        if (selected) {
            g.setColor(16375177);
        } else {
            g.setColor(0);
        }
        g.drawString(item.item.name, x + 4, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(price + "", x + w - 8, y, Graphics.TOP | Graphics.RIGHT);
    }

    public final int measure() {
        return DrawUtil.lineHeight;
    }
}
