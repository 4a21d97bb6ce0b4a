/*
 * Fetches cloud data for a query under the account's session and hands the outcome to the UI
 * thread. On success it posts a ForceLocalOverwriteTask with the response, query and timestamp; if
 * anything throws it posts a ResultToast of kind 4. The fetch itself runs on the thread that calls
 * run().
 */
package app.core;

import fun.welnotix.moyumaster.MainActivity;

public final class CloudFetchTask implements Runnable {
    public final MainActivity activity;
    public final AccountState account;
    public final String query;
    public final long timestamp;

    public CloudFetchTask(MainActivity activity, AccountState account, String query, long timestamp) {
        this.activity = activity;
        this.account = account;
        this.query = query;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        try {
            // The session call's result is cast to String; a non-string result throws here and is
            // reported through the error path.
            final String response = (String) SyncHelper.runWithSession(this.account, new CloudFetchRequest(2, this.query));
            final ForceLocalOverwriteTask result = new ForceLocalOverwriteTask(this.activity, this.account, response, this.query, this.timestamp);
            this.activity.runOnUiThread(result);
        } catch (Exception e) {
            final ResultToast errorRunnable = new ResultToast(this.activity, this.account, e, 4);
            this.activity.runOnUiThread(errorRunnable);
        }
    }
}
