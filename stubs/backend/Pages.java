// Stand-in for the terms-of-use web page and for a Google-directions-like XML service (straight-line routes).
package backend;

import backend.BackendServer.Fail;
import backend.BackendServer.Page;
import backend.BackendServer.Req;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Serves a terms-of-use HTML page built from the store's terms versions, and a directions XML
 * reply for a straight line between origin and destination, cut into one step under 0.2 km or
 * three equal steps otherwise.
 */
final class Pages {
    private Pages() {
    }

    /** GET /terms?version=V&amp;lang=L (or language=L, as the app's terms_url has it, or /terms/V/L): the text of that version (default: the current one) as a small HTML page. */
    static Object terms(Store st, Req r) {
        String version = r.seg.length > 1 ? r.seg[1] : r.q("version") != null ? r.q("version") : st.currentTerms();
        String lang = r.seg.length > 2 ? r.seg[2] : r.q("lang") != null ? r.q("lang") : r.q("language") != null ? r.q("language") : "en";
        for (JsonObject v : Json.list(st.root.getAsJsonObject("terms"), "versions"))
            if (Json.s(v, "version").equals(version))
                return new Page("text/html; charset=utf-8", "<!DOCTYPE html><html lang=\"" + esc(lang) + "\"><head><meta charset=\"utf-8\"><title>Terms of use</title></head>"
                        + "<body><h1>Terms of use</h1><p>Version " + esc(version) + " (" + esc(lang) + ")" + (version.equals(st.currentTerms()) ? ", current" : "")
                        + "</p><p>" + esc(Json.s(v, "text")) + "</p></body></html>");
        throw new Fail(404, "error.terms.not.found", "No terms version " + version);
    }

    /** GET /directions/xml?origin=lat,lng&amp;destination=lat,lng&amp;mode=driving|walking|bicycling: a straight route in directions XML. */
    static Object directions(Req r) {
        double[] a = latLng(r.q("origin")), b = latLng(r.q("destination"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n");
        if (a == null || b == null) return new Page("application/xml; charset=utf-8", x.append(" <status>INVALID_REQUEST</status>\n</DirectionsResponse>\n").toString());
        String mode = r.q("mode") == null ? "driving" : r.q("mode").toLowerCase(Locale.ROOT);
        // Travel times come from fixed speeds per mode (walking 5, bicycling 15, any other mode 40
        // km/h), unlike the Google Directions service, which routes along roads with real travel
        // times.
        double kmh = mode.equals("walking") ? 5 : mode.equals("bicycling") ? 15 : 40;
        double km = Store.Trip.km(a[0], a[1], b[0], b[1]);
        int n = km < 0.2 ? 1 : 3;
        String dir = compass(a, b);
        x.append(" <status>OK</status>\n <route>\n  <summary>Straight line</summary>\n  <leg>\n");
        for (int i = 0; i < n; i++) {
            double[] s = {a[0] + (b[0] - a[0]) * i / n, a[1] + (b[1] - a[1]) * i / n}, e = {a[0] + (b[0] - a[0]) * (i + 1) / n, a[1] + (b[1] - a[1]) * (i + 1) / n};
            String what = i == 0 ? "Head <b>" + dir + "</b>" : i < n - 1 ? "Continue <b>" + dir + "</b>" : "Continue to your <b>destination</b>";
            x.append("   <step>\n    <travel_mode>").append(mode.toUpperCase(Locale.ROOT)).append("</travel_mode>\n")
                    .append(loc("start_location", s)).append(loc("end_location", e))
                    .append("    <polyline>\n     <points>").append(esc(encode(s, e))).append("</points>\n    </polyline>\n")
                    .append(amount(km / n, kmh)).append("    <html_instructions>").append(esc(what)).append("</html_instructions>\n   </step>\n");
        }
        // The start and end addresses are bare coordinates, unlike the Google service, which gives
        // formatted street addresses.
        x.append(amount(km, kmh)).append(loc("start_location", a)).append(loc("end_location", b))
                .append("   <start_address>").append(fmt(a)).append("</start_address>\n   <end_address>").append(fmt(b)).append("</end_address>\n  </leg>\n")
                .append("  <overview_polyline>\n   <points>").append(esc(encode(a, b))).append("</points>\n  </overview_polyline>\n </route>\n</DirectionsResponse>\n");
        return new Page("application/xml; charset=utf-8", x.toString());
    }

    private static double[] latLng(String s) {
        try {
            String[] p = s.split(",");
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String fmt(double[] p) {
        return String.format(Locale.ROOT, "%.6f,%.6f", p[0], p[1]);
    }

    private static String loc(String tag, double[] p) {
        return String.format(Locale.ROOT, "    <%s>\n     <lat>%.7f</lat>\n     <lng>%.7f</lng>\n    </%s>\n", tag, p[0], p[1], tag);
    }

    /** duration (s, "N mins") and distance (m, "N m" / "N.N km") elements. */
    private static String amount(double km, double kmh) {
        long s = Math.round(km / kmh * 3600), m = Math.round(km * 1000), min = Math.max(1, Math.round(s / 60.0));
        return "    <duration>\n     <value>" + s + "</value>\n     <text>" + min + (min == 1 ? " min" : " mins") + "</text>\n    </duration>\n"
                + "    <distance>\n     <value>" + m + "</value>\n     <text>" + (m < 1000 ? m + " m" : String.format(Locale.ROOT, "%.1f km", km)) + "</text>\n    </distance>\n";
    }

    private static String compass(double[] a, double[] b) {
        double deg = (Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0])) + 360) % 360;
        return new String[]{"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"}[(int) Math.round(deg / 45) % 8];
    }

    /** The encoded polyline of the points (1e-5 degrees). */
    static String encode(double[]... pts) {
        StringBuilder sb = new StringBuilder();
        long plat = 0, plng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long d : new long[]{lat - plat, lng - plng}) {
                long v = d < 0 ? ~(d << 1) : d << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            plat = lat;
            plng = lng;
        }
        return sb.toString();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
