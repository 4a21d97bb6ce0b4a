/*
 * Runs one of three account network actions away from the UI and reports each outcome back through
 * runOnUiThread. Each constructor fixes kind and stores its arguments in the shared fields first,
 * second, token, view, host and button. run() casts those fields back according to kind, so a
 * field's real type depends on which constructor built the object. Kind 0 logs in and switches
 * account, kind 1 checks a password-reset SMS code, and any other kind revokes a device session.
 * Success and failure each go to a different UI task, which receives the original views so it can
 * update or restore them.
 */
package app.core;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fun.welnotix.moyumaster.MainActivity;

import java.net.URLEncoder;

public final class AccountActionTask implements Runnable {
    /**
     * Holds the AccountState for kinds 0 and 2 and the SMS challenge LoginResult for kind 1.
     */
    public final Object first;
    public final MainActivity activity;
    public final String token;
    /**
     * Holds the password String for kind 0, the LoginResult[] for kind 1 and the DeviceSession for
     * kind 2.
     */
    public final Object second;
    public final Button button;
    public final TextView view;
    /**
     * Holds the password EditText for kind 0, the AlertDialog for kind 1 and the LinearLayout
     * container for kind 2. It is typed as KeyEvent.Callback because View and Dialog both
     * implement that interface.
     */
    public final KeyEvent.Callback host;
    /**
     * Chooses the branch in run(). Only 0 and 1 have their own case; every other value takes the
     * default, device-revoke branch.
     */
    public final int kind;

    public AccountActionTask(MainActivity activity, AccountState account, String username, String password, Button button, EditText usernameInput, EditText passwordInput) {
        this.kind = 0;
        this.activity = activity;
        this.first = account;
        this.token = username;
        this.second = password;
        this.button = button;
        this.view = usernameInput;
        this.host = passwordInput;
    }

    public AccountActionTask(MainActivity activity, String code, LoginResult challenge, LoginResult[] results, TextView statusView, AlertDialog dialog, Button button) {
        this.kind = 1;
        this.activity = activity;
        this.token = code;
        this.first = challenge;
        this.second = results;
        this.view = statusView;
        this.host = dialog;
        this.button = button;
    }

    public AccountActionTask(MainActivity activity, AccountState account, String token, DeviceSession session, TextView statusView, LinearLayout container, Button button) {
        this.kind = 2;
        this.activity = activity;
        this.first = account;
        this.token = token;
        this.second = session;
        this.view = statusView;
        this.host = container;
        this.button = button;
    }

    @Override
    public final void run() {
        String text = this.token;
        KeyEvent.Callback callback = this.host;
        Object object = this.second;
        Object object2 = this.first;
        switch (this.kind) {
            case 0: {
                AccountState account = (AccountState) object2;
                String s = (String) object;
                Button loginButton = this.button;
                MainActivity mainActivity = this.activity;
                try {
                    String deviceName = MainActivity.deviceName();
                    String versionInfo = mainActivity.getVersionInfo();
                    // Logs in with token as the username and the password from second, adding this
                    // device's name and version info.
                    UpdateVerifier loginResult = SyncHelper.loginAndSwitchAccount(account, text, s, deviceName, versionInfo);
                    mainActivity.runOnUiThread(new MainActionTask(mainActivity, loginResult, loginButton, 3));
                } catch (Exception error) {
                    // On failure the original inputs go to DeviceUiTask kind 1. That task
                    // re-enables the button and may open a device-limit or SMS dialog.
                    mainActivity.runOnUiThread(new DeviceUiTask(mainActivity, account, loginButton, error, (EditText) this.view, (EditText) callback));
                }
                return;
            }
            case 1: {
                LoginResult docPreference = (LoginResult) object2;
                LoginResult[] usernameLabel = (LoginResult[]) object;
                TextView myIcon = this.view;
                AlertDialog myname = (AlertDialog) callback;
                Button resetButton = this.button;
                MainActivity activity = this.activity;
                try {
                    try {
                        String key = activity.settings.serverUrl;
                        LoginResult result = SyncHelper.verifyPasswordResetSms(key, text, docPreference.challengeId);
                        activity.runOnUiThread(new ActionRunnable(activity, usernameLabel, result, myIcon, myname, 2));
                    } catch (Exception buddyMgr) {
                        // Verification failures are only shown as a toast. The dialog stays open
                        // for another try.
                        activity.runOnUiThread(new ToastTask(activity, buddyMgr, 3));
                    }
                } finally {
                    // The finally block posts the button reset after the success or failure task.
                    // The button is therefore restored on every outcome, including an exception
                    // thrown while building the result task.
                    activity.runOnUiThread(new ButtonResetRunnable(resetButton, 1));
                }
                return;
            }
            default: {
                AccountState acc = (AccountState) object2;
                DeviceSession session = (DeviceSession) object;
                TextView statusView = this.view;
                LinearLayout container = (LinearLayout) callback;
                MainActivity activity = this.activity;
                try {
                    // The current request context is checked against acc both before and after the
                    // DELETE. An exception from either check, or from the request itself, goes to
                    // the catch block.
                    SyncHelper.checkSessionMatches(RequestContext.current(), acc);
                    // A null id becomes "", and the id is trimmed and URL-encoded so that it stays
                    // a single path segment. For example, "a b/c" becomes "a+b%2Fc". The token in
                    // text goes in the token position.
                    SyncHelper.sendRequest("DELETE", acc.serverUrl, "/api/auth/device-sessions/" + URLEncoder.encode((session.id == null ? "" : session.id.trim()), "UTF-8"), text, null);
                    SyncHelper.checkSessionMatches(RequestContext.current(), acc);
                    // On success, DeviceUiTask kind 3 shows a toast and reloads the session list
                    // into the same container.
                    activity.runOnUiThread(new DeviceUiTask(session, acc, container, statusView, activity, text));
                } catch (Exception error) {
                    activity.runOnUiThread(new ActionRunnable(activity, acc, this.button, statusView, error, 4));
                }
                return;
            }
        }
    }
}
