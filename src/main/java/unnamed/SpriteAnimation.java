/*
 * Plays one Animation at a time from a SpriteLibrary, chosen by action index and mirroring, and
 * keeps a FIFO queue of follow-up actions. The library comes from the constructor or is opened by
 * name in loadResource, which also sizes the actor from action 0. update advances the current
 * animation and starts the next queued action once it finishes. updateState maps the actor's
 * facing to a walking or standing action. release drops the library and animation but keeps the
 * queue.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteAnimation extends Actor
{
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Each entry is an int pair: action index, then loop limit.
     */
    private Vector actionQueue;
    public SpriteLibrary animationSet;
    /**
     * Stays -1 until an action is first applied.
     */
    public int currentAction;
    public boolean mirrored;
    /**
     * While true, updateState leaves the current animation alone.
     */
    public boolean locked = false;
    public String resourceName = "";
    protected Animation animation = null;
    public int loopCount = -1;
    public boolean pending = false;

    /**
     * Lets subclasses supply their own type; no library is set, so no action can play until
     * animationSet is assigned.
     */
    protected SpriteAnimation(byte type)
    {
        super(type);
        this.actionQueue = new Vector();
        this.animationSet = null;
        this.currentAction = -1;
        this.mirrored = false;
    }

    public SpriteAnimation(SpriteLibrary animationSet)
    {
        super((byte) 6);
        this.actionQueue = new Vector();
        this.animationSet = null;
        this.currentAction = -1;
        this.mirrored = false;
        this.animationSet = animationSet;
    }

    /**
     * Only records the name; nothing plays until loadResource opens the library.
     */
    public SpriteAnimation(String name)
    {
        super((byte) 6);
        this.actionQueue = new Vector();
        this.animationSet = null;
        this.currentAction = -1;
        this.mirrored = false;
        this.resourceName = name;
    }

    /**
     * Keeps the current mirroring and passes -1 as the loop limit.
     */
    public final void setAction(int action)
    {
        this.applyAction(action, 0, -1, this.mirrored, false);
    }

    // Always restarts action 0 from its first frame; both arguments are ignored.
    public final void playAction(int action, boolean flag)
    {
        this.applyAction(0, 0, -1, this.mirrored, true);
    }

    public final void setActionFrames(int action, int loopLimit)
    {
        this.applyAction(action, 0, loopLimit, this.mirrored, false);
    }

    public final void startAction(final int action, final int frame, final int loopLimit, final boolean mirrored)
    {
        this.applyAction(action, frame, loopLimit, mirrored, false);
    }

    /**
     * Does nothing without a library. It fetches a new animation only when none is set, when the
     * action or mirroring differs, or when force is true, so repeated calls with the same action
     * do not restart it. currentAction is updated even when the library returns null, which leaves
     * no animation and makes isFinished true.
     */
    public final void applyAction(final int action, final int frame, final int loopLimit, final boolean mirrored, final boolean force)
    {
        if (this.animationSet != null)
        {
            if ((this.animation == null || this.currentAction != action || this.animation.isMirrored() != mirrored) | force)
            {
                this.currentAction = action;
                if ((this.animation = this.animationSet.getAnimation(action, mirrored)) != null)
                {
                    this.animation.setMirrored(mirrored);
                    this.animation.setFrame(frame);
                    this.animation.setLoopLimit(loopLimit);
                }
            }
        }
    }

    /**
     * Advances first and then checks for completion, so a queued action starts on the same tick
     * the current one ends. At most one entry is dequeued per tick, and it starts at frame 0 with
     * the current mirroring.
     */
    public void update()
    {
        if (this.animation != null)
        {
            this.animation.advance();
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
        if (this.animation != null)
        {
            this.animation.draw(g, x, y);
        }
    }

    /**
     * The actor's size is taken from action 0, unmirrored, using its largest frame dimensions.
     */
    public void loadResource()
    {
        if ((this.animationSet = SpriteLibrary.open(this.resourceName)) != null)
        {
            final Animation animation = this.animationSet.getAnimation(0, false);
            if (animation != null)
            {
                super.width = animation.maxWidth();
                super.height = animation.maxHeight();
            }
        }
    }

    public final boolean isFinished()
    {
        // True when no animation is set.
        return this.animation == null || this.animation.isFinished();
    }

    /**
     * Facings 0 and 1 share action 4, with 0 mirrored; 2 maps to 5, and 3 maps to 3. Standing uses
     * the walking action minus 3, so facing 2 at rest plays action 2. Any other facing keeps
     * action 0, so standing asks for action -3.
     */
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
        if (this.animation == null || this.currentAction != target || mirrored != this.animation.isMirrored())
        {
            this.applyAction(target, 0, -1, mirrored, false);
        }
    }

    public final void release()
    {
        this.animationSet = null;
        this.animation = null;
    }

    /**
     * Appended to the end; played by update after everything already queued and the current action
     * have finished.
     */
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
        return this.animation != null && this.animation.isHitFrame();
    }

    public final int getFrameIndex()
    {
        return (this.animation == null) ? -1 : this.animation.getFrame();
    }

    public final boolean isMirrored()
    {
        return this.animation != null && this.animation.isMirrored();
    }

    public final Animation getAnimation()
    {
        return this.animation;
    }

    public final int getLoopLimit()
    {
        return (this.animation == null) ? -1 : this.animation.getLoopLimit();
    }

    public final boolean isQueueEmpty()
    {
        return this.actionQueue == null || this.actionQueue.isEmpty();
    }
}
