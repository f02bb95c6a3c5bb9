/*
 * Transport client for classic Bluetooth sockets. Callers first call connect to record the target
 * address and channel. Then open creates a socket with the configured type and security flag,
 * connects it, and wraps it in a BtSocketConnection whose URL uses the btspp scheme with the
 * remote MAC in lower case.
 */
package unnamed;

import de.zendero.io.socket.BluetoothSocket;
import de.zendero.io.socket.BluetoothSocketAddress;

import java.io.IOException;

public class BtClassicClient extends TransportClient{

    private BluetoothSocketAddress address;
    private int channel;
    /**
     * Zero or less makes open do a plain blocking connect. A positive value runs the connect on a
     * ConnectThread and waits that many milliseconds.
     */
    private long connectTimeout = 0L;

    private int socketType;
    private boolean secure;

    public BtClassicClient() {
     this(0);
    }

    public BtClassicClient(int socketType) {
        this(socketType, true);
    }

    public BtClassicClient(int socketType, boolean secure) {
        this.socketType = socketType;
        this.secure = secure;
    }

    /**
     * Only stores the target and does no I/O. open reads these fields, so this must be called
     * before open.
     */
    public void connect(BluetoothSocketAddress address, int channel) {
        this.address = address;
        this.channel = channel;
    }

    public void connect(String address, int channel){
        connect(new BluetoothSocketAddress(address), channel);
    }

    @Override
    public Connection2 open() throws IOException {
        BluetoothSocket socket = new BluetoothSocket(socketType, secure);

        if (connectTimeout <= 0) {
            socket.connect(address, channel);
        }
        else {
            ConnectThread thread = new ConnectThread(socket);
            thread.start();
            // Sleeps for the full timeout even if the connect finishes sooner. Afterwards, a
            // stored exception is rethrown, and a thread that is still running counts as a
            // timeout.
            try { Thread.sleep(connectTimeout); } catch (InterruptedException e) {}
            if (thread.getError() != null) { throw thread.getError(); }
            else if (thread.isRunning()) { throw new IOException("timeout after " + connectTimeout + " during socket connect"); }
        }

        String remoteMac = socket.getRemoteMacAddress().getMacAddressString(null).toLowerCase();
        String url = new ConnectionUrl("btspp", remoteMac,channel).toUrl();
        return new BtSocketConnection(socket, url);
    }

    class ConnectThread extends Thread {

        private boolean running = false;
        private IOException error = null;
        private final BluetoothSocket socket;

        private ConnectThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        public IOException getError() {
            return error;
        }

        public boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            if (running) { return; }
            running = true;

            try {
                socket.connect(address, channel);
            } catch (IOException e) {
                error = e;
            }

            running = false;
        }
    }
}
