/*
 * Verifies an SMS registration challenge in two steps that share the same activity and dialog.
 * Step 0 calls SyncHelper.verifyRegisterSms with the stored server URL and the result's phone and
 * challenge id. It then posts a new LicenseVerifier with step 1 and the returned result to the UI
 * thread, or passes an error to ToastTask mode 4. Any other step value runs the UI branch.
 */
package app.core;

import android.app.AlertDialog;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

public final class LicenseVerifier implements Runnable {
    public final int step;
    public final MainActivity activity;
    public final LoginResult result;
    public final AlertDialog dialog;

    public LicenseVerifier(MainActivity activity, LoginResult result, AlertDialog dialog, int step) {
        this.step = step;
        this.activity = activity;
        this.result = result;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        AlertDialog dialog = this.dialog;
        LoginResult result = this.result;
        MainActivity activity = this.activity;
        switch (this.step) {
            case 0: {
                try {
                    LoginResult verified = SyncHelper.verifyRegisterSms(
                            activity.settings.serverUrl, result.phone, result.challengeId);
                    activity.runOnUiThread(new LicenseVerifier(activity, verified, dialog, 1));
                    return;
                } catch (Exception error) {
                    activity.runOnUiThread(new ToastTask(activity, error, 4));
                    return;
                }
            }
            default: {
                // A verified result closes the dialog and opens the result dialog. An unverified
                // one leaves the dialog open and shows a wait-and-retry toast.
                if (result.verified) {
                    dialog.dismiss();
                    activity.showResultDialog(result, false);
                    return;
                }
                Toast.makeText(activity, "后台正在验证，请稍后再试", Toast.LENGTH_LONG).show();
            }
        }
    }
}
