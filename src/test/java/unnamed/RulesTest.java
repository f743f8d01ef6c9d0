/*
 * Each test builds game objects straight from the MIDlet's images and checks one rule: damage and
 * blinking, level-scaled enemy damage, per-pool projectile sheets, free sprite slot choice, and
 * tile collision flags. Setup starts the MIDlet once and waits until splashStartTime is -1, which
 * marks the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import EvsaRen.JAmain;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the jobs rest on, run on the MIDlet's own images while it waits in the main menu.
 */
public class RulesTest
{
	@BeforeClass
	public static void startInTheMenu()
	{
		Phone.start();
		Phone.waitFor("the main menu", () -> Phone.menu() != null && Phone.menu().splashStartTime == -1);
	}

	/**
	 * Builds an enemy of the given type from b1.png; type 13 starts with 50 health.
	 */
	private static GameSprite enemy(int type)
	{
		String file = JAmain.GFX + "b1.png";
		return new GameSprite(file, ResourceLoader.getImage(file, true), 4, null, null, 80, 8, null, type);
	}

	@Test
	public void aHitThatLeavesHealthStartsTheBlink()
	{
		PlayerSprite player = new PlayerSprite(ResourceLoader.getImage(JAmain.GFX + "1.png", true), 18, 16, 20);
		player.damage(30);
		assertEquals(99 - 30, player.health);
		assertTrue("a hit blinks", player.ignoreDamage);
	}

	@Test
	public void enemiesTakeLessDamageOnLaterLevelsAndStartDyingAtZero()
	{
		GameSprite boss = enemy(13);
		assertEquals(50, boss.health);
		GameCanvas.level = 1;
		boss.damage(10);
		assertEquals(40, boss.health);
		// At level 17, 16 * 10 / 27 = 5 by integer division is spared, so the hit costs 5 and
		// health goes from 40 to 35.
		GameCanvas.level = 17;
		boss.damage(10);
		assertEquals("16 * 10 / 27 of it is spared", 35, boss.health);
		GameCanvas.level = 1;
		boss.damage(100);
		assertEquals(5, boss.animation);
	}

	@Test
	public void eachProjectilePoolShootsFromItsOwnSheet()
	{
		ProjectilePool shots = new ProjectilePool(JAmain.GFX + "a.png", 2);
		new ProjectilePool(JAmain.GFX + "mn.png", 2);
		LayerManager layers = new LayerManager();
		shots.spawn(0, 0, 6, 0, layers);
		assertEquals("a 16 x 10 frame of a.png", 10, layers.getLayerAt(0).getHeight());
	}

	@Test
	public void freeSlotsPreferARemovedSpriteWithTheSameImage() throws Exception
	{
		// The method is private, so it is reached by reflection; the static sprites array is saved
		// and restored in finally because the running game shares it.
		Method find = GameCanvas.class.getDeclaredMethod("findFreeSpriteSlot", int.class);
		find.setAccessible(true);
		GameSprite[] saved = GameCanvas.sprites;
		try
		{
			GameSprite same = enemy(2), other = enemy(3), live = enemy(4);
			same.setRemoved(true);
			other.imageId = 7;
			other.setRemoved(true);
			int image = same.imageId;

			// Order of preference checked: a removed sprite with the same image id, which sets
			// searchFlag; else the last removed sprite; else the last null slot; else -1.
			GameCanvas.sprites = new GameSprite[] { live, same, null, other };
			assertEquals(1, find.invoke(null, image));
			assertTrue(GameCanvas.searchFlag);
			GameCanvas.sprites = new GameSprite[] { other, null, live, other };
			assertEquals("the last removed sprite", 3, find.invoke(null, image));
			assertFalse(GameCanvas.searchFlag);
			GameCanvas.sprites = new GameSprite[] { null, live, null, live };
			assertEquals("the last empty slot", 2, find.invoke(null, image));
			GameCanvas.sprites = new GameSprite[] { live, live };
			assertEquals(-1, find.invoke(null, image));
		}
		finally
		{
			GameCanvas.sprites = saved;
		}
	}

	@Test
	public void collisionFlagsStopFallsAndWalls()
	{
		// Cells are 23 pixels and setCell takes column, row, flags; bit 4 of the result marks a
		// landing, bit 8 a wall.
		TiledLayer flags = new TiledLayer(3, 3, Image.createImage(23 * 31, 23), 23, 23);
		flags.setCell(1, 2, 1);
		flags.setCell(2, 1, 2 | 8);
		flags.setCell(0, 2, 0x10 | 1);
		Sprite sprite = new Sprite(Image.createImage(16, 20));
		GameUtils.stepCount = 0;

		// A bottom edge at 49 is 3 pixels into the row-2 floor at y 46, so the sprite is set back
		// to y 26.
		sprite.setPosition(23, 46 - 20 + 3);
		assertEquals("landed", 4, GameUtils.moveWithTiles(flags, sprite, 0, false, true) & 4);
		assertEquals(46 - 20, sprite.getY());

		// A right edge at 52 is 6 pixels into the column-2 wall at x 46; the sprite ends at x 34.
		sprite.setPosition(46 - 16 + 6, 23);
		assertEquals("stopped by a wall", 8, GameUtils.moveWithTiles(flags, sprite, 0, true, false) & 8);
		assertEquals(46 - 16 + 4, sprite.getX());

		sprite.setPosition(0, 46 - 20 + 3);
		GameUtils.moveWithTiles(flags, sprite, 0, false, true);
		assertEquals("0x10 cells are no floor", 46 - 20 + 3, sprite.getY());

		// The right-hand probe finds a slope cell while the left-hand one stands in an empty cell.
		TiledLayer slopes = new TiledLayer(3, 3, Image.createImage(23 * 31, 23), 23, 23);
		slopes.setCell(1, 1, 0x10 | 2);
		GameUtils.stepCount = 0;
		// The sprite spans x 15 to 30, reaching column 1 at x 23, and its bottom at 33 lies inside
		// row 1.
		sprite.setPosition(15, 33 - 20);
		assertEquals("the slope on the right", 4, GameUtils.moveWithTiles(slopes, sprite, 0, false, true) & 4);

		// The second box starts at x 10, the first one's right edge, and still overlaps; at 11 it
		// does not.
		assertTrue("touching edges overlap", GameUtils.rectsOverlap(0, 0, 10, 10, 10, 0, 5, 5));
		assertFalse(GameUtils.rectsOverlap(0, 0, 10, 10, 11, 0, 5, 5));
	}
}
