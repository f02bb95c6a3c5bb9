// Stand-in for the backends' database: the data file loaded into memory, with the figures computed from it.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The data file in memory. Dates in it are relative to {@link #today} (UTC): "D-3 08:10" is three days before
 * today at 08:10, "D+5" five days after at 00:00; a trip's start is moved forward to the 1st of the current month
 * when it would fall before it, then a trip that would end after now is moved back day by day until it has ended,
 * into the previous month when it must, so all trips lie in the past and, but those moved back, in the current month.
 * The login reply sends timeZone "UTC".
 */
final class Store {
    static final DateTimeFormatter MS1 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.S'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter MS3 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter SEC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final Pattern REL = Pattern.compile("D([+-]\\d+)?(?: (\\d\\d):(\\d\\d))?");

    final JsonObject root;
    final LocalDate today;
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> vehicles = new LinkedHashMap<>();
    final List<Trip> trips = new ArrayList<>();
    final Map<String, JsonObject> tokens = new HashMap<>(), temps = new HashMap<>(), sessions = new HashMap<>();
    final Map<String, Instant> tokenEnd = new HashMap<>();
    final Map<String, JsonObject> commands = new LinkedHashMap<>();
    private int seq = 1000;

    /** @param fixed whether today was given (then trips may run until its end), else trips end before now */
    Store(String file, LocalDate today, boolean fixed) throws IOException {
        this.today = today;
        root = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
        Instant monthStart = today.withDayOfMonth(1).atStartOfDay(ZoneOffset.UTC).toInstant();
        Instant now = fixed ? today.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant() : Instant.now();
        for (JsonObject t : Json.list(root, "trips")) {
            Instant s = at(Json.s(t, "start"));
            JsonArray pts = t.getAsJsonArray("points");
            long secs = pts.get(pts.size() - 1).getAsJsonArray().get(2).getAsLong();
            while (s.isBefore(monthStart)) s = s.plus(Duration.ofDays(1));
            while (s.plusSeconds(secs).isAfter(now)) s = s.minus(Duration.ofDays(1));
            t.addProperty("start", s.toString());
        }
        resolve(root);
        for (JsonObject u : Json.list(root, "users")) users.put(Json.s(u, "user"), u);
        for (JsonObject v : Json.list(root, "vehicles")) vehicles.put(Json.s(v, "vehicleId"), v);
        for (JsonObject t : Json.list(root, "trips")) trips.add(new Trip(t));
        trips.sort((a, b) -> a.start.compareTo(b.start));
    }

