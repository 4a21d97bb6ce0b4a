/*
 * One-shot layout listener that waits until the anchor has a non-empty size, then unregisters
 * itself. It then posts a PageSwapTask with the container, panel, slots and mode for the next
 * animation frame.
 */
package app.core;

import android.view.View;

import fun.welnotix.moyumaster.MainActivity;

public final class LayoutReadyListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;
    public final View anchor;
    public final SwipeInterceptLayout container;
    public final View panel;
    public final int mode;
    public final int slotA;
    public final int slotB;

    public LayoutReadyListener(
            MainActivity activity,
            View anchor,
            SwipeInterceptLayout container,
            View panel,
            int mode,
            int slotA,
            int slotB
    ) {
        this.activity = activity;
        this.anchor = anchor;
        this.container = container;
        this.panel = panel;
        this.mode = mode;
        this.slotA = slotA;
        this.slotB = slotB;
    }

    @Override
    public final void onLayoutChange(
            View view,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom
    ) {
        // A zero-width or zero-height layout leaves the listener registered, so a later layout
        // pass can try again.
        if (right <= left || bottom <= top) return;
        // Removal comes first so that later layout passes cannot post a second swap.
        anchor.removeOnLayoutChangeListener(this);
        anchor.postOnAnimation(
                new PageSwapTask(
                        this,
                        container,
                        panel,
                        anchor,
                        slotA,
                        slotB,
                        mode
                )
        );
    }
}
