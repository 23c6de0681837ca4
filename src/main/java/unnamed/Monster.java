/*
 * Models a captured creature: combat stats, HP and MP, experience, an affinity score kept between
 * 0 and 10000, per-stat talents, a growth rate and its learned skills. Damage lowers affinity. A
 * level-up grows stats from the species' growth values and the talents, and it may teach a skill
 * and switch the creature to another species. Affinity and level feed rollCritical and canRecruit,
 * paint draws a fixed-height status row, and save and load write and read the same fields in the
 * same order.
 */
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
	/**
	 * Six colours per bar, handed to DrawUtil.drawBar for the HP, MP and experience rows in paint.
	 */
	private static int[] hpColors = new int[] { 16691890, 16661051, 11012104, 11012104, 16661305, 11012104 };
	private static int[] mpColors = new int[] { 10807801, 4313599, 350623, 350623, 4248063, 416159 };
	public static final int[] expColors = new int[] { 16512676, 16773700, 9018372, 9018372, 16642626, 8953609 };
	private static int rowHeight;
	private static int panelHeight;
	private int animFrame;

	static {
		// With six exp colours, rowHeight is 7 and panelHeight is 2 + 16 * 3 + 2 = 52, the row
		// height returned by measure.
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
		// Returns null when no skill is known; while status is 16 the monster always uses skill
		// 2001 instead of a random pick from its list.
		if (this.skills != null && this.skills.size() > 0) {
			if (this.status == 16) {
				return GameResources.findSkill(2001);
			}
			final int index = DrawUtil.random(this.skills.size());
			return (Skill) this.skills.elementAt(index);
		}
		return null;
	}

	public final void changeHp(final int delta) {
		// The affinity penalty below uses the requested delta, not the change left after clamping.
		// A knockout costs 500; otherwise a hit costs half its share of maxHp in percent, e.g. 40
		// damage at maxHp 200 costs 40 * 100 / 200 / 2 = 10. Healing leaves affinity unchanged.
		this.hp = DrawUtil.clamp(this.hp + delta, this.maxHp, 0);
		if (this.hp <= 0) {
			this.addAffinity(-500);
		} else if (delta < 0) {
			this.addAffinity(-(-delta * 100 / this.maxHp / 2));
		}
	}

	public final void addAffinity(final int delta) {
		this.affinity = DrawUtil.addClamped(this.affinity, delta, 10000, 0);
	}

	public final void setAffinity(final int affinity) {
		this.affinity = DrawUtil.clamp(affinity, 10000, 0);
	}

	public final int getAffinity() {
		return this.affinity;
	}

	public final void addMp(final int delta) {
		this.mp = DrawUtil.clamp(this.mp + delta, this.maxMp, 0);
	}

	public final int healHpPercent(final int percent) {
		// Returns the computed amount even when clamping restores less, e.g. maxHp 150 at 20
		// percent returns 30 even if hp was already near full.
		final int amount = this.maxHp * percent / 100;
		this.hp = DrawUtil.clamp(this.hp + amount, this.maxHp, 0);
		return amount;
	}

	public final int healMpPercent(final int percent) {
		final int amount = this.maxMp * percent / 100;
		this.mp = DrawUtil.clamp(this.mp + amount, this.maxMp, 0);
		return amount;
	}

	public final int getHpPercent() {
		// Truncated integer percent, e.g. hp 33 of 200 gives 16.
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

	public static int averageLevel(final Monster[] monsters) {
		// Null entries are skipped. A null array, an all-null array or a non-positive total yields
		// 1; otherwise the result is the truncated mean, e.g. levels 5 and 8 give 6.
		if (monsters == null) {
			return 1;
		}
		int total = 0;
		int count = 0;
		for (int i = monsters.length - 1; i >= 0; --i) {
			if (monsters[i] != null) {
				total += monsters[i].level;
				++count;
			}
		}
		if (count == 0 || total <= 0) {
			return 1;
		}
		return total / count;
	}

	public final int[] levelUp() {
		// Level 30 is the cap, and null tells the caller nothing changed. Otherwise the result
		// holds six stat gains in slots 0 to 5, then the growth-rate gain, the affinity gain, the
		// code of a newly learned skill or 0, and the new species id or -1.
		if (this.level >= 30) {
			return null;
		}
		final int[] gains = new int[10];
		// Spends one level's worth of experience, clamped between 0 and the current exp.
		this.exp = DrawUtil.addClamped(this.exp, -this.expNeeded, this.exp, 0);
		++this.level;
		// Gain = growth * 100 / 30 * (talent + growthRate) / 10000 in integer steps; growth 60,
		// talent 50 and growthRate 10 give 200 * 60 / 10000 = 1. The talents used are the ones
		// rolled at the previous level-up or read by load.
		gains[0] = this.species.growthHp * 100 / 30 * (this.hpTalent + this.growthRate) / 10000;
		gains[1] = this.species.growthMp * 100 / 30 * (this.mpTalent + this.growthRate) / 10000;
		gains[2] = this.species.growthAtk * 100 / 30 * (this.attackTalent + this.growthRate) / 10000;
		gains[3] = this.species.growthDef * 100 / 30 * (this.defenseTalent + this.growthRate) / 10000;
		gains[4] = this.species.growthSpd * 100 / 30 * (this.agilityTalent + this.growthRate) / 10000;
		gains[5] = this.species.growthInt * 100 / 30 * (this.wisdomTalent + this.growthRate) / 10000;
		// Growth rate rises by 1 on every third level.
		gains[6] = ((this.level % 3 == 0) ? 1 : 0);
		gains[7] = 1;
		this.maxHp += gains[0];
		this.maxMp += gains[1];
		this.attack += gains[2];
		this.defense += gains[3];
		this.agility += gains[4];
		this.wisdom += gains[5];
		this.growthRate += gains[6];
		this.addAffinity(gains[7]);
		// Talents are rerolled after this level's gains, so the new values only affect the next
		// level-up.
		this.rollTalents();
		this.addAffinity(200);
		// Raises the requirement by 10 percent with truncation, e.g. 100 becomes 110; values below
		// 10 stay unchanged.
		this.expNeeded = this.expNeeded * 11 / 10;
		// Runs after the maxima grew, so the monster is healed to its new maxima and its status is
		// cleared.
		this.restoreToFull();
		// every fifth level may teach a new skill
		if (this.level % 5 == 0) {
			// The skill slot is level / 5, e.g. level 10 reads species.skills[2]; this uses the
			// species from before any evolution below.
			final StatusEffect skill = GameResources.findSkill(this.species.skills[this.level / 5]);
			if (skill != null) {
				this.addSkill(skill);
				gains[8] = skill.code;
			}
		}
		gains[9] = -1;
		// turn into another species once the configured level is reached
		if (this.species.evolveLevel > 0 && this.species.evolveLevel == this.level) {
			final MonsterData nextSpecies = GameResources.findMonster(this.species.evolveId);
			if (nextSpecies != null) {
				this.species = nextSpecies;
				this.width = nextSpecies.width;
				this.height = nextSpecies.height;
				this.name = nextSpecies.name;
				this.index = nextSpecies.id;
				this.resourceName = nextSpecies.animName;
				// Level restarts at 1 and the four combat stats are halved, while maxHp, maxMp,
				// exp and expNeeded carry over.
				this.level = 1;
				this.attack /= 2;
				this.defense /= 2;
				this.agility /= 2;
				this.wisdom /= 2;
				gains[9] = nextSpecies.id;
			}
		}
		return gains;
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
		// The percent threshold is (affinity / 100 - 80) / 2: 10 at affinity 10000, 5 at 9000, and
		// 0 or below at 8000 and under.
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
	public final void paint(final Graphics graphics, final int x, final int y, final int w, final boolean selected) {
		// The left half shows the name centred at a quarter of the width, with the level icon and
		// number at the bottom and the battle icon when active. The right half shows HP, MP and
		// experience rows, each a bar followed by value/max text centred at three quarters of the
		// width.
		final int nameX = x + w / 4;
		final int nameY = y + (panelHeight - 2 - GameResources.levelIcon.getHeight()) / 2;
		final int nameWidth = DrawUtil.font.stringWidth(this.name);
		if (selected) {
			// The selection marks cycle through 30 frames, advancing once per paint call and only
			// while selected.
			this.animFrame = (this.animFrame + 1) % 30;
			GameResources.drawSelectMark(graphics, this.animFrame, nameX - nameWidth / 2 - 2, nameY, Graphics.VCENTER | Graphics.RIGHT);
			GameResources.drawSelectMark(graphics, this.animFrame, nameX + nameWidth / 2 + 2, nameY, Graphics.VCENTER | Graphics.LEFT);
		}
		final int nameTop = nameY - DrawUtil.fontHeight / 2;
		graphics.setColor(16375665);
		graphics.drawString(this.name, nameX - nameWidth / 2, nameTop, Graphics.TOP | Graphics.LEFT);
		if (this.active) {
			graphics.drawImage(GameResources.battleIcon, nameX - GameResources.levelIcon.getWidth() - 2, y + panelHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
		graphics.drawImage(GameResources.levelIcon, nameX, y + panelHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		DrawUtil.drawNumber(graphics, GameResources.fontImage, this.level, nameX, y + panelHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		final int hpBarY = y + 1;
		final int rightX = x + w / 2;
		final int rightWidth = w / 2;
		int barX;
		int barWidth;
		if (GameResources.hpIcon != null) {
			// With hpIcon present, the bar starts icon width + 2 in and loses that margin twice;
			// for w 240 and a 10-pixel icon, barX is rightX + 12 and barWidth is 120 - 24 = 96.
			// Without the icon the margins are w / 10, giving a width of 72. hpIcon alone sets
			// this geometry for all three rows.
			barX = rightX + (GameResources.hpIcon.getWidth() + 2);
			barWidth = rightWidth - (GameResources.hpIcon.getWidth() + 2 << 1);
		} else {
			barX = rightX + w / 10;
			barWidth = rightWidth - w / 5;
		}
		if (GameResources.hpIcon != null) {
			graphics.drawImage(GameResources.hpIcon, barX - 2, hpBarY + Monster.rowHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
		}
		DrawUtil.drawBar(graphics, barX, hpBarY, barWidth, 0, Monster.hpColors, this.getHpPercent());
		final int hpTextY = hpBarY + Monster.rowHeight;
		DrawUtil.drawNumber(graphics, GameResources.fontImage, this.hp, x + w * 3 / 4 - GameResources.bigDigitWidth / 2, hpTextY, Graphics.TOP | Graphics.RIGHT);
		DrawUtil.drawSlash(graphics, GameResources.fontImage, x + w * 3 / 4, hpTextY, Graphics.TOP | Graphics.HCENTER);
		DrawUtil.drawNumber(graphics, GameResources.fontImage, this.maxHp, x + w * 3 / 4 + GameResources.bigDigitWidth / 2, hpTextY, Graphics.TOP | Graphics.LEFT);
		// Each following row starts one digit-image height plus 1 below the previous text line.
		final int mpBarY = hpTextY + (GameResources.fontImage.getHeight() + 1);
		if (GameResources.mpIcon != null) {
			graphics.drawImage(GameResources.mpIcon, barX - 2, mpBarY + Monster.rowHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
		}
		DrawUtil.drawBar(graphics, barX, mpBarY, barWidth, 0, Monster.mpColors, this.getMpPercent());
		final int mpTextY = mpBarY + Monster.rowHeight;
		DrawUtil.drawNumber(graphics, GameResources.fontImage, this.mp, x + w * 3 / 4 - GameResources.bigDigitWidth / 2, mpTextY, Graphics.TOP | Graphics.RIGHT);
		DrawUtil.drawSlash(graphics, GameResources.fontImage, x + w * 3 / 4, mpTextY, Graphics.TOP | Graphics.HCENTER);
		DrawUtil.drawNumber(graphics, GameResources.fontImage, this.maxMp, x + w * 3 / 4 + GameResources.bigDigitWidth / 2, mpTextY, Graphics.TOP | Graphics.LEFT);
		final int expBarY = mpTextY + (GameResources.fontImage.getHeight() + 1);
		if (GameResources.expIcon != null) {
			graphics.drawImage(GameResources.expIcon, barX - 2, expBarY + Monster.rowHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
		}
		DrawUtil.drawBar(graphics, barX, expBarY, barWidth, 0, Monster.expColors, this.exp * 100 / this.expNeeded);
		final int expTextY = expBarY + Monster.rowHeight;
		DrawUtil.drawNumber(graphics, GameResources.fontImage, this.exp, x + w * 3 / 4 - GameResources.bigDigitWidth / 2, expTextY, Graphics.TOP | Graphics.RIGHT);
		DrawUtil.drawSlash(graphics, GameResources.fontImage, x + w * 3 / 4, expTextY, Graphics.TOP | Graphics.HCENTER);
		DrawUtil.drawNumber(graphics, GameResources.fontImage, this.expNeeded, x + w * 3 / 4 + GameResources.bigDigitWidth / 2, expTextY, Graphics.TOP | Graphics.LEFT);
	}

	public final void save(final DataOutputStream out) throws IOException {
		// The field order here must match load exactly. Shorts and bytes keep only their low 16 or
		// 8 bits, so values outside those ranges do not survive a round trip.
		out.writeShort(this.index);
		out.writeShort(this.species.id);
		out.writeUTF(this.name);
		out.writeShort(this.level);
		out.writeBoolean(this.active);
		out.writeShort(this.hp);
		out.writeShort(this.mp);
		out.writeShort(this.maxHp);
		out.writeShort(this.maxMp);
		out.writeUTF(this.resourceName);
		out.writeInt(this.exp);
		out.writeInt(this.expNeeded);
		out.writeShort(this.affinity);
		out.writeByte(this.quality);
		out.writeShort(this.attack);
		out.writeShort(this.defense);
		out.writeShort(this.agility);
		out.writeShort(this.wisdom);
		out.writeByte(this.growthRate);
		out.writeByte(this.hpTalent);
		out.writeByte(this.mpTalent);
		out.writeByte(this.attackTalent);
		out.writeByte(this.defenseTalent);
		out.writeByte(this.agilityTalent);
		out.writeByte(this.wisdomTalent);
		out.writeByte(this.skills.size());
		for (int i = 0; i < this.skills.size(); ++i) {
			out.writeShort(((StatusEffect) this.skills.elementAt(i)).code);
		}
	}

	public final void load(final DataInputStream in) throws IOException {
		this.index = in.readShort();
		// Width and height come from the species, but resourceName comes from the stream.
		this.species = GameResources.findMonster(in.readShort());
		this.width = this.species.width;
		this.height = this.species.height;
		this.name = in.readUTF();
		this.level = in.readShort();
		this.active = in.readBoolean();
		this.hp = in.readShort();
		this.mp = in.readShort();
		this.maxHp = in.readShort();
		this.maxMp = in.readShort();
		this.resourceName = in.readUTF();
		this.exp = in.readInt();
		this.expNeeded = in.readInt();
		this.affinity = in.readShort();
		this.quality = in.readByte();
		this.attack = in.readShort();
		this.defense = in.readShort();
		this.agility = in.readShort();
		this.wisdom = in.readShort();
		this.growthRate = in.readByte();
		this.hpTalent = in.readByte();
		this.mpTalent = in.readByte();
		this.attackTalent = in.readByte();
		this.defenseTalent = in.readByte();
		this.agilityTalent = in.readByte();
		this.wisdomTalent = in.readByte();
		// Skills are appended to the current list; addSkill drops codes that findSkill cannot
		// resolve and codes already present.
		final byte skillCount = in.readByte();
		for (int i = 0; i < skillCount; ++i) {
			this.addSkill(GameResources.findSkill(in.readShort()));
		}
	}

	public final void addSkill(final StatusEffect skill) {
		// Null and any skill whose code is already known are ignored, so codes stay unique and
		// keep their learning order.
		if (skill == null) {
			return;
		}
		for (int i = 0; i < this.skills.size(); ++i) {
			if (((StatusEffect) this.skills.elementAt(i)).code == skill.code) {
				return;
			}
		}
		this.skills.addElement(skill);
	}

	public final Vector getSkills() {
		// Returns the live vector, so changes made by callers alter this monster's skills and what
		// save writes.
		return this.skills;
	}

	public final int tryCapture(final ChanceEffect chanceEffect) {
		if (chanceEffect == null) {
			// -16 is returned when no effect is given; otherwise the effect computes the result
			// with no attacker.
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
		// For level, the four stats and growth rate alike, compareColor's tag goes before the new
		// value and a '#' follows it.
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

	private static String compareColor(final int before, final int after) {
		// The first tag is returned when the value dropped, the second when it rose, and the third
		// when it is equal.
		if (before > after) {
			return "#990000";
		}
		if (before < after) {
			return "#00CC00";
		}
		return "#ffffff";
	}

	public final boolean canRecruit() {
		int refuseChance = 0;
		// Below affinity 8000, each 100 points short adds 2 percent to the refusal chance, e.g.
		// 7000 adds (80 - 70) << 1 = 20.
		if (this.affinity / 100 < 80) {
			refuseChance += 80 - this.affinity / 100 << 1;
		}
		// A monster above the player's level adds twice the level gap unless the player holds item
		// 601 and the monster is at most level 10, item 602 and it is at most level 20, or item
		// 603 at any level. For example, player level 12 against level 18 adds 12.
		if ((!GameWorld.instance.player.hasItemWithId(601) || this.level > 10) && (!GameWorld.instance.player.hasItemWithId(602) || this.level > 20) && !GameWorld.instance.player.hasItemWithId(603) && GameWorld.instance.player.level < this.level) {
			refuseChance += this.level - GameWorld.instance.player.level << 1;
		}
		// Recruiting succeeds when the roll is at least the summed refusal chance.
		if (DrawUtil.random(100) >= refuseChance) {
			return true;
		}
		return false;
	}

	public final void setStatus(final short status, final int statusTurns) {
		this.status = status;
		this.statusTurns = statusTurns;
	}

	public final boolean tickCooldown() {
		// True means ready; otherwise one turn of cooldown is consumed and false is returned.
		if (this.cooldown <= 0) {
			return true;
		}
		--this.cooldown;
		return false;
	}

	public final int getEffectiveAgility() {
		// Only party members get the player's speed bonus, e.g. agility 50 at speedPercent 20
		// gives 60.
		if (!GameWorld.instance.isInParty(this)) {
			return this.agility;
		}
		return this.agility + this.agility * GameWorld.instance.player.speedPercent / 100;
	}

	public final int getExpValue() {
		// fixed point with 8 fractional bits, +2% per level
		int value = this.species.exp << 8;
		for (int i = 0; i < this.level; ++i) {
			// Example: species exp 100 at level 2 goes 25600, 26112, 26634, and 26634 >> 8 gives
			// 104.
			value = value * 102 / 100;
		}
		return value >> 8;
	}

	public final void setGrowthRate(final int growthRate) {
		// Unlike addGrowthRate, this stores the value unclamped.
		this.growthRate = growthRate;
	}

	public final void addGrowthRate(final int delta) {
		this.growthRate = DrawUtil.addClamped(this.growthRate, delta, 100, 0);
	}

	public final int getGrowthRate() {
		return this.growthRate;
	}

	public final String getGrowthGrade() {
		// Grades are set at growthRate thresholds of 60, 40 and 20.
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
