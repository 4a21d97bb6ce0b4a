/*
 * Loads the device list each time its dialog is shown. It first styles the dialog window through
 * the activity. If the session is still valid, it shows a loading message, clears the list and
 * starts an ActionRunnable in mode 3 on a new thread with the status view and container to fill.
 * If the session is invalid, nothing more happens and the list is left as it was.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import fun.welnotix.moyumaster.MainActivity;

public final class DeviceListLoader implements DialogInterface.OnShowListener {
   public final MainActivity activity;
   public final AlertDialog dialog;
   public final AccountState session;
   public final TextHolder settings;
   public final TextView statusView;
   public final LinearLayout listContainer;

   public DeviceListLoader(MainActivity activity, AlertDialog dialog, AccountState session, TextHolder settings, TextView statusView, LinearLayout listContainer) {
      super();
      this.activity = activity;
      this.dialog = dialog;
      this.session = session;
      this.settings = settings;
      this.statusView = statusView;
      this.listContainer = listContainer;
   }

   @Override
   public final void onShow(DialogInterface dialogInterface) {
      MainActivity host = this.activity;
      host.applyDialogWindow(this.dialog.getWindow());
      // The holder's value is read at show time, so a change made before the dialog opens is the
      // value that gets used.
      String value = this.settings.value;
      AccountState localSession = this.session;
      TextView status = this.statusView;
      LinearLayout container = this.listContainer;
      if (SessionManager.isSessionValid(localSession)) {
         status.setText("正在读取设备列表…");
         // Old rows are removed before the thread starts, so rows added for this load are not
         // mixed with earlier ones.
         container.removeAllViews();
         (new Thread(new ActionRunnable(host, localSession, value, status, container, 3))).start();
      }

   }
}
