/*
 * Finishes a SlidePanel slide animation. After a normal end it snaps the content to targetY and
 * refreshes the visuals and accessibility state. Android calls onAnimationCancel before
 * onAnimationEnd, so a cancelled animation only clears sheet.animator and leaves the translation
 * wherever the drag or new animation puts it.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class SlideAnimListener extends AnimatorListenerAdapter {
    public final float targetY;
    public final SlidePanel sheet;
    public boolean cancelled;

    public SlideAnimListener(SlidePanel sheet, float targetY) {
        this.sheet = sheet;
        this.targetY = targetY;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        this.cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        SlidePanel sheet = this.sheet;
        // The reference is cleared in both cases, so a later DOWN in DragTouchListener does not
        // try to cancel a finished animator.
        sheet.animator = null;
        if (!this.cancelled) {
            sheet.contentView.setTranslationY(this.targetY);
            sheet.updateVisuals();
            sheet.updateAccessibility();
        }
    }
}
