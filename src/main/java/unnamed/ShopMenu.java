package unnamed;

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
         StatusEffect badge = GameResources.findRecord(741);
         ListItem2 badgeItem = new ListItem2(badge, 1);
         ItemRow badgeRow = new ItemRow(badgeItem, 0);
         this.list.addItem(badgeRow);
         int i = 0;

         while (i < ids.length) {
            StatusEffect item = GameResources.findRecord(ids[i]);
            if (item != null) {
               ListItem2 li = new ListItem2(item, 1);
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
      g.drawString("拥有金钱:" + GameWorld.instance.points, x + this.width / 2, y + 4, 17);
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
      this.list.height = this.height - y - ScrollText.scrollSpeed - DividerLines.lineCount;
      this.addChild(this.list);
      y += this.list.height;
      this.addRowAt(y);
      y += DividerLines.lineCount;
      this.infoPanel.x = 4;
      this.infoPanel.y = y;
      this.infoPanel.width = this.width - 8;
      this.infoPanel.height = ScrollText.scrollSpeed;
      this.refreshInfo();
      this.addChild(this.infoPanel);
   }

   private ItemRow getSelectedItem() {
      Drawable d = this.list.getSelected();
      return d != null ? (ItemRow)d : null;
   }

   private void refreshInfo() {
      ItemRow ir = this.getSelectedItem();
      if (ir == null) {
         this.infoPanel.setText(null);
      } else {
         StatusEffect s = ir.item.skill;
         this.infoPanel.setText(s.getDescription());
      }
   }

   @Override
   public final boolean keyPressed(int k, int gameAction) {
      this.infoPanel.update();
      switch (k) {
         case 50:
            this.list.moveUp();
            this.refreshInfo();
            break;
         case 53:
            ItemRow ir = this.getSelectedItem();
            if (ir == null) {
               break;
            }

            if (ir.item.skill.code == 741) {
               UnlockScreen.tryUnlock(this.fromTown ? 6 : 2);
            } else {
               StatusEffect item = ir.item.skill;
               int itemH = (DrawUtil.lineHeight + 2) * 3 + 8;
               int itemX = this.background.x + (this.background.width - 100) / 2;
               int itemY = this.background.y + (this.background.height - itemH) / 2;
               Graphics g = GameScreen.gfx;
               int count = 0;
               int price = 0;
               int frame = 0;

               // Quantity dialog: runs its own loop until cancelled or a purchase succeeds.
               while (true) {
                  frame = (frame + 1) % 20;
                  long lastFrameTime = System.currentTimeMillis();
                  boolean shouldExit = false;
                  switch (GameScreen.consumeKey()) {
                     case -7:
                        shouldExit = true;
                        break;
                     case 52:
                        if (--count < 0) {
                           count = 0;
                        }

                        price = count * ir.count;
                        break;
                     case 53:
                        if (count == 0) {
                           break;
                        } else if (price > GameWorld.instance.points) {
                           new MessageBox("金钱不够", 2000L).run();
                           UnlockScreen.tryUnlock(this.fromTown ? 6 : 2);
                        } else {
                           StatusEffect addItem = ir.item.skill;
                           int r = GameWorld.instance.addItemStack(addItem, count);
                           if (r < 0) {
                              new MessageBox(GameWorld.getErrorMessage(r), 2000L).run();
                           } else {
                              GameWorld.instance.addPoints(-price);
                              new MessageBox("购买成功", 2000L).run();
                              shouldExit = true;
                           }
                        }
                        break;
                     case 54:
                        if (++count > 99) {
                           count = 99;
                        }

                        price = count * ir.count;
                  }

                  if (shouldExit) {
                     break;
                  }

                  int y = itemY + 4;
                  g.setColor(9666913);
                  g.fillRect(itemX, y, 100, (DrawUtil.lineHeight << 1) + 4);
                  DrawUtil.drawText(g, 0, 16777215, item.name, itemX + 50, y, 17);
                  y += DrawUtil.lineHeight + 2;
                  DrawUtil.drawText(g, 3218182, 16769131, price + " " + "钱", itemX + 50, y, 17);
                  y += DrawUtil.lineHeight + 2;
                  g.setColor(12955798);
                  g.fillRect(itemX, y, 100, DrawUtil.lineHeight + 2);
                  y += DrawUtil.lineHeight / 2 + 1;
                  DrawUtil.drawNumber(g, GameResources.fontImage, count, itemX + 50, y, 3);
                  DrawUtil.drawTransformed(g, GameResources.cursorImage, 0, itemX + 4 + 5 - frame / 4, y, 6);
                  DrawUtil.drawTransformed(g, GameResources.cursorImage, 2, itemX + 100 - 4 - 5 + frame / 4, y, 10);
                  BasePanel.drawFrame(g, BasePanel.borderColors, itemX, itemY, 100, itemH);
                  GameScreen.instance.flushGraphics();
                  long fp = System.currentTimeMillis() - lastFrameTime;
                  DrawUtil.sleep(Math.max(5L, 33L - fp));
               }
            }
            break;
         case 56:
            this.list.moveDown();
            this.refreshInfo();
      }

      return false;
   }

   @Override
   public final void onEnter() {
   }

   @Override
   public final void onExit() {
   }
}
