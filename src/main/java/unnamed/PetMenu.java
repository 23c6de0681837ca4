/*
 * Lists the given monsters in a ScrollList that fills the panel minus a 4-pixel margin. Keys 2 and
 * 8 move the selection. Key 5 returns true to report a choice, which the caller then reads through
 * getSelected. addPet and removePet change the list while the menu is open.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PetMenu extends BaseScreen {
    private ScrollList pets = new ScrollList();

    public PetMenu(Monster[] monsters) {
        super(DrawUtil.loadImage("/menu_pets.png"));
        this.pets.clearItems();
        int i = 0;
        // A null array gives an empty list.
        if (monsters != null) {
            for (i = 0; i < monsters.length; ++i) {
                this.pets.addItem(monsters[i]);
            }
        }
    }

    @Override
    public final void paint(Graphics g, int x, int y) {
        this.paintChildren(g, x, y);
    }

    @Override
    public final void layout() {
        this.pets.x = 4;
        this.pets.y = 4;
        this.pets.width = this.width - 8;
        this.pets.height = this.height - 8;
        this.addChild(this.pets);
    }

    public final Monster getSelected() {
        Drawable s = this.pets.getSelected();
        if (s == null) {
            return null;
        }
        // The cast holds because this class only ever adds Monster objects to the list.
        return (Monster) s;
    }

    @Override
    public final boolean keyPressed(int keyCode, int heldKey) {
        block5 : {
            switch (keyCode) {
                case Canvas.KEY_NUM2: {
                    this.pets.moveUp();
                    break block5;
                }
                case Canvas.KEY_NUM5: {
                    // Only key 5 returns true; every other key returns false.
                    return true;
                }
                case Canvas.KEY_NUM8: {
                    this.pets.moveDown();
                    break block5;
                }
            }
        }
        return false;
    }

    @Override
    public final void onEnter() {
    }

    @Override
    public final void onExit() {
    }

    public final void addPet(Monster pet) {
        this.pets.addItem(pet);
    }

    public final void removePet(Monster pet) {
        // ScrollList.removeItem moves the selection back if it fell past the end.
        this.pets.removeItem(pet);
    }
}
