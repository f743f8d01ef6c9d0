package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Player-controlled actor.
 */
public final class HeroSprite extends Actor {

	/** 
	 * Orders for spritesheet animation frames.
	 */
	private static final int[][] animations = {
		{ 0, 0, 0, 0, 0, 1, 1, 1, 1}, // rest
		{ 2, 0, 3, 0 }, // walk
		{ 5, 5, 5, 5, 5 }, // jump up
		{ 5 }, // fall
		{7,7,7,0,0 }, // pickup
		{14 }, // out of hit points
		{6}, //shoot
		{4,4,4,0},
		{8,8,8,0},
		{13}, //stagger
		{9,9,9,9,9,9,9,9}, //jump shuffle
		{10,10,11,11}, //knockback
		{13,13,13,12,12,12}//knocked down
	};

	/** 
	 * Horizontal movement velocities (based on current acceleration).
	 */
	private static final int[] accelTable = { 0, 1, 1, 1, 2, 2 };

	/** 
	 * Vertical velocities used while jumping (based on current frame).
	 */
	private static final int[] yOffsets = { -8, -5, -3, -1, 0 };

	/** 
	 * Horizontal velocities used while jumping (based on current acceleration).
	 */
	private static final int[] runSpeeds = { 0, 1, 2, 2, 3, 4 };

	/** 
	 * Vertical velocities used while staggering (based on current frame).
	 */
	private static final int[] staggerOffsets = {-3,-2,-1, 0, 1, 2, 3};

	/** 
	 * Vertical displacements used while shaking, one per shake step.
	 */
	private static final int[] shakeOffsets = { -8, -5, -3, -1, 0, 0, 1, 3, 5, 8 };

    private int shakeStep = 0;
	
	public int score;
	public int coins;

	public boolean stunned; // makes the ground count as below the player

	public int pendingAction;

	
	/**
	 * Static, so acceleration is shared by every HeroSprite instance.
	 */
	public static int stepIndex; // acceleration counter

	public static boolean invincible;

	public boolean shuffleFinished;
	
	public static int vendorSlot = -1;

	/** 
	 * Overlay tile below the player's feet.
	 */
	public static int targetId = -1; 

	// ID of item that will be picked up
	public static int pickupId = -1;
	public int cooldown = 0;
	/**
	 * Compared with the current time to end invincibility 5000 ms after the last hit.
	 */
	public static long lastHitTime = 0;
	
	public static int shakeStrength = -1;
	public static boolean shaking = false;
	public boolean targetInRange = false;

	public HeroSprite (String imageName, int frameWidth, int frameHeight, int transparency) {
		super(imageName, frameWidth, frameHeight, transparency);
		resetFrames();
	}

	/** 
	 * Resets animation back to zero and sets default state.
	 */
	public final void resetFrames() {
		finished = false;
		action = -1;
		queuedAction = -1;
		animSpeed = 1;
		frameTicks = animSpeed;
		frameTimer = 0;
		fallDistance = 0;
		stunned = false;
		stepIndex = 0;
		pendingAction = 0;
		launchY = 0;
		
		triggered = false;
		// Random is created on the first reset only and reseeded from the clock on every reset.
		if(random == null)
		    random = new Random();
		random.setSeed(System.currentTimeMillis());
		// Reset starts at 99, while setHealth caps at 100.
		hitPoints = 99;
	}
	public final void setHandler(SpriteGroup handler){
	    	this.level = handler;
	}
	public final void setMapSize(int tx, int ty){
		tilesWide = tx;
		tilesHigh = ty;	
	}
	/** 
	 * Sets current action and resets animation if necessary.
	 */
	public final void setAction(int newAction) {
	    	setAction(newAction, false);
	}
    public final void setAction(int newAction, boolean override) {
		// While an action runs and override is false, nothing changes except that the running
		// action, not newAction, is copied into queuedAction.
		if (action != -1 && !override) {
			queuedAction = action;
		} else {
			action = newAction;
			super.setFrameOrder(animations[newAction]);
			frameTimer = 0;
		}
	}
	
	/** 
	 * Convenience function to set action to resting state.
	 */
	public final void rest() {
		// Clearing action first makes setAction(11) take effect instead of being queued.
		if(targetInRange){
			action = -1;
			setAction(11);
		}else
		    setAction(0);
	}

	/** 
	 * Shoots, or picks up when an item is in range.
	 */
	public final void attack(){ 
		// Pickup (4) happens only when not triggered and a pickupId is set.
		if(triggered || pickupId == -1)
			setAction(6);
		else
			setAction(4); // if in range of pickup, pickup instead of shooting
	}
	
