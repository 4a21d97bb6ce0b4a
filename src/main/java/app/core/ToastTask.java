/*
 * Runnable that shows a long toast reporting a failure, putting a label chosen by mode in front of
 * MainActivity.exceptionMessage of the stored exception.
 */
package app.core;

import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

public final class ToastTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Exception error;

    /**
     * The activity serves as the toast's context. The exception is only read when run executes.
     */
    public ToastTask(MainActivity mainActivity, Exception exc, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.error = exc;
    }

    @Override
    public final void run() {
        // Modes 0 and 2 label the message as a generation failure. Modes 1 and 3, and any other
        // value, label it as a verification failure.
        switch (this.mode) {
            case 0:
                final MainActivity activity = this.activity;
                Toast.makeText(activity, "生成失败：" + MainActivity.exceptionMessage(this.error), Toast.LENGTH_LONG).show();
                return;
            case 1:
                final MainActivity activity2 = this.activity;
                Toast.makeText(activity2, "验证失败：" + MainActivity.exceptionMessage(this.error), Toast.LENGTH_LONG).show();
                return;
            case 2:
                final MainActivity activity3 = this.activity;
                Toast.makeText(activity3, "生成失败：" + MainActivity.exceptionMessage(this.error), Toast.LENGTH_LONG).show();
                return;
            case 3:
                final MainActivity activity4 = this.activity;
                Toast.makeText(activity4, "验证失败：" + MainActivity.exceptionMessage(this.error), Toast.LENGTH_LONG).show();
                return;
            default:
                final MainActivity activity5 = this.activity;
                Toast.makeText(activity5, "验证失败：" + MainActivity.exceptionMessage(this.error), Toast.LENGTH_LONG).show();
                return;
        }
    }
}
