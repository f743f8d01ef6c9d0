package unnamed;

import EvsaRen.JAmain;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * handles ALL menu and dialog functionality. has splash screen logic in paint() :X
 */
public final class MenuScreen
{
  public final static Font menuFont  = Font.getFont(Font.FACE_PROPORTIONAL,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public final static Font boldFont  = Font.getFont(Font.FACE_PROPORTIONAL,
      Font.STYLE_BOLD, Font.SIZE_MEDIUM);

  /**
   * The menu type that the options menu returns to, or -1 when there is none.
   */
  private int              returnState;
  public static int        screenWidth;
  public static int        screenHeight;
  public boolean           transitioning = false;                                   //set once the menu has been left
  public int               arrowFrame    = 0;                                       //selected item "bobbing" animation frame
  /**
   * Ten frames of x offset, 0 up to 4 and back, advanced once per paint.
   */
  public int[]             bobOffsets    = new int[]
                                         { 0, 1, 2, 3, 4, 4, 3, 2, 1, 0 };
  //dialog
  public static TextPanel  activeDialog  = null;
  /**
   * 4352 is 0x1100, the TextPanel flags 0x1000 and 0x100. Auto scroll is not set, so dialogs use
   * UP, DOWN and FIRE.
   */
  public static int        dialogFlags   = 4352;                                    //rounded corners and box shadow
  public static Font       dialogFont    = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  private String[]         menuItems; //the item labels in the selected submenu

  private static String    soundLabel    = "Sound";
  
  /**
   * Order matters: handleKey acts on the selected index, from 0 Start to 5 Help.
   */
  private static final String[]  mainMenuItems = new String[]
                                         { "Start", "Continue", "Options", "Quit",
                                           "Credits", "Help"};
  private static final String[]  pauseMenuItems = new String[]
                                         { "Resume", "Options", "Quit"};

  /**
   * Static and rewritten in place, so the sound label persists between visits.
   */
  private static final String[]  optionsMenuItems  = new String[]
                                         { "Back", "Sounds ON"};

  /**
   * Markup: '|' breaks a line, "^:" centers it, and "^a:", "^b:" and "^c:" color a single word.
   */
  private static final String[]  storyText = new String[]
                                             {"^:^a:THE ^a:STORY|You will lead the most famous animated marionette through adventures and adversities to finally find his poor father Geppetto and become a real boy.The Blue Fairy, the Talking Cricket, the Cat and the Fox, Fire Eater and all the other characters are waiting for you at the magic world of Pinocchio.||^:^a:INSTRUCTIONS|^b:Right/Left Move|^b:Up to Jump or Knock on a door|^b:Down to go down or collect objects|^b:3 jump R|^b:1 jump L|^b:Fire punch/kick|^b:R SoftKey/Pound ^b:Options|",
                                              };
  private static final String[]  creditsText = new String[]
                                              {"^:^c:PINOCCHIO|^:^a:The ^a:Adventures|^:^a:of ^a:a|^:^a:Marionette|^:@2006 Example Studio|^:Ver. 1.14||^:^c:Supervision|^:John Doe||^:^c:Code|^:Max Sample|^:John Doe||^:^c:Art ^c:Director|^:Jane Roe||^:^c:GFX|^:J. Roe|^:K. Miller||^:^c:Theme|^:^b:TOM ^b:TUNE|^:||^:^a:info@studio.example|^:^a:http://www.studio.example"
                                               };

  private int              selectedIndex;
  private Image            topImage      = null, bottomImage = null, iconImage =
      null;
  private int              menuType;

  private static String    basePath      = "";
  private static String    mediaPath      = "";

  private static Random    random;

  private SoundManager     soundManager;                                            //for menu music
  //splash
  public long              splashStartTime = -1;
  //reference to the main controlling object
  public GameCanvas        owner           = null;

  public Image splashImage = null;

  //starts with the splash screen
  private MenuScreen(String _basePath, String _mediaPath, String _upperPic,
      String _lowerPic, int _menuType, int _returnState)
  {
    setup(_basePath, _mediaPath, _upperPic, _lowerPic, _menuType, _returnState);
    splashStartTime = System.currentTimeMillis();
  }

  public MenuScreen(GameCanvas s, String _basePath, String _mediaPath,
      String _upperPic, String _lowerPic)
  {
    this(_basePath, _mediaPath, _upperPic, _lowerPic, 0, -1);
    owner = s;
  }

  /**
   * show the main menu with the given upper and lower pictures
   */
  public final void showMainMenu(String _upperPic, String _lowerPic)
  {
    setup(basePath, mediaPath, _upperPic, _lowerPic, 0, -1);
  }

  /** 
   * show the pause menu
   */
  public final void showPauseMenu()
  {
    setup(basePath, mediaPath, null, null, 1, -1);
  }

  /**
   * Menu type 0 is main and starts the menu music, 1 is pause, and 2 is options. Pictures load
   * only when named, and the icon loads only once.
   */
  private void setup(String _basePath, String _mediaPath, String _upperPic,
      String _lowerPic, int _menuType, int _returnState)
  {
    boolean init = false;
    menuType = _menuType;
    basePath = _basePath;
    mediaPath = _mediaPath;
    returnState = _returnState;
    //load graphical media
    if (_upperPic != "" && _upperPic != null)
    {
      topImage = ResourceLoader.getImage(_basePath + _upperPic,
                                         JAmain.cacheit);
    }
    if (_lowerPic != "" && _lowerPic != null)
    {
      bottomImage = ResourceLoader.getImage(_basePath + _lowerPic,
                                            JAmain.cacheit);
    }
    if (iconImage == null)
    {
      iconImage = ResourceLoader.getImage(_basePath + "icone.png",
                                          JAmain.cacheit);
    }
    switch (_menuType)
    {
      case 2:
        menuItems = optionsMenuItems;
        if (SoundManager.soundEnabled && SoundManager.musicEnabled
        )
        {
          // Shows ON only when both sound and music are enabled.
          optionsMenuItems[1] = "Sound ON";
        }
        else
        {
          optionsMenuItems[1] = "Sound OFF";
        }
        break;
      case 0:
        menuItems = mainMenuItems;
        init = true;
        break;
      case 1:
        menuItems = pauseMenuItems;
        break;
    }
    //reset to top item
    selectedIndex = 0;
    //start music (menu song)
    if (init)
    {
      if (JAmain.mmapienabled)
      {
        soundManager = new SoundManager(_mediaPath + "sounds/");
        soundManager.soundOn = true;
      }
    }
    if (random == null)
    {
      // Seeded once and shared by every menu.
      random = new Random();
      random.setSeed(System.currentTimeMillis());
    }

    transitioning = false;

    Runtime.getRuntime().gc();
  }

  /**
   * draws the splash screen, the open dialog or the menu with the selection animation
   */
  public final void paint(Graphics g, int w, int h)
  {
    // Once the menu has been left, nothing is drawn.
    if (transitioning)
    {
      return;
    }

    screenWidth = w;
    screenHeight = h;

    g.translate(GameCanvas.offsetX, GameCanvas.offsetY);

    //set clipping and erase area for the top levels
    g.setClip(0, 0, w, h);
    g.setColor(0x52dffd);
    g.fillRect(0, 0, w, h);

    //custom splash
    if (splashStartTime != -1)
    {
      //load the splash picture on the first frame
      if (splashImage == null)
      {
        // The loading frame shows only the background, and the picture appears from the next frame
        // on.
        try
        {
          splashImage = Image.createImage(basePath + "javart.png");
          return;
        }
        catch (Exception e)
        {
          return;
        }
      }
      //center the splash picture
      int scrx = w - splashImage.getWidth() >> 1;
      int scry = h - splashImage.getHeight() >> 1;
      // The splash shows for 3500 ms. Clearing splashStartTime ends it and lets keys through.
      if (System.currentTimeMillis() - splashStartTime < 3500)
      {
        g.drawImage(splashImage, scrx, scry, Graphics.LEFT | Graphics.TOP);
      }
      else
      {
        splashStartTime = -1;
      }
      return;
    }
    else
    {
      //clean up
      splashImage = null;
    }

    //reset the clipping to the entire view
    g.setClip(0, 0, w, h);

    //draw images
    if (topImage != null)
    {
      g.drawImage(topImage, 0, h - topImage.getHeight(), Graphics.LEFT
                  | Graphics.TOP);
    }
    if (bottomImage != null)
    {
      // The lower picture sits right of the upper one, or at the left edge without it.
      g.drawImage(bottomImage, topImage == null ? 0 : topImage.getWidth(), h - bottomImage.getHeight(), Graphics.LEFT
                  | Graphics.TOP);
    }

    //draw dialog
    if (activeDialog != null)
    {
      // The dialog returns true once its close animation ends. It is dropped and the menu draws
      // again from the next frame.
      if (activeDialog.paint(g))
      {
        activeDialog = null;
      }
      return;
    }

    //draw menu items
    g.setFont(menuFont);

    // w / 2 + w / 8: 88 + 22 = 110 on a 176-pixel screen.
    int baseX = (w >> 1) + (w >> 3);
    int baseY = 20;

    //if there is no overlay, move the menu so it is more centered and not on top of the text
    if (topImage == null && bottomImage == null)
    {
      baseX = baseX - (w >> 2);
      // Centers the list vertically. With h 208, 6 items and a font height of 16: 104 - 48 = 56.
      baseY = (h >> 1) - (boldFont.getHeight() * menuItems.length >> 1);
    }

    for (int i = 0; i < menuItems.length; i++)
    {
      int shiftX = 0;
      int fontColor = 0xff6600;
      //highlight and bob the selected item
      if (i == selectedIndex)
      {
        fontColor = 0x0000ff;
        shiftX = bobOffsets[arrowFrame];
      }

      //the sound option is greyed out without MMAPI
      if (menuType == 2 && i == 1 && !JAmain.mmapienabled)
      {
        g.setColor(0xaaaaaa);
      }
      else
      {
        g.setColor(fontColor);
      }
      // Rows are spaced by the bold font's baseline position even though items are drawn in
      // menuFont.
      g.drawString(menuItems[i], shiftX + baseX, baseY + i
                   * boldFont.getBaselinePosition(), Graphics.LEFT
                   | Graphics.TOP);
    }

    //the "arrow" bobber
    arrowFrame++;
    if (arrowFrame >= bobOffsets.length)
    {
      arrowFrame = 0;
    }

    if (iconImage != null) /* icon type */
    {
      //the icon image is a strip of frames; clip to the current one
      int fw = (iconImage.getWidth()) / GameCanvas.iconFrames;

      g.setClip(baseX - fw, baseY + selectedIndex
                * boldFont.getBaselinePosition()
                - (iconImage.getHeight() >> 1), fw,
                iconImage.getHeight());
      g.drawImage(iconImage, baseX - fw * GameCanvas.iconFrame - fw, baseY
                  + selectedIndex
                  * boldFont.getBaselinePosition()
                  - (iconImage.getHeight() >> 1), Graphics.LEFT
                  | Graphics.TOP);
    }

    //reset the clipping
    g.setClip(0, 0, w, h);

    //restore the translation
    g.translate(-GameCanvas.offsetX, -GameCanvas.offsetY);
  }

  /**
   * leave the menu, unloading images and returning to the game
   */
  private void leaveMenu(boolean canContinue)
  {
    // Set first so paint stops before images and music are dropped and control goes back to the
    // owner.
    transitioning = true;
    topImage = null;
    bottomImage = null;
    iconImage = null;
    if (soundManager != null)
    {
      soundManager.soundOn = false;
      soundManager = null;
    }
    Runtime.getRuntime().gc();
    owner.restartGame(canContinue);
  }

  /**
   * the up/down keys scroll through menu items, the select key activates one.
   */
  public final void handleKey(int keyCode)
  {
    // Keys are ignored while the splash is showing.
    if (splashStartTime != -1)
    {
      return;
    }
    //an open dialog takes all keys
    if (activeDialog != null)
    {
      activeDialog.handleKey(keyCode);
      return;
    }

    // FIRE activates the selected item. FIRE never matches the movement keys below.
    if (keyCode == Canvas.FIRE)
    {
      switch (menuType)
      {
        case 0:
          if (selectedIndex == 0)
          {
            leaveMenu(false);
          }
          if (selectedIndex == 1)
          {
            leaveMenu(true);
          }
          //options
          if (selectedIndex == 2)
          {
            // The current menu type is passed as returnState, so Back returns to the main or pause
            // menu.
            setup(basePath, mediaPath, null, null, 2, menuType);
          }
          //quit
          if (selectedIndex == 3)
          {
            GameCanvas.shutdown();
          }
          if (selectedIndex == 4) /* Credits */
          {
            if (activeDialog == null)
            {
              int boxHeight = screenHeight / 2;
              // The dialog sits two font heights from the top, is 4 pixels narrower than the
              // screen and half its height.
              activeDialog = new TextPanel(creditsText[0], 0, dialogFont.getHeight() * 2, screenWidth - 4, boxHeight, 4, 6, dialogFont, dialogFlags);
            }
          }
          if (selectedIndex == 5) /* story */
          {
            if (activeDialog == null)
            {
              int boxHeight = screenHeight / 2;
              activeDialog = new TextPanel(storyText[0], 0, dialogFont.getHeight() * 2, screenWidth - 4, boxHeight, 4, 6, dialogFont, dialogFlags);
            }
          }
          break;
        case 1:
          if (selectedIndex == 0)
          {
            transitioning = true;
            iconImage = null;
            System.gc();
            owner.setActive(false);
          }
          //options menu
          if (selectedIndex == 1)
          {
            setup(basePath, mediaPath, null, null, 2, menuType);
          }
          if (selectedIndex == 2)
          {
            owner.returnToMenu();
          }
          break;
        case 2:
          if (selectedIndex == 0)
          {
            setup(basePath, mediaPath, null, null, returnState, -1);
          }
          // Flips sound and music separately, then rebuilds the label from both.
          if (selectedIndex == 1 && JAmain.mmapienabled)
          {
            SoundManager.setEnabled(!SoundManager.soundEnabled,
                                    !SoundManager.musicEnabled);
            if (SoundManager.soundEnabled && SoundManager.musicEnabled
            )
            {
              optionsMenuItems[1] = soundLabel + " ON";
            }
            else
            {
              optionsMenuItems[1] = soundLabel + " OFF";
            }
          }
          break;
      }
    }

    //no wrap-around menu...
    if (keyCode == Canvas.UP && selectedIndex - 1 >= 0)
    {
      selectedIndex--;
    }
    else
      if (keyCode == Canvas.DOWN
          && selectedIndex + 1 < menuItems.length)
      {
        selectedIndex++;
      }
  }
}
