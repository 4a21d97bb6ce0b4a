package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's sign-in server, which cannot be had here; for the tests and the start.
 * Everything is kept in memory and the server listens on 127.0.0.1 only, on a free port. It serves
 * /api/auth/* the way SyncHelper, AccountTask and AccountActionTask call and parse it: registration
 * and password reset by uplink SMS challenge (the user sends the code from the phone to
 * {@link #SMS_TARGET}), login into device sessions (at most {@link #maxDevices} per user), refresh
 * token rotation, logout, change of password and the device list. An uplink SMS arrives through
 * POST /dev/sms-inbound {from, to, body} or {@link #smsInbound}; it completes the registration or
 * the reset at once, and the sms-verify calls then report it. Errors are {"detail":"code", ...}
 * with the HTTP status. Times are in ms, lifetimes in s. Routes are picked by path prefix in
 * route(), so later areas add /api/me/..., /api/sync/... there.
 */
public final class StandInServer {
    /** The server's inbound number: challenge SMS go here. */
    public static final String SMS_TARGET = "106900008888";
    static final long CHALLENGE_TTL_S = 600, MANAGEMENT_TTL_S = 600, LOCK_S = 300;
    static final int MAX_LOGIN_FAILURES = 5;

    /** Lifetime of new access tokens; a test may lower it. */
    public volatile long accessTtlSeconds = 900;
    public volatile long refreshTtlSeconds = 30L * 24 * 3600;
    public volatile int maxDevices = 5;

    static final class User {
        String id, phone, displayName, passwordHash;
        boolean verified;
    }

    static final class Challenge {
        String id, kind, phone, code, passwordHash;
        long expiresAt;
        boolean received;
    }

    static final class DeviceSession {
        String id, userId, deviceId, deviceName, clientVersion, refreshHash;
        long createdAt, lastSeenAt, refreshExpiresAt;
        boolean revoked;

        boolean live(long now) {
            return !revoked && refreshExpiresAt > now;
        }
    }

    /** An access token (sessionId set) or a device-management token (sessionId null). */
    static final class Token {
        final String userId, sessionId;
        long expiresAt;

        Token(String userId, String sessionId, long expiresAt) {
            this.userId = userId;
            this.sessionId = sessionId;
            this.expiresAt = expiresAt;
        }
    }

    /** An error reply: the status and {"detail":..., ...}. */
    static final class Failure extends Exception {
        final int status;
        final JSONObject body;

