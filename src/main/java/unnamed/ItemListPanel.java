/*
 * Screen that lists item stacks in a scroll list, with a two-line description box below a divider
 * row. Pressing 2 or 8 moves the selection and fills the box with the selected item's description.
 * The constructor fills the list, and layout places the children, leaving room below the list for
 * the divider and the box.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ItemListPanel extends BaseScreen {
    private static int itemHeight;
    private ScrollList list;
    private ScrollText infoBox;

    static {
        // The info box is two text lines tall.
        itemHeight = DrawUtil.lineHeight << 1;
    }

    public ItemListPanel(Vector items) {
        super(DrawUtil.loadImage("/menu_item.png"));
        list = new ScrollList();
        infoBox = new ScrollText();
        if (items != null) {
            ItemStack[] array = new ItemStack[items.size()];
            // The Vector contents are copied into an array before being handed to setItems.
            items.copyInto(array);
            setItems(array);
        }
    }

    public void layout() {
        list.x = 4;
        list.y = 4;
        list.width = width - 8;
        // Example with height 200 and lineHeight 16: itemHeight is 32, so the list gets 200 - 8 -
        // 32 - DividerLines.lineCount pixels, and the box starts right after the divider rows.
        list.height = height - 4 - 4 - itemHeight - DividerLines.lineCount;
        addChild(list);
        int y = 4 + list.height;
        addRowAt(y);
        y += DividerLines.lineCount;
        infoBox.x = 4;
        infoBox.y = y;
        infoBox.width = width - 8;
        infoBox.height = itemHeight;
        addChild(infoBox);
        refreshInfo();
    }

    public void paint(Graphics g, int x, int y) {
        g.setColor(0x25788a);
        g.fillRect(x, y, width, height - infoBox.height);
        g.setColor(0x946c52);
        // The lower band starts borderColors.length pixels above the info box, so it also covers
        // the border rows.
        g.fillRect(x, y + height - infoBox.height - BasePanel.borderColors.length, width,
                infoBox.height + BasePanel.borderColors.length);
        super.paintChildren(g, x, y);
    }

    public boolean keyPressed(int key, int heldKey) {
        // The info box is updated on every key, whether or not the key is handled; the method
        // always returns false.
        infoBox.update();
        switch (key) {
        case Canvas.KEY_NUM2:
            list.moveUp();
            refreshInfo();
            break;
        case Canvas.KEY_NUM8:
            list.moveDown();
            refreshInfo();
            break;
        }
        return false;
    }

    public ItemStack getSelected() {
        Drawable d = list.getSelected();
        if (d == null) {
            return null;
        }
        return (ItemStack) d;
    }

    private void refreshInfo() {
        ItemStack item = getSelected();
        if (item != null) {
            infoBox.setText(item.item.getDescription());
        } else {
            // The box is emptied when nothing is selected.
            infoBox.setText("");
        }
    }

    private void setItems(ItemStack[] items) {
        list.clearItems();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                list.addItem(items[i]);
            }
        }
        // Keeps the selection inside the new item count before the description is shown.
        list.clampSelection();
        refreshInfo();
    }

    public void onEnter() {
    }

    public void onExit() {
    }
}
