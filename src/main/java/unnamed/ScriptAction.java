/*
 * Builds a tree of script actions from a binary stream and runs it one tick at a time. The static
 * read method takes a type byte and then that type's fields, and calls itself for any nested
 * actions, linking each child to its parent. Each frame, update(key) is called on the root.
 * Container types pass the call on through runChildrenSequence, runParallel, runBranch or
 * runChoice, and leaf types change the world, the camera, the inventory or the screen. Every node
 * is either running (2) or finished (1), and parents poll isDone. The static game field must be
 * set before the first update; many actions also read GameWorld.instance and GameResources, and
 * some end an ancestor or the whole tree through the parent links.
 */
package unnamed;

import game.GameMIDlet;
import game.GameScreen;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One node of a parsed script: a type code, up to eight integer slots, two strings, an optional
 * child array and a per-node progress counter. Instances are only created by read and buildMoves,
 * so each node's fields follow the layout that its type's read branch gives them.
 */
public final class ScriptAction {
    /**
     * Type code taken from the stream; the same value selects the parsing branch in read and the
     * behaviour branch in update.
     */
    private int type = -1;
    /**
     * Per-type working object kept between ticks: the DialogBox for type 1, the moving actor for
     * types 5, 10, 32 and 64, a spawned animation for types 39 and 65, the chosen option's action
     * array for type 2, and the int[] of item ids for type 40.
     */
    private Object target = null;

    // Generic parameters read from the script; their meaning depends on the action type.
    private int arg0 = -1;
    /**
     * Several update branches overwrite these slots with values they derive, for example type 5
     * keeps its frame count in arg1 and type 54 its total turn count in arg0, so a slot may not
     * hold the value read from the stream.
     */
    private int arg1 = -1;
    private int arg2 = -1;
    private int arg3 = -1;
    private int arg4 = -1;
    private int arg5 = -1;
    private int arg6 = -1;
    private int arg7 = -1;

    /**
     * Progress counter that starts at 0; most types use 0 for first-tick setup and 1 for the
     * running phase, while types 5, 53 and 54 use it to count frames or turns.
     */
    private int step = 0;
    /**
     * Nested actions read from the stream, or move actions built at runtime by types 32 and 64;
     * null when the stream gave a count of zero or less.
     */
    private ScriptAction[] children = null;
    /**
     * Position of the child currently being run by runChildrenSequence, or of the entry being run
     * in runChoice's chosen action array.
     */
    private int childIndex = 0;
    /**
     * Main string operand: dialog text, menu prompt, option label, resource name, battle text or
     * quest name, depending on type.
     */
    private String text = null;
    /**
     * Second string operand: speaker name for type 1, the image or library name for type 62, and
     * the upload key for type 48, among others.
     */
    private String extraText = null;
    // 1 = finished, 2 = running
    private int state = 2;
    /**
     * Set by read to the node that asked for this one; root and findAncestor walk these links to
     * end enclosing actions.
     */
    private ScriptAction parent = null;

    /**
     * Shared world state used by most update branches; it has to be assigned before any update
     * runs, though read itself never touches it.
     */
    public static GameWorld game = null;
    /**
     * Labels for the save menu; type 70 compares the selected text with the first entry, so the
     * entries must match that literal exactly.
     */
    private static String[] saveOptions = {"存档", "取消"};
    /**
     * Labels for the shop menu; type 40 compares the selected text with the first two entries to
     * open buying or selling, and any other choice closes the menu with no effect.
     */
    private static String[] shopOptions = {"购买", "卖出", "离开"};

    /**
     * Only stores the type; every other field keeps its declared default until the read branch or
     * buildMoves fills it.
     */
    private ScriptAction(int type) {
        this.type = type;
    }

