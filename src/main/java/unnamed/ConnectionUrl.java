/*
 * Parses the url by cutting pieces off in order: the scheme before "://", the path from the first
 * slash, parameters from the first semicolon, then a channel after the last colon. The channel cut
 * is skipped when what is left is a colon-separated MAC address. The three-argument constructor
 * sets fields directly and leaves the path "".
 */
package unnamed;

/**
 * A url of the form scheme://address[:channel][;parameters][/path], e.g. btspp://001122334455:1 or
 * file:///tmp/data.
 */
public class ConnectionUrl {

    private String scheme;
    private String address;
    private int channel = -1;
    private String path = "";

    public ConnectionUrl(String url) {
        int i = url.indexOf("://");
        // An input with no "://" throws IllegalArgumentException.
        if (i < 0) {
            throw new IllegalArgumentException("not a connection url: " + url);
        }
        scheme = url.substring(0, i);
        String rest = url.substring(i + 3);
        int slash = rest.indexOf('/');
        if (slash >= 0) {
            path = rest.substring(slash);
            rest = rest.substring(0, slash);
        }
        int semicolon = rest.indexOf(';');
        if (semicolon >= 0) {
            rest = rest.substring(0, semicolon);
        }
        int colon = rest.lastIndexOf(':');
        if (colon >= 0 && !rest.matches("\\p{XDigit}{2}(:\\p{XDigit}{2}){5}")) {
            channel = Integer.parseInt(rest.substring(colon + 1));
            rest = rest.substring(0, colon);
        }
        address = rest;
    }

    public ConnectionUrl(String scheme, String address, int channel) {
        this.scheme = scheme;
        this.address = address;
        this.channel = channel;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The port or channel number, -1 when the url has none.
     */
    public int getChannel() {
        return channel;
    }

    public String getPath() {
        return path;
    }

    public String toUrl() {
        // Leaves out path and parameters and always appends the channel, so a url without one ends
        // in ":-1".
        return scheme + "://" + address + ":" + channel;
    }
}
