package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundTest
{
	@Test
	public void theSoundThreadReadsTheSoundsStartsTheMenuMusicAndServesEffects()
	{
		GameCanvas canvas = Phone.start();
		Phone.waitFor("the menu music", () -> canvas.menu != null
				&& Phone.get(canvas.menu, "soundManager") != null
				&& ((SoundManager) Phone.get(canvas.menu, "soundManager")).soundStarted);
		Phone.waitFor("the sounds to be read", () -> SoundManager.initState == 2);
		for (int i = 0; i < SoundManager.soundCache.size(); i++)
		{
			assertNotNull("entry " + i + " of SOUND.PAK", SoundManager.soundCache.elementAt(i));
		}
		assertEquals("MThd", new String((byte[]) SoundManager.soundCache.lastElement(), 0, 4));

		Phone.play();
		Phone.hold(Phone.key(Canvas.FIRE), "the punch", () -> Phone.player().animation == 7);
		assertEquals("bonk", canvas.sound.soundNames[canvas.sound.currentSound]);
		Phone.waitFor("the effect to be played", () -> !canvas.sound.playPending);
	}
}
