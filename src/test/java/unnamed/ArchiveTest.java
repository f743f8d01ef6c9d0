/*
 * Checks the readers of the packed game data. ResourceLoader.readEntry returns the bytes of one
 * named entry from a pack stream, or null when the pack has no such entry. ResourceLoader.readInt
 * builds an int from four little-endian bytes. GameUtils.readTiles searches a stream for a named
 * block and returns its cells indexed [column][row]. Calls on one stream read on from where the
 * previous call stopped, so the layers must be asked for in the order they are stored.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * The archive entries and level blocks as ResourceLoader and GameUtils read them.
 */
public class ArchiveTest
{
	/**
	 * Paths are relative to the game's resource root; getResourceAsStream gives null for a name it
	 * cannot find.
	 */
	private static InputStream resource(String name)
	{
		return ArchiveTest.class.getResourceAsStream("/JAgame3/res/" + name);
	}

	@Test
	public void entriesAreFoundByFileNameAndMissingOnesGiveNull()
	{
		// The lookup matches on the file name alone, so the "/x/" directory is ignored; a WAV
		// entry begins with "RIFF".
		assertEquals("RIFF", new String(ResourceLoader.readEntry("/x/ouch.wav", resource("sounds/SOUND.PAK"), false), 0, 4));
		assertEquals("#!AMR\n", new String(ResourceLoader.readEntry("bonus.amr", resource("sounds/SOUND.PAK"), true), 0, 6));
		assertNull(ResourceLoader.readEntry("none.wav", resource("sounds/SOUND.PAK"), false));
		// Little-endian: 1 + 2 * 256 = 513.
		assertEquals(513, ResourceLoader.readInt(new byte[] { 1, 2, 0, 0 }, 0));
		// The high byte 0xFF makes the result negative, and the low byte 0x80 stays 0x80 without
		// sign spreading.
		assertEquals(0xFF000080, ResourceLoader.readInt(new byte[] { (byte) 0x80, 0, 0, (byte) 0xFF }, 0));
	}

	@Test(timeout = 10000)
	public void levelBlocksAreReadInTurnFromOneStream()
	{
		// The stream is shared, so scenery, collision and objects come from three blocks in a row;
		// the timeout stops a search that never ends.
		InputStream levels = resource("gfx/160/LEV.PAK");
		byte[][] scenery = GameUtils.readTiles(levels, "Map16", 0);
		byte[][] collision = GameUtils.readTiles(levels, "Map16", 1);
		byte[][] objects = GameUtils.readTiles(levels, "Map16", 2);
		// The level is 80 columns of 8 rows, and row 7 is the bottom one.
		assertEquals(80, scenery.length);
		assertEquals(8, scenery[0].length);
		assertEquals("ground", 1, scenery[0][7]);
		assertEquals("empty", 0, scenery[0][0]);
		assertEquals("ladder of the second tile set", 27, scenery[7][5]);
		assertEquals("floor flag", 1, collision[0][7]);
		assertEquals(0, collision[0][6]);
		assertEquals("start", -2, objects[2][7]);
		assertEquals("no exit past the last level", 0, objects[79][7]);
		assertArrayEquals("three to clear level 17", new byte[] { 3, 0, 0, 0, 0, 0, 0, 4 }, new byte[] { objects[74][7], 0, 0, 0, 0, 0, 0, objects[75][7] });
		// Once the three Map16 blocks are read, the search for Map17 runs to the end of the stream
		// and gives an empty array, not null.
		assertEquals("the stream ends before a block that is not there", 0, GameUtils.readTiles(levels, "Map17", 0).length);
	}

	@Test
	public void sceneryAndCollisionCellsAreStoredMinusOne()
	{
		// After one leading byte come the block name, two bytes, a width of 3 and a height of 1,
		// then three cells; a second block follows.
		byte[] data = { 'x', 'M', 'a', 'p', 'B', '!', 3, 1, (byte) 0xFF, 4, 0x7F, 'p', 'E', '!', 1, 1, (byte) 0xFE };
		byte[][] cells = GameUtils.readTiles(new ByteArrayInputStream(data), "Map", 0);
		// 0xFF is -1 as a byte, and adding one gives 0; likewise the stored 4 reads as 5.
		assertEquals(0, cells[0][0]);
		assertEquals(5, cells[1][0]);
		assertEquals("0x80 after the offset stands for tile 18", 18, cells[2][0]);
		// The object layer takes no offset, so 0xFE comes back as -2.
		assertEquals(-2, GameUtils.readTiles(new ByteArrayInputStream(data), "p", 2)[0][0]);
	}
}
