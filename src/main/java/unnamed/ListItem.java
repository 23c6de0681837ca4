package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListItem implements Drawable {
   public short typeId = -1;
   public MonsterData primary = null;
   public short secondaryId = -1;
   public MonsterData secondary = null;
   public short tertiaryId = -1;
   public MonsterData tertiary = null;

   @Override
   public int measure() {
      return DrawUtil.lineHeight;
   }

   @Override
   public void paint(Graphics g, int x, int y, int w, boolean selected) {
      if (this.tertiary == null) {
         return;
      }

      if (selected) {
         g.setColor(16375177);
      } else {
         g.setColor(0);
      }

      g.drawString(this.tertiary.name, x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
   }
}
