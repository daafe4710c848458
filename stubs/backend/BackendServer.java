// Stand-in for the app's backend server, for tests and the start command: a small HTTP server on 127.0.0.1 that keeps its data in memory.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the requests of the app's API client (fleetbutler_sdk.Api and its GraphitiApi) from data held in
 * memory, loaded from seed.json beside this file. No answer is canned: sign-in checks the password and hands out a
 * token every later call must carry, bookings reserve their car for their time and move through their states,
 * prices come from the car's tariff and the duration, coupons, payment sources, carpools and damages change the
 * data that later calls read. Times in the seed may be written relative to the start ("now+2h", "now-3d").
 */
public class BackendServer {
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    /** A booking may be opened this long before its start. */
    private static final long STARTABLE_BEFORE = 15 * MINUTE;
    /** How long a free-floating reservation holds its vehicle. */
    private static final long RESERVATION_TIME = 15 * MINUTE;
    /** A client further away from the vehicle than this is not near it. */
    private static final double PROXIMITY_METERS = 150;
    private static final int PAGE_SIZE = 10;

    private final ObjectMapper mMapper = new ObjectMapper();
    private final ObjectNode mData;
    /** Token → user id of the signed-in sessions. */
    private final Map<String, Integer> mTokens = new HashMap<>();
    /** Uploaded files (damage images, log files) by their id, served back under /files/{id}. */
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final List<Route> mRoutes = new ArrayList<>();
    private HttpServer mServer;

    public BackendServer() throws IOException {
        this(findSeed());
    }

    public BackendServer(File seed) throws IOException {
        mData = (ObjectNode) mMapper.readTree(seed);
        resolveSeedTimes(mData, System.currentTimeMillis());
        routes();
    }

    /** Starts on 127.0.0.1 and a free port; returns the port. */
    public int start() throws IOException {
        return start(0);
    }

