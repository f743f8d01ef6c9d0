/*
 * Checks start-up: the archive is read, MMAPI is probed, the canvas is 220 pixels high, the splash
 * lasts at least 3500 ms, and the menu then lists Start first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import EvsaRen.JAmain;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startLoadsTheArchiveShowsTheSplashThenTheMainMenu()
	{
		GameCanvas canvas = Phone.start();
		assertTrue("OUT.PAK read", ResourceLoader.dataLength > 0);
		assertTrue("MMAPI probed", JAmain.mmapienabled);
		assertEquals("full screen", 220, canvas.getHeight());

		Phone.waitFor("the splash", () -> canvas.menu != null && canvas.menu.splashImage != null);
		// splashStartTime holds the splash's start time and turns -1 once the menu replaces it.
		long splashStart = canvas.menu.splashStartTime;
		assertTrue(splashStart != -1);
		Phone.waitFor("the main menu", () -> canvas.menu.splashStartTime == -1);
		assertTrue(System.currentTimeMillis() - splashStart >= 3500);
		assertEquals("Start", ((String[]) Phone.get(canvas.menu, "menuItems"))[0]);
	}
}
