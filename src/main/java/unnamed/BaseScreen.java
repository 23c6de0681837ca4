/*
 * Abstract base for a screen that holds either a title or an image, a visible width and height,
 * and an ordered list of Tweened children. Subclasses implement layout, paint and key handling,
 * and use addChild, addRowAt and paintChildren to place and draw those children.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen {

  public String title = null;
  public Image image = null;
  public ScreenPanel panel = null;
  /** 子控件 */
  private Vector children = new Vector();
  public int offsetX = 0;
  public int offsetY = 0;
  /** 可视区域的宽度 */
  public int width = 0;
  /** 可视区域的高度 */
  public int height = 0;

  public BaseScreen(String title) {
    this.title = title;
  }

  public BaseScreen(Image image) {
    this.image = image;
  }

  /**
   * 布置控件
   */
  public abstract void layout();

  /**
   * 以绝对位置绘制
   */
  public abstract void paint(Graphics g, int originX, int originY);

  /**
   * 触发按键事件，如果页面已经满足退出条件，则返回 true
   */
  public abstract boolean keyPressed(int keyCode, int heldKey);

  public abstract void onEnter();

  public abstract void onExit();

  /**
   * 添加子控件，忽略 null
   */
  public final void addChild(Tweened child) {
    if (child != null) {
      this.children.addElement(child);
    }
  }

  /**
   * Reads this.width at call time, so width must already be set (normally inside layout) or the
   * divider is built with the old width.
   */
  protected final void addRowAt(int position) {
    DividerLines line = new DividerLines();
    line.x = 0;
    line.y = position;
    line.width = this.width;
    this.addChild(line);
  }

  protected final void paintChildren(Graphics g, int originX,
      int originY) {
    // Children are painted in insertion order, so later ones draw over earlier ones; each is
    // shifted by its own x and y from the given origin.
    for (int i = 0; i < this.children.size(); ++i) {
      Tweened child = (Tweened) this.children.elementAt(i);
      child.paint(g, originX + child.x, originY + child.y);
    }
  }

}
