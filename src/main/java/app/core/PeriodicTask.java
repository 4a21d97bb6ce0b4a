/*
 * Self-rescheduling Runnable with three loops picked by kind, each casting context to its own
 * owner. Kind 0 refreshes the EarningsStatusService notification every 3 seconds. Kind 1 drives
 * MainActivity's once-per-second update and its background cross-fade. Any other kind requests a
 * sync from MoyuMasterApplication every five minutes. A loop ends when a run returns without
 * posting itself again.
 */
package app.core;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ImageView;

import fun.welnotix.moyumaster.EarningsStatusService;
import fun.welnotix.moyumaster.MainActivity;
import fun.welnotix.moyumaster.MoyuMasterApplication;

public final class PeriodicTask implements Runnable {
    public final int kind;
    public final ContextWrapper context;

    public PeriodicTask(ContextWrapper context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                EarningsStatusService service = (EarningsStatusService) context;
                // When strict mode is off, the service removes its ticker, leaves the foreground
                // and stops itself instead of updating the notification.
                if (!SessionManager.state.strictMode) {
                    SessionManager.state.strictMode = false;
                    SessionManager.refresh();
                    service.handler.removeCallbacks(service.ticker);
                    service.stopForeground(1);
                    service.stopSelf();
                    service.handler.postDelayed(this, 3000);
                    break;
                }
                NotificationManager manager = (NotificationManager)
                        service.getSystemService(Context.NOTIFICATION_SERVICE);
                // Notifying with the same fixed id replaces the shown notification rather than
                // adding a new one. A null manager just skips the update.
                if (manager != null) manager.notify(20260709, service.buildNotification());
                service.handler.postDelayed(this, 3000);
                break;
            }
            case 1: {
                MainActivity target = (MainActivity) context;
                // The loop stops when syncing ends; if isSyncReady turns false, cancelRetry runs
                // and the loop stops too.
                if (!target.isSyncing) return;
                if (!target.isSyncReady()) { target.cancelRetry(); return; }
                if (target.activeBackdrop != null) {
                    int mainRes = target.getBackgroundResId();
                    BlurImageLayout backdrop = target.activeBackdrop;
                    // 0 means no image background is active, so nothing changes.
                    if (mainRes != 0) {
                        if (mainRes != backdrop.resId) {
                            // Cross-fade from the old background to the new one.
                            int generation = ++backdrop.detachGeneration;
                            Drawable from = backdrop.getContext().getDrawable(backdrop.resId);
                            Drawable to = backdrop.getContext().getDrawable(mainRes);
                            backdrop.resId = mainRes;
                            Handler handler = backdrop.handler;
                            Runnable settle = backdrop.delayedRefresh;
                            handler.removeCallbacks(settle);
                            backdrop.resetTransition();
                            ImageView imageView = backdrop.imageView;
                            if (from != null && to != null) {
                                // mutate() gives each drawable its own state, so the fade does not
                                // alter other users of the same resource.
                                TransitionDrawable crossFade = new TransitionDrawable(
                                        new Drawable[]{from.mutate(), to.mutate()});
                                crossFade.setCrossFadeEnabled(true);
                                imageView.setImageDrawable(crossFade);
                                crossFade.startTransition(1400);
                                // The follow-up runs 48 ms after the 1400 ms fade ends. Without
                                // both drawables, the image is set directly and delayedRefresh
                                // runs after 160 ms.
                                handler.postDelayed(new BlurRunnable(backdrop, generation, mainRes), 1400 + 48L);
                            } else {
                                imageView.setImageResource(mainRes);
                                handler.postDelayed(settle, 160L);
                            }
                        }
                    }
                }
                target.adapter.updateStatus();
                // Drift-free alignment to the next whole second.
                long nextDelay = 1000L - SystemClock.elapsedRealtime() % 1000L;
                // Example: an elapsedRealtime of 12345 ms gives 655 ms. A remainder of 990 would
                // give 10 ms, which the 16 ms floor raises.
                target.mainHandler.postDelayed(this, Math.max(16L, nextDelay));
                break;
            }
            default: {
                // Repeats every five minutes while the app is in use and the
                // session is initialized.
                MoyuMasterApplication app = (MoyuMasterApplication) context;
                if (app.startedActivities <= 0) return;
                boolean initialized;
                // initialized is read under the SessionManager class lock. The loop ends if no
                // activity is started or the session is not initialized.
                synchronized (SessionManager.class) {
                    initialized = SessionManager.initialized;
                }
                if (!initialized) return;
                app.syncQueue.requestSync();
                app.handler.postDelayed(this, 5 * 60 * 1000L);
                break;
            }
        }
    }
}
