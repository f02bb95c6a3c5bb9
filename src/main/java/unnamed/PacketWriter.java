/*
 * Sends a list of packets; BleDevice writes them as successive GATT write commands and waits for
 * all of them.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

public interface PacketWriter {

    void writePackets(List<byte[]> packets) throws IOException;

}
