package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteAnimation extends Actor
{
    public int offsetX = 0;
    public int offsetY = 0;
    private Vector actionQueue;
    public SpriteLibrary animationSet;
    public int currentAction;
    public boolean looping;
    public boolean locked = false;
    public String resourceName = "";
    protected Animation player = null;
    public int loopCount = -1;
    public boolean pending = false;

    protected SpriteAnimation(byte type)
    {
        super(type);
        this.actionQueue = new Vector();
        this.animationSet = null;
        this.currentAction = -1;
        this.looping = false;
    }

    public SpriteAnimation(SpriteLibrary animationSet)
    {
        super((byte) 6);
        this.actionQueue = new Vector();
        this.animationSet = null;
        this.currentAction = -1;
        this.looping = false;
        this.animationSet = animationSet;
    }

    public SpriteAnimation(String name)
    {
        super((byte) 6);
        this.actionQueue = new Vector();
        this.animationSet = null;
        this.currentAction = -1;
        this.looping = false;
        this.resourceName = name;
    }

    public final void setAction(int action)
    {
        this.applyAction(action, 0, -1, this.looping, false);
    }

    // Always restarts action 0 from its first frame; both arguments are ignored.
    public final void playAction(int action, boolean flag)
    {
        this.applyAction(0, 0, -1, this.looping, true);
    }

    public final void setActionFrames(int action, int loopLimit)
    {
        this.applyAction(action, 0, loopLimit, this.looping, false);
    }

    public final void startAction(final int action, final int frame, final int loopLimit, final boolean mirrored)
    {
        this.applyAction(action, frame, loopLimit, mirrored, false);
    }

    public final void applyAction(final int action, final int frame, final int loopLimit, final boolean mirrored, final boolean force)
    {
        if (this.animationSet != null)
        {
            if ((this.player == null || this.currentAction != action || this.player.isMirrored() != mirrored) | force)
            {
                this.currentAction = action;
                if ((this.player = this.animationSet.getAnimation(action, mirrored)) != null)
                {
                    this.player.setMirrored(mirrored);
                    this.player.setFrame(frame);
                    this.player.setLoopLimit(loopLimit);
                }
            }
        }
    }

    public void update()
    {
        if (this.player != null)
        {
            this.player.advance();
            if (this.isFinished() && this.actionQueue.size() > 0)
            {
                final int[] next = (int[])this.actionQueue.elementAt(0);
                this.actionQueue.removeElementAt(0);
                this.setActionFrames(next[0], next[1]);
            }
        }
    }

    public void draw(final Graphics g, final int x, final int y)
    {
        if (this.player != null)
        {
            this.player.draw(g, x, y);
        }
    }

    public void loadResource()
    {
        if ((this.animationSet = SpriteLibrary.open(this.resourceName)) != null)
        {
            final Animation animation = this.animationSet.getAnimation(0, false);
            if (animation != null)
            {
                super.imageId = animation.maxWidth();
                super.imageIndex = animation.maxHeight();
            }
        }
    }

    public final boolean isFinished()
    {
        return this.player == null || this.player.isFinished();
    }

    public final void updateState(final boolean walking)
    {
        if (this.locked)
        {
            return;
        }
        int action = 0;
        boolean mirrored = false;
        switch (super.facing)
        {
            case 0:
                action = 4;
                mirrored = true;
                break;
            case 1:
                action = 4;
                break;
            case 2:
                action = 5;
                break;
            case 3:
                action = 3;
                break;
        }
        final int target = walking ? action : (action - 3);
        if (this.player == null || this.currentAction != target || mirrored != this.player.isMirrored())
        {
            this.applyAction(target, 0, -1, mirrored, false);
        }
    }

    public final void release()
    {
        this.animationSet = null;
        this.player = null;
    }

    public final void enqueue(final int action, final int loopLimit)
    {
        this.actionQueue.addElement(new int[]
                                           {
                                               action,
                                               loopLimit
                                           });
    }

    public final boolean isHitFrame()
    {
        return this.player != null && this.player.isHitFrame();
    }

    public final int getFrameIndex()
    {
        return (this.player == null) ? -1 : this.player.getFrame();
    }

    public final boolean isMirrored()
    {
        return this.player != null && this.player.isMirrored();
    }

    public final Animation getPlayer()
    {
        return this.player;
    }

    public final int getFrameCount()
    {
        return (this.player == null) ? -1 : this.player.getLoopLimit();
    }

    public final boolean isQueueEmpty()
    {
        return this.actionQueue == null || this.actionQueue.isEmpty();
    }
}
