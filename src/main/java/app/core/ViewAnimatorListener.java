/*
 * Animator update listener whose kind picks which view the current animated Float drives: a
 * SlidePanel's content offset, a SloganView's alpha ratio, a HomeView mascot's scale or a
 * ShimmerView's phase. Each branch writes the value, then requests the update that view needs. The
 * animated value must be a Float, or the cast throws.
 */
package app.core;

import android.animation.ValueAnimator;
import android.view.View;

public final class ViewAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final View target;

    public ViewAnimatorListener(View target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.kind) {
        case 0:
            final SlidePanel panel = (SlidePanel) this.target;
            panel.contentView.setTranslationY((Float) valueAnimator.getAnimatedValue());
            panel.updateVisuals();
            return;
        case 1:
            final SloganView sloganView = (SloganView) this.target;
            sloganView.sloganAlphaRatio = (Float) valueAnimator.getAnimatedValue();
            sloganView.invalidate();
            return;
        case 2:
            final HomeView homeView = (HomeView) this.target;
            // The scale grows 1.6% per unit of animated value; e.g. 0.5 gives 1.008.
            float scale = 1.0F + (((Float) valueAnimator.getAnimatedValue()) * 0.016F);
            homeView.mascotView.setScaleX(scale);
            homeView.mascotView.setScaleY(scale);
            return;
        default:
            final ShimmerView shimmerView = (ShimmerView) this.target;
            // The value is stretched by 8000/5800, so the phase reaches 1 once the value hits
            // about 0.725 and is held at 1 afterwards. postInvalidateOnAnimation redraws on the
            // next frame.
            shimmerView.phase = Math.min(1.0F, (((Float) valueAnimator.getAnimatedValue()).floatValue() * 8000.0F) / 5800.0F);
            shimmerView.postInvalidateOnAnimation();
        }
    }
}
