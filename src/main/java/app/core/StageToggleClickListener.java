package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import org.json.JSONObject;

/**
 * Button on the task detail sheet for one step. Mode 0 cancels an open step (it moves to the
 * task's cancelled list and its cloud copy is queued for deletion); mode 1 puts a cancelled step
 * back at its old position.
 */
public final class StageToggleClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Task task;
    public final Stage stage;
    public final AlertDialog dialog;
    public final int mode;

    public StageToggleClickListener(MainActivity activity, Task task, Stage stage, AlertDialog dialog, int mode) {
        this.activity = activity;
        this.task = task;
        this.stage = stage;
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        Task task = this.task;
        Stage stage = this.stage;
        PlanStore settings = activity.settings;
        // A sheet left open after the task was deleted, or while an undo/restore for it waits for
        // sync, only closes.
        if (!settings.tasks.contains(task) || settings.cacheStore.pendingCommands.containsKey(task.localId)) {
            dialog.dismiss();
            return;
        }
        // Snapshot before any change, for the undo entry.
        JSONObject old = SyncQueue.toJson(task);
        String event;
        if (mode == 0) {
            if (stage.hasCompletedDate()) {
                Toast.makeText(activity, "已完成步骤不能取消", Toast.LENGTH_SHORT).show();
                return;
            }
            // Like the step form, a task keeps at least one step.
            if (task.stages.contains(stage) && task.stages.size() <= 1) {
                Toast.makeText(activity, "至少保留一步", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!PlanStore.cancelStage(task, stage)) {
                dialog.dismiss();
                Toast.makeText(activity, "这个步骤已经不存在", Toast.LENGTH_SHORT).show();
                return;
            }
            settings.markStageDeleted(task, stage);
            settings.cacheStore.recordUndo(settings, "取消步骤", old, task);
            event = "stage_cancelled";
        } else {
            if (!task.undoStages.remove(stage)) {
                dialog.dismiss();
                Toast.makeText(activity, "这个步骤已经不存在", Toast.LENGTH_SHORT).show();
                return;
            }
            // Back to the index it had when cancelled; no index, or one past the end, appends.
            int index = stage.sortOrderHint;
            task.stages.add(index >= 0 && index < task.stages.size() ? index : task.stages.size(), stage);
            stage.deleted = false;
            settings.unmarkStageDeleted(task, stage);
            PlanStore.refreshFinishedFlag(task);
            settings.cacheStore.recordUndo(settings, "恢复步骤", old, task);
            event = "stage_restored";
        }
        String signature = MainActivity.buildStageSignature(task, stage);
        activity.scheduleFollowUp();
        MainActivity.queueLogEvent("task_stage", stage.localId, event, signature);
        activity.scheduleAutoSync();
        if (activity.adapter != null) activity.adapter.refresh();
        dialog.dismiss();
        Toast.makeText(activity, mode == 0 ? "已取消步骤" : "已恢复步骤", Toast.LENGTH_SHORT).show();
    }
}
