/*
 * Handles taps for many buttons and menu items on the main screen. The actionId fixed at
 * construction selects one branch of onClick. Some branches call straight into MainActivity.
 * Others build a card dialog from the activity's view helpers and give each button its own
 * listener with a numeric code. Branches read and change shared state: the activity's PlanStore
 * settings, the update loader's preferences and state, and the SessionManager session, which is
 * compared and cleared under a lock on SessionManager.class. In every dialog branch the dialog is
 * created before the listeners that dismiss or update it.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * One instance serves one action, so the same class can be attached to many views, each with its
 * own code.
 */
public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Picks the switch branch; codes 0 to 28 have their own branches and any other value falls to
     * the JSON backup export.
     */
    public final int actionId;
    /**
     * Host activity whose helpers, settings, loader and handler every branch uses.
     */
    public final MainActivity activity;

    public ActionClickListener2(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    /**
     * Runs on the UI thread for each tap. Only branch 28 takes a lock or starts a background
     * thread; the others build views or call the activity directly.
     */
    @Override
    public final void onClick(View view) {
        switch (actionId) {
            case 0:
                MainActivity activity = this.activity;
                try {
                    // The resume flag is written with commit(), which writes synchronously, so it
                    // is stored before the app goes to the system settings screen.
                    UpdateVerifier appPrefs = activity.loader.prefs;
                    ((SharedPreferences) appPrefs.store).edit().putBoolean("resume_after_permission", true).commit();
                    // Opens the per-app "install unknown apps" settings for this package; if
                    // nothing handles the intent, the RuntimeException is caught and the user gets
                    // a toast instead.
                    activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                } catch (RuntimeException unused) {
                    Toast.makeText(activity, "无法打开设置，请在系统设置里允许“摸鱼大师”安装应用", Toast.LENGTH_LONG).show();
                }
                break;
            case 1:
                // Codes 1 and 4 both reset the update loader's state.
                this.activity.loader.resetState();
                break;
            case 2:
                this.activity.dismissCurrentDialog();
                break;
            case 3:
                this.activity.openWebsite();
                break;
            case 4:
                this.activity.loader.resetState();
                break;
            case 5:
                MainActivity mainActivity2 = this.activity;
                // Quick-create sheet: a primary-coloured quick-record button followed by two
                // secondary buttons for a new to-do and a deduction.
                LinearLayout linearLayout = mainActivity2.makeCard("新建", "");
                Button bMakeButton = mainActivity2.makeButton("快速记一件", mainActivity2.primaryColor(), mainActivity2.primaryTextColor(), null);
                // All three buttons are 50dp high, and the later two are set off by 12dp and 8dp
                // top margins.
                linearLayout.addView(bMakeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainActivity2.dpToPx(50.0f)));
                Button bMakeButton2 = mainActivity2.makeButton("＋ 新建待办", mainActivity2.secondaryColor(), mainActivity2.getThemeTextColor(), null);
                Button bMakeButton3 = mainActivity2.makeButton("¥ 记录扣款", mainActivity2.secondaryColor(), mainActivity2.getThemeTextColor(), null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainActivity2.dpToPx(50.0f));
                layoutParams.topMargin = mainActivity2.dpToPx(12.0f);
                linearLayout.addView(bMakeButton2, layoutParams);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainActivity2.dpToPx(50.0f));
                layoutParams2.topMargin = mainActivity2.dpToPx(8.0f);
                linearLayout.addView(bMakeButton3, layoutParams2);
                // The dialog is created before the listeners are attached, because each
                // DialogActionListener takes the dialog so it can close it.
                AlertDialog alertDialogCreateDialog = mainActivity2.createDialog(linearLayout);
                // The three buttons map to DialogActionListener codes 5, 6 and 7 in display order.
                bMakeButton.setOnClickListener(new DialogActionListener(mainActivity2, alertDialogCreateDialog, 5));
                bMakeButton2.setOnClickListener(new DialogActionListener(mainActivity2, alertDialogCreateDialog, 6));
                bMakeButton3.setOnClickListener(new DialogActionListener(mainActivity2, alertDialogCreateDialog, 7));
                break;
            case 6:
                MainActivity mainActivity3 = this.activity;
                // Closes the schedule dialog first, if one is showing, so the month view does not
                // stack on top of it.
                Dialog dialog = mainActivity3.scheduleDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The current month is taken from the Shanghai zone rather than the device zone,
                // so a device in another time zone still opens the month of the Shanghai calendar.
                mainActivity3.showMonthDialog(YearMonth.now(PlanStore.shanghaiZone.toZoneId()));
                break;
            case 7:
                MainActivity mainActivity4 = this.activity;
                Dialog dialog2 = mainActivity4.scheduleDialog;
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
                // Custom work-day calendar: the grid is seeded from the plan's stored custom days,
                // and each day chip can be toggled before saving.
                PlanStore plan = mainActivity4.settings;
                // An empty custom set seeds the grid from the plan's own work days, testing every
                // day of the month.
                HashSet idSetParseIdSet = PlanStore.parseDayList(plan.customWorkDays);
                if (idSetParseIdSet.isEmpty()) {
                    for (int i5 = 1; i5 <= PlanStore.monthStartCalendar().getActualMaximum(Calendar.DAY_OF_MONTH); i5++) {
                        // Example: with no custom days stored and a 30-day month, isWorkDay is
                        // called for days 1 through 30, and every day it accepts is preselected.
                        if (plan.isWorkDay(i5)) {
                            idSetParseIdSet.add(i5);
                        }
                    }
                }
                LinearLayout linearLayout2 = mainActivity4.makeCard("自定义日历", "");
                LinearLayout linearLayoutCreateLinearLayout = ViewUtils.createLinearLayout(mainActivity4, LinearLayout.VERTICAL);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams3.topMargin = mainActivity4.dpToPx(12.0f);
                linearLayoutCreateLinearLayout.setLayoutParams(layoutParams3);
                // Headers run Monday to Sunday, matching the Monday-first offset computed below.
                String[] strArr = {"一", "二", "三", "四", "五", "六", "日"};
                LinearLayout linearLayoutCreateLinearLayout2 = ViewUtils.createLinearLayout(mainActivity4, LinearLayout.HORIZONTAL);
                // The header row holds seven centered 28dp labels in the accent colour.
                for (int i6 = 0; i6 < 7; i6++) {
                    TextView textViewMakeTextView = mainActivity4.makeTextView(strArr[i6], 12, mainActivity4.getAccentColor(), true);
                    // Width 0 with weight 1.0 gives seven equal columns.
                    textViewMakeTextView.setGravity(Gravity.CENTER);
                    linearLayoutCreateLinearLayout2.addView(textViewMakeTextView, new LinearLayout.LayoutParams(0, mainActivity4.dpToPx(28.0f), 1.0f));
                }
                linearLayoutCreateLinearLayout.addView(linearLayoutCreateLinearLayout2);
                // Starts from the current moment in the Shanghai zone, so the weekday offset
                // belongs to the current Shanghai month.
                Calendar calendar = Calendar.getInstance(PlanStore.shanghaiZone, Locale.CHINA);
                // Setting DAY_OF_MONTH to 1 makes DAY_OF_WEEK the weekday the month starts on.
                // SUNDAY is 1 and MONDAY is 2. A Sunday start gives (1+5)%7 = 6 leading blanks,
                // Monday gives (2+5)%7 = 0, and Wednesday (4) gives 2.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                // Blank cells before the 1st in a Monday-first week
                int i7 = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                // The day count comes from PlanStore's month-start calendar, the same source the
                // seeding loop uses.
                int actualMaximum = PlanStore.monthStartCalendar().getActualMaximum(Calendar.DAY_OF_MONTH);
                int i8 = 1;
                // Each pass builds one week row of seven cells. Example: a 31-day month starting
                // on Wednesday (offset 2) gives rows 1-5, 6-12, 13-19, 20-26 and 27-31, the last
                // padded with two blanks, so five rows in all.
                while (i8 <= actualMaximum) {
                    LinearLayout linearLayoutCreateLinearLayout3 = ViewUtils.createLinearLayout(mainActivity4, LinearLayout.HORIZONTAL);
                    for (int i9 = 0; i9 < 7; i9++) {
                        // A child count of 1 means only the header row exists, so this is the
                        // first week and the leading offset applies. After the last day, the
                        // remaining cells of the final row are filled with empty views.
                        if ((linearLayoutCreateLinearLayout.getChildCount() == 1 && i9 < i7) || i8 > actualMaximum) {
                            linearLayoutCreateLinearLayout3.addView(new TextView(mainActivity4), new LinearLayout.LayoutParams(0, mainActivity4.dpToPx(42.0f), 1.0f));
                        } else {
                            // Only this branch advances the day counter, so blank cells never use
                            // up a day number.
                            boolean zContains = idSetParseIdSet.contains(i8);
                            TextView textViewMakeTextView2 = mainActivity4.makeTextView(String.valueOf(i8), 12, mainActivity4.getThemeTextColor(), true);
                            textViewMakeTextView2.setGravity(Gravity.CENTER);
                            // Each chip is tagged with its day number in its content description.
                            textViewMakeTextView2.setContentDescription("work-day:" + i8);
                            // The chip is styled as selected when its day is in the seeded set,
                            // and ActionClickListener3 with code 1 handles taps on it.
                            mainActivity4.styleChipView(textViewMakeTextView2, zContains);
                            textViewMakeTextView2.setOnClickListener(new ActionClickListener3(mainActivity4, textViewMakeTextView2, 1));
                            linearLayoutCreateLinearLayout3.addView(textViewMakeTextView2, new LinearLayout.LayoutParams(0, mainActivity4.dpToPx(42.0f), 1.0f));
                            i8++;
                        }
                    }
                    linearLayoutCreateLinearLayout.addView(linearLayoutCreateLinearLayout3);
                }
                linearLayout2.addView(linearLayoutCreateLinearLayout);
                // The dialog wraps the whole card, and the Cancel/Save row is appended to the card
                // afterwards.
                AlertDialog alertDialogCreateDialog2 = mainActivity4.createDialog(linearLayout2);
                LinearLayout linearLayoutMakeRow = mainActivity4.makeRow();
                linearLayoutMakeRow.addView(mainActivity4.makeButton("取消", mainActivity4.secondaryColor(), mainActivity4.getAccentColor(), new DialogActionListener(mainActivity4, alertDialogCreateDialog2, 4)), new LinearLayout.LayoutParams(0, mainActivity4.dpToPx(48.0f), 1.0f));
                LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(0, mainActivity4.dpToPx(48.0f), 1.0f);
                layoutParams4.leftMargin = mainActivity4.dpToPx(10.0f);
                // The save listener is handed the card holding the chips rather than the seeded
                // set, along with the dialog.
                linearLayoutMakeRow.addView(mainActivity4.makeButton("保存", mainActivity4.primaryColor(), mainActivity4.primaryTextColor(), new DayConfigClickListener(mainActivity4, linearLayout2, alertDialogCreateDialog2, 0)), layoutParams4);
                linearLayout2.addView(linearLayoutMakeRow);
                break;
            case 8:
                MainActivity mainActivity5 = this.activity;
                // The session is captured when the dialog opens and passed to every restore
                // button's listener.
                AccountState accountStateCurrentSession = SessionManager.currentSession();
                final LinearLayout linearLayout3 = mainActivity5.makeCard("最近删除", "");
                final AlertDialog alertDialogCreateDialog3 = mainActivity5.createDialog(linearLayout3);
                PlanStore plan2 = mainActivity5.settings;
                // Entries are copied out of the deleted-task map into a list so they can be sorted
                // with SortComparator(2) without touching the map.
                ArrayList arrayList = new ArrayList(plan2.cacheStore.deletedTasks.entrySet());
                arrayList.sort(new SortComparator(2));
                // With no entries, a placeholder line is shown and the loop below adds nothing;
                // the refresh and close buttons are still added.
                if (arrayList.isEmpty()) {
                    linearLayout3.addView(mainActivity5.makeTextView("暂无最近删除", 14, mainActivity5.getAccentColor(), false));
                }
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    CaseSnapshot caseSnapshot = (CaseSnapshot) entry.getValue();
                    // SimpleDateFormat gets no time zone here, so deletion times are shown in the
                    // device's default zone, as month-day hour:minute.
                    String str = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(caseSnapshot.deletedAt));
                    // A task with no "title" falls back to a generic task label.
                    linearLayout3.addView(mainActivity5.makeTextView(caseSnapshot.task.optString("title", "任务") + " · " + str, 15, mainActivity5.getThemeTextColor(), true));
                    // A restore counts as pending when a queued command exists for this key or the
                    // snapshot already asks for a restore.
                    boolean z3 = plan2.cacheStore.pendingCommands.containsKey(entry.getKey()) || caseSnapshot.restoreRequested;
                    // Snapshots that cannot be restored still get a row, with an explanatory note
                    // added above their button.
                    if (!caseSnapshot.canRestore) {
                        linearLayout3.addView(mainActivity5.makeTextView("旧删除缺少完整恢复信息，已保留现有快照", 12, mainActivity5.getAccentColor(), false));
                    }
                    // The label switches to "restore pending sync" while a restore is pending.
                    Button bMakeButton4 = mainActivity5.makeButton(z3 ? "恢复待同步" : "恢复", mainActivity5.secondaryColor(), mainActivity5.getThemeTextColor(), new DialogActionListener2(mainActivity5, accountStateCurrentSession, alertDialogCreateDialog3, entry, 1));
                    // The button is enabled only when the snapshot can be restored and no restore
                    // is pending, so a second restore cannot be queued.
                    bMakeButton4.setEnabled(caseSnapshot.canRestore && !z3);
                    linearLayout3.addView(bMakeButton4, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainActivity5.dpToPx(44.0f)));
                }
                // Refresh is DialogActionListener code 3, which also receives this dialog.
                linearLayout3.addView(mainActivity5.makeButton("刷新", mainActivity5.secondaryColor(), mainActivity5.getAccentColor(), new DialogActionListener(mainActivity5, alertDialogCreateDialog3, 3)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainActivity5.dpToPx(44.0f)));
                linearLayout3.addView(mainActivity5.makeButton("关闭", mainActivity5.secondaryColor(), mainActivity5.getAccentColor(), new DialogDismissListener(alertDialogCreateDialog3, 3)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainActivity5.dpToPx(48.0f)));
                break;
            case 9:
                // Codes 9, 10, 14, 18, 20, 21, 22 and 27 simply delegate to activity methods.
                this.activity.showEventDialog();
                break;
            case 10:
                this.activity.showTemplateEditor(null);
                break;
            case 11:
                MainActivity mainActivity6 = this.activity;
                try {
                    // A false result means the launcher cannot pin shortcuts. A thrown
                    // RuntimeException gets a different, temporary-failure toast.
                    if (!SyncHelper.requestQuickRecordShortcut(mainActivity6)) {
                        Toast.makeText(mainActivity6, "当前桌面不支持添加快捷方式", Toast.LENGTH_SHORT).show();
                    }
                } catch (RuntimeException e) {
                    Toast.makeText(mainActivity6, "桌面快捷方式暂时不可用", Toast.LENGTH_SHORT).show();
                }
                break;
            case 12:
                MainActivity mainActivity7 = this.activity;
                // The confirmation dialog, if any, is closed before switching to tab 2.
                Dialog dialog3 = mainActivity7.confirmDialog;
                if (dialog3 != null) {
                    dialog3.dismiss();
                }
                mainActivity7.showTab(2);
                break;
            case 13:
                MainActivity mainActivity8 = this.activity;
                // Copies the account-closure mail address to the clipboard under a descriptive
                // label, then confirms with a toast.
                mainActivity8.copyToClipboard("摸鱼大师注销邮箱", "closure@mail.example", false);
                Toast.makeText(mainActivity8, "邮箱已复制", Toast.LENGTH_SHORT).show();
                break;
            case 14:
                this.activity.showScheduleDialog();
                break;
            case 15:
                final MainActivity mainActivity9 = this.activity;
                // SMS password-reset dialog: phone number, new password and confirmation, a status
                // text, and send/check/close buttons.
                final LinearLayout linearLayout4 = mainActivity9.makeCard("短信重置密码", "用注册手机号发送验证码。验证通过后旧登录会话失效，请用新密码重新登录。");
                final EditText editTextMakeEditText = mainActivity9.makeEditText("注册手机号", true);
                MainActivity.setMaxLength(editTextMakeEditText, 11);
                // Input type 3 is the Android phone class, limited above to 11 characters.
                editTextMakeEditText.setInputType(3);
                final EditText editTextMakeEditText2 = mainActivity9.makeEditText("新密码", true);
                MainActivity.setMaxLength(editTextMakeEditText2, 256);
                // 129 is text class with password variation, so both password fields are masked;
                // each is capped at 256 characters.
                editTextMakeEditText2.setInputType(129);
                final EditText editTextMakeEditText3 = mainActivity9.makeEditText("再次输入新密码", true);
                MainActivity.setMaxLength(editTextMakeEditText3, 256);
                editTextMakeEditText3.setInputType(129);
                // A one-element array acts as a mutable holder shared by the send and check
                // handlers, so a result stored by one can be read by the other.
                final LoginResult[] loginResultArr = new LoginResult[1];
                linearLayout4.addView(mainActivity9.createLabeledField("手机号", editTextMakeEditText));
                linearLayout4.addView(mainActivity9.createLabeledField("新密码", editTextMakeEditText2));
                linearLayout4.addView(mainActivity9.createLabeledField("确认新密码", editTextMakeEditText3));
                final TextView textViewMakeTextView3 = mainActivity9.makeTextView("点“发验证码”后打开短信界面；发送后回到 App 查结果。", 14, mainActivity9.getThemeTextColor(), false);
                textViewMakeTextView3.setPadding(mainActivity9.dpToPx(14.0f), mainActivity9.dpToPx(12.0f), mainActivity9.dpToPx(14.0f), mainActivity9.dpToPx(12.0f));
                PlanStore plan3 = mainActivity9.settings;
                // The status box background uses a different value from createPlainDrawable
                // depending on whether the plan is in dark mode.
                textViewMakeTextView3.setBackground(StyleUtils.createPlainDrawable(mainActivity9, plan3.isDarkMode(mainActivity9), mainActivity9.secondaryColor(), mainActivity9.dpToPx(16.0f), plan3.isDarkMode(mainActivity9) ? 150 : 132, 2));
                linearLayout4.addView(textViewMakeTextView3);
                final AlertDialog alertDialogCreateDialog4 = mainActivity9.createDialog(linearLayout4);
                LinearLayout linearLayoutCreateLinearLayout4 = ViewUtils.createLinearLayout(mainActivity9, LinearLayout.VERTICAL);
                LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams5.topMargin = mainActivity9.dpToPx(14.0f);
                // The send handler receives the holder, all three fields and the status view.
                Button bMakeButton5 = mainActivity9.makeButton("发验证码", mainActivity9.primaryColor(), mainActivity9.primaryTextColor(), new ClickHandler2(mainActivity9, loginResultArr, editTextMakeEditText, editTextMakeEditText2, editTextMakeEditText3, textViewMakeTextView3, 0));
                // The check handler receives the phone field, the status view, the shared holder
                // and the dialog.
                Button anchorButton = mainActivity9.makeButton("查结果", mainActivity9.primaryColor(), mainActivity9.secondaryColor(), new ClickHandler(mainActivity9, editTextMakeEditText, textViewMakeTextView3, loginResultArr, alertDialogCreateDialog4));
                final Button button = mainActivity9.makeButton("关闭", mainActivity9.secondaryColor(), mainActivity9.getAccentColor(), new DialogDismissListener(alertDialogCreateDialog4, 15));
                // Checking is disabled until something enables it; the tag below gives code
                // holding the status view access to both the send and check buttons.
                anchorButton.setEnabled(false);
                textViewMakeTextView3.setTag(new Button[]{bMakeButton5, anchorButton});
                linearLayoutCreateLinearLayout4.addView(bMakeButton5, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainActivity9.dpToPx(48.0f)));
                LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainActivity9.dpToPx(48.0f));
                layoutParams6.topMargin = mainActivity9.dpToPx(8.0f);
                linearLayoutCreateLinearLayout4.addView(anchorButton, layoutParams6);
                LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainActivity9.dpToPx(46.0f));
                layoutParams7.topMargin = mainActivity9.dpToPx(8.0f);
                linearLayoutCreateLinearLayout4.addView(button, layoutParams7);
                linearLayout4.addView(linearLayoutCreateLinearLayout4, layoutParams5);
                break;
            case 16:
                final MainActivity mainActivity10 = this.activity;
                // Salary timer settings: base monthly pay, whether the month is full attendance,
                // the full-attendance bonus, and the status-bar display toggle.
                final LinearLayout linearLayout5 = mainActivity10.makeCard("工资计时设置", "用于首页实时工资和系统状态栏计算。");
                final EditText editTextMakeEditText4 = mainActivity10.makeEditText("例如：8000", true);
                MainActivity.setMaxLength(editTextMakeEditText4, 16);
                // 8194 is number class with the decimal flag, so fractional amounts can be typed;
                // the length limit is 16.
                editTextMakeEditText4.setInputType(8194);
                final Locale locale = Locale.CHINA;
                PlanStore plan4 = mainActivity10.settings;
                // Amounts are prefilled with two decimals, so a base income of 8000 shows as
                // "8000.00".
                editTextMakeEditText4.setText(String.format(locale, "%.2f", Double.valueOf(plan4.baseIncome)));
                final TextView textViewCreateOptionText = mainActivity10.createToggle("满勤", "未满勤", plan4.bonusEnabled);
                final EditText editTextMakeEditText5 = mainActivity10.makeEditText("例如：500", true);
                MainActivity.setMaxLength(editTextMakeEditText5, 16);
                editTextMakeEditText5.setInputType(8194);
                editTextMakeEditText5.setText(String.format(locale, "%.2f", Double.valueOf(plan4.bonusAmount)));
                // The status-bar toggle is seeded from the plan's strictMode flag, while the
                // full-attendance toggle uses bonusEnabled.
                final TextView textViewCreateOptionText2 = mainActivity10.createToggle("已开启", "未开启", plan4.strictMode);
                linearLayout5.addView(mainActivity10.labeledToggle("状态栏显示", textViewCreateOptionText2));
                linearLayout5.addView(mainActivity10.createLabeledField("每月基础工资", editTextMakeEditText4));
                linearLayout5.addView(mainActivity10.labeledToggle("本月是否满勤", textViewCreateOptionText));
                linearLayout5.addView(mainActivity10.createLabeledField("满勤多少钱", editTextMakeEditText5));
                final AlertDialog alertDialogCreateDialog5 = mainActivity10.createDialog(linearLayout5);
                LinearLayout linearLayoutMakeRow2 = mainActivity10.makeRow();
                linearLayoutMakeRow2.addView(mainActivity10.makeButton("取消", mainActivity10.secondaryColor(), mainActivity10.getAccentColor(), new DialogDismissListener(alertDialogCreateDialog5, 24)), new LinearLayout.LayoutParams(0, mainActivity10.dpToPx(48.0f), 1.0f));
                LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(0, mainActivity10.dpToPx(48.0f), 1.0f);
                layoutParams8.leftMargin = mainActivity10.dpToPx(10.0f);
                // Save gets both amount fields, both toggles and the dialog; nothing is written to
                // the plan in this branch.
                linearLayoutMakeRow2.addView(mainActivity10.makeButton("保存", mainActivity10.primaryColor(), mainActivity10.primaryTextColor(), new ClickHandler2(mainActivity10, editTextMakeEditText4, editTextMakeEditText5, textViewCreateOptionText, textViewCreateOptionText2, alertDialogCreateDialog5)), layoutParams8);
                linearLayout5.addView(linearLayoutMakeRow2);
                break;
            case 17:
                MainActivity mainActivity11 = this.activity;
                LinearLayout linearLayout6 = mainActivity11.makeCard("用户协议与隐私政策", "");
                TextView textViewMakeTextView4 = mainActivity11.makeTextView("", 13, mainActivity11.getThemeTextColor(), false);
                // Line spacing adds 3dp and multiplies by 1.08 so the long agreement text reads
                // more easily.
                textViewMakeTextView4.setLineSpacing(mainActivity11.dpToPx(3), 1.08f);
                // The agreement text is loaded and rendered as markdown into styled text before
                // display.
                textViewMakeTextView4.setText(mainActivity11.renderMarkdown(mainActivity11.loadAgreementText()));
                LinearLayout.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams9.topMargin = mainActivity11.dpToPx(12.0f);
                linearLayout6.addView(textViewMakeTextView4, layoutParams9);
                AlertDialog alertDialogCreateDialog6 = mainActivity11.createDialog(linearLayout6);
                LinearLayout linearLayoutMakeRow3 = mainActivity11.makeRow();
                linearLayoutMakeRow3.addView(mainActivity11.makeButton("关闭", mainActivity11.primaryColor(), mainActivity11.primaryTextColor(), new DialogDismissListener(alertDialogCreateDialog6, 4)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainActivity11.dpToPx(48.0f)));
                linearLayout6.addView(linearLayoutMakeRow3);
                break;
            case 18:
                this.activity.showSyncDiagnostics();
                break;
            case 19:
                Activity activity2 = this.activity;
                // Asks the system document picker for a new XML file named with a timestamp; the
                // chosen location comes back to the activity's result callback under request code
                // 310.
                Intent intent2 = new Intent("android.intent.action.CREATE_DOCUMENT");
                intent2.addCategory("android.intent.category.OPENABLE");
                intent2.setType("text/xml");
                intent2.putExtra("android.intent.extra.TITLE", "moyu-master-data-" + MainActivity.timestamp() + ".xml");
                try {
                    activity2.startActivityForResult(intent2, 310);
                } catch (RuntimeException unused2) {
                    Toast.makeText(activity2, "无法打开系统文件选择器", Toast.LENGTH_SHORT).show();
                }
                break;
            case 20:
                this.activity.exportDiagnostic();
                break;
            case 21:
                this.activity.showOverwriteLocalDialog();
                break;
            case 22:
                this.activity.exportDebugLog();
                break;
            case 23:
                final MainActivity mainActivity12 = this.activity;
                // Clearing cloud data needs a sync server; without one, only a toast is shown and
                // no dialog opens.
                if (!mainActivity12.settings.hasSyncServer()) {
                    Toast.makeText(mainActivity12, "请先登录云同步账号", Toast.LENGTH_LONG).show();
                } else {
                    final AccountState accountStateCurrentSession2 = SessionManager.currentSession();
                    final LinearLayout linearLayout7 = mainActivity12.makeCard("清空云端数据", "");
                    mainActivity12.addNoteView(linearLayout7, "该操作会清空当前账号在服务器上的业务数据：待办、阶段、扣款、模板、云端设置和同步记录。\n\n不会删除本机本地数据、账号、登录设备、协议留痕或付款记录。清空后如继续编辑本机数据，后续同步可能重新上传。");
                    // The user must type a confirmation phrase, capped at 16 characters; the
                    // confirm listener receives this field to check it.
                    final EditText editTextMakeEditText6 = mainActivity12.makeEditText("输入：清空云端", true);
                    MainActivity.setMaxLength(editTextMakeEditText6, 16);
                    linearLayout7.addView(mainActivity12.createLabeledField("确认文字", editTextMakeEditText6));
                    final AlertDialog alertDialogCreateDialog7 = mainActivity12.createDialog(linearLayout7);
                    LinearLayout linearLayoutMakeRow4 = mainActivity12.makeRow();
                    linearLayoutMakeRow4.addView(mainActivity12.makeButton("取消", mainActivity12.secondaryColor(), mainActivity12.getAccentColor(), new DialogDismissListener(alertDialogCreateDialog7, 1)), new LinearLayout.LayoutParams(0, mainActivity12.dpToPx(48.0f), 1.0f));
                    LinearLayout.LayoutParams layoutParams10 = new LinearLayout.LayoutParams(0, mainActivity12.dpToPx(48.0f), 1.0f);
                    layoutParams10.leftMargin = mainActivity12.dpToPx(10.0f);
                    // The confirm button gets the typed field, the dialog and the session captured
                    // when the dialog opened.
                    linearLayoutMakeRow4.addView(mainActivity12.makeButton("确认清空", -1810355, -1, new DialogActionListener2(mainActivity12, editTextMakeEditText6, alertDialogCreateDialog7, accountStateCurrentSession2, 0)), layoutParams10);
                    linearLayout7.addView(linearLayoutMakeRow4);
                }
                break;
            case 24:
                MainActivity mainActivity14 = this.activity;
                // Nothing happens when the activity has no loader.
                if (mainActivity14.loader != null) {
                    UpdatePackage progressInfo = mainActivity14.loader.state;
                    int i10 = progressInfo.status;
                    // The branch uses the value ViewUtils.minusOne returns for the loader status.
                    // Value 1 does nothing; 3, 4 and 6 to 9 show the update dialog; 10 shows it
                    // only if a manifest is present. Every other value starts a fresh update
                    // check.
                    switch (ViewUtils.minusOne(i10)) {
                        case 1:
                            break;
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            mainActivity14.showUpdateDialog(progressInfo);
                            break;
                        case 10:
                            if (progressInfo.manifest != null) {
                                mainActivity14.showUpdateDialog(progressInfo);
                            } else {
                                mainActivity14.loader.checkForUpdate(true);
                            }
                            break;
                        default:
                            mainActivity14.loader.checkForUpdate(true);
                            break;
                    }
                }
                break;
            case 25:
                // Starts a sync labelled "manual" and passes true.
                this.activity.triggerSync("manual", true);
                break;
            case 26:
                MainActivity mainActivity15 = this.activity;
                // Copies the activity's state report to the clipboard under a sync-diagnostics
                // label.
                mainActivity15.copyToClipboard("摸鱼大师同步诊断", mainActivity15.buildStateReport(), false);
                Toast.makeText(mainActivity15, "同步诊断已复制", Toast.LENGTH_SHORT).show();
                break;
            case 27:
                this.activity.exportDebugLog();
                break;
            case 28:
                MainActivity mainActivity16 = this.activity;
                // Pending auto-sync is cancelled first so it cannot run while the account is being
                // cleared; the mismatch path below schedules it again.
                mainActivity16.mainHandler.removeCallbacks(mainActivity16.autoSyncRunnable);
                // The request context captured earlier supplies the account state this sign-out
                // expects, plus the server, refresh token and device id used below.
                RequestContext requestContext = RequestContext.current();
                AccountState expectedAccount = requestContext.account;
                ListHolder sessionState;
                // The lock makes comparing and clearing the session one step, so no other session
                // change can slip in between.
                synchronized (SessionManager.class) {
                    PlanStore activePlan = SessionManager.state;
                    long sessionEpoch = SessionManager.version;
                    boolean loggedIn = activePlan != null && activePlan.loggedIn;
                    // A missing plan turns every field into an empty string, so the scope and
                    // hashes are still computed and the comparison simply fails.
                    String syncServer = SessionManager._safe(activePlan == null ? "" : activePlan.serverUrl);
                    String accountId = SessionManager._safe(activePlan == null ? "" : activePlan.userId);
                    String phone = SessionManager._safe(activePlan == null ? "" : activePlan.deviceSessionId);
                    String userName = SessionManager._safe(activePlan == null ? "" : activePlan.deviceId);
                    String accessToken = SessionManager._safe(activePlan == null ? "" : activePlan.accessToken);
                    String refreshToken = SessionManager._safe(activePlan != null ? activePlan.refreshToken : "");
                    // The account scope is built from four plan fields, and tokens are compared
                    // only as SHA-256 hashes, matching how the expected account stores them.
                    String accountKey = SyncHelper.createAccountScope(syncServer, accountId, phone, userName).value;
                    String accessTokenHash = SyncHelper.sha256Hex(accessToken);
                    String refreshTokenHash = SyncHelper.sha256Hex(refreshToken);
                    // Only continue while the stored session is still the one the request was started with
                    if (loggedIn != expectedAccount.loggedIn || sessionEpoch != expectedAccount.version
                            || !accountKey.equals(expectedAccount.signature)
                            || !accessTokenHash.equals(expectedAccount.accessTokenHash)
                            || !refreshTokenHash.equals(expectedAccount.refreshTokenHash)) {
                        // Nothing has been saved yet: the removed auto-sync is scheduled again
                        // and the user is asked to tap once more.
                        mainActivity16.scheduleAutoSync();
                        Toast.makeText(mainActivity16, "账号状态已变化，请重试", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Reached only when all five checks match: the stored account is cleared, the
                    // database listener is told, and a snapshot is taken while the lock is still
                    // held.
                    SyncHelper.clearAccountState(activePlan);
                    SessionListener sessionListener = SessionManager.database;
                    if (sessionListener != null) {
                        sessionListener.onSessionChanged(activePlan, true);
                    }
                    sessionState = SessionManager.snapshot(false);
                }
                // Listeners are notified outside the lock with the snapshot, so their callbacks do
                // not run while SessionManager.class is held.
                SessionManager.notifyListeners(sessionState);
                String requestServer = requestContext.serverUrl;
                String requestToken = requestContext.refreshToken;
                String requestClientId = requestContext.deviceId;
                // Only a non-blank refresh token from the request context starts MainActionTask
                // code 5 on a new thread, keeping network work off the UI thread.
                if (requestToken != null && !requestToken.trim().isEmpty()) {
                    new Thread(new MainActionTask(requestServer, requestToken, requestClientId, 5)).start();
                }
                break;
            default:
                // Any unlisted code exports a JSON backup through the document picker with request
                // code 307, and failures to open the picker show the same toast as the XML export.
                Activity activity3 = this.activity;
                Intent intent3 = new Intent("android.intent.action.CREATE_DOCUMENT");
                intent3.addCategory("android.intent.category.OPENABLE");
                intent3.setType("application/json");
                intent3.putExtra("android.intent.extra.TITLE", "earnings-dashboard-backup-" + MainActivity.timestamp() + ".json");
                try {
                    activity3.startActivityForResult(intent3, 307);
                } catch (RuntimeException unused3) {
                    Toast.makeText(activity3, "无法打开系统文件选择器", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
