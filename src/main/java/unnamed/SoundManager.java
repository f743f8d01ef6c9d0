/*
 * Plays short sound effects on a background thread. The play methods only record the wanted sound.
 * run polls every 50 ms, picks one of three players, loads or rewinds it and starts it. The
 * constructor checks supported content types and prefers AMR, then WAV, then MMF. When neither AMR
 * nor WAV is supported and the Nokia sound class is absent, it falls back to the tone device.
 * preloadSounds reads sound bytes once from a pack file into the static soundCache, indexed like
 * soundNames. currentSound and playPending are plain fields written by callers and read by the
 * worker.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
	implements Runnable
{
	/**
	 * Passed to ToneControl.setSequence by playTone when no audio format is available.
	 */
	private static byte[] toneSequence = 
	{ 
		-2, 1, -3, 50, // version, tempo
		-8, 100, 67, 8, 60, 8 // volume, then two notes
	};	 
	
	private static String basePath;
	private static boolean muted;
	public static boolean ready = false;

	public static boolean amrSupported = false;
	public static boolean mmfSupported = false;
	public static boolean wavSupported = false;

	public static boolean soundEnabled = true;
	public static boolean musicEnabled = true;
	
	/**
	 * players and playerSounds run in parallel: playerSounds[i] is the soundNames index loaded in
	 * players[i], or -1 when there is none.
	 */
	private Player[] players = new Player[ 3 ];
	private int[] playerSounds = new int[ 3 ];
	
	public int currentSound = -1;
	public Thread thread;

	public boolean nokiaSoundAvailable = false;
		
	public String defaultSoundName = "ninolindoX0";
		
	public String[] soundNames = 
	{ 
		"bonus",
		"bonk",
		"boing",
		"door",
		"electr",
		"hop",
		"ouch",
		defaultSoundName 
	};
		
	/**
	 * Holds byte arrays indexed like soundNames and shared by every instance; a null element means
	 * not read yet.
	 */
	public static Vector soundCache = new Vector();

	public String extension = "amr";
	public String mimeSubtype = "amr";
	
	public boolean resourceStale;
	public String resourceName = "SOUND.PAK";
	
	/**
	 * 0 means not preloaded, 1 means preloading (loadPlayer only fills the cache), 2 means done.
	 * The field is static, so it is shared across instances.
	 */
	public static int initState = 0;
	public InputStream resourceStream = null;
	
	public boolean playPending = false;

	public boolean soundOn = false;
	public boolean soundStarted = false;
	
	public SoundManager( String ppath )
	{			
		// Passing null lists every supported content type; each one is matched by exact string
		// comparison.
		for ( String t : Manager.getSupportedContentTypes( null ) )
		{
			if ( t.compareTo( "audio/amr" ) == 0 )
			{
				amrSupported = true;
			}
			
			if ( t.compareTo( "audio/mmf" ) == 0 )
			{
				mmfSupported = true;		
			}

			if ( t.compareTo( "audio/x-wav" ) == 0 || t.compareTo( "audio/wav" ) == 0 )
			{
				wavSupported = true;		
			}
		}
		
		if ( !amrSupported )
		{
			if ( wavSupported )
			{
				extension = "wav";
				mimeSubtype = "x-wav";
			}
			else if ( mmfSupported )
			{
				extension = "mmf";
				mimeSubtype = "mmf";
			}
		}
		
		// if no formatted sound support, try Nokia tones.
		if ( !amrSupported && !wavSupported )
		{
			try
			{
				Class.forName( "com.nokia.mid.sound.Sound" );
				nokiaSoundAvailable = true;
			}
			catch ( Exception e )
			{
				nokiaSoundAvailable = false;
			}
			
			// if we're not using Nokia tones, fall to device tones.
			if ( !nokiaSoundAvailable )
			{
				try
				{
					if ( players[ 0 ] == null )
					{
						players[ 0 ] = Manager.createPlayer( Manager.TONE_DEVICE_LOCATOR );
						players[ 0 ].realize();
					}
				}
				catch ( Exception e )
				{
				}
			}
		}
		
		for ( int i = 0; i < playerSounds.length; i++ )
		{
			playerSounds[ i ] = -1;
		}
		
		if ( soundCache.size() < soundNames.length )
		{
			soundCache.setSize( soundNames.length );
		}
		
		resourceStale = true;	

		basePath = ppath;
		muted = false;
	
		// thread is always null in a new object, so each SoundManager starts its own worker, which
		// loops forever.
		if ( thread == null )
		{
			thread = new Thread( this );
			thread.start();
			
			soundOn = false;
			soundStarted = false;
		}
		
		musicEnabled = true;
		
		ready = true;
	}
	
	/**
	 * Only the last request made before the worker's next tick plays; earlier requests are
	 * overwritten.
	 */
	private void requestSound( int sound )
	{
		currentSound = sound;
		playPending = true;
	}
	
	/**
	 * Stops, deallocates and closes the player, then empties the slot. An empty slot just stays
	 * null.
	 */
	private void releasePlayer( int newIndex )
	{	
		try
		{
			if ( players[ newIndex ] != null )
			{
				players[ newIndex ].stop();
				players[ newIndex ].deallocate(); 
				players[ newIndex ].close();
			}
		}
		catch ( Exception e )
		{
			players[ newIndex ].close();
		}
	
		players[ newIndex ] = null;		
	}
	
	/**
	 * Swaps in the last sound name as MIDI for the load, then restores currentSound and the format
	 * so a queued request is not changed.
	 */
	private void startTone()
	{
		// player 0 assumed to be the tone player.		
		if ( soundEnabled && !muted && players[ 0 ] == null )
		{
			// save settings.
			int savedSound = currentSound;
			currentSound = soundNames.length - 1;
			String savedSubtype = mimeSubtype;
			String savedExtension = extension;
			mimeSubtype = "midi";
			extension = "mid";
			
			loadPlayer( 0 );
			
			// restore settings.
			currentSound = savedSound;
			extension = savedExtension;
			mimeSubtype = savedSubtype;
		}
		try
		{
			players[ 0 ].start();
		}
		catch ( Exception er )
		{
		}	
	}
	
	private void stopTone()
	{
		releasePlayer( 0 );
	}
	
	/**
	 * Each play method is ignored until the constructor has finished and while sound is disabled
	 * or muted. The number passed indexes soundNames.
	 */
	public final void playBonk()
	{
		if ( !ready )
		{
			return;
		}
		
		if ( soundEnabled && !muted )
		{
			requestSound( 1 );
		}
	}
		
	public final void playBoing()
	{
		if ( !ready )
		{
			return;
		}
		
		if ( soundEnabled && !muted ) 
		{
			requestSound( 2 );
		}
	}
	
	public final void playDoor()
	{
		if ( !ready )
		{
			return;
		}
		
		if ( soundEnabled && !muted ) 
		{			
			requestSound( 3 );
		}
	}
	
	public final void playElectr()
	{
		if ( !ready )
		{
			return;
		}
		
		if ( soundEnabled && !muted ) 
		{			
			requestSound( 4 );
		}
	}
	
	public final void playHop()
	{
		if ( !ready )
		{
			return;
		}
		
		if ( soundEnabled && !muted ) 
		{
			requestSound( 5 );
		}
	}
	
	public final void playOuch()
	{
		if ( !ready )
		{
			return;
		}
		
		if ( soundEnabled && !muted )
		{
			requestSound( 6 );
		}
	}
	
	public final void playTone()
	{
		if ( !ready )
		{
			return;
		}
		
		if ( soundEnabled && !muted )
		{
			if ( !amrSupported && !wavSupported && !mmfSupported )
			{			
				if ( !nokiaSoundAvailable )
				{
					try
					{
						// ToneControl.setSequence is not allowed on a prefetched or started
						// player, so the player is brought back to the realized state first.
						if ( players[ 0 ].getState() == Player.STARTED || 
							players[ 0 ].getState() == Player.PREFETCHED )
						{
							players[ 0 ].stop();
							players[ 0 ].deallocate();
						}
												
						ToneControl tc = (ToneControl) ( ( ( Controllable ) players[ 0 ] ).getControl( "ToneControl" ) );
						tc.setSequence( toneSequence );
								
						VolumeControl volctrl = (VolumeControl) ( ( ( Controllable ) players[ 0 ] ).getControl( "VolumeControl" ) );
						volctrl.setLevel( 100 );						

						players[ 0 ].prefetch();
						players[ 0 ].start();
					}
					catch( Exception e )
					{
					}
				}
			}
			else
			{
				requestSound( 0 );
			}
		}
	}
	
	public static void setEnabled( boolean sound, boolean music )
	{
		soundEnabled = sound;
		musicEnabled = music;
	}	

	private void preloadSounds()
	{
		if ( initState != 0 )
		{
			return;
		}
		
		initState = 1;
		int savedSound = currentSound;
		
		// Every name except the last is read in the chosen format; the last is read as MIDI below.
		for ( int i = 0; i < soundNames.length - 1; i++ )
		{
			currentSound = i;
			loadPlayer( 0 );
		}
		
		// save settings.
		currentSound = soundNames.length - 1;
		String savedSubtype = mimeSubtype;
		String savedExtension = extension;
		mimeSubtype = "midi";
		extension = "mid";
		
		loadPlayer( 0 );
		
		// restore settings.
		extension = savedExtension;
		mimeSubtype = savedSubtype;
		
		currentSound = savedSound;
	
		resourceStream = null;
		
		initState = 2;

		System.gc();
	}
	
	private void loadPlayer( int newIndex )
	{
		InputStream is = null;
		
		try
		{	
			// While resourceStale is true, the pack stream is reopened on every call.
			if ( resourceStream == null || resourceStale )
			{
				resourceStream = getClass().getResourceAsStream( basePath + resourceName );
			}
			
			if ( soundCache.elementAt( currentSound ) == null )
			{
				soundCache.setElementAt( ResourceLoader.readEntry( basePath + soundNames[ currentSound ] + "." + extension, 
						resourceStream, false ), currentSound );				
			}
			
			is = new ByteArrayInputStream( ( byte[] ) soundCache.elementAt( currentSound ) );
		}
		catch ( Exception e )
		{
			if ( resourceStream == null )
			{
				resourceStale = false;
			}		
		}
		
		// while preloading, only fill the cache.
		if ( initState == 1 )
		{
			return;
		}
		
		if ( is == null )
		{
			try
			{
				is = getClass().getResourceAsStream( basePath + soundNames[ currentSound ] + "." + extension );
				
				players[ newIndex ] = Manager.createPlayer( resourceStream, "audio/" + mimeSubtype );
				players[ newIndex ].setLoopCount( 1 );
			}
			catch ( Exception e )
			{
			}
		}
		
		try
		{
			players[ newIndex ] = Manager.createPlayer( is, "audio/" + mimeSubtype );
			players[ newIndex ].setLoopCount( 1 );
		}
		catch ( Exception er )
		{
		}
		
		// The slot is tagged before realize. A realize failure clears both the tag and the player.
		playerSounds[ newIndex ] = currentSound;
		
		try
		{
			players[ newIndex ].realize();
		}
		catch ( Exception e2 )
		{
			playerSounds[ newIndex ] = -1;
			
			if ( players[ newIndex ] != null )
			{
				players[ newIndex ].deallocate();
			}
			
			players[ newIndex ] = null;			
		}
	}
	
	public final void run()
	{
		preloadSounds();
		
		// Because initState is static, a second manager whose preload returned early waits here
		// while another one is still preloading.
		while ( initState == 1 )
		{
			Thread.yield();
		}

		while ( true )
		{
			long st = System.currentTimeMillis();

			// player 0 assumed to be the tone player.
			if ( soundOn )
			{
				if ( !soundStarted )
				{
					startTone();
					soundStarted = true;
				}
			}
			else if ( soundStarted )
			{
				stopTone();
				soundStarted = false;
			}			
			
			if ( playPending )
			{
				playPending = false;
				
				int newIndex = -1;
				boolean preloaded = false;
				
				// A player that already holds the requested sound is reused and rewound instead of
				// reloaded.
				for ( int i = 0; i < playerSounds.length; i++ )
				{
					if ( playerSounds[ i ] == currentSound )
					{
						newIndex = i;
						break;
					}
				}
				
				if ( newIndex == -1 )
				{
					// take the first free or not playing player.
					for ( int j = 0; j < players.length; j++ )
					{
						// If all three players are playing, the last one is taken over.
						if ( players[ j ] == null || ( players[ j ] != null && players[ j ].getState() != Player.STARTED ) )
						{
							newIndex = j;
							break;
						}
					}
					
					if ( newIndex == -1 )
					{
						newIndex = players.length - 1;
					}
					
					releasePlayer( newIndex );
					// Setting preloaded sends the next branch to loadPlayer instead of a rewind.
					preloaded = true;
				}
				
				if ( players[ newIndex ] != null && !preloaded )
				{
					try
					{
						players[ newIndex ].stop();
						players[ newIndex ].setMediaTime( 0 );
					}
					catch ( Exception es )
					{
					}
				}
				else
				{
					loadPlayer( newIndex );
				}
				
				try
				{
					players[ newIndex ].start();
				}
				catch ( Exception e4 )
				{
					if ( players[ newIndex ] != null )
					{
						players[ newIndex ].deallocate();
						players[ newIndex ].close();
						players[ newIndex ] = null;
					}
					
					// A start failure drops only this request; the thread goes on serving the next.
					continue;
				}
				
				// Records the sound that is now playing in this slot, so the next request for it
				// can find and reuse the player.
				playerSounds[ newIndex ] = currentSound;
			}
			
			// Sleeps out the rest of the tick, so each tick lasts at least 50 ms without keeping a
			// core busy.
			while ( st + 50 > System.currentTimeMillis() )
			{	
				try
				{
					Thread.sleep( st + 50 - System.currentTimeMillis() );
				}
				catch ( Exception e )
				{
				}
			}
		}
	}
}