        Failure(int status, JSONObject body) {
            super(body.optString("detail"));
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Challenge> challenges = new LinkedHashMap<>();
    final Map<String, DeviceSession> sessions = new LinkedHashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, Token> managementTokens = new HashMap<>();
    /** Per login name: {failures in a row, locked until (ms)}. */
    final Map<String, long[]> loginFailures = new HashMap<>();
    final SyncService sync = new SyncService(this);

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer();
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Prints the URL and serves until the process is stopped. */
    public static void main(String[] args) throws IOException {
        System.out.println(start().url());
    }

    // ---- hooks for tests and runs ----

    /**
     * An uplink SMS reached the server: every live challenge of phone {@code from} whose code is in
     * {@code body}, sent to {@code to} == SMS_TARGET, is marked received and applied. True if any.
     */
    public synchronized boolean smsInbound(String from, String to, String body) {
        long now = System.currentTimeMillis();
        boolean matched = false;
        for (Challenge c : challenges.values()) {
            if (!c.received && c.expiresAt > now && c.phone.equals(trim(from))
                    && SMS_TARGET.equals(trim(to)) && body != null && body.contains(c.code)) {
                c.received = true;
                apply(c);
                matched = true;
            }
        }
        return matched;
    }

    /** The code of the newest challenge of phone (what the user would send), or null. */
    public synchronized String latestCode(String phone) {
        String code = null;
        for (Challenge c : challenges.values()) {
            if (c.phone.equals(phone)) {
                code = c.code;
            }
        }
        return code;
    }

    /** Adds a verified user and returns its id. */
    public synchronized String addUser(String phone, String password, String displayName) {
        User user = newUser(phone);
        user.displayName = displayName;
        user.passwordHash = hashPassword(password);
        user.verified = true;
        return user.id;
    }

    /** Lets every access token of the user (id or phone) expire now. */
    public synchronized void expireAccessTokens(String userIdOrPhone) {
        long now = System.currentTimeMillis();
        for (Token token : accessTokens.values()) {
            User user = users.get(token.userId);
            if (user != null && (user.id.equals(userIdOrPhone) || user.phone.equals(userIdOrPhone))) {
                token.expiresAt = Math.min(token.expiresAt, now - 1);
            }
        }
    }

    /** Live device sessions of the user with this phone. */
    public synchronized int activeDevices(String phone) {
        User user = userByPhone(phone);
        return user == null ? 0 : activeCount(user.id, System.currentTimeMillis());
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject in = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            String auth = trim(exchange.getRequestHeaders().getFirst("Authorization"));
            String bearer = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().toString(), bearer, in);
            }
        } catch (Failure failure) {
            status = failure.status;
            reply = failure.body;
        } catch (JSONException e) {
            status = 400;
            reply = json("detail", "invalid_json");
        } catch (RuntimeException e) {
            status = 500;
            reply = json("detail", "server_error", "message", String.valueOf(e));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Picks the handler by path prefix. Runs under the server's lock. */
    JSONObject route(String method, String path, String bearer, JSONObject in) throws Failure {
        if (path.startsWith("/api/auth/")) {
            return auth(method + " " + path, bearer, in);
        }
        if (path.startsWith(AgentTokenService.PATH)) return AgentTokenService.of(this).route(method, path, bearer, in);
        if (path.startsWith("/api/sync/") || path.equals("/api/dashboard-snapshot") || path.equals("/api/me/cloud-data/clear")) return sync.handle(method, path, bearer, in);
        if (BackupService.PATHS.contains(path)) return BackupService.of(this).route(method, path, bearer, in);
        if (path.equals("/dev/sms-inbound") && method.equals("POST")) {
            return json("matched", smsInbound(in.optString("from"), in.optString("to"), in.optString("body")));
        }
        if (path.equals("/api/honor/global-reach/registration") && method.equals("PUT")) return HonorRegistry.of(this).register(authorize(bearer), in);
        throw fail(404, "not_found");
    }

    private JSONObject auth(String call, String bearer, JSONObject in) throws Failure {
        switch (call) {
            case "POST /api/auth/register/sms-challenge":
                return registerChallenge(in);
            case "POST /api/auth/register/sms-verify":
                return verifyChallenge("register", in);
            case "POST /api/auth/password-reset/sms-challenge":
                return resetChallenge(in);
            case "POST /api/auth/password-reset/sms-verify":
                return verifyChallenge("reset", in);
            case "POST /api/auth/login":
                return login(in);
            case "POST /api/auth/refresh":
                return refresh(in);
            case "POST /api/auth/logout":
                return logout(in);
            case "POST /api/auth/change-password":
                return changePassword(bearer, in);
            case "GET /api/auth/device-sessions":
                return deviceSessions(bearer);
            default:
                String prefix = "DELETE /api/auth/device-sessions/";
                if (call.startsWith(prefix)) {
                    return revokeDeviceSession(bearer,
                            URLDecoder.decode(call.substring(prefix.length()), StandardCharsets.UTF_8));
                }
                throw fail(404, "not_found");
        }
    }

    // ---- SMS challenges ----

    private JSONObject registerChallenge(JSONObject in) throws Failure {
        String phone = trim(in.optString("phone"));
        String password = in.optString("password");
        if (!phone.matches("\\d{11}")) {
            throw fail(422, "invalid_phone");
        }
        if (!in.optBoolean("legalAccepted")) {
            throw fail(422, "legal_consent_required");
        }
        if (!isStrongPassword(password)) {
            throw fail(422, "weak_password");
        }
        User user = userByPhone(phone);
        if (user != null && user.verified) {
            throw fail(409, "phone_already_registered");
        }
        // The account exists unverified from now on; the uplink SMS verifies it.
        if (user == null) {
            user = newUser(phone);
        }
        String displayName = trim(in.optString("displayName"));
        user.displayName = displayName.isEmpty() ? phone : displayName;
        user.passwordHash = hashPassword(password);
        return challengeJson(newChallenge("register", phone, user.passwordHash));
    }

    private JSONObject resetChallenge(JSONObject in) throws Failure {
        String phone = trim(in.optString("phone"));
        String password = in.optString("newPassword");
        if (!isStrongPassword(password)) {
            throw fail(422, "weak_password");
        }
        User user = userByPhone(phone);
        if (user == null || !user.verified) {
            throw fail(404, "phone_not_registered");
        }
        return challengeJson(newChallenge("reset", phone, hashPassword(password)));
    }

    /** Reports a challenge; it is done once its SMS has arrived (see smsInbound). */
    private JSONObject verifyChallenge(String kind, JSONObject in) throws Failure {
        Challenge c = challenges.get(trim(in.optString("challengeId")));
        if (c == null || !c.kind.equals(kind) || !c.phone.equals(trim(in.optString("phone")))
                || !c.received && c.expiresAt <= System.currentTimeMillis()) {
            throw fail(404, "sms_challenge_not_found");
        }
        return challengeJson(c);
    }

    private Challenge newChallenge(String kind, String phone, String passwordHash) {
        Challenge c = new Challenge();
        c.id = "ch_" + randomHex(12);
        c.kind = kind;
        c.phone = phone;
        c.code = String.format("%06d", random.nextInt(1_000_000));
        c.passwordHash = passwordHash;
        c.expiresAt = System.currentTimeMillis() + CHALLENGE_TTL_S * 1000;
        challenges.put(c.id, c);
        return c;
    }

    /** The SMS proved the phone: registration verifies the account, reset sets the password and revokes all sessions. */
    private void apply(Challenge c) {
        User user = userByPhone(c.phone);
        if (user == null) {
            return;
        }
        user.passwordHash = c.passwordHash;
        if (c.kind.equals("register")) {
            user.verified = true;
            return;
        }
        for (DeviceSession session : sessions.values()) {
            if (session.userId.equals(user.id)) {
                session.revoked = true;
            }
        }
    }

    private static JSONObject challengeJson(Challenge c) {
        boolean register = c.kind.equals("register");
        return json("challengeId", c.id, "phone", c.phone, "phoneRaw", c.phone, "targetNumber", SMS_TARGET,
                "code", c.code, "verified", c.received, "dryRun", false,
                "registrationCreated", register && c.received, "resetApplied", !register && c.received,
                "status", c.received ? "verified" : "pending",
                "message", c.received ? "" : "请用手机号 " + c.phone + " 把验证码发到 " + SMS_TARGET,
                "expiresAt", c.expiresAt, "verifyWindowUntil", c.expiresAt);
    }

    // ---- sessions ----

    private JSONObject login(JSONObject in) throws Failure {
        String username = trim(in.optString("username"));
        String deviceId = trim(in.optString("deviceId"));
        long now = System.currentTimeMillis();
        long[] failures = loginFailures.get(username);
        if (failures != null && failures[1] > now) {
            throw fail(429, "too_many_login_failures");
        }
        User user = userByPhone(username);
        if (user == null || !checkPassword(in.optString("password"), user.passwordHash)) {
            if (failures == null) {
                loginFailures.put(username, failures = new long[2]);
            }
            if (++failures[0] >= MAX_LOGIN_FAILURES) {
                failures[0] = 0;
                failures[1] = now + LOCK_S * 1000;
            }
            throw fail(401, "invalid_credentials");
        }
        loginFailures.remove(username);
        if (!user.verified) {
            Challenge pending = null;
            for (Challenge c : challenges.values()) {
                if (c.kind.equals("register") && c.phone.equals(user.phone) && !c.received && c.expiresAt > now) {
                    pending = c;
                }
            }
            if (pending == null) {
                pending = newChallenge("register", user.phone, user.passwordHash);
            }
            JSONObject body = challengeJson(pending);
            put(body, "detail", "sms_verification_required");
            throw new Failure(403, body);
        }
        DeviceSession session = null;
        for (DeviceSession s : sessions.values()) {
            if (s.userId.equals(user.id) && s.deviceId.equals(deviceId) && s.live(now)) {
                session = s;
            }
        }
        if (session == null) {
            int active = activeCount(user.id, now);
            if (active >= maxDevices) {
                String token = randomHex(32);
                managementTokens.put(token, new Token(user.id, null, now + MANAGEMENT_TTL_S * 1000));
                throw fail(409, "device_limit_reached", "deviceManagementToken", token,
                        "deviceManagementExpiresIn", MANAGEMENT_TTL_S, "activeDevices", active,
                        "maxDevices", maxDevices);
            }
            session = new DeviceSession();
            session.id = "ds_" + randomHex(12);
            session.userId = user.id;
            session.deviceId = deviceId;
            session.createdAt = now;
            sessions.put(session.id, session);
        }
        session.deviceName = trim(in.optString("deviceName"));
        session.clientVersion = trim(in.optString("clientVersion"));
        return issue(session, user, now);
    }

    private JSONObject refresh(JSONObject in) throws Failure {
        long now = System.currentTimeMillis();
        DeviceSession session = sessionByRefresh(in.optString("refreshToken"));
        if (session == null || !session.live(now) || !users.containsKey(session.userId)) {
            throw fail(401, "invalid_refresh_token");
        }
        if (!session.deviceId.equals(trim(in.optString("deviceId")))) {
            throw fail(401, "device_mismatch");
        }
        return issue(session, users.get(session.userId), now);
    }

    private JSONObject logout(JSONObject in) {
        DeviceSession session = sessionByRefresh(in.optString("refreshToken"));
        boolean revoked = session != null && !session.revoked
                && session.deviceId.equals(trim(in.optString("deviceId")));
        if (revoked) {
            session.revoked = true;
        }
        return json("revoked", revoked);
    }

    /** New access token, rotated refresh token; the login/refresh reply. */
    private JSONObject issue(DeviceSession session, User user, long now) {
        String refreshToken = randomHex(32);
        String accessToken = randomHex(32);
        session.refreshHash = sha256(refreshToken);
        session.refreshExpiresAt = now + refreshTtlSeconds * 1000;
        session.lastSeenAt = now;
        accessTokens.put(accessToken, new Token(user.id, session.id, now + accessTtlSeconds * 1000));
        return json("accessToken", accessToken, "refreshToken", refreshToken, "tokenType", "Bearer",
                "expiresIn", accessTtlSeconds, "refreshExpiresIn", refreshTtlSeconds,
                "deviceSessionId", session.id, "deviceId", session.deviceId,
                "deviceName", session.deviceName, "activeDevices", activeCount(user.id, now),
                "maxDevices", maxDevices,
                "user", json("id", user.id, "username", user.phone, "displayName", user.displayName));
    }

    /** Checks a Bearer access token; later routes use it too. Returns its live device session. */
    DeviceSession authorize(String bearer) throws Failure {
        long now = System.currentTimeMillis();
        Token token = accessTokens.get(bearer);
        if (token == null) {
            AgentTokenService.of(this).refuseOnAccountRoutes(bearer);
            throw fail(401, "invalid_token");
        }
        if (token.expiresAt <= now) {
            throw fail(401, "token_expired");
        }
        DeviceSession session = sessions.get(token.sessionId);
        if (session == null || !session.live(now)) {
            throw fail(401, "session_revoked_or_expired");
        }
        if (!users.containsKey(token.userId)) {
            throw fail(401, "user_disabled_or_missing");
        }
        session.lastSeenAt = now;
        return session;
    }

    private JSONObject changePassword(String bearer, JSONObject in) throws Failure {
        User user = users.get(authorize(bearer).userId);
        if (!checkPassword(in.optString("oldPassword"), user.passwordHash)) {
            throw fail(401, "invalid_old_password");
        }
        if (!isStrongPassword(in.optString("newPassword"))) {
            throw fail(422, "weak_password");
        }
        user.passwordHash = hashPassword(in.optString("newPassword"));
        return json();
    }

    /** The user of a device-management token, or else of an access token. */
    private String deviceManager(String bearer) throws Failure {
        Token token = managementTokens.get(bearer);
        if (token == null) {
            return authorize(bearer).userId;
        }
        if (token.expiresAt <= System.currentTimeMillis()) {
            throw fail(401, "token_expired");
        }
        return token.userId;
    }

    private JSONObject deviceSessions(String bearer) throws Failure {
        String userId = deviceManager(bearer);
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray();
        for (DeviceSession s : sessions.values()) {
            if (s.userId.equals(userId) && s.live(now)) {
                list.put(json("id", s.id, "deviceId", s.deviceId, "deviceName", s.deviceName,
                        "clientVersion", s.clientVersion, "createdAt", s.createdAt, "lastSeenAt", s.lastSeenAt));
            }
        }
        return json("activeDevices", list.length(), "maxDevices", maxDevices, "sessions", list);
    }

    private JSONObject revokeDeviceSession(String bearer, String id) throws Failure {
        String userId = deviceManager(bearer);
        DeviceSession session = sessions.get(id);
        if (session == null || !session.userId.equals(userId) || !session.live(System.currentTimeMillis())) {
            throw fail(404, "device_session_not_found");
        }
        session.revoked = true;
        return json("revoked", true);
    }

    // ---- helpers ----

    private User newUser(String phone) {
        User user = new User();
        user.id = "u_" + randomHex(8);
        user.phone = phone;
        users.put(user.id, user);
        return user;
    }

    User userByPhone(String phone) {
        for (User user : users.values()) {
            if (user.phone.equals(phone)) {
                return user;
            }
        }
        return null;
    }

    private int activeCount(String userId, long now) {
        int count = 0;
        for (DeviceSession s : sessions.values()) {
            if (s.userId.equals(userId) && s.live(now)) {
                count++;
            }
        }
        return count;
    }

    private DeviceSession sessionByRefresh(String refreshToken) {
        String hash = sha256(trim(refreshToken));
        for (DeviceSession s : sessions.values()) {
            if (hash.equals(s.refreshHash)) {
                return s;
            }
        }
        return null;
    }

    /** Same rule as the client: at least 8 characters from two of letters, digits and others. */
    static boolean isStrongPassword(String password) {
        return password != null && password.length() >= 8 && (password.matches("(?s).*[A-Za-z].*") ? 1 : 0)
                + (password.matches("(?s).*[0-9].*") ? 1 : 0) + (password.matches("(?s).*[^A-Za-z0-9].*") ? 1 : 0) >= 2;
    }

    /** "salt:hash", PBKDF2-HMAC-SHA256, both hex. */
    private String hashPassword(String password) {
        String salt = randomHex(16);
        return salt + ":" + pbkdf2(password, salt);
    }

    private static boolean checkPassword(String password, String stored) {
        int colon = stored.indexOf(':');
        return MessageDigest.isEqual(pbkdf2(password, stored.substring(0, colon)).getBytes(StandardCharsets.UTF_8),
                stored.substring(colon + 1).getBytes(StandardCharsets.UTF_8));
    }

    private static String pbkdf2(String password, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
            return hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return hex(data);
    }

    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    static String trim(String text) {
        return text == null ? "" : text.trim();
    }

    static Failure fail(int status, String detail, Object... extra) {
        JSONObject body = json(extra);
        put(body, "detail", detail);
        return new Failure(status, body);
    }

    /** {k1: v1, k2: v2, ...} */
    static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            put(object, (String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
