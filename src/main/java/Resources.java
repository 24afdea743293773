/*
 * Loads length-prefixed game resources through a small hash-keyed cache, builds PNG images
 * (optionally with another file's palette), and reads tile maps whose cells are drawn into a
 * wrapping back buffer as the camera moves. Each frame, updateView eases the fixed-point camera
 * toward its target, converts it to a pixel view position and refreshes only newly exposed cache
 * cells, and paintView copies that buffer to the screen around a clip rectangle. A string table is
 * loaded from a .txt resource, then measured, edited, wrapped and drawn with bitmap fonts, using
 * '|' as the line separator and '^' as a number placeholder. Draw commands are packed into a
 * shared int bit buffer by the write methods and replayed by executeCommands. All state is static,
 * and computeViewMetrics must run after loadMapFile and before createBackBuffer and the redraw
 * methods, which use the sizes it sets.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The class is abstract and every member is static, so its state is one shared set for the whole
 * program.
 */
public abstract class Resources {
    /**
     * Both caches have this many slots and never evict; once all slots are used, further entries
     * are not cached and lookups for them miss.
     */
    private static final int MAX_CACHE = 29;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * When set, updateView skips the cell refresh and paintView skips the background.
     */
    public static boolean skipTileDraw = false;
    /**
     * One entry per map cell, row-major (index = x + y * mapCols); the top two bits are the
     * orientation and the low six the tile number. Only one of tileBytes and tileShorts is
     * non-null, as useByteTiles records.
     */
    public static byte[] tileBytes;
    /**
     * Same layout with 16-bit cells: the top two bits are the orientation and the low fourteen the
     * tile number.
     */
    public static short[] tileShorts;
    public static boolean useByteTiles;
    public static byte[] tileFlags;
    public static Image tileImage;
    public static Image altTileImage;
    public static int tilesPerRow;
    /**
     * Tile numbers from altTileStart upward come from altTileImage, rebased to 0 and laid out
     * altTilesPerRow per row.
     */
    public static int altTileStart;
    public static int altTilesPerRow;
    /**
     * Packed draw commands; initBitBuffer allocates 1200 ints, which beginWrite and beginRead
     * split into slots of 400 words.
     */
    static int[] bitBuffer;
    /**
     * The write cursor is the word index, the bits already used in writeWord, and the partial word
     * itself; reads keep their own cursor in readIndex, readBitCount and readWord.
     */
    static int writeIndex;
    static int writeBitCount;
    static int readIndex;
    static int readBitCount;
    static int writeWord;
    static int readWord;
    public static boolean loadingBarOn = false;
    /**
     * Byte count of the last opened resource: the 4-byte little-endian prefix for
     * openResourceStream, or the array length for openBytesStream. loadResourceBytes reads it
     * right after opening.
     */
    private static int loadedLength;
    /**
     * Slot i holds the array for the path whose lowercase hashCode is cachedKeys[i]; a key of 0
     * marks a free slot.
     */
    private static byte[][] cachedBytes = new byte[MAX_CACHE][];
    private static int[] cachedKeys = new int[MAX_CACHE];
    /**
     * Image slots are keyed by the image path hash together with the palette path hash, which is 0
     * when there is no palette.
     */
    private static Image[] cachedImages = new Image[MAX_CACHE];
    private static int[] cachedNameHashes = new int[MAX_CACHE];
    private static int[] cachedVariantHashes = new int[MAX_CACHE];
    /**
     * Ring buffer of tiles: cache cell (cx, cy) is drawn at pixel (cx * tileWidth, cy *
     * tileHeight).
     */
    protected static Image backBuffer = null;
    protected static Graphics backGraphics;
    public static int mapCols;
    public static int mapRows;
    public static int mapColsCopy;
    public static int mapRowsCopy;
    /**
     * Map size in pixels, set by computeViewMetrics.
     */
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int tileCount;
    /**
     * The view size rounded up: unchanged when it is a whole number of tiles, otherwise one tile
     * larger.
     */
    public static int paddedWidth;
    public static int paddedHeight;
    /**
     * Bounds of the camera centre in fixed point (128 units per pixel), half a view in from each
     * map edge, so the view stays inside the map.
     */
    public static int minPanX;
    public static int maxPanX;
    public static int minPanY;
    public static int maxPanY;
    /**
     * Tiles that cover the padded view; the cache holds one more in each direction, so a partly
     * scrolled tile still has a cell.
     */
    public static int visibleCols;
    public static int visibleRows;
    public static int cacheCols;
    public static int cacheRows;
    public static int cacheWidthPx;
    public static int cacheHeightPx;
    /**
     * Pixel position of the view's top-left corner in the map, derived from camX and camY;
     * lastViewX and lastViewY keep the values from the last full redraw.
     */
    public static int viewX;
    public static int viewY;
    public static int lastViewX;
    public static int lastViewY;
    /**
     * Camera centre in fixed point, 128 units per pixel; targetPanX and targetPanY are where it
     * eases toward.
     */
    public static int camX;
    public static int camY;
    public static int targetPanX;
    public static int targetPanY;
    /**
     * Remaining distance to the target, as computed in the last easing step.
     */
    public static int deltaX;
    public static int deltaY;
    /**
     * Each easing step covers 1/easeDivisor of the remaining distance.
     */
    public static int easeDivisor = 8;
    public static int halfWidth;
    public static int halfHeight;
    /**
     * Half the view size in fixed point; subtracting it from the camera centre gives the top-left
     * corner.
     */
    public static int centerXFixed;
    public static int centerYFixed;
    private static int cellX;
    private static int cellY;
    /**
     * Forces redrawVisibleCells to do a full pass even when the view has not moved.
     */
    protected static boolean cacheDirty;
    /**
     * Map cell at the view's top-left when the cell cache was last refreshed; redrawChangedCells
     * compares the new position against it.
     */
    private static int lastCellX;
    private static int lastCellY;
    /**
     * Modes 0 and 4 ease the camera in updateView; mode 2 pins the cache at cell (0, 0) and
     * centres the padded buffer in drawBackground.
     */
    protected static int scrollMode;
    /**
     * cacheCols * cacheRows entries, row-major, each holding the tile value last drawn into that
     * back-buffer cell or -1 when there is none, so unchanged cells are not redrawn.
     */
    public static short[] cellCache;
    /**
     * Rectangle that drawBackground leaves undrawn, with right and bottom exclusive; opcode 8 in
     * executeCommands sets it.
     */
    public static short clipLeft;
    public static short clipTop;
    public static short clipRight;
    public static short clipBottom;
    public static boolean followTarget = false;
    /**
     * True once loadTextFile has finished; false when there are no fonts.
     */
    public static boolean textReady;
    public static boolean textBuilt = false;
    public static boolean overlayVisible = false;
    /**
     * Colour that writeRectCommand appends for opcodes 6, 7 and 11.
     */
    public static short colorRed;
    public static short colorGreen;
    public static short colorBlue;
    public static boolean pendingFlag = false;
    public static byte loadingProgress;
    public static byte waitForKey;
    /**
     * Name of the loaded table, compared by reference in loadTextFile.
     */
    public static String textName;
    public static BitmapFont[] fonts;
    public static int textCount;
    /**
     * Holds textCount + 1 start offsets into textData. String i occupies textOffsets[i] up to
     * textOffsets[i + 1], ends with '|', and is followed by a 0 when it is shorter than its slot.
     */
    public static short[] textOffsets;
    public static byte[] textData;
    /**
     * Pixel widths from measureText; a width of -1 means not yet measured and also marks the
     * matching height as stale.
     */
    public static short[] textWidths;
    private static short[] textHeights;
    /**
     * The low bits hold the font index used for measuring; 0x40 marks a '^' placeholder and 0x80 a
     * single-line string.
     */
    private static byte[] textFlags;
    /**
     * Font used for lazy measuring and for wrapping.
     */
    public static byte fontIndex;
    public static byte textStyle;

