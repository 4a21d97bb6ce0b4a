/*
 * Handles a dialog button that clears the schedule stored under recordId. After clearing it, the
 * handler resyncs settings with a fixed reason string, closes the dialog and updates the
 * activity's sync view.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fun.welnotix.moyumaster.MainActivity;

public final class DayResetListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final AccountState account;
    public final String recordId;
    public final AlertDialog dialog;

    public DayResetListener(final MainActivity activity, final AccountState account, final String recordId, final AlertDialog dialog) {
        this.activity = activity;
        this.account = account;
        this.recordId = recordId;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final MainActivity activity = this.activity;
        // An invalid session returns early, so the dialog stays open and the schedule is left
        // untouched.
        if (!SessionManager.isSessionValid(this.account)) {
            return;
        }
        // Passing null to setSchedule is how this listener removes the entry for recordId.
        activity.settings.rules.setSchedule(this.recordId, null);
        activity.resetSettingsAndSync("day_schedule_reset");
        this.dialog.dismiss();
        activity.updateSyncView();
    }
}
