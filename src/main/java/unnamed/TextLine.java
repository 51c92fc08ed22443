/*
 * Holds one row of the dialog: a left-to-right list of Sprite text segments and TextBlock fields,
 * with the row's total width, its tallest height and the number of blocks it holds. addBlock and
 * addSegment grow the array by one and update those totals. draw paints the children vertically
 * centered in the row, and toString gathers the blocks' text for sending.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class TextLine
{

    /**
     * Includes 2 px of padding per block once the row holds more than one child.
     */
    public int width;
    public int height;
    public Object children[];
    /**
     * Number of TextBlocks in the row; segments are not counted, so a text-only row has 0.
     */
    public int count;

    static
    {
        MultiME.classLoaded("bn");
    }

    public final void addBlock(TextBlock block)
    {
        if(children == null)
        {
            children = new Object[1];
            children[0] = block;
            height = block.height;
            width = block.width;
            count = 1;
            return;
        }
        // Each add copies the children into a new array one slot longer.
        Object grown[] = new Object[children.length + 1];
        System.arraycopy(children, 0, grown, 0, children.length);
        grown[children.length] = block;
        if(height < block.height)
            height = block.height;
        // Every block adds 2 px once the row holds more than one child, matching the 1 px draw
        // leaves before and after it.
        if(children.length == 1 && count == 1)
            width += 2;
        // For example, a 40 px block followed by a 30 px block gives 40 + 2 + 30 + 2 = 74, which
        // is where draw's x ends.
        width += block.width + 2;
        children = grown;
        count++;
    }

    public final void addSegment(Sprite segment)
    {
        if(children == null)
        {
            children = new Object[1];
            children[0] = segment;
            height = segment.height;
            width = segment.width;
            return;
        }
        Object grown[] = new Object[children.length + 1];
        System.arraycopy(children, 0, grown, 0, children.length);
        grown[children.length] = segment;
        if(height < segment.height)
            height = segment.height;
        // A lone block before this segment is now padded by draw.
        if(children.length == 1 && count == 1)
            width += 2;
        // Segments add their width with no padding; for example, a lone 40 px block followed by a
        // 30 px segment gives 72.
        width += segment.width;
        children = grown;
    }

    public final void draw(Graphics g, int x, int y, int selected, boolean underline)
    {
        // A row holding only one block draws it without padding, at screen center when its align
        // is 'c'.
        if(children.length == 1 && count == 1)
        {
            TextBlock block = (TextBlock)children[0];
            if(block.align == 'c')
                x = Game.screenWidth / 2 - block.width / 2;
            block.drawBlock(g, x, (y + height / 2) - block.height / 2, selected, underline);
            return;
        }
        for(int i = 0; i < children.length; i++)
            if(children[i] instanceof Sprite)
            {
                Sprite seg = (Sprite)children[i];
                seg.drawSegment(g, 57, x, (y + height / 2) - seg.height / 2, false);
                x += seg.width;
            } else
            {
                TextBlock block = (TextBlock)children[i];
                // In mixed rows each block gets 1 px before and after it, the padding counted in
                // width.
                x++;
                block.drawBlock(g, x, (y + height / 2) - block.height / 2, selected, underline);
                x += block.width + 1;
            }

    }

    public final String toString()
    {
        // Only blocks contribute; a row with no blocks returns an empty string.
        if(count > 0)
        {
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < children.length; i++)
                if(children[i] instanceof TextBlock)
                    sb.append(((TextBlock)children[i]).toString());

            return sb.toString();
        } else
        {
            return "";
        }
    }

    /**
     * Makes the same call as the static initializer.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bn");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
