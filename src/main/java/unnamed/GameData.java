package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class GameData {
	public int version = 0;
	public int width = 0;
	public int height = 0;
	public int format = 2;
	public String title = "";
	public String author = "";

	public int flags = 0;

	public byte[][] chunks = null;

	public byte[] code = null;
	public Header header = null;

	public SpriteAnimation[] names = null;

	public Monster[] components = null;

	public byte[] extra = null;

	public ListItem2[] links = null;

	public SkillEntry root = null;
	public SkillEntry[] children = null;

	public byte mode = 0;
	public ListEntryRenderer[] states = null;

	public byte spare = 0;
	public byte tier = 0;
	public short[] limits = null;

	//最后两项可选，读取失败时保留默认值
	public short checksum = 0;
	public byte tail = 0;

	/**
	 * 从输入流中读取游戏数据对象
	 *
	 * @param in 数据输入流
	 * @return 游戏数据对象，如果失败则为null
	 */
	public static GameData read(DataInputStream in) {
		GameData data = new GameData();
		//创建状态列表实例，最多50项
		data.states = new ListEntryRenderer[Math.min(50, GameResources.monsters.length)];
		for (int i = 0; i < data.states.length; i++) {
			data.states[i] = new ListEntryRenderer();
			data.states[i].entry = GameResources.monsters[i];
			data.states[i].selected = false;
		}

		try {
			//读取版本
			data.version = in.readInt();
			//读取元数据区块
			data.title = in.readUTF();
			data.author = in.readUTF();
			data.width = in.readInt();
			data.height = in.readInt();
			data.format = in.readByte();

			//读取附加信息区块
			data.flags = in.readInt();

			//读取数据块区块
			int i, j;
			int chunkCount = DrawUtil.toUnsigned(in.readByte());
			data.chunks = new byte[chunkCount][];
			for (i = 0; i < chunkCount; i++) {
				int chunkSize = in.readInt();
				data.chunks[i] = readBlock(in, chunkSize);
			}

			//读取skill区块
			data.links = new ListItem2[DrawUtil.toUnsigned(in.readByte())];
			for (i = 0; i < data.links.length; i++) {
				if (in.readBoolean()) {
					ListItem2 item = new ListItem2();
					item.level = DrawUtil.toUnsigned(in.readByte());
					item.skill = GameResources.findRecord(in.readShort());
					if (item.skill == null) continue;
					data.links[i] = item;
				}
			}

			//读取动作区块
			short codeSize = in.readShort();
			data.code = new byte[codeSize];
			for (i = 0; i < codeSize; i++) {
				data.code[i] = in.readByte();
			}

			//读取配置区块
			data.header = new Header();
			data.header.readFull(in);

			//读取素材区块
			byte materialCount = in.readByte();
			if (materialCount > 0) {
				data.names = new SpriteAnimation[materialCount];
				for (i = 0; i < materialCount; i++) {
					data.names[i] = new SpriteAnimation(in.readUTF());
					data.names[i].index = in.readByte();
				}
			}

			//读取组件区块
			byte masterCount = in.readByte();
			if (masterCount > 0) {
				data.components = new Monster[masterCount];
				for (i = 0; i < masterCount; i++) {
					data.components[i] = new Monster(null);
					data.components[i].load(in);
				}
			}

			//读取技能树区块
			if (in.readBoolean())
				data.root = SkillEntry.load(in);

			//读取额外的技能树区块
			byte extra = in.readByte();
			if (extra > 0) {
				data.children = new SkillEntry[extra];
				for (i = 0; i < extra; i++) {
					data.children[i] = SkillEntry.load(in);
				}
			}

			//读取额外数据区块
			int extraDataLength = in.readInt();
			if (extraDataLength <= 0) {
				data.extra = null;
			} else {
				data.extra = readBlock(in, extraDataLength);
			}

			data.mode = in.readByte();

			//读取已选状态区块
			byte cursorMax = in.readByte();
			if (cursorMax > 0) {
				for (i = 0; i < cursorMax; i++) {
					short id = in.readShort();
					for (j = 0; j < data.states.length; j++) {
						if (data.states[j].entry.id == id) {
							data.states[j].selected = true;
						}
					}
				}
			}

			//读取详细设定区块
			data.spare = in.readByte();
			data.tier = in.readByte();
			data.limits = new short[3];
			for (i = 0; i < data.limits.length; i++) {
				data.limits[i] = in.readShort();
			}
		} catch (Exception cause) {
			cause.printStackTrace();
			return null;
		}

		try {
			//可选数据，缺失时忽略
			data.checksum = in.readShort();
			data.tail = in.readByte();
		} catch (Exception exception) {

		}

		return data;
	}

	/**
	 * 从输入流中分段读取指定长度的字节，内存随实际读到的数据增长
	 *
	 * @param in   数据输入流
	 * @param size 字节数
	 * @return 读取的字节数组
	 * @throws IOException IO异常或数据不足
	 */
	private static byte[] readBlock(DataInputStream in, int size) throws IOException {
		if (size < 0) {
			throw new IOException("negative block size: " + size);
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] block = new byte[Math.min(size, 8192)];
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(block, 0, Math.min(remaining, block.length));
			if (n < 0) {
				throw new EOFException();
			}
			buffer.write(block, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

	/**
	 * 将游戏数据对象序列化为字节数组
	 *
	 * @return 字节数组，失败则为null
	 */
	public final byte[] toBytes() {
		final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(byteBuffer);

		try {
			//写入版本
			out.writeInt(this.version);
			//写入元数据区块
			out.writeUTF(this.title);
			out.writeUTF(this.author);
			out.writeInt(this.width);
			out.writeInt(this.height);
			out.writeByte(this.format);

			//写入附加信息区块
			out.writeInt(this.flags);

			//写入数据块区块
			writeChunks(out);

			//写入skill区块
			writeLinks(out);

			//写入动作区块
			writeCode(out);

			//写入配置区块和素材区块
			writeHeaderAndNames(out);

			//写入组件区块
			writeComponents(out);

			//写入技能树相关区块
			writeStructures(out);

			//写入额外数据区块
			if (this.extra == null) {
				out.writeInt(0);
			} else {
				out.writeInt(this.extra.length);
				out.write(this.extra);
			}

			//写入游戏模式
			out.writeByte(this.mode);

			//写入已选状态区块
			writeStates(out);

			//写入详细设定区块
			out.writeByte(this.spare);
			out.writeByte(this.tier);
			for (int i = 0; i < this.limits.length; i++) {
				out.writeShort(this.limits[i]);
			}

			out.writeShort(this.checksum);
			out.writeByte(this.tail);

			return byteBuffer.toByteArray();
		} catch (Exception cause) {
			cause.printStackTrace();
			return null;
		} finally {
			DrawUtil.close(byteBuffer);
			DrawUtil.close(out);
		}
	}

	/**
	 * 写入已选状态区块
	 *
	 * @param out 数据输出流
	 * @throws IOException IO异常
	 */
	private void writeStates(DataOutputStream out) throws IOException {
		int clear = 0;
		for (int i = 0; i < this.states.length; i++) {
			if (this.states[i].selected) {
				clear += 1;
			}
		}
		out.writeByte(clear);

		for (int i = 0; i < this.states.length; i++) {
			if (this.states[i].selected) {
				out.writeShort(this.states[i].entry.id);
			}
		}
	}

	/**
	 * 写入技能树相关区块
	 *
	 * @param out 数据输出流
	 * @throws IOException IO异常
	 */
	private void writeStructures(DataOutputStream out) throws IOException {
		if (this.root == null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			this.root.save(out);
		}

		if (this.children == null || this.children.length == 0) {
			out.writeByte(0);
		} else {
			out.writeByte(this.children.length);
			for (int i = 0; i < this.children.length; i++) {
				this.children[i].save(out);
			}
		}
	}

	/**
	 * 写入组件区块
	 *
	 * @param out 数据输出流
	 * @throws IOException IO异常
	 */
	private void writeComponents(DataOutputStream out) throws IOException {
		if (this.components == null) {
			out.writeByte(0);
		} else {
			out.writeByte(this.components.length);
			for (int i = 0; i < this.components.length; i++) {
				this.components[i].save(out);
			}
		}
	}

	/**
	 * 写入配置区块和素材区块
	 *
	 * @param out 数据输出流
	 * @throws IOException IO异常
	 */
	private void writeHeaderAndNames(DataOutputStream out) throws IOException {
		out.write(this.header.serialize());

		if (this.names == null) {
			out.writeByte(0);
		} else {
			out.writeByte(this.names.length);
			for (int i = 0; i < this.names.length; i++) {
				out.writeUTF(this.names[i].resourceName);
				out.writeByte(this.names[i].index);
			}
		}
	}

	/**
	 * 写入动作区块
	 *
	 * @param out 数据输出流
	 * @throws IOException IO异常
	 */
	private void writeCode(DataOutputStream out) throws IOException {
		out.writeShort(this.code.length);
		for (int i = 0; i < this.code.length; i++) {
			out.writeByte(this.code[i]);
		}
	}

	/**
	 * 写入数据块区块
	 *
	 * @param out 数据输出流
	 * @throws IOException IO异常
	 */
	private void writeChunks(DataOutputStream out) throws IOException {
		out.writeByte(DrawUtil.toByte(this.chunks.length));
		for (int i = 0; i < this.chunks.length; i++) {
			out.writeInt(this.chunks[i].length);
			out.write(this.chunks[i]);
		}
	}

	/**
	 * 写入skill区块
	 *
	 * @param out 数据输出流
	 * @throws IOException IO异常
	 */
	private void writeLinks(DataOutputStream out) throws IOException {
		out.writeByte(DrawUtil.toByte(this.links.length));
		for (int i = 0; i < this.links.length; i++) {
			ListItem2 item = this.links[i];
			if (this.links[i] == null) {
				out.writeBoolean(false);
			} else {
				out.writeBoolean(true);
				out.writeByte(DrawUtil.toByte(item.level));
				out.writeShort(item.skill.code);
			}
		}
	}

}
