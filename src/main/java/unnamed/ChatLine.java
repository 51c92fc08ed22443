package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One laid-out line of markup text. layout takes as much of a text as fits a width and keeps the
 * range; draw paints that range. The markup:
 * - '\n' and char 26 end the line; the char is consumed.
 * - "{name}" is an inline picture when name was loaded by a dialog's (im:) option, or an icon
 *   from the "icons" strip: a name in AppMidlet.phrases[i] is icon 18 + i (the phrase picker's
 *   icons), "ok" is 34 and "del" 35 (the soft-key icons), "info" is 42 (the mark around the
 *   chat's hint). Any other "{...}" is plain text.
 * - Char 3 followed by a code char switches the colour code; char 15 goes back to the text's
 *   start code. Codes '0'..'9' pick from PALETTE. The code open at the end of a line is left in
 *   lastToken for the next line of the same text.
 * - Other chars below ' ' take no room and are not drawn.
 * A line breaks after a blank, before or after a CJK char and around icons; a word of other chars
 * goes to the next line whole unless it alone is wider than the line, and then it is cut. The
 * first unit of a line is always taken, so layout always advances.
 */
public final class ChatLine
{
    // Colour codes '0'..'9'; the first seven are the map's cell colours.
    private static final int[] PALETTE = {
        0xffffff, 0x06d3a8, 0xa9e714, 0xef3d2a, 0xf3f30d, 0xc0c0c0, 0xf78102,
        0x30d0ff, 0xd85f7e, 0xffffff };
    // The selection colour the lists fill behind a selected row.
    private static final int SELECTION = 0xa89168;
    private static final char COLOUR = '\u0003';
    private static final char RESET = '\u000f';
    // Paints a marquee holds still at each end of the text.
    private static final int PAUSE = 20;

    // Colour code open at the end of the last laid-out line.
    public static char lastToken;
    // Layout state within one text, cleared before a text is laid out: a colour switch is open,
    // and the last line ended at a soft wrap (so blanks at the wrap point are skipped).
    public static boolean styleOpen;
    public static boolean linkOpen;
    // Paint state left by the last draw, cleared after a list is painted: a colour switch was
    // open at its end, and the caller's colour replaced the start code's.
    public static boolean styleActive;
    public static boolean colorActive;

    public int width;
    public int height;
    // Width of the area the line is drawn in; 0 draws without clipping.
    public int maxWidth;
    // Marquee position of a line wider than maxWidth, in pixels.
    public int offsetX;
    public boolean highlighted;

    // Message numbers within the channel and across all channels; -1 for an unnumbered line.
    public int channelIndex = -1;
    public int globalIndex = -1;
    public String payload;

    // Points list entry: the value shown, whether points can be given, the points given, and the
    // text shown while it is selected.
    public String valueText;
    public boolean editable;
    public int points;
    public RichTextBlock detail;

    private String text;
    private int start;
    private int end;
    private char code;
    private char baseCode;

    /**
     * Lays out text from start within maxWidth px. code is the colour code open at start and
     * startCode the one the text began with. Sets width and height, leaves the open code in
     * lastToken, and returns where the next line starts.
     */
    public final int layout(String text, int start, int maxWidth, char code, char startCode)
    {
        Font font = AppMidlet.font;
        int length = text.length();
        int i = start;
        if (linkOpen)
        {
            while (i < length && text.charAt(i) == ' ')
            {
                i++;
            }
            linkOpen = false;
        }
        this.text = text;
        this.start = i;
        this.code = code;
        baseCode = startCode;
        char current = code;
        int lineWidth = 0;
        int lineHeight = AppMidlet.fontHeight;
        // The last place the line may break, with the state there.
        int breakIndex = -1;
        int breakWidth = 0;
        int breakHeight = lineHeight;
        char breakCode = current;
        boolean breakOpen = styleOpen;
        int next = -1;
        while (i < length)
        {
            char c = text.charAt(i);
            if (c == '\n' || c == '\u001a')
            {
                end = i;
                next = i + 1;
                break;
            }
            if (c == COLOUR)
            {
                if (i + 1 < length)
                {
                    current = text.charAt(i + 1);
                    styleOpen = true;
                    i++;
                }
                i++;
                continue;
            }
            if (c == RESET)
            {
                current = startCode;
                styleOpen = false;
                i++;
                continue;
            }
            if (c < ' ')
            {
                i++;
                continue;
            }
            int unitEnd = i + 1;
            int unitWidth;
            int unitHeight = AppMidlet.fontHeight;
            boolean icon = false;
            int close = c == '{' ? text.indexOf('}', i) : -1;
            if (close > i)
            {
                String name = text.substring(i + 1, close);
                Image image = TextUtil.images.find(name);
                if (image != null)
                {
                    icon = true;
                    unitWidth = image.getWidth();
                    unitHeight = image.getHeight();
                }
                else if (iconNumber(name) >= 0)
                {
                    icon = true;
                    unitWidth = 16;
                    unitHeight = 16;
                }
                else
                {
                    unitWidth = font.charWidth(c);
                }
                if (icon)
                {
                    unitEnd = close + 1;
                }
            }
            else
            {
                unitWidth = font.charWidth(c);
            }
            boolean breakable = c == ' ' || c >= '\u2e80' || icon;
            if (lineWidth > 0 && lineWidth + unitWidth > maxWidth)
            {
                linkOpen = true;
                if (breakable || breakIndex < 0)
                {
                    end = i;
                    next = i;
                }
                else
                {
                    // A word goes whole to the next line.
                    end = breakIndex;
                    next = breakIndex;
                    lineWidth = breakWidth;
                    lineHeight = breakHeight;
                    current = breakCode;
                    styleOpen = breakOpen;
                }
                break;
            }
            lineWidth += unitWidth;
            if (unitHeight > lineHeight)
            {
                lineHeight = unitHeight;
            }
            i = unitEnd;
            if (breakable)
            {
                breakIndex = i;
                breakWidth = lineWidth;
                breakHeight = lineHeight;
                breakCode = current;
                breakOpen = styleOpen;
            }
        }
        if (next < 0)
        {
            end = i;
            next = i;
        }
        width = lineWidth;
        height = lineHeight;
        lastToken = current;
        return next;
    }

    /**
     * Draws the line with its top left at (x, y). color 0 keeps the laid-out colours; a code char
     * '0'..'9' or an RGB value replaces the colour of text in the start code. A highlighted line
     * gets the selection bar behind it. With scroll set, a line wider than maxWidth moves left and
     * back as a marquee. The line is drawn within its own box (maxWidth, or width, by height)
     * whatever clip the caller left, as a form's slot leaves its cell's clip for the pieces after
     * it; the caller's clip is put back afterwards.
     */
    public final void draw(Graphics g, int color, int x, int y, boolean scroll)
    {
        if (text == null)
        {
            return;
        }
        int area = maxWidth > 0 ? maxWidth : width;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, area, height);
        if (highlighted)
        {
            g.setColor(SELECTION);
            g.fillRect(x, y, area, height);
        }
        int shift = 0;
        if (scroll && width > area)
        {
            int range = width - area;
            shift = offsetX < 0 ? 0 : (offsetX > range ? range : offsetX);
            offsetX += 2;
            if (offsetX > range + PAUSE)
            {
                offsetX = -PAUSE;
            }
        }
        else
        {
            offsetX = 0;
        }
        Font font = AppMidlet.font;
        g.setFont(font);
        int px = x - shift;
        int textY = y + (height - AppMidlet.fontHeight) / 2;
        char current = code;
        int run = -1;
        int i = start;
        while (i < end)
        {
            char c = text.charAt(i);
            int close = c == '{' ? text.indexOf('}', i) : -1;
            Image image = null;
            int icon = -1;
            if (close > i && close < end)
            {
                String name = text.substring(i + 1, close);
                image = TextUtil.images.find(name);
                if (image == null)
                {
                    icon = iconNumber(name);
                }
            }
            if (c >= ' ' && image == null && icon < 0)
            {
                if (run < 0)
                {
                    run = i;
                }
                i++;
                continue;
            }
            if (run >= 0)
            {
                g.setColor(colourOf(current, color));
                g.drawSubstring(text, run, i - run, px, textY, Graphics.TOP | Graphics.LEFT);
                px += font.substringWidth(text, run, i - run);
                run = -1;
            }
            if (image != null)
            {
                g.drawImage(image, px, y + (height - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                px += image.getWidth();
                i = close + 1;
            }
            else if (icon >= 0)
            {
                AppMidlet.ui.drawIcon(g, px, y + (height - 16) / 2, icon, false);
                px += 16;
                i = close + 1;
            }
            else if (c == COLOUR && i + 1 < end)
            {
                current = text.charAt(i + 1);
                i += 2;
            }
            else
            {
                if (c == RESET)
                {
                    current = baseCode;
                }
                i++;
            }
        }
        if (run >= 0)
        {
            g.setColor(colourOf(current, color));
            g.drawSubstring(text, run, end - run, px, textY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        styleActive = current != baseCode;
        colorActive = color != 0;
    }

    private int colourOf(char current, int color)
    {
        if (current == baseCode && color != 0)
        {
            return color >= '0' && color <= '9' ? PALETTE[color - '0'] : color;
        }
        return current >= '0' && current <= '9' ? PALETTE[current - '0'] : PALETTE[0];
    }

    // Icon number for a "{name}" token, or -1 when the name is not an icon.
    private static int iconNumber(String name)
    {
        if (AppMidlet.phrases != null)
        {
            for (int i = 0; i < AppMidlet.phrases.length; i++)
            {
                if (name.equals(AppMidlet.phrases[i]))
                {
                    return 18 + i;
                }
            }
        }
        if (name.equals("ok"))
        {
            return 34;
        }
        if (name.equals("del"))
        {
            return 35;
        }
        if (name.equals("info"))
        {
            return 42;
        }
        return -1;
    }
}
