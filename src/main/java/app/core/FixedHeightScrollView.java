/*
 * A ScrollView whose height grows with its content up to fixedHeight pixels and scrolls beyond
 * that, whatever height the parent offers.
 */
package app.core;

import android.widget.ScrollView;

import fun.welnotix.moyumaster.MainActivity;

public final class FixedHeightScrollView extends ScrollView {

    public final int fixedHeight;

    public FixedHeightScrollView(MainActivity context, int fixedHeight) {
        super(context);
        this.fixedHeight = fixedHeight;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MIN_VALUE is MeasureSpec.AT_MOST, so the parent's height spec is replaced by an
        // upper bound of fixedHeight.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(this.fixedHeight, Integer.MIN_VALUE));
    }
}
