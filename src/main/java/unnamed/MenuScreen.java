package unnamed;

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
        for (int i = 0; i < GameWorld.instance.bestiary.length; i++) {
            this.list.addItem(GameWorld.instance.bestiary[i]);
        }
        super.addChild(this.list);
    }

    public final boolean keyPressed(int keyCode, int UNUSED) {
        switch (keyCode) {
            case 50: // 上

                this.list.moveUp();
                break;
            case 53:
            {
                Object ent;
                PetScreen ps = null;
                DialogPanel mp = null;
                ent = this.list.getSelected(); // 选中
                if (ent == null) {
                    ent = null;
                } else {
                    ent = (ListEntryRenderer) ent;
                }
                ListEntryRenderer ent2 = (ListEntryRenderer) ent;
                if (ent2 != null && ent2.selected) {
                    ps = new PetScreen(ent2.entry);
                    mp = new DialogPanel(ps);
                    mp.backColor = 9727058;
                    mp.run();
                }
                break;
            }
            case 56: // 下

                this.list.moveDown();
                break;
        }
        return false;
    }

    public final void onEnter() {
    }

    public final void onExit() {
    }
}
