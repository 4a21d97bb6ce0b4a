/*
 * Saves a quick record from a dialog's title, date and amount fields at most once, after checking
 * that the account session captured when the dialog opened is still current. Fields are validated
 * in the order title, date, amount. The first failure is shown as a field error and the dialog
 * stays open. A successful save sets the shared saved flag, schedules sync, refreshes the home
 * view and closes the dialog.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

public final class RecordSaveListener implements View.OnClickListener {

    public final MainActivity activity;
    /**
     * One-element flag shared with the dialog's creator; once it is true, further clicks do
     * nothing, which prevents duplicate records.
     */
    public final boolean[] saved;
    public final AccountState session;
    public final AlertDialog dialog;
    public final EditText titleInput;
    public final EditText dateInput;
    public final EditText amountInput;

    public RecordSaveListener(MainActivity activity, boolean[] saved, AccountState session, AlertDialog dialog, EditText titleInput, EditText dateInput, EditText amountInput) {
        this.activity = activity;
        this.saved = saved;
        this.session = session;
        this.dialog = dialog;
        this.titleInput = titleInput;
        this.dateInput = dateInput;
        this.amountInput = amountInput;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        if (saved[0])
            return;
        AccountState session = this.session;
        // A stale session closes the dialog instead of writing under a different account.
        if (!SessionManager.isSessionValid(session)) {
            dialog.dismiss();
            Toast.makeText(activity, "账号已变化，请重新记录", Toast.LENGTH_SHORT).show();
        } else {
            EditText titleInput = this.titleInput, dateInput = this.dateInput;
            EditText amountInput = this.amountInput;

            String title = titleInput.getText().toString().trim(), date = PlanStore.normalizeDate(dateInput.getText().toString(), true);

            // parseMoney reports an unparsable or out-of-range amount as NaN, which is tested
            // below.
            double amount = PlanStore.parseMoney(amountInput.getText().toString());
            if (!title.isEmpty()) {
                if (date == null || date.isEmpty()) {
                    dateInput.setError("请确认有效日期");
                } else if (Double.isNaN(amount))
                    amountInput.setError("金额须为 0 到 1 亿");
                else
                {
                    // quickRecord throws IllegalStateException, a RuntimeException, when the
                    // session changed or storage failed; the dialog then stays open with its input
                    // for a retry.
                    try {
                        SessionManager.quickRecord(session, title, date, amount);
                    } catch (RuntimeException e) {
                        Toast.makeText(activity, "保存失败，记录仍在此处，请重试", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set only after the write succeeded.
                    saved[0] = true;

                    activity.scheduleAutoSync();

                    HomeView adapter = activity.adapter;

                    if (adapter != null)
                        adapter.refresh();

                    dialog.dismiss();
                    Toast.makeText(activity, "已添加待办", Toast.LENGTH_SHORT).show();
                }

            } else
                titleInput.setError("标题不能为空");
        }
    }
}
