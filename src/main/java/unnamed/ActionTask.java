package unnamed;

final class ActionTask {
    Monster target;
    private StatusEffect item;
    private Monster[] targets;
    private final BattleScreen owner;

    public ActionTask(BattleScreen screen, Monster t, StatusEffect i, Monster[] targets) {
        this.owner = screen;
        this.target = null;
        this.item = null;
        this.targets = null;
        this.target = t;
        this.item = i;
        this.targets = targets;
    }

    public final void execute() {
        if (this.target == null || this.target.isDead()) {
            return;
        }
        if (this.targets == null) {
            if (this.item == null) {
                this.target.takeDamage(1);
                this.target.addMp(1);
            }
        } else {
            if (BattleScreen.isCurrentActor(this.owner, this.target)) {
                BattleScreen.getActionMenu(this.owner).keyPressed(3, 0);
                BattleScreen.getActionMenu(this.owner).keyPressed(0, -1);
                BattleScreen.setActionMenu(this.owner, BattleScreen.getActionMenu(this.owner));
            }
            if (BattleScreen.isBusy(this.owner) || !BattleScreen.isCurrentActor(this.owner, this.target) || this.target.canRecruit()) {
                if (this.item != null) {
                    switch (this.item.type) {
                        case 1: {
                            GameWorld.instance.useItem(this.item, 1);
                            break;
                        }
                        case 3: {
                            BattleScreen.resolveAttack(this.owner, this.target, this.targets, (Skill)this.item);
                            break;
                        }
                    }
                }
            } else {
                BattleScreen.setMessage(this.owner, (new StringBuffer()).append(this.target.name).append("\u4e0d\u53d7\u63a7\u5236.").toString());
                this.owner.refreshStatus();
                DrawUtil.sleep(500L);
                BattleScreen.setMessage(this.owner, (String)null);
            }
        }
    }
}
