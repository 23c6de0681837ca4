/*
 * Builds a titled list of choice strings, with an optional hint area below a divider row. layout
 * sizes the list and fills it. When hints exist, it also adds the divider and a ScrollText sized
 * to the remaining height, then shows the hint for the current selection. Keys 2 and 8 move the
 * selection and update the hint. keyPressed always returns false, so the caller decides when to
 * stop and reads getSelectedIndex.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChoiceMenu extends BaseScreen {
   private TextListMenu list = new TextListMenu();
   private ScrollText hintPanel = null;
   /**
    * The hint area is two text lines tall, computed once when the class loads.
    */
   private static int hintHeight = 2 * DrawUtil.lineHeight;
   private String[] choices = null;
   private String[] hints = null;

   public ChoiceMenu(String title, String[] choices, String[] hints) {
      super(title);
      if (choices == null) {
         throw new NullPointerException("choices == null!");
      } else {
         this.choices = choices;
         this.hints = hints;
      }
   }

   @Override
   public final void paint(Graphics g, int x, int y) {
      if (this.hints == null) {
         g.setColor(2455690);
         g.fillRect(x, y, this.width, this.height);
      } else {
         g.setColor(2455690);
         g.fillRect(x, y, this.width, this.height - hintHeight);
         g.setColor(9727058);
         // The hint band starts four pixels (one per border color) above the hint area and is that
         // much taller, so it also covers the divider region.
         g.fillRect(x, y + this.height - hintHeight - BasePanel.borderColors.length, this.width, hintHeight + BasePanel.borderColors.length);
      }

      super.paintChildren(g, x, y);
   }

   @Override
   public final void layout() {
      this.list.x = 4;
      this.list.y = 4;
      this.list.width = this.width - 2 * this.list.x;
      // The list loses 4-pixel margins top and bottom, plus the hint area and divider when hints
      // exist. For height 200 and lineHeight 16 that is 200 - 8 - 32 - DividerLines.lineCount.
      this.list.height = this.height - 8 - (this.hints == null ? 0 : hintHeight + DividerLines.lineCount);
      this.fillChoices();
      this.addChild(this.list);
      if (this.hints != null) {
         int y = 4;
         y += this.list.height;
         // The divider row sits directly below the list.
         this.addRowAt(y);
         y += DividerLines.lineCount;
         this.hintPanel = new ScrollText();
         this.hintPanel.x = 4;
         this.hintPanel.y = y;
         this.hintPanel.width = this.width - 8;
         // The hint panel takes the rest of the height, keeping a 4-pixel bottom margin.
         this.hintPanel.height = this.height - y - 4;
         this.addChild(this.hintPanel);
         this.showHint();
      }
   }

   private void showHint() {
      int index = this.list.getSelectedIndex();
      // hints may be shorter than choices; selecting a choice with no hint leaves the previous
      // hint text in place.
      if (this.hints != null && index >= 0 && index < this.hints.length) {
         this.hintPanel.setText(this.hints[index]);
      }
   }

   @Override
   public final boolean keyPressed(int keyCode, int heldKey) {
      if (this.hintPanel != null) {
         // The hint panel is advanced on every call, before the key is checked.
         this.hintPanel.update();
      }

      switch (keyCode) {
         case Canvas.KEY_NUM2:
            this.list.moveUp();
            this.showHint();
            break;
         case Canvas.KEY_NUM8:
            this.list.moveDown();
            this.showHint();
      }

      return false;
   }

   @Override
   public final void onEnter() {
   }

   @Override
   public final void onExit() {
   }

   public final int getSelectedIndex() {
      return this.list.getSelectedIndex();
   }

   private void fillChoices() {
      this.list.clear();

      for (int i = 0; i < this.choices.length; i++) {
         this.list.addItem(this.choices[i], null);
      }

      // When the new list is shorter than the old selection, the selection is pulled back to the
      // last item.
      this.list.clampSelection();
   }

   public final void setChoices(String[] choices, String[] hints) {
      if (choices == null) {
         // Null choices are rejected before any state changes; null hints just means no hints.
         throw new NullPointerException();
      } else {
         this.choices = choices;
         this.hints = hints;
         this.fillChoices();
         this.showHint();
      }
   }
}
