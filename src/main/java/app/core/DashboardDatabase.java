/*
 * Persists and restores a PlanStore through SQLite. saveState, reached from both SessionListener
 * callbacks, rewrites every list table and every state key in one transaction. saveNewTask is a
 * narrower write that only puts one task row in front and refreshes five state keys. loadState
 * reads every table into plain strings, checks them by filling a throwaway PlanStore through
 * readInto, rewrites tokens it finds unencrypted, and only then runs readInto on the caller's
 * store. writeState and readInto share the state key strings, several of which differ from the
 * field they hold, so the two must change together.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local copy of the PlanStore. Settings, account and sync bookkeeping are rows of the key/value
 * table "state" (collections as JSON text, the recovery queue as SyncQueue.serialize()). Tasks,
 * templates and deductions are one JSON row each, ordered by position. Every write runs in one
 * transaction, so a failed save leaves the previous copy in place.
 */
public final class DashboardDatabase extends SQLiteOpenHelper implements SessionListener {
    /**
     * Besides naming the database, this is the file that onUpgrade copies before changing
     * anything.
     */
    public static final String NAME = "earnings_dashboard.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files; there, createTables
     * only adds missing tables and never alters existing columns.
     */
    public static final int VERSION = 1;

    /**
     * Kept for onUpgrade, which needs it to find and copy the database file.
     */
    public final Context context;

    public DashboardDatabase(Context context) {
        // A corrupt file makes the open throw instead of being deleted.
        super(context, NAME, null, VERSION, new DatabaseCorruptionHandler());
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * The files are copied before anything in the schema changes. A failed copy throws, so the
     * upgrade and the open fail and the old file stays as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The copy runs before createTables, so if it throws, no table has been added to the file
        // yet.
        SyncHelper.backupLocalDataBeforeUpgrade(context, context.getDatabasePath(NAME));
        createTables(db);
    }

    /**
     * Every statement uses IF NOT EXISTS, so this is safe to run on a file that already has the
     * tables, as onUpgrade does. position is the primary key, so two rows with the same position
     * in one table make the insert throw.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS state (key TEXT PRIMARY KEY NOT NULL, value TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS tasks (position INTEGER PRIMARY KEY NOT NULL, local_id TEXT NOT NULL, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS templates (position INTEGER PRIMARY KEY NOT NULL, local_id TEXT NOT NULL, revision INTEGER NOT NULL, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS deductions (position INTEGER PRIMARY KEY NOT NULL, local_id TEXT NOT NULL, revision INTEGER NOT NULL, json TEXT NOT NULL)");
    }

    /**
     * Account and session changes both lead to the same full rewrite.
     */
    @Override
    public void onAccountChanged(PlanStore store, boolean replaceAll) {
        saveState(store, replaceAll);
    }

    @Override
    public void onSessionChanged(PlanStore store, boolean replaceAll) {
        saveState(store, replaceAll);
    }

