/*
 * Runs once a dialog is on screen and passes that dialog's window to
 * MainActivity.applyDialogWindow.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import fun.welnotix.moyumaster.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogShowListener(MainActivity mainActivity, AlertDialog alertDialog, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.dialog = alertDialog;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        // The dialog stored at construction is used, not the dialogInterface argument, so the
        // window styled is always the one passed in.
        Dialog dialog = this.dialog;
        // Kinds 0 and 1 and any other value make the same call, so a new kind needs no case unless
        // it should behave differently.
        switch (this.kind) {
            case 0:
                this.activity.applyDialogWindow(dialog.getWindow());
                return;
            case 1:
                this.activity.applyDialogWindow(dialog.getWindow());
                return;
            default:
                this.activity.applyDialogWindow(dialog.getWindow());
                return;
        }
    }
}
