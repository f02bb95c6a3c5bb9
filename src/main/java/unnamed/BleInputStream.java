package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reads the notified bytes that BleConnection puts into the ring buffer; blocks until some arrive.
 */
public class BleInputStream extends InputStream {

    private final ByteRingBuffer buffer;

    public BleInputStream(ByteRingBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masking gives 0..255, so a 0xFF byte is not read as -1, which means end of stream.
        return read(b, 0, 1) != -1 ? b[0] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            return buffer.read(b, off, len);
        } catch (InterruptedException e) {
            // An interrupt while waiting reaches callers as an IOException.
            throw new InterruptedIOException(e.getMessage());
        }
    }
}
