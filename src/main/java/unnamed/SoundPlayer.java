package unnamed;

import com.nokia.mid.sound.Sound;

/**
 * Loads the predefined tone sequences and plays them on request.
 */
public final class SoundPlayer
{

	/** 
	 * Flag for mute menu.
	 */
	public static boolean musicOn = true;

	/** 
	 * Flag for mute menu.
	 */
	public static boolean sfxOn = true;

	// suppresses music playback when set
	private static boolean disabled;

	// music
	private byte[] bgmData = {2, 74, 58, 64, 4, 0, 93, 36, -125, -119, 48, -109, -119, 48, 66, -20, 48, -61, 76, 56, -125, 9, 42, -110, 8, 33, 2, 20, 48, -109, -119, 46, -61, 12, 52, -62, -24, 42, 66, 8, 73, 20, -111, 74, 14, 32, -125, 14, 16, -125, 13, 48, -45, 13, 32, -30, 8, 48, -31, 13, 36, -62, 8, 48, -63, 11, -80, -69, 12, 48, -70, 10, -108, 0};

	// sfx
	private byte[] jumpSfxData = {2, 74, 58, 64, 4, 0, 15, 28, -94, 108, 73, 86, 32, -101, 0, 0};


	/**
	 * Tone data is played as given; none of the three tables is built or checked here.
	 */
	private byte[] hitSfxData = {2, 74, 58, 64, 4, 0, 13, 40, -125, 16, 33, 4, -109, -128, 0};
	// music
	private Sound bgmSound;
	// sfx
	private Sound hitSound;
	private Sound jumpSound;

	/** 
	 * Attempts to load the music and sound effects.
	 */
	public SoundPlayer() {
		disabled = false;
		try
		{
			// Any failure is swallowed and leaves the Sound unset, so the game still runs without
			// audio.
			bgmSound = new Sound(bgmData, Sound.FORMAT_TONE);
			// Music at gain 200, effects at 255, so effects stand out over the music.
			bgmSound.setGain(200);
		}
		catch (Exception e)
		{
		}
		loadSounds();
	}

	/** 
	 * Constructs the sound effects used in the game.
	 */
	private void loadSounds()
	{
		// Both effects share one try, so a failure on the hit sound also skips loading the jump
		// sound.
		try{
		hitSound = new Sound(hitSfxData, Sound.FORMAT_TONE);
		hitSound.setGain(255);
		jumpSound = new Sound(jumpSfxData, Sound.FORMAT_TONE);
		jumpSound.setGain(255);
		}catch(Exception e){
			
		}
	}
	
	/** 
	 * Plays the hit sound once.
	 */
	public final void playHit()
	{
		// sfxOn is read on every call, so muting takes effect on the next sound.
		if (sfxOn)
		    	hitSound.play(1);
	}
	/**
	 * Only the flags change; a sound that is already playing is not stopped here.
	 */
	public static void setEnabled(boolean music, boolean sfx){
	    	musicOn = music;
	    	sfxOn = sfx;	    
	}
	 /** 
	  * Sets whether the background music should currently be playing.
	  */
	 public final void setMusic(boolean playing) {
	 	// Stopping needs no flag; starting needs music on and not disabled.
	 	if (!playing || musicOn && !disabled)
	 	{
	 		try
	 		{
	 			// Plays only when not already playing, so calling this every frame does not
	 			// restart the music.
	 			if (bgmSound.getState() != Sound.SOUND_PLAYING)
	 			{
	 
	 			
	 				if (playing)
	 				{ // unpause background music if nescessary
	 					bgmSound.play(1);
	 				}
	 			}
	 			if (!playing)
	 			{ // pause background music (if playing)
	 				bgmSound.stop();
	 			}
	 		}
	 		catch (Exception e)
	 		{
	 		}
	 	}
	
	}
}
