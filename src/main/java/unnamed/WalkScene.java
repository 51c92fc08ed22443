package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The walking scene: the ground drawn in tiles, the message list below it, and the lines that
 * open menus, dialogs, the chat, the map, the lucky draw and the battle by their tags. It also
 * holds the resource and palette helpers that Tile and AnimatedIcon use.
 */
public class WalkScene implements Panel
{
	// Rows of colours: row 0 holds the sprites' own colours, row n what they become for a name
	// ending in the n-th letter ('A' for paletteMain, 'a' for paletteAlt).
	public static int[][] paletteMain = {
		{ 0xc03030, 0x3050c0 },
		{ 0x40a040, 0xa0a040 },
		{ 0xa040a0, 0x40a0a0 },
	};
	public static int[][] paletteAlt = {
		{ 0xc03030, 0x3050c0 },
		{ 0x4040c0, 0xc06040 }, { 0x40c040, 0xc040c0 }, { 0xc0c040, 0x40c0c0 },
		{ 0x808080, 0x404040 }, { 0xe0a060, 0x6040a0 }, { 0x60e0a0, 0xa06040 },
		{ 0xa0a0e0, 0x604060 }, { 0xe06060, 0x60e060 }, { 0x202020, 0xe0e0e0 },
	};
	// The patch set in use, and for each set the .tij patch number of each tile (0 for none).
	public static int patchSet = 0;
	public static int[][] tilePatches = { { 0, 1 } };

	private static Tile[] tiles;
	private static int[] crcTable;

	// View offsets of the scene.
	public int pageTop;
	public int outputTop;
	// Dialog lines that wait until the open dialog closes.
	public Vector pendingCommands = new Vector();
	public boolean inputLocked;
	// The open menu.
	public Popup menu;
	// The chat, kept across scenes.
	public static ChannelPanel chat;
	public MessageList messageList = new MessageList();

	public WalkScene()
	{
		AppMidlet.messages = this;
		messageList.scrollY = AppMidlet.screenHeight * 2 / 3;
		if ( tiles == null )
		{
			tiles = loadTiles( "/t.dat" );
			chat = new ChannelPanel();
		}
	}

	//----------------------------------------
	// Resources
	//----------------------------------------

