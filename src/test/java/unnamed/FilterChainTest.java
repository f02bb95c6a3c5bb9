package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class FilterChainTest {

    /** A filter that notes its name, then wraps the output so that each byte written is preceded by the name. */
    static Filter tagging(final String name, final List<String> ran) {
        // Each filter records its name when the chain runs it, then passes on a wrapped output.
        return (in, out, attributes, chain) -> {
            ran.add(name);
            chain.proceed(in, new FilterOutputStream(out) {
                @Override
                public void write(int b) throws IOException {
                    out.write(name.charAt(0));
                    out.write(b);
                }
            }, attributes);
        };
    }

    @Test
    public void filtersRunInOrder() throws Exception {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        Connection2 parent = new Connection2() {
            public void close() {
            }

            public InputStream getInputStream() {
                return new ByteArrayInputStream("in".getBytes());
            }

            public OutputStream getOutputStream() {
                return sent;
            }
        };
        List<String> ran = new ArrayList<String>();
        // Filters are given in the order a, b.
        FilterChainImpl chain = new FilterChainImpl(parent, new Vector<Filter>(Arrays.asList(tagging("a", ran), tagging("b", ran))), true);

        chain.getOutputStream().write('x');

        // a ran first and wrapped the parent's stream; b wrapped a's, so b's tag passes through a as well.
        assertEquals(Arrays.asList("a", "b"), ran);
        // 'x' goes to b's stream as "bx", then each byte passes through a's as "a"+byte: "ab" +
        // "ax".
        assertEquals("abax", sent.toString());
        // Input is not wrapped, so the parent's first byte comes through.
        assertEquals('i', chain.getInputStream().read());
    }
}