    /**
     * Loops because read may return fewer bytes than asked for. A readLength of -1 means up to the
     * end of the array. Returns the count read, which is less than asked when the stream ends
     * first, and 0 on IOException even if some bytes arrived.
     */
    public static int readFully(InputStream inputStream, byte[] bytes, int offset, int readLength) {
        int i, read;
        try {
            if (readLength == -1) {
                readLength = bytes.length - offset;
            }
            for (i = 0; i < readLength; i += read) {
                read = inputStream.read(bytes, offset + i, readLength - i);
                if (read <= 0) {
                    return i;
                }
            }
            return i;
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * Low byte first: the bytes 0x34 0x12 give 0x1234. An IOException yields 0.
     */
    public static int readUnsignedShortLE(InputStream inputStream) {
        try {
            return inputStream.read() | (inputStream.read() << 8);
        } catch (IOException ex) {
            return 0;
        }

    }

    /**
     * Least significant byte first; for example, 0x10 0x00 0x00 0x00 gives 16.
     */
    public static int readIntLE(InputStream inputStream) {
        try {
            return inputStream.read() | (inputStream.read() << 8) | (inputStream.read() << 16) | (inputStream.read() << 24);
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * Most significant byte first, as in PNG chunk lengths; 0x00 0x00 0x00 0x30 gives 48.
     */
    public static int readIntBE(InputStream inputStream) {
        try {
            return (inputStream.read() << 24) | (inputStream.read() << 16) | (inputStream.read() << 8) | inputStream.read();
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * Looks up the lowercase path as a class resource and returns null when it is absent. Every
     * resource starts with a 4-byte little-endian length, which is consumed here into
     * loadedLength, so the returned stream is positioned at the payload.
     */
    public static InputStream openResourceStream(String path) {
        InputStream inputStream = CGame.instance.getClass().getResourceAsStream(path.toLowerCase());
        if (inputStream == null) return null;

        loadedLength = readIntLE(inputStream);
        System.gc();

        return inputStream;
    }

    /**
     * Reads the whole payload through the byte cache without copying, so the array stays cached,
     * and wraps it in a memory stream; loadedLength becomes the array length.
     */
    public static InputStream openBytesStream(String path) {
        byte[] resourceBytes = loadResourceBytes(path, false);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(resourceBytes);
        loadedLength = resourceBytes.length;
        System.gc();

        return byteArrayInputStream;
    }

    /**
     * With copy, the caller gets an array of its own: a cache hit is copied, and a miss is not
     * cached.
     */
    public static byte[] loadResourceBytes(String path, boolean copy) {
        // A cache hit returns the shared array, or a copy when copy is set. On a miss the payload
        // is read in full, and a short read returns null and caches nothing.
        path = path.toLowerCase();
        byte[] cachedBytes = Resources.getCachedBytes(path);

        if (cachedBytes != null) {
            if (copy) {
                byte[] copiedBytes = new byte[cachedBytes.length];
                System.arraycopy(cachedBytes, 0, copiedBytes, 0, cachedBytes.length);
                return copiedBytes;
            }
            return cachedBytes;
        }

        InputStream inputStream = openResourceStream(path);
        if (inputStream == null) return null;

        cachedBytes = new byte[loadedLength];
        int readLength = readFully(inputStream, cachedBytes, 0, loadedLength);
        try {
            inputStream.close();
        } catch (IOException ex) {
        }
        // A truncated resource is treated as missing.
        if (loadedLength != readLength) return null;

        if (!copy) Resources.cacheBytes(path, cachedBytes);
        System.gc();
        return cachedBytes;
    }

    /**
     * Returns the cached image for this image and palette pair if there is one. Otherwise it
     * builds the image from PNG bytes, optionally with the palette of another PNG, caches it and
     * returns it. Any exception, including a missing chunk, yields null.
     */
    public static Image loadImageWithPalette(String imagePath, String palettePath) {
        try {
            Image cachedImage = Resources.getCachedImage(imagePath, palettePath);
            if (cachedImage != null) return cachedImage;

            // A copy is requested when a palette will be patched in, so the cached original bytes
            // of the image are not altered.
            byte[] imageBytes = loadResourceBytes(imagePath, palettePath != null);

            if (palettePath != null) {
                // Copy the PLTE chunk of the palette file over the PLTE chunk of the image
                InputStream inputStream = openBytesStream(palettePath);
                // Skips the 8-byte PNG signature. Each chunk after it is a 4-byte big-endian
                // length, a 4-byte type, the data and a 4-byte CRC.
                inputStream.skip(8L);
                byte[] chunkTypeBytes = new byte[4];
                byte[] palette = null;
                while (true) {
                    int chunkLength = readIntBE(inputStream);
                    readFully(inputStream, chunkTypeBytes, 0, 4);
                    if (chunkTypeBytes[0] == 0x50 && chunkTypeBytes[1] == 0x4C && chunkTypeBytes[2] == 0x54 && chunkTypeBytes[3] == 0x45) {
                        // The buffer holds the data plus the CRC, so the CRC is copied along with
                        // the colours and the patched chunk stays consistent. For example, a
                        // 16-colour PLTE has length 48 and gives a 52-byte buffer.
                        palette = new byte[chunkLength + 4];
                        readFully(inputStream, palette, 0, palette.length);
                        inputStream.close();
                        System.gc();
                        // Walks the image's chunks from just past its signature; once the length
                        // is read, offset sits on the type bytes.
                        int offset = 8;
                        while (true) {
                            int imageChunkLength = (imageBytes[offset++] & 0xFF) << 24 | (imageBytes[offset++] & 0xFF) << 16 | (imageBytes[offset++] & 0xFF) << 8 | imageBytes[offset++] & 0xFF;
                            if (imageBytes[offset] == 0x50 && imageBytes[offset + 1] == 0x4C && imageBytes[offset + 2] == 0x54 && imageBytes[offset + 3] == 0x45) {
                                offset += 4;
                                // The two palettes must have the same length, because bytes are
                                // overwritten in place and the image cannot grow.
                                if (imageChunkLength != palette.length - 4) {
                                    return null;
                                }
                                System.arraycopy(palette, 0, imageBytes, offset, palette.length);
                                break;
                            }
                            // Skips the type (4 bytes), the data and the CRC (4 bytes) to reach
                            // the next chunk's length.
                            offset += imageChunkLength + 8;
                        }
                        break;
                    }
                    // Skips the data and CRC of any chunk in the palette file that is not PLTE.
                    inputStream.skip(chunkLength + 4);
                }
            }

            Image loadedImage = Image.createImage(imageBytes, 0, imageBytes.length);
            // Cached under the original path pair, so later calls with the same pair skip loading.
            Resources.cacheImage(imagePath, palettePath, loadedImage);
            return loadedImage;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Stores the array in the first free slot without checking for an existing entry; when all
     * slots are used, the array is not cached.
     */
    public static void cacheBytes(String path, byte[] bytes) {
        path = path.toLowerCase();
        for (int i = 0; i < MAX_CACHE; i++) {
            if (cachedKeys[i] == 0) {
                cachedKeys[i] = path.hashCode();
                cachedBytes[i] = bytes;
                return;
            }
        }
    }

    /**
     * Matches by hash only; the first slot with an equal key wins.
     */
    public static byte[] getCachedBytes(String path) {
        int hashCode = path.toLowerCase().hashCode();
        for (int i = 0; i < MAX_CACHE; i++) {
            if (cachedKeys[i] == hashCode) {
                return cachedBytes[i];
            }
        }
        return null;
    }

    /**
     * Uses the same slot scheme as cacheBytes; a null palette is recorded as hash 0.
     */
    public static void cacheImage(String imagePath, String palettePath, Image image) {
        imagePath = imagePath.toLowerCase();
        if (palettePath != null) {
            palettePath = palettePath.toLowerCase();
        }
        for (int i = 0; i < MAX_CACHE; i++) {
            if (cachedNameHashes[i] == 0) {
                cachedNameHashes[i] = imagePath.hashCode();
                if (palettePath != null) {
                    cachedVariantHashes[i] = palettePath.hashCode();
                } else {
                    cachedVariantHashes[i] = 0;
                }
                cachedImages[i] = image;
                return;
            }
        }
    }

    /**
     * A null palette looks up hash 0, which matches images cached without a palette.
     */
    public static Image getCachedImage(String imagePath, String palettePath) {
        imagePath = imagePath.toLowerCase();
        if (palettePath != null) {
            palettePath = palettePath.toLowerCase();
        }
        int imageHash = imagePath.hashCode();
        int paletteHash = 0;
        if (palettePath != null) {
            paletteHash = palettePath.hashCode();
        }
        for (int i = 0; i < MAX_CACHE; i++) {
            if (cachedNameHashes[i] == imageHash && cachedVariantHashes[i] == paletteHash) {
                return cachedImages[i];
            }
        }
        return null;
    }

    /**
     * Reads a map from /<name>.bin via the byte cache. The layout is four unsigned header bytes
     * (columns, rows, tile width, tile height), a selector with the cell data, then a selector
     * with optional per-cell flags. Each header value is one byte, so a map is at most 255 cells
     * on a side. Returns false if any read throws. The two int parameters are not read.
     */
    protected static boolean loadMapFile(String mapName, int unused1, int unused2) {
        InputStream inputStream = openBytesStream("/" + mapName + ".bin");
        try {
            // Read header
            mapCols = inputStream.read();
            mapColsCopy = mapCols;
            mapRows = inputStream.read();
            mapRowsCopy = mapRows;
            tileWidth = inputStream.read();
            tileHeight = inputStream.read();
            tileCount = mapCols * mapRows;

            // Tile data: a selector of 1 means byte tiles, anything else short tiles
            if (inputStream.read() == 1) {
                tileBytes = new byte[tileCount];
                tileShorts = null;
                useByteTiles = true;
                Resources.readFully(inputStream, tileBytes, 0, tileCount);
            } else {
                tileShorts = new short[tileCount];
                tileBytes = null;
                useByteTiles = false;
                // Each cell is two bytes, low byte first.
                for (int i = 0; i < tileCount; i++) {
                    tileShorts[i] = (short) Resources.readUnsignedShortLE(inputStream);
                }
            }

            // Tile flags — always allocated, optionally read from file
            tileFlags = new byte[tileCount];
            if (inputStream.read() == 1) {
                Resources.readFully(inputStream, tileFlags, 0, tileCount);
            }

            inputStream.close();
            inputStream = null;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Derives all view geometry from viewWidth, viewHeight and the tile size, so it must run after
     * loadMapFile. Fixed-point values use 7 fractional bits (<< 7 multiplies by 128). Example: a
     * 240x320 view with 24x24 tiles gives paddedWidth 240, paddedHeight 344, visibleCols 10,
     * visibleRows 14, cacheCols 11, cacheRows 15, cacheWidthPx 264 and minPanX 15360 (120 px times
     * 128).
     */
    protected static void computeViewMetrics() {
        halfWidth = Resources.viewWidth >> 1;
        halfHeight = Resources.viewHeight >> 1;
        centerXFixed = Resources.halfWidth << 7;
        centerYFixed = Resources.halfHeight << 7;
        mapPixelWidth = Resources.mapCols * Resources.tileWidth;
        mapPixelHeight = Resources.mapRows * Resources.tileHeight;
        if (Resources.viewWidth % Resources.tileWidth == 0) Resources.paddedWidth = Resources.viewWidth;
        else Resources.paddedWidth = Resources.viewWidth + Resources.tileWidth;
        if (Resources.viewHeight % Resources.tileHeight == 0) Resources.paddedHeight = Resources.viewHeight;
        else Resources.paddedHeight = Resources.viewHeight + Resources.tileHeight;
        // viewWidth << 6 equals half the view width in fixed point.
        minPanX = Resources.viewWidth << 6;
        maxPanX = (Resources.mapPixelWidth << 7) - minPanX;
        minPanY = Resources.viewHeight << 6;
        maxPanY = (Resources.mapPixelHeight << 7) - minPanY;
        visibleCols = Resources.paddedWidth / Resources.tileWidth;
        visibleRows = Resources.paddedHeight / Resources.tileHeight;
        cacheCols = Resources.visibleCols + 1;
        cacheRows = Resources.visibleRows + 1;
        cacheWidthPx = Resources.cacheCols * Resources.tileWidth;
        cacheHeightPx = Resources.cacheRows * Resources.tileHeight;
    }

    /**
     * Keeps the target camera centre at least half a view inside the map on each axis.
     */
    protected static void clampPan() {
        if (targetPanX < minPanX) targetPanX = minPanX;
        else if (targetPanX > maxPanX) targetPanX = maxPanX;
        if (targetPanY < minPanY) targetPanY = minPanY;
        else if (targetPanY > maxPanY) targetPanY = maxPanY;
    }

    /**
     * Runs once per frame. When followTarget is set, it eases the camera in modes 0 and 4,
     * converts the camera to the view's top-left pixel and refreshes newly exposed cells;
     * ScriptEngine.updateObjects runs either way.
     */
    protected static void updateView() {
        if (followTarget) {
            if (scrollMode == 0 || scrollMode == 4) {
                deltaX = targetPanX - camX;
                deltaY = targetPanY - camY;
                // Integer division makes the camera stop within easeDivisor - 1 units of the
                // target, which is under a pixel with the default 8. Example with 8: for a target
                // of 12800 and cam 0, cam moves to 1600, then to 3000, and so on.
                camX += deltaX / easeDivisor;
                camY += deltaY / easeDivisor;
            }
            // Subtraction binds before >>, so this is (camX - centerXFixed) / 128 rounded toward
            // negative infinity.
            viewX = camX - centerXFixed >> 7;
            viewY = camY - centerYFixed >> 7;
            if (!skipTileDraw) {
                redrawChangedCells();
            }
        }
        ScriptEngine.updateObjects();
    }

    /**
     * Draws the background first and the script overlay on top of it.
     */
    protected static void paintView(Graphics graphics) {
        if (!skipTileDraw) drawBackground(graphics);
        if (overlayVisible) ScriptEngine.paint(graphics);
    }

    /**
     * Allocates the back buffer 32 pixels larger than the padded view in each direction, which
     * fits the cache (one tile larger) for tiles up to 32 pixels. Every cell is marked empty and
     * cacheDirty is set, so the next full pass redraws them all. computeViewMetrics must have run
     * first.
     */
    public static void createBackBuffer() {
        int currentCacheCols = cacheCols;
        int currentCacheRows = cacheRows;

        cellCache = null;
        cacheDirty = true;

        try {
            // Dropping the old buffer and running gc first lets its memory be reclaimed before the
            // new image is allocated.
            backBuffer = null;
            backGraphics = null;
            System.gc();
            backBuffer = Image.createImage(paddedWidth + 32, paddedHeight + 32);
        } catch (NullPointerException ex) {
        }

        backGraphics = backBuffer.getGraphics();
        cellCache = new short[currentCacheCols * currentCacheRows];

        for (int n = 0; n < currentCacheCols * currentCacheRows; n++) {
            cellCache[n] = -1;
        }
    }

    /**
     * Marks every cell empty and forces a full pass. The array is reallocated only when the cache
     * size has changed, for example after computeViewMetrics runs with a new view size.
     */
    public static void resetCellCache() {
        cacheDirty = true;

        int oldCacheSize = -1;
        if (Resources.cellCache != null) {
            oldCacheSize = Resources.cellCache.length;
        }

        if (cacheCols * cacheRows != oldCacheSize) {
            Resources.cellCache = null;
            Resources.cellCache = new short[cacheCols * cacheRows];
        }

        int cacheSize = cacheCols * cacheRows;
        for (int n = 0; n < cacheSize; n++) {
            Resources.cellCache[n] = -1;
        }
    }

    /**
     * Full refresh. It runs only when the cache is dirty, the script flagged a scroll change, or
     * the view moved, and it walks every map cell the cache can hold from the view's top-left
     * cell, clamped to the map. drawCell skips cells whose tile is unchanged, so even a full pass
     * repaints only the cells that differ.
     */
    static void redrawVisibleCells() {
        int currentCacheCols = cacheCols;
        int currentCacheRows = cacheRows;

        if (cacheDirty || ScriptEngine.scrollChanged || viewX != lastViewX || viewY != lastViewY) {
            lastViewX = viewX;
            lastViewY = viewY;
            cacheDirty = false;

            cellX = viewX / tileWidth;
            cellY = viewY / tileHeight;

            int endCellX = cellX + currentCacheCols;
            if (endCellX > mapCols) endCellX = mapCols;

            int endCellY = cellY + currentCacheRows;
            if (endCellY > mapRows) endCellY = mapRows;

            // Map cell (x, y) lives at cache cell (x mod cacheCols, y mod cacheRows), so after a
            // scroll most cells are already in place. Example: cellX 13 with cacheCols 11 puts
            // columns 13..21 at cache columns 2..10, then 22 and 23 at 0 and 1.
            int cacheX, cacheY;
            if (scrollMode != 2) {
                cacheX = cellX % currentCacheCols;
                cacheY = cellY % currentCacheRows;
            } else {
                // Mode 2 pins the cache origin at 0, which matches the centred, non-wrapping
                // layout in drawBackground.
                cacheX = 0;
                cacheY = 0;
            }

            for (int x = cellX; x < endCellX; x++) {
                int tempCacheY = cacheY;
                for (int y = cellY; y < endCellY; y++) {
                    drawCell(x, y, cacheX, tempCacheY, -1, null);
                    if (++tempCacheY == currentCacheRows) tempCacheY = 0;
                }
                if (++cacheX == currentCacheCols) cacheX = 0;
            }

            lastCellX = cellX;
            lastCellY = cellY;
        }
    }

    /**
     * Incremental refresh after a scroll. It draws the columns that entered on the left or right
     * across the full cache height, then the rows that entered at the top or bottom across the
     * columns not already drawn. A jump of a whole cache width or height or more falls back to
     * redrawVisibleCells, and nothing is drawn while the view's top-left cell is negative.
     */
    static void redrawChangedCells() {
        int firstCacheX = 0;
        int stripStartX = -1;
        int stripEndY = -1;
        int scrollRight = 0;
        int scrollLeft = 0;
        int scrollDown = 0;
        int scrollUp = 0;

        cellX = viewX / tileWidth;
        cellY = viewY / tileHeight;

        if (cellX < 0 || cellY < 0) return;
        if (cellX - lastCellX >= cacheCols || cellX - lastCellX <= -cacheCols) {
            redrawVisibleCells();
            return;
        }
        if (cellY - lastCellY >= cacheRows || cellY - lastCellY <= -cacheRows) {
            redrawVisibleCells();
            return;
        }

        int cacheX = cellX % cacheCols;
        firstCacheX = cacheX;
        int cacheY = cellY % cacheRows;

        // stripEndX ends up as the end column of the horizontally redrawn strip
        int stripEndX = 0, stripStartY;

        if (lastCellX != cellX) {
            if (lastCellX < cellX) {
                // Moving right, the new columns run from lastCellX + cacheCols to cellX +
                // cacheCols - 1. Example: lastCellX 3, cellX 5, cacheCols 12 gives stripStartX 15
                // and an end of 17, so columns 15 and 16 are drawn.
                stripStartX = lastCellX + cacheCols;
                stripEndX = cellX - lastCellX;
                scrollRight = 1;
            } else {
                // Moving left, the new columns run from cellX to lastCellX - 1. Example: lastCellX
                // 5 and cellX 3 give columns 3 and 4.
                stripEndX = lastCellX - cellX;
                stripStartX = cellX;
                scrollLeft = 1;
            }

            // After the clamp and the addition, stripEndX is an absolute map column, limited to
            // the map.
            if (stripEndX > cacheCols) stripEndX = cacheCols;
            stripEndX += stripStartX;

            int endCellY = cellY + cacheRows;

            if (stripEndX > mapCols) stripEndX = mapCols;
            if (endCellY > mapRows) endCellY = mapRows;

            for (int ox = cellX; ox < stripEndX; ox++) {
                // The loop starts at cellX so that cacheX advances in step with ox; when moving
                // right, the columns before stripStartX are only stepped over.
                if (scrollRight == 0 || ox >= stripStartX || scrollLeft != 0) {
                    int tempCacheY = cacheY;
                    for (int oy = cellY; oy < endCellY; oy++) {
                        drawCell(ox, oy, cacheX, tempCacheY, -1, null);
                        if (++tempCacheY == cacheRows) tempCacheY = 0;
                    }
                }
                if (++cacheX == cacheCols) cacheX = 0;
            }
        }

        if (lastCellY != cellY) {
            if (lastCellY < cellY) {
                // Moving down, the new rows run from lastCellY + cacheRows to cellY + cacheRows -
                // 1, and stripEndY becomes the end row. Moving up, they run from cellY to
                // lastCellY - 1.
                stripStartY = lastCellY + cacheRows;
                stripEndY = cellY - lastCellY;
                scrollDown = 1;
            } else {
                stripEndY = lastCellY - cellY;
                stripStartY = cellY;
                scrollUp = 1;
            }

            // Columns already refilled by the horizontal strip are left out here: moving left they
            // lie before stripEndX, moving right they start at stripStartX.
            int startCellX = cellX;
            if (lastCellX > cellX) startCellX = stripEndX;

            int endCellX = cellX + cacheCols;
            // Moving right, the horizontal loop left cacheX past the strip, so it is reset to the
            // view's first cache column. Moving left, cacheX already sits on the cache column of
            // stripEndX, where this loop starts.
            if (lastCellX < cellX) {
                endCellX = stripStartX;
                cacheX = firstCacheX;
            }

            // As with columns, stripEndY becomes an absolute row limited to the map. Example
            // moving down: lastCellY 2, cellY 4 and cacheRows 15 give rows 17 and 18.
            if (stripEndY > cacheRows) stripEndY = cacheRows;
            stripEndY += stripStartY;

            if (endCellX > mapCols) endCellX = mapCols;
            if (stripEndY > mapRows) stripEndY = mapRows;

            for (int dx = startCellX; dx < endCellX; dx++) {
                int tempCacheY = cacheY;
                for (int dy = cellY; dy < stripEndY; dy++) {
                    // && binds before ||. Moving down, only the new rows are drawn; moving up,
                    // every row from cellY to stripEndY is drawn. tempCacheY still advances on
                    // skipped rows so it stays aligned.
                    if (scrollDown != 0 && dy >= stripStartY || scrollUp != 0) {
                        drawCell(dx, dy, cacheX, tempCacheY, -1, null);
                    }
                    if (++tempCacheY == cacheRows) tempCacheY = 0;
                }
                if (++cacheX == cacheCols) cacheX = 0;
            }
        }

        // Recorded so the next call compares against this position.
        lastCellX = cellX;
        lastCellY = cellY;
    }

    /**
     * Draws one map cell into a back-buffer cell unless the cache already holds the same tile
     * value, orientation bits included. A null graphics makes drawTile use backGraphics, and
     * negative indices are skipped. Example: the byte cell 0x85 is orientation 2 (vertical flip),
     * tile 5.
     */
    private static void drawCell(int mapX, int mapY, int cacheX, int cacheY, int ignored, Graphics graphics) {
        int mapIndex = mapX + mapY * mapCols;
        int cacheIndex = cacheX + cacheY * cacheCols;

        if (mapIndex < 0 || cacheIndex < 0) return;

        int tileValue;
        int orientation;
        int tileNum;

        if (useByteTiles) {
            tileValue = tileBytes[mapIndex] & 255;
            orientation = tileValue >>> 6;
            tileNum = tileValue & 63;
        } else {
            tileValue = tileShorts[mapIndex] & 0xFFFF;
            orientation = tileValue >>> 14;
            tileNum = tileValue & 16383;
        }

        if (Resources.cellCache[cacheIndex] == tileValue) return;

        Resources.cellCache[cacheIndex] = (short) tileValue;
        Resources.drawTile(cacheX * tileWidth, cacheY * tileHeight, tileNum, orientation, 0, graphics);
    }

    /**
     * Copies one tile from a sheet by clipping to the destination cell and drawing the whole sheet
     * offset so the wanted tile lands inside the clip. Orientation 0 draws the tile as is; 1, 2
     * and 3 flip it horizontally, vertically or both through Nokia's DirectGraphics. Draws into
     * backGraphics unless graphics is given.
     */
    public static void drawTile(int screenX, int screenY, int tileID, int orientation, int unused, Graphics graphics) {
        int srcX, srcY;
        Graphics targetGraphics = backGraphics;
        Image tileSheet = tileImage;
        if (graphics != null) targetGraphics = graphics;
        // With no main sheet, the alternate sheet serves every tile.
        if (tileImage == null) tileSheet = altTileImage;

        if (tileID >= altTileStart) {
            tileID -= altTileStart;
            tileSheet = altTileImage;
            // Tile IDs are row-major within their sheet: ID 13 with 8 tiles per row and 16-pixel
            // tiles starts at (80, 16).
            srcX = tileID % altTilesPerRow * tileWidth;
            srcY = tileID / altTilesPerRow * tileHeight;
        } else {
            srcX = tileID % tilesPerRow * tileWidth;
            srcY = tileID / tilesPerRow * tileHeight;
        }

        targetGraphics.setClip(screenX, screenY, tileWidth, tileHeight);

        if (orientation == 0) {
            targetGraphics.drawImage(tileSheet, screenX - srcX, screenY - srcY, Graphics.LEFT | Graphics.TOP);
        }

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(targetGraphics);
        if (orientation == 1) {
            // Flipping mirrors the whole sheet, so the tile's left edge moves to sheetWidth - srcX
            // - tileWidth. Example: a sheet 128 wide with srcX 32 and 16-pixel tiles gives 80.
            directGraphics.drawImage(tileSheet, screenX - (tileSheet.getWidth() - srcX - tileWidth), screenY - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
        }
        if (orientation == 2) {
            directGraphics.drawImage(tileSheet, screenX - srcX, screenY - (tileSheet.getHeight() - srcY - tileHeight), 0, DirectGraphics.FLIP_VERTICAL);
        }
        if (orientation == 3) {
            directGraphics.drawImage(tileSheet, screenX - (tileSheet.getWidth() - srcX - tileWidth), screenY - (tileSheet.getHeight() - srcY - tileHeight), 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
        }
    }

    /**
     * Copies the ring-buffered back buffer to the screen. Because cache cell 0 need not sit at the
     * view's edge, the buffer is drawn at offset -viewX mod cacheWidthPx and again one cache width
     * to the right and one below, giving four copies that together cover the view. Example: viewX
     * 300 and cacheWidthPx 264 give offsetX -36, so map pixel 300, which sits at buffer x 36,
     * lands on screen x 0, and the second copy starts at 228.
     */
    protected static void drawBackground(Graphics graphics) {
        int offsetX;
        int offsetY;

        if (scrollMode != 2) {
            offsetX = -viewX % cacheWidthPx;
            offsetY = -viewY % cacheHeightPx;
        } else {
            // Mode 2 centres the padded buffer without wrapping; the shift applies after the
            // subtraction, so negative halves round down.
            offsetX = viewWidth - paddedWidth >> 1;
            offsetY = viewHeight - paddedHeight >> 1;
        }

        // Nothing is drawn when the clip rectangle covers the whole view.
        if (clipLeft <= 0 && clipTop <= 0 && clipBottom >= viewHeight && clipRight >= viewWidth) return;

        short tileX = 0;
        short tileY = 0;
        short ex = 0;
        short ey = 0;

        short clipLeftLocal = clipLeft;
        short clipRightLocal = clipRight;
        short clipTopLocal = clipTop;
        short clipBottomLocal = clipBottom;

        // Clip edges are limited to the view so the strip sizes below stay within it.
        if (clipLeftLocal < 0) clipLeftLocal = 0;
        if (clipTopLocal < 0) clipTopLocal = 0;
        if (clipRightLocal > viewWidth) clipRightLocal = (short) viewWidth;
        if (clipBottomLocal > viewHeight) clipBottomLocal = (short) viewHeight;

        short nextOffsetX = (short) (offsetX + cacheWidthPx);
        short nextOffsetY = (short) (offsetY + cacheHeightPx);
        short nextNextOffsetX = (short) (nextOffsetX + cacheWidthPx);
        short nextNextOffsetY = (short) (nextOffsetY + cacheHeightPx);

        // The wrapping back buffer is drawn as four quadrants, leaving out the clip rectangle
        for (int quadrant = 4; quadrant != 0; --quadrant) {
            switch (quadrant) {
                case 1:
                    tileX = nextOffsetX;
                    ex = nextNextOffsetX;
                    tileY = nextOffsetY;
                    ey = nextNextOffsetY;
                    break;
                case 2:
                    tileX = (short) offsetX;
                    ex = nextOffsetX;
                    tileY = nextOffsetY;
                    ey = nextNextOffsetY;
                    break;
                case 3:
                    tileX = nextOffsetX;
                    ex = nextNextOffsetX;
                    tileY = (short) offsetY;
                    ey = nextOffsetY;
                    break;
                case 4:
                    tileX = (short) offsetX;
                    ex = nextOffsetX;
                    tileY = (short) offsetY;
                    ey = nextOffsetY;
                    break;
            }
            short origTileX = tileX;
            short origTileY = tileY;
            if (tileX < 0) tileX = 0;
            if (tileY < 0) tileY = 0;
            if (ex > viewWidth) ex = (short) viewWidth;
            if (ey > viewHeight) ey = (short) viewHeight;
            // When a copy overlaps the clip rectangle, it is drawn as up to four strips around it:
            // above (the full copy width), left and right (from the clip top down), and below
            // (between the clip's left and right edges). The rectangle itself stays undrawn.
            if (ex > clipLeftLocal && tileX < clipRightLocal && tileY < clipBottomLocal && ey > clipTopLocal) {
                if (ex - tileX > 0 && clipTopLocal - tileY > 0) {
                    graphics.setClip(tileX, tileY, ex - tileX, clipTopLocal - tileY);
                    graphics.drawImage(backBuffer, origTileX, origTileY, Graphics.LEFT | Graphics.TOP);
                }
                if (clipLeftLocal - tileX > 0 && ey - clipTopLocal > 0) {
                    graphics.setClip(tileX, clipTopLocal, clipLeftLocal - tileX, ey - clipTopLocal);
                    graphics.drawImage(backBuffer, origTileX, origTileY, Graphics.LEFT | Graphics.TOP);
                }
                if (ex - clipRightLocal > 0 && ey - clipTopLocal > 0) {
                    graphics.setClip(clipRightLocal, clipTopLocal, ex - clipRightLocal, ey - clipTopLocal);
                    graphics.drawImage(backBuffer, origTileX, origTileY, Graphics.LEFT | Graphics.TOP);
                }
                if (clipRightLocal - clipLeftLocal > 0 && ey - clipBottomLocal > 0) {
                    graphics.setClip(clipLeftLocal, clipBottomLocal, clipRightLocal - clipLeftLocal, ey - clipBottomLocal);
                    graphics.drawImage(backBuffer, origTileX, origTileY, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                // With no overlap, the clip sets the copy's right and bottom limits, and its left
                // and top come from where the image is drawn.
                graphics.setClip(0, 0, ex, ey);
                graphics.drawImage(backBuffer, origTileX, origTileY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Forces every string to be remeasured on its next use, which is needed after fontIndex
     * changes.
     */
    public static void invalidateTextWidths() {
        for (int i = 0; i < textCount; i++) {
            textWidths[i] = -1;
        }
    }

    /**
     * Overwrites string index in place with the low 8 bits of each char. It adds the '|'
     * terminator unless the text already ends with one, and writes a 0 after it when the slot has
     * room. The text plus terminator must fit in the slot up to textOffsets[index + 1]. Example:
     * OK is stored as O, K, |, 0.
     */
    public static void setText(int index, String text) {
        int offset = Resources.textOffsets[index];
        int length = text.length();

        for (int i = 0; i < text.length(); i++) {
            Resources.textData[offset++] = (byte) text.charAt(i);
        }

        if (length == 0 || text.charAt(length - 1) != '|') {
            Resources.textData[offset++] = 124;
        }
        if (offset != textOffsets[index + 1]) {
            Resources.textData[offset] = 0;
        }
        textWidths[index] = -1;
    }

    /**
     * Counts bytes up to a 0 or the end of the slot, less one for the trailing '|'. Example: H, I,
     * |, 0 gives 2; an empty slot gives 0.
     */
    public static int getTextLength(int index) {
        short end = textOffsets[index + 1];
        int pos = textOffsets[index];

        int length = -1;
        for (; pos < end && Resources.textData[pos] != 0; pos++) {
            length++;
        }

        return length > 0 ? length : 0;
    }

    /**
     * Measured lazily with the current fontIndex.
     */
    public static int getTextWidth(int index) {
        if (textWidths[index] == -1) measureText(index, fontIndex);

        return textWidths[index];
    }

    public static int getTextHeight(int index) {
        if (textWidths[index] == -1) measureText(index, fontIndex);

        return textHeights[index];
    }

    public static String getText(int index) {
        int length = getTextLength(index);
        short offset = textOffsets[index];
        char[] chars = new char[length];

        for (int i = 0; i < length; i++) {
            chars[i] = (char) Resources.textData[offset + i];
        }

        return new String(chars, 0, length);
    }

    /**
     * Loads the string table from /<base>.txt, where base is name without its extension; a null or
     * empty name means text.txt. The format is a little-endian 16-bit count, then count + 1
     * little-endian 16-bit offsets, then the text bytes up to the last offset. All strings are
     * then measured with font 0. A read error stops loading without notice, leaving the table
     * partial. Returns true in every case.
     */
    public static boolean loadTextFile(String name) {
        if (fonts == null || fonts.length < 1) {
            textReady = false;
            return true;
        }
        if (name == null || name.length() == 0) name = "text.txt";
        // This is a reference comparison, so an equal name held in a different String object
        // reloads the table.
        if (textName == name) return true;

        textReady = false;
        textWidths = null;
        textHeights = null;
        textData = null;
        textOffsets = null;
        fontIndex = 0;

        textName = name;
        boolean showProgress = false;
        // Only the call that starts progress reports 0..100 and clears loadingBarOn and textBuilt;
        // a nested call reports within 40..80.
        if (!loadingBarOn) {
            loadingBarOn = true;
            showProgress = true;
            ScriptEngine.showProgress(0);
        }

        int lastDotIndex = textName.lastIndexOf('.');
        String sibling;

        if (lastDotIndex != -1) {
            sibling = textName.substring(0, lastDotIndex) + ".txt";
        } else {
            sibling = textName + ".txt";
        }

        InputStream inputStream = openBytesStream("/" + sibling);

        System.gc();

        try {
            textCount = (short) readUnsignedShortLE(inputStream);
            textOffsets = new short[textCount + 1];
            textWidths = new short[textCount];
            textHeights = new short[textCount];
            textFlags = new byte[textCount];

            for (int i = 0; i <= textCount; i++) {
                int offset = readUnsignedShortLE(inputStream);
                textOffsets[i] = (short) offset;
            }

            short endOffset = textOffsets[textCount];
            // Leaves two spare bytes after the last string.
            textData = new byte[endOffset + 2];
            readFully(inputStream, textData, 0, endOffset);

            for (int i = 0; i < endOffset; i++) {
                byte ch = textData[i];
                // a space before ?, ! or : becomes a non-breaking space
                if (i > 0 && (ch == '?' || ch == '!' || ch == ':') && textData[i - 1] == ' ') {
                    textData[i - 1] = (byte) 160;
                }

                // Reports progress every 1024 bytes: 0..50 for the top-level call, 40..60 for a
                // nested one. Example: byte 2048 of 4096 reports 25.
                if (i % 1024 == 0) {
                    int progress;
                    if (showProgress) {
                        progress = 50 * i / endOffset;
                    } else {
                        progress = 40 + 20 * i / endOffset;
                    }
                    ScriptEngine.showProgress(progress);
                }
            }

            inputStream.close();
            inputStream = null;
        } catch (Exception ex) {
        }

        textStyle = 0;

        for (int i = 0; i < textCount; i++) {
            measureText(i, fontIndex);
            // Reports every 32 strings: 50..100 for the top-level call, 60..80 for a nested one.
            // With no strings the loop does not run, so the division by textCount never happens.
            if (i % 32 == 0) {
                int progress;
                if (showProgress) {
                    progress = 50 + 50 * i / textCount;
                } else {
                    progress = 60 + 20 * i / textCount;
                }
                ScriptEngine.showProgress(progress);
            }
        }

        if (showProgress) {
            loadingBarOn = false;
            textBuilt = false;
        }

        textReady = true;
        return true;
    }

    /**
     * Draws string textIndex at (x, y), aligned horizontally by alignment (1 centre, 2 right,
     * otherwise left) and vertically against its measured height by verticalAlignment in the same
     * way. A number of -999999 means there is no number, and each '^' is then drawn as itself;
     * otherwise each '^' shows number.
     */
    public static void drawTextLine(Graphics graphics, int fontIndex, int x, int y, int alignment, int verticalAlignment, int textIndex, int number) {
        byte[] intBytes;

        // An out-of-range font falls back to font 0.
        if (fontIndex >= fonts.length) fontIndex = 0;

        textStyle = 0;
        int currentFontHeight = fonts[fontIndex].getLineHeight();
        // One more than the text length, so the loop below also reaches the '|' that ends the last
        // line.
        int length = getTextLength(textIndex) + 1;

        if (textWidths[textIndex] == -1) measureText(textIndex, fontIndex);

        byte flags = textFlags[textIndex];

        // Fast path: a single-line string with no number to insert and bit 0x20 clear is drawn in
        // one call.
        if ((flags & 0x80) != 0 && ((flags & 64) == 0 || number == -999999) && (flags & 32) == 0) {
            BitmapFont font = fonts[fontIndex];

            if (alignment == 1) x -= textWidths[textIndex] >> 1;
            else if (alignment == 2) x -= textWidths[textIndex];

            short offset = textOffsets[textIndex];
            int textLength = getTextLength(textIndex);

            // y is moved down half a line height before drawing, as in the multi-line path and in
            // drawPaddedNumber.
            int drawY = y + (currentFontHeight >> 1);
            if (verticalAlignment == 1) drawY -= textHeights[textIndex] >> 1;
            else if (verticalAlignment == 2) drawY -= textHeights[textIndex];

            font.drawString(graphics, Resources.textData, offset, textLength, x, drawY, false);
            return;
        }

        BitmapFont font = fonts[fontIndex];

        String intString = "^";
        if (number != -999999) intString = Integer.toString(number);
        intBytes = new byte[intString.length()];

        // Holds the digits of number, or a lone '^' when there is no number.
        for (int i = intString.length() - 1; i >= 0; i--) {
            intBytes[i] = (byte) intString.charAt(i);
        }

        short textOffset = textOffsets[textIndex];
        int startOffset = textOffset;
        int textWidth = 0;
        int currentY = y;

        if (verticalAlignment == 1) {
            currentY -= textHeights[textIndex] >> 1;
        } else if (verticalAlignment == 2) {
            currentY -= textHeights[textIndex];
        }

        int drawYStart = 0;
        boolean hasCaret = false;
        int lastFontHeight = currentFontHeight;
        BitmapFont lastFont = font;
        byte lastStyle = textStyle;

        // Accumulates the width of the current line; at each '|' or at the final byte, the line is
        // aligned and drawn, then y advances by one line height. Lines of zero width are neither
        // drawn nor given vertical space.
        for (int i = 0; i < length; i++) {
            int ch = textData[textOffset + i] & 255;
            switch (ch) {
                case 94:
                    textWidth += font.stringWidth(intBytes, 0, -1);
                    hasCaret = true;
                    break;
                case 124:
                    break;
                default:
                    textWidth += font.getCharWidth(ch);
                    break;
            }

            if (i != length - 1 && ch != 124 || textWidth <= 0) continue;

            textWidth--;
            int drawX = x;
            int endOffset = textOffset + i;

            if (alignment == 1) drawX -= textWidth >> 1;
            else if (alignment == 2) drawX -= textWidth;

            if (drawYStart == 0) {
                currentY += currentFontHeight >> 1;
                drawYStart = 1;
            }

            // Without a '^', the line is drawn in one piece from startOffset up to its '|'.
            if (!hasCaret) {
                font.drawString(graphics, Resources.textData, startOffset, endOffset - startOffset, drawX, currentY, false);
            } else {
                currentFontHeight = lastFontHeight;
                font = lastFont;
                textStyle = lastStyle;
                int segmentStart = startOffset;
                int segmentEnd = startOffset;

                // each '^' is replaced by the number
                while (segmentEnd < endOffset) {
                    switch (Resources.textData[segmentEnd] & 255) {
                        case 94:
                            // drawString's return value is used as the x where the next piece
                            // starts. The text before the '^' is drawn, then the number at that x,
                            // and drawX moves past the number.
                            segmentStart = font.drawString(graphics, Resources.textData, startOffset, segmentEnd - startOffset, drawX, currentY, false);
                            startOffset = segmentEnd + 1;

                            drawX = font.drawString(graphics, intBytes, 0, intBytes.length, segmentStart, currentY, false);
                    }
                    ++segmentEnd;
                }

                // Draws whatever follows the last '^' on this line.
                if (segmentEnd - startOffset > 0) {
                    font.drawString(graphics, Resources.textData, startOffset, segmentEnd - startOffset, drawX, currentY, false);
                }

                lastFontHeight = currentFontHeight;
                lastFont = font;
                lastStyle = textStyle;
            }

            hasCaret = false;
            textWidth = 0;
            // The next line starts after this line's '|'.
            startOffset = endOffset + 1;
            currentY += currentFontHeight;
        }
    }

    /**
     * Draws number in a field of length characters, padded on the left with '0' when usePadding is
     * 1 and with spaces otherwise. The width used for alignment is length times the width of '0',
     * less one, even when the number has more digits. Example: 42 with length 5 and usePadding 1
     * draws 00042.
     */
    public static void drawPaddedNumber(Graphics graphics, int fontIndex, int x, int y, int alignment, int verticalAlignment, int number, int length, int usePadding) {
        int digitCount;
        int totalWidth;

        BitmapFont font = fonts[fontIndex];
        textStyle = 0;

        int paddingChar = 48;
        int paddingWidth = font.getCharWidth(paddingChar);
        int origX = x;
        int origY = y;

        String numberStr = Integer.toString(number);
        digitCount = numberStr.length();

        int paddingNeeded = length - digitCount;
        if (paddingNeeded < 0) {
            paddingNeeded = 0;
        }

        byte[] padded = new byte[paddingNeeded + digitCount];

        for (int i = 0; i < paddingNeeded; ++i) {
            padded[i] = (byte) (usePadding == 1 ? 48 : 32);
        }

        for (int i = 0; i < digitCount; ++i) {
            padded[paddingNeeded + i] = (byte) numberStr.charAt(i);
        }

        totalWidth = length * paddingWidth - 1;

        if (alignment == 1) {
            x -= totalWidth >> 1;
        } else if (alignment == 2) {
            x -= totalWidth;
        }

        int fontHeight = font.getLineHeight();
        // Moves y half a line down, then back by half a line or a full line for vertical alignment
        // 1 or 2, so 1 leaves y unchanged and 2 ends half a line up.
        y += fontHeight >> 1;

        if (verticalAlignment == 1) {
            y -= fontHeight >> 1;
        } else if (verticalAlignment == 2) {
            y -= fontHeight;
        }

        font.drawString(graphics, padded, 0, digitCount + paddingNeeded, x, y, true);
    }


    /**
     * Edits one character of string index in place. Past the end, the string is padded with spaces
     * up to position, ch and '|' are appended, and a 0 follows if there is room; ch 0 there does
     * nothing. Inside the string, ch replaces the byte, or ch 0 deletes it by shifting the rest of
     * the slot left one byte. Example: deleting position 1 of A, B, C, | gives A, C, |. The slot
     * must have room for any growth.
     */
    public static void setTextChar(int index, int position, char ch) {
        if (position < 0) return;

        short offset = Resources.textOffsets[index];
        short nextOffset = Resources.textOffsets[index + 1];
        int length = getTextLength(index);

        if (length <= position) {
            if (ch == 0) return;

            while (length < position) {
                Resources.textData[offset + length++] = ' ';
            }

            Resources.textData[offset + length++] = (byte) ch;
            Resources.textData[offset + length++] = '|';

            if (offset + length < nextOffset) {
                Resources.textData[offset + length] = 0;
            }
        } else if (ch != 0) {
            Resources.textData[offset + position] = (byte) ch;
        } else {
            int pos;
            for (pos = offset + position; pos < nextOffset - 1; ++pos) {
                Resources.textData[pos] = Resources.textData[pos + 1];
            }
            Resources.textData[pos] = 0;
        }

        textWidths[index] = -1;
    }

    /**
     * Splits string textIndex into lines at most maxWidth pixels wide in the current font,
     * breaking after spaces or at '~', which is removed and shown as '-' when a line ends there.
     * Flag bit 0 joins all lines into destIndex separated by '|'; otherwise each line goes to
     * consecutive strings from destIndex. Flag bit 1 makes an existing '|' force a break; without
     * it, '|' counts as a space. Returns the number of lines.
     */
    public static int wrapText(int flags, int destIndex, int textIndex, int maxWidth) {
        int lineCount = 0;

        String wrappedText = "";

        // A '|' is appended so the final line ends on a separator, which the cut below leaves out
        // of the line.
        String fullText = getText(textIndex) + '|';
        int lineWidth = 0;
        int wrapPos = 0;
        int lastSpacePos = -1;
        int lastHyphenPos = -1;
        int textLength = fullText.length();
        int lineStart = 0;

        BitmapFont font = fonts[fontIndex];
        textStyle = 0;

        while (wrapPos < textLength) {
            char ch = fullText.charAt(wrapPos);
            switch ((byte) ch & 0xFF) {
                // A space records a break point and falls through to add its width.
                case 32:
                    lastSpacePos = wrapPos;
                default:
                    lineWidth += font.getCharWidth(ch);
                    break;
                case 126:
                    lastSpacePos = wrapPos;
                    lastHyphenPos = wrapPos;
                    break;
                case 124:
                    if ((flags & 2) == 0) {
                        lastSpacePos = wrapPos;
                        lineWidth += font.getCharWidth('\u0020');
                    } else {
                        lastSpacePos = -1;
                        // A width no line can fit forces a break here; with no break point
                        // recorded, the line ends just before this '|'.
                        lineWidth = 9999;
                    }
                    break;
            }

            wrapPos++;

            int breakWidth = lineWidth;
            // When the last break point is a '~', the '-' it will show counts toward the width.
            if (lastHyphenPos != -1 && lastHyphenPos == lastSpacePos) {
                breakWidth += font.getCharWidth('-');
            }

            if (breakWidth > maxWidth || wrapPos >= textLength) {
                // With no break point (a single word wider than maxWidth) or at the end of the
                // text, the line is cut at the current position, which keeps the character that
                // overflowed; a trailing '|' is left out.
                if (breakWidth <= maxWidth || lastSpacePos == -1) {
                    int x = wrapPos;

                    if (fullText.charAt(wrapPos - 1) == '|') {
                        x -= 1;
                    }

                    lastSpacePos = x;
                }

                // The line runs up to the break point, which is dropped. Example with 6-pixel
                // characters and maxWidth 30: the second space in AB CD EF pushes the width to 36,
                // giving AB CD, and the end of the text then gives EF, for two lines.
                String lineString = fullText.substring(lineStart, lastSpacePos);

                // With flags 0 or 1, any '|' left in the line becomes a space.
                if (flags < 2) {
                    lineString = lineString.replace('|', ' ');
                }

                StringBuffer buffer = new StringBuffer(lineString);

                int j = 0;
                while (j < buffer.length()) {
                    if (buffer.charAt(j) == '~') {
                        // '~' markers are removed; j-- keeps the index on the character that
                        // shifts into place.
                        buffer.deleteCharAt(j--);
                    }
                    j += 1;
                }

                if (lastSpacePos == lastHyphenPos) {
                    buffer.append('-');
                }

                buffer.append('|');

                if ((flags & 1) != 0) {
                    wrappedText = wrappedText + buffer.toString();
                } else {
                    setText(destIndex, buffer.toString());
                    ++destIndex;
                }

                // Scanning restarts after the break point, so characters past it are measured
                // again for the next line.
                wrapPos = lineStart = lastSpacePos + 1;
                lastHyphenPos = -1;
                lastSpacePos = -1;
                lineWidth = 0;
                ++lineCount;
            }
        }

        if ((flags & 1) != 0) {
            // setText adds the final '|' itself.
            if (wrappedText.endsWith("|")) {
                wrappedText = wrappedText.substring(0, wrappedText.length() - 1);
            }

            setText(destIndex, wrappedText);
        }

        return lineCount;
    }

    /**
     * Width is the widest line plus one pixel, and height is the line height times the number of
     * lines; each '^' counts as three '0' digits. Also records the font index in textFlags, with
     * 0x40 for a '^' and 0x80 for a single line. Example: AB|C with 6-pixel characters gives width
     * 13 and two lines.
     */
    private static void measureText(int index, int fontIndex) {
        BitmapFont font = fonts[fontIndex];
        int lineCount = 1;
        int width = 0;
        int lineHeight = font.getLineHeight();
        int length = getTextLength(index);

        textStyle = 0;
        textWidths[index] = 0;
        textFlags[index] = (byte) fontIndex;

        for (int i = 0; i < length; i++) {
            int ch = textData[textOffsets[index] + i] & 0xFF;
            switch (ch) {
                case '|':
                    ++lineCount;
                    if (textWidths[index] < width) {
                        textWidths[index] = (short) width;
                    }
                    width = 0;
                    break;
                case '^':
                    width += 3 * font.getCharWidth('0');
                    textFlags[index] = (byte) (textFlags[index] | 0x40);
                    break;
                default:
                    width += font.getCharWidth(ch);
                    break;
            }
        }

        if (textWidths[index] < width) {
            textWidths[index] = (short) width;
        }

        textWidths[index] = (short) (textWidths[index] + 1);
        textHeights[index] = (short) (lineHeight * lineCount);
        if (lineCount == 1) {
            textFlags[index] = (byte) (textFlags[index] | 0x80);
        }
    }

    // Each slot of the bit buffer holds 400 words
    public static void beginWrite(int objectID) {
        // objectID selects the slot; the 1200-int buffer holds IDs 0, 1 and 2.
        writeIndex = objectID * 400;
        writeBitCount = 0;
        writeWord = 0;
    }

    /**
     * Loads the first word of the slot so readBits can start extracting.
     */
    public static void beginRead(int objectID) {
        readIndex = objectID * 400;
        readBitCount = 0;
        readWord = bitBuffer[readIndex];
    }

    /**
     * Appends the low bits of value, least significant first, filling each word from bit 0 up;
     * bits must be at most 31, and value is masked to that width. When a word fills, it is stored
     * and the bits that did not fit start the next word. Example: with 28 bits used, writing 12
     * bits stores the low 4 at bits 28..31 and keeps the upper 8 as the new word. A partly filled
     * word stays in writeWord until a later write completes it.
     */
    public static void writeBits(int value, int bits) {
        int maxValue = (1 << bits) - 1;
        value &= maxValue;
        int shifted = value << writeBitCount;
        writeWord |= shifted;
        writeBitCount += bits;

        if (writeBitCount > 31) {
            bitBuffer[writeIndex] = writeWord;
            ++writeIndex;
            writeBitCount -= 32;
            // When the word fills exactly, the shift equals bits, and the carried value is 0
            // because value was masked.
            writeWord = value >>> bits - writeBitCount;
        }
    }

    /**
     * Mirrors writeBits: takes bits from the current word starting at readBitCount and, when they
     * run past bit 31, takes the rest from the low bits of the next word. Example: at bit 28,
     * reading 12 takes 4 bits here and 8 from the next word, shifted up by 4.
     */
    public static int readBits(int bits) {
        int maxValue = (1 << bits) - 1;
        int result = readWord >>> readBitCount & maxValue;
        readBitCount += bits;

        if (readBitCount > 31) {
            ++readIndex;
            readBitCount -= 32;
            readWord = bitBuffer[readIndex];

            int nextBits = (1 << readBitCount) - 1;
            int nextResult = readWord & nextBits;
            result |= nextResult << bits - readBitCount;
        }

        return result;
    }

    /**
     * Must run before any beginWrite or beginRead.
     */
    public static void initBitBuffer() {
        bitBuffer = new int[1200];
        onReset();
    }

    public static void onReset() {
    }

    /**
     * Writes opcode 1, the screen-space bit, x and y as 12-bit two's complement (-2048..2047 after
     * sign extension on read), then a 16-bit value for tileMap.draw.
     */
    public static void writeImageCommand(boolean screenSpace, int imageID, int x, int y) {
        writeBits(1, 5);
        writeBits(screenSpace ? 1 : 0, 1);
        writeBits(x, 12);
        writeBits(y, 12);
        writeBits(imageID, 16);
    }

    /**
     * drawMode 3, 4 or 5 selects text, text with a number, or a padded number. For mode 5,
     * textIndex packs the field length in its low 4 bits and the padding flag above them.
     */
    public static void writeSpriteCommand(boolean screenSpace, int drawMode, int x, int y, int alignX, int alignY, int textIndex, int number) {
        writeBits(drawMode, 5);
        writeBits(screenSpace ? 1 : 0, 1);
        writeBits(x, 12);
        writeBits(y, 12);
        writeBits(alignX, 2);
        writeBits(alignY, 2);
        // These 4 bits are read back as the font index, so commands from this writer use font 0.
        writeBits(0, 4);
        writeBits(textIndex, 16);
        // number must be 0..2^31 - 1 to read back unchanged.
        writeBits(number, 31);
    }

    /**
     * Opcodes 6 to 11 carry an 11-bit width and height (0..2047); 6, 7 and 11 also carry the
     * current colorRed, colorGreen and colorBlue, matching what executeCommands reads.
     */
    public static void writeRectCommand(boolean screenSpace, int drawMode, int x, int y, int width, int height) {
        writeBits(drawMode, 5);
        writeBits(screenSpace ? 1 : 0, 1);
        writeBits(x, 12);
        writeBits(y, 12);
        writeBits(width, 11);
        writeBits(height, 11);
        if (drawMode == 6 || drawMode == 7 || drawMode == 11) {
            writeBits(colorRed, 8);
            writeBits(colorGreen, 8);
            writeBits(colorBlue, 8);
        }
    }

    /**
     * Opcode 12 carries a 6-bit index into ScriptEngine.images, 0..63.
     */
    public static void writeImageIndexCommand(boolean screenSpace, int imageIndex, int x, int y) {
        writeBits(12, 5);
        writeBits(screenSpace ? 1 : 0, 1);
        writeBits(x, 12);
        writeBits(y, 12);
        writeBits(imageIndex, 6);
    }

    /**
     * Replays commands written by the write*Command methods from the current read position. Each
     * starts with a 5-bit opcode, a screen-space bit and 12-bit x and y, then opcode-specific
     * fields.
     * Opcode 0 ends the list.
     */
    public static void executeCommands(Graphics graphics, TileMap tileMap) {
        // beginRead must already have positioned the read cursor on a written command list.
        while (true) {
            int command = readBits(5);

            if (command == 0) break;
            if (command > 12) continue;

            // The screen-space bit of every command is stored in TileMap.screenSpace before it is
            // drawn.
            TileMap.screenSpace = readBits(1) != 0;

            int xRaw = readBits(12);
            int yRaw = readBits(12);

            // sign-extend the 12-bit coordinates
            int x = xRaw << 20 >> 20;
            // Shifting the 12-bit field to the top and back copies bit 11 into the upper bits:
            // 0xFFF becomes -1 and 0x800 becomes -2048.
            int y = yRaw << 20 >> 20;

            switch (command) {
                case 1:
                    // Opcodes 1 and 2 differ only in the last flag passed to tileMap.draw.
                    tileMap.draw(graphics, readBits(16), x, y, false);
                    break;
                case 2:
                    tileMap.draw(graphics, readBits(16), x, y, true);
                    break;
                case 3:
                case 4:
                case 5: {
                    int alignX = readBits(2);
                    int alignY = readBits(2);
                    // A 4-bit font index, then the 16-bit text index and a 31-bit number, in the
                    // order writeSpriteCommand writes them.
                    int font = readBits(4);
                    int textIndex = readBits(16);
                    int number = readBits(31);
                    switch (command) {
                        case 3:
                            drawTextLine(graphics, font, x, y, alignX, alignY, textIndex, -999999);
                            break;
                        case 4:
                            drawTextLine(graphics, font, x, y, alignX, alignY, textIndex, number);
                            break;
                        case 5: {
                            // The low 4 bits of textIndex give the field length and the rest the
                            // padding mode (1 for zeros).
                            drawPaddedNumber(graphics, font, x, y, alignX, alignY, number, textIndex & 15, textIndex >> 4);
                        }
                    }
                    break;
                }
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11: {
                    // Width and height are 11 bits, 0..2047. Opcodes 9, 10 and 11 read them but
                    // draw nothing.
                    int width = readBits(11);
                    int height = readBits(11);

                    switch (command) {
                        case 6:
                        case 7:
                            // Arguments are evaluated left to right, so the bytes are read as red,
                            // green and blue in the order they were written.
                            graphics.setColor(readBits(8), readBits(8), readBits(8));
                            if (command == 7) {
                                graphics.setClip(x, y, width, height);
                                // The fill extends one pixel past each edge, and the clip limits
                                // it to exactly width by height.
                                graphics.fillRect(x, y, width + 1, height + 1);
                            } else {
                                graphics.setClip(0, 0, viewWidth, viewHeight);
                                // The outline's far edges are width - 1 and height - 1 away, so it
                                // covers width by height pixels.
                                width -= 1;
                                height -= 1;
                                graphics.drawLine(x, y, x + width, y);
                                graphics.drawLine(x + width, y, x + width, y + height);
                                graphics.drawLine(x + width, y + height, x, y + height);
                                graphics.drawLine(x, y + height, x, y);
                            }
                            break;
                        case 8: {
                            // Sets the rectangle that drawBackground leaves out, with right and
                            // bottom one past the given extent: x 10 with width 20 gives clipRight
                            // 31.
                            clipLeft = (short) x;
                            clipRight = (short) (x + width + 1);
                            clipTop = (short) y;
                            clipBottom = (short) (y + height + 1);
                            break;
                        }
                        // Opcode 11 carries a colour, as writeRectCommand writes it.
                        case 11:
                            readBits(8);
                            readBits(8);
                            readBits(8);
                    }
                    break;
                }
                case 12: {
                    // The index bits are consumed even when there are no images, which keeps the
                    // stream aligned.
                    int imageIndex = readBits(6);
                    if (ScriptEngine.images != null) {
                        graphics.setClip(x, y, ScriptEngine.images[imageIndex].getWidth(), ScriptEngine.images[imageIndex].getHeight());
                        graphics.drawImage(ScriptEngine.images[imageIndex], x, y, 0);
                    }
                    break;
                }
            }
        }
    }
}
