/*
 * A scrollable list screen where a pool of points is spread over numbered rows and then confirmed
 * or cancelled. parseConfig must run first: it reads the bracketed tag header, an optional header
 * sprite, optional non-selectable sprites and the selectable rows, and it fixes the list bounds.
 * paint draws everything and records firstVisible, lastVisible, visibleCount and listEndY, which
 * handlePointer and moveSelection then rely on. Key and pointer input ends in handleKey, which
 * either changes the selection and counts through moveSelection or sends the result through Game
 * and removes the screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ItemListPanel implements Screen {
    public byte        mode;
    public Sprite header             = null;
    public String               title            = null;
    public String               pointsLabel      = null;
    public char                 tag;
    public int                  points;
    /**
     * Header alignment from the (t:) tag: 'c' centres the text, while 'l' and 'r' shrink the
     * header panel to the header width on that side; any other value, including the default, keeps
     * a full-width panel with the text at the left edge.
     */
    public char                 align            = 'm';
    public int                  left;
    /**
     * Replaced in parseConfig by the screen width minus twice left.
     */
    public int                  itemWidth        = Game.screenWidth - 20;
    public int                  listTop;
    public int                  listBottom;
    public int                  headerHeight;
    public int                  contentHeight;
    /**
     * Set after the first paint has moved listTop below the header, so the shift by headerHeight
     * happens only once.
     */
    public boolean              headerScrolled   = false;
    public String               touIcon          = null;
    /**
     * Holds the headerCount non-selectable sprites first, then the selectable rows.
     */
    public Vector               items            = new Vector();
    public String[]             buttonLabels;
    /**
     * Counted from the first selectable row, so the item index is selected + headerCount.
     */
    public int                  selected;
    /**
     * Absolute item index of the first selectable row drawn.
     */
    public int                  firstVisible;
    /**
     * Absolute index of the last row drawn by the latest paint.
     */
    public int                  lastVisible;
    /**
     * Passes of the latest paint's row loop, including a pass that stops without drawing; it
     * bounds the rows handlePointer tests.
     */
    public int                  visibleCount;
    public int                  headerCount;
    /**
     * Sum of header, non-selectable and row heights; it sizes the list area and decides whether
     * scroll arrows appear.
     */
    public int                  totalHeight;
    public int                  upArrowY;
    public int                  downArrowY;
    /**
     * Screen y where the selectable rows begin, just below the non-selectable sprites; pointer hit
     * tests measure rows from here.
     */
    public int                  listEndY;
    /**
     * Drawing style: -1 hides both panels, -3 puts the tou5 image behind the list and drops the
     * header panel, 100 fills with fixed colours, and any other value uses the renderer panels.
     */
    public int                  state;

    static {
        MultiME.classLoaded( "bh" );
    }

    public ItemListPanel() {
    }

    public final void paint( Graphics g ) {
        // The clip is reset to the whole screen because later steps narrow it to the list area.
        g.setClip( 0, 0, Game.screenWidth, Game.screenHeight );
        if( touIcon != null ) {
            Game.renderer.drawImage( g, touIcon, 0, 0, Game.screenWidth, Game.screenHeight );
        }

        // Paint header
        if( header != null ) {
            if( !headerScrolled ) {
                // listTop from parseConfig is the top of the header; after this one-time shift it
                // is the top of the list, and the header is drawn at listTop - headerHeight.
                listTop += headerHeight;
                headerScrolled = true;
            }
            header.offsetX = 0;
            g.setClip( 0, 0, Game.screenWidth, Game.screenHeight );
            int panelX = left;
            int panelWidth = itemWidth;
            int textX = left;
            // Example for 'c' with itemWidth 220 and header width 100: the text starts at left +
            // 60 while the panel spans the full width.
            switch( align ) {
                case 'c':
                    panelX = left;
                    panelWidth = itemWidth;
                    textX = left + ( itemWidth - header.width ) / 2;
                    break;
                case 'l':
                    panelX = left;
                    panelWidth = header.width;
                    textX = left;
                    break;
                case 'r':
                    panelX = left + ( itemWidth - header.width );
                    panelWidth = header.width;
                    textX = left + ( itemWidth - header.width );
                    break;
                default:
                    break;
            }
            if( state != -1 && state != -3 ) {
                Game.renderer.drawPanel( g, panelX - 5, listTop - headerHeight - 4, panelWidth + 10, headerHeight, 1 );
            }
            // A header wider than the list is drawn wrapped at itemWidth from the left edge; a
            // narrower one is drawn unwrapped at textX.
            if( header.width > itemWidth ) {
                header.wrapWidth = itemWidth;
                header.draw( g, 0xffffff, left, listTop - headerHeight, true );
            } else {
                header.wrapWidth = panelWidth;
                header.draw( g, 0xffffff, textX, listTop - headerHeight, false );
            }
        }

        // Paint background
        if( state == 100 ) {
            g.setClip( 0, 0, Game.screenWidth, Game.screenHeight );
            g.setColor( 0x584d1f );
            g.fillRect( left - 5, listTop - 2, itemWidth + 10, listBottom - listTop + 2 );
            g.setColor( 0xfefa99 );
            g.drawRect( left - 5, listTop - 2, itemWidth + 10, listBottom - listTop + 2 );
        } else if( state == -3 ) {
            Game.renderer.drawImage( g, "tou5", left, listTop - 2, itemWidth, listBottom - listTop + 2 );
        } else if( state != -1 ) {
            Game.renderer.drawPanel( g, left - 5, listTop - 2, itemWidth + 10, listBottom - listTop + 4, 0 );
        }
        // contentHeight is rebuilt from zero on each paint as the running height drawn so far
        // below listTop.
        contentHeight = 0;
        g.setClip( left, listTop, itemWidth, listBottom - listTop );
        visibleCount = 0;

        // Render header items
        int itemIdx;
        // Non-selectable sprites always draw at the top of the list and never scroll.
        for( itemIdx = 0; itemIdx < headerCount; itemIdx++ ) {
            Sprite item = ( Sprite ) items.elementAt( itemIdx );
            item.wrapWidth = itemWidth;
            item.draw( g, 0, left, listTop + contentHeight, true );
            contentHeight += item.height;
        }
        // startY keeps their height so the up arrow can sit just below them.
        int startY = contentHeight;
        // Rows between headerCount and firstVisible are scrolled off and skipped.
        if( itemIdx < firstVisible ) {
            itemIdx = firstVisible;
        }
        listEndY = listTop + contentHeight;

        // Render visible items
        while( contentHeight < listBottom - listTop ) {
            visibleCount++;
            if( itemIdx >= items.size() ) {
                break;
            }
            Sprite item = ( Sprite ) items.elementAt( itemIdx );
            item.wrapWidth = itemWidth;
            int itemEndY = listTop + contentHeight + item.height;
            // Stop at the first row that would cross listBottom, so rows are never drawn in part.
            if( itemEndY > listBottom ) {
                break;
            }
            g.setClip( left, listTop, itemWidth, listBottom - listTop );
            Sprite currentItem = ( Sprite ) items.elementAt( itemIdx );
            // The selected row gets a filled rounded highlight and its badge in a strip ending 28
            // pixels above the screen bottom; its highlighted flag is set only while it draws.
            if( itemIdx == selected + headerCount ) {
                g.setColor( 0xa89168 );
                g.fillRoundRect( left, listTop + contentHeight, itemWidth, currentItem.height, 5, 5 );
                MapLoader badge = currentItem.badge;
                if( badge != null ) {
                    badge.top = Game.screenHeight - 28 - badge.height;
                    badge.bottom = Game.screenHeight - 28;
                    badge.paint( g );
                }
                currentItem.highlighted = true;
            }
            // The label wraps within three quarters of the width minus 12 pixels; the right
            // quarter holds the row's number and its two icons.
            currentItem.wrapWidth = ( itemWidth * 3 ) / 4 - 12;
            int currentY = listTop + contentHeight;
            currentItem.draw( g, 0, left, listTop + contentHeight, itemIdx == selected + headerCount );
            currentItem.highlighted = false;
            contentHeight += currentItem.height;
            g.setColor( 0 );
            // The number is drawn black one pixel down and right, then white on top, as a shadow,
            // centred on the row's height.
            g.drawString( currentItem.text, ( ( itemWidth * 3 ) / 4 ) + 1, currentY + ( currentItem.height / 2 ) - ( Game.fontHeight / 2 ) + 1, Graphics.LEFT | Graphics.TOP );
            g.setColor( 0xffffff );
            g.drawString( currentItem.text, ( itemWidth * 3 ) / 4, currentY + ( currentItem.height / 2 ) - ( Game.fontHeight / 2 ), Graphics.LEFT | Graphics.TOP );
            g.setClip( 0, 0, itemWidth, Game.screenHeight );
            // Icon 43 shows when the row has points to give back and icon 44 when the pool still
            // has points; their x offsets +15 and +30 match the pointer boxes in handlePointer.
            if( currentItem.expandable ) {
                if( currentItem.count > 0 ) {
                    Game.renderer.drawIcon( g, ( ( itemWidth * 3 ) / 4 ) + 15, ( currentY + ( currentItem.height / 2 ) ) - 9, 43, false );
                }
                if( points > 0 ) {
                    Game.renderer.drawIcon( g, ( ( itemWidth * 3 ) / 4 ) + 30, ( currentY + ( currentItem.height / 2 ) ) - 9, 44, false );
                }
            }
            lastVisible = itemIdx;
            itemIdx++;
        }
        // Default label used when no (b:) tag was given; it is kept for later paints.
        if( pointsLabel == null ) {
            pointsLabel = "\u70b9\u6570: ";
        }
        g.setColor( 0 );
        g.drawString( pointsLabel + points, Game.screenWidth / 2 + 1, Game.screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM );
        g.setColor( 0xffffff );
        g.drawString( pointsLabel + points, Game.screenWidth / 2, Game.screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM );
        upArrowY = -1000;
        downArrowY = -1000;
        // Arrows appear only when the content is taller than the list area, and they move by
        // frameCount % 4 pixels; e.g. frame 7 moves them by 3.
        if( totalHeight > listBottom - listTop ) {
            int arrowBounce = Game.frameCount % 4;
            // The up arrow shows when rows are scrolled off above, the down arrow when the last
            // item was not drawn.
            if( firstVisible > headerCount ) {
                upArrowY = ( listTop + startY ) - arrowBounce + 3;
                Game.renderer.drawArrow( g, itemWidth, upArrowY, 2 );
            }
            if( lastVisible < items.size() - 1 ) {
                downArrowY = ( listBottom - 12 ) + arrowBounce;
                Game.renderer.drawArrow( g, itemWidth, downArrowY, 3 );
            }
        }
        Game.renderer.drawSoftKeys( g, buttonLabels[1], buttonLabels[3], mode == 2 );
        // The shared static Sprite flags are cleared at the end of each paint, as parseItems does
        // before layout.
        Sprite.pendingRedraw = false;
        Sprite.pendingClip = false;
    }

    public final int handleKey( int eventId ) {
        int action = Game.mapKey( eventId );
        // -7 cancels: a gift is sent only while a (g:) tag remains, then "cl" is sent and the
        // screen closes.
        if( eventId == -7 ) {
            if( tag > 0 ) {
                Game.sendGift( title, tag );
            }
            Game.sendAction( "cl" );
            Game.instance.screens.removeElement( this );
            Game.instance.menuOpen = false;
        } else if( eventId == -6 ) {
            // -6 confirms by sending the title, a space and each row's count followed by a comma;
            // e.g. title "A" with counts 2 and 0 gives "A 2,0,".
            String actionInfo = title + " ";
            Sprite item = null;
            int index = headerCount;
            while( index < items.size() ) {
                item = ( Sprite ) items.elementAt( index );
                actionInfo = actionInfo + item.count + ",";
                index++;
            }
            Game.sendAction( actionInfo );
            Game.instance.screens.removeElement( this );
            Game.instance.menuOpen = false;
        } else {
            Sprite item = null;
            // Any other key acts on the selected row; at least one selectable row must exist or
            // elementAt throws.
            item = ( Sprite ) items.elementAt( selected + headerCount );
            moveSelection( action, item );
        }
        return -1000;
    }

    public final int[] handlePointer(int[] event) {
        if (event != null) {
            // OK and cancel taps clear pendingPointer and reuse the -6 and -7 key paths.
            if (Game.isOkPressed(event)) {
                Game.pendingPointer = null;
                handleKey(-6);
                return null;
            } else if (Game.isCancelPressed(event)) {
                Game.pendingPointer = null;
                handleKey(-7);
                return null;
            }
            int top = 0;
            // Rows are stacked from the first entry drawn.
            for (int i = firstVisible; i < firstVisible + visibleCount && i < items.size(); i++) {
                Sprite current = (Sprite) items.elementAt(i);
                if (Game.hitRect(event, 0, listEndY + top, Game.screenWidth, current.height)) {
                    // The first tap on a row only selects it and consumes the event; a tap on the
                    // row already selected goes on to its icon boxes.
                    if (selected != i - headerCount) {
                        selected = i - headerCount;
                        return null;
                    }
                    // The 15-pixel icon boxes are tested against Game.pointerEvent; keys 52 and 54
                    // go through handleKey, whose mapped action decides the step.
                    if (Game.hitRect(Game.pointerEvent, ((itemWidth * 3) / 4) + 15, listEndY + top, 15, 15)) {
                        handleKey(52);
                        return event;
                    }
                    if (Game.hitRect(Game.pointerEvent, ((itemWidth * 3) / 4) + 30, listEndY + top, 15, 15)) {
                        handleKey(54);
                        return event;
                    }
                    return event;
                }
                top += current.height;
            }
            return event;
        } else if (Game.pendingPointer != null) {
            int top = 0;
            for (int i = firstVisible; i < items.size(); i++) {
                Sprite current = (Sprite) items.elementAt(i);
                if (selected == i - headerCount) {
                    if (Game.hitRect(Game.pendingPointer, ((itemWidth * 3) / 4) + 15, listEndY + top, 15, 15)) {
                        handleKey(52);
                    }
                    if (Game.hitRect(Game.pendingPointer, ((itemWidth * 3) / 4) + 30, listEndY + top, 15, 15)) {
                        handleKey(54);
                    }
                }
                top += current.height;
            }
            return null;
        }
        return event;
    }

    /**
     * UP and DOWN move the selection and wrap at the ends; e.g. with 3 rows, UP from 0 gives 2.
     * LEFT, or any other action while Game.isDragging, moves one point from the row back to the
     * pool; RIGHT, or any other action while Game.holdEnabled, moves one from the pool into the
     * row. The row's text holds its base value plus count and must parse as an integer.
     */
    private void moveSelection(int direction, Sprite sprite) {
        if( direction == Canvas.UP ) {
            if( selected > 0 ) {
                selected--;
            } else {
                selected = items.size() - headerCount - 1;
            }
        } else if( direction == Canvas.DOWN ) {
            if( selected < items.size() - headerCount - 1 ) {
                selected++;
            } else {
                selected = 0;
            }
        } else if( direction == Canvas.LEFT || Game.isDragging ) {
            if( sprite.expandable && sprite.count > 0 ) {
                sprite.count--;
                points++;
                sprite.text = "" + ( Integer.parseInt( sprite.text ) - 1 );
            }
        } else if( ( direction == Canvas.RIGHT || Game.holdEnabled ) && sprite.expandable && points > 0 ) {
            sprite.count++;
            points--;
            sprite.text = "" + ( Integer.parseInt( sprite.text ) + 1 );
        }
        // Scrolls back when the selection is above firstVisible, e.g. after wrapping to row 0.
        while( firstVisible > selected + headerCount ) {
            firstVisible--;
        }
        // Moves forward one row for each row the selection lies past the last drawn one; e.g.
        // lastVisible 5 and item 7 add 2 to firstVisible. lastVisible comes from the latest paint.
        for( int i = 0; lastVisible + i < selected + headerCount; i++ ) {
            firstVisible++;
        }
    }

    /**
     * Lays content out into consecutive Sprites, each layout call returning where the next one
     * starts; the alignment passed on is Sprite.lastChar, while prevChar stays the starting
     * alignment. Each height adds to totalHeight and to the returned sum.
     */
    private int parseItems(String content, char alignment, int width) {
        Sprite.pendingRedraw = false;
        Sprite.pendingClip = false;
        int addedHeight = 0;
        int pos = 0;
        char prevChar = alignment;
        Sprite.wrapFlag = false;
        Sprite.newlineFlag = false;
        while( pos < content.length() ) {
            Sprite sprite = new Sprite();
            pos = sprite.layout( content, pos, width, alignment, prevChar );
            alignment = Sprite.lastChar;
            addedHeight += sprite.height;
            totalHeight += sprite.height;
            items.addElement( sprite );
        }
        return addedHeight;
    }

    public final byte getState(Vector args) {
        return 0;
    }

    public final void parseConfig(String text) {
        int headerEnd = TextMarkup.headerEnd(text);
        // Tags are read from offset 5 up to headerEnd; when no ')' follows, indexOf gives -1, pos
        // becomes 0 and the loop ends.
        int pos = 5;
        while (pos > 0 && pos < headerEnd) {
            if (text.startsWith("(c:", pos)) {
                // no-op
            } else if (text.startsWith("(x:", pos)) {
                title = text.substring(pos + 3, text.indexOf(')', pos));
            } else if (text.startsWith("(b:", pos)) {
                pointsLabel = text.substring(pos + 3, text.indexOf(')', pos));
            } else if (text.startsWith("(g:", pos)) {
                // (g:) and (t:) keep only the first character after the colon; (p:) must be an
                // integer and sets the starting pool.
                tag = text.charAt(pos + 3);
            } else if (text.startsWith("(t:", pos)) {
                align = text.charAt(pos + 3);
            } else if (text.startsWith("(p:", pos)) {
                points = Integer.parseInt(text.substring(pos + 3, text.indexOf(')', pos)));
            } else if (text.startsWith("(tou:", pos)) {
                touIcon = text.substring(pos + 5, text.indexOf(")", pos));
                // Only tou values 3, 5 and 7 become image names such as "tou3"; anything else
                // clears it, and no background image is drawn.
                if ("3".equals(touIcon) || "5".equals(touIcon) || "7".equals(touIcon)) {
                    touIcon = "tou" + touIcon;
                } else {
                    touIcon = null;
                }
            }
            pos = text.indexOf(")", pos) + 1;
        }
        // Tag 0 clears Game.pendingMessages, 'X' is reset to 0 so cancel sends no gift, and any
        // other tag goes with the whole text to Game.recordSelection.
        if (tag == 0) {
            Game.pendingMessages.removeAllElements();
        } else if (tag == 'X') {
            tag = 0;
        } else {
            Game.recordSelection(text, tag);
        }
        left = 10;
        // A 10-pixel margin on each side; e.g. screen width 240 gives itemWidth 220.
        itemWidth = Game.screenWidth - left * 2;
        // Char 29 after the header ends the header text, which is laid out at width 10000 so paint
        // can wrap it and gets 5 pixels of padding; without it mode becomes 1.
        int sep = text.indexOf(29, headerEnd);
        if (sep > -1) {
            header = new Sprite();
            header.layout(text.substring(headerEnd + 1, sep), 0, 10000, '0', '0');
            headerHeight = header.height + 5;
            totalHeight += headerHeight;
            headerEnd = sep;
        } else {
            mode = 1;
        }
        int optionsIdx = text.indexOf("\u001e");
        if (optionsIdx >= 0) {
            String optionsContent = text.substring(headerEnd + 1, optionsIdx);
            parseItems(optionsContent, '0', itemWidth);
        } else {
            optionsIdx = headerEnd;
        }
        Game.renderer.skipTo(text, optionsIdx + 2, "|[");
        // Everything added so far is non-selectable, so the first row drawn comes right after it.
        headerCount = items.size();
        firstVisible = headerCount;
        String token;
        while ((token = Game.renderer.nextToken()) != null) {
            Sprite item = new Sprite();
            // Each row token skips its first character and takes its value up to ']' and the label
            // after it; e.g. "[3]Str$hint" gives value 3, label Str and badge hint.
            int closeBracket = token.indexOf("]");
            item.text = token.substring(1, closeBracket);
            token = token.substring(closeBracket + 1);
            char lastChar = token.charAt(token.length() - 1);
            if (lastChar == '\u001f') {
                token = token.substring(0, token.length() - 1);
                item.expandable = false;
            } else {
                item.expandable = true;
            }
            item.count = 0;
            int badgeIndex = token.indexOf("$");
            // Text after '$' becomes a MapLoader badge laid out to the screen width less 14
            // pixels; paint shows it only while the row is selected.
            if (badgeIndex != -1) {
                String badgeText = token.substring(badgeIndex + 1);
                token = token.substring(0, badgeIndex);
                item.badge = new MapLoader();
                item.badge.maxWidth = Game.screenWidth - 14;
                item.badge.height += item.badge.layoutText(badgeText, '0', item.badge.maxWidth);
                item.badge.shadow = 0;
                item.badge.gap = 7;
            } else {
                item.badge = null;
            }
            item.layout(token, 0, 1000, '0', '0');
            if (item.height < 20) {
                item.height = 20;
            }
            totalHeight += item.height;
            items.addElement(item);
        }
        selected = 0;
        listTop = 10;
        // The list bottom follows content height but stays between 60 and screenHeight - 25, with
        // the upper limit applied last; e.g. totalHeight 400 on a 320-pixel screen gives 295.
        listBottom = listTop + totalHeight;
        if (listBottom < 60) {
            listBottom = 60;
        }
        if (listBottom > Game.screenHeight - 25) {
            listBottom = Game.screenHeight - 25;
        }
        buttonLabels = TextMarkup.buildButtons("[]{ok}\u786e\u5b9a", "[cl]{del}\u8fd4\u56de");
    }

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded( "bh" );
    }
}
