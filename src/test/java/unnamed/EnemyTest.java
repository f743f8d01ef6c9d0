package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EnemyTest
{
	@Test
	public void enemiesSpawnAttackAndDieFromThrowsAndStomps()
	{
		GameCanvas canvas = Phone.start();
		PlayerSprite player = Phone.play();
		Phone.stand(47, 7);
		GameSprite walker = Phone.sprite(2);
		assertEquals(0, walker.layerType);
		assertEquals(10, walker.maxHealth);

		// The walker chases a player in front of it and hits for its contact damage.
		Phone.waitFor("the walker's hit", () -> {
			player.setPosition(walker.getX() + 16 * walker.direction, walker.getY() + walker.getHeight() - player.getHeight());
			return player.health < 100;
		});
		assertEquals(98, player.health);

		// A stomp costs 1 and shows the health bar.
		int[] health = new int[1];
		Phone.waitFor("the stomp", () -> {
			player.setPosition(walker.getX() + 2, walker.getY() - player.getHeight() + 8);
			return (health[0] = walker.health) < 10;
		});
		assertEquals(9, health[0]);

		// An ABC thrown at it costs 10 and kills it: score, then a drop where it died.
		Phone.waitFor("the player to recover", () -> !player.isStunned() && player.animation != 6);
		player.setPosition(walker.getX() + 40, player.getY());
		player.setDirection(-1);
		player.pickupReady = true;
		PlayerSprite.pickupId = 0;
		Phone.hold(Canvas.KEY_NUM0, "the throw", () -> walker.health <= 0);
		assertTrue(player.score >= 120);
		Phone.waitFor("the walker to be retired", () -> GameCanvas.sprites[walker.slot] != walker);
		assertEquals(1, canvas.clearedCount);
	}
}
