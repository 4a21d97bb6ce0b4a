/*
 * Finishes a forced sync that writes the local plan over the cloud copy. It checks that the
 * session is still valid, applies the server response, and records the sync only if no newer local
 * revision appeared meanwhile. It then clears the syncing flag, refreshes the sync button and
 * shows a toast with the outcome. On success it also starts a background sync and a sync request,
 * both tagged after_force_local.
 */
package app.core;

import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

public final class ForceLocalOverwriteTask implements Runnable {
    public final MainActivity activity;
    public final AccountState account;
    public final String remoteContent;
    public final String localContent;
    public final long revision;

    public ForceLocalOverwriteTask(MainActivity mainActivity, AccountState accountState, String str, String str2, long j) {
        this.activity = mainActivity;
        this.account = accountState;
        this.remoteContent = str;
        this.localContent = str2;
        this.revision = j;
    }

        @Override // java.lang.Runnable
        public final void run() {
            MainActivity mainActivity = this.activity;
            AccountState accountState = this.account;
            // An invalid session returns at once, so syncing, syncFailed and the button are left
            // exactly as they were.
            if (!SessionManager.isSessionValid(accountState)) {
                return;
            }
            String str = this.remoteContent;
            String str2 = this.localContent;
            boolean applySyncResponse = mainActivity.applySyncResponse(accountState, str, str2);
            if (applySyncResponse) {
                PlanStore settings = mainActivity.settings;
                // Only record the sync if no newer local revision was made meanwhile
                if (settings.lastRevisionTime == this.revision) {
                    // The same text as the normal sync path: payload, "# Server Ack" header, response.
                    settings.markSynced(str2 + "\n\n# Server Ack\n" + str);
                }
            }
            // These steps run whatever the outcome. syncFailed is the inverse of
            // applySyncResponse, so a refused overwrite shows as a failed sync.
            mainActivity.scheduleFollowUp();
            mainActivity.syncing = false;
            mainActivity.syncFailed = !applySyncResponse;
            mainActivity.refreshSyncButton();
            Toast.makeText(mainActivity, applySyncResponse ? "已用本机覆盖云端" : "仍有冲突，未覆盖云端", Toast.LENGTH_LONG).show();
            // A follow-up sync is requested only after a successful overwrite, so a remaining
            // conflict does not loop straight back into another sync.
            if (applySyncResponse) {
                mainActivity.triggerBackgroundSync("after_force_local");
                mainActivity.requestSync("after_force_local");
            }
        }
}
