/*
 * Shows a dialog anchored near the bottom of the screen that reveals wrapped text one character
 * per onKey call, four lines per page. onKey returns true once the last page is finished. The
 * constructor sizes the box from the screen dimensions and wraps the text into lines. firstLine
 * marks the start of the page, while curLine and curChar mark the typing cursor that paintContent
 * draws up to. When the flag bit with value 4 is set, the icon and title tag move from the right
 * edge to the left and are drawn through a transform.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScreen;

// 对话框
public final class DialogBox extends BasePanel {
    /**
     * Page size in lines. It also sets the box height: with a lineHeight of 12, the box is 4*12+8
     * = 56 pixels tall.
     */
    private static int linesPerPage = 4;
    private String title = null;
    private Image icon = null;
    private int flags = 0;
    private int titleWidth = 0;
    private int firstLine = 0; // 第一行
    private int curLine = 0; // 当前行
    private int curChar = 0;
    private String[] lines = null;

    public DialogBox(String title, String text, Image icon, int mode) {
        super();
        if (title != null) {
            this.title = title;
            // The title tag is the string width plus 4; paintContent uses it to place the overlay
            // image beside the title.
            this.titleWidth = DrawUtil.font.stringWidth(title) + 4;
        }
        this.icon = icon;
        this.flags = mode;
        this.width = GameScreen.screenWidth - 8;
        this.x = (GameScreen.screenWidth - this.width) / 2;
        this.height = DrawUtil.lineHeight * linesPerPage + 8;
        // The box sits one pixel above the bottom of the screen, with a 4-pixel gap on each side
        // since width is screenWidth-8.
        this.y = (GameScreen.screenHeight - this.height) - 1;
        // The wrap width leaves 4 pixels of padding on each side, matching textX and textWidth in
        // paintContent.
        this.lines = DrawUtil.wrapText(text, DrawUtil.font, this.width - 8);
        this.backColor = 16770759;
    }

    public final boolean onKey(int key, int heldKey) {
        int last = 0;
        // 本页文字未显示完时逐字推进，显示完后翻页
        int i = Math.min(this.firstLine + DialogBox.linesPerPage - 1, this.lines.length - 1);
        if (!(this.curLine == i && this.curChar >= this.lines[i].length())) {
            // KEY_NUM5 skips the typing and jumps the cursor to the end of the page.
            if (key == Canvas.KEY_NUM5) {
                last = Math.min(this.firstLine + DialogBox.linesPerPage - 1, this.lines.length - 1);
                this.curLine = last;
                this.curChar = this.lines[last].length();
                return false;
            }
            if (this.curLine >= this.lines.length) {
                return false;
            }
            // At the end of a line the cursor moves to the start of the next line. That call adds
            // no new character.
            if (this.curChar >= this.lines[this.curLine].length()) {
                this.curLine++;
                this.curChar = 0;
                return false;
            }
            this.curChar++;
            if (this.curChar >= this.lines[this.curLine].length()) {
                return false;
            }
            // 下面是特殊字符处理
            char ch = this.lines[this.curLine].charAt(this.curChar);
            if (ch != '#') {
                return false;
            }
            this.curChar++;
            if (this.curChar + 6 > this.lines[this.curLine].length()) {
                return false;
            }
            int digit = 0;
            while (digit < 6) {
                char c;
                if ((c = this.lines[this.curLine].charAt(this.curChar + digit)) < '0' || c > 'f') {
                    return false;
                }
                digit++;
            }
            this.curChar += 5;
            return false;
        } else if (key == 0 && heldKey != Canvas.KEY_NUM0) {
            return false;
        } else {
            if (this.firstLine + DialogBox.linesPerPage > this.lines.length - 1) {
                return true;
            }
            this.firstLine += DialogBox.linesPerPage;
            this.curChar = 0;
            this.curLine = this.firstLine;
            return false;
        }
    }

    public final void paintContent(Graphics g, int sx, int sy) {
        fillRoundPanel(g, this.x, this.y);
        // The clip is limited to the box only while the text is drawn. It is restored before the
        // icon and title, which are anchored at the box's top edge by their bottom and so extend
        // above it.
        int[] clip = DrawUtil.saveClip(g);
        g.clipRect(this.x, this.y, this.width, this.height);
        int textX = this.x + 4;
        int textWidth = this.width - 8;
        int lastLine = Math.min(this.firstLine + DialogBox.linesPerPage - 1, this.lines.length - 1);
        // Lines before the cursor line are drawn whole, and the cursor line is drawn only up to
        // curChar. shownLine is clamped to the end of the page.
        int shownLine = Math.min(this.curLine, lastLine);
        int y = this.y + 4;
        // 绘制每行
        g.setColor(0);
        int row = this.firstLine;
        while (row < shownLine) {
            DrawUtil.drawText(g, this.lines[row], 0, y, textX, y, textWidth, DrawUtil.lineHeight, false);
            row++;
            y += DrawUtil.lineHeight;
        }
        // 绘制当前行
        DrawUtil.drawPartialLine(g, this.lines[shownLine], 0, this.curChar, 0, y, textX, y, textWidth, DrawUtil.lineHeight, false);
        DrawUtil.restoreClip(g, clip);
        if (this.icon != null) {
            if ((this.flags & 4) != 0) {
                DrawUtil.drawTransformed(g, this.icon, 2, this.x, this.y, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawImage(this.icon, this.x + this.width, this.y, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        if (this.title != null) {
            if ((this.flags & 4) != 0) {
                this.drawTitle(g, this.x, this.y, Graphics.BOTTOM | Graphics.LEFT);
                // In left mode, the overlay image goes just past the title tag and is drawn with
                // the same transform code, 2, as the left-side icon.
                DrawUtil.drawTransformed(g, GameResources.overlayImage, 2, this.x + this.titleWidth, this.y, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            this.drawTitle(g, this.x + this.width, this.y, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(GameResources.overlayImage, (this.x + this.width) - this.titleWidth, this.y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // 绘制文字框
    private void drawTitle(Graphics g, int x, int y, int anchor) {
        DrawUtil.drawText(g, 6376761, 16776624, 2, this.title, x, y, anchor);
    }

    public final void hide() {
        super.hide();
        // The icon reference is dropped on hide, so any later paint skips the icon.
        this.icon = null;
    }

    public final void show() {
        super.show();
        GameScreen.clearKeys();
    }
}
