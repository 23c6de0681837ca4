package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** Stand-in for the distributor's score upload, which can't be had: it hands on to {@link AchievementUploader}. */
public final class ScoreUploader {
   private ScoreUploader() {
   }

   public static boolean upload(MIDlet midlet, Displayable screen, String id, String unused, String score, String title) {
      return AchievementUploader.upload(midlet, screen, id, unused, score, title);
   }
}
