/*
 * Static helpers that build a LinearLayout with a given orientation and decrement a non-zero int.
 */
package app.core;

import android.widget.LinearLayout;

import fun.welnotix.moyumaster.MainActivity;

public abstract class ViewUtils {

    public static LinearLayout createLinearLayout(MainActivity activity, int orientation) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(orientation);
        return layout;
    }

    public static int minusOne(int value) {
        if (value == 0) {
            // Zero is rejected, because throwing null raises a NullPointerException, so callers
            // never get -1 from it.
            throw null;
        }
        return value - 1;
    }

}