    /** Replaces every relative date string of the tree with an ISO instant. */
    private void resolve(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                JsonElement v = en.getValue();
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && REL.matcher(v.getAsString()).matches())
                    en.setValue(new JsonPrimitive(at(v.getAsString()).toString()));
                else resolve(v);
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                JsonElement v = a.get(i);
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && REL.matcher(v.getAsString()).matches())
                    a.set(i, new JsonPrimitive(at(v.getAsString()).toString()));
                else resolve(v);
            }
        }
    }

    Instant at(String rel) {
        Matcher m = REL.matcher(rel);
        if (!m.matches()) return Instant.parse(rel);
        LocalDateTime t = today.plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1))).atStartOfDay();
        if (m.group(2) != null) t = t.withHour(Integer.parseInt(m.group(2))).withMinute(Integer.parseInt(m.group(3)));
        return t.toInstant(ZoneOffset.UTC);
    }

    static Instant inst(JsonObject o, String k) {
        String s = Json.s(o, k);
        return s == null ? null : Instant.parse(s);
    }

    static String fmt(DateTimeFormatter f, Instant i) {
        return i == null ? null : f.format(i);
    }

    static LocalDate day(Instant i) {
        return i.atZone(ZoneOffset.UTC).toLocalDate();
    }

    /** The day of a request date: "yyyy-MM-dd..." or "dd-MM-yyyy". */
    static LocalDate parseDay(String s) {
        if (s == null || s.isEmpty()) return null;
        if (s.length() >= 10 && s.charAt(2) == '-') return LocalDate.of(Integer.parseInt(s.substring(6, 10)), Integer.parseInt(s.substring(3, 5)), Integer.parseInt(s.substring(0, 2)));
        return LocalDate.parse(s.substring(0, 10));
    }

    /** The instant of a request date-time "yyyy-MM-ddTHH:mm:ss..." (UTC), or of a bare day at 00:00. */
    static Instant parseTime(String s) {
        if (s == null || s.isEmpty()) return null;
        if (s.length() < 19) return parseDay(s).atStartOfDay(ZoneOffset.UTC).toInstant();
        return LocalDateTime.parse(s.substring(0, 19)).toInstant(ZoneOffset.UTC);
    }

    String next(String prefix) {
        return prefix + (++seq);
    }

    String newToken(Map<String, JsonObject> into, JsonObject user) {
        String t = UUID.randomUUID().toString();
        into.put(t, user);
        if (into == tokens) tokenEnd.put(t, Instant.now().plus(Duration.ofMinutes((long) Json.d(root, "tokenMinutes"))));
        return t;
    }

    JsonObject vehicleOf(JsonObject user) {
        return vehicles.get(Json.s(user, "vehicleId"));
    }

    JsonObject vehicleByDevice(String deviceId) {
        for (JsonObject v : vehicles.values()) if (deviceId.equals(Json.s(v, "deviceId"))) return v;
        return null;
    }

    JsonObject userByDriver(String driverId) {
        for (JsonObject u : users.values()) if (driverId.equals(Json.s(u, "driverId"))) return u;
        return null;
    }

    List<Trip> trips(String vehicleId, String driverId, Instant from, Instant to) {
        List<Trip> l = new ArrayList<>();
        for (Trip t : trips)
            if ((vehicleId == null || vehicleId.equals(t.vehicleId)) && (driverId == null || driverId.equals(t.driverId))
                    && (from == null || !t.start.isBefore(from)) && (to == null || t.start.isBefore(to))) l.add(t);
        return l;
    }

    /** Whether the user has accepted the current terms. */
    boolean acceptedCurrent(JsonObject user) {
        String cur = currentTerms();
        for (JsonObject a : Json.list(user, "termsAccepted")) if (cur.equals(Json.s(a, "version"))) return true;
        return false;
    }

    String currentTerms() {
        return Json.s(root.getAsJsonObject("terms"), "current");
    }

    /** Odometer of a vehicle: its base plus the distance of its trips. */
    double odometer(JsonObject v) {
        double km = Json.d(v, "odometerBase");
        for (Trip t : trips(Json.s(v, "vehicleId"), null, null, null)) km += t.km;
        return km;
    }

    /** Last fix of a vehicle: the end of its latest trip, or its "lastPosition" of the data when that is newer. */
    JsonObject lastFix(JsonObject v) {
        if (v == null) return null;
        List<Trip> ts = trips(Json.s(v, "vehicleId"), null, null, null);
        JsonObject fix = v.getAsJsonObject("lastPosition");
        Trip t = ts.isEmpty() ? null : ts.get(ts.size() - 1);
        if (t != null && (fix == null || t.end.isAfter(inst(fix, "gpsDate")))) {
            double[] p = t.pts.get(t.pts.size() - 1);
            String[] pl = t.places.get(t.places.size() - 1);
            fix = Json.o("latitude", p[0], "longitude", p[1], "gpsDate", t.end.toString(),
                    "address", Json.o("street", pl[0], "city", pl[1], "country", Json.s(v, "country")));
        }
        return fix;
    }

    /** Behaviour figures over trips, weighted by distance: plain keys leave out trips in privacy mode. */
    JsonObject behaviour(List<Trip> l) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"gl01", "gl02", "gl03", "ac01", "id01"}) {
            double all = 0, allKm = 0, pub = 0, pubKm = 0;
            for (Trip t : l) {
                double s = Json.d(t.o.getAsJsonObject("scores"), k);
                all += s * t.km;
                allKm += t.km;
                if (!t.privacy) {
                    pub += s * t.km;
                    pubKm += t.km;
                }
            }
            o.addProperty(k, pubKm > 0 ? (int) Math.round(pub / pubKm) : 0);
            o.addProperty(k + "WithPrivacy", allKm > 0 ? (int) Math.round(all / allKm) : 0);
        }
        return o;
    }

    static String scoreDesc(double score) {
        return score >= 70 ? "GOOD" : score > 30 ? "AVERAGE" : "POOR";
    }

    static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SI password form: Base64 of XXTEA (little-endian) of the password with the data's key. */
    String xxtea(String pwd) {
        byte[] c = com.tordefen.mobile.cobraserverlibrary.helpers.XXTEACrypterDecrypter.crypt(pwd.getBytes(StandardCharsets.UTF_8),
                Json.s(root, "xxteaKey").getBytes(StandardCharsets.UTF_8), true);
        return java.util.Base64.getEncoder().encodeToString(c);
    }

    /** A trip of the data, with distance, time, speeds and the road-type and day-part split computed from its points. */
    static final class Trip {
        final JsonObject o;
        final long id;
        final String vehicleId, driverId;
        final Instant start, end;
        final boolean privacy;
        final List<double[]> pts = new ArrayList<>();
        final List<String[]> places = new ArrayList<>();
        double km, secs, maxSpeed, minSpeed = Double.MAX_VALUE;
        final double[][] roadPart = new double[3][3]; // [urban, extra-urban, motorway][morning, afternoon, night] km

        Trip(JsonObject o) {
            this.o = o;
            id = o.get("tripId").getAsLong();
            vehicleId = Json.s(o, "vehicleId");
            driverId = Json.s(o, "driverId");
            privacy = Json.b(o, "privacyMode");
            start = Instant.parse(Json.s(o, "start"));
            String street = "", city = "";
            for (JsonElement e : o.getAsJsonArray("points")) {
                JsonArray p = e.getAsJsonArray();
                pts.add(new double[]{p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble()});
                if (p.size() > 3) street = p.get(3).getAsString();
                if (p.size() > 4) city = p.get(4).getAsString();
                places.add(new String[]{street, city});
            }
            for (int i = 1; i < pts.size(); i++) {
                double[] a = pts.get(i - 1), b = pts.get(i);
                double d = km(a[0], a[1], b[0], b[1]), v = d / ((b[2] - a[2]) / 3600.0);
                int hour = start.plusSeconds((long) a[2]).atZone(ZoneOffset.UTC).getHour();
                roadPart[v < 50 ? 0 : v < 90 ? 1 : 2][hour >= 6 && hour < 14 ? 0 : hour >= 14 && hour < 22 ? 1 : 2] += d;
                km += d;
                maxSpeed = Math.max(maxSpeed, v);
                minSpeed = Math.min(minSpeed, v);
            }
            secs = pts.get(pts.size() - 1)[2];
            end = start.plusSeconds((long) secs);
        }

        double avgSpeed() {
            return secs > 0 ? km / (secs / 3600.0) : 0;
        }

        LocalDate day() {
            return Store.day(start);
        }

        double fuel() {
            return Json.d(o.getAsJsonObject("telemetry"), "totalActualFuelConsumption");
        }

        double road(int r) {
            return roadPart[r][0] + roadPart[r][1] + roadPart[r][2];
        }

        double part(int p) {
            return roadPart[0][p] + roadPart[1][p] + roadPart[2][p];
        }

        static double km(double lat1, double lon1, double lat2, double lon2) {
            double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
            double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            return 2 * 6371.0 * Math.asin(Math.sqrt(h));
        }
    }
}
