/*
 * Paints cached card shadows for registered views that sit inside sourceParent. For each entry in
 * StyleUtils.viewRegistry, onDraw checks that the view descends from sourceParent and maps its
 * bounds through parentGroup into this view's coordinates. When those bounds overlap this view and
 * the drawable covers the whole view, the drawable draws its part of StyleUtils.overlayBitmap.
 * scheduleRedraw invalidates the view and posts at most one redrawTask at a time. Attach, size and
 * window-visibility changes call scheduleRedraw, and detaching cancels the posted task.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

import fun.welnotix.moyumaster.MainActivity;

import java.lang.ref.WeakReference;
import java.util.Map;

/** Overlay that draws the cached layer of each registered drawable whose view lies inside the source parent. */
public final class ShadowOverlayView extends View {
    public final ClippedScrollContainer parentGroup;
    public final ScrollNotifyView sourceParent;
    /**
     * Scratch objects reused on every onDraw so drawing allocates nothing per frame. They hold
     * this overlay's screen position, the current view's mapped bounds and the overlay's own clip.
     */
    public final int[] screenLocation = new int[2];
    public final Rect localBounds = new Rect();
    public final Rect clipBounds = new Rect();
    public final TaskRunnable redrawTask = new TaskRunnable(this, 3);
    /**
     * Set when redrawTask is posted and cleared on detach. While it is set, scheduleRedraw does
     * not post the task again.
     */
    public boolean redrawPending;
    public boolean enabled = true;
    /**
     * Raised to at least 3 by scheduleRedraw and reset to 0 on detach.
     */
    public int drawPasses;
    public int lastWidth = Integer.MIN_VALUE;
    public int lastHeight = Integer.MIN_VALUE;

    public ShadowOverlayView(MainActivity activity, ClippedScrollContainer parentGroup,
            ScrollNotifyView sourceParent) {
        super(activity);
        this.parentGroup = parentGroup;
        this.sourceParent = sourceParent;
        setWillNotDraw(false);
        setClickable(false); setFocusable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setBackgroundColor(Color.TRANSPARENT);
        setAlpha(1f); setSaveEnabled(false);
    }

    public final void scheduleRedraw() {
        if (!enabled) return;
        // Math.max keeps a larger pending count instead of lowering it back to 3.
        drawPasses = Math.max(drawPasses, 3);
        invalidate();
        // Posting needs an attached window. While detached, only invalidate runs, and
        // onAttachedToWindow schedules a redraw later.
        if (enabled && !redrawPending && isAttachedToWindow()) {
            redrawPending = true;
            postOnAnimation(redrawTask);
        }
    }

    @Override public final void onAttachedToWindow() { super.onAttachedToWindow(); if (enabled) scheduleRedraw(); }

    @Override public final void onDetachedFromWindow() {
        // Cancelling the task and clearing redrawPending together lets the next attach post a
        // fresh redraw. A flag left set would block it.
        removeCallbacks(redrawTask); redrawPending = false; drawPasses = 0;
        super.onDetachedFromWindow();
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!enabled) return;
        int alpha = StyleUtils.primaryAlpha;
        // Nothing can be mapped without a canvas, a source parent and a non-empty overlay.
        if (canvas == null || sourceParent == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = StyleUtils.overlayBitmap;
        // With a missing or recycled bitmap the loop still runs, but every view is then skipped at
        // the hasBitmap check.
        boolean hasBitmap = bitmap != null && !bitmap.isRecycled();
        // Compute this overlay's screen position once per frame.
        getLocationOnScreen(screenLocation);
        int left = screenLocation[0];
        int top = screenLocation[1];
        int width = getWidth();
        int height = getHeight();
        clipBounds.set(0, 0, width, height);

        for (Map.Entry<View, WeakReference<ElevatedCardDrawable>> entry : StyleUtils.viewRegistry.entrySet()) {
            View view = entry.getKey();
            WeakReference<ElevatedCardDrawable> drawableRef = entry.getValue();
            ElevatedCardDrawable drawable = drawableRef == null ? null : drawableRef.get();
            if (view == null || drawable == null) continue;
            boolean insideSource = false;
            // Walks up the view's ancestors. Registered views outside sourceParent are ignored.
            for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
                if (parent == sourceParent) {
                    insideSource = true;
                    break;
                }
            }
            if (!insideSource) continue;
            if (!view.isShown() || !view.isAttachedToWindow()
                    || view.getWidth() <= 0 || view.getHeight() <= 0) {
                continue;
            }
            // Map the view's bounds into this overlay's coordinates through the shared parent.
            Rect rect = localBounds;
            rect.set(0, 0, view.getWidth(), view.getHeight());
            try {
                // Both offset calls throw IllegalArgumentException when their view is not a
                // descendant of parentGroup. The first call covers the card view, the second this
                // overlay. Such views are skipped.
                parentGroup.offsetDescendantRectToMyCoords(view, rect);
                parentGroup.offsetRectIntoDescendantCoords(this, rect);
            } catch (IllegalArgumentException e) {
                rect.setEmpty();
                continue;
            }
            if (!Rect.intersects(clipBounds, rect)) {
                continue;
            }
            Rect bounds = drawable.getBounds();
            // Only drawables whose bounds start at the view's origin and match its size are drawn,
            // so the translation below puts the shadow exactly over the view.
            boolean outerBounds = bounds.left == 0 && bounds.top == 0
                    && bounds.width() == view.getWidth()
                    && bounds.height() == view.getHeight();
            if (!hasBitmap || !outerBounds) {
                continue;
            }

            // Position inside the shared bitmap: the view's screen position minus the bitmap's
            // stored offset. Example: overlay at screen top 200, view mapped to top 50 and
            // overlayOffsetY 100 give bitmapTop 150.
            float bitmapLeft = (float) (left + rect.left - StyleUtils.overlayOffsetX);
            float bitmapTop = (float) (top + rect.top - StyleUtils.overlayOffsetY);
            // save and restoreToCount keep one view's clip and translation from carrying over to
            // the next view.
            int save = canvas.save();
            canvas.clipRect(clipBounds);
            canvas.translate(rect.left - bounds.left, rect.top - bounds.top);
            drawable.drawCachedShadow(canvas, bitmap, bitmapLeft, bitmapTop);
            canvas.restoreToCount(save);
        }
    }

    @Override public final void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // A zero-size layout has nothing to draw, so no redraw is scheduled.
        if (width <= 0 || height <= 0) return;
        scheduleRedraw();
    }

    @Override public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) scheduleRedraw();
    }
}
