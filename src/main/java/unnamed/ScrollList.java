/*
 * Shows a vertical list of Drawables with a wrapping selection and a scroll offset, topIndex, that
 * keeps the selection visible. Row height is the first item's measure plus a 1-pixel gap, and is
 * applied to every row. paint draws rows from topIndex, fills a highlight behind the selected row,
 * and adds a scrollbar when more items exist than fit.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollList extends Tweened {
   private Vector items = new Vector();
   private int topIndex = 0;
   private int selectedIndex = 0;
   public int highlightColor = 73511;

   public ScrollList() {
      super(9);
   }

   public void moveUp() {
      int count = this.items.size();
      if (count > 0) {
         // Moving up wraps: with 5 items, index 0 becomes (0 - 1 + 5) % 5 = 4.
         this.selectedIndex = (this.selectedIndex - 1 + count) % count;
         this.scrollToSelection();
      }
   }

   public void moveDown() {
      int count = this.items.size();
      if (count > 0) {
         this.selectedIndex = (this.selectedIndex + 1) % count;
         this.scrollToSelection();
      }
   }

   private void scrollToSelection() {
      if (this.items.size() <= 0) {
         return;
      }

      Drawable d = (Drawable)this.items.elementAt(0);
      int h = d.measure();
      // A height of 100 with 16-pixel rows gives 100 / 17 = 5 visible rows.
      int visibleCount = this.height / (h + 1);
      if (this.selectedIndex < this.topIndex) {
         this.topIndex = this.selectedIndex;
      } else if (this.selectedIndex >= this.topIndex + visibleCount - 1) {
         this.topIndex = this.selectedIndex - visibleCount + 1;
      }
   }

   @Override
   public final void paint(Graphics g, int x, int y) {
      if (this.items.size() == 0) {
         return;
      }

      Drawable d = (Drawable)this.items.elementAt(0);
      int h = d.measure();
      int visibleCount = this.height / (h + 1);
      // If the list is shorter than one row, nothing is drawn.
      if (visibleCount > 0) {
         boolean hasScrollbar = visibleCount < this.items.size();
         int count = 0;

         int curY;
         for (curY = y; count < visibleCount; curY += h + 1) {
            int i = count + this.topIndex;
            Drawable item = null;
            if (i >= 0 && i < this.items.size()) {
               item = (Drawable)this.items.elementAt(i);
            }

            if (item == null) {
               // Drawing stops early when the items run out before the page is full.
               return;
            }

            if (i == this.selectedIndex) {
               g.setColor(this.highlightColor);
               int itemHeight = item.measure();
               g.fillRect(x, curY, this.width - 1, itemHeight);
            }

            item.paint(g, x, curY, this.width, i == this.selectedIndex);
            count++;
         }

         if (hasScrollbar) {
            // The scrollbar is drawn 6 pixels in from the right edge, over the full list height.
            DrawUtil.drawScrollBar(g, this.items.size(), this.topIndex, visibleCount, x + this.width - 6, y, this.height);
         }
      }
   }

   public void addItem(Drawable item) {
      if (item != null) {
         this.items.addElement(item);
      }
   }

   public void removeItem(Drawable item) {
      if (item == null) {
         return;
      }

      // Removes the first equal element, if present.
      this.items.removeElement(item);
      if (this.selectedIndex >= this.items.size()) {
         this.selectedIndex--;
         // This page size uses DrawUtil.lineHeight with no 1-pixel gap. If the list is now empty,
         // the selection becomes -1.
         int visibleCount = this.height / DrawUtil.lineHeight;
         if (this.selectedIndex - visibleCount >= 0) {
            this.topIndex = this.selectedIndex - visibleCount + 1;
         }
      }
   }

   public int size() {
      return this.items.size();
   }

   /**
    * Selection and scroll offset are left as they were; follow with reset or clampSelection as
    * needed.
    */
   public void clearItems() {
      this.items.removeAllElements();
   }

   public Drawable getSelected() {
      if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
         return (Drawable)this.items.elementAt(this.selectedIndex);
      }

      return null;
   }

   public void clampSelection() {
      if (this.selectedIndex >= this.items.size()) {
         // On an empty list the selection becomes -1, so getSelected returns null.
         this.selectedIndex = this.items.size() - 1;
         int visibleCount = this.height / DrawUtil.lineHeight;
         this.topIndex = Math.max(0, this.selectedIndex - visibleCount + 1);
      }
   }

   public void reset() {
      this.selectedIndex = 0;
      this.topIndex = 0;
   }

   @Override
   public void onKey(int keyCode, int heldKey) {
      switch (keyCode) {
         case Canvas.KEY_NUM2:
            this.moveUp();
            break;
         case Canvas.KEY_NUM8:
            this.moveDown();
      }
   }
}
