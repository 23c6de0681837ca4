package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Bank read from "<name>.s": a sprite table, then frames, then animations, in that order.
 */
public final class SpriteLibrary {
    private String name = null;
    private Hashtable spritesByIndex = null;
    private Hashtable framesByIndex = null;
    private Hashtable animationsByIndex = null;

    private SpriteLibrary(String name) {
        this.name = name;
        this.spritesByIndex = new Hashtable();
        this.framesByIndex = new Hashtable();
        this.animationsByIndex = new Hashtable();
    }

    public final String getName() {
        return name;
    }

    public final AnimationFrame getFrame(int index) {
        // Frame keys are Integer, while sprite keys are Short; the lookup type must match the key
        // type.
        return (AnimationFrame) framesByIndex.get(new Integer(index));
    }

    public final Sprite getSprite(short index) {
        Object val = spritesByIndex.get(new Short(index));
        return val == null ? null : (Sprite) val;
    }

    public final Animation getAnimation(int animationId, boolean mirrored) {
        Animation animation = (Animation) animationsByIndex.get(new Integer(animationId));
        if (animation != null) {
            // Mirroring is set on the cached template before copying, so the template keeps the
            // last requested value.
            animation.setMirrored(mirrored);
            return animation.copy();
        } else {
            return null;
        }
    }

    private void readAnimations(DataInputStream dis) throws IOException {
        int count = DrawUtil.toUnsigned(dis.readByte());
        if (count <= 0) return;
        for (int i = 0; i < count; i++) {
            Animation animation = new Animation();
            animation.load(dis, this);
            // Keyed by the animation's kind; a later animation with the same kind replaces the
            // earlier one.
            animationsByIndex.put(new Integer(animation.getKind()), animation);
        }
    }

    private void readFrames(DataInputStream dis) throws IOException {
        short count = DrawUtil.toUnsigned(dis.readByte());
        if (count <= 0) return;
        for (int i = 0; i < count; i++) {
            AnimationFrame frame = new AnimationFrame();
            // The index byte comes before each frame body.
            int index = DrawUtil.toUnsigned(dis.readByte());
            frame.load(dis, this);
            framesByIndex.put(new Integer(index), frame);
        }
    }

    public final Sprite findSpriteByName(String name) {
        if (name == null || name.trim().length() == 0) return null;
        // Linear scan; if names repeat, which match is returned depends on Hashtable order.
        Enumeration e = spritesByIndex.elements();
        while (e.hasMoreElements()) {
            Sprite sprite = (Sprite) e.nextElement();
            if (sprite.name.equals(name)) {
                return sprite;
            }
        }
        return null;
    }

    public static SpriteLibrary open(String name) {
        if (name == null) return null;
        SpriteLibrary library = GameResources.findLibrary(name);
        if (library != null) return library;
        // A bank read here is not added to the GameResources lookup by this method.
        return readBank(name);
    }

    public static Animation createAnimation(String name, int kind,
            int loopLimit, boolean mirrored) {
        SpriteLibrary library = open(name);
        if (library == null) return null;
        // 有可能不存在该id
        Animation animation = library.getAnimation(kind, mirrored);
        if (animation == null) return null;
        animation.setLoopLimit(loopLimit);
        return animation;
    }

    private static SpriteLibrary readBank(String name) {
        if (name == null || name.trim().length() == 0) return null;
        byte[] data = GameResources.refTable.loadBytes(name + ".s");
        if (data == null) return null;
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        try {
            SpriteLibrary library = new SpriteLibrary(name);
            short count = DrawUtil.toUnsigned(dis.readByte());
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    short spriteIndex = DrawUtil.toUnsigned(dis.readByte());
                    String spriteName = dis.readUTF();
                    // An already-known sprite is reused; otherwise it is loaded from
                    // "<spriteName>.f". If that file is missing, the index is left out and
                    // getSprite returns null for it.
                    Sprite sprite = GameResources.findSprite(spriteName);
                    if (sprite == null) {
                        byte[] resourceData = GameResources.refTable.loadBytes(spriteName + ".f");
                        if (resourceData == null) {
                            sprite = null;
                        } else {
                            ByteArrayInputStream resourceBis = new ByteArrayInputStream(resourceData);
                            DataInputStream resourceDis = new DataInputStream(resourceBis);
                            sprite = new Sprite(spriteName);
                            sprite.load(resourceDis);
                            DrawUtil.close(resourceBis);
                            DrawUtil.close(resourceDis);
                        }
                    }
                    if (sprite != null) library.spritesByIndex.put(new Short(spriteIndex), sprite);
                }
            }
            // Frames and animations are read from the same stream right after the sprite table;
            // the order must match the file.
            library.readFrames(dis);
            library.readAnimations(dis);
            return library;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DrawUtil.close(bis);
            DrawUtil.close(dis);
        }
        return null;
    }
}
