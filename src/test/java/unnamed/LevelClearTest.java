/*
 * Kills the level 1 boss and checks that the Level Cleared box leads into level 2. It then
 * rewrites the save to level 17, where three kills clear the level and the ending image and text
 * follow. The last part checks that a FIRE press still held when the main menu comes back does not
 * start a game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelClearTest
{
	@Test
	public void theBossClearsALevelAndLevelSeventeenEndsTheGame() throws Exception
	{
		GameCanvas canvas = Phone.start();
		Phone.play();
		Phone.stand(72, 7);
		// Sprite type 13 is the enemy whose death clears level 1.
		Phone.stompToDeath(Phone.sprite(13));
		Phone.waitFor("level cleared", () -> canvas.textBox != null);
		assertTrue(GameCanvas.message.startsWith("^:Level Cleared!"));
		Phone.closeBox();
		Phone.enter(2);

		// Back in the main menu, continue from a save on level 17, where three kills clear it.
		Phone.quitToMainMenu();
		RecordStore store = RecordStore.openRecordStore("JAPinocchio", false);
		byte[] record = "17;100;0;0;".getBytes();
		// getNextRecordID() - 1 is the id of the newest record, so the save the game wrote is
		// overwritten in place.
		store.setRecord(store.getNextRecordID() - 1, record, 0, record.length);
		store.closeRecordStore();
		Phone.pickFromMainMenu(1);
		Phone.enter(17);
		Phone.stand(72, 7);
		Phone.stompToDeath(Phone.sprite(3));
		Phone.stompToDeath(Phone.sprite(4));
		Phone.stompToDeath(Phone.sprite(5));
		// The box opens only after the third kill, matching the count of 3 stored for level 17 in
		// the level data.
		Phone.waitFor("level cleared", () -> canvas.textBox != null && canvas.clearedCount >= 3);
		Phone.closeBox();

		Phone.waitFor("the ending", () -> canvas.endImage != null && canvas.textBox != null);
		assertTrue(canvas.endingShown);
		Vector lines = (Vector) Phone.get(canvas.textBox, "lines");
		assertEquals("^:You Become A Real Boy!", lines.lastElement());
		// FIRE, still held while the main menu paints, does not start a new game.
		canvas.keyPressed(Phone.key(Canvas.FIRE));
		Phone.waitFor("the main menu", () -> !canvas.endingShown && GameCanvas.showingMenu);
		int frame = canvas.menu.arrowFrame;
		// arrowFrame counts modulo 10, and adding 10 keeps the difference positive across the
		// wrap: frame 9 to frame 1 gives (1 - 9 + 10) % 10 = 2.
		Phone.waitFor("two menu frames", () -> (canvas.menu.arrowFrame - frame + 10) % 10 >= 2);
		canvas.keyReleased(Phone.key(Canvas.FIRE));
		// No player exists, so the held FIRE did not start a game.
		assertNull(Phone.player());
	}
}
