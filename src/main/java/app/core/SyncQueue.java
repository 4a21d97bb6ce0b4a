/*
 * Keeps one account's recovery state: an undo list, snapshots of deleted tasks keyed by task
 * localId, queued restore commands keyed by localId, and mutations the server has acknowledged,
 * keyed by clientMutationId. load and serialize round-trip this state as JSON under "undo",
 * "deleted", "commands" and "submitted", and mergeBackup folds in another saved copy. Server
 * results arrive through applyServerChanges, applyChange and applyDeletion. These copy server ids
 * into the snapshots and never lower a revision. restoreDeletion queues a restore, which
 * collectPending and matchesUndoSnapshot then take into account against a PlanStore. Tasks go to
 * JSON through toJson and come back through parseTask, and toCleanJson compares two tasks while
 * ignoring sync metadata.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncQueue {
    /**
     * recordUndo inserts at the front, so the newest entry comes first. recordUndo and mergeBackup
     * trim the list to 20, but load does not.
     */
    public final ArrayList<RequestRecord> undoEntries = new ArrayList<>();
    /**
     * A TreeMap keyed by task localId, so applyChange, serialize and collectPending visit the
     * snapshots in key order.
     */
    public final TreeMap<String, CaseSnapshot> deletedTasks = new TreeMap<>();
    /**
     * Holds at most one command per task localId. A new restore for the same id replaces the old
     * one.
     */
    public final TreeMap<String, RecoverTask> pendingCommands = new TreeMap<>();
    /**
     * A LinkedHashMap keeps arrival order. A repeated clientMutationId replaces the stored value
     * but keeps its original position.
     */
    public final LinkedHashMap<String, JSONObject> submittedMutations = new LinkedHashMap<>();
    /**
     * Empty means no account. load accepts stored data with an empty accountId for any user.
     */
    public String accountId = "";

    /**
     * Deep-copies the object by printing it and parsing it again, so later edits to either side do
     * not reach the other.
     */
    public static JSONObject copyJson(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Task JSON without sync metadata, used to compare task contents.
    public static String toCleanJson(JSONObject source) {
        // Going through Task means keys that parseTask does not read cannot affect the result, and
        // stages come out in sorted order.
        Task task = parseTask(source);
        // Zero the sync bookkeeping on the task and on every stage, so two tasks that differ only
        // in server ids or revisions produce equal strings.
        task.revision = 0;
        task.serverId = "";
        for (Stage stage : task.stages) {
            stage.revision = 0;
            stage.serverId = "";
            stage.deletedAt = 0L;
        }
        for (Stage stage : task.undoStages) {
            stage.revision = 0;
            stage.serverId = "";
            stage.deletedAt = 0L;
        }
        return toJson(task).toString();
    }

    /**
     * True only for a local snapshot that also holds a server copy with different content.
     * Example: the local title "A" against a server title "B" is a conflict. The same content with
     * a different serverId is not.
     */
    public static boolean isConflicted(CaseSnapshot record) {
        return record.localSnapshot
                && record.canonicalTask != null
                && !toCleanJson(record.task).equals(
                toCleanJson(record.canonicalTask));
    }

    /**
     * Missing keys take defaults: serverId "", revision 0, pausedAt 0, and "" for the pause
     * fields. A stage element that is not an object makes this throw IllegalArgumentException.
     */
    public static Task parseTask(JSONObject root) {
        Task task = new Task(
                root.optString("title"),
                root.optString("subtitle"),
                null,
                root.optBoolean("urgent"));
        task.localId = root.optString("localId");
        task.serverId = root.optString("serverId", "");
        task.revision = root.optInt("revision", 0);
        task.done = root.optBoolean("done");
        task.paused = root.optBoolean("paused");
        task.pausedAt = root.optLong(
                "pausedAt", 0L);
        task.pauseReason = root.optString("pauseReason", "");
        task.pauseReviewDate =
                root.optString("pauseReviewDate", "");
        ArrayList stages = task.stages;
        stages.clear();
        // Stages under "stages" are active. Every stage under "cancelledStages" is flagged as
        // deleted, whatever its own JSON says.
        parseStages(root.optJSONArray("stages"), stages, false);
        parseStages(root.optJSONArray("cancelledStages"), task.undoStages, true);
        return task;
    }

    /**
     * Appends the stages in source to target, then sorts all of target with RecordIndexFunction. A
     * null source adds nothing. A non-object element throws IllegalArgumentException, and elements
     * before it are already in target. The stage fields take the JSON keys of the same names,
     * except deleted, which comes from the deleted parameter, not from JSON.
     */
    public static void parseStages(
            JSONArray source,
            ArrayList target,
            boolean deleted) {
        for (int i = 0; source != null && i < source.length(); i++) {
            JSONObject source1 = source.optJSONObject(i);
            if (source1 == null) {
                throw new IllegalArgumentException("invalid recovery stage");
            }
            String op = source1.optString("content");
            // A missing commissionAmount becomes NaN, since optDouble does not default to zero.
            double amount = source1.optDouble("commissionAmount");
            Stage target1 = new Stage(amount, op, "");
            target1.content = source1.optString(
                    "content", "");
            target1.localId = source1.optString(
                    "localId");
            target1.serverId = source1.optString(
                    "serverId", "");
            target1.revision = source1.optInt(
                    "revision", 0);
            target1.dueDate = source1.optString(
                    "dueDate", "");
            target1.completedDate = source1.optString(
                    "completedDate", "");
            // Worked out from dueDate on every parse rather than read from JSON.
            target1.dueOffsetDays = PlanStore.daysUntilDate(target1.dueDate);
            // Without a stored hint, the array position is used. For example, the third element
            // gets 2.
            target1.sortOrderHint = source1.optInt(
                    "sortOrderHint", i);
            target1.deleted = deleted;
            target1.deletedAt = source1.optLong(
                    "deletedAt", 0L);
            target.add(target1);
        }
        target.sort(Comparator.comparingInt(new RecordIndexFunction()));
    }

    /**
     * Rewrites record.task from itself with the given serverId. The revision never goes down: local
     * 5 and incoming 3 keeps 5. When source has stages, every local stage, active or cancelled,
     * whose localId matches a source stage takes that stage's serverId and the larger revision.
     * Stage content is unchanged, and source stages without a local match are ignored.
     */
    public static void mergeTask(
            CaseSnapshot record,
            JSONObject source,
            String serverId,
            int revision) {
        Task task = parseTask(record.task);
        task.serverId = serverId;
        task.revision = Math.max(
                task.revision,
                revision);
        if (source != null && source.has("stages")) {
            Task task1 = parseTask(
                    source);
            // Active and cancelled stages are searched together, so a stage that moved between the
            // two lists still matches by localId.
            ArrayList stages = new ArrayList(task.stages);
            stages.addAll(task.undoStages);
            ArrayList stages1 = new ArrayList(task1.stages);
            stages1.addAll(task1.undoStages);
            for (Stage target : (ArrayList<Stage>) stages) {
                // No break: if several source stages share one localId, the last one's serverId
                // wins and the revision takes the largest of them.
                for (Stage target1 : (ArrayList<Stage>) stages1) {
                    if (target.localId
                                    .equals(target1.localId)) {
                        target.serverId = target1.serverId;
                        target.revision =
                                Math.max(
                                        target.revision,
                                        target1.revision);
                    }
                }
            }
        }
        // Written back through toJson, so record.task is replaced by the normalized form.
        record.task = toJson(task);
    }

    /**
     * Applies one server change entry to the snapshots. Returns true if a task or stage snapshot
     * took it, false for an unknown id or an entity type other than task or taskStage.
     */
    public final boolean applyChange(JSONObject entry) {
        String entityType = entry.optString("entityType");
        String entityLocalId = entry.optString("entityLocalId");
        if ("task".equals(entityType)) {
            CaseSnapshot target = (CaseSnapshot)
                    deletedTasks.get(entityLocalId);
            if (target == null) {
                return false;
            }
            JSONObject payload = entry.optJSONObject("payload");
            // A delete that carries the full task, with its stages, is stored as the server's
            // copy. Any other task change only updates ids and revision, and only on unconfirmed
            // snapshots. A confirmed snapshot is left alone but still counts as handled.
            if ("delete".equals(entry.optString("operation"))
                            && payload != null
                            && payload.has("stages")) {
                applyDeletion(payload);
            } else if (!target.confirmed) {
                mergeTask(
                        target,
                        payload,
                        entry.optString("entityServerId"),
                        entry.optInt("revision"));
            }
            return true;
        }
        if (!"taskStage".equals(entityType)) {
            return false;
        }
        // Stage changes scan unconfirmed records in key order and stop at the first stage whose
        // localId equals entityLocalId. The parent task revision is raised as well.
        Iterator targets = deletedTasks.values().iterator();
        while (targets.hasNext()) {
            CaseSnapshot target =
                    (CaseSnapshot) targets.next();
            if (!target.confirmed) {
                Task task = parseTask(target.task);
                ArrayList stages = new ArrayList(task.stages);
                stages.addAll(task.undoStages);
                for (Stage stage : (ArrayList<Stage>) stages) {
                    if (entityLocalId.equals(
                            stage.localId)) {
                        stage.serverId = entry.optString("entityServerId");
                        stage.revision = Math.max(stage.revision, entry.optInt("revision"));
                        // A missing parentTaskRevision reads as 0, so the task revision then stays
                        // as it was.
                        task.revision = Math.max(task.revision, entry.optInt("parentTaskRevision"));
                        target.task = toJson(task);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Records a deletion confirmed by the server, given the deleted task's JSON. An empty localId
     * is ignored.
     */
    public final void applyDeletion(JSONObject data) {
        String string = data.optString("localId", "");
        if (string.isEmpty()) {
            return;
        }
        CaseSnapshot existing = (CaseSnapshot)
                deletedTasks.get(string);
        // A stale confirmation is dropped. With a stored revision of 4, an incoming 3 is ignored,
        // while an incoming 4 or 5 is applied.
        if (existing != null
                && existing.task.optInt("revision", 0)
                > data.optInt("revision", 0)) {
            return;
        }
        CaseSnapshot record;
        if (existing == null) {
            record = new CaseSnapshot();
        } else {
            record = existing;
        }
        // canonicalTask always holds the server's version. isConflicted and restoreDeletion read
        // it.
        record.canonicalTask = copyJson(data);
        // A local snapshot keeps its own content and only takes the server ids and revisions, so
        // isConflicted can still compare the two versions.
        if (existing != null && existing.localSnapshot) {
            mergeTask(
                    record,
                    data,
                    data.optString("serverId", ""),
                    data.optInt("revision", 0));
        } else {
            record.task = copyJson(data);
        }
        // Uses the server's deletedAt if given, otherwise the stored time, and the current time
        // only for a new record.
        record.deletedAt = data.optLong(
                "deletedAt", existing == null ? System.currentTimeMillis() : existing.deletedAt);
        record.canRestore = data.optBoolean("canRestore", false);
        // Marks the snapshot as settled. Clearing needsCloudDelete keeps collectPending from
        // reporting it again.
        record.confirmed = true;
        record.sent = true;
        record.needsCloudDelete = false;
        record.restoreRequested =
                existing != null && existing.restoreRequested;
        deletedTasks.put(string, record);
        // If a restore was asked for earlier and is now allowed, has no conflict and has no
        // command queued, it is queued now. restoreDeletion's own checks pass because canRestore
        // and confirmed are both true here.
        if (record.restoreRequested
                && record.canRestore
                && !isConflicted(record)
                && !pendingCommands.containsKey(string)) {
            restoreDeletion(string);
        }
    }

    public final void clear() {
        undoEntries.clear();
        deletedTasks.clear();
        pendingCommands.clear();
        submittedMutations.clear();
        accountId = "";
    }

    /**
     * Imports a saved backup into this queue. It throws IllegalArgumentException if the backup's
     * accountId differs from the store's user, with a null user read as "".
     */
    public final void mergeBackup(PlanStore store, JSONObject root) {
        String string = store.userId;
        if (!(string == null ? "" : string).equals(
                root.optString("accountId", ""))) {
            throw new IllegalArgumentException("recovery backup belongs to another account");
        }
        SyncQueue queue = new SyncQueue();
        // Parsing into a throwaway queue means a malformed backup throws IllegalStateException
        // before anything here changes.
        queue.load(root.toString(), store.userId);
        for (Map.Entry deletedEntry : queue.deletedTasks.entrySet()) {
            // Only snapshots that never got a serverId are imported. A snapshot is skipped if this
            // queue already has that localId or the store still holds the task.
            if (!((CaseSnapshot) deletedEntry.getValue()).task.optString("serverId", "").isEmpty()) {
                continue;
            }
            if (!deletedTasks.containsKey(deletedEntry.getKey())
                    && store.findCase((String) deletedEntry.getKey()) == null) {
                deletedTasks.put(
                        (String) deletedEntry.getKey(),
                        (CaseSnapshot) deletedEntry.getValue());
            }
        }
        for (RequestRecord source : (ArrayList<RequestRecord>) queue.undoEntries) {
            boolean exists = false;
            // Undo entries are matched by requestId, so an entry already present is not added
            // twice.
            for (RequestRecord existing : (ArrayList<RequestRecord>) undoEntries) {
                exists |= existing.requestId.equals(source.requestId);
            }
            if (!exists) {
                undoEntries.add(source);
            }
        }
        undoEntries.sort(new SortComparator(4));
        // After sorting, entries beyond 20 are dropped from the end.
        while (undoEntries.size() > 20) {
            undoEntries.remove(undoEntries.size() - 1);
        }
        String string2 = store.userId;
        accountId = string2 != null ? string2 : "";
    }

    public final JSONObject serialize() {
        try {
            JSONObject root = new JSONObject().put("accountId", accountId);
            JSONArray undoArray = new JSONArray();
            for (RequestRecord source : (ArrayList<RequestRecord>) undoEntries) {
                Object after = source.response;
                undoArray.put(new JSONObject()
                        .put("id", source.requestId)
                        .put("label", source.method)
                        .put("at", source.timestamp)
                        .put("before", source.request)
                        .put("after", after == null ? JSONObject.NULL : after));
            }
            JSONArray deletedArray = new JSONArray();
            for (Map.Entry deletedEntry : deletedTasks.entrySet()) {
                CaseSnapshot source = (CaseSnapshot) deletedEntry.getValue();
                deletedArray.put(new JSONObject()
                        .put("task", source.task)
                        .put("at", source.deletedAt)
                        .put("canRestore", source.canRestore)
                        .put("confirmed", source.confirmed)
                        .put("sent", source.sent)
                        .put("restoreRequested", source.restoreRequested)
                        .put("canonicalTask", source.canonicalTask)
                        .put("needsCloudDelete", source.needsCloudDelete)
                        .put("localSnapshot", source.localSnapshot)
                        .put("pendingTaskUpsert", source.pendingTaskUpsert)
                        .put("pendingStageUpserts", new JSONArray(new TreeSet(source.pendingStageUpserts)))
                        .put("pendingStageDeletes", new JSONArray(new TreeSet(source.pendingStageDeletes))));
            }
            JSONArray commandArray = new JSONArray();
            for (RecoverTask source : (Collection<RecoverTask>) pendingCommands.values()) {
                commandArray.put(new JSONObject()
                        .put("operation", source.type)
                        .put("localId", source.localId)
                        .put("serverId", source.remoteId)
                        .put("revision", source.version)
                        .put("mutationId", source.taskId)
                        .put("payload", source.payload)
                        .put("historyId", source.sourceTaskId));
            }
            // Only the values of submittedMutations are written. load keys them again by their
            // clientMutationId field.
            return root.put("undo", undoArray).put("deleted", deletedArray).put("commands", commandArray).put("submitted", new JSONArray(submittedMutations.values()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces this queue's state with the JSON in value, for the account id given in string.
     */
    public final void load(String value, String string) {
        try {
            JSONObject root = new JSONObject(value);
            String currentAccountId = root.optString("accountId", "");
            String string1 = string == null ? "" : string;
            // Data saved for a different account is not an error. The queue is simply emptied.
            // Data with no stored account id is accepted for any account.
            if (!currentAccountId.isEmpty()
                    && !currentAccountId.equals(string1)) {
                clear();
                return;
            }
            // Every entry is parsed into local collections first, and the fields are only replaced
            // at the end. A missing required key, read with get*, throws IllegalStateException and
            // leaves the current state untouched.
            ArrayList loadedUndo = new ArrayList();
            JSONArray undoArray = root.optJSONArray("undo");
            for (int i = 0; undoArray != null && i < undoArray.length(); i++) {
                JSONObject undoJson = undoArray.getJSONObject(i);
                RequestRecord undoEntry = new RequestRecord();
                undoEntry.requestId = undoJson.getString("id");
                undoEntry.method = undoJson.getString("label");
                undoEntry.timestamp = undoJson.getLong("at");
                undoEntry.request = undoJson.getJSONObject("before");
                undoEntry.response = undoJson.optJSONObject("after");
                loadedUndo.add(undoEntry);
            }
            TreeMap loadedDeleted = new TreeMap();
            JSONArray deletedArray = root.optJSONArray("deleted");
            for (int i = 0; deletedArray != null && i < deletedArray.length(); i++) {
                JSONObject deletedJson = deletedArray.getJSONObject(i);
                CaseSnapshot deletedRecord = new CaseSnapshot();
                deletedRecord.task = deletedJson.getJSONObject("task");
                deletedRecord.deletedAt = deletedJson.getLong("at");
                deletedRecord.canRestore = deletedJson.getBoolean("canRestore");
                deletedRecord.confirmed = deletedJson.getBoolean("confirmed");
                deletedRecord.sent = deletedJson.optBoolean("sent", false);
                deletedRecord.restoreRequested = deletedJson.optBoolean("restoreRequested", false);
                deletedRecord.canonicalTask = deletedJson.optJSONObject("canonicalTask");
                // Defaults for records saved without these keys. For example, an unconfirmed
                // record that has a serverId, or was sent, defaults to needsCloudDelete true.
                deletedRecord.localSnapshot = deletedJson.optBoolean("localSnapshot", !deletedRecord.confirmed);
                deletedRecord.needsCloudDelete = deletedJson.optBoolean("needsCloudDelete", !deletedRecord.confirmed && (!deletedRecord.task.optString("serverId", "").isEmpty() || deletedRecord.sent));
                deletedRecord.pendingTaskUpsert = deletedJson.optBoolean("pendingTaskUpsert", false);
                JSONArray pendingUpserts = deletedJson.optJSONArray("pendingStageUpserts");
                HashSet stageUpserts = deletedRecord.pendingStageUpserts;
                for (int j = 0; pendingUpserts != null && j < pendingUpserts.length(); j++) {
                    stageUpserts.add(pendingUpserts.optString(j));
                }
                JSONArray pendingDeletes = deletedJson.optJSONArray("pendingStageDeletes");
                HashSet stageDeletes = deletedRecord.pendingStageDeletes;
                for (int j = 0; pendingDeletes != null && j < pendingDeletes.length(); j++) {
                    stageDeletes.add(pendingDeletes.optString(j));
                }
                // Keyed by the task's localId. If two records share an id, the later one wins. The
                // same holds for commands keyed by localId below.
                loadedDeleted.put(deletedRecord.task.getString("localId"), deletedRecord);
            }
            TreeMap loadedCommands = new TreeMap();
            JSONArray commandArray = root.optJSONArray("commands");
            for (int i = 0; commandArray != null && i < commandArray.length(); i++) {
                JSONObject commandJson = commandArray.getJSONObject(i);
                RecoverTask commandRecord = new RecoverTask();
                commandRecord.type = commandJson.getString("operation");
                commandRecord.localId = commandJson.getString("localId");
                commandRecord.remoteId = commandJson.getString("serverId");
                commandRecord.version = commandJson.getInt("revision");
                commandRecord.taskId = commandJson.getString("mutationId");
                commandRecord.payload = commandJson.getJSONObject("payload");
                commandRecord.sourceTaskId = commandJson.optString("historyId", "");
                loadedCommands.put(commandRecord.localId, commandRecord);
            }
            LinkedHashMap loadedSubmitted = new LinkedHashMap();
            JSONArray submittedArray = root.optJSONArray("submitted");
            for (int i = 0; submittedArray != null && i < submittedArray.length(); i++) {
                JSONObject submittedJson = submittedArray.getJSONObject(i);
                // Each submitted entry must carry clientMutationId, or the whole load fails.
                loadedSubmitted.put(submittedJson.getString("clientMutationId"), submittedJson);
            }
            clear();
            accountId = currentAccountId;
            undoEntries.addAll(loadedUndo);
            deletedTasks.putAll(loadedDeleted);
            pendingCommands.putAll(loadedCommands);
            submittedMutations.putAll(loadedSubmitted);
        } catch (Exception exception) {
            throw new IllegalStateException("cannot read account recovery history", exception);
        }
    }

    /**
     * Drops every queued command and clears each restore flag, so applyDeletion will not queue
     * those restores again on its own.
     */
    public final void resetPending() {
        pendingCommands.clear();
        for (CaseSnapshot entry : (Collection<CaseSnapshot>) deletedTasks.values()) {
            entry.restoreRequested = false;
        }
    }

    /**
     * Records the server's replies to submitted changes and adopts the store's user as the
     * account.
     */
    public final void applyServerChanges(PlanStore store, JSONObject syncResponse) {
        String currentAccountId = store.userId;
        accountId = currentAccountId == null ? "" : currentAccountId;
        JSONArray changeArray = syncResponse.optJSONArray("changes");
        for (int i = 0; changeArray != null && i < changeArray.length(); i++) {
            JSONObject changeJson = changeArray.optJSONObject(i);
            // Skips non-object elements, entities other than task and taskStage, and operations
            // other than upsert and delete.
            if (changeJson == null
                    || (!"task".equals(changeJson.optString("entityType"))
                    && !"taskStage".equals(changeJson.optString("entityType")))
                    || (!"upsert".equals(changeJson.optString("operation"))
                    && !"delete".equals(
                    changeJson.optString("operation")))) {
                continue;
            }
            // A missing clientMutationId becomes the key "", which every such entry then shares.
            submittedMutations.put(
                    changeJson.optString("clientMutationId"),
                    copyJson(changeJson));
            if ("task".equals(changeJson.optString("entityType"))
                    && "delete".equals(changeJson.optString("operation"))) {
                CaseSnapshot deletedTask = (CaseSnapshot) deletedTasks.get(
                        changeJson.optString("entityLocalId"));
                // A task delete only marks the snapshot as sent. Confirmation comes later through
                // applyDeletion.
                if (deletedTask != null) {
                    deletedTask.sent = true;
                }
            }
        }
    }

    /**
     * Queues a restore command for a deleted task. It throws IllegalStateException if the task is
     * unknown, not restorable or not yet confirmed.
     */
    public final void restoreDeletion(String localId) {
        CaseSnapshot record = (CaseSnapshot) deletedTasks.get(localId);
        if (record == null || !record.canRestore || !record.confirmed) {
            throw new IllegalStateException("deletion cannot be restored yet");
        }
        RecoverTask command = new RecoverTask();
        command.type = "restore";
        command.localId = localId;
        // serverId and revision come from the server's copy when there is one, since the local
        // snapshot may hold other ids.
        JSONObject taskSource = record.canonicalTask == null ? record.task : record.canonicalTask;
        command.remoteId = taskSource.optString("serverId", "");
        command.version = taskSource.optInt("revision", 0);
        command.payload = new JSONObject();
        pendingCommands.put(localId, command);
        record.restoreRequested = true;
    }

    /**
     * True if the undo entry still describes the current state: the same account, no queued
     * command for that task, and an unchanged task.
     */
    public final boolean matchesUndoSnapshot(
            PlanStore store,
            RequestRecord entry) {
        String string = store.userId;
        if (!(string == null ? "" : string).equals(accountId)) {
            return false;
        }
        String string2 =
                entry.request.optString("localId", "");
        if (pendingCommands.containsKey(string2)) {
            return false;
        }
        // A null after state means the entry recorded a deletion. It still applies while the
        // snapshot exists and the store no longer has the task.
        if (entry.response == null) {
            return deletedTasks.containsKey(
                    string2)
                    && store.findCase(string2) == null;
        }
        Task task = store.findCase(string2);
        // Otherwise the live task must equal the recorded after state, ignoring sync metadata.
        return task != null
                && toCleanJson(toJson(task)).equals(
                toCleanJson(entry.response));
    }

    /**
     * For each unconfirmed snapshot that still needs a cloud delete, copies its localId, serverId,
     * revision and pending stage ids into the store's collections.
     */
    public final void collectPending(PlanStore store) {
        for (Map.Entry deletedEntry : deletedTasks.entrySet()) {
            CaseSnapshot record = (CaseSnapshot) deletedEntry.getValue();
            if (!record.confirmed && record.needsCloudDelete) {
                String string =
                        (String) deletedEntry.getKey();
                store.skippedCaseIds.add(string);
                // The serverId goes into caseDueOverrides and the revision into caseNoteOverrides,
                // both keyed by localId. Missing values are written as "" and 0.
                store.caseDueOverrides.put(string, record.task.optString("serverId", ""));
                store.caseNoteOverrides.put(string, record.task.optInt("revision", 0));
                if (record.pendingTaskUpsert) {
                    store.pendingCaseIds.add(string);
                }
                store.dirtyStageIds.addAll(record.pendingStageUpserts);
                store.completedStageIds.addAll(record.pendingStageDeletes);
            }
        }
    }

    /**
     * Adds an undo entry at the front, with a null after state when afterTask is null, which
     * matchesUndoSnapshot reads as a deletion.
     */
    public final void recordUndo(
            PlanStore store,
            String label,
            JSONObject before,
            Task afterTask) {
        String string = store.userId;
        accountId = string == null ? "" : string;
        RequestRecord entry = new RequestRecord();
        entry.method = label;
        entry.request = before;
        entry.response = afterTask == null ? null : toJson(afterTask);
        entry.timestamp = System.currentTimeMillis();
        undoEntries.add(0, entry);
        // Dropping from the end removes the oldest entries once the list holds more than 20.
        while (undoEntries.size() > 20) {
            undoEntries.remove(undoEntries.size() - 1);
        }
    }

    public static JSONObject toJson(Task task) {
        try {
            // Adds the revision and both stage arrays to SyncHelper.taskToJson's output. Cancelled
            // stages are written with deleted true.
            JSONObject root = SyncHelper.taskToJson(task).put("revision", task.revision);
            root.put("stages", stagesToJson(task.stages, false));
            return root.put("cancelledStages", stagesToJson(task.undoStages, true));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONArray stagesToJson(
            ArrayList values,
            boolean deleted) throws JSONException {
        JSONArray stageArray = new JSONArray();
        for (int i = 0; i < values.size(); i++) {
            Stage source = (Stage) values.get(i);
            String string = source.serverId;
            String operationLabel = source.content;
            String spec = source.dueDate;
            String completedDate = source.completedDate;
            // Integer.MAX_VALUE means no order was given, so the position is written instead. A
            // stage at index 2 gets 2.
            int order = source.sortOrderHint == Integer.MAX_VALUE ? i : source.sortOrderHint;
            stageArray.put(new JSONObject()
                    .put("localId", source.localId)
                    .put("serverId", string == null ? "" : string)
                    .put("revision", source.revision)
                    .put("content", operationLabel == null ? "" : operationLabel)
                    .put("dueDate", spec == null ? "" : spec)
                    .put("commissionAmount", source.commissionAmount)
                    .put("completedDate", completedDate == null ? "" : completedDate)
                    .put("sortOrderHint", order)
                    .put("deleted", deleted)
                    .put("deletedAt", source.deletedAt));
        }
        return stageArray;
    }
}
