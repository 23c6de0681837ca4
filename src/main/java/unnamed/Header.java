/*
 * A character record holding up to three equipment slots, level and experience, plus summed
 * percentage bonuses. readHeader reads a compact form with one equipped item. serialize and
 * readFull form a round trip whose field order must match exactly. equip and unequip move items
 * between the slots and the GameWorld inventory, and each calls recalcStats so the bonus totals
 * and hasSetBonus follow the current slots.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Header extends SpriteAnimation {
  public boolean hasSetBonus = false;
  public int portraitId = -1;
  public Header() {
    super((byte)2);
  }
  public void readHeader(DataInputStream in) throws IOException {
    // A single signed byte sets both index and portraitId. Only slot 0 is filled here; the other
    // two stay null.
    this.index = (short)(portraitId = in.readByte());
    name = (in.readUTF());
    resourceName = in.readUTF();
    {
      this.slots = new EquipBonus[3];
      this.slots[0] = GameResources.findEquipment(in.readShort());
    }
    setFacing(2);
  }
  public EquipBonus[] slots = new EquipBonus[3];
  public boolean passThrough = false;
  public int level = 5;
  public int expNeeded = 50;
  public int totalExp = 0;
  public void draw(Graphics g, int x, int y) {
    if(animation != null) animation.draw(g, x, y);
  }
  public final byte[] serialize() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    final DataOutputStream dos = new DataOutputStream(out);
    try {
      dos.writeShort(this.index);
      dos.writeUTF(this.name);
      dos.writeUTF(this.resourceName);
      {
        // The slot count is written as one byte and each empty slot as code -1. readFull reads
        // these back in this same order.
        dos.writeByte(this.slots.length);
        for(int i = 0; i < this.slots.length; ++i) {
          dos.writeShort(this.slots[i] == null ? -1 : this.slots[i].code);
        }
      }
      dos.writeByte(this.facing);
      // level is stored as a byte, so a value above 127 comes back negative through readByte.
      dos.writeByte(this.level);
      dos.writeInt(this.totalExp);
      dos.writeInt(this.expNeeded);
      return out.toByteArray();
    }
    catch(Exception e) {
      e.printStackTrace();
      return null;
    }
    finally {
      // Both streams are closed whether the write succeeded or failed.
      DrawUtil.close(out);
      DrawUtil.close(dos);
    }
  }
  public final void readFull(DataInputStream in) {
    try {
      this.portraitId = this.index = in.readShort();
      name = in.readUTF();
      resourceName = in.readUTF();
      {
        this.slots = new EquipBonus[in.readByte()];
        for(int i = 0; i < slots.length; ++i) {
          this.slots[i] = GameResources.findEquipment(in.readShort());
        }
      }
      // Bonuses are rebuilt from the restored slots. If a later read throws, the exception is
      // swallowed and the fields read so far keep their new values.
      this.recalcStats();
      this.facing = in.readByte();
      this.level = in.readByte();
      this.totalExp = in.readInt();
      this.expNeeded = in.readInt();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  public final int equip(final EquipBonus equipment, int slot) {
    // An out-of-range slot, or an item that is null or not of type 6, returns -1 and leaves
    // inventory and slots unchanged.
    if(slot < 0 || slot >= slots.length) return -1;
    if(equipment == null || equipment.type != 6)
      return -1;
    // One unit of the new item leaves the inventory, and any item already in the slot goes back to
    // the inventory, so a swap keeps the item count balanced.
    GameWorld.instance.removeItemStack(equipment, 1);
    if(slots[slot] != null)
      GameWorld.instance.addItemStack(slots[slot], 1);
    slots[slot] = equipment;
    this.recalcStats();
    return 0;
  }
  private void recalcStats() {
    catchPercent = 0;
    attackPercent = 0;
    defensePercent = 0;
    speedPercent = 0;
    // Totals restart from zero on every call, so repeated calls do not pile up. Null slots are
    // skipped. Two items with attackBonus 5 and 3 give attackPercent 8.
    for(int i = 0; i < slots.length; ++i)
      if(slots[i] != null) {
        catchPercent += slots[i].catchBonus;
        attackPercent += slots[i].attackBonus;
        defensePercent += slots[i].defenseBonus;
        speedPercent += slots[i].speedBonus;
      }
    // hasSetBonus is true only while some slot holds the item with code 501.
    if(hasItemWithId(501)) hasSetBonus = true;
    else hasSetBonus = false;
  }
  public int catchPercent = 0;
  public int attackPercent = 0;
  public int defensePercent = 0;
  public int speedPercent = 0;
  public final int unequip(int slot) {
    if(slot < 0 || slot >= slots.length) return -1;
    // Unequipping an empty slot still returns 0 and still recalculates.
    if(slots[slot] != null)
     GameWorld.instance.addItemStack(slots[slot], 1);
    slots[slot] = null;
    this.recalcStats();
    return 0;
  }
  public final boolean hasItemWithId(int id) {
    for(int i = 0; i < this.slots.length; ++i)
      if(this.slots[i] != null && this.slots[i].code == id) return true;
    return false;
  }
}
