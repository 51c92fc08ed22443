package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;

/**
 * The MIDlet that the host starts, and the static state that the panels read: screen metrics,
 * the frame counter, the incoming-line queue, the server connection and the shared helpers.
 */
public class AppMidlet extends MIDlet implements Runnable
{
	public static AppMidlet midlet;
	public static FakeDisplay display;
	// The canvas: drawing helpers, tokenizer and the panel stack.
	public static AppCanvas ui;
	// The walking scene, which shows the messages and opens menus.
	public static WalkScene messages;
	// The full-screen scene: the walking scene, or a BattleScreen during a fight.
	public static Panel currentScreen;

	public static int screenWidth;
	public static int screenHeight;
	public static Font font;
	public static int fontHeight;
	public static int charWidth;
	public static int minLineWidth;
	public static int tick;

	// Server lines, and local lines queued to be handled the same way.
	public static Vector inbox = new Vector();
	public static Stack pendingInputs = new Stack();
	public static Vector history = new Vector();
	public static Vector groupHistory = new Vector();
	public static Random random = new Random();

	public static int[] pendingPoint;
	public static int[] pressPoint;
	public static int pointerHoldTicks;
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static boolean handleDown;
	public static boolean handlePress;
	public static int leftSoftKeyIcon = -100;
	public static int rightSoftKeyIcon = -100;

	public static boolean quitRequested;
	public static boolean autoBattle;
	public static boolean awaitingResult;
	// Set by a map move, with pendingMap its cell id, until the next map line loads or the
	// loading screen gives up.
	public static boolean loadingMap;
	public static boolean[] options = { true, true, false };
	public static int quakeX = -1;
	public static int quakeY = -1;
	public static int menuState;
	public static int listOffset;
	public static int pendingSlot = -1;
	public static int pendingMap = -1;
	public static int selectedIndex = -1;
	// Names a map's '&' target lists are matched against; the index is the icon drawn on a cell.
	// Icon i of the 45-icon strip "icons" is named by its number, as the phrase icons are.
	public static String[] commandNames = new String[45];
	// Icon names that the form's phrase picker inserts as {name}: icons 18 to 35.
	public static String[] phrases = new String[18];
	public static boolean[] channelFlags;

	private static DataOutputStream out;
	private static Hashtable images = new Hashtable();

	static
	{
		for ( int i = 0; i < phrases.length; i++ )
			phrases[i] = String.valueOf( 18 + i );
		for ( int i = 0; i < commandNames.length; i++ )
			commandNames[i] = String.valueOf( i );
	}

	public AppMidlet()
	{
		midlet = this;
	}

	protected void startApp()
	{
		if ( ui != null )
			return;
		display = new FakeDisplay( Display.getDisplay( this ) );
		ui = new AppCanvas();
		screenWidth = ui.getWidth();
		screenHeight = ui.getHeight();
		font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		fontHeight = font.getHeight();
		charWidth = font.charWidth( '\u4e2d' );
		minLineWidth = charWidth * 2;
		currentScreen = new WalkScene();
		display.setCurrent( ui );
		new Thread( ui ).start();
		if ( getAppProperty( "server" ) != null )
			new Thread( this ).start();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
		ui.running = false;
	}

	// Ends the MIDlet, as ExitScreen asks through quitRequested.
	public static void quit()
	{
		midlet.destroyApp( true );
		midlet.notifyDestroyed();
	}

	// Reads the server's lines into the queue until the connection ends.
	public void run()
	{
		try
		{
			StreamConnection connection = ( StreamConnection )Connector.open( getAppProperty( "server" ) );
			DataInputStream in = connection.openDataInputStream();
			out = connection.openDataOutputStream();
			while ( true )
				inbox.addElement( in.readUTF() );
		}
		catch ( IOException e )
		{
			out = null;
		}
	}

	// Sends one line to the server.
	public static synchronized void sendCommand( String line )
	{
		if ( out == null )
			return;
		try
		{
			out.writeUTF( line );
			out.flush();
		}
		catch ( IOException e )
		{
			out = null;
		}
	}

	// Keeps a local line as the prompt to go back to: Back during a battle's target choice
	// queues the top one again, and the line that reopens the prompt clears them.
	public static void queueLine( String line, char kind )
	{
		pendingInputs.push( line );
	}

	// Offers the lines queued before this frame, one at a time, to the current screen and then
	// to the walking scene, which opens panels by their tags.
	public static void dispatch()
	{
		int count = inbox.size();
		for ( int i = 0; i < count && inbox.size() > 0; i++ )
		{
			Object line = inbox.elementAt( 0 );
			inbox.removeElementAt( 0 );
			Vector lines = new Vector();
			lines.addElement( line );
			if ( currentScreen.getMode( lines ) == 0 && lines.size() > 0 && currentScreen != messages )
			{
				// A battle line that the battle leaves, such as an emotion for a unit not yet
				// added, is tried again on the next frame.
				if ( line instanceof String && ( ( String )line ).startsWith( "<r>" ) )
					inbox.addElement( line );
				else
					messages.getMode( lines );
			}
		}
		messages.openDialog();
	}

