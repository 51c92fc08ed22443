/*
 * Tests that drive the client through ClientHarness. Each test resets the harness, feeds it lines
 * as if they came from the server, and presses keys. It then checks what the scene shows, which
 * screen is on top and what the client sends back. The ground test instead paints the current
 * screen into an off-screen image and samples single pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SceneTest {
    /**
     * Counts the lines held by AppMidlet's message list; tests wait on this count to see that
     * server lines were shown.
     */
    private static int linesShown() {
        return AppMidlet.messages.messageList.lines.size();
    }

    @Test
    public void messageLinesFromTheServerAreShownInTheScene() throws Exception {
        ClientHarness.reset();
        ClientHarness.send("<msg>\u6b22\u8fce");
        ClientHarness.send("<pmg(g:z)>\u63d0\u793a");
        ClientHarness.waitFor(() -> linesShown() == 2);
    }

    @Test
    public void menuLineOpensPopupAndTheChosenEntrySendsItsCommand() throws Exception {
        ClientHarness.reset();
        // The menu line carries a prompt and then '|'-separated entries, each a bracketed command
        // followed by its label; choosing an entry is expected to send only the bracketed text.
        ClientHarness.send("<menu(tou:5)>\u8bf7\u9009\u62e9|[look around]\u770b|[talk npc]\u8bf4");
        ClientHarness.waitFor(() -> ClientHarness.top() instanceof Popup);
        ClientHarness.key(-2);
        ClientHarness.key(-6);
        assertEquals("talk npc", ClientHarness.expect("talk"));
        assertTrue(!(ClientHarness.top() instanceof Popup));
    }

    @Test
    public void escEntryIsHandledAsALocalLineAndNotSent() throws Exception {
        ClientHarness.reset();
        // This entry's bracketed command begins with ESC, so choosing it is expected to add one
        // shown line and send nothing.
        ClientHarness.send("<menu(tou:5)>\u9009|[\u001b<msg>\u672c\u5730]\u672c\u5730");
        ClientHarness.waitFor(() -> ClientHarness.top() instanceof Popup);
        ClientHarness.key(-6);
        ClientHarness.waitFor(() -> linesShown() == 1);
        assertEquals(0, ClientHarness.received().size());
    }

    @Test
    public void groundIsDrawnFromTileRecordsWithTheirPalettePatch() throws Exception {
        ClientHarness.reset();
        Image image = Image.createImage(AppMidlet.screenWidth, AppMidlet.screenHeight);
        AppMidlet.currentScreen.paint(image.getGraphics());
        // A one-element buffer reads exactly one pixel at the given x and y; masking with 0xffffff
        // drops the alpha byte before the colours are compared.
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertTrue((pixel[0] & 0xffffff) == 0x3c8c3c || (pixel[0] & 0xffffff) == 0x2e6e2e);
        // Tile 1 (rows 2, 6, ...) takes its colours from /d/1.tij1, not from its own record.
        image.getRGB(pixel, 0, 1, 0, 40, 1, 1);
        assertTrue((pixel[0] & 0xffffff) == 0x307030 || (pixel[0] & 0xffffff) == 0x509040);
    }
}
