/*
 * Lays text out into ChatLines and paints them stacked down from scrollY. addText wraps the text
 * to a given width and appends the lines; paint draws from the first stored line until the screen
 * or the lines run out.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class MessageList
{
	public int scrollY;
	public Vector lines = new Vector();
	public ChatLine current;
	
	public final void paint(Graphics g)
	{
		AppMidlet.ui.drawImage(g, "tou5", 0, scrollY, AppMidlet.screenWidth,
				AppMidlet.screenHeight - scrollY);
		int py = 0;
		int li = 0;
		g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
		
		// py grows by the height of the line just drawn; drawing stops once py passes the visible
		// height screenHeight - scrollY.
		for (; py < AppMidlet.screenHeight - scrollY
				&& li < lines.size(); li++, py += current.height)
		{
			current = (ChatLine) lines.elementAt(li);
			current.draw(g, 0, 0, scrollY + py, false);
		}
	}
	
	// returns the total height of the added lines
	public final int addText(String text, char bracketChar, int width)
	{
		// All four static ChatLine flags are cleared, so styles, colours or links from earlier
		// text do not carry into this text.
		ChatLine.styleActive = false;
		ChatLine.colorActive = false;
		int lastIndex = 0;
		int totalHeight = 0;
		char prevBracketChar = bracketChar;
		
		ChatLine.styleOpen = false;
		ChatLine.linkOpen = false;
		while (lastIndex < text.length())
		{
			lastIndex = (current = new ChatLine()).layout(text,
					lastIndex, width, bracketChar, prevBracketChar);
			// Each line starts with the token the previous line ended on, while prevBracketChar
			// stays the caller's value.
			bracketChar = ChatLine.lastToken;
			totalHeight += current.height;
			lines.addElement(current);
		}
		return totalHeight;
	}
	
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("O000O0O");
	}
	
	public static void staticSuperCleaningRoutine()
	{
	}
	
	static
	{
		MultiME.classLoaded("O000O0O");
	}
}
