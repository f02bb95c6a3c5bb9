/*
 * Gives SocketClient an unconnected SSLSocket from the default context, with HTTPS host name
 * checking turned on. The handshake then fails if the certificate does not match the host.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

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
            SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket();
            SSLParameters params = socket.getSSLParameters();
            // With "HTTPS", the host name is checked against the certificate during the handshake.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(params);
            return socket;
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception so it fits the IOException that createSocket declares.
            throw new IOException("no default SSL context", e);
        }
    }
}
