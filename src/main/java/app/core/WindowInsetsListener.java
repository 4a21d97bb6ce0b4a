/*
 * Insets listener that sets the view's top padding from the top inset on each dispatch, then
 * returns the insets without consuming them.
 */
package app.core;

import android.view.View;
import android.view.WindowInsets;

import fun.welnotix.moyumaster.MainActivity;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public WindowInsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        MainActivity activity = this.activity;
        activity.setTopPadding(view, activity.topInset(insets));
        return insets;
    }
}
