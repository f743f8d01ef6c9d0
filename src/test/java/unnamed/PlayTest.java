/*
 * Drives a player through a level with held keys: jump, walk onto a pick-up, punch, throw, climb a
 * ladder up and down, then skip to level 2, where a player that has not turned also throws. Each
 * hold or wait ends once its condition is met.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest
{
	@Test
	public void walkJumpClimbPickUpPunchAndThrow()
	{
		GameCanvas canvas = Phone.start();
		PlayerSprite player = Phone.play();
		int groundY = player.getY();

		Phone.hold(Phone.key(Canvas.UP), "a jump", () -> player.getY() < groundY - 20);
		Phone.waitFor("the landing", () -> player.getY() == groundY);

		// 4 * 23 - 4 = 88 brings the player within 4 pixels of column 4 on 23-pixel tiles.
		Phone.hold(Phone.key(Canvas.RIGHT), "walking right", () -> player.getX() >= 4 * 23 - 4);
		Phone.waitFor("the ABC under the feet", () -> PlayerSprite.pickupId == 0);
		Phone.hold(Phone.key(Canvas.DOWN), "the pick-up", () -> player.pickupReady);

		Phone.hold(Phone.key(Canvas.FIRE), "the punch", () -> player.animation == 7);
		Phone.waitFor("the punch to end", () -> player.animation != 7);

		// The pool's private sprites list counts the shots, so the throw must add exactly one.
		Vector shots = (Vector) Phone.get(GameSprite.projectiles, "sprites");
		Phone.hold(Canvas.KEY_NUM0, "the throw", () -> shots.size() == 1);
		assertTrue(!player.pickupReady);
		Phone.waitFor("the throw to end", () -> player.animation != 8);

		int viewX = (Integer) Phone.get(canvas, "viewX");
		Phone.stand(7, 7);
		Phone.waitFor("the view to follow", () -> (Integer) Phone.get(canvas, "viewX") > viewX);
		// Feet at 4 * 23 = 92 reach the ledge; the way down ends once they pass 5 * 23 = 115, and
		// x stays at 161.
		Phone.hold(Phone.key(Canvas.UP), "the climb to the ledge", () -> player.getY() + player.getHeight() == 4 * 23);
		Phone.waitFor("standing on the ladder top", () -> player.onLadder);
		Phone.hold(Phone.key(Canvas.DOWN), "the climb down", () -> player.getY() + player.getHeight() > 5 * 23);
		assertEquals(7 * 23, player.getX());

		// A new player that has not turned yet throws what it picked up without a crash.
		Phone.tap(Canvas.KEY_NUM9);
		PlayerSprite next = Phone.enter(2);
		Phone.stand(4, 7);
		Phone.waitFor("the ABC under the feet", () -> PlayerSprite.pickupId == 0);
		Phone.hold(Phone.key(Canvas.DOWN), "the pick-up", () -> next.pickupReady);
		Phone.hold(Canvas.KEY_NUM0, "the throw", () -> !next.pickupReady);
		assertFalse(GameCanvas.crashed);
	}
}
