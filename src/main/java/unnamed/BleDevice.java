/*
 * Finds, connects to and exchanges data with one BLE device through the dongle. After connect
 * opens the port, scanAndConnect runs GAP discovery until receive_gap_scan_response records an
 * advertiser matching the wanted address or name. connectDirect then connects, locates the
 * characteristic handles, enables notifications and creates the buffer and streams. writePackets
 * sends a list of values as write commands chained by the acknowledgement callback. Every wait
 * polls this object's monitor in 100 ms steps against a deadline and throws IOException once it
 * passes; wait releases the monitor, so the synchronized callbacks can run meanwhile.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.thingml.bglib.BDAddr;

public class BleDevice extends BleConnection implements BleEventListener, PacketWriter {

    private String deviceName;
    private byte[] targetAddress;
    private byte[] foundAddress;

    public BleDevice(Transport port) {
        super(port);
    }

    private boolean hasHandles() {
        // Discovery resets all three to -1 first, so only handles found by the current run count.
        return serviceHandle > 0 && rxHandle > 0 && cccdHandle > 0;
    }

    private synchronized void discoverHandles() throws IOException {
        serviceHandle = -1;
        rxHandle = -1;
        cccdHandle = -1;
        long start = System.currentTimeMillis();
        // Reads characteristic declarations in handles 1 to 50; the UUID is sent reversed, low
        // byte first.
        api.send_attclient_read_by_type(connectionHandle, 1, 50, reverse(GattConstants.characteristicUuid));
        while (!hasHandles() && System.currentTimeMillis() < start + 1000) {
            try {
                wait(100);
            } catch (InterruptedException e) {
            }
        }
        if (!hasHandles())
            throw new IOException("failed to init handles in time");
    }

    private synchronized void enableNotify() throws IOException {
        txHandle = cccdHandle;
        // Writing 1, 0 to the configuration descriptor (0x0001 little-endian) turns notifications
        // on.
        currentValue = new byte[] { 1, 0 };
        writeDone = false;
        writeStart = System.currentTimeMillis();
        api.send_attclient_write_command(connectionHandle, txHandle, currentValue);
        while (!writeDone && System.currentTimeMillis() < writeStart + 1000) {
            try {
                wait(100);
            } catch (InterruptedException e) {
            }
        }
        if (!writeDone)
            throw new IOException("failed to register for notify in time");
    }

    public synchronized void scanAndConnect(final String deviceName, final byte[] targetAddress) throws IOException {
        this.deviceName = deviceName;
        this.targetAddress = targetAddress;

        // Cleared so that an address from an earlier scan does not end this wait.
        foundAddress = null;

        long start = System.currentTimeMillis();
        api.send_gap_set_scan_parameters(75, 50, 0);
        api.send_gap_set_filtering(0, 0, 1);
        api.send_gap_discover(1);
        // The deadline is ten seconds, and discovery is ended whether or not a device was found.
        while (foundAddress == null && System.currentTimeMillis() < start + 10000) {
            try {
                wait(100);
            } catch (InterruptedException e) {
            }
        }
        api.send_gap_end_procedure();

        if (foundAddress == null)
            throw new IOException("failed to discover device in time");

        connectDirect(foundAddress);
    }

    // BGAPI callback, called on the dongle's receiver thread for each advertisement seen while scanning.
    @Override
    public synchronized void receive_gap_scan_response(int rssi, int packet_type, BDAddr sender, int address_type, int bond, byte[] data) {
        // Only the first match counts; later advertisements are ignored until the next scan clears
        // foundAddress.
        if (foundAddress != null) {
            return;
        }
        // The advertising data is a list of structures: length, type, then length - 1 bytes; types 0x08
        // and 0x09 carry the shortened or complete local name.
        String name = null;
        // Example data {5, 0x09, 'a', 'b', 'c', 'd'} preceded by {2, 0x01, 0x06}: the structure at
        // 0 is skipped, the one at 3 yields "abcd", and i = 9 ends the loop. A zero length byte
        // also ends it.
        for (int i = 0; i + 1 < data.length && data[i] != 0; i += (data[i] & 0xFF) + 1) {
            // The bound check keeps the name inside data; a later name structure replaces an
            // earlier one.
            if ((data[i + 1] == 0x08 || data[i + 1] == 0x09) && i + (data[i] & 0xFF) < data.length) {
                name = new String(data, i + 2, (data[i] & 0xFF) - 1, StandardCharsets.UTF_8);
            }
        }
        // With a null deviceName only the address can match.
        if (Arrays.equals(sender.byte_addr, targetAddress) || (deviceName != null && deviceName.equals(name))) {
            foundAddress = sender.byte_addr;
            notifyAll();
        }
    }

    // PacketWriter
    @Override
    public synchronized void writePackets(List<byte[]> packets) throws IOException {
        txHandle = serviceHandle;
        // The list is copied, so the caller's list is not drained; the first packet goes out here
        // and the rest from receive_attclient_write_command.
        pendingPackets = new LinkedList<byte[]>(packets);
        writeDone = false;
        writeStart = System.currentTimeMillis();
        currentValue = pendingPackets.poll();
        api.send_attclient_write_command(connectionHandle, txHandle, currentValue);
        // The one-second deadline covers the whole list, not each packet.
        while (!writeDone && System.currentTimeMillis() < writeStart + 1000) {
            try {
                wait(100);
            } catch (InterruptedException e) {
            }
        }
        if (!writeDone)
            throw new IOException("failed to write packets in time");
    }

    public synchronized void connectDirect(byte[] address) throws IOException {
        // Reset so that a handle from an earlier link does not end the wait.
        connectionHandle = -1;
        api.send_gap_connect_direct(new BDAddr(address), 0, 6, 6, 72, 0);
        // Waits up to ten seconds, as scanning does, for a callback to set the handle; on timeout
        // the connect procedure is ended.
        long start = System.currentTimeMillis();
        while (connectionHandle == -1 && System.currentTimeMillis() < start + 10000) {
            try {
                wait(100);
            } catch (InterruptedException e) {
            }
        }
        if (connectionHandle == -1) {
            api.send_gap_end_procedure();
            throw new IOException("failed to connect in time");
        }

        // inputStream and outputStream are set only after handles and notifications are in place,
        // so they exist only once data can flow both ways.
        discoverHandles();
        enableNotify();

        buffer = new ByteRingBuffer();
        inputStream = new BleInputStream(buffer);
        outputStream = new BleOutputStream(this);
    }

    @Override
    public synchronized void close() {
        // Requests a disconnect and waits up to one second for receive_connection_disconnected to
        // set -1; the transport is stopped either way.
        if (connectionHandle >= 0) {
            api.send_connection_disconnect(connectionHandle);
            long start = System.currentTimeMillis();
            while (connectionHandle >= 0 && System.currentTimeMillis() < start + 1000) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                }
            }
        }

        super.disconnect();
    }

    @Override
    public void connect() throws IOException {
        super.connect();
        // Ends any GAP procedure in progress on the dongle right after opening.
        api.send_gap_end_procedure();
    }
}
