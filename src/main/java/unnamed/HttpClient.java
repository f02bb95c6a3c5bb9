package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP client for http:// and https:// urls: the bytes written are POSTed, and the first read sends the request
 * and reads the response body.
 */
public class HttpClient extends TransportClient {

    private final String url;

    public HttpClient(String url) {
        this.url = url;
    }

    @Override
    public Connection2 open() throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The int cast wraps values beyond the int range. A timeout of 0 waits without limit here
        // too.
        connection.setConnectTimeout((int) timeout);
        connection.setReadTimeout((int) timeout);
        // With output enabled, HttpURLConnection sends the request as a POST.
        connection.setDoOutput(true);
        return new Connection2() {
            @Override
            public void close() {
                connection.disconnect();
            }

            @Override
            public InputStream getInputStream() {
                // Each call gives a new wrapper, and none of them asks for the response until it
                // is read.
                return new ResponseStream(connection);
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                // The body must be written before the first read. Once the response is asked for,
                // the request can no longer be changed.
                return connection.getOutputStream();
            }
        };
    }

    /**
     * Asks for the response only on the first read, so the request body can be written after this stream is made.
     */
    private static class ResponseStream extends InputStream {

        private final HttpURLConnection connection;
        private InputStream response;

        ResponseStream(HttpURLConnection connection) {
            this.connection = connection;
        }

        private InputStream response() throws IOException {
            if (response == null) {
                // An error status such as 404 makes this throw an IOException instead of giving
                // the body.
                response = connection.getInputStream();
            }
            return response;
        }

        @Override
        public int read() throws IOException {
            return response().read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return response().read(b, off, len);
        }
    }
}
