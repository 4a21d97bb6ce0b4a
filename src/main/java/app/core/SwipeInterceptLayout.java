/*
 * Frame layout that turns horizontal swipes into page changes on the activity and passes other
 * touches to its children. It reads the activity's busyState as the current page, treats 0 and 2
 * as the ends, and swallows all touches while the activity is busy. A gesture becomes a swipe once
 * its horizontal travel passes a size-dependent threshold and clearly outweighs its vertical
 * travel. The children then get a cancel and the rest of the gesture is consumed. A child that
 * calls requestDisallowInterceptTouchEvent turns off swipe detection until the next down event.
 */
package app.core;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import fun.welnotix.moyumaster.MainActivity;

public final class SwipeInterceptLayout extends FrameLayout {
    public final MainActivity activity;
    /**
     * The platform distance a finger may drift before it counts as a move, scaled for the screen
     * density.
     */
    public final int touchSlop;
    public float downX;
    public float downY;
    public boolean swiping;
    public boolean disallowIntercept;

    public SwipeInterceptLayout(MainActivity activity, MainActivity context) {
        super(context);
        this.activity = activity;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Returning true without dispatching swallows every touch while the activity is busy.
        if (this.activity.busy) {
            return true;
        }
        // Action 0 is a down event: it starts a new gesture and clears both flags.
        if (action == 0) {
            this.downX = event.getX();
            this.downY = event.getY();
            this.swiping = false;
            this.disallowIntercept = false;
        } else if (!this.swiping && (action == 2 || action == 1)) {
            // Only move (2) and up (1) events reach here, and only before a swipe has started.
            float dx = event.getX() - this.downX;
            float dy = event.getY() - this.downY;
            if (!this.activity.busy && !this.disallowIntercept) {
                int currentPage = this.activity.busyState;
                // no swipe past the first or the last page
                if ((currentPage != 0 || !(dx >= 0.0F)) && (currentPage != 2 || !(dx <= 0.0F))) {
                    float absDx = Math.abs(dx);
                    float absDy = Math.abs(dy);
                    // At density 3 with a 24 px slop, the threshold is max(120, 60) = 120 px. A
                    // 1080 px width caps it at 129.6, so 120 stays.
                    float threshold = Math.max(this.activity.dpToPx(40.0F), this.touchSlop * 2.5F);
                    if (getWidth() > 0) {
                        threshold = Math.min(threshold, getWidth() * 0.12F);
                    }
                    // Horizontal travel must exceed 1.18 times the vertical, so swipes steeper
                    // than about 40 degrees go to the children.
                    if (absDx >= threshold && absDx >= this.touchSlop && absDx > absDy * 1.18F) {
                        // A cancel copy ends whatever press or scroll the children had started;
                        // recycle returns the copy to the pool.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        this.swiping = true;
                        // A finger moving left (negative dx) goes to the next page; moving right
                        // goes to the previous one.
                        int targetPage = this.activity.busyState + (dx < 0.0F ? 1 : -1);
                        this.activity.switchPage(targetPage);
                        return true;
                    }
                }
            }
        }
        if (this.swiping) {
            // Action 3 is cancel; swipe mode lasts until the gesture ends with up or cancel.
            if (action == 1 || action == 3) {
                this.swiping = false;
            }
            return true;
        }
        boolean handled = super.dispatchTouchEvent(event);
        if (action == 3) {
            this.swiping = false;
        }
        return handled;
    }

    @Override
    public final void requestDisallowInterceptTouchEvent(boolean disallow) {
        // Remembered so the following move or up events skip swipe detection; it is cleared on the
        // next down event.
        this.disallowIntercept = disallow;
        super.requestDisallowInterceptTouchEvent(disallow);
    }
}
