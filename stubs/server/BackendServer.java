/*
 * Stand-in of the ride service's backend (the REST API of service/RestService) and of Google's
 * Directions web API: a small in-memory HTTP server on 127.0.0.1. Its answers are computed from
 * the requests it gets and from the seed data in seed.json beside this file. The wallet (Paytm)
 * part is a billing and sign-in service here: it answers "not linked" and never links an account.
 *
 * Start from the command line:  java -cp <classes>:<gson.jar> server.BackendServer [port]
 * Start from a test:            BackendServer server = BackendServer.start(0);  ... server.stop();
 * Point the app at it:          RestClient.currentUrl = MapsCommon.baseUrl = server.baseUrl();
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The backend stand-in. All state is in memory and guarded by this object's lock; the accessors
 * below return live objects (copies of the lists) for tests to check what was stored.
 */
public class BackendServer {

    /** A rider account. */
    public static class User {
        public String id;
        public String name;
        public String email;
        public String phone;
        public String password;
        public String serviceProvider;
        public String referralCode;
        /** The referral code this user signed up with, once validated. */
        public String referredBy;
        public boolean otpVerified;
        public boolean policyAccepted;
        public String fcmToken;
        /** Uploaded avatar: the part's file name, its size and its bytes. */
        public String avatarName;
        public long avatarSize;
        public byte[] avatar;
        /** Referral bonus points, redeemable on rides. */
        public double bonus;
        public final List<Contact> sos = new ArrayList<>();
        public String sosTime;
    }

    /** An SOS contact. */
    public static class Contact {
        public String name;
        public String number;
    }

    /** A booking, from the request to the bill. */
    public static class Order {
        public String id;
        public String orderId;
        public String userId;
        /** processing, scheduled, accepted, arrived, start_ride, end_ride, rider_canceled. */
        public String status;
        public boolean prebooked;
        public String category;
        public String vendorId;
        public String productId;
        public String paymentMethod;
        public String passengers;
        public String coupon;
        public boolean applyBonus;
        public String outstation;
        public boolean packageBooking;
        public String packageId;
        public String packageName;
        public String tripTime;
        public String createdAt;
        public String updatedAt;
        public String startAddress;
        public String dropAddress;
        /** [lat, lng]; destination may be null. */
        public double[] pickup;
        public double[] destination;
        public double[] cabStart;
        public double[] cabLocation;
        public JsonObject driver;
        public JsonObject vehicle;
        public String tripOtp;
        /** The server's fare estimate, as text. */
        public String estimate;
        /** The fare the rider booked at (the request's trip_estimation), as text. */
        public String bookedEstimate;
        public JsonObject bill;
        public String receipt;
        public final Map<String, String> rideTimes = new LinkedHashMap<>();
        public final List<String> cancelReasons = new ArrayList<>();
        /** Who changed the drop point last ("rider"). */
        public String changedBy;
        public Double rating;
        public String feedback;
    }

    /** A rating and feedback sent after a ride. */
    public static class Feedback {
        public String userId;
        public String requestId;
        public double rating;
        public String feedback;
    }

    /** An error answer: the HTTP code and {"message": ...}. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    final JsonObject seed;
    private final Rides rides = new Rides(this);
    private final Random random = new Random();
    final Map<String, User> usersById = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, String> otps = new LinkedHashMap<>();
    final List<Order> orders = new ArrayList<>();
    private final List<Feedback> feedback = new ArrayList<>();
    private int ids;
    /** "http://host:port/" of the request being answered, for absolute image URLs. */
    private String base;

