/*
 * InputStream view over a PipeBuffer. Every read goes to the buffer, and closing the stream closes
 * the shared buffer, which also wakes any blocked writer.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class PipeInputStream extends InputStream {

  private PipeBuffer data;

  public PipeInputStream(PipeBuffer data) {
    this.data = data;
  }

  @Override
  public int available() throws IOException {
    return data.available();
  }

  @Override
  public void close() throws IOException {
    data.close();
  }

  @Override
  public int read() throws IOException {
    byte[] buf = new byte[1];
    // Masks the byte to 0..255 so that a data byte 0xFF is never mistaken for the -1 end marker.
    return data.read(buf, 0, 1) != -1 ? buf[0]&0xff : -1;
  }

  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return data.read(b, off, len);
  }

}
