/*
 * Keeps a list of wrapped text lines and draws them from the first one down a framed area starting
 * at offsetY, until the screen height is filled. appendText wraps new text and appends its lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class MessageList2
{
    public Vector items = new Vector();  // Laid-out lines as Sprite objects.
    public int offsetY;  // Top y of the drawing area.
    /**
     * Last line drawn by paintItems.
     */
    public Sprite currentItem;

    public MessageList2()
    {
    }

    public final void paintItems(Graphics graphics)
    {
        Game.painter.drawFrame(graphics, "tou5", 0, offsetY, Game.screenWidth, Game.screenHeight - offsetY);
        int drawnHeight = 0;
        int index = 0;
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // Drawing always starts at the first item, so lines past the screen bottom are not shown.
        while((drawnHeight < Game.screenHeight - offsetY) && (index < items.size()))
        {
            currentItem = (Sprite)items.elementAt(index);
            currentItem.paint(graphics, 0, 0, offsetY + drawnHeight, false);
            drawnHeight += currentItem.height;
            index++;
        }
    }

    public final int appendText(String text, char lastCharOfLast, int width)
    {
		Sprite.boldOn = false;
		Sprite.colorOn = false;
		int pos = 0;
		int totalHeight = 0;
		char prevChar = lastCharOfLast;
		Sprite.inTag = false;
		Sprite.inLink = false;
		while(pos < text.length())
		{
			Sprite sprite = new Sprite();
			// lastCharOfLast follows the previous line, while prevChar keeps the starting value;
			// the method returns the added height.
			pos = sprite.layout(text, pos, width, lastCharOfLast, prevChar);
			lastCharOfLast = Sprite.lastChar;
			totalHeight += sprite.height;
			items.addElement(sprite);
		}
		
		return totalHeight;
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("n");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

    static 
    {
        MultiME.classLoaded("n");
    }
}
