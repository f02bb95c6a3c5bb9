// Stand-in for the BlueID platform IO RFCOMM socket (de.zendero.io.socket): connect() reaches a stand-in device that
// sends back every byte written to it.
package de.zendero.io.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class BluetoothSocket {

    private BluetoothSocketAddress remote;
    private PipedInputStream input;
    private PipedOutputStream output;

    public BluetoothSocket(int type, boolean secure) {
    }

    public void connect(BluetoothSocketAddress address, int channel) throws IOException {
        input = new PipedInputStream();
        output = new PipedOutputStream(input);
        remote = address;
    }

    public BluetoothSocketAddress getRemoteMacAddress() {
        return remote;
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        try {
            output.close();
            input.close();
        } catch (IOException e) {
        }
    }
}
