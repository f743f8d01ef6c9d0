/*
 * Runs the game's canvas: a background thread repaints at a fixed rate, and paint draws the menu,
 * a loading bar, a shop, an error screen, the end screen or a play frame. A play frame scans the
 * object layer near the camera to spawn pooled actors, updates and draws them, polls the held key
 * and moves the camera to follow the hero. Each level comes from three layers in LEV.PAK: two
 * become tile maps once the used tiles are packed into a smaller sheet, and the third (tileMap)
 * holds spawn ids, trigger ids and the start marker. Much state is static and shared with other
 * classes: the actor pool sprites, tileMap, currentLevel and the renumbered tile tables. Level
 * changes are requested through pendingAction and carried out by the run loop between frames, and
 * a change made while a hero exists first saves level, health, coins and score to the record
 * store.
 */
package unnamed;

import EvsaRen.JAmain;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * GameCanvas is built with key events kept on (super(false)), and the class is also its own
 * Runnable, so one instance receives the keys and also drives the frame loop that paints and
 * advances the game.
 */
public final class GameScreen
extends javax.microedition.lcdui.game.GameCanvas
implements Runnable {
    /**
     * Keeps the run loop going; resetFlags clears it, which ends run and makes it call
     * notifyDestroyed on the midlet.
     */
    private static boolean m_bRunning;
    public boolean finished;
    public Image endImage;
    public static String logPrefix = "";
    private Thread m_threadGame;
    private Graphics currentGraphics;
    private long timeNow;
    /**
     * Read only once, by the static initialiser, to compute frameMillis, so changing it later does
     * not change the frame pacing.
     */
    public static int targetFps = 20;
    private static String resourcePrefix;
    private static String gameName;
    /**
     * One-based level number; levelTypes, levelHints and shopHints are all indexed with
     * currentLevel - 1, and changeLevel never leaves it at 7.
     */
    public static int currentLevel;
    private static boolean paused;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Built by buildLevel pass 1 (background) and pass 2 (foreground); both are added to
     * spriteList and handed to the hero and actors through setTileMaps.
     */
    private TileMap levelBackground;
    private TileMap levelForeground;
    private SpriteGroup spriteList;
    private HeroSprite player;
    /**
     * Top-left of the visible world area in pixels, recomputed every play frame to follow the hero
     * and clamped to the map edges.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Offsets that centre a 128x128 area on the screen; the loading bar, shop, error screen and
     * end screen are drawn translated by them.
     */
    public static int offsetX;
    public static int offsetY;
	private Image levelTiles;
    private static int defaultKind = 7;
    private static final int[][] tileGroups;
    private static final String[] spriteImageNames;
    private static final String[] bigSpriteNames;
    private static final int[] spriteFrames;
    private static final int[] spriteCodes;
    private static final int[] spriteCellSizes;
    private static final int[] spriteDefaults;
    /**
     * Split by initPlayer into startPosition % 100 and startPosition / 100 + 1, so 205 gives 5 and
     * 3; the hero is then moved onto the start marker anyway.
     */
    private static int startPosition;
    private Runtime runtime;
    private static final int[][] groupedFrames;
    private static int levelCols;
    private static int levelRows;
    /**
     * Pixel position of the start marker found in tileMap by initPlayer; if a level has no marker
     * it keeps the previous level's value.
     */
    public static int[] targetPos;
	/**
	 * Key code of the key held down, or 0. keyPressed sets it and keyReleased clears it;
	 * handleInput polls it once per frame, so a held key acts every frame unless a branch clears
	 * it.
	 */
	public int lastKey;
    private boolean loadingScreen;
	/**
	 * Pool of ten actors shared with other classes; null marks a free slot, and a stopped actor
	 * can be reset and reused by a later spawn.
	 */
	public static Actor[] sprites;
	/**
	 * 0 for no change, 1 for the next level, -1 for the previous one; the run loop passes it to
	 * changeLevel after the current frame.
	 */
	public byte pendingAction;
    /**
     * Third map layer, indexed [column][row]: ids 1 to 44 spawn actors, ids above 44 are triggers
     * for handleTileTap, -2 marks the start cell and 0 is empty.
     */
    public static byte[][] tileMap;
	public static int iconFrame;
	public static int iconFrames;
    private static int playerStartKind;
    /**
     * Scratch value shared by updateTiles and tileAt for the cell being scanned; it carries a
     * trigger id out of tileAt even when tileAt returns -1.
     */
    private static int lastTileFound;
    /**
     * Counts 3 down to 0; background pair tiles flip only on scans where it is 0, which is every
     * fourth call of updateTiles.
     */
    public int spawnCooldown;
    private Random random;
    /**
     * A non-empty message makes paint open a dialog; closing that dialog then advances, resets or
     * ends the game depending on level and health.
     */
    public static String levelMessage;
    public static String errorText;
    /**
     * Marker of the last stage reached, shown on the error screen so a failure can be placed.
     */
    public static int debugStep;
    public static boolean errored;
    /**
     * 0 outside a shop; otherwise the value returned by the hero's updateAndDraw, where 15 and 16
     * select the two shop layouts.
     */
    private int shopMode;
    private static Image shopImage;
    private int shopSelection;
    /**
     * spriteList index of the hero, taken at each spawn; -1 before any spawn or if the hero is
     * absent from the list.
     */
    public static int selectedIndex;
    private static final int frameMillis;
    private SoundPlayer effects;
    public static boolean inMenu;
    public JAmain midlet;
    private Image iconImage;
    private Image barImage;
    private int loadProgress;
    public static InputStream levelStream;
    public static boolean searchingSlot;
    public MainMenu menu;
    public Graphics screenGraphics;
    public int textColor;
    public Vector floatingItems;
    public static String memoryInfo;
    public TextBox dialog;
    public Image objectsImage;
	/**
	 * Play view size in pixels (119x102 from the constructor); on larger screens viewOffsetX and
	 * viewOffsetY centre it.
	 */
	private short viewWidth;
	private short viewHeight;
	private String[] levelHints;
	private String[] shopHints;
	/**
	 * Renumbered ids of the six animated background tiles; each flips with the id right after it.
	 * Set by buildLevel pass 1.
	 */
	public static byte pairTileOne;
    public static byte pairTileTwo;
    public static byte pairTileThree;
    public static byte pairTileFour;
    public static byte pairTileFive;
    public static byte pairTileSix;
    /**
     * Original sheet ids of the animated tiles; buildLevel also keeps the tile following each one
     * so both frames survive packing.
     */
    public static byte markerTileOne;
    public static byte markerTileTwo;
    public static byte markerTileThree;
    public static byte markerTileFour;
    public static byte markerTileFive;
    public static byte markerTileSix;
    /**
     * Number of valid entries at the start of cachedTiles, which holds the renumbered ids of the
     * pickup tiles present in the current level.
     */
    public static int cachedCount;
    public static byte[] cachedTiles;
    public static byte[] pickupTiles;
    public static byte[] blockingTiles;
    public static byte[] blockingTilesLevel2;
    /**
     * blockingIds holds blockingCount renumbered ids of the tiles listed in blockingTiles or
     * blockingTilesLevel2, filled by buildLevel.
     */
    public static int blockingCount;
    public static byte[] blockingIds;
    public int viewOffsetX;
    public int viewOffsetY;
    public Image tilesetBuffer;
    /**
     * When true, initPlayer copies savedHealth, savedCoins and savedScore into the newly created
     * hero.
     */
    public boolean hasSavedGame;
    public int savedHealth;
    public int savedCoins;
    public int savedScore;
    /**
     * One entry per level; it names the tile sheet image and decides which blocking and pickup
     * lists apply.
     */
    public static String[] levelTypes;
    /**
     * For each behaviour id 0 to 7, the last spriteList index holding an actor of the same class
     * as the one being spawned, or -1; rebuilt before every insertion.
     */
    public int[] spriteSlots;
    public int shopCounter;
    /**
     * Number of cells barImage is cut into for the HUD and the floating items.
     */
    public int iconSlots;
    /**
     * World position and text of a short HUD message; drawHud raises it by messageTimer pixels,
     * one more each frame, and clears it after 10 frames.
     */
    public static int hudX;
    public static int hudY;
    public static String hudMessage;
    public static int messageTimer;

    /**
     * Runs in the constructor and at the start of every paint, so a change of screen size is
     * picked up on the next frame. Heights below 128 count as 128. Example on 176x208: offsetX 24,
     * offsetY 40, viewOffsetX (176 - 119) / 2 = 28, viewOffsetY (208 - 102) / 2 = 53.
     */
    private void updateScreenSize() {
        screenWidth = this.getWidth();
        if (this.getHeight() > 128) {
            screenHeight = this.getHeight();
        } else {
            screenHeight = 128;
        }
        offsetX = (screenWidth - 128) / 2;
        offsetY = (screenHeight - 128) / 2;
        // The view offsets are only written when the view fits; on a screen smaller than the view
        // they keep their earlier value.
        if (this.viewWidth < screenWidth) {
            this.viewOffsetX = (screenWidth - this.viewWidth) / 2;
        }
        if (this.viewHeight < screenHeight) {
            this.viewOffsetY = (screenHeight - this.viewHeight) / 2;
        }
    }

    /**
     * Starts play at level 1, or at the saved level when use_preferred_level is true and the
     * record parses. loadingScreen stays true during loadLevel, so keys are ignored and paint
     * draws the progress bar.
     */
    private void startGame(boolean use_preferred_level) {
        currentLevel = 1;
        this.loadingScreen = false;
        this.hasSavedGame = false;
        if (use_preferred_level) {
            GameUtil.openStore("JAPinocchio");
            // loadSaveData may overwrite currentLevel, so the load below uses the saved level and
            // initPlayer restores the saved stats.
            this.hasSavedGame = this.loadSaveData();
            GameUtil.closeStore();
        }
        inMenu = false;
        this.loadingScreen = true;
        this.loadLevel(currentLevel);
        this.loadingScreen = false;
        System.gc();
    }

    /**
     * Parses the record written by loadLevel into currentLevel and the saved fields. Example:
     * "3;80;45;2;" gives level 3, health 80, coins 45, score 2. Null data or a record without a
     * ';' returns false and changes nothing. A non-numeric field throws NumberFormatException to
     * the caller.
     */
    private boolean loadSaveData() {
        String data = GameUtil.loadData();
        if (data != null) {
            int pos = 0;
            int i = data.indexOf(";");
            if (i == -1) {
                return false;
            }
            currentLevel = Integer.parseInt(data.substring(pos, i));
            pos = i + 1;
            if ((i = data.indexOf(";", pos)) != -1) {
                this.savedHealth = Integer.parseInt(data.substring(pos, i));
            }
            if ((i = data.indexOf(";", pos = i + 1)) != -1) {
                this.savedCoins = Integer.parseInt(data.substring(pos, i));
            }
            if ((i = data.indexOf(";", pos = i + 1)) != -1) {
                this.savedScore = Integer.parseInt(data.substring(pos, i));
            }
            i = data.indexOf(";", ++i);
            return true;
        }
        return false;
    }

    /**
     * Called when the canvas is hidden; passing true opens the pause menu, but only while the loop
     * runs and the game is not paused.
     */
    public final void hideNotify() {
        if (m_bRunning) {
            this.onVisibilityChange(true);
        }
    }

    /**
     * Stores the resource prefix and game name, sizes the view, empties the actor pool, starts the
     * frame thread and then loads the number font, icon and bar images. The thread starts before
     * those loads, so early frames can run while the constructor is still working; inMenu is set
     * true afterwards so frames build and show the main menu.
     */
    public GameScreen(JAmain midlet, String rsrc, String gn) {
        super(false);
        this.finished = false;
        this.endImage = null;
        this.loadingScreen = false;
        this.pendingAction = 0;
        this.spawnCooldown = 3;
        this.shopMode = 0;
        this.shopSelection = 1;
        this.midlet = null;
        this.iconImage = null;
        this.barImage = null;
        this.loadProgress = 0;
        this.menu = null;
        this.screenGraphics = null;
        this.textColor = 4864;
        this.floatingItems = null;
        this.dialog = null;
        this.objectsImage = null;
        // 119 / 17 and 102 / 17 give 7 and 6 whole tiles, the base of the scan window in
        // updateTiles.
        this.viewWidth = 119;
        this.viewHeight = 102;
        // Indexed by level - 1; the ^a:, ^b:, ^c: markers are part of the text handed to TextBox.
        this.levelHints = new String[]{"^a:Pinocchio, you got to go to school! ^b:Careful though, the world is full of ^b:traps, don\u2019t lose the way, you may get in trouble. ^a:Remember, Geppetto is waiting for you. Use ^c:ABCs to hit bad kids.", "^a:Be ^a:careful to ^b:Fire ^b:Eater, he burns marionettes to warm him up!", "I had warned you, Pinocchio, you got in trouble. Now you got to be careful of the ^a:Cat, the ^a:Fox and the other bandits. ^c:Good ^c:luck", "you are at the Inn of the ^a:Red ^a:Prawn, the Cat and the Fox will make you spend a lot of money!", "^c:Welcome to the house of the ^b:Blue ^b:Fairy. Be very careful to the ^a:rabbit!", "You are at the ^a:Land ^a:of ^a:Miracles,  collect as many ^b:coins as ^b:possible! ^a:Be ^a:careful to the Cat and the Fox, they want to ^a:steel you all the money!", "It\u2019s time to face the ^a:snakes, careful ^b:Pinocchio, they are ^a:very ^a:fast!", "^c:Geppetto is worried about you and took the boat to find you. Go to him!", "You are at the isle of the ^b:Blue ^b:Fairy. You ^c:promised to be good, but you can\u2019t get on well with your mates", "You're again at your friend's, the Blu Fairy. But this doesn't mean that your ^a:enemies will be ^a:merciful with you.", "You\u2019ve been naughty and now ^a:Carabineers are looking for you.", "You fall again into the sea. Don\u2019t get ^a:trapped into the ^a:fishermen ^a:net!", "Look how ugly is the ^a:fisherman. He wants to eat you, run Pinocchio!", "You reached the ^b:Land ^b:of ^b:Toys. It\u2019s not the place to relax, is it?", "^a:Carabineers again! And this time they won\u2019t let you go!", "^c:Another ^c:little ^c:effort. You\u2019ve been a bad puppet but on the other side of the sea there may be the end of your story. Who knows if you\u2019ll become a real boy\u2026", "You are inside the ^a:belly of the ^a:Shark. It\u2019s not the end of the world, there\u2019s ^c:Geppetto here. ^b:Free ^b:him!"};
        // Shown by drawShop in the mode 16 shop, indexed by level - 1; an empty entry still
        // produces a dialog.
        this.shopHints = new String[]{"Use the ^b:pigeons to walk over the ^b:clouds, they will take you faster", "", "collect all the ^b:coins, you will need them", "^a:Run ^a:Pinocchio, run away! Go straight ahead and don't look back. A ^c:surprise in waiting for you!", "Look at the ^a:snails Pinocchio, they will slow you down if you touch them!", "^c:jump over your enemies, your wooden shoes will hit them hard!", "^a:Careful! The traps! They are for the ^a:weasels, don't fall in!", "^a:Follow the ^a:advice: you can pick up the ^b:shells and throw the mas you do with the ^b:ABCs. Use the shells against the ^a:jellyfish, but don\u2019t touch them, they are very ^a:dangerous!", "", "", "Harry up ^a:Pinocchio! You've to dip again into the ^b:sea if you want to avoid ^a:Carabineers.", "", "", "", "", "", "This time you can\u2019t escape from your enemies. Beat them all and you will be free!"};
        this.viewOffsetX = 0;
        this.viewOffsetY = 0;
        this.tilesetBuffer = null;
        this.hasSavedGame = false;
        this.savedHealth = 0;
        this.savedCoins = 0;
        this.savedScore = 0;
        this.spriteSlots = null;
        this.shopCounter = 0;
        this.iconSlots = 6;
        this.midlet = midlet;
        this.runtime = Runtime.getRuntime();
        resourcePrefix = rsrc;
        GameScreen.gameName = gn;
        this.updateScreenSize();
        m_bRunning = true;
        GameScreen.paused = false;
        sprites = new Actor[10];
        this.spriteList = new SpriteGroup();
        int k = 0;
        while (k < sprites.length) {
            sprites[k] = null;
            ++k;
        }
        // The thread begins calling run, and so repainting, from here on.
        this.m_threadGame = new Thread(this);
        this.m_threadGame.start();
        this.effects = new SoundPlayer();
        inMenu = true;
        System.gc();
        GameUtil.loadFont(rsrc + "numeri" + ".png");
        this.iconImage = ImageCache.getImage(rsrc + "icone" + ".png", JAmain.cacheit);
        this.barImage = ImageCache.getImage(rsrc + "bar" + ".png", false);
        this.random = new Random();
        // Seeded with the clock so fallback tiles and floating items differ between runs.
        this.random.setSeed(System.currentTimeMillis());
        this.pendingAction = 0;
        levelMessage = "";
        currentLevel = 1;
        this.screenGraphics = null;
        this.floatingItems = null;
        this.levelTiles = null;
        this.objectsImage = null;
        shopImage = null;
        this.menu = null;
        this.dialog = null;
        this.levelBackground = null;
        this.levelForeground = null;
        tileMap = null;
        this.player = null;
        errored = false;
        System.gc();
    }

    /**
     * Rewrites every cell equal to from; buildLevel calls it once per used tile, in ascending
     * order of the original id.
     */
    private static void replaceTileId(byte from, byte to, byte[][] tileData) {
        int colCount = tileData.length;
        int rowCount = tileData[0].length;
        int col = 0;
        while (col < colCount) {
            int row = 0;
            while (row < rowCount) {
                if (tileData[col][row] == from) {
                    tileData[col][row] = to;
                }
                ++row;
            }
            ++col;
        }
    }

    /**
     * Takes an original sheet id; l2 levels check blockingTilesLevel2 and all other level types
     * check blockingTiles.
     */
    private static boolean isBlockingTile(byte tileId) {
        byte[] list = GameScreen.blockingTiles;
        if (levelTypes[currentLevel - 1].compareTo("l2") == 0) {
            list = GameScreen.blockingTilesLevel2;
        }
        int i = 0;
        while (i < list.length) {
            if (list[i] == tileId) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Only l1 levels have pickup tiles; on any other level type this returns false for every id.
     */
    private static boolean isPickupTile(byte tileId) {
        if (levelTypes[currentLevel - 1].compareTo("l1") == 0) {
            int i = 0;
            while (i < pickupTiles.length) {
                if (pickupTiles[i] == tileId) {
                    return true;
                }
                ++i;
            }
        }
        return false;
    }

    /**
     * Compares against renumbered ids, so it only gives useful answers after buildLevel pass 1 has
     * filled cachedTiles for the current level.
     */
    public static boolean isCachedTile(byte tileId) {
        int i = 0;
        while (i < cachedCount) {
            if (cachedTiles[i] == tileId) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Turns one map layer into a TileMap. Pass 1 also packs the used tiles of levelTiles into a
     * new sheet, renumbers mapData in place and fills the blocking, pickup and pair tables; other
     * passes only wrap mapData. Pass 1's map becomes levelBackground and any other pass
     * levelForeground. Tiles are 17x17 pixels throughout.
     */
    private void buildLevel(int pass, byte[][] mapData, int tileWidth, int tileHeight) {
        int x;
        int y;
        debugStep = 50005;
        levelCols = mapData.length;
        levelRows = mapData[0].length;
        if (pass == 1) {
            // Copy only the tiles this level uses into a smaller tileset and renumber the map
            y = this.levelTiles.getHeight() / 17;
            x = this.levelTiles.getWidth() / 17;
            int totalCount = y * x;
            int[] tileCounts = new int[totalCount];
            int i = 0;
            while (i < totalCount) {
                tileCounts[i] = 0;
                ++i;
            }
            int uniqueCount = 0;
            int col = 0;
            while (col < levelCols) {
                int row = 0;
                while (row < levelRows) {
                    int index;
                    // A map value v counts as tile id v at index v - 1; a value of 0 is moved up
                    // to index 0, sharing that count with tile id 1.
                    if ((index = mapData[col][row] - 1) < 0) {
                        ++index;
                    }
                    int n = index;
                    ++tileCounts[n];
                    // A marker id also marks the tile after it as used, so the second frame of an
                    // animated pair is packed even if the map never shows it. Since both indexes
                    // are used and copied in order, they get consecutive new ids, which the flip
                    // in updateTiles depends on.
                    if (index + 1 < totalCount && (index + 1 == markerTileOne || index + 1 == markerTileTwo || index + 1 == markerTileThree || index + 1 == markerTileFour || index + 1 == markerTileFive || index + 1 == markerTileSix)) {
                        n = index + 1;
                        ++tileCounts[n];
                    }
                    ++row;
                }
                ++col;
            }
            int k = 0;
            while (k < totalCount) {
                if (tileCounts[k] != 0) {
                    ++uniqueCount;
                }
                ++k;
            }
            blockingCount = 0;
            cachedCount = 0;
            blockingIds = new byte[totalCount];
            cachedTiles = new byte[totalCount];
            System.gc();
            // Finds the largest width whose square does not exceed uniqueCount. Example: 20 tiles
            // stop at width 4, because 5 * 5 = 25 is too many.
            int width = 0;
            while (true) {
                if (width * width > uniqueCount) {
                    --width;
                    break;
                }
                if (width * width >= uniqueCount) break;
                ++width;
            }
            // Height grows until the grid holds every tile: 4 * 4 = 16 < 20, so height becomes 5
            // and the sheet is 68x85 pixels.
            int height = width;
            while (width * height < uniqueCount) {
                ++height;
            }
            // Width is then made even and at most 250, pushing tiles into extra rows. Example: 30
            // tiles give 5 x 6; width 5 is odd, so it becomes 4 x 7, then 4 x 8 to hold 30.
            while (width > 250 || (width & 1) > 0) {
                --width;
                ++height;
            }
            while (width * height < uniqueCount) {
                ++height;
            }
            this.tilesetBuffer = Image.createImage(17 * width, 17 * height);
            Graphics graphics = this.tilesetBuffer.getGraphics();
            int uniqueIndex = 0;
            // Each pair id starts at the full sheet's tile count cast to byte and is replaced only
            // if its marker occurs in this level.
            pairTileOne = (byte)tileCounts.length;
            pairTileTwo = (byte)tileCounts.length;
            pairTileThree = (byte)tileCounts.length;
            pairTileFour = (byte)tileCounts.length;
            pairTileFive = (byte)tileCounts.length;
            pairTileSix = (byte)tileCounts.length;
            int tileIndex = 0;
            // Used tiles are visited in ascending original id and packed row by row, so new ids
            // run 1, 2, 3 in the same order. A new id never exceeds its original id and every
            // earlier rewrite is smaller still, so renumbering never merges two tiles.
            while (tileIndex < totalCount) {
                if (tileCounts[tileIndex] != 0) {
                    byte originalId = (byte)(tileIndex + 1);
                    byte newId = (byte)(uniqueIndex + 1);
                    int destX = uniqueIndex % width;
                    int destY = uniqueIndex / width;
                    int sourceX = tileIndex % x;
                    int sourceY = tileIndex / x;
                    // The clip limits drawing to one 17×17 destination cell, and the whole source
                    // sheet is drawn shifted so the wanted tile falls inside it. Example: source
                    // tile 5 of a 4-wide sheet (column 1, row 1) copied into cell 0 draws the
                    // sheet at (-17, -17).
                    graphics.setClip(destX * 17, destY * 17, 17, 17);
                    graphics.drawImage(this.levelTiles, (destX - sourceX) * 17, (destY - sourceY) * 17, Graphics.TOP | Graphics.LEFT);
                    GameScreen.replaceTileId(originalId, newId, mapData);
                    // The lookup lists hold original ids; the tables store the new id so later
                    // checks work on the renumbered map.
                    if (GameScreen.isBlockingTile(originalId)) {
                        blockingIds[blockingCount] = newId;
                        ++blockingCount;
                    }
                    if (GameScreen.isPickupTile(originalId)) {
                        cachedTiles[cachedCount] = newId;
                        ++cachedCount;
                    }
                    if (originalId == markerTileOne) {
                        pairTileOne = newId;
                    } else if (originalId == markerTileTwo) {
                        pairTileTwo = newId;
                    } else if (originalId == markerTileThree) {
                        pairTileThree = newId;
                    } else if (originalId == markerTileFour) {
                        pairTileFour = newId;
                    } else if (originalId == markerTileFive) {
                        pairTileFive = newId;
                    } else if (originalId == markerTileSix) {
                        pairTileSix = newId;
                    }
                    ++uniqueIndex;
                }
                ++tileIndex;
            }
            // The packed sheet replaces the full one, whose only reference is dropped here.
            this.levelTiles = this.tilesetBuffer;
            this.tilesetBuffer = null;
            System.gc();
        }
        // Copies every cell of the renumbered layer into a TileMap that draws from levelTiles.
        TileMap layerMap = new TileMap(levelCols, levelRows, this.levelTiles, tileWidth, tileHeight);
        int tileCol = 0;
        int col = 0;
        while (col < mapData.length) {
            int row = tileCol;
            while (row < mapData[0].length) {
                layerMap.setCell(col, row, mapData[col][row]);
                ++row;
            }
            tileCol = 0;
            ++col;
        }
        if (pass == 1) {
            this.levelBackground = layerMap;
        } else {
            this.levelForeground = layerMap;
        }
    }

    /**
     * UP and DOWN move the selection between 0 and 2 and clamp it, any key is forwarded to an open
     * dialog, and FIRE acts. Selection 1 is exit; 0 and 2 are the 15 and 30 coin offers of the
     * mode 15 shop. Example: with 40 coins, choosing 2 leaves 10 coins and adds 30 hit points. Too
     * few coins returns early and keeps the shop open; any other FIRE closes the shop and drops
     * its images.
     */
    private void handleShopKey(int key) {
        if (key == Canvas.UP) {
            --this.shopSelection;
        }
        if (key == Canvas.DOWN) {
            ++this.shopSelection;
        }
        if (this.shopSelection < 0) {
            this.shopSelection = 0;
        }
        if (this.shopSelection > 2) {
            this.shopSelection = 2;
        }
        if (this.dialog != null) {
            this.dialog.handleKey(key);
        }
        if (key == Canvas.FIRE) {
            if (this.shopSelection == 1) {
                // In the mode 16 shop FIRE is ignored while the dialog is still opening; after
                // that it deals 1000 damage to the actor in HeroSprite.vendorSlot and closes.
                if (this.shopMode == 16) {
                    if (this.dialog.opening) {
                        return;
                    }
                    sprites[HeroSprite.vendorSlot].takeDamage(1000);
                }
            } else if (this.shopSelection == 0) {
                if (this.shopMode == 15) {
                    if (this.player.coins < 15) {
                        return;
                    }
                    this.player.setCoins(this.player.coins - 15);
                    this.player.setHealth(this.player.hitPoints + 15);
                    sprites[HeroSprite.vendorSlot].takeDamage(50);
                }
            } else if (this.shopSelection == 2) {
                if (this.shopMode == 15) {
                    if (this.player.coins < 30) {
                        return;
                    }
                    this.player.setCoins(this.player.coins - 30);
                    this.player.setHealth(this.player.hitPoints + 30);
                    sprites[HeroSprite.vendorSlot].takeDamage(100);
                }
            }
            this.dialog = null;
            shopImage = null;
            this.objectsImage = null;
            this.shopSelection = 1;
            this.shopMode = 0;
        }
    }

    /**
     * Keys are dropped entirely while a level loads, so nothing queued during loading reaches the
     * new level.
     */
    public final void keyPressed(int key) {
        if (!this.loadingScreen) {
            this.lastKey = key;
            super.keyPressed(key);
        }
    }

    /**
     * Releasing any key clears lastKey, even when another key is still held.
     */
    public final void keyReleased(int key) {
        this.lastKey = 0;
    }

    /**
     * Polls lastKey once per painted frame and turns it into at most one command. The order
     * matters: the menu gets every key first, then the pause keys, then an open shop, then a
     * dialog, and only then the hero; each of these returns so later branches are skipped.
     */
    private void handleInput() {
        debugStep = 20007;
        // The key is dropped while loading, or while the hero is in action 7, 8 or 10, knocked
        // down or out of hit points; with no hero only loadingScreen is tested.
        if (this.loadingScreen || this.player != null && (this.player.action == 7 || this.player.action == 8 || this.player.action == 10 || this.player.isKnockedDown() || this.player.hitPoints <= 0)) {
            this.lastKey = 0;
            return;
        }
        int gameAction = 0;
        int gameActionFlagged = 0;
        // gameActionFlagged is 1 << gameAction, so one mask tests an action; FIRE gives 1 << 8 =
        // 256. A key whose mapping throws leaves both values 0.
        if (this.lastKey != 0) {
            try {
                gameAction = this.getGameAction(this.lastKey);
                gameActionFlagged = 1 << gameAction;
            }
            catch (Exception e) {
                // keys without a game action are ignored
            }
        }
        if (inMenu) {
            this.menu.keyPressed(gameAction);
            this.lastKey = 0;
            return;
        }
        // Key code -7 or the # key opens the pause menu.
        if (this.lastKey == -7 || this.lastKey == KEY_POUND) {
            this.onVisibilityChange(true);
            return;
        }
        if (this.shopMode > 0) {
            this.handleShopKey(gameAction);
            this.lastKey = 0;
            return;
        }
        if (this.dialog != null) {
            this.dialog.handleKey(gameAction);
            this.lastKey = 0;
            return;
        }
        // Keys 1 and 3 start a jump here but do not return, so later branches still run; the LEFT
        // and RIGHT tests below accept KEY_NUM1 and KEY_NUM3 directly and walk in the same frame.
        if ((this.lastKey == KEY_NUM1 || this.lastKey == KEY_NUM3) && this.player.action != 2 && this.player.action != 3 && this.player.action != 2) {
            this.player.action = -1;
            this.player.jump();
        }
        if ((gameActionFlagged & (1 << Canvas.FIRE)) != 0 && this.player.action == 0) {
            if (this.player.action != 7) {
                this.player.action = -1;
            }
            this.player.setAction(7);
            return;
        }
        // Mask 9 tests bits 0 and 3, so a held key for which getGameAction returned 0, or action
        // 3, sets action 8 when the hero's action is 0.
        if ((gameActionFlagged & 9) != 0 && this.player.action == 0) {
            if (this.player.action != 8) {
                this.player.action = -1;
            }
            this.player.setAction(8);
            return;
        }
        if ((gameActionFlagged & (1 << Canvas.LEFT)) != 0 || this.lastKey == KEY_NUM1) {
            this.player.walk(-1);
            return;
        }
        if ((gameActionFlagged & (1 << Canvas.RIGHT)) != 0 || this.lastKey == KEY_NUM3) {
            this.player.walk(1);
            return;
        }
        // UP jumps, or calls knockback(-2) instead while targetInRange is set; the DOWN branch
        // below does the same with attack and knockback(2).
        if ((gameActionFlagged & (1 << Canvas.UP)) != 0 && (this.player.action != 2 && this.player.action != 3 || this.player.targetInRange)) {
            if (this.player.targetInRange) {
                if (this.player.action != 11) {
                    this.player.action = -1;
                }
                this.player.knockback(-2);
                return;
            }
            if (this.player.action != 2) {
                this.player.action = -1;
            }
            this.player.jump();
            return;
        }
        if ((gameActionFlagged & (1 << Canvas.DOWN)) != 0 && (this.player.action != 2 && this.player.action != 3 && !this.player.isAttacking() || this.player.targetInRange)) {
            if (this.player.targetInRange) {
                if (this.player.action != 11) {
                    this.player.action = -1;
                }
                this.player.knockback(2);
                return;
            }
            if (this.player.action != 6) {
                this.player.action = -1;
            }
            this.player.attack();
            return;
        }
        // With nothing else matched and the hero neither in action 2 or 3 nor attacking, the hero
        // is put to rest.
        if (this.player.action != 2 && this.player.action != 3 && !this.player.isAttacking()) {
            if (this.player.action != 0) {
                this.player.action = -1;
            }
            this.player.rest();
        }
    }

    /**
     * Clearing m_bRunning ends the run loop, which then calls notifyDestroyed; drawErrorScreen
     * calls this when its dialog closes.
     */
    public static void resetFlags() {
        m_bRunning = false;
        paused = false;
        inMenu = false;
        errored = false;
    }

    /**
     * Drops the pool, sprite list, maps, hero and cached images and returns to the main menu. The
     * menu must already exist, since showMainMenu is called on it.
     */
    public final void resetGame() {
        int i = 0;
        while (i < sprites.length) {
            GameScreen.sprites[i] = null;
            ++i;
        }
        ImageCache.clearCache();
        if (this.spriteList != null) {
            while (this.spriteList.getSpriteCount() > 0) {
                this.spriteList.removeSprite(this.spriteList.getSprite(0));
            }
        }
        this.levelBackground = null;
        this.levelForeground = null;
        tileMap = null;
        this.player = null;
        this.dialog = null;
        levelMessage = "";
        System.gc();
        this.pendingAction = 0;
        this.menu.showMainMenu("inb.png", "int.png");
        inMenu = true;
        errored = false;
    }

    /**
     * true opens the pause menu when the game runs and is not paused; false only leaves the menu
     * state.
     */
    public final void onVisibilityChange(boolean visible) {
        if (visible && !paused && m_bRunning) {
            this.menu.showPauseMenu();
            inMenu = true;
        }
        if (!visible) {
            inMenu = false;
        }
    }

    /**
     * Called by the run loop with pendingAction. Level 7 is never entered: 6 + 1 becomes 8, and 8
     * - 1 also becomes 8. updateTiles does nothing while pendingAction is set, so the trigger that
     * asked for the change is not handled again during the loading repaints; it is cleared only
     * after the load.
     */
    private void changeLevel(int direction) {
        this.loadingScreen = true;
        if (direction > 0) {
            ++currentLevel;
        } else {
            --currentLevel;
        }
        if (currentLevel == 7) {
            ++currentLevel;
        }
        this.loadLevel(currentLevel);
        this.loadingScreen = false;
        this.pendingAction = 0;
    }

    /**
     * Repaints the progress bar between stages: 2, 5 and 10 here, 20 to 95 inside loadLevelMap and
     * initPlayer, then 100. When a hero exists, its health, coins and score are saved with the
     * number of the level being entered before anything is freed, so a later continue resumes
     * there. Failures, including running out of memory, are caught and switch paint to the error
     * screen instead of reaching the run loop.
     */
    private void loadLevel(int levelNumber) {
        debugStep = 0x2711;
        this.loadProgress = 2;
        this.repaintAndWait();
        try {
            Thread.sleep(200);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        try {
            String dataToSave;
            int i = 0;
            // The previous level's actors leave the pool first.
            while (i < sprites.length) {
                GameScreen.sprites[i] = null;
                ++i;
            }
            if (this.player != null) {
                this.savedHealth = this.player.hitPoints;
                this.savedCoins = this.player.coins;
                this.savedScore = this.player.score;
                // Record format is level;savedHealth;savedCoins;savedScore; for example
                // "4;70;32;1;". loadSaveData reads the fields in the same order.
                dataToSave = String.valueOf(levelNumber) + ";" + String.valueOf(this.savedHealth) + ";" + String.valueOf(this.savedCoins) + ";" + String.valueOf(this.savedScore) + ";";
                GameUtil.openStore("JAPinocchio");
                GameUtil.saveData(dataToSave);
                GameUtil.closeStore();
                this.hasSavedGame = true;
            }
            // Cached images and the hero are released before the new sheet is loaded, so the old
            // level's images are no longer referenced from here during that load.
            ImageCache.clearCache();
            this.player = null;
            this.loadProgress = 5;
            this.repaintAndWait();
            Thread.sleep(200);
            this.cameraX = 0;
            this.cameraY = 0;
            if (this.spriteList != null) {
                while (this.spriteList.getSpriteCount() > 0) {
                    this.spriteList.removeSprite(this.spriteList.getSprite(0));
                }
            }
            this.levelBackground = null;
            this.levelForeground = null;
            this.repaintAndWait();
            Thread.sleep(200);
            System.gc();
            // The sheet is named by levelTypes; level 2, for example, loads resourcePrefix +
            // "l2.png".
            this.levelTiles = ImageCache.getImage(resourcePrefix + levelTypes[levelNumber - 1] + ".png", JAmain.cacheit);
            System.gc();
            this.loadProgress = 10;
            this.repaintAndWait();
            this.loadLevelMap();
            this.dialog = null;
            // The hint box starts two font lines down; level 1 gets a box twice as tall, 64 pixels
            // instead of 32.
            if (this.levelHints[levelNumber - 1] != "") {
                int dialogHeight = 32;
                Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                if (levelNumber == 1) {
                    dialogHeight = 64;
                }
                this.dialog = new TextBox(this.levelHints[levelNumber - 1], 0, font.getHeight() << 1, 124, dialogHeight, 4, 6, font, this.textColor);
            }
            // shopCounter restarts at 0 each level; updateSprites counts finished behaviour-0
            // actors in it to clear levels 15 and 17.
            this.shopCounter = 0;
            this.floatingItems = null;
            System.gc();
            this.loadProgress = 100;
            this.repaintAndWait();
        }
        catch (OutOfMemoryError oom) {
            this.dialog = null;
            errorText = "OOM:" + oom;
            memoryInfo = String.valueOf(this.runtime.totalMemory() - this.runtime.freeMemory());
            errored = true;
        }
        catch (Exception e) {
            this.dialog = null;
            errorText = "GAE:" + e;
            memoryInfo = String.valueOf(this.runtime.totalMemory() - this.runtime.freeMemory());
            errored = true;
        }
    }

    /**
     * Creates the hero if none exists, with 100 hit points and no coins, links it to the new maps
     * and puts it at index 0 of spriteList. Saved stats then replace the defaults, and the hero is
     * placed standing on the start marker.
     */
    private void initPlayer() {
        int tileRow;
        debugStep = 0x2712;
        if (this.player == null) {
            this.player = new HeroSprite(resourcePrefix + "1" + ".png", playerStartKind, startPosition % 100, startPosition / 100 + 1);
            this.player.effect = this.effects;
            Actor.loadSheet(resourcePrefix + "a" + ".png", 2);
            Actor.setSheetAnimated(1);
            this.player.blinkTimer = 0;
            this.player.setHealth(100);
            this.player.setCoins(0);
        }
        this.player.setAction(0);
        this.player.setAnchor(this.player.width / 2, this.player.height / 2);
        this.player.setHitBox(this.player.width / 4, 0, this.player.width / 2, this.player.height);
        // Keeps the hero within the map horizontally; levelCols * 17 is the map width in pixels.
        if (this.player.posX + this.player.width >= levelCols * 17) {
            this.player.setPosition(this.player.posX - this.player.width, this.player.posY);
        }
        if (this.player.posX < 0) {
            this.player.setPosition(0, this.player.posY);
        }
        this.player.setTileMaps(this.levelForeground, this.levelBackground);
        this.player.setMapSize(tileMap.length, tileMap[0].length);
        this.player.setHandler(this.spriteList);
        this.spriteList.insertSprite(this.player, 0);
        // Saved values override the fresh 100 health and 0 coins set when the hero was created.
        if (this.hasSavedGame) {
            this.player.setHealth(this.savedHealth);
            this.player.setCoins(this.savedCoins);
            this.player.score = this.savedScore;
        }
        // the start marker (-2) is taken out of the map
        int col = 0;
        while (col < tileMap.length) {
            tileRow = 0;
            while (tileRow < tileMap[0].length) {
                // The break leaves only the row loop, so a marker in a later column overrides an
                // earlier one; every marker found is cleared to 0.
                if (tileMap[col][tileRow] == -2) {
                    targetPos[0] = col * 17;
                    targetPos[1] = tileRow * 17;
                    tileMap[col][tileRow] = 0;
                    break;
                }
                ++tileRow;
            }
            ++col;
        }
        this.loadProgress = 95;
        this.repaintAndWait();
        // The hero's feet go on the top edge of the marker cell: y = row * 17 - height.
        this.player.setPosition(targetPos[0], targetPos[1] - this.player.height);
        int playerCol = this.player.posX / 17;
        int playerRow = (this.player.posY + this.player.height) / 17;
        // If the cell beside the feet row on either side holds object id 40, the hero starts
        // facing direction -1.
        if (playerCol - 1 >= 0 && tileMap[playerCol - 1][playerRow] == 40 || playerCol + 1 < tileMap.length && tileMap[playerCol + 1][playerRow] == 40) {
            this.player.setDirection(-1);
        }
        debugStep = 10009;
    }

    /**
     * Acts on a trigger cell only while the hero's box overlaps that 17x17 cell. 126 and 127
     * request the previous and next level through pendingAction; any other id n moves the hero
     * onto a cell holding n + 1. Example: touching 50 moves the hero onto a 51 cell; as the break
     * only ends the row loop, the last column containing 51 decides the spot.
     */
    private void handleTileTap(int selectedItem, int tileX, int tileY) {
        if (!GameUtil.rectsOverlap(tileX * 17, tileY * 17, 17, 17, this.player.posX, this.player.posY, this.player.width, this.player.height)) {
            return;
        }
        if (selectedItem == 126) {
            this.pendingAction = -1;
            return;
        }
        if (selectedItem == 127) {
            this.pendingAction = 1;
            return;
        }
        int col = 0;
        while (col < tileMap.length) {
            int tempX = col * 17;
            int row = 0;
            while (row < tileMap[0].length) {
                if (tileMap[col][row] == selectedItem + 1) {
                    this.player.setPosition(tempX, row * 17 - this.player.height);
                    HeroSprite.stepIndex = 0;
                    break;
                }
                ++row;
            }
            ++col;
        }
    }

    /**
     * Reads three layers of map "Map" + (currentLevel - 1) from LEV.PAK: layer 0 becomes the
     * background through pass 1, layer 1 the foreground, and layer 2 is kept as tileMap. Pass 1
     * must come first because it renumbers tiles and swaps levelTiles for the packed sheet.
     * initPlayer runs last because it needs both maps and tileMap.
     */
    private void loadLevelMap() {
        GameScreen.tileMap = null;
        // Level 1 reads "Map0".
        String mapName = "Map" + (currentLevel - 1);
        String dataFile = resourcePrefix + "LEV.PAK";
        levelStream = this.getClass().getResourceAsStream(dataFile);
        debugStep = 0x2713;
        byte[][] byteMap = GameUtil.readTileMap(levelStream, mapName, 0);
        try {
            GameScreen.levelStream.close();
            GameScreen.levelStream = null;
        }
        catch (Exception e) {
        }
        this.buildLevel(1, byteMap, 17, 17);
        this.levelTiles = null;
        System.gc();
        this.loadProgress = 20;
        this.repaintAndWait();
        dataFile = resourcePrefix + "LEV.PAK";
        levelStream = this.getClass().getResourceAsStream(dataFile);
        byteMap = GameUtil.readTileMap(levelStream, mapName, 1);
        this.buildLevel(2, byteMap, 17, 17);
        System.gc();
        this.loadProgress = 40;
        this.repaintAndWait();
        this.levelForeground.animated = false;
        // Layer 2 is read from the same stream that served layer 1, without reopening it.
        tileMap = GameUtil.readTileMap(levelStream, mapName, 2);
        try {
            levelStream.close();
            levelStream = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        this.loadProgress = 50;
        this.repaintAndWait();
        this.levelBackground.setPosition(0, 0);
        this.levelForeground.setPosition(0, 0);
        this.spriteList.addSprite(this.levelBackground);
        this.spriteList.addSprite(this.levelForeground);
        // The list's view starts at the map origin with the play view size; paint moves it with
        // the camera each frame.
        this.spriteList.setOffset(0, 0, this.viewWidth, this.viewHeight);
        System.gc();
        this.loadProgress = 65;
        this.repaintAndWait();
        this.initPlayer();
    }

    /**
     * Picks a pool slot for a new actor: a stopped actor with the same nameHash is returned at
     * once, otherwise the last stopped slot, otherwise the last empty slot, or -1 when all ten are
     * busy. searchingSlot stays true only on the early return, which tells spawnSprite the slot
     * already holds the same sheet.
     */
    private static int findSpriteSlot(int uniqueId) {
        int potentialSlot = -1;
        int freeSlot = -1;
        searchingSlot = true;
        int i = 0;
        while (i < sprites.length) {
            if (sprites[i] != null) {
                if (GameScreen.sprites[i].stopped) {
                    if (uniqueId == GameScreen.sprites[i].nameHash) {
                        return i;
                    }
                    potentialSlot = i;
                }
            } else {
                freeSlot = i;
            }
            ++i;
        }
        searchingSlot = false;
        return potentialSlot == -1 ? freeSlot : potentialSlot;
    }

    /**
     * Linear search for the hero in spriteList; -1 if it is absent.
     */
    private int indexOfPlayerInList() {
        int i = 0;
        while (i < this.spriteList.getSpriteCount()) {
            if (this.spriteList.getSprite(i) == this.player) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Only actors whose class equals that of sprites[selectedItem] are recorded; when several
     * share a behaviour, the last index wins.
     */
    private void rebuildSpriteSlots(int selectedItem) {
        if (this.spriteSlots == null) {
            this.spriteSlots = new int[8];
        }
        int behaviorId = 0;
        while (behaviorId < 8) {
            this.spriteSlots[behaviorId] = -1;
            ++behaviorId;
        }
        int count = this.spriteList.getSpriteCount();
        int i = 0;
        while (i < count) {
            if (this.spriteList.getSprite(i).getClass().equals(GameScreen.sprites[selectedItem].getClass())) {
                int n = ((Actor)this.spriteList.getSprite(i)).behavior;
                this.spriteSlots[n] = i;
            }
            ++i;
        }
    }

    /**
     * Maps a spawn id from tileMap to a sheet, hit points, cell layout, frame list and behaviour,
     * places an actor in a pool slot at the cell and inserts it into spriteList at a depth chosen
     * by behaviour. Ids 1 to 14 each have their own sheet; 15 to 16, 17 to 29, 30 to 35, 36 to 38
     * and 39 to 44 each share one bigSpriteNames sheet. With no slot free nothing spawns and the
     * id stays in tileMap, so a later scan retries.
     */
    private void spawnSprite(byte spriteId, int tileX, int tileY) {
        debugStep = 20005;
        if (spriteId > 0) {
            String sheetPath = null;
            int hitPoints = 0;
            int[] frames = null;
            int behaviorId = 0;
            int speedX = 0;
            int speedY = 0;
            int spriteCols = 0;
            int spriteRows = 0;
            // Example: id 1 uses e1.png; spriteCellSizes[0] is 6, so hit points 6, rows 6 / 100 =
            // 0 and columns 6 % 100 = 6, because spriteDefaults is the same array.
            if (spriteId <= 14) {
                byte index = (byte)(spriteId - 1);
                sheetPath = resourcePrefix + spriteImageNames[index] + ".png";
                hitPoints = spriteCellSizes[index];
                spriteRows = spriteDefaults[index] / 100;
                spriteCols = spriteDefaults[index] % 100;
                frames = null;
            } else if (spriteId <= 16) {
                sheetPath = resourcePrefix + bigSpriteNames[0] + ".png";
                hitPoints = spriteFrames[0];
                spriteRows = spriteCodes[0] / 100;
                spriteCols = spriteCodes[0] % 100;
                frames = new int[]{0, 1, 2};
                behaviorId = 5;
            } else if (spriteId <= 29) {
                byte index = (byte)(spriteId - 17);
                sheetPath = resourcePrefix + bigSpriteNames[1] + ".png";
                hitPoints = spriteFrames[1];
                spriteRows = spriteCodes[1] / 100;
                spriteCols = spriteCodes[1] % 100;
                frames = tileGroups[index];
                behaviorId = 7;
            } else if (spriteId <= 35) {
                int[][] frameGroups = new int[][]{{0}, {1}};
                byte frameIndex = (byte)(spriteId - 30);
                sheetPath = resourcePrefix + bigSpriteNames[2] + ".png";
                hitPoints = spriteFrames[2];
                spriteRows = spriteCodes[2] / 100;
                spriteCols = spriteCodes[2] % 100;
                if (frameIndex < 3) {
                    frames = frameGroups[0];
                } else {
                    frames = frameGroups[1];
                }
                if (frameIndex == 0 || frameIndex == 3) {
                    behaviorId = 1;
                    speedY = -2;
                } else if (frameIndex == 1 || frameIndex == 4) {
                    behaviorId = 2;
                    speedX = -2;
                } else if (frameIndex == 2 || frameIndex == 5) {
                    behaviorId = 4;
                }
            } else if (spriteId <= 38) {
                // Ids 36 to 38 take groupedFrames[id - 36] with behaviour 3.
                byte groupIndex = (byte)(spriteId - 36);
                sheetPath = resourcePrefix + bigSpriteNames[3] + ".png";
                hitPoints = spriteFrames[3];
                spriteRows = spriteCodes[3] / 100;
                spriteCols = spriteCodes[3] % 100;
                frames = groupedFrames[groupIndex];
                behaviorId = 3;
            } else if (spriteId <= 44) {
                // Ids 39 to 44 show the single frame id - 39 with behaviour 6.
                byte groupIndex = (byte)(spriteId - 39);
                sheetPath = resourcePrefix + bigSpriteNames[4] + ".png";
                hitPoints = spriteFrames[4];
                spriteRows = spriteCodes[4] / 100;
                spriteCols = spriteCodes[4] % 100;
                frames = new int[]{groupIndex};
                behaviorId = 6;
            }
            // The sheet path's hash identifies actors that share an image.
            int spriteHash = sheetPath.hashCode();
            int slot = GameScreen.findSpriteSlot(spriteHash);
            int duplicateIndex = -1;
            // When no stopped actor with this sheet was found, another pool actor with the same
            // sheet, in any state, is looked for so its image can be shared through the copy
            // constructor.
            if (!searchingSlot || !searchingSlot && slot != -1 && GameScreen.sprites[slot] == null) {
                int i = 0;
                while (i < sprites.length) {
                    if (sprites[i] != null && i != slot && GameScreen.sprites[i].nameHash == spriteHash) {
                        duplicateIndex = i;
                        break;
                    }
                    ++i;
                }
            }
            // The stored row count is one more than the table value, so a table row value of 0
            // means one row of frames.
            int frameRows = spriteRows + 1;
            if (slot != -1) {
                // Four cases: an empty slot with no sharer builds from the sheet; a stopped actor
                // of the same sheet is reset with a null path to keep its image; an actor of the
                // same sheet elsewhere is copied; otherwise the stopped actor is reset with the
                // new path.
                if (GameScreen.sprites[slot] == null && duplicateIndex == -1) {
                    GameScreen.sprites[slot] = new Actor(sheetPath, hitPoints, spriteCols, frameRows, frames, this.levelForeground, levelCols, levelRows, this.spriteList, spriteId);
                    GameScreen.sprites[slot].effect = this.effects;
                } else {
                    if (searchingSlot) {
                        GameScreen.sprites[slot].reset(null, hitPoints, spriteCols, frameRows, frames, this.levelForeground, levelCols, levelRows, this.spriteList, spriteId);
                    } else if (duplicateIndex != -1) {
                        GameScreen.sprites[slot] = new Actor(GameScreen.sprites[duplicateIndex], frames, levelCols, levelRows, spriteId);
                    } else {
                        GameScreen.sprites[slot].reset(sheetPath, hitPoints, spriteCols, frameRows, frames, this.levelForeground, levelCols, levelRows, this.spriteList, spriteId);
                    }
                    GameScreen.sprites[slot].effect = this.effects;
                }
                GameScreen.sprites[slot].slot = slot;
                // Actors stand on the top edge of their spawn cell; behaviour 3 other than id 38
                // subtracts only three quarters of its height, e.g. 10 + 5 = 15 pixels for height
                // 20, so it overlaps the cell.
                int spriteX = tileX * 17;
                int spriteY = tileY * 17;
                if (behaviorId == 3 && spriteId != 38) {
                    spriteY -= (GameScreen.sprites[slot].height >> 1) + (GameScreen.sprites[slot].height >> 2);
                } else {
                    spriteY -= GameScreen.sprites[slot].height;
                }
                GameScreen.sprites[slot].setPosition(spriteX, spriteY);
                GameScreen.sprites[slot].setTileMaps(this.levelForeground, this.levelBackground);
                GameScreen.sprites[slot].behavior = behaviorId;
                // lastX and lastY keep the spawn cell; tileAt uses them to avoid a second spawn
                // there while this actor is active, and updateSprites clears that cell when the
                // actor goes.
                GameScreen.sprites[slot].lastX = tileX;
                GameScreen.sprites[slot].lastY = tileY;
                GameScreen.sprites[slot].baseY = spriteY;
                GameScreen.sprites[slot].velocityX = speedX;
                GameScreen.sprites[slot].velocityY = speedY;
                selectedIndex = this.indexOfPlayerInList();
                this.rebuildSpriteSlots(slot);
                // Draw order by behaviour: 0 right after the hero; 1, 2, 4 and 7 after the last
                // behaviour-0 actor, or after the hero if none; 3 at the last behaviour-5 actor's
                // index, or two entries before the end; 5 two entries before the end; 6 at the
                // hero's index, ahead of it.
                if (behaviorId == 0) {
                    this.spriteList.insertSprite(GameScreen.sprites[slot], selectedIndex + 1);
                    GameScreen.sprites[slot].showBubble();
                } else if (behaviorId == 1 || behaviorId == 2 || behaviorId == 4) {
                    if (this.spriteSlots[0] != -1) {
                        this.spriteList.insertSprite(GameScreen.sprites[slot], this.spriteSlots[0] + 1);
                    } else {
                        this.spriteList.insertSprite(GameScreen.sprites[slot], selectedIndex + 1);
                    }
                } else if (behaviorId == 3) {
                    if (this.spriteSlots[5] == -1) {
                        this.spriteList.insertSprite(GameScreen.sprites[slot], this.spriteList.getSpriteCount() - 2);
                    } else {
                        this.spriteList.insertSprite(GameScreen.sprites[slot], this.spriteSlots[5]);
                    }
                } else if (behaviorId == 5) {
                    this.spriteList.insertSprite(GameScreen.sprites[slot], this.spriteList.getSpriteCount() - 2);
                } else if (behaviorId == 6) {
                    this.spriteList.insertSprite(GameScreen.sprites[slot], selectedIndex);
                } else if (behaviorId == 7) {
                    if (this.spriteSlots[0] != -1) {
                        this.spriteList.insertSprite(GameScreen.sprites[slot], this.spriteSlots[0] + 1);
                    } else {
                        this.spriteList.insertSprite(GameScreen.sprites[slot], selectedIndex + 1);
                    }
                }
            }
        }
    }

    /**
     * Returns the object id at a cell, or -1 while an active actor spawned from this cell is
     * alive, so it is not spawned twice. Ids 126 and 127 are returned at once. For ids above 44
     * under an active actor, the id still reaches updateTiles through lastTileFound so the trigger
     * keeps working.
     */
    private static byte tileAt(int tx, int ty) {
        byte b = GameScreen.tileMap[tx][ty];
        if (b > 125) {
            return b;
        }
        int i = 0;
        while (i < GameScreen.sprites.length) {
            if (GameScreen.sprites[i] != null && !GameScreen.sprites[i].stopped && GameScreen.sprites[i].lastX == tx && GameScreen.sprites[i].lastY == ty) {
                if (b > 44) {
                    lastTileFound = b;
                }
                return -1;
            }
            ++i;
        }
        return b;
    }

    /**
     * Scans the object layer over the visible area plus one cell on each side, spawning actors for
     * ids 1 to 44 and handling trigger ids above 44. Example with the camera at (0, 0): fromCol -1
     * and cols 119 / 17 + 2 = 9 become column 0 with 8 columns; rows 102 / 17 + 2 = 8 become 7.
     */
    private void updateTiles(int levelNumber) {
        if (this.loadingScreen || this.pendingAction != 0) {
            return;
        }
        debugStep = 20004;
        int fromCol = Math.abs(this.cameraX / 17) - 1;
        int fromRow = Math.abs(this.cameraY / 17) - 1;
        int cols = this.viewWidth / 17 + 1 + 1;
        int rows = this.viewHeight / 17 + 1 + 1;
        if (fromCol < 0) {
            cols += fromCol;
            fromCol = 0;
        }
        if (fromRow < 0) {
            rows += fromRow;
            fromRow = 0;
        }
        if (fromCol + cols > levelCols) {
            cols = levelCols - fromCol;
        }
        if (fromRow + rows > levelRows) {
            rows = levelRows - fromRow;
        }
        int gridCol = fromCol;
        while (gridCol < fromCol + cols) {
            int gridRow = fromRow;
            while (gridRow < fromRow + rows) {
                // lastTileFound is reset for each cell; if tileAt leaves it at -1, the plain id is
                // used. Results of 0 or below, including the -2 start marker, do nothing.
                lastTileFound = -1;
                byte tileIdx = GameScreen.tileAt(gridCol, gridRow);
                if (lastTileFound == -1) {
                    lastTileFound = tileIdx;
                }
                if (lastTileFound > 0) {
                    if (lastTileFound > 44) {
                        this.handleTileTap(lastTileFound, gridCol, gridRow);
                    } else {
                        this.spawnSprite(tileIdx, gridCol, gridRow);
                    }
                }
                // animated background tiles flip between two neighbouring tile ids
                if (this.spawnCooldown <= 0 && levelTypes[levelNumber - 1].compareTo("l1") == 0) {
                    // Only cells inside the scanned window flip, so pairs outside it keep their
                    // current frame until they come into view.
                    int tileAt = this.levelBackground.getCell(gridCol, gridRow);
                    if (tileAt == pairTileOne) {
                        tileAt = pairTileOne + 1;
                    } else if (tileAt == pairTileOne + 1) {
                        tileAt = pairTileOne;
                    } else if (tileAt == pairTileTwo) {
                        tileAt = pairTileTwo + 1;
                    } else if (tileAt == pairTileTwo + 1) {
                        tileAt = pairTileTwo;
                    } else if (tileAt == pairTileThree) {
                        tileAt = pairTileThree + 1;
                    } else if (tileAt == pairTileThree + 1) {
                        tileAt = pairTileThree;
                    } else if (tileAt == pairTileFour) {
                        tileAt = pairTileFour + 1;
                    } else if (tileAt == pairTileFour + 1) {
                        tileAt = pairTileFour;
                    } else if (tileAt == pairTileFive) {
                        tileAt = pairTileFive + 1;
                    } else if (tileAt == pairTileFive + 1) {
                        tileAt = pairTileFive;
                    } else if (tileAt == pairTileSix) {
                        tileAt = pairTileSix + 1;
                    } else if (tileAt == pairTileSix + 1) {
                        tileAt = pairTileSix;
                    }
                    this.levelBackground.setCell(gridCol, gridRow, tileAt);
                }
                ++gridRow;
            }
            ++gridCol;
        }
        if (this.spawnCooldown <= 0) {
            this.spawnCooldown = 3;
        } else {
            --this.spawnCooldown;
        }
    }

    /**
     * Updates and draws each active pooled actor, skipping update and draw while a dialog is open,
     * resolves contact damage for behaviour-0 actors in both directions, and removes actors that
     * finished at zero hit points or that updateAndDraw reported as removed.
     */
    private void updateSprites(Graphics graphics) {
        if (this.loadingScreen) {
            return;
        }
        debugStep = 20006;
        int triggerX = 0;
        int triggerY = 0;
        int count = sprites.length;
        int i = 0;
        while (i < count) {
            if (sprites[i] != null && !sprites[i].stopped) {
                boolean removed = false;
                if (this.dialog == null) {
                    removed = GameScreen.sprites[i].updateAndDraw(graphics, this.cameraX, this.cameraY, this.viewWidth, this.viewHeight, this.player);
                }
                // The hero touching a behaviour-0 actor sets its action 9 and damages it by
                // Actor.spriteGroup.defaultLife; the actor touching the hero staggers the hero and
                // deals the same damage.
                if (sprites[i].behavior == 0) {
                    if (this.player.overlaps(GameScreen.sprites[i])) {
                        GameScreen.sprites[i].action = -1;
                        GameScreen.sprites[i].setAction(9);
                        GameScreen.sprites[i].takeDamage(Actor.spriteGroup.defaultLife);
                    }
                    if (!removed && GameScreen.sprites[i].overlaps(this.player)) {
                        this.player.action = -1;
                        this.player.stagger();
                        this.player.takeDamage(Actor.spriteGroup.defaultLife);
                    }
                }
                if (GameScreen.sprites[i].hitPoints <= 0 && sprites[i].finished || removed) {
                    // A finished actor frees its spawn cell; for behaviour 0 its anchor cell then
                    // either ends the level or receives a random id from fallbackTiles, which the
                    // next scan spawns from the 17 to 29 range.
                    if (sprites[i].finished) {
                        GameScreen.tileMap[GameScreen.sprites[i].lastX][GameScreen.sprites[i].lastY] = 0;
                        triggerX = GameScreen.sprites[i].getAnchorX() / 17;
                        triggerY = GameScreen.sprites[i].getAnchorY() / 17;
                        if (GameScreen.sprites[i].behavior == 0) {
                            ++this.shopCounter;
                            // The level clears on: type 12 on level 8; type 13 or 14 on any level
                            // but 17; or on levels 15 and 17 once three behaviour-0 actors have
                            // finished.
                            if (GameScreen.sprites[i].type == 12 && currentLevel == 8 || (GameScreen.sprites[i].type == 13 || GameScreen.sprites[i].type == 14) && currentLevel != 17 || (currentLevel == 15 || currentLevel == 17) && this.shopCounter >= 3) {
                                levelMessage = "^:Level Cleared!";
                            } else {
                                byte[] fallbackTiles = new byte[]{17, 20, 21, 22, 24, 26};
                                // nextInt() % 6 lies in -5 to 5, so its absolute value indexes 0
                                // to 5.
                                byte fallbackTile = (byte)Math.abs(this.random.nextInt() % fallbackTiles.length);
                                tileMap[triggerX][triggerY] = fallbackTiles[fallbackTile];
                            }
                        }
                    } else if (GameScreen.sprites[i].type < 45 && (GameScreen.sprites[i].type < 30 || GameScreen.sprites[i].type > 35)) {
                        GameScreen.tileMap[GameScreen.sprites[i].lastX][GameScreen.sprites[i].lastY] = 0;
                        if (GameScreen.sprites[i].hitPoints > 0) {
                            triggerX = GameScreen.sprites[i].posX / 17;
                            triggerY = (GameScreen.sprites[i].posY + GameScreen.sprites[i].height) / 17;
                        }
                        GameScreen.tileMap[triggerX][triggerY] = (byte)GameScreen.sprites[i].type;
                    }
                    this.spriteList.removeSprite(GameScreen.sprites[i]);
                    GameScreen.sprites[i] = null;
                }
            }
            ++i;
        }
    }

    /**
     * Draws the shop in a 128x128 layout. Mode 15 uses fshop.png and any other mode gshop.png; the
     * image is loaded once and kept in shopImage until handleShopKey closes the shop. Mode 16
     * shows only the image and a hint dialog, with the selection held at 1.
     */
    private void drawShop(Graphics g) {
        if (shopImage == null) {
            if (this.shopMode == 15) {
                shopImage = ImageCache.getImage(resourcePrefix + "fshop" + ".png", JAmain.cacheit);
            } else {
                shopImage = ImageCache.getImage(resourcePrefix + "gshop" + ".png", JAmain.cacheit);
            }
        }
        g.setColor(16771304);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.shopMode == 16) {
            g.drawImage(shopImage, 128 - shopImage.getWidth(), 128 - shopImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            this.shopSelection = 1;
            if (this.dialog == null) {
                this.dialog = new TextBox(this.shopHints[currentLevel - 1], 5, 10, 118, 42, 4, 2, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 14080);
            }
            this.dialog.draw(g);
            return;
        }
        // Icons are cut from obj.png with the layout of spriteCodes[1], which is 15: 15 columns
        // and 1 row. Cell 8 is the offer graphic.
        int objCols = GameScreen.spriteCodes[1] % 100;
        int objRows = GameScreen.spriteCodes[1] / 100 + 1;
        g.drawImage(shopImage, 128 - shopImage.getWidth(), 64 - (shopImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        if (this.objectsImage == null) {
            this.objectsImage = ImageCache.getImage(resourcePrefix + "obj" + ".png", JAmain.cacheit);
        }
        int cellWidth = this.objectsImage.getWidth() / objCols;
        int cellHeight = this.objectsImage.getHeight() / objRows;
        g.setColor(13434624);
        g.fillRect(5, 10, 20, 17);
        g.setColor(16711935);
        g.drawRect(5, 10, 20, 17);
        g.setColor(13434624);
        g.fillRect(5, 101, 20, 17);
        g.setColor(16711935);
        g.drawRect(5, 101, 20, 17);
        int textColor = 16722944;
        // Bit 0x80 of the clock toggles every 128 ms, making the selected text blink between two
        // colours.
        if ((System.currentTimeMillis() & 0x80L) > 0L) {
            textColor = -1;
        }
        if (this.shopSelection == 1) {
            g.setColor(textColor);
        }
        Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(labelFont);
        g.drawString("EXIT", 10, 64 - (labelFont.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        g.setClip(5, 25, cellWidth, cellHeight);
        // Each setClip plus shifted drawImage shows one obj.png cell; copies 5 pixels apart form
        // the stacks of 2 and 3 for the two offers.
        g.drawImage(this.objectsImage, 5 - cellWidth * (8 % objCols), 25 - cellHeight * (8 / objCols), Graphics.TOP | Graphics.LEFT);
        g.setClip(10, 25, cellWidth, cellHeight);
        g.drawImage(this.objectsImage, 5 - cellWidth * (8 % objCols) + 5, 25 - cellHeight * (8 / objCols), Graphics.TOP | Graphics.LEFT);
        g.setClip(5, 101 - cellHeight - 2, cellWidth, cellHeight);
        g.drawImage(this.objectsImage, 5 - cellWidth * (8 % objCols), 101 - cellHeight * (8 / objCols) - cellHeight - 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(10, 101 - cellHeight - 2, cellWidth, cellHeight);
        g.drawImage(this.objectsImage, 5 - cellWidth * (8 % objCols) + 5, 101 - cellHeight * (8 / objCols) - cellHeight - 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(15, 101 - cellHeight - 2, cellWidth, cellHeight);
        g.drawImage(this.objectsImage, 5 - cellWidth * (8 % objCols) + 10, 101 - cellHeight * (8 / objCols) - cellHeight - 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(15 - (cellWidth >> 1), 18 - (cellHeight >> 1), cellWidth, cellHeight);
        g.drawImage(this.objectsImage, 5 - (cellWidth << 1) + 10 - (cellWidth >> 1), 18 - (cellHeight >> 1), Graphics.TOP | Graphics.LEFT);
        g.setClip(15 - (cellWidth >> 1), 101 - (cellHeight >> 1) + 8, cellWidth, cellHeight);
        g.drawImage(this.objectsImage, 5 - cellWidth + 10 - (cellWidth >> 1), 101 - (cellHeight >> 1) + 8, Graphics.TOP | Graphics.LEFT);
        // Prices are drawn with the bitmap number font and match the 15 and 30 coin checks in
        // handleShopKey.
        String number = "15";
        String number2 = "030";
        GameUtil.drawNumber(g, number, 5 - (labelFont.stringWidth(number) >> 1) + 10, 27 + cellHeight);
        GameUtil.drawNumber(g, number2, 5 - (labelFont.stringWidth(number2) >> 1) + 10, 101 - cellHeight - 2 - 5);
        // Ring cursor around the selected offer at y 10 or 101; for exit (1) no ring is drawn and
        // the blinking EXIT text shows the choice.
        int cursorX = 5;
        int cursorY;
        if (this.shopSelection == 0) {
            cursorY = 10;
        } else if (this.shopSelection == 1) {
            cursorX = 10 + (labelFont.stringWidth("EXIT") >> 1) - 10;
            cursorY = 54;
        } else {
            cursorY = 101;
        }
        if (this.shopSelection != 1) {
            g.setClip(0, 0, 128, 128);
            g.setColor(0);
            g.drawArc(cursorX + 2, cursorY + 2, 18, 15, 0, 360);
            g.setColor(textColor);
            g.drawArc(cursorX + 1, cursorY + 1, 18, 15, 0, 360);
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Starts or continues a game through startGame, then blanks the last screen graphics seen by
     * paint.
     */
    public final void suspendGame(boolean use_preferred_level) {
        this.startGame(use_preferred_level);
        if (this.screenGraphics != null) {
            this.screenGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
            this.screenGraphics.setColor(0);
            this.screenGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
    }

    /**
     * While HeroSprite.targetId is a pickup tile, adds at most one item per frame at a random view
     * position, keeping it only over a pickup tile, up to eleven items. Each item rises until its
     * step count runs out or it leaves pickup tiles, and is drawn at its world position minus the
     * camera.
     */
    private void updateFloatingItems() {
        debugStep = 20005;
        if (this.floatingItems == null) {
            this.floatingItems = new Vector();
        }
        int i = this.floatingItems.size() - 1;
        int itemFrameWidth = this.barImage.getWidth() / 6;
        if (GameScreen.isCachedTile((byte)HeroSprite.targetId) && i < 10) {
            // item: x, y, remaining steps, frame, rise speed
            int[] item = new int[5];
            item[0] = Math.abs(this.random.nextInt() % this.viewWidth) + this.cameraX;
            item[1] = Math.abs(this.random.nextInt() % this.viewHeight) + this.cameraY;
            // Precedence gives (|(r % viewHeight) >> 1| + viewHeight) >> 2; with viewHeight 102
            // that is 25 to 38 steps.
            item[2] = Math.abs(this.random.nextInt() % this.viewHeight >> 1) + this.viewHeight >> 2;
            // Frame 2 to 4 of barImage's six cells, rising 1 to 3 pixels per frame.
            item[3] = Math.abs(this.random.nextInt() % 3) + 2;
            item[4] = Math.abs(this.random.nextInt() % 3) + 1;
            int spawnCol = item[0] / this.levelBackground.cellWidth;
            int spawnRow = item[1] / this.levelBackground.cellHeight;
            if (spawnCol > 0 && spawnRow > 0 && spawnCol + itemFrameWidth < this.levelBackground.cellWidth * this.levelBackground.cols && spawnRow + this.barImage.getHeight() < this.levelBackground.cellHeight * this.levelBackground.rows && GameScreen.isCachedTile((byte)this.levelBackground.getCell(spawnCol, spawnRow))) {
                this.floatingItems.addElement(item);
            }
        }
        int savedClipX = this.currentGraphics.getClipX();
        int savedClipWidth = this.currentGraphics.getClipWidth();
        int savedClipY = this.currentGraphics.getClipY();
        int savedClipHeight = this.currentGraphics.getClipHeight();
        this.currentGraphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        // Iteration starts at the last index before this frame's addition and runs downward, so
        // removals skip no item and a new item is first drawn on the next frame.
        int itemCount = i;
        while (itemCount >= 0) {
            if (this.floatingItems.size() <= 0) {
                return;
            }
            int[] itemTile = (int[])this.floatingItems.elementAt(itemCount);
            int tileCellX = itemTile[0] / 17;
            int tileCellY = itemTile[1] / 17;
            int tileId = 0;
            if (tileCellX > 0 && tileCellY > 0 && tileCellX + itemFrameWidth < this.levelBackground.cellWidth * this.levelBackground.cols && tileCellY + this.barImage.getHeight() < this.levelBackground.cellHeight * this.levelBackground.rows) {
                tileId = this.levelBackground.getCell(tileCellX, tileCellY);
            }
            if (itemTile[2] > 0 && tileCellX >= 0 && tileCellY >= 0 && tileCellX + itemFrameWidth <= this.levelBackground.cellWidth * this.levelBackground.cols && tileCellY + this.barImage.getHeight() <= this.levelBackground.cellHeight * this.levelBackground.rows && GameScreen.isCachedTile((byte)tileId)) {
                itemTile[1] -= itemTile[4];
                --itemTile[2];
                // clipRect narrows the clip to one cell, the sheet is shifted left by itemTile[3]
                // cells, and the clip is then restored.
                this.currentGraphics.clipRect(itemTile[0] - this.cameraX, itemTile[1] - this.cameraY, itemFrameWidth, this.barImage.getHeight());
                this.currentGraphics.drawImage(this.barImage, itemTile[0] - itemFrameWidth * itemTile[3] - this.cameraX, itemTile[1] - this.cameraY, Graphics.TOP | Graphics.LEFT);
                this.currentGraphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            } else {
                this.floatingItems.removeElementAt(itemCount);
            }
            --itemCount;
        }
    }

    /**
     * Draws three rows above the bottom of the screen from the six cells of barImage: cell 5 with
     * the score, cell 0 with the coins, and one cell-1 icon per 10 hit points.
     */
    private void drawHud() {
        debugStep = 20004;
        int hudIconWidth = this.barImage.getWidth() / this.iconSlots;
        int scoreRowY = screenHeight - this.barImage.getHeight() * 3 - 6;
        int coinsRowY = screenHeight - this.barImage.getHeight() * 2 - 4;
        int healthRowY = screenHeight - this.barImage.getHeight();
        int savedClipX = this.currentGraphics.getClipX();
        int savedClipY = this.currentGraphics.getClipY();
        int savedClipWidth = this.currentGraphics.getClipWidth();
        int savedClipHeight = this.currentGraphics.getClipHeight();
        this.currentGraphics.setClip(4, scoreRowY, hudIconWidth, this.barImage.getHeight());
        this.currentGraphics.drawImage(this.barImage, 4 - hudIconWidth * 5, scoreRowY, Graphics.TOP | Graphics.LEFT);
        GameUtil.drawNumber(this.currentGraphics, String.valueOf(this.player.score), 6 + hudIconWidth, scoreRowY + 2);
        this.currentGraphics.setClip(4, coinsRowY, hudIconWidth, this.barImage.getHeight());
        this.currentGraphics.drawImage(this.barImage, 4, coinsRowY, Graphics.TOP | Graphics.LEFT);
        GameUtil.drawNumber(this.currentGraphics, String.valueOf(this.player.coins), 6 + hudIconWidth, coinsRowY + 2);
        // One icon per full 10 hit points, so 75 gives 7; each icon starts one pixel left of the
        // previous one's right edge.
        int heartCount = this.player.hitPoints / 10;
        int heartIndex = 0;
        while (heartIndex < heartCount) {
            int heartOffset = heartIndex * (hudIconWidth - 1);
            this.currentGraphics.setClip(4 + heartOffset, healthRowY, hudIconWidth, this.barImage.getHeight());
            this.currentGraphics.drawImage(this.barImage, 4 - hudIconWidth + heartOffset, healthRowY, Graphics.TOP | Graphics.LEFT);
            ++heartIndex;
        }
        this.currentGraphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        // The message is drawn relative to the camera and lifts one pixel per frame until the
        // timer reaches 10.
        if (hudMessage != "") {
            GameUtil.drawNumber(this.currentGraphics, hudMessage, hudX - this.cameraX, hudY - this.cameraY - messageTimer);
            ++messageTimer;
            if (messageTimer >= 10) {
                hudMessage = "";
            }
        }
    }

    /**
     * The first error frame only builds the dialog from errorText and debugStep; later frames pass
     * the held key to it and draw it. Closing it calls resetFlags, which stops the run loop and
     * ends the midlet. The top line shows memory used, load progress and debugStep.
     */
    private void drawErrorScreen(Graphics graphics) {
        graphics.translate(offsetX, offsetY);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(-1);
        graphics.drawString(memoryInfo + ":" + this.loadProgress + ":" + debugStep, 2, 2, Graphics.TOP | Graphics.LEFT);
        String displayText = errorText + ": " + String.valueOf(debugStep) + "|^c:Retry";
        if (errorText != "" && this.dialog == null) {
            Font errorFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.dialog = new TextBox(displayText, 0, 0, 128, 128, 4, 2, errorFont, 0);
        } else if (this.dialog != null) {
            if (this.lastKey != 0) {
                this.dialog.handleKey(this.getGameAction(this.lastKey));
            }
            boolean closed;
            if (closed = this.dialog.draw(graphics)) {
                this.dialog = null;
                GameScreen.resetFlags();
            }
        }
        graphics.translate(-offsetX, -offsetY);
    }

    /**
     * Does each frame's drawing and game logic together: updateTiles, updateSprites, handleInput
     * and the hero's update all run from here, so the game advances once per repaint that run
     * requests. Modes are checked in the order paused, errored, menu, loading, shop, play, end
     * screen, and each returns after its part.
     */
    public final void paint(Graphics g) {
        this.updateScreenSize();
        this.screenGraphics = g;
        if (paused) {
            return;
        }
        if (errored) {
            this.drawErrorScreen(g);
            return;
        }
        try {
            this.currentGraphics = g;
            if (paused) {
                return;
            }
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            if (inMenu) {
                debugStep = 20001;
                if (this.menu == null) {
                    // The menu is created on the first menu frame and painted from the next one
                    // on.
                    this.menu = new MainMenu(this, resourcePrefix, gameName, "inb.png", "int.png");
                } else {
                    this.menu.paint(g, 128, 128);
                }
                this.handleInput();
                return;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            this.currentGraphics.setClip(0, 0, screenWidth, screenHeight);
            if (this.loadingScreen) {
                debugStep = 20002;
                g.translate(offsetX, offsetY);
                // The bar width scales progress to 124 pixels, so 50 gives 62.
                int barWidth = this.loadProgress * 124 / 100;
                g.setColor(8947848);
                g.fillRect(3, 60, 124, 10);
                g.setColor(8921736);
                g.fillRect(2, 59, barWidth, 10);
                g.translate(-offsetX, -offsetY);
                return;
            }
            if (this.shopMode > 0) {
                debugStep = 20003;
                g.translate(offsetX, offsetY);
                this.drawShop(g);
                this.handleInput();
                g.translate(-offsetX, -offsetY);
                return;
            }
            if (!this.finished) {
                this.updateTiles(currentLevel);
                this.updateSprites(g);
                this.handleInput();
                // The hero updates only with no dialog open, or when dead; its return value
                // becomes shopMode, which opens a shop from the next frame.
                if (this.dialog == null || this.player.hitPoints <= 0) {
                    this.shopMode = this.player.updateAndDraw(this.currentGraphics);
                }
                // The camera centres the hero, then clamps to the map. Example: hero at x 300 and
                // 20 wide gives peekX = 59 - 10 = 49 and cameraX 251.
                int peekX = (this.viewWidth >> 1) - (this.player.width >> 1);
                int peekY = (this.viewHeight >> 1) - (this.player.height >> 1);
                this.cameraX = this.player.posX - peekX;
                this.cameraY = this.player.posY - peekY;
                if (this.cameraX < 0) {
                    this.cameraX = 0;
                }
                if (this.cameraY < 0) {
                    this.cameraY = 0;
                }
                if (this.cameraX + this.viewWidth > levelCols * this.levelForeground.cellWidth) {
                    this.cameraX = levelCols * this.levelForeground.cellWidth - this.viewWidth;
                }
                if (this.cameraY + this.viewHeight > levelRows * this.levelForeground.cellHeight) {
                    this.cameraY = levelRows * this.levelForeground.cellHeight - this.viewHeight;
                }
                this.spriteList.setOffset(this.cameraX, this.cameraY, this.viewWidth, this.viewHeight);
                this.currentGraphics.translate(this.viewOffsetX, this.viewOffsetY);
                this.currentGraphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                this.spriteList.paint(this.currentGraphics, 0, 0);
                this.updateFloatingItems();
                // iconImage holds iconFrames (4) cells. The clip and offset below show cell
                // iconFrame (2) at the dialog's bottom right.
                int iconWidth = this.iconImage.getWidth() / iconFrames;
                this.currentGraphics.translate(-this.viewOffsetX, -this.viewOffsetY);
                this.currentGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
                this.drawHud();
                int hudIdx = 0;
                int hudCount = sprites.length;
                while (hudIdx < hudCount) {
                    // Health bar for behaviour-0 actors in action 9: the yellow part is half the
                    // actor width scaled by hitPoints / maxHitPoints, e.g. 32 wide at 30 of 60
                    // gives 16 * 30 / 60 = 8 pixels.
                    if (sprites[hudIdx] != null && sprites[hudIdx].animated && sprites[hudIdx].behavior == 0 && sprites[hudIdx].action == 9) {
                        g.setColor(16711680);
                        g.fillRect(sprites[hudIdx].posX - this.cameraX + sprites[hudIdx].width / 4, sprites[hudIdx].posY - 6 - this.cameraY, sprites[hudIdx].width / 2, 2);
                        g.setColor(16776960);
                        g.fillRect(sprites[hudIdx].posX - this.cameraX + sprites[hudIdx].width / 4, sprites[hudIdx].posY - 6 - this.cameraY, sprites[hudIdx].width / 2 * sprites[hudIdx].hitPoints / sprites[hudIdx].maxHitPoints, 2);
                        g.setColor(-1);
                        g.drawRect(sprites[hudIdx].posX - this.cameraX + sprites[hudIdx].width / 4 - 1, sprites[hudIdx].posY - 6 - this.cameraY - 1, sprites[hudIdx].width / 2 + 1, 3);
                    }
                    ++hudIdx;
                }
                // levelMessage opens a dialog once no other is shown; at zero hit points the box
                // is 16 pixels tall and setAutoClose(4) is applied.
                if (levelMessage != "" && this.dialog == null) {
                    int boxHeight = 32;
                    if (this.player.hitPoints <= 0) {
                        boxHeight = 16;
                    }
                    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    this.dialog = new TextBox(levelMessage, 0, 4, 124, boxHeight, 4, 4, font, this.textColor);
                    if (this.player.hitPoints <= 0) {
                        TextBox.setAutoClose(4);
                    }
                }
                if (this.dialog != null) {
                    boolean closed = this.dialog.draw(g);
                    // While a dialog is shown to a living hero, the hero is held in action 0 with
                    // step index 0.
                    if (this.player.hitPoints > 0) {
                        g.setClip(this.dialog.left + this.dialog.width - iconWidth, this.dialog.top + this.dialog.height - (this.iconImage.getHeight() >> 1), iconWidth, this.iconImage.getHeight());
                        g.drawImage(this.iconImage, this.dialog.left + this.dialog.width - iconWidth * iconFrame - iconWidth, this.dialog.top + this.dialog.height - (this.iconImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                        HeroSprite.stepIndex = 0;
                        this.player.setAction(0, true);
                    }
                    // Closing the level message decides what follows: the next level while alive
                    // and not on 17, the main menu when dead, the end screen after level 17.
                    if (closed) {
                        this.dialog = null;
                        if (levelMessage != "") {
                            levelMessage = "";
                            if (currentLevel != 17 && this.player.hitPoints > 0) {
                                this.pendingAction = 1;
                            } else if (this.player.hitPoints <= 0) {
                                this.resetGame();
                            } else if (currentLevel == 17) {
                                this.finished = true;
                            }
                        }
                    }
                }
                g.translate(-offsetX, -offsetY);
                return;
            }
            g.translate(offsetX, offsetY);
            g.setColor(153);
            g.fillRect(0, 0, 128, 128);
            // The end screen frees the level maps before loading end.png; FIRE then returns to the
            // main menu.
            if (this.endImage == null) {
                this.levelBackground = null;
                this.levelForeground = null;
                tileMap = null;
                System.gc();
                this.endImage = ImageCache.getImage(resourcePrefix + "end.png", JAmain.cacheit);
            }
            g.drawImage(this.endImage, (128 - this.endImage.getWidth()) / 2, 128 - this.endImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            if (this.lastKey != 0 && this.getGameAction(this.lastKey) == Canvas.FIRE) {
                this.finished = false;
                this.endImage = null;
                this.resetGame();
            }
            // The end dialog is created on the first end frame and drawn from the next one on.
            if (this.dialog == null) {
                Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                this.dialog = new TextBox("^:You Become A Real Boy!", 0, 0, 128, 32, 0, 0, font, 2048);
                this.dialog.setColors(0, 10092288, 16764159, 0, -1, 0);
            } else {
                this.dialog.draw(g);
            }
            g.translate(-offsetX, -offsetY);
        }
        catch (OutOfMemoryError e) {
            this.dialog = null;
            errored = true;
            errorText = logPrefix + " - " + "OOM::" + e.toString();
        }
        catch (Exception e) {
            System.gc();
            memoryInfo = String.valueOf(this.runtime.totalMemory() - this.runtime.freeMemory());
            this.dialog = null;
            errored = true;
            errorText = logPrefix + " - " + "GAE::" + e.toString() + "|" + memoryInfo;
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so each call completes one whole
     * frame, game logic included.
     */
    private void repaintAndWait() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Frame loop at frameMillis per frame, 50 ms at 20 fps: repaint and wait, yield until the
     * frame time has passed, then carry out any pending level change. While paused it spins
     * without painting. When m_bRunning turns false the loop exits and the midlet is destroyed.
     */
    public final void run() {
        while (m_bRunning) {
            if (paused) continue;
            this.timeNow = System.currentTimeMillis();
            Thread.yield();
            this.repaintAndWait();
            while (this.timeNow + frameMillis > System.currentTimeMillis()) {
                Thread.yield();
            }
            if (this.pendingAction == 0) continue;
            this.changeLevel(this.pendingAction);
        }
        ((MIDlet)this.midlet).notifyDestroyed();
    }

	static {
        // Lookup tables for spawnSprite and the level rules. spriteCodes and spriteDefaults are
        // the same arrays as spriteFrames and spriteCellSizes, so each value serves both as hit
        // points and, through / 100 and % 100, as row and column counts.
        tileGroups = new int[][]{{0}, {1}, {2}, {3}, {4}, {5}, {6, 7}, {8, 9, 10, 11}, {12}, {13}, {14}, {15}, {16}};
        spriteImageNames = new String[]{"e1", "e2", "e3", "e4", "e5", "e6", "e7", "e8", "e9", "e10", "e11", "e12", "b1", "b2"};
        bigSpriteNames = new String[]{"porta", "obj", "b_plat", "d1", "c"};
        spriteFrames = new int[]{3, 15, 2, GameScreen.defaultKind, 6};
        spriteCodes = GameScreen.spriteFrames;
        spriteCellSizes = new int[]{6, 5, 4, 5, 5, 4, 4, 5, 4, 3, 3, 5, 4, 4};
        spriteDefaults = GameScreen.spriteCellSizes;
        GameScreen.startPosition = 205;
        groupedFrames = new int[][]{{0, 0, 0, 1, 1, 1, 1, 1}, {2, 3, 4, 4, 3}, {5, 5, 6, 6}};
        targetPos = new int[]{0, 0};
        GameScreen.iconFrame = 2;
        GameScreen.iconFrames = 4;
        GameScreen.playerStartKind = 15;
        GameScreen.levelMessage = "";
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameScreen.errorText = "";
        GameScreen.debugStep = -1;
        GameScreen.errored = false;
        GameScreen.shopImage = null;
        GameScreen.selectedIndex = -1;
        // 1000 / 20 = 50 ms per frame, fixed when the class loads.
        frameMillis = 1000 / targetFps;
        GameScreen.inMenu = false;
        GameScreen.levelStream = null;
        GameScreen.memoryInfo = "";
        GameScreen.pairTileOne = 0;
        GameScreen.pairTileTwo = 0;
        GameScreen.pairTileThree = 0;
        GameScreen.pairTileFour = 0;
        GameScreen.pairTileFive = 0;
        GameScreen.pairTileSix = 0;
        // Original sheet ids of the animated tiles; buildLevel also keeps ids 53, 55, 57, 59, 74
        // and 76 as their partners.
        GameScreen.markerTileOne = 52;
        GameScreen.markerTileTwo = 54;
        GameScreen.markerTileThree = 56;
        GameScreen.markerTileFour = 58;
        GameScreen.markerTileFive = 73;
        GameScreen.markerTileSix = 75;
        GameScreen.cachedCount = 0;
        GameScreen.cachedTiles = null;
        // Both lists hold original sheet ids; buildLevel translates them into cachedTiles and
        // blockingIds for the packed sheet.
        GameScreen.pickupTiles = new byte[]{60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77};
        GameScreen.blockingTiles = new byte[]{2, 15, 16, 36, 51, 77};
        GameScreen.blockingTilesLevel2 = new byte[]{27};
        GameScreen.blockingCount = 0;
        // Seventeen entries, one per level, matching the seventeen entries of levelHints and
        // shopHints.
        GameScreen.levelTypes = new String[]{"l1", "l2", "l1", "l1", "l2", "l1", "l1", "l1", "l1", "l2", "l1", "l1", "l1", "l2", "l1", "l1", "l2"};
        GameScreen.hudX = 0;
        GameScreen.hudY = 0;
        GameScreen.hudMessage = "";
        GameScreen.messageTimer = 0;
    }
}
