/*
 * Holds wrapped ChatLine2 lines and paints them top-down from scrollY until the screen is full or
 * the lines run out. appendText lays text out at a given width, passing carryColor as each next
 * line's wrap character, and returns the height it added.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ChatLog
{
	public Vector messages = new Vector();
	public int scrollY;
	public ChatLine2 currentLine;

	static 
	{
        MultiME.classLoaded("ch");
    }

	public final void paint(Graphics graphics)
	{
		GameCanvas.painter.drawBackground(graphics, "tou5", 0, scrollY, GameCanvas.screenWidth, GameCanvas.screenHeight - scrollY);
		int offset = 0;
		int index = 0;
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		while (offset < GameCanvas.screenHeight - scrollY && index < messages.size())
		{
			currentLine = (ChatLine2)messages.elementAt(index);
			currentLine.paint(graphics, 0, 0, scrollY + offset, false);
			index ++;
			offset += currentLine.height;
		}
	}

	// Wraps the text into lines and returns their total height
	public final int appendText(String text, char wrapChar, int width)
	{
		// Clears ChatLine2's static link, underline, style and colour flags so state left by
		// earlier text does not carry into this one.
		ChatLine2.linkOpen = false;
		ChatLine2.underlineOpen = false;
		int pos = 0;
		int totalHeight = 0;
		char startChar = wrapChar;
		ChatLine2.styleOpen = false;
		ChatLine2.colorOpen = false;
		while (pos < text.length())
		{
			ChatLine2 line;
			pos = (line = new ChatLine2()).layout(text, pos, width, wrapChar, startChar);
			wrapChar = ChatLine2.carryColor;
			totalHeight += line.height;
			messages.addElement(line);
		}
		return totalHeight;
	}

	public static void staticClinitSuperClone() 
	{
        MultiME.classLoaded("ch");
    }

	public static void staticSuperCleaningRoutine() 
	{}
}
