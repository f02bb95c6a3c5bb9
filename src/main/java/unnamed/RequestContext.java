/*
 * Holds the current thread's RequestAttributes; FilterChainImpl sets and clears it for server
 * chains.
 */
package unnamed;

public class RequestContext {

	private static ThreadLocal current = new ThreadLocal();

	public static void clear() {
		current.set(null);
	}

	public static void set(RequestAttributes attr) {
		current.set(attr);
	}
}
