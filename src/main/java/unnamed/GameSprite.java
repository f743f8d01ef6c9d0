package unnamed;

import EvsaRen.JAmain;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * A creature, door, item, platform, spike or cloud placed from the object map, and the base of the
 * player. layerType picks the behaviour: 0 enemies, 1 and 2 platforms moving up and down or left
 * and right, 3 spikes, 4 sinking platforms, 5 doors, 6 clouds, 7 items.
 */
public class GameSprite extends Sprite
{
	/**
	 * -1 means no animation is running.
	 */
	public int animation;
	public int nextAnimation;
	/**
	 * direction is -1 for left and 1 for right.
	 */
	public int layerType, direction = 0;
	public boolean animFinished;

	public int imageId;
	public boolean removed;
	public int frameDelay, frameCounter, frameDelayLimit;
	public int health, maxHealth;
	public int type = -1;

	/**
	 * tileLayer holds the collision flags, sceneryLayer the tile ids drawn on screen.
	 */
	public TiledLayer tileLayer;
	public TiledLayer sceneryLayer;
	public LayerManager layerManager;

	/**
	 * The shared projectile sheet: the player's throws and the shots of type 1 enemies.
	 */
	public static ProjectilePool projectiles;

	/**
	 * Speeds of the moving platforms.
	 */
	public int offsetX = 0, offsetY = -2;
	public int fallOffset;

	public SoundManager soundManager;
	public boolean needsReposition = false;
	private static int damageScale = 27;

	public int baseY;
	public int chaseX, chaseY;
	public boolean pickupReady;

	/**
	 * Per-frame vertical offsets: hop holds the type 6 hop arc, drift and bob the type 7 idle
	 * cycle. Each sums to 0, so a full cycle ends at the start height.
	 */
	private static final int[] hop = { -3, -1, 0, 1, 3 };
	private static final int[] drift = { -4, -2, -1, 0, 1, 2, 4, 2, 1, 0, -1, -2 };
	private static final int[] bob = { -1, -2, -4, -2, -1, 0, 1, 2, 4, 2, 1, 0 };

	private PlayerSprite player;
	/**
	 * Map size in cells; fallCounter is the vertical offset added when a projectile is spawned.
	 */
	public int tilesWide, tilesHigh, fallCounter;

	/**
	 * Per-type tables indexed by type - 1 for types 1..14: starting health, contact damage dealt
	 * to the player, and score paid on death.
	 */
	private static final int[] healthTable = { 10, 10, 5, 10, 15, 5, 5, 15, 20, 5, 1000, 30, 50, 70 };
	private static final int[] contactDamage = { 1, 2, 1, 3, 5, 1, 1, 7, 2, 1, 10, 15, 20, 25 };
	private static final int[] scoreTable = { 100, 120, 200, 150, 300, 600, 750, 1000, 500, 750, 0, 3500, 7000, 14000 };

