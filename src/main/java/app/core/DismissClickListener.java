/*
 * Closes its dialog on click; when refreshOnDismiss is set, it then has the activity fade out and
 * run MainAction in mode 0.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;

import fun.welnotix.moyumaster.MainActivity;

public final class DismissClickListener implements View.OnClickListener {
   public final MainActivity activity;
   public final AlertDialog dialog;
   public final boolean refreshOnDismiss;

   public DismissClickListener(MainActivity activity, AlertDialog dialog, boolean refreshOnDismiss) {
      super();
      this.activity = activity;
      this.dialog = dialog;
      this.refreshOnDismiss = refreshOnDismiss;
   }

   @Override
   public final void onClick(View clicked) {
      MainActivity host = this.activity;
      // The dismiss happens first, so the fade runs with the dialog already gone.
      this.dialog.dismiss();
      if (this.refreshOnDismiss) {
         host.fadeOutThen(new MainAction(host, 0));
      }

   }
}
