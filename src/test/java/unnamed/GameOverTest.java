/*
 * Leaves the player 5 health and stands it on a hazard. The test follows the sequence that
 * results: health 0, death animation 5, the GAME OVER box, and then the box closing by itself and
 * the main menu coming back with no player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest
{
	@Test
	public void noHealthLeftShowsGameOverThenTheMainMenu()
	{
		GameCanvas canvas = Phone.start();
		PlayerSprite player = Phone.play();
		player.setHealth(5);
		// Column 26 holds the spike that ObjectsTest shows costs 10, which is more than the 5
		// left.
		Phone.stand(26, 7);
		Phone.waitFor("game over", () -> canvas.textBox != null);
		assertEquals(0, player.health);
		assertEquals(5, player.animation);
		assertEquals("^:GAME OVER", GameCanvas.message);
		Phone.waitFor("the death animation to finish", () -> player.animFinished);
		Phone.waitFor("the box to close by itself and the main menu", () -> GameCanvas.showingMenu && Phone.player() == null);
		assertEquals("Start", ((String[]) Phone.get(canvas.menu, "menuItems"))[0]);
	}
}
