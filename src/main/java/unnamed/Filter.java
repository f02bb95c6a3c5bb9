package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface implemented by a filter.
 */
public interface Filter {

    /**
     * Called each time the streams are passed through the chain. The
     * FilterChain passed in to this method allows the Filter to pass on the
     * (possibly wrapped) streams and attributes to the next entity in the chain.
     */
    void doFilter(InputStream input, OutputStream output, RequestAttributes attributes, FilterChain chain) throws IOException;
}