    private BackendServer(int port, JsonObject seed) throws IOException {
        this.seed = seed;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, loadSeed());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = start(port);
        System.out.println("Backend stand-in listening on " + server.baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/", the value for RestClient.currentUrl and MapsCommon.baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    // ---- what the tests can check -----------------------------------------------------------

    public synchronized List<User> users() {
        return new ArrayList<>(usersById.values());
    }

    /** The user with this email or phone, or null. */
    public synchronized User user(String emailOrPhone) {
        for (User u : usersById.values()) {
            if (emailOrPhone.equalsIgnoreCase(u.email) || emailOrPhone.trim().equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    /** The OTP codes not yet used, by mobile number. */
    public synchronized Map<String, String> otpCodes() {
        return new LinkedHashMap<>(otps);
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders);
    }

    /** The order with this booking id or order number, or null. */
    public synchronized Order order(String id) {
        for (Order o : orders) {
            if (o.id.equals(id) || o.orderId.equals(id)) {
                return o;
            }
        }
        return null;
    }

    public synchronized List<Feedback> feedback() {
        return new ArrayList<>(feedback);
    }

    /** The live seed data; a test may change it (e.g. app_version) before the app asks. */
    public JsonObject seed() {
        return seed;
    }

    // ---- seed -------------------------------------------------------------------------------

    /** seed.json from the classpath (server/seed.json), else stubs/server/seed.json from the working dir. */
    static JsonObject loadSeed() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            Path file = Paths.get("stubs", "server", "seed.json");
            if (!Files.exists(file)) {
                throw new IOException("seed.json not found on the classpath (server/seed.json) nor at "
                        + file.toAbsolutePath());
            }
            in = Files.newInputStream(file);
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    // ---- HTTP -------------------------------------------------------------------------------

    /** One request, parsed. */
    static final class Req {
        String method;
        String[] segments;
        Map<String, String> query = new LinkedHashMap<>();
        byte[] body;
        String contentType;
        String auth;
        final List<String> params = new ArrayList<>();

        /** Matches "METHOD /a/*\/c"; each * is captured into params. */
        boolean is(String m, String pattern) {
            if (!method.equals(m)) {
                return false;
            }
            String[] p = pattern.substring(1).split("/");
            if (p.length != segments.length) {
                return false;
            }
            params.clear();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) {
                    params.add(segments[i]);
                } else if (!p[i].equals(segments[i])) {
                    return false;
                }
            }
            return true;
        }

        String param(int i) {
            return params.get(i);
        }

        JsonObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return new JsonObject();
            }
            JsonElement e = JsonParser.parseString(text);
            if (!e.isJsonObject()) {
                throw new Fail(400, "a JSON object is expected");
            }
            return e.getAsJsonObject();
        }

