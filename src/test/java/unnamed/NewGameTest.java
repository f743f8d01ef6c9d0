package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void startLoadsLevelOneAndItsStoryBox()
	{
		GameCanvas canvas = Phone.start();
		Phone.pickFromMainMenu(0);
		Phone.waitFor("level 1", () -> Phone.player() != null && canvas.textBox != null);
		assertEquals(1, GameCanvas.level);
		assertEquals(100, canvas.loadProgress);
		assertFalse(GameCanvas.showingMenu);
		assertEquals(80, GameCanvas.tileMap.length);
		assertEquals("start marker", 2 * 23, Phone.player().getX());
		assertEquals(7 * 23, Phone.player().getY() + Phone.player().getHeight());
		assertTrue(canvas.textBox.opening);
		Phone.closeBox();
		assertFalse(GameCanvas.crashed);
	}
}
