/*
 * Represents a map object placed from a binary map record: an ordinary object, a kind-2 battler
 * with a three-member team, texts and reward money, or a kind-3 item chest. readFrom converts tile
 * bytes to pixels at 16 per tile, unpacks the flag byte and derives the starting action from the
 * stored byte. animate drives random wandering within rangeX/rangeY tiles of the origin captured
 * at load. toBytes writes a separate, shorter runtime-state record. loadResource runs applyStyle
 * so that update and draw have the overhead effect animation available.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MapObject extends Header {
    public int reachRight = 0;
    public int reachLeft = 0;
    public int reachDown = 0;
    public int reachUp = 0;
    public int mode = 0;
    public byte rangeX = 0;
    public byte rangeY = 0;
    public int originX = 0;
    public int originY = 0;
    public int triggerType = -1;
    public byte kind = 1;
    public int flags = 0;
    public short[] teamSpecies = null;
    public byte[] teamLevels = null;
    public boolean done = false;
    public String battleAnim = null;
    public byte sightRange = 1;
    public String challengeText = null;
    public String beatenText = null;
    public short rewardMoney = 0;
    public short chestItemId = -1;
    public short amount = 0;
    public boolean hidden = false;
    public boolean active = false;
    public byte style = 0;
    public int startFrame = 0;
    private Animation effect = null;
    private int walkRemaining = 0;
    private long nextCheck = 0;

    /**
     * super.kind names the field inherited from Header, which is a different field from the kind
     * declared here; both start at 1.
     */
    public MapObject() { super.kind = 1; }

    public final void readFrom(DataInputStream dis) throws IOException {
        index = dis.readShort();
        name = dis.readUTF();
        resourceName = dis.readUTF();
        portraitId = dis.readByte();
        int rIndex;
        // The digits after the first "r" in the resource name override the portrait byte, so
        // "npc_r12" gives 12. If parsing fails, the value read from the stream is kept.
        if (resourceName != null && (rIndex = resourceName.indexOf("r")) >= 0) {
            try { portraitId = Integer.parseInt(resourceName.substring(rIndex + 1)); } catch (Exception ex) {}
        }
        // The unsigned tile byte is shifted left by 4 to get pixels, so tile 200 (stored as byte
        // -56) becomes x 3200.
        posX = DrawUtil.toUnsigned(dis.readByte()) << 4;
        posY = DrawUtil.toUnsigned(dis.readByte()) << 4;
        triggerType = dis.readByte();
        reachRight = dis.readByte();
        reachLeft = dis.readByte();
        reachDown = dis.readByte();
        reachUp = dis.readByte();
        // Bit layout of the flag byte: 0 visible, 1 passThrough, 2 active, 3 action stored, 4
        // locked, 5 wandering mode.
        byte flagBits = dis.readByte();
        visible = (flagBits & (1 << 0)) != 0;
        passThrough = (flagBits & (1 << 1)) != 0;
        active = (flagBits & (1 << 2)) != 0;
        boolean storesAction = (flagBits & (1 << 3)) != 0;
        locked = (flagBits & (1 << 4)) != 0;
        this.mode = (flagBits & (1 << 5)) >> 5;
        rangeX = dis.readByte();
        rangeY = dis.readByte();
        // The spawn tile is captured here as the fixed centre that animate measures wander
        // distance from.
        originX = getTileX();
        this.originY = getTileY();
        style = dis.readByte();
        // the stored byte is either the action itself or the direction
        if (storesAction) {
            currentAction = dis.readByte();
        } else {
            setFacing(dis.readByte());
        }
        // When only a facing was stored, locked objects get action 0. Otherwise facing 0 and 1
        // both map to action 1, with facing 0 mirrored; facing 2 maps to 2 and facing 3 to 0.
        if (locked && !storesAction) {
            currentAction = 0;
        } else if (!storesAction) {
            currentAction = facing == 0 ? 4 : facing == 1 ? 4 : facing == 2 ? 5 : facing == 3 ? 3 : 0;
            currentAction -= 3;
            mirrored = facing == 0;
        }
        kind = dis.readByte();
        if (kind == 2) {
            flags = dis.readInt();
            teamSpecies = new short[3];
            for (int i = 0; i < teamSpecies.length; i++) {
                teamSpecies[i] = dis.readShort();
            }
            teamLevels = new byte[3];
            for (int i = 0; i < teamLevels.length; i++) {
                teamLevels[i] = dis.readByte();
            }
            battleAnim = dis.readUTF();
            sightRange = dis.readByte();
            challengeText = dis.readUTF();
            beatenText = dis.readUTF();
            rewardMoney = dis.readShort();
        } else if (kind == 3) {
            chestItemId = dis.readShort();
            amount = dis.readShort();
            hidden = dis.readBoolean();
            // Chests are always locked, and their action (2 if hidden, else 0) replaces whatever
            // was derived above.
            locked = true;
            if (hidden) {
                currentAction = 2;
            } else {
                currentAction = 0;
            }
        }
    }

    /**
     * Writes tile x/y as shorts, then a flag byte with visible in bit 2, passThrough in bit 1 and
     * active in bit 0. Action and frame are written as -1 when no animation is loaded, and done is
     * appended only for kind 2. Returns null if writing throws.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeShort(getTileX());
            dos.writeShort(getTileY());
            dos.writeByte((byte) ((visible ? 1 : 0) << 2 | (passThrough ? 1 : 0) << 1 | (active ? 1 : 0)));
            dos.writeByte(facing);
            dos.writeByte(animation == null ? -1 : currentAction);
            dos.writeByte(triggerType);
            dos.writeUTF(resourceName == null ? "" : resourceName);
            dos.writeByte(animation == null ? -1 : animation.getFrame());
            dos.writeBoolean(animation == null ? false : animation.isMirrored());
            dos.writeByte(portraitId);
            dos.writeByte(style);
            if (kind == 2) {
                dos.writeBoolean(done);
            }
            return bos.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            DrawUtil.close(bos);
            DrawUtil.close(dos);
        }
        return null;
    }

    public final boolean isLossAllowed() {
        // Tests bit 1 of the top byte, so flags 0x02000000 returns true.
        return (flags >> 24 & 0x02) != 0;
    }
    
    public final void animate() {
        // Wandering runs only in mode 1 with a nonzero range. Each call moves 2 pixels, so a
        // one-tile step of 16 takes 8 calls before updateState(false) ends it.
        if (mode == 1 && (rangeX != 0 || rangeY != 0)) {
            if (walkRemaining > 0) {
                translate(facing, 2);
                walkRemaining -= 2;
                if (walkRemaining <= 0) {
                    updateState(false);
                }
            } else if (walkRemaining <= 0 && nextCheck < System.currentTimeMillis()) {
                // The next direction search is scheduled 3000 ms plus DrawUtil.random(-2000) from
                // now, whether or not a step is found.
                nextCheck = System.currentTimeMillis() + 3000 + DrawUtil.random(-2000);
                // starting at a random direction, pick the first walkable facing tile within range of the origin
                TileMap map = GameWorld.instance.map;
                int startDir = DrawUtil.random(4);
                // Tries all four directions starting at a random one, wrapping with % 4: a start
                // of 2 tries 2, 3, 0, 1. If none qualifies, the object stays put but keeps the
                // last facing it tried.
                for (int j = startDir; j < startDir + 4; j++) {
                    setFacing(j % 4);
                    int[] next = getNextTile();
                    // With origin 10 and rangeX 2, only target tiles 8 through 12 are accepted.
                    if (map.isWalkable(next[0], next[1])
                            && (Math.abs(next[0] - originX) <= rangeX
                            && Math.abs(next[1] - originY) <= rangeY)) {
                        updateState(true);
                        walkRemaining = 16;
                        return;
                    }
                }
            }
        }
    }

    public final void applyStyle() {
        // Resetting first means style 0 clears any effect left from an earlier style.
        effect = null;
        switch (style) {
            case 1:
                effect = SpriteLibrary.createAnimation("a_r128", 1, -1, false);
                break;
            case 2:
                effect = SpriteLibrary.createAnimation("a_r128", 0, -1, false);
                break;
            default:
        }
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        super.draw(g, offsetX, offsetY);
        if (effect != null) {
            // The effect is drawn 40 pixels above the object's draw position.
            effect.draw(g, offsetX, offsetY - 40);
        }
    }

    public final void loadResource() {
        super.loadResource();
        applyStyle();
    }

    public final void update() {
        super.update();
        if (effect != null) {
            effect.advance();
        }
    }
}
