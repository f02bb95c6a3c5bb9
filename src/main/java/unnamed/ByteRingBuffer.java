/*
 * Bounded 2048-byte FIFO that hands bytes from a producer thread to a consumer. write blocks until
 * a whole chunk fits, and read blocks until bytes exist or the buffer is closed. Data always
 * starts at index 0: read copies from the front and moves the rest down instead of wrapping
 * around.
 */
package unnamed;

public class ByteRingBuffer {

    private byte[] buffer;
    private int count;
    private boolean closed;
    private boolean escaped;

    public ByteRingBuffer() {
        count = 0;
        closed = false;
        escaped = false;
        buffer = new byte[2048];
    }

    public synchronized int size() {
        return count;
    }

    /**
     * Blocks until data is available or the buffer is closed. After close it returns -1 once all
     * buffered bytes have been read.
     */
    public synchronized int read(byte[] bytes, int offset, int length) throws InterruptedException {
        while (count == 0 && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw e;
            }
        }
        if (closed && count == 0) {
            length = -1;
        } else {
            if (count < length) {
                length = count;
            }
            // Example: with count 10 and length 4, four bytes go out, six move to the front and
            // count becomes 6; notifyAll wakes writers waiting for room.
            System.arraycopy(buffer, 0, bytes, offset, length);
            System.arraycopy(buffer, length, buffer, 0, count - length);
            count -= length;
            notifyAll();
        }
        return length;
    }

    public synchronized void write(byte[] bytes) throws InterruptedException {
        // Waits until the whole chunk fits, so a chunk is never split.
        while (count + bytes.length > buffer.length) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw e;
            }
        }
        if (escaped) {
            System.arraycopy(bytes, 2, buffer, count, bytes.length - 2);
            count += bytes.length - 2;
        } else {
            System.arraycopy(bytes, 0, buffer, count, bytes.length);
            count += bytes.length;
        }
        notifyAll();
    }

    public synchronized void close() {
        // Wakes blocked readers; they drain what is left, then get -1.
        closed = true;
        notifyAll();
    }
}
