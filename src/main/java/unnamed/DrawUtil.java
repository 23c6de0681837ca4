/*
 * Static helpers for a MIDP game. They load classpath resources and PNGs whose colours are swapped
 * through their palette, and keep saves as a single RecordStore record. They also ease integers
 * toward targets, draw text with inline #rrggbb colour codes in one shared font, tile images, draw
 * numbers from a digit strip and run venetian-blind screen transitions. Wrapping, width measuring
 * and drawing all skip codes through codeLength, so a colour code never takes up width. Every
 * method that narrows the clip saves it first and restores it afterward.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import game.GameMIDlet;
import game.GameScreen;

// 工具类：字体、文字、图片、数字、资源与存档
public final class DrawUtil {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int fontHeight = font.getHeight();
    /**
     * Advance between text lines in drawText: the font height plus a 2-pixel gap.
     */
    public static final int lineHeight = fontHeight + 2;
    /**
     * Shared generator behind random, and through it behind jitter and randomRange.
     */
    private static final Random rnd = new Random();
    // 数字图片的 13 个字形
    private static final String GLYPHS = "0123456789/+-";

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // ---------- 资源 ----------

    public static byte[] readResource(String path) {
        // The path is resolved by the String class, so a name without a leading slash is looked up
        // relative to that class's package. loadImage adds the slash for this reason.
        InputStream in = "".getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A read failure gives null, the same as a missing resource. The finally block closes
            // the stream in both cases.
            return null;
        } finally {
            close(in);
        }
    }

    // UTF-8 文本，缺失时为 null
    public static String readText(String path) {
        byte[] data = readResource(path);
        try {
            // An unsupported encoding raises an IOException subclass, which is caught here.
            return data == null ? null : new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    // 按行读取 UTF-8 文本，略去空行
    public static String[] readLines(String path) {
        String text = readText(path);
        if (text == null) {
            return null;
        }
        Vector v = new Vector();
        // i is the start of a line and j the next newline or the end of the text. Trimming also
        // strips a trailing \r, so "a\r\n\nb" yields ["a", "b"].
        for (int i = 0, j; i < text.length(); i = j + 1) {
            if ((j = text.indexOf('\n', i)) < 0) {
                j = text.length();
            }
            String line = text.substring(i, j).trim();
            if (line.length() > 0) {
                v.addElement(line);
            }
        }
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }

    public static Image loadImage(String path) {
        return decodeImage(readResource(path.startsWith("/") ? path : "/" + path), null);
    }

    public static Image loadImagePair(String png, String palette) {
        return decodeImage(readResource(png), readResource(palette));
    }

    // 换色：用 palette（RGB 三元组）覆盖 PNG 的 PLTE 数据并重算该块的 CRC
    public static Image decodeImage(byte[] png, byte[] palette) {
        if (png == null) {
            return null;
        }
        // Walks the PNG chunks, starting after the 8-byte signature. Each chunk has a 4-byte
        // big-endian length, a 4-byte type, its data and a 4-byte CRC, so the next chunk starts at
        // i + len + 12. Without a palette the loop never runs.
        for (int i = 8; palette != null && i + 8 <= png.length; ) {
            int len = (png[i] & 255) << 24 | (png[i + 1] & 255) << 16 | (png[i + 2] & 255) << 8 | png[i + 3] & 255;
            if (png[i + 4] == 'P' && png[i + 5] == 'L' && png[i + 6] == 'T' && png[i + 7] == 'E') {
                // Copies at most len bytes so the chunk keeps its size. A shorter palette replaces
                // only the leading entries: 12 bytes over a 48-byte PLTE change the first 4
                // colours. The caller's png array is changed in place.
                System.arraycopy(palette, 0, png, i + 8, Math.min(len, palette.length));
                // The CRC covers the type and data (len + 4 bytes starting at the type). It is
                // stored big-endian in the 4 bytes after the data, with shifts of 24, 16, 8 and 0.
                int crc = Crc32.crc32(png, i + 4, len + 4);
                for (int k = 0; k < 4; k++) {
                    png[i + 8 + len + k] = (byte) (crc >> 24 - 8 * k);
                }
                // Only the first PLTE chunk is patched.
                break;
            }
            i += len + 12;
        }
        try {
            // Data the platform cannot decode gives null, the same as a missing file.
            return Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Ignores null and close errors, so it can be called from finally blocks.
     */
    public static void close(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
    }

    public static void close(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
        }
    }

    public static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // 记录 1 的内容，没有时为 null
    public static byte[] readRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            // Opens the store without creating it and reads only record id 1. A missing store or
            // record gives null.
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    // 写入记录 1，写不进时返回 false
    public static boolean writeRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // The first write adds the record, which takes id 1 in a new store; later writes
            // overwrite id 1. Null data throws inside the try, so the method returns false.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(rs);
        }
    }

    public static void openUrl(String url) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served, so the app then ends itself. A failing request is ignored.
            if (GameMIDlet.midlet.platformRequest(url)) {
                GameMIDlet.midlet.notifyDestroyed();
            }
        } catch (Exception e) {
        }
    }

    public static String getTimestamp() {
        return new Date().toString();
    }

    // ---------- 数值 ----------

    // 缓动：每次走剩余距离的一半，最后正好到达
    public static int approach(int cur, int target) {
        // Integer division truncates toward zero, so a gap of -1, 0 or 1 jumps straight to the
        // target. From 0 toward 10 the values run 5, 7, 8, 9, 10.
        return (target - cur) / 2 == 0 ? target : cur + (target - cur) / 2;
    }

    // 匀速：每次最多走 step，不越过目标
    public static int approachBy(int cur, int target, int step) {
        // From 10 toward 3 with step 4 the values run 6, then 3, because max(2, 3) stops at the
        // target.
        return cur < target ? Math.min(cur + step, target) : Math.max(cur - step, target);
    }

    public static int[] stepPoint(int x, int y, int tx, int ty) {
        return new int[] { approach(x, tx), approach(y, ty) };
    }

    // R、G、B 各自缓动到目标颜色
    public static int stepColor(int rgb, int target) {
        int result = 0;
        // s takes the values 16, 8 and 0 for red, green and blue. Bits above 23 are dropped from
        // the result.
        for (int s = 16; s >= 0; s -= 8) {
            result |= approach(rgb >> s & 255, target >> s & 255) << s;
        }
        return result;
    }

    // 限制在 [lo, hi]，hi < lo 时取 lo
    public static int clamp(int v, int hi, int lo) {
        // The upper bound comes before the lower one in the argument list.
        return Math.max(Math.min(v, hi), lo);
    }

    public static int addClamped(int v, int delta, int hi, int lo) {
        // With v 95, delta 10, hi 100 and lo 0, the result is 100.
        return clamp(v + delta, hi, lo);
    }

    // [0, n)；n 为负时 (n, 0]
    public static int random(int n) {
        // Masking the sign bit keeps r non-negative. Java's remainder takes the sign of the
        // dividend, so r stays non-negative when n is negative and is negated afterward. n of 0
        // throws ArithmeticException.
        int r = (rnd.nextInt() & 0x7fffffff) % n;
        return n < 0 ? -r : r;
    }

    // [-n, n]
    public static int jitter(int n) {
        // With n 3, random(7) gives 0..6, and subtracting 3 gives -3..3.
        return random(2 * n + 1) - n;
    }

    // [lo, hi]
    public static int randomRange(int lo, int hi) {
        // With lo 5 and hi 8, random(4) gives 0..3, and adding 5 gives 5..8.
        return lo + random(hi - lo + 1);
    }

    /**
     * Compares references, not equals.
     */
    public static boolean contains(Object[] array, Object o) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == o) {
                return true;
            }
        }
        return false;
    }

    public static int findIndex(short[] keys, int key) {
        for (int i = 0; i < keys.length; i++) {
            // The short is widened to int, so a key outside the short range never matches and the
            // method returns -1.
            if (keys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    public static short toUnsigned(byte b) {
        // Keeps the low 8 bits as 0..255; byte -1 becomes 255.
        return (short) (b & 255);
    }

    public static int toUnsigned(int v) {
        return v & 255;
    }

    public static byte toByte(int v) {
        return (byte) v;
    }

    // 变换再水平镜像
    public static int mirror(int transform) {
        // Values below 4 flip bit 1 and the others flip bit 0. With the Sprite transform values, 0
        // becomes 2, 3 becomes 1 and 5 becomes 4.
        return transform ^ (transform < 4 ? 2 : 1);
    }

    // 角度制，结果放大 1024 倍
    public static int sin(int degrees) {
        // sin(90) gives 1024. The cast truncates toward zero, so a product just under a whole
        // number loses one.
        return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
    }

    public static int cos(int degrees) {
        return (int) (Math.cos(Math.toRadians(degrees)) * 1024);
    }

    public static int diff(int a, int b) {
        return Math.abs(a - b);
    }

    public static int manhattan(int x1, int y1, int x2, int y2) {
        // (1, 2) to (4, 0) gives 3 + 2 = 5.
        return diff(x1, x2) + diff(y1, y2);
    }

    // ---------- 文字：#rrggbb 换色，单独的 # 恢复默认色，\n 换行 ----------

    // i 处颜色代码的长度：#rrggbb 为 7，单独的 # 为 1，否则 0
    private static int codeLength(String s, int i) {
        if (s.charAt(i) != '#') {
            return 0;
        }
        for (int k = 1; k <= 6; k++) {
            // All six characters after the # must be hex digits. "#ff0000a" gives 7, while "#12x"
            // or a "#ff" at the end gives 1, so the # resets the colour and the rest is drawn as
            // text.
            if (i + k >= s.length() || Character.digit(s.charAt(i + k), 16) < 0) {
                return 1;
            }
        }
        return 7;
    }

    // 按宽度折行（任意字符处可断，代码不占宽度，也不与其后的字分开）
    public static String[] wrapText(String text, Font f, int width) {
        if (text == null) {
            return new String[0]; // 无文本: 没有行
        }
        Vector v = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0, mark, n; i < text.length(); i++) {
            // Skips every code that starts at i. mark stays on the first of those codes, so a
            // break at the next character carries the codes onto the new line along with it, and
            // their colour still applies there.
            for (mark = i; i < text.length() && (n = codeLength(text, i)) > 0; i += n) {
            }
            // Codes at the very end stop the scan; substring(start) below keeps them in the last
            // line.
            if (i >= text.length()) {
                break;
            }
            char c = text.charAt(i);
            if (c == '\n') {
                // The newline itself goes into neither line.
                v.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int cw = f.charWidth(c);
            // The lineWidth > 0 test puts a character wider than width on a line of its own
            // instead of producing endless empty lines. With width 20 and 8-pixel characters,
            // "abc" breaks before c, because 16 + 8 > 20.
            if (lineWidth > 0 && lineWidth + cw > width) {
                v.addElement(text.substring(start, mark));
                start = mark;
                lineWidth = 0;
            }
            lineWidth += cw;
        }
        // The last line is always added, so "" gives one empty line and "a\n" gives ["a", ""].
        v.addElement(text.substring(start));
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }

    public static int countLines(String text, int width) {
        return wrapText(text, font, width).length;
    }

    // 最宽一行的宽度
    public static int stringWidth(String text) {
        // An unlimited width means only '\n' splits lines.
        String[] lines = wrapText(text, font, Integer.MAX_VALUE);
        int max = 0;
        for (int i = 0; i < lines.length; i++) {
            int w = 0;
            // Steps past a whole code at once; codes add no width.
            for (int j = 0, n; j < lines[i].length(); j += n > 0 ? n : 1) {
                if ((n = codeLength(lines[i], j)) == 0) {
                    w += font.charWidth(lines[i].charAt(j));
                }
            }
            max = Math.max(max, w);
        }
        return max;
    }

    // 画一行，返回行末的颜色
    private static int drawLine(Graphics g, String s, int color, int cur, int x, int y) {
        g.setColor(cur);
        for (int i = 0, n; i < s.length(); i += n > 0 ? n : 1) {
            if ((n = codeLength(s, i)) == 7) {
                // The six hex digits become an RGB value with a zero top byte.
                g.setColor(cur = Integer.parseInt(s.substring(i + 1, i + 7), 16));
            } else if (n == 1) {
                // A lone # returns to the caller's default colour.
                g.setColor(cur = color);
            } else {
                g.drawChar(s.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
                x += font.charWidth(s.charAt(i));
            }
        }
        // Returning cur lets drawText carry a colour into the next line, so a colour set before a
        // wrap still applies after it.
        return cur;
    }

    // 文字块：从 textY 起逐行绘制，只显示 [clipY, clipY + h) 之间，wrap 时按 w 折行
    public static void drawText(Graphics g, String text, int color, int textY, int x, int clipY, int w, int h, boolean wrap) {
        int[] clip = saveClip(g);
        // clipRect intersects with the current clip, so text never draws outside the caller's
        // clip; the original clip is restored afterward.
        g.clipRect(x, clipY, w, h);
        g.setFont(font);
        String[] lines = wrapText(text, font, wrap ? w : Integer.MAX_VALUE);
        for (int i = 0, cur = color; i < lines.length; i++, textY += lineHeight) {
            cur = drawLine(g, lines[i], color, cur, x, textY);
        }
        restoreClip(g, clip);
    }

    // 打字效果：只画 start 到 end（含）的字
    public static void drawPartialLine(Graphics g, String text, int color, int end, int start, int textY, int x, int clipY, int w, int h, boolean wrap) {
        // end is inclusive and capped at the text length. With "hello", start 1 and end 2, the
        // method draws "el".
        drawText(g, text.substring(start, Math.min(end + 1, text.length())), color, textY, x, clipY, w, h, wrap);
    }

    // 描边文字
    public static void drawText(Graphics g, int outline, int color, String text, int x, int y, int anchor) {
        // Uses a 1-pixel outline.
        drawText(g, outline, color, 1, text, x, y, anchor);
    }

    // 描边文字，thickness 为描边粗细
    public static void drawText(Graphics g, int outline, int color, int thickness, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        g.setFont(font);
        // The box includes the outline on both sides; align finds the box's left edge and
        // thickness moves in to where the text starts. For HCENTER at x 100 with a 40-pixel text
        // and thickness 1, the box is 42 wide, its left edge is at 79 and the text starts at 80.
        x = align(x, font.stringWidth(text) + 2 * thickness, anchor, Graphics.HCENTER, Graphics.RIGHT) + thickness;
        y = align(y, fontHeight + 2 * thickness, anchor, Graphics.VCENTER, Graphics.BOTTOM) + thickness;
        g.setColor(outline);
        // Draws the text (2 × thickness + 1)² times in the outline colour, 9 times for thickness
        // 1, and then once in the fill colour on top.
        for (int dx = -thickness; dx <= thickness; dx++) {
            for (int dy = -thickness; dy <= thickness; dy++) {
                g.drawString(text, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // 按锚点求左（上）边
    private static int align(int pos, int size, int anchor, int center, int far) {
        // The centre flag is checked before the far flag, and an anchor with neither keeps pos as
        // the left or top edge. For pos 100 and size 42, centre gives 79 and far gives 58.
        return (anchor & center) != 0 ? pos - size / 2 : (anchor & far) != 0 ? pos - size : pos;
    }

    // ---------- 图片 ----------

    public static int[] saveClip(Graphics g) {
        // Stored in the order x, y, width, height, which restoreClip reads back.
        return new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
    }

    public static void restoreClip(Graphics g, int[] clip) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    public static void drawTransformed(Graphics g, Image img, int transform, int x, int y, int anchor) {
        if (img != null) {
            // Uses drawRegion over the whole image so a transform can be applied.
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }

    // 区域限制在图片之内
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        // Trims the region at the image's right and bottom edges, because MIDP drawRegion rejects
        // a region outside the image. sw 40 at sx 100 in a 120-wide image becomes 20.
        sw = Math.min(sw, img.getWidth() - sx);
        sh = Math.min(sh, img.getHeight() - sy);
        if (sw > 0 && sh > 0) {
            g.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor);
        }
    }

    // 把区域 (sx, sy, sw, sh) 平铺到 (dx, dy, dw, dh)
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh, int transform) {
        if (img == null) {
            return;
        }
        sw = Math.min(sw, img.getWidth() - sx);
        sh = Math.min(sh, img.getHeight() - sy);
        if (sw <= 0 || sh <= 0) {
            return;
        }
        int[] clip = saveClip(g);
        // The clip cuts the last partial tiles at the edge of the target rectangle.
        g.clipRect(dx, dy, dw, dh);
        // The Sprite transforms 4 to 7 swap width and height on screen, so a 16×8 region drawn
        // with transform 5 tiles in steps 8 wide and 16 high.
        int tw = transform < 4 ? sw : sh;
        int th = transform < 4 ? sh : sw;
        // A target with zero or negative size draws no tiles.
        for (int y = dy; y < dy + dh; y += th) {
            for (int x = dx; x < dx + dw; x += tw) {
                g.drawRegion(img, sx, sy, sw, sh, transform, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        restoreClip(g, clip);
    }

    // 整张图平铺到矩形
    public static void drawRepeated(Graphics g, Image img, int x, int y, int w, int h) {
        drawRepeated(g, img, x, y, w, h, 0);
    }

    public static void drawRepeated(Graphics g, Image img, int x, int y, int w, int h, int transform) {
        if (img != null) {
            drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), x, y, w, h, transform);
        }
    }

    // 用数字图片（13 个等宽字形：0-9 / + -）画字符串
    private static void drawGlyphs(Graphics g, Image img, String s, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        // The strip is split into 13 equal columns in GLYPHS order. A 130-pixel-wide strip gives
        // 10-pixel glyphs, with '+' at x 110.
        int gw = img.getWidth() / 13;
        int h = img.getHeight();
        // The total width is the number of characters times the glyph width.
        x = align(x, s.length() * gw, anchor, Graphics.HCENTER, Graphics.RIGHT);
        y = align(y, h, anchor, Graphics.VCENTER, Graphics.BOTTOM);
        for (int i = 0; i < s.length(); i++, x += gw) {
            g.drawRegion(img, GLYPHS.indexOf(s.charAt(i)) * gw, 0, gw, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawNumber(Graphics g, Image img, int value, int x, int y, int anchor) {
        drawGlyphs(g, img, String.valueOf(value), x, y, anchor);
    }

    // withSign 时非负数前加 +
    public static void drawNumber(Graphics g, Image img, int value, int x, int y, int anchor, boolean withSign) {
        // With withSign, 5 becomes "+5", 0 becomes "+0" and -3 stays "-3".
        drawGlyphs(g, img, (withSign && value >= 0 ? "+" : "") + value, x, y, anchor);
    }

    public static void drawSlash(Graphics g, Image img, int x, int y, int anchor) {
        drawGlyphs(g, img, "/", x, y, anchor);
    }

    // 横条：每种颜色一行，按百分比填充，其余为 back 色
    public static void drawBar(Graphics g, int x, int y, int w, int back, int[] colors, int percent) {
        g.setColor(back);
        // The bar is colors.length pixels tall, with one row per colour.
        g.fillRect(x, y, w, colors.length);
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            // percent is capped at 100; with w 50 and 40 percent, each row fills 20 pixels.
            g.fillRect(x, y + i, w * Math.min(percent, 100) / 100, 1);
        }
    }

    // 6 像素宽的竖直滚动条
    public static void drawScrollBar(Graphics g, int total, int first, int visible, int x, int y, int h) {
        // Draws a 2-pixel track at x + 2 and then a 4-pixel thumb at x + 1. total must be
        // non-zero. With h 100, total 20, first 5 and visible 10, the thumb starts 25 pixels down
        // and is 50 pixels tall.
        g.setColor(0x614D39);
        g.fillRect(x + 2, y, 2, h);
        g.setColor(0xFFFDB0);
        g.fillRect(x + 1, y + h * first / total, 4, h * Math.min(visible, total) / total);
    }

    // ---------- 转场 ----------

    // 百叶窗合上
    public static void fadeOut(Graphics g, GameScreen canvas) {
        // Black bands 1 to 8 pixels tall are drawn every 8 rows, so the eighth frame covers the
        // whole screen. Each frame is flushed and then held for 30 ms.
        for (int i = 1; i <= 8; i++) {
            drawBlinds(g, i);
            canvas.flushGraphics();
            sleep(30);
        }
    }

    // 百叶窗打开，露出 screen
    public static void fadeIn(Graphics g, GameScreen canvas, Screen screen) {
        for (int i = 7; i >= 0; i--) {
            // The screen is repainted every frame because the previous frame's bands were drawn
            // over it. Frame 0 draws bands of zero height, so the screen ends fully shown.
            screen.paint(g);
            drawBlinds(g, i);
            canvas.flushGraphics();
            sleep(30);
        }
    }

    private static void drawBlinds(Graphics g, int height) {
        g.setColor(0);
        // A band starts at every eighth row from the top.
        for (int y = 0; y < GameScreen.screenHeight; y += 8) {
            g.fillRect(0, y, GameScreen.screenWidth, height);
        }
    }
}
