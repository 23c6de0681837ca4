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

	public static ResourceIndex load(final String s) {
		if (s == null) {
			return null;
		}
		InputStream resourceAsStream = null;
		DataInputStream dataInputStream = null;
		try {
			if ((resourceAsStream = "".getClass().getResourceAsStream(s)) == null) {
				return null;
			}
			final ResourceIndex resourceIndex = new ResourceIndex();
			dataInputStream = new DataInputStream(resourceAsStream);
			final short short1;
			if ((short1 = dataInputStream.readShort()) <= 0) {
				return null;
			}
			resourceIndex.names = new String[short1];
			resourceIndex.aliases = new String[short1][];
			for (int i = 0; i < short1; ++i) {
				resourceIndex.names[i] = dataInputStream.readUTF();
				final short short2;
				if ((short2 = dataInputStream.readShort()) > 0) {
					resourceIndex.aliases[i] = new String[short2];
					for (int j = 0; j < short2; ++j) {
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

	public final byte[] loadBytes(final String s) {
		String name = null;
		if (s != null) {
			for (int i = 0; i < this.names.length; ++i) {
				if (this.aliases[i] != null) {
					for (int j = 0; j < this.aliases[i].length; ++j) {
						if (this.aliases[i][j].equals(s)) {
							name = this.names[i];
							break;
						}
					}
				}
				if (name != null) {
					break;
				}
			}
		}
		if (name == null) {
			return null;
		}
		final ResourcePack load;
		if ((load = ResourcePack.load(new StringBuffer().append("/").append(name).toString())) == null) {
			return null;
		}
		return load.getBytes(s);
	}
}
