/*
 * Runs one deferred UI or background step, picked by kind, with first and second cast to what that
 * step needs. Kinds 0 and 2 animate views into place, 3 ticks the agreement checkbox and sets a
 * shared flag, and 4 restores opacity before chaining another runnable. Kind 5 and the default
 * reapply the top window inset to a view that is still attached. Kind 1 runs a registration sync
 * and always releases its running flag, and kind 6 applies a newer session generation by clearing
 * sync and dialog state.
 */
package app.core;

import android.view.View;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;

import fun.welnotix.moyumaster.MainActivity;

public final class UiRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public UiRunnable(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Sets the percent text, then animates alpha to 1 over 260 ms from whatever alpha the
            // view currently has.
            case 0:
                ((HomeView) first).percentView.setText((String) second);
                ((HomeView) first).percentView.animate().alpha(1.0f).setDuration(260L).start();
                return;
            case 1:
                RegistrationSync sync = (RegistrationSync) first;
                DeviceCredentials credentials = (DeviceCredentials) second;
                // A RuntimeException from the sync is recorded as a failure against the
                // credentials, with their expiry and -1, instead of propagating.
                try {
                    sync.performSync(credentials);
                } catch (RuntimeException e) {
                    sync.recordFailure(credentials, "s_" + credentials.token.value + "_provider_", credentials.expiresAt, -1L);
                } finally {
                    // Release the running flag and run a sync that was requested meanwhile.
                    sync.running.set(false);
                    sync.lastKey = "";
                    if (sync.rerunRequested.getAndSet(false)) {
                        sync.requestSync();
                    }
                }
                return;
            case 2:
                // Starts the view 8 dp lower at 0.9 alpha, then eases it up to rest and full
                // opacity over 420 ms.
                float translationY = ((MainActivity) first).dpToPx(8.0f);
                BlurImageLayout motionView = (BlurImageLayout) second;
                motionView.setTranslationY(translationY);
                motionView.setAlpha(0.9f);
                motionView.animate().translationY(0.0f).alpha(1.0f).setInterpolator(new DecelerateInterpolator(1.35f)).setDuration(420L).start();
                return;
            // Sets the shared flag in element 0 of the array before ticking the box and replacing
            // its text.
            case 3:
                ((boolean[]) first)[0] = true;
                ((CheckBox) second).setChecked(true);
                ((CheckBox) second).setText("已完整阅读并同意《用户协议》《隐私政策》，并理解发送验证短信可能产生运营商通信费用。");
                return;
            // Restores full opacity before running the chained runnable.
            case 4:
                ((View) first).setAlpha(1.0f);
                ((Runnable) second).run();
                return;
            case 5:
                MainActivity activity = (MainActivity) first;
                View content = (View) second;
                // Skips the update when the content view has since been replaced or detached.
                if (content != activity.contentView || !content.isAttachedToWindow()) {
                    return;
                }
                activity.setTopPadding(content, activity.topInset(content.getRootWindowInsets()));
                content.requestApplyInsets();
                return;
            case 6:
                MainActivity activity2 = (MainActivity) first;
                if (!activity2.isSafeToUpdate() || !activity2.isSafeToUpdate()) {
                    return;
                }
                SessionKey state = (SessionKey) second;
                CursorHolder throttle = activity2.backgroundTask;
                long generation = state.version;
                // Ignore results older than the newest one already applied.
                synchronized (throttle) {
                    // With cursor 5, a state with version 4 or 5 returns here, while version 6
                    // sets cursor to 6 and continues; the lock keeps the check and the update
                    // atomic.
                    if (generation <= throttle.cursor) {
                        return;
                    } else {
                        throttle.cursor = generation;
                    }
                }
                // Cancels the pending auto-sync and clears the sync flags and timestamp before the
                // views are dropped.
                activity2.mainHandler.removeCallbacks(activity2.autoSyncRunnable);
                activity2.syncing = false;
                activity2.syncFailed = false;
                activity2.lastSyncMillis = 0L;
                if (activity2.confirmDialog != null && activity2.confirmDialog.isShowing()) {
                    activity2.confirmDialog.dismiss();
                }
                if (activity2.activeDialog != null) {
                    activity2.activeDialog.dismiss();
                }
                // Clears both views; the listeners shown skip their refresh calls while these are
                // null.
                activity2.adapter = null;
                activity2.repository = null;
                activity2.updateSyncView();
                activity2.requestNotificationPermission();
                // Sync restarts only when settings report a logged-in user.
                if (activity2.settings.loggedIn) {
                    activity2.startSyncIfNeeded();
                    return;
                }
                return;
            default:
                AttachStateListener clipper = (AttachStateListener) first;
                View root = (View) second;
                // Same inset update as kind 5, but takes the activity from the listener and only
                // checks that root is attached.
                if (!root.isAttachedToWindow()) {
                    return;
                }
                WindowInsets insets = root.getRootWindowInsets();
                MainActivity activity3 = clipper.activity;
                activity3.setTopPadding(root, activity3.topInset(insets));
                root.requestApplyInsets();
                return;
        }
    }
}
