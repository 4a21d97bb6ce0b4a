/*
 * Relabels a pair of radio buttons to match a day mode string: "rest" and "work" each get their
 * own labels, and any other value, including null, gets the default pair.
 */
package app.core;

import android.widget.RadioButton;
import android.widget.TextView;


import java.util.function.Consumer;

public final class RadioLabelUpdater implements Consumer {

    public final RadioButton primaryButton;
    public final RadioButton secondaryButton;

    public RadioLabelUpdater(RadioButton primary, RadioButton secondary) {
        primaryButton = primary;
        secondaryButton = secondary;
    }

    @Override
    public void accept(Object o) {
        // The argument must be a String or null; any other type throws ClassCastException.
        String mode = (String) o;
        if ("rest".equals(mode)) {
            primaryButton.setText("带薪休息（全天工资）");
            secondaryButton.setText("不计薪");
        } else if ("work".equals(mode)) {
            primaryButton.setText("正常计薪（全天工资）");
            secondaryButton.setText("按时段计薪");
        } else {
            primaryButton.setText("全天工资");
            secondaryButton.setText("按时段计薪");
        }
    }
}
