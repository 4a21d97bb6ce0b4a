/*
 * Stacks a ShadowOverlayView and a ScrollNotifyView in one full-size clipping frame and links the
 * scroller to the bar, so scroll activity triggers bar redraws.
 */
package app.core;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fun.welnotix.moyumaster.MainActivity;

public final class ClippedScrollContainer extends FrameLayout {

    public final ShadowOverlayView overlayView;
    public final ScrollNotifyView scrollView;

    public ClippedScrollContainer(MainActivity activity) {
        super(activity);
        setClipChildren(true);
        setClipToPadding(true);
        setBackgroundColor(Color.TRANSPARENT);

        scrollView = new ScrollNotifyView(activity);
        scrollView.setBackgroundColor(Color.TRANSPARENT);

        overlayView = new ShadowOverlayView(activity, this, scrollView);
        scrollView.overlay = overlayView;
        // The overlay is added first, so the scroller draws over it; both use -1, MATCH_PARENT.
        addView(overlayView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
