/*
 * A skill list row that can be written to a data stream and read back. It paints as one centred
 * line with a prefix that marks it as a main or support skill, and it turns a lighter colour when
 * selected.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SkillEntry implements Drawable {
	
	public int star = -1;
	
	/**
	 * \u6280\u80fd\u540d\u5b57.
	 */
	public String name = null;
	
	/**
	 * \u6280\u80fd\u63cf\u8ff0.
	 */
	public String description = null;
	
	/**
	 * \u6280\u80fd\u662f\u5426\u4e3a\u4e3b\u6280\u80fd.
	 */
	public boolean mainSkill = false;
	
	public final void save(DataOutputStream dos) throws IOException {
		// load reads the fields in this same order: a byte, a boolean, then two UTF strings. Null
		// strings are written as empty strings, so loaded entries never have null text. star is
		// stored as a byte, so only values from -128 to 127 survive, and the default of -1 is one
		// of them.
		dos.writeByte(star);
		dos.writeBoolean(mainSkill);
		dos.writeUTF(name == null ? "" : name);
		dos.writeUTF(description == null ? "" : description);
	}
	
	public final int measure() {
		return DrawUtil.lineHeight;
	}
	
	public final void paint(Graphics g, int sx, int sy, int width, boolean selected) {
		if (selected)
			g.setColor(0xf9dd89);
		else
			g.setColor(0);
		
		if (mainSkill)
			g.drawString("[\u4e3b]" + name, sx + width / 2, sy, Graphics.TOP | Graphics.HCENTER);
		else
			g.drawString("[\u652f]" + name, sx + width / 2, sy, Graphics.TOP | Graphics.HCENTER);
	}
	
	public static SkillEntry load(DataInputStream dis) throws IOException {
		SkillEntry res = new SkillEntry();
		
		res.star = dis.readByte();
		res.mainSkill = dis.readBoolean();
		res.name = dis.readUTF();
		res.description = dis.readUTF();
		
		return res;
	}
}
