/*
 * Picks main-menu entry 3, then checks that the MIDlet is destroyed and that the canvas's static
 * running flag is false.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import EvsaRen.JAmain;

import org.junit.Test;

public class QuitTest
{
	@Test
	public void quitInTheMainMenuEndsTheGameLoopAndTheMidlet()
	{
		GameCanvas canvas = Phone.start();
		JAmain midlet = JAmain.me;
		Phone.pickFromMainMenu(3);
		Phone.waitFor("the MIDlet to be destroyed", () -> Phone.destroyed(midlet));
		assertFalse((Boolean) Phone.get(GameCanvas.class, "running"));
	}
}
