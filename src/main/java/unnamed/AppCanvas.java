package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas: each frame it handles the queued lines, paints the current scene and
 * then the panel stack, and hands keys and taps to the top panel. It also holds the drawing
 * helpers and the tokenizer that the panels share.
 */
public class AppCanvas extends Canvas implements Runnable
{
	// Open panels, painted bottom to top over the scene; the top one takes the keys.
	public Vector panels = new Vector();
	public int focus;
	public boolean panelOpen;
	// The open map, and the entries of its command menu.
	public Panel currentView;
	public String menuItems = "[map move]\u524d\u5f80";
	// Tips shown on the loading screen.
	public Vector loadingTips = new Vector();
	public boolean running = true;

	private String tokenText;
	private String tokenDelims;
	private int tokenPos;

	public AppCanvas()
	{
		setFullScreenMode( true );
		loadingTips.addElement( "\u63d0\u793a\uff1a\u6309*\u952e\u53ef\u4ee5\u663e\u793a\u6216\u9690\u85cf\u5730\u70b9\u7684\u8bf4\u660e\u3002" );
		loadingTips.addElement( "\u63d0\u793a\uff1a\u7070\u8272\u7684\u5730\u70b9\u5c1a\u672a\u63a2\u7d22\uff0c\u4e0d\u80fd\u524d\u5f80\u3002" );
	}

	public void run()
	{
		while ( running )
		{
			long start = System.currentTimeMillis();
			// Keys and taps arrive on the host's thread; they take turns with the lines.
			synchronized ( this )
			{
				AppMidlet.dispatch();
				if ( AppMidlet.pendingPoint != null )
				{
					AppMidlet.pointerHoldTicks++;
					topPanel().handlePointer( null );
				}
			}
			if ( AppMidlet.quitRequested )
			{
				AppMidlet.quit();
				return;
			}
			repaint();
			serviceRepaints();
			AppMidlet.tick++;
			long wait = 80 - ( System.currentTimeMillis() - start );
			try
			{
				Thread.sleep( wait > 10 ? wait : 10 );
			}
			catch ( InterruptedException e )
			{
			}
		}
	}

	// The panel that takes input: the top of the stack, or the scene.
	public Panel topPanel()
	{
		return panels.size() > 0 ? ( Panel )panels.lastElement() : AppMidlet.currentScreen;
	}

