// Stands in for the SDK's own server (the sdk host and the analytics host) for the tests and the
// start: an HTTP server on 127.0.0.1, on a free port, with its state in memory. Every answer is
// computed from the request and that state. Signed answers use this file's own copy of the
// algorithm of Crypto.sign, with the key from the environment variable MFSDK_SIGN_KEY (the setting
// the native stand-in of makeKey reads; empty when unset).
package sdkserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Usage: {@code SdkServer server = SdkServer.start(); RemoteRequestUrl.setDebug(true);
 * RemoteRequestUrl.setHOST(server.url()); ... server.stop();}. The analytics host has no setter:
 * point RemoteRequestUrl's private static xtjHost at {@link #url()} (or call {@link #pointSdkHere()},
 * which sets both by reflection).
 */
public class SdkServer {

    // ---- messageCodes of the answers ----
    public static final int OK = 10000;
    public static final int SIGNATURE_ERROR = 10001;
    public static final int MISSING_PARAMETER = 10002;
    public static final int WRONG_PASSWORD = 10003;
    public static final int ACCOUNT_TAKEN = 10004;
    public static final int NO_VISITOR = 10005;
    public static final int NOT_USED_ON_DEVICE = 10006;
    public static final int UNKNOWN_EMAIL = 10007;
    public static final int INVALID_TOKEN = 10008;
    public static final int WRONG_CODE = 10009;
    public static final int UNSUPPORTED_PLATFORM = 10010;
    public static final int DEVICE_BANNED = 10011;
    public static final int ALREADY_BOUND = 10012;
    public static final int XTJ_OK = 1200;
    public static final int XTJ_MISSING = 1400;

    /** One user of the stand-in. Fields are public so a test can read or change them. */
    public static final class User {
        public String uuid;
        public String username;
        public String password;
        public String email;
        public String nickname;
        /** "Visitor", "MBean", "Google" or "Facebook". */
        public String userType;
        /** The Google or Facebook account id, for those types. */
        public String platformId;
        public String appId;
        public String dvId;
        public String createdAt;
        public String updatedAt;
        public String dialcode;
        public String phone;
        public int phoneBind;
        /** The token handed out last. */
        public String token;

        @Override
        public String toString() {
            return "User{" + username + "," + userType + "," + uuid + "}";
        }
    }

    /** An order made by /rest/v3/order/create. */
    public static final class Order {
        public String orderId;
        public String uuid;
        public String username;
        public String productId;
        public String extInfo;
        public String appId;
        public String createdAt;
        public boolean paid;
        public int notifyCount;
        public String receipt;
        public String googleOrderId;
    }

    /** One request as received. */
    public static final class Call {
        public final String method;
        /** Normalised path, e.g. "/rest/v3/entry". */
        public final String path;
        /** Query and form fields together (form fields win). */
        public final Map<String, String> params;
        /** Value of the "SDKVersion" header, or null. */
        public final String sdkVersionHeader;
        public final String contentType;
        public final String body;

