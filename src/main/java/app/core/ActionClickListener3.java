/*
 * Builds and handles the two kinds of tap that this listener covers, choosing by the action code
 * given at construction. Action 0 saves the half-day switch state and closes the schedule dialog.
 * It then opens a card listing the days of the current month, each with a morning and an afternoon
 * chip, and adds cancel and save buttons. Any other action code flips the chip style of the bound
 * text view. The view's tag holds the on/off state that both paths read.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fun.welnotix.moyumaster.MainActivity;

import java.util.Calendar;
import java.util.HashSet;

public final class ActionClickListener3 implements View.OnClickListener {
    /**
     * Action code: 0 opens the half-day calendar, and any other value toggles a chip.
     */
    public final int action;

    public final MainActivity activity;

    public final TextView view;

    public ActionClickListener3(MainActivity activity, TextView view, int action) {
        this.action = action;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View ignored) {
        MainActivity self = activity;
        TextView view = this.view;
        TextView custom = view;
        // 0：保存开关并打开半天班日历；其他：切换标签视图的选中状态。
        switch (this.action) {
            case 0 -> {
                // The switch's tag is read here, and the read value is stored as the new setting
                // without being inverted.
                boolean nextEnabled = MainActivity.isTagTrue(view);
                self.settings.halfDayEnabled = nextEnabled;
                // 先关闭设置弹窗。
                Dialog parent = self.scheduleDialog;
                if (parent != null) parent.dismiss();
                // These two sets come from the saved day lists. Whether a day is in a set decides
                // the starting state of that day's chips.
                HashSet morning = PlanStore.parseDayList(self.settings.halfMorningDays);
                HashSet afternoon = PlanStore.parseDayList(self.settings.halfAfternoonDays);
                // 只列出非全天休息日以及已有半天标注的日期。
                LinearLayout content = self.makeCard("半天班", "");
                // The loop runs from day 1 to the real length of the month, so a 30-day month
                // gives days 1 to 30.
                for (int day = 1; day <= PlanStore.monthStartCalendar().getActualMaximum(Calendar.DATE); day++) {
                    // A day rate of zero or less marks a full rest day.
                    boolean allDayRest = self.settings.dayRateOf(day) <= 0;
                    // A rest day that still has a saved morning or afternoon mark is shown, so the
                    // user can clear that mark.
                    if (!allDayRest || morning.contains(day) || afternoon.contains(day)) {
                        LinearLayout row = new LinearLayout(self);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        // Width 0 with weight 1 fills the space left.
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, self.dpToPx(44));
                        rowParams.topMargin = self.dpToPx(6);
                        row.setLayoutParams(rowParams);
                        row.addView(self.makeTextView(day + "日", 13, self.getThemeTextColor(), true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                        TextView morningView = self.createHalfDayView(day, "上午", morning.contains(day));
                        TextView afternoonView = self.createHalfDayView(day, "下午", afternoon.contains(day));
                        // Each chip is given its partner chip, so the toggle for one half of the
                        // day can also change the other half.
                        morningView.setOnClickListener(new ToggleClickListener(self, morningView, afternoonView, 0));
                        afternoonView.setOnClickListener(new ToggleClickListener(self, afternoonView, morningView, 1));
                        row.addView(morningView, new LinearLayout.LayoutParams(self.dpToPx(82), self.dpToPx(36)));
                        LinearLayout.LayoutParams afternoonParams = new LinearLayout.LayoutParams(self.dpToPx(82), self.dpToPx(36));
                        afternoonParams.leftMargin = self.dpToPx(8);
                        row.addView(afternoonView, afternoonParams);
                        content.addView(row);
                    }
                }
                // The footer is added to the content after the dialog is created, so the buttons
                // can hold the dialog they close or save.
                AlertDialog dialog = self.createDialog(content);
                ViewGroup footer = self.makeRow();
                footer.addView(self.makeButton("取消", self.secondaryColor(), self.getAccentColor(),
                        new DialogActionListener(self, dialog, 8)), new LinearLayout.LayoutParams(0, self.dpToPx(48), 1));
                LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, self.dpToPx(48), 1);
                saveParams.leftMargin = self.dpToPx(10);
                // Save gets the whole content card, so it can read every row's chips when it runs.
                footer.addView(self.makeButton("保存", self.primaryColor(), self.primaryTextColor(),
                        new DayConfigClickListener(self, content, dialog, 1)), saveParams);
                content.addView(footer);
            }
            // Here custom and view are the same object, so the chip is restyled to the opposite of
            // its current tag.
            default -> self.styleChipView(view, !MainActivity.isTagTrue(custom));
        }
    }
}
