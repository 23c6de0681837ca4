/*
 * Base record for the game's effects, skills and items as read from a data stream: readFrom picks
 * a subclass from a leading type byte, fills the shared fields, then lets the subclass read its
 * own body. Static helpers turn element and status codes into display names and colours, and
 * decide element advantage and disadvantage between two element codes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class StatusEffect {
  public short code;
  public String name;
  protected String description;
  public int power;
  public byte type;

  public abstract int calcDamage(Monster src, Monster dest);

  protected abstract void readBody(DataInputStream buffer)
      throws IOException;

  /**
   * Starts every field at an empty or -1 value, so getDescription never returns null on a freshly
   * built object, before type is set from the argument.
   */
  public StatusEffect(byte type) {
    this.code = -1;
    this.name = "";
    this.description = "";
    this.power = 0;
    this.type = -1;

    this.type = type;
  }

  public String getDescription() {
    return this.description;
  }

  /**
   * Element codes are single bits 1, 2, 4, 8, 16 and 32; 0, combinations and any other value give
   * "无".
   */
  public static final String typeName(byte type) {
    switch (type) {
    case 1:
      return "金";
    case 2:
      return "木";
    case 4:
      return "水";
    case 8:
      return "火";
    case 16:
      return "土";
    case 32:
      return "神";
    default:
      return "无";
    }
  }

  /**
   * Status codes are bit flags; 127 is the sum 1+2+4+8+16+32+64 of the first seven flags. Unlisted
   * values, such as the combination 3, are returned as decimal text.
   */
  public static final String statusName(int type) {
    switch (type) {
    case 0:
      return "无";
    case 1:
      return "虚弱";
    case 2:
      return "中毒";
    case 4:
      return "破防";
    case 8:
      return "昏睡";
    case 16:
      return "封印";
    case 32:
      return "混乱";
    case 64:
      return "复活";
    case 127:
      return "解除所有异常状态";
    case 128:
      return "狂暴";
    case 256:
      return "坚守";
    case 512:
      return "迅捷";
    default:
      return type + "";
    }
  }

  /** 读取类型字节后创建对应子类，再读取公共字段和子类数据；类型未知时返回 null */
  public static StatusEffect readFrom(DataInputStream buffer)
      throws IOException {
    StatusEffect effect;

    // Stream layout: type byte, code as short, name and description as UTF strings, power as
    // short, then the subclass body. An unknown type returns null after only this byte has been
    // read, leaving the stream in the middle of the record.
    byte type = buffer.readByte();
    switch (type) {
    case 1:
      effect = new EquipBonus();
      break;

    case 2:
      effect = new Skill();
      break;

    case 3:
      effect = new ChanceEffect();
      break;
    case 6:
      effect = new ItemEffect();
      break;
    case 4:
    case 5:
      // Types 4 and 5 share one subclass, which receives the type byte to tell them apart.
      effect = new SortedItemType(type);
      break;
    default:
      effect = null;
    }
    if (effect == null) {
      return null;
    }

    effect.code = buffer.readShort();
    effect.name = buffer.readUTF();
    effect.description = buffer.readUTF();
    effect.power = buffer.readShort();

    effect.readBody(buffer);
    return effect;
  }

  /**
   * Only the three listed negative codes have text; every other value gives null.
   */
  public static final String captureResultText(int type) {
    switch (type) {
    case -16:
      return "捕捉失败";
    case -14:
      return "捕捉成功";
    case -12:
      return "解除";
    default:
      return null;
    }
  }

  public boolean canTargetDead() {
    return false;
  }

  public static int colorOf(int type) {
    switch (type) {
    case 2:
      return 45108;
    case 1:
      return 16315392;
    case 16:
      return 12160328;
    case 4:
      return 4177135;
    case 8:
      return 14614564;
    default:
      return 16777215;
    }
  }

  /**
   * True for exactly five pairs: 4 over 8, 8 over 1, 1 over 2, 2 over 16 and 16 over 4. Code 32
   * and unknown codes are never strong against anything.
   */
  public static boolean isStrongAgainst(byte type, byte defenseType) {
    if (type == 4
        && defenseType == 8) {
      return true;
    }
    if (type == 8
        && defenseType == 1) {
      return true;
    }
    if (type == 1
        && defenseType == 2) {
      return true;
    }
    if (type == 2
        && defenseType == 16) {
      return true;
    }
    if (type == 16
        && defenseType == 4) {
      return true;
    }
    return false;
  }

  /**
   * True for exactly five pairs: 4 against 2, 8 against 16, 1 against 4, 2 against 8 and 16
   * against 1. None of these pairs is also in isStrongAgainst, so the two checks never both hold.
   */
  public static boolean isWeakAgainst(byte type, byte defenseType) {
    if (type == 4
        && defenseType == 2) {
      return true;
    }
    if (type == 8
        && defenseType == 16) {
      return true;
    }
    if (type == 1
        && defenseType == 4) {
      return true;
    }
    if (type == 2
        && defenseType == 8) {
      return true;
    }
    if (type == 16
        && defenseType == 1) {
      return true;
    }
    return false;
  }

}
