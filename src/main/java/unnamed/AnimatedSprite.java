package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames sit in a grid on one image and are numbered left to right, top to bottom. Frame i is at
 * column i % columns, row i / columns.
 */
public class AnimatedSprite extends Sprite
{

// The sprite's anchor point
public int anchorX, anchorY;

public int[] defaultFrames;
public int[] customFrames;
public int frame;
// 2 draws the frames mirrored horizontally
public int flip=0;

// The frame width and height of this sprite
public int frameHeight, frameWidth;

// Collision rect of this sprite
public int hitX, hitY, hitW, hitH;

// Image path of this sprite
public String path;

// Amount of frames in this sprite
public int frameCount=0, totalFrames;

// A tag
public Integer tag;

private DirectGraphics directGraphics;

// Create a new AnimatedSprite from the specified AnimatedSprite
public AnimatedSprite(AnimatedSprite src)
	{
	this.anchorX = src.anchorX;
	this.anchorY = src.anchorY;
	// The frame arrays are shared with src, not copied. setFrameOrder and resetFrames assign new
	// arrays rather than writing into these.
	this.defaultFrames = src.defaultFrames;
	this.customFrames = src.customFrames;
	this.frame = src.frame;
	this.flip = src.flip;
	this.frameHeight = src.frameHeight;
	this.frameWidth = src.frameWidth;
	this.hitX = src.hitX;
	this.hitY = src.hitY;
	this.hitW = src.hitW;
	this.hitH = src.hitH;
	this.path = src.path;
	frameCount = src.frameCount;
	this.totalFrames = src.totalFrames;
	this.tag = src.tag;
	this.width = this.frameWidth;
	this.height = this.frameHeight;
	}

// Create a new AnimatedSprite from the image with the number of frames in a row
public AnimatedSprite(String path,int frameCount)
	{
	loadImage(path, frameCount, 0, 0);
	}

// Create a new AnimatedSprite from the image with the number of frames, frames in a row and amount of rows
public AnimatedSprite(String path,int frameCount,int framesPerRow,int framesPerColumn)
	{
	loadImage(path, frameCount, framesPerRow, framesPerColumn);
	}

// Get the image from the manager and count frames
public final void loadImage(String path, int frameCount, int framesPerRow, int framesPerColumn)
	{
      this.path = path;
	int w=0, h=0;
	
	// setFrameSize is called with no image, so totalFrames becomes frameCount.
	this.totalFrames = frameCount;
      Image image=ImageCache.getImage(path, true);
	if(framesPerRow == 0 && framesPerColumn == 0)
		{
		// For a single strip the frame width is the image width / frameCount, e.g. 96 px and 4
		// frames give 24 px. A frameCount of 0 throws ArithmeticException.
		w=image.getWidth() / frameCount;
		h=image.getHeight();
		}
	else
		{
            // A frameCount of 1 uses the whole image whatever grid sizes are passed.
            if(frameCount > 1)
      		{
      		w=image.getWidth() / framesPerRow;
      		h=image.getHeight() / framesPerColumn;
      		}
		else
			{
			w=image.getWidth();
			h=image.getHeight();
			}
		}
	setFrameSize(null, w, h);
	}


// Draw this sprite
public final void draw(Graphics g)
	{
	if(animated == false || path == null || path== "") return;

	directGraphics = DirectUtils.getDirectGraphics(g);
	
	int screenx=g.getClipX();
	int screeny=g.getClipY();
	int screenw=g.getClipWidth();
	int screenh=g.getClipHeight();
	// frame indexes the active order; the value stored there is the grid cell to draw.
	int frameIndex=this.getFrameOrder()[this.frame];
	int transform=0;
      if(this.flip == 2) transform=DirectGraphics.FLIP_HORIZONTAL;
      Image image=ImageCache.getCachedImage(path);
		
      int columns=image.getWidth() / frameWidth;


	int col = frameIndex % columns;
      // FLIP_HORIZONTAL mirrors the whole sheet, so the column is mirrored too: with 4 columns,
      // column 1 ends up at 2.
      if(this.flip == 2) col = columns-col-1;
	int row = frameIndex / columns;

	// The sheet is shifted so the wanted cell lands at posX,posY, and clipRect limits the output
	// to that one frame.
	int translateX=-frameWidth * col;
	int translateY=-frameHeight * row;

      // clipRect intersects the current clip; the saved clip is put back after drawing.
      g.clipRect(posX, posY, frameWidth, frameHeight);
	directGraphics.drawImage(image, posX+translateX, posY+translateY, Graphics.TOP | Graphics.LEFT, transform);
      g.setClip(screenx, screeny, screenw, screenh);
	}

// Check if this sprite collides with the specified AnimatedSprite
public final boolean collidesWith(AnimatedSprite sprite)
	{
	// A sprite with animated false never collides.
	if(sprite.animated == false || animated == false) return false;
	else return GameUtil.rectsOverlap(sprite.posX + sprite.hitX, sprite.posY + sprite.hitY, sprite.hitW, sprite.hitH, posX + hitX, posY + hitY, hitW, hitH);
	}

// Set the collision rect of this sprite
public final synchronized void setHitBox(int x, int y, int w, int h)
	{
	hitX = x;
	hitY = y;
	hitW = w;
	hitH = h;
	}


// Return the sprite's anchor X-position
public final int getAnchorX()
	{
	return posX + anchorX;
	}

// Return the sprite's anchor Y-position
public final int getAnchorY()
	{
	return posY + anchorY;
	}

// Set the sprite's anchor point
public final synchronized void setAnchor(int srcAnchorX, int srcAnchorY)
	{
	anchorX = srcAnchorX;
	anchorY = srcAnchorY;
	}

// Set the width & height of the sprite's frames
public final synchronized void setFrameSize(Image image, int frameWidth, int frameHeight)
	{
	// A new frame size resets the hit box to the full frame. The same size keeps a custom hit box.
	if(this.frameWidth != frameWidth || this.frameHeight != frameHeight)
		{
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		width = frameWidth;
		height = frameHeight;
		setHitBox(0, 0, frameWidth, frameHeight);
		}

	int previousCount = frameCount;
	if(image != null)
		frameCount = (image.getWidth() / this.frameWidth) * (image.getHeight() / this.frameHeight);
	else
		frameCount = this.totalFrames;

	if (previousCount <= this.frameCount)
		{
		// As many frames as before or more: an existing custom order is kept; the default order
		// is rebuilt only when there is no custom one. Fewer frames drop both and restart at 0.
		if(customFrames == null) resetFrames();
		}
	else
		{
		this.customFrames = null;
		resetFrames();
		this.frame = 0;
		}
	}

private void resetFrames()
	{
	// The default order is 0 to frameCount-1.
	defaultFrames = new int[frameCount];
	for(int i = 0; i < frameCount; i += 1)
		defaultFrames[i] = i;
	}

private int[] getFrameOrder()
	{
	if(customFrames != null) return customFrames;
	else return defaultFrames;
	}

public final int getFrameOrderCount()
	{
	return getFrameOrder().length;
	}

// Go to the next frame
public final void nextFrame()
	{
	// Wraps to the first entry: with 4 entries, 3 goes to 0. An empty order throws
	// ArithmeticException.
	frame = ++frame % getFrameOrderCount();
	}

// Set the order to draw the frames in
public final void setFrameOrder(int[] frameSequence)
	{
	// Restarting at 0 keeps frame a valid index into the new order.
	frame = 0;
	if(frameSequence == null)
		{
		customFrames = null;
		resetFrames();
		}
	else
		{
		customFrames = new int[frameSequence.length];
		// Copied, so later changes to the caller's array do not alter the animation.
		System.arraycopy(frameSequence, 0, customFrames, 0, frameSequence.length);
		}
	}

}
