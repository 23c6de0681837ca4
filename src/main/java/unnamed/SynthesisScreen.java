/*
 * A screen that fuses two party beasts into one. layout places two 75-pixel beast slots with an
 * image between them and two 80x30 buttons below. paint draws these and highlights selectedIndex:
 * 0 and 1 are the slots, 2 is preview and 3 is combine. keyPressed moves the selection. On key 5
 * it runs its own modal loops: a slot menu, a beast picker that polls GameScreen keys directly, a
 * preview, or the real fusion, which spends item 740, removes both beasts from the party and adds
 * the result.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public final class SynthesisScreen extends BaseScreen {
  public final void onEnter() {
    
  }
  public final void onExit() {
    
  }
  public final void layout() {
    // The width left after two slots and the digit gap is split into four parts. For example,
    // width 240 and digitWidth 10 give (240-150-10)/4 = 20, so leftX is 20.
    slotSpacing = (width - 75*2 - GameResources.digitWidth) / 4;
    leftX = slotSpacing;
    // The height left after a slot (75) and a button (30) is split into three gaps. The buttons
    // sit one gap below the slots; with height 300, topY is 65 and buttonY is 205.
    topY = (height - 75 - 30) / 3;
    
    // Three equal gaps share the width around the two 80-pixel buttons.
    buttonSpacing = (width - 80*2) / 3;
    buttonY = topY + 75 + topY;
    
  }
  public final void paint(Graphics g, int x, int y) {
    int slotX = x + leftX;
    int slotY = y + topY;
    drawBeastSlot(g, firstBeast, slotX, slotY, selectedIndex == 0);
    DrawUtil.drawImage(g, GameResources.fontImage, slotX + 75 + slotSpacing, slotY + 75/2, Graphics.VCENTER | Graphics.LEFT);
    // The second slot starts after the first slot, two gaps and the digit width, which matches the
    // spacing used in layout.
    int secondX = x + leftX + 75 + (slotSpacing<<1) + GameResources.digitWidth;
    drawBeastSlot(g, secondBeast, secondX, slotY, selectedIndex == 1);
    drawButton(g, "预览", x + buttonSpacing, y + buttonY, selectedIndex == 2);
    drawButton(g, "合成", x + (buttonSpacing<<1) + 80, y + buttonY, selectedIndex == 3);
    
  }
  public final boolean keyPressed(int keyCode, int heldKey) {
    if(firstBeast != null) firstBeast.update();
    if(secondBeast != null) secondBeast.update();
    switch(keyCode) {
      // The four items behave as a 2x2 grid in index order. Keys 2 and 8 move by two, keys 4 and 6
      // move by one, and all wrap modulo 4; adding 4 keeps the value non-negative. For example,
      // index 1 with KEY_NUM2 gives (1-2+4)%4 = 3.
      case Canvas.KEY_NUM2: { selectedIndex = (selectedIndex - 2 + 4) % 4; } break;
      case Canvas.KEY_NUM4: { selectedIndex = (selectedIndex - 1 + 4) % 4; } break;
      case Canvas.KEY_NUM6: { selectedIndex = (selectedIndex + 1 + 4) % 4; } break;
      case Canvas.KEY_NUM8: { selectedIndex = (selectedIndex + 2 + 4) % 4; } break;
      case Canvas.KEY_NUM5: {
        if(selectedIndex == 0 || selectedIndex == 1) {
          
          MessageDialog dialog = new MessageDialog(beastMenuItems, true);
          dialog.run();
          // A dialog depth of 1 makes the handler return without changing anything.
          if(dialog.getDepth() == 1) return false;
          String command = dialog.getSelectedText();
          if(command.equals("移除神兽")) {
            switch(selectedIndex) {
              case 0: { firstBeast = null; } break;
              case 1: { secondBeast = null; } break;
            }
          }
          else if(command.equals("选择神兽")) {
            
            final Monster[] candidates = GameWorld.excludeBeasts(GameWorld.instance.party, new Monster[] { firstBeast, secondBeast });
            PetMenu picker = new PetMenu(candidates);
            DialogPanel beastMenu = new DialogPanel(picker);
            beastMenu.show();
            Graphics g = GameScreen.gfx;
            pickLoop:
            for(;;) {
              int key = GameScreen.consumeKey();
              switch(key) {
                case -7: {
                  break pickLoop;
                }
                case Canvas.KEY_NUM5: {
                  Monster beast = picker.getSelected();
                  if(beast != null) {

                    dialog = new MessageDialog(detailMenuItems, true);
                    dialog.run();
                    // This break leaves only the inner switch, so the picker loop goes on with the
                    // picker still shown.
                    if(dialog.getDepth() == 1) break; // 关闭对话窗口
                    command = dialog.getSelectedText();
                    if(command.equals("选择")) {
                      // The resource is loaded before the beast is stored in its slot and set to
                      // action 0.
                      beast.loadResource();
                      switch(selectedIndex) {
                        case 0: { firstBeast = beast; firstBeast.setAction(0); } break;
                        case 1: { secondBeast = beast; secondBeast.setAction(0); } break;
                      }
                      beastMenu.hide();
                      // Returning here hides the picker itself, because the hide after the loop is
                      // skipped.
                      return false;
                    }
                    else if(command.equals("详细")) {
                    PetInfoPanel infoPanel = new PetInfoPanel(beast);
                    DialogPanel infoMenu = new DialogPanel(infoPanel);
                    infoMenu.run();
                  }
                  }
                } break;
                default: { beastMenu.onKey(key, key); } break;
              }
              beastMenu.paint(g);
              GameScreen.instance.flushGraphics();
              DrawUtil.sleep(30);
            }
            beastMenu.hide();
          }
          
        }
        else if(selectedIndex == 3) {
          // Both slots must be filled. break leaves the key switch and reaches the final return
          // false.
          if(firstBeast == null || secondBeast == null) { new MessageBox("请先选择要合成的神兽", 2000).run(); break; }
          Monster combined = GameResources.combineUnits(firstBeast, secondBeast);
          if(combined == null) {
            new MessageBox("#0000cc" + firstBeast.name + "#无法与#00cc00" + secondBeast.name + "#合成!", 2000).run();
            break;
          }
          if(MessageDialog.confirm("合成神兽需要消耗一个合成石.", true)) {
            // The item count is checked only after the player confirms. If none is left, a message
            // appears, UnlockScreen.tryUnlock(1) is called, and no beast is consumed.
            if(GameWorld.instance.countSpecialItem(740) <= 0) {
              new MessageBox("合成石不足!").run();
              UnlockScreen.tryUnlock(1);
              break;
            }
            // From here on, the fusion runs without any further check: the item is spent and both
            // source beasts are removed and released.
            GameWorld.instance.removeItem(740, 1);
            
            // 移除材料
            GameWorld.instance.removeFromParty(firstBeast);
            GameWorld.instance.removeFromParty(secondBeast);
            firstBeast.release();
            secondBeast.release();
            
            GameWorld.instance.addBeast(combined);
            combined.loadResource();
            combined.setAction(0);
            
            // The result is drawn once, centred on the panel. clearKeys runs first so that a key
            // already queued cannot end the wait; the code then blocks until key 5 arrives.
            drawBeastSlot(GameScreen.gfx, combined, panel.x + (this.width - 75) / 2, panel.y + (this.height - 75) / 2, true);
            
            GameScreen.instance.flushGraphics();
            GameScreen.clearKeys();
            while(GameScreen.consumeKey() != Canvas.KEY_NUM5) {
              DrawUtil.sleep(30);
            }
            combined.release();
            
            new MessageBox(firstBeast.name + " 与 " + secondBeast.name + " 合成为 " + combined.name + "了").run();
            
            // Both slots are cleared so the spent beasts are no longer shown.
            firstBeast = null;
            secondBeast = null;
          }
        } else if(selectedIndex == 2) {
          if(firstBeast == null || secondBeast == null) { new MessageBox("请先选择要合成的神兽", 2000).run(); break; }
          // The preview builds the same combination but spends nothing and leaves the party
          // unchanged.
          Monster combined = GameResources.combineUnits(firstBeast, secondBeast);
          if(combined == null) {
            new MessageBox("#0000cc" + firstBeast.name + "#无法与#00cc00" + secondBeast.name + "#合成!", 2000).run();
            break;
          }
          
          combined.loadResource();
          combined.setAction(0);
          PetInfoPanel infoPanel = new PetInfoPanel(combined);
          DialogPanel infoMenu = new DialogPanel(infoPanel);
          infoMenu.run();
        }
      } break;
      // Other keys return at once; every path out of this method returns false.
      default: { return false; }
    }
    
    return false;
  }
  /**
   * A black copy offset by 2 pixels makes a shadow. The caption is centred by subtracting half a
   * line height from the button's middle at 15.
   */
  private static void drawButton(Graphics g, final String caption, int x, int y, boolean selected) {
    g.setColor(0x000000);
    g.fillRoundRect(x + 2, y + 2, 80, 30, 10, 10);
    if (selected) {
      g.setColor(0xffcc00);
    } else {
      g.setColor(0x011f29);
    }
    g.fillRoundRect(x, y, 80, 30, 10, 10);
    DrawUtil.drawText(g, 0, 0xffffff, caption, x + 40, y + 15 - DrawUtil.lineHeight / 2, Graphics.TOP|Graphics.HCENTER);
  }
  
  private static String[] beastMenuItems = new String[] { "选择神兽", "移除神兽", "返回" };
  private static String[] detailMenuItems = new String[] { "选择", "详细", "返回" };
  
  
  
  private Monster firstBeast = null;
  private Monster secondBeast = null;
  private int leftX = 0;
  private int topY = 0;
  private int slotSpacing = 0;
  private int buttonSpacing = 0;
  private int buttonY = 0;
  
  private int selectedIndex = 0;
  
  public SynthesisScreen() {
    super("合成");
  }
  private static void drawBeastSlot(Graphics g, Monster beast, int x, int y, boolean isSelected) {
    g.setColor(0x000000);
    g.fillRect(x + 2, y + 2, 75, 75);
    if(isSelected) {
      g.setColor(0xffcc00);
    } else {
      g.setColor(0x011f29);
    }
    g.fillRect(x, y, 75, 75);
    if(beast != null && beast.getAnimation() != null) {
      // The animation is anchored at the slot centre, shifted down by half the beast's height.
      beast.getAnimation().draw(g, x + 75/2, y + 75/2 + beast.height/2);
    }
  }
  
}
