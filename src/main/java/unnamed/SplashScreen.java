/*
 * Runs the whole startup sequence inside a single blocking tick. It shows the splash images, loads
 * shared sprites, images and monster data into GameResources while drawing progress, then runs a
 * volume menu. All drawing goes straight to GameScreen.gfx followed by flushGraphics, which is why
 * paintContent is empty. tick returns true after this one call.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScreen;

public final class SplashScreen extends Screen
{
    /**
     * Each name becomes the path "/name.png".
     */
    private static String[] splashImageNames;
    /**
     * Pixel height of a full-scale volume bar, set in the static initializer from
     * DrawUtil.lineHeight.
     */
    private static int VOLUME_BAR_MAX;

    public SplashScreen()
    {
        super(4);
    }

    public final void paintContent(final Graphics graphics, final int x, final int y)
    {
    }

    /**
     * Blocks the calling thread for two seconds per splash image found, one more second after
     * loading, and then until the volume menu returns.
     */
    public final boolean tick()
    {
        // Show each splash image for two seconds
        for (int i = 0; i < SplashScreen.splashImageNames.length; ++i)
        {
            final Image image;
            // An image that fails to load is skipped with no delay.
            if ((image = DrawUtil.loadImage("/" + SplashScreen.splashImageNames[i] + ".png")) != null)
            {
                GameScreen.gfx.setColor(16777215);
                GameScreen.gfx.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                GameScreen.gfx.drawImage(image, GameScreen.halfWidth, GameScreen.halfHeight, Graphics.VCENTER | Graphics.HCENTER);
                GameScreen.instance.flushGraphics();
                DrawUtil.sleep(2000L);
            }
        }
        GameScreen.loadTips();
        GameScreen.drawProgress(10);
        GameResources.register(SpriteLibrary.open("a_r128"));
        GameResources.speakerMarker = new SpriteAnimation(SpriteLibrary.open("a_r130"));
        // Load images from the c.pak resource pack
        GameScreen.drawProgress(20);
        final ResourcePack loadedPack;
        BasePanel.borderImage = (loadedPack = ResourcePack.load("/c.pak")).getImage("/border.png");
        GameResources.fontImage = loadedPack.getImage("num.png");
        // Each digit cell is one thirteenth of the strip width; for example, a 130-pixel strip
        // gives 10-pixel digits.
        GameResources.digitWidth = GameResources.fontImage.getWidth() / 13;
        GameResources.bigFontImage = loadedPack.getImage("num_big.png");
        GameResources.bigDigitWidth = GameResources.bigFontImage.getWidth() / 13;
        GameResources.cursorImage = loadedPack.getImage("/arrow0.png");
        GameResources.buttonImage = loadedPack.getImage("me.png");
        GameResources.panelImage = loadedPack.getImage("in.png");
        GameResources.iconImage = loadedPack.getImage("r.png");
        GameResources.numberImage = loadedPack.getImage("o.png");
        GameResources.selectImage = loadedPack.getImage("/select.png");
        GameResources.hpIcon = loadedPack.getImage("/hp.png");
        GameResources.mpIcon = loadedPack.getImage("/mp.png");
        GameResources.expIcon = loadedPack.getImage("/exp.png");
        GameResources.levelIcon = loadedPack.getImage("/level.png");
        GameResources.battleIcon = loadedPack.getImage("/battle.png");
        GameResources.overlayImage = loadedPack.getImage("/dialog1.png");
        GameResources.bigArrowImage = loadedPack.getImage("/bigarrow.png");
        // These alert images must be assigned before any MessageBox is built, because MessageBox
        // sizes and draws itself from them.
        GameResources.alertTopLeftImage = loadedPack.getImage("/alert_b1.png");
        GameResources.alertTopImage = loadedPack.getImage("/alert_b2.png");
        GameResources.alertLeftImage = loadedPack.getImage("/alert_b3.png");
        GameResources.alertTopRightImage = loadedPack.getImage("/alert_b4.png");
        GameResources.alertBottomRightImage = loadedPack.getImage("/alert_b5.png");
        GameResources.alertRightImage = loadedPack.getImage("/alert_b6.png");
        GameScreen.drawProgress(30);
        GameResources.loadRecordIndex();
        GameScreen.drawProgress(40);
        GameScreen.drawProgress(80);
        GameResources.monsters = GameResources.loadMonsters();
        GameScreen.drawProgress(100);
        DrawUtil.sleep(1000L);
        GameScreen.clearScreen(GameScreen.gfx);
        GameScreen.instance.flushGraphics();

        // Blocks until the player confirms or cancels; only afterwards is the tip cleared and tick
        // returns.
        showVolumeMenu();
        
        GameScreen.clearTip();

        return true;
    }
    
    /**
     * Shows the volume selection menu until the player confirms or cancels.
     */
    public static void showVolumeMenu() {
        // Two rows of lineHeight + 2 plus 8 pixels of margin; with 16-pixel lines this is 44. The
        // shift binds after the addition.
        final int menuHeight = (DrawUtil.lineHeight + 2 << 1) + 8;
        // The menu is a fixed 100 pixels wide, centered on screen.
        final int menuX = (GameScreen.screenWidth - 100) / 2;
        final int menuY = (GameScreen.screenHeight - menuHeight) / 2;
        
        // Animation variables
        int animationDelta = 0;
        // Editing happens on a local copy, so cancelling leaves the saved volume unchanged.
        int selectedLevel = GameResources.volumeIndex;
        
        Graphics g = GameScreen.gfx;
        
        // Runs at roughly one frame per 33 ms, redrawing every frame, until a return from the key
        // switch.
        while (true) {
            // Update animation
            animationDelta = (animationDelta + 1) % 20;
            
            long frameStartTime = System.currentTimeMillis();
            
            // Handle input
            switch (GameScreen.consumeKey()) {
                case -7: // Back/Cancel
                    return;
                    
                case Canvas.KEY_NUM4: // Left
                    // Adding the array length before the modulo keeps the index non-negative:
                    // index 0 with 4 levels wraps to 3.
                    selectedLevel = (selectedLevel - 1 + GameResources.volumeLevels.length) % GameResources.volumeLevels.length;
                    break;
                    
                case Canvas.KEY_NUM6: // Right  
                    selectedLevel = (selectedLevel + 1 + GameResources.volumeLevels.length) % GameResources.volumeLevels.length;
                    break;
                    
                case Canvas.KEY_NUM5: // OK/Select
                    // Only confirmation stores the index and applies the volume.
                    GameResources.volumeIndex = selectedLevel;
                    GameResources.setVolume(selectedLevel);
                    return;
            }
            
            // Draw volume menu
            int currentY = menuY + 4;
            
            // Draw title bar
            g.setColor(9666913);
            g.fillRect(menuX, currentY, 100, DrawUtil.lineHeight + 2);
            DrawUtil.drawText(g, 0, 16777215, "音量", menuX + 50, currentY, Graphics.TOP | Graphics.HCENTER);
            currentY += DrawUtil.lineHeight + 2;
            
            // Draw volume selection area
            g.setColor(12955798);
            g.fillRect(menuX, currentY, 100, DrawUtil.lineHeight + 2);
            
            // Draw volume level indicators
            int barX = menuX + (100 - 7 * (GameResources.volumeLevels.length - 1) - 2) / 2;
            // Baseline shared by all bars; each bar grows upward from it.
            int barY = currentY + DrawUtil.lineHeight - 2;
            
            for (int i = 0; i < GameResources.volumeLevels.length - 1; i++) {
                // Bar i stands for level i + 1, and its height treats that level's value as a
                // percentage of VOLUME_BAR_MAX. For example, 50 with a maximum of 11 gives 5
                // pixels.
                int barHeight = VOLUME_BAR_MAX * GameResources.volumeLevels[i + 1] / 100;
                
                // Bars up to the selected level are filled green
                if (selectedLevel > i) {
                    g.setColor(65280);
                    g.fillRect(barX, barY - barHeight, 5, barHeight);
                }
                
                // Draw border
                g.setColor(0);
                g.drawRect(barX, barY - barHeight, 5, barHeight);
                
                barX += 7;
            }
            
            int arrowY = currentY + (DrawUtil.lineHeight - 2) / 2;
            
            // Draw animated arrows
            DrawUtil.drawTransformed(g, GameResources.bigArrowImage, 0, menuX + 4 + 5 - animationDelta / 4, arrowY, Graphics.VCENTER | Graphics.LEFT);
            DrawUtil.drawTransformed(g, GameResources.bigArrowImage, 2, menuX + 100 - 4 - 5 + animationDelta / 4, arrowY, Graphics.VCENTER | Graphics.RIGHT);
            
            // Draw frame
            BasePanel.drawFrame(g, BasePanel.borderColors, menuX, menuY, 100, menuHeight);
            GameScreen.instance.flushGraphics();
            
            // Adjust frame timing
            long frameTime = 33L;
            long elapsed = System.currentTimeMillis() - frameStartTime;
            // Sleeps at least 5 ms even when a frame overruns; a 40 ms frame still sleeps 5.
            long sleepTime = Math.max(5L, frameTime - elapsed);
            DrawUtil.sleep(sleepTime);
        }
    }

    static {
        SplashScreen.splashImageNames = new String[] { "startup", "logo1" };
        // Depends on DrawUtil.lineHeight being set by the time this class initializes.
        SplashScreen.VOLUME_BAR_MAX = DrawUtil.lineHeight - 5;
    }
}
