/*
 * Runnable that applies the result of an SMS-based check to the login screen. Both modes store the
 * result in slot 0 of the passed array, disable the phone, code and password inputs, show a status
 * message built from the result, and re-enable the buttons kept as the status view's tag. Mode 0
 * then shows the result dialog if the result is verified. Any other mode does the same for a
 * password reset, which counts as finished only when the reset has also been applied.
 */
package app.core;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

public final class StatusUpdater implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final LoginResult[] results;
    public final LoginResult item;
    public final EditText phoneInput;
    public final EditText codeInput;
    public final EditText passwordInput;
    public final TextView statusView;

    public StatusUpdater(MainActivity mainActivity, LoginResult[] verifyResultArr, LoginResult verifyResult, EditText editText, EditText editText2, EditText editText3, TextView textView, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.results = verifyResultArr;
        this.item = verifyResult;
        this.phoneInput = editText;
        this.codeInput = editText2;
        this.passwordInput = editText3;
        this.statusView = textView;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                final MainActivity activity = this.activity;
                this.results[0] = this.item;
                MainActivity.setViewsEnabled(false, this.phoneInput, this.codeInput, this.passwordInput);
                this.statusView.setText(MainActivity.buildSmsVerifyMessage(this.item));
                // The status view carries the buttons to re-enable as its tag
                Object tag = this.statusView.getTag();
                if (tag instanceof Button[]) {
                    for (Button button : (Button[]) tag) {
                        button.setEnabled(true);
                    }
                }
                if (this.item.verified) {
                    activity.showResultDialog(this.item, true);
                    return;
                } else {
                    Toast.makeText(activity, "短信界面已打开，发送后返回摸鱼大师检查结果", Toast.LENGTH_LONG).show();
                    activity.sendSms(this.item.targetNumber, this.item.code, "");
                    return;
                }
            default:
                final MainActivity activity2 = this.activity;
                this.results[0] = this.item;
                MainActivity.setViewsEnabled(false, this.phoneInput, this.codeInput, this.passwordInput);
                this.statusView.setText(MainActivity.buildResetPasswordMessage(this.item));
                Object tag2 = this.statusView.getTag();
                if (tag2 instanceof Button[]) {
                    for (Button button2 : (Button[]) tag2) {
                        // In this mode, null entries in the tag array are skipped.
                        if (button2 != null) {
                            button2.setEnabled(true);
                        }
                    }
                }
                // Both flags must be set. Otherwise the SMS screen opens with reset-password text
                // passed as the third argument, where mode 0 passes an empty string.
                if (this.item.verified && this.item.resetApplied) {
                    activity2.showPasswordResetDone();
                    return;
                } else {
                    Toast.makeText(activity2, "短信界面已打开，发送后返回摸鱼大师检查结果", Toast.LENGTH_LONG).show();
                    activity2.sendSms(this.item.targetNumber, this.item.code, "摸鱼大师重置密码验证码 ");
                    return;
                }
        }
    }
}
