package app.core;

import fun.welnotix.moyumaster.MainActivity;

/**
 * Carries the activity that owns a HomeView, so listeners attached to the home page (such as the
 * task row click) can reach it through HomeView.palette.
 */
public final class UpdateCallback {
    public final MainActivity activity;

    public UpdateCallback(MainActivity activity) {
        this.activity = activity;
    }
}
