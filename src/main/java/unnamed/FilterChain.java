package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface implemented by an object that is used to represent a chain of
 * filters.
 */
public interface FilterChain {

    /**
     * Causes the next filter in the chain to be invoked, or if the calling
     * filter is the last filter in the chain, hands the streams to the owner
     * of the chain.
     */
    void proceed(InputStream input, OutputStream output, RequestAttributes attributes) throws IOException;
}
