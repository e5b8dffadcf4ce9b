/*
 * Stand-in for the CarShare backend: a small REST server on loopback, in memory, for the tests and
 * the start command. Its users, cars, reviews and bookings come from the seed file
 * (resource "/carshare-seed.json"); the rules are our own, written from the app's callers.
 */
package com.ixvadex.carshare.server;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request is parsed into a Req, matched against ROUTES in their order, and answered by route
 * while holding this object's monitor. reset, pinFor and paymentSucceeded take the same monitor,
 * so the pool's handler threads never change the maps at the same time. An HttpError becomes its
 * own status with an errors array, and any other exception becomes a 500. reset and a first-time
 * login also make a Parse account for the user, whose username and password userJson hands back
 * only to that user.
 */
public class CarShareServer {

    public static final String STATE_PENDING_PAYMENT = "awaiting_payment_authorization";
    public static final String STATE_PAYMENT_IN_PROGRESS = "payment_in_progress";
    public static final String STATE_AWAITING_OWNER = "awaiting_owner_response";
    public static final String STATE_CONFIRMED = "confirmed";
    public static final String STATE_REJECTED = "rejected";
    public static final String STATE_CANCELLED = "cancelled";
    public static final String STATE_CANCELLED_WITH_PENALTY = "cancelled_with_penalty";
    static final List<String> ACTIVE_STATES = Arrays.asList(
            STATE_PENDING_PAYMENT, STATE_PAYMENT_IN_PROGRESS, STATE_AWAITING_OWNER, STATE_CONFIRMED);

    static final String DATE_TIME = "yyyy-MM-dd'T'HH:mm:ssZ";
    static final double INSURANCE_PER_HOUR = 8;
    static final double OWNER_SHARE = 0.8;
    static final long MS_PER_HOUR = 60L * 60 * 1000;

    /** Routes in the order they are tried: "*" is any one segment, "*.json" any segment ending so. */
    static final String[] ROUTES = {
        "POST /users/sessions",
        "GET /users/*.json",
        "GET /cars.json",
        "GET /cars/*.json",
        "GET /cars/*/reviews.json",
        "GET /cars/*/rental_prices.json",
        "GET /v2/cars/*/insurance_fee.json",
        "PUT /users/verifications/ask_for_verification",
        "PUT /users/verifications/verify",
        "PUT /users/eligibilities/verify",
        "POST /users/personal_documents",
        "POST /v2/users/renter_bookings.json",
        "GET /v2/users/renter_bookings.json",
        "GET /v2/users/bookings.json",
        "GET /users/renter_bookings/search.json",
        "GET /users/renter_bookings/*.json",
        "PUT /users/renter_bookings/*/submit_payment.json",
        "PUT /users/renter_bookings/*/payment_error.json",
        "PUT /users/renter_bookings/*/cancel.json",
        "PUT /users/bookings/*/accept.json",
        "PUT /users/bookings/*/reject.json",
        "PUT /users/bookings/*/cancel.json",
    };
    /** Routes answered without an auth_token. */
    static final List<String> PUBLIC_ROUTES = Arrays.asList(ROUTES[0], ROUTES[1], ROUTES[2], ROUTES[3],
            ROUTES[4], ROUTES[5]);

    private static CarShareServer sShared;

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final String mBaseUrl;
    /** Tokens and Parse passwords are made from the user id and this JVM's salt. */
    private final String mSalt = Long.toHexString(new Random().nextLong() & 0xffffffffffL);
    private final Random mRandom = new Random();

    private final Map<Integer, JSONObject> mUsers = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> mCars = new LinkedHashMap<Integer, JSONObject>();
    private final List<JSONObject> mReviews = new ArrayList<JSONObject>();
    private final Map<Integer, JSONObject> mBookings = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, String> mPins = new HashMap<Integer, String>();

