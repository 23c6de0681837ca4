/*
 * Shows a titled screen holding one TextControl laid out with 4-pixel margins. Held keys 2 and 8
 * scroll the text, and held key 5 or -7 returns true.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 文本显示屏类
public final class TextPopup extends BaseScreen {
    private String text = null; // 显示的文本
    private TextControl textBox = new TextControl();

    public TextPopup(String title, String text) {
        super(title);
        this.text = text;
        this.textBox.textColor = 16777215;
    }

    public final void paint(Graphics g, int x, int y) {
        super.paintChildren(g, x, y);
    }

    public final void layout() {
        this.textBox.x = 4;
        this.textBox.y = 4;
        this.textBox.width = this.width - 8;
        this.textBox.height = this.height - 8;
        // The text is handed to the control during layout, after its size has been set.
        this.textBox.setText(this.text);
        super.addChild(this.textBox);
    }

    public final boolean keyPressed(int key, int heldKey) {
        // Keys are matched on heldKey rather than key.
        switch (heldKey) {
            case -7:
            case Canvas.KEY_NUM5:

                return true;
            case Canvas.KEY_NUM2: // 上

                this.textBox.scrollUp();
                break;
            case Canvas.KEY_NUM8: // 下

                this.textBox.scrollDown();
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