	public final void knockback(int dir){
	    	setAction(11);
	    	moveClamped(0,dir);
    }
	/** 
	 * Sets left or right orientation and resets acceleration if necessary.
	 */
	public final void setDirection(int direction) {
		// Acceleration resets only on an actual change of direction.
		if (this.direction != direction) {
			if (direction > 0) {
				flip = 0;
			} else {
				flip = 2;
			}
			this.direction = direction;
			stepIndex = 0;
		}
	}

	/** 
	 * Increases acceleration and sets walking action.
	 */
	public final void walk(int d) {
		// Walking is ignored while shooting.
		if(action == 6)
		    return;
		setDirection(d);
		
		
		// Actions other than walk, jump, fall and knockback are cleared, so the setAction below
		// replaces them instead of queuing.
		if (action != 1 && action != 2 && action != 3 && action != 11) { 
			action = -1;
		}
	
		if(targetInRange && action == 11){
			moveClamped(2*d,0);
			setAction(11);
			stepIndex = 0;
		}else 	
			setAction(1);
		// Clamped to the last index of accelTable (5); runSpeeds has the same length, so it is
		// also a valid index there.
		stepIndex += 1;
		if (stepIndex > accelTable.length - 1) {
			stepIndex = accelTable.length - 1;
		}
	}
	
	
	/** 
	 * Starts a jump, or a jump shuffle when an action is pending.
	 */
	public final void jump(){
		// A positive pendingAction selects the jump shuffle (10), whose end sets shuffleFinished and
		// hands pendingAction back from updateAndDraw.
		if(pendingAction>0){
		    stepIndex = 0;
		    setAction(10);
			return;
		}
	    setAction(2);
	};
	
	public final void stagger(){
		setAction(9);
	};

	public final boolean isAttacking(){
		if(action == 6 || action == 4)
		    return true;
		return false;
	};
	
	
	
	public final boolean isKnockedDown(){
		if(action == 9 || action == 12)
		    return true;
		return false;
	}
	
