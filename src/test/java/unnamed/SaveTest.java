/*
 * Checks that a level change writes level, health, coins and score to the record store, and that
 * continuing from the main menu restores them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest
{
	/**
	 * Reads the newest record, whose id is one below getNextRecordID, as text.
	 */
	private static String record() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("JAPinocchio", false);
		String data = new String(store.getRecord(store.getNextRecordID() - 1));
		store.closeRecordStore();
		return data;
	}

	@Test
	public void levelChangesSaveAndContinueResumes() throws Exception
	{
		Phone.start();
		PlayerSprite player = Phone.play();
		player.setHealth(80);
		player.setCoins(12);
		player.score = 450;
		Phone.tap(Canvas.KEY_NUM9);
		// Waiting for a new player object as well as level 2 ensures the level was rebuilt before
		// the record is read.
		Phone.waitFor("level 2", () -> GameCanvas.level == 2 && Phone.player() != player && Phone.player() != null);
		assertEquals("2;80;12;450;", record());

		// Quit to the main menu through the pause menu, then continue.
		Phone.enter(2);
		Phone.quitToMainMenu();
		Phone.pickFromMainMenu(1);
		Phone.waitFor("the saved level", () -> Phone.player() != null && Phone.canvas.textBox != null);
		assertEquals(2, GameCanvas.level);
		assertEquals(80, Phone.player().health);
		assertEquals(12, Phone.player().coins);
		assertEquals(450, Phone.player().score);
	}
}
