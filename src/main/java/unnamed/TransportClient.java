package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Base of the clients: open() makes the link, openConnection() runs its streams through the filters.
 */
public abstract class TransportClient implements Client {

    /**
     * Milliseconds; 0 waits without limit.
     */
    protected long timeout;

    /**
     * Kept in the order the filters were added; every connection this client opens uses the same
     * filter instances.
     */
    private final Vector filters = new Vector();

    @Override
    public void setTimeout(long timeout) {
        // open() reads the timeout when it runs, so a change does not reach a link that is already
        // open.
        this.timeout = timeout;
    }

    /**
     * Adds a filter at the end of the chain, so filters run in the order they were set.
     */
    @Override
    public void setOptions(Filter filter) {
        filters.addElement(filter);
    }

    @Override
    public Connection2 openConnection() throws IOException {
        // Each call opens a new link.
        return new FilterChainImpl(open(), filters, false);
    }

    public abstract Connection2 open() throws IOException;
}
