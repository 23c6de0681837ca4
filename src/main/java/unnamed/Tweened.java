/*
 * Base for movable widgets: step moves x and y toward targetX and targetY, and atTarget reports
 * when both coordinates match. Subclasses supply painting and key handling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 移动效果类
public abstract class Tweened {
    private int kind = 0;
    //坐标
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int speed = 0;

    /**
     * The type argument is ignored, so kind stays 0.
     */
    public Tweened(int type) {
    }

    // 移动一步
    public final void step() {
        if (this.x != this.targetX) {
            // A positive speed moves x through approachBy, while y always uses approach and
            // ignores speed.
            if (this.speed <= 0) {
                this.x = DrawUtil.approach(this.x, this.targetX);
            } else {
                this.x = DrawUtil.approachBy(this.x, this.targetX, this.speed);
            }
        }
        if (this.y != this.targetY) {
            this.y = DrawUtil.approach(this.y, this.targetY);
        }
    }

    // 是否达到目的位置
    public final boolean atTarget() {
        if (this.x == this.targetX && this.y == this.targetY) {
            return true;
        }
        return false;
    }

    public abstract void paint(Graphics g, int x, int y);
    public abstract void onKey(int key, int heldKey);
}
