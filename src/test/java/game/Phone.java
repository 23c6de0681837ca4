package game;

import org.microemu.app.Headless;

import unnamed.GameResources;
import unnamed.GameWorld;
import unnamed.Screen;

/**
 * Test helper: runs the game (game.GameMIDlet) in MicroEmulator's headless phone, in this JVM, and plays it with the
 * phone's keys. Surefire starts a new JVM for each test class, so each class starts the game afresh.
 */
public final class Phone {
   /**
    * These are the key characters: '2' is 50, '4' is 52, '5' is 53, '6' is 54 and '8' is 56, which
    * is why tests can press '0', '*' or '#' directly.
    */
   public static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;
   public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

   private Phone() {
   }

   /** Starts the MIDlet as the phone does and waits until its canvas is up. */
   public static void start() {
      // The MIDlet is launched only once per JVM. Later calls just wait for its canvas.
      if (GameScreen.instance == null) {
         // The system class loader makes the game's statics the same ones the tests read and set.
         Headless.main(new String[] {"--usesystemclassloader", "game.GameMIDlet"});
      }
      waitUntil(new Condition() {
         public boolean holds() {
            return GameScreen.instance != null;
         }
      }, 10000);
   }

   /** Starts the game and plays it to the title menu: the splash, then 5 to keep the volume. */
   public static void toTitle() {
      start();
      while (!(Screen.top() instanceof unnamed.TitleScreen)) {
         press(FIRE);
      }
      sleep(300);
   }

   /** From the title menu's first item, starts a new game and waits until its first map is loaded. */
   public static GameWorld newGame() {
      toTitle();
      press(FIRE);
      waitForTop(GameWorld.class, 15000);
      waitUntil(new Condition() {
         public boolean holds() {
            // the camera follows the player once the map is loaded and the player placed on it
            return GameWorld.instance.map != null && GameResources.cameraTarget == GameWorld.instance.player;
         }
      }, 15000);
      return GameWorld.instance;
   }

   /** Presses and releases one phone key, then gives the game time to take it. */
   public static void press(int key) {
      GameScreen.instance.keyPressed(key);
      sleep(120);
      GameScreen.instance.keyReleased(key);
      sleep(120);
   }

   /** Holds a key down for the given time (walking), then lets it go. */
   public static void hold(int key, long millis) {
      GameScreen.instance.keyPressed(key);
      sleep(millis);
      GameScreen.instance.keyReleased(key);
      sleep(150);
   }

   /** Taps a direction key on the map as briefly as the game allows: the player turns if facing elsewhere, else
    *  walks one tile (or stays, blocked). */
   public static void step(int key) {
      final unnamed.Header p = GameWorld.instance.player;
      int x = p.posX, y = p.posY, facing = p.getFacing();
      GameScreen.instance.keyPressed(key);
      // The loop waits up to 60 × 5 ms = 300 ms for the press to show as a move or a turn, then
      // releases the key at once so that at most one tile is walked.
      for (int i = 0; i < 60 && p.posX == x && p.posY == y && p.getFacing() == facing; i++) {
         sleep(5);
      }
      GameScreen.instance.keyReleased(key);
      waitUntil(new Condition() {
         public boolean holds() {
            // Both coordinates must be multiples of 16 again before the next step starts from
            // rest.
            return p.posX % 16 == 0 && p.posY % 16 == 0;
         }
      }, 3000);
      sleep(60);
   }

   /** Walks on the map to a tile, across then down/up, while the map stays on top (a battle or dialog stops it). */
   public static void walkTo(int tileX, int tileY) {
      unnamed.Header p = GameWorld.instance.player;
      // Walking is capped at 200 steps, and it stops early if any screen covers the map.
      for (int i = 0; i < 200 && Screen.top() == GameWorld.instance
            && (p.getTileX() != tileX || p.getTileY() != tileY); i++) {
         step(p.getTileX() != tileX ? (p.getTileX() < tileX ? RIGHT : LEFT) : p.getTileY() < tileY ? DOWN : UP);
      }
   }

