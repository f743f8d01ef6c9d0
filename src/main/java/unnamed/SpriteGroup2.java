package unnamed;

import EvsaRen.JAmain;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * Collection of moving particle sprites.
 */
public final class SpriteGroup2 {
    /**
     * Set only by the public constructor, after the delegated one returns; addSprite builds every
     * particle from this name and variant.
     */
    private String imageName = null;
    private int variant;

	public int defaultLife;

	/** 
	 * Frame given to newly added particles.
	 */
	public int colorIndex = 0;

	private Vector sprites;

	/** 
	 * Per particle: horizontal velocity, vertical velocity, remaining steps.
	 */
	private Vector motion;

	private SpriteGroup listener;

	/**
	 * The image is loaded once through ImageCache; the private constructor uses it only to set up
	 * the two parallel vectors.
	 */
	public SpriteGroup2(String imageName, int variant) {
	    this(ImageCache.getImage(imageName, JAmain.cacheit), variant);
	    this.variant = variant;
	    this.imageName = imageName;
	}

    private SpriteGroup2(Image image, int v) {
		defaultLife  = 10;
		int particleHeight = image.getHeight();
		int particleWidth = image.getWidth();
		sprites = new Vector();
		motion = new Vector();
	}
    
	/** 
	 * Adds a particle at the given position, registers it with the handler and sets its velocity.
	 */
	public final boolean addSprite(int x, int y, int horizontalVelocity, int verticalVelocity, SpriteGroup handler) {
		// The last handler passed is kept so removeAt unregisters particles from it.
		this.listener = handler;
			AnimatedSprite newSprite = new AnimatedSprite(imageName, variant);
			newSprite.frame = colorIndex;  // Choose graphical representation of particle.
			handler.insertSprite(newSprite, GameScreen.selectedIndex + 1);
			
			// Anchor at the sprite centre, e.g. a 16x8 sprite gets anchor (8,4); the hit box is
			// derived from a quarter of the width.
			newSprite.setAnchor(newSprite.width>>1, newSprite.height>>1);
			newSprite.setHitBox(newSprite.width>>2, 0, newSprite.width>>2, newSprite.height);	
			sprites.addElement(newSprite);			
			short motionArray[] = new short[3];
			
			
			// Velocities are stored as shorts, so values outside the short range wrap.
			motionArray[0] = (short)horizontalVelocity;
			motionArray[1] = (short)verticalVelocity;
			// lifetime in steps, based on the faster axis; a particle that does not move keeps 0
			if(Math.abs(motionArray[0]) > Math.abs(motionArray[1]))
			    motionArray[2] = (short) Math.abs(120/motionArray[0]);
			else if(motionArray[1] != 0)
		    	motionArray[2] = (short) Math.abs(120/motionArray[1]);
			// motion is kept index-aligned with sprites; removeAt drops both at the same index.
			// Lifetime example: velocities 6 and -2 give 120/6 = 20 steps.
			motion.addElement(motionArray);	
			((AnimatedSprite)sprites.lastElement()).setPosition(x,y);

		return true;
	}

	/** 
	 * Removes the first particle that collides with the given sprite.
	 */
	public final boolean removeIfHit(AnimatedSprite p) {
		// Caching the size is fine because the loop returns right after the first removal.
		int size = sprites.size();
		for(int i = 0; i < size; i++) 
	    	if(((AnimatedSprite)sprites.elementAt(i)).collidesWith(p)) {
		    	removeAt(i);
				return true;			    
		    }
	    return false;
	}

	/** 
	 * Removes the specified particle from the handler and the group.
	 */
	private void removeAt(int i){
	    listener.removeSprite((AnimatedSprite)sprites.elementAt(i));
	    sprites.removeElementAt(i);
	    motion.removeElementAt(i);
	    sprites.trimToSize();
	    motion.trimToSize();			    
	}
	
	/** 
	 * Draws and moves all particles in the group.
	 */
	public final void paint (Graphics g) {
		// When an expired particle is removed, painting stops for this call, so later particles
		// are neither drawn nor moved until the next call.
		for (int i = 0; i < sprites.size(); i++) {
			// Facing follows the sign of the horizontal velocity; zero counts as not positive.
			if(((short[])motion.elementAt(i))[0] > 0)
			    ((AnimatedSprite)sprites.elementAt(i)).flip = 2;
			else
			    ((AnimatedSprite)sprites.elementAt(i)).flip = 0;
			((AnimatedSprite)sprites.elementAt(i)).draw(g);
			// A particle is drawn once more with zero steps left, then removed.
			if(((short[])motion.elementAt(i))[2] <= 0)
			{
			    removeAt(i);
			    return;
			}
			((AnimatedSprite)sprites.elementAt(i)).move(((short[])motion.elementAt(i))[0],((short[])motion.elementAt(i))[1]);
			((short[])motion.elementAt(i))[2]--;
			
		}
	}


}
