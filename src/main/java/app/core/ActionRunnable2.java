/*
 * Runs one of three deferred actions picked by kind, casting target, arg and arg2 to the types
 * that branch expects. Kind 0 applies a pulled snapshot to MainActivity, kind 1 records a failed
 * pull, and any other kind turns an update check result into a saved status line and a state
 * applied to the AppUpdater. The two activity branches first check the captured AccountState with
 * SessionManager and drop the result if it is no longer valid. The notify flag decides whether a
 * toast or notice is shown.
 */
package app.core;

import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

public final class ActionRunnable2 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;
    public final Object arg2;
    public final boolean notify;

    public ActionRunnable2(Object target, Object arg, Object arg2, boolean notify, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.arg2 = arg2;
        this.notify = notify;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                // A rejected session ends the task before the activity is touched, so neither the
                // error text nor the UI changes.
                if (!SessionManager.isSessionValid((AccountState) arg)) return;
                boolean imported = activity.restoreSnapshot((String) arg2);
                // The stored error is reset whether or not anything was imported; only the failure
                // branch sets it.
                activity.settings.lastErrorCode = "";
                // Views are refreshed only when restoreSnapshot reported an import. The adapter
                // and repository may be null, and are skipped then.
                if (imported) {
                    activity.scheduleFollowUp();
                    if (activity.adapter != null) activity.adapter.refresh();
                    if (activity.repository != null) activity.repository.refresh();
                    activity.refreshSyncButton();
                }
                if (notify) Toast.makeText(activity, imported ? "已拉取后端快照" : "后端暂无数据", Toast.LENGTH_SHORT).show();
                // An empty or broken remote snapshot must not stop fresh
                // local data from being uploaded.
                activity.triggerBackgroundSync("after_snapshot");
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                if (!SessionManager.isSessionValid((AccountState) arg)) return;
                // The exception in arg2 becomes the stored error text, which the long toast then
                // shows after a "pull failed" prefix.
                activity.settings.lastErrorCode = MainActivity.exceptionMessage((Exception) arg2);
                activity.scheduleFollowUp();
                if (notify) Toast.makeText(activity, "拉取失败：" + activity.settings.lastErrorCode, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                AppUpdater updater = (AppUpdater) target;
                UpdateVerifier prefs = updater.prefs;
                // The resume flag is consumed before branching, so every result clears it, but
                // only the plain new-version branch acts on it.
                boolean resumeInstall = prefs.consumeResumeFlag();
                PageResult result = (PageResult) arg2;
                // The result count goes through ViewUtils.minusOne, and that value picks the
                // branch, as the saved status texts show: 0 is already up to date, 2 needs manual
                // install, 3 is unsupported on this system, 4 was skipped, and anything else is a
                // normal new version.
                int current = ViewUtils.minusOne(result.count);
                UpdateManifest remote = (UpdateManifest) arg;
                boolean showNotice = notify;
                // With no newer version, the state code depends on showNotice (3 with a notice,
                // otherwise 1) and no byte size is passed.
                if (current == 0) {
                    prefs.saveStatus("已是最新版本");
                    updater.applyState(
                            updater.buildState(
                                    showNotice ? 3 : 1,
                                    remote,
                                    result.items,
                                    0L,
                                    0L,
                                    null,
                                    showNotice
                            )
                    );
                    break;
                }
                String version = remote.displayVersion;
                switch (current) {
                    // Only the two new-version branches pass remote.apkBytes to buildState; the
                    // others pass 0.
                    case 2:
                        prefs.saveStatus("发现新版本 " + version + "（需手动安装）");
                        updater.applyState(
                                updater.buildState(5, remote, result.items, 0L, remote.apkBytes, null,
                                        showNotice)
                        );
                        break;
                    case 3:
                        prefs.saveStatus("新版本 " + version + " 不支持本机系统");
                        updater.applyState(
                                updater.buildState(
                                        showNotice ? 6 : 1,
                                        remote,
                                        result.items,
                                        0L,
                                        0L,
                                        null,
                                        showNotice
                                )
                        );
                        break;
                    case 4:
                        prefs.saveStatus("已跳过 " + version);
                        updater.applyState(
                                updater.buildState(1, remote, result.items, 0L, 0L, null, showNotice)
                        );
                        break;
                    default:
                        prefs.saveStatus("发现新版本 " + version);
                        updater.applyState(
                                updater.buildState(4, remote, result.items, 0L, remote.apkBytes, null,
                                        showNotice)
                        );
                        // Installation resumes automatically only if a resume was flagged and the
                        // system still lets this app request package installs.
                        if (resumeInstall && updater.context.getPackageManager().canRequestPackageInstalls()) {
                            updater.startInstall();
                        }
                        break;
                }
                break;
            }
        }
    }
}
