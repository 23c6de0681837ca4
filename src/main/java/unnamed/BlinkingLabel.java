/*
 * Draws one centred line of text for a list row, white normally and yellow when selected, and
 * reports a fixed row height of one font line. While selected, each paint call advances a 30-step
 * frame counter and draws animated marks on both sides of the text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 闪烁提示
public final class BlinkingLabel implements Drawable
{
    public String text = null;
    private int blinkFrame = 0;
    
    public BlinkingLabel(String text)
    {
        this.text = text;
    }

    public final int measure()
    {
        return DrawUtil.lineHeight;
    }
    
    // 居中绘制文字, 选中时两侧绘制动画标记
    public final void paint(Graphics g, int x, int y, int w, boolean selected)
    {
        if (selected)
        {   // 选中时高亮
            g.setColor(0xf7df71);
        }
        else
        {
            g.setColor(0xffffff);
        }
        if (text != null)
        {
            // Centres the text in the row: with x 0, w 100 and a 40-pixel text, tx is 30, and the
            // marks sit 4 pixels outside each end.
            int tw = DrawUtil.font.stringWidth(text), tx = x + w / 2 - tw / 2;
            g.drawString(text, tx, y, Graphics.LEFT | Graphics.TOP);
            if (selected)
            {
                // 两侧的动画标记:
                this.blinkFrame = (blinkFrame + 1) % 30;
                GameResources.drawSelectMark(g, blinkFrame, tx - 4, y + DrawUtil.lineHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
                GameResources.drawSelectMark(g, blinkFrame, tx + tw + 4, y + DrawUtil.lineHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            }
        }
    }
}
