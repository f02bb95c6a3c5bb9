/*
 * Each test starts a peer on loopback or in a temporary folder, asks the factory for a client for
 * a matching URL, and runs exchange through it. Peers that accept a connection run on a daemon
 * thread via background and echo until the other side closes. Servers bind to port 0, so the
 * system picks a free port, and sockets use 5-second timeouts so a stalled peer cannot hang the
 * test. The static helpers are package-visible and are reused by BluetoothTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A client per scheme, made by the factory from its url, moving bytes to a local peer and back.
 */
public class ClientsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The one factory of this JVM: made on first use, as ClientFactory allows one instance. */
    static ClientFactory factory() {
        try {
            return ClientFactory.getInstance();
        } catch (RuntimeException e) {
            // A RuntimeException from getInstance is taken to mean no factory exists yet, and one
            // is created here.
            return new DefaultClientFactory();
        }
    }

    interface Task {
        void run() throws Exception;
    }

    static void background(Task task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
            }
        });
        // As a daemon, the thread does not keep the JVM alive. Its exceptions are dropped, so a
        // failing peer shows up as a timeout or a wrong reply on the test side.
        t.setDaemon(true);
        t.start();
    }

    /** Sends back every byte read until the peer closes. */
    static void echo(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[256];
        // Stops when read returns -1 at end of stream; with a 256-byte buffer, read never returns
        // 0 here.
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
            out.flush();
        }
    }

    static String exchange(Connection2 con, String text) throws IOException {
        con.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        con.getOutputStream().flush();
        // The buffer is sized by character count, which equals the UTF-8 byte count only for
        // single-byte text such as the ASCII strings these tests send.
        byte[] reply = new byte[text.length()];
        new DataInputStream(con.getInputStream()).readFully(reply);
        con.close();
        return new String(reply, StandardCharsets.UTF_8);
    }

    static Connection2 open(String url) throws IOException {
        Client client = factory().createClient(url);
        // The timeout value is in milliseconds, matching the 5000 ms socket timeouts used by the
        // peers.
        client.setTimeout(5000);
        return client.openConnection();
    }

    @Test
    public void socketThroughFilter() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            background(() -> {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(5000);
                    echo(s.getInputStream(), s.getOutputStream());
                }
            });
            Client client = factory().createClient("socket://127.0.0.1:" + server.getLocalPort());
            client.setTimeout(5000);
            // Upper-cases what the client sends.
            client.setOptions((in, out, attributes, chain) -> chain.proceed(in, new FilterOutputStream(out) {
                @Override
                public void write(int b) throws IOException {
                    // FilterOutputStream's bulk write goes through this single-byte write, so
                    // every byte is upper-cased; "ping" reaches the peer as "PING", and the echo
                    // returns it unchanged.
                    out.write(Character.toUpperCase(b));
                }
            }, attributes));
            assertEquals("PING", exchange(client.openConnection(), "ping"));
        }
    }

    @Test
    public void ssl() throws Exception {
        File keys = new File(tmp.getRoot(), "keys.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "peer",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1").redirectErrorStream(true).start();
        keytool.waitFor(60, TimeUnit.SECONDS);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as both key store and trust store, so each side trusts the
        // certificate it presents itself.
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // The default context is replaced only for this test and restored in finally, so later
        // tests see the previous default.
        SSLContext previous = SSLContext.getDefault();
        SSLContext.setDefault(context);
        try (ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            background(() -> {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(5000);
                    echo(s.getInputStream(), s.getOutputStream());
                }
            });
            assertEquals("secret ping", exchange(open("ssl://127.0.0.1:" + server.getLocalPort()), "secret ping"));
        } finally {
            SSLContext.setDefault(previous);
        }
    }

    @Test
    public void http() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The handler replies with status 200 and a body identical to the request body, with
            // the length set in the response headers.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertEquals("posted", exchange(open("http://127.0.0.1:" + server.getAddress().getPort() + "/echo"), "posted"));
        } finally {
            // stop(0) closes the server at once instead of waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    @Test
    public void file() throws Exception {
        File file = new File(tmp.getRoot(), "data");
        // The test expects the bytes written to the file through the connection to come back from
        // the same connection's input stream.
        assertEquals("stored", exchange(open("file://" + file.getPath()), "stored"));
    }

    @Test
    public void local() throws Exception {
        File path = new File(tmp.getRoot(), "peer.sock");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            // The socket file is created inside the temporary folder, which the rule deletes after
            // the test.
            server.bind(UnixDomainSocketAddress.of(path.getPath()));
            background(() -> {
                try (SocketChannel s = server.accept()) {
                    echo(Channels.newInputStream(s), Channels.newOutputStream(s));
                }
            });
            assertEquals("local", exchange(open("local://" + path.getPath()), "local"));
        }
    }
}
