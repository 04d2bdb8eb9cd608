/*
 * Loads one tile map and draws a 320x240 view of it through a movable camera. load() reads two
 * tile sheets and the "/m/<mapIndex>.hy" stream: width and height bytes, two layer bytes per cell,
 * then one type byte per cell. It then sets the camera bounds and marks the back buffer for a full
 * redraw. render() keeps an off-screen back buffer that wraps both ways, redraws only the tile
 * strips that scrolled in since its last call, and copies the view out in up to four pieces.
 * mapName, altMapName, mapIndex and GameScreen.sceneMode must be set before load(), and load()
 * must run before render() or the camera setters.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public static String mapName;
    public static String altMapName;
    /**
     * Two bytes per cell in row-major order: the base layer drawn from tileSheet, then the upper
     * layer drawn from tileSheetAlt.
     */
    private static byte[] cellData;
    public static Image overlay;
    public static int mapIndex;
    private static Image tileSheet;
    private static Image tileSheetAlt;
    private static int mapWidth;
    private static int mapHeight;
    private static byte tileWidth;
    private static byte tileHeight;
    private static byte sheetColumns;
    private static byte sheetColumnsAlt;
    /**
     * One byte per cell, row-major, read back by getTile.
     */
    private static byte[] tileTypes;
    /**
     * Created at the first load and kept across later loads until releaseBuffers(); map column c
     * lands at buffer x (c * 16) % bufferWidth.
     */
    private static Image backBuffer;
    public static Graphics backGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * dirtyLeft, dirtyTop, dirtyRight and dirtyBottom hold the inclusive tile range the back
     * buffer currently shows, so render can redraw only the difference.
     */
    private static int dirtyLeft;
    private static int dirtyTop;
    private static int viewHeight;
    private static int viewWidth;
    private static int dirtyRight;
    private static int dirtyBottom;
    private static int cameraX;
    private static int cameraY;
    public static boolean needsRedraw;
    /**
     * Camera clamp range set by load(); equal min and max lock that axis.
     */
    private static int minX;
    private static int minY;
    private static int maxX;
    private static int maxY;
    private static byte tileShift;
    /**
     * 1 when the map is no larger than the screen on that axis, which makes render blank the
     * margins.
     */
    private static int verticalFit;
    private static int horizontalFit;

    static {
        TileMap.mapName = "";
        TileMap.altMapName = "";
        TileMap.mapIndex = 0;
        TileMap.overlay = null;
    }

    public static int getPixelWidth() {
        return TileMap.mapWidth * TileMap.tileWidth;
    }

    public static int getPixelHeight() {
        return TileMap.mapHeight * TileMap.tileHeight;
    }

    public static int getCameraX() {
        return TileMap.cameraX;
    }

    public static int getCameraY() {
        return TileMap.cameraY;
    }

    public static void load() {
        InputStream is = null;
        try {
            if (GameScreen.sceneMode == 1) {
                TileMap.overlay = ResourceLoader.loadPackedImage("/m/xuanya");
            }
            // With equal names one image is loaded and shared, so both layers read the same sheet.
            if (!TileMap.altMapName.equals(TileMap.mapName)) {
                TileMap.tileSheet = ResourceLoader.loadPackedImage("/m/" + TileMap.mapName);
                TileMap.tileSheetAlt = ResourceLoader.loadPackedImage("/m/" + TileMap.altMapName);
            }
            else {
                TileMap.tileSheet = ResourceLoader.loadPackedImage("/m/" + TileMap.mapName);
                TileMap.tileSheetAlt = TileMap.tileSheet;
            }
            is = MIDPHelper.v("/m/" + TileMap.mapIndex + ".hy");
            final DataInputStream mapStream = new DataInputStream(is);
            // readByte is signed, so the stored dimensions must lie in 1 to 127 tiles to come out
            // positive.
            TileMap.mapWidth = mapStream.readByte();
            TileMap.mapHeight = mapStream.readByte();
            TileMap.tileWidth = 16;
            TileMap.tileHeight = 16;
            TileMap.tileShift = 4;
            // Sheet width in 16-pixel columns, used to turn a tile index into a source position.
            TileMap.sheetColumns = (byte)(TileMap.tileSheet.getWidth() >> TileMap.tileShift);
            TileMap.sheetColumnsAlt = (byte)(TileMap.tileSheetAlt.getWidth() >> TileMap.tileShift);
            TileMap.cellData = new byte[TileMap.mapWidth * TileMap.mapHeight * 2];
            TileMap.tileTypes = new byte[TileMap.mapWidth * TileMap.mapHeight];
            mapStream.readFully(TileMap.cellData);
            mapStream.readFully(TileMap.tileTypes);
        }
        catch (Exception ex) {}
        // Exceptions while loading are swallowed; the close sits in its own try so that a null
        // stream from a failed open is ignored as well.
        try {
            is.close();
        }
        catch (Exception ex) {}
        if (TileMap.backBuffer != null) {
            TileMap.needsRedraw = true;
        }
        else {
            // (320 + 31) & ~15 = 336 and (240 + 31) & ~15 = 256, one tile more than the view, so
            // the 21 columns and 16 rows a view can touch fit in the buffer.
            TileMap.bufferWidth = 320 + (TileMap.tileWidth << 1) - 1 & ~(TileMap.tileWidth - 1);
            TileMap.bufferHeight = 240 + (TileMap.tileHeight << 1) - 1 & ~(TileMap.tileHeight - 1);
            TileMap.backGraphics = (TileMap.backBuffer = Image.createImage(TileMap.bufferWidth, TileMap.bufferHeight)).getGraphics();
            // This colour stays current on backGraphics; redrawRegion's empty-tile fillRect uses
            // whatever colour is current then.
            TileMap.backGraphics.setColor(528397);
            TileMap.backGraphics.fillRect(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
            TileMap.needsRedraw = true;
        }
        TileMap.minX = 0;
        TileMap.minY = 0;
        // Largest camera offset that keeps the view inside the map: a 30-tile-wide map gives 480 -
        // 320 - 1 = 159.
        TileMap.maxX = (TileMap.mapWidth << TileMap.tileShift) - 320 - 1;
        TileMap.maxY = (TileMap.mapHeight << TileMap.tileShift) - 240 - 1;
        // a map smaller than the screen is centred and the camera locked
        if (TileMap.mapWidth << TileMap.tileShift <= 320) {
            TileMap.viewWidth = TileMap.mapWidth << 4;
            // A negative camera shifts the map right: a 10-tile map is 160 px wide, so cameraX =
            // -((320 - 160) >> 1) = -80, leaving 80 px on each side.
            final int maxX = -(320 - TileMap.viewWidth >> 1);
            TileMap.maxX = maxX;
            TileMap.minX = maxX;
            TileMap.cameraX = maxX;
            TileMap.horizontalFit = 1;
        }
        else {
            TileMap.viewWidth = 320;
            TileMap.horizontalFit = 0;
        }
        if (TileMap.mapHeight << TileMap.tileShift <= 240) {
            TileMap.viewHeight = TileMap.mapHeight << 4;
            final int maxY = -(240 - TileMap.viewHeight >> 1);
            TileMap.maxY = maxY;
            TileMap.minY = maxY;
            TileMap.cameraY = maxY;
            TileMap.verticalFit = 1;
        }
        else {
            TileMap.viewHeight = 240;
            TileMap.verticalFit = 0;
        }
    }

    /**
     * Both axes are clamped to the bounds from load().
     */
    public static void setCamera(final int x, final int y) {
        TileMap.cameraX = x;
        TileMap.cameraY = y;
        TileMap.cameraX = MathUtil.clamp(TileMap.cameraX, TileMap.minX, TileMap.maxX);
        TileMap.cameraY = MathUtil.clamp(TileMap.cameraY, TileMap.minY, TileMap.maxY);
    }

    /**
     * Passing false lets the camera leave the bounds; followTarget and followTargetSide always
     * pass true.
     */
    public static void setCameraX(final int x, final boolean clampX) {
        TileMap.cameraX = x;
        if (clampX) {
            TileMap.cameraX = clampX(TileMap.cameraX);
        }
    }

    public static void setCameraY(final int y) {
        TileMap.cameraY = y;
        TileMap.cameraY = clampY(TileMap.cameraY);
    }

    // Redraws the inclusive tile range into the wrapping back buffer. Each cell holds two
    // bytes (base and upper layer): bits 7 and 6 are flip flags, the low six bits the tile
    // index in the sheet, and 63 marks an empty tile.
    private static void redrawRegion(int left, int top, int right, int bottom) {
        // Negative starts shift the whole range to begin at 0 while keeping its size: left -3 and
        // right 17 become 0 to 20.
        if (right < 0) {
            right = 0;
        }
        if (left < 0) {
            right -= left;
        }
        if (bottom < 0) {
            bottom = 0;
        }
        // Rows get the same shift: top -2 and bottom 14 give rows 0 to 16.
        final int lastRow = (top < 0) ? (bottom - top) : bottom;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        int cellIndex = (TileMap.mapWidth * top + left) * 2;
        // After each row's right - left + 1 cells, the remaining mapWidth - (right - left + 1)
        // cells of that row are skipped, two bytes each.
        final int rowSkip = (TileMap.mapWidth - 1 - right + left) * 2;
        // Buffer positions wrap modulo the buffer size, the same wrap render uses when copying the
        // view out.
        int bufferY = (top << TileMap.tileShift) % TileMap.bufferHeight;
        final int startX = (left << TileMap.tileShift) % TileMap.bufferWidth;
        for (; top <= lastRow; top++) {
            int bufferX = startX;
            for (int column = left; column <= right; column++) {
                int nextIndex;
                // Past the end of cellData nothing is drawn and bufferX does not advance.
                if (cellIndex < TileMap.cellData.length) {
                    final int baseTile = TileMap.cellData[cellIndex] & 0xFF;
                    nextIndex = cellIndex + 1;
                    if (nextIndex < TileMap.cellData.length) {
                        final int upperTile = TileMap.cellData[nextIndex] & 0xFF;
                        nextIndex++;
                        if (baseTile != 63) {
                            // The two high bits are passed to UiDraw.combineAlignBits, and its
                            // result is the draw transform.
                            final int transform = UiDraw.combineAlignBits((baseTile & 0x80) != 0x0, (baseTile & 0x40) != 0x0);
                            final int tile = baseTile & 0x3F;
                            // Tile index to sheet position: tile 13 on an 8-column sheet is column
                            // 5, row 1, giving source (80, 16).
                            final int srcX = tile % TileMap.sheetColumns << TileMap.tileShift;
                            final int srcY = tile / TileMap.sheetColumns << TileMap.tileShift;
                            UiDraw.drawImageTransformed(TileMap.backGraphics, TileMap.tileSheet, srcX, srcY, TileMap.tileWidth, TileMap.tileHeight, transform, bufferX, bufferY);
                        }
                        else {
                            // The clip is widened to the whole buffer first, so an earlier clip on
                            // backGraphics cannot cut the fill short.
                            TileMap.backGraphics.setClip(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
                            TileMap.backGraphics.fillRect(bufferX, bufferY, TileMap.tileWidth, TileMap.tileHeight);
                        }
                        // The upper layer is drawn over the base using tileSheetAlt and its own
                        // column count; 63 leaves the base showing.
                        if (upperTile != 63) {
                            final int transform = UiDraw.combineAlignBits((upperTile & 0x80) != 0x0, (upperTile & 0x40) != 0x0);
                            final int tile = upperTile & 0x3F;
                            final int srcX = tile % TileMap.sheetColumnsAlt << TileMap.tileShift;
                            final int srcY = tile / TileMap.sheetColumnsAlt << TileMap.tileShift;
                            UiDraw.drawImageTransformed(TileMap.backGraphics, TileMap.tileSheetAlt, srcX, srcY, TileMap.tileWidth, TileMap.tileHeight, transform, bufferX, bufferY);
                        }
                        bufferX += TileMap.tileWidth;
                        if (bufferX >= TileMap.bufferWidth) {
                            bufferX -= TileMap.bufferWidth;
                        }
                    }
                }
                else {
                    nextIndex = cellIndex;
                }
                cellIndex = nextIndex;
            }
            cellIndex += rowSkip;
            bufferY = TileMap.tileHeight + bufferY;
            if (bufferY >= TileMap.bufferHeight) {
                bufferY -= TileMap.bufferHeight;
            }
        }
    }

    /**
     * x and y are the view's top-left in map pixels, and the tile range is inclusive: x = 40
     * covers columns 2 to 22, which is 21 columns.
     */
    public static void render(final Graphics graphics, final int x, final int y) {
        final int left = x >> TileMap.tileShift;
        final int top = y >> TileMap.tileShift;
        final int right = TileMap.viewWidth + x >> TileMap.tileShift;
        final int bottom = TileMap.viewHeight + y >> TileMap.tileShift;
        if (TileMap.needsRedraw) {
            // A full redraw happens once after load(); after that only strips entering the view
            // are drawn.
            TileMap.needsRedraw = false;
            redrawRegion(left, top, right, bottom);
            TileMap.dirtyLeft = left;
            TileMap.dirtyTop = top;
            TileMap.dirtyRight = right;
            TileMap.dirtyBottom = bottom;
        }
        else {
            // only the columns and rows that scrolled into view are redrawn
            if (TileMap.dirtyLeft != left || TileMap.dirtyRight != right) {
                int from;
                int to;
                // Moving left redraws columns left to dirtyLeft - 1, moving right redraws
                // dirtyRight + 1 to right; going from 2..22 to 3..23 redraws column 23 only.
                if (TileMap.dirtyLeft >= left && TileMap.dirtyRight >= right) {
                    to = TileMap.dirtyLeft - 1;
                    from = left;
                }
                else {
                    from = TileMap.dirtyRight + 1;
                    to = right;
                }
                redrawRegion(from, top, to, bottom);
                TileMap.dirtyLeft = left;
                TileMap.dirtyRight = right;
            }
            if (TileMap.dirtyTop != top || TileMap.dirtyBottom != bottom) {
                int from;
                int to;
                if (TileMap.dirtyTop >= top && TileMap.dirtyBottom >= bottom) {
                    to = TileMap.dirtyTop - 1;
                    from = top;
                }
                else {
                    from = TileMap.dirtyBottom + 1;
                    to = bottom;
                }
                // The row strip spans the new column range, so a diagonal move also fills the
                // corner.
                redrawRegion(left, from, right, to);
                TileMap.dirtyTop = top;
                TileMap.dirtyBottom = bottom;
            }
        }
        // the back buffer wraps around, so the view may need up to four pieces
        final int srcX = x % TileMap.bufferWidth;
        final int srcY = y % TileMap.bufferHeight;
        // Example: x = 100 gives srcX 100 and wrapX 420 % 336 = 84; since 84 < 100 the view is cut
        // into a 236-px piece from buffer x 100 and an 84-px piece from buffer x 0 placed at
        // screen x 236.
        final int wrapX = (TileMap.viewWidth + x) % TileMap.bufferWidth;
        final int wrapY = (TileMap.viewHeight + y) % TileMap.bufferHeight;
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                UiDraw.drawImageTransformed(graphics, TileMap.backBuffer, srcX, srcY, 320, 240, 0, 0, 0);
            }
            else {
                UiDraw.drawImageTransformed(graphics, TileMap.backBuffer, srcX, srcY, 320, 240 - wrapY, 0, 0, 0);
                UiDraw.drawImageTransformed(graphics, TileMap.backBuffer, srcX, 0, 320, wrapY, 0, 0, 240 - wrapY);
            }
        }
        else if (wrapY > srcY) {
            UiDraw.drawImageTransformed(graphics, TileMap.backBuffer, srcX, srcY, 320 - wrapX, 240, 0, 0, 0);
            UiDraw.drawImageTransformed(graphics, TileMap.backBuffer, 0, srcY, wrapX, 240, 0, 320 - wrapX, 0);
        }
        else {
            UiDraw.drawImageTransformed(graphics, TileMap.backBuffer, srcX, srcY, 320 - wrapX, 240 - wrapY, 0, 0, 0);
            UiDraw.drawImageTransformed(graphics, TileMap.backBuffer, srcX, 0, 320 - wrapX, wrapY, 0, 0, 240 - wrapY);
            UiDraw.drawImageTransformed(graphics, TileMap.backBuffer, 0, srcY, wrapX, 240 - wrapY, 0, 320 - wrapX, 0);
            UiDraw.drawImageTransformed(graphics, TileMap.backBuffer, 0, 0, wrapX, wrapY, 0, 320 - wrapX, 240 - wrapY);
        }
        if (TileMap.horizontalFit == 1) {
            // cameraX is negative here, so -cameraX is the margin width on each side.
            UiDraw.fillRectColor(graphics, 0, 0, -TileMap.cameraX, 240, 0);
            UiDraw.fillRectColor(graphics, TileMap.cameraX + 320, 0, -TileMap.cameraX, 240, 0);
        }
        if (TileMap.verticalFit == 1) {
            UiDraw.fillRectColor(graphics, 0, 0, 320, -TileMap.cameraY, 0);
            UiDraw.fillRectColor(graphics, 0, TileMap.cameraY + 240, 320, -TileMap.cameraY, 0);
        }
        if (TileMap.overlay != null) {
            // Drawn at -x, -y so the overlay scrolls with the map.
            UiDraw.drawImageRegion(graphics, TileMap.overlay, 0, -x, -y, 0);
        }
    }

    /**
     * Both branches recentre, so any offset from screen (160, 120) moves the camera to put the
     * sprite at screen centre, within the bounds.
     */
    public static void followTarget(final Sprite sprite) {
        if (sprite.x - TileMap.cameraX < 160) {
            setCameraX(sprite.x - 160, true);
        }
        else if (sprite.x - TileMap.cameraX > 160) {
            setCameraX(sprite.x - 160, true);
        }
        if (sprite.y - TileMap.cameraY < 120) {
            setCameraY(sprite.y - 120);
        }
        else if (sprite.y - TileMap.cameraY > 120) {
            setCameraY(sprite.y - 120);
        }
    }

    /**
     * Horizontally the sprite may move between screen x 40 and 280 before the camera follows;
     * vertically the camera eases up 3 px per call toward 0, clamped to the bounds. The int
     * argument is not read.
     */
    public static void followTargetSide(final Sprite sprite, final int ignored) {
        if (sprite.x - TileMap.cameraX < 40) {
            setCameraX(sprite.x - 40, true);
        }
        else if (sprite.x - TileMap.cameraX > 280) {
            setCameraX(sprite.x - 280, true);
        }
        if (TileMap.cameraY > 0) {
            TileMap.cameraY = MathUtil.clamp(TileMap.cameraY += -3, TileMap.minY, TileMap.maxY);
        }
    }

    /**
     * Returns -2 outside the map, or when the lookup throws because tileTypes is missing; inside
     * the map the index is row-major.
     */
    public static byte getTile(final int tileX, final int tileY) {
        byte b = -2;
        try {
            if (tileX >= 0 && tileX <= TileMap.mapWidth - 1 && tileY >= 0 && tileY <= TileMap.mapHeight - 1) {
                b = TileMap.tileTypes[TileMap.mapWidth * tileY + tileX];
            }
        }
        catch (Exception ex) {}
        return b;
    }

    /**
     * Drops the map images and arrays but keeps the back buffer, so the next load() only marks it
     * for redraw.
     */
    public static void unload() {
        TileMap.tileSheet = null;
        TileMap.tileSheetAlt = null;
        TileMap.cellData = null;
        TileMap.tileTypes = null;
        TileMap.overlay = null;
    }

    public static int clampX(final int x) {
        return MathUtil.clamp(x, TileMap.minX, TileMap.maxX);
    }

    public static int clampY(final int y) {
        return MathUtil.clamp(y, TileMap.minY, TileMap.maxY);
    }

    /**
     * Zeroes the camera and its bounds, so the setters pin the camera at 0 until the next load().
     */
    public static void resetBounds() {
        TileMap.maxX = 0;
        TileMap.minX = 0;
        TileMap.cameraX = 0;
        TileMap.maxY = 0;
        TileMap.minY = 0;
        TileMap.cameraY = 0;
    }

    /**
     * With backBuffer null, the next load() builds and fills a new buffer.
     */
    public static void releaseBuffers() {
        TileMap.backGraphics = null;
        TileMap.backBuffer = null;
        TileMap.needsRedraw = false;
    }
}
