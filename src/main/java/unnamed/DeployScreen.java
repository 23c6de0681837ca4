/*
 * The screen where a unit picks its battle action. A TextListMenu lists the unit's skills with
 * their MP costs, followed by one extra rest row. Under it, two ScrollText cells sit side by side,
 * one screen width apart: the skill description and its status-effect name. Keys 4 and 6 slide
 * both cells to page between them. Every key first steps the cells, and keys are ignored until
 * both have reached their targets. Confirming queues an ActionTask on the owning BattleScreen and
 * returns true.
 */
package unnamed;

import game.GameScreen;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class DeployScreen extends BaseScreen {
	
	private TextListMenu selector;
	private Vector skills;
	private ScrollText[] cells;
	private int page;
	private int animTick;
	private Monster unit;
	
	private final BattleScreen owner;
	
	public DeployScreen(BattleScreen owner, Monster unit) {
		super("#FFAD00" + unit.name + "# \u51fa\u6218\uff01");
		
		this.owner = owner;
		this.selector = new TextListMenu();
		this.skills = new Vector();
		this.cells = new ScrollText[2];
		this.page = 0;
		this.animTick = 0;
		this.unit = null;
		
		this.unit = unit;
		
		// Selector row i is skills element i. The rest row added after the loop has index
		// skills.size(), which selectedSkill and the confirm key use to tell it apart.
		skills = unit.getSkills();
		for (int i = 0; i < skills.size(); i++) {
			Skill skill = (Skill) skills.elementAt(i);
			selector.addItem(skill.name, "" + skill.mpCost);
		}
		
		selector.addItem("\u4f11\u606f", "+1");
		addChild(selector);
	}
	
	/**
	 * Returns null for the rest row or for any index outside the skills list.
	 */
	private Skill selectedSkill() {
		int index = selector.getSelectedIndex();
		if (index < 0 || index >= skills.size())
			return null;
		return (Skill) skills.elementAt(index);
	}
	
	public final void paint(Graphics g, int sx, int sy) {
		// Children are painted first. Then the clip is widened to the whole screen just long
		// enough to draw the battle status panel, and restored so the page arrows stay inside this
		// screen.
		super.paintChildren(g, sx, sy);
		
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		BattleScreen.paintStatusPanel(owner, g);
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		
		// The arrows only appear when there is a page to move to. animTick / 2 moves them 0 to 9
		// pixels as the ticks advance.
		if (page > 0) {
			DrawUtil.drawTransformed(g, GameResources.cursorImage, 0, sx + 4 + 5 - animTick / 2, sy + height - 4, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (page < cells.length - 1) {
			DrawUtil.drawTransformed(g, GameResources.cursorImage, 2, sx + width - 4 - 5 + animTick / 2, sy + height - 4, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	
	/**
	 * The cells are only created in layout, so this method must not run before layout.
	 */
	private void refreshInfo() {
		Skill skill = selectedSkill();
		
		if (skill == null) {
			cells[0].setText("\u4f11\u606f\u4e00\u56de\u5408,\u751f\u547d\u548c\u5185\u529b\u5404\u56de\u590d1");
			cells[1].setText(null);
		}
		else {
			cells[0].setText(skill.getDescription());
			cells[1].setText(skill.buffType != 0?
					StatusEffect.statusName(skill.buffType) :
					"\u65e0\u9644\u52a0\u4f5c\u7528");
		}
	}
 	
	public final void layout() {
		// Each info cell is two text lines high. The selector gets the rest of the height, minus
		// margins, the divider, one cell and the arrow image height.
		final int cellHeight = DrawUtil.lineHeight << 1;
		
		int y = 4;
		
		selector.x = 4;
		selector.y = 4;
		selector.width = width - 8;
		selector.height = this.height - 8 - DividerLines.lineCount - cellHeight - GameResources.cursorImage.getHeight();
		addChild(selector);
		
		y += selector.height;
		addRowAt(y);
		y += DividerLines.lineCount;
		
		cells[0] = new ScrollText();
		cells[0].y = cells[0].targetY = y;
		cells[0].x = cells[0].targetX = 8;
		cells[0].width = width - cells[0].x * 2;
		cells[0].height = cellHeight;
		cells[0].speed = width / 8;
		addChild(cells[0]);
		
		cells[1] = new ScrollText();
		// The second cell starts one full width to the right, outside the visible area. Paging
		// moves the targetX of both cells by width.
		cells[1].x = cells[1].targetX = cells[0].x + width;
		cells[1].y = cells[1].targetY = y;
		cells[1].width = width - cells[0].x * 2;
		cells[1].height = cellHeight;
		cells[1].speed = width / 8;
		addChild(cells[1]);
		
		refreshInfo();
	}
	
	public final boolean keyPressed(int keyCode, int heldKey) {
		// animTick runs from 0 to 19, so the title colour flips every 10 key presses.
		animTick = (animTick + 1) % 20;
		if (animTick == 10)
			title = "#FF0000" + unit.name + "# \u51fa\u6218\uff01";
		else if (animTick == 0)
			title = "#00FF00" + unit.name + "# \u51fa\u6218\uff01";
		
		// updateCells steps the cells on every call. While either cell is still moving, the key is
		// dropped and false is returned.
		if (!updateCells())
			return false;
		
		switch (keyCode) {
		// Back returns true without queueing anything.
		case -7:	// \u8fd4\u56de
			return true;
		case Canvas.KEY_NUM2:	// \u4e0a
			selector.moveUp();
			refreshInfo();
			break;
		case Canvas.KEY_NUM8:	// \u4e0b
			selector.moveDown();
			refreshInfo();
			break;
		case Canvas.KEY_NUM4:	// \u5de6
			pagePrev();
			break;
		case Canvas.KEY_NUM6:	// \u53f3
			pageNext();
			break;
			
		case Canvas.KEY_NUM5:	// \u786e\u5b9a
			// The rest row queues an action with no skill and no targets.
			boolean isRest = selector.getSelectedIndex() >= skills.size();
			if (isRest) {
				ActionTask act = new ActionTask(owner, unit, null, null);
				owner.queueAction(act);
				
				return true;
			}
			
			Skill skill = this.selectedSkill();
			if (skill == null)
				break;
			// If the skill costs more MP than the unit has, a message shows for 2000 ms and the
			// screen stays open.
			if (skill.mpCost > unit.getMp()) {
				new MessageBox("\u5185\u529b\u4e0d\u8db3\uff0c\u8bf7\u4f7f\u7528\u8865\u836f", 2000L).run();
				break;
			}
			
			// targetSide 1 picks from the enemies, and anything else picks from the allies.
			// targetType 2 takes every candidate, and any other type takes one. The skill is
			// passed to chooseTargets only when it targets enemies.
			Monster[] candidates = skill.targetSide == 1? BattleScreen.enemiesOf(owner) : BattleScreen.alliesOf(owner);
			int targetCount = skill.targetType == 2? candidates.length : 1;
			Monster[] targets = owner.chooseTargets(candidates, skill.canTargetDead(), targetCount, skill.targetSide == 1? skill : null);
			
			// A null result from chooseTargets means no target was chosen. The title goes back to
			// the unit's name and attribute, and the screen stays open.
			if (targets == null) {
				owner.setTitle(unit.name 
						+ "(" 
						+ StatusEffect.typeName(unit.species.attribute) 
						+ ")");
				break;
			}
			
			ActionTask act = new ActionTask(owner, unit, skill, targets);
			owner.queueAction(act);
			return true;
		}
		
		return false;
	}
	
	/**
	 * The guard means the modulo never wraps here. With two cells, the page only goes from 0 to 1.
	 */
	private void pageNext() {
		if (page >= cells.length - 1)
			return;
		for (int i = 0; i < cells.length; i++) {
			cells[i].targetX -= width;
		}
		page = (page + 1 + cells.length) % cells.length;
	}
	
	private void pagePrev() {
		if (page <= 0)
			return;
		for (int i = 0; i < cells.length; i++) {
			cells[i].targetX += width;
		}
		page = (page - 1 + cells.length) % cells.length;
	}
	
	private boolean updateCells() {
		boolean stable = true;
		
		for (int i = 0; i < cells.length; i++) {
			cells[i].step();
			// The non-short-circuit &= makes sure every cell is stepped, even after an earlier
			// cell has reported that it is still moving.
			stable &= cells[i].atTarget();
		}
		
		return stable;
	}
	
	public final void onEnter() {
	}
	
	public final void onExit() {
	}
}
