/*
 * A link whose input and output streams are handed out and which close ends; BleConnection
 * implements it.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {

    InputStream getInputStream();

    OutputStream getOutputStream();

    void close();
}
