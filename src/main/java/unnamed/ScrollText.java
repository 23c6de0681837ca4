/*
 * Shows text in a fixed area and scrolls it vertically one pixel per step, wrapping around once it
 * leaves the area. setText counts the wrapped lines at the current width and resets the offset.
 * update scrolls automatically only when the text is taller than the area. onKey scrolls one way
 * on held key 3 and the other way on held key 9.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 文本滚动条
public final class ScrollText extends Tweened {
    public static int detailHeight = DrawUtil.lineHeight * 3;
    private int offset = 0; // 偏移像素量
    private String text = null; // 要显示的文本
    private int lineCount = 0; // 总行数

    public ScrollText() {
        super(3);
    }

    // 设置要显示的文本
    public final void setText(String text) {
        this.text = text;
        // The line count uses the current width, so width must be set before setText.
        this.lineCount = DrawUtil.countLines(text, this.width);
        this.offset = 0;
    }

    // 绘制滚动文本，文本如果长度超出窗口则循环滚动
    public final void paint(Graphics g, int x, int y) {
        DrawUtil.drawText(g, this.text, 16777215, y + this.offset, x, y, this.width, this.height, true);
    }

    // 滚动命令
    private void scroll() {
        if (this.text == null) {
            return;
        }
        this.offset--;
        // Once the whole text has moved above the top, it restarts just below the bottom. With
        // height 36 and 5 lines of 12 pixels, the offset falls to -61 and then jumps to 36.
        if (this.offset < (-DrawUtil.lineHeight) * this.lineCount) {
            this.offset = this.height;
        }
    }

    // 更新画面
    public final void update() {
        if (this.lineCount * DrawUtil.lineHeight <= this.height) {
            // 不够须滚动
            return;
        }
        scroll();
    }

    public final void onKey(int key, int heldKey) {
        switch (heldKey) {
            case Canvas.KEY_NUM3:

                scroll();
                break;
            case Canvas.KEY_NUM9:

                if (this.text == null) {
                    return;
                }
                this.offset++;
                // Reverse wrap: once the offset passes height plus the text height, it returns to
                // the position where the text sits entirely above the top.
                if (this.offset > this.height + DrawUtil.lineHeight * this.lineCount) {
                    this.offset = (-DrawUtil.lineHeight) * this.lineCount;
                }
                break;
        }
    }
}
