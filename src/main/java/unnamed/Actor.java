package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
	private static byte turnRight;
	private static byte turnLeft;
	private static byte[] directionCycle;
	public short index;
	public byte kind;
	public int posX;
	public int posY;
	public int imageId;
	public int imageIndex;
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
		this.imageId = 0;
		this.imageIndex = 0;
		this.name = null;
		this.facing = 4;
		this.visible = true;
		this.prevDirection = 4;
		this.kind = kind;
	}

	public final void setFacing(final int facing) {
		if (facing < 0 || facing > 3) {
			return;
		}
		this.facing = facing;
	}

	public final int getFacing() {
		return this.facing;
	}

	public final void translate(final int n, final int n2) {
		switch (n) {
			default: {
				break;
			}
			case 0: {
				this.posX += n2;
				break;
			}
			case 1: {
				this.posX -= n2;
				break;
			}
			case 2: {
				this.posY += n2;
				break;
			}
			case 3: {
				this.posY -= n2;
				break;
			}
		}
	}

	public final int[] getNextTile() {
		final Actor actor = this;
		int n = this.posX / 16;
		final Actor actor2 = this;
		int n2 = this.posY / 16;
		switch (this.facing) {
			case 0: {
				++n;
				break;
			}
			case 1: {
				--n;
				break;
			}
			case 2: {
				++n2;
				break;
			}
			case 3: {
				--n2;
				break;
			}
		}
		return new int[]{
			n,
			n2
		};
	}

	public final int getTileX() {
		return this.posX / 16;
	}

	public final int getTileY() {
		return this.posY / 16;
	}

	public abstract void draw(final Graphics p0, final int p1, final int p2);

	public static byte getOpposite(final int n) {
		switch (n) {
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

	public static int turn(final int n, final int n2) {
		int n3;
		for (n3 = 0; n3 < Actor.directionCycle.length && n != Actor.directionCycle[n3]; ++n3) {
		}
		if (n3 >= Actor.directionCycle.length) {
			return 4;
		}
		if (n2 == Actor.turnRight) {
			return Actor.directionCycle[(n3 + 1) % Actor.directionCycle.length];
		}
		if (n2 == Actor.turnLeft) {
			return Actor.directionCycle[(n3 - 1 + Actor.directionCycle.length) % Actor.directionCycle.length];
		}
		return 4;
	}

	public static int distanceBetween(final Actor actor, final Actor actor2) {
		if (actor == null || actor2 == null) {
			return 0;
		}
		final int distance;
		return distance = DrawUtil.manhattan(actor.posX, actor.posY, actor2.posX, actor2.posY);
	}

	public static int keyToDirection(final int n) {
		switch (n) {
			case 54: {
				return 0;
			}
			case 52: {
				return 1;
			}
			case 56: {
				return 2;
			}
			case 50: {
				return 3;
			}
			default: {
				return 4;
			}
		}
	}
}
