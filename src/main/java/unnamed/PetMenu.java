package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PetMenu extends BaseScreen {
    private ScrollList pets = new ScrollList();

    public PetMenu(Monster[] monsters) {
        super(DrawUtil.loadImage("/menu_pets.png"));
        this.pets.clearItems();
        Monster[] arr = monsters;
        int i = 0;
        if (arr != null) {
            for (i = 0; i < arr.length; ++i) {
                this.pets.addItem(arr[i]);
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
        return (Monster) s;
    }

    @Override
    public final boolean keyPressed(int k, int gameAction) {
        block5 : {
            switch (k) {
                case 50: {
                    this.pets.moveUp();
                    break block5;
                }
                case 53: {
                    return true;
                }
                case 56: {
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
        this.pets.removeItem(pet);
    }
}
