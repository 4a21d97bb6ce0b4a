/*
 * Runnable that, in mode 0, makes a session request for the token list and posts either the parsed
 * "tokens" array or the caught exception to the UI thread. In any other mode it does nothing when
 * the session is no longer valid; otherwise it shows a short toast and asks the activity to
 * request a token again. The activity, account, layout and input are fixed at construction and
 * handed unchanged to the follow-up tasks.
 */
package app.core;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AgentTokenTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final AccountState agent;
    public final LinearLayout layout;
    public final EditText input;

    public AgentTokenTask(MainActivity activity, AccountState agent, LinearLayout layout,
                          EditText input, int n) {
        this.mode = n;
        this.activity = activity;
        this.agent = agent;
        this.layout = layout;
        this.input = input;
    }

    @Override
    public final void run() {
        AccountState agent = this.agent;
        LinearLayout layout = this.layout;
        EditText input = this.input;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                try {
                    // The cast assumes the session call returns the raw JSON text; any exception
                    // from the call or from parsing lands in the catch below.
                    String response = (String) SyncHelper.runWithSession(agent, new ApiRequest2(4));
                    // optJSONArray gives null when "tokens" is missing or is not an array, so the
                    // UI task can receive null.
                    JSONArray tokens = new JSONObject(response).optJSONArray("tokens");
                    // Views may only be touched on the main thread, so the result is posted rather
                    // than applied here.
                    activity.runOnUiThread(
                            new ActionRunnable(activity, agent, layout, input, tokens, 1));
                } catch (Exception e) {
                    activity.runOnUiThread(
                            new UiTask(activity, agent, layout, e, 0));
                }
                return;
            }

            default: {
                if (!SessionManager.isSessionValid(agent)) return;
                Toast.makeText(activity, "已吊销 Agent Token", Toast.LENGTH_SHORT).show();
                activity.requestAgentToken(agent, this.layout, this.input);
            }
        }
    }
}
