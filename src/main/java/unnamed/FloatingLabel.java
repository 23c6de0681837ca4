/*
 * A short-lived label that shows either a number or a string and drifts across the screen. The
 * constructor picks the kind: 5 for a number, drawn with a digit image when one is given, or 7 for
 * text. draw branches on that kind. Each update moves the label by its velocities until isExpired
 * reports that posY has reached distanceLimit in the direction of velocityY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FloatingLabel extends Actor {
  private int value = 0;
  private Image image = null;
  private int velocityX = 0;
  private int delay = 0;
  public int velocityY = 0;
  private int timer = 0;
  public int distanceLimit = 0;

  private String text = null;
  public FloatingLabel(String text, int value) {
    super((byte)7);
    this.text = text;
    this.value = value;
  }
  public FloatingLabel(int value, Image image) {
    super((byte)5);
    this.value = value;
    this.image = image;
  }
  public final void draw(Graphics g, int x, int y) {
    switch(this.kind) {
      case 4: break;
      case 5: {
        if(this.image != null)
          DrawUtil.drawNumber(g, this.image, this.value, x, y, Graphics.BOTTOM | Graphics.HCENTER, true);
        else {
          g.setColor(0);
          g.drawString("" + this.value, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
      } break;
      case 7: {
        if(this.text != null)
          DrawUtil.drawText(g, 0, this.value, this.text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
      } break;
      default: break;
    }
  }
  public final void update() {
    // Once expired, the label stops moving but stays where it is.
    if(isExpired()) return;
    this.posX += velocityX;
    this.posY += velocityY;
  }
  public final boolean isExpired() {
    // With velocityY 0 neither test holds, so the label never expires. With velocityY -2, posY 10
    // and distanceLimit 4, three updates bring posY to 4 and it expires.
    if((velocityY > 0 && this.posY >= distanceLimit) ||
       (velocityY < 0 && this.posY <= distanceLimit))
      return true;
    return false;
  }
}
