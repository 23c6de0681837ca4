/*
 * Holds one queued battle action: an actor, an optional item or skill, and an optional target
 * array. execute applies it. With no targets and no item, the actor regains 1 HP and 1 MP. With
 * targets and an allied actor, the hero sprite first plays a queued animation. The action itself
 * runs only if a pet is fighting, the actor is not an ally, or the actor passes canRecruit;
 * otherwise a status line is shown for 500 ms.
 */
package unnamed;

final class ActionTask {
    Monster actor;
    private StatusEffect item;
    private Monster[] targets;
    private final BattleScreen owner;

    public ActionTask(BattleScreen screen, Monster target, StatusEffect item, Monster[] targets) {
        this.owner = screen;
        this.actor = null;
        this.item = null;
        this.targets = null;
        this.actor = target;
        this.item = item;
        this.targets = targets;
    }

    public final void execute() {
        // An absent or dead actor skips its turn entirely.
        if (this.actor == null || this.actor.isDead()) {
            return;
        }
        if (this.targets == null) {
            if (this.item == null) {
                this.actor.changeHp(1);
                this.actor.addMp(1);
            }
        } else {
            if (BattleScreen.isAllyOf(this.owner, this.actor)) {
                // Two animation steps are queued on the hero sprite and played before the action
                // resolves.
                BattleScreen.heroSpriteOf(this.owner).enqueue(3, 0);
                BattleScreen.heroSpriteOf(this.owner).enqueue(0, -1);
                BattleScreen.animateSprite(this.owner, BattleScreen.heroSpriteOf(this.owner));
            }
            if (BattleScreen.isPetFighting(this.owner) || !BattleScreen.isAllyOf(this.owner, this.actor) || this.actor.canRecruit()) {
                if (this.item != null) {
                    // Type 1 takes one from the inventory stack and type 3 casts it as a skill.
                    // Any other type does nothing here.
                    switch (this.item.type) {
                        case 1: {
                            GameWorld.instance.removeItemStack(this.item, 1);
                            break;
                        }
                        case 3: {
                            BattleScreen.performSkill(this.owner, this.actor, this.targets, (Skill)this.item);
                            break;
                        }
                    }
                }
            } else {
                // Shows a line naming the actor, repaints, waits 500 ms so it can be read, then
                // clears it.
                BattleScreen.setStatusText(this.owner, (new StringBuffer()).append(this.actor.name).append("\u4e0d\u53d7\u63a7\u5236.").toString());
                this.owner.refresh();
                DrawUtil.sleep(500L);
                BattleScreen.setStatusText(this.owner, null);
            }
        }
    }
}
