/*
 * Runnable that refreshes a button from a LoginResult array. Mode 0 applies the verify-button
 * state, and every other mode value applies the code-button state, both through static
 * MainActivity helpers.
 */
package app.core;

import android.widget.Button;

import fun.welnotix.moyumaster.MainActivity;

public final class ButtonClickTask implements Runnable {
    public final int mode;
    public final Button button;
    public final LoginResult[] items;

    public ButtonClickTask(Button button, LoginResult[] verifyResultArr, int mode) {
        this.mode = mode;
        this.button = button;
        this.items = verifyResultArr;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.setVerifyButtonState(this.button, this.items);
                return;
            default:
                MainActivity.setCodeButtonState(this.button, this.items);
                return;
        }
    }
}
