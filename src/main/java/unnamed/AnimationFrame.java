/*
 * Holds one composite frame built from several sprite parts, each with its own frame index, signed
 * x/y offset and transform code. load fills five parallel arrays of equal length from a stream and
 * resolves each sprite through a SpriteLibrary. draw walks the parts in array order, so later
 * parts paint over earlier ones. getWidth and getHeight compute the bounding extent from the same
 * arrays. Until load reads a nonzero count the arrays stay null, draw does nothing and both size
 * methods return 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// 组合动画实例：由多个子精灵帧组成的动态画面
public final class AnimationFrame {
    /**
     * Parallel arrays indexed by part number. load allocates all five with the same length, so
     * index i refers to the same part in each.
     */
    private Sprite[] parts = null; // 参考的子精灵
    private byte[] frameIds = null; // 每个部件的动画帧
    private byte[] offsetsX = null; // 每个部件的偏移
    private byte[] offsetsY = null; // 偏移
    private byte[] transforms = null; // 变换信息

    // 绘制整个动画效果
    public final void draw(Graphics g, int x, int y, boolean flip) {
        if (this.frameIds == null || this.parts == null) {
            return;
        }
        for (int i = 0; i < this.parts.length; i++) {
            // 镜像需要特殊处理坐标
            int drawX;
            if (flip) {
                // When mirrored, the part's right edge lands at x minus its offset. For example,
                // x=100, offset 10 and transformed width 20 give drawX 70, so the part spans 70 to
                // 90 instead of 110 to 130.
                drawX = (x - this.offsetsX[i]) - this.parts[i].getFrameWidth(this.frameIds[i], this.transforms[i]);
            } else {
                drawX = x + this.offsetsX[i];
            }
            this.parts[i].draw(g, this.frameIds[i], drawX, y + this.offsetsY[i], flip, this.transforms[i]);
        }
    }

    public final void load(DataInputStream dis, SpriteLibrary library) {
        try {
            short partCount;
            // The count byte is read unsigned, giving 0 to 255 parts. A count of zero returns
            // early and leaves every array null.
            if ((partCount = DrawUtil.toUnsigned(dis.readByte())) <= 0) {
                return;
            }
            this.frameIds = new byte[partCount];
            this.parts = new Sprite[partCount];
            this.offsetsX = new byte[partCount];
            this.offsetsY = new byte[partCount];
            this.transforms = new byte[partCount];
            for (int i = 0; i < partCount; i++) {
                byte frameKey = dis.readByte();
                short spriteIndex = DrawUtil.toUnsigned(dis.readByte());
                this.parts[i] = library.getSprite(spriteIndex);
                // findFrame returns -1 for an unknown key. The cast keeps it as -1, so Sprite.draw
                // skips that part and getFrameWidth reports 0 for it.
                this.frameIds[i] = (byte) this.parts[i].findFrame(frameKey);
                this.offsetsX[i] = dis.readByte();
                this.offsetsY[i] = dis.readByte();
                // 原始变换
                byte transform = 0;
                // Stored transform codes are remapped before they are kept; for example, a stored
                // 4 becomes 3. A stored 0 or any unlisted value becomes 0.
                switch (dis.readByte()) {
                    case 1:
                        transform = 2;
                        break;
                    case 2:
                        transform = 1;
                        break;
                    case 3:
                        transform = 5;
                        break;
                    case 4:
                        transform = 3;
                        break;
                    case 5:
                        transform = 6;
                        break;
                }
                this.transforms[i] = transform;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final int getWidth() {
        if (this.parts == null) {
            return 0;
        }
        // minOffset starts at 0, so the extent always includes the origin. The result spans from
        // the most negative offset to the farthest right edge. For example, offsets -5 and 10 with
        // widths 20 and 8 give edges 15 and 18, so the width is |-5-18| = 23.
        byte minOffset = 0;
        for (int i = 0; i < this.parts.length; i++) {
            if (this.offsetsX[i] < minOffset) {
                minOffset = this.offsetsX[i];
            }
        }
        int width = 0;
        for (int i = 0; i < this.parts.length; i++) {
            int partWidth;
            if ((partWidth = this.offsetsX[i] + this.parts[i].getFrameWidth(this.frameIds[i], this.transforms[i])) > width) {
                width = partWidth;
            }
        }
        return Math.abs(minOffset - width);
    }

    public final int getHeight() {
        // 算法同getWidth()
        if (this.parts == null) {
            return 0;
        }
        byte minOffset = 0;
        for (int i = 0; i < this.parts.length; i++) {
            if (this.offsetsY[i] < minOffset) {
                minOffset = this.offsetsY[i];
            }
        }
        int height = 0;
        for (int i = 0; i < this.parts.length; i++) {
            int partHeight;
            if ((partHeight = this.offsetsY[i] + this.parts[i].getFrameHeight(this.frameIds[i], this.transforms[i])) > height) {
                height = partHeight;
            }
        }
        return Math.abs(minOffset - height);
    }
}
