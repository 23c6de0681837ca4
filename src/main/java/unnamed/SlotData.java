/*
 * Holds a plain mutable record with no behavior: a species reference and its id, a two-entry level
 * range, and two byte fields.
 */
package unnamed;

public final class SlotData {
   public MonsterData species = null;
   public short monsterId = 0;
   public short[] levelRange = new short[2];
   public byte kind = 0;
   public byte dropChance = 0;
}
