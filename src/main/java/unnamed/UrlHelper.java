package unnamed;

public class UrlHelper {

    /**
     * Replaces a leading from by to, e.g. BTSPP://0011 becomes btspp://0011; other urls are returned as they are.
     */
    public static String replacePrefix(String url, String from, String to) {
        if (url.startsWith(from)) {
            return to + url.substring(from.length());
        }
        return url;
    }
}
