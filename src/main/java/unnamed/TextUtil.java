package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Markup helpers: soft-key lists, the end of a line's "<tag(opt)...>" header, and the inline
 * pictures that a dialog's (im:name,name...) option loads. Text shows a loaded picture where it
 * has "{name}" (see ChatLine).
 */
public final class TextUtil
{
    // The pictures loaded by (im:) options; (clr) sets count back to 0.
    public static TextUtil images = new TextUtil();

    public int count;
    private String[] names = new String[4];
    private Image[] pictures = new Image[4];

    /**
     * "[cmd]label|[cmd]label..." to {cmd0, label0, cmd1, label1, ...}. An entry is split at the
     * '|' before its '['; an entry without "[cmd]" has the command "".
     */
    public static String[] split(String list)
    {
        Vector parts = new Vector();
        AppMidlet.ui.tokenize(list, 0, "|[");
        String entry;
        while ((entry = AppMidlet.ui.nextToken()) != null)
        {
            int close = entry.indexOf(']');
            if (entry.startsWith("[") && close > 0)
            {
                parts.addElement(entry.substring(1, close));
                parts.addElement(entry.substring(close + 1));
            }
            else
            {
                parts.addElement("");
                parts.addElement(entry);
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Two "[cmd]label" entries to {leftCmd, leftLabel, rightCmd, rightLabel}.
     */
    public static String[] parseSoftKeys(String left, String right)
    {
        String[] l = split(left);
        String[] r = split(right);
        return new String[] { l[0], l[1], r[0], r[1] };
    }

    /**
     * Index of the '>' that ends the header "<tag(opt)(opt)...>" at the start of text; a '>'
     * inside an option's brackets does not count. -1 when there is none.
     */
    public static int headerEnd(String text)
    {
        int depth = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '(')
            {
                depth++;
            }
            else if (c == ')' && depth > 0)
            {
                depth--;
            }
            else if (c == '>' && depth == 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads the pictures named by every (im:name,name...) option in text's header ("/name.png").
     * Without keep the loaded ones are dropped first. A name already loaded is not loaded again.
     */
    public final void load(String text, boolean keep)
    {
        if (!keep)
        {
            count = 0;
        }
        int end = headerEnd(text);
        for (int p = text.indexOf("(im:"); p >= 0 && p < end; p = text.indexOf("(im:", p + 1))
        {
            int close = text.indexOf(')', p);
            if (close < 0)
            {
                break;
            }
            int from = p + 4;
            while (from <= close)
            {
                int to = text.indexOf(',', from);
                if (to < 0 || to > close)
                {
                    to = close;
                }
                String name = text.substring(from, to).trim();
                Image picture;
                if (name.length() > 0 && find(name) == null && (picture = AppMidlet.loadImage(name)) != null)
                {
                    if (count == names.length)
                    {
                        String[] newNames = new String[count * 2];
                        Image[] newPictures = new Image[count * 2];
                        System.arraycopy(names, 0, newNames, 0, count);
                        System.arraycopy(pictures, 0, newPictures, 0, count);
                        names = newNames;
                        pictures = newPictures;
                    }
                    names[count] = name;
                    pictures[count] = picture;
                    count++;
                }
                from = to + 1;
            }
        }
    }

    // The loaded picture with this name, or null.
    final Image find(String name)
    {
        for (int i = 0; i < count; i++)
        {
            if (name.equals(names[i]))
            {
                return pictures[i];
            }
        }
        return null;
    }
}
