/*
 * Adapts a UiTask to a dialog cancel callback: each time the dialog is cancelled, the stored task
 * runs once.
 */
package app.core;

import android.content.DialogInterface;


public final class CancelRunListener implements DialogInterface.OnCancelListener {
    public final UiTask action;

    public CancelRunListener(final UiTask action) {
        this.action = action;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        this.action.run();
    }
}
