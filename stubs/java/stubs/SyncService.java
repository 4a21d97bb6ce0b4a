package stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's sync service, which cannot be had here; it runs inside
 * {@link StandInServer} (same loopback port, same bearer tokens) for the tests and the start. Per
 * account it keeps, in memory, the settings, cases (tasks), stages, deductions and templates, each
 * with a server id and a revision that is +1 on every accepted write, plus a change cursor that is
 * +1 on every accepted write. It serves POST /api/sync/batch (conflicts on baseRevision under
 * "detect", applied under "clientWins", soft delete / restore / undo of cases, each
 * clientMutationId applied at most once and its ack replayed), GET /api/sync/status (cursor and a
 * digest computed like MainActivity.revisionDigest), GET /api/sync/changes?since=&limit= (pull),
 * GET /api/dashboard-snapshot and POST /api/me/cloud-data/clear. Acks echo the request payload key
 * for key with serverId/taskServerId filled in; remote changes are the latest change of each
 * entity another device made after the client's cursor.
 */
final class SyncService {
    static final class Entity {
        String type, localId, serverId, parent = "";
        int revision;
        JSONObject payload;
        boolean deleted;
        long deletedAt;
    }

    /** The latest change of one entity, as remoteChanges and pull send it. */
    static final class Change {
        long seq;
        String source;
        JSONObject json;
    }

    static final class Account {
        long cursor;
        final Map<String, Entity> entities = new LinkedHashMap<>();
        final Map<String, Change> changes = new LinkedHashMap<>();
        /** clientMutationId -> the ack or error given when it was applied. */
        final Map<String, JSONObject[]> results = new HashMap<>();
    }

    private final StandInServer server;
    final Map<String, Account> accounts = new HashMap<>();
    private int ids;

    SyncService(StandInServer server) {
        this.server = server;
    }

