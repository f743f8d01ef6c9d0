/*
 * Starts a new game and checks level 1 once it has loaded. The test checks full progress, an
 * 80-column map, and the player on the start marker with its feet on the top of row 7. It then
 * checks the opening story box, and paints the foreground layer to compare one pixel with the
 * source tile image.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import EvsaRen.JAmain;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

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
		// Cells are 23 pixels wide, and the start marker sits in column 2, so x = 46.
		assertEquals("start marker", 2 * 23, Phone.player().getX());
		assertEquals(7 * 23, Phone.player().getY() + Phone.player().getHeight());
		assertTrue(canvas.textBox.opening);

		// The compacted tile set keeps each used tile's own picture: the ground is tile 1 of l1.
		Image shot = Image.createImage(23, 8 * 23);
		((TiledLayer) Phone.get(canvas, "foreground")).paint(shot.getGraphics());
		int[] seen = new int[1], tile = new int[1];
		// Pixel (5, 166) lies inside the bottom cell of column 0, which holds ground.
		shot.getRGB(seen, 0, 1, 5, 7 * 23 + 5, 1, 1);
		// Pixel (5, 5) lies inside the first 23-pixel tile of l1.png.
		ResourceLoader.getImage(JAmain.GFX + "l1.png", false).getRGB(tile, 0, 1, 5, 5, 1, 1);
		assertEquals(tile[0], seen[0]);
		Phone.closeBox();
		assertFalse(GameCanvas.crashed);
	}
}
