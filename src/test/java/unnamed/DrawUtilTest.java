/*
 * Checks DrawUtil's text measuring, wrapping and colour codes, its easing, clamping and random
 * helpers, and its record store. Colour handling is observed through Pen, a Graphics that logs
 * each drawn character with the colour it is drawn in.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Phone;

public class DrawUtilTest {
   @BeforeClass
   public static void start() {
      Phone.start();
   }

   @Test
   public void colourCodesTakeNoWidthAndStayWithTheTextTheyColour() {
      int w = DrawUtil.font.charWidth('a');
      String text = "#ff0000aaa#aaa";
      // With w as the width of a, a limit of 3w fits the seven-character code plus aaa, because
      // the code has no width. The lone # moves to the next line with the text after it, and the
      // total width counts only the six a's.
      assertArrayEquals(new String[] {"#ff0000aaa", "#aaa"}, DrawUtil.wrapText(text, DrawUtil.font, 3 * w));
      assertEquals(2, DrawUtil.countLines(text, 3 * w));
      assertEquals(1, DrawUtil.countLines(text, 6 * w));
      assertEquals(6 * w, DrawUtil.stringWidth(text));
      // "#12345g" is no colour: the lone # is a reset code, the rest is text
      assertEquals(DrawUtil.font.stringWidth("12345g"), DrawUtil.stringWidth("#12345g"));
      // A newline breaks the line even when the width would allow more, and the colour code stays
      // at the start of the text it colours.
      assertArrayEquals(new String[] {"aa", "#00ff00a"}, DrawUtil.wrapText("aa\n#00ff00a", DrawUtil.font, 100 * w));
   }

   /** Records each drawn character with the colour it is drawn in. */
   static class Pen extends Graphics {
      /**
       * Each call appends the colour in hex, the character and a space, so a red a gives ff0000a.
       * The clip stubs report an empty clip and ignore changes.
       */
      final StringBuffer out = new StringBuffer();
      int rgb;

      public void setColor(int c) {
         rgb = c;
      }

      public void drawChar(char c, int x, int y, int anchor) {
         out.append(Integer.toHexString(rgb)).append(c).append(' ');
      }

      public int getClipX() {
         return 0;
      }

      public int getClipY() {
         return 0;
      }

      public int getClipWidth() {
         return 0;
      }

      public int getClipHeight() {
         return 0;
      }

      public void clipRect(int x, int y, int w, int h) {
      }

      public void setClip(int x, int y, int w, int h) {
      }

      public void setFont(Font f) {
      }
   }

   @Test
   public void aColourRunsOnAcrossAWrappedLineUntilALoneHashResetsIt() {
      Pen pen = new Pen();
      int w = DrawUtil.font.charWidth('a');
      DrawUtil.drawText(pen, "a#ff0000aa#a", 0x123456, 0, 0, 0, 2 * w, 100, true);
      // The first a uses the base colour 0x123456; red carries over the break that comes after two
      // letters' width, and the lone # returns to the base colour.
      assertEquals("123456a ff0000a ff0000a 123456a ", pen.out.toString());
   }

   @Test
   public void easingStepsLandOnTheTargetWithoutOvershooting() {
      for (int[] c : new int[][] {{0, 10}, {10, 0}, {-7, 8}, {5, 5}}) {
         int v = c[0];
         for (int n = 0; v != c[1]; n++) {
            int next = DrawUtil.approach(v, c[1]);
            // Each step must move strictly closer and reach the target within 10 steps; the 5,5
            // pair starts on the target and takes no step.
            assertTrue(n < 10 && Math.abs(c[1] - next) < Math.abs(c[1] - v));
            v = next;
         }
      }
      // Moves by at most 4 and stops at the target: 4 gives 8, 8 gives 9, 6 gives 2 and 3 gives 2.
      assertEquals(8, DrawUtil.approachBy(4, 9, 4));
      assertEquals(9, DrawUtil.approachBy(8, 9, 4));
      assertEquals(2, DrawUtil.approachBy(6, 2, 4));
      assertEquals(2, DrawUtil.approachBy(3, 2, 4));
      // each channel eases on its own: no borrow from one into the next
      assertEquals(0x7F4001, DrawUtil.stepColor(0x000000, 0xFF8001));
      assertEquals(0x7F8000, DrawUtil.stepColor(0x00FF00, 0xFF0000));
      int rgb = 0x102030;
      for (int n = 0; n < 10; n++) {
         rgb = DrawUtil.stepColor(rgb, 0xF0E0D0);
      }
      assertEquals(0xF0E0D0, rgb);
   }

   @Test
   public void clampKeepsTheLowBoundWhenBoundsCross() {
      // Read as value, upper, lower: with 10 and 0 the value is held to 0..10; with 0 and 10 the
      // bounds cross and the lower bound 10 wins. addClamped of 99 and -92 gives 7, inside 0 to
      // 100.
      assertEquals(5, DrawUtil.clamp(5, 10, 0));
      assertEquals(10, DrawUtil.clamp(12, 10, 0));
      assertEquals(0, DrawUtil.clamp(-3, 10, 0));
      assertEquals(10, DrawUtil.clamp(5, 0, 10));
      assertEquals(7, DrawUtil.addClamped(99, -92, 100, 0));
   }

   @Test
   public void randomValuesStayInTheirRange() {
      boolean[] seen = new boolean[7];
      for (int n = 0; n < 2000; n++) {
         // 2000 draws must all land in 2..8 and together hit all seven values, tracked in seen at
         // r minus 2.
         int r = DrawUtil.randomRange(2, 8);
         int j = DrawUtil.jitter(3);
         assertTrue(r >= 2 && r <= 8 && j >= -3 && j <= 3 && DrawUtil.random(5) < 5);
         seen[r - 2] = true;
      }
      assertArrayEquals(new boolean[] {true, true, true, true, true, true, true}, seen);
   }

   @Test
   public void recordsRoundTripAndAMissingStoreReadsAsNull() {
      DrawUtil.writeRecord("rt-record", new byte[] {1, 2, 3});
      assertArrayEquals(new byte[] {1, 2, 3}, DrawUtil.readRecord("rt-record"));
      // A second write replaces the whole record, so none of the old three bytes remain.
      DrawUtil.writeRecord("rt-record", new byte[] {9});
      assertArrayEquals(new byte[] {9}, DrawUtil.readRecord("rt-record"));
      assertNull(DrawUtil.readRecord("rt-never-written"));
   }
}
