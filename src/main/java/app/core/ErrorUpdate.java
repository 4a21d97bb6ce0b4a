/*
 * Carries one failure from background work to the main thread, where run() records it in
 * MainActivity's settings and UI. The four-argument constructor always fixes kind to 2. The status
 * and announcement branches log under suffixed history keys and leave the sync flags alone. The
 * rebuild branch and the default branch also clear syncing, set syncFailed, store the error code
 * and refresh the sync button.
 */
package app.core;

import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

/**
 * Runs on the main thread to report one background failure. kind selects the report: 0 status, 1
 * cloud rebuild, 2 announcement, 3 backup list, anything else a sync failure.
 */
public final class ErrorUpdate implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final AccountState token;
    public final Exception error;
    /**
     * History key for the failure. The status and announcement branches append a suffix, so
     * "auto_20s" becomes "auto_20s_status" or "auto_20s_announcement".
     */
    public final String key;

    public ErrorUpdate(MainActivity activity, AccountState token, Exception error, String key, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.token = token;
        this.error = error;
        this.key = key;
    }

    /**
     * Takes key before error, the reverse of the five-argument constructor, and always selects the
     * announcement branch.
     */
    public ErrorUpdate(MainActivity activity, AccountState token, String key, Exception error) {
        this.kind = 2;
        this.activity = activity;
        this.token = token;
        this.key = key;
        this.error = error;
    }

    @Override
    public void run() {
        String key = this.key;
        Exception error = this.error;
        AccountState token = this.token;
        MainActivity activity = this.activity;
        // Every branch first checks SessionManager.isSessionValid(token), so a failure from an outdated
        // session changes nothing. key must be non-null in all branches because concat and
        // startsWith are called on it.
        switch (this.kind) {
            case 0:
                if (SessionManager.isSessionValid(token)) {
                    String errorCode = MainActivity.exceptionMessage(error);
                    activity.settings.lastErrorCode = errorCode;
                    // Logs the code that was just stored in lastErrorCode under the key with the
                    // "_status" suffix. The sync flags and the button are untouched.
                    activity.settings.appendSyncHistory(key.concat("_status"), "error", activity.settings.lastErrorCode);
                    activity.scheduleFollowUp();
                }
                break;

            case 1:
                // Cloud rebuild failure
                if (SessionManager.isSessionValid(token)) {
                    activity.syncing = false;
                    activity.syncFailed = true;
                    String errorCode = MainActivity.exceptionMessage(error);
                    activity.settings.lastErrorCode = errorCode;
                    activity.settings.appendSyncHistory(key, "error", errorCode);
                    activity.scheduleFollowUp();
                    activity.refreshSyncButton();
                    // Unlike the default branch, a rebuild failure always shows its toast,
                    // whatever the key is.
                    Toast.makeText(activity,
                        "云端重建失败：" + activity.settings.lastErrorCode, Toast.LENGTH_LONG).show();
                }
                break;

            case 2:
                // Announcement failure
                if (SessionManager.isSessionValid(token)) {
                    String announcementKey = key.concat("_announcement");
                    String errorMessage = MainActivity.exceptionMessage(error);
                    activity.settings.appendSyncHistory(announcementKey, "error", errorMessage);
                    activity.scheduleFollowUp();
                }
                break;

            case 3:
                // Backup list failure: no sync ran, so the sync state is left alone.
                if (SessionManager.isSessionValid(token)) {
                    Toast.makeText(activity, "读取云端备份失败：" + MainActivity.exceptionMessage(error), Toast.LENGTH_LONG).show();
                }
                break;

            default:
                if (SessionManager.isSessionValid(token)) {
                    activity.syncing = false;
                    activity.syncFailed = true;
                    String errorCode = MainActivity.exceptionMessage(error);
                    activity.settings.lastErrorCode = errorCode;
                    activity.settings.appendSyncHistory(key, "error", errorCode);
                    activity.scheduleFollowUp();
                    activity.refreshSyncButton();
                    // The toast is suppressed for the exact key "auto_20s" and for keys starting
                    // with "startup" or "token_refresh". For example, "startup_1" logs quietly,
                    // while "manual" also shows the toast.
                    if (!"auto_20s".equals(key) && !key.startsWith("startup") && !key.startsWith("token_refresh")) {
                        Toast.makeText(activity,
                            "同步失败：" + activity.settings.lastErrorCode, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }
}
