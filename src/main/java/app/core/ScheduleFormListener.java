/*
 * Handles the confirm button of two forms, with the form chosen by the constructor used. Mode 0
 * reads four time strings and the rest-day option for the current restDayMode, writes them into
 * activity.settings, then resyncs, refreshes, closes the dialog and switches tab. Mode 1 validates
 * the registration fields and agreement state, then starts AccountLookupTask on a new thread. When
 * a lookup result is already held in the shared LoginResult slot, mode 1 instead clears it and
 * unlocks the fields. The fields keep one set of names, but their types and roles differ by mode
 * and are cast in onClick.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public final class ScheduleFormListener implements View.OnClickListener {
    /**
     * Either 0 or 1, fixed by the constructor; onClick sends 0 to its own case and every other
     * value to the default branch.
     */
    public final int mode;
    public final MainActivity activity;
    public final EditText workStartField;
    public final EditText lunchStartField;
    public final EditText lunchEndField;
    /**
     * In mode 0 this is the EditText with the fourth time; in mode 1 it is a LoginResult[] whose
     * slot 0 holds any pending lookup result.
     */
    public final Object data;
    public final TextView statusView;
    public final TextView restDaysField;
    public final TextView extraView;
    public final CheckBox agreeBox;
    /**
     * In mode 0 this is the AlertDialog to dismiss; in mode 1 it is a boolean[] whose slot 0 must
     * be true before a lookup starts.
     */
    public final Object dialog;

    /**
     * Here restDaysField is editable text holding Saturday day numbers, while statusView and
     * extraView carry tag flags that are read through isTagTrue.
     */
    public ScheduleFormListener(final MainActivity activity, final EditText workStartField, final EditText lunchStartField, final EditText lunchEndField, final EditText data, final TextView statusView, final EditText restDaysField, final TextView extraView, final CheckBox agreeBox, final AlertDialog dialog) {
        this.mode = 0;
        this.activity = activity;
        this.workStartField = workStartField;
        this.lunchStartField = lunchStartField;
        this.lunchEndField = lunchEndField;
        this.data = data;
        this.statusView = statusView;
        this.restDaysField = restDaysField;
        this.extraView = extraView;
        this.agreeBox = agreeBox;
        this.dialog = dialog;
    }

    /**
     * In this mode restDaysField and extraView are Buttons, and extraView is the submit button
     * whose text and enabled state change.
     */
    public ScheduleFormListener(final MainActivity activity, final LoginResult[] data, final EditText workStartField, final EditText lunchStartField, final EditText lunchEndField, final Button restDaysField, final TextView statusView, final Button extraView, final CheckBox agreeBox, final boolean[] dialog) {
        this.mode = 1;
        this.activity = activity;
        this.data = data;
        this.workStartField = workStartField;
        this.lunchStartField = lunchStartField;
        this.lunchEndField = lunchEndField;
        this.restDaysField = restDaysField;
        this.statusView = statusView;
        this.extraView = extraView;
        this.agreeBox = agreeBox;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        CheckBox checkBox = this.agreeBox;
        Object dialog = this.dialog;
        TextView restDaysView = this.restDaysField;
        TextView extra = this.extraView;
        Object data = this.data;
        // Every path in case 0 ends in a break, so it never falls through into default.
        switch(this.mode) {
            case 0: {
                MainActivity mainActivity = this.activity;
                int timeOfDay = PlanStore.parseTimeOfDay(this.workStartField.getText().toString());
                int timeOfDay2 = PlanStore.parseTimeOfDay(this.lunchStartField.getText().toString());
                int timeOfDay3 = PlanStore.parseTimeOfDay(this.lunchEndField.getText().toString());
                int timeOfDay4 = PlanStore.parseTimeOfDay(((EditText) data).getText().toString());
                // Nothing is saved when isValidTimeRange rejects the four times, and the dialog
                // stays open.
                if (!PlanStore.isValidTimeRange(timeOfDay, timeOfDay2, timeOfDay3, timeOfDay4)) {
                    Toast.makeText(mainActivity, "\u4f5c\u606f\u65f6\u95f4\u7528 HH:mm\uff0c\u4e14\u5fc5\u987b \u4e0a\u73ed < \u5348\u4f11\u5f00\u59cb < \u5348\u4f11\u7ed3\u675f < \u4e0b\u73ed", Toast.LENGTH_LONG).show();
                    break;
                } else {
                    PlanStore planStore = mainActivity.settings;
                    // restDayMode has a single value, so at most one of the mode 1, 2 and 4
                    // branches runs, and a rest-day error below leaves settings unchanged.
                    if (planStore.restDayMode == 1 && this.statusView != null) {
                        planStore.alternateWeekParity = MainActivity.isTagTrue(this.statusView);
                    }
                    if (planStore.restDayMode == 2 && restDaysView != null) {
                        String input = restDaysView.getText().toString().trim();
                        // Unchanged text skips parsing and keeps the stored value.
                        if (!input.equals(planStore.weekendDays)) {
                            String days = input.trim();
                            // An empty entry skips the loop and is stored as an empty string,
                            // which clears the chosen days.
                            if (!days.isEmpty()) {
                                // Two other separator characters and spaces are turned into
                                // commas, and runs of commas split as one, so "4, 18" becomes
                                // "4,,18" and then ["4", "18"].
                                String[] parts = days.replace('\uff0c', ',').replace('\u3001', ',').replace(' ', ',').split(",+");
                                int index = 0;
                                ArrayList selected = new ArrayList();
                                int length = parts.length;
                                int day = 0;
                                int next = 0;
                                while (true) {
                                    if (index >= length) {
                                        // After the last part, more than two days fails the entry;
                                        // otherwise the days are sorted with SortComparator(0) and
                                        // joined with commas.
                                        if (selected.size() <= 2) {
                                            selected.sort(new SortComparator(0));
                                            StringBuilder sb = new StringBuilder();
                                            Iterator it = selected.iterator();
                                            while (it.hasNext()) {
                                                int selectedDay = ((Integer) it.next()).intValue();
                                                if (sb.length() > 0) {
                                                    sb.append(',');
                                                }
                                                sb.append(selectedDay);
                                            }
                                            days = sb.toString();
                                            break;
                                        } else {
                                            days = null;
                                            break;
                                        }
                                    }
                                    String part = parts[index];
                                    // Blank parts are skipped, such as the leading empty one
                                    // produced from ",4".
                                    if (part.trim().isEmpty()) {
                                        next = index + 1;
                                    } else {
                                        try {
                                            day = Integer.parseInt(part.trim());
                                        } catch (RuntimeException e) {
                                            days = null;
                                            break;
                                        }
                                        // Each part gets a fresh calendar, so the day set below
                                        // does not carry over into the next check.
                                        Calendar monthStartCalendar = PlanStore.monthStartCalendar();
                                        // The bound is the real length of the current month, so 31
                                        // fails in a 30-day month.
                                        int actualMaximum = monthStartCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                                        if (day < 1 || day > actualMaximum) {
                                            days = null;
                                            break;
                                        }
                                        monthStartCalendar.set(Calendar.DAY_OF_MONTH, day);
                                        // only distinct Saturdays of the current month are accepted
                                        if (monthStartCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY || selected.contains(day)) {
                                            days = null;
                                            break;
                                        }
                                        selected.add(Integer.valueOf(day));
                                        next = index + 1;
                                    }
                                    index = next;
                                }
                            }
                            // Any failure leaves days null: a short toast is shown, the break
                            // leaves the switch, and nothing else is saved.
                            if (days == null) {
                                Toast.makeText(mainActivity, "\u4f11\u606f\u5468\u516d\u586b\u672c\u6708\u5468\u516d\u65e5\u53f7\uff0c\u6700\u591a\u4e24\u4e2a\uff0c\u4f8b\u5982 4,18", Toast.LENGTH_SHORT).show();
                                break;
                            } else {
                                planStore.weekendDays = days;
                            }
                        }
                    }
                    if (planStore.restDayMode == 4 && extra != null) {
                        planStore.halfDayEnabled = MainActivity.isTagTrue(extra);
                    }
                    // The holiday check and the four times are written on every successful save,
                    // whatever restDayMode is.
                    planStore.holidayCheckEnabled = checkBox.isChecked();
                    planStore.setShiftTimes(timeOfDay, timeOfDay2, timeOfDay3, timeOfDay4);
                    mainActivity.scheduleFollowUp();
                    // resetSettingsAndSync runs before the home view refresh and before the dialog
                    // is dismissed.
                    mainActivity.resetSettingsAndSync("schedule_settings");
                    HomeView adapter = mainActivity.adapter;
                    if (adapter != null) {
                        adapter.refresh();
                    }
                    ((AlertDialog) dialog).dismiss();
                    // Once the dialog has closed, the activity switches to tab 2.
                    mainActivity.showTab(2);
                    break;
                }
            }
            default:
                MainActivity mainActivity2 = this.activity;
                LoginResult[] loginResults = (LoginResult[]) data;
                // Slot 0 is the state shared with AccountLookupTask through the array passed to it
                // below.
                LoginResult loginResult = loginResults[0];
                EditText editText = this.workStartField;
                EditText editText2 = this.lunchStartField;
                EditText editText3 = this.lunchEndField;
                TextView textView = this.statusView;
                boolean[] flagArr = (boolean[]) dialog;
                Button button = (Button) extra;
                // A held result makes this click unlock the form: slot 0 is cleared, the three
                // fields are enabled and restDaysField is disabled, so the next click runs
                // validation again.
                if (loginResult != null) {
                    loginResults[0] = null;
                    MainActivity.setViewsEnabled(true, editText, editText2, editText3);
                    ((Button) restDaysView).setEnabled(false);
                    textView.setText("\u4fe1\u606f\u5df2\u89e3\u9501\u3002\u4fee\u6539\u540e\u8bf7\u91cd\u65b0\u751f\u6210\u9a8c\u8bc1\u7801\uff0c\u4e4b\u524d\u7684\u9a8c\u8bc1\u7801\u5c06\u4e0d\u518d\u7528\u4e8e\u672c\u6b21\u9a8c\u8bc1\u3002");
                    button.setText("\u70b9\u51fb\u5b8c\u6210\u624b\u673a\u9a8c\u8bc1");
                    editText.requestFocus();
                } else {
                    String validateRegistration = MainActivity.validateRegistration(editText, editText2, editText3);
                    // validateRegistration returns an empty string when the fields pass, and
                    // otherwise the message to show.
                    if (!validateRegistration.isEmpty()) {
                        Toast.makeText(mainActivity2, validateRegistration, Toast.LENGTH_LONG).show();
                    } else if (!flagArr[0] || !checkBox.isChecked()) {
                        Toast.makeText(mainActivity2, "\u8bf7\u5148\u70b9\u51fb\u590d\u9009\u6846\uff0c\u5b8c\u6574\u9605\u8bfb\u5e76\u540c\u610f\u7528\u6237\u534f\u8bae\u548c\u9690\u79c1\u653f\u7b56", Toast.LENGTH_LONG).show();
                    } else {
                        String validateRegistration2 = MainActivity.validateRegistration(editText, editText2, editText3);
                        if (!validateRegistration2.isEmpty()) {
                            Toast.makeText(mainActivity2, validateRegistration2, Toast.LENGTH_LONG).show();
                        } else {
                            String firstInput = editText.getText().toString().trim();
                            // The first input is trimmed, while the second is passed exactly as
                            // typed.
                            String secondInput = editText2.getText().toString();
                            // The button is disabled before the thread starts, so taps made while
                            // it stays disabled cannot start a second lookup.
                            button.setEnabled(false);
                            button.setText("\u51c6\u5907\u77ed\u4fe1\u2026");
                            // The same loginResults array and views go to AccountLookupTask; a
                            // later click takes the unlock branch only if slot 0 is non-null by
                            // then.
                            new Thread(new AccountLookupTask(mainActivity2, firstInput, secondInput, loginResults, editText, editText2, editText3, textView, button, 0)).start();
                        }
                    }
                }
                break;
        }
    }
}
