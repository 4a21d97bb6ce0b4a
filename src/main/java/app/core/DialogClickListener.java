/*
 * Handles clicks for several dialogs, and the int action picks the branch. Action 0 deletes a task
 * template and reopens the template manager. Action 1 builds the single-day schedule override
 * dialog. Action 2 shows the agreement dialog, action 3 accepts that dialog once its button is
 * enabled, and any other value starts license verification for a login result. The same three
 * fields carry different types per action, so each branch casts them; pairing an action with the
 * wrong constructor arguments fails with a ClassCastException on click. Action 2 creates an action
 * 3 listener for its agree button, which chains the two branches.
 */
package app.core;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;
import fun.welnotix.moyumaster.R;

import java.time.LocalDate;
import java.util.HashSet;

public final class DialogClickListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick; it is fixed at construction.
     */
    public final int action;
    /**
     * This is the MainActivity for every action except 3, where it is the agree Button whose
     * enabled state gates the click.
     */
    public final KeyEvent.Callback host;
    /**
     * Holds an AlertDialog for actions 0, 1, 3 and the default branch, and for action 2 a
     * one-element boolean array with the agreed flag.
     */
    public final Object dialogOrFlags;
    /**
     * Holds the per-action data: a Template (0), a date string that LocalDate.parse accepts (1), a
     * CheckBox (2), a UiRunnable (3) or a LoginResult (default).
     */
    public final Object payload;

    /**
     * Dialog-first constructor, used for action 3 with the agree button as host.
     */
    public DialogClickListener(KeyEvent.Callback host, AlertDialog dialog, Object payload, int action) {
        this.action = action;
        this.host = host;
        this.dialogOrFlags = dialog;
        this.payload = payload;
    }

    /**
     * Activity-first constructor; payload comes before dialogOrFlags here, the reverse of the
     * other constructor.
     */
    public DialogClickListener(MainActivity activity, Object payload, Object dialogOrFlags, int action) {
        this.action = action;
        this.host = activity;
        this.payload = payload;
        this.dialogOrFlags = dialogOrFlags;
    }

    @Override
    public final void onClick(View view) {
        Object dialogOrFlags = this.dialogOrFlags, payload = this.payload;
        KeyEvent.Callback host = this.host;
        switch (this.action) {
            case 0: {

                MainActivity activity = (MainActivity) host;
                Template template = (Template) payload;
                // The id, serialized JSON, server id and revision are read before removal, so the
                // maps and the log event still have them afterwards.
                String label = template.localId, templateJson = MainActivity.templateToJson(template), note = template.serverId;
                int sortOrder = template.revision;
                PlanStore settings = activity.settings;

                // The built-in standard workflow template is never deleted.
                boolean builtIn = "案件标准流程".equals(template.name);

                // remove returns false when the template is already gone, so a repeated click
                // neither logs nor reschedules a second time.
                if (!builtIn && settings.templates.remove(template)) {
                    if (!PlanStore.isBlank(label)) {
                        // Stores the server id (empty when null) and the revision, clamped to at
                        // least 0, under the local id; for example, revision -1 is stored as 0.
                        settings.incomeSourceMap.put(label, note != null ? note : "");
                        settings.incomeCategoryMap.put(label, Math.max(0, sortOrder));
                        settings.templateIds.remove(label);
                        // An archived id is dropped from both the archived and cancelled sets; any
                        // other id is marked cancelled.
                        boolean wasArchived = settings.archivedIds.remove(label);
                        HashSet cancelled = settings.cancelledIds;
                        if (wasArchived)
                            cancelled.remove(label);
                        else {
                            cancelled.add(label);
                        }
                        settings.touchRevision();
                    }
                    // Follow-up scheduling, the deletion log with the pre-removal JSON, and auto
                    // sync run only when a removal actually happened.
                    activity.scheduleFollowUp();
                    MainActivity.queueLogEvent("taskTemplate", label, "task_template_deleted", templateJson);
                    activity.scheduleAutoSync();
                }

                ((AlertDialog) dialogOrFlags).dismiss();
                // The dialog is dismissed and the manager reopened whether or not anything was
                // removed, so the list always shows the current templates.
                activity.showTemplateManager();
                break;
            }
            case 1: {
                // The calling dialog closes before the override dialog is built.
                MainActivity activity = (MainActivity) host;
                ((AlertDialog) dialogOrFlags).dismiss();

                // Captured when the dialog opens and handed to the save and reset handlers, so
                // they receive the account state as it was at that moment.
                final AccountState session = SessionManager.currentSession();
                PlanStore settings = activity.settings;
                ScheduleStore rules = settings.rules;
                String date = (String) payload;

                // Null when the date has no saved override; the defaults below apply then.
                DaySchedule schedule = rules.scheduleFor(date);

                LinearLayout card = activity.makeCard(date, "单日作息");
                // These three arrays are parallel: index i pairs a mode tag with its label and
                // view id, and the tag is what gets read back later.
                String[] modes = {"rest", "work", "morning", "afternoon", "custom"};
                String[] modeLabels = {"休息", "正常上班", "上午", "下午", "自定义时段"};
                int[] modeIds = {R.id.override_mode_rest, R.id.override_mode_work, R.id.override_mode_morning, R.id.override_mode_afternoon, R.id.override_mode_custom};
                RadioGroup modeGroup = new RadioGroup(activity);

                for (int i = 0; i < 5; i++) {
                    final RadioButton modeButton = new RadioButton(activity);
                    modeButton.setId(modeIds[i]);
                    modeButton.setTag(modes[i]);
                    modeButton.setText(modeLabels[i]);
                    modeButton.setTextColor(activity.getThemeTextColor());
                    modeGroup.addView(modeButton);

                    // Pre-selects the saved mode; a mode not in the list leaves nothing checked.
                    if (schedule != null && modes[i].equals(schedule.mode)) {
                        modeGroup.check(modeButton.getId());
                    }
                }
                // Fallback when no saved mode matched: a day rate of 0 or less selects rest and
                // anything higher selects work, so 0.0 gives rest and 1.0 gives work. This
                // guarantees a checked button for the getTag call below.
                if (modeGroup.getCheckedRadioButtonId() == -1) {
                    LocalDate localDate = LocalDate.parse(date);
                    modeGroup.check(settings.dayRateOn(localDate.getYear(), localDate.getMonthValue(), localDate.getDayOfMonth()) <= 0.0d ? R.id.override_mode_rest : R.id.override_mode_work);
                }
                card.addView(modeGroup);
                EditText[] starts = new EditText[4];
                EditText[] ends = new EditText[4];
                LinearLayout segmentRows = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);

                // There are four fixed start/end rows used only by custom mode; a saved schedule
                // with more than four segments shows just the first four.
                for (int i = 0; i < 4; i++) {
                    final EditText start = activity.makeEditText("HH:mm", true);
                    // Five characters is exactly the HH:mm format.
                    MainActivity.setMaxLength(start, 5);
                    starts[i] = start;
                    final EditText end = activity.makeEditText("HH:mm", true);
                    MainActivity.setMaxLength(end, 5);
                    ends[i] = end;

                    // Prefills only for a saved custom schedule and only up to its segment count,
                    // so the remaining rows stay blank.
                    if (schedule != null && "custom".equals(schedule.mode) && i < schedule.segments.length) {
                        starts[i].setText(PlanStore.formatSeconds(schedule.segments[i][0]));
                        TextView endView = ends[i];
                        int[][] segments = schedule.segments;
                        // An end of 86400 seconds is the end of the day.
                        endView.setText(segments[i][1] == 86400 ? "24:00" : PlanStore.formatSeconds(segments[i][1]));
                    }

                    final ViewGroup row = activity.makeRow();
                    row.addView(starts[i], new LinearLayout.LayoutParams(0, activity.dpToPx(44.0f), 1.0f));
                    row.addView(ends[i], new LinearLayout.LayoutParams(0, activity.dpToPx(44.0f), 1.0f));
                    segmentRows.addView(row);
                }

                // 0 and 8 are View.VISIBLE and View.GONE, so the rows show only while custom mode
                // is checked; WorkModeListener receives segmentRows for later mode changes.
                segmentRows.setVisibility(modeGroup.getCheckedRadioButtonId() == R.id.override_mode_custom ? 0 : 8);
                card.addView(segmentRows);

                // Neither salary button gets text here; both are passed to RadioLabelUpdater,
                // which is called with the mode tag now and is also handed to the mode listener.
                RadioGroup salaryGroup = new RadioGroup(activity);
                final RadioButton salaryNone = new RadioButton(activity);
                salaryNone.setId(R.id.override_salary_none);
                salaryNone.setTextColor(activity.getThemeTextColor());
                salaryGroup.addView(salaryNone);
                final RadioButton salaryProportional = new RadioButton(activity);
                salaryProportional.setId(R.id.override_salary_proportional);
                salaryProportional.setTextColor(activity.getThemeTextColor());
                salaryGroup.addView(salaryProportional);

                String tag = (String) modeGroup.findViewById(modeGroup.getCheckedRadioButtonId()).getTag();

                RadioLabelUpdater salaryToggle = new RadioLabelUpdater(salaryNone, salaryProportional);
                salaryToggle.accept(tag);
                // Without a saved schedule, work mode defaults to no salary effect and every other
                // mode to proportional. A saved schedule selects proportional only when its
                // salaryEffect is exactly "proportional", and none otherwise.
                int defaultSalaryId = "work".equals(tag) ? R.id.override_salary_none : R.id.override_salary_proportional;
                int salaryId = schedule == null ? defaultSalaryId
                        : "proportional".equals(schedule.salaryEffect) ? R.id.override_salary_proportional : R.id.override_salary_none;

                salaryGroup.check(salaryId);
                card.addView(salaryGroup);

                TextView preview = activity.makeTextView("", 14, activity.getThemeTextColor(), true);
                preview.setLineSpacing(activity.dpToPx(3.0f), 1.04f);
                card.addView(preview);

                final AlertDialog dialog = activity.createDialog(card);

                // Reads the mode group, the time fields and the salary group, so the preview and
                // the save handler share one view of the form.
                ScheduleSupplier scheduleInput = new ScheduleSupplier(modeGroup, starts, ends, salaryGroup);

                // A single preview task is shared by the mode, salary and text listeners, so any
                // edit re-renders the preview.
                UiTask updatePreview = new UiTask(activity, preview, date, scheduleInput, 2);

                WorkModeListener modeListener = new WorkModeListener(segmentRows, salaryToggle, salaryGroup, updatePreview);

                modeGroup.setOnCheckedChangeListener(modeListener);
                salaryGroup.setOnCheckedChangeListener(new RunOnCheck(updatePreview));

                TextChangeListener textWatcher = new TextChangeListener(updatePreview, 1);

                for (int i = 0; i < 4; i++) {
                    starts[i].addTextChangedListener(textWatcher);
                    ends[i].addTextChangedListener(textWatcher);
                }

                // Renders the preview once for the initial state, before any listener has fired.
                updatePreview.run();
                // Save and reset both receive the session snapshot, the dialog, the date and the
                // preview; cancel only gets the dialog.
                card.addView(activity.makeButton("保存", activity.primaryColor(), activity.primaryTextColor(), new ClickHandler2(activity, session, dialog, scheduleInput, date, preview, 1)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(48.0f)));

                card.addView(activity.makeButton("恢复默认", activity.secondaryColor(), activity.getAccentColor(), new ClickHandler2(activity, session, dialog, preview, date, updatePreview)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(48.0f)));

                card.addView(activity.makeButton("取消", activity.secondaryColor(), activity.getAccentColor(), new DialogDismissListener(dialog, 17)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(48.0f)));

                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) host;
                // agreed[0] is the shared flag held by the caller, and the checkbox is set to
                // match it first.
                boolean[] agreed = (boolean[]) dialogOrFlags;

                CompoundButton agreeBox = (CheckBox) payload;
                agreeBox.setChecked(agreed[0]);

                // Runs only when the enabled agree button is tapped, through the action 3 branch.
                UiRunnable onAgree = new UiRunnable(agreed, agreeBox, 3);

                LinearLayout panel = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
                panel.setPadding(activity.dpToPx(18.0f), activity.dpToPx(16.0f), activity.dpToPx(18.0f), activity.dpToPx(16.0f));

                PlanStore settings = activity.settings;
                panel.setBackground(StyleUtils.createRippleMask(activity, settings.isDarkMode(activity), 2, SyncHelper.quaternaryColorFor(settings.isDarkMode(activity)), activity.dpToPx(24.0f), 2));

                StyleUtils.applyElevation(panel, 8.0f);

                panel.addView(activity.makeTextView("用户协议与隐私政策", 20, activity.getThemeTextColor(), true));

                TextView hint = activity.makeTextView("请完整滑到最底部。按钮变亮后，才可以勾选同意。", 14, activity.getThemeTextColor(), false);
                LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                hintParams.topMargin = activity.dpToPx(6.0f);
                panel.addView(hint, hintParams);

                TextView agreementText = activity.makeTextView("", 13, activity.getThemeTextColor(), false);
                agreementText.setLineSpacing(activity.dpToPx(3.0f), 1.08f);
                agreementText.setText(activity.renderMarkdown(activity.loadAgreementText()));
                agreementText.setPadding(activity.dpToPx(14.0f), activity.dpToPx(12.0f), activity.dpToPx(14.0f), activity.dpToPx(12.0f));
                agreementText.setBackground(StyleUtils.createPlainDrawable(activity, settings.isDarkMode(activity), activity.secondaryColor(), activity.dpToPx(16.0f), settings.isDarkMode(activity) ? 142 : 124, 2));

                final ScrollView scroller = new ScrollView(activity);
                scroller.setFillViewport(false);
                scroller.setOverScrollMode(1);
                scroller.addView(agreementText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // The scroll height is 62% of the screen height, clamped between 320 dp and 560
                // dp. For example, if those are 960 px and 1680 px, a 2000 px tall screen gives
                // 1240 px, which lies inside the range and is used as is.
                int scrollHeight = Math.max(activity.dpToPx(320.0f), Math.min(activity.dpToPx(560.0f), (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.62f)));
                LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scrollHeight);
                scrollParams.topMargin = activity.dpToPx(12.0f);
                panel.addView(scroller, scrollParams);

                ViewGroup buttonRow = activity.makeRow();
                // Placeholder listeners; the real ones are attached once the dialog exists.
                Button backButton = activity.makeButton("返回", activity.secondaryColor(), activity.getAccentColor(), new EmptyClickListener());
                Button agreeButton = activity.makeButton("请先滑到协议底部", activity.primaryColor(), activity.primaryTextColor(), new EmptyClickListener());

                // Stays disabled until the agreement has been scrolled to the end.
                agreeButton.setEnabled(false);
                agreeButton.setAlpha(0.48f);

                buttonRow.addView(backButton, new LinearLayout.LayoutParams(0, activity.dpToPx(48.0f), 1.0f));
                LinearLayout.LayoutParams agreeParams = new LinearLayout.LayoutParams(0, activity.dpToPx(48.0f), 2.0f);
                agreeParams.leftMargin = activity.dpToPx(10.0f);
                buttonRow.addView(agreeButton, agreeParams);
                panel.addView(buttonRow);

                AlertDialog dialog = new AlertDialog.Builder(activity).create();
                // Touching outside the dialog does not close it, so an accidental tap cannot skip
                // the agreement.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setView(panel);

                backButton.setOnClickListener(new DialogDismissListener(dialog, 20));
                // The host is the agree button, so the action 3 branch can check its enabled state
                // before accepting.
                agreeButton.setOnClickListener(new DialogClickListener(agreeButton, dialog, onAgree, 3));
                scroller.setOnScrollChangeListener(new ScrollSyncListener(activity, scroller, agreeButton));
                // The posted task runs on the UI thread after this click handler has returned and
                // the dialog has been shown.
                scroller.post(new MainActionTask(activity, scroller, agreeButton, 2));
                dialog.setOnShowListener(new DialogShowListener(activity, dialog, 1));
                dialog.show();

                break;
            }
            case 3: {

                // A click on a disabled button is ignored. On accept, the dialog is dismissed
                // before the callback runs.
                if (((Button) host).isEnabled()) {
                    ((AlertDialog) dialogOrFlags).dismiss();
                    ((UiRunnable) payload).run();
                }
                break;
            }
            default: {

                MainActivity activity = (MainActivity) host;
                LoginResult result = (LoginResult) payload;
                boolean hasPhone = false;
                // Requires a non-null result with a non-empty phone; a phone of only spaces still
                // passes.
                if (result != null && result.phone != null && !result.phone.isEmpty()) {
                    hasPhone = true;
                }

                if (hasPhone) {
                    // Verification runs on a new thread so the click handler returns at once; the
                    // login dialog is passed along rather than dismissed here.
                    LicenseVerifier verifier = new LicenseVerifier(activity, result, (AlertDialog) dialogOrFlags, 0);

                    new Thread(verifier).start();
                } else {
                    Toast.makeText(activity, "缺少手机号，请回注册页重新生成验证码", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
