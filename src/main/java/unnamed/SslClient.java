package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * TLS client for ssl://host:port, trusting what the default SSLContext trusts.
 */
public class SslClient extends SocketClient {

    public SslClient(String url) {
        super(url);
    }

    @Override
    protected Socket createSocket() throws IOException {
        try {
            return SSLContext.getDefault().getSocketFactory().createSocket();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("no default SSL context", e);
        }
    }
}
