/*
 * Adapts a JSR-82 StreamConnection: streams are opened on each call, close ignores IOException,
 * and getUrl returns the url given at construction.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * Exposes a JSR-82 StreamConnection as a Connection2.
 */
public class StreamConnectionWrapper implements Connection2 {

    private final StreamConnection connection;
    private final String url;

    public StreamConnectionWrapper(StreamConnection connection, String url) {
        this.connection = connection;
        this.url = url;
    }

    @Override
    public void close() {
        try {
            // Any IOException from close is dropped, since Connection2.close declares none.
            connection.close();
        } catch (IOException e) {
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call asks the connection to open a new stream; nothing is cached.
        return connection.openInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return connection.openOutputStream();
    }

    @Override
    public String getUrl() {
        return url;
    }
}
