// Stand-in for the game server: it plays a script file to one client and answers nothing of its
// own. It is not part of the client.
//
// Usage: java -cp target/classes server.ScriptServer PORT SCRIPTFILE
//
// Script lines (UTF-8):
//   > text    send text to the client (DataOutputStream.writeUTF)
//   < text    wait until the client sends a line starting with text
//   . N       sleep N milliseconds
//   # ...     comment; blank lines are ignored
// In text, a backslash, 'u' and four hex digits (Java's unicode escape) stand for that
// character, e.g. ESC is backslash-u001b; two backslashes stand for one.
// Every line the client sends is printed as "C: line". After the script ends the server keeps
// printing until the client disconnects.
package server;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ScriptServer {
    // Put on the queue when the client disconnects.
    private static final String END = new String("end of input");

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: server.ScriptServer PORT SCRIPTFILE");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        BufferedReader script = new BufferedReader(new InputStreamReader(new FileInputStream(args[1]), "UTF-8"));
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        System.out.println("listening on 127.0.0.1:" + port);
        System.out.flush();
        Socket socket = server.accept();
        server.close();
        System.out.println("client connected");
        System.out.flush();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

        Thread reader = new Thread() {
            public void run() {
                try {
                    while (true) {
                        String line = in.readUTF();
                        System.out.println("C: " + line);
                        System.out.flush();
                        received.put(line);
                    }
                } catch (Exception e) {
                    // EOF or a closed socket: the client is gone.
                }
                received.add(END);
            }
        };
        reader.start();

        String line;
        int lineNo = 0;
        boolean clientGone = false;
        while (!clientGone && (line = script.readLine()) != null) {
            lineNo++;
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            String text = unescape(line.length() > 2 ? line.substring(2) : "");
            if (line.startsWith(">")) {
                out.writeUTF(text);
                out.flush();
            } else if (line.startsWith("<")) {
                while (true) {
                    String got = received.take();
                    if (got == END) {
                        clientGone = true;
                        break;
                    }
                    if (got.startsWith(text)) {
                        break;
                    }
                }
            } else if (line.startsWith(".")) {
                Thread.sleep(Long.parseLong(text.trim()));
            } else {
                System.err.println(args[1] + ":" + lineNo + ": unknown line ignored: " + line);
            }
        }
        script.close();
        if (!clientGone) {
            System.out.println("script done");
            System.out.flush();
            reader.join();
        }
        socket.close();
        System.out.println("client disconnected");
    }

    // Replaces each unicode escape (backslash, 'u', four hex digits) with its character and two
    // backslashes with one; anything else is kept.
    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == '\\') {
                b.append('\\');
                i++;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}
