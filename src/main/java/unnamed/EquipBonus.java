/*
 * Reads four signed byte stat modifiers from a stream and turns the non-zero ones into a
 * newline-separated description; it contributes no damage of its own.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Equipment bonus with stat modifiers
 */
public final class EquipBonus extends StatusEffect {
    public byte catchBonus = 0;  // 捕捉加成
    public byte attackBonus = 0; // 攻击加成
    public byte defenseBonus = 0; // 防御加成
    public byte speedBonus = 0;  // 速度加成

    public EquipBonus() {
        super((byte) 6);
    }

    /**
     * Consumes exactly four bytes in the order catch, attack, defense, speed, so the stream layout
     * must follow this order. Each value is signed, so a raw byte 0xFF reads as -1.
     */
    protected final void readBody(final DataInputStream stream) throws IOException {
        this.catchBonus = stream.readByte();
        this.attackBonus = stream.readByte();
        this.defenseBonus = stream.readByte();
        this.speedBonus = stream.readByte();
    }
    
    /**
     * Always returns 0, whichever monsters are passed.
     */
    public final int calcDamage(final Monster attacker, final Monster defender) {
        return 0;
    }
    
    public final String getDescription() {
        StringBuffer desc = new StringBuffer();
        
        if (attackBonus != 0) {
            desc.append("攻击加成:" + attackBonus);
        }
        if (defenseBonus != 0) {
            // A newline goes in front only when something was already appended, so there is never
            // a leading or trailing newline. For example, attack 3 and speed -1 give two lines,
            // and all-zero bonuses give an empty string.
            desc.append((desc.length() == 0 ? "" : "\n")).append("防御加成:" + defenseBonus);
        }
        if (catchBonus != 0) {
            desc.append((desc.length() == 0 ? "" : "\n")).append("捕捉加成:" + catchBonus);
        }
        if (speedBonus != 0) {
            desc.append((desc.length() == 0 ? "" : "\n")).append("速度加成:" + speedBonus);
        }
        
        // Append additional description if available
        if (this.description != null && this.description.trim().length() > 0) {
            // A null or whitespace-only description is skipped, so it never adds an empty line.
            desc.append((desc.length() == 0 ? "" : "\n")).append(this.description);
        }
        
        return desc.toString();
    }
}
