/*
 * Sends map lines that give a header cached under a key, followed by the start cell, end cell, key
 * and cell data; map() waits for the resulting MapPanel. The tests check movement between cells
 * with game-action keys, the move command and its loading transition, a cache miss that makes the
 * client ask the server, closing a popup, target icons, and a wipe that removes itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MapTest {
    // Key "town": cells 10 (start of the first line), 11, 12 (its end) and 13 (flag 5), no
    // target names, so every cell is a plain square.
    private static final String TOWN = "<map>town\u0017\u65b0\u624b\u6751|4,1121000A\u6751\u53e3$\u5165\u53e3,"
            + "3130000B\u5e7f\u573a,5140000C\u94c1\u5320\u94fa,3325000D\u540e\u5c71|113131513133\u0016";

    private static MapPanel map() {
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return ClientHarness.top() instanceof MapPanel;
            }
        });
        return (MapPanel) ClientHarness.top();
    }

    /**
     * Exactly one panel, the map, shows that the loading transition has gone.
     */
    private static void waitUntilOnlyTheMapIsOpen() {
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return AppMidlet.ui.panels.size() == 1 && ClientHarness.top() instanceof MapPanel;
            }
        });
    }

    @Test
    public void mapMoveSendsItsCommandAndTheNextMapLineEndsTheLoadingScreen() throws Exception {
        ClientHarness.reset();
        // Cells 10 to 13 are indexes 0 to 3: with "10|12" the current cell is index 2 (cell 12);
        // later, "11|65535" gives index 1 and endIndex -1, and "10|65535" gives index 0.
        ClientHarness.send(TOWN + "10|12|town||1n2n3n45");
        MapPanel first = map();
        assertEquals(2, first.currentIndex);
        // RIGHT moves from index 2 to index 3 (cell 13).
        ClientHarness.key(AppMidlet.ui.getKeyCode(Canvas.RIGHT));
        assertEquals(3, first.currentIndex);
        // Up goes to the nearest cell on another row: (3,1) from (3,3).
        ClientHarness.key(AppMidlet.ui.getKeyCode(Canvas.UP));
        assertEquals(1, first.currentIndex);
        // The first -6 opens the popup; the second confirms, sending a move to cell 11 (index 1)
        // on map town.
        ClientHarness.key(-6);
        assertTrue(ClientHarness.top() instanceof Popup);
        ClientHarness.key(-6);
        assertEquals("~map move town 11", ClientHarness.expect("~map"));
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                // After the move the client shows a TransitionPanel with effect 100 until the next
                // map line arrives.
                return ClientHarness.top() instanceof TransitionPanel && ((TransitionPanel) ClientHarness.top()).effectType == 100;
            }
        });
        // The bare key reuses the cached header; the new map has a start cell and no end cell.
        ClientHarness.send("<map>town\u001611|65535|town||");
        waitUntilOnlyTheMapIsOpen();
        // The incoming map line clears the loading flag.
        assertTrue(!AppMidlet.loadingMap);
        assertEquals(1, ((MapPanel) ClientHarness.top()).currentIndex);
        assertEquals(-1, ((MapPanel) ClientHarness.top()).endIndex);
    }

    @Test
    public void aKeyTheCacheLacksAsksTheServerForTheMap() throws Exception {
        ClientHarness.reset();
        // No header for cave has been cached, so instead of opening a panel the client asks for it
        // with "mps e cave".
        ClientHarness.send("<map>cave\u001610|65535|cave||");
        assertEquals("mps e cave", ClientHarness.expect("mps"));
        assertTrue(AppMidlet.ui.panels.isEmpty());
    }

    @Test
    public void aPopupClosedWithItsBackKeyLeavesTheMapTakingKeys() throws Exception {
        ClientHarness.reset();
        ClientHarness.send(TOWN + "10|65535|town||");
        final MapPanel town = map();
        // -6 opens the popup and -7 closes it; the wait covers the map dropping its popup
        // reference.
        ClientHarness.key(-6);
        ClientHarness.key(-7);
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return town.popup == null;
            }
        });
        ClientHarness.key(AppMidlet.ui.getKeyCode(Canvas.RIGHT));
        // Moving from index 0 to 1 shows that keys reach the map again.
        assertEquals(1, town.currentIndex);
    }

    @Test
    public void aTargetNamedByAnIconNumberGetsThatIcon() throws Exception {
        ClientHarness.reset();
        // Renames the key to fort and adds a target field before the end marker; cell 0 gets icon
        // 3 and cell 1, with no target, gets -1.
        ClientHarness.send(TOWN.replace("town\u0017", "fort\u0017").replace("\u0016", "|3&nobody&&\u0016") + "10|65535|fort||");
        MapPanel fort = map();
        assertEquals(3, fort.cellTargets[0]);
        assertEquals(-1, fort.cellTargets[1]);
    }

    @Test
    public void aWipeRemovesItselfWhenDone() throws Exception {
        ClientHarness.reset();
        // Added straight to the stack to check that the wipe removes itself, with no server line
        // involved.
        final TransitionPanel wipe = new TransitionPanel(2);
        AppMidlet.ui.panels.addElement(wipe);
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return !AppMidlet.ui.panels.contains(wipe);
            }
        });
    }
}
