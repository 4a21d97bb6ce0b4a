package app.core;

import android.content.SharedPreferences;

import fun.welnotix.moyumaster.MainActivity;

public final class MainAction implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * This constructor always selects action 1, the refresh path.
     */
    public MainAction(MainActivity activity, BlurImageLayout source) {
        this.action = 1;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                activity.showLoginPage();
                break;
            }
            case 1: {
                // busy is cleared before the refresh calls, so views redrawn here see the idle
                // state.
                activity.busy = false;
                HomeView adapter = activity.adapter;
                if (adapter != null) adapter.refresh();
                SalarySummaryView repository = activity.repository;
                if (repository != null) repository.refresh();
                activity.refreshSyncButton();
                activity.updateSummaryViews();
                activity.refreshNavigation();
                activity.updateSyncState();
                break;
            }
            case 2: {
                activity.maybeStartPendingSync();
                break;
            }
            case 3: {
                activity.showAddTodoDialog();
                break;
            }
            case 4: {
                if (activity.isSafeToUpdate()) {
                    AppUpdater loader = activity.loader;
                    if (loader != null) {
                        loader.checkForUpdate(false);
                    }
                }
                break;
            }
            // Unlike action 4, this also requires the loader's "auto_check" preference, which
            // counts as true when unset. Both actions skip the check when isSafeToUpdate is false
            // or no loader exists.
            case 5: {
                if (activity.isSafeToUpdate()) {
                    AppUpdater loader = activity.loader;
                    if (loader != null && ((SharedPreferences) loader.prefs.store).getBoolean("auto_check", true)) {
                        activity.loader.checkForUpdate(false);
                    }
                }
                break;
            }
            case 6: {
                activity.triggerSync("auto_20s");
                break;
            }
            default:
                activity.finished = false;
        }
    }
}
