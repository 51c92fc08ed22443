/*
 * Tests the point-allocation list that list lines open, and the lucky draw. openList resets, sends
 * the line and waits for an ItemListScreen. value reads an entry's points and checks that they
 * equal its shown value minus 5*(entry+1), which matches base values 5, 10 and 15. Tests move
 * between entries with UP and DOWN, change points with LEFT and RIGHT, and check the line the
 * client sends on -6 or -7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PointsTest {
    private static int code(int action) {
        return AppMidlet.ui.getKeyCode(action);
    }

    // ClientHarness.expect's condition removes the line it finds, so waitFor's final check fails.
    private static void sent(final String line) {
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return ClientHarness.received().contains(line);
            }
        });
    }

    /**
     * Resetting here gives each list test a fresh stack and an empty received vector.
     */
    private static ItemListScreen openList(String line) throws Exception {
        ClientHarness.reset();
        ClientHarness.send(line);
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return ClientHarness.top() instanceof ItemListScreen;
            }
        });
        return (ItemListScreen) ClientHarness.top();
    }

    private static int value(ItemListScreen list, int entry) {
        // firstItemIndex skips the header items, so entry 0 is the first entry that takes points.
        ChatLine item = (ChatLine) list.items.elementAt(list.firstItemIndex + entry);
        // For example, Agi (base 10) showing "12" holds 12 - 5*2 = 2 points.
        assertEquals(Integer.parseInt(item.valueText) - 5 * (entry + 1), item.points);
        return item.points;
    }

    @Test
    public void listLineOpensPanelAndOkSendsCaptionWithPoints() throws Exception {
        // Prefix train, a label, a pool of 3, icon tou 5, and a header with a paragraph; Agi
        // carries detail text after '$'.
        ItemListScreen list = openList("<list(x:train)(b:pts: )(p:3)(t:c)(tou:5)>Head\u001dA paragraph\u001e|[5]Str|[10]Agi$more about agility|[15]Luck");
        // The header takes index 0, so entries start at index 1.
        assertEquals(1, list.firstItemIndex);
        assertEquals("tou5", list.iconName);
        // Item 2 is Agi, the entry given detail text.
        assertTrue(list.headerItem != null && ((ChatLine) list.items.elementAt(2)).detail != null);
        // DOWN to Agi, RIGHT twice for 2 points, UP to Str, UP again wrapping to Luck, RIGHT for
        // 1: the pool of 3 is spent as 0, 2 and 1.
        ClientHarness.key(code(Canvas.DOWN));
        ClientHarness.key(code(Canvas.RIGHT));
        ClientHarness.key(code(Canvas.RIGHT));
        ClientHarness.key(code(Canvas.UP));
        ClientHarness.key(code(Canvas.UP));
        ClientHarness.key(code(Canvas.RIGHT));
        ClientHarness.key(-6);
        // Each entry's points follow the prefix and a space, each followed by a comma.
        sent("train 0,2,1,");
        assertFalse(AppMidlet.ui.panels.contains(list));
    }

    @Test
    public void pointsPlusPoolStayConstantAndReadOnlyEntriesDoNotMove() throws Exception {
        // Pool 2 and group a; entry 1, Agi, is the read-only one.
        ItemListScreen list = openList("<list(x:train)(p:2)(g:a)>|[5]Str|[10]Agi\u001f");
        // The g option records one group, which the cancel below removes again.
        assertEquals(1, AppMidlet.groupHistory.size());
        // LEFT at zero points leaves the entry at 0.
        ClientHarness.key(code(Canvas.LEFT));
        assertEquals(0, value(list, 0));
        assertEquals(2, list.pointsLeft);
        // One press and two repeats ask for three points, but the pool of 2 stops it at 2 with 0
        // left.
        AppMidlet.ui.keyPressed(code(Canvas.RIGHT));
        AppMidlet.ui.keyRepeated(code(Canvas.RIGHT));
        AppMidlet.ui.keyRepeated(code(Canvas.RIGHT));
        AppMidlet.ui.keyReleased(code(Canvas.RIGHT));
        assertEquals(2, value(list, 0));
        assertEquals(0, list.pointsLeft);
        // LEFT gives a point back to the pool, so points plus pool stays at 2.
        ClientHarness.key(code(Canvas.LEFT));
        assertEquals(1, value(list, 0));
        assertEquals(1, list.pointsLeft);
        ClientHarness.key(code(Canvas.DOWN));
        // RIGHT on the read-only entry leaves it at 0 and the pool at 1.
        ClientHarness.key(code(Canvas.RIGHT));
        assertEquals(0, value(list, 1));
        assertEquals(1, list.pointsLeft);
        // Key -7 sends "cl", clears the group history and closes the panel.
        ClientHarness.key(-7);
        sent("cl");
        assertEquals(0, AppMidlet.groupHistory.size());
        assertFalse(AppMidlet.ui.panelOpen);
    }

    @Test
    public void tapOnAScrolledListWithAParagraphSelectsTheRowItHits() throws Exception {
        // A paragraph, then 20 entries each worth 1, so the list has to scroll.
        StringBuilder line = new StringBuilder("<list(x:addpt)(p:9)>\u8bf4\u660e\u001e");
        for (int i = 0; i < 20; i++) {
            line.append("|[1]\u5c5e\u6027").append(i);
        }
        final ItemListScreen list = openList(line.toString());
        // Up from the first entry wraps to the last, and the list scrolls down to show it, by what
        // the last paint drew.
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return list.lastDrawnIndex > list.firstItemIndex;
            }
        });
        ClientHarness.key(code(Canvas.UP));
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return list.firstVisibleIndex > list.firstItemIndex && list.lastDrawnIndex == list.items.size() - 1;
            }
        });
        // The tap lands two pixels below listEndY, and the selection is expected to be the first
        // visible entry, counted from firstItemIndex.
        int y = list.listEndY + 2;
        AppMidlet.ui.pointerPressed(5, y);
        AppMidlet.ui.pointerReleased(5, y);
        assertEquals(list.firstVisibleIndex - list.firstItemIndex, list.selectedIndex);
    }

    @Test
    public void luckyLineOpensDrawThatStopsAndReportsOverOnKey() throws Exception {
        ClientHarness.reset();
        // Option bg sets the background; the title is followed by five items.
        ClientHarness.send("<lucky(bg:tou7)>Draw|a|b|c|d|e");
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return ClientHarness.top() instanceof LuckyDrawPanel;
            }
        });
        final LuckyDrawPanel draw = (LuckyDrawPanel) ClientHarness.top();
        assertEquals("tou7", draw.background);
        assertEquals(5, draw.items.size());
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                // The key is pressed only once the scroll has reached position 3 and the button
                // image has loaded.
                return draw.scrollPos == 3 && draw.buttonImage != null;
            }
        });
        // FIRE sends "lucky over" and returns the client to the walking scene.
        ClientHarness.key(code(Canvas.FIRE));
        sent("lucky over");
        assertTrue(ClientHarness.top() instanceof WalkScene);
    }
}
