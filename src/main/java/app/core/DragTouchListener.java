/*
 * Lets the user drag a SlidePanel's content vertically. On down it cancels any running animation
 * and records the finger's raw Y and the view's current translation. On move it sets the
 * translation, kept between the expanded and collapsed positions, and refreshes the visuals. On up
 * or cancel it settles the panel through setExpanded, or, for an up that never passed the touch
 * slop, performs a click. The action codes are MotionEvent's: 0 is DOWN, 1 is UP, 2 is MOVE and 3
 * is CANCEL.
 */
package app.core;

import android.view.MotionEvent;
import android.view.View;

public final class DragTouchListener implements View.OnTouchListener {
    public final SlidePanel sheet;

    public DragTouchListener(SlidePanel sheet) {
        this.sheet = sheet;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        SlidePanel sheet = this.sheet;
        // With no content view there is nothing to move, so the event is left for other handlers.
        if (sheet.contentView == null) {
            return false;
        }
        int action = event.getActionMasked();
        boolean handled = true;
        if (action == 0) {
            if (sheet.animator != null) {
                sheet.animator.cancel();
                sheet.animator = null;
            }
            sheet.startOffset = event.getRawY();
            sheet.touchY = sheet.contentView.getTranslationY();
            // layoutLocked marks a gesture that started here. interactive stays false until the
            // finger moves past the touch slop.
            sheet.layoutLocked = true;
            sheet.interactive = false;
            return handled;
        } else if (!sheet.layoutLocked) {
            return false;
        } else {
            int slop = sheet.touchSlop;
            if (action == 2) {
                float deltaY = event.getRawY() - sheet.startOffset;
                if (Math.abs(deltaY) > ((float) slop)) {
                    sheet.interactive = true;
                }
                // The new translation is clamped between the expanded and collapsed values. For
                // example, with expanded 0, collapsed 600, a start of 500 and a delta of 200, the
                // result is capped at 600.
                float y = Math.max(sheet.getExpandedTranslation(), Math.min(sheet.getCollapsedTranslation(), sheet.touchY + deltaY));
                sheet.contentView.setTranslationY(y);
                sheet.contentView.postInvalidateOnAnimation();
                sheet.updateVisuals();
                return handled;
            } else if (action != 1 && action != 3) {
                // Other actions, such as extra pointers, are consumed without changing anything.
                return true;
            } else {
                float deltaY2 = event.getRawY() - sheet.startOffset;
                sheet.layoutLocked = false;
                // A cancel always settles the panel. An up settles it only after a drag past the
                // slop; otherwise it counts as a tap.
                if (sheet.interactive || action != 1) {
                    // small drags keep the current state, otherwise the drag direction decides
                    if (Math.abs(deltaY2) < ((float) slop)) {
                        // handled is reused as the target state. With a slop of 16, a delta of -40
                        // keeps true and expands the panel, +40 sets false and collapses it, and a
                        // delta of 5 keeps the current state.
                        handled = sheet.expanded;
                    } else if (deltaY2 >= 0.0f) {
                        handled = false;
                    }
                    sheet.setExpanded(handled, true);
                    return true;
                } else {
                    v.performClick();
                    return handled;
                }
            }
        }
    }
}
