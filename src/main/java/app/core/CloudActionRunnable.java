package app.core;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Applies cloud sync and restore results for {@link MainActivity}.
 * Modes: 0 sync status check, 1 rebuild from cloud snapshot, 2 restore result,
 * 3 backup list fetch, other values restore preview dialog.
 */
public final class CloudActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final CloudSession session;
    public final String payload;
    public final String argument;

    public CloudActionRunnable(
            MainActivity activity, CloudSession session, String payload, String argument, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.session = session;
        this.payload = payload;
        this.argument = argument;
    }

    /**
     * Modes 0, 1, 2 and the default do nothing unless the session is still current, so results
     * from a replaced session are dropped. Mode 3 is not gated and posts its outcome through
     * runOnUiThread.
     */
    @Override
    public final void run() {
        String payload = this.payload;
        CloudSession session = this.session;
        MainActivity activity = this.activity;
        String argument = this.argument;
        switch (mode) {
            case 0:
                {
                    if (CloudSessions.isCurrent(session)) {
                        SyncState state = activity.syncState;
                        try {
                            // A null payload is treated as an empty object: the cursor falls back
                            // to the local one and the digest is empty, ending in the clean
                            // branch.
                            JSONObject object = new JSONObject(payload == null ? "{}" : payload);
                            // A missing cursor defaults to the local value, so only a strictly
                            // newer remote cursor starts a pull.
                            long remoteCursor = object.optLong("latestServerCursor", state.serverCursor);
                            String remoteDigest = object.optString("revisionDigest", "");
                            String localDigest = activity.revisionDigest(state.serverCursor);
                            if (remoteCursor > state.serverCursor) {
                                state.recordEvent(argument.concat("_status"), "remote_cursor",
                                        "local=" + state.serverCursor + ", remote=" + remoteCursor);
                                activity.updateSyncStatus();
                                activity.pullChanges(argument.concat("_pull"));
                            } else if (!remoteDigest.isEmpty() && !remoteDigest.equals(localDigest)) {
                                state.recordEvent(argument.concat("_status"), "digest_mismatch",
                                        "cursor=" + state.serverCursor);
                                activity.updateSyncStatus();
                                activity.requestSync(argument.concat("_digest_repair"), false);
                            } else {
                                state.lastError = "";
                                state.recordEvent(argument.concat("_status"), "clean", "cursor=" + state.serverCursor);
                                activity.updateSyncStatus();
                            }
                        } catch (Exception error) {
                            state.lastError = MainActivity.describeError(error);
                            state.recordEvent(argument.concat("_status"), "error", state.lastError);
                            activity.updateSyncStatus();
                        }
                    }
                    return;
                }
            case 1:
                {
                    if (CloudSessions.isCurrent(session)) {
                        SyncState state = activity.syncState;
                        ChangeTracker tracker = state.tracker;
                        // The tracker is stopped and every queued op, conflict and dirty flag
                        // cleared before the snapshot is applied, so nothing pending locally is
                        // pushed over the rebuilt state.
                        tracker.stop();
                        tracker.queue.clear();
                        for (TrackedEntry entry : tracker.entries.values()) {
                            entry.dirty = false;
                            entry.syncing = false;
                            entry.pendingOps.clear();
                            entry.conflicts.clear();
                        }
                        boolean changed = activity.applySnapshot(payload);
                        state.persist();
                        state.lastSyncAt = System.currentTimeMillis();
                        // Built after applySnapshot, so it records the cursor the snapshot left
                        // behind.
                        state.snapshotHeader = "# Cloud snapshot cursor=" + state.serverCursor;
                        state.hasLocalChanges = false;
                        state.lastError = "";
                        state.recordEvent(argument, "cloud_rebuild",
                                "changed=" + changed + ", cursor=" + state.serverCursor);
                        activity.updateSyncStatus();
                        // Cancels any pending auto sync and clears the scheduling flags so no sync
                        // starts straight after the rebuild.
                        activity.handler.removeCallbacks(activity.autoSyncRunnable);
                        activity.syncScheduled = false;
                        activity.syncRunning = false;
                        HomeView homeView = activity.homeView;
                        if (homeView != null) {
                            homeView.refresh();
                        }
                        QueueView queueView = activity.queueView;
                        if (queueView != null) {
                            queueView.refresh();
                        }
                        activity.refreshAll();
                        Toast.makeText(activity,
                                "\u5df2\u7528\u4e91\u7aef\u91cd\u5efa\u672c\u673a\u5e76\u6e05\u7a7a\u961f\u5217",
                                Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            case 2:
                {
                    if (CloudSessions.isCurrent(session)) {
                        boolean restored = activity.applyRestore(session, payload, null);
                        if (restored) {
                            try {
                                // argument is JSON here; its optional localRecovery object is
                                // imported only after a successful restore, and a parse or import
                                // failure shows a warning without undoing the restore.
                                JSONObject recovery = new JSONObject(argument).optJSONObject("localRecovery");
                                if (recovery != null) {
                                    SyncState state = activity.syncState;
                                    state.tracker.importRecovery(state, recovery);
                                }
                            } catch (Exception error) {
                                Toast.makeText(activity,
                                        "\u672c\u5730\u6062\u590d\u8bb0\u5f55\u672a\u5bfc\u5165\uff0c\u8bf7\u6838\u5bf9\u5907\u4efd\u8d26\u53f7",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        activity.updateSyncStatus();
                        // Only a successful restore requests a follow-up sync; otherwise the local
                        // queue is left as it is.
                        if (restored) {
                            activity.requestSync("restore", true);
                            Toast.makeText(activity, "\u4e91\u7aef\u5907\u4efd\u5df2\u6062\u590d",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity,
                                    "\u6062\u590d\u5b58\u5728\u51b2\u7a81\uff0c\u5df2\u4fdd\u7559\u672c\u673a\u961f\u5217",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    return;
                }
            case 3:
                {
                    try {
                        // Any exception from the fetch is passed to CloudErrorRunnable with mode 3
                        // on the UI thread.
                        ArrayList backups = activity.fetchBackups(session, payload, argument);
                        activity.runOnUiThread(new BackupListResult(activity, session, backups, payload, argument));
                    } catch (Exception error) {
                        activity.runOnUiThread(new CloudErrorRunnable(activity, session, error, argument, 3));
                    }
                    return;
                }
            default:
                {
                    if (CloudSessions.isCurrent(session)) {
                        JSONObject plan;
                        try {
                            // An unparsable argument shows a toast and no dialog; a missing
                            // restorePlan shows zero for every count.
                            plan = new JSONObject(argument).optJSONObject("restorePlan");
                        } catch (Exception error) {
                            Toast.makeText(activity, "\u6062\u590d\u9884\u89c8\u89e3\u6790\u5931\u8d25",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        int tasks = plan == null ? 0 : plan.optInt("tasks", 0);
                        int stages = plan == null ? 0 : plan.optInt("taskStages", 0);
                        int deductions = plan == null ? 0 : plan.optInt("salaryDeductions", 0);
                        int templates = plan == null ? 0 : plan.optInt("taskTemplates", 0);
                        LinearLayout layout = activity.makeCard("\u6062\u590d\u4e91\u7aef\u5907\u4efd",
                                "\u9884\u89c8\uff1a\u8bbe\u7f6e "
                                + (plan == null ? 0 : plan.optInt("preferences", 0)) + "\uff0c\u4efb\u52a1 " + tasks
                                + "\uff0c\u9636\u6bb5 " + stages + "\uff0c\u6263\u6b3e " + deductions + "\uff0c\u6a21\u677f " + templates
                                + "\u3002\n\n\u9ed8\u8ba4\u91c7\u7528\u670d\u52a1\u5668\u4f18\u5148\u5408\u5e76\uff0c\u9047\u5230\u4e91\u7aef\u8f83\u65b0\u7684\u6570\u636e\u4f1a\u4fdd\u7559\u4e91\u7aef\u5e76\u62a5\u544a\u51b2\u7a81\uff1b\u53ea\u6709\u786e\u8ba4\u5907\u4efd\u53ef\u4fe1\u4e14\u8981\u8986\u76d6\u51b2\u7a81\u65f6\uff0c\u624d\u4f7f\u7528\u5f3a\u5236\u8986\u76d6\u3002");
                        AlertDialog dialog = activity.openDialog(layout);
                        ViewGroup row = activity.makeRow();
                        // Three equal-width 48dp buttons: DialogAction mode 5, then RestoreAction
                        // mode 0 and mode 1, the last two with an 8dp left margin.
                        row.addView(activity.makeButton("\u53d6\u6d88", activity.surfaceColor(),
                                        activity.mutedTextColor(), new DialogAction(dialog, 5)),
                                new LinearLayout.LayoutParams(0, activity.dp(48.0F), 1.0F));
                        LinearLayout.LayoutParams serverFirstParams =
                                new LinearLayout.LayoutParams(0, activity.dp(48.0F), 1.0F);
                        serverFirstParams.leftMargin = activity.dp(8.0F);
                        row.addView(activity.makeButton("\u670d\u52a1\u5668\u4f18\u5148", activity.surfaceColor(),
                                activity.accentColor(), new RestoreAction(activity, dialog, session, payload, 0)),
                                serverFirstParams);
                        LinearLayout.LayoutParams overwriteParams =
                                new LinearLayout.LayoutParams(0, activity.dp(48.0F), 1.0F);
                        overwriteParams.leftMargin = activity.dp(8.0F);
                        row.addView(activity.makeButton("\u5f3a\u5236\u8986\u76d6", activity.dangerColor(),
                                activity.accentColor(), new RestoreAction(activity, dialog, session, payload, 1)),
                                overwriteParams);
                        layout.addView(row);
                    }
                    return;
                }
        }
    }
}
