package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public final class MessageBox extends BasePanel
{
    private String text;
    private long timeout;
    private long startTime;
    private int cursor;
    private int lineTotal;
    private int visibleLines;
    private int openWidth;

    public MessageBox(final String message, final long timeout)
    {
        this.text = null;
        this.timeout = -1L;
        this.startTime = 0L;
        this.cursor = 0;
        this.lineTotal = 0;
        this.visibleLines = 0;
        this.openWidth = 0;
        super.backColor = 15916477;
        super.fillColor = 0;
        super.padding = GameResources.coinImage.getWidth();
        GameResources.barImage.getHeight();
        this.openWidth = GameResources.coinImage.getWidth();
        this.timeout = timeout;
        this.text = message;
        int wrapWidth = GameScreen.screenWidth - 60;
        final int textWidth;
        if ((textWidth = DrawUtil.stringWidth(message)) < wrapWidth)
        {
            wrapWidth = textWidth;
        }
        final int maxLines = (GameScreen.screenHeight - 30) / DrawUtil.lineHeight;
        this.lineTotal = DrawUtil.countLines(message, wrapWidth);
        int textHeight;
        if (this.lineTotal > maxLines)
        {
            textHeight = maxLines * DrawUtil.lineHeight;
            this.visibleLines = maxLines;
        }
        else
        {
            textHeight = this.lineTotal * DrawUtil.lineHeight;
            this.visibleLines = this.lineTotal;
        }
        this.width = wrapWidth + (super.padding << 2);
        super.height = textHeight + (GameResources.coinImage.getHeight() << 1);
        super.x = (GameScreen.screenWidth - this.width) / 2;
        super.y = (GameScreen.screenHeight - super.height) / 2;
    }

    public MessageBox(final String message)
    {
        this(message, -1L);
    }

    public final void show()
    {
        super.show();
        this.startTime = System.currentTimeMillis();
    }

    public final void paintContent(final Graphics graphics, final int posX, final int posY)
    {
        if (!this.isShown())
        {
            final int[] saveClip = DrawUtil.saveClip(graphics);
            final int edge = GameResources.coinImage.getHeight() - GameResources.barImage.getHeight();
            graphics.clipRect(super.x, super.y + edge, this.width - 1, super.height - 1 - (edge << 1));
            final int boxX = super.x + this.width / 2 - this.openWidth / 2;
            final int fillY = super.y + edge + GameResources.barImage.getHeight();
            graphics.setColor(super.backColor);
            final int fillWidth = this.openWidth - GameResources.coinImage.getWidth() - GameResources.mapImage.getWidth();
            final int fillHeight = super.height - (edge << 1) - (GameResources.barImage.getHeight() << 1);
            if (fillWidth > 0)
            {
                graphics.fillRect(boxX + GameResources.coinImage.getWidth(), fillY, this.openWidth - GameResources.coinImage.getWidth() - GameResources.mapImage.getWidth(), fillHeight);
            }
            this.drawBorder(graphics, boxX, super.y, this.openWidth, super.height);
            DrawUtil.restoreClip(graphics, saveClip);
            return;
        }
        final int[] saveClip = DrawUtil.saveClip(graphics);
        graphics.clipRect(super.x, super.y, this.width - 1, super.height - 1);
        final int edge = GameResources.coinImage.getHeight() - GameResources.barImage.getHeight();
        drawPanel(graphics, posX, posY, this.width, super.height, super.backColor);
        final int textTop = super.y + edge + GameResources.barImage.getHeight();
        DrawUtil.drawText(graphics, this.text, super.fillColor, textTop - this.cursor * DrawUtil.lineHeight, posX + (super.padding << 1), textTop, this.width - (super.padding << 2), super.height - (edge << 1) - (GameResources.barImage.getHeight() << 1), true);
        DrawUtil.restoreClip(graphics, saveClip);
    }

    protected final void drawBorder(final Graphics graphics, final int left, final int top, final int boxWidth, final int boxHeight)
    {
        drawBorders(graphics, left, top, boxWidth, boxHeight);
    }

    public static void drawPanel(final Graphics graphics, final int left, final int top, final int boxWidth, final int boxHeight, final int color)
    {
        graphics.setColor(color);
        final int edge = GameResources.coinImage.getHeight() - GameResources.barImage.getHeight();
        final int fillWidth = boxWidth - GameResources.coinImage.getWidth() - GameResources.mapImage.getWidth();
        final int fillHeight = boxHeight - (edge << 1) - (GameResources.barImage.getHeight() << 1);
        if (fillWidth > 0 && fillHeight > 0)
        {
            graphics.fillRect(left + GameResources.coinImage.getWidth(), top + edge + GameResources.barImage.getHeight(), fillWidth, fillHeight);
        }
        drawBorders(graphics, left, top, boxWidth, boxHeight);
    }

    private static void drawBorders(final Graphics graphics, final int left, final int top, final int boxWidth, final int boxHeight)
    {
        final int edge = GameResources.coinImage.getHeight() - GameResources.barImage.getHeight();
        DrawUtil.drawRepeated(graphics, GameResources.barImage, left + GameResources.coinImage.getWidth(), top + edge, boxWidth - GameResources.coinImage.getWidth() - GameResources.mapImage.getWidth(), GameResources.barImage.getHeight());
        DrawUtil.drawRepeated(graphics, GameResources.barImage, left + GameResources.coinImage.getWidth(), top + boxHeight - edge - GameResources.barImage.getHeight(), boxWidth - GameResources.coinImage.getWidth() - GameResources.effectImage.getWidth(), GameResources.barImage.getHeight(), 3);
        graphics.drawImage(GameResources.mapImage, left + boxWidth, top + edge, Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawRepeated(graphics, GameResources.titleImage, left + boxWidth - GameResources.titleImage.getWidth(), top + edge + GameResources.mapImage.getHeight(), GameResources.mapImage.getWidth(), boxHeight - (edge << 1) - GameResources.mapImage.getHeight() - GameResources.effectImage.getHeight());
        graphics.drawImage(GameResources.effectImage, left + boxWidth, top + boxHeight - edge, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawImage(GameResources.coinImage, left, top, Graphics.TOP | Graphics.LEFT);
        DrawUtil.drawTransformed(graphics, GameResources.coinImage, 3, left, top + boxHeight, Graphics.BOTTOM | Graphics.LEFT);
        DrawUtil.drawRepeated(graphics, GameResources.cloudImage, left, top + GameResources.coinImage.getHeight(), GameResources.cloudImage.getWidth(), boxHeight - 2 * GameResources.coinImage.getHeight());
    }

    private boolean isShown()
    {
        return this.openWidth == super.width;
    }

    public final boolean onKey(final int key, final int heldKey)
    {
        if (!this.isShown())
        {
            this.openWidth = DrawUtil.approach(this.openWidth, super.width);
            return false;
        }
        if (key == 0 && heldKey != Canvas.KEY_NUM0)
        {
            return this.timeout != -1L && this.startTime + this.timeout < System.currentTimeMillis();
        }
        if (this.cursor + this.visibleLines >= this.lineTotal)
        {
            return true;
        }
        ++this.cursor;
        return false;
    }
}
