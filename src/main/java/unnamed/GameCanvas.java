package unnamed;

import EvsaRen.JAmain;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable
{
	public JAmain host=null;
	
	private static boolean running;
	
	private Thread gameThread;
	
	private Graphics backBuffer;
		
	private LayerManager layerManager;
	
	private long frameStartTime;

	private long frameEndTime;
	
	public static int frameRate = 20;
	
	private static String resourcePath;
	
	private static String basePath;

	public static int level;
	
	private static boolean paused;
	
	private static int screenWidth;
	
	private static int screenHeight;
	
	private TiledLayer foreground;
	private TiledLayer background;

	private PlayerSprite player;
		
	private int viewX;
	
	private int viewY;
	
	public static int offsetX;
	
	public static int offsetY;
	
	private Image levelImage;
		
	/**
	 * Frame counts for the enemy images, indexed by object code minus 1, in the same order as
	 * tileNames.
	 */
	private static final int[] tileFrameCounts={6,5,4,5,5,4,4,5,4,3,3,5,4,7};
	
	private static final String[] tileNames={"e1","e2","e3","e4","e5","e6","e7","e8","e9","e10","e11","e12","b1","b2"};
	
	private Runtime runtime;
	
	/**
	 * Frame sequences of d1.png for codes 36, 37 and 38.
	 */
	private static final int[][] spikeFrames={{0,0,0,1,1,1,1,1},{2,3,4,4,3},{5,5,6,6}};
	
	private static int mapColumns;
	private static int mapRows;
	
	public static int[] startPosition={0,0};
	
	public int lastKey;

	private boolean loading=false;
	
	public static GameSprite[] sprites;

	public int loadProgress=0;

	public Image iconImage=null;

	// Icon frame shown next to a dialog box
	public static int iconFrame=2;

	// Number of frames in the icon image
	public static int iconFrames=4;

	static
	{
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Initialize the game canvas.
	 */
	public GameCanvas(JAmain host, String resourcesPath, String basePath) 
	{
		// false keeps key events flowing to keyPressed and keyReleased, which handleInput depends
		// on.
		super(false);
		
		setFullScreenMode(true);
		
		this.host=host;
				
		runtime = Runtime.getRuntime();
	
		GameCanvas.resourcePath=resourcesPath;
		
		GameCanvas.basePath=basePath;
		
		GameCanvas.screenWidth=getWidth();
		
		// Height is never taken below 160, so offsetY is never negative. The width is used as it
		// is.
		if(getHeight()>160) GameCanvas.screenHeight = getHeight();
		else GameCanvas.screenHeight=160;
					
		// A 176 by 208 screen gives offsets of 24 and 24.
		GameCanvas.offsetX=(GameCanvas.screenWidth-128)/2;
			
		GameCanvas.offsetY=(GameCanvas.screenHeight-160)/2;
		
		this.backBuffer = getGraphics();
				
		GameCanvas.running = true;
		
		GameCanvas.paused = false;
		
		// 15 slots, and each sprite stores its slot index in slot.
		GameCanvas.sprites=new GameSprite[15];
		
		this.layerManager = new LayerManager();
		
		for(int index = 0; index < sprites.length; index++) GameCanvas.sprites[index] = null;
		
		this.gameThread = new Thread(this);
		
		this.gameThread.start();
		if (JAmain.mmapienabled)
		{
			this.sound=new SoundManager(GameCanvas.basePath+"sounds/");
			SoundManager.setEnabled(true, true);
		}
		GameCanvas.showingMenu=true;
		
		JAmain.collectGarbage();
		
		// ****
				
		GameUtils.initFont(GameCanvas.resourcePath + "numeri"+".png");

        // Graphics icons
        this.iconImage=ResourceLoader.getImage(GameCanvas.resourcePath+"icone"+".png", JAmain.cacheit);
        this.barImage=ResourceLoader.getImage(GameCanvas.resourcePath+"bar"+".png", false);
        
        // Reseed the generator
        this.random=new Random();
        this.random.setSeed(System.currentTimeMillis()*System.currentTimeMillis()/(System.currentTimeMillis()+System.currentTimeMillis()));
        
        // Cleanup
        JAmain.collectGarbage();
        
  		this.pendingAction = 0;
  		
  		GameCanvas.message = "";
  		
  		GameCanvas.level = 1;
  		
  		this.currentGraphics = null;
  		
  		this.coinSparks = null;
  		
  		this.levelImage = null;
  		
  		this.objImage = null;
  		
  		GameCanvas.shopImage = null;
  		
  		this.menu = null;
  		
  		this.textBox = null;
  		
  		this.foreground = null;
  		
  		this.background = null;
  		
  		GameCanvas.tileMap = null;
  		
  		this.player = null;
  		
		GameCanvas.crashed=false;
		
        JAmain.collectGarbage();
        
	}
		
	/**
	 * Starts at level 1, or at the saved level when loadSave is true and a save is found. Saved
	 * health, coins and score are applied only when the save was read.
	 */
	private void resetGame(boolean loadSave)
	{
		// Start from the first level
		GameCanvas.level=1;
		
		// Not loading
		this.loading=false;
		this.restoredFromSave=false;
		
		// Restore the saved game if requested
		if (loadSave)
		{
			// Initializes the save system
			GameUtils.openStore("JAPinocchio");
			
			// Try to load last saved game
			restoredFromSave=this.loadSave();
		
			// Closes the save system
			GameUtils.closeStore();
			
		}
		
		// Hides the main menu
		showingMenu=false;
		
		// Flags that we are loading resources
		this.loading=true;
		
		// Loads the level
		this.loadLevel(level);
        
        // All is loaded
		this.loading=false;
		
        JAmain.collectGarbage();
  		
	}
	
	// Check if saved game data contains a game to resume
	private boolean loadSave()
	{
		String data;
		
		// The record is "level;health;coins;score;" as written by loadLevel, for example
		// "3;80;12;450;". Only the level field is required for a true result. A non-numeric field
		// throws NumberFormatException out of this method.
		if ((data=GameUtils.loadString())!=null)
		{
	        
			int pos=0;
			int lastpos=pos;
			
			if ((pos=data.indexOf(";"))==-1) return(false);
			level=Integer.parseInt(data.substring(lastpos,pos));
			lastpos=pos+1;
			if ((pos=data.indexOf(";", lastpos))!=-1) this.savedHealth=Integer.parseInt(data.substring(lastpos,pos));
			lastpos=pos+1;
			if ((pos=data.indexOf(";", lastpos))!=-1) this.savedCoins=Integer.parseInt(data.substring(lastpos,pos));
			lastpos=pos+1;
			if ((pos=data.indexOf(";", lastpos))!=-1) this.savedScore=Integer.parseInt(data.substring(lastpos,pos));
			lastpos=pos+1;
			data.indexOf(";", lastpos);
			return(true);
	        
		}
		
		return(false);
	}

  public final void hideNotify()
  {
      // MIDP calls this when the canvas leaves the screen. The pause menu is then shown, so play
      // does not go on unseen.
      if (running) setActive(true);
  }
		
	private static void replaceTile(byte tile, byte replaceWith, byte[][] targetTileMap)
	{
		int rows=targetTileMap.length;
		int columns=targetTileMap[0].length;
		
		for (int x=0; x<rows; x++)
		{
			for (int y=0; y<columns; y++)
			{
			  if (targetTileMap[x][y]==tile) targetTileMap[x][y]=replaceWith;
			}
		}
	}
	
	private static boolean isLadderTile(byte tile)
	{
		byte[] tiles=baseLadderTiles;
		
		// Levels using the l2 tile set check only level2LadderTiles, and all others baseLadderTiles.
		// Both tables hold uncompacted ids.
		if (GameCanvas.levelNames[GameCanvas.level-1].compareTo("l2")==0) tiles=GameCanvas.level2LadderTiles;
		for (int counter=0; counter<tiles.length; counter++)
		{
			if (tiles[counter]==tile) return(true);
		}
			
		return(false);
	}
		
	private static boolean isHazardTile(byte tile)
	{
		// Only l1 levels have hazard tiles.
		if (GameCanvas.levelNames[GameCanvas.level-1].compareTo("l1")==0)
		{
			for (int counter=0; counter<GameCanvas.level1HazardTiles.length; counter++)
			{
				if (GameCanvas.level1HazardTiles[counter]==tile) return(true);
			}
		}
			
		return(false);
	}

	public static boolean isCollectible(byte tile)
	{
		for (int counter=0; counter<GameCanvas.collectibleTileCount; counter++)
		{
			if (GameCanvas.collectibleTileIds[counter]==tile) return(true);
		}
			
		return(false);
	}

	/**
	 * Builds the scenery layer (layerId 1) or the background layer from a map indexed
	 * [column][row]. For layer 1 it first compacts the tile set: only the tiles the map uses are
	 * copied into a new strip, and the map is renumbered in place to the new 1-based ids.
	 */
	private void buildLayer(int layerId, byte[][] tilemap, int cellWidth, int cellHeight)
	{
		GameCanvas.mapColumns=tilemap.length;
		GameCanvas.mapRows=tilemap[0].length;		
		if (layerId==1)
		{
			int used=0;
			int source=0;
			int[] cells=new int[levelImage.getWidth()/23];
			
			// Reset all cells
			int colcount=cells.length;
			for (int col=0; col<colcount; col++)
			{
				cells[col]=0;
			}
			
			// Count how many instances of each tile is used
			for (int height=0; height<GameCanvas.mapColumns; height++)
			{
				for (int width=0; width<GameCanvas.mapRows; width++)
				{
					// Get the index of the tile
					source=tilemap[height][width]-1;
					// An empty cell (0) gives -1 here and is counted against tile id 1, so tile 1
					// is kept whenever the map has empty cells.
					if (source<0) source++;
					
					// Increment the use of the tile
					cells[source]++;
					
					// The second frame of a blinking tile is kept as well
					if (source+1<colcount && (source+1==GameCanvas.firstTileId || source+1==GameCanvas.secondTileId || source+1==GameCanvas.thirdTileId || source+1==GameCanvas.fourthTileId || source+1==GameCanvas.fifthTileId || source+1==GameCanvas.sixthTileId))
					{
						// A tile whose own id is a blinking id also keeps the id after it, which
						// is its second frame. Used ids are renumbered in ascending order, so the
						// two frames stay adjacent. updateTiles relies on this when it swaps x and
						// x+1.
						cells[source+1]++;
					}
				}
			}

			// Count how many different tiles are used.
			for (int counter=0; counter<colcount; counter++)
			{
				if (cells[counter]!=0) used++;
			}
			
			GameCanvas.ladderTileCount=0;
			GameCanvas.collectibleTileCount=0;
			// Sized to the old tile count. Each used old id adds at most one entry, so the
			// counters cannot run past the end.
			GameCanvas.ladderTileIds=new byte[colcount];
			GameCanvas.collectibleTileIds=new byte[colcount];
			
			// Allocate the temporary image for the level
			JAmain.collectGarbage();
			
			// Example: a map holding 0, 3 and 52 marks old ids 1, 3, 52 and 53. That makes used 4
			// and gives a new strip of 92 by 23 pixels.
			this.scratchImage = Image.createImage(used * 23, 23);
			Graphics graphics=this.scratchImage.getGraphics();
			
			// Generate the new map and a new level image without the gaps caused by the unused tiles.
			byte newpos=0;

			// Default the blinking tiles to their original ids
			firstTile=GameCanvas.firstTileId;
			secondTile=GameCanvas.secondTileId;
			thirdTile=GameCanvas.thirdTileId;
			fourthTile=GameCanvas.fourthTileId;
			fifthTile=GameCanvas.fifthTileId;
			sixthTile=GameCanvas.sixthTileId;

			
			// Old ids are visited in ascending order and each new id is never larger than its old
			// one. A cell rewritten by replaceTile is therefore never matched again by a later,
			// larger old id. In the example, old 1, 3, 52 and 53 become 1, 2, 3 and 4, and
			// firstTile becomes 3.
			for (int counter=0; counter<colcount; counter++)
			{
				if (cells[counter]!=0)
				{
					source=(byte)(counter+1);
					newpos=(byte)(newpos+1);
					graphics.setClip(newpos * 23-23, 0, 23, 23);
					// Old tile counter sits at counter*23 in the source strip. Drawing at
					// (newpos-1-counter)*23 moves it to (newpos-1)*23, inside the clip. For old id
					// 52 (counter 51) becoming new id 3, the image is drawn at -1127 and clipped
					// to x 46..68.
					graphics.drawImage(this.levelImage, newpos * 23 - (counter+1) * 23, 0, Graphics.LEFT|Graphics.TOP);
					replaceTile((byte)source, newpos, tilemap);
					// The ladder, hazard and blinking tables hold ids of the uncompacted tile set,
					// so they are tested with source here. ladderTileIds, collectibleTileIds and
					// firstTile..sixthTile hold the compacted ids used during play.
					if (isLadderTile((byte)source))
					{
						GameCanvas.ladderTileIds[GameCanvas.ladderTileCount]=newpos;
						GameCanvas.ladderTileCount++;
					}
					// Ids accepted by isHazardTile are stored in collectibleTileIds, which is the
					// list isCollectible checks.
					if (isHazardTile((byte)source))
					{
						GameCanvas.collectibleTileIds[GameCanvas.collectibleTileCount]=newpos;
						GameCanvas.collectibleTileCount++;
					}
					if (source==GameCanvas.firstTileId) firstTile=newpos;
					else if (source==GameCanvas.secondTileId) secondTile=newpos;
					else if (source==GameCanvas.thirdTileId) thirdTile=newpos;
					else if (source==GameCanvas.fourthTileId) fourthTile=newpos;
					else if (source==GameCanvas.fifthTileId) fifthTile=newpos;
					else if (source==GameCanvas.sixthTileId) sixthTile=newpos;
				}
			}
			
			// Set the new level picture
			this.levelImage=this.scratchImage;
			this.scratchImage=null;
			
			// Clean up
			JAmain.collectGarbage();

		}
		
		// Create the tiledlayer and use the level picture for the tiles
		TiledLayer layer=null;
		
		layer=new TiledLayer(GameCanvas.mapColumns, GameCanvas.mapRows, this.levelImage, cellWidth, cellHeight);
		int tilepos=0;
			
		// Sets the tiles in the layer
		for (int col = 0; col < tilemap.length; col++)
		{
			for (int row = 0; row < tilemap[0].length; row++)
			{
					// Set the tile
					tilepos=tilemap[col][row];
					// Negative values, such as the -2 start marker, would refer to animated tiles,
					// and none are created. They are set as the empty cell 0.
					if (tilepos<0 || tilepos>127) tilepos=0;
					layer.setCell(col, row, tilepos);

			}
		}
		
		// Result layer is the Foreground or scenery Layer
		if (layerId==1)
		{
			this.foreground = layer;
		}
		else
		{
			this.background = layer;
		}
		
	}
	
	//*************************[SHOP NEEDED STUFF]********************************************
	private static Image shopImage = null;

	private int shopSelection=1;
	/**
	 * Selection 0 is the top item (15 coins for 15 health), 1 is EXIT and 2 is the bottom item (30
	 * coins for 30 health), clamped to 0..2. With too few coins the method returns before the shop
	 * closes, so the shop stays open.
	 */
	private void handleShopInput(int gameAction)
	{
		if (gameAction==Canvas.UP) this.shopSelection--;
		if (gameAction==Canvas.DOWN) this.shopSelection++;
		
		if (this.shopSelection<0) this.shopSelection=0;
		if (this.shopSelection>2) this.shopSelection=2;
		if (this.textBox!=null) this.textBox.handleKey(gameAction);
		
		if (gameAction==Canvas.FIRE)
		{
			
			if (this.shopSelection==1)
			{
				
				if (this.shopMode==16)
				{
					// Exit
					
					if (this.textBox.opening) return;
					GameCanvas.sprites[PlayerSprite.vendorSlot].damage(1000);
				
				}
					
			
			}
			else if (this.shopSelection==0)
			{
				// 15 coins
				if (this.shopMode==15)
				{
					// Go if the player has at least 15 coins
					if (this.player.coins<15) return;
					this.player.setCoins(this.player.coins-15);
					this.player.setHealth(this.player.health+15);
					GameCanvas.sprites[PlayerSprite.vendorSlot].damage(50);
				}
				
			} else if (this.shopSelection==2)
			{
				// 30 coins
				if (this.shopMode==15)
				{
					
					if (this.player.coins<30) return;
					this.player.setCoins(this.player.coins-30);
					this.player.setHealth(this.player.health+30);
					GameCanvas.sprites[PlayerSprite.vendorSlot].damage(100);
				}
				
			}
			
			// Close the shop and remove the shop image & dialog
			this.textBox=null;
			GameCanvas.shopImage=null;
			this.objImage=null;
			this.shopSelection=1;
			this.shopMode=0;
		}
	}
	private Random random;
	public static String message = "";

	//*************************************************************************
	
	public static String errorTitle="";
	
	/**
	 * Set at the start of each stage, 10001-10003 while loading and 20001-20007 during a frame, so
	 * the error box shows where a failure happened.
	 */
	public static int debugCode=-1;

	static public boolean crashed=false;
	
	private int shopMode = 0;
	/**
	 * shopMode 15 draws the item shop from fshop.png and obj.png. Any other mode draws the hint
	 * screen from gshop.png with the level's hint. Images load on first use and are dropped when
	 * the shop closes.
	 */
	private void drawShop(Graphics g)
	{
		int frameWidth=0, frameHeight=0, itemCount=0, item=0;
		
		if (GameCanvas.shopImage==null)
		{
			// Load the shop image depending on the mode
			if (this.shopMode==15)
			{
				// Item shop
				GameCanvas.shopImage=ResourceLoader.getImage(GameCanvas.resourcePath + "fshop"+".png", JAmain.cacheit);
			}
			else
			{
				// Hint screen
				GameCanvas.shopImage=ResourceLoader.getImage(GameCanvas.resourcePath + "gshop"+".png", JAmain.cacheit);
			}
		}
		
		// Fill background with color
		g.setColor(0xFFE8E8); 
		g.fillRect(0,0,getWidth(), getHeight());		
		
		if (this.shopMode==16)
		{
			// Hint screen
			g.drawImage(GameCanvas.shopImage,128-GameCanvas.shopImage.getWidth(),160-GameCanvas.shopImage.getHeight(),Graphics.TOP|Graphics.LEFT);
			// Exit
			this.shopSelection=1;
			if(this.textBox==null)
				this.textBox = new TextBox(this.levelHints[GameCanvas.level-1], 5, 10, 118 , 53, 4, 2, Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL), 0x3700);
			this.textBox.draw(g);
			return;
		}
		else
		{
			// Item shop
			g.drawImage(GameCanvas.shopImage,128-GameCanvas.shopImage.getWidth(),80-(GameCanvas.shopImage.getHeight()>>1),Graphics.TOP|Graphics.LEFT);
		
			if (this.objImage==null)
			{
				// Load the objects picture
				this.objImage=ResourceLoader.getImage(GameCanvas.resourcePath + "obj"+".png", JAmain.cacheit);
			}
	
			itemCount=15;
			// obj.png holds 15 frames side by side. Frame 8 is drawn as coins, and frames 2 and 1
			// as the two items.
			frameWidth=this.objImage.getWidth()/itemCount;
			frameHeight=this.objImage.getHeight();
			
			// Draw the item boxes
			g.setColor(0xCCFF00);
			g.fillRect(5,10,20,17);
			g.setColor(0xFF00FF);
			g.drawRect(5,10,20,17);
			
			g.setColor(0xCCFF00);
			g.fillRect(5,133,20,17);
			g.setColor(0xFF00FF);
			g.drawRect(5,133,20,17);
	
			// Blinking item selection
			int selcol=0xFF2C00;
			// The selection colour flips every 128 ms.
			if ((System.currentTimeMillis()&128)>0) selcol=0xFFFFFF;
			if (this.shopSelection==1) g.setColor(selcol); 
			
			// Draw exit text
			Font font=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			g.setFont(font);
			g.drawString("EXIT",10,80 - (font.getHeight()>>1), Graphics.LEFT|Graphics.TOP);
			
			// Coins below the first item
			item = 8;
			g.setClip(5, 25, frameWidth, frameHeight);
			g.drawImage(this.objImage, 5- (item * frameWidth),25 , Graphics.LEFT|Graphics.TOP);
			
			g.setClip(10, 25, frameWidth, frameHeight);
			g.drawImage(this.objImage, 5- (item * frameWidth)+5,25 , Graphics.LEFT|Graphics.TOP);
			
			// Coins above the second item
			g.setClip(5, 133 - this.objImage.getHeight() - 2, frameWidth, frameHeight);
			g.drawImage(this.objImage, 5- (item * frameWidth),133 - this.objImage.getHeight() - 2 , Graphics.LEFT|Graphics.TOP);
			
			g.setClip(10, 133 - this.objImage.getHeight() - 2, frameWidth, frameHeight);
			g.drawImage(this.objImage, 5- (item * frameWidth)+5,133 - this.objImage.getHeight() - 2 , Graphics.LEFT|Graphics.TOP);
			
			g.setClip(15, 133 - this.objImage.getHeight() - 2, frameWidth, frameHeight);
			g.drawImage(this.objImage, 5- (item * frameWidth)+10,133 - this.objImage.getHeight() - 2 , Graphics.LEFT|Graphics.TOP);
			
			// First item
			item = 2;
			g.setClip(15 - (frameWidth>>1), 18 - (frameHeight>>1), frameWidth, frameHeight);
			g.drawImage(this.objImage, 5- (item * frameWidth)+10 - (frameWidth>>1), 18 - (frameHeight>>1) , Graphics.LEFT|Graphics.TOP);
			
			// Second item
			item = 1;
			g.setClip(15 - (frameWidth>>1), 133 - (frameHeight>>1) + 8, frameWidth, frameHeight);
			g.drawImage(this.objImage, 5- (item * frameWidth)+10 - (frameWidth>>1), 133 - (frameHeight>>1)+8 , Graphics.LEFT|Graphics.TOP);
			
			// Print the item prices
			String itemPrice="15";
			String itemPrice2="030";
			GameUtils.drawDigits(g, itemPrice, 5-((font.stringWidth(itemPrice))>>1)+10, 27+frameHeight);
			GameUtils.drawDigits(g, itemPrice2, 5-((font.stringWidth(itemPrice2))>>1)+10, 133-frameHeight-2-5);
	
			// Draw selection
			int xpos=5;
			int ypos;
			if (this.shopSelection==0) ypos=10;
			else if (this.shopSelection==1)
			{
				xpos=10+(font.stringWidth("EXIT")>>1)-10;
				ypos=70;
			}
			else ypos=133;
	
			// Draw a round shadow
			if (this.shopSelection!=1)
			{
				g.setClip(0,0,128,160);
				g.setColor(0x000000); 
				g.drawArc(xpos+2,ypos+2,18,15,0,360);
				g.setColor(selcol); 
				g.drawArc(xpos+1,ypos+1,18,15,0,360);
			}
		}
		g.setClip(0,0,128,160);
	}

	/**
	 * Restart the game, optionally from the saved game.
	 */
	public final void restartGame(boolean loadSave)
	{
		this.resetGame(loadSave);
				
		if (this.currentGraphics!=null)
		{
			this.currentGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
			this.currentGraphics.setColor(0x000000);
			this.currentGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		}
	}
	
	// ****************************************************************************************************************************
	// **** LEVELS STUFF
	// ****************************************************************************************************************************
	
	public int[] spriteLayerIndex=null;
	
	// Pick up coin images
	public Image barImage=null;
	
	public static byte[][] tileMap;
	
	// How many enemies were defeated in this level
	public int clearedCount=0;

	public int barSegments=6;

	public static int hintX=0, hintY=0;

	public static String hint="";
	
	public static int hintTimer=0;
			
	/**
	 * Spawns and draws sparkles over collectible tiles while the player stands on one. Each spark
	 * is {x, y, frames left, frame in barImage, rise speed} in level pixels.
	 */
	private void updateCoinSparks()
	{
		int coin=0;
		GameCanvas.debugCode=20005;
		if(this.coinSparks==null) this.coinSparks = new Vector();
		int lastSpark=this.coinSparks.size()-1;
		int segmentWidth=this.barImage.getWidth()/barSegments;
		
		// lastSpark is taken before a spark is added, so at most 11 sparks exist and a new one is
		// first drawn on the next frame.
		if (GameCanvas.isCollectible((byte)PlayerSprite.currentTile) && lastSpark<10)
		{
			int[] sparkData=new int[5];
			sparkData[0]=Math.abs(this.random.nextInt()%138)+this.viewX;
			sparkData[1]=Math.abs(this.random.nextInt()%161)+this.viewY;
			// Life in frames: the remainder is -160..160. Halving and taking the absolute value
			// gives 0..80, adding 161 and dividing by 4 gives 40 to 60.
			sparkData[2]=(Math.abs((this.random.nextInt()%161)>>1)+161)>>2;
			// Frame 2 to 4, and a rise speed of 1 to 3 pixels per frame.
			sparkData[3]=Math.abs(this.random.nextInt()%3)+2;
			sparkData[4]=Math.abs(this.random.nextInt()%3)+1;
			if ((sparkData[0]/this.foreground.getCellWidth())>0 && (sparkData[1]/this.foreground.getCellHeight())>0 && ((sparkData[0]/this.foreground.getCellWidth())+segmentWidth)<(this.foreground.getCellWidth()*this.foreground.getColumns()) && ((sparkData[1]/this.foreground.getCellHeight())+this.barImage.getHeight())<(this.foreground.getCellHeight()*this.foreground.getRows()))
			{	
				coin=this.foreground.getCell(sparkData[0]/this.foreground.getCellWidth(), sparkData[1]/this.foreground.getCellHeight());
				if (GameCanvas.isCollectible((byte)coin)) this.coinSparks.addElement(sparkData);
			}
	
			
		}
	
		int prevclip=this.backBuffer.getClipX();
		int prevclip1=this.backBuffer.getClipWidth();
		int prevclip2=this.backBuffer.getClipX();
		int prevclip3=this.backBuffer.getClipHeight();
		
		this.backBuffer.setClip(prevclip,prevclip2,prevclip1,prevclip3);
		// Runs backwards so that removeElementAt does not skip the next spark.
		for (int idx=lastSpark; idx>=0; idx--)
		{
	
			if (this.coinSparks.size()<=0) return;
	
			int[] sparkData=(int[])this.coinSparks.elementAt(idx);
			coin=0;
			if( (sparkData[0]/23)>0 && (sparkData[1]/23)>0 && ((sparkData[0]/23)+segmentWidth)<( this.foreground.getCellWidth()* this.foreground.getColumns()) && ((sparkData[1]/23)+this.barImage.getHeight())<( this.foreground.getCellHeight()* this.foreground.getRows()))
			{
				coin=this.foreground.getCell((sparkData[0]/23),(sparkData[1]/23));
				
			}
			// A spark lives while it has frames left, stays inside the level and still sits over a
			// collectible tile.
			if(sparkData[2]>0 && (sparkData[0]/23)>=0 && (sparkData[1]/23)>=0 && ((sparkData[0]/23)+segmentWidth)<=( this.foreground.getCellWidth()* this.foreground.getColumns()) && ((sparkData[1]/23)+this.barImage.getHeight())<=( this.foreground.getCellHeight()* this.foreground.getRows()) && GameCanvas.isCollectible((byte)coin))
			{
				sparkData[1] -= sparkData[4];
				sparkData[2]--;

				// Set the clip of the sparkles
				this.backBuffer.clipRect((sparkData[0]-this.viewX),(sparkData[1]-this.viewY),segmentWidth,this.barImage.getHeight());
				this.backBuffer.drawImage(this.barImage, (sparkData[0]-segmentWidth*sparkData[3])-this.viewX, (sparkData[1]-this.viewY), Graphics.LEFT|Graphics.TOP);
				this.backBuffer.setClip(prevclip,prevclip2,prevclip1,prevclip3);				
				
			}
			else// Remove the sparkdust if it is used up or outside the level area
			{
				this.coinSparks.removeElementAt(idx);
								
			}	
		}
	}

	/**
	 * barImage is split into barSegments frames: frame 5 marks the score, frame 0 the coins and
	 * frame 1 each health segment.
	 */
	private void drawHud()
	{
		GameCanvas.debugCode=20004;
		int segmentWidth=barImage.getWidth()/barSegments;
		// Rows are stacked up from the bottom. With a 10-pixel bar, the score sits at y 124, the
		// coins at 136 and the health at 150.
		int scoreY=160-barImage.getHeight()*3-6;
		int coinsY=160-barImage.getHeight()*2-4;
			
		// Draw score
		backBuffer.setClip(4, scoreY, segmentWidth, barImage.getHeight());
		backBuffer.drawImage(barImage, 4-segmentWidth*5, scoreY, Graphics.LEFT|Graphics.TOP);
		
		GameUtils.drawDigits(this.backBuffer, String.valueOf(this.player.score), 4+segmentWidth+2, scoreY+3);
		
		
		// Draw the coin count
		backBuffer.setClip(4, coinsY, segmentWidth, barImage.getHeight());
		backBuffer.drawImage(barImage, 4,coinsY, Graphics.LEFT|Graphics.TOP);
			
		GameUtils.drawDigits(this.backBuffer, String.valueOf(this.player.coins), 4+segmentWidth+2, coinsY+3);
	
		// Draw the health bar
		int healthlimit=player.health/10;
		// One segment per 10 health, each overlapping the previous one by 1 pixel, so 100 health
		// draws 10 segments.
		for (int counter=0; counter<healthlimit; counter++)
		{
			int xpos=4+counter*(segmentWidth-1);
			int ypos=160-barImage.getHeight();
		
			backBuffer.setClip(xpos, ypos, segmentWidth, barImage.getHeight());
			backBuffer.drawImage(this.barImage, xpos-segmentWidth, ypos, Graphics.LEFT|Graphics.TOP);
		}
		backBuffer.setClip(0,0,128, 160);
		// The floating hint rises 1 pixel per frame and is cleared after 10 frames.
		if(GameCanvas.hint!="") 
		{
			GameUtils.drawDigits(this.backBuffer, GameCanvas.hint, GameCanvas.hintX-this.viewX, GameCanvas.hintY-this.viewY-GameCanvas.hintTimer);
			GameCanvas.hintTimer++;
			if(hintTimer>=10) GameCanvas.hint="";
		}
	}
	
	//*************************************************************************
	
	public SoundManager sound;
	
	// ****** MENU STUFF
	
	public static boolean showingMenu; 
	
	public MenuScreen menu=null;

	public Graphics currentGraphics = null;
	
	public int textColor=0x1300;

	public Vector coinSparks = null;
	
	// ****** STORY SHOWN AT THE START OF EACH LEVEL
	private String[] levelStories={
			"^a:Pinocchio, you got to go to school! ^b:Careful though, the world is full of ^b:traps, don\u2019t lose the way, you may get in trouble. ^a:Remember, Geppetto is waiting for you. Use ^c:ABCs to hit bad kids.",
			"^a:Be ^a:careful to ^b:Fire ^b:Eater, he burns marionettes to warm him up!",
			"I had warned you, Pinocchio, you got in trouble. Now you got to be careful of the ^a:Cat, the ^a:Fox and the other bandits. ^c:Good ^c:luck",
			"you are at the Inn of the ^a:Red ^a:Prawn, the Cat and the Fox will make you spend a lot of money!",
			"^c:Welcome to the house of the ^b:Blue ^b:Fairy. Be very careful to the ^a:rabbit!",
			"You are at the ^a:Land ^a:of ^a:Miracles,  collect as many ^b:coins as ^b:possible! ^a:Be ^a:careful to the Cat and the Fox, they want to ^a:steel you all the money!",
			"It\u2019s time to face the ^a:snakes, careful ^b:Pinocchio, they are ^a:very ^a:fast!",
			"^c:Geppetto is worried about you and took the boat to find you. Go to him!",
			"You are at the isle of the ^b:Blue ^b:Fairy. You ^c:promised to be good, but you can\u2019t get on well with your mates",
			"You're again at your friend's, the Blu Fairy. But this doesn't mean that your ^a:enemies will be ^a:merciful with you.",
			"You\u2019ve been naughty and now ^a:Carabineers are looking for you.",
			"You fall again into the sea. Don\u2019t get ^a:trapped into the ^a:fishermen ^a:net!",
			"Look how ^a:ugly is the ^a:fisherman. He wants to eat you, run Pinocchio!",
			"You reached the ^b:Land ^b:of ^b:Toys. It\u2019s not the place to relax, is it?",
			"^a:Carabineers again! And this time they won\u2019t let you go!",
			"^c:Another ^c:little ^c:effort. You\u2019ve been a bad puppet but on the other side of the sea there may be the end of your story. Who knows if you\u2019ll become a real boy\u2026",
			"You are inside the ^a:belly of the ^a:Shark. It\u2019s not the end of the world, there\u2019s ^c:Geppetto here. ^b:Free ^b:him!"};
	
	// ****** HINTS SHOWN ON THE HINT SCREEN OF EACH LEVEL
	private String[] levelHints={
			"Use the ^b:pigeons to walk over the ^b:clouds, they will take you faster",
			"",
			"collect all the ^b:coins, you will need them",
			"^a:Run ^a:Pinocchio, run away! Go straight ahead and don't look back. A ^c:surprise in waiting for you!",
			"Look at the ^a:snails Pinocchio, they will slow you down if you touch them!",
			"^c:jump over your enemies, your wooden shoes will hit them hard!",
			"^a:Careful! The traps! They are for the ^a:weasels, don't fall in!",
			"^a:Follow ^a:the ^a:advice: you can pick up the ^b:shells and throw the mas you do with the ^b:ABCs. Use the shells against the ^a:jellyfish, but don\u2019t touch them, they are very ^a:dangerous!",
			"",
			"",
			"^a:Harry ^a:up ^a:Pinocchio! You've to dip again into the ^b:sea if you want to avoid ^a:Carabineers.",
			"",
			"",
			"",
			"",
			"",
			"^a:Pinocchio, this time you can\u2019t escape from your enenmies. Beat them all and you will be free!"
	};
	// ****** BLINKING TILES AFTER THE TILE SET IS COMPACTED
	public static byte firstTile=0;
	public static byte secondTile=0;
	public static byte thirdTile=0;
	public static byte fourthTile=0;
	public static byte fifthTile=0;
	public static byte sixthTile=0;
	// ****** BLINKING TILES IN THE ORIGINAL TILE SET
	public static byte firstTileId=52;
	public static byte secondTileId=54;
	public static byte thirdTileId=56;
	public static byte fourthTileId=58;
	public static byte fifthTileId=73;
	public static byte sixthTileId=75;
	
	public static int collectibleTileCount=0;
	public static byte[] collectibleTileIds=null;
		
	public static byte[] level1HazardTiles={
		60,61,62,63,64,65,66,67,68,69,70,71,72,73,74,75,76,77
	};
	// ****** LADDER TILES FOR LEVELS USING THE FIRST TILE SET
	public static byte[] baseLadderTiles={
		2,15,16,36,51,77
	};
	// ****** LADDER TILES FOR LEVELS USING THE SECOND TILE SET
	public static byte[] level2LadderTiles={
		27
	};
	public static int ladderTileCount=0;
	public static byte[] ladderTileIds=null;
	
	// ****** SHAKY SCREEN STUFF
	public int shakeY=0;
	public int shakeX=0;
	// ****** TEMPORARY IMAGE FOR THE COMPACTED TILE SET
	public Image scratchImage=null;
	// ****** LOAD / SAVE GAME STUFF
	public boolean restoredFromSave = false;
	public int savedHealth=0;
	public int savedCoins=0;
	public int savedScore=0;
	
	// ****** TILE SET IMAGE USED BY EACH LEVEL
	public static String[] levelNames={
		"l1","l2","l1","l1","l2","l1","l1","l1","l1","l2","l1","l1","l1","l2","l1","l1","l2"
	};
		
    /**
     * Handles user input such as from the d-pad or the number keys.
     * Moves either the player or the cursor depending on the mode.
     * 
     * @see #keyPressed(int)
     */
    private void handleInput()
    {
    	GameCanvas.debugCode=20007;
    	if (this.loading)
    	{
    		// Prevent the user from interacting while loading a level
    		this.lastKey=0;
    		return;
    	}
    	if (this.player!=null)
    	{
    		// Ignore input while the player attacks, throws, is stunned or is dead
   			if (this.player.animation==7 || this.player.animation==8 || this.player.animation==10 ||	(this.player.isStunned()) || this.player.health<=0) {this.lastKey=0;return;}
    	}
    	
    	int actionMask=0, gameAction=0;
    	
    	// getGameAction may throw for unmapped keys
   		if (this.lastKey!=0) 
		{
			try
			{
				gameAction=getGameAction(this.lastKey);
				// Turns the game action into a one-bit mask so the tests below can use bitwise
				// and; FIRE (8) gives 256.
				actionMask=1<<gameAction;
			}
			catch (Exception ex2) {}
		}
			
    	if (GameCanvas.showingMenu)
    	{
    		// Menu input
    		this.menu.handleKey(gameAction);
			this.lastKey=0;
    		return;
    	}
    	
    	int absLastKey=Math.abs(this.lastKey);
     	// Keys with codes 35 (KEY_POUND), 7 (unless it maps to DOWN) and 22 open the pause menu
     	// through setActive instead of being played.
     	if (!(absLastKey==35 || (absLastKey==7 && gameAction!=Canvas.DOWN) || absLastKey==22))
		{
    		
    		// If in the shop
    		if (this.shopMode>0)
    		{
    			handleShopInput(gameAction);
    			this.lastKey=0;
    			return;
    		}
    		
    		// If in a dialog
    		if (this.textBox!=null)
    		{
    			this.textBox.handleKey(gameAction);
    			this.lastKey=0;
    			return;
    		}
    		
    		// KEY_NUM1 and KEY_NUM3 also walk left or right in the branches below, unless an
    		// earlier branch matches.
    		if (this.lastKey==KEY_NUM1 || this.lastKey==KEY_NUM3)
    		{
    			// Diagonal keys also jump
    			if (this.player.animation!=2 && this.player.animation!=3 && this.player.animation!=2)
    			{
    					this.player.animation=-1;
    					this.player.jump();
    			}
    		}
    		
			if ((actionMask&(1<<Canvas.FIRE))!=0 && this.player.animation==0)
			{			
				// Hit
				if (this.player.animation!=7) this.player.animation=-1;
				this.player.setAnimation(7);
				if (this.sound!=null) this.sound.playBonk(); 
			}
			else if ((actionMask&9)!=0 && this.player.animation==0)
			{
				// Second action
				if (this.player.animation!=8) this.player.animation=-1;
				// Mask 9 covers bits 0 and 3. Bit 0 is set when a pressed key maps to no game
				// action, so such keys trigger state 8 while the player stands.
				this.player.setAnimation(8);
			
			}
			else if ((actionMask&(1<<Canvas.LEFT))!=0 || this.lastKey==KEY_NUM1)
			{						
				// Walk left
				this.player.walk(-1);
			}
			else if ((actionMask&(1<<Canvas.RIGHT))!=0 || this.lastKey==KEY_NUM3) 
			{
				// Walk right
				this.player.walk(1);
			}
			else if (((actionMask&(1<<Canvas.UP))!=0) && ((this.player.animation!=2 && this.player.animation!=3) || this.player.onLadder))
			{
				if (this.player.onLadder)
				{
					// Climb up
					if (this.player.animation!=11) this.player.animation=-1;
					this.player.climb(-2);
				} else
				{
					// Jump up
					if (this.player.animation!=2) this.player.animation=-1;
					this.player.jump();
				}
			}
			else if (((actionMask&(1<<Canvas.DOWN))!=0) && ((this.player.animation!=2 && this.player.animation!=3 && !this.player.isBusy()) || this.player.onLadder))
			{
				if (this.player.onLadder)
				{
					// Climb down
					if (this.player.animation!=11) this.player.animation=-1;
					this.player.climb( 2);
				} else
				{
					// Crouch
					if (this.player.animation!=6) this.player.animation=-1;
					this.player.crouch();
				}
			}
			else if (this.player.animation!=2 && this.player.animation!=3 && !this.player.isBusy())
			{
				// Stand still
				if (this.player.animation!=0) this.player.animation=-1;
				this.player.idle();
			}
			
		}
		else 
		{ 
			 setActive(true);
		}
    }
    
    public Image objImage = null;
    /**
     * Close down the game.
     */
    public static void shutdown() {
        GameCanvas.running = false;
        GameCanvas.paused = false;   
        GameCanvas.showingMenu=false;
        GameCanvas.crashed=false;
    }
      
	
	 public final void returnToMenu()
	 {
		// Clean up
		for (int index = 0; index < GameCanvas.sprites.length; index++) GameCanvas.sprites[index] = null;
		ResourceLoader.clearCache();


		if (this.layerManager!=null)
		{
			while (this.layerManager.getSize() > 0)
			{
				this.layerManager.remove(this.layerManager.getLayerAt(0));
			}
		}

		this.foreground=null;
		this.background=null;
		GameCanvas.tileMap=null;
		this.player=null;
		this.textBox=null;
		GameCanvas.message="";
		JAmain.collectGarbage();
		// *****
		JAmain.collectGarbage();
		this.pendingAction = 0;
		
		this.menu.showMainMenu("inb.png","int.png");
		GameCanvas.showingMenu=true;
		// *****

		GameCanvas.crashed=false;
	 }

	 public TextBox textBox = null;
	 
	  public final void setActive(boolean on)
		{
			// The pause menu is not opened while paused or after shutdown, and false only hides
			// the menu.
			if (on && !GameCanvas.paused && GameCanvas.running) {menu.showPauseMenu();GameCanvas.showingMenu=true;}
			if(!on) GameCanvas.showingMenu=false;
		}
		 
		public byte pendingAction = 0;
			
	/**
	 * Called from the game loop between frames, never from paint. pendingAction is set by keys 9
	 * and 7, by passage tiles 126 and 127 and by a closed level-cleared message. There is no
	 * level before 1 or after 17, so a change past them is dropped.
	 */
	private void changeLevel(int direction)
	{
		if (direction>0 ? GameCanvas.level>=17 : GameCanvas.level<=1) {this.pendingAction=0;return;}
		// Flags that we are loading resources
		this.loading=true;
			
		if (direction>0) GameCanvas.level++;
		else GameCanvas.level--;
		
		this.loadLevel(GameCanvas.level);
		
		// Not loading anymore
		this.loading=false;
    	
		// Action is now done, so set back to zero
		this.pendingAction=0;
	}
	
public static InputStream levelStream=null;

/**
 * Loads level n, 1 to 17, where every per-level array is indexed n-1. The stats of the player
 * leaving the previous level are saved under the new level number before that player is dropped,
 * so a restored game starts at the beginning of that level with those stats.
 */
private void loadLevel(int level)
{
	GameCanvas.debugCode=10001;
		try 
		{

			for (int counter=0; counter<GameCanvas.sprites.length; counter++) GameCanvas.sprites[counter] = null;
			if (this.player!=null)
			{
				this.savedHealth=this.player.health;
				this.savedCoins=this.player.coins;
				this.savedScore=this.player.score;
				
				// Save the progress
				String data=String.valueOf(level)+";"+String.valueOf(this.savedHealth)+";"+String.valueOf(this.savedCoins)+";"+String.valueOf(this.savedScore)+";";
				
				// Initializes the save system
				GameUtils.openStore("JAPinocchio");
				
				// Save data
				GameUtils.saveString(data);
				
				// Closes the save system
				GameUtils.closeStore();
				// The saved stats also carry over to the new player, because spawnPlayer applies
				// them when this flag is set.
				this.restoredFromSave=true;
			}
			
			// Clean up any remaining resources
			ResourceLoader.clearCache();
			this.player=null;
			
			
			// Set the progress to 5%
			this.loadProgress=5;
			this.flushGraphics();
			
			// Reset the view
			this.viewX=0;
			this.viewY=0;
			
			// Remove all remaining layers from the layermanager
			if (this.layerManager!=null)
			{
				while (this.layerManager.getSize() > 0)
				{
					layerManager.remove(layerManager.getLayerAt(0));
				}
			}
		
			
			// Make sure that all remaining layers are dereferenced
			this.foreground=null;
			this.background=null;
			
			JAmain.collectGarbage();
			
			// Create a new level Image
			this.levelImage=ResourceLoader.getImage(GameCanvas.resourcePath+GameCanvas.levelNames[level-1]+".png", JAmain.cacheit);
       
			// Clean up the collected garbage
			JAmain.collectGarbage();
			
			// Set the progress to 10%
			this.loadProgress=10;
			this.flushGraphics();
		
			// ****
			this.loadLevelMap();
			///*** LEVEL STORY MESSAGE
			this.textBox=null;
			if (this.levelStories[level-1]!="")
			{
				int boxheight=40;
				Font font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
				if (level==1) boxheight=80;
				this.textBox = new TextBox(this.levelStories[level-1],0, font.getHeight()+font.getHeight(), 124, boxheight, 4, 6,font, this.textColor);
			}
			this.clearedCount=0;
			// ****

			// Clear the coin dust
			this.coinSparks=null;
			// Final Clean up
			JAmain.collectGarbage();
	
			// Progress 100%
			this.loadProgress=100;
			this.flushGraphics();			
			
        } catch (OutOfMemoryError ooe) {
			this.textBox=null;
        	// After an error, crashed stays set, so paint shows the error box with the memory in
        	// use.
        	GameCanvas.errorTitle="OOM:"+ooe;
        	GameCanvas.debugInfo=String.valueOf(this.runtime.totalMemory()-this.runtime.freeMemory());
			GameCanvas.crashed=true;
        } catch (Exception ex) {
			this.textBox=null;
	    	GameCanvas.errorTitle="GAE:"+ex;
	    	GameCanvas.debugInfo=String.valueOf(this.runtime.totalMemory()-this.runtime.freeMemory());
    		GameCanvas.crashed=true;
        }
	}
    
    /**
     * A player is created only when none exists, and loadLevel always clears it. A new player
     * starts with 100 health and 0 coins.
     */
    private void spawnPlayer()
    {
		GameCanvas.debugCode=10002;
		// Create the game character
		if (this.player==null)
		{
			// levelImage is borrowed to load the player image and then released.
			this.levelImage=ResourceLoader.getImage(GameCanvas.resourcePath + "1"+".png", JAmain.cacheit);
			this.player=new PlayerSprite(this.levelImage, GameCanvas.playerFrameCount, this.levelImage.getWidth()/GameCanvas.playerFrameCount, this.levelImage.getHeight());
			this.levelImage=null;
			this.player.soundManager=this.sound;
			
			GameSprite.loadSharedImage(GameCanvas.resourcePath+"a"+".png",2);
			GameSprite.setSharedFrame(1);
			this.player.timer=0;

			this.player.setHealth(100);
			
			this.player.setCoins(0);
		} 

		// Sets the player into the standing state
		this.player.setAnimation(0);
		
		
		// Sets the collision rectangle
		this.player.defineReferencePixel(this.player.getWidth()/2, this.player.getHeight()/2);
		this.player.defineCollisionRectangle((this.player.getWidth()/4), 0, this.player.getWidth()/2, this.player.getHeight());
		
    	// Keep the player inside the tile map
    	if ((this.player.getX()+this.player.getWidth())>=GameCanvas.mapColumns*23) this.player.setPosition(this.player.getX()-this.player.getWidth(), this.player.getY());
	   	if (this.player.getX()<0) this.player.setPosition(0, this.player.getY());
	   	
		// Add collision layers
		this.player.setCollisionLayers(this.background, this.foreground);
		
		// Inform the player about the dimension of the tile map
		this.player.setMapSize(GameCanvas.tileMap.length,GameCanvas.tileMap[0].length);
		
		// Add player to spriteManager
		this.player.setLayerManager(this.layerManager);
		
		// Add to the list
		this.layerManager.insert(this.player, 0);
		
		if(this.restoredFromSave)
		{
			this.player.setHealth(this.savedHealth);
			this.player.setCoins(this.savedCoins);
			this.player.score=this.savedScore;
		}
		
		// Find the start location of the player
		
		for (int xpos=0; xpos<GameCanvas.tileMap.length; xpos++)
		{
			for (int ypos=0; ypos<GameCanvas.tileMap[0].length; ypos++)
			{
				
				// Get the first spawning place for the player
				if (GameCanvas.tileMap[xpos][ypos]==-2)
				{
					GameCanvas.startPosition[0]=xpos*23;
					GameCanvas.startPosition[1]=ypos*23;
					
					// Reset the start tile
					GameCanvas.tileMap[xpos][ypos]=0;
					// break leaves only the row loop, so when several columns hold a -2 marker the
					// highest column wins. With no marker, the previous level's startPosition is
					// kept.
					break;
				}
								
			}
		}
				
		// Set the progress to 95%
		this.loadProgress=95;
		this.flushGraphics();
		
		// Go to the startposition
		this.player.setPosition(GameCanvas.startPosition[0], GameCanvas.startPosition[1]- this.player.getHeight());
		
		int posx=(this.player.getX()/ 23);
		int posy=((this.player.getY()+ this.player.getHeight())/ 23);
		
		// Change direction when starting beside a tile of type 40
		if ((posx-1>=0 && GameCanvas.tileMap[posx-1][posy]==40) || ((posx+1)<GameCanvas.tileMap.length && GameCanvas.tileMap[posx+1][posy]==40)) this.player.setDirection(-1);
		
		
    }

    // Teleport the player when touching a passage tile, or change the level on tiles 126 and 127
    private void checkPassage(int tile, int xPos, int yPos)
    {
    	// Acts only while the player overlaps the 23-pixel cell. 126 goes back a level and 127
    	// forward, through pendingAction. Any other passage id moves the player to the cell
    	// holding id+1, so entering 45 exits at 46. Because break leaves only the row loop, the
    	// exit in the highest column is used.
    	if (!GameUtils.rectsOverlap(xPos*23, yPos*23, 23, 23, this.player.getX(), this.player.getY(), this.player.getWidth(), this.player.getHeight())) return;
    	if (tile==126)
    	{
    		this.pendingAction=-1;
    		return;
    	}
    	if (tile==127)
    	{
    		this.pendingAction=1;
    		return;
    	}
    	for (int xpos=0; xpos<GameCanvas.tileMap.length; xpos++)
    	{
    		int targetX=xpos*23;
    		for (int ypos=0; ypos<GameCanvas.tileMap[0].length; ypos++)
    		{
    			// The exit of a passage is the next tile id
    			if (GameCanvas.tileMap[xpos][ypos]==tile+1)
    			{
    				this.player.setPosition(targetX, ypos*23-this.player.getHeight());
    				PlayerSprite.walkCounter=0;
    				break;
    			}
    		}
    	}
    }

    private void loadLevelMap()
    {
    	GameCanvas.tileMap=null;
    	String mapName="Map"+(GameCanvas.level-1);
    	this.loadProgress=18;
    	this.flushGraphics();
    	// All three maps of the level come from one LEV.PAK stream, in layer order 0 (scenery), 1
    	// (background) and 2 (objects). The stream is closed only after the last one. Level n uses
    	// the map named Map(n-1).
    	GameCanvas.levelStream=this.getClass().getResourceAsStream(GameCanvas.resourcePath+"LEV.PAK");
    	GameCanvas.debugCode=10003;
    	this.loadProgress=19;
    	this.flushGraphics();
    	
    	// Scenery layer
    	this.buildLayer(1, GameUtils.readTiles(GameCanvas.levelStream, mapName, 0), 23, 23);
    	this.levelImage=null;
    	JAmain.collectGarbage();
    	this.loadProgress=20;
    	this.flushGraphics();
    	try
    	{
    		// The background layer gets a blank 736 by 23 strip, 32 tiles of 23 pixels, as its
    		// image. Paint hides this layer, so it serves for collision only.
    		this.levelImage=Image.createImage(736, 23);
    	}
    	catch (Exception ex) {}
    	this.loadProgress=25;
    	this.flushGraphics();
    	
    	// Background layer with a blank tile image
    	this.buildLayer(2, GameUtils.readTiles(GameCanvas.levelStream, mapName, 1), 23, 23);
    	this.levelImage=null;
    	JAmain.collectGarbage();
    	this.loadProgress=40;
    	this.flushGraphics();
    	
    	// Object map
    	GameCanvas.tileMap=GameUtils.readTiles(GameCanvas.levelStream, mapName, 2);
    	try
    	{
    		GameCanvas.levelStream.close();
    		GameCanvas.levelStream=null;
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	JAmain.collectGarbage();
    	this.loadProgress=50;
    	this.flushGraphics();
    	
    	this.foreground.setPosition(0, 0);
    	this.background.setPosition(0, 0);
    	// The foreground is appended before the background, so the tile layers are always the last
    	// two and the background is at the bottom. spawnSprite counts on getSize()-2 being the
    	// slot just above them.
    	this.layerManager.append(this.foreground);
    	this.layerManager.append(this.background);
    	// The 138 by 161 view window is 10 pixels wider and 1 taller than the 128 by 160 play
    	// area, the same size paint uses.
    	this.layerManager.setViewWindow(0, 0, 138, 161);
    	JAmain.collectGarbage();
    	this.loadProgress=65;
    	this.flushGraphics();
    	this.spawnPlayer();
    	JAmain.collectGarbage();
    }
    
    private static final int[][] objectFrames={{0},{1},{2},{3},{4},{5},{6,7},{8,9,10,11},{12},{13},{14},{15},{16}};
    private static int lastCellValue=0;
    private static int d1FrameCount=7;
    private static int playerFrameCount=18;

    /**
     * Picks a sprite slot for an image id. It prefers a removed sprite with the same image, then
     * the highest-index removed sprite with another image, then the highest-index empty slot, and
     * otherwise returns -1. searchFlag stays true only when the first case returns, and
     * spawnSprite reads it as a second result.
     */
    private static int findFreeSpriteSlot(int imageId)
    {
    	int lastRemoved=-1, freeSlot=-1;
    	GameCanvas.searchFlag=true;
    	
    	for (int idx=0; idx<GameCanvas.sprites.length; idx++)
		{
			if (GameCanvas.sprites[idx]!=null)
			{
				// Is this sprite disabled?
				if (GameCanvas.sprites[idx].removed)
				{
					// Does the disabled sprite use the requested image?
					if (imageId==GameCanvas.sprites[idx].imageId)
					{
						// Then this is the spriteslot we want to use.
						return(idx);
					}
					else
					{
						// Overwritten on each match, so this ends as the last removed slot.
						lastRemoved=idx;
					}
				}
			}
			else
			{
				// Remember a free slot
				freeSlot=idx;
			}
		}
    	
    	GameCanvas.searchFlag=false;
    	
    	// Return the last disabled sprite, or the last free slot.
    	if (lastRemoved!=-1) return(lastRemoved);
		return(freeSlot);
    }

   /**
    * Index of the player in the layer manager. If it is -1, the +1 inserts in spawnSprite use
    * index 0.
    */
   private int playerLayerIndex()
    {
    	for (int counter=0; counter<this.layerManager.getSize(); counter++)
    	{
        	if (this.layerManager.getLayerAt(counter)==this.player) return(counter);
        }
    	
    	// This should never be reached.
    	return(-1);
   	}
    
    /**
     * Records, for each layer type 0 to 7, the lowest layer index (the frontmost) that holds a
     * sprite of that type. The scan runs from the back, so later writes win. Only layers of the
     * same class as sprites[0] are counted, so while slot 0 is empty every entry stays -1.
     */
    private void updateSpriteLayerIndex()
    {
    	// These are the layers
    	int totallayers=8;
    	
    	int layerCount=this.layerManager.getSize();
    	int counter, idx;
    	

    	if (this.spriteLayerIndex==null) this.spriteLayerIndex=new int[totallayers];
    	
    	// Reset the indices
    	for (counter=0;counter<totallayers; counter++) this.spriteLayerIndex[counter]=-1;
    	
    	// Remember the top-most layer index of each sprite layer type
    	for (idx=counter=layerCount-1;counter>=0;counter--)
    	{
			if (GameCanvas.sprites[0]!=null && this.layerManager.getLayerAt(counter).getClass().equals(GameCanvas.sprites[0].getClass())) this.spriteLayerIndex[((GameSprite)this.layerManager.getLayerAt(counter)).layerType]=counter;
    	}

    	return;
    }
    
    public static boolean searchFlag = false;
    
    /**
     * Creates or reuses a sprite for an object code at cell (xPos, yPos). The codes are: 1-14
     * enemies, 15-16 door, 17-29 objects from obj.png, 30-35 platforms, 36-38 d1 and 39-44 clouds.
     * Any exception clears the chosen slot, so no half-built sprite remains.
     */
    private void spawnSprite(byte tileObjectValue, int xPos, int yPos)
    {
       GameCanvas.debugCode=20005;
    	int spriteSlot=-1;
    	try
    	{	
			byte objectType=tileObjectValue;
			if (tileObjectValue>0)
			{
				String filename=null;
				int frameCount=0;
				int[] frames=null;
				int layerType=0;
				int imgOffsetX=0;
				int imgOffsetY=0;
				
				if (tileObjectValue<=14)
				{
					// Enemies: e1.png, e2.png etc
					filename=GameCanvas.resourcePath + tileNames[tileObjectValue-1]+".png";
					frameCount=tileFrameCounts[tileObjectValue-1];
					// Always use the standard frame sequence
					frames=null;
		
				}
				else if (tileObjectValue<=16)
				{
					// Door
					filename=GameCanvas.resourcePath + "porta"+".png";
					frameCount=3;
					frames=new int[] {0,1,2};
					layerType=5;
				}
				else if (tileObjectValue<=29)
				{
					// Object
					filename=GameCanvas.resourcePath + "obj"+".png";
					frameCount=15;
					// Codes 17 to 29 map to objectFrames entries 0 to 12.
					frames=objectFrames[tileObjectValue-17];
					layerType=7;
					
				}
				else if (tileObjectValue<=35)
				{
					// Platform
					final int[][] levelTileAnimFrames={{0},{1}};
					// Codes 30 to 35 give rev 0 to 5. Rev 0-2 use frame 0 and rev 3-5 use frame 1,
					// while rev mod 3 picks layer type 1, 2 or 4.
					byte rev=(byte)(tileObjectValue-30);
					
					filename=GameCanvas.resourcePath + "b_"+"plat"+".png";
					frameCount=2;
					if (rev<3)
					{
						frames=levelTileAnimFrames[0];
					}
					else
					{
						frames=levelTileAnimFrames[1];
					}
					if (rev==0 || rev==3)
					{
						layerType=1;
						imgOffsetY=-2;
					} else if (rev==1 || rev==4)
					{
						layerType=2;
						imgOffsetX=-2;
					} else if (rev==2 || rev==5)
					{
						layerType=4;
					}
				}
				else if (tileObjectValue<=38)
				{
					// Codes 36 to 38 pick spikeFrames rows 0 to 2.
					byte rev=(byte)(tileObjectValue-36);
					frameCount=d1FrameCount;
					filename=GameCanvas.resourcePath+ "d1"+".png";
					frames=spikeFrames[rev]; 
					layerType=3;
				}
				else if (tileObjectValue<=44) 
				{
					// Codes 39 to 44 each show a single frame, 0 to 5, of the 6-frame c.png.
					byte revb=(byte)(tileObjectValue-39);
					filename=GameCanvas.resourcePath + "c"+".png";
					frameCount=6;
					final int[] cloudAnim={revb};
					frames=cloudAnim;
					layerType=6;
				}
			
				// Codes above 44 leave filename null, so hashCode throws and the catch below
				// handles it.
				// Sprites sharing an image are matched by the hash of its file name.
				int id=filename.hashCode();
				int original=-1;
				
				spriteSlot=findFreeSpriteSlot(id);
				
				// Look for another sprite that already uses the same image
				if (!GameCanvas.searchFlag || (!GameCanvas.searchFlag && spriteSlot!=-1 && GameCanvas.sprites[spriteSlot]==null))
				{
					for (int counter=0; counter<GameCanvas.sprites.length; counter++)
					{
						if (GameCanvas.sprites[counter]!=null && counter!=spriteSlot)
						{
							if (GameCanvas.sprites[counter].imageId==id)
							{
								original=counter;
								break;
							}
						}
					}
				}
				
				// If available spriteslot found
				if (spriteSlot!=-1)
				{ 
					if (GameCanvas.sprites[spriteSlot]==null && original==-1)
					{
						// Create a new sprite of that type
						GameCanvas.sprites[spriteSlot]=new GameSprite(filename, ResourceLoader.getImage(filename, JAmain.cacheit), frameCount, frames, this.background, GameCanvas.mapColumns, GameCanvas.mapRows, this.layerManager, objectType);
						GameCanvas.sprites[spriteSlot].soundManager=this.sound;
					}
					else
					{
						// Reuse a disabled sprite with the same image
						if (GameCanvas.searchFlag) GameCanvas.sprites[spriteSlot].init(filename, null, frameCount, frames, this.background, GameCanvas.mapColumns, GameCanvas.mapRows, this.layerManager, objectType);
						else
						{			
							if (original!=-1)
							{	
								// If an identical image already exists simply copy it and set the animation
								GameCanvas.sprites[spriteSlot]=new GameSprite(GameCanvas.sprites[original],frames, GameCanvas.mapColumns, GameCanvas.mapRows, objectType);
							}
							else
							{	
								// Else replace the image
								GameCanvas.sprites[spriteSlot].init(filename, ResourceLoader.getImage(filename, JAmain.cacheit), frameCount, frames, this.background, GameCanvas.mapColumns, GameCanvas.mapRows, this.layerManager, objectType);
							}
						}
						GameCanvas.sprites[spriteSlot].soundManager=this.sound;
						
					}
						
					// Make sure that the sprite knows it's own index
					GameCanvas.sprites[spriteSlot].slot=spriteSlot;
							
					// Compute the sprite position
					int ypos=yPos*23;
					int xpos=xPos*23;
					
					if (layerType==3)
					{
						// d1 sprites other than code 38 are raised by three quarters of their
						// height. A 20-pixel sprite ends up with its top 15 pixels above the
						// cell's top edge, so its lower 5 pixels overlap the cell.
						if (objectType!=38) ypos=ypos-((GameCanvas.sprites[spriteSlot].getHeight()>>1)+(GameCanvas.sprites[spriteSlot].getHeight()>>2));
						else ypos=ypos-GameCanvas.sprites[spriteSlot].getHeight();
					}
					else
					{
						// All other sprites are placed above the tile
						ypos=ypos-GameCanvas.sprites[spriteSlot].getHeight();
					}
					
					// Set the position
					GameCanvas.sprites[spriteSlot].setPosition(xpos, ypos);
					GameCanvas.sprites[spriteSlot].setCollisionLayers(this.background, this.foreground);
					// Meta data
					GameCanvas.sprites[spriteSlot].layerType=layerType;
					GameCanvas.sprites[spriteSlot].tileX=xPos;
					GameCanvas.sprites[spriteSlot].tileY=yPos;
					GameCanvas.sprites[spriteSlot].baseY=ypos;
					GameCanvas.sprites[spriteSlot].offsetX=imgOffsetX;
					GameCanvas.sprites[spriteSlot].offsetY=imgOffsetY;
					// Position of the player in the layer
					GameCanvas.spriteIndex=playerLayerIndex();
					updateSpriteLayerIndex();
					
					// Determine where to place the new sprite in the layers
					if (layerType==0)
					{
						// Enemies are put right on top of the player
						this.layerManager.insert(GameCanvas.sprites[spriteSlot], GameCanvas.spriteIndex+1);
						GameCanvas.sprites[spriteSlot].activate();

					}
					else if (layerType==1 || layerType==2 || layerType==4)
					{
						// Put on top of the first enemy, otherwise on top of the player
						if (this.spriteLayerIndex[0]!=-1) this.layerManager.insert(GameCanvas.sprites[spriteSlot], this.spriteLayerIndex[0]+1);
						else this.layerManager.insert(GameCanvas.sprites[spriteSlot], GameCanvas.spriteIndex+1);

						
					}
					else if (layerType==3)
					{
						// Goes in front of the frontmost door (type 5) if there is one, otherwise
						// just above the two tile layers.
						if (this.spriteLayerIndex[5]==-1) this.layerManager.insert(GameCanvas.sprites[spriteSlot],this.layerManager.getSize()-2);
						else this.layerManager.insert(GameCanvas.sprites[spriteSlot], this.spriteLayerIndex[5]);
						
					}
					else if (layerType==5)
					{
						// Doors are put right above the tile layers
						this.layerManager.insert(GameCanvas.sprites[spriteSlot], this.layerManager.getSize()-2);
											
					}
					else if (layerType==6) this.layerManager.insert(GameCanvas.sprites[spriteSlot], GameCanvas.spriteIndex);
					else if (layerType==7)
					{
						// Put on top of the first enemy, otherwise on top of the player
						if (this.spriteLayerIndex[0]!=-1) this.layerManager.insert(GameCanvas.sprites[spriteSlot], this.spriteLayerIndex[0]+1);
						else this.layerManager.insert(GameCanvas.sprites[spriteSlot], GameCanvas.spriteIndex+1);
					
					}
				}
			}
		}
		catch (Exception ex)
		{
			// An error occurred, make sure that the slot doesn't have an half initialized object
			if (spriteSlot != -1) GameCanvas.sprites[spriteSlot]= null;
		}
    }

    
	/**
	 * Returns the object map value at a cell, or -1 while a live sprite spawned from that cell is
	 * present, which keeps the cell from spawning again. Values 126 and 127 are returned even
	 * then. A passage tile (above 44) hidden this way is stored in lastCellValue for updateTiles.
	 */
	private static byte tileAt(int xPos, int yPos) 
	{
		byte tileIndex=0;
				
		tileIndex=GameCanvas.tileMap[xPos][yPos];
    	if (tileIndex>125) return tileIndex;
        
       	// Look if there are any sprites on top of the location.
       	for (int idx=0; idx<GameCanvas.sprites.length; idx++)
        {
        	if (GameCanvas.sprites[idx]!=null)
        	{
        		if (!GameCanvas.sprites[idx].removed)
        		{
        			if (GameCanvas.sprites[idx].tileX==xPos && GameCanvas.sprites[idx].tileY==yPos) 
        			{
                    	if(tileIndex>44) GameCanvas.lastCellValue=tileIndex;
        				return -1;
        			}
        		}
        	}
		}
        
        return tileIndex;
    }
	
	/**
	 * Runs once per gameplay frame. It scans the cells near the view to spawn sprites from the
	 * object map, to trigger passage tiles and to swap the blinking tiles of the l1 tile set. It
	 * is skipped while loading or while a level change is pending.
	 */
	private void updateTiles(int level)
	{
		if (this.loading || this.pendingAction!=0) return;
		GameCanvas.debugCode=20004;
		
		// Visible tile area with a border of one tile
    	int abstilexpos=Math.abs(this.viewX/23)-1;
    	int abstileypos=Math.abs(this.viewY/23)-1;
		int columns=8, rows=9;
    	if (abstilexpos<0)
    	{
    		columns=8+abstilexpos;
    		abstilexpos=0;
    	} 
    	if (abstileypos<0)
    	{
    		rows=9+abstileypos;
    		abstileypos=0;
    	} 
    	
    	if (abstilexpos+columns>GameCanvas.mapColumns)	columns=GameCanvas.mapColumns-abstilexpos;
    	if (abstileypos+rows>GameCanvas.mapRows) rows=GameCanvas.mapRows-abstileypos;
    	
    	int height=(abstileypos+rows);
    	int width=(abstilexpos+columns);
    	for (int counter = abstilexpos; counter < width; counter++)
    	{
    		for (int idx2 = abstileypos; idx2 < height; idx2++)
    		{
    			// -1 means no value. tileAt overwrites it with the raw tile when a live sprite
    			// hides a passage tile, so passages still trigger under sprites.
    			GameCanvas.lastCellValue=-1;
    			byte actualIndex=GameCanvas.tileAt(counter, idx2);
    			if (GameCanvas.lastCellValue==-1) GameCanvas.lastCellValue=actualIndex;
    			// Check if special tiles to trigger
    			if (GameCanvas.lastCellValue>0)
    			{
    				if (GameCanvas.lastCellValue>44) this.checkPassage(GameCanvas.lastCellValue, counter, idx2);
    				else this.spawnSprite(actualIndex, counter, idx2);
    			}
    			
    			// Blinking tiles of the first tile set
    			if (this.blinkTimer<=0 && GameCanvas.levelNames[level-1].compareTo("l1")==0) 
    			{
					int cell=this.foreground.getCell(counter, idx2);
					if (cell==GameCanvas.firstTile) cell=GameCanvas.firstTile+1;
					else if (cell==GameCanvas.firstTile+1) cell=GameCanvas.firstTile;
					else if (cell==GameCanvas.secondTile) cell=GameCanvas.secondTile+1;
					else if (cell==GameCanvas.secondTile+1) cell=GameCanvas.secondTile;
					else if (cell==GameCanvas.thirdTile) cell=GameCanvas.thirdTile+1;
					else if (cell==GameCanvas.thirdTile+1) cell=GameCanvas.thirdTile;
					else if (cell==GameCanvas.fourthTile) cell=GameCanvas.fourthTile+1;
					else if (cell==GameCanvas.fourthTile+1) cell=GameCanvas.fourthTile;
					else if (cell==GameCanvas.fifthTile) cell=GameCanvas.fifthTile+1;
					else if (cell==GameCanvas.fifthTile+1) cell=GameCanvas.fifthTile;
					else if (cell==GameCanvas.sixthTile) cell=GameCanvas.sixthTile+1;
					else if (cell==GameCanvas.sixthTile+1) cell=GameCanvas.sixthTile;
	  				// Set the new tile in the layer
					this.foreground.setCell(counter, idx2, cell);
    			}
    			
    		}
	 	}
	 	
		// The swap happens when the timer is 0, and the timer then restarts at 3, so the blinking
		// tiles change every fourth frame.
		if (this.blinkTimer<=0) this.blinkTimer=3;
		else this.blinkTimer--;

        return;
	}
	
    /**
     * Clears the last pressed key.
     */
    public final void keyReleased(int key) {
    	this.lastKey=0;
       	return;
    }
	
	public final void keyPressed(int keyCode) {
	if (this.loading) return;		
		this.lastKey=keyCode;
		// Key 9 moves to the next level and key 7 to the previous one. The change happens in the
		// game loop.
		if (keyCode==KEY_NUM9) 
		{
			// Skip to the next level
			this.pendingAction=1;
		} else if (keyCode==KEY_NUM7)
		{
			// Go back to the previous level
			this.pendingAction=-1;	
		}
		super.keyPressed(keyCode);
		
	}
	
	public int blinkTimer=3;

	public static int spriteIndex=-1;
	
	public static String debugInfo="";
	/**
	 * Computed once at class initialisation from frameRate, which must stay declared above this
	 * line. Changing frameRate later does not change the delay; 1000 / 20 = 50 ms.
	 */
	private static final int frameDelay = 1000 / frameRate;
	
    /**
     * Paints the menu, the loading screen, the shop, the level or the end screen.
     * 
     * @param g Graphics
     */
	public final void paint(Graphics g)
	{
		this.currentGraphics=g;
		
		if (GameCanvas.paused) return;

		if (GameCanvas.crashed)
		{
			this.drawMessageBox(g);
			return;
		}
		
		try
		{
			
			if (GameCanvas.paused) return;
			
			// Fill background with color
			this.backBuffer.setColor(0x000000); 
			this.backBuffer.fillRect(0,0,this.getWidth(), this.getHeight());
			
			// Draw the menu if showing that
			if (GameCanvas.showingMenu)
			{
				GameCanvas.debugCode=20001;
				if (this.menu==null)
				{
					// The menu is created on the first menu frame and painted from the next one.
					this.menu=new MenuScreen(this, GameCanvas.resourcePath, GameCanvas.basePath, "inb.png", "int.png");
				}
				else
				{
					this.menu.paint(g, 128, 160);
				}
				this.handleInput();
				return;
			}
			
			// Move to the centered play area
			g.translate(GameCanvas.offsetX,GameCanvas.offsetY);
						
	  		g.setClip(0,0,128, 160);
	  		
			if (this.loading)
			{		
				GameCanvas.debugCode=20002;
				g.setColor(0x000000);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				// Bar width in pixels: 50 percent gives 62 of 124.
				int loadwidth=this.loadProgress*(124)/100;
		        g.setColor( 0x888888 );
		        g.fillRect(3,76,124,10);
				g.drawString("LOADING", 64-Font.getDefaultFont().stringWidth("LOADING")/2, 75-Font.getDefaultFont().getHeight(), Graphics.LEFT|Graphics.TOP);
				g.setColor(0x882288);
				g.fillRect(2, 75, loadwidth, 10);
				// Reset the position
				g.translate(-GameCanvas.offsetX,-GameCanvas.offsetY);

				return;
			}
		 	
			// Shop screen
			if (this.shopMode>0)
			{
				GameCanvas.debugCode=20003;
				// Shop is open
				this.drawShop(g);
				this.handleInput();
					
				// Reset the position
		  		g.setClip(0,0,128, 160);
									
				g.translate(-GameCanvas.offsetX,-GameCanvas.offsetY);
				
				return;
			}
			
			// Gameplay until the end screen is shown
			if (!this.endingShown)
			{
				// Tile updates
				this.updateTiles(GameCanvas.level);
											
				// Update all sprite events
				this.updateSprites(g);
				// Handle user input
				this.handleInput(); 			
				// Update the player, which may open a shop
				if (this.textBox==null || this.player.health<=0) this.shopMode=this.player.updateAndPaint(this.backBuffer);
				
				// 69 is half of the 138-pixel view width, so the player stays centred in the view
				// window.
				int halfscreenwidth=69-(this.player.getWidth()>>1);
				int halfscreenheight=80-(this.player.getHeight()>>1);
				
				this.viewX=this.player.getX()-halfscreenwidth;
				this.viewY=this.player.getY()-halfscreenheight;
				// Keeps the view inside the playfield
				
				if (this.viewX<0) this.viewX=0;
				if (this.viewY<0) this.viewY=0;
	
				// The upper clamp runs after the lower one, so a map narrower than 138 pixels or
				// lower than 161 ends with a negative view offset. A map 40 columns wide is 920
				// pixels, so viewX stops at 782.
				if (this.viewX+128+10<(GameCanvas.mapColumns*this.background.getCellWidth())) {}
				else this.viewX=(GameCanvas.mapColumns*this.background.getCellWidth()) -128-10;
				if (this.viewY+160+1<(GameCanvas.mapRows*this.background.getCellHeight())) {}
				else this.viewY=(GameCanvas.mapRows*this.background.getCellHeight())-160-1;
				
				// Hide the background layer while painting
				this.background.setVisible(false);
				// The background layer uses a blank tile image and only serves collision, so it is
				// hidden while the layers are painted.
				this.layerManager.setViewWindow(this.viewX, this.viewY, 128+10,160+1);
				
				// Apply the screen shake offset
				this.backBuffer.translate(this.shakeX,this.shakeY);
				
				this.backBuffer.setClip(0,0,128+10,160+1);
				this.layerManager.paint(this.backBuffer, 0, 0);

				// Update all coin sparks
				this.updateCoinSparks();
						
				// Level icon in the top right corner
				byte item=-1;
				int frames=iconImage.getWidth()/iconFrames;
			    
				if (GameCanvas.level==4 ) item=0;
				else if (GameCanvas.level==5 || GameCanvas.level==10) item=1;
				else if (GameCanvas.level==14) item=3;
		
				
				if (item!=-1)
				{
					this.backBuffer.setClip(128+10-frames,0,frames,this.iconImage.getHeight());
					this.backBuffer.drawImage(this.iconImage, 128+10-frames-frames*(item),0, Graphics.LEFT|Graphics.TOP);
				}
					
				this.backBuffer.setClip(0,0,128+10,160+1);
				
				// END stop shake
				this.backBuffer.translate(-this.shakeX,-this.shakeY);
				
				// Put the background manager layer back on point
				this.background.setVisible(true);
				
				// Draw score, coins and health
				this.drawHud();
		   		
				// Copies the off-screen buffer behind backBuffer onto g. Only what is drawn on g
				// after this appears over it.
				super.paint(g);
					
		  		g.setClip(0,0,128, 160);
		  		
		  		// Draw health bars of hurt enemies
		  		int spritecount=GameCanvas.sprites.length;
				for (int counter=0; counter<spritecount; counter++)
				{
					if (GameCanvas.sprites[counter]!=null)
		       		{
		       			if (GameCanvas.sprites[counter].isVisible() && GameCanvas.sprites[counter].layerType==0)
		       			{            				       				
		           			if(GameCanvas.sprites[counter].animation==9)
		    	    		{
		    	    			// Draw the red background bar
		    	    			g.setColor(0xFF0000);
		    	        		g.fillRect(GameCanvas.sprites[counter].getX()-this.viewX+GameCanvas.sprites[counter].getWidth()/4, GameCanvas.sprites[counter].getY()-6-this.viewY,GameCanvas.sprites[counter].getWidth()/2, 2);
		    	    			// Draw the amount of health left
		    	    			g.setColor(0xFFFF00);
		    	        		// Computed left to right: a 24-pixel enemy with 30 of 60 health
		    	        		// gets 12*30/60 = 6 pixels.
		    	        		g.fillRect(GameCanvas.sprites[counter].getX()-this.viewX+GameCanvas.sprites[counter].getWidth()/4, GameCanvas.sprites[counter].getY()-6-this.viewY,GameCanvas.sprites[counter].getWidth()/2*GameCanvas.sprites[counter].health/GameCanvas.sprites[counter].maxHealth,2);
		    	    			// Draw a border around the bar
		    	    			g.setColor(0xFFFFFF);
		    	    			g.drawRect(GameCanvas.sprites[counter].getX()-this.viewX+GameCanvas.sprites[counter].getWidth()/4-1, GameCanvas.sprites[counter].getY()-6-this.viewY-1,GameCanvas.sprites[counter].getWidth()/2+1,3);
		        			}
		       			}
					}
				}

				
				if (GameCanvas.message!="" && this.textBox==null)
				{
					int boxheight=40;
					
					// On death the box is shorter and closes by itself.
					if (this.player.health<=0) boxheight=20;
					Font font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
							
					this.textBox = new TextBox(GameCanvas.message,0, 5, 124, boxheight, 4, 4,font, this.textColor);
					// Make sure to autoclick the textbox message on death
					if (this.player.health<=0) TextBox.setAutoClose(4);
				}
				
			   	if (this.textBox!=null)
		       	{
		       		boolean result=this.textBox.draw(g);
			       	if (this.player.health>0) 
			       	{
			       		// Show the speaker icon and keep the player still
						g.setClip(this.textBox.left+this.textBox.width-frames,this.textBox.top+this.textBox.height-(this.iconImage.getHeight()>>1),frames,this.iconImage.getHeight());
						g.drawImage(this.iconImage,this.textBox.left+this.textBox.width-frames*(iconFrame)-frames,this.textBox.top+this.textBox.height-(this.iconImage.getHeight()>>1), Graphics.LEFT|Graphics.TOP);
						PlayerSprite.walkCounter=0;
						this.player.setAction(0, true);
						
			       	}
			       	if (result)
			       	{
			       		this.textBox=null;
			       		if (GameCanvas.message!="") {GameCanvas.message="";
			       		// A closed message moves to the next level when the player is alive and
			       		// not on level 17. On death it returns to the menu, and on level 17 it
			       		// shows the ending.
			       		if (GameCanvas.level!=17 && this.player.health>0) {this.pendingAction=1;} else if (this.player.health<=0) {this.returnToMenu();}
			       		else if (GameCanvas.level==17) this.endingShown=true;
			       		}
			       	}
		       	}
				g.translate(-GameCanvas.offsetX,-GameCanvas.offsetY);
			}
			else
			{
				g.setColor(0x000099);
				g.fillRect(0,0,128,160);
				
				// Show the end image
				
				if (this.endImage==null)
				{
					// Free the level before loading the end image
					this.foreground=null;
					this.background=null;
					// The level is released before end.png is loaded to make room for it.
					GameCanvas.tileMap=null;
					JAmain.collectGarbage();
					this.endImage=ResourceLoader.getImage(GameCanvas.resourcePath+"end.png", JAmain.cacheit);
				}
				
				int xpos=(128-this.endImage.getWidth())/2;
				int ypos=160-this.endImage.getHeight();

				g.drawImage(this.endImage, xpos, ypos, Graphics.TOP|Graphics.LEFT);
		       
			
				int code=0;
				if (this.lastKey!=0) code=getGameAction(this.lastKey);
				if (code==Canvas.FIRE)
				{
					// Remove the end screen, take the key, and go back to the menu
					this.lastKey=0;
					this.endingShown=false;
					this.endImage=null;
					this.returnToMenu();
				}
				
				if (this.textBox==null)
				{
					Font font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
				
					this.textBox = new TextBox("^:^a:CONGRATULATIONS|^:You Become A Real Boy!",0 , 0, 128, 40,0,0, font, 0x800);				
					this.textBox.setColors(0, 0x99FF00,0xFFCCFF,0,-1,0);
				}
				else
				{
					this.textBox.draw(g);
				}
		       	
		  		g.setClip(0,0,128, 160);
		  		
				g.translate(-GameCanvas.offsetX,-GameCanvas.offsetY);
				
			}
			
   		} catch (OutOfMemoryError oom)
   		{

   			// Get a snapshot of the memory
   			JAmain.collectGarbage();
   			GameCanvas.debugInfo=String.valueOf(this.runtime.totalMemory()-this.runtime.freeMemory());
   	   		// Enable the error mode
   	    	this.textBox=null;
   			// With crashed set, the next paint shows drawMessageBox instead of the game.
   			GameCanvas.crashed=true;	
   	    		
   			// Set the error data
	    	GameCanvas.errorTitle="OOM:"+oom.toString()+"|"+GameCanvas.debugInfo;
   	   		// Reset the screen
   			g.setColor(0x000000);
		    g.fillRect(0,0,128, 160);
   			System.out.println(oom);			   				
			
        } catch (Exception ex)
        {
   			// Get a snapshot of the memory
   			JAmain.collectGarbage();
   			GameCanvas.debugInfo=String.valueOf(this.runtime.totalMemory()-this.runtime.freeMemory());
   			// Enable the error mode
    		this.textBox=null;
   			GameCanvas.crashed=true;	
    			
   			// Set the error data
    		GameCanvas.errorTitle="GAE::"+ex.toString()+"|"+GameCanvas.debugInfo;
   			// Reset the screen
   			g.setColor(0x000000);
		    g.fillRect(0,0,128, 160);
	        System.out.println(ex);
		}
	}
	
	public boolean endingShown=false;
	
	public Image endImage=null;
	
	/**
	 * Updates every live sprite, resolves hits between the player and enemies (layer type 0), and
	 * retires sprites that died or finished. Sprites do not move while a dialog is shown, but hits
	 * are still checked.
	 */
	private void updateSprites(Graphics g)
	{
		if (this.loading) return;
		GameCanvas.debugCode=20006;
		int dropX=0, dropY=0;
		int spritecount=GameCanvas.sprites.length;
  		for (int idx=0; idx<spritecount; idx++)
  		{
        	if (GameCanvas.sprites[idx]!=null && !GameCanvas.sprites[idx].removed)
        	{
        		boolean finished=false;
        		// Move and animate the sprite while no dialog is shown
        		if (this.textBox==null) finished=GameCanvas.sprites[idx].update(g, this.viewX, this.viewY, 138, 161, this.player);
        		if (GameCanvas.sprites[idx].layerType==0)
        		{
        			// The player hits the enemy
        			if (this.player.hits(GameCanvas.sprites[idx]))
        			{
        				GameCanvas.sprites[idx].animation=-1;
        				GameCanvas.sprites[idx].setAnimation(9);
        				GameCanvas.sprites[idx].damage(GameSprite.projectiles.damage);
        			}
        			// The enemy hits the player
        			if (!finished && GameCanvas.sprites[idx].hits(this.player))
        			{
        				this.player.animation=-1;
        				this.player.hurt();
        				this.player.damage(GameSprite.projectiles.damage);
        			}
        		}
        		// && binds tighter than ||. A sprite is retired when it is destructible with no
        		// health left, or when update reported it finished.
        		if (GameCanvas.sprites[idx].health<=0 && GameCanvas.sprites[idx].animFinished || finished)
        		{
        			if (GameCanvas.sprites[idx].animFinished)
        			{
        				// Clearing the spawning cell keeps the sprite from spawning there again.
        				GameCanvas.tileMap[GameCanvas.sprites[idx].tileX][GameCanvas.sprites[idx].tileY]=0;
        				dropX=GameCanvas.sprites[idx].getRefPixelX()/23;
        				dropY=GameCanvas.sprites[idx].getRefPixelY()/23;
        				if (GameCanvas.sprites[idx].layerType==0)
        				{
        					this.clearedCount++;
        					// A level is cleared by a type 12 enemy on level 8, a type 13 or 14
        					// enemy on any level but 17, or three defeated enemies on level 15 or
        					// 17. The message then leads to the next level, or on level 17 to the
        					// ending.
        					if (GameCanvas.sprites[idx].type==12 && GameCanvas.level==8 || (GameCanvas.sprites[idx].type==13 || GameCanvas.sprites[idx].type==14) && GameCanvas.level!=17 || (GameCanvas.level==15 || GameCanvas.level==17) && this.clearedCount>=3)
        					{
        						GameCanvas.message="^:Level Cleared!||^:^b:CONGRATULATIONS";
        					}
        					else
        					{
        						// Leave a random object behind
        						byte[] drops={17,20,21,22,24,26};
        						// The remainder lies in -5..5 before Math.abs, so the index is 0
        						// to 5.
        						byte pick=(byte)Math.abs(this.random.nextInt()%drops.length);
        						GameCanvas.tileMap[dropX][dropY]=drops[pick];
        					}
        				}
        			}
        			else if (GameCanvas.sprites[idx].type<45 && (GameCanvas.sprites[idx].type<30 || GameCanvas.sprites[idx].type>35))
        			{
        				// Put the object back into the map where it stopped
        				GameCanvas.tileMap[GameCanvas.sprites[idx].tileX][GameCanvas.sprites[idx].tileY]=0;
        				if (GameCanvas.sprites[idx].health>0)
        				{
        					dropX=GameCanvas.sprites[idx].getX()/23;
        					dropY=(GameCanvas.sprites[idx].getY()+GameCanvas.sprites[idx].getHeight())/23;
        				}
        				// Non-destructible objects other than platforms (30 to 35) are written
        				// back into the object map at the cell under their feet, so updateTiles
        				// spawns them there again later.
        				GameCanvas.tileMap[dropX][dropY]=(byte)GameCanvas.sprites[idx].type;
        			}
        			this.layerManager.remove(GameCanvas.sprites[idx]);
        			// Enemies (types 1 to 14) free their slot. Other sprites stay in it marked
        			// removed, so findFreeSpriteSlot can reuse their image.
        			if (GameCanvas.sprites[idx].type<=14) GameCanvas.sprites[idx]=null;
        			else GameCanvas.sprites[idx].setRemoved(true);
        		}
        	}
        }		
	}
	
	private void drawMessageBox(Graphics g)
	{
		Font font=null;
		
		// Move to the centered play area
		g.translate(GameCanvas.offsetX,GameCanvas.offsetY);
		g.setColor(0x000000);
		g.fillRect(0,0,128, 160);
		g.setColor(0xFFFFFF); 
		// Show the used memory
		g.drawString(GameCanvas.debugInfo, 2,2, Graphics.LEFT|Graphics.TOP);
		
		// Shows errorTitle, the stage code from debugCode and the memory in use. Closing the box
		// calls shutdown, which ends the game loop.
		String message=GameCanvas.errorTitle+": "+String.valueOf(GameCanvas.debugCode)+"|"+"^c:Retry";
		if (GameCanvas.errorTitle!="" && this.textBox==null)
		{
			font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);	
			this.textBox = new TextBox(message, 0,0, 128, 160,4,2, font, 0);
		}
		else if (this.textBox!=null)
		{
			if (this.lastKey!=0) this.textBox.handleKey(getGameAction(this.lastKey));
			boolean result=this.textBox.draw(g);
			if (result)
			{
				this.textBox=null;
				shutdown();
			}
		}
		g.translate(-GameCanvas.offsetX,-GameCanvas.offsetY);

	}
	
    /**
     * Force the screen to repaint itself.
     */
	public final void flushGraphics() 
	{
        // Repaints through paint and waits for it to finish. Each call therefore runs one full
        // frame, including the loading screen updates inside loadLevel.
        this.repaint();
        this.serviceRepaints();
	}
	
    /**
     * Game loop.
     */
	public final void run() 
	{
	   	// Start the game loop
	    while (GameCanvas.running) 
	    {
	        if (GameCanvas.paused) continue;

 		    // Each pass takes at least frameDelay, so a 30 ms frame sleeps another 20 ms.
 		    this.frameStartTime=System.currentTimeMillis();

            this.flushGraphics();

            this.frameEndTime=System.currentTimeMillis();
                        
            long time_slept = this.frameEndTime - this.frameStartTime;
            
            if (time_slept < GameCanvas.frameDelay) try
            {
                Thread.sleep(GameCanvas.frameDelay - time_slept);
            } catch (Exception ex) 
            {
            	ex.printStackTrace();
            }
            
            // Perform a level change
            
            if (this.pendingAction!=0) this.changeLevel(this.pendingAction);
            
	    };
	    
		// Clean up
		
		GameCanvas.sprites=null;
		// Reached once shutdown has cleared running.
		this.foreground=null;
		this.background=null;
		this.layerManager=null;
		this.backBuffer=null;
		GameCanvas.tileMap=null;
		this.player=null;
		this.gameThread=null;

		// Release memory
		JAmain.collectGarbage();
	
		// Notify the game is being stopped
	    this.host.notifyDestroyed();
	}
}
