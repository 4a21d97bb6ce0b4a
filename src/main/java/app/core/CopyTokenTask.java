/*
 * Runs one of three agent-token actions chosen by mode, taking every input from fields fixed at
 * construction. Mode 0, and every mode other than 0 or 1, copies tokenText to the clipboard, shows
 * a long toast and then calls requestAgentToken, but only while the session in config is valid.
 * Those modes call Toast directly, so they need the main thread. Mode 1 makes a blocking session
 * request and hands success or failure to the UI thread through runOnUiThread.
 */
package app.core;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

public final class CopyTokenTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final AccountState config;
    public final String tokenText;
    public final LinearLayout layout;
    public final EditText inputField;

    public CopyTokenTask(int mode,
                  AccountState config, EditText inputField, LinearLayout layout, MainActivity activity, String tokenText) {
        this.mode = mode;
        this.activity = activity;
        this.config = config;
        this.tokenText = tokenText;
        this.layout = layout;
        this.inputField = inputField;
    }

    @Override
    public final void run() {
        EditText inputField = this.inputField;
        LinearLayout layout = this.layout;
        AccountState config = this.config;
        MainActivity activity = this.activity;
        String tokenText = this.tokenText;
        switch (mode) {
        case 0: {
            // If the session has lapsed, nothing is copied, no toast appears and the task just
            // returns.
            if (SessionManager.isSessionValid(config)) {
                activity.copyToClipboard("\u6478\u9c7c\u5927\u5e08 Agent Token", tokenText, true);
                Toast.makeText(activity, "Agent \u63a5\u5165\u914d\u7f6e\u5df2\u590d\u5236\uff0c\u53ea\u663e\u793a\u8fd9\u4e00\u6b21", Toast.LENGTH_LONG).show();
                activity.requestAgentToken(config, layout, inputField);
            }
            return;
        }
        case 1: {
            try {
                // Any exception from the request lands in the catch below, not only I/O errors,
                // and success and failure each post exactly one UI runnable.
                SyncHelper.runWithSession(config, new ApiRequest(3, tokenText));
                activity.runOnUiThread(new AgentTokenTask(activity, config, layout, inputField, 1));
            } catch (Exception e) {
                activity.runOnUiThread(new ResultToast(activity, config, e, 5));
            }
            return;
        }
        // Takes the same steps as mode 0 but shows a different toast text.
        default: {
            if (SessionManager.isSessionValid(config)) {
                activity.copyToClipboard("\u6478\u9c7c\u5927\u5e08 Agent Token", tokenText, true);
                Toast.makeText(activity, "\u5df2\u6362\u65b0\u5e76\u590d\u5236\u65b0 Token\uff0c\u65e7 Token \u5df2\u540a\u9500", Toast.LENGTH_LONG).show();
                activity.requestAgentToken(config, layout, inputField);
            }
            return;
        }
        }
    }
}
