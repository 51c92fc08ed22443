/*
 * A panel that draws nothing: key code -7 removes it, and taps near the top or bottom of the right
 * edge are turned into key codes 50 and 56 (Canvas.KEY_NUM2 and KEY_NUM8).
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SimplePanel implements Panel
{
    static {
        MultiME.classLoaded("O0OO0");
    }
    
    public SimplePanel()
    {
        new Vector();
        new Vector();
        new Vector();
        new Vector();
    }
    
    public final void paint(Graphics g)
    {
    }
    
    public final int handleKey(int keyCode)
    {
        AppMidlet.mapKey(keyCode);
        // Only -7 removes the panel; every key returns -1000.
        if ((keyCode != Canvas.KEY_NUM0) && (keyCode == -7))
        {
            AppMidlet.ui.panels.removeElement(this);
        }
        return -1000;
    }
    
    public final int[] handlePointer(int[] point)
    {
        if (point != null)
        {
            // When consumePointer returns true the point is taken and null is returned.
            if (AppMidlet.consumePointer(this) == true)
            {
                return null;
            }
            // The 20 by 20 boxes sit at the top and bottom of the right edge and shift by tick % 4
            // px from frame to frame.
            if (AppMidlet.hitTest(point, AppMidlet.screenWidth - 20, 20 - AppMidlet.tick % 4, 20, 20) == true)
            {
                handleKey(50);
                return null;
            }
            if (AppMidlet.hitTest(point, AppMidlet.screenWidth - 20, AppMidlet.screenHeight - 20 + AppMidlet.tick % 4, 20, 20) == true)
            {
                handleKey(56);
                return null;
            }
        }
        return point;
    }
    
    public final byte getMode(Vector blocks)
    {
        return 0;
    }

    // Walks the "(key:value)" header entries; the parsed values are not kept.
    public final void parseMeta(String meta)
    {
        // Scanning starts at index 8 and stops at headerEnd, or when indexOf finds no ')' and
        // start becomes 0.
        int start = 8;
        int headerEnd = TextUtil.headerEnd(meta);
        while ((start > 0) && (start < headerEnd))
        {
            int closePos;
            if (meta.startsWith("(t:", start))
            {
                closePos = meta.indexOf(')', start);
                Integer.parseInt(meta.substring(start + 3, meta.indexOf(41, start)));
            }
            else if (meta.startsWith("(name:", start))
            {
                closePos = meta.indexOf(')', start);
                meta.substring(start + 6, meta.indexOf(41, start));
            }
            else
            {
                closePos = meta.indexOf(')', start);
            }
            start = closePos + 1;
        }
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("O0OO0");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
