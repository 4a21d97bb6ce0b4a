/*
 * Builds a payload from the account, password, remember flag and the config's deviceId, sends it
 * through a session-wrapped request and posts the outcome to the UI thread. The network call runs
 * on whichever thread invokes run, and only the hand-off goes through runOnUiThread.
 */
package app.core;

import fun.welnotix.moyumaster.MainActivity;

import org.json.JSONObject;

public final class TokenRequestTask implements Runnable {
    public final MainActivity activity;
    public final String account;
    public final String password;
    public final boolean remember;
    public final AccountState config;

    public TokenRequestTask(MainActivity activity, String account, String password, boolean remember, AccountState config) {
        this.activity = activity;
        this.account = account;
        this.password = password;
        this.remember = remember;
        this.config = config;
    }

    @Override
    public final void run() {
        String accountStr = this.account;
        String password = this.password;
        boolean remember = this.remember;
        AccountState config = this.config;
        MainActivity activity = this.activity;
        try {
            JSONObject payload = activity.buildBackupPayload(accountStr, password, remember, config.deviceId);
            // The result must be a String, and a failed cast ends in the catch like any other
            // error.
            String backupResult = (String) SyncHelper.runWithSession(config,
                    new RestoreRequest(payload, 0));
            activity.runOnUiThread(new CloudActionRunnable(activity, config, backupResult, accountStr, 2));
        } catch (Exception e) {
            // The exception is not passed on, so the failure runnable gets only the activity and
            // config.
            activity.runOnUiThread(new MainTaskRunnable(activity, config, 4));
        }
    }
}
