/*
 * Builds a shop screen with a money header, a ScrollList of ItemRows, and a description panel,
 * separated by divider rows. When ids is non-null, the first row is always record 741 at price 0,
 * followed by each found id priced at its power. Pressing 5 on record 741 calls
 * UnlockScreen.tryUnlock. Any other item opens a modal quantity dialog drawn straight onto
 * GameScreen.gfx with its own frame loop. In that dialog, 4 and 6 set the count between 0 and 99,
 * 5 buys, and -7 cancels. Money is deducted only after the items are added to the inventory.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public final class ShopMenu extends BaseScreen {
   private ScrollList list = new ScrollList();
   private ScrollText infoPanel = new ScrollText();
   public boolean fromTown = true;
   private int frame = 0;

   public ShopMenu(int[] ids) {
      super("购买");
      if (ids != null) {
         // Record 741 always comes first, with price 0, and keyPressed handles it separately from
         // the other rows.
         StatusEffect badge = GameResources.findRecord(741);
         ItemStack badgeItem = new ItemStack(badge, 1);
         ItemRow badgeRow = new ItemRow(badgeItem, 0);
         this.list.addItem(badgeRow);
         int i = 0;

         while (i < ids.length) {
            StatusEffect item = GameResources.findRecord(ids[i]);
            // Ids with no matching record are skipped.
            if (item != null) {
               ItemStack li = new ItemStack(item, 1);
               ItemRow ir = new ItemRow(li, item.power);
               this.list.addItem(ir);
            }

            i++;
         }
      }
   }

   @Override
   public final void paint(Graphics g, int x, int y) {
      this.frame = (this.frame + 1) % 20;
      g.setColor(16770123);
      g.drawString("拥有金钱:" + GameWorld.instance.points, x + this.width / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
      super.paintChildren(g, x, y);
   }

   @Override
   public final void layout() {
      int y = 4;
      y += DrawUtil.lineHeight;
      this.addRowAt(y);
      y += DividerLines.lineCount;
      this.list.x = 4;
      this.list.y = y;
      this.list.width = this.width - 8;
      // The list takes the height left over after the header, both divider rows and the detail
      // panel. The header is 4 + lineHeight, followed by the first divider.
      this.list.height = this.height - y - ScrollText.detailHeight - DividerLines.lineCount;
      this.addChild(this.list);
      y += this.list.height;
      this.addRowAt(y);
      y += DividerLines.lineCount;
      this.infoPanel.x = 4;
      this.infoPanel.y = y;
      this.infoPanel.width = this.width - 8;
      this.infoPanel.height = ScrollText.detailHeight;
      // The text is set before the panel is added, so the first row's description shows straight
      // away.
      this.refreshInfo();
      this.addChild(this.infoPanel);
   }

   private ItemRow getSelectedItem() {
      Drawable d = this.list.getSelected();
      // The cast holds because only ItemRow objects are added to the list.
      return d != null ? (ItemRow)d : null;
   }

   private void refreshInfo() {
      ItemRow ir = this.getSelectedItem();
      if (ir == null) {
         this.infoPanel.setText(null);
      } else {
         StatusEffect s = ir.item.item;
         this.infoPanel.setText(s.getDescription());
      }
   }

   @Override
   public final boolean keyPressed(int key, int heldKey) {
      this.infoPanel.update();
      switch (key) {
         case Canvas.KEY_NUM2:
            this.list.moveUp();
            this.refreshInfo();
            break;
         case Canvas.KEY_NUM5:
            ItemRow ir = this.getSelectedItem();
            if (ir == null) {
               break;
            }

            if (ir.item.item.code == 741) {
               // fromTown selects the argument passed to tryUnlock: 6 when true, 2 when false.
               UnlockScreen.tryUnlock(this.fromTown ? 6 : 2);
            } else {
               StatusEffect item = ir.item.item;
               // The box is three rows of lineHeight + 2 plus 8 pixels of padding; for lineHeight
               // 16 that is 62. It is 100 wide and centered in the panel.
               int boxHeight = (DrawUtil.lineHeight + 2) * 3 + 8;
               int boxX = this.panel.x + (this.panel.width - 100) / 2;
               int boxY = this.panel.y + (this.panel.height - boxHeight) / 2;
               Graphics g = GameScreen.gfx;
               int count = 0;
               int price = 0;
               int arrowTick = 0;

               // Quantity dialog: runs its own loop until cancelled or a purchase succeeds.
               while (true) {
                  // arrowTick runs from 0 to 19, so arrowTick / 4 moves each arrow 0 to 4 pixels
                  // for a small pulsing motion.
                  arrowTick = (arrowTick + 1) % 20;
                  long frameStart = System.currentTimeMillis();
                  boolean shouldExit = false;
                  // This loop reads GameScreen's one-shot key directly, so the panel's own tick
                  // does not run while the dialog is open.
                  switch (GameScreen.consumeKey()) {
                     case -7:
                        shouldExit = true;
                        break;
                     case Canvas.KEY_NUM4:
                        if (--count < 0) {
                           count = 0;
                        }

                        // The price is recomputed only when the count changes. For example, count
                        // 3 at price 50 gives 150.
                        price = count * ir.price;
                        break;
                     case Canvas.KEY_NUM5:
                        // Confirming with a count of 0 does nothing.
                        if (count == 0) {
                           break;
                        } else if (price > GameWorld.instance.points) {
                           new MessageBox("金钱不够", 2000L).run();
                           UnlockScreen.tryUnlock(this.fromTown ? 6 : 2);
                        } else {
                           StatusEffect addItem = ir.item.item;
                           // A negative result is an error code, shown as a message. Money is not
                           // touched and the dialog stays open.
                           int r = GameWorld.instance.addItemStack(addItem, count);
                           if (r < 0) {
                              new MessageBox(GameWorld.getErrorMessage(r), 2000L).run();
                           } else {
                              // The money is deducted only after the inventory add succeeds.
                              GameWorld.instance.addPoints(-price);
                              new MessageBox("购买成功", 2000L).run();
                              shouldExit = true;
                           }
                        }
                        break;
                     case Canvas.KEY_NUM6:
                        if (++count > 99) {
                           count = 99;
                        }

                        price = count * ir.price;
                  }

                  if (shouldExit) {
                     break;
                  }

                  // Each pass redraws the box over the previous frame; the screen behind is not
                  // cleared.
                  int y = boxY + 4;
                  g.setColor(9666913);
                  g.fillRect(boxX, y, 100, (DrawUtil.lineHeight << 1) + 4);
                  DrawUtil.drawText(g, 0, 16777215, item.name, boxX + 50, y, Graphics.TOP | Graphics.HCENTER);
                  y += DrawUtil.lineHeight + 2;
                  DrawUtil.drawText(g, 3218182, 16769131, price + " " + "钱", boxX + 50, y, Graphics.TOP | Graphics.HCENTER);
                  y += DrawUtil.lineHeight + 2;
                  g.setColor(12955798);
                  g.fillRect(boxX, y, 100, DrawUtil.lineHeight + 2);
                  y += DrawUtil.lineHeight / 2 + 1;
                  DrawUtil.drawNumber(g, GameResources.fontImage, count, boxX + 50, y, Graphics.VCENTER | Graphics.HCENTER);
                  DrawUtil.drawTransformed(g, GameResources.cursorImage, 0, boxX + 4 + 5 - arrowTick / 4, y, Graphics.VCENTER | Graphics.LEFT);
                  DrawUtil.drawTransformed(g, GameResources.cursorImage, 2, boxX + 100 - 4 - 5 + arrowTick / 4, y, Graphics.VCENTER | Graphics.RIGHT);
                  // The frame is drawn last so its rings sit on top of the fills.
                  BasePanel.drawFrame(g, BasePanel.borderColors, boxX, boxY, 100, boxHeight);
                  GameScreen.instance.flushGraphics();
                  long elapsed = System.currentTimeMillis() - frameStart;
                  // Aims for about 33 ms per frame, sleeping at least 5 ms. A frame that took 10
                  // ms sleeps 23.
                  DrawUtil.sleep(Math.max(5L, 33L - elapsed));
               }
            }
            break;
         case Canvas.KEY_NUM8:
            this.list.moveDown();
            this.refreshInfo();
      }

      // Always returns false, including after a purchase.
      return false;
   }

   @Override
   public final void onEnter() {
   }

   @Override
   public final void onExit() {
   }
}
