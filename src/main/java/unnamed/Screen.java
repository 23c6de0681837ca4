/*
 * Manages one static stack of screens shared by all instances. show paints the current stack and
 * then pushes itself; hide removes itself and repaints what remains. run calls show, then calls
 * tick in a loop at about 33 ms per frame until tick returns true, then calls hide. paintStack
 * finds the topmost screen whose layer is 1 to 4 and paints from it up to the top of the stack,
 * skipping every screen below it.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

import game.GameScreen;

// 游戏屏幕基本类
public abstract class Screen {
    /**
     * Raw Stack shared by every screen; its order sets the painting order and top() reads from it.
     */
    private static Stack stack = new Stack(); // 屏幕堆栈。
    private int layer = -1;     // 屏幕层
    public int leftSoftKey = 0;     // 左右软键图标类型
    public int rightSoftKey = 0;
    public int x = 0; // 屏幕位置
    public int y = 0;
    public boolean visible = true; // 是否显示

    public Screen(int layer) {
        this.layer = layer;
    }

    public void show() {
        // The stack is painted before this screen is pushed, so the new screen is not drawn in
        // this call.
        paintStack(GameScreen.gfx);
        stack.push(this);
        GameScreen.clearKeys();
    }

    //从栈中删除屏幕，之后绘制剩余屏幕结果
    public void hide() {
        stack.removeElement(this);
        paintStack(GameScreen.gfx);
        GameScreen.instance.flushGraphics();
    }

    //更新画面元素，如按键处理
    public abstract boolean tick();

    //自定义绘制元素
    public abstract void paintContent(Graphics g,int x,int y);

    // 在自身位置绘制
    public final void paint(Graphics g) {
        paintContent(g, this.x, this.y);
    }

    //显示并运行
    public final void run() {
        this.show();
        while (true) {
            long time = System.currentTimeMillis();
            if (this.tick()) {
                break;
            }
            // Sleeps for whatever remains of a 33 ms frame, but at least 5 ms. A tick taking 10 ms
            // sleeps 23 ms, and one taking 40 ms sleeps 5 ms.
            long sleeptime = Math.max(5L, 33L - (System.currentTimeMillis() - time));
            DrawUtil.sleep(sleeptime);
        }
        this.hide();
    }

    //直接绘制，无需tick
    public final void refresh() {
        paint(GameScreen.gfx);
        GameScreen.instance.flushGraphics();
    }

    // 从栈顶向下找到第一个层为 1~4 的屏幕，再从它起向上绘制可见的屏幕
    public static void paintStack(Graphics g) {
        // 如果堆栈模型为空，那就没东西可以绘制了
        if (stack.isEmpty()) {
            return;
        }

        // If no screen has a layer from 1 to 4, nothing is painted.
        for (int i = stack.size() - 1; i >= 0; i--)
        {
            Screen scr = (Screen) stack.elementAt(i);
            boolean isBackground = scr.layer == 3 || scr.layer == 1 || scr.layer == 4 || scr.layer == 2;
            if (isBackground) {
                // i continues upward from the found screen. Screens with visible false are skipped
                // but keep their place in the stack.
                for (; i < stack.size(); i++) {
                    Screen above = (Screen) stack.elementAt(i);
                    if (above.visible) {
                        above.paint(g);
                    }
                }
                break;
            }
        }
    }


    // 绘制图标，依据类型进行选择
    public static void drawIcon(Graphics g, int type, int x, int y, int anchor) {
        // Types 1 and 2 draw the same image; any other value draws nothing.
        switch (type) {
            case 1:
            case 2:
                g.drawImage(GameResources.iconImage, x, y, anchor);
                return;
            case 3:
                g.drawImage(GameResources.buttonImage, x, y, anchor);
                return;
            case 4:
                g.drawImage(GameResources.numberImage, x, y, anchor);
                return;
            case 5:
                g.drawImage(GameResources.panelImage, x, y, anchor);
                return;
            default:
                return;
        }
    }

    //获得栈顶的画面
    public static Screen top() {
        return stack.isEmpty() ? null : (Screen) stack.peek();
    }


    public final void clearSoftKeys() {
        this.leftSoftKey = 0;
        this.rightSoftKey = 0;
    }
}
