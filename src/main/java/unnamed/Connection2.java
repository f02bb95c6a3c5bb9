package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection opened by a Client; its streams may throw while they are set up.
 */
public interface Connection2 {

    /**
     * close declares no exception, so implementations drop their close errors.
     */
    void close();

    /**
     * SocketClient and StreamConnectionWrapper can throw here.
     */
    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    /**
     * Null where the link has no such address.
     */
    default String getRemoteAddress() {
        return null;
    }

    /**
     * Null where the connection keeps no url.
     */
    default String getUrl() {
        return null;
    }
}
