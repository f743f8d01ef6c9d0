/*
 * Holds static helpers for a tile-based game: storing one string in a record store, testing
 * rectangle overlap, pushing a sprite out of tile cells by per-cell edge flags, reading marked
 * tile grids from a stream, and drawing digits from a bitmap font. The tile collision methods
 * share static bounds and cell sizes that moveWithTiles fills in before it calls resolveVertical,
 * resolveHorizontal and resolveTileEdges. The record helpers need openStore first, and drawDigits
 * needs initFont first.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

public abstract class GameUtils {
	
    /**
     * Shared by every record helper below; it stays null until openStore succeeds, and saveString
     * and loadString then fail inside their try blocks.
     */
    public static RecordStore recordStore;

    // --- RecordStore methods ---
    public static void openStore(String storeName) {
        // The true argument creates the store if it does not exist; a failure is printed and
        // recordStore is left unchanged.
        try {
	recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void closeStore() {
        try {
	recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Keeps a single record: the first save adds record 1, and later saves overwrite the newest
     * record ID instead of adding more.
     */
    public static void saveString(String str) {
        byte[] aux = str.getBytes();
        try {
            // An empty store reports next ID 1, so id is 0 and the string is added; after one add
            // the next ID is 2, so id 1 is overwritten.
            int id = recordStore.getNextRecordID() - 1;
            if (id > 0)
                recordStore.setRecord(id, aux, 0, aux.length);
            else
                recordStore.addRecord(aux, 0, aux.length);
            recordStore.getNumRecords();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns null when nothing has been saved (id 0) or when reading fails; otherwise decodes the
     * newest record with the platform default charset.
     */
    public static String loadString() {
        String str = null;
        byte[] aux = null;
        try {
            int id = recordStore.getNextRecordID() - 1;
            if (id > 0)
                aux = recordStore.getRecord(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (aux != null) {
            str = new String(aux);
        }
        return str;
    }
    
    /**
     * Edges that only touch count as overlapping, because each test uses a strict greater-than:
     * box 1 at x 0 width 10 and box 2 at x 10 overlap.
     */
    public static boolean rectsOverlap(int obj1X, int obj1Y, int obj1W, int obj1H,
                                       int obj2X, int obj2Y, int obj2W, int obj2H) {
        if (obj1X > obj2X + obj2W) return false;
        if (obj2X > obj1X + obj1W) return false;
        if (obj1Y > obj2Y + obj2H) return false;
        if (obj2Y > obj1Y + obj1H) return false;
        return true;
    }
    
    /**
     * Sprite bounds and cell size in pixels, set by moveWithTiles and moved along with the sprite
     * by the resolve methods.
     */
    public static int spriteTop = 0;
    public static int spriteBottom = 0;
    public static int spriteLeft = 0;
    public static int spriteRight = 0;
    public static int cellWidth = 0;
    public static int cellHeight = 0;
    // Tile flag bit tested before the edge bits below
    private static final int COLLISION_MASK = 0x10;
    private static final int LEFT = 8;
    private static final int RIGHT = 2;
    private static final int TOP = 4;
    private static final int BOTTOM = 1;
    /**
     * Grows by one on every resolveTileEdges call and is not reset by any code here, so the row
     * and offsets that method checks shift as calls accumulate.
     */
    public static int stepCount = 0;

    /**
     * Looks at the cells of one row for flags that have bit 0x10 set, scanning columns from the
     * left and the mirrored column from the right together. On the first cell whose LEFT or RIGHT
     * bit qualifies, it moves the sprite vertically and returns TOP; otherwise it returns 0 and
     * leaves the sprite alone.
     */
    public static int resolveTileEdges(Sprite sprite, TiledLayer layer) {
        int modify_y = 0;
        int collisionFlags = 0;
        stepCount++;
       	// Row probed is above the bottom edge by stepCount pixels: bottom 40, stepCount 3,
       	// cellHeight 16 gives row 2.
       	int bottomCell = (spriteBottom - stepCount) / cellHeight;
        for(int x = spriteLeft; x <= spriteRight; x++) {
            int leftCell = x / cellWidth;
            // As x walks right from spriteLeft, this position walks left from spriteRight, so each
            // pass checks one column from each side.
            int rightCell = (spriteRight-(x - spriteLeft)) / cellWidth;
            int cellXL = x % cellWidth;
            int cellXR = (spriteRight-(x - spriteLeft)) % cellWidth;

            int cellFlagL = layer.getCell(leftCell, bottomCell);
            int cellFlagR = layer.getCell(rightCell, bottomCell);
            if (((cellFlagL | cellFlagR) & COLLISION_MASK) > 0) {
               if ((cellFlagL & COLLISION_MASK) > 0 && (cellFlagL & LEFT) > 0) {
                    modify_y = (spriteBottom - stepCount) % cellHeight;
                    // The move goes ahead only when the sprite's depth into the cell is at least
                    // the computed shift, and the sprite's stored bounds are not updated.
                    if(modify_y >= (-modify_y + cellXL-stepCount)) {
                        sprite.move(0, -modify_y + cellXL-stepCount);
                        collisionFlags |= TOP;
                        return collisionFlags;
                    }
                }
               if ((cellFlagR & COLLISION_MASK) > 0 && (cellFlagR & RIGHT) > 0) {
                    modify_y = (spriteBottom - stepCount) % cellHeight;
                    if(modify_y >= (cellHeight - modify_y - cellXR-stepCount)) {
                        sprite.move(0, cellHeight -modify_y - cellXR-stepCount);
                        collisionFlags |= TOP;
                        return collisionFlags;
                    }
                }
            }
        }
        return collisionFlags;
    }

    /**
     * Scans each pixel column of the box; cells with bit 0x10 are skipped here and left to
     * resolveTileEdges. A BOTTOM-flagged cell under the bottom edge lifts the sprite, and a
     * TOP-flagged cell at the top edge pushes it down. Delta carries over between columns, so it
     * is applied at the first column where the top cell lacks bit 0x10.
     */
    public static int resolveVertical(Sprite sprite, TiledLayer layer) {
        int delta = 0, collision = 0;
        int cell_y1 = spriteBottom / cellHeight;
        int cell_y2 = spriteTop / cellHeight;
        for (int i = spriteLeft; i < spriteRight; i++) {
            boolean layerSatisfies =
                ((layer.getCell((i / cellWidth), cell_y1)
                  & COLLISION_MASK)
                 > 0);
            if(!layerSatisfies) {
                if((layer.getCell(i/cellWidth, cell_y1)
				   & BOTTOM)>0) {
                    // Lifts the bottom edge to the top of its cell row: cellHeight 16 and
                    // spriteBottom 37 give delta -5, so the bottom becomes 32.
                    delta = - (spriteBottom % cellHeight);
                    collision = TOP;
                }
                layerSatisfies =
                    ((layer.getCell((i / cellWidth), cell_y2)
                      & COLLISION_MASK)
                     > 0);
                if(!layerSatisfies) {
                    if((layer.getCell(i/cellWidth, cell_y2)
				       & TOP)>0) {
                        // Pushes the top edge down to the next row boundary: spriteTop 20 gives 16
                        // - 4 = 12, so the top becomes 32; this overrides any lift from the bottom
                        // check.
                        delta = cellHeight - (spriteTop % cellHeight);
                        collision = BOTTOM;
                    }
                    // Bounds move with the sprite so that resolveHorizontal and resolveTileEdges,
                    // which run later in the same call, see the corrected box.
                    if (delta != 0) {
                        sprite.move(0, delta);
                        spriteTop += delta;
                        spriteBottom += delta;
                        return collision;
                    }
                }
            }
        }
        return collision;
    }

    /**
     * Mirrors resolveVertical on the x axis: scanning each pixel row, a RIGHT-flagged cell at the
     * right edge pushes the sprite left, and a LEFT-flagged cell at the left edge pushes it right.
     */
    public static int resolveHorizontal(Sprite sprite, TiledLayer layer) {
        int delta = 0, collision = 0;
        int cell_x1 = spriteLeft / cellWidth;
        int cell_x2 = spriteRight / cellWidth;

        for (int i = spriteTop; i < spriteBottom; i++) {
            boolean layerSatisfies =
                ((layer.getCell(cell_x2, (i / cellHeight))
                  & COLLISION_MASK)
                 > 0);
            if(!layerSatisfies) {
                if((layer.getCell(cell_x2, i/cellHeight)
				   & RIGHT)>0) {
                    // With cellWidth 16 and spriteRight 50, delta is -2 and the right edge lands
                    // on 48.
                    delta = - (spriteRight % cellWidth);
                    collision = LEFT;
                }
                layerSatisfies =
                    ((layer.getCell(cell_x1, (i / cellHeight))
                      & COLLISION_MASK)
                     > 0);
                if(!layerSatisfies) {
                    if((layer.getCell(cell_x1, i/cellHeight)
				       & LEFT)>0) {
                        delta = cellWidth - (spriteLeft % cellWidth);
                        collision = RIGHT;
                    }
                    if (delta != 0) {
                        sprite.move(delta, 0);
                        spriteLeft += delta;
                        spriteRight += delta;
                        return collision;
                    }
                }
            }
        }
        return collision;
    }
    /**
     * Must run before the resolve methods, because they divide by cellWidth and cellHeight, which
     * start at 0. It returns the OR of every flag found.
     */
    public static int moveWithTiles(TiledLayer layer, Sprite sprite, int y_amount, boolean onlyUpDown, boolean UpDownFirst) {
        int collisionFlags = 0;
        cellWidth = layer.getCellWidth();
        cellHeight = layer.getCellHeight();
        // Box is inset by a quarter of the width on each side: x 100 and width 16 give left 104
        // and right 112.
        spriteLeft = sprite.getX() + (sprite.getWidth() >> 2);
        spriteRight = sprite.getX() + sprite.getWidth() - (sprite.getWidth() >> 2);
        spriteTop = sprite.getY();
        // Bottom is extended by y_amount, so cells the sprite is about to enter are probed before
        // it actually moves there.
        spriteBottom = sprite.getY() + sprite.getHeight() + y_amount;
        // onlyUpDown is read only when UpDownFirst is false, and in that case it skips the
        // vertical pass; resolveTileEdges runs in every case.
        if (UpDownFirst) {
            collisionFlags |= resolveVertical(sprite, layer);
            collisionFlags |= resolveHorizontal(sprite, layer);
        } else {
            collisionFlags |= resolveHorizontal(sprite, layer);
            if (!onlyUpDown)
                collisionFlags |= resolveVertical(sprite, layer);
        }
        collisionFlags |= resolveTileEdges(sprite, layer);
        return collisionFlags;
    }
    
    /**
     * Skips ahead to markName (a mismatch restarts the match at its first character), then reads
     * one width byte, one height byte and width*height cell bytes row by row into
     * data[column][row]. Any exception, or the stream ending before the mark, returns a 0x0
     * array, not null.
     */
    private static byte[][] readMarkedBlock(InputStream is, String markName, int data_offset) {
        byte[] buffer = new byte[1];
        int[] matchCurPos = {0};

        try {
            while(true) {
                if(is.read(buffer, 0, 1) < 0)
                    return new byte[0][0];
                if(buffer[0] == (byte)markName.charAt(matchCurPos[0])) {
                    if(++matchCurPos[0] >= markName.length())
                        break;
                }
                else {
                    matchCurPos[0] = 0;
                }
            }
            // A byte read as negative is shifted back into 0..255, so a stored 0xC8 gives a width
            // of 200, not -56.
            byte tmp_width = (byte)is.read();
            int width = tmp_width;
            if(tmp_width < 0) width += 256;
            byte tmp_height = (byte)is.read();
            int height = tmp_height;
            if(tmp_height < 0) height += 256;
            byte[][] data = new byte[width][height];
            buffer = new byte[1];
            for(int j = 0; j < height; j++)
                for(int i = 0; i < width; i++){
                    is.read(buffer, 0, 1);
                    data[i][j] = buffer[0];
                    // Offset 1 adds one to every cell byte, so a stored 0 becomes 1; the
                    // TiledLayer tile indexes start at 1, and 0 means an empty cell.
                    if(data_offset == 1) {
                        if(data[i][j] == 0xFF)
                            data[i][j]++;
                        data[i][j]++;
                    }
                    // After the shift, the cell values 0x80 and 0x81 are replaced by the tile
                    // numbers 18 and 24.
                    if(data[i][j] == (byte)0x80) {
                        data[i][j] = 18;
                    } else if(data[i][j] == (byte)0x81) {
                        data[i][j] = 24;
                    }
                }
            return data;
        }
        catch(Exception ex) {
            return new byte[0][0];
        }
    }

    /**
     * Indexed by the type argument of readTiles; a type outside 0..2 throws before the stream is
     * read.
     */
    public static char[] typeChars = { 'B','M','E'};

    public static byte[][] readTiles(InputStream is,String markName, int type) {
        int data_offset = 1;
        if(type==2)
            data_offset = 0;
        // Builds the mark from the name, the type letter and "!": name "L1" with type 1 gives
        // "L1M!". Types 0 and 1 get the +1 cell shift, and type 2 keeps the raw bytes.
        return readMarkedBlock(is, new StringBuffer().append(markName).append(typeChars[type]).append("!").toString(), data_offset);
    }

    private static Image fontImage;
    private static final int[] glyphWidths = {6, 5, 5, 5, 5, 5, 5, 6, 5, 6, 6};
    private static int[] glyphOffsets;
    
    public static void initFont(String fontImg) {
        if(fontImage==null) fontImage = ResourceLoader.getImage(fontImg, false);
        // Offsets are running sums of the widths before each glyph: widths 6,5,5 give offsets
        // 0,6,11. The image is loaded only once, but the offsets are rebuilt on every call.
        glyphOffsets = new int[glyphWidths.length];
        glyphOffsets[0]=0;
        int totOffset = 0;
        for(int i = 1 ; i < glyphWidths.length ; i++) {
            totOffset += glyphWidths[i-1];
            glyphOffsets[i] = totOffset;
        }
    }

    /**
     * initFont must run first so that fontImage and glyphOffsets are set. Each glyph is drawn by
     * clipping to its width at the pen position and then drawing the whole strip shifted left by
     * the glyph's offset.
     */
    public static void drawDigits(Graphics g, String strNum, int pos_x, int pos_y) {
        int digit = 0, digitWidth = 0, digitOffset = 0, totalOffset = 0;
        int len = strNum.length();
        int imgHeight = fontImage.getHeight();
        for(int i = 0 ; i < len ; i++) {
            // Only characters '0' through ':' (indices 0..10) map to a glyph; any other character
            // throws an ArrayIndexOutOfBoundsException.
            digit = strNum.charAt(i)-'0';
            digitWidth = glyphWidths[digit];
            digitOffset = glyphOffsets[digit];
            g.setClip(pos_x+totalOffset, pos_y, digitWidth, imgHeight);
            // For "12", '1' has offset 6 and width 5, so the strip is drawn at pos_x-6 and clipped
            // to pos_x..pos_x+5; '2' then starts at pen 5.
            g.drawImage(fontImage, pos_x-digitOffset+totalOffset, pos_y, Graphics.TOP|Graphics.LEFT);
            totalOffset += digitWidth;
        }
    }
}
