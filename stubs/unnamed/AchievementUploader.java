package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the distributor's SDK (achievement upload and the SMS charge behind every purchase), which can't be
 * had. Uploads are kept in memory only; the charge always answers unpaid unless a test's own call sets {@link #paid}.
 */
public final class AchievementUploader {
   /** The charge's answer: false (unpaid) for every player; only a test sets it. */
   public static boolean paid = false;
   /** What was uploaded or recorded, in order, as "id=value". */
   public static final Vector log = new Vector();

   private AchievementUploader() {
   }

   public static boolean upload(MIDlet midlet, Displayable screen, String id, String unused, String score, String title) {
      log.addElement(id + "=" + score);
      return true;
   }

   public static boolean upload(MIDlet midlet, Displayable screen, String tag, String unused, String orderId,
         String unused2, int price, boolean option) {
      return paid;
   }

   public static void record(String id, int value) {
      log.addElement(id + "=" + value);
   }
}