    /** Starts once per JVM (class loader); the URL it sets must stay the same while the app runs. */
    public static synchronized CarShareServer shared() {
        if (sShared == null) {
            try {
                sShared = new CarShareServer();
            } catch (Exception e) {
                throw new RuntimeException("Unable to start the CarShare stand-in server", e);
            }
            System.setProperty("carshare.api.url", sShared.getBaseUrl());
            sShared.reset();
        }
        return sShared;
    }

    private CarShareServer() throws IOException, InterruptedException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "carshare-server");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        // The dispatcher thread takes the daemon flag of the thread that starts it, so the server
        // never keeps the JVM alive.
        Thread starter = new Thread(mServer::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api";
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Fresh state from the seed file, and a fresh Parse backend holding each seed user's account. */
    public synchronized void reset() {
        mUsers.clear();
        mCars.clear();
        mReviews.clear();
        mBookings.clear();
        mPins.clear();
        try {
            JSONObject seed = new JSONObject(readSeed());
            JSONArray users = seed.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                mUsers.put(u.getInt("user_id"), u);
            }
            JSONArray cars = seed.getJSONArray("cars");
            for (int i = 0; i < cars.length(); i++) {
                JSONObject c = cars.getJSONObject(i);
                mCars.put(c.getInt("car_id"), c);
            }
            JSONArray reviews = seed.getJSONArray("reviews");
            for (int i = 0; i < reviews.length(); i++) {
                mReviews.add(reviews.getJSONObject(i));
            }
            JSONArray bookings = seed.optJSONArray("bookings");
            for (int i = 0; bookings != null && i < bookings.length(); i++) {
                JSONObject b = bookings.getJSONObject(i);
                JSONObject car = mCars.get(b.getInt("car_id"));
                JSONObject booking = makeBooking(car, b.getInt("renter_id"),
                        b.getString("pickup_datetime"), b.getString("return_datetime"));
                booking.put("state", b.getString("state"));
                if (!b.isNull("request_custom_message")) {
                    booking.put("request_custom_message", b.getString("request_custom_message"));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to read the seed data", e);
        }
        Parse.resetBackend();
        for (JSONObject u : mUsers.values()) {
            createParseAccount(u);
        }
    }

    /** The PIN last made for that user by ask_for_verification, or null. */
    public synchronized String pinFor(int userId) {
        return mPins.get(userId);
    }

    /** The payment gateway's notice that the deposit was authorized. */
    public synchronized void paymentSucceeded(String bookingRef) {
        JSONObject b = findBookingByRef(bookingRef);
        if (b == null) {
            throw new IllegalArgumentException("No booking " + bookingRef);
        }
        String state = b.optString("state");
        if (!state.equals(STATE_PAYMENT_IN_PROGRESS) && !state.equals(STATE_PENDING_PAYMENT)) {
            throw new IllegalStateException("Booking " + bookingRef + " is " + state);
        }
        put(b, "state", STATE_AWAITING_OWNER);
    }

    private String readSeed() throws IOException {
        InputStream in = CarShareServer.class.getResourceAsStream("/carshare-seed.json");
        if (in == null) {
            throw new IOException("carshare-seed.json is not on the class path");
        }
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private void createParseAccount(JSONObject u) {
        int id = u.optInt("user_id");
        ParseUser parseUser = new ParseUser();
        parseUser.setUsername(parseUsername(id));
        parseUser.setPassword(parseToken(id));
        parseUser.put("userId", id);
        parseUser.put("fullName", u.optString("full_name", ""));
        try {
            parseUser.signUp();
        } catch (ParseException e) {
            throw new RuntimeException("Unable to make the Parse account of user " + id, e);
        }
    }

    String authToken(int userId) { return "tok" + userId + "-" + mSalt; }
    String parseUsername(int userId) { return "carshare_user_" + userId; }
    String parseToken(int userId) { return "pw" + userId + "-" + mSalt; }

    // ---------------------------------------------------------------- HTTP

    /** One request: its params (query, form, multipart text), JSON body, files and path captures. */
    static class Req {
        String method;
        String route;
        List<String> captures = new ArrayList<String>();
        Map<String, String> params = new HashMap<String, String>();
        JSONObject json = new JSONObject();
        Map<String, byte[]> files = new HashMap<String, byte[]>();

        String param(String key) {
            String v = params.get(key);
            if (v == null && json.has(key) && !json.isNull(key)) {
                v = json.optString(key);
            }
            return v;
        }

        String capture(int i) { return captures.get(i); }
    }

    /** Thrown by handlers for a 4xx answer with {"errors":[message]}. */
    static class HttpError extends RuntimeException {
        final int status;
        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            Req req = parse(ex);
            synchronized (this) {
                body = route(req);
            }
        } catch (HttpError e) {
            status = e.status;
            body = errors(e.getMessage());
        } catch (Exception e) {
            status = 500;
            body = errors(String.valueOf(e));
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static JSONObject errors(String message) {
        JSONObject o = new JSONObject();
        put(o, "errors", new JSONArray().put(message));
        return o;
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/api/")) {
            throw new HttpError(404, "Not found");
        }
        String[] segs = path.substring("/api/".length()).split("/", -1);
        for (String r : ROUTES) {
            req.captures.clear();
            if (matches(r, req.method, segs, req.captures)) {
                req.route = r;
                break;
            }
        }
        if (req.route == null) {
            throw new HttpError(404, "Not found");
        }
        parseForm(ex.getRequestURI().getRawQuery(), req.params);

        byte[] data = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase(Locale.US);
        if (data.length > 0) {
            // The app's JSON entities go out as text/plain, the entity's own type.
            if (type.startsWith("application/json") || type.startsWith("text/plain")) {
                try {
                    req.json = new JSONObject(decode(data));
                } catch (JSONException e) {
                    throw new HttpError(400, "Invalid JSON");
                }
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(data, StandardCharsets.US_ASCII), req.params);
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(data, type, ex.getRequestHeaders().getFirst("Content-Type"), req);
            }
        }
        return req;
    }

    private static boolean matches(String route, String method, String[] segs, List<String> captures) {
        String[] parts = route.split(" ");
        if (!parts[0].equals(method)) {
            return false;
        }
        String[] pattern = parts[1].substring(1).split("/");
        if (pattern.length != segs.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            String p = pattern[i];
            if (p.equals("*")) {
                captures.add(segs[i]);
            } else if (p.startsWith("*")) {
                String suffix = p.substring(1);
                if (!segs[i].endsWith(suffix)) {
                    return false;
                }
                captures.add(segs[i].substring(0, segs[i].length() - suffix.length()));
            } else if (!p.equals(segs[i])) {
                return false;
            }
        }
        return true;
    }

    /** UTF-8, or ISO-8859-1 when the bytes are not UTF-8 (the app's JSON entity uses the latter). */
    private static String decode(byte[] data) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            return new String(data, StandardCharsets.ISO_8859_1);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] data, String lowerType, String type, Req req) {
        int at = lowerType.indexOf("boundary=");
        if (at < 0) {
            throw new HttpError(400, "No multipart boundary");
        }
        String boundary = type.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(data, crlf2, start);
            int next = indexOf(data, delim, start);
            if (headEnd < 0 || next < 0 || headEnd > next) {
                break;
            }
            String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next - 2; // the CRLF before the delimiter
            byte[] content = Arrays.copyOfRange(data, headEnd + 4, Math.max(headEnd + 4, contentEnd));
            String name = headerAttribute(head, "name");
            if (name != null) {
                if (headerAttribute(head, "filename") != null) {
                    req.files.put(name, content);
                } else {
                    req.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerAttribute(String head, String attr) {
        for (String piece : head.split("[;\r\n]")) {
            String p = piece.trim();
            if (p.startsWith(attr + "=")) {
                return p.substring(attr.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- endpoints

    private Object route(Req req) throws JSONException {
        JSONObject me = null;
        if (!PUBLIC_ROUTES.contains(req.route)) {
            me = userForToken(req.param("auth_token"));
            if (me == null) {
                throw new HttpError(401, "Unauthorized");
            }
        }
        switch (req.route) {
            case "POST /users/sessions":
                return login(req);
            case "GET /users/*.json": {
                JSONObject u = mUsers.get(toInt(req.capture(0)));
                if (u == null) {
                    throw new HttpError(404, "User not found");
                }
                return userJson(u, u == userForToken(req.param("auth_token")));
            }
            case "GET /cars.json": {
                JSONArray cars = new JSONArray();
                for (JSONObject c : mCars.values()) {
                    cars.put(carJson(c));
                }
                return new JSONObject().put("cars", cars);
            }
            case "GET /cars/*.json":
                return carJson(car(req.capture(0)));
            case "GET /cars/*/reviews.json": {
                JSONObject car = car(req.capture(0));
                JSONArray reviews = new JSONArray();
                for (JSONObject r : mReviews) {
                    if (r.optInt("car_id") == car.optInt("car_id")) {
                        reviews.put(r);
                    }
                }
                return reviews;
            }
            case "GET /cars/*/rental_prices.json": {
                JSONObject car = car(req.capture(0));
                long ms = period(req.param("pickup_datetime"), req.param("return_datetime"));
                return new JSONArray().put(rentalPrice(car, ms));
            }
            case "GET /v2/cars/*/insurance_fee.json": {
                car(req.capture(0));
                long ms = period(req.param("pickup_datetime"), req.param("return_datetime"));
                return new JSONObject().put("insurance_fee", insuranceFee(ms));
            }
            case "PUT /users/verifications/ask_for_verification": {
                String phone = nested(req, "user", "phone_number");
                if (phone == null || phone.trim().isEmpty()) {
                    throw new HttpError(422, "Phone number can't be blank");
                }
                me.put("phone_number", phone.trim());
                mPins.put(me.getInt("user_id"), String.format("%04d", mRandom.nextInt(10000)));
                return new JSONObject().put("phone_number", phone.trim());
            }
            case "PUT /users/verifications/verify": {
                String pin = mPins.get(me.getInt("user_id"));
                if (pin == null || !pin.equals(nested(req, "user", "verification_code"))) {
                    throw new HttpError(422, "Invalid verification code");
                }
                me.put("phone_number_verified", true);
                return userJson(me, true);
            }
            case "PUT /users/eligibilities/verify":
                return verifyEligibility(req, me);
            case "POST /users/personal_documents": {
                for (String f : new String[] {"hkid_document", "address_proof_document", "driving_license_document"}) {
                    byte[] content = req.files.get(f);
                    if (content == null || content.length == 0) {
                        throw new HttpError(422, "All three documents are required");
                    }
                }
                me.put("document_hkid_uploaded", true);
                me.put("document_address_proof_uploaded", true);
                me.put("document_driving_license_uploaded", true);
                return userJson(me, true);
            }
            case "POST /v2/users/renter_bookings.json":
                return createBooking(req, me);
            case "GET /v2/users/renter_bookings.json":
                return new JSONObject().put("renter_bookings", bookings(me.getInt("user_id"), -1, -1, false));
            case "GET /v2/users/bookings.json":
                return new JSONObject().put("bookings", bookings(-1, me.getInt("user_id"), -1, false));
            case "GET /users/renter_bookings/search.json": {
                int carId = toInt(req.param("car_id"));
                boolean active = "true".equals(req.param("active"));
                return new JSONObject().put("renter_bookings", bookings(me.getInt("user_id"), -1, carId, active));
            }
            case "GET /users/renter_bookings/*.json":
                return new JSONObject().put("renter_booking", bookingJson(renterBooking(me, mBookings.get(toInt(req.capture(0))))));
            case "PUT /users/renter_bookings/*/submit_payment.json": {
                JSONObject b = renterBooking(me, findBookingByRef(req.capture(0)));
                requireState(b, STATE_PENDING_PAYMENT, STATE_PAYMENT_IN_PROGRESS);
                b.put("state", STATE_PAYMENT_IN_PROGRESS);
                return new JSONObject().put("booking", bookingJson(b));
            }
            case "PUT /users/renter_bookings/*/payment_error.json": {
                JSONObject b = renterBooking(me, findBookingByRef(req.capture(0)));
                if (!b.optString("secure_hash").equals(req.param("secure_hash"))) {
                    throw new HttpError(422, "Invalid secure hash");
                }
                requireState(b, STATE_PENDING_PAYMENT, STATE_PAYMENT_IN_PROGRESS);
                b.put("state", STATE_PENDING_PAYMENT);
                b.put("payment_error_message", req.param("error_message"));
                return new JSONObject().put("booking", bookingJson(b));
            }
            case "PUT /users/renter_bookings/*/cancel.json": {
                JSONObject b = renterBooking(me, mBookings.get(toInt(req.capture(0))));
                String state = requireState(b, STATE_PENDING_PAYMENT, STATE_PAYMENT_IN_PROGRESS,
                        STATE_AWAITING_OWNER, STATE_CONFIRMED);
                b.put("state", state.equals(STATE_CONFIRMED) ? STATE_CANCELLED_WITH_PENALTY : STATE_CANCELLED);
                return new JSONObject().put("booking", bookingJson(b));
            }
            case "PUT /users/bookings/*/accept.json":
                return ownerAction(me, req.capture(0), STATE_CONFIRMED, STATE_AWAITING_OWNER);
            case "PUT /users/bookings/*/reject.json":
                return ownerAction(me, req.capture(0), STATE_REJECTED, STATE_AWAITING_OWNER);
            case "PUT /users/bookings/*/cancel.json":
                return ownerAction(me, req.capture(0), STATE_CANCELLED, STATE_AWAITING_OWNER, STATE_CONFIRMED);
            default:
                throw new HttpError(404, "Not found");
        }
    }

    private JSONObject login(Req req) throws JSONException {
        JSONObject in = req.json.optJSONObject("user");
        String fbUid = in == null || in.isNull("fb_uid") ? null : in.optString("fb_uid").trim();
        if (fbUid == null || fbUid.isEmpty()) {
            throw new HttpError(422, "Facebook user id is missing");
        }
        for (JSONObject u : mUsers.values()) {
            if (fbUid.equals(u.optString("fb_uid"))) {
                return userJson(u, true);
            }
        }
        int id = 1;
        for (int k : mUsers.keySet()) {
            id = Math.max(id, k + 1);
        }
        JSONObject u = new JSONObject();
        u.put("user_id", id);
        u.put("full_name", in.optString("full_name", ""));
        u.put("email", in.optString("email", ""));
        u.put("fb_uid", fbUid);
        u.put("joined", LocalDate.now().toString());
        u.put("bio", "");
        u.put("location", JSONObject.NULL);
        u.put("car_id", JSONObject.NULL);
        for (String flag : new String[] {"phone_number_verified", "occupation_verified", "document_hkid_uploaded",
                "document_address_proof_uploaded", "document_driving_license_uploaded", "approved"}) {
            u.put(flag, false);
        }
        mUsers.put(id, u);
        createParseAccount(u);
        return userJson(u, true);
    }

    private JSONObject verifyEligibility(Req req, JSONObject me) throws JSONException {
        String employer = req.param("current_employer");
        String jobTitle = req.param("job_title");
        if (employer == null || employer.trim().isEmpty() || jobTitle == null || jobTitle.trim().isEmpty()) {
            throw new HttpError(422, "Current employer and job title are required");
        }
        JSONObject answers = req.json.optJSONObject("user");
        if (answers == null) {
            throw new HttpError(422, "Please answer all the questions");
        }
        for (int q = 1; q <= 7; q++) {
            if (!answers.has("answer_" + q)) {
                throw new HttpError(422, "Please answer all the questions");
            }
            int a = answers.optInt("answer_" + q, -1);
            if ((q <= 2 && a != 1) || (q >= 3 && q <= 6 && a != 0)) {
                throw new HttpError(422, "You are not eligible for the insurance");
            }
        }
        me.put("current_employer", employer.trim());
        me.put("job_title", jobTitle.trim());
        me.put("occupation_verified", true);
        return userJson(me, true);
    }

    private JSONObject createBooking(Req req, JSONObject me) throws JSONException {
        JSONObject in = req.json.optJSONObject("booking");
        if (in == null) {
            throw new HttpError(422, "Booking details are missing");
        }
        JSONObject car = car(in.optString("car_id"));
        period(in.optString("pickup_datetime", null), in.optString("return_datetime", null));
        if (car.getJSONObject("owner").optInt("user_id") == me.getInt("user_id")) {
            throw new HttpError(422, "You cannot rent your own car");
        }
        JSONObject b = makeBooking(car, me.getInt("user_id"), in.getString("pickup_datetime"),
                in.getString("return_datetime"));
        b.put("estimated_mileage", in.optInt("estimated_mileage", 0));
        return new JSONObject().put("booking", bookingJson(b));
    }

    /** A new booking awaiting payment, stored under the next id. */
    private JSONObject makeBooking(JSONObject car, int renterId, String pickup, String ret) throws JSONException {
        long ms = period(pickup, ret);
        int id = 1;
        for (int k : mBookings.keySet()) {
            id = Math.max(id, k + 1);
        }
        double rental = rentalPrice(car, ms);
        double insurance = insuranceFee(ms);
        long amount = Math.round(rental + insurance);
        String ref = String.format("CS%06d", 100000 + id);
        JSONObject b = new JSONObject();
        b.put("id", id);
        b.put("booking_ref", ref);
        b.put("state", STATE_PENDING_PAYMENT);
        b.put("car_id", car.getInt("car_id"));
        b.put("renter_id", renterId);
        b.put("pickup_datetime", pickup);
        b.put("return_datetime", ret);
        b.put("rental_fee", rental);
        b.put("insurance_fee", insurance);
        b.put("owner_profit", Math.round(rental * OWNER_SHARE * 100) / 100.0);
        b.put("authorize_amount", amount);
        b.put("secure_hash", sha1(ref + amount));
        b.put("request_custom_message", JSONObject.NULL);
        b.put("hourly_rate", car.optInt("hourly_rate"));
        b.put("daily_rate", car.optInt("daily_rate"));
        mBookings.put(id, b);
        return b;
    }

    private JSONObject ownerAction(JSONObject me, String bookingId, String newState, String... fromStates)
            throws JSONException {
        JSONObject b = mBookings.get(toInt(bookingId));
        if (b == null) {
            throw new HttpError(404, "Booking not found");
        }
        JSONObject car = mCars.get(b.getInt("car_id"));
        if (car.getJSONObject("owner").optInt("user_id") != me.getInt("user_id")) {
            throw new HttpError(403, "This booking is not for your car");
        }
        requireState(b, fromStates);
        b.put("state", newState);
        return new JSONObject().put("booking", bookingJson(b));
    }

    /** Bookings filtered by renter, by the owner of the car, by car (-1: any), and active states. */
    private JSONArray bookings(int renterId, int ownerId, int carId, boolean activeOnly) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject b : mBookings.values()) {
            JSONObject car = mCars.get(b.getInt("car_id"));
            if ((renterId == -1 || b.getInt("renter_id") == renterId)
                    && (ownerId == -1 || car.getJSONObject("owner").optInt("user_id") == ownerId)
                    && (carId == -1 || b.getInt("car_id") == carId)
                    && (!activeOnly || ACTIVE_STATES.contains(b.optString("state")))) {
                out.put(bookingJson(b));
            }
        }
        return out;
    }

    private JSONObject renterBooking(JSONObject me, JSONObject b) throws JSONException {
        if (b == null || b.getInt("renter_id") != me.getInt("user_id")) {
            throw new HttpError(404, "Booking not found");
        }
        return b;
    }

    private JSONObject findBookingByRef(String ref) {
        for (JSONObject b : mBookings.values()) {
            if (b.optString("booking_ref").equals(ref)) {
                return b;
            }
        }
        return null;
    }

    private static String requireState(JSONObject b, String... states) {
        String state = b.optString("state");
        if (!Arrays.asList(states).contains(state)) {
            throw new HttpError(422, "This booking is " + state.replace('_', ' ') + " and cannot be changed");
        }
        return state;
    }

    // ---------------------------------------------------------------- rules and JSON

    /** Milliseconds from pickup to return; 422 when unreadable or when return is not after pickup. */
    private static long period(String pickup, String ret) {
        long p;
        long r;
        try {
            SimpleDateFormat f = new SimpleDateFormat(DATE_TIME, Locale.US);
            p = f.parse(pickup).getTime();
            r = f.parse(ret).getTime();
        } catch (Exception e) {
            throw new HttpError(422, "Invalid pickup or return time");
        }
        if (r <= p) {
            throw new HttpError(422, "Return time must be after pickup time");
        }
        return r - p;
    }

    /** Full days at the daily rate, plus the started hours left at the hourly rate, at most a day's. */
    static double rentalPrice(JSONObject car, long ms) {
        long hours = (ms + MS_PER_HOUR - 1) / MS_PER_HOUR;
        int daily = car.optInt("daily_rate");
        return (hours / 24) * daily + Math.min((hours % 24) * car.optInt("hourly_rate"), daily);
    }

    /** A fixed fee per started hour. */
    static double insuranceFee(long ms) {
        return ((ms + MS_PER_HOUR - 1) / MS_PER_HOUR) * INSURANCE_PER_HOUR;
    }

    private JSONObject userForToken(String token) {
        if (token == null) {
            return null;
        }
        for (Map.Entry<Integer, JSONObject> e : mUsers.entrySet()) {
            if (authToken(e.getKey()).equals(token)) {
                return e.getValue();
            }
        }
        return null;
    }

    private JSONObject userJson(JSONObject u, boolean own) throws JSONException {
        JSONObject out = new JSONObject(u.toString());
        int id = u.getInt("user_id");
        if (!own) {
            for (String key : new String[] {"email", "phone_number", "current_employer", "job_title"}) {
                out.remove(key);
            }
        } else {
            out.put("auth_token", authToken(id));
            out.put("parse_username", parseUsername(id));
            out.put("parse_token", parseToken(id));
        }
        return out;
    }

    private JSONObject car(String id) {
        JSONObject c = mCars.get(toInt(id));
        if (c == null) {
            throw new HttpError(404, "Car not found");
        }
        return c;
    }

    /** The car as stored, with its owner's current name and Facebook id. */
    private JSONObject carJson(JSONObject c) throws JSONException {
        JSONObject out = new JSONObject(c.toString());
        JSONObject owner = mUsers.get(c.getJSONObject("owner").optInt("user_id"));
        if (owner != null) {
            out.put("owner", new JSONObject().put("user_id", owner.getInt("user_id"))
                    .put("fb_uid", owner.opt("fb_uid")).put("full_name", owner.opt("full_name")));
        }
        return out;
    }

    private JSONObject bookingJson(JSONObject b) throws JSONException {
        JSONObject out = new JSONObject(b.toString());
        out.put("car", carJson(mCars.get(b.getInt("car_id"))));
        JSONObject renter = mUsers.get(b.getInt("renter_id"));
        out.put("renter_full_name", renter == null ? JSONObject.NULL : renter.opt("full_name"));
        out.put("renter_fb_uid", renter == null ? JSONObject.NULL : renter.opt("fb_uid"));
        return out;
    }

    private static String nested(Req req, String object, String key) {
        JSONObject o = req.json.optJSONObject(object);
        return o == null || o.isNull(key) ? null : o.optString(key);
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static String sha1(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
