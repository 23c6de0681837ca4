package unnamed;

import java.io.DataInputStream;

/**
 * A StatusEffect whose body read does nothing and whose damage is always 0.
 */
public final class SortedItemType extends StatusEffect {
	
	public SortedItemType(byte type) {
		super(type);
	}
	
	protected final void readBody(DataInputStream dis) {}
	
	public final int calcDamage(Monster atk, Monster def) {
		return 0;
	}
}
