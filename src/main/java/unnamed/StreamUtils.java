package unnamed;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {

    /**
     * Closes the stream if there is one, ignoring errors.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                // Null is skipped. A close error is dropped so the rest of the cleanup can go on.
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
