/*
 * Click handler that closes one AlertDialog. Variants 0 to 28 each call dismiss and return, and
 * any other value reaches the dismiss after the switch, so the variant never changes what a click
 * does.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;


public final class DialogDismissListener implements View.OnClickListener {
    /**
     * Stored, but it has no effect on behaviour; any int, including a negative one or one above
     * 28, still leads to exactly one dismiss call.
     */
    public final int variant;
    public final AlertDialog dialog;

    public DialogDismissListener(final AlertDialog dialog, final int variant) {
        this.variant = variant;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        AlertDialog dialog = this.dialog;
        switch (this.variant) {
            case 0:
                dialog.dismiss();
                return;
            case 1:
                dialog.dismiss();
                return;
            case 2:
                dialog.dismiss();
                return;
            case 3:
                dialog.dismiss();
                return;
            case 4:
                dialog.dismiss();
                return;
            case 5:
                dialog.dismiss();
                return;
            case 6:
                dialog.dismiss();
                return;
            case 7:
                dialog.dismiss();
                return;
            case 8:
                dialog.dismiss();
                return;
            case 9:
                dialog.dismiss();
                return;
            case 10:
                dialog.dismiss();
                return;
            case 11:
                dialog.dismiss();
                return;
            case 12:
                dialog.dismiss();
                return;
            case 13:
                dialog.dismiss();
                return;
            case 14:
                dialog.dismiss();
                return;
            case 15:
                dialog.dismiss();
                return;
            case 16:
                dialog.dismiss();
                return;
            case 17:
                dialog.dismiss();
                return;
            case 18:
                dialog.dismiss();
                return;
            case 19:
                dialog.dismiss();
                return;
            case 20:
                dialog.dismiss();
                return;
            case 21:
                dialog.dismiss();
                return;
            case 22:
                dialog.dismiss();
                return;
            case 23:
                dialog.dismiss();
                return;
            case 24:
                dialog.dismiss();
                return;
            case 25:
                dialog.dismiss();
                return;
            case 26:
                dialog.dismiss();
                return;
            case 27:
                dialog.dismiss();
                return;
            case 28:
                dialog.dismiss();
                return;
        }
        // Reached only for variants outside 0 to 28; every case returns first, so no path calls
        // dismiss twice.
        dialog.dismiss();
    }
}
