package fun.welnotix.moyumaster;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.core.EventDispatcher;
import app.core.PeriodicTask;
import app.core.RegistrationSync;
import app.core.SessionManager;

/**
 * Loads the process-wide session, keeps the five-minute flush running while an activity is
 * started, and schedules the app-level background sync on every session change.
 */
public class MoyuMasterApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int startedActivities;
    /** One background worker, reached under both names. */
    public RegistrationSync syncQueue;
    public RegistrationSync syncScheduler;
    private PeriodicTask flush;

    @Override
    public void onCreate() {
        super.onCreate();
        syncQueue = new RegistrationSync(this);
        syncScheduler = syncQueue;
        flush = new PeriodicTask(this, 2);
        registerActivityLifecycleCallbacks(this);
        SessionManager.addListener(new EventDispatcher(this, 1));
        try {
            SessionManager.init(this);
        } catch (RuntimeException e) {
            // The activity retries the load and reports it.
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (++startedActivities == 1) {
            handler.removeCallbacks(flush);
            handler.post(flush);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) startedActivities--;
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
