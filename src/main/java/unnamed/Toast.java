/*
 * Full-screen typewriter text. The constructor wraps the text to the screen width and centres it
 * vertically. Each onKey call reveals one more character and moves to the next line when the
 * current one is done. When the current line would fall below the bottom, the text shifts up one
 * line. Once every line is shown, a nonzero key returns true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public final class Toast extends BasePanel {
  private String[] lines = null;
  private int currentLine = 0;
  private int charIndex = 0;
  private int linesPerPage = 0;
  private int textTop = 0;
  public Toast(String text) {
    y = 0;
    x = 0;
    width = GameScreen.screenWidth;
    height = GameScreen.screenHeight;
    linesPerPage = height / DrawUtil.lineHeight;
    lines = DrawUtil.wrapText(text, DrawUtil.font, width);
    if(lines != null)
      textTop = Math.max(0, y + height/2 - (lines.length*DrawUtil.lineHeight)/2);
  }
  public final boolean onKey(int keyCode, int heldKey) {
    // With no wrapped lines, the toast reports done at once.
    if(lines == null) return true;
    if(textTop + currentLine*DrawUtil.lineHeight > GameScreen.screenHeight - DrawUtil.lineHeight)
      textTop -= DrawUtil.lineHeight;
    if(currentLine >= lines.length) {
      if(keyCode != 0) return true;
      else return false;
    }
    ++charIndex;
    // For the line "abc", charIndex goes 1, 2, then 3 equals the length, so the next line starts
    // at index 0. An empty line is passed over in a single call.
    if(charIndex >= lines[currentLine].length()) {
      ++currentLine;
      charIndex = 0;
    }
    return false;
  }
  public final void paintContent(Graphics g, int x, int y) {
    if(lines == null) return;
    GameScreen.fillRect(g, 0, x, y, width, this.height);
    g.setColor(0xffffff);
    int line = Math.max(0, -textTop/DrawUtil.lineHeight);
    int lineY = textTop + line*DrawUtil.lineHeight;
    for(int i = 0; i < linesPerPage; ++i) {
      if(line >= lines.length) break;
      // The current line is drawn only up to charIndex, and the lines after it are not drawn yet.
      if(line == currentLine) {
        g.drawString(lines[line].substring(0, charIndex), x, lineY, Graphics.TOP | Graphics.LEFT);
        break;
      }
      else { g.drawString(lines[line], x, lineY, Graphics.TOP | Graphics.LEFT); }
      lineY += DrawUtil.lineHeight;
      ++line;
    }
  }
}
