package unnamed;

import javax.microedition.lcdui.Graphics;

// 文本显示屏类
public final class TextPopup extends BaseScreen {
    private String text = null; // 显示的文本
    private TextControl style = new TextControl();

    public TextPopup(String title, String text) {
        super(title);
        this.text = text;
        this.style.textColor = 16777215;
    }

    public final void paint(Graphics g, int x, int y) {
        super.paintChildren(g, x, y);
    }

    public final void layout() {
        this.style.x = 4;
        this.style.y = 4;
        this.style.width = this.width - 8;
        this.style.height = this.height - 8;
        this.style.setText(this.text);
        super.addChild(this.style);
    }

    public final boolean keyPressed(int UNUSED, int keyCode) {
        switch (keyCode) {
            case -7:
            case 53:

                return true;
            case 50: // 上

                this.style.scrollUp();
                break;
            case 56: // 下

                this.style.scrollDown();
                break;
        }
        return false;
    }

    public final void onEnter() {
        // 空函数
    }

    public final void onExit() {
        // 空函数
    }
}
