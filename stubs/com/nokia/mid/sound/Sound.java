/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. It keeps the state that
 * SoundPlayer reads; playing Nokia tone data is beyond MIDP, so play only
 * marks the sound as playing. A phone with the Nokia UI API supplies the real class; this one is
 * not packed.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type)
	{
	}

	public void setGain(int gain)
	{
	}

	public int getState()
	{
		return state;
	}

	public void play(int loop)
	{
		state = SOUND_PLAYING;
	}

	public void stop()
	{
		state = SOUND_STOPPED;
	}
}