    /**
     * Writes the whole store. replaceAll first deletes every row, the recovery queue included; it
     * is used after the account state was cleared. The caller holds the SessionManager lock.
     */
    public void saveState(PlanStore store, boolean replaceAll) {
        // The first call may create the file or run onCreate or onUpgrade before returning.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Without replaceAll, state rows are overwritten one key at a time by replaceOrThrow,
            // so a key that writeState does not write keeps its old row.
            if (replaceAll) {
                db.delete("state", null, null);
            }
            // The list tables are always emptied and refilled from position 0. This also renumbers
            // the negative positions left by saveNewTask.
            db.delete("tasks", null, null);
            db.delete("templates", null, null);
            db.delete("deductions", null, null);
            writeState(db, store);
            // The list index becomes the position, so loadState's ORDER BY position gives back the
            // same order.
            for (int i = 0; i < store.tasks.size(); i++) {
                Task task = store.tasks.get(i);
                insertTask(db, i, task.localId, SyncQueue.toJson(task).toString());
            }
            for (int i = 0; i < store.templates.size(); i++) {
                Template template = store.templates.get(i);
                // templateToJson leaves out the revision, so it gets its own column.
                insertRow(db, "templates", i, template.localId, template.revision,
                        SyncHelper.templateToJson(template).toString());
            }
            for (int i = 0; i < store.deductions.size(); i++) {
                Deduction deduction = store.deductions.get(i);
                // The deduction's id is what goes into the local_id column.
                insertRow(db, "deductions", i, deduction.id, deduction.revision,
                        SyncHelper.salaryDeductionToJson(deduction).toString());
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            throw new IllegalStateException("cannot encode local data", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Quick record's only write: the new task goes in front of the stored list, together with the
     * marks markCaseDone set. Any failure throws and nothing is written.
     */
    public void saveNewTask(PlanStore store, String localId, String taskJson) {
        String json;
        try {
            // Malformed input throws JSONException here, which becomes the IllegalStateException
            // below before the database is opened.
            JSONObject row = new JSONObject(taskJson);
            // taskToJson output has no stage lists or revision; SyncQueue.toJson adds them.
            if (!row.has("stages")) {
                // A bare taskToJson row is rebuilt from the task in the store, so the task must
                // already be there; otherwise this throws before any write.
                Task task = store.findCase(localId);
                if (task == null) {
                    throw new IllegalStateException("quick record task not in store");
                }
                row = SyncQueue.toJson(task);
            }
            json = row.toString();
        } catch (JSONException e) {
            throw new IllegalStateException("invalid quick record task", e);
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // New rows go just below the smallest position, so they load first. For example, with
            // rows at 0 to 4 the new task gets -1 and the next quick record -2. On an empty table
            // IFNULL gives 0, so the first task lands at -1.
            long first = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MIN(position), 0) FROM tasks", null);
            insertTask(db, first - 1, localId, json);
            // Only these five state keys are refreshed, and fullSaveAt is not written. Every other
            // key keeps the value from the last full save.
            put(db, "pendingCaseIds", setToJson(store.pendingCaseIds));
            put(db, "doneCaseIds", setToJson(store.doneCaseIds));
            put(db, "skippedCaseIds", setToJson(store.skippedCaseIds));
            put(db, "lastRevisionTime", String.valueOf(store.lastRevisionTime));
            put(db, "syncDeadline", String.valueOf(store.syncDeadline));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * All or nothing: the rows are first read into a scratch store, so a malformed row throws
     * before the given store is touched. An empty database leaves the store's defaults.
     */
    public void loadState(PlanStore store) {
        // A writable handle is needed because tokens found in plain text are rewritten during the
        // load.
        SQLiteDatabase db = getWritableDatabase();
        HashMap<String, String> values = new HashMap<>();
        ArrayList<String> tasks = new ArrayList<>();
        ArrayList<String> templates = new ArrayList<>();
        ArrayList<Integer> templateRevisions = new ArrayList<>();
        ArrayList<String> deductions = new ArrayList<>();
        ArrayList<Integer> deductionRevisions = new ArrayList<>();
        // A stored null value is kept as a null entry. readString then returns null for it, while
        // the number and boolean readers fall back to the default.
        try (Cursor cursor = db.rawQuery("SELECT key, value FROM state", null)) {
            while (cursor.moveToNext()) {
                values.put(cursor.getString(0), cursor.isNull(1) ? null : cursor.getString(1));
            }
        }
        try (Cursor cursor = db.rawQuery("SELECT json FROM tasks ORDER BY position", null)) {
            while (cursor.moveToNext()) {
                tasks.add(cursor.getString(0));
            }
        }
        try (Cursor cursor = db.rawQuery("SELECT json, revision FROM templates ORDER BY position", null)) {
            while (cursor.moveToNext()) {
                templates.add(cursor.getString(0));
                templateRevisions.add(cursor.getInt(1));
            }
        }
        try (Cursor cursor = db.rawQuery("SELECT json, revision FROM deductions ORDER BY position", null)) {
            while (cursor.moveToNext()) {
                deductions.add(cursor.getString(0));
                deductionRevisions.add(cursor.getInt(1));
            }
        }
        // A file with neither state rows nor task rows counts as empty. Template or deduction rows
        // alone are then not loaded.
        if (values.isEmpty() && tasks.isEmpty()) {
            return;
        }
        try {
            // This scratch pass makes every JSON problem appear before the real store changes. A
            // malformed number throws NumberFormatException, which is not caught here, but it is
            // also thrown in this pass, so the store is untouched.
            readInto(new PlanStore(), values, tasks, templates, templateRevisions, deductions, deductionRevisions);
            // Tokens saved in plain text by an older version are stored encrypted from now on.
            String apiKey = values.get("apiKey");
            String accountName = values.get("accountName");
            // If either token looks unencrypted, both keys are rewritten together in one
            // transaction.
            if (apiKey != null && SyncHelper.isUnencryptedToken(apiKey)
                    || accountName != null && SyncHelper.isUnencryptedToken(accountName)) {
                db.beginTransaction();
                try {
                    put(db, "apiKey", SyncHelper.encryptToken(SyncHelper.decryptToken(apiKey)));
                    put(db, "accountName", SyncHelper.encryptToken(SyncHelper.decryptToken(accountName)));
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            // The values map still holds the text as first read, so this pass decrypts the tokens
            // from those strings, not from the rewritten rows.
            readInto(store, values, tasks, templates, templateRevisions, deductions, deductionRevisions);
        } catch (JSONException e) {
            throw new IllegalStateException("cannot read local data", e);
        }
    }

    /**
     * Keys missing from values keep the store's current value. Templates are replaced only after a
     * full save, so a database written only by saveNewTask keeps the default template.
     */
    public static void readInto(PlanStore store, HashMap<String, String> values, ArrayList<String> tasks,
                                ArrayList<String> templates, ArrayList<Integer> templateRevisions,
                                ArrayList<String> deductions, ArrayList<Integer> deductionRevisions) throws JSONException {
        // Settings.
        store.baseIncome = readDouble(values, "baseIncome", store.baseIncome);
        store.bonusEnabled = readBoolean(values, "bonusEnabled", store.bonusEnabled);
        store.bonusAmount = readDouble(values, "bonusAmount", store.bonusAmount);
        store.useActualIncome = readBoolean(values, "useActualIncome", store.useActualIncome);
        store.actualIncomeTotal = readDouble(values, "actualIncomeTotal", store.actualIncomeTotal);
        store.strictMode = readBoolean(values, "strictMode", store.strictMode);
        store.restDayMode = readInt(values, "restDayMode", store.restDayMode);
        store.holidayCheckEnabled = readBoolean(values, "holidayCheckEnabled", store.holidayCheckEnabled);
        store.alternateWeekParity = readBoolean(values, "alternateWeekParity", store.alternateWeekParity);
        store.weekendDays = readString(values, "weekendDays", store.weekendDays);
        // Stored key and field differ here and in the next three lines; writeState uses the same
        // key strings, and a key renamed on one side only loses its value on the next load.
        store.customWorkDays = readString(values, "customRestDays", store.customWorkDays);
        store.halfDayEnabled = readBoolean(values, "customRestEnabled", store.halfDayEnabled);
        store.halfMorningDays = readString(values, "customRestDaysPrimary", store.halfMorningDays);
        store.halfAfternoonDays = readString(values, "customRestDaysSecondary", store.halfAfternoonDays);
        store.selectedTab = readInt(values, "selectedTab", store.selectedTab);
        store.lastOperationNote = readString(values, "lastOperationNote", store.lastOperationNote);
        store.defaultRatesEnabled = readBoolean(values, "defaultRatesEnabled", store.defaultRatesEnabled);
        store.authMode = readInt(values, "authMode", store.authMode);
        store.syncVersion = readInt(values, "syncVersion", store.syncVersion);
        // Through setShiftTimes, so defaultShiftRanges follows.
        store.setShiftTimes(readInt(values, "shiftStart1", store.shiftStart1), readInt(values, "shiftEnd1", store.shiftEnd1),
                readInt(values, "shiftStart2", store.shiftStart2), readInt(values, "shiftEnd2", store.shiftEnd2));

        // Account.
        store.loggedIn = readBoolean(values, "holidayTableEnabled", store.loggedIn);
        store.userName = readString(values, "userName", store.userName);
        store.displayName = readString(values, "displayName", store.displayName);
        store.serverUrl = readString(values, "serverUrl", store.serverUrl);
        // containsKey is used, so a row whose value is null still reaches decryptToken, while a
        // missing row leaves the token unchanged.
        if (values.containsKey("apiKey")) {
            store.accessToken = SyncHelper.decryptToken(values.get("apiKey"));
        }
        if (values.containsKey("accountName")) {
            store.refreshToken = SyncHelper.decryptToken(values.get("accountName"));
        }
        store.deviceSessionId = readString(values, "accountSecret", store.deviceSessionId);
        store.deviceName = readString(values, "pendingNote", store.deviceName);
        store.tokenType = readString(values, "authScheme", store.tokenType);
        store.userId = readString(values, "conflictMessage", store.userId);
        store.deviceId = readString(values, "deviceId", store.deviceId);
        store.lastErrorCode = readString(values, "lastErrorCode", store.lastErrorCode);
        store.lastErrorMessage = readString(values, "lastErrorMessage", store.lastErrorMessage);
        // activeDevices and maxDevices are stored under retryCount and failureCount, and the two
        // expiry times under lastLocalChange and lastRemoteChange.
        store.activeDevices = readInt(values, "retryCount", store.activeDevices);
        store.maxDevices = readInt(values, "failureCount", store.maxDevices);
        store.accessExpiresAt = readLong(values, "lastLocalChange", store.accessExpiresAt);
        store.refreshExpiresAt = readLong(values, "lastRemoteChange", store.refreshExpiresAt);

        // Sync bookkeeping.
        store.indexReady = readBoolean(values, "indexReady", store.indexReady);
        store.lastRevisionTime = readLong(values, "lastRevisionTime", store.lastRevisionTime);
        store.syncDeadline = readLong(values, "syncDeadline", store.syncDeadline);
        store.lastEditAt = readLong(values, "lastEditAt", store.lastEditAt);
        store.lastSyncStartAt = readLong(values, "lastSyncStartAt", store.lastSyncStartAt);
        store.lastSyncTime = readLong(values, "lastSyncTime", store.lastSyncTime);
        store.lastSyncSource = readString(values, "lastSyncSource", store.lastSyncSource);
        store.syncHistoryText = readString(values, "syncHistoryText", store.syncHistoryText);
        store.syncPaused = readBoolean(values, "syncPaused", store.syncPaused);

        // Each collection is cleared and refilled only when its key has a value, so a missing key
        // leaves the existing entries.
        readSet(values, "pendingCaseIds", store.pendingCaseIds);
        readSet(values, "doneCaseIds", store.doneCaseIds);
        readSet(values, "skippedCaseIds", store.skippedCaseIds);
        readStringMap(values, "caseDueOverrides", store.caseDueOverrides);
        readIntMap(values, "caseNoteOverrides", store.caseNoteOverrides);
        readSet(values, "dirtyStageIds", store.dirtyStageIds);
        readSet(values, "blankStageIds", store.blankStageIds);
        readSet(values, "completedStageIds", store.completedStageIds);
        readStringMap(values, "stageNoteMap", store.stageNoteMap);
        readIntMap(values, "stageMoneyMap", store.stageMoneyMap);
        readStringMap(values, "stageCaseIdMap", store.stageCaseIdMap);
        readStringMap(values, "stageCaseNameMap", store.stageCaseNameMap);
        readSet(values, "syncedIncomeIds", store.syncedIncomeIds);
        readSet(values, "queuedIds", store.queuedIds);
        readSet(values, "failedIds", store.failedIds);
        readStringMap(values, "incomeDayMap", store.incomeDayMap);
        readIntMap(values, "incomeNoteMap", store.incomeNoteMap);
        readSet(values, "templateIds", store.templateIds);
        readSet(values, "archivedIds", store.archivedIds);
        readSet(values, "cancelledIds", store.cancelledIds);
        readStringMap(values, "incomeSourceMap", store.incomeSourceMap);
        readIntMap(values, "incomeCategoryMap", store.incomeCategoryMap);

        // Day schedules; pending changes keep null as a deletion.
        ScheduleStore rules = store.rules;
        // A missing key and a null value both leave the current schedules in place.
        if (values.get("schedules") != null) {
            rules.schedules.clear();
            rules.schedules.putAll(ScheduleStore.parseAll(new JSONObject(values.get("schedules")), false));
        }
        if (values.get("schedulePendingChanges") != null) {
            rules.pendingChanges.clear();
            rules.pendingChanges.putAll(ScheduleStore.parseAll(new JSONObject(values.get("schedulePendingChanges")), true));
        }
        rules.version = readInt(values, "scheduleVersion", rules.version);
        rules.dirty = readBoolean(values, "scheduleDirty", rules.dirty);

        // After the account fields: a queue saved for another account is dropped by load.
        if (values.get("recoveryQueue") != null) {
            // store.userId has been read just above, so load compares the queue against the
            // account being restored.
            store.cacheStore.load(values.get("recoveryQueue"), store.userId);
        } else {
            // A store with no saved queue starts with an empty cache.
            store.cacheStore.clear();
        }

        // Tasks are always replaced, so an empty table empties the store's list.
        store.tasks.clear();
        for (String json : tasks) {
            store.tasks.add(SyncQueue.parseTask(new JSONObject(json)));
        }

        // Only writeState writes fullSaveAt, so templates are replaced only after a full save.
        if (values.containsKey("fullSaveAt")) {
            store.templates.clear();
            for (int i = 0; i < templates.size(); i++) {
                store.templates.add(parseTemplate(new JSONObject(templates.get(i)), templateRevisions.get(i)));
            }
        }

        // Unlike templates, deductions are replaced on every load.
        store.deductions.clear();
        for (int i = 0; i < deductions.size(); i++) {
            JSONObject row = new JSONObject(deductions.get(i));
            // Each of amount, date and reason must be present; a missing field throws
            // JSONException, and loadState wraps it.
            Deduction deduction = new Deduction(row.getDouble("amount"), row.getString("date"), row.getString("reason"));
            // The constructor invents an id and normalises the text, so the stored values are put
            // back as they were.
            deduction.id = row.getString("localId");
            deduction.serverId = row.getString("serverId");
            deduction.date = row.getString("date");
            deduction.reason = row.getString("reason");
            deduction.revision = deductionRevisions.get(i);
            store.deductions.add(deduction);
        }
    }

    /**
     * Reads the layout of SyncHelper.templateToJson. Each step's dueOffsetDays goes back into
     * sortOrder, and the ids and revision overwrite the fresh ones of the constructor.
     */
    public static Template parseTemplate(JSONObject row, int revision) throws JSONException {
        // Each step needs commissionAmount, content, dueDate and dueOffsetDays; a missing one
        // throws JSONException.
        ArrayList<Stage> stages = new ArrayList<>();
        JSONArray steps = row.getJSONArray("stages");
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            Stage stage = new Stage(step.getDouble("commissionAmount"), step.getString("content"), step.getString("dueDate"));
            // Set after construction so the stored offset replaces whatever the constructor put
            // there.
            stage.dueOffsetDays = step.getInt("dueOffsetDays");
            stages.add(stage);
        }
        Template template = new Template(row.getString("name"), stages);
        // Both ids are required in the row; a missing one throws.
        template.localId = row.getString("localId");
        template.serverId = row.getString("serverId");
        template.revision = revision;
        return template;
    }

    public static void writeState(SQLiteDatabase db, PlanStore store) {
        // Written first, with the current time, so any full save marks templates as loadable.
        put(db, "fullSaveAt", String.valueOf(System.currentTimeMillis()));

        put(db, "baseIncome", String.valueOf(store.baseIncome));
        put(db, "bonusEnabled", String.valueOf(store.bonusEnabled));
        put(db, "bonusAmount", String.valueOf(store.bonusAmount));
        put(db, "useActualIncome", String.valueOf(store.useActualIncome));
        put(db, "actualIncomeTotal", String.valueOf(store.actualIncomeTotal));
        put(db, "strictMode", String.valueOf(store.strictMode));
        put(db, "restDayMode", String.valueOf(store.restDayMode));
        put(db, "holidayCheckEnabled", String.valueOf(store.holidayCheckEnabled));
        put(db, "alternateWeekParity", String.valueOf(store.alternateWeekParity));
        put(db, "weekendDays", store.weekendDays);
        put(db, "customRestDays", store.customWorkDays);
        put(db, "customRestEnabled", String.valueOf(store.halfDayEnabled));
        put(db, "customRestDaysPrimary", store.halfMorningDays);
        put(db, "customRestDaysSecondary", store.halfAfternoonDays);
        put(db, "selectedTab", String.valueOf(store.selectedTab));
        put(db, "lastOperationNote", store.lastOperationNote);
        put(db, "defaultRatesEnabled", String.valueOf(store.defaultRatesEnabled));
        put(db, "authMode", String.valueOf(store.authMode));
        put(db, "syncVersion", String.valueOf(store.syncVersion));
        put(db, "shiftStart1", String.valueOf(store.shiftStart1));
        put(db, "shiftEnd1", String.valueOf(store.shiftEnd1));
        put(db, "shiftStart2", String.valueOf(store.shiftStart2));
        put(db, "shiftEnd2", String.valueOf(store.shiftEnd2));

        put(db, "holidayTableEnabled", String.valueOf(store.loggedIn));
        put(db, "userName", store.userName);
        put(db, "displayName", store.displayName);
        put(db, "serverUrl", store.serverUrl);
        // The two session tokens are kept only in encrypted form.
        put(db, "apiKey", SyncHelper.encryptToken(store.accessToken));
        put(db, "accountName", SyncHelper.encryptToken(store.refreshToken));
        put(db, "accountSecret", store.deviceSessionId);
        put(db, "pendingNote", store.deviceName);
        put(db, "authScheme", store.tokenType);
        put(db, "conflictMessage", store.userId);
        put(db, "deviceId", store.deviceId);
        put(db, "lastErrorCode", store.lastErrorCode);
        put(db, "lastErrorMessage", store.lastErrorMessage);
        put(db, "retryCount", String.valueOf(store.activeDevices));
        put(db, "failureCount", String.valueOf(store.maxDevices));
        put(db, "lastLocalChange", String.valueOf(store.accessExpiresAt));
        put(db, "lastRemoteChange", String.valueOf(store.refreshExpiresAt));

        put(db, "indexReady", String.valueOf(store.indexReady));
        put(db, "lastRevisionTime", String.valueOf(store.lastRevisionTime));
        put(db, "syncDeadline", String.valueOf(store.syncDeadline));
        put(db, "lastEditAt", String.valueOf(store.lastEditAt));
        put(db, "lastSyncStartAt", String.valueOf(store.lastSyncStartAt));
        put(db, "lastSyncTime", String.valueOf(store.lastSyncTime));
        put(db, "lastSyncSource", store.lastSyncSource);
        put(db, "syncHistoryText", store.syncHistoryText);
        put(db, "syncPaused", String.valueOf(store.syncPaused));

        // Sets and maps are stored as JSON text; readSet, readStringMap and readIntMap read them
        // back.
        put(db, "pendingCaseIds", setToJson(store.pendingCaseIds));
        put(db, "doneCaseIds", setToJson(store.doneCaseIds));
        put(db, "skippedCaseIds", setToJson(store.skippedCaseIds));
        put(db, "caseDueOverrides", mapToJson(store.caseDueOverrides));
        put(db, "caseNoteOverrides", mapToJson(store.caseNoteOverrides));
        put(db, "dirtyStageIds", setToJson(store.dirtyStageIds));
        put(db, "blankStageIds", setToJson(store.blankStageIds));
        put(db, "completedStageIds", setToJson(store.completedStageIds));
        put(db, "stageNoteMap", mapToJson(store.stageNoteMap));
        put(db, "stageMoneyMap", mapToJson(store.stageMoneyMap));
        put(db, "stageCaseIdMap", mapToJson(store.stageCaseIdMap));
        put(db, "stageCaseNameMap", mapToJson(store.stageCaseNameMap));
        put(db, "syncedIncomeIds", setToJson(store.syncedIncomeIds));
        put(db, "queuedIds", setToJson(store.queuedIds));
        put(db, "failedIds", setToJson(store.failedIds));
        put(db, "incomeDayMap", mapToJson(store.incomeDayMap));
        put(db, "incomeNoteMap", mapToJson(store.incomeNoteMap));
        put(db, "templateIds", setToJson(store.templateIds));
        put(db, "archivedIds", setToJson(store.archivedIds));
        put(db, "cancelledIds", setToJson(store.cancelledIds));
        put(db, "incomeSourceMap", mapToJson(store.incomeSourceMap));
        put(db, "incomeCategoryMap", mapToJson(store.incomeCategoryMap));

        ScheduleStore rules = store.rules;
        // pendingChanges goes through the same toJson, and readInto parses it with the deletion
        // flag set.
        put(db, "schedules", ScheduleStore.toJson(rules.schedules).toString());
        put(db, "schedulePendingChanges", ScheduleStore.toJson(rules.pendingChanges).toString());
        put(db, "scheduleVersion", String.valueOf(rules.version));
        put(db, "scheduleDirty", String.valueOf(rules.dirty));

        // The recovery queue is written on every full save, so a replaceAll save also writes a
        // fresh queue row.
        put(db, "recoveryQueue", store.cacheStore.serialize().toString());
    }

    /**
     * replaceOrThrow replaces the row with the same key, so each key has one row. A database error
     * throws and aborts the caller's transaction.
     */
    public static void put(SQLiteDatabase db, String key, String value) {
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", value);
        db.replaceOrThrow("state", null, row);
    }

    /**
     * position is a long because saveNewTask inserts below zero. A null localId is stored as "" to
     * satisfy NOT NULL.
     */
    public static void insertTask(SQLiteDatabase db, long position, String localId, String json) {
        ContentValues row = new ContentValues();
        row.put("position", position);
        row.put("local_id", localId == null ? "" : localId);
        row.put("json", json);
        db.insertOrThrow("tasks", null, row);
    }

    /**
     * Same as insertTask, with a revision column, for the templates and deductions tables.
     */
    public static void insertRow(SQLiteDatabase db, String table, int position, String localId, int revision, String json) {
        ContentValues row = new ContentValues();
        row.put("position", position);
        row.put("local_id", localId == null ? "" : localId);
        row.put("revision", revision);
        row.put("json", json);
        db.insertOrThrow(table, null, row);
    }

    /**
     * The array follows the set's iteration order, which need not match the order the ids were
     * added in.
     */
    public static String setToJson(HashSet<String> set) {
        return new JSONArray(set).toString();
    }

    public static String mapToJson(HashMap<String, ?> map) {
        return new JSONObject(map).toString();
    }

    /**
     * Unlike the readers below, a key present with a null value returns null instead of the
     * fallback.
     */
    public static String readString(HashMap<String, String> values, String key, String fallback) {
        return values.containsKey(key) ? values.get(key) : fallback;
    }

    /**
     * Boolean.parseBoolean never throws. Any text other than "true", in any case, reads as false.
     */
    public static boolean readBoolean(HashMap<String, String> values, String key, boolean fallback) {
        String value = values.get(key);
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    /**
     * Text that is not an integer throws NumberFormatException, which loadState does not catch.
     */
    public static int readInt(HashMap<String, String> values, String key, int fallback) {
        String value = values.get(key);
        return value == null ? fallback : Integer.parseInt(value);
    }

    public static long readLong(HashMap<String, String> values, String key, long fallback) {
        String value = values.get(key);
        return value == null ? fallback : Long.parseLong(value);
    }

    public static double readDouble(HashMap<String, String> values, String key, double fallback) {
        String value = values.get(key);
        return value == null ? fallback : Double.parseDouble(value);
    }

    /**
     * Clears before adding, so the result holds exactly the stored ids. Duplicate entries in the
     * array collapse into one.
     */
    public static void readSet(HashMap<String, String> values, String key, HashSet<String> target) throws JSONException {
        String value = values.get(key);
        if (value == null) {
            return;
        }
        JSONArray array = new JSONArray(value);
        target.clear();
        for (int i = 0; i < array.length(); i++) {
            target.add(array.getString(i));
        }
    }

    public static void readStringMap(HashMap<String, String> values, String key, HashMap<String, String> target) throws JSONException {
        String value = values.get(key);
        if (value == null) {
            return;
        }
        JSONObject object = new JSONObject(value);
        target.clear();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String name = keys.next();
            target.put(name, object.getString(name));
        }
    }

    /**
     * A value that cannot be read as an int throws JSONException, which loadState turns into
     * IllegalStateException.
     */
    public static void readIntMap(HashMap<String, String> values, String key, HashMap<String, Integer> target) throws JSONException {
        String value = values.get(key);
        if (value == null) {
            return;
        }
        JSONObject object = new JSONObject(value);
        target.clear();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String name = keys.next();
            target.put(name, object.getInt(name));
        }
    }
}
