/*
 * Each time a view attaches to a window, this posts a UiRunnable of kind 7, carrying this listener
 * and the view, onto that view's queue; detaching does nothing.
 */
package app.core;

import android.view.View;

import fun.welnotix.moyumaster.MainActivity;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final MainActivity activity;

    public AttachStateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        view.post(new UiRunnable(this, view, 7));
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {}
}
