/*
 * Click handler for the month dialog's arrows. It reopens the dialog for the month before (mode 0)
 * or after (any other mode) the stored month. YearMonth arithmetic carries the year, so January
 * minus one month gives December of the previous year.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import fun.welnotix.moyumaster.MainActivity;

import java.time.YearMonth;

public final class MonthNavigationListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final YearMonth month;

    public MonthNavigationListener(MainActivity activity, AlertDialog dialog,
                                   YearMonth month, int n) {
        this.mode = n;
        this.activity = activity;
        this.dialog = dialog;
        this.month = month;
    }

    @Override
    public final void onClick(View v) {
        YearMonth month = this.month;
        Dialog dialog = this.dialog;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                // The current dialog is dismissed first, so only one month dialog stays open.
                dialog.dismiss();
                activity.showMonthDialog(month.minusMonths(1));
                return;
            }

            default: {
                dialog.dismiss();
                activity.showMonthDialog(month.plusMonths(1));
            }
        }
    }
}
