package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ObjectsTest
{
	@Test
	public void itemsSpikesPlatformsCloudsHazardsAndSparkles()
	{
		GameCanvas canvas = Phone.start();
		PlayerSprite player = Phone.play();

		// Walking over the coins and the health item (+10).
		player.setHealth(50);
		Phone.hold(Phone.key(Canvas.RIGHT), "the health item", () -> player.health > 50);
		assertEquals(60, player.health);
		assertTrue(player.coins >= 1 && player.coins <= 3);

		// Standing on coin tiles raises sparkles over them.
		Phone.stand(15, 7);
		Phone.waitFor("sparkles", () -> canvas.coinSparks != null && canvas.coinSparks.size() > 0);

		// A blinking hazard tile at the player's centre knocks it down for 5 to 9.
		player.setHealth(100);
		Phone.stand(18, 7);
		Phone.waitFor("the hazard tile", () -> player.health < 100);
		assertEquals(12, player.animation);
		assertTrue(player.health >= 91 && player.health <= 95);

		// A spike costs 10.
		player.setHealth(100);
		Phone.stand(26, 7);
		GameSprite spike = Phone.sprite(36);
		assertEquals(3, spike.layerType);
		Phone.waitFor("the spike", () -> player.health <= 90);

		// The cloud hangs where it was placed; the lift turns back at a -1 cell.
		assertEquals(6, Phone.sprite(39).layerType);
		player.setHealth(100);
		Phone.stand(34, 7);
		GameSprite lift = Phone.sprite(30);
		assertEquals(-2, lift.offsetY);
		Phone.waitFor("the lift to turn", () -> lift.offsetY == 2);
		assertTrue(lift.getY() <= 3 * 23);
	}
}
