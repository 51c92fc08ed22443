/*
 * Shows a form built from a markup string and lets the user fill in its fields. setContent splits
 * the string into header options and a body, turns plain text into wrapped Sprites and each
 * bracketed part into a numbered TextBlock, and packs both into TextLine rows. paint draws the
 * visible rows with scroll arrows and command labels, or a 3x3 phrase panel instead. handleKey
 * moves the selection, sends the fields or opens a TextBox for the selected block, and
 * commandAction writes the edited text back. setContent must run once before painting or key
 * handling.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import multime.FakeDisplay;
import multime.MultiME;

public final class TextDialog
    implements Screen, CommandListener
{
    private FakeDisplay display;
    /**
     * Rows of the form, built at the end of setContent.
     */
    private TextLine lines[];
    private TextBox input;
    private String title;
    private String cmds[];
    /**
     * Screen y of the first row; it starts at 0 and only changes in 16 px steps, so it stays a
     * multiple of 16 and never goes above 0.
     */
    private int top;
    /**
     * y just below the last row, recorded by paint and read by the DOWN key.
     */
    private int bottom;
    private boolean underline;
    /**
     * Style char handed to Sprite.wrap; it starts at 57 and is replaced by Sprite.lastChar after
     * each wrap, so later text continues from it.
     */
    private char style;
    /**
     * Finished rows and the row being filled; both are used only while setContent runs.
     */
    private Vector buffer;
    private TextLine current;
    /**
     * Number of the selected block, kept between 1 and count by the UP and DOWN keys.
     */
    private int selected;
    /**
     * Block being edited and the index of its row, both set by findBlock.
     */
    private TextBlock edit;
    private int selLine;
    /**
     * Set when the selection moves; paint then calls moveCursor until the selected row is in view.
     */
    private boolean scrolling;
    private int count;
    /**
     * True while the phrase panel replaces the form.
     */
    private boolean panel;
    /**
     * Phrase page, toggled between 0 and 1.
     */
    private int page;
    private static String msg1;
    private static String msg2;

    static
    {
        MultiME.classLoaded("bm");
        msg1 = "\u6309\u6570\u5b57\u952e\u9009\u62e9";
        msg2 = "\u5de6\u53f3\u952e\u7ffb\u9875";
    }

    public TextDialog(FakeDisplay display)
    {
        this.display = display;
        style = 57;
        buffer = new Vector();
        selected = 1;
    }

    public final void setContent(String s)
    {
        // header options come before '>', the body follows it
        int body = s.indexOf('>');
        // Header options sit between index 5 and the first '>'. Each step jumps past the next ')',
        // and the scan stops when none follows. Without a '>', body is -1, so no options are read.
        for(int i = 5; i > 0 && i < body; i = s.indexOf(')', i) + 1)
            if(s.startsWith("(x:", i))
                title = s.substring(i + 3, s.indexOf(')', i));
            else if(s.startsWith("(c:", i))
                cmds = TextMarkup.parseMarkup(s.substring(i + 3, s.indexOf(')', i)));
            else if(s.startsWith("(line", i))
                underline = true;

        // Default commands when the header gives none.
        if(cmds == null)
            cmds = TextMarkup.parseMarkup("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
        int i = body + 1;
        do
        {
            // Each [..] pair becomes a block; the loop ends when no complete pair remains after i.
            int start = s.indexOf('[', i);
            int end = s.indexOf(']', start + 1);
            if(start < 0 || end <= start)
                break;
            // Text before the bracket is appended first. A '\032' right before '[' closes the
            // current row, so the block starts a new one.
            if(start > 0)
            {
                appendText(s.substring(i, start));
                if(s.charAt(start - 1) == '\032' && current != null)
                {
                    buffer.addElement(current);
                    current = null;
                }
            }
            // Blocks are numbered from 1 in order of appearance, matching the starting value of
            // selected.
            TextBlock item = new TextBlock();
            count++;
            item.parseTags(s, start, end, count);
            appendPart(item);
            // A '\032' right after ']' closes the row and is skipped, but only when at least three
            // characters follow the ']'.
            if(end < s.length() - 3 && s.charAt(end + 1) == '\032' && current != null)
            {
                buffer.addElement(current);
                current = null;
                end++;
            }
            i = end + 1;
        } while(true);
        // Text after the last block; with no blocks this is the whole body.
        appendText(s.substring(i));
        if(current != null)
        {
            buffer.addElement(current);
            current = null;
        }
        lines = new TextLine[buffer.size()];
        buffer.copyInto(lines);
        buffer = null;
        current = null;
    }

    public final void paint(Graphics g)
    {
        Game.canvas.drawFrame(g, 5, 5, Game.screenWidth - 10, Game.screenHeight - 10, 0);
        if(panel)
        {
            // Panel layout: a 100 px square centered on screen, with title and footer bars each
            // lineHeight tall and three grid rows sharing the rest; for example, lineHeight 14
            // gives 24 px rows.
            int cellHeight = (100 - 2 * Game.lineHeight) / 3;
            int dialogX = (Game.screenWidth - 100) / 2;
            int dialogY = (Game.screenHeight - 100) / 2;
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            g.setColor(0xffffff);
            g.fillRect(dialogX, dialogY, 100, 100);
            g.setColor(0);
            g.drawRect(dialogX, dialogY, 99, 99);
            g.fillRect(dialogX + 2, dialogY + 2, 96, Game.lineHeight);
            g.setColor(0xffffff);
            g.drawString(msg1, Game.screenWidth / 2, dialogY + 2, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            g.fillRect(dialogX + 2, dialogY + (100 - Game.lineHeight), 96, Game.lineHeight);
            g.setColor(0xffffff);
            g.drawString(msg2, Game.screenWidth / 2 - 6, dialogY + (100 - Game.lineHeight), Graphics.TOP | Graphics.HCENTER);
            int y = dialogY + 4 + Game.lineHeight;
            g.setColor(0);
            int i = 0;
            int j = 0;
            // 3x3 grid of numbered options
            do
            {
                if(i >= 3)
                    break;
                // Each column is 33 px, 10 for the digit and 23 for the option image, so three
                // columns span 99 px from dialogX + 2.
                j = dialogX + 2;
                for(int idx = 0; idx < 3; idx++)
                {
                    g.setClip(j, y, 33, cellHeight);
                    g.drawString(String.valueOf(i * 3 + idx + 1), j, y, Graphics.TOP | Graphics.LEFT);
                    j += 10;
                    // The option index is (2 + page) * 9 plus the cell number minus 1, so page 0
                    // shows 18 to 26 and page 1 shows 27 to 35.
                    Game.canvas.drawOption(g, j, y, (2 + page) * 9 + (i * 3 + idx), true);
                    j += 23;
                }

                y += cellHeight;
                i++;
            } while(true);
            Game.canvas.drawArrow(g, dialogX + 2, (dialogY + 100) - 11, 0);
            Game.canvas.drawArrow(g, dialogX + 87, (dialogY + 100) - 11, 1);
            return;
        }
        if(lines != null)
        {
            // Rows are stacked downward from top. Only rows that overlap the area above the bottom
            // 22 px are drawn, but every row's height still counts toward bottom.
            int y = top;
            for(int i = 0; i < lines.length; i++)
            {
                if(y + lines[i].height > 0 && y < Game.screenHeight - 22)
                    lines[i].draw(g, 0, y, selected, underline);
                y += lines[i].height;
            }

            bottom = y;
        }
        // moveCursor runs after bottom is refreshed and moves top by at most 16 per paint, so each
        // step shows on the next paint.
        if(scrolling)
            moveCursor();
        // Arrows bob by 0 to 5 px with animTick. The up arrow shows while rows sit above the
        // screen, the down arrow while rows reach below the drawable area.
        if(top < 0)
            Game.canvas.drawArrow(g, Game.screenWidth - 20, Game.animTick % 6, 2);
        if(bottom > Game.screenHeight - 22)
            Game.canvas.drawArrow(g, Game.screenWidth - 20, (Game.screenHeight - 22 - 20) + Game.animTick % 6, 3);
        // The labels are entries 1 and 3 of the parsed command markup.
        if(cmds != null)
            Game.canvas.drawLabel(g, cmds[1], cmds[3], false);
    }

    public final int handleKey(int key)
    {
        // -1000 is passed back unchanged; every other key also ends by returning -1000.
        if(key == -1000)
            return key;
        int gameAction = key != -1000 ? Game.canvas.getGameAction(key) : -1000;
        if(panel)
        {
            // Digits 1 to 9 append the phrase at (key - KEY_NUM1) + page * 9 in braces; for
            // example, key 3 on page 1 picks phrase 11. It is appended only if the result fits the
            // TextBox limit, and the TextBox is shown again either way.
            if(key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9)
            {
                String appended = new StringBuffer(String.valueOf(input.getString())).append("{").append(Game.phrases[(key - Canvas.KEY_NUM1) + page * 9]).append("}").toString();
                if(appended.length() <= input.getMaxSize())
                    input.setString(appended);
                display.setCurrent(input);
            } else
            if(key == -6 || key == -7)
                display.setCurrent(input);
            else
            if(gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)
                page = 1 - page;
        } else
        if(gameAction == Canvas.UP)
        {
            // Scrolls back 16 px only while rows sit above the screen, then moves to the previous
            // block; scrolling lets moveCursor bring it into view.
            if(top < 0)
                top += 16;
            if(selected > 1)
            {
                selected--;
                scrolling = true;
            }
        } else
        if(gameAction == Canvas.DOWN)
        {
            // Scrolls 16 px only while rows reach below the drawable area, then moves to the next
            // block if there is one.
            if(bottom > Game.screenHeight - 22)
                top -= 16;
            if(selected < count)
            {
                selected++;
                scrolling = true;
            }
        } else
        if(key == -6)
        {
            // Sends the title followed by every row's block text; rows without blocks add nothing.
            StringBuffer sb = new StringBuffer();
            if(title != null)
                sb.append(title);
            for(int i = 0; i < lines.length; i++)
                sb.append(lines[i].toString());

            Game.sendText(sb.toString());
        } else
        if(key == -7)
            Game.sendText((new StringBuffer(title != null ? title : "")).append("cancel").toString());
        else
        {
            // The block's maxLength is used as the TextBox length limit, and its style as the
            // TextBox constraints. The extra command appears only for bold blocks and opens the
            // phrase panel.
            edit = findBlock(selected);
            // Only a numbered block opens the editor. Its current text, already trimmed to
            // maxLength by parseTags, becomes the initial content.
            if(edit != null)
            {
                String msg = new StringBuffer("\u8f93\u5165\u6700\u591a").append(edit.maxLength).append("\u5b57").toString();
                input = new TextBox(msg, edit.text, edit.maxLength, edit.style);
                // Command types 1 and 2 are SCREEN and BACK; commandAction tells the commands
                // apart by label.
                Command okCmd = new Command("\u786e\u5b9a", 1, 1);
                Command backCmd = new Command("\u8fd4\u56de", 2, 1);
                input.addCommand(okCmd);
                input.addCommand(backCmd);
                if(edit.bold)
                {
                    Command emojiCmd = new Command("\u8868\u60c5", 1, 1);
                    input.addCommand(emojiCmd);
                }
                input.setCommandListener(this);
                display.setCurrent(input);
            }
        }
        return -1000;
    }

    private void moveCursor()
    {
        // Finds the first row whose running block count reaches selected and takes that row's top
        // and bottom on screen. For example, rows with 1, 0 and 2 blocks and selected 2 stop at
        // the third row. If no row matches, ty and by stay 0 and scrolling stops.
        int ty = 0;
        int by = 0;
        int h = 0;
        int sum = 0;
        for(int i = 0; i < lines.length; i++)
        {
            if(sum + lines[i].count >= selected)
            {
                ty = top + h;
                by = (top + h) + lines[i].height;
                break;
            }
            h += lines[i].height;
            sum += lines[i].count;
        }

        // If the row is in view, scrolling stops; otherwise top moves 16 px toward it, down if the
        // row starts above the screen and up if it ends past the bottom 22 px.
        if(ty >= 0 && by < Game.screenHeight - 22)
            scrolling = false;
        else
        if(ty < 0)
            top += 16;
        else
        if(by > Game.screenHeight - 22)
            top -= 16;
        // This second test also stops when the row ends exactly at the limit, a case the first
        // test leaves unmoved.
        if(ty >= 0 && by <= Game.screenHeight - 22)
            scrolling = false;
    }

    /**
     * Searches the rows in order for the block numbered index and records its row in selLine,
     * which commandAction uses to grow that row. Returns null when no block has that number.
     */
    private TextBlock findBlock(int index)
    {
        for(int i = 0; i < lines.length; i++)
        {
            for(int j = 0; j < lines[i].children.length; j++)
                if((lines[i].children[j] instanceof TextBlock) && ((TextBlock)lines[i].children[j]).index == index)
                {
                    selLine = i;
                    return (TextBlock)lines[i].children[j];
                }

        }

        return null;
    }

    private void appendText(String s)
    {
        // Wraps plain text into Sprites that fill the current row's remaining width, starting new
        // rows as needed.
        int start = 0;
        Sprite.keepWord = false;
        Sprite.keepSpace = false;
        do
        {
            if(start >= s.length())
                break;
            Sprite sprite = new Sprite();
            int used = current == null ? 0 : current.width;
            // When less than half of maxLineWidth is left, the row is closed and the next pass
            // wraps against the full screen width; this branch does not advance start.
            if(Game.screenWidth - used < Game.maxLineWidth / 2 && current != null)
            {
                buffer.addElement(current);
                current = null;
            } else
            {
                start = sprite.wrap(s, start, Game.screenWidth - used, style, style);
                // The style left by this wrap seeds the next one, across appendText calls too.
                style = Sprite.lastChar;
                appendPart(sprite);
                // A '\032' just before the break point closes the row, unless the break is at the
                // start or at the last character.
                if(start < s.length() - 1 && start > 0 && s.charAt(start - 1) == '\032')
                {
                    buffer.addElement(current);
                    current = null;
                }
            }
        } while(true);
    }

    /**
     * Starts a new row when part would overflow screenWidth. Recursion is at most one level deep
     * because the retry hits the empty-row branch, so an oversized item still gets a row of its
     * own.
     */
    private void appendPart(Object part)
    {
        if(current == null)
        {
            current = new TextLine();
            if(part instanceof TextBlock)
                current.addBlock((TextBlock)part);
            else
                current.addSegment((Sprite)part);
            return;
        }
        if(part instanceof TextBlock)
        {
            TextBlock block = (TextBlock)part;
            if(current.width + block.width > Game.screenWidth)
            {
                buffer.addElement(current);
                current = null;
                appendPart(part);
            } else
            {
                current.addBlock(block);
            }
        } else
        {
            Sprite sprite = (Sprite)part;
            if(current.width + sprite.width <= Game.screenWidth)
                current.addSegment(sprite);
            else
            {
                buffer.addElement(current);
                current = null;
                appendPart(part);
            }
        }
    }

    /**
     * Always returns 0 and ignores v.
     */
    public final byte layoutHint(Vector v)
    {
        return 0;
    }

    public final void commandAction(Command c, Displayable displayable)
    {
        // Commands go to the MultiME hook first; when it returns true they are not handled here.
        // Only commands from the current input TextBox are acted on.
        if(MultiME.previewCommandAction(this, c, displayable))
            return;
        if(displayable == input)
            if(c.getLabel().equals("\u786e\u5b9a"))
            {
                // The first label writes the text back. The row only grows in height to fit the
                // new text, and its width is left unchanged.
                edit.setText(input.getString());
                if(lines[selLine].height < edit.height)
                    lines[selLine].height = edit.height;
                input = null;
                panel = false;
                display.setCurrent(Game.canvas);
            } else
            if(c.getLabel().equals("\u8fd4\u56de"))
            {
                // Discards the edit and returns to the form.
                input = null;
                panel = false;
                display.setCurrent(Game.canvas);
            } else
            if(c.getLabel().equals("\u8868\u60c5"))
            {
                // input is kept, so the panel's key handling can append to it and show it again.
                panel = true;
                display.setCurrent(Game.canvas);
            }
    }

    public final int[] getSelection(int data[])
    {
        // Always returns null.
        return null;
    }

    /**
     * Sets the same statics as the static initializer. staticSuperCleaningRoutine clears them, so
     * this must run again before the panel is painted, because drawString is not given null.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bm");
        msg1 = "\u6309\u6570\u5b57\u952e\u9009\u62e9";
        msg2 = "\u5de6\u53f3\u952e\u7ffb\u9875";
    }

    public static void staticSuperCleaningRoutine()
    {
        msg1 = null;
        msg2 = null;
    }

}
