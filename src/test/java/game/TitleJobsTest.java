/*
 * Plays the splash and the title menu of one running game in a fixed order. JUnit's NAME_ASCENDING
 * sorting runs the tests alphabetically, so each one starts where the one before left the game,
 * and j7 ends the MIDlet. Setup starts the phone, writes an unlock record and collects the
 * emulator's messages. The helpers move the menu with phone keys and read private game fields by
 * reflection. The idle checks read the stack of the game's own thread, so a menu or screen running
 * nested inside the title's loop is noticed.
 */
package game;

import static game.Phone.field;
import static game.Phone.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import unnamed.BasePanel;
import unnamed.DialogPanel;
import unnamed.DrawUtil;
import unnamed.GameResources;
import unnamed.MessageBox;
import unnamed.Screen;
import unnamed.TitleScreen;
import unnamed.UnlockScreen;

/** Jobs 1, 2, 4-8: the splash and the title menu, played in this order in one run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleJobsTest {
   /**
    * Taken before the phone starts, so j1 measures the splash from launch.
    */
   static long started;
   static Thread game;
   /**
    * Vector's methods are synchronized, so the listener's additions, from whatever thread calls
    * it, do not interleave with the test's toString.
    */
   static final Vector messages = new Vector();

   @BeforeClass
   public static void start() {
      started = System.currentTimeMillis();
      Phone.start();
      // paid extras bought in an earlier session: double EXP, badge slots, script purchase 5
      DrawUtil.writeRecord("unlock", new byte[] {1, 0, 1, 1, 5});
      // Keeps only each message's text; j5 searches these texts for the page address.
      Message.addListener((level, title, text, t) -> messages.addElement(text));
   }

   @Test
   public void j1SplashShowsBothLogosAndATipThenLoadsTheData() {
      // The splash is over once the game's thread is inside showVolumeMenu.
      waitFor("the volume menu", () -> in("showVolumeMenu"));
      // The splash must last at least 4000 ms from launch.
      assertTrue(System.currentTimeMillis() - started >= 4000);
      // The tip shown, kept in GameScreen's private static field tip, must be one of the lines of
      // /tips.dat.
      assertTrue(Arrays.asList(DrawUtil.readLines("/tips.dat")).contains(field(GameScreen.class, null, "tip")));
      assertNotNull(BasePanel.borderImage);
      assertNotNull(GameResources.speakerMarker);
      assertTrue(GameResources.monsters.length > 0);
   }

   @Test
   public void j2VolumeChosenAtTheSplashAndInSettingsReachesTheMusic() {
      // From the splash's volume menu, one right then 5 chooses volume 1, and the title's music
      // starts.
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.FIRE);
      waitFor("the title", TitleJobsTest::titleIdle);
      assertEquals(1, GameResources.volumeIndex);
      assertEquals(Player.STARTED, music().getState());
      // At volume 0 there is no music player at all.
      volume(Phone.LEFT, Phone.FIRE);
      assertEquals(0, GameResources.volumeIndex);
      assertNull(music());
      // From 0, three rights and one left land on 2, and music plays again.
      volume(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.FIRE);
      assertEquals(2, GameResources.volumeIndex);
      assertEquals(Player.STARTED, music().getState());
   }

   @Test
   public void j2bRightSoftKeyLeavesTheVolumeUnchanged() {
      // Kept so the test can check that the same player object survives the cancel.
      Player playing = music();
      // The left press moves the choice, but the right soft key leaves without applying it, so the
      // index stays 2.
      volume(Phone.LEFT, Phone.RIGHT_SOFT);
      assertEquals(2, GameResources.volumeIndex);
      assertSame(playing, music());
   }

   @Test
   public void j4ContinueWithoutASaveSaysSoAndStaysOnTheTitle() {
      // Item 1 (continue) with no saved game shows a MessageBox, after which the title must be
      // idle again.
      pick(1);
      MessageBox box = (MessageBox) Phone.waitForTop(MessageBox.class, 3000);
      assertEquals("没有存档", field(MessageBox.class, box, "text"));
      waitFor("the title", TitleJobsTest::titleIdle);
   }

   @Test
   public void j5CommunityAsksThePhoneToOpenTheDefaultPage() {
      pick(3);
      // Passes once any collected message contains the default page address.
      waitFor("the URL request", () -> messages.toString().indexOf("http://publisher.example") >= 0);
      waitFor("the title", TitleJobsTest::titleIdle);
   }

   @Test
   public void j6HelpAndAboutShowTheirTextsUntilTheRightSoftKey() {
      pick(4);
      // The dialog's content object has a private text field; help must show exactly the text of
      // /help.dat.
      Object help = field(DialogPanel.class, Phone.waitForTop(DialogPanel.class, 3000), "content");
      assertEquals(DrawUtil.readText("/help.dat"), field(help.getClass(), help, "text"));
      Phone.press(Phone.RIGHT_SOFT);
      waitFor("the title", TitleJobsTest::titleIdle);
      pick(5);
      Object about = field(DialogPanel.class, Phone.waitForTop(DialogPanel.class, 3000), "content");
      // The about text is checked only by its opening line.
      assertTrue(((String) field(about.getClass(), about, "text")).startsWith("<<口袋神兽三国志>>"));
      Phone.press(Phone.RIGHT_SOFT);
      waitFor("the title", TitleJobsTest::titleIdle);
   }

   @Test
   public void j8PaidExtrasAreReadBackAtTheTitle() {
      // These flags come from the unlock record written in start().
      assertTrue(UnlockScreen.unlock3);
      assertFalse(UnlockScreen.unlock4);
      assertTrue(UnlockScreen.unlock7);
      assertTrue(UnlockScreen.isUnlocked(5));
   }

   @Test
   public void j7ExitEndsTheMIDlet() throws Exception {
      // Looked up before exiting, because game() finds the thread by a GameScreen.run frame that
      // is gone once the thread ends.
      Thread thread = game();
      pick(6);
      // Waits up to 3 s for the game's thread to finish, then reads the MIDlet's private destroyed
      // flag.
      thread.join(3000);
      assertFalse(thread.isAlive());
      assertEquals(Boolean.TRUE, field(MIDlet.class, GameMIDlet.midlet, "destroyed"));
   }

   /** From the title, opens 系统设置 and presses the given keys in the volume menu. */
   static void volume(int... keys) {
      // Item 2 is the system settings.
      pick(2);
      waitFor("the volume menu", () -> in("showVolumeMenu"));
      // Each press sleeps 120 ms after both press and release, which gives the menu time to react.
      for (int key : keys) {
         Phone.press(key);
      }
      waitFor("the title", TitleJobsTest::titleIdle);
   }

   /** Moves the title menu to the item with the given index (4/6 move it) and selects it with 5. */
   static void pick(int index) {
      // Waits first so the menu is not moved while a dialog or an animation is still over the
      // title.
      waitFor("the title", TitleJobsTest::titleIdle);
      final TitleScreen title = (TitleScreen) Screen.top();
      // Each right moves the selection by one, and each press waits until the selection has
      // changed; for example, going from item 1 to item 4 takes three presses.
      while (selected(title) != index) {
         final int was = selected(title);
         Phone.press(Phone.RIGHT);
         waitFor("the next item", () -> selected(title) != was);
      }
      Phone.press(Phone.FIRE);
   }

   static int selected(TitleScreen title) {
      // Reflection returns the private int boxed as an Integer.
      return (Integer) field(TitleScreen.class, title, "selected");
   }

   static Player music() {
      // Private static musicPlayer; j2 shows it is null at volume 0.
      return (Player) field(GameResources.class, null, "musicPlayer");
   }

   /** The thread that runs GameScreen.run (splash, title, world). */
   static Thread game() {
      // Found once and cached; if no thread runs GameScreen.run yet, it stays null and the next
      // call searches again.
      if (game == null) {
         for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.toString(e.getValue()).indexOf("GameScreen.run") >= 0) {
               game = e.getKey();
            }
         }
      }
      return game;
   }

   static boolean in(String method) {
      // True while the method name appears anywhere in the text of the game thread's stack trace.
      return Arrays.toString(game().getStackTrace()).indexOf(method) >= 0;
   }

   /** The title menu is on top and waiting for keys (no screen, menu or opening animation over it). */
   static boolean titleIdle() {
      String s = Arrays.toString(game().getStackTrace());
      // indexOf equal to lastIndexOf means Screen.run appears at most once, so no nested screen
      // loop runs over the title; the volume menu and Screen.show frames must also be absent.
      return Screen.top() instanceof TitleScreen && s.indexOf("unnamed.Screen.run") == s.lastIndexOf("unnamed.Screen.run")
            && s.indexOf("showVolumeMenu") < 0 && s.indexOf("Screen.show") < 0;
   }
}
