package unnamed;

import javax.microedition.lcdui.Image;

public final class TileSet {
    public TileMap owner;
    public String name;
    public String paletteName;
    public Image image;
    public int count;
    public int tileWidth;
    public int tileHeight;
    public int flags;
    public int transform;
    public byte[] animData;
    public int firstIndex;
    public int columns;
    public int rows;

    public TileSet(final TileMap owner) {
        this.owner = owner;
    }
}