        Map<String, String> form() {
            return decode(new String(body, StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> decode(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return out;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        int code;
        byte[] out;
        String type = "application/json; charset=utf-8";
        Req r = new Req();
        try (InputStream in = ex.getRequestBody()) {
            r.body = in.readAllBytes();
        }
        r.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String[] raw = path.substring(1).split("/");
        r.segments = new String[raw.length];
        for (int i = 0; i < raw.length; i++) {
            r.segments[i] = URLDecoder.decode(raw[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        r.query = decode(ex.getRequestURI().getRawQuery());
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        r.auth = ex.getRequestHeaders().getFirst("Authorization");
        String host = ex.getRequestHeaders().getFirst("Host");
        synchronized (this) {
            base = host != null ? "http://" + host + "/" : baseUrl();
            try {
                Object reply = route(r);
                code = 200;
                if (reply instanceof byte[]) {
                    out = (byte[]) reply;
                    boolean png = out.length > 3 && out[1] == 'P' && out[2] == 'N' && out[3] == 'G';
                    type = png ? "image/png" : "image/jpeg";
                } else if (reply instanceof String) {
                    out = ((String) reply).getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                } else {
                    out = GSON.toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8);
                }
            } catch (Fail f) {
                code = f.code;
                out = GSON.toJson(message(f.getMessage())).getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                e.printStackTrace();
                code = 500;
                out = GSON.toJson(message("Server error: " + e)).getBytes(StandardCharsets.UTF_8);
            }
        }
        System.out.println("[backend] " + r.method + " " + ex.getRequestURI() + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    /** Every endpoint of RestService, the Directions web API, and the images it hands out. */
    private Object route(Req r) {
        // accounts
        if (r.is("POST", "/user/signup")) return signUp(r.json());
        if (r.is("POST", "/user/signin") || r.is("POST", "/appLogin")) return signIn(r.json());
        if (r.is("POST", "/user/otp/*")) return sendOtp(r.param(0));
        if (r.is("POST", "/user/verify/otp")) return verifyOtp(r.json());
        if (r.is("POST", "/user/recover/*")) return recover(r.param(0));
        if (r.is("GET", "/user/validate/*")) return validateReferral(me(r), r.param(0));
        if (r.is("GET", "/user/profile")) return profile(me(r));
        if (r.is("PUT", "/user")) return updateUser(me(r), r.json());
        if (r.is("POST", "/user/update/fcmtoken")) return fcmToken(me(r), r.form());
        if (r.is("POST", "/user/avatar")) return avatar(me(r), r);
        if (r.is("POST", "/user/sos")) return saveSos(me(r), r.json());
        if (r.is("GET", "/user/sos")) return sosList(me(r));
        if (r.is("GET", "/user/status/*/*")) return status(optionalMe(r), r.param(0), r.param(1));
        // content
        if (r.is("GET", "/user/android/version")) return seed.get("app_version").deepCopy();
        if (r.is("GET", "/user/android/get/activecities")) return activeCities();
        if (r.is("GET", "/getAllServiceProvider")) return serviceProviders();
        if (r.is("GET", "/user/help")) return content("Help", "help_html");
        if (r.is("GET", "/user/policy")) return content("Terms of use", "policy_html");
        if (r.is("GET", "/user/ads")) return ads();
        if (r.is("POST", "/user/offers")) return offers(r.json());
        if (r.is("GET", "/veldavel/user/coupon")) return coupons(r.query);
        if (r.is("GET", "/coupon/verify/*")) return verifyCoupon(r.param(0));
        if (r.is("GET", "/veldavel/user/applybonus")) return applyBonus(me(r), r.query);
        // cabs, bookings, rides
        if (r.is("POST", "/veldavel/user/cab/search")) return rides.search(r.json(), false);
        if (r.is("POST", "/user/prebook/search")) return rides.search(r.json(), true);
        if (r.is("POST", "/veldavel/user/prebook/cablist")) return rides.cabList(r.json());
        if (r.is("GET", "/tariff/CabCategoryList")) return rides.allTariffs();
        if (r.is("POST", "/user/booknow")) return Rides.bookNow(rides.book(me(r), r.json(), false));
        if (r.is("POST", "/user/prebook/request")) return Rides.bookNow(rides.book(me(r), r.json(), true));
        if (r.is("POST", "/bookRequest")) return rides.bookRequest(me(r), r.json());
        if (r.is("POST", "/user/tripdata")) return rides.tripData(me(r), r.json());
        if (r.is("GET", "/trackBookRequest/*")) return rides.track(me(r), r.param(0));
        if (r.is("POST", "/cancelBooking/*")) return rides.cancel(me(r), r.param(0), r.json());
        if (r.is("GET", "/user/prebook/cancel/*")) return rides.cancelPrebook(me(r), r.param(0));
        if (r.is("POST", "/trip/locations")) return rides.setLocations(me(r), r.json());
        if (r.is("POST", "/user/feedback")) return saveFeedback(me(r), r.form());
        if (r.is("GET", "/user/ride/history")) return rides.history(me(r));
        if (r.is("POST", "/driver/directions")) return rides.routeData(r.json());
        if (r.is("GET", "/maps/api/directions/json")) return rides.directions(r.query);
        // wallet: billing, never links
        if (r.is("POST", "/veldavel/paytm/sendOTP")) return paytmSendOtp(r.form());
        if (r.is("POST", "/veldavel/paytm/validateOTP")) return paytmValidateOtp(r.form());
        if (r.is("GET", "/veldavel/paytm/signOut")) return message("No Paytm wallet is linked to this account");
        if (r.is("POST", "/veldavel/paytm/addMoney")) return paytmAddMoney(r.json());
        // images named in the answers
        if (r.is("GET", "/img/*")) return png(48, 48, r.param(0).hashCode());
        if (r.is("GET", "/avatar/*")) return avatarBytes(r.param(0));
        throw new Fail(404, "No such endpoint: " + r.method + " /" + String.join("/", r.segments));
    }

    // ---- helpers ----------------------------------------------------------------------------

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return null;
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String now() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
    }

    static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A seed path such as "/img/x.png" made absolute on this server. */
    String abs(String path) {
        return path != null && path.startsWith("/") ? base + path.substring(1) : path;
    }

    String newId() {
        ids++;
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, (long) ids * 7919 + random.nextInt(1000));
    }

    private User me(Req r) {
        User u = optionalMe(r);
        if (u == null) {
            throw new Fail(401, "Please sign in again");
        }
        return u;
    }

    private User optionalMe(Req r) {
        if (r.auth == null || !r.auth.toLowerCase().startsWith("bearer ")) {
            return null;
        }
        String userId = tokens.get(r.auth.substring(7).trim());
        return userId == null ? null : usersById.get(userId);
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    // ---- accounts ---------------------------------------------------------------------------

    private JsonObject login(User u, boolean newUser, String message) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("name", u.name);
        o.addProperty("email", u.email);
        o.addProperty("phone", u.phone);
        if (u.avatar != null) {
            o.addProperty("image_url", avatarUrl(u));
        }
        o.addProperty("otp_verified", u.otpVerified);
        o.addProperty("new_user", newUser);
        o.addProperty("message", message);
        return o;
    }

    private JsonObject signUp(JsonObject body) {
        String name = trim(str(body, "name"));
        String email = trim(str(body, "email"));
        String phone = trim(str(body, "phone"));
        String password = str(body, "password");
        if (name == null || name.isEmpty() || email == null || email.isEmpty() || phone == null || phone.isEmpty()
                || password == null || password.isEmpty()) {
            throw new Fail(400, "Name, email, phone and password are required");
        }
        if (user(email) != null || user(phone) != null) {
            throw new Fail(409, "An account with this email or phone already exists");
        }
        User u = new User();
        u.id = newId();
        u.name = name;
        u.email = email;
        u.phone = phone;
        u.password = password;
        u.serviceProvider = str(body, "cab_service_provider");
        u.referralCode = referralCode(name);
        usersById.put(u.id, u);
        return login(u, true, "Welcome, " + name);
    }

    private String referralCode(String name) {
        String letters = name.toUpperCase().replaceAll("[^A-Z]", "");
        letters = (letters + "XXXX").substring(0, 4);
        while (true) {
            String code = letters + (1000 + random.nextInt(9000));
            boolean used = false;
            for (User u : usersById.values()) {
                used |= code.equals(u.referralCode);
            }
            if (!used) {
                return code;
            }
        }
    }

    private JsonObject signIn(JsonObject body) {
        String email = trim(str(body, "email"));
        String phone = trim(str(body, "phone"));
        String password = str(body, "password");
        if ((email == null && phone == null) || password == null) {
            throw new Fail(400, "Email or phone, and password, are required");
        }
        User u = user(email != null ? email : phone);
        if (u == null || !u.password.equals(password)) {
            throw new Fail(401, "Invalid username or password");
        }
        return login(u, false, "Signed in");
    }

    /** A 5-digit code per request, "sent" by printing it (the SMS gateway's stand-in). */
    private JsonObject sendOtp(String mobile) {
        String phone = mobile.trim();
        if (user(phone) == null) {
            throw new Fail(404, "No account with this phone number");
        }
        String code = String.valueOf(10000 + random.nextInt(90000));
        otps.put(phone, code);
        System.out.println("[sms] to " + phone + ": your OTP is " + code);
        return message("OTP sent to " + phone);
    }

    private JsonObject verifyOtp(JsonObject body) {
        String phone = trim(str(body, "mobile"));
        String otp = trim(str(body, "otp"));
        if (phone == null || otp == null || !otp.equals(otps.get(phone))) {
            throw new Fail(400, "Invalid OTP");
        }
        otps.remove(phone);
        User u = user(phone);
        if (u != null) {
            u.otpVerified = true;
        }
        return message("Phone number verified");
    }

    /** A temporary password, "sent" by printing it. */
    private JsonObject recover(String mobile) {
        User u = user(mobile.trim());
        if (u == null) {
            throw new Fail(404, "No account with this phone number");
        }
        u.password = Integer.toString(100000 + random.nextInt(900000));
        System.out.println("[sms] to " + u.phone + ": your temporary password is " + u.password);
        return message("A temporary password has been sent to " + u.phone);
    }

    private JsonObject validateReferral(User me, String code) {
        code = code.trim().toUpperCase();
        if (code.equals(me.referralCode)) {
            throw new Fail(400, "You cannot use your own referral code");
        }
        if (me.referredBy != null) {
            throw new Fail(400, "A referral code has already been applied");
        }
        User referrer = null;
        for (User u : usersById.values()) {
            if (code.equals(u.referralCode)) {
                referrer = u;
            }
        }
        if (referrer == null) {
            throw new Fail(404, "Invalid referral code");
        }
        JsonObject referral = seed.getAsJsonObject("referral");
        double newUser = referral.get("new_user_benefit").getAsDouble();
        me.referredBy = code;
        me.bonus += newUser;
        referrer.bonus += referral.get("referrer_benefit").getAsDouble();
        JsonObject o = message("Referral code applied. You get a bonus of " + (long) newUser + " points.");
        o.addProperty("bonus", me.bonus);
        return o;
    }

    private String avatarUrl(User u) {
        return base + "avatar/" + u.id + "?v=" + u.avatarSize;
    }

    private JsonObject profile(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("name", u.name);
        o.addProperty("email", u.email);
        o.addProperty("phone", u.phone);
        o.addProperty("type", "custom");
        if (u.avatar != null) {
            o.addProperty("image_url", avatarUrl(u));
        }
        o.addProperty("referral_code", u.referralCode);
        o.addProperty("otp_verified", u.otpVerified);
        o.addProperty("policy_accepted", u.policyAccepted);
        return o;
    }

    private JsonObject updateUser(User u, JsonObject body) {
        if (body.has("policy_accepted")) {
            u.policyAccepted = body.get("policy_accepted").getAsBoolean();
        }
        JsonObject o = message("Profile updated");
        o.addProperty("policy_accepted", u.policyAccepted);
        return o;
    }

    private JsonObject fcmToken(User u, Map<String, String> form) {
        String token = form.get("fcm_token");
        if (token == null || token.isEmpty()) {
            throw new Fail(400, "fcm_token is required");
        }
        u.fcmToken = token;
        return message("Push token updated");
    }

    /** Multipart upload: the part named "avatar" (or the first with a file name). */
    private JsonObject avatar(User u, Req r) {
        String ct = r.contentType == null ? "" : r.contentType;
        int b = ct.indexOf("boundary=");
        if (!ct.startsWith("multipart/") || b < 0) {
            throw new Fail(400, "A multipart upload is expected");
        }
        String boundary = ct.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.body;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd > 0 && headerEnd < next) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                String disposition = "";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-disposition:")) {
                        disposition = line;
                    }
                }
                String partName = attribute(disposition, "name");
                String fileName = attribute(disposition, "filename");
                if ("avatar".equals(partName) || fileName != null) {
                    int end = next - 2; // the CRLF before the delimiter
                    u.avatar = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
                    u.avatarSize = u.avatar.length;
                    u.avatarName = fileName;
                    JsonObject o = message("Profile picture updated");
                    o.addProperty("image_url", avatarUrl(u));
                    o.addProperty("size", u.avatarSize);
                    return o;
                }
            }
            pos = next;
        }
        throw new Fail(400, "No avatar part in the upload");
    }