	// A command as it is sent: the program keeps no other definitions for skill, item and
	// dialog commands, so each stands for itself.
	public static String resolveCommand( String command )
	{
		return command;
	}

	// A text dialog's ESC command: the dialog goes back without sending anything (MenuScreen
	// closes it, and the scene or the next waiting dialog shows). It is called only when the
	// prefix and the command together are a bare ESC, and MenuScreen never sets the key.
	public static void goBack( String title, char key )
	{
	}

	public static String getProperty( String key )
	{
		return midlet.getAppProperty( key );
	}

	public static String getVersion( String defaultVersion )
	{
		String version = midlet.getAppProperty( "MIDlet-Version" );
		return version != null ? version : defaultVersion;
	}

	public static int random( int lo, int hi )
	{
		return lo + ( random.nextInt() >>> 1 ) % ( hi - lo );
	}

	//----------------------------------------
	// Input helpers
	//----------------------------------------

	public static int mapKey( int keyCode )
	{
		try
		{
			return ui.getGameAction( keyCode );
		}
		catch ( IllegalArgumentException e )
		{
			return 0;
		}
	}

	public static boolean hitTest( int[] point, int x, int y, int w, int h )
	{
		return point != null && point[0] >= x && point[0] < x + w && point[1] >= y && point[1] < y + h;
	}

	public static boolean hitsLeftSoftKey( int[] point )
	{
		return hitTest( point, 0, screenHeight - fontHeight - 4, screenWidth / 3, fontHeight + 4 );
	}

	public static boolean hitsRightSoftKey( int[] point )
	{
		return hitTest( point, screenWidth - screenWidth / 3, screenHeight - fontHeight - 4, screenWidth / 3, fontHeight + 4 );
	}

	// A tap on a soft key becomes that key for the panel.
	public static boolean consumePointer( Panel panel )
	{
		int key = hitsLeftSoftKey( pendingPoint ) ? -6 : hitsRightSoftKey( pendingPoint ) ? -7 : 0;
		if ( key == 0 )
			return false;
		pendingPoint = null;
		panel.handleKey( key );
		return true;
	}

	//----------------------------------------
	// Images
	//----------------------------------------

	public static Image loadImage( String name )
	{
		Image image = ( Image )images.get( name );
		if ( image == null )
		{
			image = loadBanner( name );
			if ( image != null )
				images.put( name, image );
		}
		return image;
	}

	// Loads an image without keeping it.
	public static Image loadBanner( String name )
	{
		try
		{
			return Image.createImage( "/" + name + ".png" );
		}
		catch ( IOException e )
		{
			return null;
		}
	}

	public static void drawHint( Graphics g, int x, int y, String text, int rgb, int anchor )
	{
		g.setFont( font );
		g.setColor( rgb );
		g.drawString( text, x, y, anchor );
	}

	//----------------------------------------
	// Chat channel settings, kept in a record store
	//----------------------------------------

	// Reads the channel settings saved by an earlier run back into channelFlags.
	public static void refreshChannels()
	{
		String flags = readRecord( "channelSet" );
		for ( int i = 0; flags != null && i < flags.length() && i < channelFlags.length; i++ )
			channelFlags[i] = flags.charAt( i ) == '1';
	}

	public static String channelSettings()
	{
		StringBuffer buffer = new StringBuffer();
		for ( int i = 0; i < channelFlags.length; i++ )
			buffer.append( channelFlags[i] ? '1' : '0' );
		return buffer.toString();
	}

	public static void saveRecord( String name, String data )
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore( name, true );
			byte[] bytes = data.getBytes();
			if ( store.getNumRecords() == 0 )
				store.addRecord( bytes, 0, bytes.length );
			else
				store.setRecord( 1, bytes, 0, bytes.length );
			store.closeRecordStore();
		}
		catch ( Exception e )
		{
		}
	}

	public static String readRecord( String name )
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore( name, true );
			String data = store.getNumRecords() == 0 ? null : new String( store.getRecord( 1 ) );
			store.closeRecordStore();
			return data;
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	//----------------------------------------
	// Groups of points lists
	//----------------------------------------

	// A list opened in a group keeps its whole line in groupHistory; a list with no group clears it.
	public static void enterGroup( String text, char mode )
	{
		groupHistory.addElement( text );
	}

	// Closing a grouped list drops its line, the last one entered.
	public static void leaveGroup( String caption, char mode )
	{
		if ( groupHistory.size() > 0 )
			groupHistory.removeElementAt( groupHistory.size() - 1 );
	}
}
