/*
 * Pauses the game with '#' and checks that Resume gives back the same player. It then pauses again
 * through hideNotify and opens and leaves the screen under the second item. Last, it picks the
 * third item, which returns to the main menu with no player and no tile map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest
{
	private static String item(int index)
	{
		// Phone.get reads the private item labels by reflection.
		return ((String[]) Phone.get(Phone.menu(), "menuItems"))[index];
	}

	@Test
	public void poundOrHidingPausesResumeGoesOnQuitReturnsToTheMenu()
	{
		GameCanvas canvas = Phone.start();
		PlayerSprite player = Phone.play();
		Phone.tap(Canvas.KEY_POUND);
		Phone.waitFor("the pause menu", () -> GameCanvas.showingMenu);
		assertEquals("Resume", item(0));
		Phone.tap(Phone.key(Canvas.FIRE));
		Phone.waitFor("the game", () -> !GameCanvas.showingMenu);
		// The same PlayerSprite object comes back, so resuming did not reload the level.
		assertEquals(player, Phone.player());

		// Taking the canvas off the screen pauses the game just as '#' does.
		canvas.hideNotify();
		Phone.waitFor("the pause menu", () -> GameCanvas.showingMenu);
		Phone.tap(Phone.key(Canvas.DOWN));
		Phone.tap(Phone.key(Canvas.FIRE));
		assertEquals("Back", item(0));
		Phone.tap(Phone.key(Canvas.FIRE));
		assertEquals("Resume", item(0));
		Phone.tap(Phone.key(Canvas.DOWN));
		Phone.tap(Phone.key(Canvas.DOWN));
		// Two DOWNs from Resume reach Quit.
		Phone.tap(Phone.key(Canvas.FIRE));
		Phone.waitFor("the main menu", () -> Phone.player() == null);
		assertEquals("Start", item(0));
		assertNull(GameCanvas.tileMap);
		assertFalse(GameCanvas.crashed);
	}
}
