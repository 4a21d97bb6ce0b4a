/*
 * End listener for one SloganView fade that links the fade to the next step of the slogan
 * rotation.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

public final class SloganAnimEndListener extends AnimatorListenerAdapter {
    public final SloganView owner;
    public boolean cancelled;
    public final ValueAnimator animator;
    public final Runnable endAction;

    public SloganAnimEndListener(SloganView owner, ValueAnimator a, Runnable endAction) {
        this.owner = owner;
        this.animator = a;
        this.endAction = endAction;
    }

    @Override
    public final void onAnimationCancel(Animator a) {
        cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator a) {
        SloganView view = owner;
        // Clears the view's field only if it still refers to this animation, so a newer fade is
        // not dropped.
        if (view.animator == animator) view.animator = null;
        // The next step runs only if the fade was not cancelled and the view is still attached and
        // visible.
        if (!cancelled && view.attached && view.isAttachedToWindow()) endAction.run();
    }
}
