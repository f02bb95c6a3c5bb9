/*
 * Connects a TCP socket to the url's address and channel (the port), with timeout limiting the
 * connect. createSocket is the hook that subclasses override to supply another Socket type. The
 * connection exposes the socket's streams and the peer's IP.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP client for socket://host:port.
 */
public class SocketClient extends TransportClient {

    private final ConnectionUrl url;

    public SocketClient(String url) {
        // A url without a port has channel -1, which InetSocketAddress rejects with
        // IllegalArgumentException when open runs.
        this.url = new ConnectionUrl(url);
    }

    protected Socket createSocket() throws IOException {
        return new Socket();
    }

    @Override
    public Connection2 open() throws IOException {
        final Socket socket = createSocket();
        // The timeout limits both the connect and each read.
        socket.connect(new InetSocketAddress(url.getAddress(), url.getChannel()), (int) timeout);
        // A timeout of 0 lets both the connect and the reads wait without limit.
        socket.setSoTimeout((int) timeout);
        return new Connection2() {
            @Override
            public void close() {
                StreamUtils.closeQuietly(socket);
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return socket.getInputStream();
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                return socket.getOutputStream();
            }

            @Override
            public String getRemoteAddress() {
                return socket.getInetAddress().getHostAddress();
            }
        };
    }
}
