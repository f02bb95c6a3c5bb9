/*
 * Bounded 2048-byte in-memory pipe between a writer thread and a reader thread, guarded by this
 * object's monitor. Reads block until data arrives or the pipe closes, and writes block until
 * there is room. Each state change calls notifyAll so the waiting side rechecks its condition.
 */
package unnamed;

import java.io.InterruptedIOException;

public class PipeBuffer {

  private byte buffer[] = new byte[2048];
  private int count = 0;
  private boolean closed = false;

  public synchronized int available() {
    return count;
  }

  public synchronized int read(byte b[], int off, int len) throws InterruptedIOException {
    while (count == 0 && !closed) {
      try {
        wait();
      } catch (InterruptedException e) {
        throw new InterruptedIOException(e.getMessage());
      }
    }

    // Once closed, read returns -1 even if unread bytes remain.
    if (closed) {
      return -1;
    }

    // Copies at most what is buffered and shifts the remainder to the front. With 300 bytes held
    // and len 100, 100 bytes are copied, 200 move to index 0, and count becomes 200.
    len = count < len ? count : len;
    System.arraycopy(buffer, 0, b, off, len);
    System.arraycopy(buffer, len, buffer, 0, count - len);
    count -= len;
    notifyAll();

    return len;
  }

  public synchronized void write(byte b[]) throws InterruptedIOException {
    // Blocks until the whole array fits; an array longer than 2048 is passed in chunks of at most
    // 2048 bytes, and writing after close throws.
    int off = 0;
    do {
      int len = Math.min(b.length - off, buffer.length);
      while (count + len > buffer.length && !closed) {
        try {
          wait();
        } catch (InterruptedException e) {
          throw new InterruptedIOException(e.getMessage());
        }
      }

      if (closed) {
        throw new InterruptedIOException("Pipe closed");
      }

      System.arraycopy(b, off, buffer, count, len);
      count += len;
      off += len;
      notifyAll();
    } while (off < b.length);
  }

  public synchronized void close() {
    closed = true;
    notifyAll();
  }
}