    /**
     * Reads one action and, recursively, all its nested actions. It returns null when the stream
     * is null, when the type byte has no branch, or when any exception occurs; the stack trace is
     * printed and the enclosing array just holds null at that position.
     */
    public static ScriptAction read(DataInputStream in, ScriptAction parent) {
        if (in == null) {
            return null;
        }
        try {
            ScriptAction action;
            // The type byte is read signed, so any value above 127 comes out negative and reaches
            // the default branch.
            switch (in.readByte()) {
                case 1: {
                    action = new ScriptAction(1);
                    action.text = in.readUTF();
                    // Speaker entity id, converted from the signed byte to the range 0 to 255.
                    action.arg5 = DrawUtil.toUnsigned(in.readByte());
                    // Flag byte: bit 0 says an explicit speaker name follows and bit 1 says an
                    // explicit portrait id follows. update fills the missing ones from the speaker
                    // entity and passes the remaining bits on to DialogBox.
                    action.arg4 = in.readByte();
                    if ((action.arg4 & 1) != 0) {
                        action.extraText = in.readUTF();
                    }
                    if ((action.arg4 & 2) != 0) {
                        action.arg6 = in.readByte();
                    }
                    break;
                }
                case 2: {
                    action = new ScriptAction(2);
                    action.text = in.readUTF();
                    // Each option is itself a node whose text becomes the menu label and whose
                    // children are the actions run when it is chosen; a count of zero or less
                    // leaves children null, and runChoice then finishes at once.
                    byte count = in.readByte();
                    ScriptAction[] options = null;
                    if (count > 0) {
                        options = new ScriptAction[count];
                        for (int i = 0; i < count; i++) {
                            options[i] = read(in, action);
                        }
                    }
                    action.children = options;
                    break;
                }
                case 3: {
                    action = new ScriptAction(3);
                    action.text = in.readUTF();
                    short count = in.readShort();
                    if (count > 0) {
                        action.children = new ScriptAction[count];
                        for (int i = 0; i < count; i++) {
                            action.children[i] = read(in, action);
                        }
                    }
                    break;
                }
                case 4: {
                    action = new ScriptAction(4);
                    // Plain sequence container; update runs the children one after another.
                    action.children = readActions(in, action);
                    break;
                }
                case 5: {
                    action = new ScriptAction(5);
                    // Move by a fixed distance: arg4 entity id, arg6 direction given to translate,
                    // arg0 distance in tiles, arg7 facing, arg5 pixels per tick.
                    action.arg4 = in.readShort();
                    action.arg6 = in.readByte();
                    action.arg0 = in.readShort();
                    action.arg7 = in.readByte();
                    action.arg5 = in.readShort();
                    break;
                }
                case 6: {
                    // Turn an entity: arg6 entity id, arg7 the facing to set.
                    byte actorId = in.readByte();
                    byte direction = in.readByte();
                    action = new ScriptAction(6);
                    action.arg6 = actorId;
                    action.arg7 = direction;
                    break;
                }
                case 7: {
                    action = new ScriptAction(7);
                    // Camera move. The low nibble picks the target (1 is a tile position, 2 is an
                    // entity) and the high nibble picks how the camera gets there; only motion 2
                    // carries the extra step size stored in arg4.
                    action.arg6 = in.readByte();
                    // With motion 2 the step size comes before the target fields, so the read
                    // order depends on the high nibble.
                    if ((action.arg6 >> 4 & 0xf) == 2) {
                        action.arg4 = in.readByte();
                    }
                    switch (action.arg6 & 0xf) {
                        case 1:
                            action.arg0 = in.readShort();
                            action.arg1 = in.readShort();
                            break;
                        case 2:
                            // Entity target: arg5 entity id, arg7 set to 1 to keep following that
                            // entity once the camera arrives.
                            action.arg5 = in.readShort();
                            action.arg7 = in.readByte();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 8: {
                    action = new ScriptAction(8);
                    action.arg6 = in.readByte();
                    break;
                }
                case 9: {
                    action = new ScriptAction(9);
                    // Teleport: arg0 level id, where -1 or the current level means move within
                    // this map, and arg1 picks the kind of destination.
                    action.arg0 = in.readShort();
                    action.arg1 = in.readByte();
                    // Kind 0 gives tile coordinates in arg2 and arg3; any other kind gives an
                    // unsigned entrance or object id in arg4.
                    if (action.arg1 == 0) {
                        action.arg2 = in.readShort();
                        action.arg3 = in.readShort();
                    } else {
                        action.arg4 = DrawUtil.toUnsigned(in.readByte());
                    }
                    break;
                }
                case 10: {
                    action = new ScriptAction(10);
                    // Play an animation: arg4 entity, arg5 and arg6 passed to setActionFrames,
                    // arg3 action to return to afterwards, arg0 mirror flag, arg1 keep-final-pose
                    // flag.
                    action.arg4 = in.readShort();
                    action.arg5 = in.readShort();
                    action.arg6 = in.readByte();
                    action.arg3 = in.readShort();
                    action.arg0 = in.readBoolean() ? 1 : 0;
                    action.arg1 = in.readBoolean() ? 1 : 0;
                    short count = in.readShort();
                    if (count > 0) {
                        action.children = new ScriptAction[count];
                        for (int i = 0; i < count; i++) {
                            action.children[i] = read(in, action);
                        }
                    }
                    break;
                }
                case 12: {
                    action = new ScriptAction(12);
                    // Variable change: arg6 unsigned variable index, arg7 signed value, arg0
                    // operation (1 adds, 2 sets).
                    action.arg6 = DrawUtil.toUnsigned(in.readByte());
                    action.arg7 = in.readByte();
                    action.arg0 = in.readByte();
                    break;
                }
                case 14: {
                    action = new ScriptAction(14);
                    // Object setup: arg4 object id, arg6 flag bits, arg5 and arg3 tile x and y (-1
                    // keeps), arg7 facing (4 keeps), arg2 mode (2 keeps).
                    action.arg4 = in.readShort();
                    action.arg6 = in.readByte();
                    action.arg5 = in.readShort();
                    action.arg3 = in.readShort();
                    action.arg7 = in.readByte();
                    action.arg2 = in.readByte();
                    // Only mode 1 carries a movement range, which is stored in arg0 and arg1.
                    if (action.arg2 == 1) {
                        action.arg0 = in.readShort();
                        action.arg1 = in.readShort();
                    }
                    action.text = in.readUTF();
                    // The style byte is packed into bits 8 to 15 of the flags. A style byte of -1
                    // sign-extends, so (byte) (arg6 >> 8) in update comes back as -1 and the
                    // object's style is left alone.
                    action.arg6 |= in.readByte() << 8;
                    break;
                }
                case 15: {
                    action = new ScriptAction(15);
                    action.arg4 = in.readShort();
                    action.arg6 = in.readByte();
                    action.arg5 = in.readShort();
                    action.arg7 = in.readByte();
                    break;
                }
                case 16: {
                    action = new ScriptAction(16);
                    // Condition block: the source byte decides whether a variable index or a short
                    // plus index follows.
                    byte source = in.readByte();
                    action.arg6 = source;
                    switch (source) {
                        case 0:
                            action.arg7 = DrawUtil.toUnsigned(in.readByte());
                            break;
                        case 1:
                            action.arg4 = in.readShort();
                            action.arg7 = DrawUtil.toUnsigned(in.readByte());
                            break;
                        default:
                            break;
                    }
                    // Comparison operator (0 greater, 1 equal, 2 less) and the value compared
                    // against, followed by the body that runs when the test passes.
                    action.arg2 = in.readByte();
                    action.arg0 = in.readShort();
                    action.children = readActions(in, action);
                    break;
                }
                case 17: {
                    action = new ScriptAction(17);
                    short count = in.readShort();
                    // Unlike readActions, a count of exactly 0 still gives an empty array, which
                    // runParallel treats as already done.
                    if (count >= 0) {
                        action.children = new ScriptAction[count];
                        for (int i = 0; i < count; i++) {
                            action.children[i] = read(in, action);
                        }
                    }
                    break;
                }
                case 18: {
                    action = new ScriptAction(18);
                    // Sequence container with an explicit short count; update treats it the same
                    // as type 4.
                    short count = in.readShort();
                    if (count >= 0) {
                        action.children = new ScriptAction[count];
                        for (int i = 0; i < count; i++) {
                            action.children[i] = read(in, action);
                        }
                    }
                    break;
                }
                case 19: {
                    action = new ScriptAction(19);
                    // Branch body run by runBranch when the owning test is true.
                    action.children = readActions(in, action);
                    break;
                }
                case 20: {
                    action = new ScriptAction(20);
                    // Branch body run by runBranch when the owning test is false.
                    action.children = readActions(in, action);
                    break;
                }
                case 24: {
                    // No fields; on update it ends the whole tree through root.
                    action = new ScriptAction(24);
                    break;
                }
                case 25: {
                    action = new ScriptAction(25);
                    action.arg6 = in.readByte();
                    int count = DrawUtil.toUnsigned(in.readByte());
                    if (count > 0) {
                        action.children = new ScriptAction[count];
                        for (int i = 0; i < count; i++) {
                            action.children[i] = read(in, action);
                        }
                    }
                    break;
                }
                case 26: {
                    action = new ScriptAction(26);
                    // Notice: arg6 0 shows a MessageBox and 1 a Toast; other values show nothing.
                    action.text = in.readUTF();
                    action.arg6 = in.readByte();
                    break;
                }
                case 27: {
                    action = new ScriptAction(27);
                    // Sequence container whose run can be stopped early by a type 28 nested inside
                    // a type 16 within it.
                    action.children = readActions(in, action);
                    break;
                }
                case 28: {
                    // No fields; on update it stops the enclosing condition block as described in
                    // update.
                    action = new ScriptAction(28);
                    break;
                }
                case 31: {
                    action = new ScriptAction(31);
                    // Battle setup: three 16-bit unit ids whose extra bytes are later packed into
                    // bits 16 to 23 of the same slots.
                    action.arg0 = in.readShort();
                    action.arg1 = in.readShort();
                    action.arg2 = in.readShort();
                    // For example a short of 5 and a byte of 3 give arg0 = 0x30005; update
                    // recovers 5 with (short) arg0 and 3 with (byte) (arg0 >> 16).
                    action.arg0 |= in.readByte() << 16;
                    action.arg1 |= in.readByte() << 16;
                    action.arg2 |= in.readByte() << 16;
                    action.text = in.readUTF();
                    // Bit 0 of arg3 marks that a second group of three units and a second string
                    // follow.
                    action.arg3 = in.readBoolean() ? 1 : 0;
                    if (action.arg3 == 1) {
                        action.arg4 = in.readShort();
                        action.arg5 = in.readShort();
                        action.arg6 = in.readShort();
                        action.arg4 |= in.readByte() << 16;
                        action.arg5 |= in.readByte() << 16;
                        action.arg6 |= in.readByte() << 16;
                        action.extraText = in.readUTF();
                    }
                    // Three more bytes are packed above the flag: bits 8 to 15 and bits 24 to 31
                    // are passed to BattleScreen as numbers, and bits 16 to 18 become its three
                    // boolean options.
                    action.arg3 |= in.readByte() << 8;
                    action.arg3 |= in.readByte() << 16;
                    action.arg3 |= in.readByte() << 24;
                    // Children hold the type 19 and type 20 bodies chosen after the battle by
                    // runBranch.
                    action.children = readActions(in, action);
                    break;
                }
                case 32: {
                    action = new ScriptAction(32);
                    // Walk along a found path: arg4 entity, arg5 and arg0 target tile x and y,
                    // arg6 final facing, arg7 speed for the generated moves.
                    action.arg4 = in.readShort();
                    action.arg5 = in.readShort();
                    action.arg0 = in.readShort();
                    action.arg6 = in.readByte();
                    action.arg7 = in.readByte();
                    break;
                }
                case 34: {
                    action = new ScriptAction(34);
                    // Music: both bytes are passed to GameResources.playMusic along with the
                    // current volume index.
                    action.arg6 = in.readByte();
                    action.arg7 = in.readByte();
                    break;
                }
                case 35: {
                    action = new ScriptAction(35);
                    // Follower change: arg6 companion index, arg7 0 to add and 1 to remove.
                    action.arg6 = in.readByte();
                    action.arg7 = in.readByte();
                    break;
                }
                case 36: {
                    action = new ScriptAction(36);
                    // Item change handed to game.applyItemChange as item id, kind byte and amount.
                    action.arg4 = in.readShort();
                    action.arg6 = in.readByte();
                    action.arg5 = in.readShort();
                    break;
                }
                case 37: {
                    action = new ScriptAction(37);
                    // Scene script id; update loads it through the map and runs it as this node's
                    // only child.
                    action.arg6 = in.readByte();
                    break;
                }
                case 38: {
                    action = new ScriptAction(38);
                    // Chest: arg4 item id or -1 for money, arg5 amount, and arg6 set to 1 for
                    // chests gated by unlock 4.
                    action.arg4 = in.readShort();
                    action.arg5 = in.readShort();
                    action.arg6 = in.readByte();
                    break;
                }
                case 39: {
                    action = new ScriptAction(39);
                    // One-shot animation: resource name, action frames, position in arg5 and arg0,
                    // and arg2 choosing map (0) or screen (1) coordinates.
                    action.text = in.readUTF();
                    action.arg6 = in.readByte();
                    action.arg7 = in.readByte();
                    action.arg5 = in.readShort();
                    action.arg0 = in.readShort();
                    action.arg2 = in.readByte();
                    break;
                }
                case 40: {
                    action = new ScriptAction(40);
                    // Shop stock: a list of item ids kept in target as int[]; a count of zero or
                    // less leaves target null, and buying then opens nothing.
                    short count = in.readShort();
                    if (count > 0) {
                        int[] ids = new int[count];
                        for (int i = 0; i < count; i++) {
                            ids[i] = in.readShort();
                        }
                        // Stored in target rather than children because these are plain ids, not
                        // actions.
                        action.target = ids;
                    }
                    break;
                }
                case 42: {
                    action = new ScriptAction(42);
                    // Follow-mode flag, stored as 0 or 1 in arg6.
                    action.arg6 = (byte) (in.readBoolean() ? 1 : 0);
                    break;
                }
                case 43: {
                    action = new ScriptAction(43);
                    // Item check: arg4 item id and arg5 amount go to game.checkItemChange, and the
                    // result selects a branch.
                    action.arg4 = in.readShort();
                    action.arg5 = in.readShort();
                    action.children = readActions(in, action);
                    break;
                }
                case 44: {
                    action = new ScriptAction(44);
                    break;
                }
                case 45: {
                    action = new ScriptAction(45);
                    break;
                }
                case 46: {
                    action = new ScriptAction(46);
                    break;
                }
                case 47: {
                    action = new ScriptAction(47);
                    break;
                }
                case 48: {
                    action = new ScriptAction(48);
                    // Score upload: arg4 is read but not used by update; text is the prompt and
                    // the upload title, extraText the upload key.
                    action.arg4 = in.readShort();
                    action.text = in.readUTF();
                    action.extraText = in.readUTF();
                    break;
                }
                case 49: {
                    action = new ScriptAction(49);
                    // Unlock check: text is a code and arg6 an unlock id, followed by the
                    // branches.
                    action.text = in.readUTF();
                    action.arg6 = in.readByte();
                    action.children = readActions(in, action);
                    break;
                }
                case 50: {
                    action = new ScriptAction(50);
                    break;
                }
                case 51: {
                    action = new ScriptAction(51);
                    break;
                }
                case 52: {
                    action = new ScriptAction(52);
                    break;
                }
                case 53: {
                    action = new ScriptAction(53);
                    // Wait: number of extra ticks before finishing.
                    action.arg4 = in.readShort();
                    break;
                }
                case 54: {
                    action = new ScriptAction(54);
                    // Spin in place: arg6 entity, arg7 turn amount for Actor.turn, arg2 rounds of
                    // four turns, arg4 idle ticks between turns.
                    action.arg6 = in.readByte();
                    action.arg7 = in.readByte();
                    action.arg2 = in.readByte();
                    action.arg4 = in.readByte();
                    break;
                }
                case 55: {
                    action = new ScriptAction(55);
                    // Map effect mode 2 settings: pause frames, effect frames and a full int
                    // parameter.
                    action.arg6 = in.readByte();
                    action.arg7 = in.readByte();
                    action.arg0 = in.readInt();
                    break;
                }
                case 56: {
                    action = new ScriptAction(56);
                    break;
                }
                case 57: {
                    action = new ScriptAction(57);
                    // Map effect mode 1 settings; the third byte takes the parameter slot.
                    action.arg6 = in.readByte();
                    action.arg7 = in.readByte();
                    action.arg2 = in.readByte();
                    break;
                }
                case 58: {
                    action = new ScriptAction(58);
                    break;
                }
                case 60: {
                    action = new ScriptAction(60);
                    // Blink: arg6 entity, arg7 number of toggles, arg2 ticks between toggles.
                    action.arg6 = in.readByte();
                    action.arg7 = in.readByte();
                    action.arg2 = in.readByte();
                    break;
                }
                case 62: {
                    action = new ScriptAction(62);
                    // Picture dialog: caption, resource name and arg0 choosing a plain image (0)
                    // or an animation frame (1).
                    action.text = in.readUTF();
                    action.extraText = in.readUTF();
                    action.arg0 = in.readByte();
                    // Only the animation form carries the animation index and frame number.
                    if (action.arg0 == 1) {
                        action.arg1 = in.readByte();
                        action.arg2 = in.readByte();
                    }
                    break;
                }
                case 63: {
                    action = new ScriptAction(63);
                    action.arg6 = in.readByte();
                    action.arg0 = in.readBoolean() ? 1 : 0;
                    break;
                }
                case 64: {
                    action = new ScriptAction(64);
                    // Walk relative to another entity: mover, anchor, final facing, speed, offset
                    // direction, offset tiles and hide-on-arrival flag, in that order.
                    action.arg6 = in.readByte();
                    action.arg7 = in.readByte();
                    action.arg2 = in.readByte();
                    action.arg4 = in.readByte();
                    action.arg5 = in.readByte();
                    action.arg0 = in.readByte();
                    action.arg3 = in.readByte();
                    break;
                }
                case 65: {
                    action = new ScriptAction(65);
                    // Emote bubble: unsigned owner entity id and the action shown above it.
                    action.arg6 = DrawUtil.toUnsigned(in.readByte());
                    action.arg7 = in.readByte();
                    break;
                }
                case 66: {
                    action = new ScriptAction(66);
                    action.children = readActions(in, action);
                    break;
                }
                case 67: {
                    action = new ScriptAction(67);
                    // Signed change applied to the achievement points.
                    action.arg4 = in.readShort();
                    break;
                }
                case 68: {
                    action = new ScriptAction(68);
                    break;
                }
                case 69: {
                    action = new ScriptAction(69);
                    // Trade: remove arg5 of item arg4, then give arg3 of item arg0.
                    action.arg4 = in.readShort();
                    action.arg5 = in.readShort();
                    action.arg0 = in.readShort();
                    action.arg3 = in.readShort();
                    break;
                }
                case 70: {
                    action = new ScriptAction(70);
                    break;
                }
                case 71: {
                    action = new ScriptAction(71);
                    action.arg6 = in.readByte();
                    break;
                }
                case 72: {
                    action = new ScriptAction(72);
                    // Chance in percent for the random branch.
                    action.arg0 = in.readByte();
                    action.children = readActions(in, action);
                    break;
                }
                case 73: {
                    action = new ScriptAction(73);
                    action.arg0 = in.readShort();
                    action.arg1 = in.readByte();
                    action.arg2 = in.readByte();
                    break;
                }
                case 74: {
                    action = new ScriptAction(74);
                    break;
                }
                case 75: {
                    action = new ScriptAction(75);
                    break;
                }
                case 76: {
                    action = new ScriptAction(76);
                    // Repeating sequence: runs its children, then resets them and starts again.
                    action.children = readActions(in, action);
                    break;
                }
                case 77: {
                    action = new ScriptAction(77);
                    // Pet operation: arg0 picks the operation, arg1 the kind, arg2 a negative
                    // value to ask the player for a pet instead of adding one, arg3 passed to
                    // addBeastByType.
                    action.arg0 = in.readByte();
                    action.arg1 = in.readShort();
                    action.arg2 = in.readShort();
                    action.arg3 = in.readShort();
                    action.children = readActions(in, action);
                    break;
                }
                case 78: {
                    action = new ScriptAction(78);
                    // New quest: star value, main-quest flag, name and description.
                    action.arg0 = in.readByte();
                    action.arg1 = in.readBoolean() ? 1 : 0;
                    action.text = in.readUTF();
                    action.extraText = in.readUTF();
                    break;
                }
                case 79: {
                    action = new ScriptAction(79);
                    // Quest removal by index.
                    action.arg0 = in.readByte();
                    break;
                }
                case 80: {
                    action = new ScriptAction(80);
                    // Special command code dispatched by the large switch in update.
                    action.arg0 = in.readByte();
                    break;
                }
                case 81: {
                    action = new ScriptAction(81);
                    // Party test: arg0 operation, then kind id, mode and level handed to
                    // checkCondition.
                    action.arg0 = in.readByte();
                    action.arg1 = in.readShort();
                    action.arg2 = in.readShort();
                    action.arg3 = in.readShort();
                    action.children = readActions(in, action);
                    break;
                }
                default:
                    // Fields of an unknown type are not skipped, so reading goes on from the byte
                    // that follows the type code.
                    return null;
            }
            // Set after the fields have been read; nested nodes read above already point at this
            // node.
            action.parent = parent;
            return action;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Walks the followers toward the leader; finishes once all of them have arrived.
    private void gatherFollowers() {
        // With no followers there is nothing to gather, so the action finishes on its first tick.
        if (game.followers == null) {
            state = 1;
            return;
        }
        Actor leader = game.player;
        boolean arrived = true;
        // Each follower closes the horizontal gap first and only then the vertical one, moving
        // through DrawUtil.approachBy with a step of 2 per tick.
        for (int i = 0; i < game.followers.length; i++) {
            SpriteAnimation follower = game.followers[i];
            // Direction 0 is used when the follower must move toward larger x and 1 toward smaller
            // x; 2 and 3 play the same roles for y.
            if (follower.posX != leader.posX) {
                arrived = false;
                int direction = follower.posX < leader.posX ? 0 : 1;
                // The facing and running state are only set again when the direction changes, so a
                // follower that keeps going the same way is not reset every tick.
                if (follower.getFacing() != direction) {
                    follower.setFacing(direction);
                    follower.updateState(true);
                }
                follower.posX = DrawUtil.approachBy(follower.posX, leader.posX, 2);
            } else if (follower.posY != leader.posY) {
                arrived = false;
                int direction = follower.posY < leader.posY ? 2 : 3;
                if (follower.getFacing() != direction) {
                    follower.setFacing(direction);
                    follower.updateState(true);
                }
                follower.posY = DrawUtil.approachBy(follower.posY, leader.posY, 2);
            } else {
                follower.updateState(false);
            }
        }
        // The flag stays true only when no follower moved on this tick, so the action ends one
        // tick after the last follower arrives and also turns follow mode off.
        if (arrived) {
            game.followersActive = false;
            state = 1;
        }
    }

    /**
     * Loads the world map table. It returns {names, points}, where each row of points holds the
     * level id, tile x, tile y, screen x and screen y, or null when the resource is missing, empty
     * or unreadable.
     */
    private static Object[] loadMapTable() {
        // A String literal is used just to get a Class for resource lookup; the path is absolute
        // within the application archive.
        InputStream stream = "".getClass().getResourceAsStream("/worldmap.dat");
        if (stream == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(stream);
        try {
            // A count of zero or less, which includes any byte above 127, means no table.
            byte count = in.readByte();
            if (count <= 0) {
                return null;
            }
            short[][] points = new short[count][5];
            String[] names = new String[count];
            for (int i = 0; i < count; i++) {
                // The first three values are later passed to setDestination as level id and tile
                // position, and value 0 is compared with the current level.
                points[i][0] = in.readByte();
                points[i][1] = in.readByte();
                points[i][2] = in.readByte();
                names[i] = in.readUTF();
                // Screen position of the marker relative to the world map image; the caller shifts
                // it to centre the image.
                points[i][3] = in.readShort();
                points[i][4] = in.readShort();
                // Two more shorts in every record are read and discarded to keep the stream
                // aligned.
                in.readShort();
                in.readShort();
            }
            return new Object[]{names, points};
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // Both the raw stream and its wrapper are closed whether reading succeeded or not.
            DrawUtil.close(stream);
            DrawUtil.close(in);
        }
    }

    /**
     * Parents and runners poll this to decide when to move past a node.
     */
    public final boolean isDone() {
        return state == 1;
    }

    private void finish() {
        state = 1;
    }

    /**
     * Makes this node and every non-null descendant runnable again from their first step. Only
     * state, childIndex and step are restored; argument slots, target and any runtime-built
     * children keep what update last put there.
     */
    private void reset() {
        state = 2;
        childIndex = 0;
        step = 0;
        // Null entries, left by failed reads, are skipped.
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null)
                    children[i].reset();
            }
        }
    }

    /**
     * Reads a short count and that many actions, each with the given parent. A count of zero or
     * less gives null, and runChildrenSequence then reports the container finished on its first
     * tick.
     */
    private static ScriptAction[] readActions(DataInputStream in, ScriptAction parent) {
        try {
            short count = in.readShort();
            if (count <= 0) {
                return null;
            }
            ScriptAction[] actions = new ScriptAction[count];
            for (int i = 0; i < count; i++) {
                actions[i] = read(in, parent);
            }
            return actions;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Turns a path of directions into move actions, one per run of equal directions.
    private static ScriptAction[] buildMoves(byte[] path, Actor actor, int speed) {
        // For example the path {0, 0, 2} gives two type 5 moves: direction 0 for 2 tiles, then
        // direction 2 for 1 tile. Each move uses actor.index as its entity id and faces the way it
        // walks.
        if (path != null && path.length != 0 && actor != null) {
            Vector moves = new Vector();
            for (int i = 0; i < path.length; i++) {
                byte direction = path[i];
                short count = 1;
                // The inner loop moves i to the end of the run, so the outer loop's increment
                // lands on the first step of the next run.
                for (; i + 1 < path.length && direction == path[i + 1]; i++) {
                    count++;
                }
                // The generated moves have no parent, so root or findAncestor called from them
                // stops at the move itself.
                ScriptAction move = new ScriptAction(5);
                move.arg4 = actor.index;
                move.arg6 = direction;
                move.arg0 = count;
                move.arg7 = direction;
                move.arg5 = speed;
                moves.addElement(move);
            }
            // Only reachable for paths with no elements, which the check above already turns away.
            if (moves.isEmpty()) {
                return null;
            }
            ScriptAction[] actions = new ScriptAction[moves.size()];
            moves.copyInto(actions);
            return actions;
        }
        return null;
    }

    /**
     * Follows parent links up to the top node; types 9, 24 and 80 mark it finished to end the
     * whole script.
     */
    private ScriptAction root() {
        ScriptAction action;
        for (action = this; action.parent != null; action = action.parent) {
        }
        return action;
    }

    /**
     * Advances this action by one tick. Finished actions ignore the call, containers pass the key
     * down to their current child, and blocking dialogs run their own loops inside this call.
     */
    public final void update(int key) {
        if (isDone()) {
            return;
        }
        switch (type) {
            case 1: {
                // The first tick builds the dialog and places the speaker marker; every later tick
                // only feeds keys to the dialog.
                if (step == 0) {
                    TileMap map = GameWorld.instance.map;
                    Header speaker = map.findEntityById(arg5);
                    // Without an explicit name the speaker entity's name is used, or an empty name
                    // when no speaker was found.
                    if ((arg4 & 1) == 0) {
                        extraText = speaker == null ? "" : speaker.name;
                    }
                    if ((arg4 & 2) == 0) {
                        arg6 = speaker == null ? -1 : speaker.portraitId;
                    }
                    // The portrait file name is built from arg6, so a missing speaker without an
                    // explicit portrait id gives the name with -1.
                    Image portrait = DrawUtil.loadImage("/head" + arg6 + ".png");
                    DialogBox dialogBox = new DialogBox(extraText, text, portrait, arg4 & ~3);
                    dialogBox.show();
                    game.overlays.addElement(dialogBox);
                    target = dialogBox;
                    step++;
                    // The marker is drawn in screen coordinates: the speaker's map position minus
                    // the camera, plus the map offset, moved 8 px right and 24 px up.
                    if (speaker != null) {
                        game.sprites.addElement(GameResources.speakerMarker);
                        GameResources.speakerMarker.setActionFrames(0, -1);
                        GameResources.speakerMarker.posX = speaker.posX - map.cameraX + 8 + map.mapOffsetX;
                        GameResources.speakerMarker.posY = speaker.posY - 24 - map.cameraY + map.mapOffsetY;
                    }
                }
                // The marker is updated every tick even when no speaker was found and it was never
                // added to the sprite list.
                GameResources.speakerMarker.update();
                DialogBox dialogBox = (DialogBox) target;
                // When the dialog reports it is done, the box and the marker are removed from the
                // shared lists so they are no longer drawn.
                if (dialogBox.onKey(key, GameScreen.getHeldKey())) {
                    dialogBox.hide();
                    state = 1;
                    game.overlays.removeElement(target);
                    game.sprites.removeElement(GameResources.speakerMarker);
                }
                return;
            }
            case 2:
                runChoice(key);
                return;
            case 4:
            case 18:
            case 19:
            case 20: {
                // The sequence reports true on the tick its last child finishes, or at once when
                // there are no children.
                if (runChildrenSequence(key)) {
                    state = 1;
                }
                return;
            }
            case 5: {
                // Setup runs once: it looks up the entity, fixes the speed and works out how many
                // ticks the move takes.
                if (step == 0) {
                    Header actor = GameWorld.instance.map.findEntityById(arg4);
                    // A missing entity ends the action; the break leaves the switch, and nothing
                    // follows it in the method.
                    if (actor == null) {
                        state = 1;
                        break;
                    }
                    target = actor;
                    // A speed of 0 becomes 4, which also keeps the division below from failing.
                    if (arg5 == 0) {
                        arg5 = 4;
                    }
                    // Ticks needed = distance in pixels / speed; 3 tiles at speed 4 gives 48 / 4 =
                    // 12 ticks, and 1 tile at speed 3 gives 5 ticks, since integer division
                    // truncates.
                    arg1 = (arg0 << 4) / arg5;
                    actor.setFacing(arg7);
                    if (!actor.locked) {
                        actor.updateState(true);
                    }
                }
                Header actor = (Header) target;
                // The entity moves by the speed in the stored direction every tick, the setup tick
                // included.
                actor.translate(arg6, arg5);
                step++;
                // Locked entities are neither put into nor taken out of their moving state.
                if (step >= arg1) {
                    state = 1;
                    if (!actor.locked) {
                        actor.setFacing(arg7);
                        actor.updateState(false);
                    }
                }
                return;
            }
            case 6: {
                // Finishes on the same tick whether or not the entity exists.
                Header actor = GameWorld.instance.map.findEntityById(arg6);
                if (actor != null) {
                    actor.setFacing(arg7);
                    actor.updateState(false);
                }
                state = 1;
                return;
            }
            case 7: {
                TileMap map = GameWorld.instance.map;
                if (step == 0) {
                    // Entity targets centre the camera on the entity's position; a missing entity
                    // keeps the camera where it is, so the action ends at once.
                    if ((arg6 & 0xf) == 2) {
                        Actor focus = map.findEntityById(arg5);
                        if (focus != null) {
                            arg0 = focus.posX + 8 - GameScreen.halfWidth;
                            arg1 = focus.posY - 8 - GameScreen.halfHeight;
                        } else {
                            arg0 = map.cameraX;
                            arg1 = map.cameraY;
                        }
                    } else {
                        // Tile targets are changed into pixel camera positions that centre the
                        // tile: tile 10 with halfWidth 120 gives 160 + 8 - 120 = 48.
                        arg0 = (arg0 << 4) + 8 - GameScreen.halfWidth;
                        arg1 = (arg1 << 4) + 8 - GameScreen.halfHeight;
                    }
                    // The camera mode stays 2 until a type 8 or the follow option of this type
                    // sets it to 1.
                    GameResources.cameraMode = 2;
                    // The target is clamped so the view stays inside the map: 20 columns make 320
                    // px, so with a 240 px screen arg0 is limited to 0 through 80.
                    if (arg0 < 0) {
                        arg0 = 0;
                    } else if (arg0 + GameScreen.screenWidth > map.columns << 4) {
                        arg0 = (map.columns << 4) - GameScreen.screenWidth;
                    }
                    if (arg1 < 0) {
                        arg1 = 0;
                    } else if (arg1 + GameScreen.screenHeight > map.rows << 4) {
                        arg1 = (map.rows << 4) - GameScreen.screenHeight;
                    }
                    step++;
                }
                // Motion 1 steps through DrawUtil.stepPoint, motion 2 moves each axis by up to
                // arg4 and motion 3 jumps; any other motion never moves the camera.
                switch (arg6 >> 4 & 0xf) {
                    case 1: {
                        int[] next = DrawUtil.stepPoint(map.cameraX, map.cameraY, arg0, arg1);
                        map.cameraX = next[0];
                        map.cameraY = next[1];
                        break;
                    }
                    case 2: {
                        if (arg0 != map.cameraX) {
                            map.cameraX = DrawUtil.approachBy(map.cameraX, arg0, arg4);
                        }
                        if (arg1 != map.cameraY) {
                            map.cameraY = DrawUtil.approachBy(map.cameraY, arg1, arg4);
                        }
                        break;
                    }
                    case 3:
                        map.cameraX = arg0;
                        map.cameraY = arg1;
                        break;
                    default:
                        break;
                }
                // The action ends only once both camera coordinates equal the target, so a motion
                // that never reaches it keeps the action running.
                if (map.cameraY == arg1 && map.cameraX == arg0) {
                    Header follow;
                    // Follow is only switched on for entity targets with arg7 equal to 1 whose
                    // entity still exists.
                    if ((arg6 & 0xf) == 2 && arg7 == 1 && (follow = map.findEntityById(arg5)) != null) {
                        GameResources.cameraMode = 1;
                        GameResources.cameraTarget = follow;
                    }
                    state = 1;
                }
                return;
            }
            case 8: {
                state = 1;
                // A missing entity leaves the camera mode and target as they were.
                Header focus = GameWorld.instance.map.findEntityById(arg6);
                if (focus != null) {
                    GameResources.cameraMode = 1;
                    GameResources.cameraTarget = focus;
                }
                return;
            }
            case 9: {
                // A jump to another level only stores the destination and ends the whole script
                // through root; the level change itself is left to GameWorld.
                if (arg0 != -1 && arg0 != GameWorld.instance.map.levelId) {
                    if (arg1 == 0) {
                        GameWorld.instance.setDestination(arg0, arg2, arg3);
                    } else {
                        GameWorld.instance.setDestinationEntrance(arg0, arg4);
                    }
                    root().state = 1;
                } else if (arg1 == 0) {
                    game.player.posX = arg2 << 4;
                    game.player.posY = arg3 << 4;
                } else {
                    Actor spot = GameWorld.instance.map.findObjectById(arg4);
                    if (spot != null) {
                        game.player.posX = spot.getTileX() << 4;
                        game.player.posY = spot.getTileY() << 4;
                    }
                }
                state = 1;
                return;
            }
            case 10: {
                switch (step) {
                    // Setup needs an entity with a loaded animation set; without one, or when
                    // setActionFrames leaves no current animation, the action ends at once.
                    case 0: {
                        SpriteAnimation actor = GameWorld.instance.map.findEntityById(arg4);
                        if (actor != null && actor.animationSet != null) {
                            target = actor;
                            actor.setActionFrames(arg5, arg6);
                            if (actor.getAnimation() == null) {
                                state = 1;
                                return;
                            }
                            // The mirror flag is applied on every run, so a value other than 1
                            // clears mirroring left over from earlier actions.
                            if (arg0 == 1) {
                                actor.getAnimation().setMirrored(true);
                            } else {
                                actor.getAnimation().setMirrored(false);
                            }
                            step++;
                            // An end value of -1 means there is nothing to wait for, so the action
                            // ends right after starting the animation.
                            if (arg6 == -1) {
                                state = 1;
                                return;
                            }
                            break;
                        }
                        state = 1;
                        return;
                    }
                    case 1:
                        break;
                    default:
                        return;
                }
                // Later ticks wait for the entity to report the animation finished.
                SpriteAnimation actor = (Header) target;
                if (actor.isFinished()) {
                    state = 1;
                    step++;
                    // The fallback action arg3 is applied unless the keep flag is set, or unless
                    // an animation is still present with a loop limit of -1.
                    if (arg1 != 1 && (actor.getAnimation() == null || actor.getLoopLimit() != -1)) {
                        actor.setActionFrames(arg3, -1);
                    }
                }
                return;
            }
            case 12: {
                switch (arg0) {
                    case 1:
                        // Add converts the value through DrawUtil.toByte, while set uses a plain
                        // byte cast; any other operation changes nothing.
                        game.addVariable(arg6, DrawUtil.toByte(arg7));
                        break;
                    case 2:
                        game.setVariable(arg6, (byte) arg7);
                        break;
                    default:
                        break;
                }
                state = 1;
                return;
            }
            case 14: {
                // Finished before the changes are applied, so the action takes exactly one tick
                // even when the object is missing.
                state = 1;
                MapObject npc = GameWorld.instance.map.findObjectById(arg4);
                if (npc != null) {
                    // Bit 0 sets visible, bit 1 passThrough and bit 2 active.
                    npc.visible = (arg6 & 1) != 0;
                    npc.passThrough = (arg6 >> 1 & 1) != 0;
                    npc.active = (arg6 >> 2 & 1) != 0;
                    // A non-empty name that differs from the current resource releases the old
                    // graphics, so loadResource below picks up the new name when the object is
                    // visible.
                    if (text != null && !text.equals("") && npc.resourceName != null && !npc.resourceName.equals(text)) {
                        npc.release();
                        npc.resourceName = text;
                    }
                    // Visible objects without graphics load them and enter a locked action or
                    // their idle state; hidden objects give their graphics up.
                    if (npc.visible) {
                        if (npc.animationSet == null) {
                            npc.loadResource();
                            if (npc.locked) {
                                npc.setAction(0);
                            } else {
                                npc.updateState(false);
                            }
                        }
                    } else if (!npc.visible) {
                        npc.release();
                    }
                    // Positions are given in tiles; the origin is kept as the tile so that, for
                    // example, arg5 = 6 gives posX 96 and originX 6.
                    if (arg5 != -1) {
                        npc.posX = arg5 << 4;
                        npc.originX = npc.posX / 16;
                    }
                    if (arg3 != -1) {
                        npc.posY = arg3 << 4;
                        npc.originY = npc.posY / 16;
                    }
                    // Facing 4 and mode 2 leave the current values; only mode 1 also sets the
                    // movement range.
                    if (arg7 != 4) {
                        npc.facing = arg7;
                    }
                    if (arg2 != 2) {
                        npc.mode = arg2;
                        if (arg2 == 1) {
                            npc.rangeX = (byte) arg0;
                            npc.rangeY = (byte) arg1;
                        }
                    }
                    // Only a style of zero or more is applied; see the packing in read.
                    byte style = (byte) (arg6 >> 8);
                    if (style >= 0) {
                        npc.style = style;
                        npc.applyStyle();
                    }
                }
                return;
            }
            case 15: {
                state = 1;
                return;
            }
            case 16: {
                switch (step) {
                    case 0: {
                        // The test runs once on the first tick; the body starts on the next tick.
                        int value = -1;
                        switch (arg6) {
                            case 0:
                                value = game.getVariable(arg7);
                                break;
                            case 1:
                                state = 1;
                                break;
                            default:
                                break;
                        }
                        boolean passed;
                        // For example with arg2 = 0 and arg0 = 5, a variable value of 7 passes; an
                        // unknown operator never passes.
                        switch (arg2) {
                            case 0:
                                passed = value > arg0;
                                break;
                            case 1:
                                passed = value == arg0;
                                break;
                            case 2:
                                passed = value < arg0;
                                break;
                            default:
                                passed = false;
                                break;
                        }
                        // A failed test finishes the block without running any of its body.
                        if (!passed) {
                            state = 1;
                            return;
                        }
                        step = 1;
                        return;
                    }
                    case 1: {
                        // Once the body is done the block finishes, which lets an enclosing type
                        // 28 target it.
                        if (runChildrenSequence(key)) {
                            state = 1;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 17:
                // All children advance on every tick until each one reports done.
                runParallel(key);
                return;
            case 24: {
                // Marks both the top node and this node finished; actions still waiting in between
                // are no longer reached.
                root().state = 1;
                state = 1;
                return;
            }
            case 26: {
                switch (arg6) {
                    case 0:
                        // Both boxes block inside run, so the action ends after the box closes.
                        new MessageBox(text, -1L).run();
                        break;
                    case 1:
                        new Toast(text).run();
                        break;
                    default:
                        break;
                }
                state = 1;
                return;
            }
            case 27: {
                // Same sequence handling as type 4; it differs only in being a target for type 28.
                if (runChildrenSequence(key)) {
                    state = 1;
                }
                return;
            }
            case 28: {
                // Stops the enclosing condition block, together with its loop if there is one.
                state = 1;
                // Marking an ancestor finished works because each container only checks isDone on
                // its current child: the container above the ancestor moves past it on this tick,
                // and the nodes in between are never updated again.
                ScriptAction condition = findAncestor(16);
                if (condition != null) {
                    condition.state = 1;
                    // The nearest type 27 above this node is ended too when one exists; without a
                    // type 16 above it, the nearest type 76 is stopped instead, so its repeat
                    // ends.
                    ScriptAction loop = findAncestor(27);
                    if (loop != null) {
                        loop.state = 1;
                        return;
                    }
                } else {
                    ScriptAction repeat = findAncestor(76);
                    if (repeat != null) {
                        repeat.state = 1;
                    }
                }
                return;
            }
            case 29: {
                state = 1;
                return;
            }
            case 31: {
                if (step == 0) {
                    // Units are built from the 16-bit ids and the bytes in bits 16 to 23; without
                    // any enemy units the battle is skipped and the action ends.
                    Monster[] enemies = GameResources.buildUnits(
                            new short[]{(short) arg0, (short) arg1, (short) arg2},
                            new byte[]{(byte) (arg0 >> 16), (byte) (arg1 >> 16), (byte) (arg2 >> 16)},
                            new int[]{70, 70, 70});
                    if (enemies == null) {
                        state = 1;
                        return;
                    }
                    Monster[] reinforcements = GameResources.buildUnits(
                            new short[]{(short) arg4, (short) arg5, (short) arg6},
                            new byte[]{(byte) (arg4 >> 16), (byte) (arg5 >> 16), (byte) (arg6 >> 16)},
                            new int[]{70, 70, 70});
                    // Flag bits 16 to 18 of arg3 are, in order, canEscape, allowDefeat and
                    // specialBattle.
                    boolean canEscape = (arg3 >> 16 & 0xff & 1) != 0;
                    boolean allowDefeat = (arg3 >> 16 & 0xff & 2) != 0;
                    boolean specialBattle = (arg3 >> 16 & 0xff & 4) != 0;
                    // The battle runs to its end inside this call; its state is read only
                    // afterwards.
                    BattleScreen battle = new BattleScreen(enemies, text, arg3 >> 8 & 0xff, arg3 >>> 24, canEscape,
                            allowDefeat, reinforcements, extraText, null, specialBattle);
                    battle.run();
                    // A battle state of 2 while defeat is not allowed shows a Toast, requests exit
                    // and skips both branches.
                    if (!allowDefeat && battle.state == 2) {
                        new Toast("\u51fa\u6765\u6df7\uff0c\u8fdf\u65e9\u8981\u8fd8\u7684\u3002\u795e\u4ed9\u4e5f\u6709\u73a9\u5b8c\u7684\u4e00\u5929\uff0c\u91cd\u65b0\u8bfb\u53d6\u8fdb\u5ea6\u5427\u3002")
                                .run();
                        game.exitRequested = true;
                        state = 1;
                        return;
                    }
                    // Battle state 1 picks the type 19 branch on later ticks and any other state
                    // the type 20 branch.
                    arg7 = battle.state == 1 ? 1 : 0;
                    step++;
                    return;
                }
                // The branch runs on the ticks after the battle, and the action ends when the
                // chosen branch does.
                if (runBranch(arg7 == 1, key)) {
                    state = 1;
                }
                return;
            }
            case 32: {
                switch (step) {
                    case 0: {
                        TileMap map = GameWorld.instance.map;
                        Header actor = map.findEntityById(arg4);
                        if (actor == null) {
                            state = 1;
                        } else {
                            byte[] path;
                            // Pass-through entities take the direct direction list, while others
                            // ask the map for a path around obstacles.
                            if (actor.passThrough) {
                                path = TileMap.directionsBetween(actor.getTileX(), actor.getTileY(), arg5, arg0);
                            } else {
                                path = map.findPath(actor.getTileX(), actor.getTileY(), arg5, arg0);
                            }
                            // Without a path the entity is placed on the target tile at once,
                            // turned to the final facing and the action ends.
                            if (path == null) {
                                actor.posX = arg5 << 4;
                                actor.posY = arg0 << 4;
                                actor.setFacing(arg6);
                                actor.updateState(false);
                                state = 1;
                            } else {
                                target = actor;
                                // The moves replace any earlier children and run one per tick from
                                // the next tick on; an empty path gives null children, so the next
                                // tick ends the walk straight away.
                                children = buildMoves(path, actor, arg7);
                            }
                        }
                        // The step only advances while the walk is still running, so a finished
                        // setup tick does not move into the run phase.
                        if (!isDone()) {
                            step++;
                            break;
                        }
                        return;
                    }
                    case 1:
                        break;
                    default:
                        return;
                }
                // When the last move ends, the entity is turned to the final facing and set idle
                // before finishing.
                if (runChildrenSequence(key)) {
                    ((SpriteAnimation) target).setFacing(arg6);
                    ((SpriteAnimation) target).updateState(false);
                    state = 1;
                }
                return;
            }
            case 34: {
                // Both stored bytes and the current volume index are passed on; the action ends on
                // the same tick.
                GameResources.playMusic(arg6, arg7, GameResources.volumeIndex);
                state = 1;
                return;
            }
            case 35:
                updateFollowers();
                return;
            case 36: {
                // Item id, kind and amount are passed unchanged; any result is ignored.
                game.applyItemChange(arg4, arg6, arg5);
                state = 1;
                return;
            }
            case 37: {
                if (step == 0) {
                    step++;
                    // The scene script is loaded once, on the first tick; a failed load ends the
                    // action without running anything.
                    ScriptAction script = GameWorld.instance.map.loadSceneData(arg6, game);
                    if (script == null) {
                        state = 1;
                        return;
                    }
                    // The loaded script's parent stays whatever loadSceneData gave it, so root
                    // called from inside it may not reach this tree.
                    children = new ScriptAction[]{script};
                }
                if (runChildrenSequence(key)) {
                    state = 1;
                }
                return;
            }
            case 38: {
                // A chest with arg6 of 1 opens only when unlock 4 is already set or the unlock
                // attempt succeeds; otherwise a notice is shown and no reward is given.
                if (!UnlockScreen.unlock4 && arg6 == 1 && !UnlockScreen.tryUnlock(4)) {
                    new MessageBox("\u5b9d\u7bb1\u91cc\u7684\u7269\u54c1\uff0c\u90fd\u662f\u975e\u5e38\u5b9d\u8d35\u7684\uff0c\u5927\u90e8\u5206\u662f\u5546\u5e97\u4e2d\u4e70\u4e0d\u5230\u7684\uff01")
                            .run();
                    finish();
                    return;
                }
                StringBuffer message = new StringBuffer();
                // An item id of -1 grants arg5 money through addPoints; otherwise the item record
                // is looked up and the stack added, or an empty-chest message is shown when no
                // record exists.
                if (arg4 == -1) {
                    game.addPoints(arg5);
                    message.append("获得金钱" + arg5);
                } else {
                    StatusEffect item = GameResources.findRecord(arg4);
                    if (item == null) {
                        message.append("宝箱是空的");
                    } else {
                        game.addItemStack(item, arg5);
                        message.append("获得");
                        message.append(item.name);
                        message.append(arg5);
                        message.append("个");
                    }
                }
                // The result message closes after 3000 ms and blocks until then, so the action
                // ends after it closes.
                new MessageBox(message.toString(), 3000L).run();
                finish();
                return;
            }
            case 39: {
                if (step == 0) {
                    // The resource named by text is loaded for a one-shot animation; when no
                    // current animation results, the action ends at once.
                    SpriteAnimation animation = new SpriteAnimation(text);
                    animation.loadResource();
                    animation.loadResource();
                    animation.setActionFrames(arg6, arg7);
                    if (animation.getAnimation() == null) {
                        finish();
                        return;
                    }
                    target = animation;
                    game.sprites.addElement(animation);
                    animation.visible = true;
                    // Mode 0 turns map coordinates into screen coordinates by subtracting the
                    // camera, and a missing map ends the action; mode 1 uses the values as screen
                    // coordinates; other modes keep the default position.
                    if (arg2 == 0) {
                        TileMap map = GameWorld.instance.map;
                        if (map == null) {
                            finish();
                            return;
                        }
                        animation.posX = arg5 - map.cameraX;
                        animation.posY = arg0 - map.cameraY;
                    } else if (arg2 == 1) {
                        animation.posX = arg5;
                        animation.posY = arg0;
                    }
                    step++;
                    return;
                }
                SpriteAnimation animation = (SpriteAnimation) target;
                // The animation is advanced here every tick and removed from the sprite list on
                // the tick it finishes.
                animation.update();
                if (animation.isFinished()) {
                    finish();
                    game.sprites.removeElement(animation);
                    target = null;
                }
                return;
            }
            case 40: {
                finish();
                // Marked finished before the menu because the menu and shop screens block inside
                // this call.
                MessageDialog menu = new MessageDialog(shopOptions, 4, 1, true);
                menu.run();
                // The choice is only acted on when getDepth returns 0 after the menu closes.
                if (menu.getDepth() == 0) {
                    String choice = menu.getSelectedText();
                    // Buying needs the id list from read; selling opens the sell screen with no
                    // list.
                    if (choice.equals("购买")) {
                        if (target != null) {
                            ShopMenu shopMenu = new ShopMenu((int[]) target);
                            shopMenu.fromTown = false;
                            new DialogPanel(shopMenu, GameScreen.originX, GameScreen.originY, GameScreen.areaWidth,
                                    GameScreen.areaHeight).run();
                            return;
                        }
                    } else if (choice.equals("卖出")) {
                        SellScreen sellScreen = new SellScreen();
                        new DialogPanel(sellScreen, GameScreen.originX, GameScreen.originY, GameScreen.areaWidth,
                                GameScreen.areaHeight).run();
                    }
                }
                return;
            }
            case 41: {
                finish();
                return;
            }
            case 42:
                setFollowMode();
                return;
            case 43: {
                if (step == 0) {
                    // The item check runs once, and its result picks the type 19 branch when it is
                    // 0 and the type 20 branch otherwise.
                    arg0 = game.checkItemChange(arg4, arg5);
                    step++;
                }
                if (runBranch(arg0 == 0, key)) {
                    finish();
                }
                return;
            }
            case 46: {
                game.exitRequested = true;
                finish();
                return;
            }
            case 48: {
                finish();
                // Marked finished first because the confirm dialog and the upload block inside
                // this call.
                if (MessageDialog.confirm(text + "\uff0c \u4f60\u7684\u6210\u5c31\u503c\u8fbe\u5230\u4e86:" + game.achievementPoints
                        + "\uff0c\u662f\u5426\u4e0a\u4f20\u6210\u5c31?", false)) {
                    ScoreUploader.upload(GameMIDlet.midlet, GameScreen.instance, extraText, "",
                            String.valueOf(game.achievementPoints), text);
                }
                return;
            }
            case 49: {
                if (step == 0) {
                    // An unlock already granted, or a code accepted for arg6, selects the type 19
                    // branch; anything else selects type 20.
                    if (UnlockScreen.isUnlocked(arg6) || UnlockScreen.redeemCode(text, arg6)) {
                        arg1 = 1;
                    }
                    step = 1;
                }
                if (runBranch(arg1 == 1, key)) {
                    finish();
                }
                return;
            }
            case 50: {
                finish();
                return;
            }
            case 51: {
                finish();
                // Only the shared pause flag changes; type 52 clears it again.
                GameResources.paused = true;
                return;
            }
            case 52: {
                finish();
                GameResources.paused = false;
                return;
            }
            case 53: {
                // The counter rises by one each tick and the action ends on the tick it reaches
                // arg4, so arg4 = 3 takes four updates and any arg4 of zero or less ends on the
                // first.
                if (step >= arg4) {
                    finish();
                    return;
                }
                step++;
                return;
            }
            case 54: {
                // The entity is looked up again on every tick; the step 0 checks only run on the
                // first one.
                Header actor = GameWorld.instance.map.findEntityById(arg6);
                if (step == 0) {
                    if (arg2 <= 0) {
                        finish();
                        return;
                    }
                    if (actor == null) {
                        finish();
                        return;
                    }
                    // The total number of turns is four per round, and arg5 starts at 0 so the
                    // first turn happens on the first tick.
                    arg0 = arg2 << 2;
                    arg5 = 0;
                }
                // After each turn arg5 is reloaded with the delay and counted down, so arg4 = 2
                // leaves two idle ticks between turns.
                if (arg5 <= 0) {
                    actor.setFacing(Actor.turn(actor.getFacing(), arg7));
                    actor.updateState(false);
                    arg5 = arg4;
                    step++;
                } else {
                    arg5--;
                }
                // With arg2 = 1 the action ends on the tick of the fourth turn.
                if (step >= arg0) {
                    finish();
                }
                return;
            }
            case 55: {
                finish();
                if (game.map != null) {
                    // Mode 2 and its parameters are written straight into the map, which applies
                    // them; with no map the action just ends.
                    game.map.effectMode = 2;
                    game.map.pauseFrames = arg6;
                    game.map.effectFrames = arg7;
                    game.map.effectArg = arg0;
                }
                return;
            }
            case 56: {
                finish();
                if (game.map != null) {
                    // Mode 0 switches the map effect off; type 56 ends mode 2 and type 58 mode 1.
                    game.map.effectMode = 0;
                }
                return;
            }
            case 57: {
                finish();
                if (game.map != null) {
                    // Mode 1 uses the third byte as its parameter instead of a full int.
                    game.map.effectMode = 1;
                    game.map.pauseFrames = arg6;
                    game.map.effectFrames = arg7;
                    game.map.effectArg = arg2;
                }
                return;
            }
            case 58: {
                finish();
                if (game.map != null) {
                    game.map.effectMode = 0;
                    // Besides switching the effect off, any translation left on the shared
                    // Graphics is undone, putting its origin back at the top-left corner.
                    GameScreen.gfx.translate(-GameScreen.gfx.getTranslateX(), -GameScreen.gfx.getTranslateY());
                }
                return;
            }
            case 60: {
                SpriteAnimation actor = GameWorld.instance.map.findEntityById(arg6);
                // Setup keeps the entity's current action in arg0 so it can be restored, and
                // clears the tick counter arg4 and the toggle counter arg5.
                if (step == 0) {
                    if ((actor = GameWorld.instance.map.findEntityById(arg6)) == null) {
                        finish();
                        return;
                    }
                    arg0 = actor.currentAction;
                    step++;
                    arg4 = 0;
                    arg5 = 0;
                }
                // Every arg2 ticks the entity switches between no action (-1) and its saved
                // action; with arg2 = 3 and arg7 = 4 the toggles happen on ticks 3, 6, 9 and 12,
                // and tick 13 restores the action and finishes.
                if (arg5 < arg7) {
                    arg4++;
                    if (arg4 >= arg2) {
                        arg4 = 0;
                        // A missing current animation means the entity is in its hidden phase, so
                        // the saved action is put back; otherwise it is hidden with action -1.
                        if (actor.getAnimation() == null) {
                            actor.setAction(arg0);
                        } else {
                            actor.setAction(-1);
                        }
                        arg5++;
                        return;
                    }
                } else {
                    actor.setAction(arg0);
                    finish();
                }
                return;
            }
            case 61: {
                finish();
                return;
            }
            case 62: {
                switch (arg0) {
                    case 0: {
                        // The image file is named by extraText with a .png suffix and shown with
                        // text as caption.
                        Image image = DrawUtil.loadImage("/" + extraText + ".png");
                        new PictureDialog(text, image).run();
                        break;
                    }
                    case 1: {
                        // The frame is taken from the animation library named by extraText; when
                        // the library or animation is missing, the dialog gets a null animation.
                        SpriteLibrary animationSet = SpriteLibrary.open(extraText);
                        Animation animation = null;
                        if (animationSet != null && (animation = animationSet.getAnimation(arg1, false)) != null) {
                            animation.setFrame(arg2);
                        }
                        new PictureDialog(text, animation).run();
                        break;
                    }
                    default:
                        break;
                }
                finish();
                return;
            }
            case 63: {
                finish();
                return;
            }
            case 64: {
                if (step == 0) {
                    TileMap map = GameWorld.instance.map;
                    Header actor = map.findEntityById(arg6);
                    Actor anchor = map.findEntityById(arg7);
                    // Mover and anchor must both exist; otherwise the action ends without moving
                    // anything.
                    if (actor != null && anchor != null) {
                        target = actor;
                        int tileX = anchor.getTileX();
                        int tileY = anchor.getTileY();
                        // The target tile is the anchor's tile moved arg0 tiles: 0 adds to x, 1
                        // subtracts from x, 2 adds to y, 3 subtracts from y. Anchor (5, 7) with
                        // arg5 = 3 and arg0 = 2 gives (5, 5).
                        switch (arg5) {
                            case 0:
                                tileX += arg0;
                                break;
                            case 1:
                                tileX -= arg0;
                                break;
                            case 2:
                                tileY += arg0;
                                break;
                            case 3:
                                tileY -= arg0;
                                break;
                            default:
                                break;
                        }
                        byte[] path;
                        // Path choice and the snap-to-target fallback follow the same rules as
                        // type 32.
                        if (actor.passThrough) {
                            path = TileMap.directionsBetween(actor.getTileX(), actor.getTileY(), tileX, tileY);
                        } else {
                            path = map.findPath(actor.getTileX(), actor.getTileY(), tileX, tileY);
                        }
                        if (path == null) {
                            actor.posX = tileX << 4;
                            actor.posY = tileY << 4;
                            actor.setFacing(arg2);
                            actor.updateState(false);
                            // With the hide flag the mover disappears on arrival, and entities of
                            // kind 1 are cast to MapObject and also made passable and inactive.
                            if (arg3 == 1) {
                                actor.visible = false;
                                if (actor.kind == 1) {
                                    ((MapObject) actor).passThrough = true;
                                    ((MapObject) actor).active = false;
                                }
                            }
                            finish();
                            return;
                        }
                        // The moves run from the next tick on; the same final facing and hiding
                        // are applied when the last move ends.
                        children = buildMoves(path, actor, arg4);
                        step++;
                        return;
                    }
                    finish();
                    return;
                }
                if (runChildrenSequence(key)) {
                    SpriteAnimation actor = (SpriteAnimation) target;
                    actor.setFacing(arg2);
                    actor.updateState(false);
                    if (arg3 == 1) {
                        actor.visible = false;
                        if (actor.kind == 1) {
                            ((MapObject) actor).passThrough = true;
                            ((MapObject) actor).active = false;
                        }
                    }
                    finish();
                }
                return;
            }
            case 65: {
                if (step == 0) {
                    // The bubble is placed in screen coordinates 8 px right of and 32 px above the
                    // owner, then advanced every tick and removed when it finishes.
                    Actor owner = GameWorld.instance.map.findEntityById(arg6);
                    if (owner == null) {
                        finish();
                        return;
                    }
                    SpriteAnimation animation = new SpriteAnimation("");
                    animation.loadResource();
                    if (animation.animationSet == null) {
                        finish();
                        return;
                    }
                    game.sprites.addElement(animation);
                    target = animation;
                    animation.setActionFrames(arg7, 0);
                    animation.posX = owner.posX - GameWorld.instance.map.cameraX + 8 + GameWorld.instance.map.mapOffsetX;
                    animation.posY = owner.posY - 32 - GameWorld.instance.map.cameraY + GameWorld.instance.map.mapOffsetY;
                    step++;
                }
                SpriteAnimation animation = (SpriteAnimation) target;
                animation.update();
                if (animation.isFinished()) {
                    finish();
                    game.sprites.removeElement(target);
                    target = null;
                }
                return;
            }
            case 66: {
                finish();
                return;
            }
            case 67: {
                // Adds arg4 through DrawUtil.addClamped with the bounds 1000 and 0 and stores the
                // result as a short.
                game.achievementPoints = (short) DrawUtil.addClamped(game.achievementPoints, arg4, 1000, 0);
                finish();
                return;
            }
            case 68: {
                finish();
                // Shows the current achievement points for 3000 ms; finish is called first so the
                // action ends even though the box blocks.
                new MessageBox("\u4f60\u7684\u6210\u5c31\u503c\u8fbe\u5230\u4e86:" + game.achievementPoints, 3000L).run();
                return;
            }
            case 69: {
                finish();
                // Both the removal (as a negative amount) and the addition are checked before
                // anything changes, so a failed check shows its error and leaves the inventory
                // untouched.
                int removeResult = game.checkItemChange(arg4, -arg5);
                if (removeResult < 0) {
                    new MessageBox(GameWorld.getErrorMessage(removeResult), 2000L).run();
                    return;
                }
                int addResult = game.checkItemChange(arg0, arg3);
                if (addResult < 0) {
                    new MessageBox(GameWorld.getErrorMessage(addResult), 2000L).run();
                    return;
                }
                // Only reached when both checks returned zero or more.
                game.removeItem(arg4, arg5);
                game.addItem(arg0, arg3);
                return;
            }
            case 70: {
                finish();
                MessageDialog menu = new MessageDialog(saveOptions, 4, 1, true);
                menu.run();
                // Saving happens only when getDepth returns 0 and the first save option was
                // picked; the result shows for 2000 ms.
                if (menu.getDepth() == 0 && menu.getSelectedText().equals("存档")) {
                    new MessageBox(GameResources.saveGame(game) ? "存档成功！" : "存档失败！", 2000L).run();
                }
                return;
            }
            case 71: {
                finish();
                return;
            }
            case 72: {
                if (step == 0) {
                    // The roll is made once and cached in arg1; type 19 runs when
                    // DrawUtil.random(100) is at most arg0, type 20 otherwise.
                    arg1 = DrawUtil.random(100) <= arg0 ? 1 : 0;
                    step = 1;
                }
                if (runBranch(arg1 == 1, key)) {
                    finish();
                }
                return;
            }
            case 73: {
                finish();
                return;
            }
            case 74: {
                game.openRanch();
                finish();
                return;
            }
            case 75: {
                GameWorld.instance.questState++;
                finish();
                return;
            }
            case 76: {
                // When the last child ends, and no other action has marked this node finished,
                // every child is reset so the run starts again on the next tick. This action ends
                // only when some other action sets its state, as type 28 does when there is no
                // type 16 above it.
                if (runChildrenSequence(key) && !isDone()) {
                    reset();
                }
                return;
            }
            case 77: {
                if (step == 0) {
                    // Operation 1 either lets the player hand over a pet or adds one of kind arg1;
                    // any other operation leaves arg4 at its read value of -1.
                    switch (arg0) {
                        case 1:
                            // A negative arg2 opens the pet picker, which returns 0 only when a
                            // pet of kind arg1 was handed over.
                            if (arg2 < 0) {
                                arg4 = handOverPet();
                                break;
                            }
                            // The result of addBeastByType is compared with 0 to pick the branch.
                            arg4 = GameWorld.instance.addBeastByType(arg1, arg3);
                            break;
                        default:
                            break;
                    }
                    step++;
                }
                // A result of 0 runs the type 19 branch and any other value the type 20 branch.
                if (runBranch(arg4 == 0, key)) {
                    finish();
                }
                return;
            }
            case 78: {
                finish();
                // A SkillEntry is filled in as the quest record: star, name, description and main
                // flag.
                SkillEntry questItem = new SkillEntry();
                questItem.star = arg0;
                questItem.name = text;
                questItem.description = extraText;
                questItem.mainSkill = arg1 == 1;
                game.addQuest(questItem);
                new MessageBox("接到新任务：#FF0000" + questItem.name + "#").run();
                return;
            }
            case 79: {
                finish();
                // The completion message only appears when a quest was removed at that index.
                SkillEntry questItem = game.removeQuest(arg0);
                if (questItem != null) {
                    new MessageBox("任务#FF0000" + questItem.name + "#完成！").run();
                }
                return;
            }
            case 80: {
                // One command per tick; every code except 18 ends the action on the tick it runs.
                switch (arg0) {
                    case 1:
                        game.healAll();
                        break;
                    case 2: {
                        // World-map travel: the whole selection screen runs inside this call and
                        // ends the whole script when it closes.
                        Object[] table = loadMapTable();
                        String[] names = (String[]) table[0];
                        short[][] points = (short[][]) table[1];
                        // The starting choice is the last table entry whose level id equals the
                        // current level, or entry 0 when none does.
                        int current = 0;
                        if (game.map != null) {
                            for (int i = 0; i < points.length; i++) {
                                if (points[i][0] == game.map.levelId) {
                                    current = i;
                                }
                            }
                        }
                        int selected = current;
                        // The map's images are released and memory collected before the four
                        // world-map images load, and the map is reloaded on either way out.
                        game.map.clearImages();
                        game.map.releaseAll();
                        System.gc();
                        DrawUtil.sleep(100L);
                        Image worldMap = DrawUtil.loadImage("/worldmap.png");
                        Image redBall = DrawUtil.loadImage("/redball.png");
                        Image greenBall = DrawUtil.loadImage("/greenball.png");
                        Image mapHead = DrawUtil.loadImage("/maphead.png");
                        // Marker positions are shifted by half the difference between screen and
                        // image size so they line up with the centred image; the table is loaded
                        // fresh on each use, so the shift is not applied twice.
                        for (int i = 0; i < points.length; i++) {
                            points[i][3] += (GameScreen.screenWidth - worldMap.getWidth()) / 2;
                            points[i][4] += (GameScreen.screenHeight - worldMap.getHeight()) / 2;
                        }
                        // The title bar is two font lines high; the place name is centred
                        // vertically in it.
                        int barHeight = DrawUtil.fontHeight << 1;
                        Graphics graphics = GameScreen.gfx;
                        mapLoop:
                        while (true) {
                            // consumeKey is polled once per frame and the screen redrawn about
                            // every 30 ms; key code -7 leaves without travelling.
                            switch (GameScreen.consumeKey()) {
                                case -7:
                                    System.gc();
                                    DrawUtil.sleep(100L);
                                    game.map.reset();
                                    game.map.loadImages();
                                    break mapLoop;
                                case Canvas.KEY_NUM2:
                                case Canvas.KEY_NUM4:
                                    // Adding the length before the modulo keeps the index from
                                    // going negative: from 0 with 5 entries it wraps to 4.
                                    selected = (selected - 1 + points.length) % points.length;
                                    break;
                                case Canvas.KEY_NUM5:
                                    // A place that is not open shows its name with a notice panel
                                    // for 1 s and stays on the map; an open one reloads the map
                                    // and travels unless it is the current place.
                                    if (!game.isDestinationOpen(selected)) {
                                        String message = names[selected] + "尚未开放";
                                        int top = barHeight + 5;
                                        if (message != null) {
                                            int textWidth = DrawUtil.stringWidth(message);
                                            MessageBox.drawPanel(graphics,
                                                    GameScreen.halfWidth - textWidth / 2 - GameResources.alertTopLeftImage.getWidth() - 4, top,
                                                    textWidth + GameResources.alertTopLeftImage.getWidth() + GameResources.alertTopRightImage.getWidth() + 8,
                                                    DrawUtil.fontHeight + (GameResources.alertTopLeftImage.getHeight() << 1), 15916477);
                                            DrawUtil.drawText(graphics, 0, 16776960, message, GameScreen.halfWidth,
                                                    top + GameResources.alertTopLeftImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
                                        }
                                        GameScreen.instance.flushGraphics();
                                        DrawUtil.sleep(1000L);
                                        break;
                                    }
                                    System.gc();
                                    DrawUtil.sleep(100L);
                                    game.map.reset();
                                    game.map.loadImages();
                                    if (selected != current) {
                                        GameWorld.instance.setDestination(points[selected][0], points[selected][1], points[selected][2]);
                                    }
                                    break mapLoop;
                                case Canvas.KEY_NUM6:
                                case Canvas.KEY_NUM8:
                                    // From 4 with 5 entries it gives (4 + 1 + 5) % 5 = 0.
                                    selected = (selected + 1 + points.length) % points.length;
                                    break;
                                default:
                                    break;
                            }
                            GameScreen.fillScreen(graphics, 0);
                            graphics.drawImage(worldMap, GameScreen.halfWidth, GameScreen.halfHeight, Graphics.VCENTER | Graphics.HCENTER);
                            for (int i = 0; i < points.length; i++) {
                                // The current place is drawn with the green marker and the rest
                                // with the red one; the selection cursor is drawn on top.
                                if (i == current) {
                                    graphics.drawImage(greenBall, points[i][3], points[i][4], Graphics.VCENTER | Graphics.HCENTER);
                                } else {
                                    graphics.drawImage(redBall, points[i][3], points[i][4], Graphics.VCENTER | Graphics.HCENTER);
                                }
                            }
                            graphics.drawImage(mapHead, points[selected][3], points[selected][4], Graphics.VCENTER | Graphics.HCENTER);
                            graphics.setColor(2954256);
                            graphics.fillRect(0, 0, GameScreen.screenWidth, barHeight);
                            graphics.setColor(11505241);
                            graphics.drawString(names[selected], GameScreen.halfWidth, (barHeight - DrawUtil.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                            BasePanel.drawFrame(graphics, BasePanel.borderColors, 0, 0, GameScreen.screenWidth, barHeight);
                            BasePanel.drawFrame(graphics, BasePanel.borderColors, 0, barHeight, GameScreen.screenWidth, GameScreen.screenHeight - barHeight);
                            graphics.drawImage(GameResources.iconImage, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                            GameScreen.instance.flushGraphics();
                            DrawUtil.sleep(30L);
                        }
                        // Ends the whole script, not just this node, once the map screen closes.
                        root().finish();
                        break;
                    }
                    case 3:
                        // Codes 3 to 5 open recipe tiers 1 to 3 and confirm it with a blocking
                        // message.
                        game.setRecipeTierOpen(1, true);
                        new MessageBox("\u4e00\u661f\u5408\u6210\u914d\u65b9\u5f00\u542f\uff01").run();
                        break;
                    case 4:
                        game.setRecipeTierOpen(2, true);
                        new MessageBox("\u4e8c\u661f\u5408\u6210\u914d\u65b9\u5f00\u542f\uff01").run();
                        break;
                    case 5:
                        game.setRecipeTierOpen(3, true);
                        new MessageBox("\u4e09\u661f\u5408\u6210\u914d\u65b9\u5f00\u542f\uff01").run();
                        break;
                    case 6: {
                        RecipeScreen recipeBook = new RecipeScreen();
                        new DialogPanel(recipeBook).run();
                        break;
                    }
                    case 7:
                        // Codes 7 to 11 open destinations 0 to 4, and codes 12 to 16 close them
                        // again.
                        game.setDestinationOpen(0, true);
                        break;
                    case 8:
                        game.setDestinationOpen(1, true);
                        break;
                    case 9:
                        game.setDestinationOpen(2, true);
                        break;
                    case 10:
                        game.setDestinationOpen(3, true);
                        break;
                    case 11:
                        game.setDestinationOpen(4, true);
                        break;
                    case 12:
                        game.setDestinationOpen(0, false);
                        break;
                    case 13:
                        game.setDestinationOpen(1, false);
                        break;
                    case 14:
                        game.setDestinationOpen(2, false);
                        break;
                    case 15:
                        game.setDestinationOpen(3, false);
                        break;
                    case 16:
                        game.setDestinationOpen(4, false);
                        break;
                    case 17:
                        // Stores the current level and the player's tile as the save point.
                        game.setSavePoint(game.map.levelId, game.player.getTileX(), game.player.getTileY());
                        break;
                    case 18:
                        // gatherFollowers sets this node's state itself when everyone has arrived,
                        // so this code keeps running for several ticks.
                        gatherFollowers();
                        break;
                    case 19:
                        // Saves at once without a menu and reports the result for 2000 ms.
                        new MessageBox(GameResources.saveGame(game) ? "自动存档成功！" : "自动存档失败！", 2000L).run();
                        break;
                    case 20:
                        new DialogPanel(new SynthesisScreen()).run();
                        break;
                    default:
                        break;
                }
                // Gathering followers finishes by itself once everyone has arrived.
                if (arg0 != 18) {
                    finish();
                }
                return;
            }
            case 81: {
                if (step == 0) {
                    switch (arg0) {
                        case 1:
                            // The result is stored inverted, so 0 means the condition holds and
                            // selects the type 19 branch; other operations leave arg4 at its read
                            // value.
                            arg4 = checkCondition(arg1, arg3, arg2) ? 0 : 1;
                            break;
                        default:
                            break;
                    }
                    step++;
                }
                if (runBranch(arg4 == 0, key)) {
                    finish();
                }
                return;
            }
            default:
                // Types with no behaviour here end on their first tick so their parent moves on.
                finish();
                break;
        }
    }

    // A positive mode asks for a free party slot, a negative one for a pet of the kind at the given level.
    private static boolean checkCondition(int kindId, int level, int mode) {
        // A free slot means no party yet or fewer than six members.
        if (mode > 0) {
            if (game.party == null || game.party.length < 6) {
                return true;
            }
            return false;
        }
        if (mode < 0) {
            // Without a party no pet can match; otherwise any pet of the kind at or above the
            // level is enough.
            if (game.party == null) {
                return false;
            }
            for (int i = 0; i < game.party.length; i++) {
                Monster pet = game.party[i];
                if (pet.index == kindId && pet.getLevel() >= level) {
                    return true;
                }
            }
            return false;
        }
        // A mode of 0 always passes.
        return true;
    }

    /**
     * Runs a blocking pet picker and returns 0 when a pet of kind arg1 was handed over and removed
     * from the party, or -1 when the player cancels or picks another kind.
     */
    private int handOverPet() {
        PetMenu petMenu = new PetMenu(game.party);
        DialogPanel screen = new DialogPanel(petMenu);
        screen.icon = DrawUtil.loadImage("/bg_menu.png");
        screen.show();
        // The loop only ends through key code -7 or through a confirmed selection; every other key
        // goes to the panel.
        while (true) {
            int key = GameScreen.consumeKey();
            switch (key) {
                case -7:
                    screen.hide();
                    return -1;
                case Canvas.KEY_NUM5: {
                    Monster selected = petMenu.getSelected();
                    if (selected != null) {
                        // Choosing a pet of another kind closes the picker without taking it.
                        if (selected.index == arg1) {
                            game.removeFromParty(selected);
                            screen.hide();
                            return 0;
                        }
                        screen.hide();
                        return -1;
                    }
                    break;
                }
                default:
                    // The same key is passed as both arguments of onKey.
                    screen.onKey(key, key);
                    break;
            }
            // The panel is repainted and flushed every pass, then the loop sleeps 30 ms.
            screen.paint(GameScreen.gfx);
            GameScreen.instance.flushGraphics();
            DrawUtil.sleep(30L);
        }
    }

    /**
     * Updates every child on each tick, finished ones included since they return at once, and ends
     * on the tick all children are done. Null or empty children end it on the first tick.
     */
    private void runParallel(int key) {
        switch (step) {
            case 0: {
                if (children != null && children.length != 0) {
                    for (int i = 0; i < children.length; i++) {
                        children[i].update(key);
                    }
                    // The done check runs after all updates, so children that finish on the same
                    // tick are counted together.
                    for (int i = 0; i < children.length; i++) {
                        if (!children[i].isDone()) {
                            return;
                        }
                    }
                    state = 1;
                    step++;
                    break;
                }
                state = 1;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Runs the first type 19 child when the condition is true or the first type 20 child when it
     * is false, and returns whether that child is done. Children of other types are skipped; with
     * no children or no matching child it returns true, so the owner ends.
     */
    private boolean runBranch(boolean condition, int key) {
        if (children == null) {
            return true;
        }
        // For example with children {20, 19} and a true condition, index 0 is passed over and
        // index 1 runs.
        for (int i = 0; i < children.length; i++) {
            if (children[i].type == 19 && condition) {
                children[i].update(key);
                return children[i].isDone();
            }
            if (children[i].type == 20 && !condition) {
                children[i].update(key);
                return children[i].isDone();
            }
        }
        return true;
    }

    /**
     * Switches follow mode; turning it on also stacks every follower on the player's position and
     * facing, so they start out from the player.
     */
    private void setFollowMode() {
        state = 1;
        game.followersActive = arg6 == 1;
        if (game.followersActive && game.followers != null) {
            for (int i = game.followers.length - 1; i >= 0; i--) {
                SpriteAnimation follower = game.followers[i];
                follower.posX = game.player.posX;
                follower.posY = game.player.posY;
                follower.setFacing(game.player.getFacing());
                follower.updateState(false);
            }
        }
    }

    /**
     * Finishes on the same tick. Adding takes the first loaded header whose index equals arg6, and
     * does nothing when none matches; removing passes arg6 to removeFollower.
     */
    private void updateFollowers() {
        state = 1;
        switch (arg7) {
            case 0: {
                Header[] companions = GameResources.loadHeaders();
                for (int i = 0; i < companions.length; i++) {
                    if (companions[i].index == arg6) {
                        game.addFollower(companions[i]);
                        return;
                    }
                }
                break;
            }
            case 1:
                game.removeFollower(arg6);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the nearest ancestor of the given type, starting from the parent so a node never
     * finds itself, or null when none exists.
     */
    private ScriptAction findAncestor(int actionType) {
        for (ScriptAction ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
            if (ancestor.type == actionType) {
                return ancestor;
            }
        }
        return null;
    }

    // Shows a choice menu of the children's texts, then runs the chosen child's actions in order.
    private void runChoice(int key) {
        switch (step) {
            case 0: {
                if (children != null && children.length > 0) {
                    String[] labels = new String[children.length];
                    for (int i = 0; i < children.length; i++) {
                        labels[i] = children[i].text;
                    }
                    // The prompt is text and the labels are the options' own texts; the chosen
                    // option's action array is kept in target.
                    MessageDialog menu = new MessageDialog(text, labels, 4, 0, false);
                    menu.run();
                    int choice = menu.getSelectedIndex();
                    // An index outside the options leaves target unset, and with no array to run
                    // the action ends on this tick.
                    if (children != null && children.length > 0 && (choice >= 0 && choice < children.length)) {
                        target = children[choice].children;
                    }
                    step++;
                    if (target == null) {
                        state = 1;
                        return;
                    }
                    break;
                }
                state = 1;
                return;
            }
            case 1: {
                ScriptAction[] branch = (ScriptAction[]) target;
                // From the next tick on, the chosen actions run one after another; a null entry is
                // skipped, which takes a tick of its own.
                if (childIndex >= 0 && childIndex < branch.length) {
                    ScriptAction current = branch[childIndex];
                    if (current == null) {
                        childIndex++;
                        return;
                    }
                    current.update(key);
                    if (current.isDone()) {
                        childIndex++;
                        if (childIndex >= branch.length) {
                            state = 1;
                        }
                    }
                    break;
                }
                state = 1;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Runs the current child for one tick and moves to the next once it reports done, so the
     * following child starts on the next tick. It returns true on the tick the last child
     * finishes, or at once when there are no children or all have run.
     */
    private boolean runChildrenSequence(int key) {
        if (children != null && children.length != 0 && childIndex < children.length) {
            ScriptAction current = children[childIndex];
            // A null child, left by a failed read, is skipped, and the skip takes a tick.
            if (current == null) {
                childIndex++;
                return false;
            }
            current.update(key);
            if (current.isDone()) {
                childIndex++;
                if (childIndex >= children.length) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
