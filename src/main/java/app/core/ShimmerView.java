/*
 * Draws a rounded progress bar from three layers: a track drawable, a fill drawable clipped to the
 * current progress ratio, and a soft light band that sweeps across the filled part. setProgress
 * stores a clamped value and redraws, and onSizeChanged sizes the bounds and both drawables.
 * onDraw combines these layers using the animated phase. The looping animator exists only while
 * running is true and the view is attached and visible; every attach, detach and visibility
 * callback rebuilds or drops it through restartAnimation.
 */
package app.core;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;

public final class ShimmerView extends View {

    /**
     * Stays empty until onSizeChanged gets a positive size, and onDraw draws nothing while it is
     * empty.
     */
    public final RectF bounds = new RectF();
    public final ElevatedCardDrawable track;

    public final ElevatedCardDrawable fill;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The gradient is only 22dp wide, from -22dp to 0 in its own space, and CLAMP makes everything
     * outside it transparent, so translating it moves one narrow highlight.
     */
    public final LinearGradient shader;
    public final Matrix matrix = new Matrix();
    public final float density;
    public ValueAnimator animator;
    /**
     * Animation position in 0..1 that places the highlight; only the animator's update listener
     * writes it.
     */
    public float phase;
    public int progress;
    /**
     * Progress is measured against this value, so a progress of 50_000 fills half the width.
     */
    public int maxProgress = 100_000;
    /**
     * Must be true for restartAnimation to start the loop.
     */
    public boolean running;

    public ShimmerView(Context context, boolean dark, int trackColor, int fillColor) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        int corner = Math.round(10f * density);
        track = StyleUtils.createPlainDrawable(context, dark, trackColor, corner, dark ? 126 : 110, 1);
        fill = StyleUtils.createPlainDrawable(context, dark, fillColor, corner, 222, 1);
        int edge = Color.argb(dark ? 60 : 48, 255, 255, 255);
        shader = new LinearGradient(-22f * density, 0, 0, 0, new int[]{
                Color.TRANSPARENT, edge, Color.TRANSPARENT
        }, new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    public void setProgress(int value) {
        // Clamps into 0..maxProgress, so -5 becomes 0 and 150_000 becomes 100_000; an unchanged
        // value skips the redraw.
        int next = Math.max(0, Math.min(maxProgress, value));
        if (progress == next) return;
        progress = next;
        invalidate();
    }

    public void restartAnimation() {
        // Any previous animator is stopped and its listener removed first, so two loops never
        // write phase at once.
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
            animator = null;
        }
        // No animation runs while the view is stopped, detached or hidden at any level, so a bar
        // nobody can see requests no frames.
        if (!running
                || !isAttachedToWindow()
                || getVisibility() != VISIBLE
                || getWindowVisibility() != VISIBLE
                || !isShown()) {
            return;
        }
        // One sweep every 8 seconds at constant speed, restarting from 0 after each sweep.
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(8000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Lets accessibility services treat this custom view as a progress bar.
        return "android.widget.ProgressBar";
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartAnimation();
    }

    @Override
    public void onDetachedFromWindow() {
        // Same teardown as restartAnimation, so no animator keeps invalidating the view after it
        // leaves the window.
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bounds.isEmpty()) return;
        if (track == null) return;
        track.draw(canvas);
        // Guarded against a zero or negative maximum and clamped to 0..1; for example 25_000 of
        // 100_000 gives 0.25.
        float ratio = maxProgress <= 0 ? 0 : Math.max(0, Math.min(1, progress / (float) maxProgress));
        if (ratio <= 0) return;
        int save = canvas.save();
        // Keeps at least 4dp of fill visible for tiny progress: on a 200px bar at density 2, a
        // ratio of 0.005 would give 1px, but this gives 8px.
        float right = Math.max(bounds.left + density * 4f, bounds.left + bounds.width() * ratio);
        // Only the right edge limits the fill; the other sides reach 4px past the bounds so the
        // fill drawable's edges are not cut.
        canvas.clipRect(bounds.left - 4f, bounds.top - 4f,
                right, bounds.bottom + 4f);
        fill.draw(canvas);
        float width = bounds.width() * .28f;
        // The highlight travels the bar width plus its own width plus the 22dp gradient, so it
        // starts fully off the left and ends past the right. Example: width 200 at density 2 gives
        // a band of 56 and travel of 300; at phase 0.5, left = -56 + 150 = 94, so the gradient
        // covers x 50..94.
        float travel = bounds.width() + width + density * 22f;
        float left = bounds.left - width + travel * phase;
        matrix.setTranslate(left, 0);
        shader.setLocalMatrix(matrix);
        // Drawn inside the same clip, so the highlight only shows over the filled part.
        canvas.drawRect(bounds.left - 4f, bounds.top, right + 4f, bounds.bottom, paint);
        canvas.restoreToCount(save);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reports the same clamped progress against maxProgress as a float range.
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, 0, maxProgress, progress));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are ignored, leaving the previous bounds and drawable sizes in place.
        if (w <= 0 || h <= 0) return;
        bounds.set(0, 0, w, h);
        track.setBounds(0, 0, w, h);
        fill.setBounds(0, 0, w, h);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        restartAnimation();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        restartAnimation();
    }
}
