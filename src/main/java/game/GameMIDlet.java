/*
 * Keeps the running MIDlet in a static field for other code to use. The first startApp creates the
 * game canvas, shows it and runs it on its own thread.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
   public static GameMIDlet midlet = null;
   private boolean started = false;

   public GameMIDlet() {
      midlet = this;
   }

   @Override
   protected void startApp() {
      // startApp can run again after a pause, and this guard stops a second canvas and thread from
      // being made.
      if (this.started) {
         return;
      }
      this.started = true;
      GameScreen.instance = new GameScreen();
      Display.getDisplay(this).setCurrent(GameScreen.instance);
      new Thread(GameScreen.instance).start();
   }

   @Override
   protected void pauseApp() {
   }

   @Override
   protected void destroyApp(boolean unconditional) {
   }
}
