/*
 * Runs one of four small UI jobs chosen by kind, casting the target to the type that kind expects.
 * Kind 0 resumes the HomeView mascot, and kind 1 tries to capture a BlurImageLayout's background.
 * Kind 2 clears the first flag of a boolean array, and any other kind drives a ShadowOverlayView
 * redraw loop. A target of the wrong type for its kind throws ClassCastException.
 */
package app.core;

import android.view.View;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

        @Override // java.lang.Runnable
        public final void run() {
            boolean z2 = false;
            switch (this.kind) {
                case 0:
                    ((HomeView) this.target).resumeMascot();
                    return;
                case 1:
                    // The blur layer is stopped before the capture. On success the layout marks
                    // its background as captured and drops its pre-draw listener; on failure the
                    // listener stays registered.
                    BlurImageLayout blurImageLayout = (BlurImageLayout) this.target;
                    Canceller blurLayer = blurImageLayout.blurLayer;
                    if (blurLayer != null) {
                        blurLayer.setRunning(false);
                    }
                    if (blurImageLayout.captureBackground(blurImageLayout.blurView)) {
                        blurImageLayout.backgroundCaptured = true;
                        blurImageLayout.removePreDrawListener();
                        return;
                    }
                    return;
                case 2:
                    ((boolean[]) this.target)[0] = false;
                    return;
                default:
                    ShadowOverlayView shadowOverlayView = (ShadowOverlayView) this.target;
                    // redrawPending is cleared first so this same task can schedule itself again
                    // below.
                    shadowOverlayView.redrawPending = false;
                    if (shadowOverlayView.enabled && shadowOverlayView.isAttachedToWindow()) {
                        View view = shadowOverlayView.sourceParent;
                        int scrollX = view.getScrollX();
                        int scrollY = view.getScrollY();
                        // lastWidth and lastHeight hold the source parent's last scroll offsets,
                        // not sizes, and a change in either counts as movement.
                        if (scrollX != shadowOverlayView.lastWidth || scrollY != shadowOverlayView.lastHeight) {
                            z2 = true;
                        }
                        shadowOverlayView.lastWidth = scrollX;
                        shadowOverlayView.lastHeight = scrollY;
                        shadowOverlayView.invalidate();
                        // Keep redrawing for a few frames after scrolling stops
                        if (z2) {
                            shadowOverlayView.drawPasses = 3;
                        } else {
                            // Once scrolling stops, drawPasses counts down 3, 2, 1, 0 over the
                            // following runs. That gives three more invalidations, and the run
                            // that reaches 0 does not post again.
                            int i = shadowOverlayView.drawPasses;
                            if (i > 0) {
                                shadowOverlayView.drawPasses = i - 1;
                            }
                        }
                        // enabled and attachment are checked again, and redrawPending stops
                        // redrawTask from being queued twice for the next animation frame.
                        if ((z2 || shadowOverlayView.drawPasses > 0) && shadowOverlayView.enabled && !shadowOverlayView.redrawPending && shadowOverlayView.isAttachedToWindow()) {
                            shadowOverlayView.redrawPending = true;
                            shadowOverlayView.postOnAnimation(shadowOverlayView.redrawTask);
                            return;
                        }
                        return;
                    }
                    return;
            }
        }
}
