/*
 * Runs the title menu. show loads the reference data, unlock state, images, version string and
 * music, preselects the continue entry when a save exists, then plays the opening animation and a
 * band that widens to white. tick is polled repeatedly and finishes the logo slide and the
 * panel-width animation before it reads any key. Keys 4 and 6 cycle the menu, and 5 or key code -6
 * activates the current entry. tick returns true only for the exit entry. Starting or continuing a
 * game drops the title images for the duration of GameWorld.run and reloads them, with the music,
 * after it returns.
 */
package unnamed;

import game.GameMIDlet;
import game.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TitleScreen extends Screen {
    private String version = "null";
    private Image titleImage = null;
    /**
     * Starts at minus the logo height so the logo enters from above the top edge, and reaches 0
     * when it is in place.
     */
    private int slideOffset = 0;
    private Image logoImage = null;
    private int selected = 0;
    /**
     * selectedWidth is the target text width, and shownWidth grows toward it so the panel widens
     * after each selection change.
     */
    private int selectedWidth = 0;
    private int shownWidth = 0;
    /**
     * Cycles from 0 to 19 and drives the arrow sway in paintContent.
     */
    private int arrowFrame = 0;
    
    /**
     * Four fifths of the screen height, so a 320-pixel screen puts the menu at y 256.
     */
    private int menuY = (GameScreen.screenHeight << 2) / 5;
    /**
     * Actions are matched by these exact strings in tick and show, so renaming an entry here also
     * requires changing those comparisons.
     */
    private static String[] menuItems = {
        "新的游戏",
        "继续游戏",
        "系统设置",
        "游戏社区",
        "游戏帮助",
        "关于游戏",
        "退出游戏"
    };

    public TitleScreen() {
        super(2);
    }

    public final boolean tick() {
        // The logo slide takes priority over everything else: each tick moves it one approach
        // step, repaints and returns without reading keys.
        if (slideOffset != 0) {
            slideOffset = DrawUtil.approach(slideOffset, 0);
            paintContent(GameScreen.gfx, 0, 0);
            GameScreen.instance.flushGraphics();
            return false;
        }
        // Once the slide is done, the panel width animates the same way, so key input is ignored
        // until the new entry is fully sized.
        if (shownWidth != selectedWidth) {
            shownWidth = DrawUtil.approach(shownWidth, selectedWidth);
            paintContent(GameScreen.gfx, 0, 0);
            GameScreen.instance.flushGraphics();
            return false;
        }

        boolean shouldExit = false;
        int keyCode = GameScreen.consumeKey();
        switch (keyCode) {
            case Canvas.KEY_NUM4:
                // Adding the length keeps the index non-negative: from 0, (0 - 1 + 7) % 7 gives 6,
                // the last entry.
                selected = (selected - 1 + menuItems.length) % menuItems.length;
                selectedWidth = DrawUtil.font.stringWidth(menuItems[selected]);
                // Resetting to 0 makes the panel regrow from its narrowest width for the new
                // entry.
                shownWidth = 0;
                break;
            case Canvas.KEY_NUM6:
                selected = (selected + 1 + menuItems.length) % menuItems.length;
                selectedWidth = DrawUtil.font.stringWidth(menuItems[selected]);
                shownWidth = 0;
                break;
            case Canvas.KEY_NUM5:
            case -6:
                String cmd = menuItems[selected];
                if (cmd.equals("新的游戏")) {
                    // Images are released before the world loop runs and restored afterwards, so
                    // the title redraws correctly when control comes back.
                    releaseImages();
                    GameWorld world = new GameWorld(1, 26, 25);
                    world.initPlayer();
                    world.run();
                    loadImages();
                } else if (cmd.equals("继续游戏")) {
                    GameData saved = GameResources.loadGame();
                    // With no save, a timed message is shown and the title stays as it was.
                    if (saved == null) {
                        new MessageBox("没有存档", 2000).run();
                    } else {
                        releaseImages();
                        GameWorld world = new GameWorld(1, 1, 1);
                        world.loadSaveSlot(saved);
                        world.run();
                        loadImages();
                    }
                } else if (cmd.equals("退出游戏")) {
                    shouldExit = true;
                } else if (cmd.equals("关于游戏")) {
                    TextPopup dialog = new TextPopup("关于", "<<口袋神兽三国志>>\n蓝月亮工作室出品\n星辰互娱发行\n\n邮箱:\nsupport@publisher.example\n电话:\n000-00000000"
                            + "\n\n制作群:\n策划:小明\n程序:小强\n美术:小红");
                    DialogPanel view = new DialogPanel(dialog, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    view.run();
                } else if (cmd.equals("游戏帮助")) {
                    // The help text comes from the bundled /help.dat and is shown in a full-screen
                    // panel.
                    String raw = DrawUtil.readText("/help.dat");
                    TextPopup dialog = new TextPopup("帮助", raw);
                    DialogPanel view = new DialogPanel(dialog, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    view.run();
                } else if (cmd.equals("系统设置")) {
                    SplashScreen.showVolumeMenu();
                } else if (cmd.equals("游戏社区")) {
                    // The community link comes from the "cpurl" application property, with a fixed
                    // fallback when it is absent.
                    String url = GameMIDlet.midlet.getAppProperty("cpurl");
                    DrawUtil.openUrl(url == null ? "http://publisher.example" : url);
                }
                break;
        }
        // Repaints even when no key was pressed, which keeps the arrow animation moving on idle
        // ticks.
        paintContent(GameScreen.gfx, 0, 0);
        GameScreen.instance.flushGraphics();
        return shouldExit;
    }

    public final void show() {
        super.show();
        // Reference data and unlock state are loaded before anything is drawn.
        ResourceIndex.load("/ref.dat");
        UnlockScreen.loadState();
        this.titleImage = DrawUtil.loadImage("/title.png");
        this.logoImage = DrawUtil.loadImage("/titleLogo.png");
        if (this.logoImage != null) {
            this.slideOffset = -this.logoImage.getHeight();
        }
        this.version = GameMIDlet.midlet.getAppProperty("MIDlet-Version");
        GameResources.playMusic(1, -1, GameResources.volumeIndex);

        this.selectedWidth = DrawUtil.font.stringWidth(menuItems[selected]);
        // 如果有Save则选中“继续游戏”
        GameData saved = GameResources.loadGame();
        if (saved != null) {
            for (int i = 0; i < menuItems.length; i++) {
                if (menuItems[i].equals("继续游戏")) {
                    this.selected = i;
                    break;
                }
            }
        }

        // 绘制开幕动画
        SpriteLibrary library = SpriteLibrary.open("a_open");
        if (library != null) {
            Animation animation = library.getAnimation(0, false);
            if (animation != null) {
                // A loop limit of 0 lets isFinished become true, so the while loop below can end.
                animation.setLoopLimit(0);
                Graphics g = GameScreen.gfx;
                int animationHeight = animation.currentFrame().getHeight();
                Image bg = library.findSpriteByName("cg8").getImage();
                // 形象显示
                int barHeight = 60;
                while (!animation.isFinished()) {
                    GameScreen.fillScreen(g, 0x000000);
                    // A region of the cg8 image, 10 wide and barHeight tall, is drawn into a
                    // screen-wide band centred vertically, placed one pixel above centre.
                    DrawUtil.drawRegion(g, bg, 0, 0, 10, barHeight, 0, GameScreen.halfHeight - barHeight / 2 - 1, GameScreen.screenWidth, barHeight, 0);
                    animation.draw(g, GameScreen.halfWidth, GameScreen.halfHeight + animationHeight / 2);
                    animation.advance();
                    GameScreen.instance.flushGraphics();
                    DrawUtil.sleep(30);
                }
                // Blacks out the band so that the transition starts from a plain black strip.
                g.setColor(0x000000);
                g.fillRect(0, GameScreen.halfHeight - barHeight / 2, GameScreen.screenWidth, barHeight);
                GameScreen.instance.flushGraphics();
                // 转场
                int transColor = 0x000000;
                // 由中间向上下展开
                while (barHeight != GameScreen.screenHeight) {
                    transColor = DrawUtil.stepColor(transColor, 0xffffff);
                    barHeight = DrawUtil.approach(barHeight, GameScreen.screenHeight);
                    g.setColor(transColor);
                    g.fillRect(0, GameScreen.halfHeight - barHeight / 2, GameScreen.screenWidth, barHeight);
                    GameScreen.instance.flushGraphics();
                    DrawUtil.sleep(30);
                }
            }
        }
    }

    public final void paintContent(Graphics g, int offsetX, int offsetY) {
        GameScreen.fillScreen(g, 0xFFFFFF);
        DrawUtil.drawImage(g, titleImage, GameScreen.halfWidth, GameScreen.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
        DrawUtil.drawImage(g, logoImage, GameScreen.halfWidth, slideOffset, Graphics.HCENTER | Graphics.TOP);

        // The panel is the text width plus four arrow widths: with text 64 and an arrow 10 wide it
        // is 104, and it is centred by subtracting half of that.
        int panelWidth = shownWidth + (GameResources.bigArrowImage.getWidth() << 2);
        int panelX = GameScreen.halfWidth - panelWidth / 2;
        MessageBox.drawPanel(g,
                panelX - GameResources.alertTopLeftImage.getWidth(), menuY - GameResources.alertTopLeftImage.getHeight(),
                panelWidth + GameResources.alertTopLeftImage.getWidth() + GameResources.alertTopRightImage.getWidth(), DrawUtil.fontHeight + (GameResources.alertTopLeftImage.getHeight() << 1),
                0xF2DDBD);
        // The entry text and arrows appear only once the width animation has settled.
        if (shownWidth == selectedWidth) {
            g.setColor(0x000000);
            g.drawString(menuItems[selected], GameScreen.halfWidth, menuY, Graphics.HCENTER | Graphics.TOP);
            // 动画外移
            arrowFrame = (arrowFrame + 1) % 20;
            DrawUtil.drawImage(g, GameResources.bigArrowImage,
                    panelX + GameResources.bigArrowImage.getWidth() - 2 - arrowFrame / 5,
                    menuY + DrawUtil.fontHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            
            // The right-hand arrow is the same image mirrored, and it moves right as the left
            // arrow moves left.
            DrawUtil.drawTransformed(g, GameResources.bigArrowImage, Sprite.TRANS_MIRROR,
                    panelX + 2 + panelWidth - (GameResources.bigArrowImage.getWidth() << 1) + arrowFrame / 5,
                    menuY + DrawUtil.fontHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }

        DrawUtil.drawText(g, 0x1D0709, 0xFFFFFF, "© 2009 蓝月亮", GameScreen.halfWidth, GameScreen.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
        // The version read in show is drawn at the top-left corner; it reads "null" if
        // paintContent runs before show.
        DrawUtil.drawText(g, 0x000000, 0xFF0000, version, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Mirrors the image and music setup in show, without reloading reference data or replaying the
     * opening animation.
     */
    private void loadImages() {
        this.titleImage = DrawUtil.loadImage("/title.png");
        this.logoImage = DrawUtil.loadImage("/titleLogo.png");
        GameResources.playMusic(1, -1, GameResources.volumeIndex);
    }

    private void releaseImages() {
        this.titleImage = null;
        this.logoImage = null;
    }
}
