/*
 * Lists the items of one category taken from GameWorld in a text menu, with a divider and a
 * 40-pixel description box below it. layout builds the rows, the up and down keys move the
 * selection and refresh the description, and the confirm key stores the chosen item so the caller
 * can read it through getSelected after the screen reports it is done.
 */
package unnamed;

import java.util.Vector;

import game.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class ItemListScreen extends BaseScreen {

  private Vector items = null;

  public ItemListScreen(int category) {
    super("物品");
    this.items = GameWorld.instance.getItemsByCategory(category);
  }

  /** 列表菜单 */
  private TextListMenu menu = new TextListMenu();
  /** 描述 */
  private ScrollText scroll = new ScrollText();
  /** 确认选中的项 */
  private StatusEffect selected = null;

  /**
   * Stays null unless the confirm key picked an item, so null after the screen ends means it was
   * left with -7 or the list was empty.
   */
  public final StatusEffect getSelected() {
    return this.selected;
  }

  public final void paint(Graphics g, int originX, int originY) {
    GameScreen.fillRect(g, BasePanel.defaultBackColor, originX,
        originY, width, height);

    super.paintChildren(g, originX, originY);
  }

  /**
   * Menu rows are added in the same order as the items vector, so the menu index is used directly
   * as the vector index; an empty list leaves the description text unchanged.
   */
  private void refreshSelection() {
    if (this.items.size() > 0) {
      ItemStack item = (ItemStack) this.items
          .elementAt(menu.getSelectedIndex());
      scroll.setText(item.item.getDescription());
    }
  }

  public final void layout() {
    menu.x = 4;
    menu.y = 4;
    menu.width = width - 8;
    // Leaves 4-pixel margins, room for the divider lines and 40 pixels for the description; for
    // example height 200 and a lineCount of 2 give a menu height of 200 - 8 - 2 - 40 = 150.
    menu.height = height - 8 - DividerLines.lineCount - 40;

    int rowY = 0;
    ItemStack item;
    for (int i = 0; i < items.size(); ++i) {
      item = (ItemStack) items.elementAt(i);
      menu.addItem(item.item.name, Integer.toString(item.count));
    }
    this.addChild(menu);
    rowY = 4 + menu.height;
    addRowAt(rowY);
    rowY += DividerLines.lineCount;
    scroll.x = 4;
    scroll.y = rowY;
    scroll.width = width - 8;
    scroll.height = 40;
    addChild(scroll);

    // Shows the description of the initially selected item right after layout.
    refreshSelection();
  }

  public final boolean keyPressed(int key, int heldKey) {
    scroll.update();
    switch (key) {
    case Canvas.KEY_NUM2:
      menu.moveUp();
      refreshSelection();
      break;

    case Canvas.KEY_NUM8:
      menu.moveDown();
      refreshSelection();
      break;

    // Ends the screen without setting selected.
    case -7:
      return true;

    case Canvas.KEY_NUM5:
      if (this.items.size() > 0) {
        selected = ((ItemStack) this.items
            .elementAt(menu.getSelectedIndex())).item;
        return true;
      }
      break;

    default:
      break;
    }
    return false;
  }

  public final void onEnter() {
  }

  public final void onExit() {
  }
}
