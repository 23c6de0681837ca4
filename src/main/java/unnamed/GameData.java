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
		//创建图鉴列表，最多50项
		data.states = new ListEntryRenderer[Math.min(50, GameResources.monsters.length)];
		for (int i = 0; i < data.states.length; i++) {
			data.states[i] = new ListEntryRenderer();
			data.states[i].entry = GameResources.monsters[i];
			data.states[i].selected = false;
		}

		try {
			//读取点数
			data.version = in.readInt();
			//读取地图名、存档时间、位置和朝向
			data.title = in.readUTF();
			data.author = in.readUTF();
			data.width = in.readInt();
			data.height = in.readInt();
			data.format = in.readByte();

			//读取地图编号
			data.flags = in.readInt();

			//读取各地图的状态
			int i, j;
			int chunkCount = DrawUtil.toUnsigned(in.readByte());
			data.chunks = new byte[chunkCount][];
			for (i = 0; i < chunkCount; i++) {
				int chunkSize = in.readInt();
				data.chunks[i] = readBlock(in, chunkSize);
			}

			//读取物品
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

			//读取变量
			short codeSize = in.readShort();
			data.code = new byte[codeSize];
			for (i = 0; i < codeSize; i++) {
				data.code[i] = in.readByte();
			}

			//读取主角
			data.header = new Header();
			data.header.readFull(in);

			//读取跟随者
			byte followerCount = in.readByte();
			if (followerCount > 0) {
				data.names = new SpriteAnimation[followerCount];
				for (i = 0; i < followerCount; i++) {
					data.names[i] = new SpriteAnimation(in.readUTF());
					data.names[i].index = in.readByte();
				}
			}

			//读取队伍
			byte partySize = in.readByte();
			if (partySize > 0) {
				data.components = new Monster[partySize];
				for (i = 0; i < partySize; i++) {
					data.components[i] = new Monster(null);
					data.components[i].load(in);
				}
			}

			//读取主线任务
			if (in.readBoolean())
				data.root = SkillEntry.load(in);

			//读取任务列表
			byte questCount = in.readByte();
			if (questCount > 0) {
				data.children = new SkillEntry[questCount];
				for (i = 0; i < questCount; i++) {
					data.children[i] = SkillEntry.load(in);
				}
			}

			//读取仓库数据
			int extraDataLength = in.readInt();
			if (extraDataLength <= 0) {
				data.extra = null;
			} else {
				data.extra = readBlock(in, extraDataLength);
			}

			data.mode = in.readByte();

			//读取图鉴中已见过的怪物
			byte seenCount = in.readByte();
			if (seenCount > 0) {
				for (i = 0; i < seenCount; i++) {
					short id = in.readShort();
					for (j = 0; j < data.states.length; j++) {
						if (data.states[j].entry.id == id) {
							data.states[j].selected = true;
						}
					}
				}
			}

			//读取标志、开关和存档点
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
			//写入点数
			out.writeInt(this.version);
			//写入地图名、存档时间、位置和朝向
			out.writeUTF(this.title);
			out.writeUTF(this.author);
			out.writeInt(this.width);
			out.writeInt(this.height);
			out.writeByte(this.format);

			//写入地图编号
			out.writeInt(this.flags);

			//写入各地图的状态
			writeMapStates(out);

			//写入物品
			writeItems(out);

			//写入变量
			writeVariables(out);

			//写入主角和跟随者
			writePlayerAndFollowers(out);

			//写入队伍
			writeParty(out);

			//写入主线任务和任务列表
			writeQuests(out);

			//写入仓库数据
			if (this.extra == null) {
				out.writeInt(0);
			} else {
				out.writeInt(this.extra.length);
				out.write(this.extra);
			}

			//写入游戏模式
			out.writeByte(this.mode);

			//写入图鉴中已见过的怪物
			writeSeenMonsters(out);

			//写入标志、开关和存档点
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
	 * 写入图鉴中已见过的怪物
	 *
	 * @param out 数据输出流
	 * @throws IOException IO异常
	 */
	private void writeSeenMonsters(DataOutputStream out) throws IOException {
		int seenCount = 0;
		for (int i = 0; i < this.states.length; i++) {
			if (this.states[i].selected) {
				seenCount += 1;
			}
		}
		out.writeByte(seenCount);

		for (int i = 0; i < this.states.length; i++) {
			if (this.states[i].selected) {
				out.writeShort(this.states[i].entry.id);
			}
		}
	}

	/**
	 * 写入主线任务和任务列表
	 *
	 * @param out 数据输出流
	 * @throws IOException IO异常
	 */
	private void writeQuests(DataOutputStream out) throws IOException {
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
	 * 写入队伍
	 *
	 * @param out 数据输出流
	 * @throws IOException IO异常
	 */
	private void writeParty(DataOutputStream out) throws IOException {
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
	 * 写入主角和跟随者
	 *
	 * @param out 数据输出流
	 * @throws IOException IO异常
	 */
	private void writePlayerAndFollowers(DataOutputStream out) throws IOException {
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
	 * 写入变量
	 *
	 * @param out 数据输出流
	 * @throws IOException IO异常
	 */
	private void writeVariables(DataOutputStream out) throws IOException {
		out.writeShort(this.code.length);
		for (int i = 0; i < this.code.length; i++) {
			out.writeByte(this.code[i]);
		}
	}

	/**
	 * 写入各地图的状态
	 *
	 * @param out 数据输出流
	 * @throws IOException IO异常
	 */
	private void writeMapStates(DataOutputStream out) throws IOException {
		out.writeByte(DrawUtil.toByte(this.chunks.length));
		for (int i = 0; i < this.chunks.length; i++) {
			out.writeInt(this.chunks[i].length);
			out.write(this.chunks[i]);
		}
	}

	/**
	 * 写入物品
	 *
	 * @param out 数据输出流
	 * @throws IOException IO异常
	 */
	private void writeItems(DataOutputStream out) throws IOException {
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
