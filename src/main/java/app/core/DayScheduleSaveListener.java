/*
 * Saves a day schedule from a dialog button. It writes the schedule for the captured date key into
 * the activity's settings rules, resets settings and syncs with reason "day_schedule", closes the
 * dialog and refreshes the views. The click does nothing unless the captured account state still
 * passes SessionManager.isSessionValid.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

public final class DayScheduleSaveListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final AccountState backupJob;
    public final AlertDialog dialog;
    public final DaySchedule schedule;
    public final String dateKey;

    public DayScheduleSaveListener(MainActivity activity, AccountState backupJob, String dateKey, DaySchedule schedule, AlertDialog alertDialog) {
        this.activity = activity;
        this.backupJob = backupJob;
        this.dateKey = dateKey;
        this.schedule = schedule;
        dialog = alertDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        String dateKey = this.dateKey;
        DaySchedule schedule = this.schedule;
        Dialog dialog = this.dialog;
        if (SessionManager.isSessionValid(backupJob)) {
            try {
                // Any RuntimeException from the write, the sync or the refresh is caught below.
                // The dialog stays open only if the throw comes before dismiss.
                activity.settings.rules.setSchedule(dateKey, schedule);
                activity.resetSettingsAndSync("day_schedule");
                dialog.dismiss();
                activity.refreshViews();
            } catch (RuntimeException e) {
                // Shows a long toast and swallows the error, so the caller never sees the failure.
                Toast.makeText(activity, "\u4fdd\u5b58\u5931\u8d25\u6216\u8d85\u51fa\u65e5\u5386\u5bb9\u91cf", Toast.LENGTH_LONG).show();
            }
        }
    }
}
