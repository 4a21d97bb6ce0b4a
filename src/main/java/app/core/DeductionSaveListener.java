/*
 * Handles the save button of the deduction dialog. It validates the date and amount fields, then
 * either edits the given Deduction in place or adds a new one at the front of the settings list.
 * Both paths record the id in the settings' sync sets, queue a log event, schedule a follow-up and
 * an auto sync, then refresh the repository and dismiss the dialog. A failed check shows a toast
 * and returns, leaving the dialog open.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

public final class DeductionSaveListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText nameField;
    public final EditText amountField;
    public final boolean editing;
    public final Deduction deduction;
    public final EditText reasonField;
    public final AlertDialog dialog;

    public DeductionSaveListener(
            MainActivity activity,
            EditText nameField,
            EditText amountField,
            boolean editing,
            Deduction deduction,
            EditText reasonField,
            AlertDialog dialog
    ) {
        this.activity = activity;
        this.nameField = nameField;
        this.amountField = amountField;
        this.editing = editing;
        this.deduction = deduction;
        this.reasonField = reasonField;
        this.dialog = dialog;
    }

    @Override public final void onClick(View button) {
        // normalizeDate must give a non-empty string; anything else stops here with a format hint.
        String title = PlanStore.normalizeDate(nameField.getText().toString(), true);
        if (title == null || title.isEmpty()) {
            Toast.makeText(activity, "扣款日期格式用 YYYY-MM-DD", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both NaN from parseMoney and amounts of zero or below are rejected.
        double deductionAmount = PlanStore.parseMoney(amountField.getText().toString());
        if (Double.isNaN(deductionAmount) || deductionAmount <= 0) {
            Toast.makeText(activity, "扣款金额须大于 0，且不超过 1 亿", Toast.LENGTH_SHORT).show();
            return;
        }
        String reasonText = reasonField.getText().toString();
        if (editing) {
            boolean updated = false;
            // Edits apply only if the object is still in the deductions list. If it was removed
            // meanwhile, the toast says it no longer exists and nothing is queued.
            if (deduction != null && activity.settings.deductions.contains(deduction)) {
                deduction.date = PlanStore.normalizeDate(title, true);
                deduction.amount = deductionAmount;
                String cleaned = reasonText == null ? "" : reasonText.trim();
                // A blank or whitespace-only reason is stored as the placeholder text 未填写原因
                // (reason not given).
                deduction.reason = cleaned.isEmpty() ? "未填写原因" : cleaned;
                // On edit, ids found in failedIds are not added to syncedIncomeIds. A blank id
                // skips this bookkeeping and the revision bump.
                if (!PlanStore.isBlank(deduction.id) && !activity.settings.failedIds.contains(deduction.id)) {
                    activity.settings.syncedIncomeIds.add(deduction.id);
                    activity.settings.touchRevision();
                }
                activity.scheduleFollowUp();
                MainActivity.queueLogEvent(
                        "salary_deduction",
                        deduction.id,
                        "salary_deduction_updated",
                        MainActivity.expenseToJson(deduction)
                );
                activity.scheduleAutoSync();
                updated = true;
            }
            Toast.makeText(activity, updated ? "已更新扣款" : "这条扣款已经不存在", Toast.LENGTH_SHORT).show();
        } else {
            Deduction record = new Deduction(deductionAmount, title, reasonText);
            // New records go to index 0, so the newest deduction is listed first. Its id is queued
            // and cleared from failedIds.
            activity.settings.deductions.add(0, record);
            if (!PlanStore.isBlank(record.id)) {
                activity.settings.queuedIds.add(record.id);
                activity.settings.failedIds.remove(record.id);
                activity.settings.syncedIncomeIds.add(record.id);
                activity.settings.touchRevision();
            }
            activity.scheduleFollowUp();
            MainActivity.queueLogEvent(
                    "salary_deduction",
                    record.id,
                    "salary_deduction_created",
                    MainActivity.expenseToJson(record)
            );
            activity.scheduleAutoSync();
            Toast.makeText(activity, "已记录扣款", Toast.LENGTH_SHORT).show();
        }
        if (activity.repository != null) {
            activity.repository.refresh();
        }
        // Dismissal happens here, after both paths, so the dialog stays open on every validation
        // failure.
        dialog.dismiss();
    }
}
