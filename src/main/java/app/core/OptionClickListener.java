/*
 * Writes a chosen integer option into the activity settings, with mode picking the setting and the
 * refresh that follows. Mode 0 sets authMode, schedules a follow-up and shows tab 2. Mode 1 goes
 * through setWorkMode, syncs under the schedule_mode key, refreshes home and reopens the schedule
 * dialog. Any other mode writes workMode directly, refreshes both views, restarts the status
 * service in strict mode and returns to developer tools.
 */
package app.core;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

public final class OptionClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    /**
     * The option value written into settings; its meaning depends on mode.
     */
    public final int value;

    public OptionClickListener(MainActivity activity, int value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                MainActivity activity = this.activity;
                activity.settings.authMode = this.value;
                activity.scheduleFollowUp();
                activity.showTab(2);
                return;
            case 1:
                MainActivity activity2 = this.activity;
                activity2.settings.setWorkMode(this.value);
                activity2.scheduleFollowUp();
                activity2.resetSettingsAndSync("schedule_mode");
                HomeView homeView = activity2.adapter;
                if (homeView != null) {
                    homeView.refresh();
                }
                // Dismisses any open schedule dialog before showing a new one, so two are never
                // stacked and the new one reflects the updated mode.
                Dialog dialog = activity2.scheduleDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                activity2.showScheduleDialog();
                return;
            default:
                MainActivity activity3 = this.activity;
                PlanStore settings = activity3.settings;
                // Writes the field directly rather than through setWorkMode, and schedules no
                // follow-up or sync.
                settings.workMode = this.value;
                HomeView homeView2 = activity3.adapter;
                if (homeView2 != null) {
                    homeView2.refresh();
                }
                SalarySummaryView dock = activity3.repository;
                if (dock != null) {
                    dock.refresh();
                }
                // The status service is restarted only in strict mode; the toast then reports the
                // resulting simulated status.
                if (settings.strictMode) {
                    activity3.startStatusService();
                }
                Toast.makeText(activity3, settings.simulatedStatusLabel(), Toast.LENGTH_SHORT).show();
                activity3.showDeveloperTools();
                return;
        }
    }
}
