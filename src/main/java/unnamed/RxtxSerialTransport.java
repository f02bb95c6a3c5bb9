/*
 * Transport over a serial port opened through the RXTX library. open2 opens the named port at
 * 115200 baud, 8 data bits, 1 stop bit and no parity, with RTS/CTS flow control in both
 * directions, and exposes its streams. close closes the streams, then the port.
 */
package unnamed;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.util.Enumeration;

public class RxtxSerialTransport extends Transport {

    private SerialPort port;

    public RxtxSerialTransport(String portName) {
        super(portName);
    }

    @Override
    public void open2() throws IOException {
        // Prints the name of every port RXTX can see before opening.
        Enumeration e = CommPortIdentifier.getPortIdentifiers();
        while (e.hasMoreElements()) {
            CommPortIdentifier cpi = (CommPortIdentifier)e.nextElement();
            System.out.println("cpi: " + cpi.getName());
        }

        try {
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
            // Waits up to 2000 ms for the port to become free; any failure in this block becomes
            // an IOException.
            port = (SerialPort)portId.open(this.getClass().getName(), 2000);
            port.setSerialPortParams(
                    115200,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);
            port.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
            port.setRTS(true);
            input = port.getInputStream();
            output = port.getOutputStream();
        } catch (Exception exc) {
            throw new IOException("failed to open serial port", exc);
        }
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
        if (port != null) port.close();
    }

}
