/*
 * Runs one of several UI or background steps, chosen by an action code. Codes 0, 1 and 4 show
 * short toasts, and code 2 refreshes the views and requests a sync with reason "token_refresh".
 * Codes 3, 5 and the default call blocking SyncHelper methods, then post their outcome back
 * through activity.runOnUiThread. Every UI-only branch checks
 * SessionManager.isSessionValid(backupJob) first, so a result that arrives after the session
 * changed is dropped. Code 5 posts a new MainTaskRunnable with code 2, so one instance works in
 * the background and a second finishes the job on the UI thread.
 */
package app.core;

import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import org.json.JSONObject;

public final class MainTaskRunnable implements Runnable {
    /**
     * Picks the branch in run. Any value other than 0 to 5 falls into the default branch.
     */
    public final int action;
    public final MainActivity activity;
    /**
     * Account state captured when the task was created. Each branch compares it with the live
     * session, or passes it on to the follow-up tasks.
     */
    public final AccountState backupJob;

    public MainTaskRunnable(MainActivity activity, AccountState backupJob, int action) {
        this.action = action;
        this.activity = activity;
        this.backupJob = backupJob;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                if (SessionManager.isSessionValid(backupJob)) {
                    Toast.makeText(activity, "\u4e91\u7aef\u5907\u4efd\u5df2\u5bfc\u51fa", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 1: {
                if (SessionManager.isSessionValid(backupJob)) {
                    Toast.makeText(activity, "\u4e91\u7aef\u5907\u4efd\u5bfc\u51fa\u5931\u8d25", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 2: {
                if (SessionManager.isSessionValid(backupJob)) {
                    activity.refreshViews();
                    activity.requestSync("token_refresh");
                }
                return;
            }
            case 3: {
                AccountState backupJob = this.backupJob;
                try {
                    // The request runs under the captured account's session. The reply is cast to
                    // String and parsed as JSON, so a reply that is not JSON lands in the catch,
                    // the same as a network failure.
                    String response = (String) SyncHelper.runWithSession(backupJob, new ClearCloudDataTask(activity));
                    JSONObject object = new JSONObject(response);
                    // Only the parsed reply is handed to the UI thread. This background task does
                    // not touch any views.
                    activity.runOnUiThread(new MainActionTask(activity, backupJob, object, 1));
                } catch (Exception e) {
                    activity.runOnUiThread(new ResultToast(activity, backupJob, e, 3));
                }
                return;
            }
            case 4: {
                if (SessionManager.isSessionValid(backupJob)) {
                    Toast.makeText(activity, "\u4e91\u7aef\u5907\u4efd\u6062\u590d\u5931\u8d25", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 5: {
                MainActivity activity = this.activity;
                AccountState backupJob = this.backupJob;
                try {
                    // The account check and the refresh happen under one lock, as getValidSession
                    // requires SyncHelper.sessionLock to be held.
                    synchronized (SyncHelper.sessionLock) {
                        // Reads the live request context while the lock is held.
                        // checkSessionMatches throws if it no longer belongs to backupJob, so no
                        // refresh runs for a different account.
                        RequestContext state = RequestContext.current();
                        SyncHelper.checkSessionMatches(state, backupJob);
                        SyncHelper.getValidSession(state, false);
                    }
                    // The follow-up with code 2 checks the session again on the UI thread before
                    // it refreshes and requests a sync.
                    activity.runOnUiThread(new MainTaskRunnable(activity, backupJob, 2));
                } catch (Exception e) {
                    // ResultToast receives the exception itself, so it can report the cause of a
                    // failed check or refresh.
                    activity.runOnUiThread(new ResultToast(activity, backupJob, e, 0));
                }
                return;
            }
            default: {
                AccountState backupJob = this.backupJob;
                try {
                    // Any exception here goes to the catch, including a failed cast of the result.
                    String response = (String) SyncHelper.runWithSession(backupJob, new ApiRequest2(6));
                    activity.runOnUiThread(new ActionRunnable2(activity, backupJob, response, false, 0));
                } catch (Exception e) {
                    // On failure only MainAction code 7 is posted, without the exception.
                    activity.runOnUiThread(new MainAction(activity, 7));
                }
                return;
            }
        }
    }
}
