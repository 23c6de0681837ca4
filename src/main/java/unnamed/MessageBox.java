/*
 * Shows a centered, word-wrapped alert box that first widens open, then shows its text, scrolls it
 * one line per key press, and reports when it should close. The constructor sizes and centers the
 * box from the text and the screen size. onKey moves openWidth toward width until the box is fully
 * open, then handles scrolling and the timeout. paintContent draws either the growing frame or the
 * full panel with text. show stamps the start time that the timeout is measured from. The static
 * drawPanel and drawBorders build the frame from the GameResources alert images, so those images
 * must be loaded before a box is constructed.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public final class MessageBox extends BasePanel
{
    private String text;
    /**
     * -1 means the box never closes by itself.
     */
    private long timeout;
    private long startTime;
    /**
     * Index of the first text line shown; raised by one per key press while more lines remain
     * below.
     */
    private int cursor;
    private int lineTotal;
    private int visibleLines;
    /**
     * Current width of the opening animation; the box counts as open once this equals width.
     */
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
        super.padding = GameResources.alertTopLeftImage.getWidth();
        this.openWidth = GameResources.alertTopLeftImage.getWidth();
        this.timeout = timeout;
        this.text = message;
        // Text wraps at screen width minus 60, narrowed to the text's own width for short
        // messages. With a 240-pixel screen the limit is 180, and a 100-pixel message makes the
        // box hug 100.
        int wrapWidth = GameScreen.screenWidth - 60;
        final int textWidth;
        if ((textWidth = DrawUtil.stringWidth(message)) < wrapWidth)
        {
            wrapWidth = textWidth;
        }
        // Rows that fit in the screen height minus 30. For example, a 320-pixel screen with
        // 16-pixel lines gives 20 rows.
        final int maxLines = (GameScreen.screenHeight - 30) / DrawUtil.lineHeight;
        this.lineTotal = DrawUtil.countLines(message, wrapWidth);
        int textHeight;
        // Only visibleLines rows are drawn at once; the remaining lines are reached by scrolling
        // in onKey.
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
        // Text width plus two paddings on each side; the height adds one corner image height above
        // and one below.
        this.width = wrapWidth + (super.padding << 2);
        super.height = textHeight + (GameResources.alertTopLeftImage.getHeight() << 1);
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
        // Reset on every show, so the timeout counts from when the box appears, not from
        // construction.
        this.startTime = System.currentTimeMillis();
    }

    public final void paintContent(final Graphics graphics, final int posX, final int posY)
    {
        // While opening, only the background and border at the current openWidth are drawn,
        // centered horizontally, with no text.
        if (!this.isShown())
        {
            final int[] saveClip = DrawUtil.saveClip(graphics);
            // How much taller the corner image is than the top strip; the strips and fill are
            // shifted inward by this amount.
            final int edge = GameResources.alertTopLeftImage.getHeight() - GameResources.alertTopImage.getHeight();
            graphics.clipRect(super.x, super.y + edge, this.width - 1, super.height - 1 - (edge << 1));
            final int boxX = super.x + this.width / 2 - this.openWidth / 2;
            final int fillY = super.y + edge + GameResources.alertTopImage.getHeight();
            graphics.setColor(super.backColor);
            final int fillWidth = this.openWidth - GameResources.alertTopLeftImage.getWidth() - GameResources.alertTopRightImage.getWidth();
            final int fillHeight = super.height - (edge << 1) - (GameResources.alertTopImage.getHeight() << 1);
            if (fillWidth > 0)
            {
                graphics.fillRect(boxX + GameResources.alertTopLeftImage.getWidth(), fillY, this.openWidth - GameResources.alertTopLeftImage.getWidth() - GameResources.alertTopRightImage.getWidth(), fillHeight);
            }
            this.drawBorder(graphics, boxX, super.y, this.openWidth, super.height);
            DrawUtil.restoreClip(graphics, saveClip);
            return;
        }
        final int[] saveClip = DrawUtil.saveClip(graphics);
        graphics.clipRect(super.x, super.y, this.width - 1, super.height - 1);
        final int edge = GameResources.alertTopLeftImage.getHeight() - GameResources.alertTopImage.getHeight();
        // The open panel is drawn at the passed posX/posY, while the clip and text top still use
        // the stored x/y.
        drawPanel(graphics, posX, posY, this.width, super.height, super.backColor);
        final int textTop = super.y + edge + GameResources.alertTopImage.getHeight();
        // The text start is moved up by cursor line heights, so each scroll step pushes one more
        // line above the clipped text area that begins at textTop.
        DrawUtil.drawText(graphics, this.text, super.fillColor, textTop - this.cursor * DrawUtil.lineHeight, posX + (super.padding << 1), textTop, this.width - (super.padding << 2), super.height - (edge << 1) - (GameResources.alertTopImage.getHeight() << 1), true);
        DrawUtil.restoreClip(graphics, saveClip);
    }

    protected final void drawBorder(final Graphics graphics, final int left, final int top, final int boxWidth, final int boxHeight)
    {
        drawBorders(graphics, left, top, boxWidth, boxHeight);
    }

    /**
     * Fills the interior only when both interior sizes are positive, then draws the border; static
     * so it can frame any box, not just this one.
     */
    public static void drawPanel(final Graphics graphics, final int left, final int top, final int boxWidth, final int boxHeight, final int color)
    {
        graphics.setColor(color);
        final int edge = GameResources.alertTopLeftImage.getHeight() - GameResources.alertTopImage.getHeight();
        final int fillWidth = boxWidth - GameResources.alertTopLeftImage.getWidth() - GameResources.alertTopRightImage.getWidth();
        final int fillHeight = boxHeight - (edge << 1) - (GameResources.alertTopImage.getHeight() << 1);
        if (fillWidth > 0 && fillHeight > 0)
        {
            graphics.fillRect(left + GameResources.alertTopLeftImage.getWidth(), top + edge + GameResources.alertTopImage.getHeight(), fillWidth, fillHeight);
        }
        drawBorders(graphics, left, top, boxWidth, boxHeight);
    }

    private static void drawBorders(final Graphics graphics, final int left, final int top, final int boxWidth, final int boxHeight)
    {
        final int edge = GameResources.alertTopLeftImage.getHeight() - GameResources.alertTopImage.getHeight();
        // Top and bottom strips are tiled between the corner images. The bottom edge reuses the
        // top strip, and the bottom-left corner reuses the top-left image, each drawn with a
        // transform.
        DrawUtil.drawRepeated(graphics, GameResources.alertTopImage, left + GameResources.alertTopLeftImage.getWidth(), top + edge, boxWidth - GameResources.alertTopLeftImage.getWidth() - GameResources.alertTopRightImage.getWidth(), GameResources.alertTopImage.getHeight());
        DrawUtil.drawRepeated(graphics, GameResources.alertTopImage, left + GameResources.alertTopLeftImage.getWidth(), top + boxHeight - edge - GameResources.alertTopImage.getHeight(), boxWidth - GameResources.alertTopLeftImage.getWidth() - GameResources.alertBottomRightImage.getWidth(), GameResources.alertTopImage.getHeight(), 3);
        graphics.drawImage(GameResources.alertTopRightImage, left + boxWidth, top + edge, Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawRepeated(graphics, GameResources.alertRightImage, left + boxWidth - GameResources.alertRightImage.getWidth(), top + edge + GameResources.alertTopRightImage.getHeight(), GameResources.alertTopRightImage.getWidth(), boxHeight - (edge << 1) - GameResources.alertTopRightImage.getHeight() - GameResources.alertBottomRightImage.getHeight());
        graphics.drawImage(GameResources.alertBottomRightImage, left + boxWidth, top + boxHeight - edge, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawImage(GameResources.alertTopLeftImage, left, top, Graphics.TOP | Graphics.LEFT);
        DrawUtil.drawTransformed(graphics, GameResources.alertTopLeftImage, 3, left, top + boxHeight, Graphics.BOTTOM | Graphics.LEFT);
        DrawUtil.drawRepeated(graphics, GameResources.alertLeftImage, left, top + GameResources.alertTopLeftImage.getHeight(), GameResources.alertLeftImage.getWidth(), boxHeight - 2 * GameResources.alertTopLeftImage.getHeight());
    }

    private boolean isShown()
    {
        return this.openWidth == super.width;
    }

    /**
     * Returns true when the box should close. Until fully open, every call only steps openWidth
     * toward width and swallows the input.
     */
    public final boolean onKey(final int key, final int heldKey)
    {
        if (!this.isShown())
        {
            this.openWidth = DrawUtil.approach(this.openWidth, super.width);
            return false;
        }
        if (key == 0 && heldKey != Canvas.KEY_NUM0)
        {
            // With no key pressed, the box closes only if a timeout was given and has elapsed
            // since show.
            return this.timeout != -1L && this.startTime + this.timeout < System.currentTimeMillis();
        }
        // Any key scrolls one line, or closes once the last line is visible. With 20 lines and 18
        // visible, the cursor goes 0 to 1 to 2, and the third press closes.
        if (this.cursor + this.visibleLines >= this.lineTotal)
        {
            return true;
        }
        ++this.cursor;
        return false;
    }
}
