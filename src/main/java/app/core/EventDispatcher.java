/*
 * Dispatches a session entry by mode. Mode 0 runs a UI update on the activity, directly when
 * already on the main thread and otherwise posted to its handler. Any other mode asks the
 * application's scheduler for a sync, but only when the session manager is initialized and the
 * entry is logged in.
 */
package app.core;

import android.content.ContextWrapper;
import android.os.Looper;

import fun.welnotix.moyumaster.MainActivity;
import fun.welnotix.moyumaster.MoyuMasterApplication;

public final class EventDispatcher {
    public final int mode;
    public final ContextWrapper context;

    public EventDispatcher(ContextWrapper context, int n) {
        this.mode = n;
        this.context = context;
    }

    public final void dispatch(SessionKey entry) {
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.context;
                Runnable r = new UiRunnable(activity, entry, 6);
                if (Looper.myLooper() == Looper.getMainLooper()) r.run();
                else activity.mainHandler.post(r);
                return;
            }

            default: {
                MoyuMasterApplication app = (MoyuMasterApplication) this.context;
                PlanStore state = SessionManager.state;
                boolean initialized;
                // The flag is read under the SessionManager class monitor, and the sync request
                // then runs outside it.
                synchronized (SessionManager.class) {
                    initialized = SessionManager.initialized;
                }
                if (initialized && entry.loggedIn) {
                    app.syncScheduler.requestSync();
                }
            }
        }
    }
}
