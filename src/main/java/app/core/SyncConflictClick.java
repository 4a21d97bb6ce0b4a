/*
 * Handles the buttons of a sync-conflict dialog, choosing the action from mode. Modes 0 and 1
 * clear pending work through cacheStore.resetPending and schedule a follow-up, and mode 1 then
 * runs a cloud sync. Mode 2 builds a client-wins payload, applies it locally and starts a
 * CloudFetchTask thread. Any other mode dismisses and runs a cloud-tagged sync. In modes 0 to 2
 * the session captured at construction must pass SessionManager.isSessionValid before anything
 * changes.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import org.json.JSONObject;

public final class SyncConflictClick implements View.OnClickListener {
    public final MainActivity activity;
    public final AccountState session;
    public final AlertDialog dialog;
    public final int mode;

    public SyncConflictClick(MainActivity activity, AccountState session, AlertDialog dialog, int mode) {
        this.activity = activity; this.session = session; this.dialog = dialog; this.mode = mode;
    }

    /**
     * Sets the same fields as the other constructor, with dialog and session swapped in the
     * argument list.
     */
    public SyncConflictClick(MainActivity activity, AlertDialog dialog, AccountState session, int mode) {
        this.activity = activity; this.dialog = dialog; this.session = session; this.mode = mode;
    }

    @Override public final void onClick(View v) {
        // In modes 0 and 1 an invalid session changes nothing and leaves the dialog open.
        if (mode==0) {
            if (SessionManager.isSessionValid(session)) {
                activity.settings.cacheStore.resetPending();
                activity.scheduleFollowUp(); dialog.dismiss();
            }
            return;
        }
        if (mode==1) {
            if (SessionManager.isSessionValid(session)) {
                activity.settings.cacheStore.resetPending();
                activity.scheduleFollowUp(); dialog.dismiss(); activity.runSyncTask(session,"recovery_conflict_cloud");
            }
            return;
        }
        if (mode==2) {
            // The dialog is dismissed before any check, so every early return below leaves it
            // closed.
            dialog.dismiss(); if (activity.pauseSyncIfSimulated()) return; if (!activity.settings.hasSyncServer()) { Toast.makeText(activity,"请先登录后端", Toast.LENGTH_SHORT).show(); return; }
            // Mode 2 additionally requires session.loggedIn.
            if (!session.loggedIn||!SessionManager.isSessionValid(session)) return;
            // The syncing flags are set before the payload is built so the button shows progress;
            // the catch block reverses them and sets syncFailed.
            activity.syncing=true; activity.syncFailed=false; activity.refreshSyncButton();
            // Since holds the revision time read before the local apply step and is passed on to
            // CloudFetchTask.
            final long since=activity.settings.lastRevisionTime; String payload;
            try { payload = SyncHelper.buildSyncPayload(activity.settings, "conflict_local_wins", activity.getVersionInfo(), "clientWins"); activity.settings.cacheStore.applyServerChanges(activity.settings,new JSONObject(payload)); activity.scheduleFollowUp(); } catch (Exception e) {
                activity.syncing=false; activity.syncFailed=true; activity.refreshSyncButton(); Toast.makeText(activity,"本机覆盖云端失败：生成同步包失败", Toast.LENGTH_LONG).show(); return; }
            // The fetch runs on a new thread, so onClick returns while syncing is still true; the
            // thread gets the same payload text that was applied locally.
            new Thread(new CloudFetchTask(activity,session,payload,since)).start();
            return;
        }
        // Modes other than 0 to 2 dismiss and sync without checking the session.
        dialog.dismiss(); activity.runSyncTask(session,"conflict_cloud");
    }
}
