package stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app data service's agent tokens, part of the {@link StandInServer}
 * it is reached through (its route() hands /api/me/agent-tokens* here). In memory, per user: the
 * secret is kept only as its SHA-256, with name, scopes, expiry and revocation (ms, 0 = none).
 * GET lists the user's tokens (revoked ones included), POST creates one and returns the secret once,
 * POST .../{id}/rotate revokes the old token and returns a new one in the create shape, DELETE
 * .../{id} revokes. These routes take the user's access token only: an agent token is refused on
 * them and on every other route that uses StandInServer.authorize (/api/auth/*, backup, restore,
 * export, cloud-clear, sync); {@link #authorizeAgent} is the check for routes an agent may use,
 * and refuses one outside its scopes.
 */
public final class AgentTokenService {
    static final List<String> SCOPES = Arrays.asList("todo:read", "todo:write", "todo:delete",
            "commission:read", "commission:write", "deduction:read", "deduction:write", "salary:read");
    static final String PATH = "/api/me/agent-tokens";
    private static final Map<StandInServer, AgentTokenService> SERVICES = new WeakHashMap<>();

    static final class AgentToken {
        String id, userId, name, secretHash;
        List<String> scopes;
        long createdAt, expiresAt, revokedAt;
    }

    private final StandInServer server;
    final Map<String, AgentToken> tokens = new LinkedHashMap<>();

    private AgentTokenService(StandInServer server) {
        this.server = server;
    }

    /** The service of this server. */
    public static AgentTokenService of(StandInServer server) {
        synchronized (SERVICES) {
            return SERVICES.computeIfAbsent(server, AgentTokenService::new);
        }
    }

    /** Routes under /api/me/agent-tokens; runs under the server's lock. */
    JSONObject route(String method, String path, String bearer, JSONObject in) throws StandInServer.Failure {
        String userId = server.authorize(bearer).userId;
        String rest = path.substring(PATH.length());
        if (rest.isEmpty() && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (AgentToken t : tokens.values()) {
                if (t.userId.equals(userId)) list.put(describe(t));
            }
            return StandInServer.json("tokens", list);
        }
        if (rest.isEmpty() && method.equals("POST")) {
            return create(userId, in.optString("name"), in.opt("scopes"), in.optInt("expiresInDays"));
        }
        String[] parts = rest.split("/");
        AgentToken old = parts.length < 2 ? null
                : tokens.get(URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        if (old == null || !old.userId.equals(userId)) throw StandInServer.fail(404, "agent_token_not_found");
        if (parts.length == 2 && method.equals("DELETE")) {
            if (old.revokedAt == 0) old.revokedAt = System.currentTimeMillis();
            return describe(old);
        }
        if (parts.length == 3 && parts[2].equals("rotate") && method.equals("POST")) {
            if (old.revokedAt > 0) throw StandInServer.fail(409, "agent_token_revoked");
            JSONObject created = create(userId, old.name, new JSONArray(old.scopes), in.optInt("expiresInDays"));
            old.revokedAt = System.currentTimeMillis();
            StandInServer.put(created, "rotatedFrom", old.id);
            return created;
        }
        throw StandInServer.fail(404, "not_found");
    }

    /** Checks the create request and returns {id, name, token, tokenType, scopes, expiresAt, createdAt, revokedAt}. */
    private JSONObject create(String userId, String name, Object scopes, int days) throws StandInServer.Failure {
        name = StandInServer.trim(name).isEmpty() ? "AI Agent" : name.trim();
        if (name.length() > 80) throw StandInServer.fail(422, "invalid_name");
        if (days < 1 || days > 3650) throw StandInServer.fail(422, "invalid_expires_in_days");
        JSONArray asked = scopes instanceof JSONArray ? (JSONArray) scopes : new JSONArray();
        AgentToken t = new AgentToken();
        t.scopes = new java.util.ArrayList<>();
        for (int i = 0; i < asked.length(); i++) {
            String scope = asked.optString(i);
            if (!SCOPES.contains(scope)) throw StandInServer.fail(422, "invalid_scope", "scope", scope);
            if (!t.scopes.contains(scope)) t.scopes.add(scope);
        }
        if (t.scopes.isEmpty()) throw StandInServer.fail(422, "scopes_required");
        String secret = "mat_" + server.randomHex(24);
        t.id = "at_" + server.randomHex(8);
        t.userId = userId;
        t.name = name;
        t.secretHash = StandInServer.sha256(secret);
        t.createdAt = System.currentTimeMillis();
        t.expiresAt = t.createdAt + days * 86_400_000L;
        tokens.put(t.id, t);
        JSONObject reply = describe(t);
        StandInServer.put(reply, "token", secret);
        StandInServer.put(reply, "tokenType", "Bearer");
        return reply;
    }

    private static JSONObject describe(AgentToken t) {
        return StandInServer.json("id", t.id, "name", t.name, "scopes", new JSONArray(t.scopes),
                "createdAt", t.createdAt, "expiresAt", t.expiresAt, "revokedAt", t.revokedAt);
    }

    private AgentToken bySecret(String secret) {
        String hash = StandInServer.sha256(StandInServer.trim(secret));
        for (AgentToken t : tokens.values()) {
            if (t.secretHash.equals(hash)) return t;
        }
        return null;
    }

    /** For StandInServer.authorize: a bearer that is an agent token is refused there. */
    void refuseOnAccountRoutes(String bearer) throws StandInServer.Failure {
        if (bySecret(bearer) != null) throw StandInServer.fail(403, "agent_token_not_allowed");
    }

    /** For routes an agent may use: the user of a live agent token that holds scope. */
    String authorizeAgent(String bearer, String scope) throws StandInServer.Failure {
        AgentToken t = bySecret(bearer);
        if (t == null || t.revokedAt > 0 || !server.users.containsKey(t.userId)) {
            throw StandInServer.fail(401, "invalid_token");
        }
        if (t.expiresAt <= System.currentTimeMillis()) throw StandInServer.fail(401, "token_expired");
        if (!t.scopes.contains(scope)) throw StandInServer.fail(403, "insufficient_scope", "scope", scope);
        return t.userId;
    }

    /** Whether an agent request with this secret and scope would be let through. */
    public boolean accepts(String secret, String scope) {
        synchronized (server) {
            try {
                authorizeAgent(secret, scope);
                return true;
            } catch (StandInServer.Failure refused) {
                return false;
            }
        }
    }
}
