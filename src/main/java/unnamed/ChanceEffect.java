/*
 * Status effect of type 2 that returns -14 or -16 from calcDamage. Unless its rate is exactly 100,
 * the outcome depends on a random roll checked against the defender's reward scale, its remaining
 * health and the player's bonus percentage.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ChanceEffect extends StatusEffect {
    private int rate;

    public ChanceEffect() {
        super((byte) 2);
        this.rate = 0;
    }

    protected void readBody(final DataInputStream data) throws IOException {
        this.rate = data.readByte();
    }

    public int calcDamage(final Monster attacker, final Monster defender) {
        if (this.rate == 100) {
            return -14;
        }
        final int roll = DrawUtil.random(10000);
        // Example: rewardScale 10, rate 20 and a defender at 50% HP give 30 * 60 = 1800; a player
        // bonus of 50 raises that to 2700, which the roll must stay below.
        int chance = (defender.species.rewardScale + this.rate) * (110 - defender.getHpPercent());
        if (GameWorld.instance.player.catchPercent > 0) {
            chance += chance * GameWorld.instance.player.catchPercent / 100;
        }
        return (roll < chance) ? -14 : -16;
    }
}
