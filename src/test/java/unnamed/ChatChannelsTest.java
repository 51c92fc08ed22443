/*
 * Drives the chat panel through the running client: start() installs a fresh ChannelPanel as
 * WalkScene.chat, checks that '#' does not bring it up while no channels are known, then sends the
 * channel list and waits until the panel has parsed it. Tests push chat lines over the socket,
 * wait until the panel holds them, then press keys. keyAfterPaint waits for frames before each key
 * because the chat's key handling reads values set during painting. menuEntry picks a numbered
 * entry from the menu of the selected message. The last test stores the channel flags in the
 * record store and checks that a second start() reads them back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChatChannelsTest {
    /**
     * Three name,number pairs separated by '|' after the chnl tag; the tests use channels 0, 1 and
     * 2.
     */
    private static final String CHANNELS = "<chnl>\u5168\u90e8,0|\u4e16\u754c,1|\u5e2e\u6d3e,2";

    /** A new chat and no channel settings in memory, as when the MIDlet starts; then the channels. */
    private static ChannelPanel start() throws Exception {
        ClientHarness.reset();
        // With no flags in memory, the client treats channel settings as absent, so the third
        // test's second start() can only get its flags from the saved record.
        AppMidlet.channelFlags = null;
        // The static field is how the client reaches this instance, and keeping a local lets the
        // tests inspect it.
        final ChannelPanel chat = WalkScene.chat = new ChannelPanel();
        ClientHarness.key('#');
        assertNotSame(chat, ClientHarness.top());
        ClientHarness.send(CHANNELS);
        // The list is parsed on the client's own thread, so channelNames only turns non-null some
        // time after send returns.
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return chat.channelNames != null;
            }
        });
        return chat;
    }

    /** The chat keys rely on what the last paint worked out, so each waits for a frame. */
    private static void keyAfterPaint(int keyCode) {
        // Waiting for two increments rather than one means at least one whole frame ran after this
        // call began, not just one already under way.
        final int tick = AppMidlet.tick;
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return AppMidlet.tick > tick + 1;
            }
        });
        ClientHarness.key(keyCode);
    }

    /** FIRE on the selected message, then the menu entry with number key. */
    private static void menuEntry(char key) {
        keyAfterPaint(AppMidlet.ui.getKeyCode(Canvas.FIRE));
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                // A number key sent before the Popup is on top would reach the chat instead of the
                // menu.
                return ClientHarness.top() instanceof Popup;
            }
        });
        ClientHarness.key(key);
    }

    @Test
    public void chatLinesLandInTheirChannelsAndTheMessageMenuSendsChatfb() throws Exception {
        final ChannelPanel chat = start();
        // Channel 1 gets two lines (Ann with item Sword, Cid with item Ring), and channel 2 gets
        // one.
        ClientHarness.send("<chat(chnl:1)(n:Ann)(i:Sword)>hello world");
        ClientHarness.send("<chat(chnl:2)(n:Bob)>hi team");
        ClientHarness.send("<chat(chnl:1)(n:Cid)(i:Ring)>second");
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return chat.allMessages.size() == 3;
            }
        });
        // Now that the channels are known, '#' brings the chat to the top.
        ClientHarness.key('#');
        assertSame(chat, ClientHarness.top());
        keyAfterPaint('0');
        // Channel 0 collects every line (3); channels 1 and 2 hold only their own (2 and 1).
        assertEquals(3, chat.channelMessages[0].size());
        assertEquals(2, chat.channelMessages[1].size());
        assertEquals(1, chat.channelMessages[2].size());
        assertEquals(1, ChannelPanel.selectedChannel);
        // DOWN moves to Cid's line, the second in channel 1, as the menu replies below show.
        keyAfterPaint(AppMidlet.ui.getKeyCode(Canvas.DOWN));
        // Entry 3 sends the line's item ("chatfb 3 Ring"), and entry 2 sends its sender ("chatfb 2
        // Cid").
        menuEntry('3');
        assertEquals("chatfb 3 Ring", ClientHarness.expect("chatfb"));
        menuEntry('2');
        assertEquals("chatfb 2 Cid", ClientHarness.expect("chatfb"));
        menuEntry('1');
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return ClientHarness.top() instanceof PhraseMenu;
            }
        });
        // The phrase form is taken off the stack directly so that '#' then acts on the chat, which
        // closes and leaves the current screen on top.
        AppMidlet.ui.panels.removeElement(ClientHarness.top());
        ClientHarness.key('#');
        assertSame(AppMidlet.currentScreen, ClientHarness.top());
    }

    @Test
    public void linesTrimmedFromAScrolledChannelLeaveItsViewOnTheLinesThatStay() throws Exception {
        final ChannelPanel chat = start();
        // 150 lines in channel 1 give enough for it to be scrolled far from its start.
        for (int i = 0; i < 150; i++) {
            ClientHarness.send("<chat(chnl:1)(n:Ann)>old " + i);
        }
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return chat.allMessages.size() == 150;
            }
        });
        ClientHarness.key('#');
        keyAfterPaint('0');
        // RIGHT is pressed until the view reaches the last line, index 149, but at most 40 times.
        for (int i = 0; i < 40 && chat.lastVisible < 149; i++) {
            keyAfterPaint(AppMidlet.ui.getKeyCode(Canvas.RIGHT));
        }
        // Only lines to channel 2 follow; channel 1 dropping to 50 lines shows that its old lines
        // were trimmed.
        for (int i = 0; i < 150; i++) {
            ClientHarness.send("<chat(chnl:2)(n:Bob)>new " + i);
        }
        ClientHarness.waitFor(new ClientHarness.Condition() {
            public boolean holds() {
                return chat.channelMessages[1].size() == 50;
            }
        });
        keyAfterPaint(AppMidlet.ui.getKeyCode(Canvas.UP));
        // After the trim, channel 1's scroll index must fall inside its 50 remaining lines.
        assertTrue(chat.scrollIndex[1] < 50);
        AppMidlet.ui.panels.removeElement(chat);
    }

    @Test
    public void channelSettingsAreReadBackWhenTheProgramStartsAgain() throws Exception {
        start();
        // The first start gives one false flag per channel, three in all.
        assertArrayEquals(new boolean[3], AppMidlet.channelFlags);
        AppMidlet.channelFlags[2] = true;
        // The record store runs in memory, so this record lasts for the rest of the JVM's run.
        AppMidlet.saveRecord("channelSet", AppMidlet.channelSettings());
        // start() nulls channelFlags again, so the true at index 2 can only come from the stored
        // record.
        start();
        assertArrayEquals(new boolean[] {false, false, true}, AppMidlet.channelFlags);
    }
}
