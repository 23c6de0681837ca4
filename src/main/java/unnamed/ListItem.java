/*
 * Holds two source monsters and a result, each as an id and data, as one list row. Only the
 * result's name is drawn, centered, in a highlight color when selected. Nothing is drawn while
 * result is null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListItem implements Drawable {
   public short firstId = -1;
   public MonsterData first = null;
   public short secondId = -1;
   public MonsterData second = null;
   public short resultId = -1;
   public MonsterData result = null;

   @Override
   public int measure() {
      // Every row is one text line tall.
      return DrawUtil.lineHeight;
   }

   @Override
   public void paint(Graphics g, int x, int y, int w, boolean selected) {
      if (this.result == null) {
         return;
      }

      if (selected) {
         g.setColor(16375177);
      } else {
         g.setColor(0);
      }

      g.drawString(this.result.name, x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
   }
}