        Call(String method, String path, Map<String, String> params, String sdkVersionHeader,
             String contentType, String body) {
            this.method = method;
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
            this.sdkVersionHeader = sdkVersionHeader;
            this.contentType = contentType;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    // ---- settings ----
    /** The signing key: MFSDK_SIGN_KEY, empty when unset. */
    public final String signKey;
    /** When true, signed requests whose signature does not match are refused. */
    public volatile boolean checkSignatures = true;

    // ---- state a test may read or set ----
    /** Every user by username. */
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** Registered MBean accounts by username (the same objects as in users). */
    public final Map<String, User> accounts = new ConcurrentHashMap<>();
    /** Each device's visitor user, by dv_id. */
    public final Map<String, User> visitors = new ConcurrentHashMap<>();
    /** Google/Facebook users by "Platform:id", e.g. "Google:1234". */
    public final Map<String, User> platformAccounts = new ConcurrentHashMap<>();
    /** The users each device has logged in with, in order of first use, by dv_id. */
    public final Map<String, Set<User>> deviceAccounts = new ConcurrentHashMap<>();
    /** The user each device logged in with last (what the entry request returns), by dv_id. */
    public final Map<String, User> deviceCurrent = new ConcurrentHashMap<>();
    /** Every token handed out, and its user. */
    public final Map<String, User> tokens = new ConcurrentHashMap<>();
    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** Phone codes sent and not yet used, by username. */
    public final Map<String, String> phoneCodes = new ConcurrentHashMap<>();
    /** FCM tokens uploaded, by username. */
    public final Map<String, String> fcmTokens = new ConcurrentHashMap<>();
    /** Analytics tokens by app_id + "|" + device_id. */
    public final Map<String, String> xtjTokens = new ConcurrentHashMap<>();
    /** Analytics events: {event, token, token_known, data (parsed JSON, or the raw text)}. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /** Order logs from /rest/v3/log/android, their fields as sent. */
    public final List<Map<String, String>> logs = new CopyOnWriteArrayList<>();
    /** Emails of accepted password resets. */
    public final List<String> resetRequests = new CopyOnWriteArrayList<>();
    /** Every request received, in order. */
    public final List<Call> requests = new CopyOnWriteArrayList<>();
    /** Banned usernames: their users get status -1 and messages report banned "Y". */
    public final Set<String> banned = ConcurrentHashMap.newKeySet();
    /** Banned devices: the entry request answers without a user (the SDK then quits with 7). */
    public final Set<String> bannedDevices = ConcurrentHashMap.newKeySet();
    /** Message counts by username: {total, msg_cs}. */
    public final Map<String, int[]> messages = new ConcurrentHashMap<>();
    /** Package names the plugin check answers with. */
    public final List<String> plugins = new CopyOnWriteArrayList<>();
    /** The notice the entry request returns: content, href, force (strings) and show (int). */
    public final JSONObject notice = new JSONObject();
    /** Overrides of the app config the entry request returns (app.model.AppConfig field names). */
    public final JSONObject config = new JSONObject();
    public volatile String countryCode = "US";
    public volatile String countryName = "United States";

    private final AtomicInteger userSeq = new AtomicInteger();
    private final AtomicInteger orderSeq = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    public SdkServer() {
        String key = System.getenv("MFSDK_SIGN_KEY");
        this.signKey = key == null ? "" : key;
        notice.put("content", "");
        notice.put("href", "");
        notice.put("force", "");
        notice.put("show", 0);
    }

    // =============================== lifecycle ===============================

    /** Makes a server and starts it on 127.0.0.1, on a free port. */
    public static SdkServer start() {
        SdkServer s = new SdkServer();
        s.startServer();
        return s;
    }

    public synchronized SdkServer startServer() {
        if (server != null) return this;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1", e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sdk-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** The base URL, without a trailing slash: RemoteRequestUrl appends "/rest/v3/...". */
    public String url() {
        if (server == null) throw new IllegalStateException("not started");
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Points RemoteRequestUrl's host (setHOST) and its analytics host (the private xtjHost, by
     * reflection) at this server. Call it after RemoteRequestUrl.setDebug(true), which resets host.
     */
    public void pointSdkHere() {
        try {
            Class<?> c = Class.forName("com.dropbox.mfsdk.request.RemoteRequestUrl");
            Method set = c.getMethod("setHOST", String.class);
            set.invoke(null, url());
            Field f = c.getDeclaredField("xtjHost");
            f.setAccessible(true);
            f.set(null, url());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // =============================== test helpers ===============================

    /** Registers an MBean account. */
    public synchronized User registerAccount(String username, String password, String email) {
        if (users.containsKey(username)) throw new IllegalArgumentException("taken: " + username);
        User u = newUser("MBean", username, null, null);
        u.password = password;
        u.email = email;
        accounts.put(username, u);
        return u;
    }

    /** Adds a Google or Facebook user for the platform account id. */
    public synchronized User addPlatformAccount(String platform, String platformId, String email) {
        String key = platform + ":" + platformId;
        if (platformAccounts.containsKey(key)) throw new IllegalArgumentException("taken: " + key);
        User u = newUser(platform, platform.toLowerCase(Locale.ROOT) + "_" + (userSeq.get() + 1), null, null);
        u.platformId = platformId;
        u.email = email;
        platformAccounts.put(key, u);
        return u;
    }

    /** Records that a device has used an account (it then appears in device_users). */
    public synchronized void markUsed(String dvId, String username) {
        User u = users.get(username);
        if (u == null) throw new IllegalArgumentException("no user " + username);
        useOnDevice(dvId, u);
    }

    public User user(String username) {
        return users.get(username);
    }

    public User userByToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    public String phoneCode(String username) {
        return phoneCodes.get(username);
    }

    public void setMessages(String username, int total, int csCount) {
        messages.put(username, new int[]{total, csCount});
    }

    public synchronized void setNotice(String content, String href, String force, int show) {
        notice.put("content", content);
        notice.put("href", href);
        notice.put("force", force);
        notice.put("show", show);
    }

    public void setCountry(String code, String name) {
        countryCode = code;
        countryName = name;
    }

    /** Events recorded under the given name ("entered", "ad_start", "ad_complete"). */
    public List<JSONObject> events(String name) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : events) if (name.equals(e.getString("event"))) out.add(e);
        return out;
    }

    /** Requests received on the given path. */
    public List<Call> requests(String path) {
        List<Call> out = new ArrayList<>();
        for (Call c : requests) if (c.path.equals(path)) out.add(c);
        return out;
    }

    // =============================== signing ===============================

    /**
     * The copy of Crypto.sign: the values of the sorted keys concatenated as Java string
     * concatenation does (null becomes "null"), then the key, md5, lower-case hex. "signature",
     * "$change" and "serialVersionUID" are left out, as ResponseHandler and Crypto.sign leave them.
     */
    public String sign(Map<String, ?> params) {
        TreeSet<String> keys = new TreeSet<>(params.keySet());
        keys.remove("signature");
        keys.remove("$change");
        keys.remove("serialVersionUID");
        StringBuilder sb = new StringBuilder();
        for (String k : keys) sb.append(String.valueOf(params.get(k)));
        return md5Hex(sb.append(signKey).toString());
    }

    static String md5Hex(String s) {
        try {
            // Crypto.md5Hex uses String.getBytes() (the platform charset); so does this copy.
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds "signature" to the object, computed over the object as the SDK will see it: serialised,
     * parsed back with JSON.parse (so numbers stay numbers), then signed.
     */
    JSONObject signed(JSONObject data) {
        data.remove("signature");
        @SuppressWarnings("unchecked")
        Map<String, Object> seen = (Map<String, Object>) JSON.parse(JSON.toJSONString(data));
        data.put("signature", sign(seen));
        return data;
    }

    /**
     * Checks a request signed by the SDK over signedKeys. A field the SDK signed as null may arrive
     * missing, empty or as "null", so a missing (or empty) field is also tried as "null".
     */
    boolean verify(Map<String, String> p, String... signedKeys) {
        if (!checkSignatures) return true;
        String given = p.get("signature");
        if (given == null) return false;
        TreeSet<String> keys = new TreeSet<>(Arrays.asList(signedKeys));
        keys.addAll(p.keySet());
        keys.remove("signature");
        Map<String, String> asSent = new LinkedHashMap<>();
        Map<String, String> emptyAsNull = new LinkedHashMap<>();
        for (String k : keys) {
            String v = p.get(k);
            asSent.put(k, v == null ? "null" : v);
            emptyAsNull.put(k, v == null || v.isEmpty() ? "null" : v);
        }
        return given.equals(sign(asSent)) || given.equals(sign(emptyAsNull));
    }

    // =============================== dispatch ===============================

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String body = readBody(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (!body.isEmpty()) {
                if (body.trim().startsWith("{")) {
                    try {
                        JSONObject o = JSON.parseObject(body);
                        for (Map.Entry<String, Object> e : o.entrySet())
                            params.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
                    } catch (Exception ignore) {
                        parseForm(body, params);
                    }
                } else {
                    parseForm(body, params);
                }
            }
            requests.add(new Call(method, path, new LinkedHashMap<>(params),
                    ex.getRequestHeaders().getFirst("SDKVersion"), contentType, body));
            String remote = ex.getRemoteAddress().getAddress().getHostAddress();

            Reply r;
            synchronized (this) {
                r = route(method, path, params, remote);
            }
            byte[] bytes = r.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.contentType);
            ex.sendResponseHeaders(r.code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(bytes);
                }
            }
        } catch (Throwable t) {
            byte[] bytes = ("server error: " + t).getBytes(StandardCharsets.UTF_8);
            try {
                ex.sendResponseHeaders(500, bytes.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(bytes);
                }
            } catch (IOException ignore) {
            }
        } finally {
            ex.close();
        }
    }

    private static final class Reply {
        final int code;
        final String contentType;
        final String body;

        Reply(int code, String contentType, String body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", JSON.toJSONString(o));
    }

    private static Reply text(int code, String s) {
        return new Reply(code, "text/plain; charset=utf-8", s);
    }

    private static Reply success(Object data, String message) {
        JSONObject env = new JSONObject(true);
        env.put("status", "success");
        env.put("messageCode", OK);
        env.put("message", message);
        if (data != null) env.put("data", data);
        return json(env);
    }

    private static Reply fail(int messageCode, String message) {
        JSONObject env = new JSONObject(true);
        env.put("status", "fail");
        env.put("messageCode", messageCode);
        env.put("message", message);
        return json(env);
    }

    private Reply route(String method, String path, Map<String, String> p, String remote) {
        boolean post = method.equals("POST");
        boolean get = method.equals("GET") || method.equals("HEAD");
        if (path.startsWith("/rest/v3/agreement/") && get) return agreement(path.substring("/rest/v3/agreement/".length()), p);
        switch (path) {
            case "/rest/v3/entry": if (post) return entry(p, remote); break;
            case "/rest/v3/switch": if (post) return switchAccount(p, remote); break;
            case "/rest/v3/bind": if (post) return bind(p, remote); break;
            case "/rest/v3/device/auth": if (post) return deviceAuth(p, remote); break;
            case "/rest/v3/reset": if (post) return reset(p); break;
            case "/rest/v3/order/create": if (post) return createOrder(p); break;
            case "/rest/v3/pay/notify/GooglePlay": if (post) return googleNotify(p); break;
            case "/rest/v3/log/android": if (post) return orderLog(p); break;
            case "/rest/v3/messages": if (get) return messages(p); break;
            case "/rest/v3/country": if (get) return country(); break;
            case "/rest/v3/games/plugin": if (get) return plugins(p); break;
            case "/rest/v3/set/fcm/token": if (post) return fcmToken(p); break;
            case "/rest/v3/bind/phone/send/code": if (post) return sendPhoneCode(p); break;
            case "/rest/v3/bind/phone": if (post) return bindPhone(p); break;
            case "/api/v1/service/init": if (post) return xtjInit(p); break;
            case "/api/v1/service/event": if (post) return xtjEvent(p); break;
            default:
                return text(404, "not found: " + path);
        }
        return text(405, "method not allowed: " + method + " " + path);
    }

    // =============================== sdk host ===============================

    private static final String[] ACCOUNT_KEYS =
            {"platform", "app_id", "dv_id", "dv_type", "account", "password", "email", "nickname"};

    /** POST /rest/v3/entry: the device's current user (a new visitor the first time), config, notice. */
    private Reply entry(Map<String, String> p, String remote) {
        if (!verify(p, "app_id", "dv_type", "v_app", "v_sdk", "dv_id")) return fail(SIGNATURE_ERROR, "signature error");
        String missing = missing(p, "app_id", "dv_id");
        if (missing != null) return fail(MISSING_PARAMETER, "missing parameter: " + missing);
        String appId = p.get("app_id");
        String dvId = p.get("dv_id");

        JSONObject data = new JSONObject(true);
        if (bannedDevices.contains(dvId)) {
            data.put("config", configFor(appId));
            data.put("notice", noticeCopy());
            data.put("device_users", deviceUsers(dvId));
            JSONObject env = new JSONObject(true);
            env.put("status", "success");
            env.put("messageCode", DEVICE_BANNED);
            env.put("message", "This device is banned");
            env.put("data", data);
            return json(env);
        }
        User u = deviceCurrent.get(dvId);
        boolean isNew = false;
        if (u == null) {
            u = visitors.get(dvId);
            if (u == null) {
                u = newUser("Visitor", "guest" + (userSeq.get() + 1), appId, dvId);
                visitors.put(dvId, u);
                isNew = true;
            }
        }
        login(u, dvId);
        data.put("user", userJson(u, isNew, dvId, remote));
        data.put("config", configFor(appId));
        data.put("notice", noticeCopy());
        data.put("device_users", deviceUsers(dvId));
        return success(data, "ok");
    }

    /** POST /rest/v3/switch: MBean by account and password; Google/Facebook by platform id, made on first use. */
    private Reply switchAccount(Map<String, String> p, String remote) {
        if (!verify(p, ACCOUNT_KEYS)) return fail(SIGNATURE_ERROR, "signature error");
        String missing = missing(p, "platform", "account", "dv_id");
        if (missing != null) return fail(MISSING_PARAMETER, "missing parameter: " + missing);
        String platform = p.get("platform");
        String account = p.get("account");
        String dvId = p.get("dv_id");
        User u;
        boolean isNew = false;
        if (platform.equals("MBean")) {
            u = accounts.get(account);
            if (u == null || u.password == null || !u.password.equals(p.get("password")))
                return fail(WRONG_PASSWORD, "Account or password is incorrect");
        } else if (isSocial(platform)) {
            String key = platform + ":" + account;
            u = platformAccounts.get(key);
            if (u == null) {
                u = newUser(platform, platform.toLowerCase(Locale.ROOT) + "_" + (userSeq.get() + 1), p.get("app_id"), dvId);
                u.platformId = account;
                platformAccounts.put(key, u);
                isNew = true;
            }
        } else {
            return fail(UNSUPPORTED_PLATFORM, "Unsupported platform: " + platform);
        }
        fillProfile(u, p);
        login(u, dvId);
        return success(userJson(u, isNew, dvId, remote), "ok");
    }

    /** POST /rest/v3/bind: the device's visitor becomes the given account; a taken account fails. */
    private Reply bind(Map<String, String> p, String remote) {
        if (!verify(p, ACCOUNT_KEYS)) return fail(SIGNATURE_ERROR, "signature error");
        String missing = missing(p, "platform", "account", "dv_id");
        if (missing != null) return fail(MISSING_PARAMETER, "missing parameter: " + missing);
        String platform = p.get("platform");
        String account = p.get("account");
        String dvId = p.get("dv_id");
        User v = visitors.get(dvId);
        if (v == null) return fail(NO_VISITOR, "No guest account on this device");
        if (!"Visitor".equals(v.userType)) return fail(ALREADY_BOUND, "The guest account of this device is already bound");
        if (platform.equals("MBean")) {
            if (isEmpty(p.get("password"))) return fail(MISSING_PARAMETER, "missing parameter: password");
            if (users.containsKey(account)) return fail(ACCOUNT_TAKEN, "Account already exists");
            users.remove(v.username);
            v.username = account;
            users.put(account, v);
            v.password = p.get("password");
            accounts.put(account, v);
        } else if (isSocial(platform)) {
            String key = platform + ":" + account;
            if (platformAccounts.containsKey(key)) return fail(ACCOUNT_TAKEN, "Account already bound to another user");
            v.platformId = account;
            platformAccounts.put(key, v);
        } else {
            return fail(UNSUPPORTED_PLATFORM, "Unsupported platform: " + platform);
        }
        v.userType = platform;
        fillProfile(v, p);
        login(v, dvId);
        return success(userJson(v, false, dvId, remote), "ok");
    }

    /** POST /rest/v3/device/auth: an account this device has used, of the type sent as platform. */
    private Reply deviceAuth(Map<String, String> p, String remote) {
        if (!verify(p, "platform", "app_id", "dv_id", "dv_type", "account", "password"))
            return fail(SIGNATURE_ERROR, "signature error");
        String missing = missing(p, "platform", "account", "dv_id");
        if (missing != null) return fail(MISSING_PARAMETER, "missing parameter: " + missing);
        String dvId = p.get("dv_id");
        User u = users.get(p.get("account"));
        Set<User> used = deviceAccounts.get(dvId);
        if (u == null || used == null || !used.contains(u) || !p.get("platform").equals(u.userType))
            return fail(NOT_USED_ON_DEVICE, "This account has not been used on this device");
        login(u, dvId);
        return success(userJson(u, false, dvId, remote), "ok");
    }

    /** POST /rest/v3/reset: success only for an email an account holds. */
    private Reply reset(Map<String, String> p) {
        if (!verify(p, "email")) return fail(SIGNATURE_ERROR, "signature error");
        String email = p.get("email");
        if (isEmpty(email)) return fail(MISSING_PARAMETER, "missing parameter: email");
        for (User u : users.values()) {
            if (email.equalsIgnoreCase(u.email)) {
                // No email is sent here: the address is only recorded in resetRequests for a test
                // to read.
                resetRequests.add(email);
                JSONObject data = new JSONObject(true);
                data.put("email", email);
                return success(signed(data), "A reset link was sent to " + email);
            }
        }
        return fail(UNKNOWN_EMAIL, "No account uses this email");
    }

    /** POST /rest/v3/order/create: the token must belong to the uuid; answers a signed {order_id}. */
    private Reply createOrder(Map<String, String> p) {
        if (!verify(p, "app_id", "uuid", "extInfo", "product_id", "token", "dv_type", "dv_id", "v_sdk", "v_app"))
            return fail(SIGNATURE_ERROR, "signature error");
        String missing = missing(p, "product_id", "uuid", "token");
        if (missing != null) return fail(MISSING_PARAMETER, "missing parameter: " + missing);
        User u = tokens.get(p.get("token"));
        if (u == null || !u.uuid.equals(p.get("uuid"))) return fail(INVALID_TOKEN, "Invalid token");
        Order o = new Order();
        o.orderId = String.format(Locale.ROOT, "MF%s%06d", new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date()),
                orderSeq.incrementAndGet());
        o.uuid = u.uuid;
        o.username = u.username;
        o.productId = p.get("product_id");
        o.extInfo = p.get("extInfo");
        o.appId = p.get("app_id");
        o.createdAt = now();
        orders.put(o.orderId, o);
        JSONObject data = new JSONObject(true);
        data.put("order_id", o.orderId);
        return success(signed(data), "ok");
    }

    /** POST /rest/v3/pay/notify/GooglePlay: raw "ok" for a known order whose receipt names its product. */
    private Reply googleNotify(Map<String, String> p) {
        if (!verify(p, "originalJson", "signatures", "order_id", "s", "app_id", "dv_id", "uuid", "dv_type"))
            return text(200, "fail: signature error");
        Order o = p.get("order_id") == null ? null : orders.get(p.get("order_id"));
        if (o == null) return text(200, "fail: unknown order " + p.get("order_id"));
        JSONObject receipt;
        try {
            receipt = JSON.parseObject(p.get("originalJson"));
        } catch (Exception e) {
            receipt = null;
        }
        if (receipt == null) return text(200, "fail: unreadable receipt");
        List<String> products = new ArrayList<>();
        if (receipt.getString("productId") != null) products.add(receipt.getString("productId"));
        JSONArray ids = receipt.getJSONArray("productIds");
        if (ids != null) for (Object id : ids) products.add(String.valueOf(id));
        if (!products.contains(o.productId)) return text(200, "fail: receipt is not for " + o.productId);
        if (!o.uuid.equals(p.get("uuid"))) return text(200, "fail: order belongs to another user");
        o.paid = true;
        o.notifyCount++;
        o.receipt = p.get("originalJson");
        o.googleOrderId = receipt.getString("orderId");
        return text(200, "ok");
    }

    /** POST /rest/v3/log/android: records the fields. */
    private Reply orderLog(Map<String, String> p) {
        logs.add(Collections.unmodifiableMap(new LinkedHashMap<>(p)));
        JSONObject r = new JSONObject(true);
        r.put("status", "success");
        r.put("messageCode", OK);
        r.put("message", "recorded");
        return json(r);
    }

    /** GET /rest/v3/messages?username=..: counts and the banned flag for the username. */
    private Reply messages(Map<String, String> p) {
        String username = p.get("username");
        int[] counts = username == null ? null : messages.get(username);
        JSONObject data = new JSONObject(true);
        data.put("total", counts == null ? 0 : counts[0]);
        data.put("msg_cs", counts == null ? 0 : counts[1]);
        data.put("banned", username != null && banned.contains(username) ? "Y" : "N");
        JSONObject r = new JSONObject(true);
        r.put("status", "success");
        r.put("messageCode", OK);
        r.put("data", data);
        return json(r);
    }

    /** GET /rest/v3/country: the body itself signed. */
    private Reply country() {
        JSONObject r = new JSONObject(true);
        r.put("country_code", countryCode);
        r.put("country_name", countryName);
        return json(signed(r));
    }

    /** GET /rest/v3/games/plugin: envelope with the plugin package names. */
    private Reply plugins(Map<String, String> p) {
        if (isEmpty(p.get("app_id"))) return fail(MISSING_PARAMETER, "missing parameter: app_id");
        return success(new ArrayList<>(plugins), "ok");
    }

    /** POST /rest/v3/set/fcm/token (signed like Crypto.signParams, the same algorithm). */
    private Reply fcmToken(Map<String, String> p) {
        if (!verify(p, "app_id", "username", "fcm_token")) return fail(SIGNATURE_ERROR, "signature error");
        String missing = missing(p, "fcm_token");
        if (missing != null) return fail(MISSING_PARAMETER, "missing parameter: " + missing);
        fcmTokens.put(p.get("username") == null ? "" : p.get("username"), p.get("fcm_token"));
        JSONObject data = new JSONObject(true);
        data.put("username", p.get("username") == null ? "" : p.get("username"));
        return success(signed(data), "ok");
    }

    /** POST /rest/v3/bind/phone/send/code: the token must be the username's; a code is kept for it. */
    private Reply sendPhoneCode(Map<String, String> p) {
        if (!verify(p, "dialcode", "phone", "username", "token")) return fail(SIGNATURE_ERROR, "signature error");
        User u = tokens.get(p.get("token") == null ? "" : p.get("token"));
        if (u == null || !u.username.equals(p.get("username"))) return fail(INVALID_TOKEN, "Invalid token");
        if (isEmpty(p.get("phone"))) return fail(MISSING_PARAMETER, "missing parameter: phone");
        // No message is sent to the phone: the code is only generated and kept in phoneCodes,
        // where a test reads it with phoneCode.
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        phoneCodes.put(u.username, code);
        u.dialcode = p.get("dialcode");
        u.phone = p.get("phone");
        JSONObject r = new JSONObject(true);
        r.put("status", "success");
        r.put("messageCode", OK);
        r.put("message", "A code was sent to +" + p.get("dialcode") + " " + p.get("phone"));
        return json(r);
    }

    /** POST /rest/v3/bind/phone: the code must be the one sent to the token's user. */
    private Reply bindPhone(Map<String, String> p) {
        if (!verify(p, "code", "token")) return fail(SIGNATURE_ERROR, "signature error");
        User u = tokens.get(p.get("token") == null ? "" : p.get("token"));
        if (u == null) return fail(INVALID_TOKEN, "Invalid token");
        String expected = phoneCodes.get(u.username);
        if (expected == null || !expected.equals(p.get("code"))) return fail(WRONG_CODE, "Wrong code");
        phoneCodes.remove(u.username);
        u.phoneBind = 1;
        JSONObject r = new JSONObject(true);
        r.put("status", "success");
        r.put("messageCode", OK);
        r.put("message", "Phone +" + u.dialcode + " " + u.phone + " is bound");
        return json(r);
    }

    /** GET /rest/v3/agreement/{terms|policy|rules}: a small HTML page. */
    private Reply agreement(String type, Map<String, String> p) {
        String title;
        switch (type) {
            case "terms": title = "Terms of Service"; break;
            case "policy": title = "Privacy Policy"; break;
            case "rules": title = "Rules"; break;
            default: return new Reply(404, "text/html; charset=utf-8", "<html><body>Unknown agreement</body></html>");
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + "<h1>" + esc(title) + "</h1><p>App " + esc(String.valueOf(p.get("app_id")))
                + ", SDK " + esc(String.valueOf(p.get("v_sdk"))) + ", version " + esc(String.valueOf(p.get("v_app")))
                + ".</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html);
    }

    // =============================== analytics host ===============================

    /** POST /api/v1/service/init: one token per app and device. */
    private Reply xtjInit(Map<String, String> p) {
        JSONObject r = new JSONObject(true);
        String missing = missing(p, "app_id", "device_id");
        if (missing != null) {
            r.put("messageCode", XTJ_MISSING);
            r.put("message", "missing parameter: " + missing);
            return json(r);
        }
        String token = xtjTokens.computeIfAbsent(p.get("app_id") + "|" + p.get("device_id"),
                k -> UUID.randomUUID().toString().replace("-", ""));
        JSONObject data = new JSONObject(true);
        data.put("token", token);
        r.put("messageCode", XTJ_OK);
        r.put("message", "ok");
        r.put("data", data);
        return json(r);
    }

    /** POST /api/v1/service/event: records the event. */
    private Reply xtjEvent(Map<String, String> p) {
        JSONObject e = new JSONObject(true);
        e.put("event", p.get("event"));
        e.put("token", p.get("token"));
        e.put("token_known", p.get("token") != null && xtjTokens.containsValue(p.get("token")));
        Object data = p.get("data");
        try {
            if (data != null) data = JSON.parse((String) data);
        } catch (Exception ignore) {
        }
        e.put("data", data);
        events.add(e);
        JSONObject r = new JSONObject(true);
        r.put("messageCode", XTJ_OK);
        r.put("message", "recorded");
        return json(r);
    }

    // =============================== helpers ===============================

    private User newUser(String type, String username, String appId, String dvId) {
        userSeq.incrementAndGet();
        User u = new User();
        u.userType = type;
        u.username = username;
        u.uuid = UUID.nameUUIDFromBytes(("user:" + username + ":" + userSeq.get()).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        u.appId = appId;
        u.dvId = dvId;
        u.createdAt = now();
        u.updatedAt = u.createdAt;
        users.put(username, u);
        return u;
    }

    private void login(User u, String dvId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        u.token = token;
        u.updatedAt = now();
        tokens.put(token, u);
        useOnDevice(dvId, u);
        deviceCurrent.put(dvId, u);
    }

    private void useOnDevice(String dvId, User u) {
        deviceAccounts.computeIfAbsent(dvId, k -> Collections.synchronizedSet(new LinkedHashSet<>())).add(u);
    }

    private static void fillProfile(User u, Map<String, String> p) {
        if (!isEmpty(p.get("email"))) u.email = p.get("email");
        if (!isEmpty(p.get("nickname"))) u.nickname = p.get("nickname");
        if (u.appId == null) u.appId = p.get("app_id");
    }

    /** The UserInfo fields (app.model.UserInfo, "new" as JSON name), signed. */
    private JSONObject userJson(User u, boolean isNew, String dvId, String remote) {
        JSONObject o = new JSONObject(true);
        putIf(o, "app_id", u.appId);
        o.put("country_code", countryCode);
        o.put("country_name", countryName);
        o.put("created_at", u.createdAt);
        putIf(o, "dv_id", dvId);
        putIf(o, "email", u.email);
        putIf(o, "ip", remote);
        o.put("new", isNew ? 1 : 0);
        putIf(o, "nickname", u.nickname);
        o.put("phone_bind", u.phoneBind);
        o.put("status", banned.contains(u.username) ? -1 : 1);
        o.put("token", u.token);
        o.put("updated_at", u.updatedAt);
        o.put("user_type", u.userType);
        o.put("username", u.username);
        o.put("uuid", u.uuid);
        return signed(o);
    }

    /** app.model.AppConfig fields: defaults computed for the app, then the test's overrides. */
    private JSONObject configFor(String appId) {
        JSONObject c = new JSONObject(true);
        c.put("app_id", appId);
        c.put("assess_ctrl", "0");
        c.put("cache_time", 0);
        c.put("cs_ctrl", "0");
        c.put("customer", "");
        c.put("dr_limit", "0");
        c.put("facebook_page", "");
        c.put("gamehub_url", "");
        c.put("login_portal", "0");
        c.put("sandbox_version", "");
        c.put("theme", "");
        c.put("user_center", "");
        c.put("verify_mode", "0");
        c.put("verify_version", "");
        c.put("with_messenger", "0");
        synchronized (config) {
            c.putAll(config);
        }
        return c;
    }

    private JSONObject noticeCopy() {
        JSONObject n = new JSONObject(true);
        synchronized (notice) {
            n.putAll(notice);
        }
        for (String k : new String[]{"content", "href", "force"}) if (n.get(k) == null) n.put(k, "");
        if (n.get("show") == null) n.put("show", 0);
        return n;
    }

    private JSONArray deviceUsers(String dvId) {
        JSONArray a = new JSONArray();
        Set<User> used = deviceAccounts.get(dvId);
        if (used == null) return a;
        synchronized (used) {
            for (User u : used) {
                JSONObject o = new JSONObject(true);
                o.put("username", u.username);
                o.put("from", u.userType);
                a.add(o);
            }
        }
        return a;
    }

    private static boolean isSocial(String platform) {
        return platform.equals("Google") || platform.equals("Facebook");
    }

    private static String missing(Map<String, String> p, String... keys) {
        for (String k : keys) if (isEmpty(p.get(k)) || "null".equals(p.get(k))) return k;
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void putIf(JSONObject o, String k, Object v) {
        if (v != null) o.put(k, v);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
