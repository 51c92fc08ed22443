/*
 * Holds one editable field of a dialog. parseTags reads the option tags and text between a pair of
 * brackets. setText wraps that text into Sprite lines sized to the field, drawBlock paints the
 * lines inside a highlighted or outlined box, and toString gives the marker-prefixed text that is
 * sent. Row and dialog code read the public fields directly: index matches the dialog's selection
 * number, maxLength and style feed the editing TextBox, and width and height drive row layout.
 * lines stays null until setText runs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class TextBlock
{

    /**
     * Number of this field in its dialog, taken from the count passed to parseTags; drawBlock
     * highlights the block when it equals the selected number.
     */
    public int index;
    public int width;
    public int height;
    /**
     * Passed as the TextBox constraints: 0 for any text, 2 for numeric and 3 for phone number,
     * chosen by the (t:) tag.
     */
    public int style;
    /**
     * Set only by (t:s); it decides whether the editor offers its third command.
     */
    public boolean bold;
    /**
     * Alignment letter from (a:); 'c' centers the block when it is alone on its row.
     */
    public char align;
    public int maxLength;
    public String text;
    /**
     * Wrapped rows of the text, rebuilt by each setText call.
     */
    private Sprite lines[];

    static
    {
        MultiME.classLoaded("bo");
    }

    public TextBlock()
    {
        maxLength = 32;
        width = Game.screenWidth;
        // Until setText runs, a block is one line tall minus the same 2 px that setText subtracts.
        height = Game.lineHeight - 2;
        text = "";
        style = 0;
    }

    public final void parseTags(String s, int start, int end, int count)
    {
        index = count;
        // start begins on the '[' and is moved past it; each step then jumps past the next ')'.
        // When no ')' follows, indexOf gives -1, so start becomes 0 and the loop ends.
        for(start++; start > 0 && start < end; start = s.indexOf(')', start) + 1)
            if(s.startsWith("(t:", start))
            {
                // Only the letter after 't:' is read; for example (t:num) counts as 'n'.
                switch(s.charAt(start + 3))
                {
                case 110: // 'n'
                    style = 2;
                    break;

                case 112: // 'p'
                    style = 3;
                    break;

                case 115: // 's'
                    style = 0;
                    bold = true;
                    break;

                default:
                    style = 0;
                    break;
                }
            } else
            if(s.startsWith("(n:", start))
            {
                int idx = s.indexOf(')', start);
                if(idx > 0 && idx < end)
                {
                    maxLength = Integer.parseInt(s.substring(start + 3, idx));
                }
                // Width is capped at maxLineWidth * maxLength / 2 + 2; for example, 12 and 10 give
                // 62. A later (w:) replaces this cap.
                if(width > (Game.maxLineWidth * maxLength) / 2)
                    width = ((Game.maxLineWidth * maxLength) / 2 + 1) + 1;
            } else
            if(s.startsWith("(a:", start))
                align = s.charAt(start + 3);
            else
            if(s.startsWith("(w:", start))
            {
                // If the closing ')' lies beyond the block's ']', w stays 0 and the width becomes
                // 0.
                int w = 0;
                int idx = s.indexOf(')', start);
                if(idx > 0 && idx < end)
                {
                    w = Integer.parseInt(s.substring(start + 3, idx));
                }
                width = w > Game.screenWidth ? Game.screenWidth : w;
            } else
            {
                // The first part that starts with no known tag is the field's text, running up to
                // the ']' at end; tags after it are not read.
                text = s.substring(start, end);
                break;
            }

        if(text != null)
        {
            // Text is trimmed to maxLength characters, the same limit the TextBox enforces.
            if(text.length() > maxLength)
                text = text.substring(0, maxLength);
            setText(text);
        }
    }

    public final void setText(String s)
    {
        text = s;
        // Long text is shown as its first 196 characters plus "...", 199 in all, while text keeps
        // the full string.
        if(s.length() >= 200)
            s = (new StringBuffer(String.valueOf(s.substring(0, 196)))).append("...").toString();
        int i = 0;
        height = 0;
        Vector v = new Vector();
        // Resets the shared Sprite wrap flags so this block does not inherit them from an earlier
        // wrap.
        Sprite.keepWord = false;
        Sprite.keepSpace = false;
        do
        {
            if(i >= s.length())
                break;
            Sprite sprite = new Sprite();
            // Each Sprite takes as much of s as fits in width - 2, matching the x + 2 offset in
            // drawBlock; the returned index is where the next line starts.
            i = sprite.wrap(s, i, width - 2, '9', '9');
            height += sprite.height;
            v.addElement(sprite);
        } while(true);
        // Empty text still gets one line's height, so an empty field keeps a visible box.
        if(height == 0)
            height = Game.lineHeight;
        // The 2 px cut applies in both cases; for example, two 14 px lines give 26.
        height -= 2;
        lines = new Sprite[v.size()];
        v.copyInto(lines);
    }

    public final void drawBlock(Graphics g, int x, int y, int selected, boolean underline)
    {
        // The highlight fill is clipped to the block's own box.
        if(index == selected)
        {
            g.setClip(x, y, width, height);
            g.setColor(0x30d0ff);
            g.fillRect(x, y, width, height);
        }
        if(lines != null)
        {
            int dy = y;
            for(int i = 0; i < lines.length; i++)
            {
                lines[i].drawSegment(g, 0xffffff, x + 2, dy, false);
                dy += lines[i].height;
            }

        }
        g.setClip(x, y, width, height);
        g.setColor(0xffffff);
        // Underline mode draws only the bottom edge; otherwise a one-pixel outline is drawn just
        // inside width by height.
        if(underline)
            g.drawLine(x, (y + height) - 1, x + width, (y + height) - 1);
        else
            g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Text returned for sending: the field marker, then the text with characters below space
     * removed.
     */
    public final String toString()
    {
        StringBuffer sb = new StringBuffer();
        // The marker goes first, and the stripping loop starts at 1 so that the marker is kept.
        sb.append('\035');
        if(text != null)
            sb.append(text);
        // strip control characters after the marker
        for(int i = 1; i < sb.length(); i++)
            if(sb.charAt(i) < ' ')
            {
                sb.deleteCharAt(i);
                // Stepping back rechecks the character that slid into position i; for example,
                // marker + "a\n\tb" becomes marker + "ab".
                i--;
            }

        return sb.toString();
    }

    /**
     * Makes the same call as the static initializer.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bo");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
