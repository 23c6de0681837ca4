package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Monster extends SpriteAnimation implements Drawable {
	public int hp = 0;
	public int mp = 0;
	public int maxHp = 0;
	public int maxMp = 0;
	public int attack = 0;
	public int defense = 0;
	public int agility = 0;
	public int wisdom = 0;
	private int quality = 0;
	private int affinity = 7000;
	private int growthRate = 0;
	public int cooldown = 0;
	private int hpTalent = 0;
	private int mpTalent = 0;
	private int attackTalent = 0;
	private int defenseTalent = 0;
	private int agilityTalent = 0;
	private int wisdomTalent = 0;
	private int level = 0;
	public int exp = 0;
	public int expNeeded = 1;
	private Vector skills = new Vector();
	public boolean active = true;
	public MonsterData species = null;
	public int status = 0;
	public int statusTurns = 0;
	private static int[] hpColors = new int[] { 16691890, 16661051, 11012104, 11012104, 16661305, 11012104 };
	private static int[] mpColors = new int[] { 10807801, 4313599, 350623, 350623, 4248063, 416159 };
	public static final int[] expColors = new int[] { 16512676, 16773700, 9018372, 9018372, 16642626, 8953609 };
	private static int rowHeight;
	private static int panelHeight;
	private int animFrame;

	static {
		rowHeight = expColors.length + 1;
		panelHeight = 2 + (rowHeight + 9) * 3 + 2;
	}

	public Monster(final MonsterData monsterData) {
		super((byte) 3);
		this.animFrame = 0;
		this.species = monsterData;
	}

	public final String getLabel() {
		return new StringBuffer().append(this.name).append("(").append(this.level).append("级)").toString();
	}

	public final Skill chooseSkill() {
		if (this.skills != null && this.skills.size() > 0) {
			if (this.status == 16) {
				return GameResources.findSkill(2001);
			}
			final int n = DrawUtil.random(this.skills.size());
			return (Skill) this.skills.elementAt(n);
		}
		return null;
	}

	public final void changeHp(final int n) {
		this.hp = DrawUtil.clamp(this.hp + n, this.maxHp, 0);
		if (this.hp <= 0) {
			this.addAffinity(-500);
		} else if (n < 0) {
			this.addAffinity(-(-n * 100 / this.maxHp / 2));
		}
	}

	public final void addAffinity(final int n) {
		this.affinity = DrawUtil.addClamped(this.affinity, n, 10000, 0);
	}

	public final void setAffinity(final int n) {
		this.affinity = DrawUtil.clamp(n, 10000, 0);
	}

	public final int getAffinity() {
		return this.affinity;
	}

	public final void addMp(final int n) {
		this.mp = DrawUtil.clamp(this.mp + n, this.maxMp, 0);
	}

	public final int healHpPercent(final int n) {
		final int n2 = this.maxHp * n / 100;
		this.hp = DrawUtil.clamp(this.hp + n2, this.maxHp, 0);
		return n2;
	}

	public final int healMpPercent(final int n) {
		final int n2 = this.maxMp * n / 100;
		this.mp = DrawUtil.clamp(this.mp + n2, this.maxMp, 0);
		return n2;
	}

	public final int getHpPercent() {
		return this.hp * 100 / this.maxHp;
	}

	public final int getMpPercent() {
		return this.mp * 100 / this.maxMp;
	}

	public final boolean isDead() {
		if (this.hp <= 0) {
			return true;
		}
		return false;
	}

	public final int getLevel() {
		return this.level;
	}

	public final int getMp() {
		return this.mp;
	}

	public static int averageLevel(final Monster[] array) {
		if (array == null) {
			return 1;
		}
		int n = 0;
		int n2 = 0;
		for (int i = array.length - 1; i >= 0; --i) {
			if (array[i] != null) {
				n += array[i].level;
				++n2;
			}
		}
		if (n2 == 0 || n <= 0) {
			return 1;
		}
		return n / n2;
	}

	public final int[] levelUp() {
		if (this.level >= 30) {
			return null;
		}
		final int[] array = new int[10];
		this.exp = DrawUtil.addClamped(this.exp, -this.expNeeded, this.exp, 0);
		++this.level;
		array[0] = this.species.growthHp * 100 / 30 * (this.hpTalent + this.growthRate) / 10000;
		array[1] = this.species.growthMp * 100 / 30 * (this.mpTalent + this.growthRate) / 10000;
		array[2] = this.species.growthAtk * 100 / 30 * (this.attackTalent + this.growthRate) / 10000;
		array[3] = this.species.growthDef * 100 / 30 * (this.defenseTalent + this.growthRate) / 10000;
		array[4] = this.species.growthSpd * 100 / 30 * (this.agilityTalent + this.growthRate) / 10000;
		array[5] = this.species.growthInt * 100 / 30 * (this.wisdomTalent + this.growthRate) / 10000;
		array[6] = ((this.level % 3 == 0) ? 1 : 0);
		array[7] = 1;
		this.maxHp += array[0];
		this.maxMp += array[1];
		this.attack += array[2];
		this.defense += array[3];
		this.agility += array[4];
		this.wisdom += array[5];
		this.growthRate += array[6];
		this.addAffinity(array[7]);
		this.rollTalents();
		this.addAffinity(200);
		this.expNeeded = this.expNeeded * 11 / 10;
		this.restoreToFull();
		// every fifth level may teach a new skill
		if (this.level % 5 == 0) {
			final StatusEffect item = GameResources.findSkill(this.species.skills[this.level / 5]);
			if (item != null) {
				this.addSkill(item);
				array[8] = item.code;
			}
		}
		array[9] = -1;
		// turn into another species once the configured level is reached
		if (this.species.attributeIndex > 0 && this.species.attributeIndex == this.level) {
			final MonsterData monster = GameResources.findMonster(this.species.skillId);
			if (monster != null) {
				final MonsterData species = monster;
				final Monster monster2 = this;
				if (species != null) {
					monster2.species = species;
					monster2.imageId = species.group;
					monster2.imageIndex = species.subGroup;
					monster2.name = species.name;
					monster2.index = species.id;
					monster2.resourceName = species.animName;
					monster2.level = 1;
					monster2.attack /= 2;
					monster2.defense /= 2;
					monster2.agility /= 2;
					monster2.wisdom /= 2;
				}
				array[9] = monster.id;
			}
		}
		return array;
	}

	public final void rollTalents() {
		this.hpTalent = DrawUtil.random(100);
		this.mpTalent = DrawUtil.random(100);
		this.attackTalent = DrawUtil.random(100);
		this.defenseTalent = DrawUtil.random(100);
		this.agilityTalent = DrawUtil.random(100);
		this.wisdomTalent = DrawUtil.random(100);
	}

	public final void restoreToFull() {
		this.statusTurns = 0;
		this.status = 0;
		this.hp = this.maxHp;
		this.mp = this.maxMp;
	}

	public final boolean rollCritical() {
		if (DrawUtil.random(100) < (this.affinity / 100 - 80) / 2) {
			return true;
		}
		return false;
	}

	public final int getHp() {
		return this.hp;
	}

	public final int measure() {
		return Monster.panelHeight;
	}

	@Override
	public final void paint(final Graphics graphics, final int n, final int n2, final int n3, final boolean b) {
		final Monster monster = this;
		final int panelHeight = Monster.panelHeight;
		final int n4 = n + n3 / 4;
		final int n5 = n2 + (panelHeight - 2 - GameResources.gemImage.getHeight()) / 2;
		final int stringWidth = DrawUtil.font.stringWidth(monster.name);
		if (b) {
			monster.animFrame = (monster.animFrame + 1) % 30;
			GameResources.drawBackgroundPart(graphics, monster.animFrame, n4 - stringWidth / 2 - 2, n5, 10);
			GameResources.drawBackgroundPart(graphics, monster.animFrame, n4 + stringWidth / 2 + 2, n5, 6);
		}
		final int n6 = n5 - DrawUtil.fontHeight / 2;
		graphics.setColor(16375665);
		graphics.drawString(monster.name, n4 - stringWidth / 2, n6, 20);
		if (monster.active) {
			graphics.drawImage(GameResources.logoImage, n4 - GameResources.gemImage.getWidth() - 2, n2 + panelHeight - 2, 40);
		}
		graphics.drawImage(GameResources.gemImage, n4, n2 + panelHeight - 2, 40);
		DrawUtil.drawNumber(graphics, GameResources.fontImage, monster.level, n4, n2 + panelHeight - 2, 36);
		final int n7 = n2 + 1;
		final int n8 = n + n3 / 2;
		final int n9 = n3 / 2;
		int n10;
		int n11;
		if (GameResources.portraitImage != null) {
			n10 = n8 + (GameResources.portraitImage.getWidth() + 2);
			n11 = n9 - (GameResources.portraitImage.getWidth() + 2 << 1);
		} else {
			n10 = n8 + n3 / 10;
			n11 = n9 - n3 / 5;
		}
		if (GameResources.portraitImage != null) {
			graphics.drawImage(GameResources.portraitImage, n10 - 2, n7 + Monster.rowHeight / 2, 10);
		}
		DrawUtil.drawBar(graphics, n10, n7, n11, 0, Monster.hpColors, monster.getHpPercent());
		final int n12 = n7 + Monster.rowHeight;
		DrawUtil.drawNumber(graphics, GameResources.fontImage, monster.hp, n + n3 * 3 / 4 - GameResources.tick / 2, n12, 24);
		DrawUtil.drawSlash(graphics, GameResources.fontImage, n + n3 * 3 / 4, n12, 17);
		DrawUtil.drawNumber(graphics, GameResources.fontImage, monster.maxHp, n + n3 * 3 / 4 + GameResources.tick / 2, n12, 20);
		final int n13 = n12 + (GameResources.fontImage.getHeight() + 1);
		if (GameResources.shadowImage != null) {
			graphics.drawImage(GameResources.shadowImage, n10 - 2, n13 + Monster.rowHeight / 2, 10);
		}
		DrawUtil.drawBar(graphics, n10, n13, n11, 0, Monster.mpColors, monster.getMpPercent());
		final int n14 = n13 + Monster.rowHeight;
		DrawUtil.drawNumber(graphics, GameResources.fontImage, monster.mp, n + n3 * 3 / 4 - GameResources.tick / 2, n14, 24);
		DrawUtil.drawSlash(graphics, GameResources.fontImage, n + n3 * 3 / 4, n14, 17);
		DrawUtil.drawNumber(graphics, GameResources.fontImage, monster.maxMp, n + n3 * 3 / 4 + GameResources.tick / 2, n14, 20);
		final int n15 = n14 + (GameResources.fontImage.getHeight() + 1);
		if (GameResources.arrowImage != null) {
			graphics.drawImage(GameResources.arrowImage, n10 - 2, n15 + Monster.rowHeight / 2, 10);
		}
		DrawUtil.drawBar(graphics, n10, n15, n11, 0, Monster.expColors, monster.exp * 100 / monster.expNeeded);
		final int n16 = n15 + Monster.rowHeight;
		DrawUtil.drawNumber(graphics, GameResources.fontImage, monster.exp, n + n3 * 3 / 4 - GameResources.tick / 2, n16, 24);
		DrawUtil.drawSlash(graphics, GameResources.fontImage, n + n3 * 3 / 4, n16, 17);
		DrawUtil.drawNumber(graphics, GameResources.fontImage, monster.expNeeded, n + n3 * 3 / 4 + GameResources.tick / 2, n16, 20);
	}

	public final void save(final DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeShort(this.index);
		dataOutputStream.writeShort((int) this.species.id);
		dataOutputStream.writeUTF(this.name);
		dataOutputStream.writeShort(this.level);
		dataOutputStream.writeBoolean(this.active);
		dataOutputStream.writeShort(this.hp);
		dataOutputStream.writeShort(this.mp);
		dataOutputStream.writeShort(this.maxHp);
		dataOutputStream.writeShort(this.maxMp);
		dataOutputStream.writeUTF(this.resourceName);
		dataOutputStream.writeInt(this.exp);
		dataOutputStream.writeInt(this.expNeeded);
		dataOutputStream.writeShort(this.affinity);
		dataOutputStream.writeByte(this.quality);
		dataOutputStream.writeShort(this.attack);
		dataOutputStream.writeShort(this.defense);
		dataOutputStream.writeShort(this.agility);
		dataOutputStream.writeShort(this.wisdom);
		dataOutputStream.writeByte(this.growthRate);
		dataOutputStream.writeByte(this.hpTalent);
		dataOutputStream.writeByte(this.mpTalent);
		dataOutputStream.writeByte(this.attackTalent);
		dataOutputStream.writeByte(this.defenseTalent);
		dataOutputStream.writeByte(this.agilityTalent);
		dataOutputStream.writeByte(this.wisdomTalent);
		dataOutputStream.writeByte(this.skills.size());
		for (int i = 0; i < this.skills.size(); ++i) {
			dataOutputStream.writeShort(((StatusEffect) this.skills.elementAt(i)).code);
		}
	}

	public final void load(final DataInputStream dataInputStream) throws IOException {
		this.index = dataInputStream.readShort();
		this.species = GameResources.findMonster(dataInputStream.readShort());
		this.imageId = this.species.group;
		this.imageIndex = this.species.subGroup;
		this.name = dataInputStream.readUTF();
		this.level = dataInputStream.readShort();
		this.active = dataInputStream.readBoolean();
		this.hp = dataInputStream.readShort();
		this.mp = dataInputStream.readShort();
		this.maxHp = dataInputStream.readShort();
		this.maxMp = dataInputStream.readShort();
		this.resourceName = dataInputStream.readUTF();
		this.exp = dataInputStream.readInt();
		this.expNeeded = dataInputStream.readInt();
		this.affinity = dataInputStream.readShort();
		this.quality = dataInputStream.readByte();
		this.attack = dataInputStream.readShort();
		this.defense = dataInputStream.readShort();
		this.agility = dataInputStream.readShort();
		this.wisdom = dataInputStream.readShort();
		this.growthRate = dataInputStream.readByte();
		this.hpTalent = dataInputStream.readByte();
		this.mpTalent = dataInputStream.readByte();
		this.attackTalent = dataInputStream.readByte();
		this.defenseTalent = dataInputStream.readByte();
		this.agilityTalent = dataInputStream.readByte();
		this.wisdomTalent = dataInputStream.readByte();
		final byte byte1 = dataInputStream.readByte();
		for (int i = 0; i < byte1; ++i) {
			this.addSkill(GameResources.findSkill(dataInputStream.readShort()));
		}
	}

	public final void addSkill(final StatusEffect statusEffect) {
		if (statusEffect == null) {
			return;
		}
		for (int i = 0; i < this.skills.size(); ++i) {
			if (((StatusEffect) this.skills.elementAt(i)).code == statusEffect.code) {
				return;
			}
		}
		this.skills.addElement(statusEffect);
	}

	public final Vector getSkills() {
		return this.skills;
	}

	public final int tryCapture(final ChanceEffect chanceEffect) {
		if (chanceEffect == null) {
			return -16;
		}
		return chanceEffect.calcDamage(null, this);
	}

	public final String compareWith(final Monster monster) {
		if (monster == null) {
			return "monster is null";
		}
		final StringBuffer sb = new StringBuffer();
		sb.append(this.name);
		sb.append(" -> ");
		sb.append(monster.name);
		sb.append("\n");
		sb.append("等级:");
		sb.append(this.level);
		sb.append(" -> ");
		sb.append(compareColor(this.level, monster.level));
		sb.append(monster.level);
		sb.append("#");
		sb.append("\n");
		sb.append("攻:");
		sb.append(this.attack);
		sb.append(" -> ");
		sb.append(compareColor(this.attack, monster.attack));
		sb.append(monster.attack);
		sb.append("#");
		sb.append("\n");
		sb.append("防:");
		sb.append(this.defense);
		sb.append(" -> ");
		sb.append(compareColor(this.defense, monster.defense));
		sb.append(monster.defense);
		sb.append("#");
		sb.append("\n");
		sb.append("敏:");
		sb.append(this.agility);
		sb.append(" -> ");
		sb.append(compareColor(this.agility, monster.agility));
		sb.append(monster.agility);
		sb.append("#");
		sb.append("\n");
		sb.append("智:");
		sb.append(this.wisdom);
		sb.append(" -> ");
		sb.append(compareColor(this.wisdom, monster.wisdom));
		sb.append(monster.wisdom);
		sb.append("#");
		sb.append("\n");
		sb.append("成长率:");
		sb.append(this.growthRate);
		sb.append(" -> ");
		sb.append(compareColor(this.growthRate, monster.growthRate));
		sb.append(monster.growthRate);
		sb.append("#");
		sb.append("\n");
		return sb.toString();
	}

	private static String compareColor(final int n, final int n2) {
		if (n > n2) {
			return "#990000";
		}
		if (n < n2) {
			return "#00CC00";
		}
		return "#ffffff";
	}

	public final boolean canRecruit() {
		int n = 0;
		if (this.affinity / 100 < 80) {
			n += 80 - this.affinity / 100 << 1;
		}
		if ((!GameWorld.instance.player.hasItemWithId(601) || this.level > 10) && (!GameWorld.instance.player.hasItemWithId(602) || this.level > 20) && !GameWorld.instance.player.hasItemWithId(603) && GameWorld.instance.player.level < this.level) {
			n += this.level - GameWorld.instance.player.level << 1;
		}
		if (DrawUtil.random(100) >= n) {
			return true;
		}
		return false;
	}

	public final void setStatus(final short status, final int statusTurns) {
		this.status = status;
		this.statusTurns = statusTurns;
	}

	public final boolean tickCooldown() {
		if (this.cooldown <= 0) {
			return true;
		}
		--this.cooldown;
		return false;
	}

	public final int getEffectiveAgility() {
		if (!GameWorld.instance.isInParty(this)) {
			return this.agility;
		}
		return this.agility + this.agility * GameWorld.instance.player.speedPercent / 100;
	}

	public final int getExpValue() {
		// fixed point with 8 fractional bits, +2% per level
		int n = this.species.exp << 8;
		for (int i = 0; i < this.level; ++i) {
			n = n * 102 / 100;
		}
		return n >> 8;
	}

	public final void setGrowthRate(final int growthRate) {
		this.growthRate = growthRate;
	}

	public final void addGrowthRate(final int n) {
		this.growthRate = DrawUtil.addClamped(this.growthRate, n, 100, 0);
	}

	public final int getGrowthRate() {
		return this.growthRate;
	}

	public final String getGrowthGrade() {
		if (this.growthRate >= 60) {
			return "优";
		}
		if (this.growthRate >= 40) {
			return "良";
		}
		if (this.growthRate >= 20) {
			return "中";
		}
		return "差";
	}
}
