/*
 * A menu that runs inside the game canvas: its owner forwards paint and key events, and the menu
 * calls back into GameScreen to start, continue, resume or quit. A new menu shows a splash image
 * for 3.5 seconds, then the main, pause or options list chosen by menuType, with the selected item
 * swayed by a wave offset and marked by a frame of an animated cursor icon. Credits and Help open
 * a static TextBox that takes over drawing and keys until its draw reports it is finished. setup
 * switches between menus and is re-entered from key handling; it keeps the asset path in static
 * fields so later calls can reuse it.
 */
package unnamed;

import EvsaRen.JAmain;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu
{
    public static final Font smallFont;
    public static final Font largeFont;
    public boolean hidden = false;
    public int animIndex = 0;
    /**
     * Horizontal offset of the selected item, one entry per painted frame through animIndex, so
     * the item drifts right and back over ten frames.
     */
    public int[] wavePattern = { 0, 1, 2, 3, 4, 4, 3, 2, 1, 0 };
    /**
     * While set, paint draws only this box and keyPressed forwards keys to it; paint clears it
     * once its draw returns true.
     */
    public static TextBox overlay;
    public static int accentColor;
    public static Font font;
    private String[] items;
    private static final String[] mainItems;
    private static final String[] pauseItems;
    /**
     * Static and shared: setup and keyPressed rewrite its second label, so the current sound label
     * carries over between menus.
     */
    private static final String[] optionItems;
    private static String soundLabel;
    private static final String[] storyText;
    private static final String[] creditsText;
    private int selectedIndex;
    private Image leftLogo;
    private Image rightLogo;
    private Image cursorIcon;
    /**
     * 0 is main, 1 is pause and 2 is options; it picks the items in setup and the FIRE actions in
     * keyPressed.
     */
    private int menuType;
    private static String basePath;
    private static String subPath;
    private static Random random;
    private SoundPlayer soundManager;
    /**
     * The menu type to go back to when Back is chosen in options: 0 if options came from main, 1
     * if from pause, -1 otherwise.
     */
    private int savedState;
    /**
     * Set to -1 once the splash has run its 3.5 seconds; until then paint shows only the splash
     * and keys are ignored.
     */
    public long startTime = -1L;
    public GameScreen callback = null;
    public Image splashImage = null;
    /**
     * Taken from the last paint and used to size the Credits and Help boxes. Keys are ignored
     * until paint ends the splash, so these are set before any box is built.
     */
    public static int screenWidth;
    public static int screenHeight;

    static {
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        MainMenu.overlay = null;
        MainMenu.accentColor = 4352;
        MainMenu.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        mainItems = new String[] { "Start", "Continue", "Options", "Quit", "Credits", "Help" };
        pauseItems = new String[] { "Resume", "Options", "Quit" };
        optionItems = new String[] { "Back", "Sounds ON" };
        MainMenu.soundLabel = "Sound";
        storyText = new String[] { "^:^a:THE ^a:STORY|You will lead the most famous animated marionette through adventures and adversities to finally find his poor father Geppetto and become a real boy.|^:^a:INSTRUCTIONS|^b:Right/Left Move|^b:Up to Jump or Knock on a door|^b:Down to go down or collect objects|^b:3 jump R|^b:1 jump L|^b:Fire punch/kick|^b:R SoftKey/Pound ^b:Options|" };
        creditsText = new String[] { "^:^c:PINOCCHIO|^:^a:The ^a:Adventures|^:^a:of ^a:a|^:^a:Marionette|^:@2006 Studio Nova|^:Ver. 1.14||^:^c:Code|^:J. Doe|^:R. Roe||^:^c:GFX|^:A. Smith|^:K. Brown||^:^a:info@studio.example|^:^a:http://www.studio.example" };
        MainMenu.basePath = "";
        MainMenu.subPath = "";
    }

    private MainMenu(final String path, final String sfx, final String mp3, final String mp4, final int type, final int state) {
        this.leftLogo = null;
        this.rightLogo = null;
        this.cursorIcon = null;
        this.splashImage = null;
        setup(path, sfx, mp3, mp4, type, state);
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Starts as the main menu with no return state; callback is set after setup, which does not
     * read it.
     */
    public MainMenu(final GameScreen gc, final String path, final String sfx, final String mp3, final String mp4) {
        this(path, sfx, mp3, mp4, 0, -1);
        this.callback = gc;
    }

    public final void showMainMenu(final String rp1, final String rp2) {
        setup(MainMenu.basePath, MainMenu.subPath, rp1, rp2, 0, -1);
    }

    /**
     * Null logo names make setup keep whatever logos are already loaded.
     */
    public final void showPauseMenu() {
        setup(MainMenu.basePath, MainMenu.subPath, null, null, 1, -1);
    }

    /**
     * Loads a logo only when given its name, and the cursor icon only when close or a pause resume
     * has dropped it. Each call resets the selection to the first item and unhides the menu. Only
     * the main menu turns on music, and it creates its SoundPlayer on first use.
     */
    private void setup(final String path, final String sfx, final String mp3, final String mp4, final int type, final int state0) {
        boolean distort = false;
        this.menuType = type;
        MainMenu.basePath = path;
        MainMenu.subPath = sfx;
        this.savedState = state0;
        if (mp3 != "" && mp3 != null) {
            this.leftLogo = ImageCache.getImage(path + mp3, JAmain.cacheit);
        }
        if (mp4 != "" && mp4 != null) {
            this.rightLogo = ImageCache.getImage(path + mp4, JAmain.cacheit);
        }
        if (this.cursorIcon == null) {
            this.cursorIcon = ImageCache.getImage(path + "icone.png", JAmain.cacheit);
        }
        switch (type) {
            default: {
                break;
            }
            case 0: {
                this.items = MainMenu.mainItems;
                distort = true;
                break;
            }
            case 1: {
                this.items = MainMenu.pauseItems;
                break;
            }
            case 2: {
                this.items = MainMenu.optionItems;
                // The options sound item reads ON only when both music and effects are on.
                if (SoundPlayer.musicOn && SoundPlayer.sfxOn) {
                    MainMenu.optionItems[1] = "Sound ON";
                }
                else {
                    MainMenu.optionItems[1] = "Sound OFF";
                }
                break;
            }
        }
        this.selectedIndex = 0;
        if (distort) {
            if (this.soundManager == null) {
                this.soundManager = new SoundPlayer();
            }
            this.soundManager.setMusic(true);
        }
        if (MainMenu.random == null) {
            MainMenu.random = new Random();
            MainMenu.random.setSeed(System.currentTimeMillis());
        }
        this.hidden = false;
        Runtime.getRuntime().gc();
    }

    public final void paint(final Graphics g, final int w, final int h) {
        if (this.hidden) {
            return;
        }
        MainMenu.screenWidth = w;
        MainMenu.screenHeight = h;
        g.translate(GameScreen.offsetX, GameScreen.offsetY);
        g.setClip(0, 0, w, h);
        g.setColor(5431293);
        g.fillRect(0, 0, w, h);
        // Splash screen is shown for the first 3.5 seconds
        if (this.startTime != -1L) {
            // The first splash frame only loads the image over the background, and drawing starts
            // on the next paint.
            if (this.splashImage == null) {
                try {
                    this.splashImage = Image.createImage(MainMenu.basePath + "javart.png");
                }
                catch (Exception ex) {}
                return;
            }
            // Subtraction binds before the shift, so this is (w - imageWidth) / 2: w = 176 and a
            // 120-pixel image give 28.
            final int xe = w - this.splashImage.getWidth() >> 1;
            final int ye = h - this.splashImage.getHeight() >> 1;
            if (System.currentTimeMillis() - this.startTime < 3500L) {
                g.drawImage(this.splashImage, xe, ye, Graphics.TOP | Graphics.LEFT);
            }
            else {
                // The frame that ends the splash draws nothing over the background, and the menu
                // appears on the next paint.
                this.startTime = -1L;
            }
            return;
        }
        else {
            this.splashImage = null;
            g.setClip(0, 0, w, h);
            if (this.leftLogo != null) {
                g.drawImage(this.leftLogo, 0, h - this.leftLogo.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            if (this.rightLogo != null) {
                // Placed to the right of leftLogo, so a right logo needs the left one loaded as
                // well.
                g.drawImage(this.rightLogo, this.leftLogo.getWidth(), h - this.rightLogo.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            if (MainMenu.overlay != null) {
                if (MainMenu.overlay.draw(g)) {
                    MainMenu.overlay = null;
                }
                return;
            }
            g.setFont(MainMenu.smallFont);
            int startx = 0;
            // y0 is the x of the item column, five eighths of the way across (110 for w = 176).
            // With no logos it moves to three eighths (66), and the list is centred vertically
            // using largeFont height times the item count.
            int y0 = (w >> 1) + (w >> 3);
            int y1 = 20;
            if (this.leftLogo == null && this.rightLogo == null) {
                y0 -= w >> 2;
                y1 = (h >> 1) - (MainMenu.largeFont.getHeight() * this.items.length >> 1);
            }
            for (int i = 0; i < this.items.length; ++i) {
                int offset = 0;
                int color = 16737792;
                // Rows are spaced by largeFont's baseline even though they are drawn in smallFont;
                // the selected row gets its own color and the wave offset.
                if (i == this.selectedIndex) {
                    color = 255;
                    offset = this.wavePattern[this.animIndex];
                }
                // The sound item is greyed out when JAmain.mmapienabled is false, matching
                // keyPressed, which then ignores that item.
                if (this.menuType == 2 && i == 1 && !JAmain.mmapienabled) {
                    g.setColor(11184810);
                }
                else {
                    g.setColor(color);
                }
                g.drawString(this.items[i], startx + y0 + offset, y1 + i * MainMenu.largeFont.getBaselinePosition(), Graphics.TOP | Graphics.LEFT);
            }
            ++this.animIndex;
            if (this.animIndex >= this.wavePattern.length) {
                this.animIndex = 0;
            }
            if (this.cursorIcon != null) {
                // The icon is a horizontal strip of GameScreen.iconFrames frames. The clip is one
                // frame wide, just left of the column and centred on the selected row's top, and
                // the strip is shifted left by iconFrame frames so that frame fills the clip. A
                // 60-pixel strip of 4 frames gives 15-pixel frames, and frame 2 draws the strip at
                // y0 - 45.
                startx = this.cursorIcon.getWidth() / GameScreen.iconFrames;
                g.setClip(y0 - startx, y1 + this.selectedIndex * MainMenu.largeFont.getBaselinePosition() - (this.cursorIcon.getHeight() >> 1), startx, this.cursorIcon.getHeight());
                g.drawImage(this.cursorIcon, y0 - startx * GameScreen.iconFrame - startx, y1 + this.selectedIndex * MainMenu.largeFont.getBaselinePosition() - (this.cursorIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, w, h);
            g.translate(-GameScreen.offsetX, -GameScreen.offsetY);
            return;
        }
    }

    /**
     * Hides the menu, drops its images and hands control to GameScreen.suspendGame: Start passes
     * false and Continue passes true.
     */
    private void close(final boolean resume) {
        this.hidden = true;
        this.leftLogo = null;
        this.rightLogo = null;
        this.cursorIcon = null;
        if (this.soundManager != null) {
            this.soundManager = null;
        }
        Runtime.getRuntime().gc();
        this.callback.suspendGame(resume);
    }

    /**
     * keyCode is compared with Canvas game actions, so the caller must pass actions rather than
     * raw key codes. Keys are ignored during the splash and go to the overlay while one is open.
     */
    public final void keyPressed(final int keyCode) {
        if (this.startTime != -1L) {
            return;
        }
        if (MainMenu.overlay != null) {
            MainMenu.overlay.handleKey(keyCode);
            return;
        }
        if (keyCode == Canvas.FIRE) {
            // The choices are separate ifs, not else-ifs. This works because setup resets
            // selectedIndex to 0 and close leaves it at 0, so no later test in the same press
            // matches.
            switch (this.menuType) {
                case 0: {
                    if (this.selectedIndex == 0) {
                        this.close(false);
                    }
                    if (this.selectedIndex == 1) {
                        this.close(true);
                    }
                    if (this.selectedIndex == 2) {
                        // Passes the current menuType as savedState so that Back returns to this
                        // menu.
                        this.setup(MainMenu.basePath, MainMenu.subPath, null, null, 2, this.menuType);
                    }
                    if (this.selectedIndex == 3) {
                        GameScreen.resetFlags();
                    }
                    if (this.selectedIndex == 4 && MainMenu.overlay == null) {
                        final int yline = MainMenu.screenHeight / 2;
                        MainMenu.overlay = new TextBox(MainMenu.creditsText[0], 0, MainMenu.font.getHeight() * 2, MainMenu.screenWidth - 4, yline, 4, 6, MainMenu.font, MainMenu.accentColor);
                    }
                    if (this.selectedIndex == 5 && MainMenu.overlay == null) {
                        final int yline = MainMenu.screenHeight / 2;
                        MainMenu.overlay = new TextBox(MainMenu.storyText[0], 0, MainMenu.font.getHeight() * 2, MainMenu.screenWidth - 4, yline, 4, 6, MainMenu.font, MainMenu.accentColor);
                    }
                    break;
                }
                case 1: {
                    if (this.selectedIndex == 0) {
                        // Resume hides the menu and drops the cursor icon, which setup reloads
                        // next time, then tells the callback through onVisibilityChange rather
                        // than suspendGame.
                        this.hidden = true;
                        this.cursorIcon = null;
                        System.gc();
                        this.callback.onVisibilityChange(false);
                    }
                    if (this.selectedIndex == 1) {
                        this.setup(MainMenu.basePath, MainMenu.subPath, null, null, 2, this.menuType);
                    }
                    if (this.selectedIndex == 2) {
                        this.callback.resetGame();
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.selectedIndex == 0) {
                        // Back rebuilds the main or pause menu from savedState; returning to main
                        // also calls setMusic(true) again.
                        this.setup(MainMenu.basePath, MainMenu.subPath, null, null, this.savedState, -1);
                    }
                    if (this.selectedIndex == 1 && JAmain.mmapienabled) {
                        // Flips music and effects separately, and the label reads ON only if both
                        // end up on: music on with effects off becomes music off with effects on,
                        // shown as OFF.
                        SoundPlayer.setEnabled(!SoundPlayer.musicOn, !SoundPlayer.sfxOn);
                        if (SoundPlayer.musicOn && SoundPlayer.sfxOn) {
                            MainMenu.optionItems[1] = MainMenu.soundLabel + " ON";
                        }
                        else {
                            MainMenu.optionItems[1] = MainMenu.soundLabel + " OFF";
                        }
                        break;
                    }
                    break;
                }
            }
        }
        // FIRE is neither UP nor DOWN, so this only runs for movement keys; the selection stops at
        // both ends instead of wrapping.
        if (keyCode == Canvas.UP && this.selectedIndex - 1 >= 0) {
            --this.selectedIndex;
            return;
        }
        if (keyCode == Canvas.DOWN && this.selectedIndex + 1 < this.items.length) {
            ++this.selectedIndex;
        }
    }
}
