/*
 * Shows the main quest and then any side quests in a list, followed by a divider row and a
 * scrolling text area holding the selected quest's description. layout positions both controls,
 * fills the list and loads the first description. Keys 2 and 8 move the selection and refresh the
 * text.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 任务屏幕
public final class QuestScreen extends BaseScreen {
    /**
     * Space reserved below the list for the detail area, three text lines tall.
     */
    private static int margin = (DrawUtil.lineHeight * 3);
    private ScrollList taskList = new ScrollList();
    private ScrollText detail = new ScrollText();
    private int selectedTab = 0;

    public QuestScreen() {
        super("任务");
    }

    public final void paint(Graphics g, int x, int y) {
        super.paintChildren(g, x, y);
    }

    public final void layout() {
        // 绑定列表
        this.taskList.x = 4;
        this.taskList.y = 4;
        this.taskList.width = this.width - 8;
        // The list takes the height left after the reserved margin and the divider lines. The
        // detail area then starts just below the divider and runs to the bottom.
        this.taskList.height = (this.height - QuestScreen.margin) - DividerLines.lineCount;
        this.taskList.addItem(GameWorld.instance.mainQuest);
        if (GameWorld.instance.quests != null) {
            for (int i = 0; i < GameWorld.instance.quests.length; i++) {
                this.taskList.addItem(GameWorld.instance.quests[i]);
            }
        }
        super.addChild(this.taskList);
        int rowY = 4 + this.taskList.height;
        super.addRowAt(rowY);
        this.detail.x = 4;
        this.detail.y = rowY + DividerLines.lineCount;
        this.detail.width = this.width - 8;
        this.detail.height = this.height - this.detail.y;
        super.addChild(this.detail);
        // The detail is filled right away, so the first selection shows its text before any key is
        // pressed.
        refreshDetail();
    }

    // 刷新文本行
    private void refreshDetail() {
        SkillEntry quest;
        Object selected = this.taskList.getSelected();
        if (selected != null) {
            // List items are cast to SkillEntry. An empty list leaves the detail blank.
            quest = (SkillEntry) selected;
        } else {
            quest = null;
        }
        if (quest == null) {
            this.detail.setText("");
        } else {
            this.detail.setText(quest.description);
        }
    }

    public final boolean keyPressed(int keyCode, int heldKey) {
        // selectedTab toggles on every key press, so the detail text advances one scroll step on
        // every other press, whatever the key.
        this.selectedTab = 1 - this.selectedTab;
        if (this.selectedTab == 0) {
            this.detail.update();
        }
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                this.taskList.moveUp();
                refreshDetail();
                break;
            case Canvas.KEY_NUM8:
                this.taskList.moveDown();
                refreshDetail();
                break;
        }
        return false;
    }

    public final void onEnter() {
    }

    public final void onExit() {
    }
}
