/*
 * Handles one button click for several MainActivity dialogs, with the branch picked by mode. Mode
 * 0 starts a MainTaskRunnable of kind 3 after a typed confirmation phrase. Mode 1 restores from a
 * snapshot, modes 2 and 3 hand fields to requestAgentToken and attemptLogin, mode 4 flips a
 * toggle, mode 5 fills step rows from a template and mode 6 saves a template. Any other mode
 * undoes a recorded request. The three Object fields change type with mode and are cast inside
 * each case, so every constructor call must pair a mode with the types its case expects.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class DialogActionListener2 implements View.OnClickListener {
    /**
     * Values 0 to 6 each have their own case; every other value takes the undo branch.
     */
    public final int mode;
    public final MainActivity activity;
    public final Object payload;
    public final Object dialog;
    public final Object input;

    /**
     * Fits modes whose payload is an AccountState. dialog is typed KeyEvent.Callback, which Dialog
     * implements, but the cases cast it to AlertDialog.
     */
    public DialogActionListener2(final MainActivity activity, final AccountState payload, final KeyEvent.Callback dialog, final Object input, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
        this.dialog = dialog;
        this.input = input;
    }

    /**
     * The argument order differs from the first constructor: the view comes second and is stored
     * as input, and payload comes last.
     */
    public DialogActionListener2(final MainActivity activity, final View input, final Object dialog, final Object payload, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.dialog = dialog;
        this.payload = payload;
    }

    /**
     * Fixes mode 6: the EditText holds the template name and the list becomes the template's
     * content.
     */
    public DialogActionListener2(final MainActivity activity, final EditText input, final ArrayList payload, final AlertDialog dialog) {
        this.mode = 6;
        this.activity = activity;
        this.input = input;
        this.payload = payload;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        final MainActivity activity = this.activity;
        final Object payload = this.payload;
        final Object dialog = this.dialog;
        final Object input = this.input;
        switch (this.mode) {
            // Java picks a case by its label, not by its position, so this block runs only for
            // modes other than 0 to 6; it undoes the RequestRecord held in input.
            default:
            {
                final boolean sessionValid = SessionManager.isSessionValid((AccountState) payload);
                final Dialog alertDialog = (AlertDialog) dialog;
                // An invalid session just closes the dialog, with no change and no message.
                if (!sessionValid) {
                    alertDialog.dismiss();
                } else {
                    final boolean syncing = activity.syncing;
                    final PlanStore settings = activity.settings;
                    final SyncQueue sync = settings.cacheStore;
                    final RequestRecord record = (RequestRecord) input;
                    final boolean saved;
                    // matchesUndoSnapshot guards the whole undo: when it fails, nothing is written
                    // and the long toast below is shown.
                    if (!sync.matchesUndoSnapshot(settings, record)) {
                        saved = false;
                    } else {
                        final String localId = record.request.optString("localId");
                        // A record with no response is restored locally from its snapshot, and
                        // saved takes the result of that restore.
                        if (record.response == null) {
                            saved = settings.restoreFromSnapshot(localId);
                        } else {
                            final Task task = settings.findCase(localId);
                            // The task is rewritten locally only when it has no server id and no
                            // sync is running; otherwise the undo is queued as a RecoverTask.
                            if (PlanStore.isBlank(task.serverId) && !syncing) {
                                final Task restored = SyncQueue.parseTask(record.request);
                                final ArrayList tasks = settings.tasks;
                                // task must be an element of tasks, because set throws when
                                // indexOf returns -1; the restored task takes over the same list
                                // position.
                                tasks.set(tasks.indexOf(task), restored);
                                sync.undoEntries.remove(record);
                                // The stages of the replaced task are forgotten, not those of the
                                // restored one.
                                for (Stage stage : task.stages) {
                                    settings.forgetStage(stage);
                                }
                                settings.queuePendingId(localId);
                            } else {
                                final RecoverTask recoverTask = new RecoverTask();
                                recoverTask.type = "undo";
                                recoverTask.localId = task.localId;
                                recoverTask.remoteId = task.serverId;
                                recoverTask.version = task.revision;
                                try {
                                    // expected carries the current task state and restore carries
                                    // the earlier request, so the command holds both sides of the
                                    // undo.
                                    recoverTask.payload = new JSONObject().put("expected", SyncQueue.toJson(task)).put("restore", record.request);
                                }
                                catch (Exception cause) {
                                    // JSONObject.put declares a checked JSONException, which is
                                    // rethrown here as an unchecked exception.
                                    throw new IllegalStateException(cause);
                                }
                                recoverTask.sourceTaskId = record.requestId;
                                // The command is keyed by the task's localId, and sourceTaskId
                                // links it back to the record being undone.
                                sync.pendingCommands.put(recoverTask.localId, recoverTask);
                                settings.touchRevision();
                            }
                            saved = true;
                        }
                    }
                    if (!saved) {
                        Toast.makeText(activity, "\u4efb\u52a1\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u4e0d\u80fd\u8986\u76d6\u65b0\u7f16\u8f91", Toast.LENGTH_LONG).show();
                    } else {
                        // Undo and snapshot restore share this follow-up: reschedule, refresh
                        // whichever views exist, close the dialog, then show a short toast.
                        activity.scheduleFollowUp();
                        activity.scheduleAutoSync();
                        final HomeView adapter = activity.adapter;
                        if (adapter != null) {
                            adapter.refresh();
                        }
                        final SalarySummaryView repository = activity.repository;
                        if (repository != null) {
                            repository.refresh();
                        }
                        alertDialog.dismiss();
                        Toast.makeText(activity, "\u64a4\u9500\u5df2\u4fdd\u5b58\uff0c\u7b49\u5f85\u540c\u6b65\u786e\u8ba4", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case 6: {
                // The name is trimmed but not checked for emptiness, so an empty name is matched
                // or saved as it is.
                final String name = ((EditText) input).getText().toString().trim();
                final PlanStore settings = activity.settings;
                final Iterator iterator2 = settings.templates.iterator();
                Template template;
                // Linear search: template ends up as the first entry with an equal name, or null
                // once the iterator runs out.
                do {
                    if (!iterator2.hasNext()) {
                        template = null;
                        break;
                    }
                    template = (Template) iterator2.next();
                } while (!name.equals(template.name));
                final ArrayList list = (ArrayList) payload;
                if (template == null) {
                    final Template created = new Template(name, list);
                    // A new template is inserted at index 0 of templates.
                    settings.templates.add(0, created);
                    activity.createTaskTemplate(created);
                } else {
                    // An existing template with that name is updated in place rather than added a
                    // second time.
                    settings.updateTemplate(template, name, list);
                    activity.updateTaskTemplate(template);
                }
                ((AlertDialog) dialog).dismiss();
                Toast.makeText(activity, "\u9884\u8bbe\u6a21\u677f\u5df2\u4fdd\u5b58", Toast.LENGTH_SHORT).show();
                return;
            }
            case 5: {
                final LinearLayout layout = (LinearLayout) input;
                final Template template = (Template) payload;
                final ArrayList list = (ArrayList) dialog;
                // Both the row views and the list passed as dialog are cleared first, so rows from
                // an earlier template do not remain.
                layout.removeAllViews();
                list.clear();
                final ArrayList stages = PlanStore.copyStages(template.stages, true);
                // A template with no stages still produces one row: a placeholder Stage with value
                // 0.0 and today's date.
                if (stages.isEmpty()) {
                    stages.add(new Stage(0.0, "\u586b\u5199\u9636\u6bb5", MainActivity.todayDate()));
                }
                for (Stage stage : (ArrayList<Stage>) stages) {
                    list.size();
                    activity.addStepRow(layout, list, stage);
                }
                Toast.makeText(activity, "\u5df2\u5957\u7528\u9884\u8bbe\u6a21\u677f\uff1a" + template.name, Toast.LENGTH_SHORT).show();
                break;
            }
            case 4: {
                final TextView toggle = (TextView) input;
                // Passes the inverse of the current tag flag, so each click flips the toggle.
                activity.styleToggle(toggle, !MainActivity.isTagTrue(toggle), (String) dialog, (String) payload);
                break;
            }
            case 3: {
                activity.attemptLogin((EditText) input, (EditText) dialog, (Button) payload);
                break;
            }
            case 2: {
                activity.requestAgentToken((AccountState) payload, (LinearLayout) dialog, (EditText) input);
                break;
            }
            case 1: {
                final boolean sessionValid = SessionManager.isSessionValid((AccountState) payload);
                final Dialog alertDialog = (AlertDialog) dialog;
                if (!sessionValid) {
                    alertDialog.dismiss();
                } else {
                    // The map entry's key is the id handed to restoreFromSnapshot.
                    final String name = (String) ((Map.Entry) input).getKey();
                    final PlanStore settings2 = activity.settings;
                    if (!settings2.restoreFromSnapshot(name)) {
                        // lastErrorCode selects one of two long messages: a snapshot conflict gets
                        // its own text, and any other failure gets the general one.
                        Toast.makeText(activity,
                                "recovery_snapshot_conflict".equals(settings2.lastErrorCode)
                                ? "\u4e91\u7aef\u5220\u9664\u5feb\u7167\u4e0e\u672c\u673a\u8bb0\u5f55\u4e0d\u540c\uff0c\u5df2\u4fdd\u7559\u672c\u673a\u5feb\u7167"
                                : "\u5f53\u524d\u8bb0\u5f55\u4e0d\u53ef\u5b8c\u6574\u6062\u590d", Toast.LENGTH_LONG).show();
                    } else {
                        activity.scheduleFollowUp();
                        activity.scheduleAutoSync();
                        final HomeView adapter2 = activity.adapter;
                        if (adapter2 != null) {
                            adapter2.refresh();
                        }
                        final SalarySummaryView repository2 = activity.repository;
                        if (repository2 != null) {
                            repository2.refresh();
                        }
                        alertDialog.dismiss();
                        Toast.makeText(activity, "\u6062\u590d\u5df2\u4fdd\u5b58\uff0c\u7b49\u5f85\u540c\u6b65\u786e\u8ba4", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case 0: {
                // Only the exact phrase, after trimming, is accepted; any other text keeps the
                // dialog open and shows a hint toast.
                if ("\u6e05\u7a7a\u4e91\u7aef".equals(((EditText) input).getText().toString().trim())) {
                    ((AlertDialog) dialog).dismiss();
                    // The dialog is already closed here, even when pauseSyncIfSimulated or the
                    // account checks below stop the work.
                    if (!activity.pauseSyncIfSimulated()) {
                        final AccountState accountState = (AccountState) payload;
                        if (accountState != null && accountState.loggedIn && SessionManager.isSessionValid(accountState)) {
                            // The work runs on a new plain thread, so onClick returns at once.
                            new Thread(new MainTaskRunnable(activity, accountState, 3)).start();
                        }
                    }
                    break;
                }
                Toast.makeText(activity, "\u8bf7\u8f93\u5165\u201c\u6e05\u7a7a\u4e91\u7aef\u201d", Toast.LENGTH_LONG).show();
                break;
            }
        }
    }
}
