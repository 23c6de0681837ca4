/*
 * Holds a sheet image plus a source rectangle and lookup key for each frame. load reads them from
 * one stream: an unsigned frame count, five bytes per frame, then the image data. findFrame maps a
 * key to a frame index. draw copies that frame's rectangle to the screen with a transform and
 * optional mirroring, and the size methods report the frame size after the transform.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 精灵：包含一组帧图像的数据
public final class Sprite {
    public String name = null; // 精灵名称
    private Image image = null; // 缓存中图像
    /**
     * Rectangle bytes are stored signed but read through toUnsigned, so each coordinate and size
     * ranges from 0 to 255.
     */
    private byte[] keys = null; // 每个帧的键
    private byte[] srcX = null; // 每个帧的在图像上的位置
    private byte[] srcY = null;
    private byte[] srcW = null; // 大小
    private byte[] srcH = null;

    public Sprite(String name) {
        this.name = name;
    }

    // 绘制特定动画帧
    public final void draw(Graphics g, byte frame, int dx, int dy, boolean flip, byte transform) {
        // The frame index of -1 that findFrame returns for an unknown key lands here and draws
        // nothing.
        if (frame < 0 || frame >= this.srcX.length) {
            // 超出帧范围，不绘制
            return;
        }
        int x = DrawUtil.toUnsigned((int) this.srcX[frame]);
        int y = DrawUtil.toUnsigned((int) this.srcY[frame]);
        int w = DrawUtil.toUnsigned((int) this.srcW[frame]);
        int h = DrawUtil.toUnsigned((int) this.srcH[frame]);
        // 针对镜像的处理
        if (flip) {
            // Mirroring changes only the transform, through DrawUtil.mirror; the caller supplies
            // dx already adjusted for the flip.
            DrawUtil.drawRegion(g, this.image, x, y, w, h, DrawUtil.mirror(transform), dx, dy, Graphics.TOP | Graphics.LEFT);
        } else {
            DrawUtil.drawRegion(g, this.image, x, y, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final int findFrame(byte key) {
        if (this.keys == null) {
            return -1;
        }
        for (int i = 0; i < this.keys.length; i++) {
            // If keys repeat, the first match is returned.
            if (this.keys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    // 加载帧键，即帧信息，并加载图像
    public final void load(DataInputStream dis) {
        try {
            short frameCount;
            // With a count of zero, no frame arrays are made, but the image is still read from the
            // stream.
            if ((frameCount = DrawUtil.toUnsigned(dis.readByte())) > 0) {
                this.keys = new byte[frameCount];
                this.srcX = new byte[frameCount];
                this.srcY = new byte[frameCount];
                this.srcW = new byte[frameCount];
                this.srcH = new byte[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    this.keys[i] = dis.readByte();
                    this.srcX[i] = dis.readByte();
                    this.srcY[i] = dis.readByte();
                    this.srcW[i] = dis.readByte();
                    this.srcH[i] = dis.readByte();
                }
            }
            // 加载图像
            this.image = Image.createImage(dis);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final int getFrameWidth(int frame, int transform) {
        if (this.srcW == null || frame < 0 || frame >= this.srcW.length) {
            return 0;
        }
        // Transforms 5 and 6 swap width and height, so a 16x24 frame under transform 5 reports a
        // width of 24.
        return (transform == 5 || transform == 6) ? DrawUtil.toUnsigned((int) this.srcH[frame]) : DrawUtil.toUnsigned((int) this.srcW[frame]);
    }

    public final int getFrameHeight(int frame, int transform) {
        if (this.srcH == null || frame < 0 || frame >= this.srcH.length) {
            return 0;
        }
        return (transform == 5 || transform == 6) ? DrawUtil.toUnsigned((int) this.srcW[frame]) : DrawUtil.toUnsigned((int) this.srcH[frame]);
    }

    public final Image getImage() {
        return this.image;
    }
}
