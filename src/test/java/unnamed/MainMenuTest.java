/*
 * Drives the main menu. The selection stops at the first item, and FIRE on item 2 opens a screen
 * whose Sound entry toggles sound. With MMAPI off, that entry does nothing, and turning it back on
 * enables both sound and music. Back then returns to the main menu. A separate MenuScreen given
 * only its lower picture is painted to show that this case draws.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import EvsaRen.JAmain;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MainMenuTest
{
	private static int selected()
	{
		return (Integer) Phone.get(Phone.menu(), "selectedIndex");
	}

	private static String item(int index)
	{
		return ((String[]) Phone.get(Phone.menu(), "menuItems"))[index];
	}

	@Test
	public void upAndDownMoveFireOpensOptionsWhereSoundToggles()
	{
		Phone.start();
		// Keys are sent only once splashStartTime is -1, as pickFromMainMenu also waits.
		Phone.waitFor("the main menu", () -> Phone.menu() != null && Phone.menu().splashStartTime == -1);
		Phone.tap(Phone.key(Canvas.UP));
		assertEquals("no wrap-around", 0, selected());
		Phone.tap(Phone.key(Canvas.DOWN));
		Phone.tap(Phone.key(Canvas.DOWN));
		assertEquals(2, selected());
		Phone.tap(Phone.key(Canvas.UP));
		// UP then DOWN leaves the selection on item 2.
		Phone.tap(Phone.key(Canvas.DOWN));

		Phone.tap(Phone.key(Canvas.FIRE));
		assertEquals("Back", item(0));
		assertEquals("Sound ON", item(1));
		Phone.tap(Phone.key(Canvas.DOWN));
		// DOWN selects the Sound entry, and FIRE switches it.
		Phone.tap(Phone.key(Canvas.FIRE));
		assertEquals("Sound OFF", item(1));
		assertFalse(SoundManager.soundEnabled);

		// Without MMAPI the option is greyed and does nothing.
		JAmain.mmapienabled = false;
		Phone.tap(Phone.key(Canvas.FIRE));
		assertEquals("Sound OFF", item(1));
		JAmain.mmapienabled = true;
		// The entry works again and turns sound and music on together.
		Phone.tap(Phone.key(Canvas.FIRE));
		assertTrue(SoundManager.soundEnabled && SoundManager.musicEnabled);

		// UP returns to Back, and FIRE on it shows the main menu again.
		Phone.tap(Phone.key(Canvas.UP));
		Phone.tap(Phone.key(Canvas.FIRE));
		assertEquals("Credits", item(4));

		// A main menu given only the lower picture draws it at the left edge.
		MenuScreen lowerOnly = new MenuScreen(Phone.canvas, (String) Phone.get(GameCanvas.class, "resourcePath"),
				(String) Phone.get(GameCanvas.class, "basePath"), null, "int.png");
		// Setting -1 puts this screen in the same state the other tests wait for before they press
		// keys.
		lowerOnly.splashStartTime = -1;
		lowerOnly.paint(Image.createImage(128, 160).getGraphics(), 128, 160);
	}
}
