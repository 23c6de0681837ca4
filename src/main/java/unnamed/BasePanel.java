/*
 * Provides the base for boxed UI panels: it holds size, padding, fill and back colors, and a
 * border palette. tick polls GameScreen once for the one-shot key and the held key, passes them to
 * onKey, and repaints when the panel is visible and the key was not handled. drawFrame draws one
 * nested rectangle per palette color, then draws borderImage at the top-left corner and again,
 * with transform 2, anchored to the top-right corner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScreen;

public abstract class BasePanel extends Screen {
   public static Image borderImage = null;
   public int padding = 4;
   public int width = 0;
   public int height = 0;
   protected int depth = 1;
   private static int defaultFillColor = 16776624;
   public static int defaultBackColor = 2455690;
   public int fillColor = defaultFillColor;
   public int backColor = defaultBackColor;
   public static final int[] borderColors = new int[]{11570265, 15654798, 10457945, 4795141};
   private int[] borderPalette = borderColors;

   public BasePanel() {
      super(5);
   }

   public abstract boolean onKey(int keyCode, int heldKey);

   protected final void paintPanel(Graphics g) {
      this.drawBorder(g, this.x, this.y, this.width, this.height);
   }

   protected void drawBorder(Graphics g, int x, int y, int w, int h) {
      drawFrame(g, this.borderPalette, x, y, w, h);
   }

   public static void drawFrame(Graphics g, int[] palette, int x, int y, int w, int h) {
      if (palette != null) {
         for (int i = 0; i < palette.length; i++) {
            g.setColor(palette[i]);
            // Ring i is inset by i pixels on each side. Both extents shrink by 2i, since the
            // height expression works out to h - 2i - 1. For i = 0 the ring covers w by h exactly;
            // for i = 3 it is inset 3 and spans w - 6 by h - 6.
            g.drawRect(x + i, y + i, w - (i << 1) - 1, h - (i + 1 << 1) + 1);
         }
      }

      if (borderImage != null) {
         DrawUtil.drawRegion(
            g, borderImage, 0, 0, borderImage.getWidth(), borderImage.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT
         );
         DrawUtil.drawRegion(
            g,
            borderImage,
            0,
            0,
            borderImage.getWidth(),
            borderImage.getHeight(),
            2,
            x + w,
            y,
            Graphics.TOP | Graphics.RIGHT
         );
      }
   }

   /**
    * Draws the same nested rings as drawFrame, without the corner images.
    */
   public static void drawBorderLines(Graphics g, int[] palette, int x, int y, int w, int h) {
      if (palette != null) {
         for (int i = 0; i < palette.length; i++) {
            g.setColor(palette[i]);
            g.drawRect(x + i, y + i, w - (i << 1) - 1, h - (i + 1 << 1) + 1);
         }
      }
   }

   protected final void fillRoundPanel(Graphics g, int x, int y) {
      g.setColor(this.backColor);
      // Using width - 1 and height - 1 keeps the rounded fill inside the same pixels the border
      // rings cover. The arc size is 15.
      g.fillRoundRect(x, y, this.width - 1, this.height - 1, 15, 15);
   }

   @Override
   public final boolean tick() {
      // consumeKey clears the press, so any later reader in the same frame sees 0.
      int key = GameScreen.consumeKey();
      int held = GameScreen.getHeldKey();
      boolean handled = this.onKey(key, held);
      // The return value tells the caller whether onKey handled the key; a repaint happens only
      // when it did not.
      if (this.visible && !handled) {
         this.refresh();
      }

      return handled;
   }

   public final int getDepth() {
      return this.depth;
   }
}