	/**
	 * Frame sequences indexed [type - 1][animation]; animations 0 idle, 1 walk, 2 hop, 3 fall,
	 * 4 pick up, 5 dying, 7 chase, 8 shoot, 9 hit.
	 */
	private static final int[][][] frameSequences = {
		{ {0}, {0, 1, 2, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {4}, {4}, {5} },
		{ {1}, {1, 2}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {3}, {3}, {4} },
		{ {1}, {0, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {2}, {2}, {3} },
		{ {0}, {0, 1, 2}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {3}, {3}, {4} },
		{ {1}, {0, 1, 2, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {3}, {3}, {4} },
		{ {0}, {0}, {0, 1, 1, 1, 0}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {2, 0}, {2, 0}, {3} },
		{ {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1}, {0, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {2, 2, 2, 2, 2, 2, 2, 2}, {2}, {3} },
		{ {1}, {0, 1, 2, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {3}, {3}, {4} },
		{ {2}, {0, 1, 2, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {0, 1, 2, 1}, {0, 1, 2, 1}, {3} },
		{ {0}, {0, 1}, {2}, {2}, {2}, {2, 2, 2, 2, 2, 2, 2, 2}, {2}, {0, 1}, {0, 1}, {2} },
		{ {0}, {0, 1}, {2}, {2}, {2}, {2, 2, 2, 2, 2, 2, 2, 2}, {2}, {0, 1}, {0, 1}, {2} },
		{ {0}, {0, 0, 0, 1, 1, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {2, 3}, {2, 3}, {4} },
		{ {0}, {0, 1, 2, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {0, 1, 2, 1}, {0, 1, 2, 1}, {3} },
		{ {1}, {0, 1, 2, 1}, {3}, {3}, {3}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {0, 1, 2, 1}, {0, 1, 2, 1}, {3} }
	};

	/**
	 * The sprite's own index in GameCanvas.sprites and the object map cell it was spawned from.
	 */
	public int slot, tileX, tileY;

	/**
	 * Blink countdown; while ignoreDamage is set the sprite blinks and takes no tile damage.
	 */
	public int timer;
	public boolean ignoreDamage;

	public static Random random;

	/**
	 * The puff shown while an enemy dies.
	 */
	private Sprite bubble;

	public GameSprite(Image image, int frameWidth, int frameHeight)
	{
		super(image, frameWidth, frameHeight);
	}

	public GameSprite(String file, Image image, int frameCount, int[] frames, TiledLayer tiles, int columns, int rows,
			LayerManager manager, int type)
	{
		super(image, image.getWidth() / frameCount, image.getHeight());
		imageId = file.hashCode();
		tileLayer = tiles;
		layerManager = manager;
		setup(frames, columns, rows, type);
	}

	/**
	 * Shares the source's image, collision layer and layer manager.
	 */
	public GameSprite(GameSprite source, int[] frames, int columns, int rows, int type)
	{
		super(source);
		imageId = source.imageId;
		tileLayer = source.tileLayer;
		layerManager = source.layerManager;
		setup(frames, columns, rows, type);
	}

	/**
	 * A null image keeps the current image, collision layer and layer manager.
	 */
	public final void init(String file, Image image, int frameCount, int[] frames, TiledLayer tiles, int columns,
			int rows, LayerManager manager, int type)
	{
		if (image != null)
		{
			setImage(image, image.getWidth() / frameCount, image.getHeight());
			imageId = file.hashCode();
			tileLayer = tiles;
			layerManager = manager;
		}
		setup(frames, columns, rows, type);
	}

	private void setup(int[] frames, int columns, int rows, int type)
	{
		tilesWide = columns;
		tilesHigh = rows;
		this.type = type;
		if (frames != null)
		{
			setFrameSequence(frames);
		}
		resetState();
	}

	/**
	 * Returns the sprite to an idle, shown, full-health state.
	 */
	private void resetState()
	{
		setRemoved(false);
		animFinished = false;
		animation = -1;
		nextAnimation = -1;
		frameDelay = 4;
		// The frame advances when frameCounter reaches 2, so on every third tick.
		frameDelayLimit = 8 / frameDelay;
		frameCounter = 0;
		fallOffset = 0;

		if (random == null)
		{
			random = new Random();
		}
		random.setSeed(System.currentTimeMillis());

		layerType = 0;
		slot = -1;
		tileX = tileY = -1;
		baseY = 0;
		chaseX = chaseY = 0;

		setDirection(-1);

		// Types above 14 have no frame sequence table and keep animation -1.
		if (type <= 14)
		{
			setAction(0, true);
			health = healthTable[type - 1];
			maxHealth = health;
		}
		else
		{
			health = 100;
		}

		Image puff = ResourceLoader.getImage(JAmain.GFX + "mn.png", JAmain.cacheit);
		bubble = new Sprite(puff, puff.getWidth() / 2, puff.getHeight());
		bubble.setVisible(false);

		// Reference pixel at the centre, collision box over the central half.
		defineReferencePixel(getWidth() / 2, getHeight() / 2);
		defineCollisionRectangle(getWidth() / 4, getHeight() / 4, getWidth() / 2, getHeight() / 2);
	}

	public static void loadSharedImage(String file, int frames)
	{
		projectiles = new ProjectilePool(file, frames);
	}

	public static void setSharedFrame(int frame)
	{
		projectiles.frameIndex = frame;
	}

	/**
	 * True when one of the shared projectiles hit the sprite; that projectile is removed.
	 */
	public final boolean hits(Sprite sprite)
	{
		return (projectiles != null) ? projectiles.removeCollided(sprite) : false;
	}

	/**
	 * Throws a projectile in the facing direction, from half a width forward when facing right.
	 */
	public final void releaseProjectile()
	{
		int x = getX();
		if (direction > 0)
		{
			x += getWidth() / 2;
		}
		if (!animFinished)
		{
			projectiles.spawn(x, getY() + fallCounter, direction * 6, 0, layerManager);
		}
		pickupReady = false;
	}

	/**
	 * Shows the puff that plays while the sprite dies.
	 */
	public final void activate()
	{
		layerManager.insert(bubble, 1);
	}

	public final void setCollisionLayers(TiledLayer tiles, TiledLayer scenery)
	{
		tileLayer = tiles;
		sceneryLayer = scenery;
	}

	public final void setMapSize(int columns, int rows)
	{
		tilesWide = columns;
		tilesHigh = rows;
	}

	/**
	 * Keeps the sprite inside the map. Reaching the bottom edge sets needsReposition.
	 */
	public final void moveSprite(int deltaX, int deltaY)
	{
		int nextX = getX() + deltaX;
		int nextY = getY() + deltaY;
		int mapWidth = tilesWide * tileLayer.getCellWidth();
		int mapHeight = tilesHigh * tileLayer.getCellHeight();

		if (nextX < 0)
		{
			nextX = 0;
		}
		else if (nextX + getWidth() + 2 > mapWidth)
		{
			nextX = mapWidth - (getWidth() + 4);
		}

		if (nextY < 0)
		{
			nextY = 0;
		}
		else if (nextY + getHeight() + 2 > mapHeight)
		{
			nextY = mapHeight - (getHeight() + 4);
			needsReposition = true;
		}

		setPosition(nextX, nextY);
	}

	public void setAnimation(int newAnimation)
	{
		setAction(newAnimation, false);
	}

	/**
	 * An unforced request applies only while no animation runs; otherwise the running one is kept.
	 */
	public void setAction(int newAnimation, boolean force)
	{
		if (animation == -1 || force)
		{
			animation = newAnimation;
			setFrameSequence(frameSequences[type - 1][newAnimation]);
			frameCounter = 0;
		}
		else
		{
			nextAnimation = animation;
		}
	}

	public void setDirection(int newDirection)
	{
		setTransform(newDirection > 0 ? TRANS_MIRROR : TRANS_NONE);
		direction = newDirection;
	}

	/**
	 * Applies item kind 0..10 (object codes 17..27) to the player. Returns true when the item is
	 * used up; kinds 6 and 8 hurt the player and stay.
	 */
	private boolean applyItem(PlayerSprite self, int kind)
	{
		if (soundManager != null && kind != 6 && kind != 8 && kind != 10)
		{
			soundManager.playTone();
		}

		switch (kind)
		{
			case 0:
				self.score += 250;
				return true;
			case 1:
				self.setHealth(self.health + 10);
				return true;
			case 2:
				self.setHealth(self.health + 5);
				return true;
			case 3:
				self.score += 500;
				return true;
			case 4:
				self.score += 150;
				return true;
			case 5:
				self.score += 350;
				return true;
			case 6:
				if (self.animation != 9 && !self.animFinished)
				{
					self.damage(Math.abs(random.nextInt() % 5) + 5);
				}
				return false;
			case 7:
				self.setCoins(self.coins + Math.abs(random.nextInt() % 3) + 1);
				return true;
			case 8:
				if (self.animation != 9 && !self.animFinished)
				{
					self.damage(Math.abs(random.nextInt() % 5) + 1);
				}
				return false;
			case 9:
				self.setCoins(self.coins + Math.abs(random.nextInt() % 5) + 5);
				return true;
			case 10:
				// Picked up only while the player is in the pick-up animation.
				if (!self.pickupReady)
				{
					PlayerSprite.pickupId = 0;
					if (self.animation == 4)
					{
						self.pickupReady = true;
						return true;
					}
				}
				return false;
		}
		return false;
	}

	/**
	 * Scenery tile id at a pixel; 0 outside the map.
	 */
	public final int tileAt(int x, int y)
	{
		return cellAt(sceneryLayer, x, y);
	}

	/**
	 * Collision flags at a pixel; 0 outside the map.
	 */
	public final int getTile(int x, int y)
	{
		return cellAt(tileLayer, x, y);
	}

	private static int cellAt(TiledLayer layer, int x, int y)
	{
		int column = x / layer.getCellWidth();
		int row = y / layer.getCellHeight();
		if (x < 0 || y < 0 || column >= layer.getColumns() || row >= layer.getRows())
		{
			return 0;
		}
		return layer.getCell(column, row);
	}

	/**
	 * Counts down the blink, toggling visibility each tick, then shows the sprite again.
	 */
	public final void updateMovement()
	{
		if (ignoreDamage)
		{
			if (timer >= 0)
			{
				timer--;
				setVisible(!isVisible());
			}
			else
			{
				setVisible(true);
				ignoreDamage = false;
			}
		}
	}

	/**
	 * Runs one tick of the sprite against the player. Returns true only when the sprite is outside
	 * the view and its margin; it is then hidden and nothing else runs.
	 */
	public final boolean update(Graphics g, int viewX, int viewY, int viewWidth, int viewHeight, PlayerSprite player)
	{
		this.player = player;

		int marginX = tileLayer.getCellWidth();
		int marginY = tileLayer.getCellHeight();

		// Moving platforms keep running further out.
		if (layerType == 2)
		{
			marginX = viewWidth + viewWidth;
		}
		else if (layerType == 1)
		{
			marginY = viewHeight + viewHeight;
		}

		// Types 12, 13 and 14 are never culled.
		if (type != 12 && type != 13 && type != 14)
		{
			if (getX() + marginX < viewX - marginX || getX() > viewX + viewWidth + marginX
					|| getY() + marginY < viewY - marginY || getY() > viewY + viewHeight + marginY)
			{
				setVisible(false);
				return true;
			}
		}

		if (layerType == 6)
		{
			return false;
		}

		int px = player.getRefPixelX();
		int py = player.getRefPixelY();
		int ax = getRefPixelX();
		int ay = getRefPixelY();
		int dx = Math.abs(px - ax);
		int dy = Math.abs(py - ay);

		if (layerType == 7)
		{
			if (collidesWith(player, false))
			{
				if (!player.pickupReady)
				{
					PlayerSprite.pickupId = -1;
				}
				if (applyItem(player, type - 17))
				{
					health = 0;
					animFinished = true;
				}
			}
			nextFrame();
		}
		else if (layerType == 5)
		{
			// A door hands the player its shop mode while the player stands at it; frame 1 shows
			// the knock, frame 2 a used door.
			if (dx <= 5 && collidesWith(player, false) && health > 0)
			{
				player.doorType = type;
				PlayerSprite.vendorSlot = slot;

				if (player.animation == 10 && player.getFrame() >= player.getFrameSequenceLength() - 2)
				{
					setFrame(1);
				}
				else
				{
					setFrame(0);
				}
			}
			else if (health <= 0)
			{
				setFrame(2);
			}
		}
		else if (player.animation != 10)
		{
			int ridden = 0;

			if (layerType > 0)
			{
				if (layerType == 1 || layerType == 2 || layerType == 4)
				{
					if (player.animation != 2 && collidesWith(player, false) && py < ay)
					{
						ridden = 1;
						player.riding = true;
					}
				}

				if (layerType == 1 || layerType == 2)
				{
					moveSprite(offsetX, offsetY);

					// -1 cells of the object map turn the platform back.
					if (GameCanvas.tileMap[ax / tileLayer.getCellWidth()][ay / tileLayer.getCellHeight()] == -1)
					{
						if (layerType == 1)
						{
							offsetY = -offsetY;
							moveSprite(0, offsetY * 2);
						}
						else
						{
							offsetX = -offsetX;
							moveSprite(offsetX * 2, 0);
						}
					}

					if (ridden != 0)
					{
						player.setPosition(player.getX() + offsetX, (getY() - player.getHeight()) + (getHeight() / 3) + 1);
					}
					return false;
				}
				else if (layerType == 4)
				{
					// Sinks 3 px per tick while ridden, then rises 1 px per tick back to baseY.
					if (ridden != 0)
					{
						moveSprite(0, 3);
						player.setPosition(player.getX() + offsetX, (getY() - player.getHeight()) + (getHeight() / 3) + 1);
					}
					else if (getY() > baseY)
					{
						moveSprite(0, -1);
					}
					return false;
				}

				// Spikes: 36 hurts, 37 is a shell to pick up, 38 walks and makes the player
				// invulnerable.
				if (type == 36 && collidesWith(player, false) && !player.animFinished)
				{
					player.setAction(9, true);
					player.damage(10);
				}

				if (type == 37 && collidesWith(player, false) && !player.pickupReady)
				{
					PlayerSprite.pickupId = 1;
					if (player.animation == 4)
					{
						health = 0;
						animFinished = true;
						player.pickupReady = true;
					}
				}

				if (type == 38)
				{
					if (getTile(getX(), getY() + getHeight() + 1) == 0 && direction < 0 || getX() <= 0)
					{
						setDirection(1);
					}
					else if (getTile(getX() + getWidth(), getY() + getHeight() + 1) == 0 && direction > 0
							|| getX() + getWidth() >= tilesWide * tileLayer.getCellWidth())
					{
						setDirection(-1);
					}

					if (collidesWith(player, false))
					{
						PlayerSprite.invulnerable = true;
						PlayerSprite.invulnerableStart = System.currentTimeMillis();
					}

					moveSprite(direction, 0);
				}

				// The frame sequence loops.
				if (frameCounter >= frameDelayLimit)
				{
					frameCounter = 0;
					if (getFrame() >= getFrameSequenceLength() - 1)
					{
						setFrame(0);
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
				return false;
			}

			// Enemies. One the player stands on is ridden and keeps the player on top.
			if (collidesWith(player, false) && player.getY() + player.getHeight() < ay)
			{
				ridden = 1;
				player.setPosition(player.getX(), getY() - player.getHeight());
			}

			if (ridden != 0)
			{
				player.riding = true;
			}

			if (animation == 3)
			{
				// Falling speeds up 1 px per tick up to cell height - 3.
				moveSprite(0, fallOffset);
				fallOffset++;
				if (fallOffset > tileLayer.getCellHeight() - 3)
				{
					fallOffset = tileLayer.getCellHeight() - 3;
				}
			}

			if (needsReposition)
			{
				// Falling out of the map kills.
				damage(health + 1);
				needsReposition = false;
			}

			if (animation != 9 && animation != 5 && !player.animFinished)
			{
				boolean nearX = dx <= (player.getWidth() >> 1) + (getWidth() >> 1);
				boolean nearY = dy <= (player.getHeight() >> 1) + (getHeight() >> 1);
				boolean facing = ax > px && direction < 0 || ax < px && direction > 0;
				boolean close = dx <= player.getWidth() + getWidth() && nearY;

				int react = Math.abs(random.nextInt() % 10);
				int move = Math.abs(random.nextInt() % 30);

				int tile = -1;
				if (type == 7)
				{
					tile = tileAt(getX(), getY() + getHeight());
				}
				else if (type == 10 || type == 12)
				{
					tile = tileAt(getX(), getY());
				}

				// Hurt only when the player faces the enemy or stands on it: a stomp deals 1, the
				// throw animation 2 and the punch 3, on the last frame of the player's animation.
				if ((player.direction < 0 && px > ax) || (player.direction > 0 && px < ax) || ridden != 0)
				{
					if (animation != 9 && (nearX && nearY && (player.animation == 7 || player.animation == 8)
							&& player.getFrame() == player.getFrameSequenceLength() - 1 || ridden != 0 && animation != 2))
					{
						if (react != 4 && react != 6)
						{
							setAction(9, true);
						}
						if (ridden != 0)
						{
							damage(1);
						}
						else if (player.animation == 8)
						{
							damage(2);
						}
						else if (player.animation == 7)
						{
							damage(3);
						}
					}
				}

				if (type == 1 && !pickupReady)
				{
					// A type 1 enemy may pick up the first live shell it touches, then shoots.
					for (int i = 0; i < GameCanvas.sprites.length; i++)
					{
						if (GameCanvas.sprites[i] != null && GameCanvas.sprites[i].type == 37 && GameCanvas.sprites[i].health > 0)
						{
							if (move == 7 && collidesWith(GameCanvas.sprites[i], false))
							{
								setAction(4, true);
								GameCanvas.sprites[i].health = 0;
								GameCanvas.sprites[i].animFinished = true;
								pickupReady = true;
							}
							break;
						}
					}
				}

				if ((nearX && nearY && animation == 7 || type == 11 && (collidesWith(player, false) || ridden != 0))
						&& player.animation != 9 && !player.animFinished)
				{
					if (type == 11 || type == 13)
					{
						player.setAction(12, true);
					}
					else
					{
						player.setAction(9, true);
					}

					player.damage(contactDamage[type - 1]);

					if (type == 14)
					{
						PlayerSprite.bouncing = true;
						PlayerSprite.bounceDirection = direction;
					}

					if (type == 4 || type == 5)
					{
						player.setCoins(player.coins - (react >> 1));
					}
				}

				if (animation == 7 || type == 7 && animation != 1)
				{
					setDirection(ax > px ? -1 : 1);
				}

				if (animation == -1)
				{
					// About 3 ticks in 10 an enemy that meets its type's condition chases, or a
					// type 1 holding a shell shoots; otherwise it idles, turns, hops or walks.
					if (type != 11 && react >= 7 && (close && facing || type == 7 || (type == 10 || type == 12) && facing
							|| type == 1 && facing && pickupReady))
					{
						if (type == 1 && pickupReady)
						{
							setAction(8, true);
							releaseProjectile();
						}
						else if (type >= 10 && type <= 12)
						{
							setAction(GameCanvas.isCollectible((byte) tile) ? 7 : 0, true);
						}
						else
						{
							setAction(7, true);
						}

						chaseX = player.getX();
						chaseY = player.getY();
					}
					else if (move <= 4 && type != 12 && type != 10)
					{
						setAction(0, true);
					}
					else if (move == 5 && type != 7)
					{
						setDirection(-direction);
					}
					else if (type == 6 && react == 7)
					{
						setAction(2, true);
					}
					else if (type != 6)
					{
						setAction(1, true);
					}
				}

				if (type == 6 && animation == 2)
				{
					moveSprite(2 * direction, hop[getFrame()]);
				}
				else if (type != 6 && animation == 1)
				{
					if (type != 7)
					{
						moveSprite(direction, 0);
					}
					else
					{
						moveSprite(3 * direction, bob[getFrame()]);
					}
				}

				if (animation == 7)
				{
					// Each tick closes an eighth of the gap to where the chase began.
					int stepX = (ax - chaseX) >> 3;
					int stepY = 0;

					if (type == 7)
					{
						stepY = (ay - player.getHeight() - chaseY) >> 3;
						if (stepX == 0 || stepY == 0)
						{
							setAction(0, true);
						}
					}
					else
					{
						if (type == 6)
						{
							stepX = stepX >> 1;
						}
						if (type == 12 || type == 10)
						{
							stepY = (ay - py) >> 3;
						}
					}

					moveSprite(-stepX, -stepY);
				}

				if (animation == 0)
				{
					int stepX = 0;
					int stepY = 1;

					if (type == 7)
					{
						stepX = drift[getFrame()];
						stepY = ridden != 0 ? 6 : bob[getFrame()];
					}

					moveSprite(stepX, stepY);
				}
			}

			boolean falling = animation == 3;

			if (frameCounter >= frameDelayLimit)
			{
				frameCounter = 0;

				// The end of a sequence leaves the enemy idle for the next pick; the end of dying
				// marks it finished.
				if (getFrame() >= getFrameSequenceLength() - 1)
				{
					if (animation == 5)
					{
						bubble.setVisible(false);
						animFinished = true;
					}
					animation = -1;
				}
				else
				{
					if (animation == 5)
					{
						bubble.setPosition(getRefPixelX() - bubble.getWidth() / 2, getRefPixelY() - bubble.getHeight() / 2);
						bubble.setVisible(true);
					}
					nextFrame();
				}
			}
			else
			{
				frameCounter++;
			}

			if (bubble.isVisible())
			{
				bubble.nextFrame();
			}

			GameUtils.stepCount = fallOffset;

			int check = 0;
			if (type != 7 && type != 11)
			{
				check = GameUtils.moveWithTiles(tileLayer, this, 0, false, falling);
			}

			// Flag 4 is ground contact.
			if ((check & 4) > 0)
			{
				fallOffset = 0;
			}

			boolean floating = type == 10 || type == 11 || type == 12 || type == 7;

			// Walkers turn at the edge of a platform, at the map edges and at walls.
			if (animation != 2 && !falling && health > 0)
			{
				if (getTile(getX(), getY() + getHeight() + 1) == 0 && direction < 0 && !floating || getX() <= 0
						|| (check & 2) > 0)
				{
					setDirection(1);
				}
				else if (getTile(getX() + getWidth(), getY() + getHeight() + 1) == 0 && direction > 0 && !floating
						|| getX() + getWidth() + 2 >= tilesWide * tileLayer.getCellWidth() || (check & 8) > 0)
				{
					setDirection(-1);
				}
			}

			if (!floating && (check & 4) == 0 && animation != 2)
			{
				setAnimation(3);
			}

			updateMovement();

			if (projectiles != null)
			{
				projectiles.updateAndPaint(g);
			}
		}

		return false;
	}

	/**
	 * Damage shrinks on later levels. An enemy with no health left starts dying and pays out its
	 * score, shown where it stood.
	 */
	public void damage(int amount)
	{
		int reduction = (GameCanvas.level - 1) * amount / damageScale;
		health -= (amount - reduction);

		if (health <= 0 && layerType == 0)
		{
			setAction(5, true);

			if (player != null)
			{
				player.score += scoreTable[type - 1];
				GameCanvas.hint = String.valueOf(scoreTable[type - 1]);
				GameCanvas.hintX = getRefPixelX();
				GameCanvas.hintY = getY();
				GameCanvas.hintTimer = 0;
			}
		}
	}

	/**
	 * Starts the blink that follows a hit.
	 */
	public final void pushBack()
	{
		timer = 20;
		ignoreDamage = true;
	}

	public final void setRemoved(boolean setting)
	{
		removed = setting;
		setVisible(!setting);
	}
}
