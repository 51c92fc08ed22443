/*
 * Holds one horizontal row of MarkupText and ChatLine items in the order they were added. Each add
 * grows the array by one and updates the tallest height and the total width with gaps. paint draws
 * the items left to right, each centred on maxHeight; toString joins the text items only.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ItemRow {
    public Object[] items;
    public int totalWidth;
    public int maxHeight;
    /**
     * Counts only the MarkupText items.
     */
    public int itemCount;

    static {
        MultiME.classLoaded("O0O00O");
    }
    
    public final void addTextItem(MarkupText text)
    {
        if (items == null)
        {
            items = new Object[1];
            items[0] = text;
            maxHeight = text.height;
            totalWidth = text.width;
            itemCount = 1;
        }
        else
        {
            // Every add copies the whole array into a new array one slot longer.
            Object[] arr = new Object[items.length + 1];
            System.arraycopy(items, 0, arr, 0, items.length);
            arr[items.length] = text;
            if (maxHeight < text.height)
            {
                maxHeight = text.height;
            }
            // Each text item adds a 2 px gap once the row holds more than one item. For example,
            // widths 30 and 40 give a totalWidth of 74.
            if ((items.length == 1) && (itemCount == 1))
            {
                totalWidth += 2;
            }
            totalWidth += text.width + 2;
            items = arr;
            itemCount++;
        }
    }
    
    // List items are not counted in itemCount.
    public final void addListItem(ChatLine item)
    {
        if (items == null)
        {
            items = new Object[1];
            items[0] = item;
            maxHeight = item.height;
            totalWidth = item.width;
        }
        else
        {
            Object[] arr = new Object[items.length + 1];
            System.arraycopy(items, 0, arr, 0, items.length);
            arr[items.length] = item;
            if (maxHeight < item.height)
            {
                maxHeight = item.height;
            }
            // List items are packed with no gap, but a lone text item before them gets its 2 px.
            if ((items.length == 1) && (itemCount == 1))
            {
                totalWidth += 2;
            }
            totalWidth += item.width;
            items = arr;
        }
    }
    
    /**
     * A row holding a single text item is drawn alone, and 'c' alignment centres it on the screen
     * without regard to paintX.
     */
    public final void paint(Graphics g, int paintX, int paintY, int selectIndex, boolean underline)
    {
        if ((items.length == 1) && (itemCount == 1))
        {
            MarkupText item = (MarkupText)items[0];
            if (item.alignment == 'c')
            {
                paintX = AppMidlet.screenWidth / 2 - item.width / 2;
            }
            item.paint(g, paintX, paintY + maxHeight / 2 - item.height / 2, selectIndex, underline);
        }
        else
        {
            for (int i = 0; i < items.length; i++)
            {
                if (items[i] instanceof ChatLine)
                {
                    ChatLine item = (ChatLine)items[i];
                    // List items are drawn back to back; each text item gets 1 px on either side,
                    // matching the 2 px per item that addTextItem adds to totalWidth.
                    item.draw(g, 57, paintX, paintY + maxHeight / 2 - item.height / 2, false);
                    paintX += item.width;
                }
                else
                {
                    MarkupText item = (MarkupText)items[i];
                    paintX++;
                    item.paint(g, paintX, paintY + maxHeight / 2 - item.height / 2, selectIndex, underline);
                    paintX += item.width + 1;
                }
            }
        }
    }
    
    public final String toString()
    {
        // With no text items the result is "", even when list items are present.
        if (itemCount > 0)
        {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < items.length; i++)
            {
                if (items[i] instanceof MarkupText)
                {
                    text.append(((MarkupText)items[i]).toString());
                }
            }
            return text.toString();
        }
        return "";
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("O0O00O");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
