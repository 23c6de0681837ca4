/*
 * Loads one level from the resource "/<levelId>.m", keeps its tile layers, tile sets, collision
 * bits and map objects, and draws them through a scrolling camera. load() parses the stream
 * through readLayout and readObjects and must run before loadImages(), update() or paint(), which
 * all use the tile sets that readLayout builds. update() advances tile animations on a 300 ms
 * timer and moves actors and the cloud. paint() draws the layers row by row and draws actors after
 * each row of the last layer, so lower rows cover higher ones. The same map data serves
 * walkability tests, a best-first path search, scene script lookup and the saving and restoring of
 * object state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Filled by readObjects during load; stays null when the stream holds no objects, so every
     * loop over it checks for null first.
     */
    public MapObject [] mapObjects = null;
    /**
     * Set in load when the level's cloud byte equals 0; only then is the cloud sprite created.
     */
    private boolean cloudEnabled = false;
    /**
     * Drifting sprite that updateCloud moves and paint draws over everything else; null when the
     * level has no cloud.
     */
    private SpriteAnimation cloud = null;
    public int levelId = -1;
    public String levelName = null;
    /**
     * Number of tile layers; readLayout overwrites the default from the first layout byte.
     */
    private int layers = 1;
    public int rows = 0;
    public int columns = 0;
    /**
     * Top-left of the view in map pixels, where each map cell is 16 pixels; centerOn keeps it
     * inside the map.
     */
    public int cameraX = 0;
    public int cameraY = 0;
    /**
     * Two bytes per cell per layer: the tile-set index, then the tile index within that set. A
     * cell sits at layer*rows*columns*2 + (row*columns+col)*2, and an empty cell holds -1 in both
     * bytes.
     */
    private byte [] tilePlacements = null;
    private TileSet [] tileSets = null;
    /**
     * Raw level resource, kept after load so loadSceneData can parse it again without reading the
     * resource a second time.
     */
    private byte [] levelBytes = null;
    /**
     * One bit per cell in row-major order, lowest bit first within each byte; a set bit makes
     * isWalkable reject the cell.
     */
    private byte [] tileColBits = null;
    /**
     * Centers a map that is smaller than the screen; readLayout sets these, and they stay 0 when
     * the map is at least as large as the screen.
     */
    public int mapOffsetX = 0;
    public int mapOffsetY = 0;
    /**
     * 1 shakes the screen and 2 fills it; any nonzero value starts the cycle in paint, alternating
     * effectFrames effect frames with pauseFrames normal frames.
     */
    public int effectMode = 0;
    public int pauseFrames = 0;
    private int effectPlayed = 0;
    public int effectFrames = 0;
    private int pausePlayed = 0;
    public int effectArg = 0;
    /**
     * Time of the last tile-animation step, used by update to advance frames no more than once per
     * 300 ms.
     */
    private long lastTimer = 0;
    public int battleBackground = 0;
    public byte encounterRate = 10;
    public byte minEncounter = 1;
    public byte maxEncounter = 3;
    public Vector encounters = new Vector();
    
    /**
     * Only stores the id; no data is read until load() is called.
     */
    public TileMap(int _levelId)
    {
        levelId = _levelId;
    }

    /**
     * Followers are updated only while followersActive is set; then the player, then the map
     * objects, with each array walked from its last element to its first.
     */
    public final void updateActors()
    {
        if (GameWorld.instance.followersActive && GameWorld.instance.followers != null)
        {
            for (int i = GameWorld.instance.followers.length - 1; i >= 0; i--)
            {
                GameWorld.instance.followers[i].update();
            }
        }

        if (GameWorld.instance.player != null)
        {
            GameWorld.instance.player.update();
        }

        if (mapObjects != null)
        {
            for (int i = mapObjects.length - 1; i >= 0; i--)
            {
                mapObjects[i].update();
            }
        }
    }

    /**
     * Effect cycle, traced with effectFrames 3 and pauseFrames 2: calls 1 to 3 apply the effect
     * and return without drawing the map; the third call resets pausePlayed. Calls 4 and 5 draw
     * the map, and the fifth call resets effectPlayed, so call 6 starts the effect again. With
     * pauseFrames 0 the effect runs once, and after that the map is drawn on every call because
     * effectPlayed is never reset.
     */
    public final void paint(Graphics g)
    {
        boolean effectDrawn = false;
        if (effectMode != 0)
        {
            if (effectPlayed < effectFrames)
            {
                effectPlayed++;
                Graphics gfx = GameScreen.gfx;

                switch (effectMode)
                {
                    case 1: // shake the screen
                        // Undoes the previous frame's shake offset before adding a new one, so the
                        // offsets do not build up across frames.
                        gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
                        gfx.translate(DrawUtil.jitter(effectArg), DrawUtil.jitter(effectArg));
                        break;

                    case 2: // fill the screen
                        GameScreen.fillScreen(gfx, effectArg);
                        break;

                    default:
                        break;
                }

                if (effectPlayed >= effectFrames)
                {
                    pausePlayed = 0;
                }

                effectDrawn = true;
            }
            else if (pausePlayed < pauseFrames)
            {
                pausePlayed++;

                if (pausePlayed >= pauseFrames)
                {
                    effectPlayed = 0;
                }
                
                effectDrawn = false;
            }
            else
            {
                effectDrawn = false;
            }
        }

        if (effectDrawn)
        {
            return;
        }

        if (GameResources.paused)
        {
            GameScreen.fillScreen(g, 0);
            return;
        }

        // Clears to black first, so empty cells and any area around a small map show as black.
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        for (int layer = 0; layer < layers; layer++)
        {
            int isLastLayer = (layer == layers - 1) ? 1 : 0;

            // Visible cell range, for example cameraX 40 and screenWidth 176 give startCol 2 and
            // endCol min(14, columns). Five extra rows below the screen are scanned because tiles
            // are anchored at their bottom edge, so a tall tile whose base is below the screen can
            // still reach up into view.
            int startCol = cameraX / 16;
            int startRow = cameraY / 16;
            int endCol = Math.min(startCol + (GameScreen.screenWidth / 16 + 1), columns);
            int endRow = Math.min(startRow + (GameScreen.screenHeight / 16 + 5), rows);
            // Start of this layer's block in tilePlacements; the shift applies after the
            // multiplications, so this is layer*rows*columns*2.
            int baseIndex = layer * rows * columns << 1;

            for (int i = startRow; i < endRow; i++)
            {
                // Screen y of the cell's bottom edge, used with the BOTTOM anchor. For example,
                // row 3 with cameraY 20 and no offset gives 48 - 20 + 16 = 44.
                int posY = (i << 4) - cameraY + 16 + mapOffsetY;

                for (int j = startCol; j < endCol; j++)
                {
                    if (i < 0 || i >= rows || j < 0 || j >= columns)
                    {
                        continue;
                    }

                    // The shift binds after the addition, giving baseIndex + (i*columns + j)*2,
                    // the tile-set byte of the cell.
                    int index = baseIndex + (i * columns + j << 1);
                    int tileSetId = DrawUtil.toUnsigned((int) tilePlacements[index]);

                    // Skips empty cells (stored as -1, read back as 255), set indexes that are out
                    // of range, and tiles whose top would be at or below the bottom of the screen.
                    if (tileSetId == 255 || tileSetId >= tileSets.length || posY - tileSets[tileSetId].tileHeight >= GameScreen.screenHeight)
                    {
                        continue;
                    }

                    byte key = tilePlacements[index + 1];

                    if (tileSets[tileSetId].image != null)
                    {
                        int frame = 0;
                        
                        // animData holds triplets of base tile, frame count and current frame. The
                        // current frame of the first triplet that matches the key is added to it,
                        // so a key of 5 on frame 2 draws tile 7, and an animation's frames must be
                        // consecutive tiles in the set.
                        if (tileSets[tileSetId].animData != null && tileSets[tileSetId].animData.length >= 3)
                        {
                            for (int k = 0; k < tileSets[tileSetId].animData.length; k += 3)
                            {
                                if (tileSets[tileSetId].animData[k] == key)
                                {
                                    frame = tileSets[tileSetId].animData[k + 2];
                                    break;
                                }
                            }
                        }

                        key = (byte)(key + frame);

                        int drawx = (j << 4) - cameraX + mapOffsetX;

                        TileSet ts = tileSets[tileSetId];

                        if (ts.image != null)
                        {
                            int tileIndex = DrawUtil.toUnsigned((int) key);

                            // Tile index 255 marks no tile, and indexes at or above the set's
                            // count are not drawn.
                            if (tileIndex != 255 && tileIndex < ts.count)
                            {
                                int srcY = 0;
                                int trans = ts.transform;

                                // remap the tile index into the transformed tile sheet
                                switch (trans)
                                {
                                    case 0:
                                        srcY = tileIndex;
                                        break;

                                    case 1:
                                        // Reverses the row order. With 4 columns and 3 rows, tile
                                        // 1 (row 0, column 1) becomes (2 - 0)*4 + 1 = 9.
                                        srcY = (ts.rows - 1 - tileIndex / ts.columns) * ts.columns + tileIndex % ts.columns;
                                        break;

                                    case 2:
                                        srcY = tileIndex / ts.columns * ts.columns + (ts.columns - 1 - tileIndex % ts.columns);
                                        break;

                                    case 3:
                                        srcY = (ts.rows - tileIndex / ts.columns - 1) * ts.columns + (ts.columns - 1 - tileIndex % ts.columns);
                                        break;

                                    case 4:
                                        // Transposes the grid, so tiles are counted down the
                                        // columns. With 4 columns and 3 rows, tile 6 (row 1,
                                        // column 2) becomes 2*3 + 1 = 7.
                                        srcY = tileIndex % ts.columns * ts.rows + tileIndex / ts.columns;
                                        break;

                                    case 5:
                                        srcY = (ts.columns - 1 - tileIndex % ts.columns) * ts.rows + tileIndex / ts.columns;
                                        break;

                                    case 6:
                                        srcY = tileIndex % ts.columns * ts.rows + (ts.rows - 1 - tileIndex / ts.columns);
                                        break;

                                    case 7:
                                        srcY = (ts.columns - 1 - tileIndex % ts.columns) * ts.rows + (ts.rows - 1 - tileIndex / ts.columns);
                                        break;

                                    default:
                                        srcY = tileIndex;
                                        break;
                                }

                                tileIndex = srcY;
                                // srcY is reused here as the row stride of the sheet: columns for
                                // transforms 0 to 3, and rows for transforms 4 to 7, whose indexes
                                // were remapped into the transposed grid.
                                srcY = ts.columns;

                                if (ts.transform == 5 ||
                                    ts.transform == 6 ||
                                    ts.transform == 7 ||
                                    ts.transform == 4)
                                {
                                    srcY = ts.rows;
                                }

                                // Source x assumes tiles 16 pixels wide, while source y below uses
                                // tileHeight. For example, with stride 4, tile 9 and tileHeight
                                // 16, this gives srcX 16 and srcY 32.
                                int srcX = tileIndex % srcY << 4;

                                if (ts.transform == 2 ||
                                    ts.transform == 6 ||
                                    ts.transform == 7 ||
                                    ts.transform == 3)
                                {
                                    srcX -= 0;
                                }

                                srcY = tileIndex / srcY * ts.tileHeight;
                                // The transform passed here is the one readLayout derived from the
                                // set's flags; the index remapping above matches the sheet to that
                                // transform.
                                DrawUtil.drawRegion(g, ts.image, srcX, srcY, ts.tileWidth, ts.tileHeight, ts.transform, drawx, posY, Graphics.LEFT | Graphics.BOTTOM);
                            }
                        }
                    }
                }

                // Actors are drawn only on the last layer, straight after the row that holds their
                // feet, so rows painted later cover actors standing further up.
                if (isLastLayer != 0)
                {
                    if (mapObjects != null)
                    {
                        paintObjects(g, i, mapObjects, 0, 0 + mapObjects.length);
                    }

                    if (GameWorld.instance.followersActive && GameWorld.instance.followers != null)
                    {
                        paintObjects(g, i, GameWorld.instance.followers, 0, 0 + GameWorld.instance.followers.length);
                    }

                    Actor player = GameWorld.instance.player;

                    if (player == null)
                    {
                        continue;
                    }

                    // Same row test as paintObjects. A player at posY 40 is not aligned to a tile
                    // row, but 40 + 16 = 56 lies strictly between 48 and 64, so the player is
                    // drawn with row 3.
                    if ((player.posY % 16 != 0 || player.getTileY() != i)
                        && (player.posY + 16 <= i << 4 || player.posY + 16 >= i + 1 << 4))
                    {
                        continue;
                    }

                    // Uses the same +8 and +16 screen offsets as paintObjects, so the player and
                    // the objects line up.
                    player.draw(g, player.posX - cameraX + 8 + mapOffsetX, player.posY - cameraY + 16 + mapOffsetY);
                }
            }
        }

        // Drawn last, over every layer and actor, and without mapOffsetX or mapOffsetY.
        if (cloud != null)
        {
            cloud.draw(g, cloud.posX - cameraX, cloud.posY - cameraY);
        }
    }

    /**
     * Draws the objects whose feet fall in the given row, walking from index count-1 down to 0. It
     * stops if count is larger than the array and skips null and invisible entries. firstIndex is
     * not read.
     */
    private void paintObjects(Graphics g, int row, Actor [] objects, int firstIndex, int count)
    {
        if (objects == null)
        {
            return;
        }
        
        for (int k = count - 1; k >= 0; k--)
        {
            if (k >= objects.length)
            {
                return;
            }

            if (objects[k] == null)
            {
                continue;
            }

            if (objects[k].visible)
            {
                if ((objects[k].posY % 16 == 0 && objects[k].getTileY() == row)
                    || (objects[k].posY + 16 > row << 4 && objects[k].posY + 16 < row + 1 << 4))
                {
                    int x = objects[k].posX - cameraX + 8 + mapOffsetX;
                    int y = objects[k].posY - cameraY + 16 + mapOffsetY;
                    objects[k].draw(g, x, y);
                }
            }
        }
    }

    /**
     * Places the sprite's posX + 8 at the horizontal middle of the screen and its posY - 8 at the
     * vertical middle. Each result goes through DrawUtil.clamp with 0 and the largest scroll, for
     * example 30 columns on a 176-pixel screen give 480 - 176 = 304.
     */
    public final void centerOn(Actor sprite)
    {
        if (sprite == null)
        {
            return;
        }

        int x = sprite.posX + 8 - GameScreen.halfWidth;
        cameraX = DrawUtil.clamp(x, (columns << 4) - GameScreen.screenWidth, 0);
        int y = sprite.posY - 8 - GameScreen.halfHeight;
        cameraY = DrawUtil.clamp(y, (rows << 4) - GameScreen.screenHeight, 0);
    }

    /**
     * Only camera mode 1, which follows GameResources.cameraTarget, moves the camera; other modes
     * leave it unchanged.
     */
    public final void followCamera()
    {
        switch (GameResources.cameraMode)
        {
            case 1:
                centerOn(GameResources.cameraTarget);
                break;
        }
    }

    /**
     * At most once per 300 ms, each animation entry whose frame count is above 1 moves to its next
     * frame, wrapping to 0, so a count of 3 cycles 0, 1, 2, 0. This needs tileSets to be built, so
     * load must run first. After that every object is animated and the actors and the cloud are
     * updated.
     */
    public final void update()
    {
        if (System.currentTimeMillis() - lastTimer > 300L)
        {
            lastTimer = System.currentTimeMillis();

            for (int i = 0; i < tileSets.length; i++)
            {
                TileSet ts;

                if ((ts = tileSets[i]).animData != null)
                {
                    for (int k = 0; k < ts.animData.length; k += 3)
                    {
                        if (ts.animData[k + 1] > 1)
                        {
                            ts.animData[k + 2] = (byte)((ts.animData[k + 2] + 1) % ts.animData[k + 1]);
                        }
                    }
                }
            }
        }

        if (mapObjects != null && mapObjects.length != 0)
        {
            for (int i = 0; i < mapObjects.length; i++)
            {
                mapObjects[i].animate();
            }
        }

        updateActors();
        updateCloud();
    }

    /**
     * Moves the cloud one pixel to the right after its own update. Once it passes the map's right
     * edge (columns*16), it is placed 10 pixels left of the camera at a random y between a quarter
     * and three quarters of the screen below cameraY, limited by the map height.
     */
    public final void updateCloud()
    {
        if (cloud == null)
        {
            return;
        }

        cloud.update();

        if (cloud.posX > columns << 4)
        {
            if (cloud != null)
            {
                cloud.posX = cameraX - 10;
                int minY = cameraY + GameScreen.screenHeight / 4;
                int maxY = cameraY + GameScreen.screenHeight * 3 / 4;
                cloud.posY = DrawUtil.randomRange(minY, Math.min(maxY, rows << 4));
            }

            return;
        }
        else
        {
            cloud.posX++;
        }
    }

    /**
     * Returns the image of a loaded tile set with the same name and a matching palette; two blank
     * palettes count as a match. loadImages uses this so that tile sets sharing a sheet share one
     * Image. It returns null for a blank name or when nothing matches.
     */
    public final Image findImage(String name, String paletteName)
    {
        if (tileSets == null)
        {
            return null;
        }

        if (name == null || name.trim().length() == 0)
        {
            return null;
        }

        for (int i = 0; i < tileSets.length; i++)
        {
            if (tileSets[i] == null || tileSets[i].name == null)
            {
                continue;
            }

            if (tileSets[i].image != null)
            {
                if (tileSets[i].name.equals(name))
                {
                    String palette;
                    
                    if ((paletteName == null || paletteName.trim().length() == 0) && (((palette = tileSets[i].paletteName) == null || palette.trim().length() == 0)))
                    {
                        return tileSets[i].image;
                    }

                    if (paletteName != null && (palette = tileSets[i].paletteName) != null && palette.equals(paletteName))
                    {
                        return tileSets[i].image;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Reads the resource only once and caches it in levelBytes. The stream holds the name, a byte
     * that is ignored, the cloud byte, two ints, a block that is skipped, the layout and the
     * objects. Any exception is printed, and whatever was parsed before it stays in the fields.
     */
    public final void load()
    {
        InputStream in = null;
        DataInputStream dis = null;
        
        try
        {
            if (levelBytes == null)
            {
                levelBytes = DrawUtil.readResource(new StringBuffer().append("/").append(levelId).append(".m").toString());
            }

            if (levelBytes == null)
            {
                return;
            }

            in = new ByteArrayInputStream(levelBytes);
            dis = new DataInputStream(in);
            levelName = dis.readUTF();
            dis.readByte();
            cloudEnabled = dis.readByte() == 0;
            int musicLength = dis.readInt();
            dis.readInt();
            // The block skipped here, whose length is the first int, is where loadSceneData reads
            // its scene table.
            dis.skip(musicLength);
            readLayout(dis);
            mapObjects = readObjects(dis);
            
            if (cloudEnabled)
            {
                cloud = new SpriteAnimation("a_cloud");
                // The cloud starts at the map's right edge, so the first updateCloud call moves it
                // to the left of the camera.
                cloud.posX = columns << 4;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DrawUtil.close(in);
            DrawUtil.close(dis);
        }
    }

    /**
     * Pass 0 uses /m0.pak and pass 1 uses /m1.pak. ok turns false whenever a set needed loading in
     * the current pass, so pass 1 runs unless every image was already present, and it only touches
     * sets that still have no image. A set that has a palette name gets its image from pack bytes
     * combined with the "/<palette>.pl" resource.
     */
    public final void loadImages()
    {
        ResourcePack pak = null;
        boolean ok = false;

        for (int p = 0; !ok && p < 2; p++)
        {
            pak = ResourcePack.load(new StringBuffer().append("/m").append(p).append(".pak").toString());
            ok = true;

            for (int i = 0; i < tileSets.length; i++)
            {
                if (tileSets[i].image != null)
                {
                    continue;
                }

                ok = false;
                TileSet ts = tileSets[i];
                Image img;
                TileMap owner = ts.owner;
                String name = ts.name;
                String paletteName = ts.paletteName;
                byte [] data = null;

                if (name == null || name.length() == 0)
                {
                    img = null;
                }
                else if ((img = owner.findImage(name, paletteName)) != null)
                {
                    // an already loaded tile set shares this image
                }
                else if (paletteName != null && paletteName.trim().length() != 0)
                {
                    if (pak != null)
                    {
                        if ((data = pak.getBytes(new StringBuffer().append(name).append(".png").toString())) != null)
                        {
                            byte [] copy = new byte[data.length];
                            System.arraycopy(data, 0, copy, 0, data.length);
                            img = DrawUtil.decodeImage(copy, DrawUtil.readResource(new StringBuffer().append("/").append(paletteName).append(".pl").toString()));
                        }
                        else
                        {
                            img = null;
                        }
                    }
                    else
                    {
                        img = DrawUtil.loadImagePair(new StringBuffer().append("/").append(name).append(".png").toString(), new StringBuffer().append("/").append(paletteName).append(".pl").toString());
                    }
                }
                else
                {
                    img = (pak != null) ? pak.getImage(new StringBuffer().append(name).append(".png").toString()) : DrawUtil.loadImage(new StringBuffer().append("/").append(name).append(".png").toString());
                }

                ts.image = img;

                if (ts.image != null)
                {
                    // Works out the tile grid of the sheet. Orientations 1 and 4 swap the image's
                    // width and height, so a 64x48 sheet with tileHeight 16 gives 4 columns and 3
                    // rows normally, or 3 columns and 4 rows when swapped. Tiles are taken as 16
                    // pixels wide.
                    int orient = ts.flags >> 4 & 15;

                    switch (orient)
                    {
                        case 1:
                        case 4:
                            ts.columns = ts.image.getHeight() / 16;
                            ts.rows = ts.image.getWidth() / ts.tileHeight;
                            break;

                        default:
                            ts.columns = ts.image.getWidth() / 16;
                            ts.rows = ts.image.getHeight() / ts.tileHeight;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reads the layer, column and row counts, the tile-set table, layers*rows*columns cell bytes,
     * and then the collision bits, in that order. It must follow the header bytes that load
     * consumes.
     */
    private void readLayout(DataInputStream dis)
            throws IOException
    {
        if (dis == null)
        {
            return;
        }

        layers = dis.readByte();
        columns = DrawUtil.toUnsigned((int) dis.readByte());
        rows = DrawUtil.toUnsigned((int) dis.readByte());
        // Centers a small map. A screen 176 pixels wide with 8 columns gives (176 - 128)/2 = 24,
        // and a wider map gives a negative value that becomes 0.
        int offset = Math.max(0, (GameScreen.screenWidth - (columns << 4)) / 2);
        mapOffsetX = offset;
        offset = Math.max(0, (GameScreen.screenHeight - (rows << 4)) / 2);
        mapOffsetY = offset;
        tileSets = new TileSet[DrawUtil.toUnsigned((int) dis.readByte())];
        int firstIndex = 0;

        for (int i = 0; i < tileSets.length; i++)
        {
            tileSets[i] = new TileSet(this);
            
            // The tile sets share one numbering: set k covers firstIndex up to firstIndex+count-1.
            // With counts 10 and 20, set 1 covers 10 to 29, so a cell byte of 15 becomes set 1,
            // tile 5.
            tileSets[i].firstIndex = firstIndex;
            TileSet ts = tileSets[i];
            ts.name = dis.readUTF();
            ts.count = DrawUtil.toUnsigned((int) dis.readByte());
            ts.tileWidth = dis.readShort();
            ts.tileHeight = dis.readShort();
            ts.flags = dis.readByte();

            // The low nibble of the flags and the high nibble are combined into one of the
            // transform codes 0 to 7 that paint passes to DrawUtil.drawRegion. loadImages also
            // reads the high nibble to size the sheet.
            int flip = ts.flags & 15;
            int orient = ts.flags >> 4 & 15;
            int transform = 0;
            
            // map the flag nibbles to a drawing transform
            switch (flip)
            {
                case 2:
                    switch (orient)
                    {
                        case 1:
                            transform = 7;
                            break;

                        case 2:
                            transform = 1;
                            break;

                        case 4:
                            transform = 4;
                            break;

                        default:
                            transform = 2;
                            break;
                    }

                    break;

                case 1:
                    switch (orient)
                    {
                        case 1:
                            transform = 4;
                            break;

                        case 2:
                            transform = 2;
                            break;

                        case 4:
                            transform = 7;
                            break;

                        default:
                            transform = 1;
                            break;
                    }

                    break;

                default:
                    switch (orient)
                    {
                        case 1:
                            transform = 5;
                            break;

                        case 2:
                            transform = 3;
                            break;

                        case 4:
                            transform = 6;
                            break;

                        default:
                            transform = 0;
                            break;
                    }

                    break;
            }

            ts.transform = transform;
            ts.paletteName = dis.readUTF();
            int animCount = DrawUtil.toUnsigned((int) dis.readByte());

            if (animCount > 0)
            {
                // Each triplet stores the base tile and the frame count from the stream, and the
                // current frame starts at 0 for update to advance.
                ts.animData = new byte[3 * animCount];

                for (int k = 0; k < animCount; k++)
                {
                    ts.animData[k * 3] = dis.readByte();
                    ts.animData[k * 3 + 1] = dis.readByte();
                    ts.animData[k * 3 + 2] = 0;
                }
            }

            firstIndex += tileSets[i].count;
        }
        
        tilePlacements = new byte[2 * (rows * columns) * layers];

        for (int z = 0; z < layers; z++)
        {
            int baseIndex = z * rows * columns << 1;

            for (int i = 0; i < rows; i++)
            {
                for (int j = 0; j < columns; j++)
                {
                    byte [] tile = null;
                    byte type = dis.readByte();
                    int tileSetId = DrawUtil.toUnsigned((int) type);

                    // 255 marks an empty cell. A number that falls in no set's range is stored as
                    // empty too, because tile stays null.
                    if (tileSetId != 255)
                    {
                        int k;

                        for (k = 0; k < tileSets.length; k++)
                        {
                            if (tileSetId >= tileSets[k].firstIndex && tileSetId < tileSets[k].firstIndex + tileSets[k].count)
                            {
                                int tileIndex = tileSetId - tileSets[k].firstIndex;
                                tile = new byte[2];
                                tile[0] = (byte)k;
                                tile[1] = DrawUtil.toByte(tileIndex);
                                break;
                            }
                        }
                    }

                    if (tile == null)
                    {
                        tile = new byte[2];
                        tile[0] = -1;
                        tile[1] = -1;
                    }

                    tilePlacements[baseIndex + (i * columns + j << 1)] = tile[0];
                    tilePlacements[baseIndex + (i * columns + j << 1) + 1] = tile[1];
                }
            }
        }

        
        // One bit per cell, rounded up to whole bytes: 10 by 9 cells give 90 bits, which is 11
        // bytes plus 1 for the remaining 2 bits.
        tileColBits = new byte[rows * columns / 8 + ((rows * columns % 8 != 0) ? 1 : 0)];

        for (int i = 0; i < tileColBits.length; i++)
        {
            tileColBits[i] = dis.readByte();
        }
    }

    /**
     * Returns null when the stream has no bytes left or the count is not positive. Otherwise each
     * MapObject reads its own fields in order from the shared stream.
     */
    private static MapObject [] readObjects(DataInputStream d)
            throws IOException
    {
        if (d == null || d.available() == 0)
        {
            return null;
        }

        short count = 0;

        if ((count = d.readShort()) > 0)
        {
            MapObject [] objects = new MapObject[count];

            for (int j = 0; j < count; j++)
            {
                objects[j] = new MapObject();
                objects[j].readFrom(d);
            }

            return objects;
        }

        return null;
    }

    /**
     * Tests the cell that the sprite's getNextTile reports as index 0 for x and index 1 for y; a
     * null sprite cannot move.
     */
    public final boolean canMoveInto(Actor sprite)
    {
        if (sprite == null)
        {
            return false;
        }

        int [] next = sprite.getNextTile();
        int destX = next[0];
        int destY = next[1];
        return isWalkable(destX, destY);
    }

    /**
     * Cells outside the map are blocked. An object on the cell blocks unless it is passThrough,
     * and because findObjectAt is called with false, inactive objects block too. Otherwise the
     * collision bit decides: cell (3,2) with 10 columns is cell 23, which is byte 2, mask 0x80.
     * Cells beyond the bit array count as walkable.
     */
    public final boolean isWalkable(int x, int y)
    {
        if (x < 0 || y < 0 || y >= rows || x >= columns)
        {
            return false;
        }

        Header obj = null;

        if ((obj = findObjectAt(x, y, false)) != null && !obj.passThrough)
        {
            return false;
        }

        int byteIndex = (y * columns + x) / 8;
        int bitIndex = (y * columns + x) % 8;

        if (byteIndex >= 0 && byteIndex < tileColBits.length)
        {
            if ((tileColBits[byteIndex] & 1 << bitIndex) == 0)
            {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Returns the first object, in array order, on the given cell; when onlySolid is true, objects
     * whose active flag is off are skipped.
     */
    public final MapObject findObjectAt(int x, int y, boolean onlySolid)
    {
        if (mapObjects == null || mapObjects.length <= 0)
        {
            return null;
        }

        MapObject ret = null;

        for (int i = 0; i < mapObjects.length; i++)
        {
            if ((ret = mapObjects[i]).getTileX() == x && ret.getTileY() == y && (!onlySolid || ret.active))
            {
                return ret;
            }
        }

        return null;
    }

    /**
     * Reloads the cloud's resource and restarts it at action 0. Objects that are visible, or of
     * kind 2 and active, reload their resource and restart their stored action, start frame, loop
     * count and mirroring.
     */
    public final void reset()
    {
        if (cloud != null)
        {
            cloud.mirrored = true;
            cloud.loadResource();
            cloud.setAction(0);
        }

        MapObject mapobj;

        if (mapObjects != null)
        {
            for (int i = 0; i < mapObjects.length; i++)
            {
                if ((mapobj = mapObjects[i]).visible || (mapobj.kind == 2 && mapobj.active))
                {
                    mapobj.loadResource();
                    mapobj.startAction(mapobj.currentAction, mapobj.startFrame, mapobj.loopCount, mapobj.mirrored);
                }
            }
        }
    }

    public final MapObject findObjectById(int idx)
    {
        Actor found = GameWorld.findSpriteById(mapObjects, idx);

        return (found != null) ? (MapObject) found : null;
    }

    /**
     * Checks the player's index before searching the map objects, so the player wins when both
     * share an id.
     */
    public final Header findEntityById(int idx)
    {
        return (GameWorld.instance.player != null && GameWorld.instance.player.index == idx) ? GameWorld.instance.player : findObjectById(idx);
    }

    /**
     * Steps one cell at a time, moving along x while DrawUtil.diff on x is at least that on y and
     * along y otherwise, so ties go to x. Walls are not considered, and null is returned when both
     * points are the same.
     */
    public static byte [] directionsBetween(int x1, int y1, int x2, int y2)
    {
        if (x1 == x2 && y1 == y2)
        {
            return null;
        }

        // directions: 0 = +x, 1 = -x, 2 = +y, 3 = -y
        Vector dirs = new Vector();
        int curX = x1;
        int curY = y1;

        while (curX != x2 || curY != y2)
        {
            if (DrawUtil.diff(curX, x2) >= DrawUtil.diff(curY, y2))
            {
                dirs.addElement(new Integer((x2 > curX) ? 0 : 1));
                curX += (x2 > curX) ? 1 : -1;
            }
            else
            {
                dirs.addElement(new Integer((y2 > curY) ? 2 : 3));
                curY += (y2 > curY) ? 1 : -1;
            }
        }

        byte [] ret = new byte[dirs.size()];

        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = ((Integer) dirs.elementAt(i)).byteValue();
        }

        return ret;
    }

    /**
     * Best-first search over walkable cells. Each node is {x, y, cost, dir}, where cost is
     * DrawUtil.manhattan to the start plus DrawUtil.manhattan to the goal, not the length of the
     * path so far. The start node is closed with dir 4, which has no parent. Each round expands
     * the current node and closes the cheapest open node, and null is returned once no open node
     * is left, for example when the goal itself is blocked.
     */
    public final byte [] findPath(int sx, int sy, int gx, int gy)
    {
        if (sx == gx && sy == gy)
        {
            return null;
        }
        Vector open = new Vector();
        Vector closed = new Vector();
        int [] startNode =
        {
            sx, sy, DrawUtil.manhattan(sx, sy, gx, gy), 4
        };
        closed.addElement(startNode);
        int [] cur = startNode;

        do
        {
            int cx = cur[0];
            int cy = cur[1];
            // each node stores the direction that leads back to its parent
            relaxNeighbor(cx, cy - 1, sx, sy, gx, gy, open, closed, 2);
            relaxNeighbor(cx, cy + 1, sx, sy, gx, gy, open, closed, 3);
            relaxNeighbor(cx - 1, cy, sx, sy, gx, gy, open, closed, 0);
            relaxNeighbor(cx + 1, cy, sx, sy, gx, gy, open, closed, 1);
            int [] best;

            if ((best = cheapestNode(open)) == null)
            {
                return null;
            }

            open.removeElement(best);
            closed.addElement(best);
            cur = best;
        }
        while (cur[0] != gx || cur[1] != gy);

        return buildPath(closed, cur, sx, sy);
    }

    /**
     * A cell is added only once. A node already in the open or closed list is left alone, so its
     * first parent and cost are kept even if a cheaper route turns up later.
     */
    private void relaxNeighbor(int nx, int ny, int sx, int sy, int gx, int gy, Vector open, Vector closed, int dir)
    {
        if (!isWalkable(nx, ny))
        {
            return;
        }

        int [] inOpen;

        if ((inOpen = findNodeIn(nx, ny, open)) != null)
        {
            return;
        }

        int [] inClosed;

        if ((inClosed = findNodeIn(nx, ny, closed)) != null)
        {
            return;
        }

        int g = DrawUtil.manhattan(nx, ny, sx, sy);
        int h = DrawUtil.manhattan(nx, ny, gx, gy);
        int [] neighbor =
        {
            nx, ny, g + h, dir
        };
        open.addElement(neighbor);
    }

    /**
     * Linear scan for the lowest cost; the earliest node wins ties, which favours nodes discovered
     * earlier.
     */
    private static int [] cheapestNode(Vector nodes)
    {
        if (nodes.size() == 0)
        {
            return null;
        }

        int [] best = (int []) nodes.elementAt(0);

        for (int i = 1; i < nodes.size(); i++)
        {
            int [] current = (int []) nodes.elementAt(i);

            if (current[2] < best[2])
            {
                best = current;
            }
        }

        return best;
    }

    /**
     * Follows the dir of each closed node back to the start, recording Actor.getOpposite of each
     * dir, which is the step from parent to child. The list is reversed at the end so that the
     * result runs from the start to the goal. Null is returned if a parent cell is not in the
     * closed list.
     */
    private byte [] buildPath(Vector closed, int [] goal, int sx, int sy)
    {
        if (goal == null)
        {
            return null;
        }

        if (goal[0] == sx && goal[1] == sy)
        {
            return null;
        }

        Vector path = new Vector();
        int [] parent = neighborOf(goal[0], goal[1], goal[3]);
        path.addElement(new Integer(Actor.getOpposite(goal[3])));

        while (parent[0] != sx || parent[1] != sy)
        {
            int [] stored;

            if ((stored = findNodeIn(parent[0], parent[1], closed)) == null)
            {
                return null;
            }

            parent = neighborOf(stored[0], stored[1], stored[3]);
            path.addElement(new Integer(Actor.getOpposite(stored[3])));
        }

        byte [] result = new byte[path.size()];

        for (int i = 0; i < result.length; i++)
        {
            result[i] = ((Integer) path.elementAt(path.size() - 1 - i)).byteValue();
        }

        return result;
    }

    private static int [] findNodeIn(int x, int y, Vector nodes)
    {
        for (int i = 0; i < nodes.size(); i++)
        {
            int [] n;

            if ((n = (int []) nodes.elementAt(i))[0] == x && n[1] == y)
            {
                return n;
            }
        }

        return null;
    }

    /**
     * Moves one cell in the given direction code; 4, the start node's marker, and any other code
     * give null.
     */
    private static int [] neighborOf(int x, int y, int dir)
    {
        switch (dir)
        {
            case 3:
                return new int []
                {
                    x, y - 1
                };

            case 1:
                return new int []
                {
                    x - 1, y
                };

            case 0:
                return new int []
                {
                    x + 1, y
                };

            case 2:
                return new int []
                {
                    x, y + 1
                };

            default:
                return null;
        }
    }

    /**
     * Parses levelBytes again: it skips the name, two bytes and the two header ints, then reads a
     * table of (id byte, size int) entries. offset sums the sizes of the entries before the match,
     * so with ids 1, 2 and 3 of sizes 40 and 60, scene 3 starts 100 bytes after the table. Null is
     * returned when levelBytes is null, no id matches or an IOException occurs.
     */
    public final ScriptAction loadSceneData(int sceneId, GameWorld world)
    {
        InputStream in = null;
        DataInputStream dis = null;
        
        try
        {
            if (levelBytes != null)
            {
                in = new ByteArrayInputStream(levelBytes);
                dis = new DataInputStream(in);
                dis.readUTF();
                dis.readByte();
                dis.readByte();
                dis.skip(8L);
                int sceneCount = 0;

                if ((sceneCount = DrawUtil.toUnsigned((int) dis.readByte())) > 0)
                {
                    boolean started = false;
                    int offset = 0;
                    
                    for (int i = 0; i < sceneCount; i++)
                    {
                        byte currentId = dis.readByte();
                        int sceneSize = dis.readInt();

                        if (!started)
                        {
                            if (sceneId == currentId)
                            {
                                started = true;
                            }
                            else
                            {
                                offset = offset + sceneSize;
                            }
                        }
                    }

                    if (started)
                    {
                        dis.skip(offset);
                        ScriptAction action = ScriptAction.read(dis, null);
                        // The world is stored in a static field of ScriptAction, so it is shared
                        // by every action, including ones read earlier.
                        ScriptAction.game = world;
                        return action;
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            DrawUtil.close(dis);
            DrawUtil.close(in);
        }

        return null;
    }

    /**
     * Writes the level id as a byte, the object count as a byte, and then for each object its
     * index byte followed by the bytes from toBytes. loadState reads these records back in the
     * same order.
     */
    public final byte [] saveState()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        
        try
        {
            dos.writeByte(DrawUtil.toByte(levelId));
            int count = (mapObjects == null) ? 0 : mapObjects.length;
            dos.writeByte(count);

            if (count > 0)
            {
                for (int i = 0; i < mapObjects.length; i++)
                {
                    MapObject mapobj = mapObjects[i];
                    dos.writeByte(mapobj.index);
                    dos.write(mapobj.toBytes());
                }
            }

            return out.toByteArray();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            DrawUtil.close(out);
            DrawUtil.close(dos);
        }
        
        return null;
    }

    /**
     * The first byte (the level id) is ignored. Each record is matched to an object by its id,
     * with positions stored in tiles and shifted to pixels (tile 3 gives 48). Flag bit 4 sets
     * visible, bit 2 passThrough and bit 1 active, and objects of kind 2 also read a done flag.
     */
    public final void loadState(byte [] data)
    {
        if (data == null)
        {
            return;
        }
        
        InputStream in = null;
        DataInputStream dis = null;
        
        try
        {
            in = new ByteArrayInputStream(data);
            dis = new DataInputStream(in);

            dis.readByte();
            short count = DrawUtil.toUnsigned(dis.readByte());

            if (count < 0)
            {
                return;
            }

            for (int i = 0; i < count; i++)
            {
                MapObject obj = null;

                if ((obj = findObjectById(dis.readByte())) != null)
                {
                    try
                    {
                        obj.posX = dis.readShort() << 4;
                        obj.posY = dis.readShort() << 4;
                        byte bits = dis.readByte();
                        obj.visible = (bits & 4) != 0;
                        obj.passThrough = (bits & 2) != 0;
                        obj.active = (bits & 1) != 0;
                        obj.setFacing(dis.readByte());
                        obj.currentAction = dis.readByte();
                        obj.triggerType = dis.readByte();
                        obj.resourceName = dis.readUTF();
                        obj.startFrame = dis.readByte();
                        obj.mirrored = dis.readBoolean();
                        obj.portraitId = dis.readByte();
                        obj.style = dis.readByte();

                        if (obj.kind == 2)
                        {
                            obj.done = dis.readBoolean();
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            DrawUtil.close(in);
            DrawUtil.close(dis);
        }
    }

    /**
     * Drops every tile-set image, so the next loadImages reloads them all. Until then findImage
     * finds no match, because it only considers sets that have an image.
     */
    public final void clearImages()
    {
        if (tileSets != null)
        {
            for (int i = tileSets.length - 1; i >= 0; i--)
            {
                tileSets[i].image = null;
            }
        }
    }

    /**
     * Releases the cloud and every map object; the tile images are left to clearImages.
     */
    public final void releaseAll()
    {
        if (cloud != null)
        {
            cloud.release();
        }
        
        if (mapObjects != null)
        {
            for (int i = mapObjects.length - 1; i >= 0; i--)
            {
                mapObjects[i].release();
            }
        }
    }
}
