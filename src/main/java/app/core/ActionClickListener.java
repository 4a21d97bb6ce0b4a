/*
 * Dispatches a button click to one of several actions chosen by the action code given at
 * construction, casting target and payload to the types that action expects. Code 0 builds a task
 * detail dialog from a Task, code 1 opens the template editor, code 2 offers to save collected
 * steps as a template, code 3 flips the auto_check preference, code 4 copies conflict text to the
 * clipboard, code 5 sends an SMS from a LoginResult, and every other code shows a Deduction
 * record. The dialog branches build a card, wrap it with createDialog, and then keep adding
 * buttons to that card whose listeners hold the dialog.
 */
package app.core;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import java.util.ArrayList;

/**
 * Holds only final fields, and one instance serves one button; if the action code does not match
 * the target or payload types, the click fails with ClassCastException.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; 0 through 5 are handled explicitly and any other value falls
     * to the deduction dialog.
     */
    public final int action;
    /**
     * Cast per branch: HomeView for 0, MainActivity for 1 through 5, SalarySummaryView otherwise.
     */
    public final KeyEvent.Callback target;
    /**
     * Cast per branch: Task, Template, a step list, Button, String, LoginResult or Deduction.
     */
    public final Object payload;

    public ActionClickListener(KeyEvent.Callback target, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        // Local to each click and starts empty; branch 0 overwrites it with the cancelled-stage
        // text, while branch 2 only compares against it and so always sees it empty.
        String suggested = "";
        Object payload = this.payload;
        KeyEvent.Callback target = this.target;
        switch (this.action) {
            case 0:
                // The detail dialog is built through the palette's activity, so with no palette
                // the click does nothing.
                UpdateCallback palette = ((HomeView) target).palette;
                if (palette != null) {
                    MainActivity activity = palette.activity;
                    Task task = (Task) payload;
                    // An undo or restore for this task is still waiting for sync confirmation.
                    if (activity.settings.cacheStore.pendingCommands.containsKey(task.localId)) {
                        Toast.makeText(activity, "撤销或恢复待同步确认", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AccountState currentAccount = SessionManager.currentSession();
                    // When this holds, the card uses the archive title, skips the due line and
                    // shows the archive chip whatever done and paused say.
                    boolean lateFinished = PlanStore.isLateFinished(task);
                    // Title precedence is archived, then done, then paused, then plain detail, so
                    // a task that is both done and paused gets the done title.
                    LinearLayout makeCard = activity.makeCard(lateFinished ? "归档任务" : task.done ? "已完成待办" : task.paused ? "已暂停待办" : "待办详情", "");
                    makeCard.addView(activity.makeTextView(task.title, 18, activity.getThemeTextColor(), true));
                    makeCard.addView(activity.makeTextView(task.subtitle, 14, activity.getAccentColor(), false));
                    if (task.urgent) {
                        makeCard.addView(activity.makeChip(-2520790, "加急"));
                    }
                    if (task.paused) {
                        // A null or empty pause reason or review date shows placeholder text
                        // instead of a blank value.
                        makeCard.addView(activity.makeTextView("暂停原因：" + ((task.pauseReason == null || task.pauseReason.isEmpty()) ? "未填写" : task.pauseReason), 13, activity.getAccentColor(), false));
                        makeCard.addView(activity.makeTextView("复查日期：" + ((task.pauseReviewDate == null || task.pauseReviewDate.isEmpty()) ? "未设置" : task.pauseReviewDate), 13, activity.getAccentColor(), false));
                    }
                    makeCard.addView(activity.makeTextView(PlanStore.describeProgress(task), 14, -13335833, true));
                    makeCard.addView(activity.makeTextView(PlanStore.stageSummary(task), 13, activity.getAccentColor(), false));
                    StringBuilder stringBuilder = new StringBuilder();
                    // Numbers stages from 1 and gives each its content and amount, then either its
                    // completion date, a pending-deadline marker when dueDate is null or empty, or
                    // its deadline.
                    for (int i = 0; i < task.stages.size(); i++) {
                        Stage stage = task.stages.get(i);
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append('\n');
                        }
                        stringBuilder.append(i + 1).append(". ").append(stage.content).append(" · ").append(PlanStore.formatMoney(stage.commissionAmount));
                        if (stage.hasCompletedDate()) {
                            // Drops the first five characters of the completion date and turns '-'
                            // into '/'. A date shorter than five characters throws
                            // StringIndexOutOfBoundsException.
                            stringBuilder.append(" · 完成于 ").append(stage.completedDate.substring(5).replace('-', '/'));
                        } else if (stage.dueDate == null || stage.dueDate.isEmpty()) {
                            stringBuilder.append(" · DDL 待补");
                        } else {
                            // Applies the same five-character trim as the completion date, so a
                            // non-empty dueDate shorter than five characters throws here too.
                            stringBuilder.append(" · DDL ").append(stage.dueDate.substring(5).replace('-', '/'));
                        }
                    }
                    makeCard.addView(activity.makeTextView(stringBuilder.toString(), 13, activity.getAccentColor(), false));
                    // The cancelled-stage block is added only when at least one stage has been
                    // cancelled.
                    if (!task.undoStages.isEmpty()) {
                        if (!task.undoStages.isEmpty()) {
                            StringBuilder stringBuilder2 = new StringBuilder();
                            for (Stage stage2 : task.undoStages) {
                                if (stringBuilder2.length() > 0) {
                                    stringBuilder2.append('\n');
                                }
                                stringBuilder2.append("已取消 · ").append(stage2.content).append(" · ").append(PlanStore.formatMoney(stage2.commissionAmount));
                            }
                            suggested = stringBuilder2.toString();
                        }
                        makeCard.addView(activity.makeTextView(suggested, 12, activity.getAccentColor(), false));
                    }
                    if (!lateFinished) {
                        // The due line uses the highlight colour only for an overdue task that is
                        // not done; all others use the accent colour.
                        makeCard.addView(activity.makeTextView(PlanStore.describeDue(task), 14, PlanStore.isOverdue(task) && !task.done ? -1810355 : activity.getAccentColor(), true));
                    }
                    // Defaults describe an active task; the overdue case changes only the text, so
                    // an overdue task and an ordinary in-progress task share the same chip colour.
                    int statusColor = -1810355;
                    String statusText = "进行中";
                    if (!lateFinished) {
                        if (task.done) {
                            statusText = "已完成";
                            statusColor = -14306443;
                        } else if (task.paused) {
                            statusText = "已暂停";
                            statusColor = -10128529;
                        } else if (PlanStore.isOverdue(task)) {
                            statusText = "已超期";
                        }
                    } else {
                        statusText = "归档";
                        statusColor = -10128529;
                    }
                    makeCard.addView(activity.makeChip(statusColor, statusText));
                    // The dialog is created before the action buttons because each listener below
                    // needs it; the buttons are then appended to the same card.
                    AlertDialog createDialog = activity.createDialog(makeCard);
                    if (!task.done) {
                        // Loops over a copy of the list and offers a cancel button (mode 0) for
                        // each stage that has no completion date; a done task gets none.
                        for (Stage openStage : new ArrayList<Stage>(task.stages)) {
                            if (!openStage.hasCompletedDate()) {
                                Button makeButton = activity.makeButton("取消步骤 · " + MainActivity.stageLabel(openStage.content), activity.secondaryColor(), activity.getAccentColor(), new StageToggleClickListener(activity, task, openStage, createDialog, 0));
                                LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(44.0f));
                                layoutParams.topMargin = activity.dpToPx(8.0f);
                                makeCard.addView(makeButton, layoutParams);
                            }
                        }
                    }
                    // Each cancelled stage gets a restore button (mode 1), whether or not the task
                    // is done.
                    for (Stage cancelledStage : new ArrayList<Stage>(task.undoStages)) {
                        Button makeButton2 = activity.makeButton("恢复步骤 · " + MainActivity.stageLabel(cancelledStage.content), activity.secondaryColor(), activity.getAccentColor(), new StageToggleClickListener(activity, task, cancelledStage, createDialog, 1));
                        LayoutParams layoutParams2 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(44.0f));
                        layoutParams2.topMargin = activity.dpToPx(8.0f);
                        makeCard.addView(makeButton2, layoutParams2);
                    }
                    // Bottom row: Close and Edit always appear, step back only when the task is
                    // not paused and has at least one done stage, and complete-stage only when it
                    // is neither done nor paused; each button takes an equal weighted share of the
                    // width.
                    ViewGroup makeRow = activity.makeRow();
                    makeRow.addView(activity.makeButton("关闭", activity.secondaryColor(), activity.getAccentColor(), new DialogDismissListener(createDialog, 10)), new LayoutParams(0, activity.dpToPx(48.0f), 1.0f));
                    LayoutParams layoutParams3 = new LayoutParams(0, activity.dpToPx(48.0f), 1.0f);
                    layoutParams3.leftMargin = activity.dpToPx(10.0f);
                    makeRow.addView(activity.makeButton("编辑", activity.primaryColor(), activity.primaryTextColor(), new TaskMenuClick(activity, createDialog, task, 0)), layoutParams3);
                    if (!task.paused && PlanStore.countDoneStages(task) > 0) {
                        LayoutParams layoutParams4 = new LayoutParams(0, activity.dpToPx(48.0f), 1.0f);
                        layoutParams4.leftMargin = activity.dpToPx(10.0f);
                        makeRow.addView(activity.makeButton("回退阶段", -2520790, -1, new TaskMenuClick(activity, task, createDialog)), layoutParams4);
                    }
                    LayoutParams layoutParams5 = new LayoutParams(0, activity.dpToPx(48.0f), 1.0f);
                    layoutParams5.leftMargin = activity.dpToPx(10.0f);
                    if (!task.done && !task.paused) {
                        makeRow.addView(activity.makeButton("完成本阶段", -14306443, -1, new TaskConfirmClick(activity, currentAccount, task, createDialog, 0)), layoutParams5);
                    }
                    makeCard.addView(makeRow);
                    // The pause/resume toggle is hidden for completed tasks. Its label and colour
                    // follow paused.
                    if (!task.done) {
                        Button makeButton3 = activity.makeButton(task.paused ? "恢复待办" : "暂停待办", task.paused ? -14306443 : -2520790, -1, new TaskMenuClick(activity, createDialog, task, 2));
                        LayoutParams layoutParams6 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(48.0f));
                        layoutParams6.topMargin = activity.dpToPx(10.0f);
                        makeCard.addView(makeButton3, layoutParams6);
                    }
                    // Delete is offered in every task state, including archived.
                    Button makeButton4 = activity.makeButton("删除待办", -1810355, -1, new TaskMenuClick(activity, createDialog, task, 3));
                    LayoutParams layoutParams7 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(48.0f));
                    layoutParams7.topMargin = activity.dpToPx(10.0f);
                    makeCard.addView(makeButton4, layoutParams7);
                    return;
                }
                return;
            // Opens the editor for the template carried in payload.
            case 1:
                ((MainActivity) target).showTemplateEditor((Template) payload);
                return;
            case 2:
                MainActivity activity2 = (MainActivity) target;
                // When collectSteps returns null, no dialog is shown.
                ArrayList stages2 = activity2.collectSteps((ArrayList) payload, null);
                if (stages2 != null) {
                    // The name field takes at most 200 characters; its starting text is the
                    // standard name only for exactly three steps 写诉状, 提交法院, 胜诉/结案 in that order,
                    // and 新预设模板 otherwise, including when those same steps are reordered.
                    EditText makeEditText = activity2.makeEditText("例如：案件标准流程", true);
                    MainActivity.setMaxLength(makeEditText, 200);
                    // Suggest the standard name only when the steps match the standard case flow.
                    makeEditText.setText(!"案件标准流程".equals(stages2.size() == 3
                            && "写诉状".equals(((Stage) stages2.get(0)).content)
                            && "提交法院".equals(((Stage) stages2.get(1)).content)
                            && "胜诉/结案".equals(((Stage) stages2.get(2)).content)
                            ? "案件标准流程" : suggested) ? "新预设模板" : "案件标准流程");
                    LinearLayout makeCard2 = activity2.makeCard("保存为预设模板", "把当前任务步骤保存为模板；模板会本地持久化并通过后端同步。当前待办标题不会写入模板。");
                    makeCard2.addView(activity2.createLabeledField("模板名称", makeEditText));
                    // The stage count comes from the collected list, not from the task.
                    makeCard2.addView(activity2.makeTextView("将保存 " + stages2.size() + " 个阶段", 13, activity2.getAccentColor(), true));
                    AlertDialog createDialog2 = activity2.createDialog(makeCard2);
                    ViewGroup makeRow2 = activity2.makeRow();
                    makeRow2.addView(activity2.makeButton("取消", activity2.secondaryColor(), activity2.getAccentColor(), new DialogDismissListener(createDialog2, 19)), new LayoutParams(0, activity2.dpToPx(48.0f), 1.0f));
                    LayoutParams layoutParams8 = new LayoutParams(0, activity2.dpToPx(48.0f), 1.0f);
                    layoutParams8.leftMargin = activity2.dpToPx(10.0f);
                    // Save hands the name field, collected steps and dialog to
                    // DialogActionListener2.
                    makeRow2.addView(activity2.makeButton("保存", activity2.primaryColor(), activity2.primaryTextColor(), new DialogActionListener2(activity2, makeEditText, stages2, createDialog2)), layoutParams8);
                    makeCard2.addView(makeRow2);
                    return;
                }
                return;
            case 3:
                MainActivity activity3 = (MainActivity) target;
                // Reads auto_check (true when unset) and stores its negation; apply updates the
                // in-memory preferences at once, so the reread below labels the button with the
                // value just written.
                boolean enabled = !((SharedPreferences) activity3.loader.prefs.store).getBoolean("auto_check", true);
                ((SharedPreferences) activity3.loader.prefs.store).edit().putBoolean("auto_check", enabled).apply();
                ((Button) payload).setText("自动检查：" + (activity3.loader != null && ((SharedPreferences) activity3.loader.prefs.store).getBoolean("auto_check", true) ? "开" : "关"));
                return;
            case 4:
                MainActivity activity4 = (MainActivity) target;
                // Copies the conflict text from payload, then confirms with a short toast.
                activity4.copyToClipboard("摸鱼大师同步冲突", (String) payload, false);
                Toast.makeText(activity4, "冲突详情已复制", Toast.LENGTH_SHORT).show();
                return;
            case 5:
                MainActivity activity5 = (MainActivity) target;
                LoginResult loginResult = (LoginResult) payload;
                // Sends the login result's code to its target number.
                activity5.sendSms(loginResult.targetNumber, loginResult.code, "");
                return;
            default:
                // Any other code expects a SalarySummaryView; with no updateStore the click does
                // nothing, otherwise its store is used as the activity.
                UpdateVerifier paletteGroup = ((SalarySummaryView) target).updateStore;
                if (paletteGroup != null) {
                    Deduction deduction = (Deduction) payload;
                    MainActivity activity6 = (MainActivity) paletteGroup.store;
                    LinearLayout makeCard3 = activity6.makeCard("扣款记录", "");
                    makeCard3.addView(activity6.makeTextView(deduction.date + " · " + deduction.reason, 17, activity6.getThemeTextColor(), true));
                    makeCard3.addView(activity6.makeTextView("扣款 " + PlanStore.formatMoney(deduction.amount), 15, -1810355, true));
                    // Edit uses mode 1 and delete uses mode 2 of DeductionActionListener, both on
                    // the same deduction and dialog.
                    AlertDialog createDialog3 = activity6.createDialog(makeCard3);
                    ViewGroup makeRow3 = activity6.makeRow();
                    makeRow3.addView(activity6.makeButton("关闭", activity6.secondaryColor(), activity6.getAccentColor(), new DialogDismissListener(createDialog3, 25)), new LayoutParams(0, activity6.dpToPx(48.0f), 1.0f));
                    LayoutParams layoutParams9 = new LayoutParams(0, activity6.dpToPx(48.0f), 1.0f);
                    layoutParams9.leftMargin = activity6.dpToPx(10.0f);
                    makeRow3.addView(activity6.makeButton("编辑", activity6.primaryColor(), activity6.primaryTextColor(), new DeductionActionListener(activity6, createDialog3, deduction, 1)), layoutParams9);
                    makeCard3.addView(makeRow3);
                    Button makeButton5 = activity6.makeButton("删除扣款", -1810355, -1, new DeductionActionListener(activity6, createDialog3, deduction, 2));
                    LayoutParams layoutParams10 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity6.dpToPx(48.0f));
                    layoutParams10.topMargin = activity6.dpToPx(10.0f);
                    makeCard3.addView(makeButton5, layoutParams10);
                    return;
                }
                return;
        }
    }
}
