// Stand-in for the BlueID platform IO serial port (de.zendero.io.serial): a port with no device behind it. Nothing
// arrives on its input; what is written to it is kept.
package de.zendero.io.serial;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private final String name;
    private InputStream input;
    private OutputStream output;

    public SerialPort(String name) {
        this.name = name;
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
    }

    public void setFlowControlMode(int mode) {
    }

    public void setRTS(boolean rts) {
    }

    public void open() throws IOException {
        input = new ByteArrayInputStream(new byte[0]);
        output = new ByteArrayOutputStream();
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() throws IOException {
    }
}
