/*
 * Base for a link to a BLE device over a BGAPI dongle reached through a Transport. connect opens
 * the port, builds a BGAPI on its streams and registers this object as listener. The synchronized
 * callbacks update the handles, the write state and the incoming buffer, then call notifyAll to
 * wake subclass methods that wait on the same monitor with deadlines. Notification values flow
 * into buffer, which inputStream reads. Outgoing packets leave one at a time from pendingPackets
 * as each write command is acknowledged.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Queue;

import org.thingml.bglib.BDAddr;
import org.thingml.bglib.BGAPI;
import org.thingml.bglib.BGAPIDefaultListener;
import org.thingml.bglib.BGAPITransport;
import org.thingml.bglib.BGAPITransportListener;

public abstract class BleConnection extends BGAPIDefaultListener implements Connection, BGAPITransportListener {
    protected BleInputStream inputStream;
    protected BleOutputStream outputStream;
    protected ByteRingBuffer buffer;

    /**
     * -1 while no link is up; set by the connection callbacks and waited on by subclass methods.
     */
    protected int connectionHandle;
    protected int serviceHandle;
    protected int rxHandle;
    protected int cccdHandle;
    /**
     * Handle that the write in progress goes to; receive_attclient_write_command sends any further
     * packets to the same handle.
     */
    protected int txHandle;

    /**
     * Packets still to send after currentValue; each acknowledged write command takes the next
     * one.
     */
    protected Queue<byte[]> pendingPackets;

    protected byte[] currentValue;

    protected boolean writeDone;
    /**
     * Start of the one-second deadline that the waiting writer checks.
     */
    protected long writeStart;

    protected BGAPI api;
    private BGAPITransport transport;
    private Transport port;

    public BleConnection(Transport port) {
        this.port = port;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    protected byte[] reverse(byte[] bytes) {
        // Returns a reversed copy and leaves the argument unchanged, e.g. {0x28, 0x03} becomes
        // {0x03, 0x28}.
        byte[] clone = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            clone[i] = bytes[bytes.length - 1 - i];
        }
        return clone;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void connect() throws IOException {
        // The port must be open first, since the transport is built on its streams.
        port.open2();
        transport = new BGAPITransport(port.getInputStream(), port.getOutputStream());
        api = new BGAPI(transport);
        api.addListener(this);
    }

    public void disconnect() {
        // Stops the transport before closing the port it reads from.
        transport.stop();
        port.close();
    }

    // BGAPI callbacks, called on the dongle's receiver thread.

    @Override
    public synchronized void receive_connection_status(int connection, int flags, BDAddr address, int address_type, int conn_interval, int timeout, int latency, int bonding) {
        // Flag bit 0: the link is up.
        if ((flags & 1) != 0) {
            connectionHandle = connection;
            // Wakes connectDirect, which waits for connectionHandle to leave -1.
            notifyAll();
        }
    }

    @Override
    public synchronized void receive_attclient_attribute_value(int connection, int atthandle, int type, byte[] value) {
        if (type == 3) {
            // A characteristic declaration found by read_by_type: properties, then the value handle,
            // little-endian. The characteristic written without response carries outgoing data; the
            // notifying one carries incoming data, its configuration descriptor right after its value.
            int handle = (value[1] & 0xFF) | (value[2] & 0xFF) << 8;
            if ((value[0] & 0x04) != 0) {
                serviceHandle = handle;
            }
            if ((value[0] & 0x10) != 0) {
                rxHandle = handle;
                cccdHandle = handle + 1;
            }
            notifyAll();
        } else if (atthandle == rxHandle && buffer != null) {
            // Values from the incoming characteristic are queued for inputStream; write blocks
            // this thread while the buffer is full.
            try {
                buffer.write(value);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public synchronized void receive_attclient_write_command(int connection, int result) {
        if (result != 0) {
            // A failed write sends nothing further and wakes no one, so the waiting writer runs
            // into its deadline.
            return;
        }
        // The dongle took currentValue: send the next pending packet, or mark the write as done.
        if (pendingPackets != null && !pendingPackets.isEmpty()) {
            currentValue = pendingPackets.poll();
            api.send_attclient_write_command(connectionHandle, txHandle, currentValue);
        } else {
            writeDone = true;
            notifyAll();
        }
    }

    @Override
    public synchronized void receive_connection_disconnected(int connection, int reason) {
        // Setting -1 ends the wait in close; closing the buffer lets blocked reads return -1 once
        // it is drained.
        connectionHandle = -1;
        if (buffer != null) {
            buffer.close();
        }
        notifyAll();
    }
}
