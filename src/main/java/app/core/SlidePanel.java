/*
 * A FrameLayout drawer that slides its content child vertically between a collapsed and an
 * expanded position by changing translationY, not by laying it out again. onMeasure sizes the
 * content, and onLayout and setExpanded set or animate its translation. updateVisuals turns the
 * current translation into a 0..1 progress and uses it to drive the views reached through state.
 * The animator field is shared between setExpanded, onLayout and onDetachedFromWindow, and while
 * it is non-null layouts do not snap the content. updateAccessibility runs once a change settles,
 * and the methods check contentView and state for null before using them.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import fun.welnotix.moyumaster.MainActivity;

public final class SlidePanel extends FrameLayout {

    /**
     * Clamped to at least 1 px. The collapsed position keeps this much of the content height, and
     * onMeasure never sizes the content below it.
     */
    public final int minHeight;
    public final int touchSlop;
    public LinearLayout contentView;
    public FrameLayout toggleView;
    public boolean expanded;
    public boolean layoutLocked;
    public boolean interactive;
    public boolean laidOut;
    public ValueAnimator animator;
    public SlidePanelState state;
    public float touchY;
    public float startOffset;
    private static final float FOLD_RATIO = 0.7f;
    /**
     * The share of the panel's own height that is subtracted from the content height to get the
     * expanded translation.
     */
    public float visibleRatio = FOLD_RATIO;

    public SlidePanel(MainActivity activity, int minHeight) {
        super(activity);
        this.minHeight = Math.max(1, minHeight);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        setClipChildren(true);
        setClipToPadding(true);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (contentView != null) {
            // The content is forced to 94% of the height offered to this panel, so 1000 px gives
            // 940, but never below minHeight. This runs before super.onMeasure so children are
            // measured at the new height.
            int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            int measuredH = lp == null ? 0 : Math.round(parentHeight * 0.94f);
            if (lp != null && measuredH > 0) {
                lp.height = Math.max(minHeight, measuredH);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (contentView == null || layoutLocked) return;
        // The first layout snaps to the current state without animation, and laidOut lets
        // setExpanded animate from then on.
        if (!laidOut) {
            laidOut = true;
            contentView.setTranslationY(expanded ? getExpandedTranslation() : getCollapsedTranslation());
        } else if (animator == null) {
            contentView.setTranslationY(expanded ? getExpandedTranslation() : getCollapsedTranslation());
        }
        updateVisuals();
    }

    @Override
    public final void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    public final float getCollapsedTranslation() {
        if (contentView == null) return 0f;
        // Pushes the content down by all but minHeight of its height, so 940 px of content with
        // minHeight 120 gives 820.
        return Math.max(0f, contentView.getMeasuredHeight() - minHeight);
    }

    public final float getExpandedTranslation() {
        if (contentView == null) return 0f;
        int h = getMeasuredHeight();
        int ch = contentView.getMeasuredHeight();
        // A 1000 px panel, 940 px of content and a ratio of 0.7 give 940 - 700 = 240, a smaller
        // shift than the collapsed one.
        float preferred = h * visibleRatio;
        return Math.max(0f, ch - preferred);
    }

    public final void setExpanded(boolean value, boolean animate) {
        // The flag is stored even when there is no content or no layout yet, so the first onLayout
        // applies it.
        expanded = value;
        if (contentView == null) return;
        if (animator != null) {
            // Cancelling runs the old listener's cancel and then end callbacks. Its cancelled flag
            // keeps it from snapping to its old target or clearing the new animator.
            animator.cancel();
            animator = null;
        }
        if (!laidOut) {
            updateAccessibility();
            return;
        }
        float target = expanded ? getExpandedTranslation() : getCollapsedTranslation();
        if (!animate) {
            contentView.setTranslationY(target);
            updateVisuals();
            updateAccessibility();
            return;
        }
        // Starts from the current translation, so reversing during a slide continues from where
        // the content is.
        animator = ValueAnimator.ofFloat(contentView.getTranslationY(), target);
        animator.setDuration(240L);
        animator.setInterpolator(new DecelerateInterpolator(1.45f));
        animator.addUpdateListener(a -> {
            contentView.setTranslationY((float) a.getAnimatedValue());
            updateVisuals();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (cancelled) return;
                animator = null;
                contentView.setTranslationY(target);
                updateVisuals();
                updateAccessibility();
            }
        });
        animator.start();
    }

    public final void updateVisuals() {
        if (contentView == null || !laidOut || getMeasuredHeight() <= 0 || contentView.getMeasuredHeight() <= 0) return;
        float ep = getExpandedTranslation();
        float ct = getCollapsedTranslation();
        float range = ct - ep;
        // Progress is 1 when expanded and 0 when collapsed. With ep 240, ct 820 and a translation
        // of 530 it is 1 - 290/580 = 0.5, and a non-positive range counts as fully expanded.
        float progress = range <= 0f ? 1f : 1f - clamp01((contentView.getTranslationY() - ep) / range);
        contentView.postInvalidateOnAnimation();
        if (state != null) {
            state.weights[0] = progress;
            MainActivity activity = state.activity;
            // The reserve is 0.94 of the panel height when attemptCount is 1 and 0.72 otherwise.
            // The frame's bottom margin is the part of the container height beyond that reserve,
            // never below zero.
            float ratio = activity.attemptCount == 1 ? 0.94f : 0.72f;
            View bottom = state.container;
            int bottomReserve = Math.round(state.panel.getHeight() * ratio);
            int targetMargin = Math.max(0, bottom.getMeasuredHeight() - bottomReserve);
            View panel = state.frame;
            ViewGroup.LayoutParams lp = panel.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                // Layout params are reassigned only when the margin changes, because
                // setLayoutParams requests a new layout on every call.
                if (llp.bottomMargin != targetMargin) {
                    llp.bottomMargin = targetMargin;
                    panel.setLayoutParams(llp);
                }
            }
            // The frame fades in over progress 0.04 to 0.20 and rises 10 dp into place, so
            // progress 0.12 gives alpha 0.5 and a 5 dp offset.
            float panelPhase = clamp01((progress - 0.04f) / 0.16f);
            panel.setAlpha(panelPhase);
            panel.setTranslationY((1f - panelPhase) * activity.dpToPx(10f));
            if (activity.mascot != null) {
                // The mascot is fully faded by progress 0.56 and lifts by up to 18 dp, so progress
                // 0.28 gives alpha 0.5.
                activity.mascot.setAlpha(Math.max(0f, 1f - progress / 0.56f));
                activity.mascot.setTranslationY(-activity.dpToPx(18f) * progress);
            }
            if (activity.logoView != null) {
                boolean[] animated = state.flags;
                // Past progress 0.08, any logo animation marked in flags[0] is cancelled so that
                // the code below takes over the logo's alpha.
                if (progress > 0.08f && animated[0]) {
                    activity.logoView.animate().cancel();
                    animated[0] = false;
                }
                // Places the logo so that its bottom edge sits at the container's current y.
                activity.logoView.setTranslationY(bottom.getY() - activity.logoView.getHeight() - activity.logoView.getTop());
                if (!animated[0]) {
                    boolean subtle = activity.settings.isDarkMode(activity);
                    float base = subtle ? 0.96f : 0.94f;
                    // On attempt 1 the logo fades out by progress 0.38, so 0.19 gives half the
                    // base alpha. On any other attempt it stays at the base alpha.
                    float alpha = activity.attemptCount == 1 ? base * Math.max(0f, 1f - progress / 0.38f) : base;
                    activity.logoView.setAlpha(alpha);
                }
            }
            bottom.postInvalidateOnAnimation();
        }
    }

    public final void updateAccessibility() {
        if (state != null) {
            boolean expanded = this.expanded;
            MainActivity activity = state.activity;
            if (activity.rootFrame != null) {
                activity.rootFrame.setImportantForAccessibility(expanded
                        ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                        : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            // Collapsing also closes the soft keyboard and drops focus, so no hidden field keeps
            // taking input.
            if (!expanded) {
                View focused = activity.getCurrentFocus();
                if (focused != null) {
                    Object service = activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (service instanceof InputMethodManager) {
                        ((InputMethodManager) service).hideSoftInputFromWindow(focused.getWindowToken(), 0);
                    }
                    focused.clearFocus();
                }
            }
        }
        if (toggleView != null) {
            toggleView.setContentDescription(expanded ? "收起登录与注册抽屉" : "展开登录与注册抽屉");
        }
    }

    private static float clamp01(float value) {
        return value < 0f ? 0f : (value > 1f ? 1f : value);
    }
}