    /** Runs under the server's lock. */
    JSONObject handle(String method, String target, String bearer, JSONObject in) throws StandInServer.Failure {
        StandInServer.DeviceSession session = server.authorize(bearer);
        Account account = accounts.computeIfAbsent(session.userId, k -> new Account());
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = new HashMap<>();
        for (String pair : (q < 0 ? "" : target.substring(q + 1)).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        try {
            switch (method + " " + path) {
                case "POST /api/sync/batch":
                    return batch(account, session.id, in);
                case "GET /api/sync/status":
                    return StandInServer.json("latestServerCursor", account.cursor, "revisionDigest", digest(account));
                case "GET /api/sync/changes":
                    return pull(account, Long.parseLong(query.getOrDefault("since", "0")),
                            Integer.parseInt(query.getOrDefault("limit", "500")));
                case "GET /api/dashboard-snapshot":
                    return snapshot(account);
                case "POST /api/me/cloud-data/clear":
                    return clear(account, in);
                default:
                    throw StandInServer.fail(404, "not_found");
            }
        } catch (JSONException | NumberFormatException e) {
            throw StandInServer.fail(400, "invalid_request");
        }
    }

    // ---- push ----

    private JSONObject batch(Account a, String source, JSONObject in) throws JSONException {
        boolean clientWins = "clientWins".equals(in.optString("conflictPolicy"));
        long since = in.optLong("lastServerCursor", 0L);
        JSONArray acks = new JSONArray(), conflicts = new JSONArray(), errors = new JSONArray();
        JSONArray changes = in.optJSONArray("changes");
        for (int i = 0; changes != null && i < changes.length(); i++) {
            JSONObject m = changes.getJSONObject(i);
            String id = m.optString("clientMutationId");
            JSONObject[] result = a.results.get(id);
            if (result == null) {
                result = apply(a, source, m, clientWins);
                // A conflict changed nothing; it is judged again when the mutation comes back.
                if (result[0] != null && !id.isEmpty()) a.results.put(id, result);
            }
            (result[0] != null ? acks : result[1] != null ? conflicts : errors).put(
                    result[0] != null ? result[0] : result[1] != null ? result[1] : result[2]);
        }
        return StandInServer.json("serverCursor", a.cursor, "accepted", acks, "changes", acks,
                "remoteChanges", changesAfter(a, since, source), "conflicts", conflicts, "errors", errors);
    }

    /** {ack, null, null}, {null, conflict, null} or {null, null, error}. */
    private JSONObject[] apply(Account a, String source, JSONObject m, boolean clientWins) throws JSONException {
        String type = m.optString("entityType"), op = m.optString("operation");
        String localId = m.optString("entityLocalId"), serverId = m.optString("entityServerId");
        int base = m.optInt("baseRevision", 0);
        JSONObject payload = m.optJSONObject("payload") == null ? new JSONObject() : m.getJSONObject("payload");
        Entity e = find(a, type, localId, serverId);
        Entity parent = null;
        if (type.equals("taskStage")) {
            parent = e != null ? a.entities.get("task|" + e.parent) : find(a, "task", payload.optString("taskLocalId"), payload.optString("taskServerId"));
            if (parent == null && op.equals("upsert")) return error(m, "parent_task_missing");
        }
        boolean known = type.matches("task|taskStage|salaryDeduction|taskTemplate|settings")
                && (op.matches("upsert|delete") || type.equals("task") && op.matches("restore|undo"));
        if (!known || type.equals("settings") && !op.equals("upsert")) return error(m, "unsupported_mutation");
        if ((op.equals("restore") || op.equals("undo")) && (e == null || e.deleted != op.equals("restore"))) {
            return conflict(a, m, e, "not_" + (op.equals("restore") ? "deleted" : "live"));
        }
        if (!clientWins || op.equals("restore") || op.equals("undo")) {
            if (e != null && base != e.revision) return conflict(a, m, e, "revision_mismatch");
            if (e != null && e.deleted && op.equals("upsert") || parent != null && parent.deleted && op.equals("upsert")) {
                return conflict(a, m, e, "deleted_on_server");
            }
            if (op.equals("undo") && !clean(full(a, e)).equals(clean(m.getJSONObject("payload").getJSONObject("expected")))) {
                return conflict(a, m, e, "undo_expected_mismatch");
            }
        }
        if (e == null && op.equals("delete")) {
            // Nothing to delete: acknowledged as it stands.
            JSONObject echo = type.equals("task") ? new JSONObject(payload.toString()).put("localId", localId)
                    .put("revision", base).put("stages", new JSONArray()).put("cancelledStages", new JSONArray())
                    .put("deletedAt", System.currentTimeMillis()).put("canRestore", false) : payload;
            return new JSONObject[]{ack(m, serverId, base, echo, null), null, null};
        }
        if (e == null) {
            e = new Entity();
            e.type = type;
            e.localId = localId;
            e.serverId = type.equals("settings") ? "settings" : type + "_" + (++ids);
            e.revision = type.equals("settings") ? 1 : 0;
            e.payload = new JSONObject();
            a.entities.put(type + "|" + localId, e);
        }
        e.revision = Math.max(e.revision, base) + 1;
        JSONObject echo = payload;
        if (op.equals("upsert")) {
            echo = echo(payload, e.serverId, parent);
            e.deleted = false;
            if (type.equals("settings")) {
                JSONObject days = e.payload.optJSONObject("dayScheduleOverrides");
                e.payload = new JSONObject(payload.toString());
                JSONObject patch = payload.optJSONObject("dayScheduleOverrides");
                if (days == null) days = new JSONObject();
                for (Iterator<String> k = patch == null ? Collections.emptyIterator() : patch.keys(); k.hasNext(); ) {
                    String day = k.next();
                    days.put(day, patch.get(day));
                }
                e.payload.put("dayScheduleOverrides", days);
            } else {
                e.payload = new JSONObject(echo.toString());
            }
        } else if (op.equals("delete")) {
            e.deleted = true;
            e.deletedAt = System.currentTimeMillis();
        } else if (op.equals("restore")) {
            e.deleted = false;
        } else {
            undo(a, e, m.getJSONObject("payload").getJSONObject("restore"));
        }
        if (parent != null) {
            e.parent = parent.localId;
            parent.revision++;
        }
        if (type.equals("task") && !op.equals("upsert")) echo = full(a, e);
        record(a, source, e, op, type.equals("task") ? full(a, e) : e.payload, parent);
        return new JSONObject[]{ack(m, e.serverId, e.revision, echo, parent), null, null};
    }

    /** The case takes the fields and stages of restore; changed or dropped stages get a new revision. */
    private void undo(Account a, Entity task, JSONObject restore) throws JSONException {
        JSONObject fields = new JSONObject(restore.toString());
        fields.remove("revision");
        fields.remove("stages");
        fields.remove("cancelledStages");
        task.payload = fields.put("serverId", task.serverId);
        Map<String, JSONObject> wanted = new HashMap<>();
        for (String list : new String[]{"stages", "cancelledStages"}) {
            JSONArray stages = restore.optJSONArray(list);
            for (int i = 0; stages != null && i < stages.length(); i++) {
                wanted.put(stages.getJSONObject(i).optString("localId"), stages.getJSONObject(i).put("deleted", list.equals("cancelledStages")));
            }
        }
        for (Entity s : a.entities.values()) {
            if (s.type.equals("taskStage") && s.parent.equals(task.localId) && !wanted.containsKey(s.localId)) {
                wanted.put(s.localId, null);
            }
        }
        for (Map.Entry<String, JSONObject> w : wanted.entrySet()) {
            Entity s = a.entities.get("taskStage|" + w.getKey());
            JSONObject j = w.getValue();
            if (s == null && j == null) continue;
            if (s == null) {
                s = new Entity();
                s.type = "taskStage";
                s.localId = w.getKey();
                s.serverId = "taskStage_" + (++ids);
                s.parent = task.localId;
                s.payload = new JSONObject();
                a.entities.put("taskStage|" + s.localId, s);
            }
            JSONObject p = j == null ? s.payload : new JSONObject().put("localId", s.localId).put("serverId", s.serverId)
                    .put("taskLocalId", task.localId).put("taskServerId", task.serverId)
                    .put("content", j.optString("content")).put("dueDate", j.optString("dueDate"))
                    .put("commissionAmount", j.optDouble("commissionAmount", 0.0))
                    .put("completedDate", j.optString("completedDate")).put("sortOrderHint", j.optInt("sortOrderHint"));
            boolean deleted = j == null || j.optBoolean("deleted");
            if (!p.toString().equals(s.payload.toString()) || deleted != s.deleted) {
                s.revision++;
                s.payload = p;
                if (deleted && !s.deleted) s.deletedAt = System.currentTimeMillis();
                s.deleted = deleted;
            }
        }
    }

    /** The request payload with its serverId / taskServerId filled in, other keys as sent. */
    private static JSONObject echo(JSONObject payload, String serverId, Entity parent) throws JSONException {
        JSONObject echo = new JSONObject(payload.toString());
        if (echo.has("serverId")) echo.put("serverId", serverId);
        if (parent != null && echo.has("taskServerId")) echo.put("taskServerId", parent.serverId);
        return echo;
    }

    private JSONObject ack(JSONObject m, String serverId, int revision, JSONObject payload, Entity parent) throws JSONException {
        JSONObject ack = new JSONObject().put("clientMutationId", m.optString("clientMutationId"))
                .put("entityType", m.optString("entityType")).put("operation", m.optString("operation"))
                .put("entityLocalId", m.optString("entityLocalId")).put("entityServerId", serverId)
                .put("revision", revision).put("payload", payload);
        return parent == null ? ack : ack.put("parentTaskRevision", parent.revision);
    }

    private JSONObject[] conflict(Account a, JSONObject m, Entity e, String reason) throws JSONException {
        JSONObject c = new JSONObject().put("clientMutationId", m.optString("clientMutationId"))
                .put("entityType", m.optString("entityType")).put("entityLocalId", m.optString("entityLocalId"))
                .put("entityServerId", e == null ? "" : e.serverId).put("reason", reason)
                .put("serverRevision", e == null ? 0 : e.revision)
                .put("serverPayload", e == null ? JSONObject.NULL : e.type.equals("task") ? full(a, e) : e.payload);
        return new JSONObject[]{null, c, null};
    }

    private static JSONObject[] error(JSONObject m, String detail) throws JSONException {
        return new JSONObject[]{null, null, new JSONObject().put("clientMutationId", m.optString("clientMutationId")).put("detail", detail)};
    }

    private static Entity find(Account a, String type, String localId, String serverId) {
        Entity e = a.entities.get(type + "|" + localId);
        if (e != null || serverId == null || serverId.isEmpty()) return e;
        for (Entity x : a.entities.values()) {
            if (x.type.equals(type) && x.serverId.equals(serverId)) return x;
        }
        return null;
    }

    /** Advances the cursor and keeps this as the entity's latest change. */
    static void record(Account a, String source, Entity e, String op, JSONObject payload, Entity parent) throws JSONException {
        Change c = new Change();
        c.seq = ++a.cursor;
        c.source = source;
        c.json = new JSONObject().put("entityType", e.type).put("operation", op).put("entityLocalId", e.localId)
                .put("entityServerId", e.serverId).put("revision", e.revision)
                .put("payload", new JSONObject(payload.toString())).put("serverCursor", c.seq);
        if (parent != null) c.json.put("parentTaskRevision", parent.revision);
        String key = e.type + "|" + e.localId;
        a.changes.remove(key);
        a.changes.put(key, c);
    }

    private static JSONArray changesAfter(Account a, long since, String exceptSource) {
        JSONArray out = new JSONArray();
        for (Change c : a.changes.values()) {
            if (c.seq > since && !c.source.equals(exceptSource)) out.put(c.json);
        }
        return out;
    }

    // ---- case JSON, digest ----

    /** The case as SyncQueue.toJson writes it, with deletedAt / canRestore when deleted. */
    static JSONObject full(Account a, Entity task) throws JSONException {
        if (task == null) return new JSONObject();
        JSONObject json = new JSONObject(task.payload.toString()).put("serverId", task.serverId).put("revision", task.revision);
        ArrayList<Entity> stages = new ArrayList<>();
        for (Entity s : a.entities.values()) {
            if (s.type.equals("taskStage") && s.parent.equals(task.localId)) stages.add(s);
        }
        stages.sort((x, y) -> Integer.compare(x.payload.optInt("sortOrderHint"), y.payload.optInt("sortOrderHint")));
        JSONArray live = new JSONArray(), cancelled = new JSONArray();
        for (Entity s : stages) {
            (s.deleted ? cancelled : live).put(new JSONObject().put("localId", s.localId).put("serverId", s.serverId)
                    .put("revision", s.revision).put("content", s.payload.optString("content"))
                    .put("dueDate", s.payload.optString("dueDate")).put("commissionAmount", s.payload.optDouble("commissionAmount", 0.0))
                    .put("completedDate", s.payload.optString("completedDate")).put("sortOrderHint", s.payload.optInt("sortOrderHint"))
                    .put("deleted", s.deleted).put("deletedAt", s.deleted ? s.deletedAt : 0L));
        }
        json.put("stages", live).put("cancelledStages", cancelled);
        return task.deleted ? json.put("deletedAt", task.deletedAt).put("canRestore", true) : json;
    }

    /** A case's content without ids and revisions (cf. SyncQueue.toCleanJson). */
    private static String clean(JSONObject task) {
        StringBuilder out = new StringBuilder();
        for (String key : new String[]{"title", "subtitle", "urgent", "done", "paused", "pauseReason", "pauseReviewDate"}) {
            out.append(task.opt(key)).append('|');
        }
        out.append(task.optLong("pausedAt", 0L));
        for (String list : new String[]{"stages", "cancelledStages"}) {
            ArrayList<String> lines = new ArrayList<>();
            JSONArray stages = task.optJSONArray(list);
            for (int i = 0; stages != null && i < stages.length(); i++) {
                JSONObject s = stages.optJSONObject(i);
                lines.add(s.optString("localId") + "|" + s.optString("content") + "|" + s.optString("dueDate") + "|"
                        + s.optDouble("commissionAmount", 0.0) + "|" + s.optString("completedDate"));
            }
            Collections.sort(lines);
            out.append('\n').append(list).append(lines);
        }
        return out.toString();
    }

    /** sha256 of the sorted "entityType|localId|revision" lines of the live entities. */
    static String digest(Account a) {
        ArrayList<String> lines = new ArrayList<>();
        boolean settings = false;
        for (Entity e : a.entities.values()) {
            Entity parent = e.type.equals("taskStage") ? a.entities.get("task|" + e.parent) : null;
            if (e.deleted || parent != null && parent.deleted) continue;
            lines.add(e.type + "|" + e.localId + "|" + e.revision);
            settings |= e.type.equals("settings");
        }
        if (!settings) lines.add("settings|settings|1");
        Collections.sort(lines);
        return StandInServer.sha256(String.join("\n", lines).trim());
    }

    // ---- pull, snapshot, clear ----

    private static JSONObject pull(Account a, long since, int limit) throws JSONException {
        JSONArray all = changesAfter(a, since, "");
        JSONArray page = new JSONArray();
        for (int i = 0; i < all.length() && i < Math.max(1, limit); i++) page.put(all.get(i));
        boolean more = page.length() < all.length();
        long cursor = more ? page.getJSONObject(page.length() - 1).getLong("serverCursor") : a.cursor;
        return StandInServer.json("changes", page, "serverCursor", cursor, "hasMore", more);
    }

    static JSONObject snapshot(Account a) throws JSONException {
        JSONArray tasks = new JSONArray(), deductions = new JSONArray(), templates = new JSONArray(), deleted = new JSONArray();
        JSONObject settings = new JSONObject().put("revision", 1);
        for (Entity e : a.entities.values()) {
            if (e.type.equals("task")) (e.deleted ? deleted : tasks).put(full(a, e));
            if (e.deleted) continue;
            JSONObject item = new JSONObject(e.payload.toString()).put("revision", e.revision);
            if (e.type.equals("salaryDeduction")) deductions.put(item);
            if (e.type.equals("taskTemplate")) templates.put(item);
            if (e.type.equals("settings")) settings = item;
        }
        return StandInServer.json("serverCursor", a.cursor, "settings", settings, "tasks", tasks,
                "salaryDeductions", deductions, "taskTemplates", templates, "deletedTasks", deleted);
    }

    private JSONObject clear(Account a, JSONObject in) throws StandInServer.Failure, JSONException {
        if (!"清空云端".equals(in.optString("confirmText"))) throw StandInServer.fail(422, "cloud_clear_confirmation_required");
        JSONObject cleared = new JSONObject();
        for (String type : new String[]{"task", "taskStage", "salaryDeduction", "taskTemplate", "settings"}) {
            int n = 0;
            for (Entity e : a.entities.values()) n += e.type.equals(type) ? 1 : 0;
            cleared.put(type.equals("settings") ? type : type + "s", n);
        }
        a.entities.clear();
        a.changes.clear();
        a.results.clear();
        a.cursor++;
        return StandInServer.json("serverCursor", a.cursor, "cleared", cleared);
    }
}
