/*
 * Confirms one of two actions on a task from a dialog: mode 0 completes the task's first pending
 * stage, and any other mode deletes the task. Both paths first check the captured session with
 * SessionManager.isSessionValid and skip a task whose localId has an entry in
 * cacheStore.pendingCommands. A skipped task only gets the dialog dismissed. A change takes a JSON
 * copy of the task before mutating it and hands that copy to recordUndo. Then scheduleFollowUp,
 * queueLogEvent and scheduleAutoSync run, and the adapter is refreshed when present. Deletion also
 * stores a CaseSnapshot in deletedTasks and works out which cloud upserts and deletes that
 * snapshot still needs.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

import org.json.JSONObject;

public final class TaskConfirmClick implements View.OnClickListener {
    public final MainActivity activity;
    public final AccountState session;
    public final Task task;
    public final AlertDialog dialog;
    public final int mode;

    public TaskConfirmClick(MainActivity activity, AccountState session, Task task, AlertDialog dialog, int mode) {
        this.activity = activity; this.session = session; this.task = task; this.dialog = dialog; this.mode = mode;
    }

    @Override public final void onClick(View v) {
        if (mode==0) {
            // Complete the current stage.
            if (SessionManager.isSessionValid(session)) {
                PlanStore settings = activity.settings;
                // Completion proceeds only for a task still in the list; otherwise control falls
                // through to the plain dismiss at the end.
                if (settings.tasks.contains(task)) {
                    SyncQueue history = settings.cacheStore;
                    // Tasks with an entry in pendingCommands, keyed by label, are left untouched. The
                    // dialog is then dismissed without a message.
                    if (!history.pendingCommands.containsKey(task.localId)) {
                        if (!task.paused) {
                            // Current is the stage that would be completed. Null means no stage is
                            // pending, which leads to the toast below.
                            Stage current = PlanStore.firstPendingStage(task);
                            if (current!=null) {
                                ArrayList stages = task.stages;
                                // Next is the index after current. With three stages and current
                                // at index 1, next is 2 and that stage's dueDate is checked. With
                                // current at index 2, next is 3, so the check is skipped for the
                                // last stage.
                                int next = stages.indexOf(current)+1;
                                // The next stage must have a non-empty dueDate before the current
                                // one can complete. Otherwise the toast asks for an edit and the
                                // dialog stays open.
                                if (next<stages.size()) {
                                    String nextSpec = ((Stage) stages.get(next)).dueDate;
                                    if (nextSpec==null || nextSpec.isEmpty()) { Toast.makeText(activity,"下一阶段 DDL 为空，先编辑补上", Toast.LENGTH_SHORT).show(); return; }
                                }
                                Stage done;
                                // The paused, membership and pending-stage tests are run again and
                                // done is looked up afresh. Done is non-null only when all of them
                                // still hold here.
                                if (!task.paused && settings.tasks.contains(task) && (done = PlanStore.firstPendingStage(task))!=null) {
                                    // Old is taken before completedDate is set, so the undo entry
                                    // holds the task as it was before completion.
                                    final JSONObject old = SyncQueue.toJson(task);
                                    // The stage is stamped with the date formatDateOffset(0)
                                    // returns. RefreshFinishedFlag then updates task.done, which
                                    // picks the toast text below.
                                    done.completedDate=PlanStore.formatDateOffset(0); PlanStore.refreshFinishedFlag(task);
                                    history.recordUndo(settings,"完成阶段",old,task);
                                } else {
                                    done = null;
                                }
                                // The signature is built after the stamp, so the log event carries
                                // the completed state. TrackStageChange is told of the stage
                                // before the log event and auto-sync are queued.
                                if (done!=null) { String signature = MainActivity.buildStageSignature(task,done); settings.trackStageChange(task,done); activity.scheduleFollowUp(); activity.queueLogEvent("task_stage", done.localId, "stage_completed", signature); activity.scheduleAutoSync(); }
                                else activity.scheduleFollowUp();
                                // Task.done reflects refreshFinishedFlag, so the toast reports
                                // that all stages are done when the last pending stage was just
                                // completed.
                                Toast.makeText(activity, task.done ? "全部阶段已完成" : "已完成当前阶段", Toast.LENGTH_SHORT).show(); if (activity.adapter!=null) activity.adapter.refresh(); dialog.dismiss();
                                return;
                            }
                        }
                        // An archived task or one with no pending stage has no stage to complete,
                        // so the dialog closes.
                        Toast.makeText(activity, task.paused ? "待办已暂停" : "全部阶段已完成", Toast.LENGTH_SHORT).show();
                        // This dismiss also covers a paused task, which never reaches the stage
                        // lookup.
                        dialog.dismiss();
                        return;
                    }
                }
            }
            // Reached for an invalid session, a task no longer in the list, or a task with a
            // pending command; nothing is changed.
            dialog.dismiss();
        } else {
            // Delete the task, keeping it in the recently deleted list.
            if (SessionManager.isSessionValid(session)) {
                PlanStore settings = activity.settings;
                // A task with a pending command keyed by its localId is not deleted and the dialog
                // just closes.
                if (!settings.cacheStore.pendingCommands.containsKey(task.localId)) {
                    // Label keeps the id so the cleanup below can still look up records after the
                    // task has left the list.
                    String label = task.localId;
                    // The signature, server id and revision are read before the task leaves the
                    // list. They are used after removal.
                    String signature = MainActivity.toJson(task);
                    String oldServerId = task.serverId; int oldRevision = task.revision;
                    ArrayList tasks = settings.tasks;
                    // Contains decides whether a snapshot and undo entry are made. A task already
                    // gone from the list ends with the not-found toast.
                    boolean contains = tasks.contains(task);
                    HashSet dirty = settings.dirtyStageIds;
                    HashSet created = settings.completedStageIds;
                    HashSet pending = settings.pendingCaseIds;
                    SyncQueue history = settings.cacheStore;
                    boolean removed;
                    if (!contains) {
                        removed = false;
                    } else {
                        JSONObject old = SyncQueue.toJson(task);
                        CaseSnapshot entry = new CaseSnapshot();
                        entry.task = SyncQueue.toJson(task);
                        entry.deletedAt = System.currentTimeMillis();
                        entry.localSnapshot = true;
                        entry.canRestore = true;
                        TreeMap deleted = history.deletedTasks;
                        // Putting the entry replaces any earlier snapshot under the same localId.
                        // Stored is read back so the fields below can be filled in.
                        deleted.put(task.localId, entry);
                        CaseSnapshot stored = (CaseSnapshot) deleted.get(task.localId);
                        String taskServerId = task.serverId;
                        boolean known = true;
                        // A null serverId is treated the same as an empty one.
                        if ((taskServerId == null ? "" : taskServerId).isEmpty()) {
                            // Without a server id the task counts as known only while a task upsert
                            // is queued for it.
                            known = false;
                            for (Object value : history.submittedMutations.values()) {
                                JSONObject op = (JSONObject) value;
                                if ("task".equals(op.optString("entityType"))
                                        && "upsert".equals(op.optString("operation"))
                                        && label.equals(op.optString("entityLocalId"))) {
                                    known = true;
                                    break;
                                }
                            }
                        }
                        // NeedsCloudDelete is true when the task has a server id. Without one, it
                        // is true only while submittedMutations holds a task upsert for this
                        // localId.
                        stored.needsCloudDelete = known;
                        if (known) {
                            // PendingTaskUpsert records whether the task's id was in
                            // pendingCaseIds at the moment of deletion.
                            stored.pendingTaskUpsert = pending.contains(task.localId);
                            // Both live stages and undoStages are scanned, so stages kept for undo
                            // also get their outstanding work recorded.
                            ArrayList all = new ArrayList<>(task.stages);
                            all.addAll(task.undoStages);
                            for (Stage stage : (ArrayList<Stage>) all) {
                                String serverId = stage.serverId == null ? "" : stage.serverId;
                                // A stage with no server id and deleted false goes only into
                                // pendingStageUpserts. A dirty stage with a server id also only
                                // upserts. A stage that isNew, because it is in completedStageIds
                                // or is deleted with no server id, goes into both lists.
                                boolean isNew = created.contains(stage.localId) || (stage.deleted && serverId.isEmpty());
                                if (dirty.contains(stage.localId) || serverId.isEmpty() || isNew) {
                                    stored.pendingStageUpserts.add(stage.localId);
                                }
                                if (isNew) {
                                    stored.pendingStageDeletes.add(stage.localId);
                                }
                            }
                        }
                        // The undo entry gets null as the new state and is recorded before the
                        // task leaves the list.
                        history.recordUndo(settings,"删除待办",old,null);
                        // Removed is the list's own remove result and gates all of the cleanup and
                        // logging below.
                        removed = tasks.remove(task);
                    }
                    if (removed) {
                        // Cleanup is keyed by label, so a blank localId skips it, but the task is
                        // still logged and the view refreshed.
                        if (!PlanStore.isBlank(label)) {
                            // OldSnapshot is looked up again after recordUndo and the removal.
                            CaseSnapshot oldSnapshot = (CaseSnapshot) history.deletedTasks.get(label);
                            HashMap noteOverrides = settings.caseNoteOverrides;
                            HashMap dueOverrides = settings.caseDueOverrides;
                            HashSet doneIds = settings.doneCaseIds;
                            HashSet skippedIds = settings.skippedCaseIds;
                            if (oldSnapshot!=null) {
                                // A snapshot that still needs an unconfirmed cloud delete keeps
                                // the task's ids and calls collectPending. Otherwise every per-id
                                // record for label is dropped, and each stage of the stored copy
                                // is forgotten.
                                if (oldSnapshot.needsCloudDelete && !oldSnapshot.confirmed) {
                                    history.collectPending(settings);
                                } else {
                                    pending.remove(label); doneIds.remove(label); skippedIds.remove(label); dueOverrides.remove(label); noteOverrides.remove(label);
                                    // The stages come from parsing the snapshot's JSON rather than
                                    // from the removed task object.
                                    Task oldTask = SyncQueue.parseTask(oldSnapshot.task);
                                    for (Stage st : oldTask.stages) settings.forgetStage(st);
                                    for (Stage st : oldTask.undoStages) settings.forgetStage(st);
                                }
                                settings.touchRevision();
                            } else {
                                // Without a snapshot, the old server id (empty if null) and the
                                // revision floored at zero (-3 becomes 0) go into the override
                                // maps under label.
                                dueOverrides.put(label,oldServerId==null?"":oldServerId); noteOverrides.put(label,Math.max(0,oldRevision));
                                pending.remove(label);
                                Task parsed = settings.findCase(label);
                                if (parsed!=null) {
                                    HashSet blank = settings.blankStageIds;
                                    HashMap doneMap = settings.stageCaseIdMap;
                                    HashMap completedMap = settings.stageCaseNameMap;
                                    HashMap noteMap = settings.stageNoteMap;
                                    HashMap moneyMap = settings.stageMoneyMap;
                                    // Every stage id of the found task, live and undo, is cleared
                                    // from the dirty, blank and completed sets and from the four
                                    // per-stage maps.
                                    for (Stage s : parsed.stages) { dirty.remove(s.localId); blank.remove(s.localId); created.remove(s.localId); doneMap.remove(s.localId); completedMap.remove(s.localId); noteMap.remove(s.localId); moneyMap.remove(s.localId); }
                                    for (Stage s : parsed.undoStages) { dirty.remove(s.localId); blank.remove(s.localId); created.remove(s.localId); doneMap.remove(s.localId); completedMap.remove(s.localId); noteMap.remove(s.localId); moneyMap.remove(s.localId); }
                                }
                                // If label was in doneCaseIds it is removed from both sets;
                                // otherwise it is added to skippedCaseIds.
                                if (doneIds.remove(label)) skippedIds.remove(label); else skippedIds.add(label); settings.touchRevision();
                            }
                        }
                        // The logged signature was taken before removal, so the event still
                        // describes the deleted task.
                        activity.scheduleFollowUp(); activity.queueLogEvent("task", label, "task_deleted", signature); activity.scheduleAutoSync(); if(activity.adapter!=null) activity.adapter.refresh(); Toast.makeText(activity,"已删除待办", Toast.LENGTH_SHORT).show();
                    } else Toast.makeText(activity,"这条待办已经不存在", Toast.LENGTH_SHORT).show(); dialog.dismiss();
                    return;
                }
            }
            // Reached for an invalid session or a task with a pending command; nothing is deleted.
            dialog.dismiss();
        }
    }
}
