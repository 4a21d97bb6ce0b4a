package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the sync service's backup and announcement routes, part
 * of the {@link StandInServer} (its route() hands {@link #PATHS} here), working on the data the
 * {@link SyncService} keeps per account. GET /api/export returns the dashboard snapshot plus
 * {format:"moyu-export-1", exportedAt, userId} and keeps a cloud backup entry. POST /api/restore
 * {mode, backup}: "preview" answers {restorePlan:{preferences, tasks, taskStages, salaryDeductions,
 * taskTemplates}} counted from the backup's live rows; "mergePreferServer" and "forceLocal" first
 * keep a backup of the cloud state, then write each backup row that differs from the cloud as a
 * new revision (a change other devices and the caller pull), except that mergePreferServer keeps
 * a cloud row whose revision is newer than the backup's and reports it in conflicts[]; the answer
 * is {restored:{counts}, conflicts, serverCursor}. GET /api/backups lists the kept backups, newest
 * first: {backups:[{id, createdAt, sizeBytes, kind, counts}]}. GET /api/announcements/current
 * returns what a run set with {@link #announce}, else {active:false}.
 */
public final class BackupService {
    static final List<String> PATHS = Arrays.asList("/api/export", "/api/restore", "/api/backups", "/api/announcements/current");
    private static final Map<StandInServer, BackupService> SERVICES = new WeakHashMap<>();

    private final StandInServer server;
    private final Map<String, List<JSONObject>> backups = new HashMap<>();
    private JSONObject announcement = StandInServer.json("active", false);
    private int ids;

    private BackupService(StandInServer server) {
        this.server = server;
    }

    /** The service of this server. */
    public static BackupService of(StandInServer server) {
        synchronized (SERVICES) {
            return SERVICES.computeIfAbsent(server, BackupService::new);
        }
    }

    /** Sets the current announcement; a null id takes it down. */
    public void announce(String id, String title, String body, String level, boolean repeatEverySync) {
        synchronized (server) {
            announcement = StandInServer.json("active", id != null, "id", id == null ? "" : id, "title", title,
                    "body", body, "level", level, "updatedAt", System.currentTimeMillis(), "expiresAt", 0L,
                    "repeatEverySync", repeatEverySync);
        }
    }

    /** Runs under the server's lock. */
    JSONObject route(String method, String path, String bearer, JSONObject in) throws StandInServer.Failure {
        String userId = server.authorize(bearer).userId;
        SyncService.Account a = server.sync.accounts.computeIfAbsent(userId, k -> new SyncService.Account());
        try {
            switch (method + " " + path) {
                case "GET /api/export":
                    JSONObject doc = SyncService.snapshot(a).put("format", "moyu-export-1")
                            .put("exportedAt", System.currentTimeMillis()).put("userId", userId);
                    keep(userId, "export", doc);
                    return doc;
                case "POST /api/restore":
                    return restore(a, userId, in);
                case "GET /api/backups":
                    return StandInServer.json("backups", new JSONArray(backups.getOrDefault(userId, new ArrayList<>())));
                case "GET /api/announcements/current":
                    return announcement;
                default:
                    throw StandInServer.fail(404, "not_found");
            }
        } catch (JSONException e) {
            throw StandInServer.fail(400, "invalid_request");
        }
    }

    private void keep(String userId, String kind, JSONObject doc) throws JSONException {
        JSONObject entry = StandInServer.json("id", "backup_" + (++ids), "createdAt", System.currentTimeMillis(),
                "sizeBytes", doc.toString().getBytes(StandardCharsets.UTF_8).length, "kind", kind, "counts", counts(doc));
        backups.computeIfAbsent(userId, k -> new ArrayList<>()).add(0, entry);
    }

    private static JSONObject counts(JSONObject doc) throws JSONException {
        JSONObject prefs = doc.optJSONObject("settings");
        int stages = 0;
        JSONArray tasks = list(doc, "tasks");
        for (int i = 0; i < tasks.length(); i++) stages += list(tasks.getJSONObject(i), "stages").length();
        return StandInServer.json("preferences", prefs != null && prefs.length() > 1 ? 1 : 0, "tasks", tasks.length(),
                "taskStages", stages, "salaryDeductions", list(doc, "salaryDeductions").length(),
                "taskTemplates", list(doc, "taskTemplates").length());
    }

    private static JSONArray list(JSONObject doc, String key) {
        return doc.optJSONArray(key) == null ? new JSONArray() : doc.optJSONArray(key);
    }

    private JSONObject restore(SyncService.Account a, String userId, JSONObject in) throws JSONException, StandInServer.Failure {
        String mode = in.optString("mode");
        JSONObject backup = in.optJSONObject("backup");
        if (backup == null || !mode.matches("preview|mergePreferServer|forceLocal")) throw StandInServer.fail(422, "invalid_restore_request");
        if (mode.equals("preview")) return StandInServer.json("restorePlan", counts(backup));
        keep(userId, "before_restore", SyncService.snapshot(a));
        boolean force = mode.equals("forceLocal");
        JSONObject restored = counts(new JSONObject());
        JSONArray conflicts = new JSONArray();
        JSONObject prefs = backup.optJSONObject("settings");
        if (prefs != null && prefs.length() > 1) {
            SyncService.Entity e = write(a, "settings", "settings", strip(prefs, true), prefs.optInt("revision"), null, false, force, conflicts);
            if (written) changed(a, e, restored, "preferences");
        }
        JSONArray tasks = list(backup, "tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.getJSONObject(i);
            SyncService.Entity task = write(a, "task", t.optString("localId"), strip(t, true), t.optInt("revision"), null, false, force, conflicts);
            if (task == null) continue;
            boolean taskWritten = written, changed = written;
            for (String key : new String[]{"stages", "cancelledStages"}) {
                JSONArray stages = list(t, key);
                for (int j = 0; j < stages.length(); j++) {
                    JSONObject s = stages.getJSONObject(j);
                    JSONObject p = new JSONObject().put("localId", s.optString("localId")).put("serverId", "")
                            .put("taskLocalId", task.localId).put("taskServerId", task.serverId)
                            .put("content", s.optString("content")).put("dueDate", s.optString("dueDate"))
                            .put("commissionAmount", s.optDouble("commissionAmount", 0.0))
                            .put("completedDate", s.optString("completedDate")).put("sortOrderHint", s.optInt("sortOrderHint"));
                    write(a, "taskStage", s.optString("localId"), p, s.optInt("revision"), task, key.equals("cancelledStages"), true, conflicts);
                    if (written) restored.put("taskStages", restored.getInt("taskStages") + 1);
                    changed |= written;
                }
            }
            if (changed) {
                // A stage write raises its case's revision too, as a pushed stage does.
                if (!taskWritten) task.revision++;
                changed(a, task, restored, "tasks");
            }
        }
        String[][] lists = {{"salaryDeductions", "salaryDeduction"}, {"taskTemplates", "taskTemplate"}};
        for (String[] l : lists) {
            JSONArray items = list(backup, l[0]);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                SyncService.Entity e = write(a, l[1], item.optString("localId"), strip(item, l[1].equals("salaryDeduction")), item.optInt("revision"), null, false, force, conflicts);
                if (written) changed(a, e, restored, l[0]);
            }
        }
        return StandInServer.json("restored", restored, "conflicts", conflicts, "serverCursor", a.cursor);
    }

    /** The row without revision and deletion marks, and without stage lists unless they are its own (a template's). */
    private static JSONObject strip(JSONObject row, boolean dropStages) throws JSONException {
        JSONObject p = new JSONObject(row.toString());
        for (String key : new String[]{"revision", "deletedAt", "canRestore"}) p.remove(key);
        if (dropStages) {
            p.remove("stages");
            p.remove("cancelledStages");
        }
        return p;
    }

    /** Whether the last write() changed its row. */
    private boolean written;

    /**
     * Writes one backup row when it differs from the cloud's, unless mergePreferServer finds the
     * cloud's newer: then it is reported and null returned.
     */
    private SyncService.Entity write(SyncService.Account a, String type, String localId, JSONObject payload, int revision,
                                     SyncService.Entity parent, boolean deleted, boolean force, JSONArray conflicts) throws JSONException {
        written = false;
        SyncService.Entity e = a.entities.get(type + "|" + localId);
        if (e != null && !force && e.revision > revision) {
            conflicts.put(StandInServer.json("entityType", type, "entityLocalId", localId, "entityServerId", e.serverId,
                    "reason", "server_newer", "serverRevision", e.revision, "backupRevision", revision));
            return null;
        }
        if (e == null) {
            e = new SyncService.Entity();
            e.type = type;
            e.localId = localId;
            e.serverId = type.equals("settings") ? "settings" : type + "_r" + (++ids);
            e.revision = type.equals("settings") ? 1 : 0;
            e.payload = new JSONObject();
            a.entities.put(type + "|" + localId, e);
        }
        if (payload.has("serverId")) payload.put("serverId", e.serverId);
        if (parent != null) e.parent = parent.localId;
        if (payload.toString().equals(e.payload.toString()) && e.deleted == deleted) return e;
        written = true;
        e.payload = payload;
        e.revision = Math.max(e.revision, revision) + 1;
        if (deleted && !e.deleted) e.deletedAt = System.currentTimeMillis();
        e.deleted = deleted;
        return e;
    }

    /** Counts a written row and records it as a change from "restore", which every device pulls. */
    private static void changed(SyncService.Account a, SyncService.Entity e, JSONObject restored, String key) throws JSONException {
        restored.put(key, restored.getInt(key) + 1);
        SyncService.record(a, "restore", e, "upsert", e.type.equals("task") ? SyncService.full(a, e) : e.payload, null);
    }
}
