/*
 * Checks that key -7 in the walking scene opens the quit note, and that a second press stops the
 * UI's run loop.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitScreenTest {
    @Test
    public void rightSoftKeyInSceneShowsQuitNoteAndSecondOneEndsTheMidlet() throws Exception {
        ClientHarness.reset();
        ClientHarness.key(-7);
        assertTrue(ClientHarness.top() instanceof ExitScreen);
        ClientHarness.key(-7);
        ClientHarness.waitFor(() -> !AppMidlet.ui.running);
    }
}