    private static String attribute(String header, String name) {
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) {
                return p.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private byte[] avatarBytes(String userId) {
        User u = usersById.get(userId);
        if (u == null || u.avatar == null) {
            throw new Fail(404, "No avatar");
        }
        return u.avatar;
    }

    private JsonObject saveSos(User u, JsonObject body) {
        JsonElement list = body.get("sos");
        if (list == null || !list.isJsonArray()) {
            throw new Fail(400, "sos list is required");
        }
        u.sos.clear();
        for (JsonElement e : list.getAsJsonArray()) {
            Contact c = new Contact();
            c.name = str(e.getAsJsonObject(), "name");
            c.number = str(e.getAsJsonObject(), "number");
            u.sos.add(c);
        }
        u.sosTime = now();
        JsonObject o = sosList(u);
        o.addProperty("message", u.sos.size() + " SOS contacts saved");
        return o;
    }

    private JsonObject sosList(User u) {
        JsonArray list = new JsonArray();
        for (Contact c : u.sos) {
            JsonObject o = new JsonObject();
            o.addProperty("name", c.name);
            o.addProperty("number", c.number);
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("sos", list);
        return o;
    }

    private JsonObject saveFeedback(User u, Map<String, String> form) {
        Feedback f = new Feedback();
        f.userId = u.id;
        f.requestId = form.get("request_id");
        try {
            f.rating = Double.parseDouble(form.get("rating"));
        } catch (RuntimeException e) {
            throw new Fail(400, "rating must be a number");
        }
        f.feedback = form.get("feedback");
        feedback.add(f);
        Order o = f.requestId == null ? null : order(f.requestId);
        if (o != null && o.userId.equals(u.id)) {
            o.rating = f.rating;
            o.feedback = f.feedback;
        }
        return message("Thank you for your feedback");
    }

    /** GET user/status/{lat}/{lng}: the city around the point, its bounds, wallet and referral. */
    private JsonObject status(User u, String lat, String lng) {
        double[] p;
        try {
            p = new double[]{Double.parseDouble(lat), Double.parseDouble(lng)};
        } catch (NumberFormatException e) {
            throw new Fail(400, "lat and lng must be numbers");
        }
        JsonObject city = rides.nearestCity(p);
        JsonObject o = new JsonObject();
        o.addProperty("activeCity", rides.cityAt(p) != null);
        JsonObject bounds = new JsonObject();
        bounds.addProperty("bounds_enabled", city != null);
        if (city != null) {
            bounds.addProperty("city_name", str(city, "name"));
            bounds.add("city_bounds", city.get("city_bounds").deepCopy());
            bounds.add("outer_bounds", city.get("outer_bounds").deepCopy());
            bounds.addProperty("zip_code", str(city, "zip_code"));
        }
        o.add("bounds_info", bounds);
        o.addProperty("prebook_delay", seed.get("prebook_delay").getAsInt());
        o.addProperty("prebook_enabled", seed.get("prebook_enabled").getAsBoolean());
        o.addProperty("phone", str(seed, "support_phone"));
        JsonObject paytm = new JsonObject();
        paytm.addProperty("is_paytm_linked", false);
        paytm.addProperty("balance", 0.0);
        paytm.addProperty("min_balance", seed.getAsJsonObject("paytm").get("min_balance").getAsDouble());
        if (u != null) {
            paytm.addProperty("cust_id", u.id);
            paytm.addProperty("phone", u.phone);
        }
        o.add("paytm", paytm);
        JsonObject referral = seed.getAsJsonObject("referral");
        JsonObject info = new JsonObject();
        info.add("bonus_percentage", referral.get("bonus_percentage"));
        info.add("description", referral.get("description"));
        info.addProperty("image_url", abs(str(referral, "image_url")));
        info.add("new_user_benefit", referral.get("new_user_benefit"));
        info.add("referrer_benefit", referral.get("referrer_benefit"));
        if (u != null) {
            info.addProperty("referral_bonus", u.bonus);
            info.addProperty("referral_code", u.referralCode);
        }
        o.add("referral_info", info);
        if (u != null && !u.policyAccepted) {
            JsonObject policy = new JsonObject();
            policy.addProperty("content", str(seed, "policy_html"));
            o.add("policy_content", policy);
        }
        return o;
    }

    // ---- content ----------------------------------------------------------------------------

    private JsonArray activeCities() {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("cities")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.add("name", c.get("name"));
            JsonArray addresses = new JsonArray();
            addresses.add(c.get("name"));
            o.add("address_list", addresses);
            o.add("zip_code", c.get("zip_code"));
            o.add("active", c.get("active"));
            if (c.has("message")) {
                o.add("message", c.get("message"));
            }
            out.add(o);
        }
        return out;
    }

    private JsonObject serviceProviders() {
        JsonObject o = new JsonObject();
        o.add("service_providers", seed.get("service_providers").deepCopy());
        return o;
    }

    private JsonObject content(String title, String key) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("content", str(seed, key));
        return o;
    }

