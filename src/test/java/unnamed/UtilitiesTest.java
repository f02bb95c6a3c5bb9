/*
 * Unit tests for small helpers: the Base64 codec against java.util.Base64, fixed-width BigInteger
 * bytes, a blocking pipe, a bounded ring buffer and the parsing of connection URLs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Base64;

import org.junit.Test;

public class UtilitiesTest {

    @Test
    public void base64RoundTrip() {
        Base64Codec codec = new Base64Codec();
        // Lengths 1 to 6 give each remainder of n modulo 3 twice, so input with no padding, one
        // '=' and two '=' is each compared with the JDK encoder.
        for (int n = 1; n <= 6; n++) {
            byte[] data = new byte[n];
            for (int i = 0; i < n; i++) {
                // Values start at 0xF0 and step by 37, so bytes above 0x7F (negative in Java) are
                // covered; i=1 gives 0x115, which the cast cuts to 0x15.
                data[i] = (byte) (0xF0 + 37 * i);
            }
            byte[] encoded = codec.encode(data);
            assertEquals(Base64.getEncoder().encodeToString(data), new String(encoded));
            assertArrayEquals(data, codec.decode(encoded));
        }
    }

    @Test
    public void fixedSizeBigIntegerBytes() {
        // 0x0102 needs two bytes, so it is padded on the left with zeros up to the width of 4.
        assertArrayEquals(new byte[]{0, 0, 1, 2}, BigIntegers.toFixedBytes(BigInteger.valueOf(0x0102), 4));
        // 0xFF00 carries a leading sign byte, which is cut.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0}, BigIntegers.toFixedBytes(BigInteger.valueOf(0xFF00), 2));
    }

    @Test
    public void pipeBlocksReaderUntilWritten() throws Exception {
        final PipeBuffer pipe = new PipeBuffer();
        PipeInputStream in = new PipeInputStream(pipe);
        // The write comes only after a 100 ms pause, so the read below has to wait for it rather
        // than find data already there.
        ClientsTest.background(() -> {
            Thread.sleep(100);
            pipe.write(new byte[]{7});
        });
        assertEquals(7, in.read());
        in.close();
        // Once the stream is closed, read reports end of stream.
        assertEquals(-1, in.read());
    }

    @Test
    public void ringBufferBlocksWriterUntilRead() throws Exception {
        final ByteRingBuffer ring = new ByteRingBuffer();
        // The test relies on 2000 bytes leaving no room for 100 more, so the second write has to
        // block until the read below frees space.
        ring.write(new byte[2000]);
        Thread writer = new Thread(() -> {
            try {
                ring.write(new byte[100]);
            } catch (InterruptedException e) {
            }
        });
        writer.start();
        writer.join(200);
        assertTrue(writer.isAlive());
        assertEquals(2000, ring.read(new byte[2000], 0, 2000));
        writer.join(2000);
        assertFalse(writer.isAlive());
        assertEquals(100, ring.size());
    }

    @Test
    public void ringBufferGivesBytesWrittenBeforeClose() throws Exception {
        ByteRingBuffer ring = new ByteRingBuffer();
        ring.write(new byte[]{1, 2, 3});
        ring.close();
        // Close keeps buffered bytes: the three written before it are still read, and only after
        // them does read give -1.
        assertEquals(3, ring.read(new byte[8], 0, 8));
        assertEquals(-1, ring.read(new byte[8], 0, 8));
    }

    @Test
    public void urlKeepsAColonSeparatedDeviceAddressWhole() {
        // The address holds colons itself, yet it comes back whole, apart from the path.
        ConnectionUrl url = new ConnectionUrl("btlespp://00:07:80:12:34:56/dev/ttyACM0");
        assertEquals("00:07:80:12:34:56", url.getAddress());
        assertEquals("/dev/ttyACM0", url.getPath());
        assertEquals(1, new ConnectionUrl("btspp://00:11:22:33:44:55:1").getChannel());
    }
}
