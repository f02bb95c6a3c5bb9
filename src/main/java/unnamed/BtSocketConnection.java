/*
 * Adapts a BluetoothSocket to the Connection2 interface. Streams and close go straight to the
 * socket, and getUrl returns the URL given at construction unchanged.
 */
package unnamed;

import de.zendero.io.socket.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BtSocketConnection implements Connection2{

    private BluetoothSocket socket = null;
    private String url;

    /**
     * The second argument is kept as the connection URL. BtClassicClient.open passes its built
     * btspp URL here.
     */
    public BtSocketConnection(BluetoothSocket concom, String protocolDeclaration) {
        socket = concom;
        url = protocolDeclaration;
    }

    @Override
    public void close() {
        socket.close();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public String getUrl() {
        return url;
    }
}
