/*
 * Plays a frame sequence loaded from a binary stream. load reads a sprite index and a duration for
 * each frame, advance steps a tick counter once per call and moves through the frames, and draw or
 * currentFrame show whatever frame is current. Playback either loops without end or stops after a
 * set number of passes; it then parks the frame index at -1 and keeps showing the last frame.
 * Copies share the loaded arrays but keep their own position, so one loaded animation can drive
 * several independently timed instances.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Animation {
    /**
     * Unsigned kind byte read by load; -1 until something is loaded.
     */
    private int kind;
    /**
     * -1 means loop forever; any other value is the number of extra passes allowed after the first
     * one.
     */
    private int loopLimit;
    private byte[] durations;
    private short[] hitFrames;
    private int offsetX;
    private int offsetY;
    private AnimationFrame[] frames;
    /**
     * Index into frames; becomes -1 once an animation with a limit has finished.
     */
    private int frame;
    private int tick;
    private int loops;
    private boolean mirrored;

    public Animation() {
        this.kind = -1;
        this.loopLimit = 0;
        this.durations = null;
        this.hitFrames = null;
        this.offsetX = 0;
        this.offsetY = 0;
        this.frames = null;
        this.frame = 0;
        this.tick = 0;
        this.loops = 0;
        this.mirrored = false;
    }

    /**
     * A frame stays until tick exceeds its unsigned duration, so a duration of 2 holds the frame
     * for three calls (ticks 1, 2, then 3 moves on). Calls made after the animation has finished
     * do nothing, because frame is then -1.
     */
    public void advance() {
        if (this.frames == null || this.frame < 0 || this.frame >= this.frames.length) {
            return;
        }
        this.tick++;
        if (this.tick > DrawUtil.toUnsigned(this.durations[this.frame])) {
            this.tick = 0;
            this.frame++;
        }
        if (this.frame >= this.frames.length) {
            // With a limit of 0 the animation stops after its first pass; with 1 it wraps once and
            // plays twice.
            if (this.loopLimit != -1 && this.loops >= this.loopLimit) {
                this.frame = -1;
                return;
            }
            this.frame = 0;
            this.loops++;
        }
    }

    public void draw(Graphics g, int x, int y) {
        this.draw(g, x, y, this.mirrored);
    }

    public void draw(Graphics g, int x, int y, boolean flip) {
        if (this.frames == null) {
            return;
        }
        // Negating the horizontal offset keeps a flipped frame mirrored about the same anchor
        // point.
        int dx = flip ? (-this.offsetX) : this.offsetX;
        int dy = this.offsetY;
        if (this.frame >= 0 && this.frame < this.frames.length) {
            this.frames[this.frame].draw(g, x + dx, y + dy, flip);
        } else {
            // A finished animation (frame -1) keeps drawing its last frame.
            this.frames[this.frames.length - 1].draw(g, x + dx, y + dy, flip);
        }
    }

    public AnimationFrame currentFrame() {
        if (this.frames == null || this.frame >= this.frames.length) {
            return null;
        }
        if (this.frame < 0) {
            return this.frames[this.frames.length - 1];
        }
        return this.frames[this.frame];
    }

    /**
     * Stream layout: an unsigned kind byte, a signed short frame count, a hit count byte and that
     * many unsigned hit frame indices, then for each frame an unsigned library index followed by
     * its duration byte. The loop limit is reset to endless here, so setLoopLimit has to be called
     * after load. On a read error the trace is printed and any unread frame slots stay null.
     */
    public void load(DataInputStream data, SpriteLibrary library) {
        try {
            this.kind = DrawUtil.toUnsigned(data.readByte());
            int count = data.readShort();
            this.loopLimit = -1;
            this.durations = new byte[count];
            this.frames = new AnimationFrame[count];
            byte hitCount;
            // A zero or negative count leaves hitFrames unchanged, so after a fresh constructor
            // getHitCount reports 1.
            if ((hitCount = data.readByte()) > 0) {
                this.hitFrames = new short[hitCount];
                for (int j = 0; j < hitCount; j++) {
                    short hitFrame = DrawUtil.toUnsigned(data.readByte());
                    this.hitFrames[j] = hitFrame;
                }
            }
            for (int j = 0; j < count; j++) {
                int index = DrawUtil.toUnsigned(data.readByte());
                this.frames[j] = library.getFrame(index);
                this.durations[j] = data.readByte();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public int getFrame() {
        return this.frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setLoopLimit(int limit) {
        this.loopLimit = limit;
    }

    public int getLoopLimit() {
        return this.loopLimit;
    }

    public int getKind() {
        return this.kind;
    }

    /**
     * The frame, duration and hit arrays are shared by reference; only the playback fields (frame,
     * tick, loops, mirrored) are independent in each copy.
     */
    public Animation copy() {
        Animation copy;
        (copy = new Animation()).kind = this.kind;
        copy.loopLimit = this.loopLimit;
        copy.offsetX = this.offsetX;
        copy.offsetY = this.offsetY;
        copy.frames = this.frames;
        copy.durations = this.durations;
        copy.frame = this.frame;
        copy.tick = this.tick;
        copy.loops = this.loops;
        copy.mirrored = this.mirrored;
        copy.hitFrames = this.hitFrames;
        return copy;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    /**
     * Returns true for an endless animation as well as for one that has stopped at -1.
     */
    public boolean isFinished() {
        return this.loopLimit < 0 || this.frame == -1;
    }

    public boolean isMirrored() {
        return this.mirrored;
    }

    /**
     * Compares the current frame index with each listed hit frame; returns false when no hit
     * frames were loaded.
     */
    public boolean isHitFrame() {
        if (this.hitFrames == null || this.hitFrames.length == 0) {
            return false;
        }
        for (int i = 0; i < this.hitFrames.length; i++) {
            if (this.hitFrames[i] == this.frame) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when nothing is loaded; every frame slot must be non-null, because getWidth is
     * called on each one.
     */
    public int maxWidth() {
        if (this.frames == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < this.frames.length; i++) {
            int w;
            if ((w = this.frames[i].getWidth()) > width) {
                width = w;
            }
        }
        return width;
    }

    public int maxHeight() {
        if (this.frames == null) {
            return 0;
        }
        int height = 0;
        for (int i = 0; i < this.frames.length; i++) {
            int h;
            if ((h = this.frames[i].getHeight()) > height) {
                height = h;
            }
        }
        return height;
    }

    /**
     * Falls back to 1 when load found no hit frames.
     */
    public int getHitCount() {
        if (this.hitFrames == null) {
            return 1;
        }
        return this.hitFrames.length;
    }
}
