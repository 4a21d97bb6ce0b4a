package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

/**
 * Save button of a dialog with one amount field. Mode 1 saves last month's actual pay from the
 * salary page: blank or 0 restores the estimate from wage settings, as the reset button does.
 */
public final class DialogInputClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final AlertDialog dialog;
    public final int mode;

    public DialogInputClickListener(MainActivity activity, EditText input, AlertDialog dialog, int mode) {
        this.activity = activity;
        this.input = input;
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        if (mode != 1) return;
        MainActivity activity = this.activity;
        // parseMoney gives 0 for blank input and NaN for rejected input, which keeps the dialog open.
        double amount = PlanStore.parseMoney(input.getText().toString());
        if (Double.isNaN(amount)) {
            Toast.makeText(activity, "上月实发工资只能填 0 到 1 亿之间的数字", Toast.LENGTH_SHORT).show();
            return;
        }
        if (amount <= 0) {
            new DialogActionListener(activity, dialog, 12).onClick(view);
            return;
        }
        PlanStore model = activity.settings;
        model.useActualIncome = true;
        model.actualIncomeTotal = amount;
        activity.resetSettingsAndSync("last_month_paid_salary");
        SalarySummaryView repository = activity.repository;
        if (repository != null) repository.refresh();
        dialog.dismiss();
        Toast.makeText(activity, "上月实发工资已保存", Toast.LENGTH_SHORT).show();
    }
}
