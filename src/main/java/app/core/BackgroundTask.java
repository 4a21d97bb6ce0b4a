/*
 * Runnable that does one of two deferred jobs, picked by which constructor built it. The
 * MainActivity form fetches the dashboard snapshot under the account's session and posts the
 * outcome back through runOnUiThread. The AppUpdater form pushes either an error state or the idle
 * state to the updater. The two Object fields hold different types per mode and are cast back in
 * run.
 */
package app.core;

import fun.welnotix.moyumaster.MainActivity;

import java.util.Collections;

public final class BackgroundTask implements Runnable {
    public final int mode;
    public final Object activity;
    public final boolean interactive;
    public final Object release;

    public BackgroundTask(MainActivity mainActivity, AccountState accountState, boolean z) {
        this.mode = 0;
        this.activity = mainActivity;
        this.release = accountState;
        this.interactive = z;
    }

    public BackgroundTask(AppUpdater appUpdater, boolean z, UpdateException updateException) {
        this.mode = 1;
        this.activity = appUpdater;
        this.interactive = z;
        this.release = updateException;
    }

    @Override
    public final void run() {
        AccountState accountState;
        switch (this.mode) {
            case 0:
                accountState = (AccountState) this.release;
                boolean z = this.interactive;
                final MainActivity activity = (MainActivity) this.activity;
                try {
                    // The String cast relies on endpoint 2 returning what sendRequest returns.
                    // Success and failure both reach the UI through ActionRunnable2, told apart by
                    // its last argument, 0 or 1.
                    String json = (String) SyncHelper.runWithSession(accountState, new ApiRequest2(2));
                    activity.runOnUiThread(new ActionRunnable2(activity, accountState, json, z, 0));
                    return;
                } catch (Exception error) {
                    activity.runOnUiThread(new ActionRunnable2(activity, accountState, error, z, 1));
                    return;
                }
            default:
                boolean interactive = this.interactive;
                AppUpdater appUpdater = (AppUpdater) this.activity;
                // Only an interactive run shows the exception's user message; otherwise the
                // updater goes back to idle.
                if (interactive) {
                    appUpdater.applyState(appUpdater.buildState(11, null, Collections.emptyList(), 0L, 0L, ((UpdateException) this.release).userMessage(), true));
                } else {
                    appUpdater.applyState(AppUpdater.idleState());
                }
                return;
        }
    }
}
