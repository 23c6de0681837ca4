/*
 * Shows the player's equipment screen, with a framed animation of the player on the left and
 * striped rows on the right for name, level, money, bestiary progress and bonus percentages.
 * Pressing key -6 opens a modal menu of the three equipment slots. That menu runs its own
 * key-polling and painting loop until it is dismissed, and lets the player fill a slot from items
 * of category 6 or empty it. The slot names and descriptions come from buildEquipLists, which is
 * called again after each unlock or change so the menu matches the player's slots.
 */
package unnamed;

import game.GameScreen;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 装备界面: 左边显示角色动画, 右边显示角色信息
public final class EquipScreen extends BaseScreen
{
    /**
     * Animation 2 of the player's animation set, taken once at construction; paintAvatar advances
     * it one step per paint.
     */
    private Animation charAnimation = null;
    private Image background4 = null;
    /**
     * Static and shared by every instance: it starts at the larger of 100 and six line heights,
     * and layout overwrites it with this screen's height.
     */
    private static int panelHeight = Math.max(100, DrawUtil.lineHeight * 6);

    public EquipScreen()
    {
        super(DrawUtil.loadImage("/menu_char.png"));
        // 动画:
        this.charAnimation = GameWorld.instance.player.animationSet.getAnimation(2, false);
    }

    public final void onEnter()
    {
    }

    public final void onExit()
    {
    }

    public final void paint(Graphics g, int x, int y)
    {
        // The caller's clip is saved and restored at the end so the narrowing here does not leak
        // into later drawing.
        int[] clip = DrawUtil.saveClip(g);
        g.clipRect(x, y, this.width, this.height);
        // 左边框: 角色动画
        this.paintAvatar(g, x, y);
        // 右边框: 逐行绘制行阴影及角色信息
        this.paintInfo(g, x, y);

        // 绘制左下角的标题
        DrawUtil.drawText(g, 0, 0xffff00, "装备徽章", x, y + height, Graphics.LEFT | Graphics.BOTTOM);

        // 右键图标
        g.drawImage(GameResources.iconImage, x + width, y + height, Graphics.RIGHT | Graphics.BOTTOM);
        DrawUtil.restoreClip(g, clip);
    }

    private void paintAvatar(Graphics g, int x, int y)
    {
        int[] clip = DrawUtil.saveClip(g);
        // The left column is a fixed 80 pixels wide; paintInfo uses the remaining width starting
        // at x + 80.
        g.clipRect(x, y, 80, panelHeight);
        g.setColor(0x011f29);
        g.fillRect(x, y, 80, panelHeight);
        g.setColor(0x009966);
        g.fillRoundRect(x + 10, y + 10, 60, panelHeight - 20, 10, 10);
        if (charAnimation != null)
        {
            charAnimation.advance();
            // Drawn at the column centre, shifted down from the panel middle by half the player's
            // height.
            charAnimation.draw(g, x + 40, y + panelHeight / 2 + GameWorld.instance.player.height / 2);
        }
        DrawUtil.restoreClip(g, clip);
    }

