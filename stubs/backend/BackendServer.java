// Stand-in for the app's three REST backends (FLEET, SVR, SI), its terms page and a directions service: one small HTTP server.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves on 127.0.0.1:{port}: /fleet/ (FLEET_URL), /svr/ (SVR_URL), /si/ (SI_URL), /terms (terms page) and
 * /directions/xml (straight-line route). Port and data file come from the arguments or from the system properties
 * backend.port (default 8089) and backend.data (default stubs/backend/data.json); backend.today=yyyy-MM-dd fixes
 * the day the data's relative dates count from (default: today, UTC).
 */
public final class BackendServer {
    private final HttpServer http;
    private final ExecutorService pool;
    final Store store;
    private final FleetApi fleet;
    private final SvrApi svr;

    private BackendServer(int port, Store store) throws IOException {
        this.store = store;
        this.fleet = new FleetApi(store);
        this.svr = new SvrApi(store);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the port (0 picks a free one) with the data file. */
    public static BackendServer start(int port, String dataFile) throws IOException {
        String day = System.getProperty("backend.today");
        boolean fixed = day != null && !day.isEmpty();
        return new BackendServer(port, new Store(dataFile, fixed ? LocalDate.parse(day) : LocalDate.now(ZoneOffset.UTC), fixed));
    }

    /** Starts a server with the port and data file of the system properties (or their defaults). */
    public static BackendServer start() throws IOException {
        return start(Integer.getInteger("backend.port", 8089), System.getProperty("backend.data", "stubs/backend/data.json"));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The live data (as loaded, with the changes requests made), e.g. for a test to look at. */
    public JsonObject data() {
        return store.root;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8089);
        String data = args.length > 1 ? args[1] : System.getProperty("backend.data", "stubs/backend/data.json");
        BackendServer s = start(port, data);
        System.out.println("Backend stand-in on http://127.0.0.1:" + s.port() + "/ (fleet/, svr/, si/, terms, directions/xml) with " + data);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String body;
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            Object out;
            synchronized (store) {
                if (path.startsWith("/fleet/")) out = fleet.handle(new Req(ex, path.substring(7)));
                else if (path.startsWith("/svr/")) out = svr.handleSvr(new Req(ex, path.substring(5)));
                else if (path.startsWith("/si/")) out = svr.handleSi(new Req(ex, path.substring(4)));
                else if (path.equals("/terms") || path.startsWith("/terms/")) out = Pages.terms(store, new Req(ex, path.substring(1)));
                else if (path.equals("/directions/xml")) out = Pages.directions(new Req(ex, ""));
                else throw new Fail(404, "error.not.found", "No such path: " + path);
            }
            if (out instanceof Page) {
                type = ((Page) out).type;
                body = ((Page) out).text;
            } else if (out instanceof Status) {
                status = ((Status) out).status;
                body = ((Status) out).json.toString();
            } else {
                body = out == null ? "" : out.toString();
            }
        } catch (Fail f) {
            status = f.status;
            body = Json.o("error", Json.o("code", f.code, "message", f.getMessage())).toString();
        } catch (RuntimeException e) {
            status = 500;
            body = Json.o("error", Json.o("code", "error.internal", "message", String.valueOf(e))).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    /** An error reply: HTTP status with {"error":{"code","message"}}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A JSON reply with a status other than 200. */
    static final class Status {
        final int status;
        final JsonElement json;

        Status(int status, JsonElement json) {
            this.status = status;
            this.json = json;
        }
    }

    /** A non-JSON reply. */
    static final class Page {
        final String type, text;

        Page(String type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    /** One request: method, path segments below the base path, query, headers and body. */
    static final class Req {
        final String method;
        final String[] seg;
        final Map<String, String> query = new LinkedHashMap<>();
        final Headers headers;
        final String body;
        String[] args = new String[0];

        Req(HttpExchange ex, String rel) throws IOException {
            method = ex.getRequestMethod();
            headers = ex.getRequestHeaders();
            String[] raw = rel.isEmpty() ? new String[0] : rel.replaceAll("/$", "").split("/");
            seg = new String[raw.length];
            for (int i = 0; i < raw.length; i++) seg[i] = dec(raw[i]);
            parsePairs(ex.getRequestURI().getRawQuery(), query);
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        /** True when method and path match; "*" segments are captured into args. */
        boolean is(String m, String pattern) {
            if (!m.equals(method)) return false;
            String[] p = pattern.split("/");
            if (p.length != seg.length) return false;
            String[] a = new String[p.length];
            int n = 0;
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) a[n++] = seg[i];
                else if (!p[i].equals(seg[i])) return false;
            }
            args = java.util.Arrays.copyOf(a, n);
            return true;
        }

        String arg(int i) {
            return args[i];
        }

        String q(String k) {
            return query.get(k);
        }

        String header(String k) {
            return headers.getFirst(k);
        }

        JsonElement json() {
            String b = body.trim();
            return b.isEmpty() ? new JsonObject() : JsonParser.parseString(b);
        }

        Map<String, String> form() {
            Map<String, String> m = new LinkedHashMap<>(query);
            parsePairs(body, m);
            return m;
        }

        static void parsePairs(String s, Map<String, String> into) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i < 0) into.put(dec(kv), "");
                else into.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
        }

        static String dec(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }
}
