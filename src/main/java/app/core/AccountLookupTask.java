/*
 * Runs one of two account SMS requests for the login form and hands the outcome back to the UI
 * thread. The mode picks the flow: 0 requests a registration code, and any other value requests a
 * password-reset code. Each flow makes its SyncHelper call on the thread that invokes run(). It
 * then posts either a StatusUpdater with the response or a ToastTask with the exception, and last
 * a ButtonClickTask that restores the submit button. Both posts go through runOnUiThread in that
 * order, so the result or error is applied before the button comes back.
 */
package app.core;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fun.welnotix.moyumaster.MainActivity;

public final class AccountLookupTask implements Runnable {
    /**
     * Selects the flow in run(): 0 for the registration request, anything else for the reset
     * request. The same choice picks variant 0 or 1 of the StatusUpdater and ButtonClickTask.
     */
    public final int mode;
    public final MainActivity activity;
    public final String email;
    public final String password;
    /**
     * This one array is passed unchanged to both the StatusUpdater and the ButtonClickTask, so
     * both UI steps see the same results.
     */
    public final LoginResult[] items;
    public final EditText usernameField;
    public final EditText passwordField;
    public final EditText codeField;
    public final TextView statusView;
    public final Button submitButton;

    public AccountLookupTask(MainActivity activity, String email, String password, LoginResult[] items, EditText usernameField, EditText passwordField, EditText codeField, TextView statusView, Button submitButton, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.items = items;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
        this.codeField = codeField;
        this.statusView = statusView;
        this.submitButton = submitButton;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                final LoginResult[] loginResults = this.items;
                final EditText editText1 = this.usernameField;
                final EditText editText2 = this.passwordField;
                final EditText editText3 = this.codeField;
                final TextView textView = this.statusView;
                final MainActivity activity = this.activity;
                try {
                    try {
                        // The email is passed both as the account and as the last argument of
                        // requestRegisterSms. The call blocks until it returns or throws, and only
                        // its return value reaches the StatusUpdater.
                        final StatusUpdater result = new StatusUpdater(activity, loginResults, SyncHelper.requestRegisterSms(activity.settings.serverUrl, this.email, this.password, this.email), editText1, editText2, editText3, textView, 0);
                        activity.runOnUiThread(result);
                    } catch (Exception e) {
                        // Any failure of the request ends here, not just I/O errors. ToastTask
                        // kind 0 reports it for the registration flow, while the reset flow uses
                        // kind 2.
                        final ToastTask error = new ToastTask(activity, e, 0);
                        activity.runOnUiThread(error);
                    }
                } finally {
                    // the submit button is restored whatever the outcome
                    final ButtonClickTask restore = new ButtonClickTask(submitButton, loginResults, 0);
                    activity.runOnUiThread(restore);
                }
                break;
            // Every mode other than 0 takes this branch, so any non-zero mode sends a
            // password-reset request.
            default:
                final LoginResult[] parsedItems = this.items;
                final EditText editText4 = this.usernameField;
                final EditText editText5 = this.passwordField;
                final EditText editText6 = this.codeField;
                final TextView textView2 = this.statusView;
                final MainActivity activity2 = this.activity;
                try {
                    try {
                        // Unlike the registration call, the reset request takes no repeated email
                        // argument; its response goes to StatusUpdater variant 1.
                        final StatusUpdater result = new StatusUpdater(activity2, parsedItems, SyncHelper.requestPasswordResetSms(activity2.settings.serverUrl, this.email, this.password), editText4, editText5, editText6, textView2, 1);
                        activity2.runOnUiThread(result);
                    } catch (Exception e) {
                        final ToastTask error = new ToastTask(activity2, e, 2);
                        activity2.runOnUiThread(error);
                    }
                } finally {
                    // Posted in finally after the result or error task, so an exception thrown
                    // while building the StatusUpdater still leads to the button being restored
                    // through variant 1.
                    final ButtonClickTask restore2 = new ButtonClickTask(submitButton, parsedItems, 1);
                    activity2.runOnUiThread(restore2);
                }
        }
    }
}
