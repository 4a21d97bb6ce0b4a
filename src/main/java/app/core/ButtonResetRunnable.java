/*
 * Re-enables a button and gives it one of two fixed labels, picked by mode, so the reset can be
 * posted to run later on the thread that owns the view.
 */
package app.core;

import android.widget.Button;

public final class ButtonResetRunnable implements Runnable {
  public final Button button;
  public final int mode;

  public ButtonResetRunnable(Button button, int mode) {
    this.mode = mode;
    this.button = button;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        {
          button.setEnabled(true);
          button.setText("\u6211\u5df2\u53d1\u9001\uff0c\u68c0\u67e5\u9a8c\u8bc1\u7ed3\u679c");
          return;
        }
      default:
        {
          if (button != null) {
            button.setEnabled(true);
            button.setText("\u67e5\u7ed3\u679c");
          }
          return;
        }
    }
  }
}
