/*
 * Save handler for the task edit dialog. It closes the dialog without saving if the session is
 * invalid, the task is gone, or a command is pending for the task. Otherwise it checks the edited
 * stages and refuses to drop a completed stage. It marks dropped stages as deleted, writes the
 * title, note, reminder and stages back, and records an undo entry. Last it tracks new and changed
 * stages, queues the task, logs the change, schedules a sync, refreshes the list and closes the
 * dialog.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/** 任务编辑对话框的保存按钮。 */
public final class TaskSaveListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AccountState account;
    public final Task task;
    public final AlertDialog dialog;
    public final ArrayList steps;
    public final EditText nameInput;
    public final EditText noteInput;
    public final TextView reminderView;

    public TaskSaveListener(MainActivity activity, AccountState account, Task task, AlertDialog dialog,
                     ArrayList steps, EditText nameInput, EditText noteInput, TextView reminderView) {
        this.activity = activity;
        this.account = account;
        this.task = task;
        this.dialog = dialog;
        this.steps = steps;
        this.nameInput = nameInput;
        this.noteInput = noteInput;
        this.reminderView = reminderView;
    }

    @Override
    public void onClick(View clicked) {
        MainActivity self = activity;
        // A pending command for the task's local id also blocks the edit, so it cannot race a
        // queued change.
        if (!SessionManager.isSessionValid(account) || !self.settings.tasks.contains(task)
                || self.settings.cacheStore.pendingCommands.containsKey(task.localId)) {
            dialog.dismiss();
            return;
        }

        // 先收集并校验编辑后的阶段；校验失败时对话框保持打开。
        ArrayList<Stage> nextStages = self.collectSteps(steps, task);
        if (nextStages == null) return;

        // This snapshot is taken before any stage is marked deleted, and it later becomes the undo
        // request.
        JSONObject oldTask = SyncQueue.toJson(task);
        ArrayList<Stage> currentStages = task.stages;
        // 修改（不是删除）旧阶段是允许的；
        // 只有真正删除已完成阶段才禁止。
        ArrayList<Stage> oldStages = new ArrayList<Stage>(currentStages);
        ArrayList nextStageIds = new ArrayList();
        for (Stage stage : nextStages) nextStageIds.add(stage.localId);
        // The whole list is checked before any stage is marked deleted, so one completed stage
        // blocks the save with nothing changed.
        for (Stage stage : oldStages) {
            if (!nextStageIds.contains(stage.localId) && stage.hasCompletedDate()) {
                Toast.makeText(self, "已完成步骤不能取消", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Removed stages that cancelStage accepts are marked deleted.
        for (Stage stage : oldStages) {
            // Only stages that cancelStage accepts are marked deleted. Any other dropped stage
            // just leaves the list.
            if (!nextStageIds.contains(stage.localId) && PlanStore.cancelStage(task, stage)) {
                self.settings.markStageDeleted(task, stage);
            }
        }
        String nextName = nameInput.getText().toString();
        String note = noteInput.getText().toString();
        boolean remind = MainActivity.isTagTrue(reminderView);
        // 任务已不在列表中时不写回编辑内容。
        if (self.settings.tasks.contains(task)) {
            JSONObject beforeEdit = SyncQueue.toJson(task);
            // Blank text gets a fallback value, so a name of only spaces becomes the untitled
            // default.
            String trimmedName = nextName == null ? "" : nextName.trim();
            String trimmedNote = note == null ? "" : note.trim();
            task.title = trimmedName.isEmpty() ? "未命名待办" : trimmedName;
            task.subtitle = trimmedNote.isEmpty() ? "暂无备注" : trimmedNote;
            task.urgent = remind;
            currentStages.clear();
            currentStages.addAll(nextStages);
            // The task always keeps at least one stage. An empty edit gets a default stage with a
            // date offset of 0.
            if (currentStages.isEmpty()) {
                currentStages.add(new Stage(0.0, "默认阶段", PlanStore.formatDateOffset(0)));
            }
            PlanStore.refreshFinishedFlag(task);
            self.settings.cacheStore.recordUndo(self.settings, "编辑任务", beforeEdit, task);
        }
        // 撤销栈顶记录的请求改为编辑前的快照。
        ((RequestRecord) self.settings.cacheStore.undoEntries.get(0)).request = oldTask;
        // 按 localId 对比新旧阶段：新增的和有改动的分别记录。
        for (Stage stage : currentStages) {
            Stage oldStage = null;
            for (Stage candidate : oldStages) {
                if (candidate.localId.equals(stage.localId)) {
                    oldStage = candidate;
                    break;
                }
            }
            // Stages absent before are new and start as not done.
            if (oldStage == null) {
                self.settings.unmarkStageDeleted(task, stage);
            } else if (stage == null || !safeEquals(oldStage.content, stage.content)
                    || !safeEquals(oldStage.dueDate, stage.dueDate)
                    || !(Math.abs(oldStage.commissionAmount - stage.commissionAmount) < 0.0001)
                    || oldStage.sortOrderHint != stage.sortOrderHint
                    || !safeEquals(oldStage.completedDate, stage.completedDate)) {
                self.settings.trackStageChange(task, stage);
            }
        }
        // The task id is queued before the log and the auto-sync, so the sync that runs can
        // include this task.
        self.settings.queuePendingId(task.localId);
        self.scheduleFollowUp();
        MainActivity.queueLogEvent("task", task.localId, "task_structure_updated", MainActivity.toJson(task));
        self.scheduleAutoSync();
        if (self.adapter != null) self.adapter.refresh();
        dialog.dismiss();
        Toast.makeText(self, "已保存修改", Toast.LENGTH_SHORT).show();
    }

    /** null 按空字符串比较。 */
    private static boolean safeEquals(String left, String right) {
        // A null value and an empty string count as equal on either side.
        return (left == null ? "" : left).equals(right == null ? "" : right);
    }
}
