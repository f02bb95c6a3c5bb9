package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Queue;

import org.thingml.bglib.BGAPI;
import org.thingml.bglib.BGAPIDefaultListener;
import org.thingml.bglib.BGAPITransport;
import org.thingml.bglib.BGAPITransportListener;

/**
 * Base for BGAPI-driven BLE links; the listener callbacks update the handles and flags that
 * waiting threads poll.
 */
public abstract class BleConnection extends BGAPIDefaultListener implements Connection, BGAPITransportListener {
    protected BleInputStream inputStream;
    protected BleOutputStream outputStream;
    protected ByteRingBuffer buffer;

    protected int connectionHandle;
    protected int serviceHandle;
    protected int rxHandle;
    protected int cccdHandle;
    protected int txHandle;

    protected Queue<byte[]> pendingPackets;

    protected byte[] currentValue;

    protected boolean writeDone;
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

    /**
     * Returns a reversed copy, e.g. {0x28, 0x03} becomes {0x03, 0x28}.
     */
    protected byte[] reverse(byte[] bytes) {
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

    /**
     * Must run before any api call, because api is null until then.
     */
    public void connect() throws IOException {
        port.open2();
        transport = new BGAPITransport(port.getInputStream(), port.getOutputStream());
        api = new BGAPI(transport);
        api.addListener(this);
    }

    public void disconnect() {
        transport.stop();
        port.close();
    }
}
