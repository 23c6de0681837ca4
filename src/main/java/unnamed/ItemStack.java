/*
 * Pairs a StatusEffect with a count and draws itself as a one-line list row, with the effect's
 * name on the left and the count right-aligned 8 pixels inside the row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemStack implements Drawable {
    public StatusEffect item;
    public int count;

    public ItemStack() {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(final StatusEffect skill, final int amount) {
        this.item = null;
        this.count = 0;
        this.item = skill;
        this.count = amount;
    }

    public int measure() {
        return DrawUtil.lineHeight;
    }

    /**
     * Selected rows use a light gold text colour and others black; item must be non-null here.
     */
    public void paint(Graphics g, int x, int y, int width, boolean selected) {
        if (selected) {
            g.setColor(0xf9dd89);
        } else {
            g.setColor(0x000000);
        }
        g.drawString(item.name, x + 4, y, Graphics.TOP | Graphics.LEFT);
        final String text = "" + count;
        g.drawString(text, x + width - 8, y, Graphics.TOP | Graphics.RIGHT);
    }
}
