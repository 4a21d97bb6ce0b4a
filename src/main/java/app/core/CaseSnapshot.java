package app.core;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * A deleted task held for restore or cloud delete, keyed by its localId in SyncQueue.deletedTasks.
 */
public final class CaseSnapshot {
    public JSONObject task;
    public long deletedAt;
    public boolean canRestore;
    public boolean confirmed;
    public boolean localSnapshot;
    public boolean sent;
    public boolean restoreRequested;
    public boolean needsCloudDelete;
    public boolean pendingTaskUpsert;
    public JSONObject canonicalTask;
    public final HashSet<String> pendingStageUpserts = new HashSet<>();
    public final HashSet<String> pendingStageDeletes = new HashSet<>();
}
