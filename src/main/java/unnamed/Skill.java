/*
 * Holds one skill's battle data, read as 17 bytes by readBody, and uses it to compute damage, roll
 * a status effect and build a description. Both damage methods use physical stats when the
 * caster's attack exceeds wisdom, and magical ones otherwise, including on a tie. As a Drawable it
 * renders a row with the name and the mana cost.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// 技能类
public final class Skill extends StatusEffect implements Drawable
{
    public int index = -1;  // 技能索引(编号)
    public byte attribute = 0;    // 技能属性
    private int damagePercent = 0;   // 伤害百分比
    public int mpCost = 0;     // 技能消耗的法力
    public int targetSide = 1;    // 目标阵营(1 为敌方)
    public short buffType = 0; // 攻击时可能造成的异常状态
    private byte buffChance = 0; // 造成异常状态的几率(%)
    public byte duration = 0;   // buff持续时间(回合)
    public byte targetType = 1;  // 目标范围(单体还是全体)
    
    private short flatDamage = 0;
    private byte healPercent = 0;
    
    public byte range = 2;
    
    public Skill()
    {
        super((byte) 3);
    }

    protected final void readBody(DataInputStream dis) throws IOException
    {
        // The order and widths of these reads define the record layout; changing one shifts every
        // later field.
        index = dis.readShort();    // [2]
        attribute = dis.readByte(); // [1]
        damagePercent = dis.readShort();   // [2]
        mpCost = dis.readShort();    // [2]
        targetSide = dis.readByte();  // [1]
        buffType = dis.readShort(); // [2]
        buffChance = dis.readByte();// [1]
        duration = dis.readByte();  // [1]
        targetType = dis.readByte();    // [1]
        flatDamage = dis.readShort();   // [2]
        healPercent = dis.readByte();   // [1]
        range = dis.readByte(); // [1]
        // total: 17
    }
    
    /**
        计算技能伤害(按伤害百分比, 取10%浮动)
     */
    public final int calcDamage(Monster caster, Monster victim)
    {
        // 根据施放者 物攻or法攻
        int atk = 0, def = 0;
        if (caster.attack > caster.wisdom)
        {   // 物攻
            atk = caster.attack;
            def = victim.defense;
        }
        else
        {   // 法攻
            atk = caster.wisdom;
            def = victim.wisdom;
        }
        // 输出伤害
        int damage = atk * damagePercent / def / 2;
        damage =  damage + damage * DrawUtil.jitter(10) / 100;
        return damage;
    }
    
    /**
     * 计算技能伤害(含暴击、状态、攻防加成及属性克制), 固定伤害和恢复时返回负值
     */
    public final int calcDamage(Monster caster, Monster victim, boolean critical)
    {
        // Checks run in order: flat damage wins first, then healing, and a damagePercent of -100
        // means the skill deals nothing.
        if (this.flatDamage != 0)
        {
            return -this.flatDamage;    // 固定伤害
        }
        if (this.healPercent != 0)
        {
            return -victim.maxHp * this.healPercent / 100; 
        }
        if (this.damagePercent == -100)
        {
            return 0;
        }
        
        int atk = 0, def = 0, damage = 0;
        if (caster.attack > caster.wisdom)
        {   // 物攻
            atk = caster.attack;
            def = victim.defense;
        }
        else
        {   // 法攻
            atk = caster.wisdom;
            // Magic defense counts three quarters of the victim's wisdom.
            def = victim.wisdom * 3 / 4;
        }
        if (critical) // 如果是暴击, 伤害值为1.5倍
        {
            atk += atk / 2;
        }
        // damagePercent is a bonus on top of atk: atk 100 with 50 gives 150, and with -100 gives
        // 0.
        damage = atk + atk * damagePercent / 100;
        
        // 施放者状态影响伤害
        if (caster.status == 1)
        {
            // Status 1 on the caster halves the damage and status 128 adds half; on the victim,
            // status 4 halves defense and status 256 adds half.
            damage /= 2;
        }
        else if (caster.status == 128)
        {
            damage += damage / 2;
        }
        // 目标状态影响防御
        if (victim.status == 4)
        {
            def /= 2;
        }
        else if (victim.status == 256)
        {
            def += def / 2;
        }
        // 攻防百分比加成
        if (GameWorld.instance.isInParty(caster)
            && GameWorld.instance.player.attackPercent > 0)
        {
            // The player's percentage bonuses apply only to party members: the attack bonus raises
            // damage and the defense bonus raises def.
            damage += damage * GameWorld.instance.player.attackPercent / 100;
        }
        if (GameWorld.instance.isInParty(victim)
            && GameWorld.instance.player.defensePercent > 0)
        {
            def += def * GameWorld.instance.player.defensePercent / 100;
        }
        // Both attribute checks can apply; each one adds or removes half of the current damage.
        if (isStrongAgainst(attribute, victim.species.attribute))
        {   // 属性克制对方时伤害加成
            damage += damage / 2;
        }
        if (isWeakAgainst(attribute, victim.species.attribute))
        {
            damage -= damage / 2;
        }
        damage = damage - def;
        // Defense is subtracted before the spread is applied, and the result never goes below 3.
        return Math.max(3, damage + (damage * DrawUtil.jitter(10) / 100)); // 取10%浮动
    }
    
    /**
     * 检查: 释放技能是否造成异常状态
     */
    public final short rollStatus()
    {
        // Returns buffType only when a buff with a positive duration exists and the random roll
        // below 100 is under buffChance; otherwise it returns 0.
        if (buffType != 0 && duration > 0)
        {
            if (DrawUtil.random(100) < buffChance)
            {
                return buffType;
            }
            return 0;
        }
        return 0;
    }

    public final int measure()
    {
        return DrawUtil.lineHeight;
    }

    public final void paint(Graphics g, int x, int y, int w, boolean selected)
    {
        g.setColor(0xffffff);
        g.drawString(name, x + 4, y, Graphics.LEFT | Graphics.TOP);
        g.drawString("" + mpCost, x + w - 8, y, Graphics.RIGHT | Graphics.TOP);
    }
    
    /**
     * 技能描述
     */
    public final String getDescription()
    {
        String desc = "(" + (this.targetType == 2 ? "全体" : "单体") + ")";
        if (buffType != 0 && duration > 0)
        {
            desc += "" + buffChance + "%" + statusName(buffType) + duration + "回合";
        }
        desc += "\n";
        
        // Damage skills show their total percent, so a damagePercent of 20 reads 伤害120%; the
        // healing text appears only when damagePercent is -100 or lower.
        if (this.damagePercent > -100)
        {
            desc += typeName(attribute) + "属性";
            desc += "伤害" + (this.damagePercent + 100) + "%";
        }
        else if (healPercent != 0)
        {
            desc += "恢复生命" + healPercent + "%";
        }
        
        return desc;
    }
}
