package unnamed;

import javax.microedition.lcdui.Graphics;

// 接口：可以被绘制的条目，排列在列表中
public interface Drawable {

    // 在屏幕上绘制
    void paint(Graphics g, int x, int y, int w, boolean selected);

    // 获取自己的高度
    int measure();
}
