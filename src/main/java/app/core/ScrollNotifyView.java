/*
 * Extends ScrollView to tell its attached ShadowOverlayView to schedule a redraw whenever the scroll
 * may have changed: on touches, flings, scroll changes, animated scroll steps and layout. On
 * layout it also resizes the card drawables registered in StyleUtils.viewRegistry for views
 * nested inside it. ClippedScrollContainer wires in the overlay.
 */
package app.core;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.Map;

public final class ScrollNotifyView extends ScrollView {

    /**
     * Set after construction; while it is null, every notification does nothing.
     */
    public ShadowOverlayView overlay;

    public ScrollNotifyView(Context context) {
        super(context);
    }

    public void notifyOverlay() {
        ShadowOverlayView bar = overlay;
        if (bar != null) bar.scheduleRedraw();
    }

    @Override
    public void computeScroll() {
        // Positions are captured before the scroller advances, so the overlay is only notified
        // when an animated step actually moved.
        int sx = getScrollX(), sy = getScrollY();
        super.computeScroll();
        if (sx != getScrollX() || sy != getScrollY()) notifyOverlay();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Sent before dispatch on every touch event, even when nothing scrolls.
        notifyOverlay();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void fling(int velocityY) {
        // Notified both before and after the fling starts.
        notifyOverlay();
        super.fling(velocityY);
        notifyOverlay();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-bound registered card drawables of views inside this scroller to the views' laid-out size.
        for (Map.Entry<View, WeakReference<ElevatedCardDrawable>> item : StyleUtils.viewRegistry.entrySet()) {
            View view = item.getKey();
            // Entries whose weak reference was cleared, or that have no view, are skipped.
            ElevatedCardDrawable drawable = item.getValue() == null ? null : item.getValue().get();
            if (view == null || drawable == null) continue;
            boolean insideRegisteredScroller = false;
            // Walks up the parent chain, so only views nested at any depth inside this scroller
            // are handled.
            for (ViewParent parent = view.getParent(); parent != null;
                 parent = parent.getParent())
                if (parent == this) {
                    insideRegisteredScroller = true;
                    break;
                }
            if (!insideRegisteredScroller || view.getWidth() <= 0 || view.getHeight() <= 0) continue;
            Rect current = drawable.getBounds();
            // Bounds already at 0,0 with the view's size are left alone, which avoids a needless
            // setBounds.
            if (current.left == 0 && current.top == 0
                    && current.width() == view.getWidth()
                    && current.height() == view.getHeight()) continue;
            drawable.setBounds(0, 0, view.getWidth(), view.getHeight());
        }
        notifyOverlay();
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        notifyOverlay();
    }
}
