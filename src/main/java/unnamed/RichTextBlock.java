package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A framed box of markup text (map tooltip, loading tip, item detail): the lines of one or more
 * texts, drawn from startLine between y and bottomY, marginX px from the left.
 */
public final class RichTextBlock
{
    // The laid-out lines, kept by a message list.
    private final MessageList text = new MessageList();
    public Vector lines = text.lines;
    // Width the text is laid out in.
    public int width;
    // Height of all the lines.
    public int height;
    public int startLine;
    public int marginX;
    public int y;
    public int bottomY;

    /**
     * Lays text out into ChatLines of the given width, starting in colour code code, and adds
     * them to lines. height grows by their height, which is also returned, so callers may write
     * "height += layout(...)" (the old height is read before the call) or ignore the result.
     */
    public final int layout(String text, char code, int width)
    {
        int added = this.text.addText(text, code, width);
        height += added;
        return added;
    }

    /**
     * Draws the frame 3 px around the box and the lines from startLine that fit above bottomY.
     * The caller's clip is put back afterwards.
     */
    public final void paint(Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
        AppMidlet.ui.drawFrame(g, marginX - 3, y - 3, width + 6, bottomY - y + 6, 0);
        g.setClip(marginX, y, width, bottomY - y);
        int lineY = y;
        for (int i = startLine; i < lines.size(); i++)
        {
            ChatLine line = (ChatLine)lines.elementAt(i);
            if (line == null)
            {
                continue;
            }
            if (lineY + line.height > bottomY)
            {
                break;
            }
            line.draw(g, 0, marginX, lineY, false);
            lineY += line.height;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
