/*
 * Holds one monster species' static record, which read fills field by field from a binary stream,
 * and spawns Monster instances from it. read must consume fields in exactly the stream's order:
 * id, name, kind, animation name, size, description, attribute, evolution data, level, reward
 * scale, base hp and mp, experience values, ultimate id, six growth values and seven skill ids.
 * spawn copies identity and base hp/mp into a new Monster, then sets growth and gives it the first
 * skill. It then levels the monster up the requested number of times.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// 一头怪物的属性信息
public final class MonsterData {
    public short id = 0; // 序号
    public String name = ""; // 名称
    public SortedItemType kind = null; // 所属种类
    /**
     * Raw kind id from the stream, kept alongside the kind object resolved from it.
     */
    private short kindId = -1;
    public String animName = null; // 动画名称
    public short width = 0; // 图像宽度
    public short height = 0;
    public String description = null;
    public byte attribute = 0;
    public byte evolveLevel = -1; // 进化等级
    public short evolveId = -1; //进化后的神兽ID
    /**
     * Base stats default to 1. read sets only hp and mp; atk, def, spd and intel keep their
     * defaults.
     */
    private short hp = 1; // 生命
    private short mp = 1;
    private short atk = 1;
    private short def = 1;
    private short spd = 1;
    private short intel = 1;
    private short expNeeded = 0;
    public short growthHp = 0;
    public short growthMp = 0;
    public short growthAtk = 0;
    public short growthDef = 0;
    public short growthSpd = 0;
    public short growthInt = 0;
    public int exp = 0; // 转化经验
    public int level = 1;
    public int rewardScale = 0;
    public short ultimateId = -1;
    /**
     * Seven skill slots, filled in order by read. spawn gives the new Monster only slot 0.
     */
    public short[] skills = new short[7];
    // 这些怪物ID的 rewardScale 固定为 1000
    private static int[] specialIds = new int[] { 5, 11, 6, 4, 36, 7 };

    // 从数据流读取一头怪物
    public static MonsterData read(DataInputStream dis) throws IOException {
        MonsterData info = new MonsterData();
        info.id = dis.readShort();
        info.name = dis.readUTF();
        info.kindId = dis.readShort();
        info.kind = GameResources.findKind(info.kindId);
        // Stored animation names get an "a_" prefix here, so animName already carries it.
        info.animName = "a_" + dis.readUTF();
        info.width = dis.readShort();
        info.height = dis.readShort();
        info.description = dis.readUTF();
        info.attribute = dis.readByte();
        info.evolveLevel = dis.readByte();
        info.evolveId = dis.readShort();
        // level and rewardScale are read as signed bytes, so each ranges from -128 to 127.
        info.level = dis.readByte();
        info.rewardScale = dis.readByte();
        // The override to 1000 replaces the value after it is read, so the byte is still consumed
        // and the stream stays aligned.
        for (int i = 0; i < MonsterData.specialIds.length; ++i) {
            if (MonsterData.specialIds[i] == info.id) {
                info.rewardScale = 1000;
            }
        }
        info.hp = dis.readShort();
        info.mp = dis.readShort();
        info.expNeeded = dis.readShort();
        // exp is read as a signed short into an int, so a stored value above 32767 comes out
        // negative.
        info.exp = dis.readShort();
        info.ultimateId = dis.readShort();
        info.growthHp = dis.readShort();
        info.growthMp = dis.readShort();
        info.growthAtk = dis.readShort();
        info.growthDef = dis.readShort();
        info.growthSpd = dis.readShort();
        info.growthInt = dis.readShort();
        for (int i = 0; i < info.skills.length; i++) {
            info.skills[i] = dis.readShort();
        }
        return info;
    }

    public final String toString() {
        String s = "怪物: id=" + this.id + ", 名称=" + this.name + ", 动画名=" + this.animName + ", hp=" + this.hp + ", mp="
                + this.mp + ", atk=" + this.atk + ", def=" + this.def + ", spd=" + this.spd + ", int="
                + this.intel + ", 属性=" + this.attribute;
        s = (((((s + ", 成长率[" + this.growthHp) + ", " + this.growthMp) + ", " + this.growthAtk) + ", "
                + this.growthDef) + ", " + this.growthSpd) + ", " + this.growthInt + "]";
        s = s + ", 技能(";
        for (int i = 0; i < this.skills.length; i++) {
            s = s + this.skills[i];
            s = s + (i == this.skills.length - 1 ? ")" : ", ");
        }
        return s;
    }

    // 根据本怪物数据产生一个新怪物数据
    public final Monster spawn(int level) {
        // A growth rate of -1 means a random one is chosen in the two-argument spawn.
        return spawn(level, -1);
    }

    // 根据本怪物数据产生一个新怪物数据
    public final Monster spawn(int level, int growthRate) {
        Monster monster = new Monster(this);
        monster.index = id;
        monster.name = name;
        monster.resourceName = animName;
        monster.width = width;
        monster.height = height;

        monster.maxHp = this.hp;
        monster.hp = monster.maxHp;
        monster.maxMp = this.mp;
        monster.mp = monster.maxMp;
        // Attack, defense, agility and wisdom all start at 10 whatever the species record holds;
        // only hp and mp come from it.
        monster.attack = 10;
        monster.defense = 10;
        monster.agility = 10;
        monster.wisdom = 10;
        if (growthRate == -1) {
            monster.setGrowthRate(DrawUtil.random(70));
        } else {
            monster.setGrowthRate(growthRate);
        }
        monster.exp = 0;
        monster.expNeeded = this.expNeeded;
        // 加入第一个技能
        monster.addSkill(GameResources.findSkill(this.skills[0]));
        // Ids 1 to 3 replace any given or random growth rate with 70 and set affinity to 8000.
        // This happens before leveling.
        if (monster.index >= 1 && monster.index <= 3) {
            monster.setGrowthRate(70);
            monster.setAffinity(8000);
        }
        // levelUp runs once per requested level: spawn(5) calls it five times and spawn(0) not at
        // all. rollTalents runs last, after leveling.
        for (int i = 0; i < level; i++) {
            monster.levelUp();
        }
        monster.rollTalents();
        return monster;
    }
}
