/*
 * An item effect that is read from a binary stream and applied to one monster. It can heal fixed
 * or percentage HP and MP, clear status bits, raise growth rate and add affinity. It can also
 * describe itself as menu text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemEffect extends StatusEffect {

	public ItemEffect() {
		super((byte) 1);
		targetType = 1;
		consumesTurn = true;
	}

	/**
	 * The read order must match the stream layout exactly: byte, short, byte, short, byte, byte,
	 * byte, byte, then boolean. Any reordering shifts every later field.
	 */
	protected final void readBody(DataInputStream in) throws IOException {
		targetType = in.readByte();
		healHp = in.readShort();
		healHpPercent = in.readByte();
		healMp = in.readShort();
		healMpPercent = in.readByte();
		statusFlags = in.readByte();
		favorGain = in.readByte();
		growthBonus = in.readByte();
		consumesTurn = in.readBoolean();
	}

	/**
	 * Each applicable effect overwrites result, so the last one that fires decides the return
	 * value. For example, healHp 50 plus healMpPercent 20 returns what healMpPercent reports. Any
	 * status change returns -12 instead.
	 */
	public final int calcDamage(Monster source, Monster target) {
		int result = 0;
		if (healHp > 0) {
			target.changeHp(healHp);
			result = healHp;
		}
		if (healMp > 0) {
			target.addMp(healMp);
			result = healMp;
		}
		if (healHpPercent > 0) {
			result = target.healHpPercent(healHpPercent);
		}
		if (healMpPercent > 0) {
			result = target.healMpPercent(healMpPercent);
		}
		if (statusFlags != 0) {
			// Flag 64 resets every status bit. Any other value clears only the bits it names.
			if (statusFlags == 64) {
				target.status = 0;
			} else {
				target.status &= ~statusFlags;
			}
			result = -12;
		}
		if (growthBonus > 0) {
			target.addGrowthRate(growthBonus);
		}
		// This runs even when favorGain is 0, which adds nothing. Each point of favour is scaled
		// to 100 affinity.
		target.addAffinity(favorGain * 100);
		return result;
	}

	public final String getDescription() {
		StringBuffer sb = new StringBuffer();
		if (!consumesTurn) {
			sb.append("不耗回合, ");
		}

		if (targetType == 2) {
			sb.append("全体");
		} else {
			sb.append("单体");
		}

		if (statusFlags != 0) {
			sb.append(StatusEffect.statusName(statusFlags));
		}

		if (healHp != 0) {
			sb.append("\n");
			sb.append("生命+" + healHp);
		}

		if (healMp != 0) {
			sb.append("\n");
			sb.append("内力+" + healMp);
		}

		if (healHpPercent != 0) {
			sb.append("\n");
			sb.append("生命+" + healHpPercent + "%");
		}

		if (healMpPercent != 0) {
			sb.append("\n");
			sb.append("内力+" + healMpPercent + "%");
		}

		if (favorGain != 0) {
			sb.append("\n");
			sb.append("亲密+" + favorGain);
		}

		if (growthBonus != 0) {
			sb.append("\n");
			sb.append("成长率+" + growthBonus);
		}
		return sb.toString();
	}

	/**
	 * Only effects whose status flag is exactly 64 may be used on a dead target.
	 */
	public final boolean canTargetDead() {
		if (statusFlags == 64) {
			return true;
		} else {
			return false;
		}
	}

	public int targetType;
	private int healHp;
	private int healHpPercent;
	private int healMp;
	private int healMpPercent;
	private int statusFlags;
	private int favorGain;
	private int growthBonus;
	public boolean consumesTurn;
}