	// The whole resource, or null when it is missing.
	public static byte[] readBytes( String path )
	{
		try
		{
			InputStream in = WalkScene.class.getResourceAsStream( path );
			if ( in == null )
				return null;
			Vector parts = new Vector();
			int total = 0;
			byte[] buffer = new byte[1024];
			int n;
			while ( ( n = in.read( buffer ) ) > 0 )
			{
				byte[] part = new byte[n];
				System.arraycopy( buffer, 0, part, 0, n );
				parts.addElement( part );
				total += n;
			}
			in.close();
			byte[] data = new byte[total];
			total = 0;
			for ( int i = 0; i < parts.size(); i++ )
			{
				byte[] part = ( byte[] )parts.elementAt( i );
				System.arraycopy( part, 0, data, total, part.length );
				total += part.length;
			}
			return data;
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	// The PNG chunk whose type starts at offset: its type and data, the length being the four
	// bytes before it.
	public static byte[] readBlock( byte[] data, int offset )
	{
		int length = ( data[offset - 4] & 255 ) << 24 | ( data[offset - 3] & 255 ) << 16 | ( data[offset - 2] & 255 ) << 8 | data[offset - 1] & 255;
		byte[] block = new byte[4 + length];
		System.arraycopy( data, offset, block, 0, block.length );
		return block;
	}

	// Puts a chunk read by readBlock back and writes its new CRC after it.
	public static void writeBlock( byte[] block, byte[] data, int length, int offset )
	{
		System.arraycopy( block, 0, data, offset, length );
		if ( crcTable == null )
		{
			crcTable = new int[256];
			for ( int n = 0; n < 256; n++ )
			{
				int c = n;
				for ( int k = 0; k < 8; k++ )
					c = ( c & 1 ) != 0 ? 0xedb88320 ^ ( c >>> 1 ) : c >>> 1;
				crcTable[n] = c;
			}
		}
		int crc = 0xffffffff;
		for ( int i = 0; i < length; i++ )
			crc = crcTable[( crc ^ block[i] ) & 255] ^ ( crc >>> 8 );
		crc = ~crc;
		for ( int i = 0; i < 4; i++ )
			data[offset + length + i] = ( byte )( crc >>> ( 24 - 8 * i ) );
	}

	// Tile records: a two-byte count, then each record's two-byte length and its bytes.
	private static Tile[] loadTiles( String path )
	{
		byte[] data = readBytes( path );
		if ( data == null )
			return new Tile[0];
		Tile[] loaded = new Tile[( data[0] & 255 ) << 8 | data[1] & 255];
		int offset = 2;
		for ( int i = 0; i < loaded.length; i++ )
		{
			int length = ( data[offset] & 255 ) << 8 | data[offset + 1] & 255;
			loaded[i] = new Tile( data, offset + 2, length, i );
			offset += 2 + length;
		}
		return loaded;
	}

	//----------------------------------------
	// Messages and menus
	//----------------------------------------

	// Shows a message line; its tag and options are not shown.
	public void addLine( String line )
	{
		String text = line.startsWith( "<" ) ? line.substring( TextUtil.headerEnd( line ) + 1 ) : line;
		int area = AppMidlet.screenHeight - messageList.scrollY;
		messageList.addText( text, '0', AppMidlet.screenWidth );
		int height = 0;
		for ( int i = 0; i < messageList.lines.size(); i++ )
			height += ( ( ChatLine )messageList.lines.elementAt( i ) ).height;
		while ( height > area && messageList.lines.size() > 1 )
		{
			height -= ( ( ChatLine )messageList.lines.elementAt( 0 ) ).height;
			messageList.lines.removeElementAt( 0 );
		}
	}

	public void showNotice( String line )
	{
		addLine( line );
	}

	public void showSystem( String line )
	{
		addLine( line );
	}

	// Opens a menu of "[cmd]label" entries; local menus offer the choice to the panel below.
	public void showMenu( String text, boolean local )
	{
		if ( menu != null )
			AppMidlet.ui.panels.removeElement( menu );
		menu = AppMidlet.ui.createPopup( text, local );
	}

	//----------------------------------------
	// Panel
	//----------------------------------------

	public void paint( Graphics g )
	{
		int bottom = messageList.scrollY;
		for ( int y = -( outputTop & 15 ); y < bottom; y += 16 )
		{
			for ( int x = -( pageTop & 15 ); x < AppMidlet.screenWidth; x += 16 )
			{
				if ( tiles.length > 0 )
				{
					int row = ( y + outputTop ) >> 4;
					tiles[row % 4 == 2 && tiles.length > 1 ? 1 : 0].drawTile( g, x, y, ( byte )0, AppMidlet.tick );
				}
			}
		}
		g.setClip( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
		messageList.paint( g );
		if ( AppMidlet.ui.panels.size() == 0 && AppMidlet.currentScreen == this )
			AppMidlet.ui.drawSoftKeys( g, null, "\u9000\u51fa", false );
	}

	// The right soft key asks to leave the game; '#' opens the chat once the server has sent its
	// channels (the chat can neither paint nor take keys without them).
	public int handleKey( int keyCode )
	{
		if ( keyCode == -7 )
			new ExitScreen();
		else if ( keyCode == Canvas.KEY_POUND && chat.channelNames != null )
			AppMidlet.ui.panels.addElement( chat );
		return -1000;
	}

	public int[] handlePointer( int[] point )
	{
		if ( point != null )
			AppMidlet.consumePointer( this );
		return null;
	}

	// Takes the line that is offered alone, by its tag. Dialog lines wait while a dialog is open.
	public byte getMode( Vector lines )
	{
		Object element = lines.elementAt( 0 );
		if ( element.getClass().isArray() )
			return 0;
		String line = ( String )element;
		lines.removeAllElements();
		if ( line.startsWith( "<pmg" ) || line.startsWith( "<msg>" ) || line.startsWith( "<smg>" ) )
			addLine( line );
		else if ( line.startsWith( "<menu(" ) )
			showMenu( line, false );
		else if ( line.startsWith( "<r>combat" ) )
		{
			// The fight is drawn over a picture of the scene it leaves.
			BattleScreen battle = new BattleScreen();
			AppMidlet.currentScreen = battle;
			battle.background = Image.createImage( AppMidlet.screenWidth, AppMidlet.screenHeight );
			paint( battle.background.getGraphics() );
			lines.addElement( line );
			battle.getMode( lines );
			return -2;
		}
		else if ( line.startsWith( "<input(" ) )
		{
			PhraseMenu form = new PhraseMenu( AppMidlet.display );
			form.parseContent( line );
			AppMidlet.ui.panels.addElement( form );
		}
		else if ( line.startsWith( "<overlay" ) )
		{
			SimplePanel blank = new SimplePanel();
			blank.parseMeta( line );
			AppMidlet.ui.panels.addElement( blank );
		}
		else if ( line.startsWith( "<text" ) || line.startsWith( "<list" ) )
		{
			pendingCommands.addElement( line );
			openDialog();
		}
		else if ( line.startsWith( "<chnl>" ) )
			chat.setChannels( line.substring( 6 ) );
		else if ( line.startsWith( "<chat" ) )
			chat.appendMessage( line.substring( TextUtil.headerEnd( line ) + 1 ), '0', chat.channelIndexOf( line ), option( line, "i:" ), option( line, "n:" ) );
		else if ( line.startsWith( "<map>" ) )
		{
			// Each line loads a new map, which replaces the open one once it has loaded.
			MapPanel map = new MapPanel();
			// A map that loads while a map move waits for it ends the loading screen.
			if ( map.loadMapData( line.substring( 5 ) ) && AppMidlet.loadingMap )
			{
				AppMidlet.loadingMap = false;
				AppMidlet.pendingMap = -1;
				AppMidlet.ui.panels.removeElement( TransitionPanel.instance );
				AppMidlet.ui.panels.addElement( new TransitionPanel( 0 ) );
			}
		}
		else if ( line.startsWith( "<lucky" ) )
		{
			LuckyDrawPanel draw = new LuckyDrawPanel();
			draw.background = option( line, "bg:" );
			AppMidlet.ui.tokenize( line, TextUtil.headerEnd( line ) + 1, "|" );
			draw.headerItem = layoutLine( AppMidlet.ui.nextToken() );
			String item;
			while ( ( item = AppMidlet.ui.nextToken() ) != null )
				draw.items.addElement( layoutLine( item ) );
			AppMidlet.ui.panels.addElement( draw );
		}
		return 1;
	}

	// The value of a "(key:value)" option in a line's header, or null.
	public static String option( String line, String key )
	{
		int start = line.indexOf( "(" + key );
		if ( start < 0 || start > TextUtil.headerEnd( line ) )
			return null;
		return line.substring( start + 1 + key.length(), line.indexOf( ')', start ) );
	}

	// One line of markup text laid out on its own.
	private static ChatLine layoutLine( String text )
	{
		ChatLine line = new ChatLine();
		line.layout( text, 0, 1000, '0', '0' );
		return line;
	}

	// Opens the next waiting dialog once the open one has closed.
	public void openDialog()
	{
		if ( AppMidlet.ui.panelOpen || pendingCommands.size() == 0 )
			return;
		String line = ( String )pendingCommands.elementAt( 0 );
		pendingCommands.removeElementAt( 0 );
		Panel dialog;
		if ( line.startsWith( "<text" ) )
		{
			MenuScreen text = new MenuScreen();
			text.setContent( line );
			dialog = text;
		}
		else
		{
			ItemListScreen list = new ItemListScreen();
			list.parseContent( line );
			dialog = list;
		}
		AppMidlet.ui.panelOpen = true;
		AppMidlet.ui.panels.addElement( dialog );
	}
}
