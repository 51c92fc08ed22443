/*
 * Shows a list of entries, each with a numeric value, and lets the user move points between a
 * shared pool and the selected entry, then send the result as a command. parseContent must run
 * first: it reads the "(key:value)" header, an optional header line, optional paragraphs and the
 * "|["-separated entry tokens into items, and it sets the list bounds. paint draws paragraphs,
 * then as many entries as fit between top and bottom, and records visibleCount, lastDrawnIndex and
 * listEndY. handlePointer and adjustSelection read those fields to hit-test rows and to scroll.
 * handleKey closes the panel, sends the caption with every entry's points, or passes other keys to
 * adjustSelection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * items holds the paragraph lines first, at indices below firstItemIndex, and then the entries,
 * all as ChatLine.
 */
public final class ItemListScreen implements Panel {
    public String[] softKeyLabels;
    public String caption;
    /**
     * '\0' means no group; parseContent turns 'X' into '\0', and any other value is passed to
     * enterGroup here and to leaveGroup when closing.
     */
    public char groupMode;
    public String pointsLabel;
    public int marginX;
    public int contentHeight;
    /**
     * Points still to hand out: adjustSelection takes one when an entry gains a point and returns
     * one when it loses one. paint shows the value at the bottom of the screen.
     */
    public int pointsLeft;
    /**
     * Makes sure top is moved down by headerHeight only once, on the first paint, not on every
     * frame.
     */
    public boolean headerShown;
    public int headerHeight;
    public ChatLine headerItem;
    /**
     * Picks the list background in paint: 100 draws a filled, outlined box, -3 draws the "tou5"
     * image, -1 draws nothing, and any other value draws a frame. The header frame is skipped for
     * -1 and -3.
     */
    public int overlayState;
    /**
     * Header placement, 'l', 'c' or 'r'; the default 'm' matches no case, so the header is drawn
     * at marginX with a frame the full content width.
     */
    public char alignment;
    public int contentWidth; 
    public String iconName;

    public int top;
    public int bottom;
    public Vector items;
    /**
     * Sum of the header, paragraph and entry heights; parseContent sizes bottom from it and paint
     * shows scroll arrows only when it exceeds bottom - top.
     */
    public int totalHeight;
    public byte keyMode;
    /**
     * Index in items of the first entry; selectedIndex counts from here, so the selected entry is
     * items[selectedIndex + firstItemIndex].
     */
    public int firstItemIndex;
    /**
     * Absolute index in items of the first entry paint draws after the paragraphs; adjustSelection
     * moves it to scroll.
     */
    public int firstVisibleIndex;
    public int selectedIndex;

    static {
        MultiME.classLoaded("O0O00OO");
    }

    public ItemListScreen()
    {
        caption = null;
        pointsLabel = null;
        headerItem = null;
        alignment = 'm';
        headerShown = false;
        contentWidth = AppMidlet.screenWidth - 20;
        iconName = null;
        items = new Vector();
    }
    
