package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes through the packet writer, cut into packets of at most 20 bytes, the payload of one attribute write.
 */
public class BleOutputStream extends OutputStream {

    private final PacketWriter writer;

    public BleOutputStream(PacketWriter writer) {
        this.writer = writer;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        List<byte[]> packets = new ArrayList<byte[]>();
        // For example, 45 bytes become packets of 20, 20 and 5. A len of 0 passes an empty list.
        for (int i = off; i < off + len; i += 20) {
            packets.add(Arrays.copyOfRange(b, i, Math.min(i + 20, off + len)));
        }
        // All packets of one call are handed to the writer together.
        writer.writePackets(packets);
    }
}
