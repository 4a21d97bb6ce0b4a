/*
 * Saves schedule edits from a dialog, then returns the user to the schedule dialog. Mode 0
 * collects the "work-day" stage ids into customWorkDays and sets work mode 4. Any other mode
 * collects the "half-am" and "half-pm" ids into the half-day fields. Both paths then schedule a
 * follow-up, reset and sync the named setting, refresh the home view if one exists, dismiss this
 * dialog and reopen the schedule dialog.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import fun.welnotix.moyumaster.MainActivity;

public final class DayConfigClickListener implements View.OnClickListener {
   public final MainActivity activity;
   public final LinearLayout layout;
   public final AlertDialog dialog;
   public final int mode;

   public DayConfigClickListener(MainActivity activity, LinearLayout layout, AlertDialog dialog, int mode) {
      super();
      this.mode = mode;
      this.activity = activity;
      this.layout = layout;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View clicked) {
      Dialog shownDialog = this.dialog;
      MainActivity host = this.activity;
      LinearLayout container = this.layout;
      String primary;
      PlanStore settings;
      HomeView home;
      switch(this.mode) {
      case 0:
         primary = MainActivity.collectStageIds(container, "work-day");
         settings = host.settings;
         settings.customWorkDays = primary;
         settings.setWorkMode(4);
         host.scheduleFollowUp();
         // The key passed here names the setting that changed, "custom_work_days" in this branch
         // and "half_days" in the other.
         host.resetSettingsAndSync("custom_work_days");
         home = host.adapter;
         if (home != null) {
            home.refresh();
         }

         // The edit dialog is dismissed before the schedule dialog reopens, so the refreshed
         // values show in a fresh dialog.
         shownDialog.dismiss();
         host.showScheduleDialog();
         return;
      default:
         primary = MainActivity.collectStageIds(container, "half-am");
         settings = host.settings;
         settings.halfMorningDays = primary;
         settings.halfAfternoonDays = MainActivity.collectStageIds(container, "half-pm");
         // Half-day mode is on when either collected string is non-empty. For example, an empty
         // morning string with a non-empty afternoon string still enables it.
         settings.halfDayEnabled = !settings.halfMorningDays.isEmpty() || !settings.halfAfternoonDays.isEmpty();
         host.scheduleFollowUp();
         host.resetSettingsAndSync("half_days");
         home = host.adapter;
         if (home != null) {
            home.refresh();
         }

         shownDialog.dismiss();
         host.showScheduleDialog();
      }
   }
}
