/*
 * Full-screen dialog that shows either a still image or an animation at the top, with text
 * scrolling up beneath it. The text starts one screen height down, and each onKey call moves it up
 * one pixel; an animation also advances one frame per call. onKey returns true when the dialog
 * should close: on key -7, for null text, or once scrolling is done and any animation has
 * finished.
 */
package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 可滚动显示的文字框
public final class PictureDialog extends BasePanel
{
    private String text = null;
    private int lineCount = 0;
    private int scrollOffset = 0;   // 文字滚动位置

    /**
     * -1 means no picture, 0 an image and 1 an animation; contentHeight is the space reserved
     * above the text.
     */
    private byte contentType = -1;
    private Animation animation = null;
    private Image image = null; // 立绘图
    private int contentHeight = 0;
    
    private PictureDialog(String text)
    {
        x = 0;
        y = 0;
        width = GameScreen.screenWidth;
        height = GameScreen.screenHeight;
        
        scrollOffset = height;
        
        this.text = text;
        this.lineCount = DrawUtil.countLines(text, width);    // 自动计算行数
    }
    
    public PictureDialog(String text, Image image)
    {
        this(text);
        if (image != null)
        {
            contentType = 0;
            this.image = image;
            contentHeight = image.getHeight();
        }
    }
    
    public PictureDialog(String text, Animation animation)
    {
        this(text);
        if (animation != null)
        {
            contentType = 1;
            this.animation = animation;
            // Animations reserve a fixed 128 pixels regardless of their size.
            contentHeight = 128;
        }
    }

    // 返回true表示文字框结束
    public final boolean onKey(int key, int heldKey)
    {
        if (text == null)
        {
            return true;
        }
        switch (key)
        {
        case -7:    // 跳过
            return true;
        }
        // 播放立绘动画
        if (contentType == 1)
        {
            animation.advance();
        }
        if (text != null && text.trim().length() != 0)
        {
            // Keeps scrolling while scrollOffset is at least contentHeight minus the text height;
            // with contentHeight 128 and ten 16-pixel lines it stops once it passes -32. Blank
            // text skips scrolling entirely.
            if (y + scrollOffset >= y + contentHeight - this.lineCount * DrawUtil.lineHeight)
            {
                this.scrollOffset--;
                return false;
            }
        }
        return contentType == 1  ? this.animation.isFinished() : true;
    }

    public final void paintContent(Graphics g, int x, int y)
    {
        if (text == null)
        {
            return;
        }
        GameScreen.fillRect(g, 0, x, y, width, height);
        
        // 绘制立绘
        switch (contentType)
        {
        case 0:
            // Images shorter than half the screen are centred at a quarter of its height; taller
            // ones are anchored at the top.
            if (image.getHeight() < height / 2)
            {   // 较小时居中于上方四分之一处
                g.drawImage(image, width / 2, height / 4, Graphics.HCENTER | Graphics.VCENTER);
            }
            else
            {   // 在顶部显示
                g.drawImage(image, width / 2, 0, Graphics.HCENTER | Graphics.TOP);
            }
            break;
        case 1:
            animation.draw(g, width / 2, text != null && text.trim().length() != 0 ? 128 : GameScreen.halfHeight + 64);
            break;
        }
        
        // 逐行绘制字符串
        int textTop = y + contentHeight;
        DrawUtil.drawText(g, this.text, 0xffffff, y + scrollOffset, 0, textTop, width, height - textTop, true);
    }
}
