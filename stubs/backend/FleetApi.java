// Stand-in for the FLEET REST backend (FLEET_URL): the paths FleetDefaultRestProtocolAdapter.fleetdoServerRequest calls.
package backend;

import backend.BackendServer.Fail;
import backend.BackendServer.Req;
import backend.BackendServer.Status;
import backend.Store.Trip;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import static backend.Json.o;

/**
 * Every call needs the "apikey" header of the data; all but login, terms acceptance, password and user-name
 * recovery and trips/tripKpi need a valid X-FLP-TOKEN (else 401). Login of a user who has not accepted the
 * current terms answers 451 {token, version, alreadyAccepted}.
 */
final class FleetApi {
    private final Store st;

    FleetApi(Store st) {
        this.st = st;
    }

    Object handle(Req r) {
        String key = Json.s(st.root, "apikey");
        if (key != null && !key.equals(r.header("apikey"))) throw new Fail(401, "error.apikey.invalid", "Missing or wrong apikey");
        if (r.is("POST", "login")) return login(r);
        if (r.is("POST", "tou/users/accept/termsOfUse")) return accept(r);
        if (r.is("PUT", "users/*/password")) return changePassword(r);
        if (r.is("PUT", "users/*/password/forget")) return forgotPassword(r);
        if (r.is("PUT", "users/*/username/forget")) return forgotUser(r);
        if (r.is("GET", "trips/tripKpi")) return tripKpi(r);
        JsonObject u = auth(r);
        JsonObject v = st.vehicleOf(u);
        if (r.is("GET", "login/expiration"))
            return o("user", Json.s(u, "user"), "expiration", Store.fmt(Store.MS1, st.tokenEnd.get(r.header("X-FLP-TOKEN"))));
        if (r.is("GET", "users/portalUser/*")) {
            if (!r.arg(0).equalsIgnoreCase(Json.s(u, "user"))) throw new Fail(403, "error.forbidden", "Not your user");
            return o("username", Json.s(u, "user"), "driver", Json.b(u, "driver"), "profile", Json.s(u, "profile"), "email", Json.s(u, "email"),
                    "phoneNumber", Json.s(u, "phoneNumber"), "fleetId", Json.s(u, "fleetId"), "ccn", Json.s(v, "ccn"),
                    "name", Json.s(u, "name"), "surname", Json.s(u, "surname"));
        }
        if (r.is("GET", "vehicles/byOwner")) {
            if (v == null) return new JsonObject();
            return o("driverId", Json.s(u, "driverId"), "vehicleId", Json.s(v, "vehicleId"), "platenumber", Json.s(v, "platenumber"),
                    "model", Json.s(v, "model"), "maker", Json.s(v, "maker"), "box_status", Json.s(v, "box_status"), "boxSerial", Json.s(v, "boxSerial"));
        }
        if (r.is("GET", "drivers/vehicles/*")) {
            ownDriver(u, r.arg(0));
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject x : st.vehicles.values())
                if (r.arg(0).equals(Json.s(x, "driverId")))
                    l.add(o("vehicleId", Json.s(x, "vehicleId"), "driverId", r.arg(0), "plate", Json.s(x, "platenumber"),
                            "fleetId", Json.s(u, "fleetId"), "subFleetId", Json.s(x, "subFleetId")));
            return page(l, 0, l.size());
        }
        if (r.is("GET", "vehicles/vehicle/driverId/*")) {
            ownDriver(u, r.arg(0));
            if (v == null) throw new Fail(404, "error.vehicle.not.found", "No vehicle for driver " + r.arg(0));
            return o("vehicleId", Json.s(v, "vehicleId"), "driverId", r.arg(0), "platenumber", Json.s(v, "platenumber"), "maker", Json.s(v, "maker"),
                    "model", Json.s(v, "model"), "color", Json.s(v, "color"), "chassiscode", Json.s(v, "chassiscode"));
        }
        if (r.is("GET", "privacy/status")) return o("driverId", Json.s(u, "driverId"), "privacyModeState", Json.s(u, "privacyModeState"));
        if (r.is("PUT", "privacy/switch")) {
            String mode = r.q("mode");
            if (!"ON".equals(mode) && !"OFF".equals(mode)) throw new Fail(400, "error.privacy.mode", "mode must be ON or OFF");
            if (Json.s(u, "privacyModeState").startsWith("FORCED")) throw new Fail(200, "error.privacy.forced", "Privacy mode is set by the fleet manager");
            u.addProperty("privacyModeState", "MANUAL_" + mode);
            return o("driverId", Json.s(u, "driverId"), "privacyModeState", Json.s(u, "privacyModeState"));
        }
        if (r.is("GET", "lastPosition")) return lastPosition(v);
        if (r.is("GET", "alerts")) return page(dated(ofVehicle("alerts", v), "startDate", Store.MS1, "startDate", "endDate"), 0, 1000);
        if (r.is("GET", "modules")) return modules(r, u);
        if (r.is("POST", "pushNotification/sendPushNotification")) return register(u, r.json().getAsJsonObject());
        if (r.is("GET", "trips/report/aggregateTripDaily/DRIVER/*")) return aggregates(r, u);
        if (r.is("GET", "trips/tripList/*")) {
            ownVehicle(u, r.arg(0));
            List<JsonObject> l = new ArrayList<>();
            for (Trip t : st.trips(r.arg(0), null, Store.parseTime(r.q("startDate")), Store.parseTime(r.q("endDate")))) l.add(trip(t));
            return page(l, 0, l.size());
        }
        if (r.is("GET", "trips/timelineDetail")) {
            ownVehicle(u, r.q("vehicleId"));
            JsonArray a = new JsonArray();
            for (Trip t : dayTrips(r.q("vehicleId"), r.q("date"))) a.add(trip(t));
            return a;
        }
        if (r.is("GET", "lastDayTrackLive/vehicleid/*")) {
            ownVehicle(u, r.arg(0));
            JsonArray a = new JsonArray();
            for (Trip t : dayTrips(r.arg(0), r.q("day"))) a.add(o("tripId", t.id, "vehicleId", t.vehicleId, "realTrackPoints", trackPoints(t)));
            return a;
        }
        if (r.is("GET", "trips/telemetry/last/vehicleid/*")) {
            ownVehicle(u, r.arg(0));
            JsonObject tel = v.getAsJsonObject("telemetry");
            List<Trip> l = st.trips(r.arg(0), null, null, null);
            Trip last = l.isEmpty() ? null : l.get(l.size() - 1);
            return o("vehicleId", r.arg(0), "batteryVoltage", Json.d(tel, "batteryVoltage"), "fuelLevel", Json.d(tel, "fuelLevel"),
                    "fuelLevelPercentage", Json.d(tel, "fuelLevelPercentage"), "odometerMileage", Json.r2(st.odometer(v)),
                    "fuelComsumption", last == null || last.km == 0 ? null : Json.r2(last.fuel() * 100 / last.km));
        }
        if (r.is("GET", "trips/telemetry/accumulated/vehicle/*")) {
            ownVehicle(u, r.arg(0));
            double fuel = 0, km = 0;
            for (Trip t : st.trips(r.arg(0), null, null, null)) {
                fuel += t.fuel();
                km += t.km;
            }
            return o("vehicleId", r.arg(0), "totalActualFuelConsumption", Json.r2(fuel), "totalOdoDistance", Json.r2(km));
        }
        if (r.is("GET", "behaviour/last")) return behaviourLast(u);
        if (r.is("GET", "behaviour/bundle")) {
            JsonObject fleet = fleet(Json.s(u, "fleetId")), sub = sub(fleet, Json.s(v, "subFleetId"));
            return o("driverBehaviour", behaviourLast(u), "fleetBehaviour", fleet == null ? null : fleet.get("behaviour"),
                    "subFleetBehaviour", sub == null ? null : sub.get("behaviour"));
        }
        if (r.is("GET", "tou/users/*/agreements/termsOfUse")) {
            ownDriver(u, r.arg(0));
            JsonArray a = new JsonArray();
            for (JsonObject acc : Json.list(u, "termsAccepted"))
                for (JsonObject tv : Json.list(st.root.getAsJsonObject("terms"), "versions"))
                    if (Json.s(tv, "version").equals(Json.s(acc, "version")))
                        a.add(o("id", Json.s(tv, "id"), "version", Json.s(tv, "version"), "dateCreated", Store.fmt(Store.MS3, Store.inst(tv, "dateCreated")),
                                "dateAccepted", Store.fmt(Store.MS3, Store.inst(acc, "date")), "active", String.valueOf(Json.s(tv, "version").equals(st.currentTerms())),
                                "agreeToTermsRequired", Json.s(tv, "agreeToTermsRequired")));
            return a;
        }
        if (r.is("POST", "boxes/anomaly/latests")) {
            TreeMap<String, JsonObject> latest = new TreeMap<>();
            for (JsonObject x : ofVehicle("boxAnomalies", v)) {
                JsonObject prev = latest.get(Json.s(x, "category"));
                if (prev == null || Store.inst(x, "openTimestamp").isAfter(Store.inst(prev, "openTimestamp"))) latest.put(Json.s(x, "category"), x);
            }
            return page(dated(new ArrayList<>(latest.values()), "openTimestamp", Store.MS1, "openTimestamp", "closeTimestamp"), 0, 1000);
        }
        if (r.is("POST", "maintenances/events/event/history")) return maintenances(r, v);
        if (r.is("GET", "maintenances/maintenance/detail/vehicle/*")) {
            ownVehicle(u, r.arg(0));
            JsonObject last = null;
            for (JsonObject m : ofVehicle("maintenances", v))
                if ("DONE".equals(Json.s(m, "status")) && (last == null || Store.inst(m, "maintenanceDate").isAfter(Store.inst(last, "maintenanceDate")))) last = m;
            return o("vehicleId", r.arg(0), "lastMaintenanceDate", last == null ? null : Store.fmt(Store.MS1, Store.inst(last, "maintenanceDate")),
                    "lastMaintenanceMileage", last == null ? null : last.get("maintenanceMileage"));
        }
        if (r.is("GET", "realmileage/vehicleRealMileage/*")) {
            ownVehicle(u, r.arg(0));
            return o("vehicleId", r.arg(0), "total", Json.r2(st.odometer(v)));
        }
        if (r.is("GET", "alerts/alert/canAlert/alertListByCriteria")) {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject x : ofVehicle("vehicleAlarms", v))
                if ((r.q("alertStatus") == null || r.q("alertStatus").equals(Json.s(x, "alertStatus")))
                        && (r.q("alertClassification") == null || r.q("alertClassification").equals(Json.s(x, "alertClassification")))) l.add(x);
            return page(dated(l, "alertDate", Store.MS1, "alertDate"), num(r.q("page"), 0), num(r.q("size"), 1000));
        }
        if (r.is("GET", "missions/assignments/search")) return missions(r, u);
        if (r.is("POST", "dr/notification/deviceid")) {
            JsonObject b = r.json().getAsJsonObject();
            if (!Json.s(u, "user").equals(Json.s(b, "userId"))) throw new Fail(403, "error.forbidden", "Not your user");
            u.addProperty("drDeviceId", Json.s(b, "deviceId"));
            return o("userId", Json.s(u, "user"), "deviceId", Json.s(b, "deviceId"), "registered", true);
        }
        if (r.is("POST", "dr/notification/ticket/synchronized")) {
            if (!u.has("drTickets")) u.add("drTickets", new JsonArray());
            JsonArray out = new JsonArray();
            for (JsonElement e : r.json().getAsJsonArray()) {
                u.getAsJsonArray("drTickets").add(e);
                JsonObject t = e.getAsJsonObject();
                out.add(o("deviceId", Json.s(t, "deviceId"), "securedObjectId", Json.s(t, "securedObjectId"), "ticketId", Json.s(t, "ticketId"), "synchronized", true));
            }
            return out;
        }
        throw new Fail(404, "error.not.found", "No FLEET path " + r.method + " " + String.join("/", r.seg));
    }

    private JsonObject auth(Req r) {
        String t = r.header("X-FLP-TOKEN");
        JsonObject u = t == null ? null : st.tokens.get(t);
        if (u == null || st.tokenEnd.get(t).isBefore(Instant.now())) throw new Fail(401, "error.token.invalid", "Missing or expired token");
        return u;
    }

    private Object login(Req r) {
        JsonObject b = r.json().getAsJsonObject();
        JsonObject u = st.users.get(Json.s(b, "user"));
        if (u == null || !Json.s(u, "password").equals(Json.s(b, "pass"))) throw new Fail(200, "error.login.failed", "Wrong user name or password");
        if (!st.acceptedCurrent(u))
            return new Status(451, o("token", st.newToken(st.temps, u), "version", st.currentTerms(), "alreadyAccepted", !Json.list(u, "termsAccepted").isEmpty()));
        return loginReply(u);
    }

    private JsonObject loginReply(JsonObject u) {
        return o("token", st.newToken(st.tokens, u), "sessionId", st.newToken(st.sessions, u), "timeZone", Json.s(st.root, "timeZone"),
                "authorities", u.get("authorities"), "brandCode", Json.s(u, "brandCode"), "passwordResetForced", String.valueOf(Json.b(u, "passwordResetForced")),
                "profile", Json.s(u, "profile"), "email", Json.s(u, "email"), "phone", Json.s(u, "phoneNumber"), "fleetId", Json.s(u, "fleetId"),
                "subFleetId", Json.s(st.vehicleOf(u), "subFleetId"));
    }

    private Object accept(Req r) {
        JsonObject u = st.temps.remove(Json.s(r.json().getAsJsonObject(), "temporary_token"));
        if (u == null) throw new Fail(401, "error.token.invalid", "Unknown or used terms token");
        if (!u.has("termsAccepted")) u.add("termsAccepted", new JsonArray());
        u.getAsJsonArray("termsAccepted").add(o("version", st.currentTerms(), "date", Instant.now().toString()));
        return loginReply(u);
    }

    private Object changePassword(Req r) {
        JsonObject u = user(r.arg(0)), b = r.json().getAsJsonObject();
        if (!Json.s(u, "password").equals(Json.s(b, "oldPassword"))) throw new Fail(200, "error.password.wrong", "The old password is wrong");
        String np = Json.s(b, "newPassword");
        if (np == null || np.isEmpty()) throw new Fail(200, "error.password.invalid", "The new password is empty");
        u.addProperty("password", np);
        return o("message", "Password changed");
    }

    /** Without answers: the two questions. With answer1 and answer2 (query or JSON body): a new password by e-mail, or 401. */
    private Object forgotPassword(Req r) {
        JsonObject u = user(r.arg(0));
        JsonObject b = r.body.trim().startsWith("{") ? r.json().getAsJsonObject() : new JsonObject();
        String a1 = r.q("answer1") != null ? r.q("answer1") : Json.s(b, "answer1"), a2 = r.q("answer2") != null ? r.q("answer2") : Json.s(b, "answer2");
        if (a1 == null || a2 == null) return o("login", Json.s(u, "user"), "question1", Json.s(u, "question1"), "question2", Json.s(u, "question2"));
        if (!a1.equalsIgnoreCase(Json.s(u, "answer1")) || !a2.equalsIgnoreCase(Json.s(u, "answer2")))
            throw new Fail(401, "error.wrong.answers", "The answers are wrong");
        String np = "pw" + st.next("");
        u.addProperty("password", np);
        mail(Json.s(u, "email"), "New password", "Your new password is " + np);
        return o("message", "A new password has been sent to " + Json.s(u, "email"));
    }

    private Object forgotUser(Req r) {
        for (JsonObject u : st.users.values())
            if (r.arg(0).equalsIgnoreCase(Json.s(u, "email"))) {
                mail(Json.s(u, "email"), "Your user name", "Your user name is " + Json.s(u, "user"));
                return o("message", "The user name has been sent to " + Json.s(u, "email"));
            }
        throw new Fail(404, "error.user.not.found", "No user with e-mail " + r.arg(0));
    }

    void mail(String to, String subject, String text) {
        if (!st.root.has("outbox")) st.root.add("outbox", new JsonArray());
        st.root.getAsJsonArray("outbox").add(o("to", to, "subject", subject, "text", text, "date", Instant.now().toString()));
    }

    private JsonObject user(String name) {
        JsonObject u = st.users.get(name);
        if (u == null) throw new Fail(404, "error.user.not.found", "No user " + name);
        return u;
    }

    /** KPIs gl01 (speed), gl02 (road type), gl03 (acceleration) over the trips of the vehicle (query, else the token's). */
    private Object tripKpi(Req r) {
        JsonObject u = r.header("X-FLP-TOKEN") != null ? auth(r) : null;
        String vid = r.q("vehicleId") != null ? r.q("vehicleId") : u == null ? null : Json.s(u, "vehicleId");
        if (vid == null) throw new Fail(401, "error.token.invalid", "No vehicle: send X-FLP-TOKEN or vehicleId");
        List<Trip> l = new ArrayList<>();
        for (Trip t : st.trips(vid, null, Store.parseTime(r.q("FROM DATE")), Store.parseTime(r.q("TO DATE"))))
            if (r.q("tripId") == null || r.q("tripId").equals(String.valueOf(t.id))) l.add(t);
        JsonObject b = st.behaviour(l);
        JsonArray a = new JsonArray();
        for (String k : new String[]{"gl01", "gl02", "gl03"}) {
            int s = b.get(k + "WithPrivacy").getAsInt();
            a.add(o("code", k, "score", s, "maxScore", 100, "scoreDesc", Store.scoreDesc(s)));
        }
        return a;
    }

    private JsonObject behaviourLast(JsonObject u) {
        List<Trip> l = st.trips(null, Json.s(u, "driverId"), null, null);
        JsonObject b = st.behaviour(l);
        b.addProperty("driverId", Json.s(u, "driverId"));
        b.addProperty("tripCount", l.size());
        b.addProperty("behaviourDate", l.isEmpty() ? null : l.get(l.size() - 1).day().toString());
        return b;
    }

    private Object lastPosition(JsonObject v) {
        List<JsonObject> l = new ArrayList<>();
        JsonObject fix = st.lastFix(v);
        if (fix != null)
            l.add(o("vehicleId", Json.s(v, "vehicleId"), "plate", Json.s(v, "platenumber"), "latitude", fix.get("latitude"), "longitude", fix.get("longitude"),
                    "gpsDate", Store.fmt(Store.MS1, Store.inst(fix, "gpsDate")), "address", fix.get("address")));
        return page(l, 0, 1);
    }

    private Object modules(Req r, JsonObject u) {
        JsonObject f = fleet(Json.s(u, "fleetId"));
        JsonObject target = r.q("subfleetId") != null ? sub(f, r.q("subfleetId")) : r.q("fleetId") != null && r.q("fleetId").equals(Json.s(u, "fleetId")) ? f : null;
        if (target == null) throw new Fail(403, "error.forbidden", "Not your fleet or subfleet");
        return target.get("modules");
    }

    private Object register(JsonObject u, JsonObject b) {
        if (!u.has("push")) u.add("push", new JsonArray());
        JsonObject reg = null;
        for (JsonObject p : Json.list(u, "push"))
            if (Json.s(b, "token") != null && Json.s(b, "token").equals(Json.s(p, "token")) && Json.s(b, "address").equals(Json.s(p, "address"))) reg = p;
        if (reg == null) u.getAsJsonArray("push").add(reg = new JsonObject());
        for (String k : b.keySet()) reg.add(k, b.get(k));
        reg.addProperty("enabled", true);
        return o("result", "OK", "registration", reg);
    }

    private Object aggregates(Req r, JsonObject u) {
        ownDriver(u, r.arg(0));
        LocalDate from = Store.parseDay(r.q("dateFrom")), to = Store.parseDay(r.q("dateTo"));
        TreeMap<LocalDate, List<Trip>> days = new TreeMap<>();
        for (Trip t : st.trips(null, r.arg(0), null, null))
            if ((from == null || !t.day().isBefore(from)) && (to == null || t.day().isBefore(to))) days.computeIfAbsent(t.day(), k -> new ArrayList<>()).add(t);
        List<JsonObject> l = new ArrayList<>();
        JsonObject fleet = fleet(Json.s(u, "fleetId"));
        for (List<Trip> ts : days.values()) {
            Trip f = ts.get(0);
            JsonObject v = st.vehicles.get(f.vehicleId);
            JsonObject sub = sub(fleet, Json.s(v, "subFleetId"));
            double[] n = new double[3], sec = new double[3], km = new double[3];
            double odo = 0, fuel = 0;
            for (Trip t : ts) {
                for (int i : new int[]{0, t.privacy ? 2 : 1}) {
                    n[i]++;
                    sec[i] += t.secs;
                    km[i] += t.km;
                }
                odo += Json.d(t.o.getAsJsonObject("telemetry"), "totalOdoDistance") > 0 ? Json.d(t.o.getAsJsonObject("telemetry"), "totalOdoDistance") : t.km;
                fuel += t.fuel();
            }
            LocalDate d = f.day();
            JsonObject a = o("id", r.arg(0) + "-" + d.toString().replace("-", ""), "year", d.getYear(), "month", d.getMonthValue(), "day", d.getDayOfMonth(),
                    "weekOfYear", d.get(WeekFields.of(DayOfWeek.MONDAY, 4).weekOfWeekBasedYear()),
                    "aggregationDate", Store.fmt(Store.SEC, d.atStartOfDay(ZoneOffset.UTC).toInstant()), "driverId", r.arg(0), "vehicleId", f.vehicleId,
                    "plate", Json.s(v, "platenumber"), "ccn", Json.s(v, "ccn"), "fleetId", Integer.parseInt(Json.s(u, "fleetId")), "fleetAlias", Json.s(fleet, "alias"),
                    "subFleetId", Integer.parseInt(Json.s(v, "subFleetId")), "subFleetAlias", Json.s(sub, "alias"),
                    "vehicleGroupId", v.get("vehicleGroupId"), "vehicleGroupAlias", Json.s(v, "vehicleGroupAlias"),
                    "accumulatedOdoDistance", Json.r2(odo), "accumulatedFuelConsumption", Json.r2(fuel));
            String[] sfx = {"", "NoPrivacy", "Privacy"};
            for (int i = 0; i < 3; i++) {
                a.addProperty("tripCount" + sfx[i], (int) n[i]);
                a.addProperty("accumulatedRunTime" + sfx[i], (int) sec[i]);
                a.addProperty("accumulatedDistance" + sfx[i], Json.r2(km[i]));
                a.addProperty("averageSpeed" + sfx[i], sec[i] > 0 ? Json.r2(km[i] / (sec[i] / 3600)) : 0);
            }
            l.add(a);
        }
        return page(l, 0, l.size());
    }

    private Object maintenances(Req r, JsonObject v) {
        JsonObject b = r.json().getAsJsonObject();
        List<String> statuses = new ArrayList<>();
        if (b.has("eventStatuses")) for (JsonElement e : b.getAsJsonArray("eventStatuses")) statuses.add(e.getAsString());
        LocalDate from = Store.parseDay(Json.s(b, "maintenanceFrom")), to = Store.parseDay(Json.s(b, "maintenanceTo"));
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject m : ofVehicle("maintenances", v)) {
            LocalDate d = Store.day(Store.inst(m, "maintenanceDate"));
            if ((statuses.isEmpty() || statuses.contains(Json.s(m, "status"))) && (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to))) l.add(m);
        }
        return page(dated(l, "maintenanceDate", Store.MS1, "maintenanceDate"), 0, 1000);
    }

    private Object missions(Req r, JsonObject u) {
        LocalDate from = Store.parseDay(r.q("executionDateFrom")), to = Store.parseDay(r.q("executionDateTo"));
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject m : Json.list(st.root, "missions")) {
            LocalDate d = Store.day(Store.inst(m, "day"));
            if (!Json.s(u, "driverId").equals(Json.s(m, "driverId")) || (r.q("status") != null && !r.q("status").equals(Json.s(m, "status")))
                    || (from != null && d.isBefore(from)) || (to != null && d.isAfter(to))) continue;
            JsonObject c = m.deepCopy();
            List<JsonObject> targets = Json.list(m, "targets");
            int reached = 0;
            for (JsonObject t : targets) if (Json.b(t, "reached")) reached++;
            c.addProperty("complPercentage", targets.isEmpty() ? 0 : Math.round(100f * reached / targets.size()));
            c.getAsJsonObject("mission").addProperty("poiNumber", Json.list(m.getAsJsonObject("mission"), "pois").size());
            l.add(c);
        }
        return page(dated(l, "day", Store.MS3, "day"), num(r.q("page"), 0), num(r.q("size"), 1000));
    }

    /** A trip as the trip list and the timeline give it. */
    private JsonObject trip(Trip t) {
        JsonObject v = st.vehicles.get(t.vehicleId), tel = t.o.getAsJsonObject("telemetry");
        JsonArray tm = new JsonArray();
        for (String k : tel.keySet()) tm.add(o("code", k, "value", tel.get(k).getAsString()));
        tm.add(o("code", "averageCanSpeed", "value", String.valueOf(Json.r2(t.avgSpeed()))));
        tm.add(o("code", "maximumCanSpeed", "value", String.valueOf(Json.r2(t.maxSpeed))));
        tm.add(o("code", "minimumCanSpeed", "value", String.valueOf(Json.r2(t.minSpeed))));
        if (!tel.has("totalOdoDistance")) tm.add(o("code", "totalOdoDistance", "value", String.valueOf(Json.r2(t.km))));
        double[] a = t.pts.get(0), b = t.pts.get(t.pts.size() - 1);
        String[] pa = t.places.get(0), pb = t.places.get(t.places.size() - 1);
        return o("id", t.id, "tripId", t.id, "vehicleId", t.vehicleId, "driverId", t.driverId, "plate", Json.s(v, "platenumber"), "ccn", Json.s(v, "ccn"),
                "startPoint", o("trackPointDate", Store.fmt(Store.MS1, t.start), "latitude", a[0], "longitude", a[1], "street", pa[0], "city", pa[1]),
                "endPoint", o("trackPointDate", Store.fmt(Store.MS1, t.end), "latitude", b[0], "longitude", b[1], "street", pb[0], "city", pb[1]),
                "drivenDistance", Json.r2(t.km), "drivenTime", (long) t.secs, "averageSpeed", Json.r2(t.avgSpeed()),
                "privacyMode", t.privacy, "drAuthenticated", Json.b(t.o, "drAuthenticated"), "telemetries", tm);
    }

    private JsonArray trackPoints(Trip t) {
        JsonArray a = new JsonArray();
        double dist = 0;
        for (int i = 0; i < t.pts.size(); i++) {
            double[] p = t.pts.get(i);
            double delta = i == 0 ? 0 : Trip.km(t.pts.get(i - 1)[0], t.pts.get(i - 1)[1], p[0], p[1]);
            dist += delta;
            a.add(o("trackpointDate", Store.fmt(Store.SEC, t.start.plusSeconds((long) p[2])), "prog", i, "lat", p[0], "lon", p[1],
                    "accumulatedRunTime", (int) p[2], "accumulatedDistance", Json.r2(dist), "deltaDistance", Json.r2(delta),
                    "recordType", i == 0 ? "START" : i == t.pts.size() - 1 ? "STOP" : "TRACK",
                    "street", t.places.get(i)[0], "city", t.places.get(i)[1], "country", Json.s(st.vehicles.get(t.vehicleId), "country")));
        }
        return a;
    }

    private List<Trip> dayTrips(String vehicleId, String day) {
        LocalDate d = Store.parseDay(day);
        if (d == null) throw new Fail(400, "error.date.missing", "A day is needed");
        Instant s = d.atStartOfDay(ZoneOffset.UTC).toInstant();
        return st.trips(vehicleId, null, s, s.plusSeconds(86400));
    }

    private List<JsonObject> ofVehicle(String list, JsonObject v) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject x : Json.list(st.root, list)) if (v != null && Json.s(v, "vehicleId").equals(Json.s(x, "vehicleId"))) l.add(x);
        return l;
    }

    /** Copies sorted newest first by sortKey, with the date keys written in the format. */
    private static List<JsonObject> dated(List<JsonObject> l, String sortKey, DateTimeFormatter f, String... keys) {
        l.sort(Comparator.comparing((JsonObject x) -> Store.inst(x, sortKey)).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : l) {
            JsonObject c = x.deepCopy();
            for (String k : keys) if (Json.s(c, k) != null) c.addProperty(k, Store.fmt(f, Store.inst(c, k)));
            out.add(c);
        }
        return out;
    }

    private static JsonObject page(List<JsonObject> l, int page, int size) {
        int from = Math.min(l.size(), page * size), to = Math.min(l.size(), from + size);
        return o("pageItems", Json.arr(l.subList(from, to)), "totalCount", l.size(), "page", page, "size", size);
    }

    private static int num(String s, int dflt) {
        return s == null || s.isEmpty() ? dflt : Integer.parseInt(s);
    }

    private JsonObject fleet(String id) {
        for (JsonObject f : Json.list(st.root, "fleets")) if (Json.s(f, "fleetId").equals(id)) return f;
        return null;
    }

    private static JsonObject sub(JsonObject fleet, String id) {
        for (JsonObject s : Json.list(fleet, "subFleets")) if (Json.s(s, "subFleetId").equals(id)) return s;
        return null;
    }

    private static void ownDriver(JsonObject u, String driverId) {
        if (!Json.s(u, "driverId").equals(driverId)) throw new Fail(403, "error.forbidden", "Not your driver id: " + driverId);
    }

    private static void ownVehicle(JsonObject u, String vehicleId) {
        if (!Json.s(u, "vehicleId").equals(vehicleId)) throw new Fail(403, "error.forbidden", "Not your vehicle: " + vehicleId);
    }
}
