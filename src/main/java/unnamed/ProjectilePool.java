/*
 * Keeps a set of projectile sprites cut from one sheet, each with its own velocity and step count.
 * spawn adds a shot to the given LayerManager, and each updateAndPaint call mirrors the shot to
 * face its direction, paints it, moves it and counts down its steps until the shot is removed.
 * removeCollided drops the first shot that hits a given sprite. The sprite and velocity vectors
 * stay index-aligned because removeAt deletes from both.
 */
package unnamed;

import EvsaRen.JAmain;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

// ProjectilePool.java - active projectile sprites and their velocities
public final class ProjectilePool
{
public int damage = 10;
	/**
	 * Each pool keeps its own sheet; its shots are cut from it.
	 */
	private Image sheetImage;

	/**
	 * Parallel lists: the element at i of velocities is a short[] of {x step, y step, remaining
	 * steps} for the sprite at i.
	 */
	private Vector sprites, velocities;
	public int frameIndex = 0;
	private int frameWidth, frameHeight;
	private LayerManager mManager;
	public ProjectilePool(String imageName, int frameCount)
    	{
	    this(ResourceLoader.getImage(imageName, JAmain.cacheit), frameCount);
	}

	private ProjectilePool(Image image, int frameCount)
	{
		this.frameHeight = image.getHeight();
		// Frames sit side by side on the sheet: a 64-pixel-wide sheet with 4 frames gives 16-pixel
		// frames.
		this.frameWidth  = image.getWidth()/frameCount;
		this.sheetImage = image;
		this.sprites = new Vector();
		this.velocities = new Vector();
	}
	
	/**
	 * The manager passed here replaces mManager, so later removals go to the manager from the most
	 * recent spawn. frameIndex is read only here, so changing it affects only shots spawned later.
	 */
	public final boolean spawn(int pos_x, int pos_y, int x_vel, int y_vel, LayerManager manager)
	{
		mManager = manager;
		Sprite obj;
		obj = new Sprite(sheetImage, frameWidth, frameHeight);
		obj.setFrame(frameIndex);
		// A higher LayerManager index is drawn further back, so the shot sits just behind the
		// layer at GameCanvas.spriteIndex.
		mManager.insert(obj, GameCanvas.spriteIndex+1);
		obj.defineReferencePixel(obj.getWidth()>>1, obj.getHeight()>>1);
		// Hit box starts a quarter of the way in and is a quarter wide at full height: a 16-pixel
		// frame collides only on x 4..8.
		obj.defineCollisionRectangle(obj.getWidth()>>2, 0, obj.getWidth()>>2, obj.getHeight());
		sprites.addElement(obj);
		// Integer division: x_vel 8 gives 15 steps. With both velocities zero the shot keeps 0
		// steps, so it is drawn once and removed.
		short[] vel = new short[]{(short)x_vel, (short)y_vel, 0};
		//Remaining steps so the shot covers about 120 pixels along its main axis
		if(Math.abs(vel[0]) > Math.abs(vel[1]))
			vel[2] = (short)Math.abs(120/vel[0]);
		else if(vel[1] != 0)
			vel[2] = (short)Math.abs(120/vel[1]);
		velocities.addElement(vel);
		obj.setPosition(pos_x, pos_y);
		return true;
	}
	
	/**
	 * Uses pixel-level-off rectangle tests and removes at most one shot per call, the first one in
	 * list order.
	 */
	public final boolean removeCollided(Sprite spriteInB)
	{
		int size = sprites.size();
		for(int i=0;i<size;i++)
		{
			if(((Sprite)sprites.elementAt(i)).collidesWith(spriteInB, false))
			{
				removeAt(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the sprite from the manager and both lists at the same index so that the parallel
	 * vectors stay aligned.
	 */
	private void removeAt(int i)
	{
		mManager.remove((Sprite)sprites.elementAt(i));
		sprites.removeElementAt(i);
		velocities.removeElementAt(i);
		sprites.trimToSize();
		velocities.trimToSize();
	}

	public final void updateAndPaint(Graphics g)
	{
		for(int i=0;i<sprites.size();i++)
		{
			// A positive x step mirrors the frame; a zero or negative step draws it unflipped.
			if(((short[])velocities.elementAt(i))[0] > 0)
				((Sprite)sprites.elementAt(i)).setTransform(Sprite.TRANS_MIRROR);
			else
				((Sprite)sprites.elementAt(i)).setTransform(Sprite.TRANS_NONE);
			((Sprite)sprites.elementAt(i)).paint(g);
			// A shot is painted one last time before removal, and the return stops this call, so
			// shots after it are neither painted nor moved until the next call.
			if(((short[])velocities.elementAt(i))[2] <= 0)
			{
				removeAt(i);
				return;
			}
			((Sprite)sprites.elementAt(i)).move(((short[])velocities.elementAt(i))[0],((short[])velocities.elementAt(i))[1]);
			((short[])velocities.elementAt(i))[2]--;
		} 
	}
}
