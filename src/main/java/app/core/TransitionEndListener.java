/*
 * Finishes a page transition in MainActivity when its animator ends. It drops the outgoing view,
 * resets the incoming one, clears busy, refreshes the page chosen by mode and requests a sync.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import fun.welnotix.moyumaster.MainActivity;

public final class TransitionEndListener extends AnimatorListenerAdapter {
    public final MainActivity activity;
    public final SwipeInterceptLayout container;
    public final View removedView;
    public final View view;
    public final int mode;

    public TransitionEndListener(
            MainActivity activity,
            SwipeInterceptLayout container,
            View removedView,
            View view,
            int mode
    ) {
        this.activity = activity;
        this.container = container;
        this.removedView = removedView;
        this.view = view;
        this.mode = mode;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // The end callback is ignored unless activity.apiClient is still this container, which
        // leaves the views and the busy flag untouched.
        if (activity.apiClient != container) return;
        // The outgoing view is removed only if it is still a child of the container, so a null or
        // already-moved view is skipped.
        if (removedView != null && removedView.getParent() == container) {
            container.removeView(removedView);
        }
        view.setTranslationX(0.0F);
        view.setAlpha(1.0F);
        MainActivity.setLoadingState(view, true);
        MainActivity.disableTree(view);
        activity.busy = false;
        // Mode 0 refreshes the adapter and mode 1 the repository. Other modes refresh neither, and
        // null targets are skipped.
        if (mode == 0 && activity.adapter != null) {
            activity.adapter.refresh();
        } else if (mode == 1 && activity.repository != null) {
            activity.repository.refresh();
        }
        activity.refreshSyncButton();
        activity.updateSummaryViews();
        activity.requestSync();
    }
}
