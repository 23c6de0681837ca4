/*
 * Holds a map actor's pixel position, size, name and a facing code, and converts between movement
 * keys, direction codes and 16-pixel tiles. In translate, direction codes 0 to 3 move by +x, -x,
 * +y and -y. Code 4 means no direction, and the static helpers return it for input outside that
 * range. Subclasses supply draw, while turn, getOpposite and keyToDirection work on the same four
 * codes.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Actor {
	private static byte turnRight;
	private static byte turnLeft;
	/**
	 * Order used by turn: rotation 1 steps forward through it, so 3 goes to 0, 0 to 2, 2 to 1 and
	 * 1 back to 3; rotation 2 steps backward, so turn(3, 2) gives 1.
	 */
	private static byte[] directionCycle;
	public short index;
	public byte kind;
	public int posX;
	public int posY;
	public int width;
	public int height;
	public String name;
	protected int facing;
	public boolean visible;
	public int prevDirection;

	static {
		Actor.turnRight = 1;
		Actor.turnLeft = 2;
		Actor.directionCycle = new byte[]{3, 0, 2, 1};
	}

	public Actor(final byte kind) {
		this.index = -1;
		this.kind = -1;
		this.posX = 0;
		this.posY = 0;
		this.width = 0;
		this.height = 0;
		this.name = null;
		// Facing starts at 4, so getNextTile returns the actor's own tile until a real facing is
		// set.
		this.facing = 4;
		this.visible = true;
		this.prevDirection = 4;
		this.kind = kind;
	}

	public final void setFacing(final int facing) {
		// Out-of-range codes are ignored, so this setter only ever stores 0 to 3.
		if (facing < 0 || facing > 3) {
			return;
		}
		this.facing = facing;
	}

	public final int getFacing() {
		return this.facing;
	}

	public final void translate(final int direction, final int distance) {
		switch (direction) {
			default: {
				break;
			}
			case 0: {
				this.posX += distance;
				break;
			}
			case 1: {
				this.posX -= distance;
				break;
			}
			case 2: {
				this.posY += distance;
				break;
			}
			case 3: {
				this.posY -= distance;
				break;
			}
		}
	}

	public final int[] getNextTile() {
		// Integer division truncates toward zero, so every posX from -15 to 15 maps to tile 0.
		int tileX = this.posX / 16;
		int tileY = this.posY / 16;
		switch (this.facing) {
			case 0: {
				++tileX;
				break;
			}
			case 1: {
				--tileX;
				break;
			}
			case 2: {
				++tileY;
				break;
			}
			case 3: {
				--tileY;
				break;
			}
		}
		return new int[]{
			tileX,
			tileY
		};
	}

	public final int getTileX() {
		return this.posX / 16;
	}

	public final int getTileY() {
		return this.posY / 16;
	}

	public abstract void draw(final Graphics g, final int x, final int y);

	public static byte getOpposite(final int direction) {
		switch (direction) {
			case 0: {
				return 1;
			}
			case 1: {
				return 0;
			}
			case 2: {
				return 3;
			}
			case 3: {
				return 2;
			}
			default: {
				return 4;
			}
		}
	}

	public static int turn(final int direction, final int rotation) {
		int i;
		// Linear search for the direction's slot; i ends at the array length when the code is
		// absent, for example 4, and the method then returns 4.
		for (i = 0; i < Actor.directionCycle.length && direction != Actor.directionCycle[i]; ++i) {
		}
		if (i >= Actor.directionCycle.length) {
			return 4;
		}
		if (rotation == Actor.turnRight) {
			return Actor.directionCycle[(i + 1) % Actor.directionCycle.length];
		}
		if (rotation == Actor.turnLeft) {
			return Actor.directionCycle[(i - 1 + Actor.directionCycle.length) % Actor.directionCycle.length];
		}
		return 4;
	}

	public static int distanceBetween(final Actor actor, final Actor actor2) {
		if (actor == null || actor2 == null) {
			return 0;
		}
		return DrawUtil.manhattan(actor.posX, actor.posY, actor2.posX, actor2.posY);
	}

	public static int keyToDirection(final int keyCode) {
		switch (keyCode) {
			case Canvas.KEY_NUM6: {
				return 0;
			}
			case Canvas.KEY_NUM4: {
				return 1;
			}
			case Canvas.KEY_NUM8: {
				return 2;
			}
			case Canvas.KEY_NUM2: {
				return 3;
			}
			default: {
				return 4;
			}
		}
	}
}