   public static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Waits for a condition, failing the test after the time-out. */
   public static void waitUntil(Condition c, long millis) {
      long end = System.currentTimeMillis() + millis;
      while (!c.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + c);
         }
         sleep(20);
      }
   }

   /** Waits until a screen of the given class is on top of the game's screen stack, and returns it. */
   public static Screen waitForTop(final Class type, long millis) {
      waitUntil(new Condition() {
         public boolean holds() {
            return type.isInstance(Screen.top());
         }

         public String toString() {
            return type.getName() + " on top (now " + Screen.top() + ")";
         }
      }, millis);
      return Screen.top();
   }

   /**
    * Runs a modal screen of the game (a dialog, a battle step) on a new thread, and returns once the game's own thread
    * is held still: the new thread keeps the screen stack locked while the modal runs, and the game's thread waits for
    * that lock at its next frame, so it neither paints (two threads on one Graphics break Java2D) nor takes keys.
    * Press keys, then get() the modal's result. Meanwhile don't call Screen.top() from the test: it waits too.
    */
   public static <T> java.util.concurrent.FutureTask<T> runAlone(final java.util.concurrent.Callable<T> modal)
         throws Exception {
      // The static screen stack is the lock that the game thread waits for at its next frame.
      java.lang.reflect.Field field = Screen.class.getDeclaredField("stack");
      field.setAccessible(true);
      final Object stack = field.get(null);
      final java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
      java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<T>(
            new java.util.concurrent.Callable<T>() {
               public T call() throws Exception {
                  synchronized (stack) {
                     waitUntil(new Condition() {
                        public boolean holds() {
                           // This looks for the thread that Thread runs with GameScreen directly
                           // above it. It holds once that thread is BLOCKED with a Screen frame
                           // second from the top.
                           for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                              StackTraceElement[] s = t.getValue();
                              if (s.length > 1 && s[s.length - 1].getClassName().equals("java.lang.Thread")
                                    && s[s.length - 2].getClassName().equals("game.GameScreen")) {
                                 return t.getKey().getState() == Thread.State.BLOCKED
                                       && s[1].getClassName().equals("unnamed.Screen");
                              }
                           }
                           // With no game thread found, there is nothing to hold still.
                           return true;
                        }
                     }, 5000);
                     held.countDown();
                     return modal.call();
                  }
               }
            });
      new Thread(task).start();
      // The wait here is 6 s, longer than the 5 s wait above, so a timeout there reaches this
      // point. get() then rethrows it instead of returning a modal that never ran.
      if (!held.await(6, java.util.concurrent.TimeUnit.SECONDS)) {
         task.get();
      }
      return task;
   }

   /** Reads a field the game keeps to itself (tests look at it, they don't change it). */
   public static Object field(Class c, Object o, String name) {
      try {
         java.lang.reflect.Field f = c.getDeclaredField(name);
         f.setAccessible(true);
         return f.get(o);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Where the game's own thread (the one that runs GameScreen.run) is now, as text. */
   public static String stack() {
      for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
         String s = java.util.Arrays.toString(e.getValue());
         if (s.indexOf("GameScreen.run") >= 0) {
            return s;
         }
      }
      // The empty string is returned when no game thread exists, for example after the MIDlet has
      // ended.
      return "";
   }

   /** Waits for a condition; a time-out names it, the top screen and where the game's thread was. */
   public static void waitFor(final String what, final Condition c) {
      // Every waitFor allows up to 30 s.
      waitUntil(new Condition() {
         public boolean holds() {
            return c.holds();
         }

         public String toString() {
            return what + " (top " + Screen.top() + ", game at " + stack() + ")";
         }
      }, 30000);
   }

   public interface Condition {
      boolean holds();
   }
}
