package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fun.welnotix.moyumaster.MainActivity;

/**
 * Dismiss listener of a sheet kept in MainActivity.confirmDialog. When that sheet closes, the
 * reference is cleared, so a later open does not try to dismiss it again; a newer sheet stored
 * there in the meantime is left alone.
 */
public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final int mode;

    public DismissHandler(MainActivity activity, AlertDialog dialog, int mode) {
        this.activity = activity;
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (activity.confirmDialog == dialog) {
            activity.confirmDialog = null;
        }
    }
}
