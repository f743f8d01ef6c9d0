/*
 * Starts the game once, on the first startApp call. It keeps the display and a static reference to
 * itself, and tells ResourceLoader which class to load resources through. It then checks whether
 * the media API exists, loads the graphics archive and shows a GameCanvas. destroyApp clears those
 * statics and tells the platform the MIDlet has ended.
 */
package EvsaRen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.ResourceLoader;

public class JAmain 
	extends MIDlet
{
	public static JAmain me;
	public boolean started = false;
	
	public static Display display;

	public static final String RES = "/JAgame3/res/";
	public static final String GFX = RES + "gfx/160/";
	
	public static boolean cacheit = true;
	
	public static boolean mmapienabled;

	public void startApp()
	{
		// Later startApp calls, such as a resume after pauseApp, return here, so the canvas is
		// built only once.
		if ( started )
		{
			return;
		}		
		started = true;

		me = this;

		display = Display.getDisplay(this);
		
		ResourceLoader.setMidletClass(this.getClass());
		
		try
		{
			// Class.forName throws when the class is absent, which leaves mmapienabled false.
			Class.forName( "javax.microedition.media.Player" );
			mmapienabled = true;
		}
		catch ( Exception e )
		{
			mmapienabled = false;
		}	
		
        ResourceLoader.loadArchive( GFX + "OUT.PAK" );
		GameCanvas canvas = new GameCanvas( this, GFX, RES );
			
		display.setCurrent( canvas );	

	 }
	
    public void destroyApp( boolean unconditional )
    {
        started = false;
        display.setCurrent( null );
        display = null;
        me = null;
        notifyDestroyed();
    }

    public void pauseApp()
    {
    }

    public static void collectGarbage()
    {
        System.gc();
    }
}
