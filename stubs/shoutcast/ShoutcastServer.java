// A stand-in for a live stream's Shoutcast (v1) server, used by the app's track-info
// lookup and its tests. It serves a stream and the 7.html status page, both computed
// from its own state (listeners connected now, peak, settings); nothing is canned.
package shoutcast;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class ShoutcastServer {
    private final int requestedPort, maxListeners, bitrate;
    private volatile String songTitle;
    private volatile boolean running;
    private ServerSocket server;

    private final Object lock = new Object();
    private final Set<Socket> listeners = new HashSet<Socket>();
    private int peak;

    public ShoutcastServer(int port, int maxListeners, int bitrate, String songTitle) {
        this.requestedPort = port;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public void start() throws IOException {
        // Binds to the loopback address only, so unlike a real Shoutcast server it cannot be
        // reached from other hosts.
        server = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        running = true;
        Thread acceptor = new Thread(this::acceptLoop, "shoutcast-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void setSongTitle(String title) {
        this.songTitle = title;
    }

    public void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
        synchronized (lock) {
            for (Socket s : listeners) {
                closeQuietly(s);
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            final Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                return; // socket closed by stop()
            }
            if (!running) {
                closeQuietly(client); // accepted while stop() was closing the socket
                return;
            }
            Thread t = new Thread(() -> handle(client), "shoutcast-client");
            t.setDaemon(true);
            t.start();
        }
    }

    private void handle(Socket client) {
        try {
            client.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) { } // skip headers
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            OutputStream out = client.getOutputStream();
            if (parts.length < 2 || !parts[0].equals("GET")) {
                send(out, "400 Bad Request", "text/plain", "bad request\n");
                return;
            }
            String path = parts[1];
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
            if (path.equals("/7.html")) {
                send(out, "200 OK", "text/html", "<html><body>" + statusLine() + "</body></html>");
            } else {
                stream(client, out);
            }
        } catch (IOException e) {
            // client went away; nothing to do
        } finally {
            closeQuietly(client);
        }
    }

    private String statusLine() {
        int current, unique, peakNow;
        synchronized (lock) {
            current = listeners.size();
            Set<InetAddress> addresses = new HashSet<InetAddress>();
            for (Socket s : listeners) {
                addresses.add(s.getInetAddress());
            }
            unique = addresses.size();
            peakNow = peak;
        }
        // Fields keep the v1 7.html order. The second field here is 1 while the server runs,
        // whereas a real server reports whether a source is feeding the stream.
        return current + "," + (running ? 1 : 0) + "," + peakNow + "," + maxListeners + ","
                + unique + "," + bitrate + "," + songTitle;
    }

    private void stream(Socket client, OutputStream out) throws IOException {
        synchronized (lock) {
            if (!running || listeners.size() >= maxListeners) {
                send(out, "503 Service Unavailable", "text/plain", "server full\n");
                return;
            }
            listeners.add(client);
            peak = Math.max(peak, listeners.size());
        }
        try {
            // Answers with an HTTP/1.0 status line and ignores any Icy-MetaData request header, so
            // it never sends in-stream title metadata. A v1 server instead replies with ICY 200 OK
            // and interleaves metadata when a client asks for it.
            String head = "HTTP/1.0 200 OK\r\n"
                    + "Content-Type: audio/mpeg\r\n"
                    + "icy-name: Shoutcast stand-in\r\n"
                    + "icy-br: " + bitrate + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            // Zero bytes at roughly the bitrate: one tenth of a second every 100 ms.
            byte[] chunk = new byte[Math.max(1, bitrate * 1000 / 8 / 10)];
            while (running) {
                out.write(chunk);
                out.flush();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } finally {
            synchronized (lock) {
                listeners.remove(client);
            }
        }
    }

    private static void send(OutputStream out, String status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.0 " + status + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        String title = args.length > 1 ? args[1] : "Stand-in Song";
        ShoutcastServer s = new ShoutcastServer(port, 32, 128, title);
        s.start();
        System.out.println("Shoutcast stand-in on http://127.0.0.1:" + s.getPort()
                + "/ (status page /7.html)");
        Thread.currentThread().join();
    }
}
