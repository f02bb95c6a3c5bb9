/*
 * Opens a BleDevice over a serial transport on the url's path and connects to the dongle. It then
 * connects straight to the peripheral whose address the url names. If parsing the address or
 * connectDirect throws, the finally block closes the device before the exception goes on. The
 * returned connection hands out the device's streams and closes the device.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serial link over BLE through a BGAPI dongle: btlespp://001122334455/dev/ttyACM0 names the device and the
 * dongle's serial port.
 */
public class BtleSppClient extends TransportClient {

    private final ConnectionUrl url;

    public BtleSppClient(String url) {
        this.url = new ConnectionUrl(url);
    }

    @Override
    public Connection2 open() throws IOException {
        final BleDevice device = new BleDevice(new SerialTransport(url.getPath()));
        device.connect();
        boolean connected = false;
        try {
            // The dongle takes the address least significant byte first.
            String hex = url.getAddress().replace(":", "");
            byte[] address = new byte[hex.length() / 2];
            for (int i = 0; i < address.length; i++) {
                // Example: "00:11:22:33:44:55" becomes hex "001122334455". At i=0 "00" goes to
                // address[5]; at i=5 "55" goes to address[0], giving 55 44 33 22 11 00. A non-hex
                // pair throws NumberFormatException.
                address[address.length - 1 - i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            device.connectDirect(address);
            // Set only after connectDirect returns, so any failure before it closes the device.
            connected = true;
        } finally {
            if (!connected) {
                device.close();
            }
        }
        return new Connection2() {
            @Override
            public void close() {
                device.close();
            }

            @Override
            public InputStream getInputStream() {
                return device.getInputStream();
            }

            @Override
            public OutputStream getOutputStream() {
                return device.getOutputStream();
            }
        };
    }
}