	protected void paint( Graphics g )
	{
		g.setClip( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
		g.setFont( AppMidlet.font );
		AppMidlet.currentScreen.paint( g );
		for ( int i = 0; i < panels.size(); i++ )
		{
			g.setClip( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
			g.setFont( AppMidlet.font );
			( ( Panel )panels.elementAt( i ) ).paint( g );
		}
	}

	protected void sizeChanged( int w, int h )
	{
		AppMidlet.screenWidth = w;
		AppMidlet.screenHeight = h;
	}

	protected synchronized void keyPressed( int keyCode )
	{
		setHeld( keyCode, true );
		topPanel().handleKey( keyCode );
	}

	protected synchronized void keyRepeated( int keyCode )
	{
		topPanel().handleKey( keyCode );
	}

	protected void keyReleased( int keyCode )
	{
		setHeld( keyCode, false );
	}

	private void setHeld( int keyCode, boolean held )
	{
		int action = AppMidlet.mapKey( keyCode );
		if ( action == LEFT )
			AppMidlet.leftPressed = held;
		else if ( action == RIGHT )
			AppMidlet.rightPressed = held;
	}

	protected synchronized void pointerPressed( int x, int y )
	{
		AppMidlet.pendingPoint = new int[] { x, y };
		AppMidlet.pressPoint = AppMidlet.pendingPoint;
		AppMidlet.pointerHoldTicks = 0;
		topPanel().handlePointer( AppMidlet.pendingPoint );
	}

	protected void pointerReleased( int x, int y )
	{
		AppMidlet.pendingPoint = null;
		AppMidlet.pressPoint = null;
	}

	// Opens the menu panel for "[cmd]label|[cmd]label..." entries on top of the stack.
	public Popup createPopup( String items, boolean local )
	{
		Popup popup = new Popup( items, local );
		panels.addElement( popup );
		return popup;
	}

	//----------------------------------------
	// Drawing helpers
	//----------------------------------------

	// A framed box: style 0 is a plain panel, 1 a title bar, 2 a tab. It leaves the clip on the
	// whole screen, so a clip a caller set for a label does not cut the box or what follows it.
	public void drawFrame( Graphics g, int x, int y, int w, int h, int style )
	{
		g.setClip( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
		g.setColor( style == 0 ? 0x202848 : style == 1 ? 0x405088 : 0x303860 );
		g.fillRect( x, y, w, h );
		g.setColor( 0xc0c8f0 );
		g.drawRect( x, y, w - 1, h - 1 );
	}

	// A small arrow: 0 left, 1 right, 2 up, 3 down.
	public void drawArrow( Graphics g, int x, int y, int dir )
	{
		g.setColor( 0xffff00 );
		if ( dir == 0 )
			g.fillTriangle( x, y + 5, x + 9, y, x + 9, y + 10 );
		else if ( dir == 1 )
			g.fillTriangle( x + 9, y + 5, x, y, x, y + 10 );
		else if ( dir == 2 )
			g.fillTriangle( x + 5, y, x, y + 9, x + 10, y + 9 );
		else
			g.fillTriangle( x + 5, y + 9, x, y, x + 10, y );
	}

	// The soft-key labels at the bottom corners, each after the icon set before the call. With
	// framed set they stand on a bar.
	public void drawSoftKeys( Graphics g, String left, String right, boolean framed )
	{
		int y = AppMidlet.screenHeight - AppMidlet.fontHeight - 2;
		g.setClip( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
		if ( framed )
			drawFrame( g, 0, y - 2, AppMidlet.screenWidth, AppMidlet.fontHeight + 4, 1 );
		int x = 2;
		if ( left != null )
		{
			if ( AppMidlet.leftSoftKeyIcon >= 0 )
			{
				drawIcon( g, x, AppMidlet.screenHeight - 18, AppMidlet.leftSoftKeyIcon, false );
				x += 17;
			}
			AppMidlet.drawHint( g, x, y, stripIcon( left ), 0xffffff, Graphics.TOP | Graphics.LEFT );
		}
		x = AppMidlet.screenWidth - 2;
		if ( right != null )
		{
			if ( AppMidlet.rightSoftKeyIcon >= 0 )
			{
				drawIcon( g, x - 16, AppMidlet.screenHeight - 18, AppMidlet.rightSoftKeyIcon, false );
				x -= 17;
			}
			AppMidlet.drawHint( g, x, y, stripIcon( right ), 0xffffff, Graphics.TOP | Graphics.RIGHT );
		}
		AppMidlet.leftSoftKeyIcon = -100;
		AppMidlet.rightSoftKeyIcon = -100;
	}

	// Labels such as "{ok}确定" carry an icon name that the soft keys do not draw.
	private static String stripIcon( String label )
	{
		if ( label.startsWith( "{" ) && label.indexOf( '}' ) > 0 )
			return label.substring( label.indexOf( '}' ) + 1 );
		return label;
	}

	// Icon number index from the 16x16 strip "icons"; framed draws a box behind it.
	public void drawIcon( Graphics g, int x, int y, int index, boolean framed )
	{
		Image icons = AppMidlet.loadImage( "icons" );
		if ( icons == null || index < 0 )
			return;
		if ( framed )
		{
			g.setColor( 0xffffff );
			g.drawRect( x - 1, y - 1, 17, 17 );
		}
		g.drawRegion( icons, index * 16, 0, 16, 16, 0, x, y, Graphics.TOP | Graphics.LEFT );
	}

	// The icon of a map cell's target, clipped to the area that starts at clipX.
	public void drawLinkIcon( Graphics g, int x, int y, int index, int clipX, int clipWidth )
	{
		if ( index < 0 )
			return;
		g.setClip( clipX, 0, clipWidth - clipX, AppMidlet.screenHeight );
		drawIcon( g, x, y, index, false );
		g.setClip( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
	}

	// A digit from the 7 px glyph strip "digits" (0-9, then '+' and '-').
	public void drawDigit( Graphics g, int x, int y, int digit )
	{
		Image digits = AppMidlet.loadImage( "digits" );
		if ( digits != null )
			g.drawRegion( digits, digit * 7, 0, 7, digits.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT );
	}

	// A number in the digit glyphs, anchored as a string is; other text is drawn in the font.
	public void drawText( Graphics g, int x, int y, String text, int anchor, int color )
	{
		for ( int i = 0; i < text.length(); i++ )
		{
			if ( "0123456789+-".indexOf( text.charAt( i ) ) < 0 )
			{
				AppMidlet.drawHint( g, x, y, text, color == -1 ? 0xffffff : color, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor | Graphics.TOP );
				return;
			}
		}
		int width = text.length() * 7;
		if ( ( anchor & Graphics.HCENTER ) != 0 )
			x -= width / 2;
		else if ( ( anchor & Graphics.RIGHT ) != 0 )
			x -= width;
		for ( int i = 0; i < text.length(); i++ )
			drawDigit( g, x + i * 7, y, "0123456789+-".indexOf( text.charAt( i ) ) );
	}

	// The bouncing cursor above a selected button.
	public void drawCursor( Graphics g, int x, int y, int selected )
	{
		drawArrow( g, x - 5, y + AppMidlet.tick % 4, 3 );
	}

	// A named picture stretched over an area by tiling it, or a dark fill when it is missing.
	public void drawImage( Graphics g, String name, int x, int y, int w, int h )
	{
		Image image = name == null ? null : AppMidlet.loadImage( name );
		g.setClip( x, y, w, h );
		if ( image == null )
		{
			g.setColor( 0x101830 );
			g.fillRect( x, y, w, h );
		}
		else
		{
			for ( int iy = y; iy < y + h; iy += image.getHeight() )
				for ( int ix = x; ix < x + w; ix += image.getWidth() )
					g.drawImage( image, ix, iy, Graphics.TOP | Graphics.LEFT );
		}
		g.setClip( 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
	}

	//----------------------------------------
	// Tokenizer
	//----------------------------------------

	// Splits text from start at the delimiter chars; "|[" splits only where '|' is followed by
	// '[', and each token keeps its '['.
	public void tokenize( String text, int start, String delims )
	{
		tokenText = text;
		tokenPos = start;
		tokenDelims = delims;
	}

	public String nextToken()
	{
		if ( tokenText == null || tokenPos > tokenText.length() )
			return null;
		int end = tokenPos;
		if ( tokenDelims.equals( "|[" ) )
		{
			end = tokenText.indexOf( "|[", tokenPos );
			if ( end < 0 )
				end = tokenText.length();
		}
		else
		{
			while ( end < tokenText.length() && tokenDelims.indexOf( tokenText.charAt( end ) ) < 0 )
				end++;
		}
		String token = tokenText.substring( tokenPos, end );
		tokenPos = end + 1;
		return token;
	}
}
