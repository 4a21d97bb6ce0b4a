/*
 * Click handler that flips the target chip's selected style through MainActivity.styleChipView
 * and, when the target ends up selected, clears the partner chip.
 */
package app.core;

import android.view.View;
import android.widget.TextView;

import fun.welnotix.moyumaster.MainActivity;

public final class ToggleClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final TextView target;
    public final TextView partner;

    public ToggleClickListener(MainActivity activity, TextView target, TextView partner, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.partner = partner;
    }

    @Override public final void onClick(View view) {
        // Flip this chip; once it is selected the partner chip is cleared.
        if (kind == 0) activity.styleChipView(target, !MainActivity.isTagTrue(target)); else activity.styleChipView(target, !MainActivity.isTagTrue(target));
        // The tag is read again after styling. Deselecting the target leaves the partner
        // unchanged, so both chips can end up unselected.
        if (MainActivity.isTagTrue(target)) {
            activity.styleChipView(partner, false);
        }
    }
}
