/*
 * Screen with the details of one pet. The top block shows the pet's animation on a background,
 * with the kind name, level stars, attribute, growth and affinity beside it. Below it are three
 * pages that slide sideways: the stats grid (tab 0, shifted by scrollX), a skill list (tab 1) and
 * the kind description (tab 2); keys 4 and 6 move every target by one panel width. layout must
 * build the controls before onEnter loads the icons and calls setPet, and onExit drops the icons
 * again. On tab 0, keys 2 and 8 cycle through the other pets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetInfoPanel extends BaseScreen {
    private Monster pet;
    /**
     * Animation of the current pet, advanced once on every paint.
     */
    private Animation animation;
    /**
     * Height of the animation's tallest frame, used to place it vertically.
     */
    private int animHeight;
    private Image avatarBackground;
    private Image star;
    /**
     * Built by layout: index 0 is the skill list shown on tab 1, index 1 the description text
     * shown on tab 2.
     */
    private Tweened[] controls;
    /**
     * 0 is the stats page, 1 the skills, 2 the kind text; changed by keys 4 and 6.
     */
    private int tab;
    /**
     * Current horizontal shift of the stats page; keyPressed moves it toward targetScroll.
     */
    private int scrollX;
    private int statsY;
    /**
     * Goes down by width for each step to the right, so it equals -tab * width.
     */
    private int targetScroll;
    private int scrollStep;
    private Image hpIcon;
    private Image mpIcon;
    private Image atkIcon;
    private Image defIcon;
    private Image inteIcon;
    private Image spdIcon;
    /**
     * Position of pet within pets, moved by keys 2 and 8 on tab 0.
     */
    private int petIndex;
    private Monster[] pets;
    private static int panelHeight;
    /**
     * Counts 0 to 19, one step per paint; divided by 5 it bobs the arrows by 0 to 3 pixels.
     */
    private int frameCount;
    /**
     * Vertical gap between stat rows, computed in layout.
     */
    private int iconGap;

    static {
        // Height of the avatar and info block: 100 pixels or five text lines, whichever is larger.
        PetInfoPanel.panelHeight = Math.max(100, DrawUtil.lineHeight * 5);
    }

    /**
     * Matches by identity; if pet appears more than once the last match wins, and if it is absent
     * the index stays 0.
     */
    public PetInfoPanel(final Monster pet, final Monster[] pets) {
        this(pet);
        this.pets = pets;
        if (pets != null && pet != null) {
            for (int i = 0; i < pets.length; ++i) {
                if (pets[i] == pet) {
                    this.petIndex = i;
                }
            }
        }
    }

    /**
     * Only loads images and sets the title; the animation, skills and icons are filled in later by
     * onEnter.
     */
    public PetInfoPanel(final Monster pet) {
        super(pet.name);
        controls = null;
        tab = 0;
        scrollX = 0;
        statsY = 0;
        targetScroll = 0;
        scrollStep = 0;
        hpIcon = null;
        mpIcon = null;
        atkIcon = null;
        defIcon = null;
        inteIcon = null;
        spdIcon = null;
        this.pet = null;
        petIndex = 0;
        pets = null;
        frameCount = 0;
        iconGap = 0;
        this.pet = pet;
        avatarBackground = DrawUtil.loadImage("/bg_pets.png");
        updateTitle();
        star = DrawUtil.loadImage("/star.png");
    }

    public void paint(final Graphics g, final int x, final int y) {
        final int[] clip = DrawUtil.saveClip(g);
        g.clipRect(x, y, width, height);
        final int left = x;
        final int top = y;
        final int avatarWidth = 90;
        final int avatarHeight = PetInfoPanel.panelHeight;
        final int[] avatarClip = DrawUtil.saveClip(g);
        g.clipRect(left, top, avatarWidth, avatarHeight);
        if (avatarBackground != null) {
            // The background is split at the avatar's centre line: the first draw ends there and
            // the transformed draw starts there.
            g.drawImage(avatarBackground, left + avatarWidth / 2, top, Graphics.TOP | Graphics.RIGHT);
            DrawUtil.drawTransformed(g, avatarBackground, 2, left + avatarWidth / 2, top, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x006633);
            g.fillRect(left, top, avatarWidth, avatarHeight);
        }
        if (animation != null) {
            animation.advance();
            // The y position is the avatar centre plus half the tallest frame; with panelHeight
            // 100 and animHeight 60 the anchor sits 80 pixels below the top.
            animation.draw(g, left + avatarWidth / 2, top + avatarHeight / 2 + animHeight / 2);
        }
        DrawUtil.restoreClip(g, avatarClip);
        final int infoX = x + 90;
        final int infoY = y;
        final int infoWidth = width - 90;
        final int infoHeight = PetInfoPanel.panelHeight;
        final int infoCenterX = infoX + (width - 90) / 2;
        final int[] infoClip = DrawUtil.saveClip(g);
        g.clipRect(infoX, infoY, infoWidth, infoHeight);
        int stripeY = infoY;
        int stripeIndex = 0;
        // Alternating bands, each one text line tall, fill the info column behind the rows drawn
        // afterwards.
        while (stripeY < infoY + infoHeight) {
            if (stripeIndex % 2 == 0) {
                g.setColor(0x015268);
            } else {
                g.setColor(0x22798a);
            }
            g.fillRect(infoX, stripeY, infoWidth, DrawUtil.lineHeight);
            stripeY += DrawUtil.lineHeight;
            ++stripeIndex;
        }
        DrawUtil.restoreClip(g, infoClip);
        final int kindY = y;
        g.setColor(0xffffff);
        g.drawString(pet.species.kind.name, infoCenterX, kindY, Graphics.TOP | Graphics.HCENTER);
        final int starY = kindY + DrawUtil.lineHeight;
        // Starting 1.5 star widths left of centre puts a row of three stars in the centre; other
        // levels extend from the same start.
        int starX = infoCenterX - star.getWidth() * 3 / 2;
        for (int i = 0; i < pet.species.level; ++i) {
            g.drawImage(star, starX, starY + DrawUtil.lineHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            starX += star.getWidth();
        }
        final int attrY = starY + DrawUtil.lineHeight;
        final int labelW = DrawUtil.font.stringWidth("\u5c5e\u6027\uff1a");
        final int labelX = x + 90 + 2;
        // This is the centre of the space right of the label: with x 0, width 240, labelX 92 and
        // labelW 36, the value is centred at 128 + 55 = 183.
        final int valueX = labelX + labelW + (x + width - labelW - labelX - 1) / 2;
        g.drawString("\u5c5e\u6027\uff1a", labelX, attrY, Graphics.TOP | Graphics.LEFT);
        g.setColor(StatusEffect.colorOf(pet.species.attribute));
        g.drawString(StatusEffect.typeName(pet.species.attribute), valueX, attrY, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        final int growthY = attrY + DrawUtil.lineHeight;
        g.drawString("\u6210\u957f\uff1a", labelX, growthY, Graphics.TOP | Graphics.LEFT);
        g.drawString(pet.getGrowthRate() + "(" + pet.getGrowthGrade() + ")", valueX, growthY, Graphics.TOP | Graphics.HCENTER);
        final int affinityY = growthY + DrawUtil.lineHeight;
        g.drawString("\u4eb2\u5bc6\uff1a", labelX, affinityY, Graphics.TOP | Graphics.LEFT);
        // Affinity is shown divided by 100, using integer division.
        g.drawString(pet.getAffinity() / 100 + "", valueX, affinityY, Graphics.TOP | Graphics.HCENTER);
        this.drawStats(g, x, y);
        DrawUtil.restoreClip(g, clip);
        frameCount = (frameCount + 1) % 20;
        if (controls.length > 1) {
            final int arrowY = y + height - BasePanel.borderColors.length;
            // The left arrow is shown only when there is a tab to the left, and the right arrow
            // only while tab is below 2.
            if (tab > 0) {
                g.drawImage(GameResources.cursorImage, x + BasePanel.borderImage.getWidth() + 4 - frameCount / 5, arrowY,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
            if (tab + 1 <= 2) {
                DrawUtil.drawTransformed(g, GameResources.cursorImage, 2,
                        x + width - BasePanel.borderImage.getWidth() - 4 + frameCount / 5, arrowY,
                        Graphics.VCENTER | Graphics.RIGHT);
            }
        }
        // The up and down arrows offer pet switching and appear only on the stats tab when there
        // is more than one pet.
        if (pets != null && pets.length > 1 && tab == 0) {
            DrawUtil.drawTransformed(g, GameResources.cursorImage, 5, x + width / 2, y + 4 - frameCount / 5,
                    Graphics.HCENTER | Graphics.TOP);
            DrawUtil.drawTransformed(g, GameResources.cursorImage, 6, x + width / 2, y + height - 4 + frameCount / 5,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Stats grid: four columns at 1/8, 3/8, 5/8 and 7/8 of the width, shifted by scrollX, and
     * three rows of icon and value pairs (HP/MP, attack/defence, wisdom/agility). The first row is
     * centred at iconGap plus half the HP icon height, and each later row sits one icon height
     * plus iconGap lower. The icons must have been loaded by onEnter before this runs.
     */
    private void drawStats(final Graphics g, final int offsetX, final int offsetY) {
        final int left = offsetX + scrollX;
        final int top = offsetY + this.statsY;
        final int col1 = left + width / 8;
        final int col2 = left + width * 3 / 8;
        final int col3 = left + width * 5 / 8;
        final int col4 = left + width * 7 / 8;
        final int r1y = top + iconGap + hpIcon.getHeight() / 2;
        g.drawImage(hpIcon, col1, r1y, Graphics.VCENTER | Graphics.HCENTER);
        DrawUtil.drawNumber(g, GameResources.fontImage, pet.hp, col2, top + iconGap + hpIcon.getHeight() / 2,
                Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(mpIcon, col3, top + iconGap + hpIcon.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        DrawUtil.drawNumber(g, GameResources.fontImage, pet.mp, col4, top + iconGap + hpIcon.getHeight() / 2,
                Graphics.VCENTER | Graphics.HCENTER);
        final int r2y = top + iconGap + hpIcon.getHeight() / 2 + (hpIcon.getHeight() + iconGap);
        g.drawImage(atkIcon, col1, r2y, Graphics.VCENTER | Graphics.HCENTER);
        DrawUtil.drawNumber(g, GameResources.fontImage, pet.attack, col2, r2y, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(defIcon, col3, r2y, Graphics.VCENTER | Graphics.HCENTER);
        DrawUtil.drawNumber(g, GameResources.fontImage, pet.defense, col4, r2y, Graphics.VCENTER | Graphics.HCENTER);
        final int r3y = r2y + (hpIcon.getHeight() + iconGap);
        g.drawImage(inteIcon, col1, r3y, Graphics.VCENTER | Graphics.HCENTER);
        DrawUtil.drawNumber(g, GameResources.fontImage, pet.wisdom, col2, r3y, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(spdIcon, col3, r3y, Graphics.VCENTER | Graphics.HCENTER);
        DrawUtil.drawNumber(g, GameResources.fontImage, pet.agility, col4, r3y, Graphics.VCENTER | Graphics.HCENTER);
        for (int i = 0; i < controls.length; ++i) {
            final Tweened child;
            // Skips controls that lie entirely outside 0..width; their x already includes the tab
            // shift.
            if ((child = controls[i]).x + child.width >= 0 && child.x < width) {
                child.paint(g, offsetX + child.x, offsetY + child.y);
            }
        }
    }

    public void layout() {
        // Must run before onEnter, because setPet fills these controls.
        controls = new Tweened[2];
        final int tabHeight = height - PetInfoPanel.panelHeight - GameResources.cursorImage.getHeight();
        final int top = PetInfoPanel.panelHeight + 2;
        scrollX = 0;
        targetScroll = 0;
        statsY = PetInfoPanel.panelHeight + 2;
        scrollStep = width / 8;
        // The space below the info block, minus the arrow row and three icon rows, is split into
        // four gaps, with 15 used as the icon height while atkIcon is null. Example: height 260,
        // panelHeight 100, cursor 10 and icons 15 give (260 - 100 - 10 - 45) / 4 = 26.
        final int vgap = (height - PetInfoPanel.panelHeight - GameResources.cursorImage.getHeight()
                - ((atkIcon == null) ? 15 : atkIcon.getHeight()) * 3) / 4;
        iconGap = vgap;
        final ScrollList spells = new ScrollList();
        // The skill list starts one panel width to the right, off screen, and slides into view
        // when tab becomes 1.
        spells.x = width + 4;
        spells.targetX = spells.x;
        spells.y = top;
        spells.targetY = spells.y;
        spells.width = width - 8;
        spells.height = tabHeight;
        spells.highlightColor = 0x2d1410;
        // Uses the same width / 8 as scrollStep.
        spells.speed = width / 8;
        controls[0] = spells;
        final TextControl kindText = new TextControl();
        // Placed two widths to the right, so it comes into view on tab 2.
        kindText.x = width * 2 + 4;
        kindText.targetX = kindText.x;
        kindText.y = top;
        kindText.targetY = kindText.y;
        kindText.width = width - 8;
        kindText.height = tabHeight;
        kindText.speed = width / 8;
        controls[1] = kindText;
    }

    /**
     * Every call first steps the controls and the stats scroll, so key events are also what drive
     * the slide animation. A key is dropped only when a control is still moving and the stats page
     * was still scrolling in the same call.
     */
    public boolean keyPressed(int key, final int heldKey) {
        boolean done = true;
        boolean scrollDone = true;
        for (int i = 0; i < controls.length; ++i) {
            controls[i].step();
            done &= controls[i].atTarget();
        }
        if (scrollX != targetScroll) {
            if (scrollStep <= 0) {
                scrollX = DrawUtil.approach(scrollX, targetScroll);
            } else {
                scrollX = DrawUtil.approachBy(scrollX, targetScroll, scrollStep);
            }
            scrollDone = false;
        }
        if (!(done | scrollDone)) {
            return false;
        }
        switch (key) {
            case Canvas.KEY_NUM2: {
                if (tab == 0) {
                    if (pets != null && pets.length > 1) {
                        // Adding pets.length before the modulo keeps the index non-negative when
                        // wrapping from 0 to the last pet.
                        petIndex = (petIndex - 1 + pets.length) % pets.length;
                        setPet(pets[petIndex]);
                    }
                    break;
                }
            }
            // On tabs 1 and 2, key 2 falls through to here, so both keys are passed to the active
            // tab's control.
            case Canvas.KEY_NUM8: {
                if (tab == 0) {
                    if (pets != null && pets.length > 1) {
                        petIndex = (petIndex + 1 + pets.length) % pets.length;
                        setPet(pets[petIndex]);
                    }
                    break;
                }
                // Tab 1 maps to controls[0] (the skills) and tab 2 to controls[1] (the text).
                final int index = tab - 1;
                if (index >= 0 && index < controls.length) {
                    controls[index].onKey(key, heldKey);
                    break;
                }
                break;
            }
            case Canvas.KEY_NUM4: {
                if (tab > 0) {
                    tab = (tab - 1 + 3) % 3;
                    updateTitle();
                    // Example from tab 1: tab becomes 0, targetScroll rises from -width to 0, and
                    // the skill list's target moves from 4 back to width + 4.
                    targetScroll += width;
                    for (int i = 0; i < controls.length; ++i) {
                        controls[i].targetX += width;
                    }
                    break;
                }
                break;
            }
            case Canvas.KEY_NUM6: {
                if (tab < 2) {
                    tab = (tab + 1 + 3) % 3;
                    updateTitle();
                    // Moving right lowers every target by width, so from tab 0 the skill list's
                    // target becomes 4 and it slides into view.
                    targetScroll -= width;
                    for (int i = 0; i < controls.length; ++i) {
                        controls[i].targetX -= width;
                    }
                    break;
                }
                break;
            }
            case Canvas.KEY_NUM5: {
                if (tab != 1) {
                    break;
                }
                final Drawable selected;
                // The items in the skill list are the Skill objects added by setPet.
                if ((selected = ((ScrollList) controls[0]).getSelected()) != null) {
                    final Skill skill = (Skill) selected;
                    final TextPopup popup = new TextPopup(skill.name, skill.getDescription());
                    final DialogPanel dialog = new DialogPanel(popup);
                    dialog.run();
                    break;
                }
                break;
            }
        }
        return false;
    }

    /**
     * The title is the pet's name plus a fixed suffix for each tab.
     */
    private void updateTitle() {
        switch (tab) {
            case 0: {
                title = pet.name + "-\u5c5e\u6027";
                break;
            }
            case 1: {
                title = pet.name + "-\u6280\u80fd";
                break;
            }
            case 2: {
                title = pet.name + "-\u5143\u795e";
                break;
            }
        }
    }

    public void onEnter() {
        // The icons come from a resource pack and are released in onExit; setPet then reloads the
        // animation and the tab contents for the current pet.
        final ResourcePack pack = ResourcePack.load("/menu.pak");
        atkIcon = pack.getImage("/atk.png");
        defIcon = pack.getImage("/def.png");
        hpIcon = pack.getImage("/hp2.png");
        mpIcon = pack.getImage("/mp2.png");
        spdIcon = pack.getImage("/spd.png");
        inteIcon = pack.getImage("/inte.png");
        setPet(pet);
    }

    public void onExit() {
        atkIcon = null;
        defIcon = null;
        hpIcon = null;
        mpIcon = null;
        spdIcon = null;
        inteIcon = null;
    }

    /**
     * Needs the controls built by layout. If no sprite library opens, animation is null and only
     * the background is shown. The skill list is rebuilt from scratch on every call.
     */
    private void setPet(final Monster pet) {
        this.pet = pet;
        final SpriteLibrary lib;
        if ((lib = SpriteLibrary.open(pet.resourceName)) != null) {
            animation = lib.getAnimation(0, false);
            animHeight = animation.maxHeight();
        } else {
            animation = null;
        }
        final Vector skills = pet.getSkills();
        final ScrollList slist = (ScrollList) controls[0];
        slist.clearItems();
        for (int i = 0; i < skills.size(); ++i) {
            slist.addItem((Skill) skills.elementAt(i));
        }
        if (pet.species.kind != null) {
            ((TextControl) controls[1]).setText(pet.species.kind.getDescription());
        } else {
            ((TextControl) controls[1]).setText("");
        }
        this.updateTitle();
    }
}
