package unnamed;

import static org.junit.Assert.assertTrue;

import EvsaRen.JAmain;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ErrorTest
{
	@Test
	public void aFailedLoadShowsTheErrorBoxAndClosingItEndsTheGame()
	{
		GameCanvas canvas = Phone.start();
		JAmain midlet = JAmain.me;
		Phone.play();
		// Key 7 on level 1 asks for a level 0, which does not load.
		Phone.hold(Canvas.KEY_NUM7, "the failure", () -> GameCanvas.crashed);
		assertTrue(GameCanvas.errorTitle.startsWith("GAE:"));
		Phone.waitFor("the error box", () -> canvas.textBox != null);
		Phone.hold(Phone.key(Canvas.FIRE), "the MIDlet to be destroyed", () -> Phone.destroyed(midlet));
	}
}
