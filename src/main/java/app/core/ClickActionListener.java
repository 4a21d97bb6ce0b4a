/*
 * Shared click handler whose kind picks the action on the target object. Kind 0 toggles a
 * SlidePanel, 1 dismisses a dialog held in an array slot, and any other value opens a salary entry
 * dialog from a SalarySummaryView. The salary dialog is built from MainActivity helpers: a decimal
 * input prefilled with the projected monthly income, then a row of three buttons whose listeners
 * each receive the dialog.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import fun.welnotix.moyumaster.MainActivity;

import java.util.Locale;

public final class ClickActionListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickActionListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        final Object metadata = this.target;
        switch (this.kind) {
            case 0:
                SlidePanel panel = (SlidePanel) metadata;
                // Flips the panel's current expanded flag; the second argument true is forwarded
                // as-is to setExpanded.
                panel.setExpanded(!panel.expanded, true);
                return;
            // The dialog is read from slot 0 at click time, so the slot can be filled after this
            // listener is created, for example when the listener sits on a view inside that same
            // dialog.
            case 1:
                ((AlertDialog[]) metadata)[0].dismiss();
                return;
            default:
                SalarySummaryView summaryView = (SalarySummaryView) metadata;
                final UpdateVerifier monthlySalaryTask = summaryView.updateStore;
                // Without an update store the click does nothing. The store's own store object is
                // cast to MainActivity without a check.
                if (monthlySalaryTask != null) {
                    final MainActivity activity = (MainActivity) monthlySalaryTask.store;
                    final EditText salaryText = activity.makeEditText("\u4f8b\u5982\uff1a8250.35", true);
                    // Limits input to 16 characters. Input type 8194 combines the number class
                    // with the decimal flag, so the keyboard offers digits and a decimal point.
                    MainActivity.setMaxLength(salaryText, 16);
                    salaryText.setInputType(8194);
                    // Prefills with two decimals using a locale whose decimal separator is a dot;
                    // e.g. a projection of 8250.354 shows as 8250.35.
                    salaryText.setText(String.format(Locale.CHINA, "%.2f", activity.settings.projectedMonthIncome()));

                    final LinearLayout salaryCard = activity.makeCard("\u4e0a\u6708\u5b9e\u53d1\u5de5\u8d44", "\u8fd9\u91cc\u7528\u4e8e\u672c\u6708\u51c0\u5de5\u8d44\u5bf9\u6bd4\uff0c\u4f1a\u4f5c\u4e3a\u8bbe\u7f6e\u9879\u540c\u6b65\u5230\u591a\u8bbe\u5907\u3002\u7559\u7a7a\u6216\u586b 0 \u53ef\u6062\u590d\u6309\u5de5\u8d44\u8bbe\u7f6e\u4f30\u7b97\u3002");
                    salaryCard.addView(activity.createLabeledField("\u4e0a\u6708\u5b9e\u53d1\u91d1\u989d", salaryText));
                    salaryCard.addView(activity.makeTextView("\u5f53\u524d\u53e3\u5f84\uff1a" + (activity.settings.useActualIncome ? "\u624b\u52a8\u5b9e\u53d1" : "\u6309\u57fa\u7840\u5de5\u8d44/\u6ee1\u52e4\u4f30\u7b97"), 12, activity.getAccentColor(), true));

                    // The dialog is created before the buttons because every button listener needs
                    // the dialog reference.
                    final AlertDialog dialog = activity.createDialog(salaryCard);
                    final ViewGroup row = activity.makeRow();
                    // Each button gets zero width with weight 1, so the three share the row
                    // equally at 48 dp high; the later two get an 8 dp left gap.
                    row.addView(activity.makeButton("\u53d6\u6d88", activity.secondaryColor(), activity.getAccentColor(), new DialogDismissListener(dialog, 29)),
                            new LinearLayout.LayoutParams(0, activity.dpToPx(48.0F), 1.0F));

                    LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(0, activity.dpToPx(48.0F), 1.0F);
                    resetParams.leftMargin = activity.dpToPx(8.0F);
                    row.addView(activity.makeButton("\u6062\u590d\u4f30\u7b97", activity.secondaryColor(), activity.getAccentColor(),
                            new DialogActionListener(activity, dialog, 12)), resetParams);

                    LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, activity.dpToPx(48.0F), 1.0F);
                    saveParams.leftMargin = activity.dpToPx(8.0F);
                    // The save listener receives the input field so it can read the typed amount
                    // when clicked; kind 1 selects its behaviour.
                    row.addView(activity.makeButton("\u4fdd\u5b58", activity.primaryColor(), activity.primaryTextColor(),
                            new DialogInputClickListener(activity, salaryText, dialog, 1)), saveParams);
                    // The row is appended to the card after createDialog has taken the card, so it
                    // lands below the field and the status line already added.
                    salaryCard.addView(row);
                }
                return;
        }
    }
}
