package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScreen;

// 对话框
public final class DialogBox extends BasePanel {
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
            this.titleWidth = DrawUtil.font.stringWidth(title) + 4;
        }
        this.icon = icon;
        this.flags = mode;
        this.width = GameScreen.screenWidth - 8;
        this.x = (GameScreen.screenWidth - this.width) / 2;
        this.height = DrawUtil.lineHeight * linesPerPage + 8;
        this.y = (GameScreen.screenHeight - this.height) - 1;
        this.lines = DrawUtil.wrapText(text, DrawUtil.font, this.width - 8);
        this.backColor = 16770759;
    }

    public final boolean onKey(int type, int keyCode) {
        int last = 0;
        // 本页文字未显示完时逐字推进，显示完后翻页
        int i = Math.min(this.firstLine + DialogBox.linesPerPage - 1, this.lines.length - 1);
        if (!(this.curLine == i && this.curChar >= this.lines[i].length())) {
            if (type == 53) {
                last = Math.min(this.firstLine + DialogBox.linesPerPage - 1, this.lines.length - 1);
                this.curLine = last;
                this.curChar = this.lines[last].length();
                return false;
            }
            DialogBox box = this;
            if (this.curLine >= box.lines.length) {
                return false;
            }
            if (box.curChar >= box.lines[box.curLine].length()) {
                box.curLine++;
                box.curChar = 0;
                return false;
            }
            box.curChar++;
            if (box.curChar >= box.lines[box.curLine].length()) {
                return false;
            }
            // 下面是特殊字符处理
            char ch = box.lines[box.curLine].charAt(box.curChar);
            if (ch != '#') {
                return false;
            }
            box.curChar++;
            if (box.curChar + 6 > box.lines[box.curLine].length()) {
                return false;
            }
            int digit = 0;
            while (digit < 6) {
                char c;
                if ((c = box.lines[box.curLine].charAt(box.curChar + digit)) < '0' || c > 'f') {
                    return false;
                }
                digit++;
            }
            box.curChar += 5;
            return false;
        } else if (type == 0 && keyCode != 48) {
            return false;
        } else {
            DialogBox box = this;
            if (box.firstLine + DialogBox.linesPerPage > box.lines.length - 1) {
                return true;
            }
            box.firstLine += DialogBox.linesPerPage;
            box.curChar = 0;
            box.curLine = box.firstLine;
            return false;
        }
    }

    public final void paintContent(Graphics g, int i, int j) {
        fillRoundPanel(g, this.x, this.y);
        int[] clip = DrawUtil.saveClip(g);
        g.clipRect(this.x, this.y, this.width, this.height);
        Graphics g1 = g;
        int x2 = this.x + 4;
        int textWidth = this.width - 8;
        int lastLine = Math.min(this.firstLine + DialogBox.linesPerPage - 1, this.lines.length - 1);
        int shownLine = Math.min(this.curLine, lastLine);
        int y = this.y + 4;
        // 绘制每行
        g1.setColor(0);
        int row = this.firstLine;
        while (row < shownLine) {
            DrawUtil.drawText(g1, this.lines[row], 0, y, x2, y, textWidth, DrawUtil.lineHeight, false);
            row++;
            y += DrawUtil.lineHeight;
        }
        // 绘制当前行
        DrawUtil.drawPartialLine(g1, this.lines[shownLine], 0, this.curChar, 0, y, x2, y, textWidth, DrawUtil.lineHeight, false);
        DrawUtil.restoreClip(g, clip);
        DialogBox box = this;
        if (box.icon != null) {
            Graphics g3 = g;
            DialogBox iconBox = this;
            if ((box.flags & 4) != 0) {
                DrawUtil.drawTransformed(g3, iconBox.icon, 2, iconBox.x, iconBox.y, 36);
            } else {
                g3.drawImage(iconBox.icon, iconBox.x + iconBox.width, iconBox.y, 40);
            }
        }
        Graphics g2 = g;
        DialogBox titleBox = this;
        if (titleBox.title != null) {
            if ((titleBox.flags & 4) != 0) {
                titleBox.drawTitle(g2, titleBox.x, titleBox.y, 36);
                DrawUtil.drawTransformed(g2, GameResources.overlayImage, 2, titleBox.x + titleBox.titleWidth, titleBox.y, 36);
                return;
            }
            titleBox.drawTitle(g2, titleBox.x + titleBox.width, titleBox.y, 40);
            g2.drawImage(GameResources.overlayImage, (titleBox.x + titleBox.width) - titleBox.titleWidth, titleBox.y, 40);
        }
    }

    // 绘制文字框
    private void drawTitle(Graphics g, int x, int y, int anchor) {
        DrawUtil.drawText(g, 6376761, 16776624, 2, this.title, x, y, anchor);
    }

    public final void hide() {
        super.hide();
        this.icon = null;
    }

    public final void show() {
        super.show();
        GameScreen.clearKeys();
    }
}
