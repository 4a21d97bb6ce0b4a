/*
 * Click handler for one deduction. Mode 0 deletes it from the store and records the deletion for
 * sync. Mode 1 closes the dialog and reopens the deduction editor. Any other mode replaces the
 * dialog with a confirmation card whose confirm button is a new mode-0 listener, so deletion runs
 * only after the user confirms there. The three-argument constructor always builds mode 0.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

public final class DeductionActionListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Deduction deduction;
    public final AlertDialog dialog;

    public DeductionActionListener(MainActivity activity, AlertDialog dialog, Deduction deduction, int n) {
        this.mode = n;
        this.activity = activity;
        this.dialog = dialog;
        this.deduction = deduction;
    }

    public DeductionActionListener(MainActivity activity, Deduction deduction, AlertDialog dialog) {
        this.mode = 0;
        this.activity = activity;
        this.deduction = deduction;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        final Deduction deduction = this.deduction;
        final Dialog dialog = this.dialog;
        final MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                // The id, server id and revision are saved into maps keyed by the id, so the
                // deletion can still be synced after the object leaves the list.
                String incomeId = deduction.id;
                String incomeDay = deduction.serverId;
                int incomeNote = deduction.revision;
                // The JSON snapshot is taken before removal and becomes the payload of the log
                // event.
                String line = MainActivity.expenseToJson(deduction);
                PlanStore store = activity.settings;

                // remove returns false when this deduction is already gone, for example after a
                // tap on a stale dialog; that case only shows a toast.
                if (store.deductions.remove(deduction)) {
                    // A blank id skips the sync bookkeeping, but follow-up scheduling, logging,
                    // auto sync and refresh still run.
                    if (!PlanStore.isBlank(incomeId)) {
                        store.incomeDayMap.put(incomeId, incomeDay == null ? "" : incomeDay);
                        // A negative revision is stored as 0.
                        store.incomeNoteMap.put(incomeId, Math.max(0, incomeNote));
                        store.syncedIncomeIds.remove(incomeId);
                        // A still-queued id is simply dropped; otherwise the deletion is recorded
                        if (store.queuedIds.remove(incomeId)) store.failedIds.remove(incomeId);
                        else store.failedIds.add(incomeId);
                        store.touchRevision();
                    }
                    activity.scheduleFollowUp();
                    MainActivity.queueLogEvent("salary_deduction", incomeId, "salary_deduction_deleted", line);
                    activity.scheduleAutoSync();
                    if (activity.repository != null) {
                        activity.repository.refresh();
                    }
                    Toast.makeText(activity, "已删除扣款", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "这条扣款已经不存在", Toast.LENGTH_SHORT).show();
                }
                // The dialog is dismissed in both branches, whether or not anything was removed.
                dialog.dismiss();
                return;
            }

            case 1: {
                dialog.dismiss();
                activity.showDeductionDialog(deduction);
                return;
            }

            default: {
                // The first dialog closes before the confirmation card is built, so only one
                // dialog is shown at a time.
                dialog.dismiss();
                LinearLayout wrapper = activity.makeCard(
                        "删除扣款",
                        "只删除当前这一条扣款，不影响待办和其他扣款；删除会进入待同步队列。"
                );
                wrapper.addView(activity.makeTextView(deduction.date + " · " + deduction.reason,
                        17, activity.getThemeTextColor(), true));
                // The dialog is created before the button row exists, so both button listeners can
                // hold it; the row is appended to the card afterwards.
                AlertDialog confirmDialog = activity.createDialog(wrapper);

                ViewGroup buttonRow = activity.makeRow();
                buttonRow.addView(
                        activity.makeButton("取消", activity.secondaryColor(), activity.getAccentColor(),
                                new DialogDismissListener(confirmDialog, 7)),
                        new LinearLayout.LayoutParams(0, activity.dpToPx(48.0f), 1.0f)
                );
                // The confirm button gets the same weight as cancel, with a 10 dp gap between
                // them.
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(0, activity.dpToPx(48.0f), 1.0f);
                rowParams.leftMargin = activity.dpToPx(10.0f);
                buttonRow.addView(
                        activity.makeButton("确认删除", 0xFFE4604D, 0xFFFFFFFF,
                                new DeductionActionListener(activity, deduction, confirmDialog)),
                        rowParams
                );
                wrapper.addView(buttonRow);
            }
        }
    }
}
