/*
 * Static helpers for a tile-based game: a one-record save store, a rectangle test, tile collision,
 * tile-map loading and a bitmap digit font. moveEntity is the collision entry point: it copies the
 * map's cell size and the sprite's box into the static bound fields, then runs the wall, floor and
 * diagonal resolvers. Those resolvers read the fields, move the sprite and, for walls and floors,
 * shift the fields with it. readTileMap builds a marker string and hands the stream to
 * readTileBlock. loadFont must run before drawNumber, which reads the font image and the column
 * offsets that loadFont fills in.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class GameUtil
{
    /**
     * Cell size in pixels, copied from the map by moveEntity before any resolver runs.
     */
    public static int tileWidth;
    public static int tileHeight;
    public static RecordStore saveStore;
    /**
     * Rises by one on each resolveVerticalCollision call and is subtracted from bottomBound to
     * pick the probed row and the shift targets; nothing in this class resets it.
     */
    public static int moveCounter = 0;
    /**
     * Collision box in pixels. moveEntity insets it by a quarter of the sprite width on each side
     * and stretches the bottom by the caller's offset; the floor and wall resolvers move the
     * matching pair of edges with the sprite, so later resolvers see the corrected box.
     */
    public static int leftBound;
    public static int rightBound;
    public static int topBound;
    public static int bottomBound;
    /**
     * One letter per map format, indexed by readTileMap's formatID (0 to 2), to build the marker
     * that comes before a tile block.
     */
    public static char[] formatMarkers;
    /**
     * Left x of each glyph in the font strip, built by loadFont as a running sum of glyphWidths:
     * 0, 6, 11, 16, and so on up to 53.
     */
    private static int[] columnOffsets;
    /**
     * Glyph widths indexed by character minus '0', so the eleven entries cover '0' to '9' and ':'.
     */
    private static final int[] glyphWidths;
    private static Image fontImage;

    static {
        GameUtil.formatMarkers = new char[] { 'B', 'M', 'E' };
        glyphWidths = new int[] { 6, 5, 5, 5, 5, 5, 5, 6, 5, 6, 6 };
    }

    /**
     * Opens the store, creating it if absent; a failure is only printed and leaves saveStore
     * unchanged, so it stays null if no open has ever succeeded.
     */
    public static void openStore(final String name) {
        try {
            GameUtil.saveStore = RecordStore.openRecordStore(name, true);
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public static void closeStore() {
        try {
            GameUtil.saveStore.closeRecordStore();
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Keeps the save as a single record, taken to be the id just before the next free one. On an
     * empty store getNextRecordID returns 1, the test sees 0 and the data is added as id 1; every
     * later save sees 1 and overwrites that record. Failures are printed and the save is dropped.
     */
    public static void saveData(final String data) {
        final byte[] buffer = data.getBytes();
        try {
            int recordID = GameUtil.saveStore.getNextRecordID();
            if (--recordID > 0) {
                GameUtil.saveStore.setRecord(recordID, buffer, 0, buffer.length);
            }
            else {
                GameUtil.saveStore.addRecord(buffer, 0, buffer.length);
            }
            GameUtil.saveStore.getNumRecords();
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Uses the same next-id-minus-one rule as saveData. Returns null when there is no record or
     * the read fails, and decodes with the same platform default encoding that getBytes used.
     */
    public static String loadData() {
        byte[] buffer = null;
        try {
            final int recordID = GameUtil.saveStore.getNextRecordID();
            if (recordID - 1 > 0) {
                buffer = GameUtil.saveStore.getRecord(recordID - 1);
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        if (buffer != null) {
            return new String(buffer);
        }
        return null;
    }

    /**
     * The comparisons are strict, so boxes that only touch still overlap: x1 = 0, w1 = 10 and x2 =
     * 10 give 10 > 10 false.
     */
    public static boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        if (x1 > x2 + w2) {
            return false;
        }
        if (x2 > x1 + w1) {
            return false;
        }
        if (y1 > y2 + h2) {
            return false;
        }
        if (y2 > y1 + h1) {
            return false;
        }
        return true;
    }

    /**
     * Probes the single row (bottomBound - moveCounter) / tileHeight for cells that have bit 0x10
     * together with 0x8 or 0x2. In those cells the target shift changes by one pixel for each
     * pixel across the cell. The first shift that fits moves the sprite vertically only, leaves
     * the bounds untouched and returns 4; if none fits the result is 0.
     */
    public static int resolveVerticalCollision(final AnimatedSprite obj, final TileMap map) {
        ++GameUtil.moveCounter;
        int flag = 0;
        int cr = (GameUtil.bottomBound - GameUtil.moveCounter) / GameUtil.tileHeight;
        for (int cc = GameUtil.leftBound; cc <= GameUtil.rightBound; ++cc) {
            final int ec = cc / GameUtil.tileWidth;
            // Mirror of cc: as cc walks right from leftBound, this walks left from rightBound, so
            // both ends of the box are tried in step; cc3 is its pixel offset inside the cell.
            final int sc = (GameUtil.rightBound - (cc - GameUtil.leftBound)) / GameUtil.tileWidth;
            final int cc2 = cc % GameUtil.tileWidth;
            final int cc3 = (GameUtil.rightBound - (cc - GameUtil.leftBound)) % GameUtil.tileWidth;
            final int l = map.getCell(ec, cr);
            final int r = map.getCell(sc, cr);
            if (((l | r) & 0x10) > 0) {
                if ((l & 0x10) > 0 && (l & 0x8) > 0) {
                    final int o = (GameUtil.bottomBound - GameUtil.moveCounter) % GameUtil.tileHeight;
                    // The shift is minus the row offset o, plus the pixel column cc2, minus
                    // moveCounter, and it is applied only when o is at least that value.
                    if (o >= -o + cc2 - GameUtil.moveCounter) {
                        obj.move(0, -o + cc2 - GameUtil.moveCounter);
                        flag = 4;
                        break;
                    }
                }
                if ((r & 0x10) > 0 && (r & 0x2) > 0) {
                    final int o = (GameUtil.bottomBound - GameUtil.moveCounter) % GameUtil.tileHeight;
                    if (o >= GameUtil.tileHeight - o - cc3 - GameUtil.moveCounter) {
                        obj.move(0, GameUtil.tileHeight - o - cc3 - GameUtil.moveCounter);
                        flag = 4;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * For each pixel column of the box, checks the cell under the bottom edge and the cell over
     * the top edge, skipping cells with bit 0x10. The top cell is read only when the bottom cell
     * lacks 0x10. Bit 0x1 below snaps the bottom up to the start of its row and sets 4; bit 0x4
     * above snaps the top down to the next row start and sets 1, replacing the bottom shift. With
     * tileHeight 16, bottomBound 37 gives o = -5 (bottom 32), and topBound 20 gives o = 12 (top
     * 32).
     */
    public static int resolveFloorCollision(final AnimatedSprite obj, final TileMap map) {
        int result = 0;
        final int br = GameUtil.bottomBound / GameUtil.tileHeight;
        final int tr = GameUtil.topBound / GameUtil.tileHeight;
        int o = 0;
        for (int ec = GameUtil.leftBound; ec < GameUtil.rightBound; ++ec) {
            final int cx = ec / GameUtil.tileWidth;
            final int bottom = map.getCell(cx, br);
            if ((bottom & 0x10) <= 0) {
                if ((bottom & 0x1) > 0) {
                    o = -(GameUtil.bottomBound % GameUtil.tileHeight);
                    result = 4;
                }
                final int top = map.getCell(cx, tr);
                if ((top & 0x10) <= 0) {
                    if ((top & 0x4) > 0) {
                        o = GameUtil.tileHeight - GameUtil.topBound % GameUtil.tileHeight;
                        result = 1;
                    }
                    // The first nonzero shift moves the sprite and both vertical bounds and ends
                    // the scan. A bottom already on a row boundary gives o = 0, so nothing moves
                    // but the result can still be 4.
                    if (o != 0) {
                        obj.move(0, o);
                        GameUtil.topBound += o;
                        GameUtil.bottomBound += o;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Horizontal counterpart of resolveFloorCollision that walks each pixel row of the box. Bit
     * 0x2 in the right-edge cell pulls the box left by rightBound % tileWidth and sets 8; bit 0x8
     * in the left-edge cell pushes it right to the next column start, sets 2 and wins when both
     * are found. The left cell is read only when the right one lacks 0x10.
     */
    public static int resolveWallCollision(final AnimatedSprite obj, final TileMap map) {
        int result = 0;
        final int lc = GameUtil.leftBound / GameUtil.tileWidth;
        final int rc = GameUtil.rightBound / GameUtil.tileWidth;
        int o = 0;
        for (int cy = GameUtil.topBound; cy < GameUtil.bottomBound; ++cy) {
            final int cx = cy / GameUtil.tileHeight;
            final int right = map.getCell(rc, cx);
            if ((right & 0x10) <= 0) {
                if ((right & 0x2) > 0) {
                    o = -(GameUtil.rightBound % GameUtil.tileWidth);
                    result = 8;
                }
                final int left = map.getCell(lc, cx);
                if ((left & 0x10) <= 0) {
                    if ((left & 0x8) > 0) {
                        o = GameUtil.tileWidth - GameUtil.leftBound % GameUtil.tileWidth;
                        result = 2;
                    }
                    if (o != 0) {
                        obj.move(o, 0);
                        GameUtil.leftBound += o;
                        GameUtil.rightBound += o;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The result ORs 1 (top pushed down), 2 (left pushed right), 4 (floor or diagonal hit) and 8
     * (right pushed left). Each resolver sees the bounds left by the one before it, so order
     * matters. The diagonal pass always runs last, and skipfloor only has an effect when
     * floorfirst is false.
     */
    public static int moveEntity(final TileMap map, final AnimatedSprite obj, final int offset, final boolean skipfloor, final boolean floorfirst) {
        int flags = 0;
        GameUtil.tileWidth = map.cellWidth;
        GameUtil.tileHeight = map.cellHeight;
        // Width 16 at posX 100 gives a box from 104 to 112.
        GameUtil.leftBound = obj.posX + (obj.width >> 2);
        GameUtil.rightBound = obj.posX + obj.width - (obj.width >> 2);
        GameUtil.topBound = obj.posY;
        GameUtil.bottomBound = obj.posY + obj.height + offset;
        if (floorfirst) {
            flags |= resolveFloorCollision(obj, map);
            flags |= resolveWallCollision(obj, map);
        }
        else {
            flags |= resolveWallCollision(obj, map);
            if (!skipfloor) {
                flags |= resolveFloorCollision(obj, map);
            }
        }
        flags |= resolveVerticalCollision(obj, map);
        return flags;
    }

    // Scans the stream for checkString, then reads a width x height block of tile bytes.
    private static byte[][] readTileBlock(final InputStream istream, final String checkString, final int sampling) {
        int width = 0;
        int height = 0;
        int recordID = 0;
        final byte[] response = new byte[1];
        try {
            while (true) {
                // A stream that ends before the marker yields the empty map too.
                if (istream.read(response, 0, 1) < 0) {
                    return new byte[0][0];
                }
                // recordID counts how many marker characters have matched so far; a mismatch falls
                // through to reset it to 0.
                if (response[0] == (byte)checkString.charAt(recordID)) {
                    if (++recordID < checkString.length()) {
                        continue;
                    }
                    // Width and height are single bytes read as 0 to 255 by adding 256 to negative
                    // values.
                    width = (byte)istream.read();
                    if (width < 0) {
                        width += 256;
                    }
                    height = (byte)istream.read();
                    if (height < 0) {
                        height += 256;
                    }
                    // Indexed as [column][row]: the stream gives height rows of width bytes each,
                    // and in these loops x is the row and y the column.
                    final byte[][] result = new byte[width][height];
                    for (int x = 0; x < height; ++x) {
                        for (int y = 0; y < width; ++y) {
                            istream.read(response, 0, 1);
                            // Sampling 1 (formats 0 and 1) stores each byte raised by one, so a
                            // raw 5 becomes 6 and a raw 127 wraps to -128; sampling 0 keeps the
                            // bytes as read.
                            if (sampling == 1) {
                                if (response[0] == 255) {
                                    ++response[0];
                                }
                                ++response[0];
                            }
                            result[y][x] = response[0];
                            // After that step, the two lowest byte values are remapped to 18 and
                            // 24.
                            if (result[y][x] == -128) {
                                result[y][x] = 18;
                            }
                            else if (result[y][x] == -127) {
                                result[y][x] = 24;
                            }
                        }
                    }
                    return result;
                }
                recordID = 0;
            }
        }
        catch (Exception exc) {
            return new byte[0][0];
        }
    }

    /**
     * formatID must be 0 to 2 because it indexes formatMarkers. The marker is mapFormat, then the
     * format letter, then '!', so "L1" with formatID 0 searches for "L1B!".
     */
    public static byte[][] readTileMap(final InputStream istream, final String mapFormat, int formatID) {
        int sampling = 1;
        if (formatID == 2) {
            sampling = 0;
        }
        final StringBuffer markerBuffer = new StringBuffer();
        markerBuffer.append(mapFormat);
        markerBuffer.append(GameUtil.formatMarkers[formatID]);
        markerBuffer.append("!");
        return readTileBlock(istream, markerBuffer.toString(), sampling);
    }

    /**
     * The image is loaded only once, but the offsets are rebuilt as prefix sums of glyphWidths on
     * every call.
     */
    public static void loadFont(final String resourcePath) {
        if (GameUtil.fontImage == null) {
            GameUtil.fontImage = ImageCache.getImage(resourcePath, false);
        }
        int cumulative = 0;
        GameUtil.columnOffsets = new int[GameUtil.glyphWidths.length];
        GameUtil.columnOffsets[0] = cumulative;
        for (int i = 1; i < GameUtil.glyphWidths.length; ++i) {
            cumulative += GameUtil.glyphWidths[i - 1];
            GameUtil.columnOffsets[i] = cumulative;
        }
    }

    /**
     * Clips to a box one glyph wide at the running x and draws the whole strip shifted left by
     * that glyph's offset. For "12": '1' clips x to x+5 with the strip at x-6, and '2' clips x+5
     * to x+10 with the strip at x+5-11, again x-6. Only '0' to ':' are valid, and the clip is left
     * on the last glyph.
     */
    public static void drawNumber(final Graphics g, final String text, final int x, final int y) {
        int ro = 0;
        final int size = text.length();
        final int h = GameUtil.fontImage.getHeight();
        for (int i = 0; i < size; ++i) {
            final char c = text.charAt(i);
            final int w = GameUtil.glyphWidths[(int)(c - '0')];
            final int o = GameUtil.columnOffsets[(int)(c - '0')];
            g.setClip(x + ro, y, w, h);
            g.drawImage(GameUtil.fontImage, x - o + ro, y, Graphics.TOP | Graphics.LEFT);
            ro += w;
        }
    }
}
