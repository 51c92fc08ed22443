/*
 * Stand-in for the MultiME runtime's display wrapper: setCurrent goes to the MIDlet's Display.
 */
package multime;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class FakeDisplay {
    private final Display display;

    public FakeDisplay(Display display) {
        this.display = display;
    }

    public void setCurrent(Displayable d) {
        display.setCurrent(d);
    }
}
