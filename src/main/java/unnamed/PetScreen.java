/*
 * Shows one monster's detail screen, with an animated portrait on the left, striped info rows on
 * the right, and below them three tab panels for description, skill list and spirit description.
 * The tabs sit side by side, one screen width apart. Keys 4 and 6 slide them by shifting every
 * tab's x over several keyPressed calls, and the title is updated once the slide ends. Keys 2 and
 * 8 step to the previous or next seen monster through GameWorld, or pass the key to the list on
 * the skill tab. setPet reloads the animation, tab texts, skill list and title for the new
 * monster.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 宠物详情界面: 资料/技能/元神三页
public final class PetScreen extends BaseScreen
{
    private MonsterData pet = null;
    private Animation animation = null;
    private int animationHeight = 0;
    private Image avatarBackground = null;
    private Image starImage = null;
    /**
     * Index 0 and 2 are ScrollText and index 1 is a TextListMenu; the casts in setPet, layout,
     * loadSkills and keyPressed depend on this order.
     */
    private Tweened[] tabs = null;
    private int tabIndex = 0;
    /**
     * Pixels still to slide: a positive value moves the tabs right toward a lower index, and a
     * negative value moves them left.
     */
    private int slideOffset = 0;    // 渐变横移
    /**
     * With width 240 the step is 30, so one page turn takes eight keyPressed calls.
     */
    private int slideDivisor = 8;   // 横移的步数
    private int slideStep = 0;
    // 显示上下切换箭头
    private boolean showArrows = true;
    /**
     * Static and not reassigned by this class, so every instance uses the larger of 100 and six
     * line heights.
     */
    private static int maxPanelHeight = Math.max(100, DrawUtil.lineHeight * 6);
    /**
     * Cycles 0 to 19, one step per paint; divided by 5 it gives the arrows a bob of 0 to 3 pixels.
     */
    private int arrowPhase = 0;

    public PetScreen(MonsterData data)
    {
        super(data.name);
        avatarBackground = DrawUtil.loadImage("/bg_pets.png");
        starImage = DrawUtil.loadImage("/star.png");
        // 初始化三个tab
        tabs = new Tweened[3];
        tabs[0] = new ScrollText();
        tabs[1] = new TextListMenu();
        tabs[2] = new ScrollText();
        // 载入
        this.setPet(data);
    }
    
    private void setPet(MonsterData monster)
    {
        if (monster == null)
        {
            return;
        }
        pet = monster;
        
        // 更新图片文件
        SpriteLibrary lib = SpriteLibrary.open(monster.animName);
        if (lib != null)
        {
            animation = lib.getAnimation(0, false);
        }
        else
        {
            animation = null;
        }
        if (animation != null)
        {
            animationHeight = animation.maxHeight();
        }
        ((ScrollText)tabs[0]).setText(monster.description);
        // 技能列表
        loadSkills();
        // 元神说明
        ((ScrollText)tabs[2]).setText(monster.kind.getDescription());
        // 更新标题
        this.updateTitle();
    }
    
    public final void paint(Graphics g, int x, int y)
    {
        // 背景框: 90宽
        int[] clip = DrawUtil.saveClip(g);
        g.clipRect(x, y, width, height);
        this.paintAvatar(g, x, y);
        // 信息框
        this.paintInfo(g, x, y);
        // 绘制描述
        this.paintTabs(g, x, y);
        DrawUtil.restoreClip(g, clip);
        // 左右移动箭头按钮
        if (tabs.length > 1)
        {
            arrowPhase = (arrowPhase + 1) % 20;
            // The bottom arrows sit above the border by the number of border colours. The left
            // arrow shows only when a lower tab exists and the right one only when a higher tab
            // exists, each drifting outward by up to 3 pixels.
            int yArrow = y + height - BasePanel.borderColors.length;
            if (tabIndex > 0)
            {
                g.drawImage(GameResources.cursorImage, 
                    x + BasePanel.borderImage.getWidth() + 4 - arrowPhase / 5, 
                    yArrow, 
                    Graphics.LEFT | Graphics.BOTTOM);
            }
            if (tabIndex + 1 <= tabs.length - 1)
            {
                DrawUtil.drawTransformed(g, GameResources.cursorImage, 2, 
                    x + this.width - BasePanel.borderImage.getWidth() - 4 + arrowPhase / 5, 
                    yArrow, 
                    Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    // 左边框: 背景及宠物动画, 上下切换箭头
    private void paintAvatar(Graphics g, int x, int y)
    {
        int[] clip = DrawUtil.saveClip(g);
        g.clipRect(x, y, 90, maxPanelHeight);
        if (avatarBackground != null)
        {
            // The background image is drawn twice, meeting at the column centre x + 45: once
            // right-anchored and once transformed and left-anchored.
            g.drawImage(avatarBackground, x + 45, y, Graphics.RIGHT | Graphics.TOP);
            DrawUtil.drawTransformed(g, avatarBackground, 2, x + 45, y, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            g.setColor(0x006633);
            g.fillRect(x, y, 90, maxPanelHeight);
        }
        if (animation != null)
        {
            animation.advance();
            // Centred horizontally and placed half the animation's tallest frame below the panel
            // middle.
            animation.draw(g, x + 45, y + maxPanelHeight / 2 + animationHeight / 2);
        }
        DrawUtil.restoreClip(g, clip);
        if (showArrows)
        {
            // The up and down arrows bob with arrowPhase; they are drawn after the clip is
            // restored, so the lower one is not cut by the portrait clip.
            DrawUtil.drawTransformed(g, GameResources.cursorImage, 5, x + 45, y + 5 - arrowPhase / 5, Graphics.HCENTER | Graphics.TOP);
            DrawUtil.drawTransformed(g, GameResources.cursorImage, 6, x + 45, y + maxPanelHeight + arrowPhase / 5, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    // 右边框: 逐行绘制行阴影及宠物信息
    private void paintInfo(Graphics g, int x, int y)
    {
        int w = width - 90;
        int rowY = y;
        int left = x + 90;
        int mid = left + (width - 90) / 2;
        // Values start right after the full-width colon drawn at mid.
        int valueX = mid + DrawUtil.font.charWidth('：');
        int[] clip = DrawUtil.saveClip(g);
        g.clipRect(left, y, w, maxPanelHeight);
        int row = 0;
        while (rowY < y + maxPanelHeight)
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
        // Labels are centred at a quarter of the info column's width.
        int labelX = left + (width - 90) / 4;
        g.drawString("编号", labelX, y, Graphics.HCENTER | Graphics.TOP);
        g.drawString("：", mid, y, Graphics.LEFT | Graphics.TOP);
        g.drawString("" + pet.id, valueX, y, Graphics.LEFT | Graphics.TOP);
        int lineY = y + DrawUtil.lineHeight;
        // 星级
        int starX = mid - starImage.getWidth() * 3 / 2;
        // Stars start one and a half star widths left of mid so that three stars centre on mid;
        // with 10-pixel stars the first is at mid - 15, and more levels extend to the right.
        for (int i = 0; i < pet.level; i++, starX += starImage.getWidth())
        {
            g.drawImage(starImage, starX, lineY + DrawUtil.lineHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }
        lineY += DrawUtil.lineHeight;
        g.drawString(pet.kind.name, mid, lineY, Graphics.HCENTER | Graphics.TOP);
        lineY += DrawUtil.lineHeight;
        g.drawString("属性", labelX, lineY, Graphics.HCENTER | Graphics.TOP);
        g.drawString("：", mid, lineY, Graphics.LEFT | Graphics.TOP);
        // 属性名有颜色
        g.setColor(StatusEffect.colorOf(pet.attribute));
        g.drawString(StatusEffect.typeName(pet.attribute), valueX, lineY, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffffff);
        lineY += DrawUtil.lineHeight;
        // The evolution text needs both an evolve level and a target id above zero.
        if (pet.evolveLevel > 0 && pet.evolveId > 0)
        {
            g.drawString("" + pet.evolveLevel + "级进化", mid, lineY, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            g.drawString("无法进化", mid, lineY, Graphics.HCENTER | Graphics.TOP);
        }
    }
    
    private void paintTabs(Graphics g, int x, int y)
    {
        for (int i = 0; i < tabs.length; i++)
        {
            Tweened tab = tabs[i];
            // Tab offsets are relative to the screen; tabs lying to the side fall outside the clip
            // set in paint.
            tab.paint(g, x + tab.x, y + tab.y);
        }
    }

    public final void layout()
    {   // 位置: 0, 1, 2 依次向右排列, 每个占width的宽度
        // 初始状态tabs0在显示位置, 其它位于右侧
        int tabHeight = this.height - this.maxPanelHeight - GameResources.cursorImage.getHeight();
        // Tabs start 2 pixels under the info panel and get the height left below it, minus one
        // cursor image height for the arrows.
        int tabY = this.maxPanelHeight + 2;
        {   // 资料
            ScrollText t = (ScrollText)tabs[0];
            t.x = 4;
            t.y = tabY;
            t.width = this.width - 8;
            t.height = tabHeight;
            t.setText(pet.description);
        }
        {   // 技能
            TextListMenu list = (TextListMenu)tabs[1];
            // Tab i sits i screen widths to the right plus a 4-pixel margin, so after layout tab 0
            // is the one inside the screen.
            list.x = 1 * this.width + 4;
            list.y = tabY;
            list.width = this.width - 8;
            list.height = tabHeight;
            loadSkills();
        }
        {   // 元神
            ScrollText t = (ScrollText)tabs[2];
            t.x = 2 * this.width + 4;
            t.y = tabY;
            t.width = this.width - 8;
            t.height = tabHeight;
            t.setText(pet.kind.getDescription());
        }
        // Recomputed from the width so that a slide covers one width in slideDivisor steps.
        slideStep = width / slideDivisor;    // 每步横移距离
    }
    
    private void loadSkills()
    {
        TextListMenu tab = (TextListMenu)tabs[1];
        tab.clear();
        if (pet.skills != null)
        {
            for (int i = 0; i < pet.skills.length; i++)
            {
                StatusEffect e = GameResources.findItem(pet.skills[i]);
                if (e != null)
                {
                    // The learning level is five times the position in the skills array, and
                    // positions are counted even for ids that findItem does not resolve; the third
                    // entry reads "10级学得".
                    tab.addItem(e.name, "" + (i * 5) + "级学得");
                }
            }
        }
        tab.reset();
    }
    
    private void updateTitle()
    {
        // An index outside 0 to 2 leaves the title unchanged.
        switch (tabIndex)
        {
        case 0:
            title = pet.name + "-资料";
            break;
        case 1:
            title = pet.name + "-技能";
            break;
        case 2:
            title = pet.name + "-元神";
            break;
        }
    }

    /**
     * Called repeatedly to drive the slide. The scroll text on tab 0 or 2 updates first, then a
     * running slide consumes the call and ignores the key.
     */
    public final boolean keyPressed(int key, int heldKey)
    {
        // 资料/元神页更新滚动文字
        if (tabIndex == 0 || tabIndex == 2)
        {
            ((ScrollText)tabs[tabIndex]).update();
        }
        if (slideOffset != 0)
        {   // 翻页动画进行中
            // Every tab moves by slideStep, or by the remainder on the last step; a negative
            // offset shifts the tabs left.
            int len = Math.min(Math.abs(slideOffset), slideStep);
            for (int i = 0; i < tabs.length; i++)
            {
                tabs[i].x -= slideOffset < 0 ? len : -len;
            }
            // Reduces the remaining offset toward zero by one step to match the move just made.
            slideOffset = DrawUtil.approachBy(slideOffset, 0, slideStep);
            if (slideOffset == 0)
            {   // 更新标题
                // The title changes only when the slide has finished.
                updateTitle();
            }
            return false;
        }
        switch (key)
        {
        case Canvas.KEY_NUM2:
            if (showArrows)
            {   // 上下键切换宠物
                if (tabIndex == 1)
                {   // 技能列表中交给列表处理
                    tabs[1].onKey(key, key);
                }
                else
                {
                    MonsterData previous = GameWorld.instance.previousSeen(pet);
                    // Does nothing when there is no other seen monster or the same one comes back.
                    if (previous != null && previous != pet)
                    {
                        setPet(previous);
                    }
                }
            }
            break;
        case Canvas.KEY_NUM4:
            if (tabIndex > 0)
            {
                // The guard keeps tabIndex above 0 before decrementing, and an offset of width
                // starts a slide to the right.
                tabIndex = (tabIndex - 1 + tabs.length) % tabs.length;
                slideOffset = width;
            }
            break;
        case Canvas.KEY_NUM6:
            if (tabIndex < tabs.length - 1)
            {
                tabIndex = (tabIndex + 1 + tabs.length) % tabs.length;
                // An offset of minus width slides all tabs one screen left to bring the next tab
                // in.
                slideOffset = -width;
            }
            break;
        case Canvas.KEY_NUM8:
            if (showArrows)
            {   // 上下键切换宠物
                if (tabIndex == 1)
                {   // 技能列表中交给列表处理
                    tabs[1].onKey(key, key);
                }
                else
                {
                    MonsterData next = GameWorld.instance.nextSeen(pet);
                    if (next != null && next != pet)
                    {
                        setPet(next);
                    }
                }
            }
            break;
        }
        return false;
    }

    public final void onEnter()
    {
    }

    public final void onExit()
    {
    }
}
