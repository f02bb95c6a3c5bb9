// Stand-in for the SVR (device, command, push) and SI (driving reports) REST backends: the paths FleetDefaultRestProtocolAdapter calls there.
package backend;

import backend.BackendServer.Fail;
import backend.BackendServer.Req;
import backend.Store.Trip;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static backend.Json.o;

/**
 * SVR: form bodies; a session comes from POST session (or session/SSO, or the FLEET login's sessionId) and is sent
 * as the "sessionId" cookie; without it calls get 401. Commands stay PENDING for the data's "commandPolls" status
 * calls, then succeed and change the device; with no SMS credit left they fail with QUOTA_EXCEEDED.
 * SI: HTTP Basic with the user name and Base64(XXTEA(password)); forgottenPassword needs none.
 */
final class SvrApi {
    private final Store st;

    SvrApi(Store st) {
        this.st = st;
    }

    Object handleSvr(Req r) {
        if (r.is("POST", "session") || r.is("POST", "session/SSO")) return login(r.form(), r.seg.length == 2);
        String sid = cookie(r.header("Cookie"));
        JsonObject u = sid == null ? null : st.sessions.get(sid);
        if (u == null) throw new Fail(401, "error.session.invalid", "Missing or unknown session");
        JsonObject v = st.vehicleOf(u);
        Map<String, String> f = r.form();
        if (r.is("GET", "session")) return o("sessionId", sid, "user", Json.s(u, "smiUser"));
        if (r.is("GET", "contract/list")) {
            JsonArray a = new JsonArray();
            if (v != null)
                a.add(o("contractId", Json.s(v, "contractId"), "contractNumber", Json.s(v, "ccn"), "deviceId", Json.s(v, "deviceId"), "serialNumber", Json.s(v, "boxSerial"),
                        "contractType", "FLEET", "isUnderTheft", Json.b(dev(v), "isUnderTheft"), "SMSCountAvailable", dev(v).get("SMSCountAvailable"),
                        "customerFirstName", Json.s(u, "name"), "customerLastName", Json.s(u, "surname"), "deviceStatus", Json.s(dev(v), "deviceStatus")));
            return o("contract", a);
        }
        if (r.is("GET", "device/*/data")) return deviceData(device(u, r.arg(0)));
        if (r.is("GET", "device/*/configuration/list")) return o("configuration", configs(device(u, r.arg(0))));
        if (r.is("POST", "device/*/configuration/update/*")) {
            JsonObject d = dev(device(u, r.arg(0)));
            JsonObject c = null;
            for (JsonObject x : Json.list(d, "configurations")) if (Json.s(x, "id").equals(r.arg(1))) c = x;
            if (c == null) {
                int id = Integer.parseInt(r.arg(1)) > 0 ? Integer.parseInt(r.arg(1)) : Integer.parseInt(st.next(""));
                d.getAsJsonArray("configurations").add(c = o("id", id, "creationDate", Instant.now().toString()));
            }
            JsonArray props = new JsonArray();
            for (Map.Entry<String, String> e : f.entrySet()) {
                if (e.getKey().equals("label")) c.addProperty("label", e.getValue());
                else if (e.getKey().equals("isSelected") || e.getKey().equals("isActivated")) c.addProperty(e.getKey(), Boolean.parseBoolean(e.getValue()));
                else props.add(o("key", e.getKey(), "value", e.getValue()));
            }
            c.add("propertyList", o("property", props));
            c.addProperty("updateDate", Instant.now().toString());
            return o("configuration", configs(device(u, r.arg(0))));
        }
        if (r.is("DELETE", "device/*/configuration/*")) {
            JsonArray cs = dev(device(u, r.arg(0))).getAsJsonArray("configurations");
            for (int i = 0; i < cs.size(); i++) if (Json.s(cs.get(i).getAsJsonObject(), "id").equals(r.arg(1))) cs.remove(i--);
            return o("configuration", configs(device(u, r.arg(0))));
        }
        if (r.is("GET", "device/*/events/*")) {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject e : Json.list(dev(device(u, r.arg(0))), "events")) if (!Json.b(e, "deleted")) l.add(e);
            l.sort((a, b) -> Store.inst(b, "creationDate").compareTo(Store.inst(a, "creationDate")));
            JsonArray a = new JsonArray();
            for (JsonObject e : l.subList(0, Math.min(l.size(), Integer.parseInt(r.arg(1))))) {
                JsonObject c = e.deepCopy();
                for (String k : new String[]{"creationDate", "gpsDate"}) if (Json.s(c, k) != null) c.addProperty(k, Store.fmt(Store.SEC, Store.inst(c, k)));
                a.add(c);
            }
            return o("event", a);
        }
        if (r.is("POST", "device/events/status/*")) {
            String ids = f.getOrDefault("ids", "").replaceAll("[\\[\\] ]", "");
            for (String id : ids.split(","))
                for (JsonObject e : Json.list(dev(v), "events"))
                    if (id.equals(Json.s(e, "id"))) e.addProperty(r.arg(0).equals("delete") ? "deleted" : "alreadyRead", true);
            return null;
        }
        if (r.is("POST", "command/family/*/send")) return o("commandStatus", send(device(u, f.get("deviceId")), r.arg(0), f.getOrDefault("arguments", "")));
        if (r.is("POST", "command/statuses")) return o("commandStatus", status(u, f.get("commandList")));
        if (r.is("GET", "device/*/sms/credit")) return o("SMSCountAvailable", Json.s(dev(device(u, r.arg(0))), "SMSCountAvailable"));
        if (r.is("GET", "device/*/trip/*")) {
            JsonObject dv = device(u, r.arg(0));
            for (Trip t : st.trips(Json.s(dv, "vehicleId"), null, null, null))
                if (String.valueOf(t.id).equals(r.arg(1))) {
                    JsonArray a = new JsonArray();
                    for (int i = t.pts.size() - 1; i >= 0; i--) {
                        double[] p = t.pts.get(i);
                        a.add(o("dateTime", Store.fmt(Store.SEC, t.start.plusSeconds((long) p[2])), "latitude", p[0], "longitude", p[1], "tripIndex", i));
                    }
                    return o("location", a);
                }
            throw new Fail(404, "error.trip.not.found", "No trip " + r.arg(1));
        }
        if (r.is("GET", "device/*/command/available")) {
            String d = Json.s(device(u, r.arg(0)), "deviceId");
            for (JsonObject c : st.commands.values())
                if (d.equals(Json.s(c, "deviceId")) && "SUCCESS".equals(Json.s(c, "highStatus")) && !Json.b(c, "delivered")) return out(c);
            return null;
        }
        if (r.is("PUT", "command/*/notification/delivered")) {
            JsonObject c = st.commands.get(r.arg(0));
            if (c == null) throw new Fail(404, "error.command.not.found", "No command " + r.arg(0));
            c.addProperty("delivered", true);
            return null;
        }
        if (r.is("PUT", "pushNotificationId/contracts/enabled") || r.is("PUT", "pushNotificationId/contracts/disabled") || r.is("POST", "pushNotificationId/contracts"))
            return push(u, f, !r.seg[r.seg.length - 1].equals("disabled"));
        throw new Fail(404, "error.not.found", "No SVR path " + r.method + " " + String.join("/", r.seg));
    }

    private Object login(Map<String, String> f, boolean sso) {
        String login = f.getOrDefault("login", "");
        JsonObject u = st.users.get(login);
        if (u == null) for (JsonObject x : st.users.values()) if (login.equalsIgnoreCase(Json.s(x, "email"))) u = x;
        String pwd = u == null ? null : Json.s(u, "password");
        boolean ok = u != null && (sso ? Store.sha1(pwd).equals(f.get("hashedPassword"))
                : login.contains("@") ? st.xxtea(pwd).equals(f.get("password")) : Store.sha1(pwd).equals(f.get("password")));
        if (!ok) return o("error", o("code", "error.login.failed", "message", "Wrong login or password"));
        return o("user", Json.s(u, "smiUser"), "sessionId", st.newToken(st.sessions, u));
    }

    private static String cookie(String h) {
        if (h == null) return null;
        for (String c : h.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("sessionId")) return kv[1].replace("\"", "");
        }
        return null;
    }

    /** The user's vehicle for a device id; an empty or "null" id (the FLEET flow never sets it) means the user's own. */
    private JsonObject device(JsonObject u, String deviceId) {
        JsonObject v = st.vehicleOf(u);
        if (deviceId == null || deviceId.isEmpty() || deviceId.equals("null")) deviceId = Json.s(v, "deviceId");
        if (v == null || !Json.s(v, "deviceId").equals(deviceId)) throw new Fail(403, "error.forbidden", "Not your device: " + deviceId);
        return v;
    }

    private static JsonObject dev(JsonObject v) {
        return v.getAsJsonObject("device");
    }

    private static JsonArray configs(JsonObject v) {
        JsonArray a = new JsonArray();
        for (JsonObject c : Json.list(dev(v), "configurations")) {
            JsonObject x = c.deepCopy();
            for (String k : new String[]{"creationDate", "updateDate"}) if (Json.s(x, k) != null) x.addProperty(k, Store.fmt(Store.SEC, Store.inst(x, k)));
            a.add(x);
        }
        return a;
    }

    private JsonObject deviceData(JsonObject v) {
        JsonObject d = dev(v), out = new JsonObject();
        Instant now = Instant.now();
        StringBuilder sm = new StringBuilder();
        for (String[] m : new String[][]{{"GARAGE", "garageModeExp"}, {"TRANSPORT", "transportModeExp"}, {"FORCED_UNSET", "forceUnsetModeExp"}}) {
            Instant exp = Store.inst(d, m[1]);
            sm.append(sm.length() > 0 ? "|" : "").append(m[0]).append(exp != null && exp.isAfter(now) ? "=Y" : "=N");
        }
        out.addProperty("specialMode", sm.toString());
        for (String k : d.keySet()) {
            if (k.equals("configurations") || k.equals("events")) continue;
            String s = Json.s(d, k);
            if (s != null && s.length() > 19 && s.endsWith("Z")) out.addProperty(k, Store.fmt(Store.SEC, Instant.parse(s)));
            else out.add(k, d.get(k));
        }
        JsonObject fix = st.lastFix(v);
        out.addProperty("vehicleMileage", Json.r2(st.odometer(v)));
        if (fix != null) {
            out.add("GPSLatitude", fix.get("latitude"));
            out.add("GPSLongitude", fix.get("longitude"));
            out.addProperty("GPSDate", Store.fmt(Store.SEC, Store.inst(fix, "gpsDate")));
        }
        return out;
    }

    private JsonObject send(JsonObject v, String family, String args) {
        JsonObject d = dev(v);
        int sms = d.get("SMSCountAvailable").getAsInt();
        String id = st.next("CMD");
        JsonObject c = o("commandId", id, "deviceId", Json.s(v, "deviceId"), "family", family, "arguments", args,
                "highStatus", sms <= 0 ? "FAILURE" : "PENDING", "status", sms <= 0 ? "QUOTA_EXCEEDED" : "SENT", "polls", Json.d(st.root, "commandPolls"));
        if (sms > 0) d.addProperty("SMSCountAvailable", sms - 1);
        st.commands.put(id, c);
        if (sms > 0 && Json.d(c, "polls") <= 0) apply(c, d);
        return out(c);
    }

    private JsonObject status(JsonObject u, String id) {
        JsonObject c = st.commands.get(id);
        if (c == null) throw new Fail(404, "error.command.not.found", "No command " + id);
        JsonObject v = device(u, Json.s(c, "deviceId"));
        if ("PENDING".equals(Json.s(c, "highStatus"))) {
            c.addProperty("polls", Json.d(c, "polls") - 1);
            if (Json.d(c, "polls") <= 0) apply(c, dev(v));
        }
        return out(c);
    }

    private JsonObject out(JsonObject c) {
        JsonObject v = st.vehicleByDevice(Json.s(c, "deviceId"));
        return o("commandId", Json.s(c, "commandId"), "family", Json.s(c, "family"), "arguments", Json.s(c, "arguments"), "highStatus", Json.s(c, "highStatus"),
                "status", Json.s(c, "status"), "SMSCountAvailable", dev(v).get("SMSCountAvailable"));
    }

    /** Carries out a command on the device state. */
    private static void apply(JsonObject c, JsonObject d) {
        Map<String, String> a = new TreeMap<>();
        for (String kv : Json.s(c, "arguments").trim().split("\\s+")) if (kv.contains("=")) a.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        String now = Instant.now().toString(), fam = Json.s(c, "family");
        if (fam.startsWith("DC_SEC_")) {
            d.addProperty("engineLock", fam.equals("DC_SEC_LOCK") ? 1 : 0);
            d.addProperty("engineLockStatusDate", now);
        } else if (fam.equals("DC_SPECIAL_MODE")) {
            for (String[] m : new String[][]{{"GARAGE_DURATION", "garageModeExp"}, {"TRANSPORT_DURATION", "transportModeExp"},
                    {"FORCED_UNSET_DURATION", "forceUnsetModeExp"}, {"FORCE_UNSET_DURATION", "forceUnsetModeExp"}})
                if (a.containsKey(m[0])) {
                    int min = Integer.parseInt(a.get(m[0]));
                    d.addProperty(m[1], min > 0 ? Instant.now().plusSeconds(60L * min).toString() : null);
                }
            d.addProperty("specialModeStatusDate", now);
        } else if (fam.startsWith("DC_CAR_")) {
            d.addProperty("systemArmed", fam.equals("DC_CAR_LOCK"));
        } else if (fam.startsWith("DC_HORN_")) {
            d.addProperty("dissuasionSequence", fam.equals("DC_HORN_ON"));
        } else if (fam.equals("DC_SPEED_LIMIT")) {
            d.addProperty("alertSpeed", Double.parseDouble(a.get("SPEED_ALERT_THRESHOLD")));
            d.addProperty("speedLimitStatusDate", now);
        } else if (fam.equals("DC_SET_ZONE")) {
            for (String k : new String[]{"LATITUDE1", "LONGITUDE1", "LATITUDE2", "LONGITUDE2"})
                d.addProperty("zone1" + (k.startsWith("LAT") ? "Lat" : "Lon") + k.charAt(k.length() - 1), Double.parseDouble(a.get(k)));
            d.addProperty("zone1Type", a.get("ALERT_TYPE"));
            d.addProperty("zoneDefinitionExp", "UNLIMITED");
            d.addProperty("zone1StatusDate", now);
        } else if (fam.equals("DC_DELETE_ZONE")) {
            for (String k : new String[]{"zone1Lat1", "zone1Lon1", "zone1Lat2", "zone1Lon2", "zone1Type", "zoneDefinitionExp"}) d.remove(k);
            d.addProperty("zone1StatusDate", now);
        }
        c.addProperty("highStatus", "SUCCESS");
        c.addProperty("status", "EXECUTED");
    }

    /** Enables (or disables) the push registrations of the user that match the token and contracts; unknown ones are added. */
    private Object push(JsonObject u, Map<String, String> f, boolean enabled) {
        if (!u.has("push")) u.add("push", new JsonArray());
        String token = f.getOrDefault("token", ""), contracts = f.getOrDefault("contractList", "");
        List<JsonObject> hit = new ArrayList<>();
        for (JsonObject p : Json.list(u, "push")) if (token.equals(Json.s(p, "token"))) hit.add(p);
        if (hit.isEmpty()) {
            JsonObject p = o("token", token, "address", f.get("address"), "type", f.get("type"), "info", f.get("info"), "language", f.get("language"), "contractList", contracts);
            u.getAsJsonArray("push").add(p);
            hit.add(p);
        }
        for (JsonObject p : hit) p.addProperty("enabled", enabled);
        return o("pushNotificationId", Json.arr(hit));
    }

    Object handleSi(Req r) {
        if (r.is("PUT", "forgottenPassword")) {
            String name = r.form().getOrDefault("username", "");
            for (JsonObject u : st.users.values())
                if (name.equals(Json.s(u, "user")) || name.equalsIgnoreCase(Json.s(u, "email"))) {
                    new FleetApi(st).mail(Json.s(u, "email"), "Password reset", "Instructions to reset the password of " + Json.s(u, "user"));
                    return o("customer", o("message", "Instructions to reset the password of {0} have been sent to " + Json.s(u, "email")));
                }
            throw new Fail(404, "error.user.not.found", "No user " + name);
        }
        JsonObject u = basic(r.header("Authorization"));
        JsonObject v = st.vehicleOf(u);
        List<Trip> all = st.trips(Json.s(v, "vehicleId"), null, null, null);
        if (r.is("GET", "customer")) return customer(u, v, all);
        if (r.seg.length != 3 || !r.seg[0].equals("report") || !"GET".equals(r.method)) throw new Fail(404, "error.not.found", "No SI path " + String.join("/", r.seg));
        if (!r.seg[1].equals(Json.s(v, "ccn"))) throw new Fail(403, "error.forbidden", "Not your contract: " + r.seg[1]);
        LocalDate from = Store.parseDay(r.q("start")), to = Store.parseDay(r.q("end"));
        List<Trip> ts = new ArrayList<>();
        for (Trip t : all) if ((from == null || !t.day().isBefore(from)) && (to == null || !t.day().isAfter(to))) ts.add(t);
        JsonObject com = st.root.getAsJsonObject("community");
        String[] road = {"Urbana", "ExtraUrbana", "Autostrada"}, part = {"Morning", "Afternoon", "Night"};
        switch (r.seg[2]) {
            case "monthlyPolicyScores":
            case "monthlyMileage": {
                TreeMap<String, List<Trip>> months = new TreeMap<>();
                for (Trip t : all) months.computeIfAbsent(t.day().withDayOfMonth(1).toString(), k -> new ArrayList<>()).add(t);
                JsonArray a = new JsonArray();
                for (Map.Entry<String, List<Trip>> m : months.entrySet()) {
                    JsonObject b = st.behaviour(m.getValue());
                    double km = 0;
                    for (Trip t : m.getValue()) km += t.km;
                    a.add(r.seg[2].equals("monthlyMileage") ? o("Month", m.getKey(), "Total", Json.r2(km))
                            : o("Month", m.getKey(), "Scores", o("Kpi1", b.get("gl01WithPrivacy"), "Kpi2", b.get("gl02WithPrivacy"), "Kpi3", b.get("gl03WithPrivacy"),
                            "KpiTotal", Math.round((b.get("gl01WithPrivacy").getAsInt() + b.get("gl02WithPrivacy").getAsInt() + b.get("gl03WithPrivacy").getAsInt()) / 3.0))));
                }
                return o(r.seg[2].equals("monthlyMileage") ? "MonthlyMileageResponse" : "MonthlyPolicyScoresResponse", o("Period", a));
            }
            case "dailyMileage": {
                JsonArray a = new JsonArray();
                for (LocalDate d = from; d != null && !d.isAfter(to); d = d.plusDays(1)) {
                    double[] p = new double[3];
                    for (Trip t : ts) if (t.day().equals(d)) for (int i = 0; i < 3; i++) p[i] += t.part(i);
                    a.add(o("Day", d.toString(), "Morning", Json.r2(p[0]), "Afternoon", Json.r2(p[1]), "Night", Json.r2(p[2]), "Total", Json.r2(p[0] + p[1] + p[2])));
                }
                return o("DailyMileageResponse", o("Period", a));
            }
            case "roadType": {
                JsonObject o = o("CommunityStats", o());
                for (int i = 0; i < 3; i++) {
                    double km = 0;
                    for (Trip t : ts) km += t.road(i);
                    o.addProperty(road[i], Json.r2(km));
                    o.getAsJsonObject("CommunityStats").add("Total" + road[i], com.get("Total" + road[i]));
                }
                return o("RoadTypeResponse", o);
            }
            case "roadTypeDayPart": {
                JsonObject o = o("CommunityStats", o());
                for (int i = 0; i < 3; i++) {
                    o.getAsJsonObject("CommunityStats").add("Total" + road[i], com.get("Total" + road[i]));
                    for (int j = 0; j < 3; j++) {
                        double km = 0;
                        for (Trip t : ts) km += t.roadPart[i][j];
                        o.addProperty(road[i] + "Distance" + part[j], Json.r2(km));
                        o.getAsJsonObject("CommunityStats").add(road[i] + part[j], com.get(road[i] + part[j]));
                    }
                }
                return o("RoadTypeDayPartResponse", o);
            }
            case "journeyDistribution": {
                int[] n = new int[4];
                for (Trip t : ts) n[t.km < 5 ? 0 : t.km < 20 ? 1 : t.km < 50 ? 2 : 3]++;
                return o("JourneyDistributionResponse", o("Journey", Json.arr(List.of(o("Range", "0-5", "Count", n[0]), o("Range", "5-20", "Count", n[1]),
                        o("Range", "20-50", "Count", n[2]), o("Range", "50+", "Count", n[3])))));
            }
            default:
                throw new Fail(404, "error.not.found", "No SI report " + r.seg[2]);
        }
    }

    private JsonObject basic(String h) {
        if (h != null && h.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            JsonObject u = st.users.get(up[0]);
            if (u != null && up.length == 2 && st.xxtea(Json.s(u, "password")).equals(up[1])) return u;
        }
        throw new Fail(401, "error.login.failed", "Wrong or missing credentials");
    }

    /** The SI customer: per vehicle the month's distance and forecast, overall score and TW score with its daily history. */
    private JsonObject customer(JsonObject u, JsonObject v, List<Trip> all) {
        double km = 0, noGps = 0;
        TreeMap<LocalDate, List<Trip>> days = new TreeMap<>();
        for (Trip t : all) {
            km += t.km;
            if (t.privacy) noGps += t.km;
            days.computeIfAbsent(t.day(), k -> new ArrayList<>()).add(t);
        }
        JsonObject b = st.behaviour(all);
        String[] keys = {"gl01", "gl02", "gl03", "id01"};
        JsonObject fleetB = null;
        for (JsonObject fl : Json.list(st.root, "fleets")) if (Json.s(fl, "fleetId").equals(Json.s(u, "fleetId"))) fleetB = fl.getAsJsonObject("behaviour");
        JsonArray comps = new JsonArray();
        double sum = 0;
        for (String k : keys) {
            int val = b.get(k + "WithPrivacy").getAsInt();
            sum += val;
            comps.add(o("Name", k, "Value", val, "Average", fleetB == null ? null : fleetB.get(k)));
        }
        JsonArray hist = new JsonArray();
        for (Map.Entry<LocalDate, List<Trip>> d : days.entrySet()) {
            JsonObject db = st.behaviour(d.getValue());
            double s = 0;
            for (String k : keys) s += db.get(k + "WithPrivacy").getAsInt();
            hist.add(o("ScoreDate", d.getKey() + "T00:00:00", "ScoreValue", Math.round(s / keys.length)));
        }
        long total = Math.round(sum / keys.length);
        String last = days.isEmpty() ? null : days.lastKey().toString();
        JsonArray tips = st.root.getAsJsonArray("tips");
        int dom = st.today.getDayOfMonth();
        JsonObject veh = o("id", Json.s(v, "vehicleId"), "ccn", Json.s(v, "ccn"), "plate", Json.s(v, "platenumber"), "lastUpdate", last, "behaviourDate", last,
                "qpTotal", o("score", total, "maxScore", 100, "scoreDesc", Store.scoreDesc(total)),
                "totDistanceKm", Json.r2(km), "totDistanceKmNoGps", Json.r2(noGps), "forecastedKm", Json.r2(km / dom * st.today.lengthOfMonth()),
                "TWScoreV2", o("CurrentScore", hist.size() == 0 ? null : hist.get(hist.size() - 1).getAsJsonObject().get("ScoreValue"), "AverageScore", total,
                        "Tip_1", tips.get(total >= 70 ? 0 : 1).getAsString(), "Tip_2", tips.get(2).getAsString(),
                        "ScoreComponents", o("ScoreComponents", comps), "ScoresList", o("ScoreList", hist)));
        return o("customer", o("id", Json.s(u, "smiUser"), "firstName", Json.s(u, "name"), "lastName", Json.s(u, "surname"),
                "vehicles", o("vehicle", Json.arr(List.of(veh)))), "behaviourDate", last);
    }
}
