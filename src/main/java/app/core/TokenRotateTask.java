/*
 * Runs on a background thread to rotate a token. It sends a TokenRotateRequest with the session
 * and parses the JSON reply. It then formats the reply with the session's server URL and hands it
 * to a CopyTokenTask in mode 2 on the UI thread. Any exception is reported through ResultToast
 * type 6.
 */
package app.core;

import android.widget.EditText;
import android.widget.LinearLayout;

import fun.welnotix.moyumaster.MainActivity;

import org.json.JSONObject;

public final class TokenRotateTask implements Runnable {
   public final MainActivity activity;
   public final AccountState session;
   public final String token;
   public final int days;
   public final LinearLayout container;
   public final EditText input;

   /**
    * The constructor parameters come in a different order from the fields, so callers must pass
    * days first and the token last.
    */
   public TokenRotateTask(int days, AccountState session, EditText input, LinearLayout container, MainActivity activity, String token) {
      super();
      this.activity = activity;
      this.session = session;
      this.token = token;
      this.days = days;
      this.container = container;
      this.input = input;
   }

   @Override
   public final void run() {
      AccountState localSession = this.session;
      String localToken = this.token;
      int localDays = this.days;
      LinearLayout localContainer = this.container;
      EditText localInput = this.input;
      MainActivity host = this.activity;

      try {
         TokenRotateRequest request = new TokenRotateRequest(localDays, localToken);
         // The request runs with the session and blocks until the reply arrives, so this must stay
         // off the UI thread.
         String response = (String)SyncHelper.runWithSession(localSession, request);
         JSONObject json = new JSONObject(response);
         String info = MainActivity.buildTokenInfo(localSession.serverUrl, json);
         // Mode 2 is the mode this task uses, while RemoteFetchTask uses mode 0 of the same
         // CopyTokenTask.
         CopyTokenTask copyTask = new CopyTokenTask(2, localSession, localInput, localContainer, host, info);
         host.runOnUiThread(copyTask);
      } catch (Exception e) {
         host.runOnUiThread(new ResultToast(host, localSession, e, 6));
      }

   }
}
