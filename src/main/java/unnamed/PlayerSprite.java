/*
 * Drives the player sprite one game tick at a time. Input methods such as walk, jump, crouch and
 * hurt choose an animation id, which indexes frameSequences. updateAndPaint then plays that
 * animation and moves the sprite using the per-frame tables. It also resolves tile collisions and
 * hazard damage, and reports a finished door knock. setAction switches only when animation is -1
 * or when forced, so some handlers clear animation to -1 first. walkCounter, invulnerable,
 * bouncing, currentTile and pickupId are static, so that state is shared and can be set from
 * outside.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

public final class PlayerSprite 
	extends GameSprite
{			
	// frame sequences, indexed by animation id.
	private static final int[][] frameSequences = 
	{	
		{ 0, 0, 0, 0, 0, 1, 1, 1, 1 },
		{ 2, 0, 3, 0 },
		{ 5, 5, 5, 5, 5, 5, 5 },
		{ 5 },
		{ 7, 7, 7, 0, 0 },
		{ 17 },
		{ 6 },
		{ 4, 4, 4, 0 },
		{ 8, 8, 8, 0 },
		{ 15, 15, 15, 15, 15, 16, 16 },
		{ 9, 9, 10, 10, 9, 9, 10, 10, 10, 10 },
		{ 11, 11, 12, 12 },
		{ 13, 13, 13, 14, 14, 14 },
	};

	/**
	 * Indexed by walkCounter and used as the horizontal pixels per tick outside hops and hurts, so
	 * speed ramps up from 0 to 3. For example, three walk calls give walkCounter 3 and a step of
	 * 2.
	 */
	private static final int[] walkStep = { 0, 1, 1, 2, 2, 2, 3 };	
	/**
	 * Indexed by frame during animation 2, the hop. Its seven entries match the seven frames of
	 * that sequence and sum to -23, and each is applied on every tick its frame is shown.
	 */
	private static final int[] walkOffsetY = { -9, -6, -4, -2, -1, -1, 0 };
	
	/**
	 * Indexed by walkCounter during a hop, so a hop started at full walking speed (walkCounter 6)
	 * moves 4 px per tick, while a hop from standing moves 0.
	 */
	private static final int[] jumpX = { 0, 1, 2, 2, 3, 3, 4 };
	/**
	 * Indexed by frame during animation 9, whose sequence has seven frames. The offsets sum to 0,
	 * so a stagger ends at its starting height.
	 */
	private static final int[] jumpOffsetY = { -3, -2, -1, 0, 1, 2, 3 };
	
	/**
	 * Multiplied by 6 per tick, these give -48 first and +48 last. The ten steps sum to 0, so a
	 * bounce ends at the starting height, shifted 80 * bounceDirection pixels sideways.
	 */
	private static final int[] bounceOffsets = { -8, -5, -3, -1, 0, 0, 1, 3, 5, 8 };
	
	/**
	 * Position in bounceOffsets. It advances once per bouncing tick and goes back to 0 after the
	 * tenth step.
	 */
	private int bounceIndex = 0;
	
	public int score; 
	public int coins;
	public boolean riding;
	
	public int doorType;

	public static int walkCounter;

	public static boolean invulnerable;
	public boolean knockFinished;	
	/**
	 * Both vendorSlot and pickupId use -1 to mean none. crouch checks pickupId, and updateAndPaint
	 * clears it once the item is released.
	 */
	public static int vendorSlot = -1;
	public static int currentTile = -1;
	public static int pickupId = -1;
	
	public int invulnerableTicks = 0;
	/**
	 * Invulnerability ends on the first processed tick that falls more than 5000 ms after this
	 * time.
	 */
	public static long invulnerableStart = 0;
	
	/**
	 * Sign of the 8 px sideways step taken on each bounce tick.
	 */
	public static int bounceDirection = -1;
	public static boolean bouncing = false;
	
	public boolean onLadder = false;

	/**
	 * Only the sprite size reaches the superclass. reset then leaves no running animation and
	 * health at 99.
	 */
	public PlayerSprite( final Image image, int width, int spriteWidth, int spriteHeight )
	{		 	
		super( image, spriteWidth, spriteHeight );
		
		reset();
	}
	
	/**
	 * With animation at -1, the next setAnimation call switches at once. The Random is created
	 * once and reseeded from the clock on every reset.
	 */
	public final void reset()
	{
		super.animFinished = false;
		
		super.animation = -1;
		super.nextAnimation = -1;
		super.frameDelay = 1;
		super.frameDelayLimit = frameDelay;
		super.frameCounter = 0;
		super.fallOffset = 0;
		
		riding = false;
		walkCounter = 0;
		doorType = 0;
		super.fallCounter = 0;	
		pickupReady = false;
	
        if ( random == null )
        {
        	random = new Random();
        }
        
        random.setSeed( System.currentTimeMillis() );
		super.health = 99;
	}
	
	public final void setLayerManager( LayerManager lm )
	{
		super.layerManager = lm;
	}
	
	public final void setOffset( int newOffsetX, int newOffsetY )
	{
		super.offsetX = newOffsetX;
		super.offsetY = newOffsetY;
	}
	
	public final void setAnimation( int newAnimation )
	{
		setAction( newAnimation, false );
	}
	
	public final void setAction( int newAnimation, boolean force )
	{	
		// switch only when no animation runs or when forced; otherwise keep the running one as next.
		if ( super.animation == -1 || force )
		{
			super.animation = newAnimation;
			super.setFrameSequence( frameSequences[ newAnimation ] );
			super.frameCounter = 0;
		}
		else
		{
			super.nextAnimation = super.animation;
		}
			
		// The electric sound plays on any request for animation 12, even when the switch is
		// refused.
		if ( soundManager != null && newAnimation == 12 )
		{
			soundManager.playElectr();
		}
	}
	
	/**
	 * On a ladder, animation is cleared first so the climb sequence restarts even over a running
	 * animation. Off the ladder, the idle animation starts only if nothing else is running.
	 */
	public final void idle()
	{
		if ( onLadder )
		{
			animation = -1;
			setAnimation( 11 );
		}
		else
		{
			setAnimation( 0 );
		}
	}
	
	/**
	 * Animation 4 is chosen when an item id is set but not yet ready. Otherwise the crouch (6) is
	 * chosen.
	 */
	public final void crouch()
	{	
		if ( !pickupReady && ( pickupId != -1 ) )
		{
			setAnimation( 4 );
		}
		else
		{
			setAnimation( 6 );
		}
	}
	
	/**
	 * The climbing animation starts only if nothing else runs, but the vertical move of step
	 * pixels happens every call.
	 */
	public final void climb( int step )
	{
		setAnimation( 11 );
		
		moveSprite( 0, step );
	}
	
	/**
	 * A positive direction shows the image unmirrored, and zero or negative mirrors it. Turning
	 * resets walkCounter, so speed ramps up again from zero.
	 */
	public final void setDirection( int newDirection )
	{
		if ( direction != newDirection )
		{
			if ( newDirection > 0 )
			{
				super.setTransform( TRANS_NONE );
			}
			else
			{
				super.setTransform( TRANS_MIRROR );
			}
			
			direction = newDirection;

			walkCounter = 0;
		}	
	}
	
	public final void walk( int newDirection )
	{
		// Walking is ignored while crouching.
		if ( animation == 6 ) 
		{
			return;
		}
		
		// change direction if necessary.
		setDirection( newDirection );

		// Any animation other than walk, hop, fall or climb is cancelled so that setAnimation(1)
		// can take over. Inside those four, setAnimation(1) leaves the running one in place.
		if ( animation != 1 && 
				animation != 2 && 
				animation != 3 &&
				animation != 11 )
		{
			animation = -1;
		}	
		
		// move character.
		if ( onLadder && animation == 11 )
		{
			// While climbing on a ladder, the sprite moves 2 px sideways per call and walkCounter
			// restarts, so after the increment below it is only 1.
			moveSprite( 2 * newDirection, 0 );
			setAnimation( 11 );
			walkCounter = 0;
		}
		else
		{	
			setAnimation( 1 );			
		}

		walkCounter++;

		// Caps walkCounter at 6 so it can always index walkStep and jumpX.
		if ( walkCounter > walkStep.length - 1 )
		{
			walkCounter = walkStep.length - 1;
		}
	}
	
	public final void jump()
	{
		// A positive doorType turns the jump into a knock (animation 10), and walkCounter is
		// zeroed.
		if ( doorType > 0 )
		{
			walkCounter = 0;
			
			// The sound plays only when the knock animation begins, not on repeated calls.
			if ( animation != 10 && soundManager != null )
			{
				soundManager.playDoor();
			}
			
			setAnimation( 10 );
		}
		else
		{
			setAnimation( 2 );
			
			if ( soundManager != null )
			{
				soundManager.playHop(); 
			}
		}
	}
	
	public final void hurt()
	{
		setAnimation( 9 );
		
		if ( soundManager != null )
		{
			soundManager.playBoing(); 
		}
	}

	public final boolean isBusy()
	{
	   if ( animation == 6 || animation == 4 )
	   {
	      return true;
	   }
	   
	   return false;
	}

	public final boolean isStunned()
	{
	   if ( animation == 9  || animation == 12 )
	   {
	      return true;
	   }
	   
	   return false;
	}

	/**
	 * Caps health at 100; lower values are stored as given.
	 */
	public final void setHealth( int health )
	{
		this.health = health; 
			
		if ( this.health > 100 )
		{
			this.health = 100;
		}
	}
	
	/**
	 * Damage that brings health to 0 or below sets it to 0 and forces the death animation. For
	 * example, health 3 and cnt 5 give 0 and the game-over message. Smaller hits push the sprite
	 * back and play a boing, except during animation 12.
	 */
	public final void damage( int cnt )
	{
      if ( ( health -= cnt ) <= 0 )
      {
         health = 0;
         setAction( 5, true );
         GameCanvas.message = "^:GAME OVER";
      }
      else
      {
         pushBack();
         
         if ( soundManager != null && animation != 12 )
	 {
            soundManager.playBoing();
	 }
      }
	}
	
	/**
	 * Keeps coins in the range 0 to 999.
	 */
	public final void setCoins( int coins )
	{
		this.coins = coins;
		
		if ( this.coins > 999 )
		{
			this.coins = 999;
		}
		else if ( this.coins < 0 )
		{
			this.coins = 0;
		}
	}
	
	/**
	 * True when the tile under the feet is one of the level's ladder tiles.
	 */
	private static boolean onLadderTile()
	{
		for ( int i = 0; i < GameCanvas.ladderTileCount; i++ )
		{
			if ( GameCanvas.ladderTileIds[ i ] == currentTile )
			{
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Returns the door type exactly once, on the tick the knock animation ends. Otherwise it
	 * returns 0. Early returns skip the projectile update.
	 */
	public final int updateAndPaint( Graphics g )
	{
		// Death starts animation 5 once; the frame logic below then plays it and sets animFinished.
		if ( health <= 0 && animation != 5 )
		{
			setAction( 5, true );
			return 0;
		}
		
		if ( needsReposition )
		{
			// Subtracting the height puts the sprite's bottom edge at the start y.
			setPosition( GameCanvas.startPosition[ 0 ], GameCanvas.startPosition[ 1 ] - getHeight() );
			needsReposition = false;
		}

		// invulnerableTicks cycles 2, 1, 0, so one tick in three is processed and painted and the
		// other two return early. The 5-second timeout is also checked only on processed ticks.
		if ( invulnerable )
		{
			if ( invulnerableTicks <= 0 )
			{
				invulnerableTicks = 2;
			}
			else
			{
				invulnerableTicks--;
				
				// don't attempt painting.
				return 0;
			}
			
			if ( System.currentTimeMillis() - invulnerableStart > ( 5 * 1000 ) )
			{
				invulnerable = false;
			}
		}
		
		// While bouncing, each tick moves 8 px per direction sign and the scaled table offset, and
		// skips collisions, hazards and animation frames entirely.
		if ( bouncing )
		{
			setAnimation( 2 );
			
			moveSprite( 8 * bounceDirection, bounceOffsets[ bounceIndex ] * 6 );
			
			bounceIndex++;
			
			if ( bounceIndex > bounceOffsets.length - 1 )
			{
				bouncing = false;
				bounceIndex = 0;
			}

			return 0;
		}
		
		// Samples the tile at the sprite's bottom edge below the reference x, which decides
		// onLadder.
		currentTile = tileAt( getRefPixelX(), getY() + getHeight() );
		onLadder = onLadderTile();
		
		int current = tileAt( getRefPixelX(), getRefPixelY() );
	
		// on a non-empty tile at a cell boundary the ladder flag is dropped, unless climbing or landing.
		if ( ( !onLadder || !isBusy() || super.nextAnimation != 0 ) && 
				( animation != 11 ) &&
				( current != 0 ) && onLadder &&	
 				( Math.abs( ( getY() + getHeight() ) % tileLayer.getCellHeight() ) == 0 ) )
		{
			onLadder = false;
		}
			
		if ( !( animation == 1 || animation == 2 || animation == 3 ) )
		{
			// Outside walk, hop and fall, walkCounter drops by one per tick, so the walkStep move
			// below slows the sprite down gradually instead of stopping it at once.
			walkCounter--;
			
			if ( walkCounter < 0 )
			{
				walkCounter = 0;
			}
		}
		
		if ( animation == 9 )
		{
			int offsetY = jumpOffsetY[ getFrame() ];
			// A stagger pushes 2 px per tick opposite to the facing direction.
			moveSprite( 2 * -direction, offsetY );
		}
		else if ( animation == 2 )
		{
			int offsetY = walkOffsetY[ getFrame() ];
			
			if ( direction < 0 )
			{
				moveSprite( -jumpX[ walkCounter ], offsetY );
			}
			else
			{
				moveSprite( jumpX[ walkCounter ], offsetY );
			}
		}
		else
		{
			int offsetY = 0;

			// Falling speeds up by 1 px each tick; the move uses the value from before the
			// increment. The cap is cellHeight - 3, so with 16 px cells a fall step never exceeds
			// 13 px.
			if ( animation == 3 && !onLadder )
			{
				offsetY = fallOffset;
				fallOffset++;
				
				if ( fallOffset > tileLayer.getCellHeight() - 3 )
				{
					fallOffset = tileLayer.getCellHeight() - 3;
				}
			}
			
			moveSprite( ( walkStep[ walkCounter ] * direction ), offsetY );
		}
				
		// hand the picked-up item over to the projectile layer.
		if ( animation == 8 && pickupReady )
		{
			projectiles.frameIndex = pickupId;
			
			releaseProjectile();
			
			pickupId = -1;
		}
		
		boolean walking = false;
		boolean jumping = false;
		
		if ( animation == 2 )
		{
			walking = true;
		}
		else if ( animation == 3 )
		{
			jumping = true;
		}
		
		// Each frame lasts frameDelayLimit + 1 ticks, which is 2 with reset's value. After the
		// last frame, animation becomes -1 so the next request can switch. A finished knock sets
		// knockFinished for the door result below.
		if ( frameCounter >= frameDelayLimit )
		{
			frameCounter = 0;
			
			if ( animation == 5 )
			{
				animFinished = true;
			}
			
			if ( getFrame() >= getFrameSequenceLength() - 1 )
			{
				if ( animation == 10 )
				{
					knockFinished = true;
				}

				animation = -1;
			}
			else
			{	
				nextFrame();
			}
		}
		else
		{
			frameCounter++;
		}
		
		GameUtils.stepCount = fallOffset;

		int response = 0;

		// No tile collision on a ladder; response stays 0, but the fall check below also requires
		// being off the ladder.
		if ( !onLadder )
		{
			response = GameUtils.moveWithTiles( tileLayer, this, response, walking, jumping );
		}
		
		// flag 4 marks that vertical movement was stopped.
		if ( riding )
		{
			response |= 4;
		}

		if ( ( response & 4 ) > 0 )
		{
			// Landing resets the fall speed, so the next fall starts slowly again.
			fallOffset = 0;
		}
		
		int tileId = tileAt( getRefPixelX(), getRefPixelY() );

		// touching an enemy or hazard tile costs health unless damage is ignored.
		if ( ( ( tileId != GameCanvas.firstTile ) && ( tileId != GameCanvas.firstTile + 1 ) ) || ignoreDamage )
		{
			if ( ( ( tileId == GameCanvas.secondTile ) || 
						( tileId == GameCanvas.secondTile + 1 ) ) && !ignoreDamage )
			{
				// The secondTile pair staggers and costs 1 to 5 health, because Math.abs(nextInt()
				// % 5) is 0 to 4. The firstTile pair below forces animation 12 and costs 5 to 9.
				setAction( 9, true );	
				damage( Math.abs( random.nextInt() % 5 ) + 1 );
			}
		}
		else
		{
			setAction( 12, true );
			damage( Math.abs( random.nextInt() % 5 ) + 5 );
		}
		
		updateMovement();
		
		// The stagger and knock-down animations skip the landing logic, the projectile update and the door result.
		if ( isStunned() )
		{	
			return 0;
		}
				
		if ( ( response & 4 ) == 0 && !onLadder )
		{
			// Clearing to -1 forces the fall to start, except during a hop. There setAnimation(3)
			// is refused, so the hop finishes first.
			if ( ( animation != 3 ) && ( animation != 2 ) )
			{
				animation = -1;
			}
			
			setAnimation( 3 );
		}
		else if ( animation != 6 && super.nextAnimation == 3 )
		{
			super.nextAnimation = -1;
			setAction( 6, true );
		}
		
		projectiles.updateAndPaint( g );
		// riding must be set again on every tick by whatever carries the player.
		riding = false;
		
		if ( knockFinished )
		{
			knockFinished = false;
			int knockedDoor = doorType;
			doorType = -1;
			return knockedDoor;
		}
		
		// Reset every full tick, so a door must set doorType again each tick.
		doorType = -1;
		
		return 0;
	}
}
