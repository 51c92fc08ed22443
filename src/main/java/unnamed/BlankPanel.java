/*
 * Paints nothing and keeps no state; taps on two 20x20 boxes at the right edge become key codes 50
 * and 56, and key -7 removes this screen from Game.instance.screens.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class BlankPanel implements Screen {
    static {
        MultiME.classLoaded( "bi" );
    }

    public BlankPanel() {
        new Vector();
        new Vector();
        new Vector();
        new Vector();
    }

    public final void paint( Graphics g ) {
    }

    public final int[] handlePointer(int[] event) {
        if (event != null) {
            // A tap that Game.consumeTap takes for this screen ends the handling here.
            if (Game.consumeTap(this)) {
                return null;
            }
            // The top box rises by frameCount % 4 pixels, so it moves with the frame counter; e.g.
            // frame 6 puts its top at y 18.
            if (Game.hitRect(event, Game.screenWidth - 20, 20 - (Game.frameCount % 4), 20, 20)) {
                handleKey(50);
                return null;
            } else if (Game.hitRect(event, Game.screenWidth - 20, (Game.screenHeight - 20) + (Game.frameCount % 4), 20, 20)) {
                handleKey(56);
                return null;
            }
        }
        // Handled taps return null; any other event is returned unchanged.
        return event;
    }

    public final int handleKey( int eventId ) {
        Game.mapKey( eventId );
        if( eventId != '0' && eventId == -7 ) {
            Game.instance.screens.removeElement( this );
        }
        // Every key returns -1000.
        return -1000;
    }

    public final byte getState( Vector events ) {
        return 0;
    }

    public final void parseTags( String tagString ) {
        int tValue;
        int pos = 8;
        int contentEnd = TextMarkup.headerEnd( tagString );
        // The scan starts at 8 and stops when no ')' follows (pos is then 0). A "(t:" value must
        // parse as an integer.
        while( pos > 0 && pos < contentEnd ) {
            if( tagString.startsWith( "(t:", pos ) ) {
                // Each tag value runs from just after its prefix up to the next ')'.
                tValue = Integer.parseInt( tagString.substring( pos + 3, tagString.indexOf( ')', pos ) ) );
            } else if( tagString.startsWith( "(name:", pos ) ) {
                String nameValue = tagString.substring( pos + 6, tagString.indexOf( ')', pos ) );
            }
            pos = tagString.indexOf( ')', pos ) + 1;
        }
    }

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded( "bi" );
    }
}
