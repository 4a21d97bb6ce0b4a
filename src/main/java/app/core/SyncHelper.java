/*
 * Turns local planning data into one batched sync request and folds the server's acknowledgements
 * back into it; it also holds the account-session, update-install and home-screen drawing helpers.
 * The *ToJson methods serialize records, buildMutation wraps each one in an envelope whose
 * clientMutationId is a hash of its content, and buildSyncPayload collects these from the
 * pending-id sets of PlanStore and its SyncQueue. reconcileAck and reconcileSettingsAck later
 * clear those markers only when the acknowledged payload still matches local data. Network calls
 * go through sendRequest, and runWithSession and getValidSession refresh tokens under sessionLock,
 * aborting if SessionManager's account changed meanwhile.
 */
package app.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import fun.welnotix.moyumaster.MainActivity;
import fun.welnotix.moyumaster.R;
import fun.welnotix.moyumaster.UpdateInstallReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; being abstract keeps it from being instantiated.
 */
public abstract class SyncHelper {
    /**
     * Built lazily by the first drawNoiseOverlay call and reused afterwards, so the noise bitmap
     * is decoded and faded only once per process.
     */
    public static Paint noisePaint;
    /**
     * runWithSession and loginAndSwitchAccount synchronize on this lock, so at most one token
     * refresh or account switch through them runs at a time and a second caller sees the first
     * one's result.
     */
    public static final Object sessionLock = new Object();
    public static final DatabaseCorruptionHandler syncState = new DatabaseCorruptionHandler();
    /**
     * Drawable ids handed to pickRandom, which picks one entry uniformly; each of these groups
     * must keep at least one entry.
     */
    public static final int[] workdayBackgrounds = {
            R.drawable.bg_home_workday_blur,
            R.drawable.bg_home_workday_02
    };
    public static final int[] restBackgrounds = {
            R.drawable.bg_home_rest_blur,
            R.drawable.bg_home_rest_02,
            R.drawable.bg_home_rest_03,
            R.drawable.bg_home_rest_04,
            R.drawable.bg_home_rest_05
    };
    public static final int[] lunchBackgrounds = {
            R.drawable.bg_home_lunch_01,
            R.drawable.bg_home_lunch_02,
            R.drawable.bg_home_lunch_03
    };
    public static final int[] afterWorkBackgrounds = {
            R.drawable.bg_home_after_work_01,
            R.drawable.bg_home_after_work_02,
            R.drawable.bg_home_after_work_03,
            R.drawable.bg_home_after_work_04
    };
    public static final int[] nightBackgrounds = {
            R.drawable.bg_home_night_01,
            R.drawable.bg_home_night_02,
            R.drawable.bg_home_night_03,
            R.drawable.bg_home_night_04
    };
    public static final int[] beforeWorkBackgrounds = {
            R.drawable.bg_home_before_work_01,
            R.drawable.bg_home_before_work_02
    };

    /** 节假日区间，yyyyMMdd 格式，首尾两天均包含在内。 */
    public static final int[][] holidayRanges = {
            {20250101, 20250101},
            {20250128, 20250204},
            {20250404, 20250406},
            {20250501, 20250505},
            {20250531, 20250602},
            {20251001, 20251008},
            {20260101, 20260103},
            {20260215, 20260223},
            {20260404, 20260406},
            {20260501, 20260505},
            {20260619, 20260621},
            {20260925, 20260927},
            {20261001, 20261007}
    };

