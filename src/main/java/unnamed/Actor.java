/*
 * Runs per-frame behavior for objects placed on a tile map: enemies, moving platforms, hazards,
 * keys, vendors and pickup items, chosen by the behavior and type fields. A caller invokes
 * updateAndDraw once per frame with the scroll window and the hero. That method culls far-away
 * actors, then branches on behavior: items go through applyItem, platforms move and carry the
 * hero, behavior-0 enemies pick random actions from the frames table, and all enemies then step
 * frames, collide through GameUtil.moveEntity and turn at edges. The static Random and projectile
 * group are shared by all actors, and much game state is read from or written to GameScreen and
 * HeroSprite statics. resetFrames must run after type is set, because it indexes per-type tables
 * with type - 1.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

// a creature, platform or item placed on a tile map.
public class Actor extends AnimatedSprite {

    /**
     * Index into this actor's row of frames; -1 means no action is running, which lets setAction
     * switch at once and lets the enemy logic choose a new action.
     */
    public int action;
    /**
     * Written by setAction when a non-instant change arrives while an action is running.
     */
    public int queuedAction;
    /**
     * behavior picks the branch in updateAndDraw: 0 enemy logic, 1 vertical platform, 2 horizontal
     * platform, 3 hazard, key or patroller, 4 sinking platform, 5 vendor, 6 no update, 7 pickup
     * item; direction is negative for left and positive for right.
     */
    public int behavior, direction = 0;
    public boolean finished;

    /**
     * hashCode of the image path given at construction or reset.
     */
    public int nameHash;
    public boolean stopped;
    /**
     * frameTicks is 8 / animSpeed; with animSpeed 4 it is 2, so frameTimer goes 0, 1, 2 and the
     * frame advances on every third update.
     */
    public int animSpeed, frameTimer, frameTicks;
    /**
     * Starting value comes from hitPts for types 1..14; reaching zero or less starts the dying
     * action in takeDamage for behavior 0.
     */
    public int hitPoints, maxHitPoints;
    /**
     * Types 1..14 index the per-type tables with type - 1; types 17..27 are items mapped to
     * applyItem cases 0..10; 36, 37 and 38 are handled under behavior 3.
     */
    public int type = -1;
    
    /**
     * tileMap gives cell sizes for bounds and collision; overlayMap is read only by
     * getOverlayTile; level is the layer that receives the bubble and projectiles.
     */
    public TileMap tileMap;
    public TileMap overlayMap;
    public SpriteGroup level;

    /**
     * One projectile group shared by every actor; loadSheet replaces it, so a type-1 reset swaps
     * it for all actors at once.
     */
    public static SpriteGroup2 spriteGroup;
    /**
     * Per-frame step for platforms with behavior 1 or 2; the matching component is negated when
     * the platform's anchor reaches a -1 map cell.
     */
    public int velocityX = 0, velocityY = -2;
    /**
     * Grows by one per falling frame up to cellHeight - 3, is cleared when moveEntity reports bit
     * 4, and is copied into GameUtil.moveCounter before each move.
     */
    public int fallDistance;

    public SoundPlayer effect;
    /**
     * Set by moveClamped when the bottom edge is pushed back inside the map; behavior-0 actors
     * then take lethal damage and clear it.
     */
    public boolean clampedBottom=false;
    /**
     * Result flag set by the applyItem switch.
     */
    private boolean acted;
    /**
     * Divisor for the level-based damage reduction in takeDamage.
     */
    private static int damageScale = 27;

    // used by platforms.
    public int baseY;

    /**
     * Hero position captured when a chase starts; action 7 closes an eighth of the gap to it each
     * frame.
     */
    public int chaseX,chaseY;
    /**
     * For type 1, set after grabbing a key sprite (type 37) so it may shoot; shoot clears it
     * again.
     */
    public boolean triggered;
    /**
     * Per-frame offsets indexed by the current frame position: factor gives the five vertical
     * steps of a type-6 hop (-3, -1, 0, 1, 3 rises then drops), factor2 and factor3 the
     * twelve-step x and y loop type 7 follows while in action 0.
     */
    private static int[] factor={
        -3, -1, 0, 1, 3
    }, factor2={
        -4, -2, -1, 0, 1, 2, 4, 2, 1, 0, -1, -2
    }, factor3={
        -1, -2, -4, -2, -1, 0, 1, 2, 4, 2, 1, 0
    };
    
    /**
     * Hero passed to the latest updateAndDraw; takeDamage credits its score.
     */
    private HeroSprite player;
    /**
     * tilesWide and tilesHigh are the map size in cells used for clamping; launchY is the vertical
     * offset passed to spawnProjectile by shoot.
     */
    public int tilesWide, tilesHigh, launchY;
    /**
     * Per-type tables indexed by type - 1, fourteen entries each: hit points, damage dealt to the
     * hero, and score awarded on death. Type 11, for example, gets 1000 hit points, deals 10
     * damage and awards 0 points.
     */
    private int[] hitPts = {
        10, 10, 5, 10, 15, 5, 5, 15, 20, 5, 1000, 30, 50, 70
    }, contactDamage = {
        1, 2, 1, 3, 5, 1, 1, 7, 2, 1, 10, 15, 20, 25
    }, score = {
        100, 120, 200, 150, 300, 600, 750, 1000, 500, 
        750, 0, 3500, 7000, 14000
    };
    /**
     * frames[type - 1][action] is the frame order for each of ten actions (0..9) of each of the
     * fourteen enemy types; setAction loads these rows, and hop, walk and idle movement index the
     * factor tables by the position within them.
     */
    private static final int[][][] frames = {
        {
            {0}, {0, 1, 2, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {4}, {4}, {5}
        }, 
        {
            {1}, {1, 2}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {3}, {3}, {4}
        }, 
        {
            {1}, {0, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {2}, {2}, {3}
        }, 
        {
            {0}, {0, 1, 2}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {3}, {3}, {4}
        }, 
        {
            {1}, {0, 1, 2, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {3}, {3}, {4}
        }, 
        {
            {0}, {0}, {0, 1, 1, 1, 0}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {2, 0}, {2, 0}, {3}
        }, 
        {
            {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1}, {0, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {2, 2, 2, 2, 2, 2, 2, 2}, {2}, {3}
        }, 
        {
            {1}, {0, 1, 2, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {3}, {3}, {4}
        }, 
        {
            {2}, {0, 1, 2, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {0, 1, 2, 1}, {0, 1, 2, 1}, {3}
        }, 
        {
            {0},
            {0, 1},
            {2},
            {2},
            {2},
            {2, 2, 2, 2, 2, 2, 2, 2},
            {2},
            {0, 1},
            {0, 1},
            {2}
        }, 
        {
            {0},
            {0, 1},
            {2},
            {2},
            {2},
            {2, 2, 2, 2, 2, 2, 2, 2},
            {2},
            {0, 1},
            {0, 1},
            {2}
        }, 
        {
            {0}, {0, 0, 0, 1, 1, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {2, 3}, {2, 3}, {4}
        }, 
        {
            {0}, {0, 1, 2, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {0, 1, 2, 1}, {0, 1, 2, 1}, {3}
        }, 
        {
            {1}, {0, 1, 2, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {0, 1, 2, 1}, {0, 1, 2, 1}, {3}
        }
    };

    /**
     * Leaves type at -1, so resetFrames sets no action and gives 100 hit points.
     */
    public Actor(String file, int w, int h, int fps) {
        super(file, w, h, fps);
        nameHash = file.hashCode();
        resetFrames();
    }

    /**
     * Type is stored before resetFrames so that its per-type lookups use the right row.
     */
    public Actor(String file, int w, int h, int fps, int[] framespec, TileMap tiles, int tl, int tw, SpriteGroup layer, int type) {
        super(file, w, h, fps);

        nameHash = file.hashCode();
        tileMap = tiles;
        tilesWide = tl;
        tilesHigh = tw;
        level = layer;
        this.type = type;
        super.setFrameOrder(framespec);

        resetFrames();
    } 
    
    /**
     * With a null file the current image, tile map and layer stay in place and only the sizes,
     * type and frame order are replaced; the overlay map is never touched here.
     */
    public final void reset(String file, int w, int h, int fps, int[] framespec, TileMap tiles, int tl, int tw, SpriteGroup layer, int type) {
        if (file != null) {
            super.loadImage(file, w, h, fps);
            nameHash = file.hashCode();
            tileMap = tiles;
            level = layer;
        }

        tilesWide = tl;
        tilesHigh = tw;
        this.type = type;
        super.setFrameOrder(framespec);

        resetFrames();
    }

    /**
     * Takes nameHash, tile map and layer from source while using its own size, type and frame
     * order.
     */
    public Actor(Actor source, int[] framespec, int tilesW, int tilesH, int type) {
        super(source);

        nameHash = source.nameHash;
        tileMap = source.tileMap;
        tilesWide = tilesW;
        tilesHigh = tilesH;
        level = source.level;
        this.type = type;
        super.setFrameOrder(framespec);

        resetFrames();
    }
    
    /**
     * overlayMap must be set before a type 7, 10 or 12 enemy runs its logic, since those read
     * overlay tiles.
     */
    public final void setTileMaps(TileMap tiles, TileMap overlay) {
        tileMap = tiles;
        overlayMap = overlay;
    }

    /**
     * Returns the actor to a fresh state for its current type: no action, idle timers, facing
     * left, full hit points and a centered anchor and hit box.
     */
    public void resetFrames() {
        setStopped(false);
        finished = false;
        action = -1;
        queuedAction = -1;
        animSpeed = 4;
        frameTicks = 8 / animSpeed;
        frameTimer = 0;
        fallDistance = 0;

        // The shared Random is created once and reseeded with the clock on every reset.
        if (random == null) {
            random = new Random();
        }
        random.setSeed(System.currentTimeMillis());

        behavior = 0;
        slot = -1;
        lastX = lastY = -1;
        baseY = 0;
        chaseX = chaseY = 0;

        // Facing left gives flip 0 through setDirection.
        direction = -1;
        setDirection(direction);

        // Types outside 1..14 (the four-argument constructor leaves -1) have no frames row, so
        // they keep action -1.
        if (type >= 1 && type <= 14) {
            setAction(0, true);
        }

        // A new bubble sprite is built on every reset; it is shown and animated only during the
        // dying action.
        bubble = new AnimatedSprite ("/EvsaRen/res/gfx/128/mn.png", 2, 2, 1)  ;
        bubble.animated = false;
        direction = -1;

        // Type 1 loads the shared projectile sheet and sets its color index to 1.
        if (type == 1) {
            loadSheet("/EvsaRen/res/gfx/128/a.png",2);
            setSheetAnimated(1);
        }

        if (type >= 1 && type <= 14) {
            // hitPts has 14 entries, one for each of the types 1..14.
            hitPoints = hitPts[type - 1];
            maxHitPoints = hitPoints;
        } else {
            // maxHitPoints is left unchanged in this case.
            hitPoints = 100;
        }

        // Anchor at the center; hit box is the middle half, so a 32x32 sprite gets a 16x16 box
        // starting at (8, 8).
        super.setAnchor(width / 2, height / 2);
        super.setHitBox(width / 4, height / 4, width / 2, height / 2);
    }
    
    public static void loadSheet(String file, int fps) {
        spriteGroup = new SpriteGroup2(file, fps);
    }

    public static void setSheetAnimated(int state) {
        spriteGroup.colorIndex = state;
    }
    
    /**
     * Spawns from the left edge, moved right by half the width when dir is positive, at posY + y;
     * returns false when finished or when the group rejects the sprite.
     */
    public final boolean spawnProjectile(int dir, int proj, SpriteGroup layer, int y) {
        int x = posX;

        if (dir > 0) {
            x += (width / 2);
        }

        if (!finished) {
            if (spriteGroup.addSprite(x, posY + y, dir, proj, layer)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Delegates to the shared group's removeIfHit and returns false when no sheet has been loaded.
     */
    public final boolean overlaps(AnimatedSprite sprite) {
        return (spriteGroup != null) ? spriteGroup.removeIfHit(sprite) : false;
    }

    private AnimatedSprite bubble;

    /**
     * Puts the bubble into the layer at index 1.
     */
    public final void showBubble() {
        level.insertSprite (bubble, 1) ;
    }

    /**
     * Keeps the sprite inside the map. With tilesWide 20, cellWidth 16 (map 320 wide) and width
     * 24, a target x of 300 gives 300 + 24 + 2 = 326 > 320, so x becomes 320 - 28 = 292. Hitting
     * the bottom also sets clampedBottom, which this method never clears.
     */
    public final void moveClamped(int deltaX, int deltaY) {
        int nextX = posX + deltaX;
        int nextY = posY + deltaY;

        if (nextX < 0) {
            nextX = 0;
        } else if (nextX + width + 2 > (tilesWide * tileMap.cellWidth)) {
            nextX = (tilesWide * tileMap.cellWidth) - (width + 4);
        }

        if (nextY < 0) {
            nextY = 0;
        } else if (nextY + height + 2 > (tilesHigh * tileMap.cellHeight)) {
            nextY = (tilesHigh * tileMap.cellHeight) - (height + 4);
            clampedBottom = true;
        }

        super.setPosition(nextX, nextY);
    }

    /**
     * Without instant, the change only applies when no action is running.
     */
    public void setAction(int newAction) {
        setAction(newAction, false);
    }

    /**
     * Restarts the new action from frame 0; needs type in 1..14 and newAction in 0..9, since both
     * index the frames table.
     */
    public void setAction(int newAction, boolean instant) {
        if (action == -1 || instant) {
            action = newAction;
            super.setFrameOrder(frames[type - 1][newAction]);
            frameTimer = 0;
            frame = 0;
        } else {
            queuedAction = action;
        }
    }

    /**
     * The type parameter is the item index, type - 17 of the item actor. Returns true only when
     * the item was used, hiding this sprite so the caller can mark it finished; damaging items 6
     * and 8 always return false so they stay. The hit sound plays for all cases except 6, 8 and
     * 10.
     */
    public final boolean applyItem(HeroSprite self, int type) {
        if (effect != null && type != 6 && type != 8 && type != 10) {
            effect.playHit();
        }

        acted = false;

        switch (type) {
            case 3:
                self.score += 500;
                acted = true;
                break;
            case 1:
                self.setHealth(self.hitPoints + 10);
                acted = true;
                break;
            case 0:
                self.score += 250;
                acted = true;
                break;
            case 2:
                self.setHealth(self.hitPoints + 5);
                acted = true;
                break;
            case 4:
                self.score += 150;
                acted = true;
                break;
            case 5:
                self.score += 350;
                acted = true;
                break;
            case 6:
                if (self.action != 9 && !self.finished) {
                    // Math.abs of nextInt() % 5 is 0..4, so the hero loses 5..9 before its own
                    // handling.
                    self.takeDamage( Math.abs(random.nextInt() % 5) + 5);
                }
                return false;
            case 7:
                // Adds 1..3 coins.
                self.setCoins(self.coins + Math.abs(random.nextInt() % 3) + 1);
                acted = true;
                break;
            case 8:
                if (self.action != 9 && !self.finished) {
                    self.takeDamage(Math.abs(random.nextInt() % 5) + 1);
                }
                return false;
            case 9:
                // Adds 5..9 coins.
                self.setCoins(self.coins + Math.abs(random.nextInt() % 5) + 5);
                acted = true;
                break;
            case 10:
                // Sets pickupId to 0 while touching; the item is used up only when the hero is in
                // action 4.
                if (!self.triggered) {
                    HeroSprite.pickupId = 0;
                    if (self.action == 4) {
                        self.triggered = true;
                        acted = true;
                    }
                }
                break;
        } //end switch(types)

        if (acted) {
            animated = false;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Converts pixels to a cell by integer division: x 37 with cellWidth 16 reads cell column 2.
     */
    public final int getOverlayTile(int x, int y) {
        int cellX = x / overlayMap.cellWidth;
        int cellY = y / overlayMap.cellHeight;
        return overlayMap.getCell(cellX, cellY);
    }

    public final int getTile(int x, int y) {
        int cellX = x / tileMap.cellWidth;
        int cellY = y / tileMap.cellHeight;
        return tileMap.getCell(cellX, cellY);
    }
    
    /**
     * Reads GameScreen.tileMap by column then row; platforms treat -1 as the end of their track.
     */
    public final int getMapTile(int x, int y) {
        int cellX = x / tileMap.cellWidth;
        int cellY = y / tileMap.cellHeight;
        return GameScreen.tileMap[cellX][cellY];        
    }
    
    public static Random random;
    // actions: 1 = walk, 2 = hop, 3 = fall, 5 = dying, 7 = chase player,
    // 8 = shoot, 9 = hit

    public void setDirection(int m) {
        if (m > 0) {
            flip = 2;
        } else {
            flip = 0;
        }
        direction = m;
    }

    /**
     * slot is handed to HeroSprite.vendorSlot by vendors; resetFrames sets slot, lastX and lastY
     * to -1.
     */
    public int slot;
    public int lastX, lastY;

    public int blinkTimer;
    public boolean blinking;
    
    /**
     * Toggles visibility on every call while blinkTimer is 0 or more; after startBlink's 20 that
     * is 21 toggles, then the next call makes the sprite visible and stops blinking.
     */
    public final void tickBlink() {
        if (blinking) {
            if (blinkTimer >= 0) {
                blinkTimer--;
                animated = !animated;
            } else {
                animated = true;
                blinking = false;
            } // end blink timer
        } // end blinking
    }

    /**
     * Returns true only when the actor is outside the culling window and was hidden; every other
     * path returns false.
     */
    public final boolean updateAndDraw(Graphics g, int scrollX, int scrollY, int winW, int winH, HeroSprite player) {
        this.player = player;

        // The margin is one cell; vertical platforms get twice the window height and horizontal
        // ones twice the width. With scrollX 100, winW 128 and cellWidth 16, an actor stays active
        // for posX from 84 - 16 = 68 up to 244.
        int scrollW = tileMap.cellWidth;
        int scrollH = tileMap.cellHeight;

        // maximum scroll window--allow for further movement
        if (behavior == 2) {
            scrollW = winW + winW;
        } else if (behavior == 1) {
            scrollH = winH + winH;
        }

        // Types 12, 13 and 14 are never culled.
        if (type != 12 && type != 13 && type != 14) {
            if (posX + scrollW < scrollX - scrollW || posX > scrollX + winW + scrollW) {
                animated=false;
                return true;
            }
            
            if (posY + scrollH < scrollY - scrollH || posY > scrollY + winH + scrollH) {
                animated=false;
                return true;
            }
        }
        
        // Behavior 6 is only culled, never updated.
        if (behavior == 6) {
            return false;
        }
        
        int px = player.getAnchorX();
        int py = player.getAnchorY();

        // specific center for easier hit detection.
        int ax = getAnchorX();
        int ay = getAnchorY();

        int dx = Math.abs(px - ax);
        int dy = Math.abs(py - ay);

        // Item types start at 17: type 20 gives itemType 3, worth 500 points in applyItem.
        int itemType = type - 17;

        if (behavior == 7) {
            // pickupId is set to -1 on touch unless the hero is already triggered; applyItem may
            // then set it to 0.
            if (super.collidesWith(player)) {
                if (!player.triggered) {
                    HeroSprite.pickupId  = -1;
                }
                if (applyItem(player, itemType)) {
                    hitPoints = 0;
                    finished = true;
                }
            }
            super.nextFrame();
        } else if (behavior == 5) {
            // A vendor reacts only when the hero is within 5 pixels horizontally and touching; it
            // shows frame 1 while the hero's action 10 is in its last two frames and frame 2 once
            // its hit points are gone.
            if (dx <= 5 && super.collidesWith(player) && hitPoints > 0) {
                player.pendingAction = type;
                HeroSprite.vendorSlot = slot;

                if (player.action == 10 && player.frame >= player.getFrameOrderCount() - 2) {
                    frame = 1;
                } else {
                    frame = 0;
                }
            } else if (hitPoints <= 0) {
                frame = 2;
            }

        } else {
            // While the hero is in action 10 no other actor logic runs.
            if (player.action != 10) {
                int ai = 0;

                if (behavior > 0) {
                    // Platforms carry the hero when touching, the hero's anchor is above this one
                    // and the hero is not in action 2.
                    if (behavior == 2 || behavior == 1 || behavior == 4) {
                        if (player.action != 2 &&
                                super.collidesWith(player) && py < ay) {
                            ai = 1;
                        }
                    }

                    if (ai != 0 && behavior != 3) {
                        player.stunned = true;
                    }

                    // Platforms with behavior 1 and 2 move by their velocity; the track check uses
                    // the anchor taken before this move.
                    if (behavior != 3 && behavior != 4) {
                        moveClamped(velocityX, velocityY);

                        // check if out of bounds, adjust accordingly
                        if (getMapTile(ax, ay) == -1) {
                            if (behavior == 1) {
                                velocityY = -velocityY;
                                moveClamped(0, velocityY * 2);
                            } else if (behavior == 2) {
                                velocityX = -velocityX;
                                moveClamped(velocityX * 2, 0);
                            }
                        }

                        if (ai != 0) {
                            // Places the carried hero on top: its y becomes posY - hero height +
                            // height / 3 + 1, and its x shifts with velocityX.
                            player.setPosition((player.posX + velocityX), (posY - player.height) + (height / 3) + 1);
                        }
                        return false;

                    } else if (behavior == 4) {
                        // Behavior 4 sinks 3 pixels per frame under the hero and otherwise rises 1
                        // pixel per frame while below baseY.
                        if (ai != 0) {
                            moveClamped(0, 3);
                            player.setPosition((player.posX + velocityX), (posY - player.height) + (height / 3) + 1);
                        } else {
                            if (posY > baseY) {
                                moveClamped(0, -1);
                            }
                        }

                        return false;
                    } else if (behavior == 3) {
                        // Type 36 puts the hero into action 9 and deals 10 damage on every
                        // touching frame unless the hero is finished.
                        if (type == 36) {
                            if (collidesWith(player) && !player.finished) {
                                player.setAction(9, true);
                                player.takeDamage(10);
                            }
                        }


                        if (type == 37) {
                            // Type 37 is a key: touching sets pickupId 1, and it is taken only
                            // when the hero is in action 4.
                            if (collidesWith(player) && !player.triggered) {
                                HeroSprite.pickupId = 1;

                                if (player.action == 4) {
                                    hitPoints = 0;
                                    finished = true;
                                    player.triggered = true;
                                }

                            }
                        }

                        if (type == 38) {
                            // Type 38 patrols, turning where the tile under its leading bottom
                            // corner is 0 or at a map edge; touching sets the hero invincible and
                            // records the time.
                            if (getTile(posX, posY + height + 1) == 0 && direction < 0 || posX <= 0) {
                                setDirection(1);
                            } else if (getTile(posX + width, posY + height + 1) == 0 && direction > 0 ||
                                    posX + width >= tilesWide * tileMap.cellWidth) {
                                setDirection(-1);
                            }

                            if (collidesWith(player)) {
                                HeroSprite.invincible = true;
                                HeroSprite.lastHitTime = System.currentTimeMillis();
                            }

                            moveClamped(1 * direction, 0);
                        }

                        // Behavior-3 frames loop back to 0 instead of ending the action.
                        if (frameTimer >= frameTicks) {
                            frameTimer = 0;
                            if (frame >= super.getFrameOrderCount() - 1) {
                                frame = 0;
                            } else {
                                super.nextFrame();
                            }
                        } else {
                            frameTimer++;
                        }

                        return false;
                    }
                } else { // dealing with jumpers and runners here
                    // Behavior-0 enemies: when the hero's feet are above this anchor the hero is
                    // snapped onto this sprite's top and counts as a stomp.
                    if (super.collidesWith(player)) {
                        // resolve objects stuck in the player, adjust accordingly and keep player on top
                        if (player.posY + player.height < ay) {
                            ai = 1;
                            player.setPosition(player.posX, posY - player.height);
                        }
                    }

                    if (ai != 0) {
                        player.stunned = true;
                    }


                    // Falling speeds up one pixel per frame; with cellHeight 16 it caps at 13, so
                    // a fall cannot skip a whole cell.
                    if (action == 3) {
                        moveClamped(0, fallDistance);
                        fallDistance++;

                        if (fallDistance > tileMap.cellHeight - 3) {
                            fallDistance = tileMap.cellHeight - 3;
                        }
                    }

                    // Deals hitPoints + 1; at level 1 the reduction is 0, leaving -1 and starting
                    // the dying action.
                    if (clampedBottom) {
                        takeDamage(hitPoints + 1);
                        clampedBottom = false;
                    }

                    // Enemy logic is skipped while hit (9), dying (5) or once the hero is
                    // finished.
                    if (action != 9 && action != 5 && !player.finished) {

                        // ix and iy2 mean the halves overlap on each axis; with hero width 16 and
                        // own width 24, ix holds for dx up to 20 and diff for dx up to 40. dirok
                        // means this actor faces the hero.
                        int ix = 0, iy2 = 0;
                        if (dx <= (player.width >> 1) + (width >> 1)) {
                            ix = 1;
                        }
                        if (dy <= (player.height >> 1) + (height >> 1)) {
                            iy2 = 1;
                        }

                        int dirok = 0;
                        if (ax > px && direction < 0 || ax < px && direction > 0) {
                            dirok = 1;
                        }

                        int diff = 0;
                        if (dx <= player.width + width && iy2 != 0) {
                            diff = 1;
                        }

                        // result1 is 0..9 and result2 is 0..29; both drive the random choices
                        // below.
                        int result1 = Math.abs(random.nextInt() % 10); // react

                        int result2 = Math.abs(random.nextInt() % 30); // move

                        int tile = -1;

                        // Type 7 reads the overlay under its bottom-left corner, types 10 and 12
                        // at their top-left; the value decides below whether they may chase.
                        if (type == 7) {
                            tile = getOverlayTile(posX, posY + height);
                        } else if (type == 10 || type == 12) {
                            tile = getOverlayTile(posX, posY);
                        }

                        // Damage is taken only when the hero faces this actor or stomps it.
                        if ((player.direction < 0 && px > ax) || (player.direction > 0 && px < ax) || ai != 0) {
                            // Hit by the hero's action 7 or 8 on its last frame while overlapping,
                            // or by a stomp while not hopping. Eight of ten result1 values play
                            // the hit action; a stomp deals 1, action 8 deals 2 and action 7 deals
                            // 3 before level scaling.
                            if (action != 9 && (ix != 0 && iy2 != 0 && (player.action == 7 || player.action == 8) && player.frame == player.getFrameOrderCount() - 1 ||
                                    ai != 0 && action != 2)) {
                                if (result1 != 4 && result1 != 6) {
                                    setAction(9, true); //hit flash

                                }
                                if (ai != 0) {
                                    takeDamage(1);
                                } else if (ai == 0) {
                                    if (player.action == 8) {
                                        takeDamage(2);
                                    }
                                    if (player.action == 7) {
                                        takeDamage(3);
                                    }
                                }
                            }
                        }

                        if (type >= 1 && type <= 14) {
                            // Type 1 checks only the first live key found in GameScreen.sprites
                            // and grabs it on a 1-in-30 roll while overlapping it, which later
                            // lets it shoot.
                            if (type == 1) {
                                if (!triggered) {
                                    triggered = false;
                                    for (int i = 0; i < GameScreen.sprites.length; i++) {
                                        if (GameScreen.sprites[i] != null && GameScreen.sprites[i].type == 37 && GameScreen.sprites[i].hitPoints > 0) {
                                            if (result2 == 7 && super.collidesWith(GameScreen.sprites[i])) {
                                                setAction(4, true);
                                                GameScreen.sprites[i].hitPoints = 0; //releases the key
                                                GameScreen.sprites[i].finished = true;
                                                triggered = true;
                                            }
                                            break;
                                        }
                                    }
                                }
                            }

                            // Deals contactDamage while overlapping during a chase, or for type 11
                            // on any touch or stomp. Type 14, for example, deals 25, puts the hero
                            // into action 9 and shakes the screen with strength equal to its
                            // direction.
                            if ((ix != 0 && iy2 != 0 && action == 7 ||
                                    type == 11 && (super.collidesWith(player) || ai != 0)) && player.action != 9 && !player.finished) {

                                // Contact damage by type. Types 11 and 13 put the hero into
                                // action 12, all others into action 9.
                                int t = contactDamage[type - 1];

                                if (type == 11 || type == 13) {
                                    player.setAction(12, true);
                                } else {
                                    player.setAction(9, true);
                                }

                                player.takeDamage(t);

                                if (type == 14) {
                                    HeroSprite.shaking = true;
                                    HeroSprite.shakeStrength = direction;
                                }

                                // Types 4 and 5 also take result1 / 2, that is 0..4, coins.
                                if (type == 4 || type == 5) {
                                    player.setCoins(player.coins - (result1 >> 1));
                                }

                            }

                            // Chasing actors, and type 7 unless chasing or walking, turn to face
                            // the hero.
                            if (action == 7 || ((type == 7) && action != 7 && action != 1)) {
                                if ((ax > px)) {
                                    setDirection(-1);
                                } else {
                                    setDirection(1);
                                }
                            }

                            // A new action is chosen only once the previous one has played out and
                            // reset action to -1.
                            if (action == -1) {

                                // About 30% of decisions (result1 7..9) lead to an attack when the
                                // type's range or facing test passes; type 11 never attacks. A
                                // type 1 holding a key shoots, types 10..12 chase only over a tile
                                // GameScreen.isCachedTile accepts, and others chase. The hero's
                                // position is stored as the chase target.
                                if (type != 11 && (result1 >= 7) && ((diff != 0 && dirok != 0) ||
                                        type == 7 ||
                                        (type == 10 || type == 12) && dirok != 0 ||
                                        type == 1 && dirok != 0 && triggered)) {
                                    if (type == 1 && triggered) {
                                        setAction(8, true);
                                        shoot();
                                    } else if (type >= 10 && type <= 12) {

                                        if (GameScreen.isCachedTile((byte) tile) && type >= 10 && type <= 12) {
                                            setAction(7, true);
                                        } else {
                                            setAction(0, true);
                                        }

                                    } else {
                                        setAction(7, true);
                                    }

                                    chaseX = player.posX;
                                    chaseY = player.posY;

                                } else
                                {

                                    // Otherwise result2 0..4 idles (not for 10 or 12), 5 turns
                                    // around (not for 7), type 6 hops when result1 is 7, and other
                                    // types walk; type 6 gets no new action otherwise.
                                    if (result2 <= 4 && type != 12 && type != 10) {
                                        setAction(0, true);
                                    } else if (result2 == 5 && type != 7) {
                                        setDirection(-direction);
                                    } else // chance to hop
                                    if (type == 6 && result1 == 7) {
                                        setAction(2, true);
                                    } else if (type != 6) {
                                        setAction(1, true);
                                    }
                                }

                            } // end chasing action

                            // A hop moves 2 pixels along the facing per frame and takes its
                            // vertical step from factor; type 6's hop frame order has five entries
                            // to match.
                            if (type == 6 && action == 2) {
                                // hop along the arc
                                int t = factor[frame];
                                moveClamped(2 * direction, t);
                            } else // move in forward direction
                            if (type != 6 && action == 1) {
                                // Walking moves 1 pixel per frame; type 7 moves 3 and bobs by
                                // factor3 over its two-frame walk order.
                                if (type != 7) {
                                    moveClamped(1 * direction, 0);
                                } else {
                                    moveClamped(3 * direction, factor3[frame]);
                                }
                            } // end walking action

                            // Moves an eighth of the gap to the chase target each frame: ax 200
                            // and chaseX 120 give 80 >> 3 = 10, so 10 pixels left. The shift
                            // rounds down, so a gap of 5 gives 0 but -5 gives -1.
                            if (action == 7) {
                                int ax2, ay2;
                                ay2 = 0;
                                ax2 = (ax - chaseX) >> 3;

                                // Type 7 also closes in vertically, aiming a hero height above the
                                // target, and stops chasing once either step reaches 0; type 6
                                // chases at half speed and types 10 and 12 close in on the hero's
                                // current anchor vertically.
                                if (type == 7) {
                                    ay2 = (ay - player.height - chaseY) >> 3;
                                    if (ax2 == 0 || ay2 == 0) {
                                        setAction(0, true);
                                    }
                                } else {
                                    if (type == 6) {
                                        ax2 = ax2 >> 1;
                                    }

                                    if (type == 12 || type == 10) {
                                        ay2 = (ay - py) >> 3;
                                    }
                                }

                                moveClamped(-ax2, -ay2);
                            }

                            // Idle drifts 1 pixel down; type 7 instead follows the twelve-step
                            // factor2/factor3 loop and drops 6 pixels while stomped.
                            if (action == 0) {
                                int stepX = 0;
                                int stepY = 1;

                                if (type == 7) {
                                    stepX = factor2[frame];
                                    stepY = factor3[frame];

                                    if (ai != 0) {
                                        stepY = 6;
                                    }

                                } else if (type >= 10 && type <= 12) {
                                    stepY = 1;
                                }

                                moveClamped(stepX, stepY);

                            }

                        } // end type 1 to 14 only

                    } // end enemy AI portion

                    // Captured before frame stepping, which may reset action to -1.
                    boolean jumping = false;
                    boolean falling = false;

                    if (action == 2) {
                        jumping = true;
                    } else if (action == 3) {
                        falling = true;
                    }

                    // At the end of the frame order the action returns to -1; a finished dying
                    // action also hides the bubble and marks the actor finished. Each dying step
                    // centers the bubble on the anchor and shows it.
                    if (frameTimer >= frameTicks) {
                        frameTimer = 0;

                        if (frame >= super.getFrameOrderCount() - 1) {
                            if (action == 5) {
                                bubble.animated = false;
                                finished = true;
                            }
                            action = -1;
                        } else {
                            if (action == 5) {
                                if (bubble != null) {

                                    bubble.setPosition(super.getAnchorX() - (bubble.width / 2),
                                            super.getAnchorY() - (bubble.height / 2));
                                    bubble.animated = true;
                                }
                            }
                            super.nextFrame();
                        }

                    } else {

                        frameTimer++;
                    }

                    if (bubble.animated) {
                        bubble.nextFrame();
                    }

                    // The fall speed is handed to moveEntity through this static.
                    GameUtil.moveCounter = fallDistance;

                    int check;

                    check = 0;
                    // Types 7 and 11 skip tile collision; from the returned bits, 4 stops the
                    // fall, 2 turns the actor right and 8 turns it left.
                    if (type != 7 && type != 11) {
                        check = GameUtil.moveEntity(tileMap, this, 0, false, falling);
                    }

                    if ((check & 4) > 0) {
                        fallDistance = 0;
                    }

                    // Floating types ignore ledges and only turn at walls or map edges.
                    boolean floating = false;
                    if (type == 10 || type == 11 || type == 12 || type == 7) {
                        floating = true;
                    }
                    // enemy turns when hits edge of platform
                    if (jumping != true && !falling && hitPoints > 0) {
                        if (getTile(posX, posY + height + 1) == 0 && direction < 0 && !floating ||
                                posX <= 0 || (check & 2) > 0) {
                            setDirection(1);
                        } else if (getTile(posX + width, posY + height + 1) == 0 && direction > 0 && !floating ||
                                posX + width + 2 >= tilesWide * tileMap.cellWidth || (check & 8) > 0) {
                            setDirection(-1);
                        }
                    }

                    // Ground types with no support bit and not hopping request the fall action,
                    // which applies only once no other action runs.
                    if (type != 7 && type != 10 && type != 11 && type != 12 && (check & 4) == 0 && action != 2) {
                        setAction(3);
                    }

                    tickBlink ();

                    // The shared projectile group is painted from every behavior-0 actor that gets
                    // this far.
                    if (spriteGroup != null) {
                        spriteGroup.paint(g);
                    }
                } // end obstacles

            }// end input

        } // end player type

        return false;
    }  // ends updateAndDraw

    // damage logic.
    public void takeDamage(int x) {
        // Damage is scaled down by GameScreen.currentLevel using integer division. With currentLevel
        // 10 and x = 3: t = 9*3/27 = 1, so hitPoints drops by 2. With currentLevel 1, t is 0 and the
        // full x applies.
        int t = (GameScreen.currentLevel - 1) * x / damageScale;
        // Death is handled only for behavior 0, whose type must be 1..14 when a hero is set, since
        // the score table is read.
        hitPoints -= (x - t);

        if (hitPoints <= 0 && behavior == 0) {
            setAction(5, true);

            // Credits the type's score to the hero and shows it as a HUD message at this actor's
            // anchor x and top y.
            if (player != null) {
                player.score += score[type - 1];
                GameScreen.hudMessage = String.valueOf(score[type - 1]);
                GameScreen.hudX = getAnchorX();
                GameScreen.hudY = posY;
                GameScreen.messageTimer = 0;
            }
        }

    }

    /**
     * Makes tickBlink toggle visibility for the next 21 calls.
     */
    public final void startBlink() {
        blinkTimer = 20;
        blinking = true;
    }

    // fires a projectile in the facing direction
    public final void shoot() {
        // Projectile speed is direction * 6; clearing triggered means a type 1 must grab another
        // key before its next shot.
        spawnProjectile(direction * 6, 0, level, launchY);
        triggered = false;
    }

    /**
     * A stopped actor is also hidden, and restarting makes it visible.
     */
    public final void setStopped(boolean setting) {
        stopped = setting;
        animated = !setting ;
    }
}