	public final void setHealth(int hp){
		hitPoints = hp;
		if(hitPoints > 100){
			hitPoints = 100;
		}
		
	}
	public final void takeDamage(int amt){
		hitPoints -= amt;
		// Reaching zero forces action 5, overriding any running action.
		if(hitPoints <= 0){
			hitPoints = 0;
			setAction(5,true);
			GameScreen.levelMessage = "^:GAME OVER";
		}else{
			startBlink();
		}
	}
	public final void setCoins(int amount){
		coins = amount;
		// Coins are kept in 0..999.
		if(coins > 999){
			coins = 999; 
		}else if(coins < 0)
		    coins = 0;
	}
	private static boolean isTargetPresent(){
	    for(int i =0; i < GameScreen.blockingCount; i++)
	    {
	    	if(GameScreen.blockingIds[i] == targetId)
	    	    return true;
	    }
	    return false;
	}
	
	
	/** 
	 * Updates and draws the player; returns the completed pending action, or 0.
	 */
	public final int updateAndDraw(Graphics g) {

		int completedAction;
		// The body runs exactly once; every path returns.
		do {
			if (hitPoints <= 0){
				setAction(5, true);
				return 0;
			} else if(clampedBottom) {
				// Height is subtracted so the feet land on the start point.
				setPosition(GameScreen.targetPos[0],GameScreen.targetPos[1] - height);
				clampedBottom = false;// reset position to start point
			}
			// While invincible, the update runs on every third call: cooldown 2 makes the next two
			// calls return early. Expiry is checked only on the calls that run.
			if(invincible){
				if(cooldown > 0){
					cooldown--;
					return 0;
				}
				cooldown = 2;
				if(System.currentTimeMillis() - lastHitTime > 5000L)
					invincible = false;
				
			}
			// A shake lasts ten calls. Vertical moves are shakeOffsets*6, e.g. -48 on step 0; the
			// offsets sum to zero, so the net vertical move is zero and the net horizontal move is
			// 80*shakeStrength.
			if(shaking){
			    	setAction(2);
			    	moveClamped((8)*shakeStrength,shakeOffsets[shakeStep]*6);
			    	shakeStep += 1;
			    	if(shakeStep > 9){
					    shaking = false;
					    shakeStep = 0;
			    	}
			    	return 0;
			}
			// Sampled at the feet (posY+height), not at the sprite's tile.
			targetId = getOverlayTile(getAnchorX(),posY+height);
			targetInRange = isTargetPresent();
			int tId = super.getOverlayTile(getAnchorX(),getAnchorY());
			
			// leave the target when standing on an object aligned with the cell grid
			if((!targetInRange || !isAttacking() || queuedAction != 0) && action != 11){
    				if (tId != 0 ) {
    					// The target is dropped only when the feet sit exactly on a cell boundary.
    					if (targetInRange && Math.abs((posY + height) % tileMap.cellHeight) == 0) {
    						targetInRange = false;
    					}
    				}
    			}
				
			// Outside walk, jump and fall, acceleration decays by one step per call down to 0.
			if (action != 1 && action != 2 && action != 3) {
				stepIndex -= 1;
				if (stepIndex < 0) {
					stepIndex = 0;
				}
			
			}
			int moveResult;
			if(action == 9){
			    	int offY = staggerOffsets[frame];
			    	moveClamped(2*(-direction),offY);
			}else if (action == 2) {
			
			    	// yOffsets has one entry per frame of the five-frame jump animation.
			    	int offY = yOffsets[frame];
			    
	    	    
				if (direction < 0) { // move in the current direction during jump
				    moveClamped(-(runSpeeds[stepIndex]), offY);
				} else {
				    moveClamped((runSpeeds[stepIndex]), offY);
				}
			} else 
			{
				int launchY = 0;
				// The move uses the previous fallDistance, so the first falling step moves 0.
				// Speed grows by one per call up to cellHeight-3, e.g. 13 for 16-pixel cells, so
				// one step never crosses a whole cell.
				if(action == 3 && !targetInRange) {
						launchY = fallDistance;
						fallDistance++;
						if (fallDistance > tileMap.cellHeight - 3) {
							fallDistance = tileMap.cellHeight - 3;
						}
				}
	    	   
	    	    moveClamped(accelTable[stepIndex] * direction, launchY);
			}
						
			if(action == 8){
				if(triggered) 
				{
					// The effect frame is set before shoot() so the new particle uses the picked
					// item.
					Actor.spriteGroup.colorIndex = pickupId;
					shoot(); 
					pickupId = -1;	
				}
			}
				
				
			boolean jumping = false;
			boolean falling = false;
			if (action == 2) {
			    	jumping = true;
			} else if (action == 3) {
			    	falling = true;
			}			
			
			// With frameTicks 1, the frame advances on every second call.
			if (frameTimer >= frameTicks) { // animate character
				frameTimer = 0;
				
				
				if(action == 5)
				    finished = true;						
				
				// Animations do not loop; the last frame clears the action.
				if (frame >= getFrameOrderCount() - 1) { // end of the animation reached
					if(action == 10)
					    shuffleFinished = true;

					action = -1;
				}else {
					nextFrame();
				}
			} else {
				frameTimer++;
			}
			
			GameUtil.moveCounter = fallDistance;
			moveResult = 0;
			// Tile collision is skipped while standing on a target.
			if(!targetInRange)
				moveResult = GameUtil.moveEntity(tileMap, this, 0, jumping, falling);// stop on tops of targets
	
			if (stunned) {
				moveResult = moveResult | 4; // make ground act as below the player
			}	
			// Bit 4 of moveResult means the player is on the ground.
			if ((moveResult & 4) > 0) { // if player has landed, reset fall distance
				fallDistance = 0;
			}

			int tile;
			// Each tile type and the tile after it deal 5..9 damage (knock down) or 1..5
			// (stagger); a blinking player is immune.
			if(((tile = getOverlayTile(getAnchorX(),getAnchorY())) == GameScreen.pairTileOne ||
				tile == GameScreen.pairTileOne + 1) && !blinking){
				 setAction(12,true);
				 takeDamage(Math.abs(random.nextInt()%5)+5);
			}else if((tile == GameScreen.pairTileTwo ||
					tile == GameScreen.pairTileTwo + 1) && !blinking){
					setAction(9,true);
					takeDamage(Math.abs(random.nextInt()%5)+1);
			}				 
			
			
			
			tickBlink();
			
			// While knocked down, fall detection and the effects paint are skipped for this call.
			if (isKnockedDown()){
				return 0;
			}
			// Other actions are cleared so the fall starts at once; during a jump or fall this
			// call only queues.
			if ((moveResult & 4) == 0 && !targetInRange) {
				if(action != 3 && action != 2){
					action = -1;
				}
				
				setAction(3);
			} else {
				if (action != 6 && queuedAction == 3) {
				    queuedAction = -1;
				    setAction(6, true);
				}
			}

			Actor.spriteGroup.paint(g);
			stunned = false;
			if(shuffleFinished){
				shuffleFinished = false;
				completedAction = pendingAction;
				pendingAction = -1;
				return completedAction;
			}
			// pendingAction is cleared on every full update, whether or not it was returned.
			pendingAction = -1;
		
		return 0;
			
		} while(false);
	}

}
