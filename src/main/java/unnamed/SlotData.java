package unnamed;

public final class SlotData {
   public MonsterData ref = null;
   public short count = 0;
   public short[] values = new short[2];
   public byte kind = 0;
   public byte level = 0;
}
