/*
 * Connects a SocketChannel to the unix domain socket at the url's path. The streams are views of
 * that channel, and close closes the channel quietly.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

/**
 * Client for a local (unix domain) socket, local:///path/of/socket.
 */
public class LocalClient extends TransportClient {

    private final String path;

    public LocalClient(String url) {
        path = new ConnectionUrl(url).getPath();
    }

    @Override
    public Connection2 open() throws IOException {
        final SocketChannel channel = SocketChannel.open(UnixDomainSocketAddress.of(path));
        return new Connection2() {
            @Override
            public void close() {
                StreamUtils.closeQuietly(channel);
            }

            @Override
            public InputStream getInputStream() {
                // Each call wraps the same channel in a new stream; closing such a stream closes
                // the channel too.
                return Channels.newInputStream(channel);
            }

            @Override
            public OutputStream getOutputStream() {
                return Channels.newOutputStream(channel);
            }
        };
    }
}
