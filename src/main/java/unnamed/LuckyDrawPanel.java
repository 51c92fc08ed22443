/*
 * Plays a three-row reel over items: each paint shows rows scrollPos-1 to scrollPos+1 with the
 * middle one highlighted, then advances scrollPos, slowing near the end. Once scrollPos reaches
 * size-2 the reel stops and a prompt and an animated button icon appear. After that handleKey
 * closes the panel and sends "lucky over" on any key but -1000, or paint calls it after 100
 * further paints. headerItem must be set and items must hold at least three entries before the
 * first paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class LuckyDrawPanel implements Panel {
    public ChatLine                 headerItem;
    public Vector                   items          = new Vector();
    public String                   background;
    public int                      pageIndex      = 0;
    public int                      pageCount      = 1;
    public int                      scrollPos      = 1;
    public String                   buttonText;
    public AnimatedIcon             buttonImage;
    public int                      idleTicks      = 0;
    
    public final int handleKey( int eventId ) {
        // Keys are ignored while the reel still moves, and -1000 never closes it.
        if( scrollPos >= items.size() - 2 && eventId != -1000 ) {
            AppMidlet.ui.panels.removeElement(this);
            AppMidlet.sendCommand( "lucky over" );
        }

        return -1000;
    }

    public final int[] handlePointer(int[] event) {
        return null;
    }

    public final byte getMode( Vector events ) {
        return 0;
    }

    static {
        MultiME.classLoaded( "bg" );
    }

    public final void paint( Graphics g ) {
        if( scrollPos >= items.size() - 2 ) {
            // Counts paints after the stop; from 100 on, each paint calls handleKey, which closes
            // the panel.
            idleTicks++;
            if( idleTicks >= 100 ) {
                handleKey( 100 );
            }
        }

        if( background != null ) {
            AppMidlet.ui.drawImage( g, background, 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight );
        }

        // Centres a block about 150 pixels tall; e.g. screen height 320 gives y 85.
        int y = (AppMidlet.screenHeight - 150) / 2;
        AppMidlet.ui.drawFrame( g, 5, y, AppMidlet.screenWidth - 10, 29, 1 );
        headerItem.maxWidth = AppMidlet.screenWidth - 10;
        headerItem.draw( g, 0xffffff, AppMidlet.screenWidth / 2 - headerItem.width / 2, y + (29 - headerItem.height) / 2, true );
        AppMidlet.ui.drawFrame( g, 5, y + 30, AppMidlet.screenWidth - 10, 100, 0 );
        g.setColor( 0xa89168 );
        // This band sits behind the middle row at y + 60.
        g.fillRoundRect( 10, 60 + y, AppMidlet.screenWidth - 21, 30, 5, 5 );
        for( int i = 0; i < 3; i++ ) {
            ChatLine item = ( ChatLine ) items.elementAt( scrollPos - 1 + i );
            if( i == 1 ) {
                item.highlighted = true;
            }
            item.draw( g, 0, AppMidlet.screenWidth / 2 - item.width / 2, y + 30 + i * 30, false );
            item.highlighted = false;
        }
        if( scrollPos < items.size() - 2 ) {
            // Near the end of the list the scrolling slows down step by step
            if( scrollPos < items.size() - 6 ) {
                scrollPos++;
            } else if( pageIndex < pageCount ) {
                pageIndex++;
            } else {
                pageCount++;
                pageIndex = 0;
                scrollPos++;
            }
        } else {
            y += 100;
            AppMidlet.ui.drawFrame( g, 5, y + 30, AppMidlet.screenWidth - 10, AppMidlet.fontHeight + 6, 0 );
            g.setColor( 0xd85f7e );
            g.fillRect( 10, 3 + y + 30, AppMidlet.screenWidth - 20, AppMidlet.fontHeight );
            g.setColor( 0xffffff );
            g.drawString( "按5键继续", AppMidlet.screenWidth / 2, 3 + y + 30, Graphics.HCENTER | Graphics.TOP );
            // The icon name comes from the "button" property, or "15" when it is missing or empty;
            // the icon is loaded on one paint and drawn from the next, animated by AppMidlet.tick.
            buttonText = AppMidlet.getProperty( "button" );
            if( buttonText == null || "".equals( buttonText ) ) {
                buttonText = "15";
            }
            if( buttonImage == null ) {
                buttonImage = Actor2.loadIcon( buttonText );
            } else {
                buttonImage.drawFrame( g, AppMidlet.screenWidth - 33, y + 53, 0, AppMidlet.tick );
            }
        }
    }

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded( "bg" );
    }
}
