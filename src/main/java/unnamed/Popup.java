/*
 * Builds a modal menu and runs it on top of the shared panel stack in AppMidlet.ui.panels. The
 * constructor splits the text into parallel commands and labels arrays, plus an optional heading.
 * paint and handlePointer compute the same centred row layout from fontHeight, so a change to one
 * must be matched in the other. Keys and taps move selected, and choosing an entry removes the
 * popup from the stack before its command is dispatched.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A menu panel built from "[cmd]label|[cmd]label..." entries, with an optional "<menu(...)>"
 * header and a title before the first entry. Choosing an entry sends its command; a command that
 * starts with ESC is handled as a local line instead, and a local menu first offers the command
 * to the panel below it, which may take it.
 */
public class Popup implements Panel
{
	public String heading;
	public String[] commands;
	public String[] labels;
	public int selected;
	public boolean local;

	public Popup( String text, boolean local )
	{
		this.local = local;
		// A leading '<' marks a header, and everything up to and including TextUtil.headerEnd is
		// dropped before tokenizing.
		String body = text.startsWith( "<" ) ? text.substring( TextUtil.headerEnd( text ) + 1 ) : text;
		Vector entries = new Vector();
		AppMidlet.ui.tokenize( body, 0, "|[" );
		String token;
		while ( ( token = AppMidlet.ui.nextToken() ) != null )
		{
			// Only tokens that start with '[' and have a later ']' become entries. Any other
			// non-empty token becomes the heading, so the last such token wins.
			if ( token.startsWith( "[" ) && token.indexOf( ']' ) > 0 )
				entries.addElement( token );
			else if ( token.length() > 0 )
				heading = token;
		}
		commands = new String[entries.size()];
		labels = new String[entries.size()];
		for ( int i = 0; i < commands.length; i++ )
		{
			String entry = ( String )entries.elementAt( i );
			// For "[go n]North", the command is "go n" and the label is "North".
			commands[i] = entry.substring( 1, entry.indexOf( ']' ) );
			labels[i] = entry.substring( entry.indexOf( ']' ) + 1 );
		}
	}

	public void paint( Graphics g )
	{
		int rowHeight = AppMidlet.fontHeight + 4;
		int rows = labels.length + ( heading != null ? 1 : 0 );
		int width = AppMidlet.screenWidth - 40;
		int x = 20;
		// Rows, the heading row included, are centred vertically, and handlePointer repeats this
		// arithmetic to locate taps.
		int y = ( AppMidlet.screenHeight - rows * rowHeight ) / 2;
		AppMidlet.ui.drawFrame( g, x, y - 4, width, rows * rowHeight + 8, 0 );
		if ( heading != null )
		{
			AppMidlet.drawHint( g, x + 6, y, heading, 0xffff80, Graphics.TOP | Graphics.LEFT );
			y += rowHeight;
		}
		for ( int i = 0; i < labels.length; i++ )
		{
			if ( i == selected )
				AppMidlet.ui.drawFrame( g, x + 2, y - 1, width - 4, rowHeight, 2 );
			AppMidlet.drawHint( g, x + 6, y + 1, labels[i], 0xffffff, Graphics.TOP | Graphics.LEFT );
			y += rowHeight;
		}
		AppMidlet.ui.drawSoftKeys( g, "\u786e\u5b9a", "\u8fd4\u56de", false );
	}

	public int handleKey( int keyCode )
	{
		int action = AppMidlet.mapKey( keyCode );
		if ( keyCode == -7 )
		{
			close();
			// Back on a battle's skill or item menu returns to the prompt queued before it opened.
			if ( local && !AppMidlet.pendingInputs.isEmpty() )
				AppMidlet.inbox.addElement( AppMidlet.pendingInputs.peek() );
		}
		else if ( labels.length == 0 )
			return -1000;
		else if ( action == Canvas.UP )
			selected = ( selected + labels.length - 1 ) % labels.length;
		else if ( action == Canvas.DOWN )
			selected = ( selected + 1 ) % labels.length;
		else if ( action == Canvas.FIRE || keyCode == -6 )
			choose( commands[selected] );
		else if ( keyCode >= Canvas.KEY_NUM1 && keyCode < Canvas.KEY_NUM1 + labels.length )
			choose( commands[keyCode - Canvas.KEY_NUM1] );
		return -1000;
	}

	private void close()
	{
		AppMidlet.ui.panels.removeElement( this );
		if ( AppMidlet.messages.menu == this )
			AppMidlet.messages.menu = null;
	}

	private void choose( String command )
	{
		// The index of the panel below is read before close removes this popup, because afterwards
		// indexOf can no longer find it.
		int below = AppMidlet.ui.panels.indexOf( this ) - 1;
		close();
		if ( command.startsWith( "\u001b" ) )
		{
			AppMidlet.inbox.addElement( command.substring( 1 ) );
			return;
		}
		if ( local && below >= 0 )
		{
			Vector lines = new Vector();
			lines.addElement( command );
			( ( Panel )AppMidlet.ui.panels.elementAt( below ) ).getMode( lines );
			if ( lines.size() == 0 )
				return;
		}
		AppMidlet.sendCommand( command );
	}

	public int[] handlePointer( int[] point )
	{
		if ( point == null || AppMidlet.consumePointer( this ) )
			return null;
		int rowHeight = AppMidlet.fontHeight + 4;
		int rows = labels.length + ( heading != null ? 1 : 0 );
		int y = ( AppMidlet.screenHeight - rows * rowHeight ) / 2 + ( heading != null ? rowHeight : 0 );
		for ( int i = 0; i < labels.length; i++ )
		{
			if ( AppMidlet.hitTest( point, 20, y + i * rowHeight, AppMidlet.screenWidth - 40, rowHeight ) )
			{
				// A first tap only selects a row, and a second tap on the same row chooses it.
				if ( selected == i )
					choose( commands[i] );
				selected = i;
			}
		}
		return null;
	}

	public byte getMode( Vector lines )
	{
		return 0;
	}
}
