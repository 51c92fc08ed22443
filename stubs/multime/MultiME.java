/*
 * Stand-in for the MultiME runtime (not served by any registry): only the members the program
 * calls. It records the classes that report their load and owns no commands of its own.
 */
package multime;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class MultiME {
    /** Names reported through classLoaded, in order. */
    public static final Vector loaded = new Vector();

    public static void classLoaded(String name) {
        loaded.addElement(name);
    }

    /** True when the command is MultiME's own; this stand-in has none. */
    public static boolean previewCommandAction(Object listener, Command cmd, Displayable d) {
        return false;
    }
}
