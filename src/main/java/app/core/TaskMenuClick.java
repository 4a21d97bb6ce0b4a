/*
 * Handles the entries of a task's action menu, chosen by mode. Mode 0 opens an edit form, mode 1
 * reopens the last completed stage, mode 2 resumes a paused task or opens a pause form, and any
 * other mode opens a delete confirmation. Each form-opening branch dismisses the menu dialog
 * first, then builds a card with activity helpers. It adds a cancel button and a confirm button
 * whose listener (TaskSaveListener, ClickHandler or TaskConfirmClick) does the actual work later.
 * Edit and delete read the session when the form is built and pass it to their listeners.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import java.util.ArrayList;

public final class TaskMenuClick implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Task task;
    public final AlertDialog dialog;

    /**
     * This constructor serves the reopen action, since it always sets mode to 1.
     */
    public TaskMenuClick(MainActivity activity, Task task, AlertDialog dialog) {
        this.mode = 1; this.activity = activity; this.task = task; this.dialog = dialog;
    }

    public TaskMenuClick(MainActivity activity, AlertDialog dialog, Task task, int mode) {
        this.mode = mode; this.activity = activity; this.dialog = dialog; this.task = task;
    }

    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: {
                // Edit the task.
                dialog.dismiss();
                // The session is captured now, and TaskSaveListener receives this value rather
                // than one read at save time.
                AccountState session = SessionManager.currentSession();
                EditText titleInput = activity.makeEditText("待办标题", true);
                MainActivity.setMaxLength(titleInput, 512);
                titleInput.setText(task.title);
                EditText remarkInput = activity.makeEditText("备注", false);
                MainActivity.setMaxLength(remarkInput, 2048);
                remarkInput.setText(task.subtitle);
                TextView urgentToggle = activity.createToggle("加急", "普通", task.urgent);
                ArrayList rows = new ArrayList<>();
                LinearLayout stageList = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
                ArrayList stages = task.stages;
                // A task with no stages still gets one row built from a null stage, so the form
                // always shows at least one row.
                if (stages.isEmpty()) {
                    rows.size();
                    activity.addStepRow(stageList, rows, null);
                } else {
                    for (Stage stage : (ArrayList<Stage>) stages) {
                        rows.size();
                        activity.addStepRow(stageList, rows, stage);
                    }
                }
                LinearLayout form = activity.makeCard("编辑任务", "修改后会自动重算进度和收益。");
                form.addView(activity.createLabeledField("待办标题", titleInput));
                form.addView(activity.createLabeledField("备注", remarkInput));
                form.addView(activity.labeledToggle("是否加急", urgentToggle));
                form.addView(activity.createTemplateRow(stageList, rows, "另存为预设模板"));
                form.addView(activity.createStageActions(stageList, rows));
                // The dialog is created before the buttons because the cancel and save listeners
                // need a reference to it.
                AlertDialog editDialog = activity.createDialog(form);
                ViewGroup buttons = activity.makeRow();
                buttons.addView(activity.makeButton("取消", activity.secondaryColor(), activity.getAccentColor(), new DialogDismissListener(editDialog, 18)),
                        new LinearLayout.LayoutParams(0, activity.dpToPx(48.0F), 1.0F));
                // Save gets its own params with a 10 dp left margin for a gap beside cancel; both
                // buttons take weight 1, so they share the row equally.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dpToPx(48.0F), 1.0F);
                params.leftMargin = activity.dpToPx(10.0F);
                buttons.addView(activity.makeButton("保存", activity.primaryColor(), activity.primaryTextColor(),
                        new TaskSaveListener(activity, session, task, editDialog, rows, titleInput, remarkInput, urgentToggle)), params);
                form.addView(buttons);
                return;
            }
            case 1: {
                // Reopen the last completed stage.
                task.done = false;
                // The scan runs from the end, so with stages A done, B done and C pending it picks
                // B. With none completed, target stays null.
                Stage target = null; for (int i=task.stages.size()-1;i>=0;i--) if (task.stages.get(i).hasCompletedDate()) { target=task.stages.get(i); break; }
                if (target!=null) target.completedDate="";
                PlanStore.refreshFinishedFlag(task);
                if (target!=null) {
                    // The signature is built after completedDate is cleared, so the stage_reopened
                    // event carries the reopened state. With no target, only a follow-up is
                    // scheduled.
                    String signature = MainActivity.buildStageSignature(task,target); activity.settings.trackStageChange(task,target); activity.scheduleFollowUp(); activity.queueLogEvent("task_stage", target.localId, "stage_reopened", signature); activity.scheduleAutoSync(); } else activity.scheduleFollowUp();
                if (activity.adapter!=null) activity.adapter.refresh(); dialog.dismiss(); Toast.makeText(activity,"已撤销最后一个已完成阶段", Toast.LENGTH_SHORT).show();
                return;
            }
            case 2: {
                // Resume a paused task, or ask for the pause details.
                dialog.dismiss();
                if (task.paused) {
                    PlanStore settings = activity.settings;
                    // All four pause details are reset together. The signature is built
                    // afterwards, so the log shows the resumed task.
                    task.paused = false;
                    task.pausedAt = 0L;
                    task.pauseReason = "";
                    task.pauseReviewDate = "";
                    String signature = MainActivity.toJson(task);
                    // QueuePendingId records the task's id before the log event and auto-sync are
                    // queued.
                    settings.queuePendingId(task.localId);
                    activity.scheduleFollowUp();
                    activity.queueLogEvent("task", task.localId, "task_resumed", signature);
                    activity.scheduleAutoSync();
                    if (activity.adapter!=null) activity.adapter.refresh();
                    Toast.makeText(activity,"待办已恢复", Toast.LENGTH_SHORT).show();
                } else if (!task.done) {
                    EditText reasonInput = activity.makeEditText("可选，例如：等待外部条件", false);
                    MainActivity.setMaxLength(reasonInput, 512);
                    EditText dateInput = activity.makeEditText("可选，YYYY-MM-DD", true);
                    // The limit of 10 fits the YYYY-MM-DD pattern exactly.
                    MainActivity.setMaxLength(dateInput, 10);
                    LinearLayout form = activity.makeCard("暂停待办", "步骤、完成记录和已获得提成都不会改变。");
                    form.addView(activity.createLabeledField("暂停原因", reasonInput));
                    form.addView(activity.createLabeledField("复查日期", dateInput));
                    AlertDialog pauseDialog = activity.createDialog(form);
                    ViewGroup buttons = activity.makeRow();
                    buttons.addView(activity.makeButton("取消", activity.secondaryColor(), activity.getAccentColor(), new DialogDismissListener(pauseDialog, 14)),
                            new LinearLayout.LayoutParams(0, activity.dpToPx(48.0F), 1.0F));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dpToPx(48.0F), 1.0F);
                    params.leftMargin = activity.dpToPx(10.0F);
                    buttons.addView(activity.makeButton("确认暂停", -2520790, -1,
                            new ClickHandler(activity, dateInput, task, reasonInput, pauseDialog, 1)), params);
                    form.addView(buttons);
                }
                return;
            }
            default: {
                // Ask before deleting the task.
                dialog.dismiss();
                // The delete path (TaskConfirmClick mode 1) checks this captured session with
                // SessionManager.isSessionValid before removing anything.
                AccountState session = SessionManager.currentSession();
                // The card text says the task and its stages stay in recently deleted, which
                // matches the snapshot TaskConfirmClick stores in deletedTasks.
                LinearLayout form = activity.makeCard("删除待办",
                        "任务与完整阶段将保留在最近删除中。已记录提成暂时移出收益合计，恢复后重新计入。");
                form.addView(activity.makeTextView(task.title, 18, activity.getThemeTextColor(), true));
                AlertDialog deleteDialog = activity.createDialog(form);
                ViewGroup buttons = activity.makeRow();
                buttons.addView(activity.makeButton("取消", activity.secondaryColor(), activity.getAccentColor(), new DialogDismissListener(deleteDialog, 13)),
                        new LinearLayout.LayoutParams(0, activity.dpToPx(48.0F), 1.0F));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dpToPx(48.0F), 1.0F);
                params.leftMargin = activity.dpToPx(10.0F);
                // TaskConfirmClick mode 1 is the delete path. It gets deleteDialog so it can close
                // the confirmation, because the menu dialog is already dismissed.
                buttons.addView(activity.makeButton("确认删除", -1810355, -1, new TaskConfirmClick(activity, session, task, deleteDialog, 1)), params);
                form.addView(buttons);
                return;
            }
        }
    }
}
