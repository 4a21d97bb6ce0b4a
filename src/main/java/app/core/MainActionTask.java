/*
 * Runnable whose mode picks one of several follow-up actions after account and sync operations.
 * Modes 0 to 3 update dialogs, buttons, settings and toasts, so they expect the UI thread. Modes 0
 * and 1 act only while the captured account's session is still valid, and mode 3 only while the
 * activity reports it is safe to update. Mode 4 reads a backup file, asks the server for a restore
 * preview and posts the outcome through runOnUiThread. Any other mode treats its three objects as
 * strings and calls SyncHelper.logout.
 */
package app.core;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import org.json.JSONObject;

public final class MainActionTask implements Runnable {
    public final int mode;
    public final Object activity;
    public final Object data;
    public final Object extra;

    /**
     * This constructor always selects mode 4, the backup restore preview.
     */
    public MainActionTask(MainActivity activity, Uri data, AccountState extra) {
        this.mode = 4;
        this.activity = activity;
        this.data = data;
        this.extra = extra;
    }

    /**
     * The argument order differs from the field order: the second argument is stored as extra and
     * the third as data.
     */
    public MainActionTask(Object activity, Object extra, Object data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.extra = extra;
        this.data = data;
    }

    @Override
    public final void run() {
        final Object data = this.data;
        final Object extra = this.extra;
        final Object activity = this.activity;
        switch (this.mode) {
        case 0:
            final MainActivity mainActivity = (MainActivity) activity;
            if (SessionManager.isSessionValid((AccountState) extra)) {
                // The stored error code is cleared only once the password change is confirmed and
                // the session is still valid.
                mainActivity.settings.lastErrorCode = "";
                mainActivity.scheduleFollowUp();
                ((AlertDialog) data).dismiss();
                Toast.makeText(mainActivity, "\u5bc6\u7801\u5df2\u4fee\u6539", Toast.LENGTH_SHORT).show();
            }
            return;
        case 1:
            final MainActivity mainActivity2 = (MainActivity) activity;
            if (SessionManager.isSessionValid((AccountState) extra)) {
                final JSONObject body = (JSONObject) data;
                // A missing serverCursor reads as 0. For example, {"serverCursor":42} sets
                // lastSyncStartAt to 42 and writes "cursor=42, cleared=..." into the sync history.
                final long cursor = body.optLong("serverCursor", 0L);
                final PlanStore store = mainActivity2.settings;
                store.lastSyncStartAt = cursor;
                // A missing "cleared" object is concatenated as the text null.
                store.markSynced("cloud_data_cleared:" + body.optJSONObject("cleared"));
                store.appendSyncHistory("clear_cloud_data", "ok", "cursor=" + cursor + ", cleared=" + body.optJSONObject("cleared"));
                mainActivity2.scheduleFollowUp();
                mainActivity2.refreshSyncButton();
                Toast.makeText(mainActivity2, "\u4e91\u7aef\u6570\u636e\u5df2\u6e05\u7a7a\uff0c\u672c\u673a\u6570\u636e\u672a\u5220\u9664", Toast.LENGTH_LONG).show();
            }
            return;
        case 2:
            final ScrollView scrollView = (ScrollView) extra;
            final Button button = (Button) data;
            ((MainActivity) activity).getClass();
            // A static helper; only this task's scroll view and button are used.
            MainActivity.updateAgreementButton(scrollView, button);
            return;
        case 3:
            final MainActivity mainActivity3 = (MainActivity) activity;
            if (mainActivity3.isSafeToUpdate()) {
                final UpdateVerifier verifier = (UpdateVerifier) extra;
                // The login result belongs to the account captured when login began. If the
                // current session is a different account, the button is restored for another
                // attempt instead of starting a reconcile.
                if (!((AccountState) verifier.store).isSameAccountData(SessionManager.currentSession())) {
                    final Button button2 = (Button) data;
                    button2.setEnabled(true);
                    button2.setText("\u767b\u5f55");
                    Toast.makeText(mainActivity3, "\u767b\u5f55\u671f\u95f4\u8d26\u53f7\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity3, "\u540e\u7aef\u767b\u5f55\u6210\u529f", Toast.LENGTH_SHORT).show();
                    // Reconciliation starts only after the session is confirmed to be the same
                    // account.
                    mainActivity3.scheduleReconcile("login");
                }
            }
            return;
        case 4:
            final Uri uri = (Uri) data;
            final AccountState account = (AccountState) extra;
            final MainActivity mainActivity4 = (MainActivity) activity;
            try {
                // File reading, JSON parsing and the preview request all run on the calling
                // thread; only their results are posted to the UI.
                final String rawText = mainActivity4.readUtf8Text(uri);
                final JSONObject payload = new JSONObject(rawText);
                final JSONObject localRecovery = payload.optJSONObject("localRecovery");
                // A backup that carries a localRecovery block must name the same account;
                // otherwise the restore is refused before anything reaches the server.
                if (localRecovery != null && !account.userId.equals(localRecovery.optString("accountId", ""))) {
                    throw new IllegalArgumentException("recovery backup belongs to another account");
                }
                // The raw text is wrapped as a preview payload with the account's device id, and
                // the server response is cast to a String.
                final String previewJson = (String) SyncHelper.runWithSession(account, new RestoreRequest(mainActivity4.buildBackupPayload(rawText, "preview", false, account.deviceId), 1));
                mainActivity4.runOnUiThread(new CloudActionRunnable(mainActivity4, account, rawText, previewJson, 4));
            } catch (Exception e2) {
                // Any failure, from an unreadable uri to a foreign account, ends in the same
                // ResultToast kind 7.
                mainActivity4.runOnUiThread(new ResultToast(mainActivity4, account, e2, 7));
            }
            return;
        default:
            final String str = (String) activity;
            final String str2 = (String) extra;
            final String str3 = (String) data;
            try {
                // Any exception from logout is dropped, so this mode never reports a failure.
                SyncHelper.logout(str, str2, str3);
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }
}
