/*
 * Starts the MIDlet once per JVM on a daemon thread through MicroEmulator's headless entry point.
 * A temporary JAD points its server attribute at a loopback ServerSocket on a free port. After the
 * client connects, send writes lines to it with writeUTF, and a reader thread appends each readUTF
 * line to the shared received vector until the stream fails. reset reuses the running client
 * between tests, clearing panels, queued lines and received lines. waitFor polls a Condition every
 * 20 ms and fails after 5 s; the waits here and in the tests go through it.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the host does, against a loopback
 * server of the test's own, and records the lines the client sends.
 */
public class ClientHarness {
    /**
     * Non-null only once the client has connected, which is how start knows setup is done.
     */
    private static DataOutputStream out;
    /**
     * Written by the reader thread and read and trimmed by the test thread; Vector's methods are
     * synchronized.
     */
    private static final Vector<String> received = new Vector<String>();

    public interface Condition {
        boolean holds();
    }

    /**
     * synchronized together with the out check makes a second call return without starting another
     * client.
     */
    public static synchronized void start() throws Exception {
        if (out != null) {
            return;
        }
        // Port 0 picks any free port, the backlog is 1, and the socket binds to loopback only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // accept throws after 20 s if the client never connects, so start fails instead of
        // hanging.
        server.setSoTimeout(20000);
        File jad = File.createTempFile("client", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        // The server attribute holds the loopback URL with the port just chosen; the client's
        // connection to it is what accept waits for.
        writer.write("MIDlet-Name: Game\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Game,,unnamed.AppMidlet\nMicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\nserver: socket://127.0.0.1:" + server.getLocalPort() + "\n");
        writer.close();
        // Record stores are kept in memory and the MIDlet's classes are loaded by the system class
        // loader, so tests can touch its static fields directly.
        final String[] args = {"--propertiesjad", jad.getPath(), "--rms", "memory", "--appclassloader", "system", "unnamed.AppMidlet"};
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        // A daemon thread does not keep the JVM alive after the tests finish.
        host.setDaemon(true);
        host.start();
        Socket socket = server.accept();
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        // readUTF matches writeUTF's framing: a two-byte length followed by the
                        // modified UTF-8 bytes.
                        received.addElement(in.readUTF());
                    }
                } catch (Exception e) {
                    // The client has gone.
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
        // reset and key both use AppMidlet.ui, so start returns only once the UI and its first
        // screen exist.
        waitFor(new Condition() {
            public boolean holds() {
                return AppMidlet.ui != null && AppMidlet.currentScreen != null;
            }
        });
    }

    /** Back to the walking scene with no panels, no queued lines and nothing received. */
    public static void reset() throws Exception {
        start();
        AppMidlet.ui.panels.removeAllElements();
        AppMidlet.ui.panelOpen = false;
        AppMidlet.ui.currentView = null;
        AppMidlet.inbox.removeAllElements();
        AppMidlet.currentScreen = new WalkScene();
        // Otherwise, lines from an earlier test could satisfy this test's expect.
        received.removeAllElements();
    }

    public static void send(String line) throws Exception {
        // flush sends the line at once rather than leaving it in the stream's buffer.
        out.writeUTF(line);
        out.flush();
    }

    /** The first line the client sent that starts with prefix, waiting for it. */
    public static String expect(final String prefix) {
        // A one-slot array lets the anonymous Condition hand the match back, since it can only
        // capture final locals.
        final String[] found = new String[1];
        waitFor(new Condition() {
            public boolean holds() {
                for (int i = 0; i < received.size(); i++) {
                    if (received.elementAt(i).startsWith(prefix)) {
                        found[0] = received.elementAt(i);
                        // Removing the match lets a later expect with the same prefix find the
                        // next such line; the scan returns the earliest one.
                        received.removeElementAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    public static Vector<String> received() {
        return received;
    }

    public static void key(int keyCode) {
        // Press and release are called on the test thread, straight on the UI object.
        AppMidlet.ui.keyPressed(keyCode);
        AppMidlet.ui.keyReleased(keyCode);
    }

    public static Panel top() {
        return AppMidlet.ui.topPanel();
    }

    public static void waitFor(Condition condition) {
        // For example, with 20 ms sleeps the condition is checked about 250 times before the
        // deadline.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop and the test.
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }
}