    public final void paint(Graphics g)
    {
        int y0;
        
        g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
        if (iconName != null)
        {
            AppMidlet.ui.drawImage(g, iconName, 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
        }
        if ((headerItem != null) && (!headerShown))
        {
            // The list area starts below the header, which is drawn in the headerHeight pixels
            // just above top.
            top += headerHeight;
            headerShown = true;
        }
        if (headerItem != null)
        {
            int x0 = marginX;
            int width = contentWidth;
            int x1 = marginX;
            headerItem.offsetX = 0;
            g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
            // x1 is where the header text starts, while x0 and width bound its frame. With 'c',
            // marginX 10, contentWidth 220 and a header 100 wide, x1 = 10 + 60 = 70 and the frame
            // keeps the full width.
            switch (alignment)
            {
                case 'l':
                    x1 = marginX;
                    width = headerItem.width;
                    x0 = x1;
                    break;
                case 'c':
                    x1 = marginX + (contentWidth - headerItem.width) / 2;
                    break;
                case 'r':
                    x1 = marginX + (contentWidth - headerItem.width);
                    x0 = x1;
                    width = headerItem.width;
                    break;
            }
            if ((overlayState != -1) && (overlayState != -3))
            {
                AppMidlet.ui.drawFrame(g, x0 - 5, top - headerHeight - 4, width + 10, headerHeight, 1);
            }
            // A header wider than the content area is drawn from marginX and limited to
            // contentWidth; otherwise it is drawn at x1, limited to the frame width.
            if (headerItem.width > contentWidth)
            {
                headerItem.maxWidth = contentWidth;
                headerItem.draw(g, 16777215, marginX, top - headerHeight, true);
            }
            else
            {
                headerItem.maxWidth = width;
                headerItem.draw(g, 16777215, x1, top - headerHeight, false);
            }
        }
        if (overlayState == 100)
        {
            g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
            g.setColor(5786911);
            g.fillRect(marginX - 5, top - 2, contentWidth + 10, bottom - top + 2);
            g.setColor(16710297);
            g.drawRect(marginX - 5, top - 2, contentWidth + 10, bottom - top + 2);
        }
        else if (overlayState == -3)
        {
            AppMidlet.ui.drawImage(g, "tou5", marginX, top - 2, contentWidth, bottom - top + 2);
        }
        else if (overlayState != -1)
        {
            AppMidlet.ui.drawFrame(g, marginX - 5, top - 2, contentWidth + 10, bottom - top + 4, 0);
        }
        // contentHeight is rebuilt every frame as the running height of the rows drawn so far,
        // measured from top.
        contentHeight = 0;
        g.setClip(marginX, top, contentWidth, bottom - top);
        visibleCount = 0;
        int visible;
        // Paragraphs before the list are always drawn.
        for (visible = 0; visible < firstItemIndex; visible++)
        {
            ChatLine item = (ChatLine)items.elementAt(visible);
            item.maxWidth = contentWidth;
            item.draw(g, 0, marginX, top + contentHeight, true);
            contentHeight += item.height;
        }
        // paragraphHeight keeps the paragraph height so the up arrow sits just below the paragraphs.
        int paragraphHeight = contentHeight;
        // Entries above firstVisibleIndex have been scrolled away and are skipped.
        if (visible < firstVisibleIndex)
        {
            visible = firstVisibleIndex;
        }
        int itemIndex = visible;
        // listEndY is the y where the first drawn entry starts; handlePointer stacks its hit rows
        // down from here.
        listEndY = top + contentHeight;
        // A row is drawn only if it fits fully above bottom. visibleCount is raised before the
        // checks, so when the loop ends on a break it is one more than the number of rows drawn.
        while (contentHeight < bottom - top)
        {
            visibleCount++;
            if (itemIndex >= items.size())
            {
                break;
            }
            ChatLine item = (ChatLine)items.elementAt(itemIndex);
            item.maxWidth = contentWidth;
            if (top + contentHeight + item.height > bottom)
            {
                break;
            }
            g.setClip(marginX, top, contentWidth, bottom - top);
            ChatLine item2 = (ChatLine)items.elementAt(itemIndex);
            // The selected entry gets a rounded highlight, and its detail block, if any, is
            // painted with its bottom edge 28 px above the bottom of the screen.
            if (itemIndex == selectedIndex + firstItemIndex)
            {
                g.setColor(11047272);
                g.fillRoundRect(marginX, top + contentHeight, contentWidth, item2.height, 5, 5);
                RichTextBlock block;
                if ((block = item2.detail) != null)
                {
                    block.y = AppMidlet.screenHeight - 28 - block.height;
                    block.bottomY = AppMidlet.screenHeight - 28;
                    block.paint(g);
                }
                item2.highlighted = true;
            }
            // The entry text takes three quarters of the width less 12 px, and the rest holds the
            // value and icons. With contentWidth 220 the text gets 153 px, the value starts at x
            // 165 and the icons at 180 and 195.
            item2.maxWidth = contentWidth * 3 / 4 - 12;
            y0 = top + contentHeight;
            item2.draw(g, 0, marginX, top + contentHeight, itemIndex == selectedIndex + firstItemIndex);
            item2.highlighted = false;
            contentHeight += item2.height;
            g.setColor(0);
            // The value is drawn twice, one pixel apart, and centred vertically in the row: y0 +
            // height / 2 - fontHeight / 2.
            g.drawString(item2.valueText, contentWidth * 3 / 4 + 1, y0 + item2.height / 2 - AppMidlet.fontHeight / 2 + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);
            g.drawString(item2.valueText, contentWidth * 3 / 4, y0 + item2.height / 2 - AppMidlet.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, contentWidth, AppMidlet.screenHeight);
            // Only editable entries show icons: icon 43 while the entry has points to give back
            // and icon 44 while the pool is not empty. handlePointer tests 15 by 15 boxes at the
            // same x offsets.
            if (item2.editable)
            {
                if (item2.points > 0)
                {
                    AppMidlet.ui.drawIcon(g, contentWidth * 3 / 4 + 15, y0 + item2.height / 2 - 9, 43, false);
                }
                if (pointsLeft > 0)
                {
                    AppMidlet.ui.drawIcon(g, contentWidth * 3 / 4 + 30, y0 + item2.height / 2 - 9, 44, false);
                }
            }
            // Last entry fully drawn; it decides the down arrow and the forward scrolling in
            // adjustSelection.
            lastDrawnIndex = itemIndex;
            itemIndex++;
        }
        // Default label when the header had no "(b:" entry.
        if (pointsLabel == null)
        {
            pointsLabel = "\u70b9\u6570: ";
        }
        g.setColor(0);
        // The text is drawn twice for a shadow.
        g.drawString(new StringBuffer().append(pointsLabel).append(pointsLeft).toString(), AppMidlet.screenWidth / 2 + 1, AppMidlet.screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(16777215);
        g.drawString(new StringBuffer().append(pointsLabel).append(pointsLeft).toString(), AppMidlet.screenWidth / 2, AppMidlet.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
        // Arrow positions are parked at -1000 whenever that arrow is not drawn.
        upArrowY = -1000;
        downArrowY = -1000;
        if (totalHeight > bottom - top)
        {
            // tick % 4 makes the arrows move by 0 to 3 px from frame to frame.
            int arrowOff = AppMidlet.tick % 4;
            // The up arrow shows once entries have scrolled past the top, and sits just below the
            // paragraphs.
            if (firstVisibleIndex > firstItemIndex)
            {
                upArrowY = top + paragraphHeight - arrowOff + 3;
                AppMidlet.ui.drawArrow(g, contentWidth, upArrowY, 2);
            }
            // The down arrow shows while entries remain after the last drawn one.
            if (lastDrawnIndex < items.size() - 1)
            {
                downArrowY = bottom - 12 + arrowOff;
                AppMidlet.ui.drawArrow(g, contentWidth, downArrowY, 3);
            }
        }
        // Reads labels 1 and 3 of the parsed soft keys; the last argument is true only when
        // keyMode is 2.
        AppMidlet.ui.drawSoftKeys(g, softKeyLabels[1], softKeyLabels[3], keyMode == 2);
        // Clears the ChatLine style flags so that state left over from drawing this panel does not
        // carry into later drawing.
        ChatLine.styleActive = false;
        ChatLine.colorActive = false;
    }
    
    public final int handleKey(int keyCode)
    {
        String command = null;
        int key = AppMidlet.mapKey(keyCode);
        // -7 is the code handlePointer sends for the right soft key: the panel closes and sends
        // "cl" without the points, leaving the group first if there is one.
        if (keyCode == -7)
        {
            if (groupMode > '\0')
            {
                AppMidlet.leaveGroup(caption, groupMode);
            }
            AppMidlet.sendCommand("cl");
            AppMidlet.ui.panels.removeElement(this);
            AppMidlet.ui.panelOpen = false;
        }
        else
        {
            if (keyCode == -6)
            {
                // Sends the caption followed by the points of every list item.
                command = new StringBuffer().append(caption).append(" ").toString();
                // For caption "S" and entries holding 2, 0 and 3 points the command is "S 2,0,3,",
                // with a trailing comma.
                for (int i = firstItemIndex; i < items.size(); i++)
                {
                    ChatLine item = (ChatLine)items.elementAt(i);
                    command = new StringBuffer().append(command).append(item.points).append(",").toString();
                }
                AppMidlet.sendCommand(command);
                AppMidlet.ui.panels.removeElement(this);
                AppMidlet.ui.panelOpen = false;
            }
            else
            {
                // Any other key acts on the selected entry, so at least one entry must exist, or
                // elementAt throws ArrayIndexOutOfBoundsException.
                ChatLine item = (ChatLine)items.elementAt(selectedIndex + firstItemIndex);
                adjustSelection(key, item);
            }
        }
        // Returns -1000 for every key.
        return -1000;
    }
    
    /**
     * UP and DOWN move the selection and wrap at either end. LEFT or a held left returns one
     * point from the entry to the pool, and RIGHT or a held right gives one. Both need the entry
     * to be editable.
     */
    private void adjustSelection(int key, ChatLine item)
    {
        if (key == Canvas.UP)
        {
            if (selectedIndex > 0)
            {
                selectedIndex--;
            }
            else
            {
                // Wraps to the last entry: with 5 items and firstItemIndex 2 there are 3 entries,
                // so the selection goes from 0 to 2.
                selectedIndex = items.size() - firstItemIndex - 1;
            }
        }
        else if (key == Canvas.DOWN)
        {
            if (selectedIndex < items.size() - firstItemIndex - 1)
            {
                selectedIndex++;
            }
            else
            {
                selectedIndex = 0;
            }
        }
        else if ((key == Canvas.LEFT) || (AppMidlet.leftPressed == true))
        {
            if ((item.editable) && (item.points > 0))
            {
                item.points--;
                pointsLeft++;
                // The shown value moves in step with points; valueText must hold an integer, or
                // parseInt throws NumberFormatException.
                item.valueText = new StringBuffer().append("").append(Integer.parseInt(item.valueText) - 1).toString();
            }
        }
        else if ((key == Canvas.RIGHT) || (AppMidlet.rightPressed))
        {
            if ((item.editable) && (pointsLeft > 0))
            {
                item.points++;
                pointsLeft--;
                item.valueText = new StringBuffer().append("").append(Integer.parseInt(item.valueText) + 1).toString();
            }
        }
        // Scroll so that the selected item stays visible.
        while (firstVisibleIndex > selectedIndex + firstItemIndex)
        {
            firstVisibleIndex--;
        }
        // Moves firstVisibleIndex forward by the distance from the last drawn entry, as of the
        // last paint, to the selection. With lastDrawnIndex 6 and the selection at absolute index
        // 8 it moves forward by 2.
        for (int i = 0; lastDrawnIndex + i < selectedIndex + firstItemIndex; i++)
        {
            firstVisibleIndex++;
        }
    }
    
    /**
     * A non-null point is tested against the soft keys and then the visible rows. A null point
     * instead tests AppMidlet.pendingPoint against the icons of the selected row.
     */
    public final int[] handlePointer(int[] point)
    {
        if (point != null)
        {
            int y0;
            if (AppMidlet.hitsLeftSoftKey(point) == true)
            {
                AppMidlet.pendingPoint = null;
                handleKey(-6);
                return null;
            }
            if (AppMidlet.hitsRightSoftKey(point) == true)
            {
                AppMidlet.pendingPoint = null;
                handleKey(-7);
                return null;
            }
            y0 = 0;
            // Rows are stacked downward from listEndY by item height, from the first entry drawn.
            // visibleCount from the last paint bounds the scan.
            for (int i = firstVisibleIndex; i < firstVisibleIndex + visibleCount && i < items.size(); i++)
            {
                ChatLine item = (ChatLine)items.elementAt(i);
                if (AppMidlet.hitTest(point, 0, listEndY + y0, AppMidlet.screenWidth, item.height) == true)
                {
                    // The first tap on a row only selects it and returns null. A tap on the row
                    // already selected checks pressPoint against the two icon boxes and sends 52
                    // (Canvas.KEY_NUM4) or 54 (Canvas.KEY_NUM6).
                    if (selectedIndex != i - firstItemIndex)
                    {
                        selectedIndex = i - firstItemIndex;
                        return null;
                    }
                    if (AppMidlet.hitTest(AppMidlet.pressPoint, contentWidth * 3 / 4 + 15, listEndY + y0, 15, 15) == true)
                    {
                        handleKey(52);
                        return point;
                    }
                    if (AppMidlet.hitTest(AppMidlet.pressPoint, contentWidth * 3 / 4 + 30, listEndY + y0, 15, 15) == true)
                    {
                        handleKey(54);
                        return point;
                    }
                   return point;
                }
                y0 += item.height;
            }
            return point;
        }
        if (AppMidlet.pendingPoint != null)
        {
            int y0 = 0;
            // Each row is checked in turn, but only the selected row's icons are tested; its two
            // boxes are tested separately.
            for (int i = firstVisibleIndex; i < items.size(); i++)
            {
                ChatLine item = (ChatLine)items.elementAt(i);
                if (selectedIndex == i - firstItemIndex)
                {
                    if (AppMidlet.hitTest(AppMidlet.pendingPoint, contentWidth * 3 / 4 + 15, listEndY + y0, 15, 15) == true)
                    {
                        handleKey(52);
                    }
                    if (AppMidlet.hitTest(AppMidlet.pendingPoint, contentWidth * 3 / 4 + 30, listEndY + y0, 15, 15) == true)
                    {
                        handleKey(54);
                    }
                }
                y0 += item.height;
            }
            return null;
        }
        return point;
    }
    
    /**
     * Returns 0 whatever the blocks.
     */
    public final byte getMode(Vector blocks)
    {
        return 0;
    }
    
    /**
     * Breaks content into ChatLine lines no wider than maxWidth. Each layout call returns the
     * index where the next line begins, and each line's height goes both to the returned sum and
     * to the totalHeight field.
     */
    private int buildItems(String content, char align, int maxWidth)
    {
        ChatLine.styleActive = false;
        ChatLine.colorActive = false;
        int index = 0;
        int totalHeight = 0;
        char currentAlign = align;
        char lastAlign = align;
        ChatLine.styleOpen = false;
        ChatLine.linkOpen = false;
        
        while (index < content.length())
        {
            ChatLine item = new ChatLine();
            index = item.layout(content, index, maxWidth, currentAlign, lastAlign);
            // Alignment carries from one line to the next through ChatLine.lastToken.
            currentAlign = ChatLine.lastToken;
            totalHeight += item.height;
            this.totalHeight += item.height;
            items.addElement(item);
        }
        return totalHeight;
    }
    
    public final void parseContent(String text)
    {
        
        // Scans the "(key:value)" header entries from index 5 up to headerEnd. The loop stops
        // there, or when indexOf finds no ')' and index becomes 0.
        int headerEnd = TextUtil.headerEnd(text);
        int index = 5;
        while ((index > 0) && (index < headerEnd))
        {
            int closePos;
            // "(c:" entries are skipped without being read.
            if (text.startsWith("(c:", index))
            {
                closePos = text.indexOf(')', index);
            }
            else
            {
                if (text.startsWith("(x:", index))
                {
                    caption = text.substring(index + 3, text.indexOf(41, index));
                }
                else if (text.startsWith("(b:", index))
                {
                    pointsLabel = text.substring(index + 3, text.indexOf(41, index));
                }
                else if (text.startsWith("(g:", index))
                {
                    groupMode = text.charAt(index + 3);
                }
                else if (text.startsWith("(t:", index))
                {
                    alignment = text.charAt(index + 3);
                }
                else if (text.startsWith("(p:", index))
                {
                    pointsLeft = Integer.parseInt(text.substring(index + 3, text.indexOf(41, index)));
                }
                else if (text.startsWith("(tou:", index))
                {
                    iconName = text.substring(index + 5, text.indexOf(")", index));
                    // Only "3", "5" and "7" are accepted and become "tou3", "tou5" or "tou7"; any
                    // other value clears the background image.
                    if (("3".equals(iconName)) || ("5".equals(iconName)) || ("7".equals(iconName)))
                    {
                        iconName = new StringBuffer().append("tou").append(iconName).toString();
                    }
                    else
                    {
                        iconName = null;
                    }
                }
                closePos = text.indexOf(')', index);
            }
            index = closePos + 1;
        }
        // With no group the group history is cleared; 'X' counts as no group but leaves the
        // history alone; any other mode is entered.
        if (groupMode == '\0')
        {
            AppMidlet.groupHistory.removeAllElements();
        }
        else
        {
            if (groupMode == 'X')
            {
                groupMode = '\0';
            }
            else
            {
                AppMidlet.enterGroup(text, groupMode);
            }
        }
        marginX = 10;
        contentWidth = AppMidlet.screenWidth - marginX * 2;
        // Character 29 ends an optional header line that starts just after headerEnd. It is laid
        // out 10000 px wide so that it stays on one line, and gets 5 px of padding. Without it
        // keyMode becomes 1.
        int headerIndex = text.indexOf(29, headerEnd);
        if (headerIndex > -1)
        {
            headerItem = new ChatLine();
            String headerContent = text.substring(headerEnd + 1, headerIndex);
            headerItem.layout(headerContent, 0, 10000, '0', '0');
            headerHeight = headerItem.height + 5;
            totalHeight += headerHeight;
            headerEnd = headerIndex;
        }
        else
        {
            keyMode = 1;
        }
        // Character 0x1E ends the paragraph text, which becomes items before the entries. Without
        // it the entries follow the header directly, and in both cases tokenizing starts two
        // characters past separator.
        int separator = text.indexOf("\u001e");
        if (separator >= 0)
        {
            String paragraphContent = text.substring(headerEnd + 1, separator);
            buildItems(paragraphContent, '0', contentWidth);
        }
        else
        {
            separator = headerEnd;
        }
        AppMidlet.ui.tokenize(text, separator + 2, "|[");
        String token;
        // Every line added so far is a paragraph line, so the entries start at this index.
        firstItemIndex = items.size();
        firstVisibleIndex = firstItemIndex;
        while (true)
        {
            if ((token = AppMidlet.ui.nextToken()) == null)
            {
                break;
            }
            // Token format: "[value]text", optional "$detail", trailing 0x1F marks a read-only item.
            ChatLine entry = new ChatLine();
            int bracketEnd = token.indexOf("]");
            entry.valueText = token.substring(1, bracketEnd);
            String content = token.substring(bracketEnd + 1);
            // A trailing 0x1F marks an entry the user cannot change.
            if (content.charAt(content.length() - 1) == '\u001f')
            {
                content = content.substring(0, content.length() - 1);
                entry.editable = false;
            }
            else
            {
                entry.editable = true;
            }
            entry.points = 0;
            int dollarIndex = content.indexOf("$");
            if (dollarIndex != -1)
            {
                String richText = content.substring(dollarIndex + 1);
                content = content.substring(0, dollarIndex);
                entry.detail = new RichTextBlock();
                entry.detail.width = AppMidlet.screenWidth - 14;
                entry.detail.height += entry.detail.layout(richText, '0', entry.detail.width);
                entry.detail.startLine = 0;
                entry.detail.marginX = 7;
            }
            else
            {
                entry.detail = null;
            }
            entry.layout(content, 0, 1000, '0', '0');
            // Entries are at least 20 px tall, so that the icons fit.
            if (entry.height < 20)
            {
                entry.height = 20;
            }
            totalHeight += entry.height;
            items.addElement(entry);
        }
        selectedIndex = 0;
        // bottom is top plus totalHeight, kept between 60 and screenHeight - 25. For example,
        // totalHeight 30 gives 60, and a 320 px screen with totalHeight 400 gives 295.
        top = 10;
        bottom = (top + totalHeight);
        if (bottom < 60)
        {
            bottom = 60;
        }
        if (bottom > AppMidlet.screenHeight - 25)
        {
            bottom = AppMidlet.screenHeight - 25;
        }
        // paint reads elements 1 and 3 of the result as the soft-key labels.
        softKeyLabels = TextUtil.parseSoftKeys("[]{ok}\u786e\u5b9a", "[cl]{del}\u8fd4\u56de");
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("O0O00OO");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
    
    /**
     * paint sets this to -1000 when the down arrow is hidden.
     */
    public int downArrowY;
    /**
     * Set by paint and read by handlePointer to limit which rows can be hit.
     */
    public int visibleCount;
    /**
     * Set by paint; read by paint for the down arrow and by adjustSelection for scrolling.
     */
    public int lastDrawnIndex;
    public int listEndY;
    public int upArrowY;
}
