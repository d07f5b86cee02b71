// A stand-in of the mobility server (the /otm/... endpoints the app calls), for running and testing the app.
// State is held in memory, seeded from a JSON file (stubs/server/seed.json); writes change what later reads return.
package mobilityserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * One HttpServer bound to loopback sends every request through handle. Under this object's lock,
 * handle records the body and calls answer, which switches on the endpoint name and reads or
 * changes the JSON tree st. state() and received() take the same lock, so their copies never see a
 * write half done. The private helpers below build the response shapes and look up shipments,
 * users and locations in st.
 */
public class MobilityServer {
    /**
     * A relative path, so it is resolved against the working directory of the JVM.
     */
    static final String SEED = "stubs/server/seed.json";
    private final HttpServer http;
    private final JsonObject st;
    /**
     * Maps an endpoint name to the request bodies it got, in arrival order. It is written only
     * inside answer, which runs under the lock.
     */
    private final Map<String, List<JsonElement>> received = new HashMap<>();
    /**
     * Epoch seconds at the start of the current UTC hour: the integer division drops the part of
     * the hour that has passed, and multiplying by 3600 turns whole hours into seconds. A start at
     * 10:47:12 UTC gives the second for 10:00:00.
     */
    private final long now0;

    /** Arguments: [port (default 8765)] [seed file (default stubs/server/seed.json)]. */
    public static void main(String[] args) throws IOException {
        // A port that is not a number throws NumberFormatException before anything starts. main
        // returns after printing, and requests are then handled on the server's own dispatcher
        // thread.
        MobilityServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, args.length > 1 ? args[1] : SEED);
        System.out.println("Mobility server stand-in at " + s.url() + " (Ctrl-C stops it)");
    }

    /** Port 0 takes a free port. */
    public static MobilityServer start(int port) throws IOException {
        return start(port, SEED);
    }

    public static MobilityServer start(int port, String seedFile) throws IOException {
        // The whole seed is read as UTF-8. A missing file throws IOException here, and a seed that
        // is not a JSON object throws in the constructor before any socket is bound.
        return new MobilityServer(port, new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
    }

    private MobilityServer(int port, String seed) throws IOException {
        // The seed is parsed and prepared before the server starts, so no request can see the raw
        // hour offsets.
        st = JsonParser.parseString(seed).getAsJsonObject();
        now0 = System.currentTimeMillis() / 3600000 * 3600;
        prepare();
        // Listens on loopback only. A backlog of 0 lets the system choose its default queue
        // length.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A single context at "/" receives every path; handle decides which ones get an answer.
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        // With port 0 this is the port the system actually picked.
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    public void stop() {
        // A delay of 0 closes at once, without waiting for exchanges that are still in progress.
        http.stop(0);
    }

    /** A copy of the whole state (seed plus every write), e.g. state().getAsJsonObject("shipments"). */
    public synchronized JsonObject state() {
        // The deep copy lets callers read or change the result without touching the server's own
        // tree.
        return st.deepCopy();
    }

    /** Copies of the request bodies received at /otm/name, in order (uploadDoc: {"meta": ..., "image": ...}). */
    public synchronized List<JsonElement> received(String name) {
        List<JsonElement> out = new ArrayList<>();
        // A name that never got a request gives an empty list.
        for (JsonElement e : received.getOrDefault(name, new ArrayList<JsonElement>())) out.add(e.deepCopy());
        return out;
    }

    // Seed times are hours from the hour the server started; they become epoch seconds here.
    private void prepare() {
        // Every shipment is filled in where it lacks fields: defaults first, so later steps can
        // read them.
        for (Map.Entry<String, JsonElement> e : st.getAsJsonObject("shipments").entrySet()) {
            JsonObject sh = e.getValue().getAsJsonObject();
            // A shipment without these keys counts as accepted (tender "A"), not started, priced
            // in USD and using a flatbed.
            for (String[] kv : new String[][]{{"tender", "A"}, {"enroute", "NOT STARTED"}, {"currency", "USD"}, {"equipment", "FLATBED"}})
                if (!sh.has(kv[0])) sh.addProperty(kv[0], kv[1]);
            // Hour offsets may be fractional, and a missing key counts as 0. A start of 1.5 gives
            // now0 + 5400.
            long start = now0 + (long) (d(sh, "start") * 3600);
            JsonArray stops = sh.getAsJsonArray("stops");
            for (JsonElement se : stops) {
                JsonObject stop = se.getAsJsonObject();
                // Planned arrival is the shipment start plus the stop's h hours, and the ETA adds
                // late hours on top. Start 2, h 3 and late 0.5 give arr = now0 + 18000 and eta =
                // now0 + 19800.
                long arr = start + (long) (d(stop, "h") * 3600);
                stop.addProperty("arr", arr);
                stop.addProperty("eta", arr + (long) (d(stop, "late") * 3600));
                // Completed shipments get actual times: arrival at the planned arrival and
                // departure one hour later, both in the stop's time zone.
                if (s(sh, "enroute").equals("COMPLETED")) {
                    stop.addProperty("actualArrival", fmt(arr, tz(stop), "yyyy-MM-dd HH:mm"));
                    stop.addProperty("actualDeparture", fmt(arr + 3600, tz(stop), "yyyy-MM-dd HH:mm"));
                }
            }
            for (JsonElement ue : sh.getAsJsonArray("units")) {
                JsonObject u = ue.getAsJsonObject();
                // Units without their own endpoints run from the first stop's location to the last
                // one's.
                if (!u.has("from")) u.addProperty("from", s(stops.get(0).getAsJsonObject(), "loc"));
                if (!u.has("to")) u.addProperty("to", s(stops.get(stops.size() - 1).getAsJsonObject(), "loc"));
            }
            for (JsonElement de : list(sh, "docs")) {
                JsonObject doc = de.getAsJsonObject();
                // The 14-digit capture time is the form getPodDetails later splits into date and
                // time.
                if (doc.has("h")) doc.addProperty("capturedTime", fmt(now0 + (long) (d(doc, "h") * 3600), tz(stops.get(0).getAsJsonObject()), "yyyyMMddHHmmss"));
            }
        }
        for (Map.Entry<String, JsonElement> e : st.getAsJsonObject("invoices").entrySet()) {
            JsonObject inv = e.getValue().getAsJsonObject();
            // Invoice dates are written in UTC as 14 digits, which invoice() reformats.
            if (inv.has("h")) inv.addProperty("date", fmt(now0 + (long) (d(inv, "h") * 3600), "UTC", "yyyyMMddHHmmss"));
        }
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            // The endpoint name is whatever follows the last "/otm/", so any prefix works:
            // "/api/otm/login" gives "login". A path without "/otm/" gets 404.
            int i = path.lastIndexOf("/otm/");
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            InputStream in = x.getRequestBody();
            byte[] b = new byte[8192];
            // The body is read in full before the lock is taken, so a slow sender does not hold up
            // other requests.
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            Object out;
            // The same lock as state() and received(), so every read and write of st and received
            // is serialized.
            synchronized (this) {
                try {
                    out = i < 0 ? null : answer(path.substring(i + 5), x.getRequestHeaders(), new String(buf.toByteArray(), StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    System.err.println("mobility server: " + path + ": " + e);
                    out = obj("status_code", "failure", "message", String.valueOf(e));
                }
            }
            // String answers (a profile picture or a signature) go out as text/plain. A null
            // answer becomes a 404 "Not found".
            byte[] body = (out == null ? "Not found" : out.toString()).getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", (out instanceof JsonElement ? "application/json" : "text/plain") + "; charset=UTF-8");
            // A length of -1 tells HttpExchange that no body follows. Passing 0 would instead
            // start a chunked body of open length.
            x.sendResponseHeaders(out == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            if (body.length > 0) x.getResponseBody().write(body);
        } finally {
            // Closing in finally releases the exchange even when writing the response throws.
            x.close();
        }
    }

    // The user named in otm_auth (Base64 of "user:password", whitespace and line breaks allowed) if the password is right.
    private JsonObject caller(Headers h) {
        String a = h.getFirst("otm_auth");
        if (a == null) return null;
        try {
            // Whitespace is stripped before MIME decoding, and text that is not Base64 throws
            // IllegalArgumentException, which makes the caller unknown.
            String up = new String(Base64.getMimeDecoder().decode(a.replaceAll("\\s", "")), StandardCharsets.UTF_8);
            // The split is at the first colon, so "a:b:c" means user "a" with password "b:c". c >
            // 0 requires a non-empty user name. The user name is compared ignoring case; the
            // password is compared exactly.
            int c = up.indexOf(':');
            for (JsonElement e : st.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject();
                if (c > 0 && s(u, "user").equalsIgnoreCase(up.substring(0, c)) && s(u, "password").equals(up.substring(c + 1))) return u;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    /**
     * Every request is recorded before the switch, so unknown names and requests that later fail
     * are still listed by received().
     */
    private Object answer(String name, Headers h, String text) {
        JsonElement in;
        try {
            in = JsonParser.parseString(text);
        } catch (RuntimeException e) {
            in = JsonNull.INSTANCE;
        }
        // Bodies that are not a JSON object, such as an array or the raw uploadDoc content, leave
        // b empty, so every lookup in it gives "".
        JsonObject b = in.isJsonObject() ? in.getAsJsonObject() : new JsonObject();
        JsonObject u = caller(h);
        JsonObject meta = new JsonObject();
        if (name.equals("uploadDoc") && h.getFirst("metaDataJson") != null)
            meta = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(h.getFirst("metaDataJson")), StandardCharsets.UTF_8)).getAsJsonObject();
        // For uploadDoc the raw body text is recorded as sent, whitespace included.
        received.computeIfAbsent(name, k -> new ArrayList<>()).add(name.equals("uploadDoc") ? obj("meta", meta, "image", text) : in);
        JsonArray out = new JsonArray();
        JsonObject sh;
        switch (name) {
            case "login":
                // Only DRIVER users get a login answer; anyone else gets an empty transaction set
                // from noUser. ROLE takes the domain of the user name, so "DOM.U1" gives
                // "DOM.DRIVER". A missing powerUnits key leaves POWER_UNIT out.
                return !is(u, "DRIVER") ? noUser() : obj("DRIVER", obj("FIRST_NAME", s(u, "first"), "LAST_NAME", s(u, "last"),
                        "DRIVER_GID", s(u, "contact"), "CONTACT_GID", s(u, "contact"), "PHONE1", s(u, "phone"), "EMAIL_ADDRESS", s(u, "email"),
                        "ROLE", dom(s(u, "user")) + ".DRIVER", "POWER_UNIT", u.get("powerUnits")));
            case "authenticate":
                // Carriers and non-fleet drivers authenticate here; DRIVER users do not and go
                // through login.
                return is(u, "CARRIER", "NON_FLEET_DRIVER") ? userDetails(u) : noUser();
            case "authenticateMudEngineer":
                return is(u, "MUD_ENGINEER") ? userDetails(u) : noUser();
            case "getCarrierDetails": {
                if (!is(u, "CARRIER")) return wrap(false, "CARRIER", null);
                // An unknown carrier id gives null, which s() reads as empty strings for every
                // field.
                JsonObject c = st.getAsJsonObject("carriers").getAsJsonObject(s(u, "carrier"));
                return wrap(false, "CARRIER", obj("CARRIER_ID", s(u, "carrier"), "CARRIER_NAME", s(c, "name"), "CITY", s(c, "city"),
                        "COUNTRY_CODE", s(c, "country"), "DOMAIN", dom(s(u, "carrier")), "DEFAULT_USER_ROLE_GID", dom(s(u, "carrier")) + ".CARRIER",
                        "CONTACT_GID", s(u, "contact")));
            }
            case "addDevice":
            case "removeFcm": {
                JsonObject d = b.has("Device") ? b.getAsJsonObject("Device") : new JsonObject();
                // Both a known user and a ContactGid are required before the device list is
                // touched.
                if (u == null || s(d, "ContactGid").isEmpty()) return fail("Unknown user or contact");
                // The seed need not hold a devices map, so it is created on the first request that
                // needs it.
                if (!st.has("devices")) st.add("devices", new JsonObject());
                // Devices are keyed by ContactGid, so adding again for a contact replaces its
                // device. Removing a contact that has none still reports success.
                if (name.equals("addDevice")) st.getAsJsonObject("devices").add(s(d, "ContactGid"), d);
                else st.getAsJsonObject("devices").remove(s(d, "ContactGid"));
                return ok("Device " + (name.equals("addDevice") ? "added" : "removed"));
            }
            case "getProfilePic":
                // An unknown user or picture gives "", which is sent as an empty text/plain 200.
                return u == null ? "" : s(st.getAsJsonObject("pictures"), s(u, "user"));
            case "getEventCodes":
                return u == null ? new JsonObject() : obj("CODES", obj("EVENTS", obj("EVENT", st.get("eventCodes")), "REASONS", obj("REASON", st.get("declineReasons"))));
            case "getDocumentDef":
                return u == null ? new JsonObject() : obj("DOC_DEF", obj("DOC", st.get("documentDefinitions")));
            case "getTHU":
                // The list is built even without a user, but wrap then drops it because u is null.
                for (String t : st.getAsJsonObject("thus").keySet()) out.add(obj("THU", t));
                return wrap(false, "THU_LIST", u == null ? null : out);
            case "getPreferences":
                return u == null ? new JsonObject() : obj("IlmPref", st.get("preferences"));
            case "getCountryCodes":
                return wrap(false, "COUNTRY_CODES", u == null ? null : obj("COUNTRY_CODE", st.get("countries")));
            case "getCostType":
                return wrap(false, "COST_TYPES", u == null ? null : st.get("costTypes"));
            case "getUom":
                for (JsonElement e : st.getAsJsonArray("uoms"))
                    if (s(b, "UOM_TYPE").isEmpty() || s(e.getAsJsonObject(), "UOM_TYPE").equalsIgnoreCase(s(b, "UOM_TYPE"))) out.add(e);
                return wrap(false, "UOMS", u == null ? null : out);
            case "getCarrierActiveShipments":
                // Carriers see every active shipment of their own carrier, with the longer
                // activeItem form. Other users see active shipments assigned to them. With no
                // user, assigned is false, so the list is empty.
                for (JsonObject s : ships())
                    if (is(u, "CARRIER") ? s(s, "carrier").equals(s(u, "carrier")) && active(s) : assigned(u, s) && active(s))
                        out.add(is(u, "CARRIER") ? activeItem(s) : listItem(s));
                return wrap(true, "SHIPMENTS", out);
            case "getInvPartyBasedShipments":
            case "getTruckBasedShipments": {
                String truck = s(b, "TRUCK_NO");
                boolean byTruck = name.equals("getTruckBasedShipments");
                for (JsonObject s : ships())
                    if (assigned(u, s) && active(s) && (!byTruck || !truck.isEmpty() && s(s, "truck").equalsIgnoreCase(truck))) out.add(listItem(s));
                return wrap(byTruck, "SHIPMENTS", out);
            }
            case "getShipment":
                sh = ship(s(b, "SHIPMENT_ID"));
                // mine lets a mud engineer open any shipment. A miss still answers 200, with an
                // "error" key.
                return sh != null && mine(u, sh) ? obj("BuyShipment", buy(sh)) : obj("error", "Shipment not found");
            case "isShipmentValid":
                sh = ship(s(b, "SHIPMENT_GID"));
                // The answer is the string "true" or "false". Carriers and mud engineers always
                // get "false", because assigned excludes them.
                return wrap(false, "VALIDATION", obj("IS_SHIPMENT_VALID", String.valueOf(sh != null && assigned(u, sh))));
            case "addEvent":
                return event(u, b.has("Event") ? b.getAsJsonObject("Event") : new JsonObject());
            case "addDebrief": {
                JsonObject d = b.has("debrief") ? b.getAsJsonObject("debrief") : new JsonObject();
                for (JsonElement e : list(d, "line")) {
                    JsonObject l = e.getAsJsonObject();
                    // Each line names its own shipment as domain plus id. The first line that
                    // fails ends the request, and lines recorded before it stay stored.
                    sh = ship(s(l, "domainName") + "." + s(l, "shipmentId"));
                    if (sh == null || !mine(u, sh)) return fail("Shipment not found");
                    add(sh, "debrief", l);
                }
                return ok("Debrief recorded");
            }
            case "modTripInfo": {
                JsonObject t = b.has("BuyShipment") ? b.getAsJsonObject("BuyShipment") : new JsonObject();
                sh = ship(s(t, "domainName") + "." + s(t, "shipmentId"));
                if (sh == null || !mine(u, sh)) return fail("Shipment not found");
                // Only the odometer readings are taken from the body; its other keys are ignored.
                for (String k : new String[]{"odometerStart", "odometerEnd"}) if (t.has(k)) sh.add(k, t.get(k));
                return ok("Trip info recorded");
            }
            case "uploadDoc": {
                // The copy keeps meta, which received already holds, unchanged when the image is
                // added below.
                JsonObject doc = meta.has("doc") ? meta.getAsJsonObject("doc").deepCopy() : new JsonObject();
                sh = ship(s(doc, "domainName") + "." + s(doc, "objectId"));
                if (sh == null || !mine(u, sh)) return fail("Shipment not found");
                // Spaces and line breaks are removed from the body before it is stored with the
                // document.
                doc.addProperty("image", text.replaceAll("\\s", ""));
                add(sh, "docs", doc);
                return ok("Document uploaded");
            }
            case "deviceTrack": {
                // With no user the answer is always FAILED. Any point whose shipment is unknown or
                // not the caller's also makes it FAILED, but matching points are still stored. An
                // empty Track with a user gives SUCCESS.
                boolean all = u != null;
                for (JsonElement e : list(b.has("Track") ? b.getAsJsonObject("Track") : new JsonObject(), "GeoLoc")) {
                    sh = ship(s(e.getAsJsonObject(), "shipment_id"));
                    if (sh != null && mine(u, sh)) add(sh, "track", e.getAsJsonObject());
                    else all = false;
                }
                return obj("Track", obj("TrackResponse", all ? "SUCCESS" : "FAILED"));
            }
            case "getCarrierShipments":
                for (JsonObject s : ships())
                    if (is(u, "CARRIER") && s(s, "carrier").equals(s(u, "carrier")) && s(s, "tender").equals("T")) out.add(listItem(s));
                return wrap(true, "SHIPMENTS", out);
            case "getEnrouteStatus":
                // SHIPMENT_ID may be one value or an array, as list() accepts either. STATUS keeps
                // the space, as in "DOM.ENROUTE_NOT STARTED", while TRIP_STATUS turns it into
                // "DOM.NOT_STARTED".
                for (JsonElement id : list(b.has("SHIPMENTS") ? b.getAsJsonObject("SHIPMENTS") : new JsonObject(), "SHIPMENT_ID")) {
                    sh = ship(id.getAsString());
                    if (sh != null && mine(u, sh))
                        out.add(obj("SHIPMENT_ID", xid(gid(sh)), "STATUS", dom(gid(sh)) + ".ENROUTE_" + s(sh, "enroute"), "TRIP_STATUS", tripStatus(sh)));
                }
                return wrap(true, "SHIPMENTS", out);
            case "manageTender": {
                JsonObject t = b.has("tender") ? b.getAsJsonObject("tender") : new JsonObject();
                sh = ship(s(t, "shipmentGid"));
                // A null shipment cannot reach this branch, because assigned calls mine, which is
                // false for null.
                if (assigned(u, sh)) { // a driver answers the shipment assigned to them; a decline hands it back to the carrier
                    sh.add("driverResponse", t);
                    // Once the driver is removed, mine no longer holds for that driver unless the
                    // truck still matches one of theirs. Any type other than "A" is reported as
                    // declined, but only "D" removes the driver.
                    if (s(t, "type").equals("D")) sh.remove("driver");
                    return ok("Shipment " + (s(t, "type").equals("A") ? "accepted" : "declined"));
                }
                // After the driver branch only a carrier answering an open ("T") tender of its own
                // shipment gets through. Type "A" accepts; any other type sets "D".
                if (sh == null || !is(u, "CARRIER") || !mine(u, sh) || !s(sh, "tender").equals("T")) return fail("No open tender for this shipment");
                sh.addProperty("tender", s(t, "type").equals("A") ? "A" : "D");
                if (t.has("reasonCodeGid")) sh.add("declineReason", t.get("reasonCodeGid"));
                return ok("Tender " + (s(t, "type").equals("A") ? "accepted" : "declined"));
            }
            case "getCarrierDrivers":
                for (JsonElement e : st.getAsJsonArray("users")) {
                    JsonObject d = e.getAsJsonObject();
                    // Lists the carrier's drivers and non-fleet drivers, leaving out users that
                    // have a trucks list.
                    if (is(u, "CARRIER") && is(d, "DRIVER", "NON_FLEET_DRIVER") && !d.has("trucks") && s(d, "carrier").equals(s(u, "carrier")))
                        out.add(obj("FIRST_NAME", s(d, "first"), "LAST_NAME", s(d, "last"), "USER_ID", s(d, "user"), "CONTACT_ID", s(d, "contact"),
                                "PHONE1", s(d, "phone"), "PHONE2", s(d, "phone2"), "JOB_TITLE", s(d, "role"), "EMAIL", s(d, "email")));
                }
                return wrap(false, "DRIVERS", out);
            case "addShInvParty":
            case "deleteShInvParty":
            case "addRefnum":
            case "deleteShRefNum": {
                // The two InvParty endpoints assign or withdraw the driver (a ContactGid); the two
                // refnum endpoints do the same for the truck (a RefnumValue).
                boolean driver = name.endsWith("InvParty");
                // The payload is read from Refnum or else Shipment, and the shipment from
                // ObjectGid or else ShipmentGid.
                JsonObject r = b.has("Refnum") ? b.getAsJsonObject("Refnum") : b.has("Shipment") ? b.getAsJsonObject("Shipment") : new JsonObject();
                sh = ship(s(r, r.has("ObjectGid") ? "ObjectGid" : "ShipmentGid"));
                if (sh == null || !is(u, "CARRIER") || !mine(u, sh)) return fail("Shipment not found");
                String field = driver ? "driver" : "truck";
                if (name.startsWith("add")) {
                    // Adding overwrites any earlier assignment. addRefnum with RefnumValue "TRK9"
                    // sets the shipment's truck to "TRK9".
                    sh.addProperty(field, s(r, driver ? "ContactGid" : "RefnumValue"));
                    return ok((driver ? "Driver" : "Truck") + " assigned");
                }
                // Withdrawing fails when nothing is assigned, so a second delete in a row reports
                // failure.
                if (s(sh, field).isEmpty()) return fail("No " + field + " is assigned to this shipment");
                sh.remove(field);
                return ok((driver ? "Driver" : "Truck") + " withdrawn from shipment " + xid(gid(sh)));
            }
            case "getShForInvoicing":
                for (JsonObject s : ships())
                    if (is(u, "CARRIER") && s(s, "carrier").equals(s(u, "carrier")) && s(s, "enroute").equals("COMPLETED")) {
                        JsonObject first = stop(s, 0);
                        out.add(obj("CARRIER", s(s, "carrier"), "COST", s(s, "cost"), "CURRENCY", s(s, "currency"), "SHIPMENT_GID", gid(s),
                                "START_TIME", s(first, "arr"), "TIME_ZONE", tz(first), "IS_HAZARDOUS", yn(hazardous(s)),
                                "TANKER_ENDORSED", yn(s(s, "tanker").equals("Y")), "IS_TEMPERATURE_CONTROL", yn(s(s, "temp").equals("Y"))));
                    }
                return wrap(true, "SHIPMENTS", out);
            case "getShInvoices":
                sh = ship(s(b, "SHIPMENT_ID"));
                // An unknown shipment, a caller who is not its carrier, or a shipment with no
                // invoices all give an empty INVOICES set.
                for (Map.Entry<String, JsonElement> e : st.getAsJsonObject("invoices").entrySet())
                    if (sh != null && is(u, "CARRIER") && mine(u, sh) && s(e.getValue().getAsJsonObject(), "shipment").equals(gid(sh)))
                        out.add(invoice(e.getKey(), e.getValue().getAsJsonObject(), sh));
                return wrap(false, "INVOICES", out);
            case "manageInvoice":
                return manageInvoice(u, b.has("Invoice") ? b.getAsJsonObject("Invoice") : new JsonObject());
            case "addStatus": {
                JsonObject s = b.has("Status") ? b.getAsJsonObject("Status") : new JsonObject();
                JsonObject inv = st.getAsJsonObject("invoices").getAsJsonObject(s(s, "ObjectGid"));
                // ship() returns null for an unknown invoice shipment, and mine returns false for
                // it.
                if (inv == null || !is(u, "CARRIER") || !mine(u, ship(s(inv, "shipment")))) return fail("Invoice not found");
                String v = s(s, "StatusValueGid");
                inv.addProperty("carrierApproval", v);
                // Both flags become "N" after a carrier status, so a later manageInvoice on this
                // invoice fails as not editable.
                inv.addProperty("approval", "N");
                inv.addProperty("editing", "N");
                return ok("Status recorded");
            }
            case "getRigLocations":
                for (Map.Entry<String, JsonElement> e : st.getAsJsonObject("locations").entrySet()) {
                    JsonObject l = e.getValue().getAsJsonObject();
                    // Only locations with a rig key are listed. Each filter is a case-insensitive
                    // substring test that an empty value passes, and a non-empty ticket must also
                    // appear on a unit line from or to the location.
                    String g = e.getKey(), t = s(b, "DELIVERY_TICKET").trim();
                    if (u == null || !l.has("rig") || !match(b, "DOMAIN", dom(g)) || !match(b, "COUNTRY_CODE3_GID", s(l, "country"))
                            || !match(b, "CITY", s(l, "city")) || !match(b, "PROVINCE_CODE", s(l, "provinceCode")) || !match(b, "POSTAL_CODE", s(l, "postal"))
                            || !match(b, "PROJECT_NUMBER", s(l, "project")) || !match(b, "RIG_NAME", s(l, "rig")) || !t.isEmpty() && !ticketAt(g, t)) continue;
                    out.add(obj("CITY", s(l, "city"), "DOMAIN_NAME", dom(g), "LOCATION_GID", g, "LOCATION_NAME", s(l, "name"), "LOCATION_XID", xid(g),
                            "PROJECT_NUMBER", s(l, "project"), "RIG_NAME", s(l, "rig")));
                }
                // With no matches LOCATION is left out, but LOCATIONS is still present as {},
                // since wrap drops only null and empty arrays.
                return wrap(true, "LOCATIONS", obj("LOCATION", out.size() > 0 ? out : null));
            case "getLocShpLinesInbound":
            case "getLocShpLinesOutbound":
                // Without a user the set is empty; otherwise lines() builds the rows for the
                // location.
                return wrap(true, "SHP_OR_LINES", u == null ? null : lines(s(b, "LOCATION_ID"), name.endsWith("Inbound")));
            case "getShipmentsETA":
                for (JsonElement id : list(b, "SHIPMENTS")) {
                    sh = ship(id.getAsString());
                    // The type "" matches any stop, so this is the first stop at the location.
                    // STOP_NUM is reported from 1, and shipments without such a stop are skipped.
                    int n = sh == null || u == null ? -1 : stopAt(sh, s(b, "LOCATION_ID"), "");
                    if (n >= 0) out.add(obj("SHIPMENT_GID", gid(sh), "ESTIMATED_ARRIVAL", fmt(l(stop(sh, n), "eta"), tz(stop(sh, n)), "yyyy-MM-dd HH:mm"),
                            "LOCATION_GID", s(b, "LOCATION_ID"), "STOP_NUM", String.valueOf(n + 1)));
                }
                return wrap(false, "SHIPMENTS_ETA", out);
            case "getPodDetails":
            case "getPodSignature": {
                // An unknown shipment gives null from ship(), and list() then yields no documents,
                // so doc is null. An empty STOP_NUM takes the newest signature at any stop.
                JsonObject doc = u == null ? null : pod(ship(s(b, "SHIPMENT_ID")), s(b, "STOP_NUM"));
                if (name.equals("getPodSignature")) return doc == null ? "" : s(doc, "image");
                String t = s(doc, "capturedTime");
                // A 14-digit time gets dashes after the fourth and sixth digits, a space after the
                // eighth and colons after the tenth and twelfth. Other lengths pass through
                // unchanged.
                return wrap(true, "POD_DETAILS", doc == null ? null : obj("CAPTURED_TIME", t.length() == 14
                        ? t.substring(0, 4) + "-" + t.substring(4, 6) + "-" + t.substring(6, 8) + " " + t.substring(8, 10) + ":" + t.substring(10, 12) + ":" + t.substring(12) : t,
                        "RECEPIENT_NAME", s(doc, "customerName")));
            }
            default:
                // A null answer makes handle send 404.
                return null;
        }
    }

    // ---- shipments

    private List<JsonObject> ships() {
        List<JsonObject> out = new ArrayList<>();
        // Gson's JsonObject keeps insertion order, so shipments come in seed order, with later
        // additions last.
        for (Map.Entry<String, JsonElement> e : st.getAsJsonObject("shipments").entrySet()) out.add(e.getValue().getAsJsonObject());
        return out;
    }

    // By GID, or by XID whatever domain prefix the caller put on it.
    private JsonObject ship(String id) {
        JsonObject all = st.getAsJsonObject("shipments");
        if (id == null || id.isEmpty()) return null;
        if (all.has(id)) return all.getAsJsonObject(id);
        // The part after the first dot is compared ignoring case, so "X.SH1" and "sh1" both find
        // "DOM.SH1". The first match in seed order wins.
        for (String g : all.keySet()) if (xid(g).equalsIgnoreCase(xid(id))) return all.getAsJsonObject(g);
        return null;
    }

    private String gid(JsonObject sh) {
        // The test is by identity, so sh must be the object held in the state tree; a copy gives
        // "".
        for (Map.Entry<String, JsonElement> e : st.getAsJsonObject("shipments").entrySet()) if (e.getValue() == sh) return e.getKey();
        return "";
    }

    private JsonObject stop(JsonObject sh, int n) {
        return sh.getAsJsonArray("stops").get(n).getAsJsonObject();
    }

    private int stopAt(JsonObject sh, String loc, String type) {
        JsonArray stops = sh.getAsJsonArray("stops");
        for (int n = 0; n < stops.size(); n++)
            if (s(stop(sh, n), "loc").equals(loc) && s(stop(sh, n), "type").contains(type)) return n;
        return -1;
    }

    private boolean mine(JsonObject u, JsonObject sh) {
        if (u == null || sh == null) return false;
        // Mud engineers may act on every shipment, and carriers on those of their own carrier id.
        if (is(u, "MUD_ENGINEER")) return true;
        if (is(u, "CARRIER")) return s(sh, "carrier").equals(s(u, "carrier"));
        // Others match as the assigned driver contact or through any of their trucks, compared
        // ignoring case. An empty driver or truck never matches.
        return !s(sh, "driver").isEmpty() && s(sh, "driver").equals(s(u, "contact")) || has(u.getAsJsonArray("trucks"), s(sh, "truck"));
    }

    private boolean assigned(JsonObject u, JsonObject sh) {
        // Only drivers and other non-carrier, non-engineer users can have a shipment assigned, and
        // only once its tender is accepted.
        return !is(u, "CARRIER", "MUD_ENGINEER") && mine(u, sh) && s(sh, "tender").equals("A");
    }

    private boolean active(JsonObject sh) {
        return s(sh, "tender").equals("A") && !s(sh, "enroute").equals("COMPLETED");
    }

    private boolean hazardous(JsonObject sh) {
        for (JsonElement ue : sh.getAsJsonArray("units"))
            for (JsonElement le : ue.getAsJsonObject().getAsJsonArray("lines"))
                if (s(item(s(le.getAsJsonObject(), "item")), "haz").equals("Y")) return true;
        return false;
    }

    private JsonObject item(String g) {
        return st.getAsJsonObject("items").getAsJsonObject(g);
    }

    private String tripStatus(JsonObject sh) {
        String e = s(sh, "enroute");
        // ENROUTE gives "DOM.IN_TRANSIT", COMPLETED gives "DOM.DELIVERED", NOT STARTED gives
        // "DOM.NOT_STARTED", and DELAYED stays "DOM.DELAYED".
        return dom(gid(sh)) + "." + (e.equals("ENROUTE") ? "IN_TRANSIT" : e.equals("COMPLETED") ? "DELIVERED" : e.replace(' ', '_'));
    }

    private JsonObject listItem(JsonObject sh) {
        // The transaction number keeps only the digits of the XID: "SH-0042" gives "0042".
        return obj("SHIPMENT_GID", gid(sh), "SERVPROV_GID", s(sh, "carrier"), "I_TRANSACTION_NO", xid(gid(sh)).replaceAll("\\D", ""));
    }

    private JsonObject activeItem(JsonObject sh) {
        JsonObject o = listItem(sh);
        String g = gid(sh);
        // nz leaves DRIVER and TRUCK_NUMBER out when they are not assigned. START_TIME is
        // formatted in the first stop's time zone.
        return merge(o, obj("DRIVER", nz(s(sh, "driver")), "ENROUTE_STATUS", dom(g) + ".ENROUTE_" + s(sh, "enroute"), "IS_HAZARDOUS", yn(hazardous(sh)),
                "TRUCK_NUMBER", nz(s(sh, "truck")), "START_TIME", fmt(l(stop(sh, 0), "arr"), tz(stop(sh, 0)), "yyyy-MM-dd HH:mm:ss.S"),
                "TANKER_ENDORSED", yn(s(sh, "tanker").equals("Y")), "TRIP_STATUS", tripStatus(sh)));
    }

    private JsonObject userByContact(String c) {
        for (JsonElement e : st.getAsJsonArray("users"))
            if (!c.isEmpty() && s(e.getAsJsonObject(), "contact").equals(c)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject contact(JsonObject c, String gid) {
        return obj("firstName", s(c, "first"), "lastName", s(c, "last"), "jobTitle", s(c, "title"), "phone1", s(c, "phone"), "phone2", s(c, "phone2"),
                "contactGid", gid, "emailAddress", s(c, "email"), "languageSpoken", "EN");
    }

    // The BuyShipment of getShipment, with every key all three of the app's readers need.
    private JsonObject buy(JsonObject sh) {
        // g is the shipment GID, d its domain and x its XID; the derived ids below are built from
        // them.
        String g = gid(sh), d = dom(g), x = xid(g);
        JsonArray stops = new JsonArray(), locs = new JsonArray(), units = new JsonArray(), items = new JsonArray(), parties = new JsonArray();
        double km = 0, kg = 0, m3 = 0;
        int nUnits = 0, nItems = 0, n = 0;
        String prev = null;
        // seen keeps each location, and then each packaged item, to a single entry.
        Set<String> seen = new HashSet<>();
        for (JsonElement se : sh.getAsJsonArray("stops")) {
            JsonObject s = se.getAsJsonObject();
            String lg = s(s, "loc");
            // Distance is the great-circle distance from the previous stop, and 0 for the first
            // stop.
            double dist = prev == null ? 0 : km(prev, lg);
            km += dist;
            long arr = l(s, "arr"), eta = l(s, "eta");
            // Stops are numbered from 1. Planned and estimated departures are one hour after the
            // matching arrivals.
            stops.add(obj("stopNum", ++n, "stopType", s(s, "type"), "locationGid", lg, "distFromPrevStop", q(dist, "KM"),
                    "plannedArrival", date(arr), "estimatedArrival", date(eta), "plannedDeparture", date(arr + 3600), "estimatedDeparture", date(eta + 3600)));
            if (seen.add(lg)) locs.add(location(lg));
            prev = lg;
        }
        int u = 0;
        for (JsonElement ue : sh.getAsJsonArray("units")) {
            JsonObject su = ue.getAsJsonObject(), thu = st.getAsJsonObject("thus").getAsJsonObject(s(su, "thu"));
            int count = su.get("count").getAsInt();
            // Volume is length times width times height times the unit count: 1.2 × 1 × 1.5 × 2
            // gives 3.6 M3.
            double vol = d(thu, "l") * d(thu, "w") * d(thu, "h") * count;
            JsonArray lines = new JsonArray();
            int ln = 0;
            u++;
            for (JsonElement le : su.getAsJsonArray("lines")) {
                JsonObject li = le.getAsJsonObject(), it = item(s(li, "item"));
                lines.add(obj("sShipUnitLineNo", String.valueOf(++ln), "ItemDescription", s(it, "desc"), "UOM", s(it, "uom"), "CustomerOrderNo", "CO-" + x,
                        "packagedItemGid", s(li, "item"), "orderReleaseGid", d + ".OR-" + x + "-" + u, "orLineGid", d + ".OR-" + x + "-" + u + "-" + ln,
                        "packagedItemCount", li.get("count").getAsInt(), "packagingUnitCount", count));
                nItems += li.get("count").getAsInt();
                if (seen.add(s(li, "item"))) items.add(obj("PackagedItemGid", s(li, "item"), "IsHazardous", s(it, "haz")));
            }
            units.add(obj("sShipUnitGid", g + "-" + u, "shipUnitCount", count, "shipFrom", s(su, "from"), "shipTo", s(su, "to"),
                    "transportHandlingUnitGid", s(su, "thu"), "unitLength", q(d(thu, "l"), "M"), "unitWidth", q(d(thu, "w"), "M"), "unitHeight", q(d(thu, "h"), "M"),
                    "totalWeight", q(d(su, "kg"), "KG"), "totalVolume", q(vol, "M3"), "totalGrossVolume", q(vol, "M3"), "sShipUnitLine", lines));
            // The totals count shipUnitCount, not entries of units: two entries of count 3 and 1
            // give 4.
            nUnits += count;
            kg += d(su, "kg");
            m3 += vol;
        }
        JsonObject driver = userByContact(s(sh, "driver"));
        // A driver party is listed only when the driver contact belongs to a seeded user.
        if (driver != null) parties.add(merge(contact(driver, s(sh, "driver")), obj("InvolvedPartyQualGid", d + ".DRIVER", "isPrimaryContact", "Y")));
        JsonObject carrier = st.getAsJsonObject("carriers").getAsJsonObject(s(sh, "carrier")), cc = carrier.getAsJsonObject("contact");
        parties.add(merge(contact(cc, s(cc, "gid")), obj("InvolvedPartyQualGid", d + ".CARRIER", "isPrimaryContact", "N")));
        // n now equals the number of stops. The trip ends one hour after the last stop's planned
        // arrival.
        long start = l(stop(sh, 0), "arr"), end = l(stop(sh, n - 1), "arr") + 3600;
        String truck = nz(s(sh, "truck"));
        // Weight use is kg / 200 rounded and volume use is m3 / 0.76 rounded, each capped at 100:
        // 9000 kg gives 45 and 38 M3 gives 50. Net weight is 95% of gross, and the start window
        // runs two hours either side of start.
        return obj("servprovGid", s(sh, "carrier"), "driverGid", s(sh, "driver"),
                "DriverInvolvedParty", driver == null ? null : obj("Driver", s(driver, "first") + " " + s(driver, "last")),
                "CarrierName", s(carrier, "name"), "SplInstructions", s(sh, "notes"), "equipmentType", s(sh, "equipment"), "Mode", "TL",
                "TruckNumberRefNum", truck == null ? null : obj("TruckNumber", truck), "domainName", d,
                "sourceLocationGid", s(stop(sh, 0), "loc"), "destLocationGid", s(stop(sh, n - 1), "loc"), "numStops", n,
                "totalShipUnitCount", nUnits, "totalItemPackageCount", nItems, "totalNumReferenceUnits", nUnits, "totalPackagingUnitCount", nUnits,
                "firstEquipmentGroupGid", d + "." + s(sh, "equipment"), "perspective", "B", "numOrderReleases", u,
                "scan_level", sh.has("scan") ? s(sh, "scan") : "SHIP_UNIT",
                "totalVolume", q(m3, "M3"), "totalWeight", q(kg, "KG"), "totalNetWeight", q(kg * 0.95, "KG"), "totalNetVolume", q(m3, "M3"),
                "totalDistance", q(km, "KM"), "loadedDistance", q(km, "KM"), "unloadedDistance", q(0, "KM"), "loadedDistancePercentage", obj("value", "100"),
                "WeightUtilPercentage", String.valueOf(Math.min(100, Math.round(kg / 200))), "VolumeUtilPercentage", String.valueOf(Math.min(100, Math.round(m3 / 0.76))),
                "isHazardous", yn(hazardous(sh)), "isTemperatureControl", yn(s(sh, "temp").equals("Y")), "isTankerEndorsed", yn(s(sh, "tanker").equals("Y")),
                "ShipmentCost", obj("value", s(sh, "cost"), "currency", s(sh, "currency")),
                "earliestStartTime", date(start - 7200), "startTime", date(start), "endTime", date(end), "latestStartTime", date(start + 7200),
                "InvolvedParty", parties,
                "ShipmentRefnum", truck == null ? null : arr(obj("RefnumQualifier", d + ".VEHICLE_NUMBER", "RefnumValue", truck)),
                "sShipUnit", units, "shipmentStop", stops, "Location", locs, "PackagedItem", items);
    }

    private JsonObject location(String g) {
        JsonObject l = st.getAsJsonObject("locations").getAsJsonObject(g);
        JsonArray addr = new JsonArray();
        // Address lines are numbered from 1 in seed order.
        for (JsonElement a : l.getAsJsonArray("addr")) addr.add(obj("lineSequence", String.valueOf(addr.size() + 1), "addressLine", a.getAsString()));
        JsonObject c = l.getAsJsonObject("contact");
        return obj("locationGid", g, "locationName", s(l, "name"), "city", s(l, "city"), "countryCode3Gid", s(l, "country"), "timeZoneGid", s(l, "tz"),
                "lat", d(l, "lat"), "lon", d(l, "lon"), "province", s(l, "province"), "provinceCode", s(l, "provinceCode"), "postalCode", s(l, "postal"),
                "geoFence", 500, "geoFenceUom", "M", "locationAddress", obj("AddressLines", addr), "primaryContact", contact(c, s(c, "gid")));
    }

    // Order release lines of the shipments that deliver to (inbound) or pick up at (outbound) a rig.
    private JsonArray lines(String loc, boolean inbound) {
        JsonArray out = new JsonArray();
        for (JsonObject sh : ships()) {
            // Inbound takes the first stop at the location whose type contains "D", outbound one
            // containing "P".
            int n = stopAt(sh, loc, inbound ? "D" : "P");
            // Shipments with a declined tender are left out; open and accepted ones are kept.
            if (n < 0 || s(sh, "tender").equals("D")) continue;
            String g = gid(sh), d = dom(g), x = xid(g), tz = tz(stop(sh, n));
            JsonObject s = stop(sh, n);
            int u = 0;
            for (JsonElement ue : sh.getAsJsonArray("units")) {
                JsonObject su = ue.getAsJsonObject();
                int ln = 0;
                u++;
                // u is advanced before this skip, so unit numbers and order release ids match
                // those in buy().
                if (!s(su, inbound ? "to" : "from").equals(loc)) continue;
                for (JsonElement le : su.getAsJsonArray("lines")) {
                    JsonObject li = le.getAsJsonObject(), it = item(s(li, "item"));
                    ln++;
                    out.add(obj("ORDER_RELEASE_ID", d + ".OR-" + x + "-" + u, "ENROUTE_STATUS", d + ".ENROUTE_" + s(sh, "enroute"),
                            "ESTIMATED_ARRIVAL", fmt(l(s, "eta"), tz, "yyyy-MM-dd HH:mm"), "DELIVERY_TICKET", s(li, "ticket"), "SHIPMENT_ID", x,
                            "ITEM_ID", s(li, "item"), "ITEM_PART_NUMBER", s(it, "part"), "ITEM_NAME", s(it, "name"), "ITEM_DESCRIPTION", s(it, "desc"),
                            "UOM", s(it, "uom"), "ITEM_COUNT", s(li, "count"), "SHIPMENT_SHIP_UNIT_ID", g + "-" + u, "SHIPMENT_SHIP_UNIT_LINE_NUM", String.valueOf(ln),
                            "ORDER_RELEASE_LINE_XID", "OR-" + x + "-" + u + "-" + ln, "DOMAIN_NAME", d, "STOP_NUM", n + 1, "STOP_TYPE", s(s, "type"),
                            "ACTIVITY_TYPE", inbound ? "D" : "P", "PLANNED_ARRIVAL", fmt(l(s, "arr"), tz, "yyyy-MM-dd HH:mm"),
                            "PLANNED_DEPARTURE", fmt(l(s, "arr") + 3600, tz, "yyyy-MM-dd HH:mm"), "ESTIMATED_DEPARTURE", fmt(l(s, "eta") + 3600, tz, "yyyy-MM-dd HH:mm"),
                            "ACTUAL_ARRIVAL", s(s, "actualArrival"), "ACTUAL_DEPARTURE", s(s, "actualDeparture")));
                }
            }
        }
        return out;
    }

    private boolean ticketAt(String loc, String ticket) {
        for (JsonObject sh : ships())
            for (JsonElement ue : sh.getAsJsonArray("units"))
                for (JsonElement le : ue.getAsJsonObject().getAsJsonArray("lines"))
                    if (s(le.getAsJsonObject(), "ticket").equalsIgnoreCase(ticket) && (s(ue.getAsJsonObject(), "from").equals(loc) || s(ue.getAsJsonObject(), "to").equals(loc)))
                        return true;
        return false;
    }

    // Trip start/end and expected delay move the en-route status; stop events set the stop's actual times.
    private JsonObject event(JsonObject u, JsonObject ev) {
        // A shipmentGid that contains a dot is used as is; otherwise domainName is put in front of
        // it.
        JsonObject sh = ship(s(ev, "shipmentGid").contains(".") ? s(ev, "shipmentGid") : s(ev, "domainName") + "." + s(ev, "shipmentGid"));
        if (sh == null || !mine(u, sh)) return fail("Shipment not found");
        // The event is stored before any check on the stop, so even one that later fails to parse
        // stays recorded.
        add(sh, "events", ev);
        String code = s(ev, "eventCode"), cat = "";
        // The event's category comes from the seeded codes; when codes repeat, the last match
        // wins.
        for (JsonElement e : st.getAsJsonArray("eventCodes"))
            if (s(e.getAsJsonObject(), "EVENT_CODE").equals(code)) cat = s(e.getAsJsonObject(), "EVENT_CATEGORY");
        boolean done = s(sh, "enroute").equals("COMPLETED");
        // A trip start sets ENROUTE even on a completed shipment. An expected delay never reopens
        // one.
        if (cat.equals("TRIP_START") || code.equals("MOB_E_TRIP_START")) sh.addProperty("enroute", "ENROUTE");
        else if (cat.equals("TRIP_END") || code.equals("MOB_E_TRIP_END")) sh.addProperty("enroute", "COMPLETED");
        else if (code.equals("MOB_E_EXPECTED_DELAY") && !done) sh.addProperty("enroute", "DELAYED");
        // A stop number sent as "2.0" becomes "2". Text that is not a number throws, and handle
        // answers with a failure.
        int n = ev.has("stopNumber") ? Integer.parseInt(s(ev, "stopNumber").replaceAll("\\.0*$", "")) : 0;
        // Without a valid stop number only the status change applies.
        if (n < 1 || n > sh.getAsJsonArray("stops").size()) return ok("Event recorded");
        JsonObject stop = stop(sh, n - 1);
        long t;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            // The event's own time zone is used if given, otherwise the stop's.
            f.setTimeZone(TimeZone.getTimeZone(s(ev, "timeZone").isEmpty() ? tz(stop) : s(ev, "timeZone")));
            t = f.parse(s(ev, "eventDate")).getTime() / 1000;
        } catch (Exception e) {
            // An event date that is missing or cannot be parsed is taken as now.
            t = System.currentTimeMillis() / 1000;
        }
        String when = fmt(t, tz(stop), "yyyy-MM-dd HH:mm");
        // An expected delay moves the stop's ETA to the event time, in epoch seconds.
        if (code.equals("MOB_E_EXPECTED_DELAY")) stop.addProperty("eta", t);
        else {
            // The first event at a stop sets its arrival, and later ones keep it. Codes ending in
            // _END or containing DEPART also set the departure, so one event can set both.
            if (s(stop, "actualArrival").isEmpty()) stop.addProperty("actualArrival", when);
            if (code.endsWith("_END") || code.contains("DEPART")) stop.addProperty("actualDeparture", when);
        }
        return ok("Event recorded");
    }

    private JsonObject pod(JsonObject sh, String stopNum) {
        JsonArray docs = list(sh, "docs");
        // The search runs from the newest document, so the latest signature wins. Stop numbers are
        // compared as strings, so "2" does not match "2.0".
        for (int i = docs.size() - 1; i >= 0; i--) {
            JsonObject d = docs.get(i).getAsJsonObject();
            if (s(d, "documentDefinition").equals("CUSTOMER_SIGN") && (stopNum.isEmpty() || s(d, "stopNumber").equals(stopNum))) return d;
        }
        return null;
    }

    // ---- invoices

    private JsonObject invoice(String g, JsonObject inv, JsonObject sh) {
        JsonArray lines = new JsonArray();
        double total = 0;
        for (JsonElement e : inv.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject();
            total += d(l, "cost");
            lines.add(obj("CURRENCY", s(l, "currency"), "LINE_COST", s(l, "cost"), "LINE_NUMBER", String.valueOf(lines.size() + 1),
                    "DESCRIPTION", s(l, "desc"), "LINE_TYPE", s(l, "type")));
        }
        String t = s(inv, "date");
        // The currency comes from the first line, or from the shipment when there are no lines. A
        // date of at least 14 digits is reformatted with ".0" added; a shorter one is returned as
        // stored.
        return obj("CARRIER", s(sh, "carrier"), "CURRENCY", lines.size() > 0 ? s(lines.get(0).getAsJsonObject(), "CURRENCY") : s(sh, "currency"),
                "EDITING_ALLOWED", s(inv, "editing"), "INVOICE_DATE", t.length() < 14 ? t
                        : t.substring(0, 4) + "-" + t.substring(4, 6) + "-" + t.substring(6, 8) + " " + t.substring(8, 10) + ":" + t.substring(10, 12) + ":" + t.substring(12, 14) + ".0",
                "INVOICE_GID", g, "INVOICE_NUMBER", s(inv, "number"), "NEED_CARRIER_APPROVAL", s(inv, "approval"), "PAYMENT_STATUS", s(inv, "payment"),
                "SHIPMENT_GID", gid(sh), "TOTAL_INVOICE_COST", String.format(Locale.US, "%.2f", total), "INVOICE_LINE", lines);
    }

    private JsonObject manageInvoice(JsonObject u, JsonObject in) {
        JsonObject sh = ship(s(in, "ShipmentGid")), all = st.getAsJsonObject("invoices");
        if (sh == null || !is(u, "CARRIER") || !mine(u, sh)) return fail("Shipment not found");
        String g = s(in, "InvoiceGid");
        JsonObject inv = all.getAsJsonObject(g);
        if (inv == null) {
            // A GID that is not found is replaced by a new one, starting at 7000 plus the invoice
            // count plus 1 and skipping those taken: with three invoices that is "DOM.INV7004".
            for (int n = all.size() + 1; all.has(g = dom(gid(sh)) + ".INV" + (7000 + n)); n++) ;
            inv = obj("shipment", gid(sh), "editing", "Y", "approval", "N", "payment", "NOT_PAID");
            all.add(g, inv);
        } else if (!s(inv, "editing").equals("Y")) return fail("Invoice " + g + " cannot be edited");
        JsonArray lines = new JsonArray();
        for (JsonElement e : list(in.has("Cost") ? in.getAsJsonObject("Cost") : new JsonObject(), "CostLine")) {
            JsonObject c = e.getAsJsonObject();
            lines.add(obj("type", s(c, "LineType"), "cost", s(c, "LineCost"), "currency", s(c, "Currency"), "desc", s(c, "CostDescription")));
        }
        // The lines are replaced as a whole, and the number, date and time zone are overwritten
        // with the request's values.
        merge(inv, obj("number", s(in, "InvoiceNumber"), "date", s(in, "InvoiceDate"), "tz", s(in, "InvoiceTimeZone"), "lines", lines));
        return merge(ok("Invoice " + g + " saved"), obj("INVOICE_GID", g));
    }

    // ---- users

    private JsonObject userDetails(JsonObject u) {
        // DRIVER_GID is empty for carriers and mud engineers.
        return wrap(true, "USER", obj("USER_DETAILS", obj("FIRST_NAME", s(u, "first"), "LAST_NAME", s(u, "last"),
                "DRIVER_GID", is(u, "CARRIER", "MUD_ENGINEER") ? "" : s(u, "contact"), "CONTACT_GID", s(u, "contact"), "PHONE1", s(u, "phone"),
                "PHONE2", s(u, "phone2"), "EMAIL_ADDRESS", s(u, "email"), "JOB_TITLE", s(u, "title"))));
    }

    private static JsonObject noUser() {
        return wrap(true, "USER", null);
    }

    private static boolean is(JsonObject u, String... roles) {
        // A null user has no role, so it matches nothing.
        for (String r : roles) if (u != null && s(u, "role").equals(r)) return true;
        return false;
    }

    // ---- JSON helpers

    // {"xml2sql":{"TRANSACTION_SET":{key:v}}} (dbxml: prefixes when dbxml); an empty or null v leaves the key out, as OTM does.
    private static JsonObject wrap(boolean dbxml, String key, JsonElement v) {
        String p = dbxml ? "dbxml:" : "";
        // Only null and empty arrays count as empty; an empty object is still wrapped under key.
        boolean empty = v == null || v.isJsonArray() && v.getAsJsonArray().size() == 0;
        return obj(p + "xml2sql", obj(p + "TRANSACTION_SET", empty ? new JsonObject() : obj(key, v)));
    }

    // Keys and values in turn; a null value leaves the key out.
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            // Numbers stay numeric in the JSON, and any other value, Booleans included, becomes a
            // string. The arguments must come in pairs.
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    private static JsonObject merge(JsonObject into, JsonObject from) {
        // into is changed and returned, and the added elements are shared with from, not copied.
        for (Map.Entry<String, JsonElement> e : from.entrySet()) into.add(e.getKey(), e.getValue());
        return into;
    }

    private static JsonArray arr(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    // A list-valued key read as an array whether it holds an array, a single value or nothing.
    private static JsonArray list(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        // list("a", "b") style reads: an array is returned as is, a single value is put in a
        // one-element array, and a missing or null key gives an empty one.
        return e == null || e.isJsonNull() ? new JsonArray() : e.isJsonArray() ? e.getAsJsonArray() : arr(e);
    }

    private static void add(JsonObject o, String k, JsonObject v) {
        if (!o.has(k)) o.add(k, new JsonArray());
        // The copy keeps later changes to the request body from reaching the stored state.
        o.getAsJsonArray(k).add(v.deepCopy());
    }

    private static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        // Primitives come back as their text, objects and arrays as JSON text, and missing or null
        // keys as "".
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static double d(JsonObject o, String k) {
        // An empty value gives 0, and any other text that is not a number throws
        // NumberFormatException.
        return s(o, k).isEmpty() ? 0 : Double.parseDouble(s(o, k));
    }

    private static long l(JsonObject o, String k) {
        // The key must be present; a missing one throws.
        return o.get(k).getAsLong();
    }

    private static String nz(String v) {
        return v.isEmpty() ? null : v;
    }

    private static String yn(boolean b) {
        return b ? "Y" : "N";
    }

    private static boolean has(JsonArray a, String v) {
        // Matches ignoring case; an empty value never matches.
        if (a != null && !v.isEmpty()) for (JsonElement e : a) if (e.getAsString().equalsIgnoreCase(v)) return true;
        return false;
    }

    private static boolean match(JsonObject filter, String k, String value) {
        String f = s(filter, k).trim().toLowerCase(Locale.US);
        // An empty filter matches everything. Otherwise the filter must appear anywhere in the
        // value, ignoring case.
        return f.isEmpty() || value.toLowerCase(Locale.US).contains(f);
    }

    private static String dom(String gid) {
        // "DOM.SH1" gives "DOM"; a GID without a dot gives "".
        return gid.contains(".") ? gid.substring(0, gid.indexOf('.')) : "";
    }

    private static String xid(String gid) {
        // Takes the part after the first dot, or the whole GID when there is no dot.
        return gid.substring(gid.indexOf('.') + 1);
    }

    private static JsonObject ok(String message) {
        return obj("status_code", "success", "message", message);
    }

    private static JsonObject fail(String message) {
        return obj("status_code", "failure", "message", message);
    }

    private static JsonObject q(double v, String uom) {
        // Rounds to two decimals: 12.345 becomes 12.35, and 100 prints as "100.0".
        return obj("value", String.valueOf(Math.round(v * 100) / 100.0), "uomCode", uom);
    }

    private static JsonObject date(long epochSeconds) {
        return obj("date", String.valueOf(epochSeconds));
    }

    private String tz(JsonObject stop) {
        // An unknown location gives "", and TimeZone.getTimeZone falls back to GMT for an id it
        // does not recognize.
        return s(st.getAsJsonObject("locations").getAsJsonObject(s(stop, "loc")), "tz");
    }

    private static String fmt(long epochSeconds, String tz, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(tz));
        return f.format(new Date(epochSeconds * 1000));
    }

    private double km(String a, String b) {
        JsonObject p = st.getAsJsonObject("locations").getAsJsonObject(a), q = st.getAsJsonObject("locations").getAsJsonObject(b);
        double dLat = Math.toRadians(d(q, "lat") - d(p, "lat")), dLon = Math.toRadians(d(q, "lon") - d(p, "lon"));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(d(p, "lat"))) * Math.cos(Math.toRadians(d(q, "lat"))) * Math.pow(Math.sin(dLon / 2), 2);
        // The haversine formula with an Earth radius of 6371 km; locations without coordinates
        // count as 0, 0.
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }
}
