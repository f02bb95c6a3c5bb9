/*
 * Base for a byte link named by portName. open2 must fill input and output, which the getters
 * return and which stay null until then; BleConnection builds its BGAPI transport on them.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Transport {

    protected InputStream input;
    protected OutputStream output;
    protected String portName;

    public Transport(String portName) {
        this.portName = portName;
    }

    public abstract void open2() throws IOException;

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public abstract void close();

}
