package app.core;

import android.view.ViewTreeObserver;

public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final int kind;
    public final Object holder;

    public PreDrawListener(Object holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final boolean onPreDraw() {
        switch (kind) {
            case 0:
                BlurImageLayout blur = (BlurImageLayout) this.holder;
                // Once blur is disabled or the background is captured, the listener removes
                // itself.
                if (!blur.enabled || blur.backgroundCaptured) {
                    blur.removePreDrawListener();
                    return true;
                }
                // A failed capture leaves the listener in place, so it retries on the next frame.
                if (blur.captureBackground(blur.blurView)) {
                    blur.backgroundCaptured = true;
                    blur.removePreDrawListener();
                }
                return true;
            default:
                ShadowOverlayView overlay = (ShadowOverlayView) this.holder;
                // Screen positions are re-read on every frame so the overlay follows moves of its
                // parent. A redraw is scheduled only on an actual move; redrawing every frame
                // would itself request the next frame and never settle.
                int oldX = overlay.screenLocation[0], oldY = overlay.screenLocation[1];
                overlay.parentGroup.getLocationOnScreen(overlay.screenLocation);
                if (oldX != overlay.screenLocation[0] || oldY != overlay.screenLocation[1]) {
                    overlay.scheduleRedraw();
                }
                return true;
        }
    }
}
