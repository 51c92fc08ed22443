/*
 * Turns a map string into per-cell arrays, lays the cells out on a grid scaled to the screen, and
 * draws them with links, icons, markers, the cursor and a description tooltip. Key and pointer
 * input move the cursor or open the shared menu, and the command chosen there comes back through
 * processCommands and handleCommand, which build a request from the cursor cell and pass it to
 * Game.sendCommand. load must succeed before paint, handleKey or handlePointer run, since they all
 * index the arrays it fills. Map headers are kept in Game.mapCache as alternating key and value
 * entries, and a successful load makes this the only map screen in screenManager.screens.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MapScreen2 implements Screen
{
    /**
     * The -1 values mean no entry cell, no exit cell and no tooltip built yet, and paint and load
     * test for them.
     */
    public MapScreen2()
    {
        super();
        this.entryIndex = -1;
        this.exitIndex = -1;

        this.cursorIndex = 0;

        // Fill colours for cells, chosen by the low nibble of each cell's third data byte, so the
        // shown entries cover indices 0 to 6.
        this.palette = new int[]
                {
                        16777215, 447400, 11134740, 15678762, 15987469, 12632256, 16220418
                };
        this.cellMarkers = null;

        this.tooltipIndex = -1;

        this.showTooltips = true;
    }

    public final boolean load( String mapString )
    {
        // Height left for the grid after one text line and 12 pixels; for example, with
        // screenHeight 320 and fontHeight 16 it is 292, and defaultCellSize is 16*8/3 = 42.
        this.availableHeight = Game.screenHeight - Game.fontHeight - 12;
        this.defaultCellSize = ( Game.fontHeight << 3 ) / 3;
        try
        {
            boolean skipCache = false;
            if ( mapString.charAt( 0 ) == '\u0015' )
            {
                mapString = mapString.substring( 1 );
                skipCache = true;
            }
            String header = mapString.substring( 0, mapString.indexOf( "\u0016" ) );
            mapString = mapString.substring( mapString.indexOf( "\u0016" ) + 1 );
            int nameEnd = header.indexOf( "\u0017" );
            if ( !skipCache )
            {
                if ( nameEnd >= 0 )
                {
                    // The cache holds key,value pairs at even and odd indices, so 20 elements is
                    // 10 pairs. The oldest pair, at 0 and 1, is dropped, and removing index 1
                    // before index 0 keeps both indices valid.
                    if ( Game.mapCache.size() >= 20 )
                    {
                        Game.mapCache.removeElementAt( 1 );
                        Game.mapCache.removeElementAt( 0 );
                    }
                    boolean found = false;
                    // An existing key has its value replaced in place; otherwise the pair is
                    // appended at the end.
                    for ( int i = 0; i < Game.mapCache.size(); i += 2 )
                    {
                        if ( Game.mapCache.elementAt( i ).equals( header.substring( 0, nameEnd ) ) )
                        {
                            header = header.substring( nameEnd + 1 );
                            Game.mapCache.setElementAt( header, i + 1 );
                            found = true;
                            break;
                        }
                    }
                    if ( !found )
                    {
                        Game.mapCache.addElement( header.substring( 0, nameEnd ) );
                        header = header.substring( nameEnd + 1 );
                        Game.mapCache.addElement( header );
                    }
                }
                else
                {
                    // With no key marker, the whole header is a key. The search runs from the
                    // newest pair backwards, and a hit moves that pair to the end so that it is
                    // evicted last. The header becomes the cached text.
                    int keyIdx = Game.mapCache.size() - 2;
                    while ( keyIdx >= 0 )
                    {
                        if ( header.equals( Game.mapCache.elementAt( keyIdx ) ) )
                        {
                            final String key = (String) Game.mapCache.elementAt( keyIdx );
                            header = (String) Game.mapCache.elementAt( keyIdx + 1 );
                            Game.mapCache.removeElementAt( keyIdx );
                            Game.mapCache.removeElementAt( keyIdx );
                            Game.mapCache.addElement( key );
                            Game.mapCache.addElement( header );
                            break;
                        }
                        keyIdx -= 2;
                    }
                    // keyIdx goes below zero only when the loop ends without a match. The key is
                    // then passed to sendCommand and load returns false without building the
                    // screen.
                    if ( keyIdx < 0 )
                    {
                        Game.sendCommand( "mps e " + header );
                        return false;
                    }
                }
            }
            // Header fields in order: title, cell data, link data and icon names. Body fields:
            // entry id, exit id, map name, safe-zone flag, markers, and an optional icon list.
            // nextToken returns null once the fields run out, and the loops below rely on that.
            Game.canvas.tokenize( header, 0, "|" );
            final String mapTitle = Game.canvas.nextToken();
            final String cellDataString = Game.canvas.nextToken();
            final String linkDataString = Game.canvas.nextToken();
            String iconCellsString = Game.canvas.nextToken();
            Game.canvas.tokenize( mapString, 0, "|" );
            final int entryCellId = Integer.parseInt( Game.canvas.nextToken() );
            final int exitCellId = Integer.parseInt( Game.canvas.nextToken() );
            this.mapName = Game.canvas.nextToken();
            final String safeZoneFlag;
            // Only the exact token "s" sets safeZone; a missing or different token clears it.
            if ( ( safeZoneFlag = Game.canvas.nextToken() ) != null && safeZoneFlag.equals( "s" ) )
                this.safeZone = true;
            else
                this.safeZone = false;
            this.cellMarkers = Game.canvas.nextToken();
            final String altIconCells;
            // A non-empty sixth body field replaces the icon list from the header.
            if ( ( altIconCells = Game.canvas.nextToken() ) != null && !"".equals( altIconCells ) )
                iconCellsString = altIconCells;
            this.title = mapTitle;
            Game.canvas.tokenize( cellDataString, 0, "," );
            // The first comma token is the cell count in hex, so "1a" gives 26 cells and a
            // 156-byte cellData of 6 bytes per cell.
            this.cellCount = Integer.parseInt( Game.canvas.nextToken(), 16 );
            this.cellData = new byte[ this.cellCount * 6 ];
            this.cellNames = new String[ this.cellCount ];
            this.linkData = new byte[ linkDataString.length() ];
            this.cellDescriptions = new String[ this.cellCount ];
            int offset = 0;
            String cellToken;
            // Each token holds four single hex digits (x, y, colour index and flag bits), then two
            // 2-digit hex bytes forming a 16-bit cell id, then the name and an optional
            // $description. For example, "3210012cGate$Old gate" gives x=3, y=2, colour 1, flags
            // 0, id 0x012c = 300, the name "Gate" and the description "Old gate".
            while ( ( cellToken = Game.canvas.nextToken() ) != null )
            {
                for ( int i = 0; i < 4; ++i )
                    this.cellData[ offset + i ] = (byte) Integer.parseInt( String.valueOf( cellToken.charAt( i ) ), 16 );
                this.cellData[ offset + 4 ] = (byte) Integer.parseInt( cellToken.substring( 4, 6 ), 16 );
                this.cellData[ offset + 5 ] = (byte) Integer.parseInt( cellToken.substring( 6, 8 ), 16 );
                final int cellId;
                // The id 65535 is never matched. If several cells share an id, the last one in the
                // list wins.
                if ( ( cellId = ( this.cellData[ offset + 5 ] & 0xFF ) + ( ( this.cellData[ offset + 4 ] & 0xFF ) << 8 ) ) == entryCellId && entryCellId != 65535 )
                    this.entryIndex = offset / 6;
                if ( cellId == exitCellId && exitCellId != 65535 )
                    this.exitIndex = offset / 6;
                final int descStart;
                final String description;
                if ( ( descStart = cellToken.indexOf( "$" ) ) != -1 )
                {
                    this.cellNames[ offset / 6 ] = cellToken.substring( 8, descStart );
                    description = cellToken.substring( descStart + 1 );
                }
                else
                {
                    this.cellNames[ offset / 6 ] = cellToken.substring( 8 );
                    description = "没有相关信息";
                }
                this.cellDescriptions[ offset / 6 ] = description;
                offset += 6;
            }
            // Each hex character becomes one byte. paint reads them in groups of four as x1, y1,
            // x2, y2 in cell units.
            for ( int i = 0; i < linkDataString.length(); ++i )
                this.linkData[ i ] = (byte) Integer.parseInt( String.valueOf( linkDataString.charAt( i ) ), 16 );
            // The cursor starts on the exit cell, otherwise on the entry cell, otherwise on cell
            // 0.
            if ( this.exitIndex != -1 )
                this.cursorIndex = this.exitIndex;
            else if ( this.entryIndex != -1 )
                this.cursorIndex = this.entryIndex;
            // The result is ignored. On a false result, cellSize falls back to defaultCellSize and
            // originX and originY keep their current values.
            this.layout();
            // The image is static and shared by every map screen. It is loaded once and reloaded
            // only after staticSuperCleaningRoutine clears it.
            if ( cursorImage == null )
                cursorImage = Game.loadImage( "mp" );
            // Removing the previous map screen keeps at most one map screen in the screen list.
            if ( Game.screenManager.mapScreen != null )
                Game.screenManager.screens.removeElement( Game.screenManager.mapScreen );
            if ( iconCellsString != null && !"".equals( iconCellsString ) )
            {
                // Icon names are '&'-separated and match cells in load order. A name not found in
                // Game.iconNames gives -1, for which paint draws the plain square. Cells past the
                // end of the list keep 0 from the new array.
                Game.canvas.tokenize( iconCellsString, 0, "&" );
                this.cellIcons = new int[ this.cellCount ];
                int iconCell = 0;
                String iconName;
                while ( ( iconName = Game.canvas.nextToken() ) != null )
                {
                    this.cellIcons[ iconCell ] = -1;
                    for ( int iconIdx = 0; iconIdx < Game.iconNames.length; ++iconIdx )
                    {
                        if ( iconName.equals( Game.iconNames[ iconIdx ] ) )
                        {
                            this.cellIcons[ iconCell ] = iconIdx;
                            break;
                        }
                    }
                    ++iconCell;
                }
            }
            Game.screenManager.mapScreen = this;
            Game.screenManager.screens.addElement( this );
            Game.selectedIndex = -1;
            return true;
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Every path returns -1000. While a menu popup is open all keys are ignored, so the menu alone
     * reacts to them.
     */
    public final int handleKey( int keyCode )
    {
        int action;
        if ( keyCode == -1000 || this.menuPopup != null )
        {
            action = -1000;
            return action;
        }
        if ( keyCode == -1000 )
        {
            action = -1000;
        }
        else
        {
            action = Game.canvas.getGameAction( keyCode );
        }
        // LEFT and RIGHT step through cells in load order, not screen order, and wrap at both
        // ends.
        if ( action == Canvas.LEFT )
        {
            --this.cursorIndex;
            if ( this.cursorIndex < 0 )
            {
                this.cursorIndex = this.cellCount - 1;
            }
        }
        else if ( action == Canvas.RIGHT )
        {
            ++this.cursorIndex;
            if ( this.cursorIndex > this.cellCount - 1 )
            {
                this.cursorIndex = 0;
            }
        }
        else if ( action == Canvas.UP )
        {
            this.moveCursor( true );
        }
        else if ( action == Canvas.DOWN )
        {
            this.moveCursor( false );
        }
        else if ( keyCode == Canvas.KEY_STAR )
        {
            // The star key only toggles whether paint draws the tooltip; the tooltip is still
            // rebuilt when the cursor moves.
            this.showTooltips = ! this.showTooltips;
        }
        else if ( keyCode == -7 )
        {
            if ( this.menuPopup != null )
            {
                Game.screenManager.screens.removeElement( this.menuPopup );
            }
            Game.screenManager.screens.removeElement( this );
            Game.screenManager.mapScreen = null;
        }
        else
        {
            // FIRE, or -6, the code handlePointer uses for the left soft key, opens the shared
            // menu. Any earlier popup is removed first, so only one stays on the stack.
            if ( action == Canvas.FIRE || keyCode == -6 )
            {
                if ( this.menuPopup != null )
                {
                    Game.screenManager.screens.removeElement( this.menuPopup );
                }
                this.menuPopup = Game.screenManager.openMenu( Game.screenManager.menuItems, true );
                action = -1000;
                return action;
            }
            action = -1000;
            return action;
        }
        action = -1000;
        return action;
    }

    /**
     * Elements that are arrays are skipped. A non-zero result removes the string and leaves i in
     * place so the next element slides under it, and a negative result stops the scan. With the
     * handleCommand shown, which always returns 1, every string element is consumed.
     */
    public final byte processCommands( final Vector vector )
    {
        for ( int i = 0; i < vector.size(); )
        {
            byte result = 0;
            if ( !vector.elementAt( i ).getClass().isArray() )
                result = this.handleCommand( (String) vector.elementAt( i ) );
            if ( result != 0 )
            {
                if ( vector.size() > i )
                    vector.removeElementAt( i );
                if ( result < 0 )
                    return result;
            }
            else
            {
                ++i;
            }
        }
        return 0;
    }

    /**
     * Commands are built from the cursor cell. For example, "map move" on map "town" with cell id
     * 300 sends "~map move town 300".
     */
    public final byte handleCommand( final String command )
    {
        if ( command.startsWith( "map move" ) )
        {
            // A flag byte equal to exactly 5 blocks movement: a message is queued and nothing is
            // sent.
            if ( this.cellData[ this.cursorIndex * 6 + 3 ] == 5 )
            {
                Game.messages.addElement( "<pmg>那个地方您尚未探索，请探索过再试。" );
            }
            else
            {
                final int cellId = ( this.cellData[ this.cursorIndex * 6 + 4 ] & 0xFF ) << 8 | ( this.cellData[ this.cursorIndex * 6 + 5 ] & 0xFF );
                Game.sendCommand( "~" + command + " " + this.mapName + " " + cellId );
                // Moving within any map other than "world" also pushes a MapLoadScreen over this
                // screen.
                if ( !this.mapName.equals( "world" ) )
                    Game.screenManager.screens.addElement( new MapLoadScreen( 1 ) );
            }
        }
        else if ( command.startsWith( "map " ) && !command.endsWith( " ?" ) )
        {
            final int cellId = ( this.cellData[ this.cursorIndex * 6 + 4 ] & 0xFF ) << 8 | ( this.cellData[ this.cursorIndex * 6 + 5 ] & 0xFF );
            Game.sendCommand( "~" + command + " " + this.mapName + " " + cellId );
        }
        this.menuPopup = null;
        return 1;
    }

    /**
     * Finds the bounding box of the cells and fits it to the screen. The start values of 100 and 0
     * lie outside the 0 to 15 range of a single hex digit, so the first cell always replaces them.
     */
    private boolean layout()
    {
        this.minCellX = 100;
        this.maxCellX = 0;
        this.minCellY = 100;
        this.maxCellY = 0;
        for ( int i = 0; i < this.cellCount; ++i )
        {
            if ( this.minCellX > this.cellData[ i * 6 ] )
                this.minCellX = this.cellData[ i * 6 ];
            if ( this.maxCellX < this.cellData[ i * 6 ] )
                this.maxCellX = this.cellData[ i * 6 ];
            if ( this.minCellY > this.cellData[ i * 6 + 1 ] )
                this.minCellY = this.cellData[ i * 6 + 1 ];
            if ( this.maxCellY < this.cellData[ i * 6 + 1 ] )
                this.maxCellY = this.cellData[ i * 6 + 1 ];
        }
        final int width = this.maxCellX - this.minCellX + 1;
        final int height = this.maxCellY - this.minCellY + 1;
        // cellSize is the smaller of the width and height fits, capped at 24. For example, a
        // 240-wide screen, availableHeight 292, x from 2 to 9 (width 8) and y from 1 to 12 (height
        // 12) give 30 and 24, so cellSize is 24.
        this.cellSize = Game.screenWidth / width;
        if ( this.cellSize > this.availableHeight / height )
            this.cellSize = this.availableHeight / height;
        this.cellSize = ( ( this.cellSize > 24 ) ? 24 : this.cellSize );
        // Below 5 pixels the map would be unreadable, so the fixed size is used and false is
        // returned with the origin left unchanged.
        if ( this.cellSize < 5 )
        {
            this.cellSize = this.defaultCellSize;
            return false;
        }
        // Centres the grid. With the numbers above and a 320-high screen with font height 16:
        // originX = 120 - 96 = 24, and originY = 152 - 144 = 8.
        this.originX = Game.screenWidth / 2 - width * this.cellSize / 2;
        this.originY = ( Game.screenHeight - Game.fontHeight ) / 2 - height * this.cellSize / 2;
        return true;
    }

    /**
     * up=true moves up. On the top row up wraps to the last cell, and on the bottom row down wraps
     * to the first.
     */
    private void moveCursor( final boolean up )
    {
        if ( this.cellData[ this.cursorIndex * 6 + 1 ] == this.minCellY && up )
        {
            this.cursorIndex = this.cellCount - 1;
            return;
        }
        if ( this.cellData[ this.cursorIndex * 6 + 1 ] == this.maxCellY && !up )
        {
            this.cursorIndex = 0;
            return;
        }
        // Squared grid distances from the cursor cell. The largest possible value is 15*15 + 15*15
        // = 450, so the starting bestDist of 10000 is beaten by any candidate.
        final int[] distances = new int[ this.cellCount ];
        for ( int i = 0; i < this.cellCount; ++i )
            distances[ i ] = ( this.cellData[ i * 6 ] - this.cellData[ this.cursorIndex * 6 ] ) * ( this.cellData[ i * 6 ] - this.cellData[ this.cursorIndex * 6 ] ) + ( this.cellData[ i * 6 + 1 ] - this.cellData[ this.cursorIndex * 6 + 1 ] ) * ( this.cellData[ i * 6 + 1 ] - this.cellData[ this.cursorIndex * 6 + 1 ] );
        int bestDist = 10000;
        int nearest = 0;
        int scanIdx = this.cursorIndex;
        // Only cells after the cursor in load order are scanned, or before it for up, and only
        // cells on a different row count. If none qualifies, the cursor goes to cell 0. For
        // example, from (3,2) moving down, a later cell at (3,3) with distance 1 beats one at
        // (5,4) with distance 8.
        while ( ( scanIdx += ( up ? -1 : 1 ) ) >= 0 && scanIdx < this.cellCount )
            if ( bestDist > distances[ scanIdx ] && this.cellData[ scanIdx * 6 + 1 ] != this.cellData[ this.cursorIndex * 6 + 1 ] )
            {
                nearest = scanIdx;
                bestDist = distances[ scanIdx ];
            }
        this.cursorIndex = nearest;
    }

    /**
     * cursorImage is a strip of 16x16 frames. Clipping to one tile and shifting the image left by
     * frame*16 shows only that frame, so callers must reset the clip afterwards.
     */
    private static void drawCursor( final Graphics graphics, final int tx, final int ty, final int frame )
    {
        graphics.setClip( tx, ty, 16, 16 );
        graphics.drawImage( cursorImage, tx - frame * 16, ty, Graphics.TOP | Graphics.LEFT );
    }

    public final void paint( final Graphics graphics )
    {
        Game.canvas.drawBackground( graphics, "tou5", 0, 0, Game.screenWidth, Game.screenHeight );
        graphics.setClip( 0, 0, Game.screenWidth, Game.screenHeight );
        graphics.setColor( 16777215 );
        // Links are drawn first so the cell squares cover their ends. Each endpoint is shifted by
        // cellSize/3 towards the square's middle.
        for ( int link = 0; link < this.linkData.length / 4; ++link )
        {
            final int x1 = this.cellSize * ( this.linkData[ link * 4 ] - this.minCellX ) + this.cellSize / 3;
            final int y1 = this.cellSize * ( this.linkData[ link * 4 + 1 ] - this.minCellY ) + this.cellSize / 3;
            final int x2 = this.cellSize * ( this.linkData[ link * 4 + 2 ] - this.minCellX ) + this.cellSize / 3;
            final int y2 = this.cellSize * ( this.linkData[ link * 4 + 3 ] - this.minCellY ) + this.cellSize / 3;
            graphics.drawLine( this.originX + x1, this.originY + y1, this.originX + x2, this.originY + y2 );
        }
        for ( int i = 0; i < this.cellCount; ++i )
        {
            final int tx = this.cellSize * ( this.cellData[ i * 6 ] - this.minCellX ) + this.originX;
            final int ty = this.cellSize * ( this.cellData[ i * 6 + 1 ] - this.minCellY ) + this.originY;
            // The coloured square is drawn only outside safe zones and only for cells without an
            // icon.
            if ( !this.safeZone && ( this.cellIcons == null || this.cellIcons[ i ] == -1 ) )
            {
                // Flag bit 2 overrides the palette colour.
                if ( ( this.cellData[ i * 6 + 3 ] & 0x4 ) > 0 )
                {
                    graphics.setColor( 12632256 );
                }
                else
                {
                    graphics.setColor( this.palette[ this.cellData[ i * 6 + 2 ] & 0xF ] );
                }
                graphics.fillRect( tx, ty, this.cellSize * 3 / 4, this.cellSize * 3 / 4 );
                graphics.setColor( 0 );
                graphics.drawRect( tx, ty, this.cellSize * 3 / 4, this.cellSize * 3 / 4 );
            }
            // Flag bit 0 puts cursor frame 1 at the cell's centre.
            if ( ( this.cellData[ i * 6 + 3 ] & 0x1 ) > 0 )
            {
                drawCursor( graphics, tx + this.cellSize / 2, ty + this.cellSize / 2, 1 );
                graphics.setClip( 0, 0, Game.screenWidth, Game.screenHeight );
            }
            if ( this.cellIcons != null )
            {
                Game.canvas.drawIcon( graphics, tx, ty, this.cellIcons[ i ], tx + 1, Game.screenWidth );
                graphics.setClip( 0, 0, Game.screenWidth, Game.screenHeight );
            }
            // Markers take two characters per cell. 'n' ends that cell's markers, and '?' is
            // skipped but keeps its slot. Digits are placed from the left at tx+4 and tx+11,
            // because 18 - 2*7 = 4.
            if ( this.cellMarkers != null && !"".equals( this.cellMarkers ) )
            {
                final String markers = this.cellMarkers.substring( i * 2, i * 2 + 2 );
                for ( int j = 0; j < markers.length() && markers.charAt( j ) != 'n'; ++j )
                {
                    if ( markers.charAt( j ) != '?' )
                    {
                        Game.canvas.drawDigit( graphics, tx + 18 - markers.length() * 7 + j * 7, ty + 8, Integer.parseInt( new StringBuffer().append( "" ).append( markers.charAt( j ) ).toString() ) );
                    }
                }
            }
        }
        final int tx = this.cellSize * ( this.cellData[ this.cursorIndex * 6 ] - this.minCellX ) + this.originX;
        final int ty = this.cellSize * ( this.cellData[ this.cursorIndex * 6 + 1 ] - this.minCellY ) + this.originY;
        // The selection frame blinks, shown in 3 of every 5 frames.
        if ( Game.frameCounter % 5 < 3 )
        {
            graphics.setClip( 0, 0, Game.screenWidth, Game.screenHeight );
            graphics.setColor( 10551200 );
            final int frameSize = this.cellSize * 3 / 4 + 4;
            graphics.drawRect( tx - 2, ty - 2, frameSize, frameSize );
            graphics.drawRect( tx - 3, ty - 3, frameSize + 2, frameSize + 2 );
        }
        int tx2;
        int ty2;
        if ( this.entryIndex >= 0 )
        {
            tx2 = this.cellSize * ( this.cellData[ this.entryIndex * 6 ] - this.minCellX ) + this.originX;
            ty2 = this.cellSize * ( this.cellData[ this.entryIndex * 6 + 1 ] - this.minCellY ) + this.originY;
            // The entry cell gets frame 0 and the exit cell frame 2, offset differently so that
            // both can show on one cell.
            drawCursor( graphics, tx2 + this.cellSize / 4 - 12, ty2 + this.cellSize / 2, 0 );
        }
        if ( this.exitIndex >= 0 )
        {
            tx2 = this.cellSize * ( this.cellData[ this.exitIndex * 6 ] - this.minCellX ) + this.originX;
            ty2 = this.cellSize * ( this.cellData[ this.exitIndex * 6 + 1 ] - this.minCellY ) + this.originY;
            drawCursor( graphics, tx2 + this.cellSize / 2 - 12, ty2 + this.cellSize / 2 - 8, 2 );
        }
        graphics.setClip( 0, 0, Game.screenWidth, Game.screenHeight );
        graphics.setColor( 0 );
        // Each text line is drawn in black one pixel down and right, then in white, to give a
        // shadow.
        graphics.drawString( this.title, 1, 1, Graphics.TOP | Graphics.LEFT );
        graphics.setColor( 16777215 );
        graphics.drawString( this.title, 0, 0, Graphics.TOP | Graphics.LEFT );
        final int width = Game.font.stringWidth( this.cellNames[ this.cursorIndex ] );
        final int cToX = ( Game.screenWidth - width ) / 2;
        final int cToY;
        graphics.setColor( 0 );
        graphics.drawString( this.cellNames[ this.cursorIndex ], cToX, ( cToY = Game.screenHeight - Game.fontHeight - 2 ) + 1, Graphics.TOP | Graphics.LEFT );
        graphics.setColor( 16777215 );
        graphics.drawString( this.cellNames[ this.cursorIndex ], cToX, cToY, Graphics.TOP | Graphics.LEFT );
        // Soft-key labels and press state are reset only while no menu popup is open.
        if ( this.menuPopup == null )
        {
            Game.leftSoftKeyPress = -100;
            Game.rightSoftKeyPress = -100;
            Game.canvas.drawSoftKeys( graphics, "选择", "退出", false );
        }
        if ( !this.safeZone )
        {
            // Frame 4 in the top-right corner is shown only outside safe zones.
            drawCursor( graphics, Game.screenWidth - 24, 8, 4 );
        }
        // The tooltip is rebuilt only when the cursor changes cell; the starting tooltipIndex of
        // -1 forces the first build. Its height grows by the wrapped height of the description.
        if ( this.tooltipIndex != this.cursorIndex )
        {
            ( this.tooltip = new MapLoader() ).width = Game.screenWidth - 14;
            final MapLoader tooltip = this.tooltip;
            tooltip.height += this.tooltip.wrapText( this.cellDescriptions[ this.cursorIndex ], '0', this.tooltip.width );
            this.tooltip.scrollOffset = 0;
            this.tooltip.padding = 7;
            this.tooltipIndex = this.cursorIndex;
        }
        if ( this.tooltip != null && this.showTooltips )
        {
            // The tooltip goes to the half away from the cursor: a cursor in the upper half places
            // it at the bottom, 28 pixels above the screen edge, otherwise it is placed 20 pixels
            // from the top.
            if ( this.cellData[ this.cursorIndex * 6 + 1 ] <= ( this.minCellY + this.maxCellY ) / 2 )
            {
                this.tooltip.top = Game.screenHeight - 28 - this.tooltip.height;
                this.tooltip.bottom = Game.screenHeight - 28;
            }
            else
            {
                this.tooltip.top = 20;
                this.tooltip.bottom = this.tooltip.top + this.tooltip.height;
            }
            this.tooltip.paint( graphics );
        }
    }

    // pointer

    public final int[] handlePointer( final int[] startPos )
    {
        if ( startPos != null && Game.isLeftSoftKeyTouched( startPos ) )
        {
            this.handleKey( -6 );
            return null;
        }
        if ( startPos != null && Game.isRightSoftKeyTouched( startPos ) )
        {
            this.handleKey( -7 );
            return null;
        }
        // Each cell's hit box is 18x18 from its top-left corner, whatever cellSize is.
        for ( int i = 0; i < this.cellCount; ++i )
        {
            final int tx = this.cellSize * ( this.cellData[ i * 6 ] - this.minCellX ) + this.originX;
            final int ty = this.cellSize * ( this.cellData[ i * 6 + 1 ] - this.minCellY ) + this.originY;
            if ( startPos != null )
            {
                if ( Game.isInRect( startPos, tx, ty, 18, 18 ) )
                {
                    // The first tap on a cell moves the cursor to it. A tap on the cell already
                    // selected opens the menu and at once passes -6 to it.
                    if ( this.cursorIndex != i )
                    {
                        this.cursorIndex = i;
                    }
                    else
                    {
                        if ( this.menuPopup != null )
                        {
                            Game.screenManager.screens.removeElement( this.menuPopup );
                        }
                        ( this.menuPopup = Game.screenManager.openMenu( Game.screenManager.menuItems, true ) ).handleKey( -6 );
                    }
                    return null;
                }
                continue;
            }
            else
            {
                // Holding on a cell for a pressDuration above 7 opens the menu the same way.
                // pressedPointer is cleared so that the same hold does not open it again.
                if ( Game.pressedPointer != null && Game.isInRect( Game.pressedPointer, tx, ty, 18, 18 ) && Game.pressDuration > 7 )
                {
                    if ( this.menuPopup != null )
                    {
                        Game.screenManager.screens.removeElement( this.menuPopup );
                    }
                    ( this.menuPopup = Game.screenManager.openMenu( Game.screenManager.menuItems, true ) ).handleKey( -6 );
                    Game.pressedPointer = null;
                    return null;
                }
                continue;
            }
        }
        // A null result means the pointer was consumed. Otherwise the tap goes to
        // Game.handleScreenPointer, and startPos is returned if that does not consume it.
        return ( startPos != null && Game.handleScreenPointer( this ) ) ? null : startPos;
    }

    public static Image cursorImage;

    public String title;

    public int cellCount;
    /**
     * Six bytes per cell: x, y, colour index, flag bits, and the high and low bytes of the cell
     * id.
     */
    public byte[] cellData;
    public String[] cellNames;
    public byte[] linkData;
    /**
     * Indices into the cell arrays, or -1 when the body names no matching cell.
     */
    public int entryIndex;
    public int exitIndex;

    public int cursorIndex;

    public String mapName;
    public int minCellX;
    public int minCellY;
    public int maxCellX;
    public int maxCellY;

    public int cellSize;

    public int originX;
    public int originY;

    public int defaultCellSize;
    public int availableHeight;
    public int[] palette;
    public String cellMarkers;

    public boolean safeZone;

    /**
     * Null when no icon list was given; otherwise an index into Game.iconNames per cell, or -1.
     */
    public int[] cellIcons;

    public MenuPopup menuPopup;

    public String[] cellDescriptions;
    public MapLoader tooltip;
    /**
     * Cell whose description the tooltip currently holds; -1 until the first paint.
     */
    public int tooltipIndex;

    public boolean showTooltips;

    static
    {
        MultiME.classLoaded( "s" );
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded( "s" );
    }

    /**
     * Clearing the shared image makes the next load call Game.loadImage again.
     */
    public static void staticSuperCleaningRoutine()
    {
        cursorImage = null;
    }
}
