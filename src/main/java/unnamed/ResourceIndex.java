/*
 * Reads an index resource that lists pack names, each with the entry names it contains, and
 * fetches an entry's bytes by loading the first pack that lists it. The format is a short count,
 * then for each pack a UTF name, a short alias count and that many UTF names.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceIndex {
	private String[] names;
	private String[][] aliases;

	private ResourceIndex() {
		this.names = null;
		this.aliases = null;
	}

	public static ResourceIndex load(final String path) {
		if (path == null) {
			return null;
		}
		InputStream resourceAsStream = null;
		DataInputStream dataInputStream = null;
		try {
			// A missing resource, a count of 0 or less, or any exception gives null, so a returned
			// index always has its names filled.
			if ((resourceAsStream = "".getClass().getResourceAsStream(path)) == null) {
				return null;
			}
			final ResourceIndex resourceIndex = new ResourceIndex();
			dataInputStream = new DataInputStream(resourceAsStream);
			final short count;
			if ((count = dataInputStream.readShort()) <= 0) {
				return null;
			}
			resourceIndex.names = new String[count];
			resourceIndex.aliases = new String[count][];
			for (int i = 0; i < count; ++i) {
				resourceIndex.names[i] = dataInputStream.readUTF();
				final short aliasCount;
				// A count of 0 or less leaves that pack's alias array null, and loadBytes skips
				// such packs.
				if ((aliasCount = dataInputStream.readShort()) > 0) {
					resourceIndex.aliases[i] = new String[aliasCount];
					for (int j = 0; j < aliasCount; ++j) {
						resourceIndex.aliases[i][j] = dataInputStream.readUTF();
					}
				}
			}
			return resourceIndex;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DrawUtil.close(resourceAsStream);
			DrawUtil.close(dataInputStream);
		}
		return null;
	}

	public final byte[] loadBytes(final String entryName) {
		String packName = null;
		if (entryName != null) {
			for (int i = 0; i < this.names.length; ++i) {
				if (this.aliases[i] != null) {
					for (int j = 0; j < this.aliases[i].length; ++j) {
						if (this.aliases[i][j].equals(entryName)) {
							packName = this.names[i];
							break;
						}
					}
				}
				if (packName != null) {
					break;
				}
			}
		}
		if (packName == null) {
			return null;
		}
		final ResourcePack pack;
		// The pack is loaded again on every call, from its name with a leading slash.
		if ((pack = ResourcePack.load(new StringBuffer().append("/").append(packName).toString())) == null) {
			return null;
		}
		return pack.getBytes(entryName);
	}
}
