package com.sellaza.games.XRally;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class XRallyMain extends MIDlet
{
	RallyCanvas canvas;
		
	protected void startApp() throws MIDletStateChangeException 
	{		
		System.gc();		
		// MIDP calls startApp again on every resume after pauseApp; the canvas and game are
		// built on the first call only.
		if ( canvas == null ) {
			canvas = new RallyCanvas( this );
			canvas.startGame();
		}
		Display.getDisplay( this ).setCurrent( canvas );
	}	

	protected void pauseApp() 
	{
	}

	protected void destroyApp( boolean state ) 
	{
		Display.getDisplay( this ).setCurrent( null );
		
		canvas.saveSettings();
		canvas.saveRecords();
		canvas.savePersonalBests();
	}    
}