    private void paintInfo(Graphics g, int x, int y)
    {
        int w = width - 80;
        int rowY = y;
        int left = x + 80;
        // mid splits the info column in half; with width 240 the column starts at x + 80 and mid
        // is x + 160, where the colons and the centred title line sit.
        int mid = left + (width - 80) / 2;
        int right = x + width - 5;
        Header hero = GameWorld.instance.player;
        int[] clip = DrawUtil.saveClip(g);
        g.clipRect(left, y, w, panelHeight);
        int row = 0;
        // Fills alternating stripe colours one line height at a time until the panel bottom; with
        // lineHeight 16 and panelHeight 100 that is seven stripes, the last one cut to 4 pixels by
        // the clip.
        while (rowY < y + panelHeight)
        {
            if (row % 2 == 0)
            {
                g.setColor(0x015268);
            }
            else
            {
                g.setColor(0x22798a);
            }
            g.fillRect(left, rowY, w, DrawUtil.lineHeight);
            rowY += DrawUtil.lineHeight;
            row++;
        }
        DrawUtil.restoreClip(g, clip);
        g.setColor(0xffffff);
        // Labels are inset 5 pixels, and values are right-aligned 5 pixels before the screen edge.
        left += 5;
        g.drawString(hero.name + "(" + hero.level + "级)", mid, y, Graphics.HCENTER | Graphics.TOP);
        int lineY = y + DrawUtil.lineHeight;
        g.drawString("钱", left, lineY, Graphics.LEFT | Graphics.TOP);
        g.drawString("：", mid, lineY, Graphics.LEFT | Graphics.TOP);
        g.drawString("" + GameWorld.instance.points, right, lineY, Graphics.RIGHT | Graphics.TOP);
        lineY += DrawUtil.lineHeight;
        g.drawString("图鉴", left, lineY, Graphics.LEFT | Graphics.TOP);
        g.drawString("：", mid, lineY, Graphics.LEFT | Graphics.TOP);
        g.drawString("" + GameWorld.instance.countSeen() + "/" + GameWorld.instance.bestiary.length, right, lineY, Graphics.RIGHT | Graphics.TOP);
        lineY += DrawUtil.lineHeight;
        g.drawString("加攻", left, lineY, Graphics.LEFT | Graphics.TOP);
        g.drawString("：", mid, lineY, Graphics.LEFT | Graphics.TOP);
        g.drawString("" + hero.attackPercent + "%", right, lineY, Graphics.RIGHT | Graphics.TOP);
        lineY += DrawUtil.lineHeight;
        g.drawString("加防", left, lineY, Graphics.LEFT | Graphics.TOP);
        g.drawString("：", mid, lineY, Graphics.LEFT | Graphics.TOP);
        g.drawString("" + hero.defensePercent + "%", right, lineY, Graphics.RIGHT | Graphics.TOP);
        lineY += DrawUtil.lineHeight;
        g.drawString("加速", left, lineY, Graphics.LEFT | Graphics.TOP);
        g.drawString("：", mid, lineY, Graphics.LEFT | Graphics.TOP);
        g.drawString("" + hero.speedPercent + "%", right, lineY, Graphics.RIGHT | Graphics.TOP);
        lineY += DrawUtil.lineHeight;
        g.drawString("加捕", left, lineY, Graphics.LEFT | Graphics.TOP);
        g.drawString("：", mid, lineY, Graphics.LEFT | Graphics.TOP);
        g.drawString("" + hero.catchPercent + "%", right, lineY, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Options of the action dialog; keyPressed compares the chosen text against these exact
     * strings, so renaming one also changes the matching there.
     */
    private static String[] menuLabels = new String[] { "装备", "卸下", "返回" };
    
    public final void layout()
    {
        panelHeight = height;   // 面板高度设定为screen的高度
    }

    /**
     * Only key -6 is handled, all of it inside the blocking loop below, and the method returns
     * false in every case.
     */
    public final boolean keyPressed(int key, int heldKey)
    {
        switch (key)
        {
        case -6:    // 开始键
            // 进入子菜单:
            {
                // 显示穿戴列表
                String[][] list = EquipScreen.buildEquipLists();
                ChoiceMenu menu = new ChoiceMenu("装备", list[0], list[1]);
                DialogPanel dialog = new DialogPanel(menu);
                dialog.show();
                Graphics g = GameScreen.gfx;
                // Modal loop: each pass consumes one key, handles it, repaints the dialog, flushes
                // and sleeps 30 ms; leaving through the label hides the dialog.
                l:
                while (true)
                {
                    int lastKey = GameScreen.consumeKey();
                    switch (lastKey)
                    {
                    case -7:    // 退出
                        break l;
                    case -6:
                    case Canvas.KEY_NUM5:    // 确定
                        // 检查装备栏是否开放
                        int slot = menu.getSelectedIndex();
                        // Slots 1 and 2 need unlock 7, while slot 0 is always usable; if the
                        // unlock attempt fails, the whole menu closes instead of returning to the
                        // list.
                        if (slot > 0 && !UnlockScreen.unlock7)
                        {
                            if (!UnlockScreen.tryUnlock(7))
                            {
                                break l;
                            }
                            else
                            {   // 开放成功, 重新加载
                                // Rebuilt so the newly opened slots stop showing the locked text.
                                String[][] lists = EquipScreen.buildEquipLists();
                                menu.setChoices(lists[0], lists[1]);
                            }
                        }
                        boolean modified = false;
                        {   // 装备/卸下
                            MessageDialog dlgModify = new MessageDialog(menuLabels, true);
                            dlgModify.run();
                            // The choice is acted on only when the dialog reports depth 0;
                            // otherwise nothing changes.
                            if (dlgModify.getDepth() == 0)
                            {
                                String choice = dlgModify.getSelectedText();
                                // 选中装备: 选择已找到的徽章
                                if (choice.equals("装备"))
                                {
                                    // Items of category 6 are the candidates; the picked item's
                                    // payload is cast to EquipBonus when it is equipped.
                                    Vector v = GameWorld.instance.getItemsByCategory(6);
                                    if (v.size() == 0)
                                    {
                                        MessageBox mb = new MessageBox("无徽章可装备!");
                                        mb.run(); // 文字框还是阻塞式的
                                    }
                                    else
                                    {
                                        ItemListPanel picker = new ItemListPanel(v);
                                        DialogPanel dialog2 = new DialogPanel(picker);
                                        dialog2.show();
                                        // Nested modal loop for the item picker, following the
                                        // same poll, refresh and 30 ms sleep pattern as the outer
                                        // loop.
                                        l2:
                                        while (true)
                                        {
                                            int pickKey = GameScreen.consumeKey();
                                            switch (pickKey)
                                            {
                                            case -7:
                                                dialog2.hide();
                                                break l2; // 取消选择
                                            case Canvas.KEY_NUM5:
                                                dialog2.hide();
                                                ItemStack item = picker.getSelected();
                                                // When no item is selected, the loop continues
                                                // instead of equipping anything.
                                                if (item != null)
                                                {   // 确认选择装备
                                                    // Equips into the slot chosen in the outer menu,
                                                    // which was captured before the action dialog
                                                    // opened.
                                                    GameWorld.instance.player.equip((EquipBonus) item.item, slot);
                                                    modified = true;
                                                    break l2;
                                                }
                                                break;
                                            default:
                                                dialog2.onKey(pickKey, pickKey);
                                                break;
                                            }
                                            dialog2.refresh();
                                            DrawUtil.sleep(30);
                                        }
                                    }
                                }
                                else if (choice.equals("卸下"))
                                {
                                    // 卸下装备
                                    GameWorld.instance.player.unequip(slot);
                                    // modified triggers the list rebuild below so the slot names
                                    // and descriptions reflect the change.
                                    modified = true;
                                }
                            }
                        }
                        // 重新生成列表, 避免更改数据异常
                        if (modified)
                        {
                            String[][] lists = EquipScreen.buildEquipLists();
                            menu.setChoices(lists[0], lists[1]);
                        }
                        break;
                    default:
                        menu.keyPressed(lastKey, lastKey);
                        break;
                    }
                    dialog.paint(g);
                    GameScreen.instance.flushGraphics();
                    DrawUtil.sleep(30);
                }
                dialog.hide();
            }
            break;
        }
        return false;
    }
    
    /**
     * 根据当前数据生成装备栏名称及说明列表
     */
    public static String[][] buildEquipLists()
    {
        // Builds two parallel three-entry arrays, one of slot names and one of descriptions,
        // indexed by slot number to match the menu's selected index.
        Header hero = GameWorld.instance.player;
        String[] equipa = new String[3], equipb = new String[3];
        for (int i = 0; i < equipa.length; i++)
        {
            EquipBonus e = hero.slots[i];
            // Locked slots 1 and 2 show the not-opened text with an empty description even if a
            // bonus is stored there; empty slots show "无".
            if (i > 0 && !UnlockScreen.unlock7)
            {
                equipa[i] = "未开通";
                equipb[i] = "";
            }
            else
            {
                equipa[i] = (e == null ? "无" : e.name);
                equipb[i] = (e == null? "" : e.getDescription());
            }
        }
        return new String[][] { equipa, equipb };
    }
}