    /**
     * Maps PlanStore settings onto the server's key names, which differ from the field names
     * (shiftEnd1 is sent as lunchStartSecond). Null strings are sent as "". The four shift values
     * are seconds from midnight, so 32400 means 9 × 3600, which is 09:00.
     */
    public static JSONObject settingsToJson(PlanStore state) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("monthlyBaseSalary", state.baseIncome);
        object.put("fullAttendanceEnabled", state.bonusEnabled);
        object.put("fullAttendanceBonus", state.bonusAmount);
        object.put("lastMonthPaidSalaryManual", state.useActualIncome);
        object.put("lastMonthPaidSalary", state.actualIncomeTotal);
        object.put("scheduleMode", state.restDayMode);
        object.put("autoHolidayRest", state.holidayCheckEnabled);
        ScheduleStore rules = state.rules;
        // The overrides key is left out entirely when nothing is pending. reconcileSettingsAck
        // reads the same key back from the server's echo to decide which days to drop from
        // pendingChanges.
        if (!rules.pendingChanges.isEmpty()) {
            object.put("dayScheduleOverrides", ScheduleStore.toJson(rules.pendingChanges));
        }
        object.put("alternatingFirstSaturdayWork", state.alternateWeekParity);
        object.put("restSaturdayDays", state.weekendDays == null ? "" : state.weekendDays);
        object.put("customWorkDays", state.customWorkDays == null ? "" : state.customWorkDays);
        object.put("halfDayEnabled", state.halfDayEnabled);
        object.put("halfMorningDays", state.halfMorningDays == null ? "" : state.halfMorningDays);
        object.put("halfAfternoonDays", state.halfAfternoonDays == null ? "" : state.halfAfternoonDays);
        object.put("workStartSecond", state.shiftStart1);
        object.put("lunchStartSecond", state.shiftEnd1);
        object.put("lunchEndSecond", state.shiftStart2);
        object.put("workEndSecond", state.shiftEnd2);
        return object;
    }

    /**
     * The object built here is also what reconcileAck compares against the acknowledged payload,
     * and it feeds the hash in buildMutation. Adding or renaming a field therefore changes every
     * task's clientMutationId and the ack match.
     */
    public static JSONObject taskToJson(Task task) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("localId", task.localId);
        object.put("serverId", task.serverId == null ? "" : task.serverId);
        object.put("title", task.title == null ? "" : task.title);
        object.put("subtitle", task.subtitle == null ? "" : task.subtitle);
        object.put("urgent", task.urgent);
        object.put("done", task.done);
        object.put("paused", task.paused);
        // A pausedAt of zero or less counts as never paused and goes out as JSON null rather than
        // 0.
        object.put("pausedAt", task.pausedAt > 0L ? Long.valueOf(task.pausedAt) : JSONObject.NULL);
        object.put("pauseReason", task.pauseReason == null ? "" : task.pauseReason);
        object.put("pauseReviewDate", task.pauseReviewDate == null ? "" : task.pauseReviewDate);
        return object;
    }

    /**
     * Returns the first stage whose localId equals stageId, searching the active stages before
     * undoStages. A null task gives null. stageId must not be null, since equals is called on it.
     */
    public static Stage findStageById(Task task, String stageId) {
        if (task == null) {
            return null;
        }
        for (Stage item : task.stages) {
            if (stageId.equals(item.localId)) {
                return item;
            }
        }
        for (Stage item : task.undoStages) {
            if (stageId.equals(item.localId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Finds the task that owns a stage. Live tasks are checked first through findCaseOfStage.
     * After that, deleted-task snapshots are checked, but findTaskOrArchived returns only those
     * still awaiting a cloud delete, so confirmed deletions are never matched.
     */
    public static Task findTaskById(PlanStore state, String stageId) {
        Task task = state.findCaseOfStage(stageId);
        if (task != null) {
            return task;
        }
        for (String deletedTaskId : state.cacheStore.deletedTasks.keySet()) {
            Task deletedTask = findTaskOrArchived(state, deletedTaskId);
            if (findStageById(deletedTask, stageId) != null) {
                return deletedTask;
            }
        }
        return null;
    }

    /**
     * Prefers the live task. It falls back to the deleted snapshot only while that snapshot is
     * unconfirmed and still needsCloudDelete, and parses it from snapshot.task on each call. Any
     * other snapshot state yields null.
     */
    public static Task findTaskOrArchived(PlanStore state, String localId) {
        Task live = state.findCase(localId);
        if (live != null) {
            return live;
        }
        CaseSnapshot deleted = state.cacheStore.deletedTasks.get(localId);
        return deleted == null || deleted.confirmed || !deleted.needsCloudDelete
                ? null : SyncQueue.parseTask(deleted.task);
    }

    /**
     * Carries both parent ids so the server can attach the stage even before the task has a server
     * id. A hint of Integer.MAX_VALUE means no explicit order: the stage's index in task.stages is
     * used instead, clamped to 0. For example, the third active stage sends 2, and a stage found
     * only in undoStages (indexOf gives -1) sends 0.
     */
    public static JSONObject stageToJson(Task task, Stage stage) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("localId", stage.localId);
        object.put("serverId", stage.serverId == null ? "" : stage.serverId);
        object.put("taskLocalId", task.localId == null ? "" : task.localId);
        object.put("taskServerId", task.serverId == null ? "" : task.serverId);
        object.put("content", stage.content == null ? "" : stage.content);
        object.put("dueDate", stage.dueDate == null ? "" : stage.dueDate);
        object.put("commissionAmount", stage.commissionAmount);
        object.put("completedDate", stage.completedDate == null ? "" : stage.completedDate);
        int order = task.stages.indexOf(stage);
        object.put("sortOrderHint", stage.sortOrderHint == Integer.MAX_VALUE ? Math.max(0, order) : stage.sortOrderHint);
        return object;
    }

    /**
     * The deduction's id field travels as localId, matching the entityLocalId that
     * buildSyncPayload passes for salaryDeduction mutations.
     */
    public static JSONObject salaryDeductionToJson(Deduction deduction) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("localId", deduction.id);
        object.put("serverId", deduction.serverId == null ? "" : deduction.serverId);
        object.put("date", deduction.date == null ? "" : deduction.date);
        object.put("amount", deduction.amount);
        object.put("reason", deduction.reason == null ? "" : deduction.reason);
        return object;
    }

    /**
     * Template steps carry no ids of their own: only content, offset, due date and amount are
     * sent. They keep their list order, so reordering steps changes the payload and therefore the
     * mutation id.
     */
    public static JSONObject templateToJson(Template template) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("localId", template.localId);
        object.put("serverId", template.serverId == null ? "" : template.serverId);
        object.put("name", template.name == null ? "" : template.name);
        JSONArray steps = new JSONArray();
        for (Stage step : template.stages) {
            JSONObject stepObject = new JSONObject();
            stepObject.put("content", step.content == null ? "" : step.content);
            stepObject.put("dueOffsetDays", step.dueOffsetDays);
            stepObject.put("dueDate", step.dueDate == null ? "" : step.dueDate);
            stepObject.put("commissionAmount", step.commissionAmount);
            steps.put(stepObject);
        }
        object.put("stages", steps);
        return object;
    }

    /**
     * Adds at most one upsert per stage to a payload: reportedStageIds is checked before the add
     * and updated after it. Stages with a blank id are dropped silently. stage.revision is used as
     * the base revision.
     */
    public static void appendStageUpsert(JSONArray changes, Task task, Stage stage,
                                         HashSet<String> reportedStageIds, String cloudPolicy)
            throws JSONException {
        if (task == null || stage == null || stage.localId == null || stage.localId.trim().isEmpty()) {
            return;
        }
        if (reportedStageIds.contains(stage.localId)) {
            return;
        }
        // The entity type "taskStage" is what reconcileAck later dispatches on when this mutation
        // is acknowledged.
        changes.put(buildMutation("taskStage", "upsert", stage.localId, stage.serverId, stage.revision,
                stageToJson(task, stage), cloudPolicy));
        reportedStageIds.add(stage.localId);
    }

    /**
     * Builds one change envelope. Null ids become "" and negative revisions become 0. cloudPolicy
     * is not written into the mutation itself; it only changes the hash, so the same edit sent
     * under a force-local policy and under "detect" gets different clientMutationIds.
     */
    public static JSONObject buildMutation(String entityType, String operation,
                                           String entityLocalId, String entityServerId,
                                           int baseRevision, JSONObject payload, String cloudPolicy)
            throws JSONException {
        JSONObject mutation = new JSONObject();
        mutation.put("entityType", entityType);
        mutation.put("operation", operation);
        mutation.put("entityLocalId", entityLocalId == null ? "" : entityLocalId);
        mutation.put("entityServerId", entityServerId == null ? "" : entityServerId);
        mutation.put("baseRevision", Math.max(0, baseRevision));
        mutation.put("payload", payload == null ? new JSONObject() : payload);
        // clientWins, localWins and forceLocal all add the same suffix, so those three produce
        // identical ids; any other value, such as "detect", adds none.
        String policySuffix = "clientWins".equals(cloudPolicy) || "localWins".equals(cloudPolicy)
                || "forceLocal".equals(cloudPolicy) ? "|policy=forceLocal" : "";
        // 相同的变更内容总是得到相同的 clientMutationId
        String source = entityType + "|"
                + (operation == null ? "" : operation) + "|"
                + (entityLocalId == null ? "" : entityLocalId) + "|"
                + (entityServerId == null ? "" : entityServerId) + "|"
                + Math.max(0, baseRevision) + "|"
                + (payload == null ? "{}" : payload.toString())
                + policySuffix;
        String mutationId;
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(source.getBytes(StandardCharsets.UTF_8));
            // Masking with 0xff makes negative bytes print as two unsigned hex digits, so byte -1
            // becomes "ff" and the full hex string is 64 characters long.
            StringBuilder builder = new StringBuilder();
            for (byte value : bytes) {
                builder.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            mutationId = builder.toString();
        } catch (Exception error) {
            // If hashing fails, the padding guarantees at least 32 characters for the substring
            // below. A hashCode of 0x1a gives "1a" followed by 32 zeros, of which the first 32
            // characters are kept.
            mutationId = Integer.toHexString(source.hashCode()) + "00000000000000000000000000000000";
        }
        // Only the first 32 hex characters (128 bits) of the digest are used, prefixed with
        // "mut_".
        mutation.put("clientMutationId", "mut_" + mutationId.substring(0, 32));
        return mutation;
    }

    /**
     * Drops null and blank entries, trims the rest and sorts them, so the same pending sets always
     * give the same change order in the payload. Entries that become equal after trimming are both
     * kept: "a" and " a " give ["a", "a"].
     */
    public static ArrayList<String> sortedTrimmedList(Iterable<String> values) {
        ArrayList<String> result = new ArrayList<>();
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                result.add(value.trim());
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Works on reparsed copies, so removing keys never changes the caller's objects. serverId and
     * taskServerId are ignored, so payloads that differ only in those ids still match. The
     * serialized text is compared, so both sides must list their keys in the same order to count
     * as equal.
     */
    public static boolean isSamePayload(JSONObject expected, JSONObject provided) throws JSONException {
        if (provided == null) {
            return false;
        }
        JSONObject left = new JSONObject(expected.toString());
        JSONObject right = new JSONObject(provided.toString());
        for (String key : new String[]{"serverId", "taskServerId"}) {
            left.remove(key);
            right.remove(key);
        }
        return left.toString().equals(right.toString());
    }

    /**
     * Settles one acknowledged mutation. The confirmed copy is taken from submittedMutations, or
     * else from the response's changes with the same clientMutationId, and it must match the
     * request's type, local id and operation. Dirty markers are cleared only when current local
     * data still equals the confirmed payload, so edits made after submission stay pending.
     * submittedMutations loses the entry only for task and taskStage types.
     */
    public static void reconcileAck(PlanStore state, JSONObject request, JSONObject response) {
        if (request == null) {
            return;
        }
        // This runs before any matching below, so whatever applyChange records for the request
        // happens even when the acknowledgement is later rejected.
        state.cacheStore.applyChange(request);
        String mutationId = request.optString("clientMutationId", "");
        JSONObject confirmed = state.cacheStore.submittedMutations.get(mutationId);
        if (confirmed == null && response != null) {
            JSONArray changes = response.optJSONArray("changes");
            for (int index = 0; changes != null && index < changes.length(); index++) {
                JSONObject change = changes.optJSONObject(index);
                if (change != null && mutationId.equals(change.optString("clientMutationId"))) {
                    confirmed = change;
                    break;
                }
            }
        }
        // An empty mutation id, no confirmation, or a confirmation whose type, local id or
        // operation differs from the request stops the method with no markers touched.
        if (mutationId.isEmpty() || confirmed == null
                || !confirmed.optString("entityType").equals(request.optString("entityType"))
                || !confirmed.optString("entityLocalId").equals(request.optString("entityLocalId"))
                || !confirmed.optString("operation").equals(request.optString("operation"))) {
            return;
        }
        String localId = confirmed.optString("entityLocalId");
        String entityType = confirmed.optString("entityType");
        String operation = confirmed.optString("operation");
        JSONObject payload = confirmed.optJSONObject("payload");
        try {
            if ("task".equals(entityType)) {
                CaseSnapshot cached = state.cacheStore.deletedTasks.get(localId);
                // A confirmed task delete drops the task's skip entry and the two override maps
                // that buildSyncPayload reads for delete mutations, and clears the snapshot's
                // pending flags so nothing more is sent for that task.
                if ("delete".equals(operation)) {
                    state.skippedCaseIds.remove(localId);
                    state.caseDueOverrides.remove(localId);
                    state.caseNoteOverrides.remove(localId);
                    if (cached != null) {
                        cached.pendingTaskUpsert = false;
                        cached.pendingStageUpserts.clear();
                        cached.pendingStageDeletes.clear();
                    }
                } else {
                    // doneCaseIds is cleared on any confirmed upsert. pendingCaseIds is cleared
                    // only when the task's current JSON still equals the confirmed payload, so a
                    // task edited after sending is sent again on the next sync.
                    Task current = findTaskOrArchived(state, localId);
                    state.doneCaseIds.remove(localId);
                    if (current != null && isSamePayload(taskToJson(current), payload)) {
                        state.pendingCaseIds.remove(localId);
                        if (cached != null) {
                            cached.pendingTaskUpsert = false;
                        }
                    }
                }
            } else if ("taskStage".equals(entityType)) {
                // Both lookups use the stage's local id: findTaskById resolves the owning task,
                // and findStageById then finds the stage inside it.
                Task currentTask = findTaskById(state, localId);
                Stage currentStage = findStageById(currentTask, localId);
                CaseSnapshot cached = currentTask == null ? null
                        : state.cacheStore.deletedTasks.get(currentTask.localId);
                state.blankStageIds.remove(localId);
                if ("upsert".equals(operation) && currentStage != null
                        && isSamePayload(stageToJson(currentTask, currentStage), payload)) {
                    state.dirtyStageIds.remove(localId);
                    if (cached != null) {
                        cached.pendingStageUpserts.remove(localId);
                    }
                } else if ("delete".equals(operation) && (currentStage == null || currentStage.deleted)
                        && (cached == null || !cached.pendingStageUpserts.contains(localId))) {
                    state.completedStageIds.remove(localId);
                    state.stageNoteMap.remove(localId);
                    state.stageMoneyMap.remove(localId);
                    state.stageCaseIdMap.remove(localId);
                    state.stageCaseNameMap.remove(localId);
                    if (cached != null) {
                        cached.pendingStageDeletes.remove(localId);
                    }
                }
            } else {
                // Other entity types leave submittedMutations untouched, so their stored mutation
                // is resent by buildSyncPayload.
                return;
            }
            state.cacheStore.submittedMutations.remove(mutationId);
        } catch (Exception error) {
            // Any JSON error while comparing payloads escapes as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Handles only settings upserts that carry a mutation id. It finds the first response change
     * with the same id and entity type, and for each day in that change's echoed overrides that is
     * still pending locally it removes the pending entry if it matches. Days not pending locally
     * are ignored, and the method returns after the first matching change even if its payload is
     * missing.
     */
    public static void reconcileSettingsAck(PlanStore state, JSONObject request, JSONObject response) {
        if (request == null || response == null
                || !"settings".equals(request.optString("entityType"))
                || !"upsert".equals(request.optString("operation"))) {
            return;
        }
        String mutationId = request.optString("clientMutationId", "");
        if (mutationId.isEmpty()) {
            return;
        }
        JSONArray changes = response.optJSONArray("changes");
        for (int index = 0; changes != null && index < changes.length(); index++) {
            JSONObject change = changes.optJSONObject(index);
            if (change == null) {
                continue;
            }
            if (!mutationId.equals(change.optString("clientMutationId", ""))
                    || !"settings".equals(change.optString("entityType"))) {
                continue;
            }
            JSONObject payload = change.optJSONObject("payload");
            if (payload != null) {
                ScheduleStore rules = state.rules;
                JSONObject overrides = payload.optJSONObject("dayScheduleOverrides");
                if (overrides != null) {
                    Iterator<String> keys = overrides.keys();
                    while (keys.hasNext()) {
                        String day = keys.next();
                        TreeMap<String, DaySchedule> pending = rules.pendingChanges;
                        if (!pending.containsKey(day)) {
                            continue;
                        }
                        // A JSON null for a day means the server confirmed clearing that day,
                        // which matches only a pending entry whose value is also null.
                        DaySchedule confirmed = overrides.isNull(day) ? null
                                : DaySchedule.fromJson(overrides.optJSONObject(day));
                        DaySchedule local = pending.get(day);
                        // 服务端确认的日程与本地待提交的一致时，不再作为待提交项
                        if (confirmed == null ? local == null
                                : local != null && confirmed.mode.equals(local.mode)
                                && confirmed.salaryEffect.equals(local.salaryEffect)
                                && Arrays.deepEquals(confirmed.segments, local.segments)) {
                            pending.remove(day);
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Builds the JSON body for one sync call. The order is: refresh the queue, pick the policy,
     * resend unacknowledged mutations, then add task upserts and deletes, stage upserts and
     * deletes, deduction and template changes, settings, and finally stored recovery commands.
     * Each group is sorted by sortedTrimmedList, and tasks with an unacknowledged mutation are
     * held back.
     */
    public static String buildSyncPayload(PlanStore state, String reason, String clientVersion,
                                          String conflictPolicy) {
        JSONObject payload = new JSONObject();
        JSONArray changes = new JSONArray();
        try {
            SyncQueue queue = state.cacheStore;
            // collectPending runs first so the snapshot and command maps read below reflect the
            // current state.
            queue.collectPending(state);
            String cloudPolicy = conflictPolicy;
            // One unconfirmed pending cloud delete is enough to switch the whole batch to
            // "detect", overriding the caller's policy for every mutation built below.
            for (CaseSnapshot snapshot : queue.deletedTasks.values()) {
                if (!snapshot.confirmed && snapshot.needsCloudDelete) {
                    cloudPolicy = "detect";
                }
            }
            payload.put("deviceId", state.deviceId == null ? "" : state.deviceId);
            payload.put("clientVersion", clientVersion == null ? "" : clientVersion);
            payload.put("clientTimeMs", System.currentTimeMillis());
            payload.put("lastServerCursor", state.lastSyncStartAt);
            payload.put("conflictPolicy", cloudPolicy);
            JSONObject clientMeta = new JSONObject();
            clientMeta.put("reason", reason == null ? "" : reason);
            clientMeta.put("dirtyChangeCount", state.countPendingItems());
            payload.put("clientMeta", clientMeta);
            HashSet<String> reportedStageIds = new HashSet<>();
            Set<String> pendingMutationTaskIds = new HashSet<>();
            // Unacknowledged mutations are resent as copies of their stored text, so they keep
            // their original clientMutationId. Their task ids are collected to hold back new
            // mutations for the same task: a task mutation contributes entityLocalId, other types
            // the payload's taskLocalId, and a missing payload contributes "".
            for (JSONObject mutation : queue.submittedMutations.values()) {
                changes.put(new JSONObject(mutation.toString()));
                JSONObject mutationPayload = mutation.optJSONObject("payload");
                pendingMutationTaskIds.add("task".equals(mutation.optString("entityType"))
                        ? mutation.optString("entityLocalId")
                        : mutationPayload == null ? "" : mutationPayload.optString("taskLocalId"));
            }

            Set<String> pendingTaskIds = state.pendingCaseIds;
            for (String taskId : sortedTrimmedList(pendingTaskIds)) {

                if (pendingMutationTaskIds.contains(taskId)) {
                    continue;
                }

                Task task = findTaskOrArchived(state, taskId);
                if (task == null) {
                    continue;
                }
                changes.put(buildMutation("task", "upsert", task.localId, task.serverId,
                        task.revision, taskToJson(task), cloudPolicy));
                // Stages go out together with their task when the task is marked done or has no
                // server id yet. A task that has never synced therefore carries all its stages in
                // the same batch.
                if (state.doneCaseIds.contains(task.localId)
                        || task.serverId == null || task.serverId.trim().isEmpty()) {
                    for (Stage stage : task.stages) {
                        appendStageUpsert(changes, task, stage, reportedStageIds, cloudPolicy);
                    }
                    // Undo stages the server has never seen are sent as fresh upserts with an
                    // empty server id and revision 0. One that already has a completed date
                    // throws, which aborts the whole payload through the catch at the end.
                    for (Stage stage : task.undoStages) {
                        if (stage.serverId == null || stage.serverId.isEmpty()) {
                            if (stage.hasCompletedDate()) {
                                throw new IllegalStateException(
                                        "completed local cancelled stage requires guarded recovery");
                            }
                            JSONObject stageJson = stageToJson(task, stage);
                            changes.put(buildMutation("taskStage", "upsert", stage.localId,
                                    "", 0, stageJson, cloudPolicy));
                            reportedStageIds.add(stage.localId);
                        }
                    }
                }
            }

            // A skipped task becomes a delete unless it has an in-flight mutation or its snapshot
            // is confirmed, no longer needs a cloud delete, or still has pending task or stage
            // changes. Those stay queued for a later batch.
            Set<String> skippedIds = state.skippedCaseIds;
            for (String taskId : sortedTrimmedList(skippedIds)) {

                CaseSnapshot snapshot = queue.deletedTasks.get(taskId);
                if (pendingMutationTaskIds.contains(taskId)
                        || snapshot != null && (snapshot.confirmed
                        || !snapshot.needsCloudDelete || snapshot.pendingTaskUpsert
                        || !snapshot.pendingStageUpserts.isEmpty()
                        || !snapshot.pendingStageDeletes.isEmpty())) {
                    continue;
                }
                String updatedDue = state.caseDueOverrides.get(taskId);
                Integer updatedVersion = state.caseNoteOverrides.get(taskId);
                // caseDueOverrides supplies the entity server id and caseNoteOverrides the base
                // revision, defaulting to 0.
                changes.put(buildMutation("task", "delete", taskId, updatedDue,
                        updatedVersion == null ? 0 : updatedVersion, new JSONObject(), cloudPolicy));
            }

            // Dirty stages whose owner cannot be found are skipped. appendStageUpsert drops any
            // stage already sent with its task above.
            Set<String> dirtyStageIds = state.dirtyStageIds;
            for (String stageId : sortedTrimmedList(dirtyStageIds)) {

                Task task = findTaskById(state, stageId);
                if (task != null && pendingMutationTaskIds.contains(task.localId)) {
                    continue;
                }
                Stage stage = findStageById(task, stageId);
                if (stage != null && task != null) {
                    appendStageUpsert(changes, task, stage, reportedStageIds, cloudPolicy);
                }
            }

            // Completed stage ids normally become stage deletes. A stage still present without a
            // server id never reached the server, so it goes out as an upsert instead.
            Set<String> doneStageIds = state.completedStageIds;
            for (String stageId : sortedTrimmedList(doneStageIds)) {

                if (reportedStageIds.contains(stageId)) {
                    continue;
                }
                Task task = findTaskById(state, stageId);
                if (task != null && pendingMutationTaskIds.contains(task.localId)) {
                    continue;
                }
                Stage stage = findStageById(task, stageId);
                if (stage != null && (stage.serverId == null || stage.serverId.isEmpty())) {
                    appendStageUpsert(changes, task, stage, reportedStageIds, cloudPolicy);
                    continue;
                }
                // When the stage is gone locally, its parent ids, server id and revision come from
                // the maps stageCaseIdMap, stageCaseNameMap, stageNoteMap and stageMoneyMap, and
                // the payload holds only the two parent ids.
                JSONObject stageJson = stage == null || task == null
                        ? new JSONObject() : stageToJson(task, stage);
                String taskLocalId = task == null ? state.stageCaseIdMap.get(stageId) : task.localId;
                if (task == null && (taskLocalId == null || taskLocalId.trim().isEmpty())) {
                    taskLocalId = "";
                }
                stageJson.put("taskLocalId", taskLocalId);
                String taskServerId = task == null ? state.stageCaseNameMap.get(stageId) : task.serverId;
                if (task == null && (taskServerId == null || taskServerId.trim().isEmpty())) {
                    taskServerId = "";
                }
                stageJson.put("taskServerId", taskServerId);
                String stageRevision = stage == null ? state.stageNoteMap.get(stageId) : stage.serverId;
                Integer storedRevision = stage == null ? state.stageMoneyMap.get(stageId) : null;
                int stageBaseRevision = stage == null
                        ? (storedRevision == null ? 0 : storedRevision) : stage.revision;
                changes.put(buildMutation("taskStage", "delete", stageId,
                        stageRevision, stageBaseRevision, stageJson, cloudPolicy));
            }

            // Deductions that no longer exist locally are skipped here. Their deletes come from
            // failedIds below, whose server id and revision are read from incomeDayMap and
            // incomeNoteMap.
            Set<String> updatedIncomeIds = state.syncedIncomeIds;
            for (String recordId : sortedTrimmedList(updatedIncomeIds)) {

                Deduction recordItem = state.findIncome(recordId);
                if (recordItem == null) {
                    continue;
                }
                changes.put(buildMutation("salaryDeduction", "upsert", recordItem.id,
                        recordItem.serverId, recordItem.revision, salaryDeductionToJson(recordItem), cloudPolicy));
            }

            Set<String> failedIncomeIds = state.failedIds;
            for (String recordId : sortedTrimmedList(failedIncomeIds)) {

                String recordDate = state.incomeDayMap.get(recordId);
                Integer recordVersion = state.incomeNoteMap.get(recordId);
                changes.put(buildMutation("salaryDeduction", "delete", recordId, recordDate,
                        recordVersion == null ? 0 : recordVersion, new JSONObject(), cloudPolicy));
            }

            Set<String> updatedTemplateIds = state.templateIds;
            for (String templateId : sortedTrimmedList(updatedTemplateIds)) {

                Template template = state.findTemplate(templateId);
                if (template == null) {
                    continue;
                }
                changes.put(buildMutation("taskTemplate", "upsert", template.localId, template.serverId,
                        template.revision, templateToJson(template), cloudPolicy));
            }

            // Template deletes take their server id from incomeSourceMap and their base revision
            // from incomeCategoryMap, defaulting to 0.
            Set<String> updatedCancelledTemplateIds = state.cancelledIds;
            for (String templateId : sortedTrimmedList(updatedCancelledTemplateIds)) {

                String templateServerId = state.incomeSourceMap.get(templateId);
                Integer templateBaseRevision = state.incomeCategoryMap.get(templateId);
                changes.put(buildMutation("taskTemplate", "delete", templateId, templateServerId,
                        templateBaseRevision == null ? 0 : templateBaseRevision, new JSONObject(), cloudPolicy));
            }

            // Settings are sent only when indexReady is set, under the fixed id "settings", with
            // syncVersion as the base revision.
            if (state.indexReady) {
                changes.put(buildMutation("settings", "upsert", "settings",
                        "settings", state.syncVersion, settingsToJson(state), cloudPolicy));
            }
            // Stored recovery commands are added last. A command is held back when its task is
            // already in this batch, is pending, is skipped, or has any dirty or completed stage.
            // It always uses "detect", and its stored taskId replaces the hash id so retries of
            // the command keep one id.
            for (RecoverTask stored : queue.pendingCommands.values()) {
                if (pendingMutationTaskIds.contains(stored.localId)
                        || pendingTaskIds.contains(stored.localId)
                        || skippedIds.contains(stored.localId)) {
                    continue;
                }
                Task task = state.findCase(stored.localId);
                boolean hasStageChanges = false;
                if (task != null) {
                    for (Stage stage : task.stages) {
                        if (dirtyStageIds.contains(stage.localId) || doneStageIds.contains(stage.localId)) {
                            hasStageChanges = true;
                        }
                    }
                    for (Stage stage : task.undoStages) {
                        if (dirtyStageIds.contains(stage.localId) || doneStageIds.contains(stage.localId)) {
                            hasStageChanges = true;
                        }
                    }
                }
                if (hasStageChanges) {
                    continue;
                }
                JSONObject mutation = buildMutation(
                        "task", stored.type, stored.localId, stored.remoteId,
                        stored.version, stored.payload, "detect");
                mutation.put("clientMutationId", stored.taskId);
                changes.put(mutation);
            }
            payload.put("changes", changes);
            return payload.toString();
        } catch (Exception error) {
            throw new RuntimeException(error);
        }
    }

    /**
     * Exponential backoff starting at 60 s and doubling per retry up to 21,600,000 ms (6 h);
     * counts are clamped to 1..30. Retry 3 gives 240,000 ms before jitter, and from retry 10 on
     * the cap is reached (60,000 × 2⁹ exceeds it).
     */
    public static long retryDelayMillis(int nextRetryCount) {
        double jitter = ThreadLocalRandom.current().nextDouble();
        int safeRetryCount = Math.max(1, Math.min(30, nextRetryCount));
        long delayMs = 60_000L;
        for (int attempt = 1; attempt < safeRetryCount && delayMs < 21_600_000L; attempt++) {
            delayMs = Math.min(21_600_000L, delayMs * 2);
        }
        // 在 0.75x-1.25x 之间随机抖动。
        double factor = 0.75d + (Math.max(0d, Math.min(1d, jitter)) * 0.5d);
        return Math.max(1L, Math.min(21_600_000L, Math.round(delayMs * factor)));
    }

    /**
     * Divides the month's total pay (base plus bonus when enabled) by monthRateSum for that month.
     * A base of 8000 with bonus off and a rate sum of 20 gives 400. A sum of zero or less returns
     * 0 instead of dividing.
     */
    public static double dailyIncome(PlanStore state, LocalDate date) {
        double rates = state.monthRateSum(date.getYear(), date.getMonthValue());
        if (rates <= 0) {
            return 0;
        }
        return (state.baseIncome + (state.bonusEnabled ? state.bonusAmount : 0)) / rates;
    }

    /**
     * Each of these color helpers returns its dark-theme color when dark is true and its
     * light-theme color otherwise.
     */
    public static int primaryColorFor(boolean dark) {
        return dark ? Color.rgb(178, 189, 207) : Color.rgb(118, 98, 82);
    }

    public static int secondaryColorFor(boolean dark) {
        return dark ? Color.rgb(11, 18, 34) : Color.rgb(255, 248, 232);
    }

    public static int tertiaryColorFor(boolean dark) {
        return dark ? Color.rgb(255, 198, 78) : Color.rgb(210, 73, 57);
    }

    public static int quaternaryColorFor(boolean dark) {
        return dark ? Color.rgb(24, 34, 56) : Color.rgb(255, 253, 246);
    }

    public static int accentColorFor(boolean dark) {
        return dark ? Color.rgb(125, 178, 255) : Color.rgb(69, 125, 202);
    }

    public static int surfaceColorFor(boolean dark) {
        return dark ? Color.rgb(255, 246, 221) : Color.rgb(43, 33, 28);
    }

    public static int senaryColorFor(boolean dark) {
        return dark ? Color.rgb(247, 126, 110) : Color.rgb(218, 86, 69);
    }

    public static int septenaryColorFor(boolean dark) {
        return dark ? Color.rgb(255, 210, 112) : Color.rgb(214, 139, 46);
    }

    /**
     * Picks uniformly from the array. An empty array makes nextInt(0) throw
     * IllegalArgumentException.
     */
    public static int pickRandom(int[] backgrounds) {
        return backgrounds[ThreadLocalRandom.current().nextInt(backgrounds.length)];
    }

    /**
     * On the first call, decodes the noise drawable and redraws it at alpha 38 of 255 (about 15%)
     * into a transparent ARGB bitmap, then tiles it through a repeating shader. SRC_ATOP draws
     * noise only where the canvas already has pixels, so transparent regions stay transparent.
     * context is only read on that first call.
     */
    public static void drawNoiseOverlay(Canvas canvas, Context context, int width, int height) {
        if (noisePaint == null) {
            Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.blue_noise);
            Bitmap transparentBg = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(transparentBg);
            Paint bgPaint = new Paint();
            bgPaint.setAlpha(38);
            tempCanvas.drawBitmap(bg, 0, 0, bgPaint);
            noisePaint = new Paint();
            noisePaint.setAntiAlias(true);
            noisePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            noisePaint.setShader(new BitmapShader(transparentBg,
                    Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT));
        }
        canvas.drawRect(0, 0, width, height, noisePaint);
    }

    /**
     * Copies the database file and any -wal, -shm or -journal sidecars into a fresh pending
     * directory under the no-backup files area, writes a "complete" marker, then renames the
     * directory into place. A finished backup is recognized by that marker and is never redone. An
     * interrupted run leaves only a pending directory, so the next call starts over. A missing
     * database does nothing.
     */
    public static void backupLocalDataBeforeUpgrade(Context context, File databaseFile) {
        if (!databaseFile.isFile()) {
            return;
        }
        File backupRoot = new File(new File(context.getNoBackupFilesDir(), "data-recovery"),
                databaseFile.getName() + "-before-204");
        if (new File(backupRoot, "complete").isFile()) {
            return;
        }
        File parent = backupRoot.getParentFile();
        File temporary = new File(parent, backupRoot.getName()
                + "-pending-" + UUID.randomUUID());
        // mkdirs also creates the data-recovery parent on first use. Failure throws before
        // anything is copied.
        if (!temporary.mkdirs()) {
            throw new IllegalStateException("cannot create local upgrade backup");
        }
        try {
            for (String suffix : new String[]{"", "-wal", "-shm", "-journal"}) {
                File source = new File(databaseFile.getPath() + suffix);
                if (source.isFile()) {
                    copyFile(source, new File(temporary, databaseFile.getName() + suffix));
                }
            }
            // The marker is written and synced only after every copy has been synced, so its
            // presence means the copies are complete.
            try (FileOutputStream marker = new FileOutputStream(
                    new File(temporary, "complete"))) {
                marker.write(1);
                marker.getFD().sync();
            }
            // If the rename fails, the pending directory stays behind and the call throws, so the
            // caller does not continue without a backup.
            if (!temporary.renameTo(backupRoot)) {
                throw new IOException("cannot finalize local upgrade backup");
            }
        } catch (IOException error) {
            throw new IllegalStateException("cannot preserve local data before upgrade", error);
        }
    }

    /**
     * Copies in 64 KiB chunks, replacing any existing destination, and fsyncs before the streams
     * close so the data is on disk when the method returns.
     */
    public static void copyFile(File source, File destination) throws IOException {
        try (FileInputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.getFD().sync();
        }
    }

    /**
     * From API 28 on, reads the current signers from signingInfo; before that, the legacy
     * signatures array. No signatures gives an empty set. Each certificate becomes a lowercase
     * SHA-256 hex string, and a set is used so comparison ignores order.
     */
    public static HashSet<String> signatureDigests(PackageInfo info) throws UpdateException {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo != null) {
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                signatures = null;
            }
        } else {
            signatures = info.signatures;
        }
        HashSet<String> result = new HashSet<>();
        if (signatures == null) {
            return result;
        }
        try {
            for (Signature signature : signatures) {
                byte[] bytes = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                StringBuilder builder = new StringBuilder();
                for (byte value : bytes) {
                    // %x on a Byte prints negative values as unsigned, so each byte still becomes
                    // exactly two hex digits.
                    builder.append(String.format("%02x", value));
                }
                result.add(builder.toString());
            }
            return result;
        } catch (NoSuchAlgorithmException error) {
            throw new UpdateException(9, "无法比对签名", error);
        }
    }

    /**
     * Rejects the downloaded archive with code 6 unless it parses, has this app's package name,
     * has exactly the expected version code, is strictly newer than the installed build, and has a
     * non-empty signer set equal to the installed one. For example, with 10 installed and 11
     * expected, only an archive at 11 passes. Code 9 is used when the installed info or digest
     * cannot be read.
     */
    public static void verifyUpdatePackage(Context context, File apkFile, long expectedVersionCode)
            throws UpdateException {
        PackageManager packageManager = context.getPackageManager();
        int sdk = Build.VERSION.SDK_INT;
        int flags = sdk >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
        if (archive == null) {
            throw new UpdateException(6, "安装包无法解析，已丢弃");
        }
        if (!context.getPackageName().equals(archive.packageName)) {
            throw new UpdateException(6, "安装包不属于摸鱼大师，已丢弃");
        }
        long archiveVersion = sdk >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode;
        if (archiveVersion != expectedVersionCode) {
            throw new UpdateException(6, "安装包版本与更新信息不一致，已丢弃");
        }
        PackageInfo installed;
        try {
            installed = packageManager.getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException error) {
            throw new UpdateException(9, "无法读取当前安装信息", error);
        }
        long installedVersion = sdk >= Build.VERSION_CODES.P
                ? installed.getLongVersionCode() : installed.versionCode;
        if (archiveVersion <= installedVersion) {
            throw new UpdateException(6, "安装包不比当前版本新，已丢弃");
        }
        HashSet<String> archiveSigners = signatureDigests(archive);
        if (archiveSigners.isEmpty() || !archiveSigners.equals(signatureDigests(installed))) {
            throw new UpdateException(6,
                    "安装包签名与当前版本不一致，已丢弃。请保留现有应用和数据，获取同签名安装包；不要卸载");
        }
    }

    /**
     * Expects "enc:v1:" followed by Base64 of one IV-length byte, the IV, then ciphertext with its
     * 128-bit GCM tag. Any parse, key or tag failure returns "", so callers see a corrupt or
     * undecryptable token as no token.
     */
    public static String decryptToken(String stored) {
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        if (!stored.startsWith("enc:v1:")) {
            // 未加密的旧令牌原样返回。
            return stored;
        }
        try {
            // substring(7) skips the seven-character prefix.
            ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(stored.substring(7), Base64.NO_WRAP));
            int ivLength = buffer.get() & 0xff;
            // The IV must be 12 to 16 bytes and at least one byte must follow it, otherwise the
            // layout is rejected before any cipher work.
            if (ivLength < 12 || ivLength > 16 || buffer.remaining() <= ivLength) {
                return "";
            }
            byte[] iv = new byte[ivLength];
            buffer.get(iv);
            byte[] encrypted = new byte[buffer.remaining()];
            buffer.get(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(),
                    new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The key requires randomized encryption, so the provider picks the IV during init and it is
     * read back with getIV. For a 12-byte IV and a 20-byte token, GCM adds a 16-byte tag, giving
     * 36 ciphertext bytes and a 49-byte buffer. Null or empty input gives "", which decryptToken
     * maps back to "".
     */
    public static String encryptToken(String token) {
        if (token == null || token.isEmpty()) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            ByteBuffer buffer = ByteBuffer.allocate(1 + iv.length + encrypted.length);
            buffer.put((byte) iv.length);
            buffer.put(iv);
            buffer.put(encrypted);
            return "enc:v1:" + Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
        } catch (Exception error) {
            throw new IllegalStateException("session token encryption failed", error);
        }
    }

    /**
     * Returns the keystore AES key under its fixed alias, creating a 256-bit GCM key without
     * padding on first use. The key material stays inside the Android Keystore, and randomized
     * encryption means encrypt calls cannot supply their own IV.
     */
    public static SecretKey getOrCreateSecretKey() throws IOException,
            InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry("moyu_master_session_v1", null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("moyu_master_session_v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. Line breaks are dropped, not kept, so a
     * multi-line body comes back joined on one line. A null stream, as from a missing error
     * stream, gives "".
     */
    public static String readStream(InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Trims before hashing, so " a " and "a" hash the same and null hashes like "". Output is 64
     * lowercase hex characters.
     */
    public static String sha256Hex(String source) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(trimOrEmpty(source).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
    }

    /**
     * Joins the trimmed fields after a fixed tag, separated by NUL characters, and hashes the
     * result. The separators keep field pairs such as ("ab","c") and ("a","bc") from producing the
     * same input. getValidSession recomputes this from live settings and compares it with the
     * account's signature.
     */
    public static TextHolder createAccountScope(String serverUrl, String userId,
                                                String deviceSessionId, String deviceId) {
        TextHolder scope = new TextHolder();
        scope.value = sha256Hex("honor-global-reach-account-session\0"
                + trimOrEmpty(serverUrl) + "\0" + trimOrEmpty(userId)
                + "\0" + trimOrEmpty(deviceSessionId) + "\0" + trimOrEmpty(deviceId));
        return scope;
    }

    /**
     * Logs the account out locally and returns the state to its default values instead of emptying
     * it: pay and schedule defaults are restored, while tasks, deductions, templates and every
     * pending or tombstone set are cleared, so unsynced edits are discarded. A null state is
     * ignored.
     */
    public static void clearAccountState(PlanStore state) {
        if (state == null) {
            return;
        }
        state.loggedIn = false;
        state.userName = "";
        state.displayName = "";
        state.accessToken = "";
        state.refreshToken = "";
        state.deviceSessionId = "";
        state.deviceName = "";
        state.activeDevices = 0;
        state.maxDevices = 0;
        state.tokenType = "Bearer";
        state.accessExpiresAt = 0L;
        state.refreshExpiresAt = 0L;
        state.userId = "";
        state.syncHistoryText = "";
        state.lastSyncSource = "";
        state.baseIncome = 8000.0;
        state.bonusEnabled = false;
        state.bonusAmount = 0.0;
        state.useActualIncome = false;
        state.actualIncomeTotal = 0.0;
        state.restDayMode = 2;
        state.holidayCheckEnabled = false;
        ScheduleStore rules = state.rules;
        rules.schedules.clear();
        rules.pendingChanges.clear();
        rules.dirty = false;
        rules.version = 0;
        state.cacheStore.clear();
        state.alternateWeekParity = true;
        state.weekendDays = PlanStore.defaultWeekendDays();
        state.customWorkDays = "";
        state.halfDayEnabled = false;
        state.halfMorningDays = "";
        state.halfAfternoonDays = "";
        // 默认 09:00 上班、12:00-14:00 午休、18:00 下班（单位：秒）
        state.setShiftTimes(32400, 43200, 50400, 64800);
        state.tasks.clear();
        state.deductions.clear();
        state.templates.clear();
        state.pendingCaseIds.clear();
        state.doneCaseIds.clear();
        state.skippedCaseIds.clear();
        state.caseDueOverrides.clear();
        state.caseNoteOverrides.clear();
        state.dirtyStageIds.clear();
        state.blankStageIds.clear();
        state.completedStageIds.clear();
        state.stageNoteMap.clear();
        state.stageMoneyMap.clear();
        state.stageCaseIdMap.clear();
        state.stageCaseNameMap.clear();
        state.syncedIncomeIds.clear();
        state.queuedIds.clear();
        state.failedIds.clear();
        state.incomeDayMap.clear();
        state.incomeNoteMap.clear();
        state.templateIds.clear();
        state.archivedIds.clear();
        state.cancelledIds.clear();
        state.incomeSourceMap.clear();
        state.incomeCategoryMap.clear();
        state.indexReady = false;
        state.lastRevisionTime = 0L;
        state.lastEditAt = 0L;
        state.lastSyncStartAt = 0L;
        state.syncVersion = 1;
        state.lastErrorCode = "";
        state.lastErrorMessage = "";
        state.syncPaused = false;
    }

    /**
     * Strips trailing slashes from the base (falling back to a built-in default when blank) and
     * appends path directly, so path must begin with "/". A non-blank displayName is sent as a
     * Bearer Authorization value. Responses outside 2xx throw HttpException with the body and
     * Retry-After header, and the connection is always closed in finally.
     */
    public static String sendRequest(String method, String baseUrl, String path,
                                     String displayName, String body) throws IOException {
        String normalized = baseUrl == null ? "" : baseUrl.trim();
        if (normalized.isEmpty()) {
            normalized = "https://api.example";
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(normalized + path).openConnection();

        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (displayName != null && !displayName.trim().isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + displayName.trim());
            }
            if (body != null) {
                byte[] payload = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Content-Length", String.valueOf(payload.length));
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }

            int statusCode = connection.getResponseCode();
            String retryAfter = connection.getHeaderField("Retry-After");
            // Status 400 and above is read from the error stream, which can be null; readStream
            // turns that into "".
            String response = readStream(statusCode >= 400 ? connection.getErrorStream()
                    : connection.getInputStream());
            if (statusCode < 200 || statusCode >= 300) {
                throw new HttpException(statusCode, response, retryAfter);
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * username and deviceName must not be null because they are trimmed directly. The password is
     * sent untrimmed. The username doubles as the fallback name in parseAuthSession.
     */
    public static AuthSession loginRequest(String serverUrl, String username, String password,
                                           String deviceId, String deviceName,
                                           String clientVersion)
            throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("username", username.trim());
        request.put("password", password);
        request.put("deviceId", deviceId == null ? "" : deviceId.trim());
        request.put("deviceName", deviceName.trim());
        request.put("clientVersion", clientVersion == null ? "" : clientVersion.trim());
        return parseAuthSession(username,
                new JSONObject(sendRequest("POST", serverUrl, "/api/auth/login",
                        null, request.toString())));
    }

    /**
     * Checked exceptions are rethrown unchanged through sneakyThrow, so callers can still catch
     * HttpException even though no throws clause declares it.
     */
    public static AuthSession refreshSession(String serverUrl, String refreshToken, String deviceId) {
        try {
            JSONObject request = new JSONObject();
            request.put("refreshToken", refreshToken == null ? "" : refreshToken.trim());
            request.put("deviceId", deviceId == null ? "" : deviceId.trim());
            return parseAuthSession("", new JSONObject(sendRequest("POST", serverUrl,
                    "/api/auth/refresh", null, request.toString())));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Returns a usable session for the account in current, refreshing it only when needed. Under a
     * forced refresh, a token already replaced by another thread is reused instead of being
     * refreshed again. A non-forced call reuses a valid token with no expiry or more than 60 s
     * left. After a refresh, the live SessionManager state must still match the captured account
     * before the new tokens are applied.
     */
    public static RequestContext getValidSession(RequestContext current,
                                                 boolean forceRefresh) {
        try {
            RequestContext initial = RequestContext.current();
            if (!current.account.isSameAccount(initial.account)) {
                throw new IllegalStateException("account session changed");
            }
            if (forceRefresh && !current.accessToken.equals(initial.accessToken)
                    && initial.isValidAt(System.currentTimeMillis())) {
                return initial;
            }
            long now = System.currentTimeMillis();
            // A token expiring 30 s from now is treated as stale and refreshed ahead of time; one
            // expiring in 2 minutes is reused.
            if (!forceRefresh && initial.isValidAt(now)
                    && (initial.expiresAt == 0L || initial.expiresAt - now > 60_000L)) {
                return initial;
            }
            // With no usable refresh token, a synthetic 401 is raised and the local session is
            // cleared first, so the user is sent back to login.
            if (!initial.refreshable || !initial.canRefresh()) {
                HttpException error = new HttpException(401,
                        "{\"detail\":\"missing_refresh_token\"}", "");
                SessionManager.clearSession(initial.account, userMessageFor(error));
                throw error;
            }
            AuthSession refreshed;
            try {
                refreshed = refreshSession(initial.serverUrl,
                        initial.refreshToken, initial.deviceId);
            } catch (Exception error) {
                // Only a 401 for an invalid refresh token or a device mismatch clears the local
                // session. Network errors and other statuses propagate with the session kept, so a
                // later call can retry.
                if (error instanceof HttpException
                        && ((HttpException) error).statusCode == 401
                        && ("invalid_refresh_token".equals(((HttpException) error).getDetail())
                        || "device_mismatch".equals(((HttpException) error).getDetail()))) {
                    SessionManager.clearSession(initial.account,
                            userMessageFor(error));
                }
                throw error;
            }
            AccountState account = initial.account;
            ListHolder snapshot;
            // Everything is re-read under SessionManager's lock and compared with the account
            // captured at the start. A logout, account switch or parallel refresh in between
            // changes the generation, scope or token hashes, and the refreshed tokens are then
            // thrown away.
            synchronized (SessionManager.class) {
                PlanStore settings = SessionManager.state;
                long generation = SessionManager.version;
                boolean loggedIn = settings != null && settings.loggedIn;
                String serverUrl = SessionManager._safe(settings == null ? "" : settings.serverUrl);
                String userId = SessionManager._safe(settings == null ? "" : settings.userId);
                String deviceSessionId = SessionManager._safe(settings == null ? "" : settings.deviceSessionId);
                String deviceId = SessionManager._safe(settings == null ? "" : settings.deviceId);
                String accessToken = SessionManager._safe(settings == null ? "" : settings.accessToken);
                String refreshToken = SessionManager._safe(settings == null ? "" : settings.refreshToken);
                String scope = createAccountScope(serverUrl, userId, deviceSessionId, deviceId).value;
                String accessTokenHash = sha256Hex(accessToken);
                String refreshTokenHash = sha256Hex(refreshToken);
                // 刷新期间本地账号若已变化，则放弃本次刷新结果
                if (loggedIn != account.loggedIn || generation != account.version
                        || !scope.equals(account.signature)
                        || !accessTokenHash.equals(account.accessTokenHash)
                        || !refreshTokenHash.equals(account.refreshTokenHash)) {
                    throw new IllegalStateException("account session changed");
                }
                SessionManager.requireComplete(refreshed);
                // The refresh response must name the same user, device session and device as the
                // account it replaces.
                if (!account.userId.equals(SessionManager._safe(refreshed.userId))
                        || !account.deviceSessionId.equals(SessionManager._safe(refreshed.deviceSessionId))
                        || !account.deviceId.equals(SessionManager._safe(refreshed.deviceId))) {
                    throw new IllegalStateException("refreshed account session mismatch");
                }
                SessionManager.applySession(refreshed, "", "", false);
                SessionListener listener = SessionManager.database;
                if (listener != null) {
                    listener.onAccountChanged(settings, false);
                }
                // The snapshot is taken inside the lock, and listeners are notified after it is
                // released.
                snapshot = SessionManager.snapshot(false);
            }
            SessionManager.notifyListeners(snapshot);
            RequestContext result = RequestContext.current();
            // The session read back after applying must still be the same account and valid now,
            // otherwise the caller gets an exception rather than a stale context.
            if (!initial.account.isSameAccount(result.account) || !result.isValidAt(System.currentTimeMillis())) {
                throw new IllegalStateException("refreshed account session mismatch");
            }
            return result;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * A null expected account skips the check.
     */
    public static void checkSessionMatches(RequestContext request, AccountState expected) {
        if (expected != null && !expected.isSameAccount(request.account)) {
            throw new IllegalStateException("account session changed");
        }
    }

    /**
     * Runs work with a valid session, refreshing first when the token is invalid or has 60 s or
     * less left. If work fails with a session-expired 401, it forces one refresh and retries once.
     * A second expiry clears the local session. Other HTTP errors pass through untouched. After
     * each successful run, the account must still be current.
     */
    public static Object runWithSession(AccountState expected, JsonParser work) throws IOException,
            JSONException {
        RequestContext current = RequestContext.current();
        checkSessionMatches(current, expected);
        long now = System.currentTimeMillis();
        if (!current.isValidAt(now) || current.expiresAt != 0L && current.expiresAt - now <= 60_000L) {
            synchronized (sessionLock) {
                current = getValidSession(current, false);
            }
        }
        Object result;
        try {
            result = work.parse(current);
            if (!current.account.isSameAccount(SessionManager.currentSession())) {
                throw new IllegalStateException("account session changed");
            }
        } catch (HttpException error) {
            if (!isSessionExpired(error)) {
                throw error;
            }
            RequestContext refreshed;
            synchronized (sessionLock) {
                refreshed = getValidSession(current, true);
                result = refreshed;
            }
            try {
                result = work.parse(refreshed);
                if (!refreshed.account.isSameAccount(SessionManager.currentSession())) {
                    throw new IllegalStateException("account session changed");
                }
            } catch (HttpException retryError) {
                if (isSessionExpired(retryError)) {
                    SessionManager.clearSession(refreshed.account,
                            userMessageFor(retryError));
                }
                throw retryError;
            }
        }
        return result;
    }

    /**
     * Only these 401 details count as expired and trigger the refresh-and-retry path. Other 401s,
     * such as wrong credentials, fail straight away.
     */
    public static boolean isSessionExpired(HttpException error) {
        String detail = error.getDetail();
        return error.statusCode == 401 && ("token_expired".equals(detail)
                || "invalid_token".equals(detail)
                || "session_revoked_or_expired".equals(detail)
                || "user_disabled_or_missing".equals(detail)
                || "device_session_required".equals(detail));
    }

    /**
     * Logs in on the current server and device while holding sessionLock, then hands the new
     * session to SessionManager. When the user changes and the old session can refresh, the old
     * server session is logged out first, and if that logout fails the switch aborts. Any later
     * failure logs out the new server session as a best effort, and clears the local session when
     * localCleared was set.
     */
    public static UpdateVerifier loginAndSwitchAccount(AccountState expected,
                                                      String username,
                                                      String password,
                                                      String deviceName,
                                                      String clientVersion) throws IOException, JSONException {
        synchronized (sessionLock) {
            RequestContext old = RequestContext.current();
            if (!old.account.isSameAccountData(expected)) {
                throw new IllegalStateException("account session changed");
            }
            AuthSession next = null;
            // 失败时是否需要同时清除本地会话
            boolean localCleared = false;
            try {
                next = loginRequest(old.serverUrl, username,
                        password, old.deviceId, deviceName, clientVersion);
                SessionManager.requireComplete(next);
                String oldUserId = old.userId == null ? "" : old.userId.trim();
                String nextUserId = next.userId == null ? "" : next.userId.trim();
                // It counts as a different account only when both user ids are non-empty and
                // differ, so a missing id on either side is treated as the same user.
                boolean differentAccount = !oldUserId.isEmpty() && !nextUserId.isEmpty()
                        && !oldUserId.equals(nextUserId);
                if (differentAccount && old.canRefresh()) {
                    try {
                        logout(old.serverUrl, old.refreshToken, old.deviceId);
                    } catch (Exception stopError) {
                        throw new IOException("切换账号时未能安全退出旧会话", stopError);
                    }
                    localCleared = true;
                } else if (!differentAccount && old.canRefresh()) {
                    // Only the incoming ids are trimmed here; the old userId and deviceId are
                    // compared as stored.
                    boolean sameDevice = old.userId.equals(next.userId == null
                            ? "" : next.userId.trim())
                            && old.deviceId.equals(next.deviceId == null ? "" : next.deviceId.trim());
                    if (sameDevice) {
                        localCleared = true;
                    }
                }
                if (!SessionManager.refreshSession(expected, next, username, deviceName, differentAccount)) {
                    throw new IllegalStateException("account session changed");
                }
                return new UpdateVerifier(SessionManager.currentSession());
            } catch (Exception error) {
                // 登录已成功但后续失败时，撤销新建的服务端会话。
                if (next != null && !(next.refreshToken == null ? "" : next.refreshToken.trim()).isEmpty()) {
                    try {
                        logout(old.serverUrl, next.refreshToken, next.deviceId);
                    } catch (Exception ignored) {
                    }
                }
                if (localCleared) {
                    SessionManager.clearSession(expected, userMessageFor(error));
                }
                throw error;
            }
        }
    }

    /**
     * Missing fields fall back to defaults, and without a user object the fallback name fills both
     * username and displayName. An empty accessToken throws IOException, so callers never receive
     * a session without a token.
     */
    public static AuthSession parseAuthSession(String fallbackUserName, JSONObject response)
            throws IOException {
        JSONObject user = response.optJSONObject("user");
        AuthSession session = new AuthSession();
        session.accessToken = response.optString("accessToken", "");
        session.refreshToken = response.optString("refreshToken", "");
        session.tokenType = response.optString("tokenType", "Bearer");
        session.expiresIn = response.optLong("expiresIn", 0L);
        session.refreshExpiresIn = response.optLong("refreshExpiresIn", 0L);
        session.deviceSessionId = response.optString("deviceSessionId", "");
        session.deviceId = response.optString("deviceId", "");
        session.deviceName = response.optString("deviceName", "");
        session.activeDevices = response.optInt("activeDevices", 0);
        session.maxDevices = response.optInt("maxDevices", 0);
        session.userId = user != null ? user.optString("id", "") : "";
        session.username = user == null ? fallbackUserName : user.optString("username", fallbackUserName);
        session.displayName = user != null ? user.optString("displayName", fallbackUserName) : fallbackUserName;
        if (session.accessToken.isEmpty()) {
            throw new IOException("missing accessToken");
        }
        return session;
    }

    public static String stripControlChars(CharSequence text, boolean allowLineBreaks) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = null;
        int length = text.length();
        for (int offset = 0; offset < length; ) {
            int codePoint = Character.codePointAt(text, offset);
            int count = Character.charCount(codePoint);
            boolean remove = codePoint < 0x20
                    ? !allowLineBreaks || (codePoint != '\n' && codePoint != '\t')
                    : (codePoint >= 0x7f && codePoint <= 0x9f)
                    || codePoint == 0x061c
                    || codePoint == 0x200b
                    || codePoint == 0x200e
                    || codePoint == 0x200f
                    || codePoint == 0x2028
                    || codePoint == 0x2029
                    || (codePoint >= 0x202a && codePoint <= 0x202e)
                    || (codePoint >= 0x2066 && codePoint <= 0x2069)
                    || codePoint == 0xfeff
                    || codePoint == 0xfffe
                    || codePoint == 0xffff;
            if (remove) {
                if (builder == null) {
                    builder = new StringBuilder(length);
                    builder.append(text, 0, offset);
                }
            } else if (builder != null) {
                builder.append(text, offset, offset + count);
            }
            offset += count;
        }
        return builder == null ? text.toString() : builder.toString();
    }

    /**
     * Every request sends legalAccepted as true along with fixed terms and privacy version
     * strings, so the caller must have obtained consent before calling.
     */
    public static LoginResult requestRegisterSms(String serverUrl, String phone, String password,
                                                 String displayName) throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("phone", phone == null ? "" : phone.trim());
        request.put("password", password == null ? "" : password);
        request.put("displayName", displayName == null ? "" : displayName.trim());
        request.put("legalAccepted", true);
        request.put("termsVersion", "user-agreement-v1.0-20260709");
        request.put("privacyVersion", "privacy-policy-v1.0-20260709");
        return parseSmsChallenge(new JSONObject(sendRequest("POST", serverUrl,
                "/api/auth/register/sms-challenge", null, request.toString())));
    }

    public static LoginResult verifyRegisterSms(String serverUrl, String phone,
                                                String challengeId) throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("phone", phone == null ? "" : phone.trim());
        request.put("challengeId", challengeId == null ? "" : challengeId.trim());
        return parseSmsChallenge(new JSONObject(sendRequest("POST", serverUrl,
                "/api/auth/register/sms-verify", null, request.toString())));
    }

    public static LoginResult requestPasswordResetSms(String serverUrl, String phone,
                                                      String newPassword) throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("phone", phone == null ? "" : phone.trim());
        request.put("newPassword", newPassword == null ? "" : newPassword);
        return parseSmsChallenge(new JSONObject(sendRequest("POST", serverUrl,
                "/api/auth/password-reset/sms-challenge", null, request.toString())));
    }

    /**
     * Unlike the other SMS calls, phone must not be null here because trim is called on it
     * directly.
     */
    public static LoginResult verifyPasswordResetSms(String serverUrl, String phone,
                                                     String challengeId) throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("phone", phone.trim());
        request.put("challengeId", challengeId == null ? "" : challengeId.trim());
        return parseSmsChallenge(new JSONObject(sendRequest("POST", serverUrl,
                "/api/auth/password-reset/sms-verify", null, request.toString())));
    }

    /**
     * Maps known status/detail pairs to user-facing Chinese text. The specific 401 details are
     * checked before the generic 401 message, so reordering these checks changes the results.
     * Unmapped HTTP errors show the server's detail, then the bare status. Other exceptions map by
     * type, then to their trimmed message, then to "unknown", which is also used for a null error.
     */
    public static String userMessageFor(Exception error) {
        if (error instanceof HttpException) {
            HttpException http = (HttpException) error;
            String detail = http.getDetail();
            if (http.statusCode == 401 && "invalid_credentials".equals(detail)) {
                return "账号或密码错误";
            }
            if (http.statusCode == 401 && "invalid_old_password".equals(detail)) {
                return "当前密码错误";
            }
            if (http.statusCode == 401) {
                return "登录已失效，请重新登录";
            }
            if (http.statusCode == 403 && "registration_disabled".equals(detail)) {
                return "注册暂未开放";
            }
            if (http.statusCode == 403 && "sms_registration_disabled".equals(detail)) {
                return "短信注册暂未开放";
            }
            if (http.statusCode == 403 && "sms_verification_required".equals(detail)) {
                return "账号尚未完成短信验证";
            }
            if (http.statusCode == 403 && "registration_dry_run_verified".equals(detail)) {
                return "短信验证已通过，但当前仍是测试模式，暂未创建真实账号";
            }
            if (http.statusCode == 404 && "phone_not_registered".equals(detail)) {
                return "这个手机号还没有注册账号";
            }
            if (http.statusCode == 404 && "sms_challenge_not_found".equals(detail)) {
                return "没有找到有效短信验证，请重新生成验证码";
            }
            if (http.statusCode == 409 && "device_limit_reached".equals(detail)) {
                return "此账号已绑定 5 台设备，请先退出旧设备";
            }
            if (http.statusCode == 429 && "too_many_login_failures".equals(detail)) {
                return "输错次数太多，请稍后再试";
            }
            if (http.statusCode == 422 && "weak_password".equals(detail)) {
                return "密码强度不够";
            }
            if (http.statusCode == 422 && "legal_consent_required".equals(detail)) {
                return "请先阅读并同意用户协议和隐私政策";
            }
            if (http.statusCode == 422 && "cloud_clear_confirmation_required".equals(detail)) {
                return "请输入“清空云端”确认操作";
            }
            if (http.statusCode == 413) {
                return "上传内容太大，请减少一次同步的数据量";
            }
            if (http.statusCode == 410 && "sync_batch_v1_disabled_upgrade_required".equals(detail)) {
                return "旧版同步协议已停用，请安装新版 App";
            }
            if (detail != null && !detail.isEmpty()) {
                return detail;
            }
            return "服务器返回 " + http.statusCode;
        }
        if (error instanceof SocketTimeoutException) {
            return "连接超时，请检查云同步服务";
        }
        if (error instanceof ConnectException) {
            return "连接不上后端，请确认服务器在线";
        }
        if (error instanceof UnknownHostException) {
            return "找不到后端地址";
        }
        String message = error == null ? "unknown" : error.getMessage();
        return message == null || message.trim().isEmpty() ? "unknown" : message.trim();
    }

    /**
     * Returns false when no shortcut manager exists or the launcher cannot pin shortcuts.
     * Otherwise it returns requestPinShortcut's result. CLEAR_TOP with SINGLE_TOP makes a running
     * MainActivity receive the quick-record action instead of a new instance being stacked.
     */
    public static boolean requestQuickRecordShortcut(Context context) {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
            return false;
        }
        Intent launchIntent = new Intent(context, MainActivity.class)
                .setAction("fun.welnotix.moyumaster.QUICK_RECORD")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, "quick_record")
                .setShortLabel("快速记一件")
                .setIcon(Icon.createWithResource(context, R.drawable.ic_quick_record))
                .setIntent(launchIntent)
                .build();
        return shortcutManager.requestPinShortcut(shortcut, null);
    }

    /**
     * Abandons this app's leftover installer sessions, ignoring errors, then streams the APK into
     * a new full-install session as base.apk and commits it. The result arrives asynchronously at
     * UpdateInstallReceiver. On failure the session is abandoned and an UpdateException is thrown:
     * code 7 if the message mentions space, otherwise code 9.
     */
    public static void installUpdateApk(Context context, File apkFile) {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        try {
            // 先放弃本应用遗留的安装会话。
            for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
                installer.abandonSession(session.getSessionId());
            }
        } catch (RuntimeException ignored) {
        }
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        params.setSize(apkFile.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            WindowBlurUtils.configureSession(params);
        }
        int sessionId = -1;
        try {
            sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream input = new FileInputStream(apkFile);
                     OutputStream output = session.openWrite("base.apk", 0, apkFile.length())) {
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = input.read(buffer)) > 0) {
                        output.write(buffer, 0, count);
                    }
                    session.fsync(output);
                }
                Intent callback = new Intent(context, UpdateInstallReceiver.class)
                        .setAction("fun.welnotix.moyumaster.action.UPDATE_INSTALL_STATUS");
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The installer adds status extras to the callback intent, which requires a
                    // mutable PendingIntent on API 31 and later.
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                // Using the session id as the request code gives each install its own
                // PendingIntent instead of overwriting an earlier one.
                PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, callback, flags);
                session.commit(pending.getIntentSender());
            }
        } catch (IOException | RuntimeException error) {
            if (sessionId >= 0) {
                try {
                    installer.abandonSession(sessionId);
                } catch (RuntimeException ignored) {
                }
            }
            boolean storage = String.valueOf(error.getMessage()).toLowerCase(Locale.ROOT).contains("space");
            throw sneakyThrow(new UpdateException(storage ? 7 : 9, "提交安装失败：" + error.getMessage(), error));
        }
    }

    /**
     * dryRun defaults to true when absent. completed is set when either a registration was created
     * or a reset was applied.
     */
    public static LoginResult parseSmsChallenge(JSONObject response) {
        LoginResult result = new LoginResult();
        response.optString("detail", "");
        response.optString("status", "pending");
        result.verified = response.optBoolean("verified", false);
        result.dryRun = response.optBoolean("dryRun", true);
        result.completed = response.optBoolean("registrationCreated", false) || response.optBoolean("resetApplied", false);
        result.resetApplied = response.optBoolean("resetApplied", false);
        result.challengeId = response.optString("challengeId", "");
        result.phone = response.optString("phone", "");
        result.phoneRaw = response.optString("phoneRaw", "");
        result.targetNumber = response.optString("targetNumber", "10000000000");
        result.code = response.optString("code", "");
        response.optLong("expiresAt", 0L);
        response.optLong("verifyWindowUntil", 0L);
        result.message = response.optString("message", "");
        return result;
    }

    /**
     * Sends no Authorization header; the refresh token in the body identifies the session. The
     * response body is discarded, but a non-2xx status still throws HttpException.
     */
    public static void logout(String apiBase, String refreshToken, String deviceId)
            throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("refreshToken", refreshToken == null ? "" : refreshToken.trim());
        request.put("deviceId", deviceId == null ? "" : deviceId.trim());
        sendRequest("POST", apiBase, "/api/auth/logout",
                null, request.toString());
    }

    /**
     * value must not be null. A non-empty string without the "enc:v1:" prefix is the legacy plain
     * form that decryptToken returns as it is.
     */
    public static boolean isUnencryptedToken(String value) {
        return !value.isEmpty() && !value.startsWith("enc:v1:");
    }

    // 不声明受检异常地抛出任意异常
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable error) throws E {
        // E is inferred as RuntimeException at each call site, so the unchecked cast does nothing
        // at runtime and the original exception, checked or not, is thrown unchanged. The return
        // type only lets callers write throw sneakyThrow(...).
        throw (E) error;
    }
}
