package app.core;

import android.content.DialogInterface;

import fun.welnotix.moyumaster.MainActivity;

public final class CancelRunListener implements DialogInterface.OnCancelListener {
    public final UiTask action;

    public CancelRunListener(final UiTask action) {
        this.action = action;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        final boolean autoCheckScheduled = MainActivity.autoCheckScheduled;
        this.action.run();
    }
}
