/*
 * Carries one cloud result back into the activity and applies it according to mode. The status
 * check compares the server cursor and revision digest with local state, then pulls, repairs or
 * marks clean. The snapshot rebuild clears the local mutation queue before applying server data,
 * and restore applies a backup and then merges any local recovery record. The backup fetch
 * forwards its list or error to the UI thread, and the preview mode builds a dialog with three
 * choices. Every branch except the backup fetch does nothing unless the captured session is still
 * valid.
 */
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
    /**
     * Values above 3 all take the preview branch in run.
     */
    public final int mode;
    public final MainActivity activity;
    public final AccountState session;
    /**
     * Its meaning depends on mode; in the status check it may be null.
     */
    public final String payload;
    /**
     * Also mode-dependent: a sync reason prefix for status and rebuild, and JSON holding
     * localRecovery or restorePlan for restore and preview.
     */
    public final String argument;

    public CloudActionRunnable(
            MainActivity activity, AccountState session, String payload, String argument, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.session = session;
        this.payload = payload;
        this.argument = argument;
    }

    @Override
    public final void run() {
        String payload = this.payload;
        AccountState session = this.session;
        MainActivity activity = this.activity;
        String argument = this.argument;
        switch (mode) {
            case 0:
                {
                    // Results are applied only while SessionManager still accepts this session;
                    // otherwise the branch ends without touching any state.
                    if (SessionManager.isSessionValid(session)) {
                        PlanStore state = activity.settings;
                        try {
                            // A null payload parses as an empty object, so both fields fall back
                            // to their defaults and the outcome is clean.
                            JSONObject object = new JSONObject(payload == null ? "{}" : payload);
                            // Defaulting to the local cursor means a missing field never triggers
                            // a pull.
                            long remoteCursor = object.optLong("latestServerCursor", state.lastSyncStartAt);
                            String remoteDigest = object.optString("revisionDigest", "");
                            String localDigest = activity.revisionDigest(state.lastSyncStartAt);
                            // The cursor test comes first: with local 100 and remote 120 the
                            // branch pulls even if the digests also differ, and the digest is
                            // compared only when the server is not ahead.
                            if (remoteCursor > state.lastSyncStartAt) {
                                state.appendSyncHistory(argument.concat("_status"), "remote_cursor",
                                        "local=" + state.lastSyncStartAt + ", remote=" + remoteCursor);
                                activity.updateSyncState();
                                activity.pullChanges(argument.concat("_pull"));
                            } else if (!remoteDigest.isEmpty() && !remoteDigest.equals(localDigest)) {
                                state.appendSyncHistory(argument.concat("_status"), "digest_mismatch",
                                        "cursor=" + state.lastSyncStartAt);
                                activity.updateSyncState();
                                activity.requestSync(argument.concat("_digest_repair"), false);
                            } else {
                                // Only the clean path clears the stored error code; the pull and
                                // repair paths leave it as it was.
                                state.lastErrorCode = "";
                                state.appendSyncHistory(argument.concat("_status"), "clean", "cursor=" + state.lastSyncStartAt);
                                activity.updateSyncState();
                            }
                        } catch (Exception error) {
                            state.lastErrorCode = MainActivity.exceptionMessage(error);
                            state.appendSyncHistory(argument.concat("_status"), "error", state.lastErrorCode);
                            activity.updateSyncState();
                        }
                    }
                    return;
                }
            case 1:
                {
                    if (SessionManager.isSessionValid(session)) {
                        PlanStore state = activity.settings;
                        SyncQueue tracker = state.cacheStore;
                        // The pending queue, the submitted mutations and the per-task pending
                        // flags in deletedTasks are all cleared before the snapshot is applied, so
                        // no queued local edit is sent again on top of the rebuilt data.
                        tracker.resetPending();
                        tracker.submittedMutations.clear();
                        for (CaseSnapshot entry : tracker.deletedTasks.values()) {
                            entry.pendingTaskUpsert = false;
                            entry.sent = false;
                            entry.pendingStageUpserts.clear();
                            entry.pendingStageDeletes.clear();
                        }
                        // The changed flag is used only in the history entry.
                        boolean changed = activity.applySnapshot(payload);
                        SessionManager.refresh();
                        state.lastEditAt = System.currentTimeMillis();
                        state.lastSyncSource = "# Cloud snapshot cursor=" + state.lastSyncStartAt;
                        // The rebuild also unpauses syncing and clears the error code, making the
                        // snapshot the new baseline.
                        state.syncPaused = false;
                        state.lastErrorCode = "";
                        state.appendSyncHistory(argument, "cloud_rebuild",
                                "changed=" + changed + ", cursor=" + state.lastSyncStartAt);
                        activity.updateSyncState();
                        // Removing the queued auto-sync callback and resetting both flags keeps a
                        // sync scheduled before the rebuild from running against the new state.
                        activity.mainHandler.removeCallbacks(activity.autoSyncRunnable);
                        activity.syncScheduled = false;
                        activity.syncing = false;
                        HomeView homeView = activity.adapter;
                        // Either view may not exist yet, so each is refreshed only when present.
                        if (homeView != null) {
                            homeView.refresh();
                        }
                        SalarySummaryView queueView = activity.repository;
                        if (queueView != null) {
                            queueView.refresh();
                        }
                        activity.refreshViews();
                        Toast.makeText(activity,
                                "\u5df2\u7528\u4e91\u7aef\u91cd\u5efa\u672c\u673a\u5e76\u6e05\u7a7a\u961f\u5217",
                                Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            case 2:
                {
                    if (SessionManager.isSessionValid(session)) {
                        boolean restored = activity.applyRestore(session, payload, null);
                        // Recovery records are merged only after a successful restore.
                        if (restored) {
                            try {
                                // argument must be JSON; if parsing or the merge throws, only a
                                // long warning toast is shown, and the restore still counts as
                                // successful below.
                                JSONObject recovery = new JSONObject(argument).optJSONObject("localRecovery");
                                if (recovery != null) {
                                    PlanStore state = activity.settings;
                                    state.cacheStore.mergeBackup(state, recovery);
                                }
                            } catch (Exception error) {
                                Toast.makeText(activity,
                                        "\u672c\u5730\u6062\u590d\u8bb0\u5f55\u672a\u5bfc\u5165\uff0c\u8bf7\u6838\u5bf9\u5907\u4efd\u8d26\u53f7",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        // Sync state is refreshed on both outcomes; only success requests a
                        // follow-up sync tagged restore, while a conflict shows a different toast.
                        activity.updateSyncState();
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
                    // This branch has no session check. fetchBackups runs on whichever thread runs
                    // this, and both its list and any exception are posted to the UI thread.
                    try {
                        ArrayList backups = activity.fetchBackups(session, payload, argument);
                        activity.runOnUiThread(new BackupListResult(activity, session, backups, payload, argument));
                    } catch (Exception error) {
                        activity.runOnUiThread(new ErrorUpdate(activity, session, error, argument, 3));
                    }
                    return;
                }
            default:
                {
                    if (SessionManager.isSessionValid(session)) {
                        JSONObject plan;
                        try {
                            // A malformed argument shows a parse-failure toast and no dialog;
                            // valid JSON without restorePlan still opens the preview with every
                            // count at zero.
                            plan = new JSONObject(argument).optJSONObject("restorePlan");
                        } catch (Exception error) {
                            Toast.makeText(activity, "\u6062\u590d\u9884\u89c8\u89e3\u6790\u5931\u8d25",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Each count defaults to 0 when the plan or its key is absent; the
                        // preferences count is read inline in the message.
                        int tasks = plan == null ? 0 : plan.optInt("tasks", 0);
                        int stages = plan == null ? 0 : plan.optInt("taskStages", 0);
                        int deductions = plan == null ? 0 : plan.optInt("salaryDeductions", 0);
                        int templates = plan == null ? 0 : plan.optInt("taskTemplates", 0);
                        LinearLayout layout = activity.makeCard("\u6062\u590d\u4e91\u7aef\u5907\u4efd",
                                "\u9884\u89c8\uff1a\u8bbe\u7f6e "
                                + (plan == null ? 0 : plan.optInt("preferences", 0)) + "\uff0c\u4efb\u52a1 " + tasks
                                + "\uff0c\u9636\u6bb5 " + stages + "\uff0c\u6263\u6b3e " + deductions + "\uff0c\u6a21\u677f " + templates
                                + "\u3002\n\n\u9ed8\u8ba4\u91c7\u7528\u670d\u52a1\u5668\u4f18\u5148\u5408\u5e76\uff0c\u9047\u5230\u4e91\u7aef\u8f83\u65b0\u7684\u6570\u636e\u4f1a\u4fdd\u7559\u4e91\u7aef\u5e76\u62a5\u544a\u51b2\u7a81\uff1b\u53ea\u6709\u786e\u8ba4\u5907\u4efd\u53ef\u4fe1\u4e14\u8981\u8986\u76d6\u51b2\u7a81\u65f6\uff0c\u624d\u4f7f\u7528\u5f3a\u5236\u8986\u76d6\u3002");
                        // The dialog is created from the card first so that each button's listener
                        // can receive it.
                        AlertDialog dialog = activity.createDialog(layout);
                        ViewGroup row = activity.makeRow();
                        // The three buttons share the row equally: each has zero width and weight
                        // 1, and the second and third get an 8 dp left margin as spacing.
                        row.addView(activity.makeButton("\u53d6\u6d88", activity.secondaryColor(),
                                        activity.getAccentColor(), new DismissClickListener(activity, dialog, false)),
                                new LinearLayout.LayoutParams(0, activity.dpToPx(48.0F), 1.0F));
                        LinearLayout.LayoutParams serverFirstParams =
                                new LinearLayout.LayoutParams(0, activity.dpToPx(48.0F), 1.0F);
                        serverFirstParams.leftMargin = activity.dpToPx(8.0F);
                        // Both merge buttons pass the same payload and differ only in the last
                        // argument: 0 for server-first and 1 for forced overwrite, which is drawn
                        // in the primary color.
                        row.addView(activity.makeButton("\u670d\u52a1\u5668\u4f18\u5148", activity.secondaryColor(),
                                activity.getThemeTextColor(), new MergeClickListener(activity, dialog, session, payload, 0)),
                                serverFirstParams);
                        LinearLayout.LayoutParams overwriteParams =
                                new LinearLayout.LayoutParams(0, activity.dpToPx(48.0F), 1.0F);
                        overwriteParams.leftMargin = activity.dpToPx(8.0F);
                        row.addView(activity.makeButton("\u5f3a\u5236\u8986\u76d6", activity.primaryColor(),
                                activity.getThemeTextColor(), new MergeClickListener(activity, dialog, session, payload, 1)),
                                overwriteParams);
                        // The button row is added last, below the preview text in the card.
                        layout.addView(row);
                    }
                    return;
                }
        }
    }
}
