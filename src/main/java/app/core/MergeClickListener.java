/*
 * Handles the two choices of a merge dialog. Both close the dialog and, only if the session is
 * logged in and still valid, start a TokenRequestTask on a new thread. Mode 0 sends
 * "mergePreferServer" with false, and any other mode sends "forceLocal" with true.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import fun.welnotix.moyumaster.MainActivity;

public final class MergeClickListener implements View.OnClickListener {
   public final int mode;
   public final MainActivity activity;
   public final AlertDialog dialog;
   public final AccountState session;
   public final String source;

   public MergeClickListener(MainActivity activity, AlertDialog dialog, AccountState session, String source, int mode) {
      super();
      this.mode = mode;
      this.activity = activity;
      this.dialog = dialog;
      this.session = session;
      this.source = source;
   }

   @Override
   public final void onClick(View argView) {
      Dialog localDialog = this.dialog;
      MainActivity host;
      switch(this.mode) {
      case 0: {
         host = this.activity;
         // The dismiss comes before the session check, so the dialog closes even when nothing is
         // sent.
         localDialog.dismiss();
         AccountState session = this.session;
         if (session.loggedIn && SessionManager.isSessionValid(session)) {
            TokenRequestTask requestTask = new TokenRequestTask(host, source, "mergePreferServer", false, session);
            new Thread(requestTask).start();
         }
         return;
      }
      default: {
         host = this.activity;
         localDialog.dismiss();
         AccountState session = this.session;
         if (session.loggedIn && SessionManager.isSessionValid(session)) {
            TokenRequestTask requestTask = new TokenRequestTask(host, source, "forceLocal", true, session);
            new Thread(requestTask).start();
         }
         return;
      }
      }
   }
}