    public synchronized int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        replaceBase(mData, getBaseUrl());
        return mServer.getAddress().getPort();
    }

    /** Scheme, host and port, e.g. http://127.0.0.1:41234 (what the app's backend setting takes). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        if (mServer != null) mServer.stop(0);
        mServer = null;
    }

    /** Start command: {@code BackendServer [port] [seed.json]}; prints the base URL and serves until killed. */
    public static void main(String[] args) throws IOException {
        BackendServer server = args.length > 1 ? new BackendServer(new File(args[1])) : new BackendServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getBaseUrl());
    }

    /**
     * The seed stays a plain file in stubs/backend: the system property backend.seed names another one; else it is
     * found from the project directory, which is the working directory of Maven runs, or two levels above the
     * compiled classes (target/classes).
     */
    private static File findSeed() {
        String given = System.getProperty("backend.seed");
        if (given != null) return new File(given);
        File here = new File("stubs/backend/seed.json");
        if (here.isFile()) return here;
        try {
            File classes = new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return new File(classes.getParentFile().getParentFile(), "stubs/backend/seed.json");
        } catch (Exception e) {
            return here;
        }
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private interface Handler {
        Object run(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(path.replaceAll("\\{\\w+}", "([^/]+)"));
            this.auth = auth;
            this.handler = handler;
        }
    }

    /** A refusal: status and the JSON body the app reads. */
    private static final class Fail extends RuntimeException {
        final int status;
        final JsonNode body;

        Fail(int status, JsonNode body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    /** One request: path parameters, query and body parameters in one tree, uploaded files, the signed-in user. */
    private final class Req {
        String method, path;
        String[] pathParams;
        ObjectNode params = mMapper.createObjectNode();
        Map<String, byte[]> files = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        ObjectNode user;
        String token;
        /** The team selected in the app (X-Team-Id), null for all teams of the user. */
        Integer teamId;
        int status = 200;

        String p(int i) {
            return pathParams[i];
        }

        int pid(int i) {
            try {
                return Integer.parseInt(pathParams[i]);
            } catch (NumberFormatException e) {
                throw new Fail(404, err(null, "Not found", null, null));
            }
        }

        /** A parameter by name, at the top or inside one wrapping object (e.g. {"booking": {...}}). */
        JsonNode get(String name) {
            JsonNode v = params.get(name);
            if (v != null && !v.isNull()) return v;
            for (JsonNode child : params) {
                if (child.isObject() && child.hasNonNull(name)) return child.get(name);
            }
            return null;
        }

        String str(String name) {
            JsonNode v = get(name);
            return v == null || v.isContainerNode() ? null : v.asText();
        }

        Integer integer(String name) {
            String s = str(name);
            if (s == null || s.isEmpty()) return null;
            try {
                return (int) Double.parseDouble(s);
            } catch (NumberFormatException e) {
                throw new Fail(422, err(null, name + " is not a number", name, "invalid"));
            }
        }

        Double dbl(String name) {
            String s = str(name);
            if (s == null || s.isEmpty()) return null;
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
                throw new Fail(422, err(null, name + " is not a number", name, "invalid"));
            }
        }

        boolean bool(String name) {
            String s = str(name);
            return s != null && (s.equals("true") || s.equals("1"));
        }

        Long time(String name) {
            JsonNode v = get(name);
            return v == null ? null : parseTime(v);
        }

        int uid() {
            return user.get("id").asInt();
        }

        /** A validation error in the shape this kind of call answers with. */
        ObjectNode err(String reason, String message, String attribute, String attributeReason) {
            return error(reason, message, attribute, attributeReason);
        }

        Fail invalid(String reason, String message, String attribute, String attributeReason) {
            return new Fail(422, err(reason, message, attribute, attributeReason));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        Object out;
        try {
            Req r = parse(ex);
            synchronized (this) {
                out = dispatch(r);
            }
            status = r.status;
        } catch (Fail f) {
            status = f.status;
            out = f.body;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = obj("error_message", String.valueOf(e));
        }
        byte[] bytes = out == null ? new byte[0] : out instanceof byte[] ? (byte[]) out : mMapper.writeValueAsBytes(out);
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        ex.close();
    }

    private Object dispatch(Req r) throws Exception {
        boolean pathKnown = false;
        for (Route route : mRoutes) {
            Matcher m = route.pattern.matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(r.method)) continue;
            r.pathParams = new String[m.groupCount()];
            for (int i = 0; i < m.groupCount(); i++) r.pathParams[i] = URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8);
            if (route.auth) {
                Integer uid = r.token == null ? null : mTokens.get(r.token);
                if (uid == null) throw new Fail(401, error(null, "Not authenticated", null, null));
                r.user = byId("users", uid);
            }
            expireOldState();
            return route.handler.run(r);
        }
        throw new Fail(pathKnown ? 405 : 404, obj("error_message", "No route " + r.method + " " + r.path));
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = ex.getRequestURI().getRawPath().replaceAll("/+$", "");
        r.token = tokenOf(ex.getRequestHeaders().getFirst("Authorization"));
        String team = ex.getRequestHeaders().getFirst("X-Team-Id");
        if (team != null && team.trim().matches("\\d+")) r.teamId = Integer.valueOf(team.trim());
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, r.params);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String header = ex.getRequestHeaders().getFirst("Content-Type");
        String type = header == null ? "" : header.toLowerCase();
        if (body.length == 0) return r;
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, header.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        } else {
            JsonNode json = mMapper.readTree(body);
            if (json != null && json.isObject()) {
                for (Iterator<Map.Entry<String, JsonNode>> it = json.fields(); it.hasNext(); ) {
                    Map.Entry<String, JsonNode> e = it.next();
                    put(r.params, e.getKey(), e.getValue());
                }
            }
        }
        return r;
    }

    /** "Bearer x", "Token token=x" or the bare token. */
    private static String tokenOf(String header) {
        if (header == null || header.trim().isEmpty()) return null;
        String[] parts = header.trim().split("[\\s=\"]+");
        return parts[parts.length - 1];
    }

    private void parseForm(String form, ObjectNode into) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            put(into, key, mMapper.getNodeFactory().textNode(value));
        }
    }

    /** Puts a value under a bracketed key ("filter[team_id]", "reservation[car_id]", "ids[]") as nested objects. */
    private void put(ObjectNode into, String key, JsonNode value) {
        String[] parts = key.replace("]", "").split("\\[", -1);
        ObjectNode node = into;
        for (int i = 0; i < parts.length - 1; i++) {
            if (parts[i + 1].isEmpty() && i + 1 == parts.length - 1) {
                JsonNode arr = node.get(parts[i]);
                if (arr == null || !arr.isArray()) arr = node.putArray(parts[i]);
                ((ArrayNode) arr).add(value);
                return;
            }
            JsonNode child = node.get(parts[i]);
            if (child == null || !child.isObject()) child = node.putObject(parts[i]);
            node = (ObjectNode) child;
        }
        node.set(parts[parts.length - 1], value);
    }

    private void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (fileName.find()) {
                    r.files.put(name.group(1), content);
                    r.fileNames.put(name.group(1), fileName.group(1));
                } else {
                    put(r.params, name.group(1), mMapper.getNodeFactory().textNode(new String(content, StandardCharsets.UTF_8)));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A REST route of the client (under /api/v1). */
    private void on(String method, String path, boolean auth, Handler handler) {
        mRoutes.add(new Route(method, REST + path, auth, handler));
    }

    /** A Graphiti resource (under /api/graphiti); all of them need a signed-in user. */
    private void onGraphiti(String method, String path, Handler handler) {
        mRoutes.add(new Route(method, GRAPHITI + path, true, handler));
    }

    // ------------------------------------------------------------------ JSON and data helpers

    private ObjectNode obj(Object... keyValues) {
        ObjectNode node = mMapper.createObjectNode();
        for (int i = 0; i < keyValues.length; i += 2) node.set((String) keyValues[i], mMapper.valueToTree(keyValues[i + 1]));
        return node;
    }

    /** An error body: error_message, the optional reason, and the failing attribute with its reason under errors. */
    private ObjectNode error(String reason, String message, String attribute, String attributeReason) {
        ObjectNode e = obj("error_message", message);
        if (reason != null) e.put("reason", reason);
        if (attribute != null) {
            e.putObject("errors").set(attribute, obj("name", attribute, "messages", List.of(message), "reasons", List.of(attributeReason)));
        }
        return e;
    }

    private Fail notFound(Req r, String what) {
        return new Fail(404, r.err(null, what + " not found", null, null));
    }

    private Fail notAllowed(Req r, String message) {
        return new Fail(403, r.err(null, message, null, null));
    }

    private ArrayNode coll(String name) {
        JsonNode c = mData.get(name);
        return c != null && c.isArray() ? (ArrayNode) c : mData.putArray(name);
    }

    private ObjectNode byId(String coll, Object id) {
        if (id == null) return null;
        for (JsonNode n : coll(coll)) if (n.path("id").asText().equals(String.valueOf(id))) return (ObjectNode) n;
        return null;
    }

    private List<ObjectNode> where(String coll, Predicate<ObjectNode> test) {
        List<ObjectNode> out = new ArrayList<>();
        for (JsonNode n : coll(coll)) if (test.test((ObjectNode) n)) out.add((ObjectNode) n);
        return out;
    }

    private ObjectNode insert(String coll, ObjectNode node) {
        int max = 0;
        for (JsonNode n : coll(coll)) max = Math.max(max, n.path("id").asInt());
        node.put("id", max + 1);
        coll(coll).add(node);
        return node;
    }

    /** A copy for the wire, without passwords and the seed's internal fields (names starting with "_"). */
    private ObjectNode pub(JsonNode node) {
        ObjectNode copy = node.deepCopy();
        hideInternal(copy);
        return copy;
    }

    private static void hideInternal(JsonNode node) {
        if (node.isObject()) {
            List<String> hidden = new ArrayList<>();
            node.fieldNames().forEachRemaining(n -> {
                if (n.startsWith("_") || n.equals("password")) hidden.add(n);
            });
            ((ObjectNode) node).remove(hidden);
        }
        for (JsonNode child : node) hideInternal(child);
    }

    private static boolean isIn(JsonNode array, Object value) {
        for (JsonNode n : array) if (n.asText().equals(String.valueOf(value))) return true;
        return false;
    }

    private ObjectNode page(String key, List<? extends JsonNode> all, Integer page) {
        int current = page == null || page < 1 ? 1 : page;
        int total = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        ObjectNode out = mMapper.createObjectNode();
        ArrayNode items = out.putArray(key);
        for (int i = (current - 1) * PAGE_SIZE; i < Math.min(all.size(), current * PAGE_SIZE); i++) items.add(all.get(i));
        out.set("pagination", obj("current_page", current, "total_pages", total, "total_count", all.size()));
        return out;
    }

    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat(TIME_FORMAT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** ISO 8601 with or without milliseconds/offset colon, or epoch milliseconds. */
    private static Long parseTime(JsonNode v) {
        if (v == null || v.isNull()) return null;
        if (v.isNumber()) return v.asLong();
        String s = v.asText().trim().replace(' ', '+'); // an unencoded "+" of the offset arrives as a space
        if (s.isEmpty()) return null;
        if (s.matches("-?\\d+")) return Long.parseLong(s);
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            return ZonedDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX][X]")).toInstant().toEpochMilli();
        } catch (Exception e) {
            throw new Fail(422, new ObjectMapper().createObjectNode().put("error_message", "Bad time " + s));
        }
    }

    private static long timeOf(JsonNode node, String field) {
        Long t = parseTime(node.get(field));
        return t == null ? Long.MAX_VALUE : t;
    }

    /** Replaces "now+2h"-style strings anywhere in the seed with ISO times. */
    private void resolveSeedTimes(JsonNode node, long now) {
        if (node.isObject()) {
            ObjectNode o = (ObjectNode) node;
            List<String> names = new ArrayList<>();
            o.fieldNames().forEachRemaining(names::add);
            for (String n : names) {
                JsonNode v = o.get(n);
                if (v.isTextual() && v.asText().startsWith("now")) o.put(n, iso(relative(v.asText(), now)));
                else resolveSeedTimes(v, now);
            }
        } else if (node.isArray()) {
            for (JsonNode v : node) resolveSeedTimes(v, now);
        }
    }

    /** Seed URLs start with "@base": they point at this server, so that no run reaches another host. */
    private void replaceBase(JsonNode node, String base) {
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if (e.getValue().isTextual() && e.getValue().asText().startsWith("@base")) {
                ((ObjectNode) node).put(e.getKey(), base + e.getValue().asText().substring(5));
            }
        }
        for (JsonNode child : node) if (child.isContainerNode()) replaceBase(child, base);
    }

    private static long relative(String s, long now) {
        Matcher m = Pattern.compile("now(?:([+-]\\d+)([mhd]))?").matcher(s);
        if (!m.matches() || m.group(1) == null) return now;
        long unit = m.group(2).equals("m") ? MINUTE : m.group(2).equals("h") ? HOUR : DAY;
        return now + Long.parseLong(m.group(1)) * unit;
    }

    private ObjectNode money(long cents) {
        return obj("cents", cents, "formatted", String.format(java.util.Locale.GERMANY, "%.2f €", cents / 100.0), "currency", "EUR");
    }

    private static long cents(JsonNode money) {
        return money == null ? 0 : money.path("cents").asLong();
    }

    private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ------------------------------------------------------------------ the rules

    private static final String REST = "/api/v1", GRAPHITI = "/api/graphiti";

    private static boolean active(JsonNode booking) {
        String s = booking.path("state").asText();
        return s.equals("not_yet_started") || s.equals("running") || s.equals("needs_approval");
    }

    /** Bookings past their end that never started expire; reservations past their end go away. */
    private void expireOldState() {
        long now = System.currentTimeMillis();
        for (JsonNode b : coll("bookings")) {
            if (b.path("state").asText().equals("not_yet_started") && timeOf(b, "until") < now) ((ObjectNode) b).put("state", "expired");
        }
        for (Iterator<JsonNode> it = coll("reservations").iterator(); it.hasNext(); ) {
            if (timeOf(it.next(), "until") < now) it.remove();
        }
    }

    /** The end a booking holds its car until: a running one at least until now, an open-ended one for ever. */
    private static long holdsUntil(JsonNode b) {
        long until = timeOf(b, "until");
        return b.path("state").asText().equals("running") ? Math.max(until, System.currentTimeMillis()) : until;
    }

    /** Whether the car is free of other bookings and of other users' reservations from..until. */
    private boolean carFree(int carId, long from, long until, Integer ignoreBookingId, Integer userId) {
        return carFree(carId, from, until, ignoreBookingId, userId, false);
    }

    /** Like the above; where ownRunningHolds, the caller's own running booking holds the car for the caller (the rented vehicle's sheet). */
    private boolean carFree(int carId, long from, long until, Integer ignoreBookingId, Integer userId, boolean ownRunningHolds) {
        for (JsonNode b : coll("bookings")) {
            if (b.path("car_id").asInt() != carId || !active(b)) continue;
            if (ignoreBookingId != null && b.path("id").asInt() == ignoreBookingId) continue;
            if (ownRunningHolds && userId != null && b.path("_user_id").asInt() == userId && b.path("state").asText().equals("running")) continue;
            if (timeOf(b, "from") < until && holdsUntil(b) > from) return false;
        }
        for (JsonNode v : coll("reservations")) {
            if (v.path("car_id").asInt() != carId || (userId != null && v.path("_user_id").asInt() == userId)) continue;
            if (timeOf(v, "from") < until && timeOf(v, "until") > from) return false;
        }
        return true;
    }

    /** The first moment from "from" on at which the car is free again. */
    private long nextFree(int carId, long from) {
        long t = from;
        boolean moved = true;
        while (moved) {
            moved = false;
            for (JsonNode b : coll("bookings")) {
                if (b.path("car_id").asInt() == carId && active(b) && timeOf(b, "from") <= t && holdsUntil(b) > t) {
                    t = holdsUntil(b);
                    moved = true;
                }
            }
        }
        return t;
    }

    private ObjectNode tariffOf(JsonNode car) {
        ObjectNode tariff = byId("tariffs", car.path("tariff_id").asInt());
        if (tariff == null) throw new Fail(500, obj("error_message", "Car " + car.path("id") + " has no tariff"));
        return tariff;
    }

    /**
     * The price of using the car from..until over plannedKm: the base fee, the tariff's time slots chosen
     * cheapest-first from the longest (a day where it beats the hours), the km beyond those included, at least the
     * minimal charge, less a coupon of the user's wallet.
     */
    private ObjectNode pricing(JsonNode car, long from, long until, double plannedKm, ObjectNode coupon) {
        ObjectNode tariff = tariffOf(car);
        List<JsonNode> slots = new ArrayList<>();
        tariff.path("tariff_slots").forEach(slots::add);
        slots.sort((a, b) -> Long.compare(b.path("_unit_minutes").asLong(), a.path("_unit_minutes").asLong()));
        long minutes = Math.max(1, (long) Math.ceil((until - from) / (double) MINUTE));
        long[] counts = new long[slots.size()];
        slotCost(slots, 0, minutes, counts);
        ObjectNode p = mMapper.createObjectNode();
        ArrayNode details = p.putArray("details");
        long total = cents(tariff.get("base_fee"));
        long kmIncluded = 0;
        for (int i = 0; i < slots.size(); i++) {
            if (counts[i] == 0) continue;
            JsonNode s = slots.get(i);
            long unit = cents(s.get("to_pay_per_unit"));
            total += unit * counts[i];
            kmIncluded += counts[i] * s.path("km_included").asLong();
            details.add(obj("title", s.path("title").asText(), "count", counts[i], "to_pay_per_unit", money(unit),
                    "total", money(unit * counts[i]), "km_included_per_unit", s.path("km_included").asInt()));
        }
        long kmToCharge = Math.max(0, (long) Math.ceil(plannedKm) - kmIncluded);
        long perKm = cents(tariff.get("to_pay_per_km"));
        total += kmToCharge * perKm;
        long minimal = cents(tariff.get("minimal_charge_value"));
        long adjustment = Math.max(0, minimal - total);
        total += adjustment;
        if (coupon != null) {
            long deduction = Math.min(total, cents(coupon.get("leftover_value")));
            total -= deduction;
            p.set("coupon", pub(coupon));
            p.set("coupon_deduction", money(deduction));
        }
        p.set("base_fee", money(cents(tariff.get("base_fee"))));
        p.set("to_pay_per_km", money(perKm));
        p.put("km_to_charge", kmToCharge);
        p.set("km_charge", money(kmToCharge * perKm));
        p.set("minimal_value_adjustment_charge", money(adjustment));
        p.set("total_to_pay", money(total));
        return p;
    }

    /** Cheapest use of slots[i..] for the minutes; fills counts, returns the cents. */
    private static long slotCost(List<JsonNode> slots, int i, long minutes, long[] counts) {
        if (i >= slots.size() || minutes <= 0) return 0;
        long unitMinutes = Math.max(1, slots.get(i).path("_unit_minutes").asLong());
        long price = cents(slots.get(i).get("to_pay_per_unit"));
        if (i == slots.size() - 1) {
            counts[i] = (minutes + unitMinutes - 1) / unitMinutes;
            return counts[i] * price;
        }
        long n = minutes / unitMinutes;
        long[] rest = new long[counts.length];
        long restCost = slotCost(slots, i + 1, minutes - n * unitMinutes, rest);
        if (restCost > price) {
            counts[i] = n + 1;
            return counts[i] * price;
        }
        counts[i] = n;
        for (int j = i + 1; j < counts.length; j++) counts[j] = rest[j];
        return n * price + restCost;
    }

    /** The wallet coupon a price uses: the one named by code, else (when asked) the first auto-applied one. */
    private ObjectNode walletCoupon(Req r, String code, boolean autoApply) {
        for (ObjectNode c : where("coupons", c -> c.path("_user_id").asInt() == r.uid() && cents(c.get("leftover_value")) > 0
                && timeOf(c, "valid_until") > System.currentTimeMillis())) {
            if (code != null && !code.isEmpty() ? c.path("code").asText().equalsIgnoreCase(code) : autoApply && c.path("auto_apply").asBoolean()) return c;
        }
        if (code != null && !code.isEmpty()) throw r.invalid(null, "Coupon " + code + " is not in your wallet", "coupon_code", "invalid");
        return null;
    }

    private boolean isMember(Req r, int teamId) {
        return isIn(r.user.path("team_ids"), teamId);
    }

    /** A team of the user and, when the app has selected one, that team. */
    private boolean inScope(Req r, int teamId) {
        return isMember(r, teamId) && (r.teamId == null || r.teamId == teamId);
    }

    private ObjectNode carOf(Req r, int carId) {
        ObjectNode car = byId("cars", carId);
        if (car == null || !isMember(r, car.path("team_id").asInt())) throw notFound(r, "Car");
        return car;
    }

    private ObjectNode bookingOf(Req r, int bookingId) {
        ObjectNode b = byId("bookings", bookingId);
        if (b == null || b.path("_user_id").asInt() != r.uid()) throw notFound(r, "Booking");
        return b;
    }

    /** The location of the car, for the client to walk to and for the return check. */
    private static JsonNode carLocation(JsonNode car) {
        return car.path("location");
    }

    /** Refuses with the proximity error when the car needs the client nearby and the client is not. */
    private void checkProximity(Req r, JsonNode car) {
        if (!car.path("device_data").path("requires_client_location").asBoolean()) return;
        if ("connected".equals(r.str("client_near_vehicle"))) return;
        Double lat = r.dbl("client_lat"), lng = r.dbl("client_lng");
        JsonNode at = carLocation(car);
        if (lat == null || lng == null || distanceMeters(lat, lng, at.path("lat").asDouble(), at.path("lng").asDouble()) > PROXIMITY_METERS) {
            throw r.invalid(null, "You are not close enough to the vehicle", "user", "not_in_vehicle_proximity");
        }
    }

    /** Moves the car to where the client reports it. */
    private void moveCar(Req r, ObjectNode car) {
        Double lat = r.dbl("client_lat"), lng = r.dbl("client_lng");
        if (lat == null || lng == null) return;
        ObjectNode loc = car.with("location");
        loc.put("lat", lat);
        loc.put("lng", lng);
        car.with("car_state").set("location", loc.deepCopy());
    }

    // ------------------------------------------------------------------ wire views

    private ObjectNode userOut(ObjectNode user) {
        ObjectNode u = pub(user);
        u.remove("team_ids");
        return u;
    }

    /** A team as the user sees it: enrolled for its carpooling once the user accepted the carpooling terms. */
    private ObjectNode teamOut(Req r, JsonNode team) {
        ObjectNode t = pub(team);
        t.with("features").put("user_enrolled_for_carpooling", !where("carpool_settings", s -> s.path("_user_id").asInt() == r.uid() && s.path("accepted_terms").asBoolean()).isEmpty());
        t.put("etag", Integer.toHexString(team.toString().hashCode()));
        return t;
    }

    private ObjectNode carOut(Req r, JsonNode car, Long from, Long until) {
        ObjectNode c = pub(car);
        long now = System.currentTimeMillis();
        long f = from != null ? from : now, u = until != null ? until : f + HOUR;
        c.put("available", carFree(car.path("id").asInt(), f, u, null, r.uid()));
        // A running free-floating booking holds its car without an end: then no time is known.
        long next = nextFree(car.path("id").asInt(), f);
        c.put("available_from", next == Long.MAX_VALUE ? null : iso(next));
        c.set("pricing", pricing(car, f, u, 0, null));
        c.set("tariff", pub(tariffOf(car)));
        c.remove("device_data");
        return c;
    }

    private ObjectNode bookingOut(Req r, ObjectNode b) {
        return bookingOut(r, b, false);
    }

    /** A booking; its "car" is the REST car, or for the Graphiti answers the Graphiti vehicle. */
    private ObjectNode bookingOut(Req r, ObjectNode b, boolean graphiti) {
        ObjectNode o = pub(b);
        ObjectNode car = byId("cars", b.path("car_id").asInt());
        long from = timeOf(b, "from"), until = timeOf(b, "until") == Long.MAX_VALUE ? from + HOUR : timeOf(b, "until");
        o.set("car", graphiti ? vehicleOut(r, car, from, until, 0, null) : carOut(r, car, from, until));
        o.set("car_state", car.path("car_state").deepCopy());
        o.put("team_id", car.path("team_id").asInt());
        o.put("startable_at", iso(timeOf(b, "from") - STARTABLE_BEFORE));
        ObjectNode device = (ObjectNode) car.path("device_data").deepCopy();
        if (b.path("state").asText().equals("running") || b.path("state").asText().equals("not_yet_started")) {
            if (b.has("_access")) device.setAll((ObjectNode) b.get("_access"));
        } else {
            device.remove(List.of("invers", "landerel", "omni_bike", "axa_lock", "ota_keys_csm"));
        }
        o.set("device_data", device);
        o.put("calendar_url", base(r) + REST + "/bookings/" + b.path("id").asInt() + "/calendar.ics");
        o.set("return_requirements", car.path("return_requirements").deepCopy());
        o.set("booking_actions", car.path("booking_actions").deepCopy());
        ArrayNode notifications = o.putArray("notifications");
        car.path("_booking_notifications").forEach(notifications::add);
        if (b.path("state").asText().equals("running")) {
            long km = Math.max(0, car.path("car_state").path("mileage").asLong() - b.path("start_mileage").asLong());
            ObjectNode rt = pricing(car, timeOf(b, "started_at"), System.currentTimeMillis(), km, null);
            rt.put("km", km);
            o.set("real_time_pricing", rt);
        }
        long incomplete = 0;
        for (JsonNode log : b.path("drivers_logs")) if (log.path("incomplete").asBoolean()) incomplete++;
        o.put("incomplete_drivers_log_count", incomplete);
        o.put("drivers_log_active", car.path("_driver_log_required").asBoolean());
        return o;
    }

    // ------------------------------------------------------------------ routes

    private void routes() {
        account();
        bookings();
        cars();
        extras();
        graphiti();
        ccom();
        // the seed's pictures and documents: a small solid PNG for every name, big enough for a map pin, its colour from the name
        mRoutes.add(new Route("GET", "/static/{name}", false, r -> {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, r.p(0).hashCode() & 0xFFFFFF);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            return png.toByteArray();
        }));
        mRoutes.add(new Route("GET", "/files/{id}", false, r -> {
            byte[] f = mFiles.get(r.p(0));
            if (f == null) throw notFound(r, "File");
            return f;
        }));
    }

    private void account() {
        on("POST", "/auth/sign_in", false, r -> {
            String email = r.str("email"), password = r.str("password");
            for (ObjectNode u : where("users", u -> u.path("email").asText().equalsIgnoreCase(email == null ? "" : email.trim()))) {
                if (u.path("password").asText().equals(password)) {
                    String token = token();
                    mTokens.put(token, u.path("id").asInt());
                    return obj("token", token, "user", userOut(u));
                }
            }
            throw new Fail(404, error(null, "Email or password is wrong", null, null));
        });
        on("DELETE", "/auth/sign_out", true, r -> {
            mTokens.remove(r.token);
            return obj();
        });
        on("GET", "/account", true, r -> userOut(r.user));
        on("PATCH", "/account", true, r -> {
            for (String f : new String[]{"email", "first_name", "last_name", "mobile_number", "license_number"}) {
                String v = r.str(f);
                if (v == null) continue;
                if (f.equals("email") && (!v.contains("@") || where("users", u -> u != r.user && u.path("email").asText().equalsIgnoreCase(v)).size() > 0)) {
                    throw r.invalid(null, "Email is invalid or taken", "email", "invalid");
                }
                r.user.put(f, v);
            }
            if (r.get("disable_tracking") != null) r.user.put("disable_tracking", r.bool("disable_tracking"));
            if (r.get("request_or_keep_newsletter_subscription") != null) {
                boolean wanted = r.bool("request_or_keep_newsletter_subscription");
                String state = r.user.path("newsletter_subscription_state").asText();
                r.user.put("newsletter_subscription_state", !wanted ? "unsubscribed" : state.equals("subscribed") ? "subscribed" : "confirmation_requested");
            }
            return userOut(r.user);
        });
        on("PATCH", "/account/customer", true, r -> {
            ObjectNode c = r.user.with("customer");
            String[][] fields = {{"email", "email"}, {"street", "street_without_house_number"}, {"house_number", "house_number"},
                    {"postal_code", "postal_code"}, {"town", "town_without_postal_code"}, {"country", "country"},
                    {"address_addition", "address_addition"}, {"birthday", "birthday"}};
            for (String[] f : fields) if (r.str(f[0]) != null) c.put(f[1], r.str(f[0]));
            return c.deepCopy();
        });
        // the confirmation mail goes out again to the account's address
        on("POST", "/account/email_confirmation", true, r -> {
            insert("mails", obj("to", r.user.path("email").asText(), "subject", "Confirm your email address"));
            r.user.put("confirmation_sent_at", iso(System.currentTimeMillis()));
            return obj();
        });
        on("POST", "/account/digital_license_check", true, r -> {
            String token = token();
            coll("license_checks").add(obj("token", token, "_user_id", r.uid()));
            r.user.put("license_check_status", "in_progress");
            return obj("href", base(r) + "/license_check/" + token);
        });
        // the check's page: opening it completes the check
        mRoutes.add(new Route("GET", "/license_check/{token}", false, r -> {
            for (ObjectNode c : where("license_checks", c -> c.path("token").asText().equals(r.p(0)))) {
                coll("license_checks").remove(indexOf("license_checks", c));
                ObjectNode user = byId("users", c.path("_user_id").asInt());
                user.put("license_check_status", "valid").put("next_license_check", iso(System.currentTimeMillis() + 180 * DAY));
                return userOut(user);
            }
            throw notFound(r, "Licence check");
        }));
        on("POST", "/account/web_login_url", true, r -> {
            String redirect = r.str("redirect");
            return obj("web_login_url", base(r) + "/web_login/" + token()
                    + (redirect == null ? "" : "/" + java.net.URLEncoder.encode(redirect, StandardCharsets.UTF_8)));
        });
        on("GET", "/account/family", true, r -> {
            List<ObjectNode> families = where("families", f -> isIn(f.path("_member_ids"), r.uid()));
            // In a team with family sharing a user without a family organizes one of their own, with no members yet.
            if (families.isEmpty() && !where("teams", t -> isMember(r, t.path("id").asInt()) && t.path("features").path("family_sharing").asBoolean()).isEmpty()) {
                ObjectNode own = insert("families", obj("name", r.user.path("last_name").asText() + " family", "_organizer_id", r.uid(), "_member_ids", List.of(r.uid())));
                families.add(own.put("invite_url", base(r) + "/families/" + own.path("id").asInt() + "/invite"));
            }
            for (ObjectNode f : families) {
                ObjectNode out = pub(f);
                ArrayNode members = out.putArray("members");
                for (JsonNode id : f.path("_member_ids")) {
                    ObjectNode u = byId("users", id.asInt());
                    ObjectNode person = obj("id", id.asInt(), "full_name", u.path("first_name").asText() + " " + u.path("last_name").asText());
                    if (id.asInt() == f.path("_organizer_id").asInt()) out.set("organizer", person);
                    else members.add(person);
                }
                return out;
            }
            throw notFound(r, "Family");
        });
        on("GET", "/teams", true, r -> {
            List<ObjectNode> teams = new ArrayList<>();
            for (ObjectNode t : where("teams", t -> isMember(r, t.path("id").asInt()))) teams.add(teamOut(r, t));
            ObjectNode out = page("teams", teams, r.integer("page"));
            if (!teams.isEmpty()) out.set("suggested_team", teams.get(0));
            return out;
        });
        on("GET", "/teams/search", false, r -> {
            Double lat = r.dbl("lat"), lng = r.dbl("lng");
            Double neLat = r.dbl("ne_lat"), neLng = r.dbl("ne_lng"), swLat = r.dbl("sw_lat"), swLng = r.dbl("sw_lng");
            List<ObjectNode> found = new ArrayList<>();
            for (ObjectNode t : where("teams", t -> t.path("public").asBoolean())) {
                ObjectNode pt = obj("id", t.path("id").asInt(), "name", t.path("name").asText(), "color", t.path("color").asText(),
                        "signup_url", t.path("signup_url").asText(null), "minimum_age_insurance_requirement", t.path("minimum_age_insurance_requirement").asInt(18));
                pt.set("image", t.path("image"));
                pt.set("signup_fee", t.path("signup_fee"));
                pt.set("subscription_costs", t.path("subscription_costs"));
                ArrayNode parkings = pt.putArray("parkings");
                double nearest = Double.MAX_VALUE;
                for (ObjectNode p : where("parkings", p -> p.path("team_id").asInt() == t.path("id").asInt())) {
                    double plat = p.path("center").path("lat").asDouble(), plng = p.path("center").path("lng").asDouble();
                    if (neLat != null && swLat != null && neLng != null && swLng != null
                            && (plat > neLat || plat < swLat || plng > neLng || plng < swLng)) continue;
                    ObjectNode pp = obj("id", p.path("id").asInt(), "lat", plat, "lng", plng, "name", p.path("name").asText(),
                            "street", p.path("street").asText(), "street_number", p.path("street_number").asText(),
                            "zipcode", p.path("zipcode").asText(), "town", p.path("town").asText());
                    if (lat != null && lng != null) {
                        double d = distanceMeters(lat, lng, plat, plng);
                        nearest = Math.min(nearest, d);
                        pp.put("distance", Math.round(d / 100) / 10.0);
                    }
                    parkings.add(pp);
                }
                if (parkings.isEmpty() && neLat != null) continue;
                List<ObjectNode> cars = where("cars", c -> c.path("team_id").asInt() == t.path("id").asInt());
                ArrayNode publicCars = pt.putArray("cars");
                for (ObjectNode c : cars) {
                    ObjectNode pc = obj("id", c.path("id").asInt(), "label", c.path("label").asText());
                    pc.set("image", c.path("image"));
                    pc.set("minimum_pricing", pricing(c, 0, HOUR, 0, null));
                    publicCars.add(pc);
                }
                pt.put("number_of_cars_label", cars.size() + (cars.size() == 1 ? " vehicle" : " vehicles"));
                pt.put("_distance", nearest);
                found.add(pt);
            }
            found.sort((a, b) -> Double.compare(a.path("_distance").asDouble(), b.path("_distance").asDouble()));
            found.forEach(t -> t.remove("_distance"));
            return page("teams", found, r.integer("page"));
        });
        on("GET", "/app_user_notifications", true, r -> {
            List<ObjectNode> list = new ArrayList<>();
            for (ObjectNode n : where("notifications", n -> n.path("_user_id").asInt() == r.uid()
                    && (r.teamId == null || !n.hasNonNull("team_id") || n.path("team_id").asInt() == r.teamId))) list.add(pub(n));
            return page("notifications", list, r.integer("page"));
        });
        on("POST", "/feedbacks", true, r -> {
            if (r.str("message") == null || r.str("message").trim().isEmpty()) throw r.invalid(null, "Message is missing", "message", "blank");
            insert("feedbacks", obj("_user_id", r.uid(), "message", r.str("message"), "scope", r.str("scope"),
                    "app_version", r.str("app_version"), "os", r.str("os")));
            return obj();
        });
        on("POST", "/device_logfiles", true, r -> {
            byte[] file = r.files.isEmpty() ? null : r.files.values().iterator().next();
            if (file == null) throw r.invalid(null, "Log file is missing", "logfile", "blank");
            String id = token();
            mFiles.put(id, file);
            insert("device_logfiles", obj("_user_id", r.uid(), "file_id", id, "size", file.length));
            return obj();
        });
    }

    private String base(Req r) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    private void bookings() {
        on("GET", "/bookings", true, r -> {
            String scope = r.str("scope") == null ? "all" : r.str("scope");
            Integer teamId = r.bool("ignore_team_scope") ? null : r.teamId;
            List<ObjectNode> list = new ArrayList<>();
            for (ObjectNode b : where("bookings", b -> b.path("_user_id").asInt() == r.uid())) {
                ObjectNode car = byId("cars", b.path("car_id").asInt());
                if (teamId != null && car.path("team_id").asInt() != teamId) continue;
                boolean keep = switch (scope) {
                    case "active" -> active(b);
                    case "commercial" -> !b.path("is_private").asBoolean();
                    case "private" -> b.path("is_private").asBoolean();
                    case "incomplete_drivers_logs" -> bookingOut(r, b).path("incomplete_drivers_log_count").asInt() > 0;
                    default -> true;
                };
                if (keep) list.add(bookingOut(r, b));
            }
            list.sort((a, b) -> Long.compare(timeOf(b, "from"), timeOf(a, "from")));
            return page("bookings", list, r.integer("page"));
        });
        on("GET", "/bookings/{id}", true, r -> bookingOut(r, bookingOf(r, r.pid(0))));
        // the booking as an iCalendar event, for the system calendar
        on("GET", "/bookings/{id}/calendar.ics", true, r -> calendar(List.of(bookingOf(r, r.pid(0)))));
        // the user's calendar to subscribe to: its address is the user's secret, so it needs no sign-in
        mRoutes.add(new Route("GET", "/calendars/{name}", false, r -> {
            for (ObjectNode u : where("users", x -> x.path("calendar_url").asText().endsWith(r.path))) {
                return calendar(where("bookings", b -> b.path("_user_id").asInt() == u.path("id").asInt() && !b.path("state").asText().equals("cancelled")));
            }
            throw notFound(r, "Calendar");
        }));
        on("POST", "/bookings", true, r -> {
            Integer carId = r.integer("car_id");
            if (carId == null) throw r.invalid(null, "Car is missing", "car_id", "blank");
            ObjectNode car = carOf(r, carId);
            checkDriver(r);
            Long from = r.time("from"), until = r.time("until");
            long now = System.currentTimeMillis();
            if (from == null || until == null || until <= from) throw r.invalid(null, "The time range is invalid", "until", "invalid");
            if (until <= now) throw r.invalid(null, "The booking must end in the future", "until", "in_past");
            boolean isPrivate = r.bool("is_private");
            if (isPrivate ? !car.path("private_bookings_allowed").asBoolean(true) : !car.path("commercial_bookings_allowed").asBoolean(true)) {
                throw r.invalid("must_be_driver", "This vehicle can't be booked " + (isPrivate ? "privately" : "commercially"), "is_private", "not_allowed");
            }
            if (car.path("requires_terms_acceptance").asBoolean() && !r.bool("terms_acceptance")) {
                throw r.invalid(null, "Please accept the terms", "terms_acceptance", "required");
            }
            Integer takeover = r.integer("takeover_booking_id");
            if (takeover != null) bookingOf(r, takeover);
            if (!carFree(carId, Math.max(from, now - MINUTE), until, takeover, r.uid())) {
                throw r.invalid(null, "The vehicle is not available at this time", "base", "not_available");
            }
            ObjectNode coupon = walletCoupon(r, r.str("coupon_code"), false);
            Double km = r.dbl("planned_distance");
            ObjectNode b = obj("_user_id", r.uid(), "car_id", carId, "from", iso(from), "until", iso(until), "state", "not_yet_started",
                    "is_private", isPrivate, "customer_reference", r.str("customer_reference"), "planned_distance", km);
            b.set("pricing", pricing(car, from, until, km == null ? 0 : km, coupon));
            if (coupon != null) b.put("_coupon_code", coupon.path("code").asText());
            Integer costCenterId = r.integer("cost_center_id");
            if (costCenterId != null) {
                for (JsonNode cc : byId("teams", car.path("team_id").asInt()).path("cost_centers")) {
                    if (cc.path("id").asInt() == costCenterId) b.set("cost_center", cc.deepCopy());
                }
            }
            ArrayNode extras = b.putArray("booked_extras");
            JsonNode wanted = r.get("bookable_extra_ids");
            if (wanted != null) {
                ArrayNode ids = mMapper.createArrayNode();
                if (wanted.isArray()) ids.addAll((ArrayNode) wanted);
                else for (String id : wanted.asText().split(",")) ids.add(id.trim());
                for (JsonNode e : car.path("bookable_extras")) if (isIn(ids, e.path("id").asInt())) extras.add(e.deepCopy());
            }
            insert("bookings", b);
            b.set("_access", freshAccess(car, b));
            // A take-over of a running booking goes on driving the unlocked car.
            if (takeover != null && bookingOf(r, takeover).path("state").asText().equals("running")) start(b, car, now);
            // The booking taken over ends at the switch.
            if (takeover != null) bookingOf(r, takeover).put("state", "finished").put("until", iso(now)).put("ended_at", iso(now));
            r.status = 201;
            return bookingOut(r, b);
        });
        on("PATCH", "/bookings/{id}", true, r -> {
            ObjectNode b = bookingOf(r, r.pid(0));
            String state = b.path("state").asText();
            Long from = r.time("from"), until = r.time("until");
            if (!state.equals("not_yet_started") && !state.equals("running")) throw notAllowed(r, "The booking can't be changed any more");
            if (from != null && state.equals("running") && from != timeOf(b, "from")) throw r.invalid(null, "A running booking keeps its start", "from", "not_allowed");
            long f = from != null ? from : timeOf(b, "from"), u = until != null ? until : timeOf(b, "until");
            if (u <= f || u <= System.currentTimeMillis()) throw r.invalid(null, "The time range is invalid", "until", "invalid");
            if (!carFree(b.path("car_id").asInt(), f, u, b.path("id").asInt(), r.uid())) {
                throw r.invalid(null, "The vehicle is not available at this time", "base", "not_available");
            }
            b.put("from", iso(f));
            b.put("until", iso(u));
            ObjectNode car = byId("cars", b.path("car_id").asInt());
            b.set("pricing", pricing(car, f, u, b.path("planned_distance").asDouble(0), couponOf(b)));
            return bookingOut(r, b);
        });
        on("POST", "/bookings/{id}/cancel", true, r -> {
            ObjectNode b = bookingOf(r, r.pid(0));
            String state = b.path("state").asText();
            if (!state.equals("not_yet_started") && !state.equals("needs_approval")) throw notAllowed(r, "The booking can no longer be cancelled");
            if (!r.bool("confirmation")) throw r.invalid("confirmation_error", "Do you really want to cancel this booking?", null, null);
            b.put("state", "cancelled");
            b.put("cancelled_at", iso(System.currentTimeMillis()));
            return bookingOut(r, b);
        });
        on("GET", "/bookings/{id}/availability", true, r -> {
            ObjectNode b = bookingOf(r, r.pid(0));
            int carId = b.path("car_id").asInt();
            long end = Long.MAX_VALUE;
            for (JsonNode o : coll("bookings")) {
                if (o.path("car_id").asInt() == carId && active(o) && o.path("id").asInt() != b.path("id").asInt()
                        && timeOf(o, "from") >= timeOf(b, "from")) end = Math.min(end, timeOf(o, "from"));
            }
            ObjectNode slot = obj("from", b.path("from").asText(), "available", true);
            slot.set("until", end == Long.MAX_VALUE ? null : mMapper.getNodeFactory().textNode(iso(end)));
            return slot;
        });
        on("POST", "/bookings/{id}/open", true, r -> {
            ObjectNode b = bookingOf(r, r.pid(0));
            ObjectNode car = byId("cars", b.path("car_id").asInt());
            long now = System.currentTimeMillis();
            String state = b.path("state").asText();
            if (state.equals("not_yet_started")) {
                if (now < timeOf(b, "from") - STARTABLE_BEFORE) throw notAllowed(r, "The booking can't be started yet");
            } else if (!state.equals("running")) {
                throw notAllowed(r, "The booking is " + state);
            }
            checkProximity(r, car);
            ObjectNode carState = car.with("car_state");
            if (state.equals("not_yet_started")) {
                Double mileage = r.dbl("client_mileage");
                if (mileage != null && car.path("device_data").has("no_hardware")) carState.put("mileage", mileage);
                start(b, car, now);
                b.set("_access", freshAccess(car, b));
            }
            carState.put("central_lock", "unlocked");
            carState.put("immobilizer", "unlocked");
            carState.put("updated_at", iso(now));
            return bookingOut(r, b);
        });
        on("POST", "/bookings/{id}/close", true, r -> {
            ObjectNode b = bookingOf(r, r.pid(0));
            if (b.path("state").asText().equals("finished")) throw new Fail(422, bookingOut(r, b));
            if (!b.path("state").asText().equals("running")) throw notAllowed(r, "The booking is not running");
            ObjectNode car = byId("cars", b.path("car_id").asInt());
            moveCar(r, car);
            ObjectNode carState = car.with("car_state");
            Double mileage = r.dbl("client_mileage");
            if (mileage != null && car.path("device_data").has("no_hardware")) {
                if (mileage < b.path("start_mileage").asDouble()) throw r.invalid(null, "The mileage is lower than at the start", "client_mileage", "invalid");
                carState.put("mileage", mileage);
            }
            ArrayNode missing = missingReturnRequirements(car);
            if (!missing.isEmpty() && !r.bool("ignore_return_requirements")) {
                ObjectNode body = bookingOut(r, b);
                body.set("missing_return_requirements", missing);
                throw new Fail(422, body);
            }
            finish(b, car);
            return bookingOut(r, b);
        });
        on("POST", "/bookings/{id}/lock", true, r -> {
            ObjectNode b = runningBooking(r);
            ObjectNode car = byId("cars", b.path("car_id").asInt());
            checkProximity(r, car);
            ObjectNode carState = car.with("car_state");
            if ("open".equals(carState.path("doors").asText()) || "on".equals(carState.path("ignition").asText())) {
                throw r.invalid(null, "The vehicle can't be locked: close all doors and switch off the ignition", "base", "cannot_be_locked");
            }
            moveCar(r, car);
            carState.put("central_lock", "locked");
            carState.put("updated_at", iso(System.currentTimeMillis()));
            return bookingOut(r, b);
        });
        on("POST", "/bookings/{id}/unlock", true, r -> {
            ObjectNode b = runningBooking(r);
            ObjectNode car = byId("cars", b.path("car_id").asInt());
            checkProximity(r, car);
            car.with("car_state").put("central_lock", "unlocked");
            car.with("car_state").put("updated_at", iso(System.currentTimeMillis()));
            return bookingOut(r, b);
        });
        on("POST", "/bookings/{id}/renew_access_token", true, r -> {
            ObjectNode b = bookingOf(r, r.pid(0));
            if (!active(b)) throw notAllowed(r, "The booking is " + b.path("state").asText());
            b.set("_access", freshAccess(byId("cars", b.path("car_id").asInt()), b));
            return bookingOut(r, b);
        });
        on("POST", "/cars/{id}/replay_state", true, r -> {
            ObjectNode car = byId("cars", r.pid(0));
            if (car == null) throw notFound(r, "Car");
            JsonNode secret = car.path("device_data").get("replay_secret");
            if (secret != null && !secret.asText().equals(r.str("replay_secret"))) throw notAllowed(r, "The replay secret does not match");
            Long at = parseTime(r.get("timestamp"));
            Long known = parseTime(car.path("car_state").get("updated_at"));
            // An older reading than the one the backend has changes nothing.
            if (at != null && r.get("car_state") instanceof ObjectNode state && (known == null || at > known)) {
                car.with("car_state").setAll(state);
                car.with("car_state").put("updated_at", iso(at));
            }
            // A start or end over Bluetooth (a car's lock and immobilizer, a bike's lock): the replayed lock tells which, and the booking follows it.
            ObjectNode b = byId("bookings", r.integer("booking_id"));
            if (b != null && b.path("_user_id").asInt() == r.uid() && b.path("car_id").asInt() == car.path("id").asInt()
                    && List.of("central_lock_and_immobilizer_changed", "central_lock_changed").contains(r.str("replay_reason")) && r.get("car_state") != null) {
                String lock = r.get("car_state").path("central_lock").asText(), state = b.path("state").asText();
                if (lock.equals("unlocked") && state.equals("not_yet_started")) start(b, car, at == null ? System.currentTimeMillis() : at);
                if (lock.equals("locked") && state.equals("running")) finish(b, car);
            }
            return obj();
        });
        on("PATCH", "/bookings/{id}/cleanness", true, r -> {
            ObjectNode b = bookingOf(r, r.pid(0));
            String c = r.str("cleanness");
            if (c == null || !List.of("bad", "normal", "good").contains(c)) throw r.invalid(null, "Cleanness is invalid", "cleanness", "inclusion");
            b.put("cleanness", c);
            return obj();
        });
        on("PATCH", "/drivers_logs/{id}", true, r -> {
            for (ObjectNode b : where("bookings", b -> b.path("_user_id").asInt() == r.uid())) {
                for (JsonNode log : b.path("drivers_logs")) {
                    if (!log.path("id").asText().equals(r.p(0))) continue;
                    String kind = r.str("kind");
                    if (kind == null || !List.of("personal", "drive_home", "official").contains(kind)) throw r.invalid(null, "Kind is invalid", "kind", "inclusion");
                    if (kind.equals("official") && (r.str("purpose") == null || r.str("purpose").isBlank())) throw r.invalid(null, "Purpose is missing", "purpose", "blank");
                    ((ObjectNode) log).put("kind", kind).put("purpose", r.str("purpose")).put("incomplete", false);
                    return log.deepCopy();
                }
            }
            throw notFound(r, "Drivers log");
        });
        on("POST", "/booking_actions/{id}/execute", true, r -> {
            for (ObjectNode car : where("cars", c -> true)) {
                for (JsonNode a : car.path("booking_actions")) {
                    if (!a.path("id").asText().equals(r.p(0))) continue;
                    boolean running = !where("bookings", b -> b.path("_user_id").asInt() == r.uid() && b.path("car_id").asInt() == car.path("id").asInt()
                            && b.path("state").asText().equals("running")).isEmpty();
                    String message = running ? a.path("name").asText() + " done" : "Start a booking of " + car.path("label").asText() + " first";
                    return obj("result", obj("result", running ? "succeeded" : "failed", "message", message));
                }
            }
            throw notFound(r, "Booking action");
        });
        on("GET", "/static_links/{code}", true, r -> {
            for (ObjectNode l : where("static_links", l -> l.path("_secret_code").asText().equals(r.p(0)))) return pub(l);
            throw notFound(r, "Link");
        });
    }

    /** Starts the booking at the time given, from the car's mileage. */
    private void start(ObjectNode b, JsonNode car, long at) {
        b.put("state", "running");
        b.put("started_at", iso(at));
        b.put("start_mileage", car.path("car_state").path("mileage").asDouble());
    }

    /** Ends the running booking now: the price of the drive, the car locked, a drivers log where the car needs one. */
    private void finish(ObjectNode b, ObjectNode car) {
        ObjectNode carState = car.with("car_state");
        long now = System.currentTimeMillis();
        long km = Math.max(0, carState.path("mileage").asLong() - b.path("start_mileage").asLong());
        long end = b.path("_free_floating").asBoolean() ? now : Math.max(now, timeOf(b, "until"));
        long start = b.path("_free_floating").asBoolean() ? timeOf(b, "started_at") : timeOf(b, "from");
        ObjectNode coupon = couponOf(b);
        ObjectNode price = pricing(car, start, end, km, coupon);
        if (coupon != null) coupon.set("leftover_value", money(cents(coupon.get("leftover_value")) - cents(price.get("coupon_deduction"))));
        b.set("pricing", price);
        b.put("state", "finished");
        b.put("ended_at", iso(now));
        if (b.path("_free_floating").asBoolean()) b.put("until", iso(now));
        b.put("end_mileage", carState.path("mileage").asDouble());
        b.remove("_access");
        carState.put("central_lock", "locked");
        carState.put("immobilizer", "locked");
        carState.put("updated_at", iso(now));
        if (car.path("_driver_log_required").asBoolean()) {
            b.putArray("drivers_logs").add(obj("id", coll("bookings").size() * 100 + b.path("id").asInt(), "incomplete", true));
        }
    }

    /** The bookings as iCalendar events, for the system calendar. */
    private byte[] calendar(List<ObjectNode> bookings) {
        DateTimeFormatter ics = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(java.time.ZoneOffset.UTC);
        List<String> lines = new ArrayList<>(List.of("BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//backend stand-in//EN"));
        for (ObjectNode b : bookings) {
            long from = timeOf(b, "from"), until = timeOf(b, "until") == Long.MAX_VALUE ? from + HOUR : timeOf(b, "until");
            lines.addAll(List.of("BEGIN:VEVENT", "UID:booking-" + b.path("id").asInt() + "@127.0.0.1", "DTSTAMP:" + ics.format(java.time.Instant.now()),
                    "DTSTART:" + ics.format(java.time.Instant.ofEpochMilli(from)), "DTEND:" + ics.format(java.time.Instant.ofEpochMilli(until)),
                    "SUMMARY:" + byId("cars", b.path("car_id").asInt()).path("label").asText(), "END:VEVENT"));
        }
        lines.addAll(List.of("END:VCALENDAR", ""));
        return String.join("\r\n", lines).getBytes(StandardCharsets.UTF_8);
    }

    private ObjectNode runningBooking(Req r) {
        ObjectNode b = bookingOf(r, r.pid(0));
        if (!b.path("state").asText().equals("running")) throw notAllowed(r, "The booking is not running");
        return b;
    }

    private ObjectNode couponOf(JsonNode booking) {
        if (!booking.hasNonNull("_coupon_code")) return null;
        List<ObjectNode> c = where("coupons", x -> x.path("code").asText().equals(booking.path("_coupon_code").asText())
                && x.path("_user_id").asInt() == booking.path("_user_id").asInt());
        return c.isEmpty() ? null : c.get(0);
    }

    /** New access credentials for the car's device, valid for the booking. */
    private ObjectNode freshAccess(JsonNode car, JsonNode b) {
        ObjectNode access = mMapper.createObjectNode();
        JsonNode device = car.path("device_data");
        long until = Math.max(timeOf(b, "until") == Long.MAX_VALUE ? System.currentTimeMillis() + DAY : timeOf(b, "until"), System.currentTimeMillis()) + HOUR;
        if (device.has("invers")) {
            access.set("invers", obj("drive", obj("from", iso(System.currentTimeMillis()), "until", iso(until),
                    "uuid", UUID.randomUUID().toString(), "token", token(), "session_key", token())));
        }
        if (device.has("landerel")) {
            ObjectNode l = (ObjectNode) device.get("landerel").deepCopy();
            l.put("reservation_id", b.path("id").asInt());
            access.set("landerel", l);
        }
        return access;
    }

    /** The return rules of the car that its current state does not meet. */
    private ArrayNode missingReturnRequirements(JsonNode car) {
        ArrayNode missing = mMapper.createArrayNode();
        JsonNode req = car.path("return_requirements");
        JsonNode at = carLocation(car);
        if (req.path("areas").size() > 0) {
            boolean inside = false;
            for (JsonNode area : req.path("areas")) {
                JsonNode c = area.path("center");
                if (distanceMeters(at.path("lat").asDouble(), at.path("lng").asDouble(), c.path("lat").asDouble(), c.path("lng").asDouble())
                        <= c.path("radius").asDouble(100)) inside = true;
            }
            if (!inside) missing.add("area");
        }
        if (req.path("must_be_charging").asBoolean() && !"on".equals(car.path("car_state").path("ev_charging").asText())) missing.add("charging");
        if (req.hasNonNull("fuel") && car.path("car_state").path("fuel").asInt() < req.path("fuel").asInt()) missing.add("fuel");
        if ("open".equals(car.path("car_state").path("doors").asText())) missing.add("locked");
        return missing;
    }

    private void cars() {
        on("GET", "/cars/{id}", true, r -> {
            ObjectNode car = carOf(r, r.pid(0));
            Long from = r.time("from"), until = r.time("until");
            ObjectNode out = carOut(r, car, from, until);
            if (!out.path("available").asBoolean() && !r.bool("include_unavailable_cars")) {
                throw r.invalid(null, "The vehicle is not available at this time", "base", "not_available");
            }
            if (!r.bool("include_next_available_slot")) out.remove("available_from");
            return out;
        });
        on("GET", "/cars/{id}/pricing", true, r -> {
            ObjectNode car = carOf(r, r.pid(0));
            Long from = r.time("from"), until = r.time("until");
            long f = from == null ? System.currentTimeMillis() : from;
            long u = until == null ? f + HOUR : until;
            if (u <= f) throw r.invalid(null, "The time range is invalid", "until", "invalid");
            Double km = r.dbl("planned_distance");
            return obj("pricing", pricing(car, f, u, km == null ? 0 : km, walletCoupon(r, r.str("coupon_code"), r.bool("auto_apply_coupon"))));
        });
        on("GET", "/cars/{id}/tariff", true, r -> pub(tariffOf(carOf(r, r.pid(0)))));
        on("GET", "/cars", true, r -> {
            Long from = r.time("from"), until = r.time("until");
            long f = from == null ? System.currentTimeMillis() : from, u = until == null ? f + HOUR : until;
            Double lat = r.dbl("lat"), lng = r.dbl("lng");
            String categories = r.str("vehicle_category_ids"), features = r.str("car_feature_ids");
            List<ObjectNode> list = new ArrayList<>();
            for (ObjectNode car : where("cars", c -> inScope(r, c.path("team_id").asInt()))) {
                if (r.str("parking_id") != null && !r.str("parking_id").equals(car.path("parking_id").asText())) continue;
                if (r.str("is_private") != null && !car.path(r.bool("is_private") ? "private_bookings_allowed" : "commercial_bookings_allowed").asBoolean(true)) continue;
                if (categories != null && !List.of(categories.split(",")).contains(car.path("vehicle_category_id").asText())) continue;
                boolean hasFeatures = true;
                for (String id : features == null ? new String[0] : features.split(",")) {
                    boolean has = false;
                    for (JsonNode cf : car.path("car_features")) has |= cf.path("id").asText().equals(id.trim());
                    hasFeatures &= has;
                }
                if (!hasFeatures) continue;
                ObjectNode out = carOut(r, car, f, u);
                if (!out.path("available").asBoolean() && !r.bool("include_unavailable_cars")) continue;
                if (lat != null && lng != null) out.put("distance", distanceMeters(lat, lng, car.path("location").path("lat").asDouble(), car.path("location").path("lng").asDouble()));
                list.add(out);
            }
            if ("distance".equals(r.str("order"))) list.sort(java.util.Comparator.comparingDouble(c -> c.path("distance").asDouble()));
            if ("availability".equals(r.str("order"))) list.sort(java.util.Comparator.comparing(c -> !c.path("available").asBoolean()));
            if ("range".equals(r.str("order"))) list.sort(java.util.Comparator.comparingInt(c -> -c.path("car_state").path("fuel").asInt(c.path("fuel").asInt())));
            return page("cars", list, r.integer("page"));
        });
        on("GET", "/cars/{id}/availability", true, r -> {
            int carId = carOf(r, r.pid(0)).path("id").asInt();
            long t = System.currentTimeMillis(), end = t + 7 * 24 * HOUR;
            List<ObjectNode> slots = new ArrayList<>();
            // Alternating booked and free windows over the next week.
            while (t < end) {
                long free = nextFree(carId, t);
                if (free > t) {
                    slots.add(obj("from", iso(t), "until", iso(free), "available", false));
                    t = free;
                    continue;
                }
                long busy = end;
                for (JsonNode b : coll("bookings")) {
                    if (b.path("car_id").asInt() == carId && active(b) && timeOf(b, "from") > t) busy = Math.min(busy, timeOf(b, "from"));
                }
                slots.add(obj("from", iso(t), "until", iso(busy), "available", true));
                t = busy;
            }
            return page("availability_slots", slots, r.integer("page"));
        });
        on("GET", "/charging_stations", true, r -> {
            Double lat = r.dbl("lat"), lng = r.dbl("lng");
            List<ObjectNode> list = new ArrayList<>();
            for (ObjectNode station : where("charging_stations", x -> true)) list.add(pub(station));
            if (lat != null && lng != null) {
                list.sort(java.util.Comparator.comparingDouble(x -> distanceMeters(lat, lng, x.path("location").path("lat").asDouble(), x.path("location").path("lng").asDouble())));
            }
            return page("charging_stations", list, r.integer("page"));
        });
        on("GET", "/bookings/{id}/drivers_logs", true, r -> {
            List<ObjectNode> list = new ArrayList<>();
            for (JsonNode log : bookingOf(r, r.pid(0)).path("drivers_logs")) list.add(((ObjectNode) log).deepCopy());
            return page("drivers_logs", list, r.integer("page"));
        });
    }

    private void extras() {
        // damages
        on("GET", "/bookings/{id}/damage_protocol", true, r -> {
            ObjectNode b = bookingOf(r, r.pid(0));
            ObjectNode protocol = pub(mData.path("damage_protocol"));
            // These cars report damages in the older flow, without categories and locations.
            if (isIn(mData.path("damage_protocol").path("_car_ids_without_categories"), b.path("car_id").asInt())) protocol.putArray("categories");
            for (JsonNode category : protocol.path("categories")) {
                for (JsonNode location : category.path("locations")) {
                    ArrayNode damages = ((ObjectNode) location).putArray("damages");
                    for (ObjectNode d : where("damages", d -> d.path("_car_id").asInt() == b.path("car_id").asInt()
                            && d.path("location_id").asInt() == location.path("id").asInt())) damages.add(pub(d));
                }
            }
            ArrayNode withoutLocation = protocol.putArray("damages");
            for (ObjectNode d : where("damages", d -> d.path("_car_id").asInt() == b.path("car_id").asInt() && !d.path("location_id").isNumber())) withoutLocation.add(pub(d));
            return protocol;
        });
        on("POST", "/bookings/{id}/damages", true, r -> {
            ObjectNode b = bookingOf(r, r.pid(0));
            Integer locationId = r.integer("location_id");
            boolean known = false;
            for (JsonNode cat : mData.path("damage_protocol").path("categories")) for (JsonNode l : cat.path("locations")) known |= l.path("id").asInt() == (locationId == null ? -1 : locationId);
            // The older damage flow reports without a location; a given location must exist.
            if (locationId != null && !known) throw r.invalid(null, "Location is invalid", "location_id", "invalid");
            ObjectNode d = obj("_car_id", b.path("car_id").asInt(), "_booking_id", b.path("id").asInt(), "kind", r.str("kind"),
                    "location_id", locationId, "description", r.str("description"),
                    "reported_at", r.time("reported_at") == null ? iso(System.currentTimeMillis()) : iso(r.time("reported_at")));
            d.putArray("images");
            insert("damages", d);
            r.status = 201;
            return pub(d);
        });
        on("POST", "/damages/{id}/images", true, r -> {
            ObjectNode d = byId("damages", r.pid(0));
            if (d == null || byId("bookings", d.path("_booking_id").asInt()).path("_user_id").asInt() != r.uid()) throw notFound(r, "Damage");
            if (r.files.isEmpty()) throw r.invalid(null, "Image is missing", "file", "blank");
            String id = token();
            mFiles.put(id, r.files.values().iterator().next());
            String url = base(r) + "/files/" + id;
            ((ArrayNode) d.withArray("images")).add(obj("url", url, "medium_url", url, "thumb_url", url));
            return pub(d);
        });

        // coupons
        on("POST", "/coupons/wallet", true, r -> {
            String code = r.str("code") == null ? "" : r.str("code").trim();
            ObjectNode template = null;
            for (ObjectNode c : where("coupon_codes", c -> c.path("code").asText().equalsIgnoreCase(code))) template = c;
            if (template == null) throw new Fail(404, r.err(null, "This code is unknown", "code", "unknown"));
            if (template.hasNonNull("_redeemed_by")) throw r.invalid(null, "This code has already been used", "code", "already_used");
            template.put("_redeemed_by", r.uid());
            ObjectNode coupon = pub(template);
            coupon.put("_user_id", r.uid());
            coupon.set("_team_id", template.get("_team_id"));
            coupon.set("leftover_value", template.get("value").deepCopy());
            coupon.put("valid_until", iso(System.currentTimeMillis() + template.path("_valid_days").asLong(365) * DAY));
            insert("coupons", coupon);
            return obj();
        });
        on("GET", "/coupons/wallet", true, r -> {
            List<ObjectNode> list = new ArrayList<>();
            Integer teamId = r.bool("ignore_team_scope") ? null : r.teamId;
            for (ObjectNode c : where("coupons", c -> c.path("_user_id").asInt() == r.uid()
                    && (teamId == null || !c.hasNonNull("_team_id") || c.path("_team_id").asInt() == teamId))) list.add(pub(c));
            return page("coupons", list, r.integer("page"));
        });
        on("GET", "/buyable_coupons", true, r -> {
            List<ObjectNode> list = new ArrayList<>();
            for (ObjectNode c : where("buyable_coupons", c -> inScope(r, c.path("_team_id").asInt()))) list.add(pub(c));
            return page("buyable_coupons", list, r.integer("page"));
        });
        on("POST", "/buyable_coupons/{id}/buy", true, r -> {
            ObjectNode offer = byId("buyable_coupons", r.p(0));
            if (offer == null || !isMember(r, offer.path("_team_id").asInt())) throw notFound(r, "Coupon");
            if (!r.bool("terms_acceptance")) throw r.invalid(null, "Please accept the terms", "terms_acceptance", "required");
            ObjectNode source = byId("payin_sources", r.integer("payin_source_id"));
            if (source == null || source.path("_user_id").asInt() != r.uid()) throw r.invalid(null, "Choose a payment method", "payin_source_id", "required");
            if (!"available".equals(source.path("availability").asText())) throw r.invalid(null, source.path("reason_for_unavailability").asText("Payment method unavailable"), "payin_source_id", "unavailable");
            ObjectNode coupon = obj("_user_id", r.uid(), "code", "BUY-" + token().substring(0, 8).toUpperCase(), "label", offer.path("label").asText(),
                    "description", offer.path("description").asText(), "auto_apply", false,
                    "valid_until", iso(System.currentTimeMillis() + offer.path("_validity_days").asLong(365) * DAY));
            coupon.set("value", offer.get("value").deepCopy());
            coupon.set("leftover_value", offer.get("value").deepCopy());
            insert("coupons", coupon);
            insert("payments", obj("_user_id", r.uid(), "payin_source_id", source.path("id").asInt(), "amount", offer.get("total_to_pay")));
            r.status = 201;
            return pub(coupon);
        });

        // payments
        on("GET", "/payments/configuration_url", true, r -> obj("href", base(r) + REST + "/payin_sources/setup/" + setupToken(r)));
        on("GET", "/payin_sources", true, r -> {
            List<ObjectNode> list = new ArrayList<>();
            for (ObjectNode s : where("payin_sources", s -> s.path("_user_id").asInt() == r.uid()
                    && (r.bool("include_unavailable") || "available".equals(s.path("availability").asText())))) list.add(pub(s));
            return page("payin_sources", list, r.integer("page"));
        });
        on("POST", "/payin_sources", true, r -> obj("new_payin_source_setup_url", base(r) + REST + "/payin_sources/setup/" + setupToken(r),
                "payment_public_key", "pk_test_" + r.uid(), "payment_client_secret", "seti_" + token()));
        on("GET", "/payin_sources/setup/{token}", false, r -> {
            ObjectNode pending = null;
            for (ObjectNode p : where("payin_setups", p -> p.path("token").asText().equals(r.p(0)))) pending = p;
            if (pending == null) throw notFound(r, "Setup");
            coll("payin_setups").remove(coll("payin_setups").findValues("token").indexOf(pending.get("token")));
            int uid = pending.path("_user_id").asInt();
            ObjectNode user = byId("users", uid);
            boolean first = where("payin_sources", s -> s.path("_user_id").asInt() == uid).isEmpty();
            ObjectNode s = obj("_user_id", uid, "primary", first, "availability", "available", "kind", "card",
                    "title", "Card •••• " + (4000 + coll("payin_sources").size()), "owner_name", user.path("first_name").asText() + " " + user.path("last_name").asText());
            user.with("customer").put("payment_configured", true);
            return pub(insert("payin_sources", s));
        });
        on("PATCH", "/payin_sources/{id}", true, r -> {
            ObjectNode s = ownSource(r);
            if (r.get("is_primary") != null) {
                if (r.bool("is_primary")) {
                    if (!"available".equals(s.path("availability").asText())) throw r.invalid(null, "An unavailable payment method can't be primary", "is_primary", "unavailable");
                    for (ObjectNode o : where("payin_sources", o -> o.path("_user_id").asInt() == r.uid())) o.put("primary", false);
                    s.put("primary", true);
                } else if (s.path("primary").asBoolean()) {
                    throw r.invalid(null, "Choose another primary payment method first", "is_primary", "required");
                }
            }
            return pub(s);
        });
        on("DELETE", "/payin_sources/{id}", true, r -> {
            ObjectNode s = ownSource(r);
            coll("payin_sources").remove(indexOf("payin_sources", s));
            if (s.path("primary").asBoolean()) {
                for (ObjectNode o : where("payin_sources", o -> o.path("_user_id").asInt() == r.uid() && "available".equals(o.path("availability").asText()))) {
                    o.put("primary", true);
                    break;
                }
            }
            r.user.with("customer").put("payment_configured", !where("payin_sources", o -> o.path("_user_id").asInt() == r.uid() && "available".equals(o.path("availability").asText())).isEmpty());
            r.status = 204;
            return null;
        });

        // carpools
        on("GET", "/carpools/settings", true, r -> pub(carpoolSettings(r)));
        on("PATCH", "/carpools/settings", true, r -> {
            ObjectNode s = carpoolSettings(r);
            if (r.get("accepted_terms") != null) s.put("accepted_terms", r.bool("accepted_terms"));
            if (r.get("activated_bonus_programm") != null) s.put("activated_bonus_programm", r.bool("activated_bonus_programm"));
            return pub(s);
        });
        on("GET", "/carpools", true, r -> {
            boolean publicMode = r.bool("public_mode");
            Double lat = r.dbl("lat"), lng = r.dbl("lng");
            List<ObjectNode> list = new ArrayList<>();
            for (ObjectNode c : where("carpools", c -> inScope(r, c.path("_team_id").asInt()))) {
                String role = roleIn(c, r.uid());
                boolean mine = role != null && !role.equals("rejected");
                if (publicMode == mine || publicMode && !c.path("search_activated").asBoolean(true)) continue;
                ObjectNode out = carpoolOut(c, r.uid());
                if (lat != null && lng != null) {
                    out.put("_distance", distanceMeters(lat, lng, c.path("origin_address").path("lat").asDouble(), c.path("origin_address").path("lng").asDouble()));
                }
                list.add(out);
            }
            list.sort((a, b) -> Double.compare(a.path("_distance").asDouble(), b.path("_distance").asDouble()));
            list.forEach(c -> c.remove("_distance"));
            return page("carpools", list, r.integer("page"));
        });
        on("GET", "/carpools/{id}", true, r -> carpoolOut(carpoolOf(r), r.uid()));
        on("POST", "/carpools", true, r -> {
            List<ObjectNode> teams = where("teams", t -> inScope(r, t.path("id").asInt()) && t.path("features").path("carpooling").asBoolean());
            if (teams.isEmpty()) throw notAllowed(r, "Carpooling is not offered in this team");
            String direction = r.str("direction");
            if (!List.of("to_work_trip", "return_trip").contains(String.valueOf(direction))) throw r.invalid(null, "Direction is invalid", "direction", "inclusion");
            ObjectNode work = obj("name", "Work", "address", teams.get(0).path("features").path("carpooling_address").asText());
            ObjectNode c = obj("_team_id", teams.get(0).path("id").asInt(), "_driver_id", r.uid(), "direction", direction, "available_seats", 0, "total_seats", 0,
                    "_members", List.of(), "trips", List.of());
            c.set(direction.equals("return_trip") ? "origin_address" : "destination_address", work);
            setCarpoolOptions(r, c);
            if (!c.has("_time") || c.path("total_seats").asInt() < 1 || !c.has(homeKey(c))) throw r.invalid(null, "Home address, time and seats are needed", "base", "blank");
            insert("carpools", c);
            r.status = 201;
            return carpoolOut(c, r.uid());
        });
        on("PATCH", "/carpools/{id}", true, r -> {
            ObjectNode c = carpoolOf(r);
            if (c.path("_driver_id").asInt() != r.uid()) throw notAllowed(r, "Only the driver edits the carpool");
            setCarpoolOptions(r, c);
            return carpoolOut(c, r.uid());
        });
        on("DELETE", "/carpools/{id}", true, r -> {
            ObjectNode c = carpoolOf(r);
            if (c.path("_driver_id").asInt() != r.uid()) throw notAllowed(r, "Only the driver deletes the carpool");
            coll("carpools").remove(indexOf("carpools", c));
            r.status = 204;
            return null;
        });
        on("DELETE", "/carpools/{id}/membership", true, r -> {
            ObjectNode c = carpoolOf(r);
            if (c.path("_driver_id").asInt() == r.uid()) throw notAllowed(r, "The driver can't leave the carpool");
            if (!removeMember(c, r.uid())) throw notAllowed(r, "You are not in this carpool");
            r.status = 204;
            return null;
        });
        on("POST", "/carpools/{id}/join_requests", true, r -> {
            ObjectNode c = carpoolOf(r);
            if (roleIn(c, r.uid()) != null) throw r.invalid(null, "You already asked to join this carpool", "base", "taken");
            boolean oneTime = r.get("trip_date") != null;
            if (!oneTime && c.path("available_seats").asInt() < 1) throw r.invalid(null, "The carpool is full", "base", "full");
            ObjectNode member = obj("id", r.uid(), "role", oneTime ? "pending_single_trip" : "pending", "message", r.str("message"),
                    "is_one_time_trip", oneTime, "trip_date", oneTime ? iso(r.time("trip_date")) : null);
            if (r.dbl("lat") != null) member.set("location", obj("name", r.str("address"), "address", r.str("address"), "lat", r.dbl("lat"), "lng", r.dbl("lng")));
            c.withArray("_members").add(member);
            r.status = 201;
            return carpoolUserOut(member);
        });
        on("PATCH", "/carpools/{id}/users/{userId}", true, r -> {
            ObjectNode c = carpoolOf(r);
            if (c.path("_driver_id").asInt() != r.uid()) throw notAllowed(r, "Only the driver manages the members");
            ObjectNode member = null;
            for (JsonNode m : c.withArray("_members")) if (m.path("id").asText().equals(r.p(1))) member = (ObjectNode) m;
            if (member == null) throw notFound(r, "Member");
            String role = r.str("role"), old = member.path("role").asText();
            if (role == null || !List.of("member", "member_single_trip", "rejected", "guest").contains(role)) throw r.invalid(null, "Role is invalid", "role", "inclusion");
            boolean takesSeat = role.equals("member") && !old.equals("member");
            if (takesSeat && c.path("available_seats").asInt() < 1) throw r.invalid(null, "The carpool is full", "base", "full");
            if (takesSeat) c.put("available_seats", c.path("available_seats").asInt() - 1);
            if (old.equals("member") && !role.equals("member")) c.put("available_seats", c.path("available_seats").asInt() + 1);
            member.put("role", role);
            return carpoolUserOut(member);
        });
        on("PATCH", "/carpools/{id}/trips/{tripId}", true, r -> {
            ObjectNode c = carpoolOf(r);
            String role = roleIn(c, r.uid());
            ObjectNode trip = null;
            for (JsonNode t : c.withArray("trips")) if (t.path("id").asText().equals(r.p(1))) trip = (ObjectNode) t;
            if (trip == null) throw notFound(r, "Trip");
            if (!"planned".equals(trip.path("state").asText())) throw notAllowed(r, "The trip is " + trip.path("state").asText());
            String state = r.str("state");
            if (state != null) {
                if (!"driver".equals(role)) throw notAllowed(r, "Only the driver changes the trip");
                if (!List.of("cancelled", "finished").contains(state)) throw r.invalid(null, "State is invalid", "state", "inclusion");
                trip.put("state", state);
            }
            if (r.get("participate") != null) {
                if (role == null || !role.startsWith("member")) throw notAllowed(r, "Only members take part in trips");
                ArrayNode cancelled = trip.withArray("cancelled_user_ids");
                for (int i = cancelled.size() - 1; i >= 0; i--) if (cancelled.get(i).asInt() == r.uid()) cancelled.remove(i);
                if (!r.bool("participate")) cancelled.add(r.uid());
            }
            return tripOut(trip, r.uid());
        });
    }

    private int indexOf(String coll, JsonNode node) {
        for (int i = 0; i < coll(coll).size(); i++) if (coll(coll).get(i) == node) return i;
        return -1;
    }

    private String setupToken(Req r) {
        String t = token();
        coll("payin_setups").add(obj("token", t, "_user_id", r.uid()));
        return t;
    }

    private ObjectNode ownSource(Req r) {
        ObjectNode s = byId("payin_sources", r.pid(0));
        if (s == null || s.path("_user_id").asInt() != r.uid()) throw notFound(r, "Payment method");
        return s;
    }

    private ObjectNode carpoolSettings(Req r) {
        for (ObjectNode s : where("carpool_settings", s -> s.path("_user_id").asInt() == r.uid())) return s;
        ObjectNode s = obj("_user_id", r.uid(), "accepted_terms", false, "activated_bonus_programm", false, "bonus_points", 0);
        s.set("carpooling_privacy_policy", mData.path("carpool_documents").path("privacy_policy"));
        s.set("carpooling_general_business_terms", mData.path("carpool_documents").path("general_business_terms"));
        coll("carpool_settings").add(s);
        return s;
    }

    private ObjectNode carpoolOf(Req r) {
        ObjectNode c = byId("carpools", r.p(0));
        if (c == null || !isMember(r, c.path("_team_id").asInt())) throw notFound(r, "Carpool");
        return c;
    }

    private static String homeKey(JsonNode carpool) {
        return carpool.path("direction").asText().equals("return_trip") ? "destination_address" : "origin_address";
    }

    /**
     * The driver's options, the ones given only; a changed home address drops its old place, the seats can't drop
     * below the members'. A changed time or changed days replace the planned trips with the next one: on the next
     * of the weekdays, arriving at work at the time (to work) or leaving it then (back home), the drive taken as 30
     * minutes.
     */
    private void setCarpoolOptions(Req r, ObjectNode c) {
        if (r.get("search_activated") != null) c.put("search_activated", r.bool("search_activated"));
        String home = r.str("home_address");
        if (home != null && !home.equals(c.path(homeKey(c)).path("address").asText())) c.set(homeKey(c), obj("name", "Home", "address", home));
        Integer seats = r.integer("total_seats");
        if (seats != null) {
            int taken = c.path("total_seats").asInt() - c.path("available_seats").asInt();
            if (seats < Math.max(1, taken)) throw r.invalid(null, "Too few seats for the members", "total_seats", "invalid");
            c.put("total_seats", seats).put("available_seats", seats - taken);
        }
        String time = r.str("time");
        if (time != null && !time.matches("\\d\\d:\\d\\d")) throw r.invalid(null, "Time is invalid", "time", "invalid");
        JsonNode days = r.get("days");
        boolean replan = time != null && !time.equals(c.path("_time").asText()) || days != null && !days.equals(c.get("days"));
        if (time != null) c.put("_time", time);
        if (days != null) c.set("days", days);
        if (!replan || !c.has("_time")) return;
        ArrayNode trips = c.withArray("trips");
        int id = 0;
        for (int i = trips.size() - 1; i >= 0; i--) {
            id = Math.max(id, trips.get(i).path("id").asInt());
            if (trips.get(i).path("state").asText().equals("planned")) trips.remove(i);
        }
        ZonedDateTime at = ZonedDateTime.now().with(java.time.LocalTime.parse(c.path("_time").asText()));
        boolean toWork = !c.path("direction").asText().equals("return_trip");
        for (int i = 1; i <= 7; i++) {
            if (!c.path("days").path(at.plusDays(i).getDayOfWeek().name().toLowerCase()).asBoolean()) continue;
            long t = at.plusDays(i).toInstant().toEpochMilli(), from = toWork ? t - 30 * MINUTE : t;
            trips.add(obj("id", id + 1, "departure_time", iso(from), "arrival_time", iso(from + 30 * MINUTE), "state", "planned",
                    "cancelled_user_ids", List.of(), "stops", List.of()));
            return;
        }
    }

    private String roleIn(JsonNode carpool, int uid) {
        if (carpool.path("_driver_id").asInt() == uid) return "driver";
        for (JsonNode m : carpool.path("_members")) if (m.path("id").asInt() == uid) return m.path("role").asText();
        return null;
    }

    private boolean removeMember(ObjectNode carpool, int uid) {
        ArrayNode members = carpool.withArray("_members");
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).path("id").asInt() != uid) continue;
            if (members.get(i).path("role").asText().equals("member")) carpool.put("available_seats", carpool.path("available_seats").asInt() + 1);
            members.remove(i);
            return true;
        }
        return false;
    }

    private ObjectNode carpoolUserOut(JsonNode member) {
        ObjectNode u = pub(member);
        ObjectNode user = byId("users", member.path("id").asInt());
        u.put("name", user.path("first_name").asText() + " " + user.path("last_name").asText());
        u.put("phone", user.path("mobile_number").asText(null));
        u.put("user_role", member.path("role").asText());
        return u;
    }

    private ObjectNode tripOut(JsonNode trip, int uid) {
        ObjectNode t = pub(trip);
        t.put("user_participation", isIn(trip.path("cancelled_user_ids"), uid) ? "cancelled" : "participating");
        return t;
    }

    private ObjectNode carpoolOut(ObjectNode c, int uid) {
        ObjectNode out = pub(c);
        String role = roleIn(c, uid);
        out.put("user_role", role == null ? "guest" : role);
        out.set("driver", carpoolUserOut(obj("id", c.path("_driver_id").asInt(), "role", "driver")));
        ArrayNode members = out.putArray("members"), pending = out.putArray("pending_users");
        for (JsonNode m : c.path("_members")) {
            String mr = m.path("role").asText();
            if (mr.startsWith("member")) members.add(carpoolUserOut(m));
            else if (mr.startsWith("pending")) pending.add(carpoolUserOut(m));
        }
        ArrayNode trips = out.putArray("trips");
        for (JsonNode t : c.path("trips")) trips.add(tripOut(t, uid));
        if (trips.size() > 0) {
            out.set("trip_sample", trips.get(0));
            out.set("trip_preview", trips.get(0));
        }
        return out;
    }

    // ------------------------------------------------------------------ Graphiti resources

    private ObjectNode data(Object data) {
        return obj("data", data);
    }

    private JsonNode filter(Req r, String name) {
        JsonNode v = r.params.path("filter").get(name);
        return v == null || v.isNull() || v.asText().isEmpty() ? null : v;
    }

    private boolean filterTrue(Req r, String name) {
        JsonNode v = filter(r, name);
        return v != null && v.asText().equals("true");
    }

    /** Whether a comma-joined id filter, when given, names the value. */
    private boolean idFilter(Req r, String name, JsonNode value) {
        JsonNode v = filter(r, name);
        if (v == null) return true;
        for (String id : v.asText().split(",")) if (id.trim().equals(value.asText())) return true;
        return false;
    }

    /** A JSON filter value (center_position, bounding_box) as a tree, accepting snake_case and camelCase keys. */
    private double coordinate(JsonNode json, String snake, String camel) {
        JsonNode v = json.has(snake) ? json.get(snake) : json.get(camel);
        return v == null || v.isNull() ? Double.NaN : v.asDouble();
    }

    private JsonNode jsonFilter(Req r, String name) throws IOException {
        JsonNode v = filter(r, name);
        if (v == null) return null;
        JsonNode json = v.isObject() ? v : mMapper.readTree(v.asText());
        return json != null && json.isObject() ? json : null;
    }

    private static boolean inBox(JsonNode box, double lat, double lng, BackendServer s) {
        if (box == null) return true;
        double ne = s.coordinate(box, "ne_lat", "neLat"), ne2 = s.coordinate(box, "ne_lng", "neLng");
        double sw = s.coordinate(box, "sw_lat", "swLat"), sw2 = s.coordinate(box, "sw_lng", "swLng");
        if (Double.isNaN(ne) || Double.isNaN(ne2) || Double.isNaN(sw) || Double.isNaN(sw2)) return true;
        return lat <= ne && lat >= sw && lng <= ne2 && lng >= sw2;
    }

    private ObjectNode distance(JsonNode center, double lat, double lng) {
        double d = distanceMeters(coordinate(center, "lat", "lat"), coordinate(center, "lng", "lng"), lat, lng);
        return obj("raw_value", d, "formatted", d < 1000 ? Math.round(d) + " m" : String.format(java.util.Locale.GERMANY, "%.1f km", d / 1000));
    }

    /** Sorts by the "sort" parameter (distance or a field, "-" for descending) and cuts to page[size]. */
    private List<ObjectNode> sortAndLimit(Req r, List<ObjectNode> list) {
        String sort = r.str("sort");
        if (sort != null && !sort.isEmpty()) {
            boolean desc = sort.startsWith("-");
            String field = desc ? sort.substring(1) : sort;
            list.sort((a, b) -> {
                JsonNode x = field.equals("distance") ? a.path("distance").path("raw_value") : a.path(field);
                JsonNode y = field.equals("distance") ? b.path("distance").path("raw_value") : b.path(field);
                int c = x.isNumber() && y.isNumber() ? Double.compare(x.asDouble(), y.asDouble()) : x.asText().compareTo(y.asText());
                return desc ? -c : c;
            });
        }
        JsonNode size = r.params.path("page").get("size");
        int limit = size == null ? 20 : size.asInt(20);
        return list.size() > limit ? new ArrayList<>(list.subList(0, limit)) : list;
    }

    /** A vehicle as the Graphiti resource "cars", priced and checked for the window. */
    private ObjectNode vehicleOut(Req r, ObjectNode car, long from, long until, double km, JsonNode center) {
        ObjectNode v = pub(car);
        v.remove(List.of("device_data", "return_requirements", "booking_actions"));
        int carId = car.path("id").asInt();
        v.put("car_type", car.path("vehicle_type").asText());
        v.put("fuel_level", car.path("car_state").path("fuel").asInt(car.path("fuel").asInt()));
        v.set("location_details", car.path("location").deepCopy());
        boolean free = carFree(carId, from, until, null, r.uid());
        v.put("available", free);
        v.put("available_description", free ? "Available now" : "Available from " + iso(nextFree(carId, from)));
        v.set("pricing", pricing(car, from, until, km, null));
        v.set("car_provisioning", obj("commercial_access", car.path("commercial_bookings_allowed").asBoolean(true) ? "full" : "none",
                "private_access", car.path("private_bookings_allowed").asBoolean(true) ? "full" : "none", "insurances", car.path("insurances")));
        v.put("is_commercial", car.path("commercial_bookings_allowed").asBoolean(true));
        if (center != null) v.set("distance", distance(center, car.path("location").path("lat").asDouble(), car.path("location").path("lng").asDouble()));
        ArrayNode reservations = v.putArray("reservations");
        for (ObjectNode res : where("reservations", x -> x.path("car_id").asInt() == carId && x.path("_user_id").asInt() == r.uid())) reservations.add(pub(res));
        ArrayNode bookings = v.putArray("bookings");
        for (ObjectNode b : where("bookings", b -> b.path("car_id").asInt() == carId && b.path("_user_id").asInt() == r.uid() && active(b))) {
            ObjectNode bo = bookingOut(r, b);
            bo.remove("car");
            bookings.add(bo);
        }
        v.put("is_booked", !bookings.isEmpty());
        return v;
    }

    private List<ObjectNode> vehicles(Req r) throws IOException {
        long now = System.currentTimeMillis();
        Long from = parseTime(filter(r, "from")), until = parseTime(filter(r, "until"));
        long f = from == null ? now : from, u = until == null ? f + HOUR : until;
        JsonNode km = filter(r, "planned_distance");
        JsonNode center = jsonFilter(r, "center_position"), box = jsonFilter(r, "bounding_box");
        JsonNode isPrivate = filter(r, "is_private"), parking = filter(r, "latest_parking_id");
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode car : where("cars", c -> inScope(r, c.path("team_id").asInt()))) {
            if (!idFilter(r, "id", car.path("id")) || !idFilter(r, "team_id", car.path("team_id")) || !idFilter(r, "vehicle_category_id", car.path("vehicle_category_id"))) continue;
            if (filterTrue(r, "available") && !carFree(car.path("id").asInt(), f, u, null, r.uid(), true)) continue;
            if (isPrivate != null && !car.path(isPrivate.asText().equals("true") ? "private_bookings_allowed" : "commercial_bookings_allowed").asBoolean(true)) continue;
            if (parking != null && !(parking.asText().equals("null") ? !car.hasNonNull("parking_id") : parking.asText().equals(car.path("parking_id").asText()))) continue;
            JsonNode features = filter(r, "car_feature_id");
            if (features != null) {
                boolean all = true;
                for (String id : features.asText().split(",")) {
                    boolean has = false;
                    for (JsonNode cf : car.path("car_features")) has |= cf.path("id").asText().equals(id.trim());
                    all &= has;
                }
                if (!all) continue;
            }
            JsonNode at = car.path("location");
            if (!inBox(box, at.path("lat").asDouble(), at.path("lng").asDouble(), this)) continue;
            out.add(vehicleOut(r, car, f, u, km == null ? 0 : km.asDouble(), center));
        }
        return sortAndLimit(r, out);
    }

    private ObjectNode parkingOut(Req r, ObjectNode p, JsonNode center) {
        ObjectNode o = pub(p);
        List<ObjectNode> here = where("cars", c -> c.path("parking_id").asInt() == p.path("id").asInt());
        long now = System.currentTimeMillis();
        int free = 0;
        ArrayNode cars = mMapper.createArrayNode();
        for (ObjectNode c : here) {
            boolean available = carFree(c.path("id").asInt(), now, now + HOUR, null, r.uid());
            if (available) free++;
            if (available || !filterTrue(r, "cars.available")) cars.add(vehicleOut(r, c, now, now + HOUR, 0, center));
        }
        o.put("capacity_currently_free", Math.max(0, p.path("capacity_max").asInt() - here.size()));
        o.put("available_cars_count", free);
        if (r.str("include") != null && r.str("include").contains("current_cars")) o.set("current_cars", cars);
        if (center != null) o.set("distance", distance(center, p.path("center").path("lat").asDouble(), p.path("center").path("lng").asDouble()));
        return o;
    }

    private ObjectNode reservationOut(ObjectNode res, Req r, boolean withCar) {
        ObjectNode o = pub(res);
        ObjectNode car = byId("cars", res.path("car_id").asInt());
        o.put("team_id", car.path("team_id").asInt());
        if (withCar) o.set("car", vehicleOut(r, car, System.currentTimeMillis(), System.currentTimeMillis() + HOUR, 0, null));
        return o;
    }

    /** Refuses a user who may not drive now: a licence check that expired or is overdue, or no usable payment method. */
    private void checkDriver(Req r) {
        String status = r.user.path("license_check_status").asText();
        if (status.equals("expired") || timeOf(r.user, "next_license_check") < System.currentTimeMillis()) {
            throw r.invalid("has_not_valid_license", "Your driving licence needs to be checked", null, null);
        }
        if (where("payin_sources", s -> s.path("_user_id").asInt() == r.uid() && "available".equals(s.path("availability").asText())).isEmpty()) {
            throw r.invalid("has_not_driver_payment_data", "Please add a payment method", null, null);
        }
    }

    /** Refuses unless the user has an available payment source (the one given, else the primary one). */
    private ObjectNode payinSourceFor(Req r, Integer id) {
        for (ObjectNode s : where("payin_sources", s -> s.path("_user_id").asInt() == r.uid() && "available".equals(s.path("availability").asText()))) {
            if (id != null ? s.path("id").asInt() == id : s.path("primary").asBoolean()) return s;
        }
        throw r.invalid(id == null ? "has_not_driver_payment_data" : null, "Choose a payment method", "payin_source_id", "required");
    }

    private void graphiti() {
        onGraphiti("GET", "/cars", r -> data(vehicles(r)));
        onGraphiti("GET", "/cars/{id}", r -> {
            ObjectNode car = carOf(r, r.pid(0));
            long now = System.currentTimeMillis();
            return data(vehicleOut(r, car, now, now + HOUR, 0, jsonFilter(r, "center_position")));
        });
        onGraphiti("GET", "/parkings", r -> {
            JsonNode center = jsonFilter(r, "center_position"), box = jsonFilter(r, "bounding_box");
            List<ObjectNode> out = new ArrayList<>();
            for (ObjectNode p : where("parkings", p -> inScope(r, p.path("team_id").asInt()))) {
                if (!idFilter(r, "id", p.path("id")) || !idFilter(r, "team_id", p.path("team_id"))) continue;
                if (!inBox(box, p.path("center").path("lat").asDouble(), p.path("center").path("lng").asDouble(), this)) continue;
                out.add(parkingOut(r, p, center));
            }
            return data(sortAndLimit(r, out));
        });
        onGraphiti("GET", "/teams", r -> {
            List<ObjectNode> out = new ArrayList<>();
            for (ObjectNode t : where("teams", t -> isMember(r, t.path("id").asInt()) && idFilter(r, "id", t.path("id")))) {
                ObjectNode o = teamOut(r, t);
                if (r.str("include") == null || !r.str("include").contains("areas")) o.remove("areas");
                out.add(o);
            }
            return data(sortAndLimit(r, out));
        });
        onGraphiti("GET", "/account", r -> {
            ObjectNode a = userOut(r.user);
            String include = r.str("include") == null ? "" : r.str("include");
            JsonNode bookingTeam = filter(r, "bookings.team_id"), reservationTeam = filter(r, "reservations.team_id");
            if (include.contains("reservations")) {
                ArrayNode list = a.putArray("reservations");
                for (ObjectNode res : where("reservations", x -> x.path("_user_id").asInt() == r.uid())) {
                    ObjectNode o = reservationOut(res, r, include.contains("reservations.car"));
                    if (reservationTeam == null || reservationTeam.asText().equals(o.path("team_id").asText())) list.add(o);
                }
            }
            if (include.contains("bookings")) {
                ArrayNode list = a.putArray("bookings");
                for (ObjectNode b : where("bookings", b -> b.path("_user_id").asInt() == r.uid() && active(b))) {
                    if (filterTrue(r, "bookings.running") && !b.path("state").asText().equals("running")) continue;
                    ObjectNode o = bookingOut(r, b, true);
                    if (bookingTeam != null && !bookingTeam.asText().equals(o.path("team_id").asText())) continue;
                    if (!include.contains("bookings.car")) o.remove("car");
                    list.add(o);
                }
            }
            if (include.contains("app_user_notifications")) {
                ArrayNode list = a.putArray("app_user_notifications");
                for (ObjectNode n : where("notifications", n -> n.path("_user_id").asInt() == r.uid())) list.add(pub(n));
            }
            return data(a);
        });
        onGraphiti("GET", "/car_features", r -> {
            Map<String, JsonNode> features = new java.util.TreeMap<>();
            JsonNode team = filter(r, "available_in_team_id");
            for (ObjectNode car : where("cars", c -> isMember(r, c.path("team_id").asInt()) && (team == null || team.asText().equals(c.path("team_id").asText())))) {
                for (JsonNode cf : car.path("car_features")) features.put(cf.path("id").asText(), cf);
            }
            return data(features.values());
        });
        onGraphiti("GET", "/vehicle_categories", r -> data(where("vehicle_categories", c -> inScope(r, c.path("_team_id").asInt())).stream().map(this::pub).toList()));
        onGraphiti("GET", "/coupons/{code}", r -> {
            for (ObjectNode c : where("coupons", c -> c.path("_user_id").asInt() == r.uid() && c.path("code").asText().equalsIgnoreCase(r.p(0)))) {
                if (cents(c.get("leftover_value")) > 0 && timeOf(c, "valid_until") > System.currentTimeMillis()) return data(pub(c));
                throw r.invalid(null, "The coupon is used up or expired", "code", "already_used");
            }
            throw new Fail(404, r.err(null, "This code is unknown", "code", "unknown"));
        });
        onGraphiti("POST", "/reservations", r -> {
            Integer carId = r.integer("car_id");
            if (carId == null) throw r.invalid(null, "Vehicle is missing", "car_id", "required");
            ObjectNode car = carOf(r, carId);
            checkDriver(r);
            if (car.path("requires_terms_acceptance").asBoolean() && !r.bool("terms_acceptance")) {
                throw r.invalid(null, "Please accept the terms", "terms_acceptance", "required");
            }
            if (!where("reservations", x -> x.path("_user_id").asInt() == r.uid()).isEmpty()) {
                throw r.invalid(null, "You already hold a reservation", "base", "already_reserved");
            }
            long now = System.currentTimeMillis();
            if (!carFree(carId, now, now + RESERVATION_TIME, null, r.uid())) throw r.invalid(null, "The vehicle is not available", "base", "not_available");
            ObjectNode res = insert("reservations", obj("_user_id", r.uid(), "car_id", String.valueOf(carId), "is_private", r.bool("is_private"),
                    "from", iso(now), "until", iso(now + RESERVATION_TIME)));
            r.status = 201;
            return data(reservationOut(res, r, false));
        });
        onGraphiti("DELETE", "/reservations/{id}", r -> {
            ObjectNode res = byId("reservations", r.p(0));
            if (res == null || res.path("_user_id").asInt() != r.uid()) throw notFound(r, "Reservation");
            coll("reservations").remove(indexOf("reservations", res));
            return data(reservationOut(res, r, false));
        });
        onGraphiti("POST", "/free_floating/unlock_vehicle", r -> {
            Integer carId = r.integer("car_id");
            if (carId == null) throw r.invalid(null, "Vehicle is missing", "car_id", "required");
            ObjectNode car = carOf(r, carId);
            checkDriver(r);
            boolean isPrivate = r.bool("is_private");
            if (car.path("requires_terms_acceptance").asBoolean() && !r.bool("terms_acceptance")) {
                throw r.invalid(null, "Please accept the terms", "terms_acceptance", "required");
            }
            if (!car.path(isPrivate ? "private_bookings_allowed" : "commercial_bookings_allowed").asBoolean(true)) {
                throw r.invalid(null, "This vehicle can't be used " + (isPrivate ? "privately" : "commercially"), "is_private", "not_allowed");
            }
            payinSourceFor(r, r.integer("payin_source_id"));
            long now = System.currentTimeMillis();
            if (!carFree(carId, now, now + MINUTE, null, r.uid())) throw r.invalid(null, "The vehicle is not available", "base", "not_available");
            checkProximity(r, car);
            ObjectNode coupon = walletCoupon(r, r.str("coupon_code"), true);
            for (ObjectNode res : where("reservations", x -> x.path("_user_id").asInt() == r.uid() && x.path("car_id").asInt() == carId)) {
                coll("reservations").remove(indexOf("reservations", res));
            }
            ObjectNode b = obj("_user_id", r.uid(), "car_id", carId, "from", iso(now), "until", null, "state", "running", "is_private", isPrivate,
                    "started_at", iso(now), "start_mileage", car.path("car_state").path("mileage").asDouble(), "_free_floating", true,
                    "confirmation_id", token().substring(0, 10));
            if (coupon != null) b.put("_coupon_code", coupon.path("code").asText());
            b.set("pricing", pricing(car, now, now + MINUTE, 0, coupon));
            insert("bookings", b);
            b.set("_access", freshAccess(car, b));
            car.with("car_state").put("central_lock", "unlocked").put("immobilizer", "unlocked").put("updated_at", iso(now));
            r.status = 201;
            return data(bookingOut(r, b, true));
        });
    }

    // ------------------------------------------------------------------ the car library's cloud (CCom)

    /** How long a CCom access token is valid. */
    private static final long CCOM_TOKEN_TIME = HOUR;
    /** CCom access token → application secret and the end of its validity (epoch ms). */
    private final Map<String, Object[]> mCcomTokens = new HashMap<>();

    /** The cars with a landerel unit that the application secret opens. */
    private List<ObjectNode> ccomCars(String secret) {
        return where("cars", c -> secret != null && secret.equals(c.path("device_data").path("landerel").path("application_secret").asText(null)));
    }

    /** The application secret of the request's CCom token; 401 when the token is unknown or expired. */
    private String ccomSecret(Req r) {
        Object[] t = r.token == null ? null : mCcomTokens.get(r.token);
        if (t == null || (long) t[1] <= System.currentTimeMillis()) throw new Fail(401, obj("error_message", "Access token invalid or expired"));
        return (String) t[0];
    }

    /**
     * The car library's calls: an access token for the application secret, the reservations (bookings) of the
     * unit's user on its cars, the messages held for those cars, and log file uploads. A car's unit is known by
     * organisation_id and vehicle_id in its landerel device data.
     */
    private void ccom() {
        mRoutes.add(new Route("POST", "/ccom/token", false, r -> {
            String secret = r.str("app_key");
            if (ccomCars(secret).isEmpty()) throw new Fail(403, obj("error_message", "Unknown application"));
            String token = token();
            long until = System.currentTimeMillis() + CCOM_TOKEN_TIME;
            mCcomTokens.put(token, new Object[]{secret, until});
            return obj("access_token", token, "expires_at", until);
        }));
        mRoutes.add(new Route("GET", "/ccom/reservations", false, r -> {
            ArrayNode list = mMapper.createArrayNode();
            for (ObjectNode car : ccomCars(ccomSecret(r))) {
                JsonNode unit = car.path("device_data").path("landerel");
                if (!unit.has("organisation_id") || !unit.path("user_id").asText().equals(r.str("user_id"))) continue;
                for (ObjectNode b : where("bookings", b -> b.path("car_id").asInt() == car.path("id").asInt())) {
                    long until = timeOf(b, "until");
                    list.add(obj("id", b.path("id").asInt(), "state", active(b) ? "CREATED" : "DELETED", "begin", timeOf(b, "from"),
                            "end", until == Long.MAX_VALUE ? null : until, "oid", unit.path("organisation_id").asInt(),
                            "vid", unit.path("vehicle_id").asInt(), "vehicle_name", car.path("label").asText()));
                }
            }
            return obj("reservations", list);
        }));
        mRoutes.add(new Route("GET", "/ccom/messages", false, r -> {
            List<ObjectNode> cars = ccomCars(ccomSecret(r));
            Integer since = r.integer("since");
            List<String> ignored = List.of(r.str("ignored") == null ? new String[0] : r.str("ignored").split(","));
            ArrayNode list = mMapper.createArrayNode();
            for (ObjectNode m : where("ccom_messages", m -> m.path("id").path("id").asInt() >= (since == null ? 0 : since)
                    && !ignored.contains(m.path("id").path("id").asText()))) {
                for (ObjectNode car : cars) {
                    JsonNode unit = car.path("device_data").path("landerel");
                    if (unit.path("organisation_id").asInt(-1) == m.path("id").path("oid").asInt()
                            && unit.path("vehicle_id").asInt(-1) == m.path("id").path("vid").asInt()) list.add(pub(m));
                }
            }
            return obj("messages", list);
        }));
        mRoutes.add(new Route("POST", "/ccom/logfiles", false, r -> {
            String secret = ccomSecret(r);
            byte[] file = r.files.isEmpty() ? null : r.files.values().iterator().next();
            if (file == null) throw r.invalid(null, "Log file is missing", "file", "blank");
            String id = token();
            mFiles.put(id, file);
            insert("ccom_logfiles", obj("_secret", secret, "file_id", id, "size", file.length));
            return obj("id", id);
        }));
    }
}
