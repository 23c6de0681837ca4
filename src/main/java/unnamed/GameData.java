/*
 * Holds one save game's state and converts it to and from a fixed binary layout. read fills a new
 * GameData field by field from a DataInputStream, and toBytes writes the same fields in the same
 * order through small write helpers, so the two must change together. read seeds the bestiary from
 * GameResources.monsters before parsing and then only marks entries seen by id. Any failure in the
 * main section makes read return null, while the trailing achievement short and byte may be
 * absent. toBytes returns null on failure and needs mapStates, items, variables, player, bestiary
 * and savePoint non-null, as read leaves them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class GameData {
	public int points = 0;
	public int tileX = 0;
	public int tileY = 0;
	public int facing = 2;
	public String mapName = "";
	public String timestamp = "";

	public int mapId = 0;

	/**
	 * One raw byte block per map; read takes the count from a single byte and each block length
	 * from an int.
	 */
	public byte[][] mapStates = null;

	public byte[] variables = null;
	public Header player = null;

	/**
	 * Left null by read when the stored count is zero or negative; toBytes then writes count 0.
	 */
	public SpriteAnimation[] followers = null;

	public Monster[] party = null;

	/**
	 * Null when the stored length is zero or negative; toBytes writes it back as length 0.
	 */
	public byte[] storageData = null;

	/**
	 * A slot stays null when it was empty or its record code did not resolve through
	 * GameResources.findRecord.
	 */
	public ItemStack[] items = null;

	public SkillEntry mainQuest = null;
	public SkillEntry[] quests = null;

	public byte questState = 0;
	/**
	 * Rebuilt by read from the first monsters of GameResources; only the seen flags come from the
	 * stream.
	 */
	public ListEntryRenderer[] bestiary = null;

	public byte recipeFlags = 0;
	public byte destinationFlags = 0;
	/**
	 * read always fills three shorts; toBytes writes however many the array holds.
	 */
	public short[] savePoint = null;

	//最后两项可选，读取失败时保留默认值
	public short achievementPoints = 0;
	public byte achievementFlags = 0;

	/**
	 * 从输入流中读取游戏数据对象
	 *
	 * @param in 数据输入流
	 * @return 游戏数据对象，如果失败则为null
	 */
	public static GameData read(DataInputStream in) {
		GameData data = new GameData();
		//创建图鉴列表，最多50项
		data.bestiary = new ListEntryRenderer[Math.min(50, GameResources.monsters.length)];
		for (int i = 0; i < data.bestiary.length; i++) {
			data.bestiary[i] = new ListEntryRenderer();
			data.bestiary[i].entry = GameResources.monsters[i];
			data.bestiary[i].seen = false;
		}

		try {
			//读取点数
			data.points = in.readInt();
			//读取地图名、存档时间、位置和朝向
			data.mapName = in.readUTF();
			data.timestamp = in.readUTF();
			data.tileX = in.readInt();
			data.tileY = in.readInt();
			data.facing = in.readByte();

			//读取地图编号
			data.mapId = in.readInt();

			//读取各地图的状态
			int i, j;
			int chunkCount = DrawUtil.toUnsigned(in.readByte());
			data.mapStates = new byte[chunkCount][];
			for (i = 0; i < chunkCount; i++) {
				int chunkSize = in.readInt();
				// readBlock grows its buffer only as bytes arrive, so a huge size from a short
				// stream ends in EOFException rather than one large allocation; a negative size
				// throws IOException.
				data.mapStates[i] = readBlock(in, chunkSize);
			}

			//读取物品
			data.items = new ItemStack[DrawUtil.toUnsigned(in.readByte())];
			for (i = 0; i < data.items.length; i++) {
				if (in.readBoolean()) {
					ItemStack item = new ItemStack();
					item.count = DrawUtil.toUnsigned(in.readByte());
					item.item = GameResources.findRecord(in.readShort());
					// The count and code bytes have already been consumed, so skipping the slot
					// keeps the stream aligned for the next item.
					if (item.item == null) continue;
					data.items[i] = item;
				}
			}

			//读取变量
			short codeSize = in.readShort();
			data.variables = new byte[codeSize];
			for (i = 0; i < codeSize; i++) {
				data.variables[i] = in.readByte();
			}

			//读取主角
			data.player = new Header();
			// readFull must consume exactly the bytes toBytes writes from player.serialize(),
			// since no length prefix separates them.
			data.player.readFull(in);

			//读取跟随者
			byte followerCount = in.readByte();
			// The count is a signed byte, so zero or a negative value leaves followers null and
			// reads nothing more.
			if (followerCount > 0) {
				data.followers = new SpriteAnimation[followerCount];
				for (i = 0; i < followerCount; i++) {
					data.followers[i] = new SpriteAnimation(in.readUTF());
					data.followers[i].index = in.readByte();
				}
			}

			//读取队伍
			byte partySize = in.readByte();
			if (partySize > 0) {
				data.party = new Monster[partySize];
				for (i = 0; i < partySize; i++) {
					// The monster is built empty and then filled by load from the stream.
					data.party[i] = new Monster(null);
					data.party[i].load(in);
				}
			}

			//读取主线任务
			if (in.readBoolean())
				data.mainQuest = SkillEntry.load(in);

			//读取任务列表
			byte questCount = in.readByte();
			if (questCount > 0) {
				data.quests = new SkillEntry[questCount];
				for (i = 0; i < questCount; i++) {
					data.quests[i] = SkillEntry.load(in);
				}
			}

			//读取仓库数据
			int extraDataLength = in.readInt();
			if (extraDataLength <= 0) {
				data.storageData = null;
			} else {
				data.storageData = readBlock(in, extraDataLength);
			}

			data.questState = in.readByte();

			//读取图鉴中已见过的怪物
			byte seenCount = in.readByte();
			// Each stored id sets seen on every bestiary entry whose id equals it.
			if (seenCount > 0) {
				for (i = 0; i < seenCount; i++) {
					short id = in.readShort();
					for (j = 0; j < data.bestiary.length; j++) {
						if (data.bestiary[j].entry.id == id) {
							data.bestiary[j].seen = true;
						}
					}
				}
			}

			//读取标志、开关和存档点
			data.recipeFlags = in.readByte();
			data.destinationFlags = in.readByte();
			data.savePoint = new short[3];
			for (i = 0; i < data.savePoint.length; i++) {
				data.savePoint[i] = in.readShort();
			}
		} catch (Exception cause) {
			cause.printStackTrace();
			return null;
		}

		// If the stream ends here the defaults stay; if the short is read but the byte fails,
		// achievementPoints keeps the read value and achievementFlags stays 0.
		try {
			//可选数据，缺失时忽略
			data.achievementPoints = in.readShort();
			data.achievementFlags = in.readByte();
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
		// Buffers are capped at 8192 bytes; for size 20000 the loop asks for 8192, 8192 and 3616
		// bytes, looping further whenever read returns fewer.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] block = new byte[Math.min(size, 8192)];
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(block, 0, Math.min(remaining, block.length));
			// A return of -1 before size bytes arrive means the stream is shorter than its
			// declared block.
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
			out.writeInt(this.points);
			//写入地图名、存档时间、位置和朝向
			out.writeUTF(this.mapName);
			out.writeUTF(this.timestamp);
			out.writeInt(this.tileX);
			out.writeInt(this.tileY);
			out.writeByte(this.facing);

			//写入地图编号
			out.writeInt(this.mapId);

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
			if (this.storageData == null) {
				// Length 0 stands for no storage data, matching the non-positive check in read.
				out.writeInt(0);
			} else {
				out.writeInt(this.storageData.length);
				out.write(this.storageData);
			}

			//写入游戏模式
			out.writeByte(this.questState);

			//写入图鉴中已见过的怪物
			writeSeenMonsters(out);

			//写入标志、开关和存档点
			out.writeByte(this.recipeFlags);
			out.writeByte(this.destinationFlags);
			for (int i = 0; i < this.savePoint.length; i++) {
				out.writeShort(this.savePoint[i]);
			}

			// The optional achievement fields are always written, so new output carries them.
			out.writeShort(this.achievementPoints);
			out.writeByte(this.achievementFlags);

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
		for (int i = 0; i < this.bestiary.length; i++) {
			if (this.bestiary[i].seen) {
				seenCount += 1;
			}
		}
		// The count must precede the ids; the bestiary holds at most 50 entries, so it fits the
		// signed byte read expects.
		out.writeByte(seenCount);

		for (int i = 0; i < this.bestiary.length; i++) {
			if (this.bestiary[i].seen) {
				out.writeShort(this.bestiary[i].entry.id);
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
		if (this.mainQuest == null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			this.mainQuest.save(out);
		}

		// Null and empty both write count 0, which read turns back into null quests.
		if (this.quests == null || this.quests.length == 0) {
			out.writeByte(0);
		} else {
			out.writeByte(this.quests.length);
			for (int i = 0; i < this.quests.length; i++) {
				this.quests[i].save(out);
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
		// A null party writes count 0, which read turns back into null.
		if (this.party == null) {
			out.writeByte(0);
		} else {
			out.writeByte(this.party.length);
			for (int i = 0; i < this.party.length; i++) {
				this.party[i].save(out);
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
		// Player bytes are written raw with no length prefix.
		out.write(this.player.serialize());

		if (this.followers == null) {
			out.writeByte(0);
		} else {
			out.writeByte(this.followers.length);
			for (int i = 0; i < this.followers.length; i++) {
				out.writeUTF(this.followers[i].resourceName);
				out.writeByte(this.followers[i].index);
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
		out.writeShort(this.variables.length);
		for (int i = 0; i < this.variables.length; i++) {
			out.writeByte(this.variables[i]);
		}
	}

	/**
	 * 写入各地图的状态
	 *
	 * @param out 数据输出流
	 * @throws IOException IO异常
	 */
	private void writeMapStates(DataOutputStream out) throws IOException {
		// read interprets this count byte through DrawUtil.toUnsigned.
		out.writeByte(DrawUtil.toByte(this.mapStates.length));
		for (int i = 0; i < this.mapStates.length; i++) {
			out.writeInt(this.mapStates[i].length);
			out.write(this.mapStates[i]);
		}
	}

	/**
	 * 写入物品
	 *
	 * @param out 数据输出流
	 * @throws IOException IO异常
	 */
	private void writeItems(DataOutputStream out) throws IOException {
		out.writeByte(DrawUtil.toByte(this.items.length));
		for (int i = 0; i < this.items.length; i++) {
			ItemStack item = this.items[i];
			// An empty slot writes only the false flag, which read skips without reading count or
			// code.
			if (this.items[i] == null) {
				out.writeBoolean(false);
			} else {
				out.writeBoolean(true);
				out.writeByte(DrawUtil.toByte(item.count));
				// The record code is what read resolves again through GameResources.findRecord.
				out.writeShort(item.item.code);
			}
		}
	}

}
