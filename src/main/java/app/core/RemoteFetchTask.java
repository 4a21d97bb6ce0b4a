/*
 * Runs on a background thread to create a token. It builds a CreateAgentTokenRequest from the
 * endpoint, item array and index, and runs it with the session. The JSON reply is formatted with
 * the session's server URL and handed to a CopyTokenTask in mode 0 on the UI thread. Any
 * exception, including a JSON parse error, is reported on the UI thread through ResultToast type
 * 2.
 */
package app.core;

import android.widget.EditText;
import android.widget.LinearLayout;

import fun.welnotix.moyumaster.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteFetchTask implements Runnable {
   public final MainActivity activity;
   public final AccountState session;
   public final String endpoint;
   public final JSONArray items;
   public final int index;
   public final LinearLayout container;
   public final EditText input;

   public RemoteFetchTask(MainActivity activity, AccountState session, String endpoint, JSONArray items, int index, LinearLayout container, EditText input) {
      super();
      this.activity = activity;
      this.session = session;
      this.endpoint = endpoint;
      this.items = items;
      this.index = index;
      this.container = container;
      this.input = input;
   }

   @Override
   public final void run() {
      AccountState localSession = this.session;
      String localEndpoint = this.endpoint;
      JSONArray localItems = this.items;
      int localIndex = this.index;
      LinearLayout localContainer = this.container;
      EditText localInput = this.input;
      MainActivity host = this.activity;

      try {
         CreateAgentTokenRequest request = new CreateAgentTokenRequest(localEndpoint, localItems, localIndex);
         // runWithSession blocks this thread, which is why the task must not run on the UI thread;
         // its result is cast to String.
         String response = (String)SyncHelper.runWithSession(localSession, request);
         JSONObject json = new JSONObject(response);
         String info = MainActivity.buildTokenInfo(localSession.serverUrl, json);
         CopyTokenTask copyTask = new CopyTokenTask(0, localSession, localInput, localContainer, host, info);
         // UI updates go through runOnUiThread because this method runs off the main thread.
         host.runOnUiThread(copyTask);
      } catch (Exception e) {
         host.runOnUiThread(new ResultToast(host, localSession, e, 2));
      }

   }
}
