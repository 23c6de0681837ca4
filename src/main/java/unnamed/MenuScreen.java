/*
 * Builds a menu screen whose single child is a scrolling list filled with every bestiary entry
 * from the game world. Keys 2 and 8 move the selection. Key 5 opens a PetScreen wrapped in a
 * DialogPanel, but only for entries marked as seen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 菜单类
public final class MenuScreen extends BaseScreen {
    private ScrollList list = new ScrollList();

    public MenuScreen() {
        super(DrawUtil.loadImage("/menu_pic.png"));
    }

    public final void paint(Graphics g, int x, int y) {
        super.paintChildren(g, x, y);
    }

    public final void layout() {
        this.list.x = 4;
        this.list.y = 4;
        this.list.width = this.width - 8;
        this.list.height = this.height - 8;
        // Each layout call appends all bestiary entries to the list. The list is not cleared
        // first.
        for (int i = 0; i < GameWorld.instance.bestiary.length; i++) {
            this.list.addItem(GameWorld.instance.bestiary[i]);
        }
        super.addChild(this.list);
    }

    public final boolean keyPressed(int keyCode, int heldKey) {
        switch (keyCode) {
            case Canvas.KEY_NUM2: // 上

                this.list.moveUp();
                break;
            case Canvas.KEY_NUM5:
            {
                Object picked;
                PetScreen petScreen = null;
                DialogPanel dialog = null;
                picked = this.list.getSelected(); // 选中
                // Every list item is cast to ListEntryRenderer. A null selection or an unseen
                // entry opens nothing.
                ListEntryRenderer row = (ListEntryRenderer) picked;
                if (row != null && row.seen) {
                    petScreen = new PetScreen(row.entry);
                    dialog = new DialogPanel(petScreen);
                    dialog.backColor = 9727058;
                    // The detail view is run from inside this key handler.
                    dialog.run();
                }
                break;
            }
            case Canvas.KEY_NUM8: // 下

                this.list.moveDown();
                break;
        }
        // Returns false for every key, including the one that opened a detail view.
        return false;
    }

    public final void onEnter() {
    }

    public final void onExit() {
    }
}
