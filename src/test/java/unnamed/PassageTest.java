/*
 * Checks the ways the player moves between places. A passage at column 40 moves the player to
 * column 43. Standing on the last column enters level 2, and column 0 there returns to level 1.
 * Keys 9 and 7 step to the next and the previous level, and key 7 on level 1 leaves everything
 * unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PassageTest
{
	@Test
	public void passagesTeleportAndChangeLevelsAsDoKeysNineAndSeven()
	{
		Phone.start();
		PlayerSprite player = Phone.play();
		Phone.stand(40, 7);
		Phone.waitFor("the passage", () -> player.getX() == 43 * 23);

		Phone.stand(79, 7);
		Phone.enter(2);
		Phone.stand(0, 7);
		Phone.enter(1);

		Phone.tap(Canvas.KEY_NUM9);
		Phone.enter(2);
		Phone.tap(Canvas.KEY_NUM7);
		Phone.enter(1);
		// Arriving on level 1 by key 7 puts the player on its start marker at column 2.
		assertEquals(2 * 23, Phone.player().getX());

		// There is no level before the first: key 7 there changes nothing.
		GameCanvas canvas = Phone.canvas;
		canvas.keyPressed(Canvas.KEY_NUM7);
		// pendingAction returns to 0 once the game has handled the key, so the release comes after
		// it, as Phone.tap does with lastKey.
		Phone.waitFor("the key to be handled", () -> canvas.pendingAction == 0);
		canvas.keyReleased(Canvas.KEY_NUM7);
		assertEquals(1, GameCanvas.level);
		assertFalse(GameCanvas.crashed);
	}
}
