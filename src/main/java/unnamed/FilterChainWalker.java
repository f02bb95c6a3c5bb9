/*
 * Steps through the owner's filters: each proceed call runs the next filter, which continues by
 * calling proceed again. Past the last filter, or with no Vector, the streams and attributes are
 * stored in the owner.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FilterChainWalker implements FilterChain {

	final FilterChainImpl owner;

	private int index;

	FilterChainWalker(FilterChainImpl o) {
		owner = o;
		index = 0;
	}

	@Override
	public void proceed(InputStream i, OutputStream o, RequestAttributes a)
			throws IOException {
		if ((owner.filters == null) || (index >= owner.filters.size())) {
			owner.input = i;
			owner.output = o;
			owner.attributes = a;

			return;
		}
		Filter filter = (Filter) (owner.filters.elementAt(index));

		index++;

		filter.doFilter(i, o, a, this);
	}
}
