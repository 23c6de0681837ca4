/*
 * A panel that hosts a BaseScreen below a 30-pixel title bar. The constructor sizes the content to
 * fit under the bar, inside 4-pixel margins, and points content.panel back to this panel.
 * paintContent clips to the panel and draws the body, the title bar with its icon, and then the
 * content's title image or text, the content itself and the borders. The back key is handled here.
 * All other keys go to the content, and a true result sets depth to 0. show lays out the content
 * before calling its onEnter, and hide calls its onExit.
 */
package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <code>DialogPanel</code>\u662f\u5e26\u6807\u9898\u7684\u9762\u677f.
 *
 * @see BasePanel
 */
public final class DialogPanel extends ScreenPanel
{
	/**
	 * \u4e0a\u8fb9\u680f\u7684\u9ad8\u5ea6.
	 */
	private static final int TITLE_HEIGHT = 30;
	
	/**
	 * \u4e0a\u8fb9\u680f\u7684\u989c\u8272.
	 */
	private int titleColor = 0x024669;
	
	/**
	 * \u5bf9\u8bdd\u6846\u5185\u6587\u672c\u989c\u8272.
	 */
	private int textColor = 0xf9df86;
	
	private Image titleBack = null;
	
	/**
	 * \u51fa\u73b0\u5728\u9762\u677f\u6807\u9898\u91cc\u7684\u56fe\u6807.
	 */
	public Image icon = null;
	
	/**
	 * \u5bf9\u8bdd\u6846\u5185\u5bb9,\u4e5f\u5c31\u662f\u6253\u5f00\u5bf9\u8bdd\u6846\u662f\u8981\u663e\u793a\u7684\u754c\u9762.
	 */
	private BaseScreen content = null;
	
	/**
	 * \u4f7f\u7528\u4e00\u4e2a\u5df2\u7ecf\u5b58\u5728\u7684\u5bf9\u8bdd\u6846\u754c\u9762\u6784\u9020\u4e00\u4e2a\u5bf9\u8bdd\u6846.
	 * 
	 * @param content		\u5bf9\u8bdd\u6846\u8981\u663e\u793a\u7684\u5185\u5bb9.
	 */
	public DialogPanel(BaseScreen content) {
		// Fills the game area given by GameScreen.
		this(content, GameScreen.originX, GameScreen.originY, GameScreen.areaWidth, GameScreen.areaHeight);
	}
	
	/**
	 * \u4f7f\u7528\u4e00\u4e2a\u5df2\u7ecf\u5b58\u5728\u7684\u5bf9\u8bdd\u6846\u754c\u9762\u6784\u9020\u4e00\u4e2a\u5bf9\u8bdd\u6846.
	 * 
	 * @param content		\u5bf9\u8bdd\u6846\u8981\u663e\u793a\u7684\u5185\u5bb9.
	 * @param sx			\u9762\u677f\u5728\u5c4f\u5e55\u7684\u4f4d\u7f6e.
	 * @param sy
	 * @param width
	 * @param height
	 */
	public DialogPanel(BaseScreen content, int sx, int sy, int width, int height) {
		this.x = sx;
		this.y = sy;
		this.width = width;
		this.height = height;
		
		this.content = content;
		if (content != null) {
			content.offsetX = 4;
			content.offsetY = 4;
			// The content loses 8 pixels of width for the side margins, and the title bar height
			// plus 8 pixels of height. For example, a panel 200 pixels high gives content 162
			// pixels high.
			content.width = width - content.offsetX * 2;
			content.height = height - TITLE_HEIGHT - 8;
			content.panel = this;
		}
		
		leftSoftKey = 4;
		rightSoftKey = 1;
	}
	
	public final void paintContent(Graphics g, int sx, int sy) {
		int[] clip = DrawUtil.saveClip(g);
		g.clipRect(sx, sy, width, height);
		{
			g.setColor(backColor);
			g.fillRect(sx, sy + TITLE_HEIGHT, width, height - TITLE_HEIGHT);
			
			// Without content, only the body below the title bar is filled.
			if (content != null)
			{
				g.setColor(titleColor);
				g.fillRect(sx, sy, width, TITLE_HEIGHT);

				if (icon != null)
					g.drawImage(icon, sx + width / 2, sy + TITLE_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);

				drawBorder(g, sx, sy, width, TITLE_HEIGHT);

				// An image title takes precedence over the text title.
				if (content.image != null) {
					// \u6807\u9898\u662f\u56fe\u7247\u5f62\u5f0f
					g.drawImage(content.image, sx + width / 2, sy + TITLE_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
				}
				else if (content.title != null) {
					// The text is centred by starting half its width left of the middle. For
					// example, a width of 176 and a text width of 60 give x = sx + 58.
					int realWidth = DrawUtil.stringWidth(content.title);

					DrawUtil.drawText(g, content.title, this.textColor, sy + TITLE_HEIGHT / 2 - DrawUtil.lineHeight / 2,
							sx + width / 2 - realWidth / 2, sy + TITLE_HEIGHT / 2 - DrawUtil.lineHeight / 2, realWidth, DrawUtil.lineHeight, true);
				}
				
				// The content is drawn at the same offsets the constructor gave it, just below the
				// title bar.
				content.paint(g, sx + content.offsetX, sy + TITLE_HEIGHT + content.offsetY);
				
				// This border is drawn after the content, so the content cannot paint over the
				// frame.
				drawBorder(g, sx, sy + TITLE_HEIGHT, width, height - TITLE_HEIGHT);	//\u5916\u9762\u7684\u6846
			}
		}
		DrawUtil.restoreClip(g, clip);
	}
	
	/**
	 * With no content, every key is reported as consumed.
	 */
	public final boolean onKey(int keyCode, int heldKey) {
		if (content == null)
			return true;
		
		// The back key never reaches the content. It sets depth to 1 instead.
		if (keyCode == -7) {
			depth = 1;
			return true;
		}
		else {
			boolean res = content.keyPressed(keyCode, heldKey);
			if (res)
				depth = 0;
			return res;
		}
	}
	
	/**
	 * layout comes before onEnter, so content whose widgets are created in layout has them before
	 * onEnter runs.
	 */
	public final void show() {
		super.show();
		
		if (content != null) {
			content.layout();
			content.onEnter();
		}
	}
	
	public final void hide() {
		super.hide();
		
		if (content != null) {
			content.onExit();
		}
	}
}
