/*
 * Connection2 that runs a parent connection's streams through a Vector of Filter objects before
 * handing them out. The first stream request calls process, which walks the filters with a
 * FilterChainWalker. At the end of the walk the walker stores the final, possibly wrapped, streams
 * and attributes in input, output and attributes. For server chains the thread's RequestContext is
 * cleared before the walk, set to the attributes after it, and cleared again on close.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class FilterChainImpl implements Connection2 {

	InputStream input;
	OutputStream output;
	RequestAttributes attributes = new RequestAttributes();

	private volatile boolean closed = false;

	private final Connection2 parent;

	final Vector filters;
	private final String remoteAddress;

	public FilterChainImpl(Connection2 parent, Vector filters, boolean server) {
		this.parent = parent;
		this.filters = filters;

		remoteAddress = parent.getRemoteAddress();

		if (remoteAddress != null) {
			attributes.setRemoteAddress(remoteAddress);
		}

		// isServer depends on this attribute, so it is set here before anything reads it.
		attributes.setServer(server);
	}

	@Override
	public void close() {
		closed = true;

		if (attributes.isServer()) {
			RequestContext.clear();
		}

		StreamUtils.closeQuietly(output);
		StreamUtils.closeQuietly(input);

		if (parent != null) {
			parent.close();
		}
	}

	public void setAttribute(String name, Object obj) {
		attributes.setAttribute(name, obj);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if (input == null) {
			// If a filter never continues the chain, input stays null and process runs again on
			// the next call.
			process();
		}

		return input;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if (output == null) {
			process();
		}
		return output;
	}

	@Override
	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void process() throws IOException {
		if (attributes.isServer()) {
			RequestContext.clear();
		}

		InputStream input = parent.getInputStream();
		OutputStream output = parent.getOutputStream();

		FilterChain chain = new FilterChainWalker(this);
		chain.proceed(input, output, attributes);

		if (attributes.isServer()) {
			RequestContext.set(attributes);
		}
	}

	public boolean isClosed() {
		return closed;
	}
}
