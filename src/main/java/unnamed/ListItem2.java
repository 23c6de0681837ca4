package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListItem2 implements Drawable {
    public StatusEffect skill;
    public int level;

    public ListItem2() {
        this.skill = null;
        this.level = 0;
    }

    public ListItem2(final StatusEffect skill, final int amount) {
        this.skill = null;
        this.level = 0;
        this.skill = skill;
        this.level = amount;
    }

    public int measure() {
        return DrawUtil.lineHeight;
    }

    public void paint(Graphics g, int x, int y, int width, boolean selected) {
        if (selected) {
            g.setColor(0xf9dd89);
        } else {
            g.setColor(0x000000);
        }
        g.drawString(skill.name, x + 4, y, Graphics.TOP | Graphics.LEFT);
        final String text = "" + level;
        g.drawString(text, x + width - 8, y, Graphics.TOP | Graphics.RIGHT);
    }
}