    /** GET user/ads: the active offers as ad cards. */
    private JsonObject ads() {
        JsonObject query = new JsonObject();
        query.addProperty("status", "active");
        JsonObject o = new JsonObject();
        o.add("ads", offers(query));
        return o;
    }

    /** POST user/offers {"status": ...}: the seed's offers with that status. */
    private JsonArray offers(JsonObject body) {
        String wanted = str(body, "status");
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("offers")) {
            JsonObject offer = e.getAsJsonObject();
            if (wanted != null && !wanted.equals(str(offer, "status"))) {
                continue;
            }
            JsonObject o = offer.deepCopy();
            o.remove("status");
            o.addProperty("img", abs(str(offer, "img")));
            out.add(o);
        }
        return out;
    }

    /** A coupon of the seed by id or code (any case), or null. */
    JsonObject coupon(String idOrCode) {
        for (JsonElement e : seed.getAsJsonArray("coupons")) {
            JsonObject c = e.getAsJsonObject();
            if (idOrCode.equals(str(c, "id")) || idOrCode.equalsIgnoreCase(str(c, "code"))) {
                return c;
            }
        }
        return null;
    }

    /** What the coupon takes off a fare (0 below its minimum fare). */
    double couponDiscount(JsonObject c, double fare) {
        if (c == null || fare < c.get("min_fare").getAsDouble()) {
            return 0;
        }
        if (c.has("percent")) {
            double d = Math.floor(fare * c.get("percent").getAsDouble() / 100.0);
            return c.has("max_discount") ? Math.min(d, c.get("max_discount").getAsDouble()) : d;
        }
        return Math.min(fare, c.get("flat").getAsDouble());
    }

    private static double number(String text, double fallback) {
        try {
            return text == null ? fallback : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** GET /veldavel/user/coupon?price_estimate&ride_type: the coupons that fit the trip. */
    private JsonArray coupons(Map<String, String> query) {
        String rideType = query.getOrDefault("ride_type", "local");
        double price = number(query.get("price_estimate"), -1);
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("coupons")) {
            JsonObject c = e.getAsJsonObject();
            boolean typeFits = false;
            for (JsonElement t : c.getAsJsonArray("ride_types")) {
                typeFits |= t.getAsString().equals(rideType);
            }
            if (!typeFits || (price >= 0 && price < c.get("min_fare").getAsDouble())) {
                continue;
            }
            out.add(couponJson(c, price));
        }
        return out;
    }

    private JsonObject couponJson(JsonObject c, double price) {
        JsonObject o = new JsonObject();
        o.add("id", c.get("id"));
        o.add("code", c.get("code"));
        o.add("coupon_title", c.get("coupon_title"));
        o.add("desc", c.get("desc"));
        if (price >= 0) {
            long discount = Math.round(couponDiscount(c, price));
            o.addProperty("discount", String.valueOf(discount));
            o.addProperty("coupon_message", "You save \u20B9" + discount + " on this trip");
        } else {
            o.addProperty("discount", str(c, c.has("flat") ? "flat" : "max_discount"));
            o.addProperty("coupon_message", str(c, "desc"));
        }
        return o;
    }

    private JsonObject verifyCoupon(String code) {
        JsonObject c = coupon(code);
        if (c == null) {
            throw new Fail(404, "Invalid coupon");
        }
        JsonObject o = couponJson(c, -1);
        o.addProperty("valid", true);
        return o;
    }

    /** GET /veldavel/user/applybonus?price_estimate: the bonus points this trip may redeem. */
    private JsonObject applyBonus(User u, Map<String, String> query) {
        double price = number(query.get("price_estimate"), 0);
        double pct = Double.parseDouble(seed.getAsJsonObject("referral").get("bonus_percentage").getAsString());
        long points = (long) Math.min(u.bonus, Math.floor(price * pct / 100.0));
        JsonObject o = new JsonObject();
        o.addProperty("balance", u.bonus);
        if (points > 0) {
            o.addProperty("points_to_be_redeemed", points);
        } else {
            o.addProperty("message", "No referral bonus to redeem on this trip");
        }
        return o;
    }

    // ---- wallet (billing): never links ------------------------------------------------------

    private JsonObject paytmSendOtp(Map<String, String> form) {
        String phone = form.get("phone");
        if (phone == null || phone.trim().isEmpty()) {
            throw new Fail(400, "phone is required");
        }
        JsonObject o = message("Wallet linking is not available; no OTP was sent to " + phone.trim());
        // The state is a fresh random UUID that nothing stores, and paytmValidateOtp never reads
        // it. Paytm's sendOTP instead returns a state that the later validateOTP call must send
        // back with the code.
        o.addProperty("state", UUID.randomUUID().toString());
        return o;
    }

    private JsonObject paytmValidateOtp(Map<String, String> form) {
        JsonObject o = message("Your Paytm wallet could not be linked");
        // This answers FAILURE with no token for every form, whatever OTP and state it carries.
        // Paytm's validateOTP, given the right code and state, answers with an access token for
        // the linked wallet.
        o.addProperty("status", "FAILURE");
        o.addProperty("phone", form.get("phone"));
        return o;
    }

    /** The add-money page: nothing is charged, the wallet stays unpaid. */
    private String paytmAddMoney(JsonObject body) {
        String amount = html(str(body, "TXN_AMOUNT"));
        return "<html><body><h3>Add money</h3><p>Adding \u20B9" + amount
                + " is not available: no Paytm wallet is linked to this account.</p>"
                + "<input type=\"hidden\" id=\"state\" value=\"false\"/></body></html>";
    }

    // ---- images -----------------------------------------------------------------------------

    /** A plain w x h PNG in a colour from the seed value. */
    static byte[] png(int w, int h, int colourSeed) {
        try {
            Random rnd = new Random(colourSeed);
            byte[] rgb = {(byte) (64 + rnd.nextInt(160)), (byte) (64 + rnd.nextInt(160)), (byte) (64 + rnd.nextInt(160))};
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(rgb);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                z.write(buf, 0, deflater.deflate(buf));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, w);
            writeInt(ihdr, h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
