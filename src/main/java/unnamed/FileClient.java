package unnamed;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File client: bytes written are appended to the file, and reading starts at its beginning.
 */
public class FileClient extends TransportClient {

    private final String path;

    public FileClient(String path) {
        this.path = path;
    }

    @Override
    public Connection2 open() throws IOException {
        // The output is opened first, so that it creates a missing file.
        final OutputStream output = new FileOutputStream(path, true);
        final InputStream input = new FileInputStream(path);
        return new Connection2() {
            @Override
            public void close() {
                // Both streams are closed even if the first close fails.
                StreamUtils.closeQuietly(output);
                StreamUtils.closeQuietly(input);
            }

            @Override
            public InputStream getInputStream() {
                return input;
            }

            @Override
            public OutputStream getOutputStream() {
                return output;
            }
        };
    }
}
