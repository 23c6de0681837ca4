/*
 * Sets up a full-screen canvas whose constructor stores screen size, play-area size and the shared
 * Graphics in static fields that the rest of the game reads. run shows the splash screen, then the
 * title screen, each blocking until done, and then ends the MIDlet. Key events are turned into
 * number-key codes: pressedKey is a one-shot value that consumeKey clears, while heldKey lasts
 * until release. flushGraphics counts frames per second and draws the top Screen's soft-key icons
 * before each flip. drawProgress calls flushGraphics through the static instance field, so that
 * field must be assigned first.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.DrawUtil;
import unnamed.Screen;
import unnamed.SplashScreen;
import unnamed.TitleScreen;

public final class GameScreen extends GameCanvas implements Runnable {
   public static GameScreen instance = null;
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   public static int halfWidth = 0;
   public static int halfHeight = 0;
   public static int originX = 0;
   public static int originY = 0;
   public static int areaWidth = 0;
   public static int areaHeight = 0;
   public static Graphics gfx = null;
   private static int pressedKey = 0;
   private static int heldKey = 0;
   private int frameCounter = 0;
   public int fps = 0;
   private long lastFpsTime = 0L;
   private static String tip = null;
   private static int tipLines = 0;

   public GameScreen() {
      super(false);
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      halfWidth = screenWidth >> 1;
      halfHeight = screenHeight >> 1;
      // The play area is 208x220 only when the screen is at least that big; otherwise it is 176
      // wide, with its height capped at 208.
      if (screenWidth >= 208 && screenHeight >= 220) {
         areaWidth = 208;
         areaHeight = 220;
      } else {
         areaWidth = 176;
         areaHeight = Math.min(screenHeight, 208);
      }

      // The origin centers the play area. On a 240x320 screen the area is 208x220, so originX is
      // 16 and originY is 50; a screen narrower than 176 gives a negative originX.
      originX = (screenWidth - areaWidth) / 2;
      originY = (screenHeight - areaHeight) / 2;
      // All drawing shares this one Graphics, and its font is set once here.
      gfx = super.getGraphics();
      gfx.setFont(DrawUtil.font);
   }

   @Override
   public final void run() {
      new SplashScreen().run();
      new TitleScreen().run();
      // The MIDlet is told to end only after the title screen's run returns.
      GameMIDlet.midlet.notifyDestroyed();
   }

   public static void fillScreen(Graphics g, int color) {
      fillRect(g, color, 0, 0, screenWidth, screenHeight);
   }

   public static void fillRect(Graphics g, int color, int x, int y, int w, int h) {
      g.setColor(color);
      g.fillRect(x, y, w, h);
   }

   public static void clearScreen(Graphics g) {
      fillScreen(g, 0);
   }

   @Override
   protected final void keyPressed(int keyCode) {
      // Soft keys (-6/-7) are kept raw; other keys are mapped to their number-key equivalents.
      if (keyCode != -6 && keyCode != -7) {
         // With FIRE mapped to KEY_NUM5 and the directions mapped to 2/4/6/8, screens only need to
         // test number keys. Any other action keeps its raw code.
         switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
               keyCode = Canvas.KEY_NUM2;
               break;
            case Canvas.LEFT:
               keyCode = Canvas.KEY_NUM4;
               break;
            default:
               break;
            case Canvas.RIGHT:
               keyCode = Canvas.KEY_NUM6;
               break;
            case Canvas.DOWN:
               keyCode = Canvas.KEY_NUM8;
               break;
            case Canvas.FIRE:
               keyCode = Canvas.KEY_NUM5;
         }

         heldKey = keyCode;
         pressedKey = keyCode;
         return;
      }

      pressedKey = keyCode;
      heldKey = keyCode;
   }

   @Override
   protected final void keyReleased(int keyCode) {
      // Release clears only heldKey, so a tap that is pressed and released between two polls still
      // reaches consumeKey.
      heldKey = 0;
   }

   /**
    * Returns the pending press once and then 0 until the next press.
    */
   public static int consumeKey() {
      int key = pressedKey;
      pressedKey = 0;
      return key;
   }

   public static void clearKeys() {
      pressedKey = 0;
      heldKey = 0;
   }

   public static int getHeldKey() {
      return heldKey;
   }

   @Override
   public final void flushGraphics() {
      // Once more than 1000 ms have passed, fps takes the number of frames counted in that window
      // and counting starts again; the frame that triggers the reset is not counted. lastFpsTime
      // starts at 0, so the first call resets at once.
      if (this.lastFpsTime + 1000L < System.currentTimeMillis()) {
         this.fps = this.frameCounter;
         this.frameCounter = 0;
         this.lastFpsTime = System.currentTimeMillis();
      } else {
         this.frameCounter++;
      }

      // Soft-key icons are drawn on top of whatever the frame already holds, just before the
      // buffer is shown.
      Screen s = Screen.top();
      if (s != null) {
         Screen.drawIcon(gfx, s.leftSoftKey, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
         Screen.drawIcon(gfx, s.rightSoftKey, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
      }

      super.flushGraphics();
   }

   /**
    * Picks one random line of /tips.dat and measures how many wrapped lines it needs at screen
    * width. If the file can't be read, the previous tip stays.
    */
   public static void loadTips() {
      String[] tips = DrawUtil.readLines("/tips.dat");
      if (tips != null) {
         tip = tips[DrawUtil.random(tips.length)];
         tipLines = DrawUtil.countLines(tip, screenWidth);
      }
   }

   public static void clearTip() {
      tip = null;
      tipLines = 0;
   }

   public static void drawProgress(int pct) {
      fillScreen(gfx, 0);
      // The tip block is centered vertically with the percentage just below it. With halfHeight
      // 160, three tip lines and lineHeight 16, top is 160 - 24 = 136 and the percentage goes at
      // 184. With no tip, tipLines is 0 and the percentage sits at halfHeight.
      int top = halfHeight - tipLines * DrawUtil.lineHeight / 2;
      if (tip != null) {
         DrawUtil.drawText(gfx, tip, 16777215, top, 0, top, screenWidth, screenHeight, true);
         top += tipLines * DrawUtil.lineHeight;
      }

      DrawUtil.drawText(gfx, 6376761, 16776624, 2, pct + "%", halfWidth, top, Graphics.TOP | Graphics.HCENTER);
      instance.flushGraphics();
   }
}
