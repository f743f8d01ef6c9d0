/*
 * Starts the MIDlet and checks that the sound thread reads every SOUND.PAK entry, with a MIDI file
 * last, starts the menu music, idles without burning CPU, plays the punch effect, and stays quiet
 * once sound is switched off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundTest
{
	/**
	 * Sums the CPU nanoseconds of each thread with a SoundManager frame on its stack; the break
	 * counts a thread only once.
	 */
	private static long soundThreadsCpu()
	{
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		long total = 0;
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
		{
			for (StackTraceElement frame : thread.getValue())
			{
				if (frame.getClassName().equals(SoundManager.class.getName()))
				{
					total += threads.getThreadCpuTime(thread.getKey().getId());
					break;
				}
			}
		}
		return total;
	}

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
		// MThd is the header chunk of a standard MIDI file.
		assertEquals("MThd", new String((byte[]) SoundManager.soundCache.lastElement(), 0, 4));

		// Between requests the sound threads wait without keeping a core busy.
		long before = soundThreadsCpu();
		long start = System.nanoTime();
		Phone.waitFor("half a second", () -> System.nanoTime() - start > 500000000L);
		// Under 100000000 ns of CPU across more than 500000000 ns of wall time keeps the threads
		// below a fifth of a core.
		assertTrue(soundThreadsCpu() - before < 100000000L);

		Phone.play();
		Phone.hold(Phone.key(Canvas.FIRE), "the punch", () -> Phone.player().animation == 7);
		assertEquals("bonk", canvas.sound.soundNames[canvas.sound.currentSound]);
		Phone.waitFor("the effect to be played", () -> !canvas.sound.playPending);
		// An effect that fails to start does not stop the sound thread.
		canvas.sound.playBoing();
		Phone.waitFor("the next effect to be served", () -> !canvas.sound.playPending);

		// Sound OFF in the options keeps the effects quiet, also once the main menu is back.
		Phone.waitFor("the punch to end", () -> Phone.player().animation != 7);
		Phone.quitToMainMenu();
		// Main-menu entry 2 leads to the options, where the following taps switch sound off.
		Phone.pickFromMainMenu(2);
		Phone.tap(Phone.key(Canvas.DOWN));
		Phone.tap(Phone.key(Canvas.FIRE));
		Phone.tap(Phone.key(Canvas.UP));
		Phone.tap(Phone.key(Canvas.FIRE));
		Phone.play();
		// With -1 set first, any effect the punch chose would change currentSound, so it must stay
		// -1.
		canvas.sound.currentSound = -1;
		Phone.hold(Phone.key(Canvas.FIRE), "the punch", () -> Phone.player().animation == 7);
		assertEquals(-1, canvas.sound.currentSound);
	}
}
