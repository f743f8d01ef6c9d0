/*
 * Opens Credits and then Help from the main menu and checks the TextPanel each one shows. The text
 * is split into lines at '|', lines begin with markup prefixes, DOWN and UP turn the pages, and
 * FIRE closes the panel. A panel built directly then shows how paint reports that a closed panel
 * is finished.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CreditsHelpTest
{
	private static int page()
	{
		// Phone.get reads the private page index by reflection.
		return (Integer) Phone.get(MenuScreen.activeDialog, "currentPage");
	}

	@Test
	public void creditsAndHelpArePagedMarkedUpBoxes()
	{
		Phone.start();
		// Item 4 of the main menu is Credits.
		Phone.pickFromMainMenu(4);
		TextPanel credits = MenuScreen.activeDialog;
		Vector lines = (Vector) Phone.get(credits, "lines");
		assertTrue("centred and coloured", ((String) lines.elementAt(0)).startsWith("^:^c:"));
		for (int i = 0; i < lines.size(); i++)
		{
			// Each '|' in the source text has become a line break, so no line keeps one.
			assertFalse("| breaks the line", ((String) lines.elementAt(i)).contains("|"));
		}
		// More than one page is needed for DOWN and UP to show a change.
		assertTrue((Integer) Phone.get(credits, "pageCount") > 1);
		Phone.tap(Phone.key(Canvas.DOWN));
		assertEquals(1, page());
		Phone.tap(Phone.key(Canvas.UP));
		assertEquals(0, page());
		Phone.tap(Phone.key(Canvas.FIRE));
		Phone.waitFor("the credits to close", () -> MenuScreen.activeDialog == null);

		// The selection still rests on Credits, so one DOWN moves it to Help.
		Phone.tap(Phone.key(Canvas.DOWN));
		Phone.tap(Phone.key(Canvas.FIRE));
		assertTrue(((String) ((Vector) Phone.get(MenuScreen.activeDialog, "lines")).elementAt(0)).startsWith("^:^a:"));
		Phone.tap(Phone.key(Canvas.FIRE));
		Phone.waitFor("the help to close", () -> MenuScreen.activeDialog == null);

		// A panel drawn without a box is done as soon as it is closed.
		TextPanel plain = new TextPanel("^:Help", 0, 0, 100, 40, 4, 4, MenuScreen.dialogFont, 0x800);
		Graphics g = Image.createImage(128, 160).getGraphics();
		plain.paint(g);
		plain.handleKey(Canvas.FIRE);
		// paint returns true only once the closed panel has nothing left to draw.
		assertTrue(plain.paint(g));
	}
}
