/*
 * Transport over a serial port from the de.zendero serial library: open2 configures the named port
 * at 115200 baud, raises RTS, opens it and takes its streams.
 */
package unnamed;

import de.zendero.io.serial.SerialPort;

import java.io.IOException;

public class SerialTransport extends Transport {

    private SerialPort port;

    public SerialTransport(String portName) {
        super(portName);
    }

    @Override
    public void open2() throws IOException {
        // A port from an earlier open2 is closed first, so calling it again replaces that port.
        if (port != null) {
            try {
                port.close();
            } catch (IOException e) {
            }
        }
        port = new SerialPort(portName);
        port.setSerialPortParams(
                115200,
                8,
                1,
                0);
        port.setFlowControlMode(2);
        port.setRTS(true);
        port.open();
        input = port.getInputStream();
        output = port.getOutputStream();
    }

    @Override
    public void close() {
        try {
            if (input != null) input.close();
        } catch (IOException e) {
        }
        try {
            if (output != null) output.close();
        } catch (IOException e) {
        }
        try {
            if (port != null) port.close();
        } catch (IOException e) {
        }
    }

}
