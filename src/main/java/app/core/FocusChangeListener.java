/*
 * Expands the activity's drawer panel through setExpanded(true, true) whenever the watched view
 * gains focus. Losing focus, or a missing panel, does nothing.
 */
package app.core;

import android.view.View;

import fun.welnotix.moyumaster.MainActivity;

public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final MainActivity activity;

    public FocusChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean focus) {
        MainActivity activity = this.activity;
        if (focus) {
            SlidePanel panel = activity.drawerLayout;
            if (panel != null) {
                panel.setExpanded(true, true);
            }
        }
    }
}
