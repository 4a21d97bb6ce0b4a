/*
 * Runs one MainActivity action per click, chosen by the actionId fixed at construction, so a
 * single class can serve many dialog buttons. Most branches dismiss the dialog and then open a
 * page, another dialog or a sync task. Any id other than 0 to 11, including negative ids, falls to
 * the default branch. That branch clears actual-income mode and its total, resets settings with a
 * sync reason, refreshes the salary view when one exists and shows a toast.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

public final class DialogActionListener implements View.OnClickListener {
    public final int actionId;public final MainActivity activity;public final AlertDialog dialog;

    public DialogActionListener(MainActivity activity, AlertDialog dialog, int actionId) {
        this.actionId = actionId;this.activity = activity;this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Dialog target = dialog;MainActivity callSite = activity;
        // Ids 0 and 2 both switch to page 2, and ids 4 and 8 both open the schedule dialog.
        switch (actionId) {
            case 0: {
                target.dismiss();callSite.switchPage(2);
                break;
            }
            case 1: {
                target.dismiss();callSite.runSyncTask(SessionManager.currentSession(), "manual_cloud_rebuild");
                break;
            }
            case 2: {
                target.dismiss();callSite.switchPage(2);
                break;
            }
            case 3: {
                // Only this branch runs its action before dismissing the dialog.
                callSite.startSyncIfNeeded();target.dismiss();
                break;
            }
            case 4: {
                target.dismiss();callSite.showScheduleDialog();
                break;
            }
            case 5: {
                target.dismiss();callSite.showEventDialog();
                break;
            }
            case 6: {
                target.dismiss();callSite.showAddTodoDialog();
                break;
            }
            case 7: {
                target.dismiss();callSite.showDeductionDialog(null);
                break;
            }
            case 8: {
                target.dismiss();callSite.showScheduleDialog();
                break;
            }
            case 9: {
                target.dismiss();callSite.showSyncDiagnostics();
                break;
            }
            case 10: {
                target.dismiss();callSite.triggerSync("dev_sync_diagnostics", true);
                break;
            }
            case 11: {
                target.dismiss();callSite.runActivityTask(new MainAction(callSite, 0));
                break;
            }
            default:
                PlanStore model = callSite.settings;model.useActualIncome = false;model.actualIncomeTotal = 0;
                callSite.resetSettingsAndSync("last_month_paid_salary_reset");
                // repository may be null, and in that case only the refresh is skipped.
                SalarySummaryView repository = callSite.repository;if (repository != null) repository.refresh();
                target.dismiss();Toast.makeText(callSite, "已恢复按工资设置估算", Toast.LENGTH_SHORT).show();
                break;}
    }
}
