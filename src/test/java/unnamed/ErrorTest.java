/*
 * Writes a save for a level the game does not have, then continues from it through the main menu.
 * The test checks the crashed flag and an error title beginning "GAE:". It then checks that the
 * error box appears, and that FIRE on the box destroys the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import EvsaRen.JAmain;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ErrorTest
{
	@Test
	public void aFailedLoadShowsTheErrorBoxAndClosingItEndsTheGame() throws Exception
	{
		GameCanvas canvas = Phone.start();
		JAmain midlet = JAmain.me;
		// A save of a level 18, which this game does not have, does not load.
		RecordStore store = RecordStore.openRecordStore("JAPinocchio", true);
		byte[] record = "18;100;0;0;".getBytes();
		store.addRecord(record, 0, record.length);
		store.closeRecordStore();
		// Item 1 loads the game from the saved record.
		Phone.pickFromMainMenu(1);
		Phone.waitFor("the failure", () -> GameCanvas.crashed);
		assertTrue(GameCanvas.errorTitle.startsWith("GAE:"));
		Phone.waitFor("the error box", () -> canvas.textBox != null);
		// FIRE stays held until the emulator no longer has a context for the MIDlet.
		Phone.hold(Phone.key(Canvas.FIRE), "the MIDlet to be destroyed", () -> Phone.destroyed(midlet));
	}
}
