package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen that fills a scroll list with blinking text labels and records which soft key or
 * confirm key was used to close it.
 */
public final class ListMenu extends BaseScreen {
    public ScrollList list = new ScrollList();
    /**
     * Starts at 1 and is set to 1 by the -7 soft key, or to 0 by the -6 soft key or key 5; callers
     * read it with getState.
     */
    private int state;

    public ListMenu(Image bg, String[] items) {
        super(bg);
        state = 1;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                list.addItem(new BlinkingLabel(items[i]));
            }
        }
    }

    public void paint(Graphics g, int x, int y) {
        super.paintChildren(g, x, y);
    }

    public void layout() {
        list.x = 4;
        list.y = 4;
        list.width = width - 8;
        list.height = height - 8;
        addChild(list);
    }

    /**
     * Returns true only for the keys that set state; the list movement keys return false.
     */
    public boolean keyPressed(int key, int heldKey) {
        // -7 / -6 are the soft keys
        switch (key) {
        case -7:
            state = 1;
            return true;
        case -6:
        case Canvas.KEY_NUM5:
            state = 0;
            return true;
        case Canvas.KEY_NUM2:
            list.moveUp();
            break;
        case Canvas.KEY_NUM8:
            list.moveDown();
            break;
        }
        return false;
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public int getState() {
        return this.state;
    }
}
