/*
 * Tests the dialogs the server opens: text dialogs, forms, the whisper box and overlays. Each is
 * opened by sending a tagged line and recognised by the panel type that comes on top. Keys -6 and
 * -7 are pressed directly, and the client's replies are checked with expect. paintsPixel renders a
 * panel into an off-screen image and scans a rectangle for a masked colour, so tests can check
 * what a panel draws. Form edits go through the platform TextBox, so waitForCurrent polls the
 * Display until it has switched.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class DialogsTest {
    /**
     * isInstance is false for null, so an empty panel stack just keeps the wait going.
     */
    private static void waitForTop(final Class<?> type) {
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return type.isInstance(ClientHarness.top());
            }
        });
    }

    private static Object current() {
        return Display.getDisplay(AppMidlet.midlet).getCurrent();
    }

    // The display changes on the host's thread.
    private static void waitForCurrent(final Class<?> type) {
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return type.isInstance(current());
            }
        });
    }

    // True when the panel, painted on a black screen, has a pixel in the w x h area at x, y whose
    // bits under mask equal value.
    private static boolean paintsPixel(Panel panel, int x, int y, int w, int h, int mask, int value) {
        // The image is screen-sized so that panel coordinates land where they would on screen.
        Image image = Image.createImage(AppMidlet.screenWidth, AppMidlet.screenHeight);
        Graphics g = image.getGraphics();
        // A black background means that any light pixel found came from the panel.
        g.setColor(0);
        g.fillRect(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
        panel.paint(g);
        int[] rgb = new int[w * h];
        // Copies the w x h area at x, y row by row into rgb, using w as the scan length.
        image.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // With mask and value both 0x808080, a pixel passes only when the top bit of red,
            // green and blue is set, so 0xC0C0C0 matches and 0x7F7F7F does not.
            if ((rgb[i] & mask) == value) {
                return true;
            }
        }
        return false;
    }

    // True when the panel has light (text) pixels from x to x + w in the top rows inside its frame.
    private static boolean paintsText(Panel panel, int x, int w) {
        // Scans rows 6 to 35, using the mask that picks out light pixels.
        return paintsPixel(panel, x, 6, w, 30, 0x808080, 0x808080);
    }

    @Test
    public void textDialogSoftKeysSendPrefixedCommandsAndTheNextDialogWaits() throws Exception {
        ClientHarness.reset();
        // The first dialog has commands ok and no plus the prefix "shop "; the second, queued at
        // once, has commands a and an ESC one.
        ClientHarness.send("<text(c:[ok]\u786e\u5b9a|[no]\u53d6\u6d88)(x:shop )>\u6b22\u8fce\u5149\u4e34");
        ClientHarness.send("<text(c:[a]A|[\u001b]\u8fd4\u56de)>\u7b2c\u4e8c\u9875");
        // Only the first dialog shows while the second waits in line.
        waitForTop(MenuScreen.class);
        MenuScreen first = (MenuScreen) ClientHarness.top();
        assertTrue(paintsText(first, 8, AppMidlet.screenWidth - 32));
        ClientHarness.key(-6);
        // Key -6 sends the prefix followed by the first command's id.
        assertEquals("shop ok", ClientHarness.expect("shop"));
        // The second dialog comes up only after the first has closed.
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return ClientHarness.top() instanceof MenuScreen && ClientHarness.top() != first;
            }
        });
        // The ESC command goes back: the dialog closes and nothing is sent.
        ClientHarness.key(-7);
        assertFalse(ClientHarness.top() instanceof MenuScreen);
        // The pause gives the client time to send anything; reset cleared received and expect
        // removed the shop line, so an empty vector means nothing more went out.
        Thread.sleep(300);
        assertEquals(0, ClientHarness.received().size());
    }

    @Test
    public void formSendsItsSlotsAfterATextBoxEditWithAPhrase() throws Exception {
        ClientHarness.reset();
        // Form with prefix "say " and two slots with text between them; the second slot has option
        // t:s and holds "hi".
        ClientHarness.send("<input(f)(x:say )>[(n:8)Bob]\u8bdd[(t:s)(n:9)hi]");
        waitForTop(PhraseMenu.class);
        PhraseMenu form = (PhraseMenu) ClientHarness.top();
        // The text after the first slot shows, though the slot leaves its cell's clip.
        assertTrue(paintsText(form, AppMidlet.charWidth * 4 + 6, AppMidlet.charWidth - 2));
        // After keys -2 and 5, the selected slot's text is open in a TextBox: the second slot's,
        // holding "hi".
        ClientHarness.key(-2);
        ClientHarness.key(53);
        waitForCurrent(TextBox.class);
        TextBox box = (TextBox) current();
        assertEquals("hi", box.getString());
        // A new Command with the same label works, so the form does not rely on the instance it
        // added.
        form.commandAction(new Command("\u8868\u60c5", Command.SCREEN, 1), box);
        waitForCurrent(AppCanvas.class);
        // Picking the first phrase with key 1 (code 49) appends "{18}" to the box's text.
        ClientHarness.key(49);
        assertEquals("hi{18}", box.getString());
        // This command returns the edited text to the form, and -6 then sends the form.
        form.commandAction(new Command("\u786e\u5b9a", Command.SCREEN, 1), box);
        ClientHarness.key(-6);
        // Each slot goes out behind its field marker.
        assertEquals("say \u001dBob\u001dhi{18}", ClientHarness.expect("say"));
        assertFalse(ClientHarness.top() instanceof PhraseMenu);
        // A form with no prefix, and a space after its last option, cancels with the bare word.
        ClientHarness.send("<input(f) >[Bob]");
        waitForTop(PhraseMenu.class);
        ClientHarness.key(-7);
        assertEquals("cancel", ClientHarness.expect("cancel"));
    }

    @Test
    public void formScrollsTheSelectedSlotIntoViewWhenItLiesBelowTheSoftKeys() throws Exception {
        ClientHarness.reset();
        StringBuilder text = new StringBuilder();
        // 600 characters push slot b below the visible part of the form.
        for (int i = 0; i < 600; i++) {
            text.append('\u5b57');
        }
        ClientHarness.send("<input(f)(x:say )>[a]" + text + "[b]");
        waitForTop(PhraseMenu.class);
        final Panel form = ClientHarness.top();
        // DOWN selects slot b, and the form has to scroll to show it; the wait allows for the
        // paints this takes.
        ClientHarness.key(AppMidlet.ui.getKeyCode(Canvas.DOWN));
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                // The selected slot's highlight colour shows above the soft-key bar.
                return paintsPixel(form, 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight - 22, 0xffffff, 0x30d0ff);
            }
        });
        // The form is removed directly so no panel is left behind.
        AppMidlet.ui.panels.removeElement(form);
    }

    @Test
    public void whisperFormFromTheChatSendsTheTypedMessageAndItsRightKeyCancels() throws Exception {
        // An input box with title t and the prefix "chatfb 1 A ", as the chat's message menu would
        // open it.
        String whisper = "<input(box)(t:\u4f60\u8981\u5bf9A\u6084\u6084\u8bf4\u4ec0\u4e48\uff1f)(x:chatfb 1 A )>\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9\uff1a";
        ClientHarness.reset();
        ClientHarness.send(whisper);
        waitForTop(PhraseMenu.class);
        PhraseMenu form = (PhraseMenu) ClientHarness.top();
        // Key 5 (code 53) opens the TextBox for the message.
        ClientHarness.key(53);
        waitForCurrent(TextBox.class);
        TextBox box = (TextBox) current();
        // setString stands for typing, with no key input needed.
        box.setString("\u4f60\u597d");
        form.commandAction(new Command("\u786e\u5b9a", Command.SCREEN, 1), box);
        waitForCurrent(AppCanvas.class);
        ClientHarness.key(-6);
        // The typed text goes out after the prefix and a field marker.
        assertEquals("chatfb 1 A \u001d\u4f60\u597d", ClientHarness.expect("chatfb"));
        assertFalse(ClientHarness.top() instanceof PhraseMenu);
        ClientHarness.send(whisper);
        waitForTop(PhraseMenu.class);
        ClientHarness.key(-7);
        // Key -7 sends the prefix followed by "cancel".
        assertEquals("chatfb 1 A cancel", ClientHarness.expect("chatfb"));
        assertFalse(ClientHarness.top() instanceof PhraseMenu);
    }

    @Test
    public void overlayIsABlankPanelThatOnlyTheRightSoftKeyCloses() throws Exception {
        ClientHarness.reset();
        ClientHarness.send("<overlay(t:3)(name:x)>");
        waitForTop(SimplePanel.class);
        // Key -6 and key 8 (code 56) both leave the overlay open.
        ClientHarness.key(-6);
        ClientHarness.key(56);
        assertTrue(ClientHarness.top() instanceof SimplePanel);
        ClientHarness.key(-7);
        assertFalse(ClientHarness.top() instanceof SimplePanel);
        // A space after the last option ends the header scan too.
        ClientHarness.send("<overlay(t:3) >");
        waitForTop(SimplePanel.class);
        ClientHarness.key(-7);
    }
}
