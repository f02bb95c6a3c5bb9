/*
 * Named request attributes held in a Hashtable, including the server flag and the remote address.
 */
package unnamed;

import java.util.Hashtable;

public class RequestAttributes {

	private Hashtable attributes = new Hashtable();

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object attr) {
		// Null values are dropped, since Hashtable rejects them, and any earlier value stays.
		if (attr != null) {
			attributes.put(name, attr);
		}
	}

	public void setServer(boolean flag) {
		setAttribute("server", new Boolean(flag));
	}

	public boolean isServer() {
		// Throws NullPointerException if setServer was never called.
		return ((Boolean) (getAttribute("server"))).booleanValue();
	}

	public void setRemoteAddress(String remoteAddress) {
		setAttribute("remoteAddress", remoteAddress);
	}

	@Override
	public String toString() {
		return attributes.toString();
	}
}
