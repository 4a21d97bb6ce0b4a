/*
 * Handles button clicks with one listener whose behaviour is chosen by an action code fixed at
 * construction. Action 0 checks password-reset input, 1 confirms a day schedule, 2 restores a day
 * schedule, 3 starts VerifyWithDialogTask, 4 saves salary timing, and 5 changes the password; any
 * other value, as built for 6, adds a task. Each constructor sets its code and stores widgets and
 * state in the generic fields, often under unrelated names, and onClick casts them back per case.
 * A field must therefore hold exactly the type its case expects, or the cast throws. Work for
 * actions 0, 3 and 5 is handed to new threads together with the widgets it needs to update.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fun.welnotix.moyumaster.EarningsStatusService;
import fun.welnotix.moyumaster.MainActivity;

import java.util.ArrayList;

public final class ClickHandler2 implements View.OnClickListener {
    /**
     * Selects the case in onClick; actions 0 and 1 can only come from the first constructor, which
     * takes the code as a parameter.
     */
    public final int action;
    public final MainActivity activity;
    /**
     * These Object and Callback fields are reused per action; for action 5, for example, the
     * AlertDialog sits in view and the AccountState in data.
     */
    public final Object data;
    public final Object input;
    public final Object extra;
    public final KeyEvent.Callback view;
    public final Object dialog;

    public ClickHandler2(MainActivity activity, Object data, KeyEvent.Callback input, Object extra, Object dialog, TextView view, int action) {
        this.action = action;
        this.activity = activity;
        this.data = data;
        this.input = input;
        this.extra = extra;
        this.dialog = dialog;
        this.view = view;
    }

    /**
     * Action 3: input carries a String passed on to the worker thread, and extra holds the
     * SyncState.
     */
    public ClickHandler2(DeviceSession extra, AccountState data, LinearLayout dialog, TextView view, MainActivity activity, String input) {
        this.action = 3;
        this.activity = activity;
        this.data = data;
        this.input = input;
        this.extra = extra;
        this.view = view;
        this.dialog = dialog;
    }

    /**
     * Action 5: the three password fields go to input, extra and dialog, and the AlertDialog goes
     * to view so the worker thread receives it.
     */
    public ClickHandler2(MainActivity activity, EditText input, EditText extra, EditText dialog, AccountState data, AlertDialog view) {
        this.action = 5;
        this.activity = activity;
        this.input = input;
        this.extra = extra;
        this.dialog = dialog;
        this.data = data;
        this.view = view;
    }

    /**
     * Action 4: the salary and bonus fields, plus two toggle TextViews whose state is read from
     * their tags.
     */
    public ClickHandler2(MainActivity activity, EditText input, EditText extra, TextView view, TextView data, AlertDialog dialog) {
        this.action = 4;
        this.activity = activity;
        this.input = input;
        this.extra = extra;
        this.view = view;
        this.data = data;
        this.dialog = dialog;
    }

    /**
     * Action 6: data holds the list of step rows later read by collectSteps.
     */
    public ClickHandler2(MainActivity activity, EditText input, ArrayList data, EditText extra, TextView view, AlertDialog dialog) {
        this.action = 6;
        this.activity = activity;
        this.input = input;
        this.data = data;
        this.extra = extra;
        this.view = view;
        this.dialog = dialog;
    }

    /**
     * Action 2: input holds the edit dialog to dismiss, and dialog holds the Action run when the
     * restore prompt is declined.
     */
    public ClickHandler2(MainActivity activity, AccountState data, AlertDialog input, TextView view, String extra, UiTask dialog) {
        this.action = 2;
        this.activity = activity;
        this.data = data;
        this.input = input;
        this.view = view;
        this.extra = extra;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (this.action) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // pending is a one-slot array shared with AccountLookupTask. A non-null entry
                // means the fields are locked for a prepared code, so this click unlocks them
                // instead of sending.
                LoginResult[] pending = (LoginResult[]) this.data;
                LoginResult earningsMetadata = pending[0];
                EditText phoneInput = (EditText) this.input;
                EditText passwordInput = (EditText) this.extra;
                EditText confirmInput = (EditText) this.dialog;
                TextView statusView = (TextView) this.view;
                if (earningsMetadata != null) {
                    pending[0] = null;
                    MainActivity.setViewsEnabled(true, phoneInput, passwordInput, confirmInput);
                    Object tag = statusView.getTag();
                    // The buttons come from a Button[] tag on the status view, with the send
                    // button at index 0 and a second button at index 1; a missing or short tag
                    // yields null, and that step is skipped.
                    Button secondButton = !(tag instanceof Button[]) || ((Button[]) tag).length <= 1 ? null : ((Button[]) tag)[1];
                    if (secondButton != null) {
                        secondButton.setEnabled(false);
                    }
                    statusView.setText("信息已解锁。修改后请重新生成验证码，之前的验证码将不再用于本次重置。");
                    Object firstTag = statusView.getTag();
                    Button button = !(firstTag instanceof Button[]) || ((Button[]) firstTag).length <= 0 ? null : ((Button[]) firstTag)[0];
                    if (button != null) {
                        button.setText("发验证码");
                    }
                    phoneInput.requestFocus();
                } else {
                    Object tag = statusView.getTag();
                    Button sendButton = !(tag instanceof Button[]) || ((Button[]) tag).length <= 0 ? null : ((Button[]) tag)[0];
                    // The error starts as the strength message and is cleared only when the phone
                    // and match checks pass and the password is strong, so the first failing rule
                    // is the one shown.
                    String error = "密码至少 8 位，并满足字母、数字、特殊符号三类中的任意两类";
                    String phone = phoneInput.getText().toString().trim();
                    String password = passwordInput.getText().toString();
                    String confirm = confirmInput.getText().toString();
                    // Exactly 11 digits after trimming: "13800000000" passes, while a leading "+"
                    // or 10 digits fail.
                    if (!phone.matches("^\\d{11}$")) {
                        error = "手机号填 11 位数字";
                    } else if (!password.equals(confirm)) {
                        error = "两次密码不一致";
                    } else if (MainActivity.isStrongPassword(password)) {
                        error = "";
                    }
                    if (!error.isEmpty()) {
                        Toast.makeText(mainActivity, error, Toast.LENGTH_LONG).show();
                    } else {
                        String trimmedPhone = phoneInput.getText().toString().trim();
                        String newPassword = passwordInput.getText().toString();
                        // Disabled before the thread starts, so a second tap cannot launch another
                        // lookup.
                        if (sendButton != null) {
                            sendButton.setEnabled(false);
                            sendButton.setText("准备短信…");
                        }
                        // The task receives pending and all the widgets, so it can fill the slot
                        // and update the screen when it finishes.
                        new Thread(new AccountLookupTask(mainActivity, trimmedPhone, newPassword, pending, phoneInput, passwordInput, confirmInput, statusView, sendButton, 1)).start();
                    }
                }
                break;
            }

            case 1: {
                MainActivity mainActivity = this.activity;
                ScheduleSupplier scheduleSupplier = (ScheduleSupplier) this.extra;
                String day = (String) this.dialog;
                AccountState accountState = (AccountState) this.data;
                // An invalid session closes the edit dialog instead of showing the confirmation.
                if (!SessionManager.isSessionValid(accountState)) {
                    ((AlertDialog) this.input).dismiss();
                } else {
                    try {
                        // A RuntimeException from the supplier becomes the inline message below,
                        // and no confirmation is shown.
                        DaySchedule schedule = (DaySchedule) scheduleSupplier.get();
                        // Nothing is saved until the confirmation's positive button is pressed;
                        // that listener also receives the edit dialog.
                        new AlertDialog.Builder(mainActivity).setTitle("确认单日作息").setMessage(mainActivity.describeDay(day, schedule)).setNegativeButton("取消", null).setPositiveButton("确认保存", new DayScheduleSaveListener(mainActivity, accountState, day, schedule, (AlertDialog) this.input)).show();
                    } catch (RuntimeException e) {
                        ((TextView) this.view).setText("时段须有效、按先后排序且不重叠");
                    }
                }
                break;
            }

            case 2: {
                MainActivity mainActivity = this.activity;
                String day = (String) this.extra;
                AccountState accountState = (AccountState) this.data;
                if (!SessionManager.isSessionValid(accountState)) {
                    ((AlertDialog) this.input).dismiss();
                } else {
                    // The original schedule (null schedule argument) is shown in the view as a
                    // preview, and the same text is then put to the user for confirmation.
                    String dayDesc = mainActivity.describeDay(day, null);
                    ((TextView) this.view).setText(dayDesc);
                    // The negative button and cancelling the dialog run the same Action, so both
                    // ways out behave alike.
                    new AlertDialog.Builder(mainActivity).setTitle("恢复原排班").setMessage(mainActivity.describeDay(day, null)).setNegativeButton("取消", new RunnableClickListener((UiTask) this.dialog)).setPositiveButton("确认恢复", new DayResetListener(mainActivity, accountState, day, (AlertDialog) this.input)).setOnCancelListener(new CancelRunListener((UiTask) this.dialog)).show();
                }
                break;
            }

            default: {
                MainActivity mainActivity = this.activity;
                EditText titleInput = (EditText) this.input;
                ArrayList stepRows = (ArrayList) this.data;
                EditText noteInput = (EditText) this.extra;
                TextView toggleView = (TextView) this.view;
                AlertDialog alertDialog = (AlertDialog) this.dialog;
                // The title is trimmed, and a blank title stops here with the dialog left open.
                String title = titleInput.getText().toString().trim();
                if (title.isEmpty()) {
                    Toast.makeText(mainActivity, "标题不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // A null result stops without closing the dialog.
                    ArrayList steps = mainActivity.collectSteps(stepRows, null);
                    if (steps != null) {
                        String note = noteInput.getText().toString();
                        boolean flagged = MainActivity.isTagTrue(toggleView);
                        PlanStore planStore = mainActivity.settings;
                        // Order: store the case, mark it done, reschedule the follow-up, queue the
                        // created event with the task as JSON, schedule a sync, refresh the home
                        // view if it exists, then close.
                        Task task = planStore.addCase(title, note, steps, flagged);
                        planStore.markCaseDone(task.localId);
                        mainActivity.scheduleFollowUp();
                        MainActivity.queueLogEvent("task", task.localId, "task_created", MainActivity.toJson(task));
                        mainActivity.scheduleAutoSync();
                        HomeView homeView = mainActivity.adapter;
                        if (homeView != null) {
                            homeView.refresh();
                        }
                        alertDialog.dismiss();
                        Toast.makeText(mainActivity, "已添加待办", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }

            case 5: {
                MainActivity mainActivity = this.activity;
                EditText currentInput = (EditText) this.input;
                EditText newInput = (EditText) this.extra;
                EditText confirmInput = (EditText) this.dialog;
                String currentPassword = currentInput.getText().toString();
                String newPassword = newInput.getText().toString();
                String confirmPassword = confirmInput.getText().toString();
                // Checks run in order and only the first failure is shown: empty current password,
                // mismatch, then a weak new password.
                if (currentPassword.trim().isEmpty()) {
                    Toast.makeText(mainActivity, "请输入当前密码", Toast.LENGTH_SHORT).show();
                } else if (!newPassword.equals(confirmPassword)) {
                    Toast.makeText(mainActivity, "两次密码不一致", Toast.LENGTH_SHORT).show();
                } else if (!MainActivity.isStrongPassword(newPassword)) {
                    Toast.makeText(mainActivity, "密码至少 8 位，并满足字母、数字、特殊符号三类中的任意两类", Toast.LENGTH_LONG).show();
                } else {
                    AccountState accountState = (AccountState) this.data;
                    // Needs both an active account and a valid session before any thread starts.
                    if (!accountState.loggedIn || !SessionManager.isSessionValid(accountState)) {
                        Toast.makeText(mainActivity, "请先登录后端", Toast.LENGTH_SHORT).show();
                    } else {
                        // ActionRunnable in mode 0 receives both passwords and the dialog stored
                        // in view.
                        new Thread(new ActionRunnable(mainActivity, accountState, currentPassword, newPassword, (AlertDialog) this.view, 0)).start();
                    }
                }
                break;
            }

            case 3: {
                MainActivity mainActivity = this.activity;
                AccountState accountState = (AccountState) this.data;
                DeviceSession syncState = (DeviceSession) this.extra;
                LinearLayout linearLayout = (LinearLayout) this.dialog;
                // The clicked view itself must be a Button; it is disabled before the thread
                // starts, which blocks repeat taps.
                Button button = (Button) view;
                // With an invalid session the click does nothing.
                if (SessionManager.isSessionValid(accountState)) {
                    button.setEnabled(false);
                    button.setText("吊销中…");
                    new Thread(new AccountActionTask(mainActivity, accountState, (String) this.input, syncState, (TextView) this.view, linearLayout, button)).start();
                }
                break;
            }

            case 4: {
                MainActivity mainActivity = this.activity;
                EditText salaryInput = (EditText) this.input;
                TextView bonusToggle = (TextView) this.view;
                TextView statusToggle = (TextView) this.data;
                // parseMoney gives NaN for rejected input; either NaN blocks the save, so no
                // setting changes.
                double salary = PlanStore.parseMoney(salaryInput.getText().toString());
                double bonus = PlanStore.parseMoney(((EditText) this.extra).getText().toString());
                if (Double.isNaN(salary) || Double.isNaN(bonus)) {
                    Toast.makeText(mainActivity, "工资和满勤金额只能填 0 到 1 亿之间的数字", Toast.LENGTH_SHORT).show();
                } else {
                    PlanStore settings = mainActivity.settings;
                    // All four settings are written together before the follow-up and the settings
                    // sync are triggered.
                    settings.baseIncome = salary;
                    settings.bonusEnabled = MainActivity.isTagTrue(bonusToggle);
                    settings.bonusAmount = bonus;
                    settings.strictMode = MainActivity.isTagTrue(statusToggle);
                    mainActivity.scheduleFollowUp();
                    mainActivity.resetSettingsAndSync("more_page_salary_timing");
                    if (settings.strictMode) {
                        // On API 33 and later, posting notifications needs a runtime permission; a
                        // check result other than 0 (PERMISSION_GRANTED) triggers a request with
                        // code 304, and the service is started either way.
                        if (Build.VERSION.SDK_INT >= 33 && mainActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                            mainActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 304);
                        }
                        mainActivity.startStatusService();
                    } else {
                        // Turning the mode off sends a stop action to the same service.
                        Intent intent = new Intent(mainActivity, EarningsStatusService.class);
                        intent.setAction("fun.welnotix.earningsdashboard.action.STOP_STATUS");
                        mainActivity.startService(intent);
                    }
                    ((AlertDialog) this.dialog).dismiss();
                    // After the dialog closes, tab 2 is shown.
                    mainActivity.showTab(2);
                    Toast.makeText(mainActivity, "工资计时设置已保存", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
