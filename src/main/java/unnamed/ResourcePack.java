/*
 * Loads a packed resource file laid out as a big-endian short count, then count pairs of UTF name
 * and int size, then each entry's bytes in the same order. load returns null when the path is null
 * or when any of the three arrays was never read. getBytes finds entries by a linear search on the
 * name. getImage drops a leading slash and decodes the bytes with Image.createImage.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourcePack {
   private String[] names = null;
   private int[] sizes = null;
   private byte[][] data = null;
   private static Hashtable cache = new Hashtable();

   public static ResourcePack load(String path) {
      if (path == null) {
         return null;
      } else {
         // A pack already present in the cache is returned as is.
         ResourcePack cachedPack = (ResourcePack)cache.get(path);
         if (cachedPack != null) {
            return cachedPack;
         } else {
            ResourcePack loadedPack = new ResourcePack(path);
            // A missing stream or a count of zero or less leaves the arrays null, so the pack is
            // rejected.
            return loadedPack.names != null && loadedPack.sizes != null && loadedPack.data != null ? loadedPack : null;
         }
      }
   }

   private ResourcePack(String path) {
      this.readResource(path);
   }

   private void readResource(String path) {
      if (path != null) {
         InputStream is = null;
         DataInputStream dis = null;

         try {
            if ((is = this.getClass().getResourceAsStream(path)) == null) {
               return;
            }

            dis = new DataInputStream(is);
            // readShort is signed, so a count above 32767 reads as negative and is rejected.
            int count = dis.readShort();
            if (count <= 0) {
               return;
            }

            this.names = new String[count];
            this.sizes = new int[count];

            for (int i = 0; i < count; i++) {
               this.names[i] = dis.readUTF();
               this.sizes[i] = dis.readInt();
            }

            this.data = new byte[count][];

            for (int i = 0; i < count; i++) {
               this.data[i] = new byte[this.sizes[i]];
               dis.readFully(this.data[i]);
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         } finally {
            // Both streams are closed here, on the early returns and after exceptions as well.
            DrawUtil.close(is);
            DrawUtil.close(dis);
         }
      }
   }

   public final byte[] getBytes(String name) {
      if (this.names == null || this.data == null || name == null || this.sizes == null) {
         return null;
      }

      for (int i = 0; i < this.names.length; i++) {
         // If names repeat, the first match is returned.
         if (this.names[i].equals(name)) {
            return this.data[i];
         }
      }

      return null;
   }

   public final Image getImage(String name) {
      if (name == null) {
         return null;
      } else {
         // Names are stored without a leading slash, so "/a.png" and "a.png" find the same entry.
         if (name.startsWith("/")) {
            name = name.substring(1);
         }

         byte[] bytes = this.getBytes(name);
         return bytes == null ? null : Image.createImage(bytes, 0, bytes.length);
      }
   }
}
