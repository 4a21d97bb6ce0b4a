/*
 * Serves several dialogs with one click listener chosen by mode. Modes 0 and 2 check a phone
 * number against a generated challenge and start a verification thread. Mode 1 pauses a task, mode
 * 3 records a shown announcement, mode 4 dismisses a dialog and attempts login, and every other
 * mode parses a quick-entry sentence. The four Object fields hold different widgets per mode and
 * onClick casts them by mode, so each constructor must place every object where its mode expects
 * it.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ClickHandler implements View.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    /**
     * input, target, extra and view change meaning with mode. In mode 2, for example, they are the
     * phone field, dialog, result holder and status text.
     */
    public final Object input;
    public final Object target;
    public final Object extra;
    public final Object view;

    public ClickHandler(MainActivity activity, EditText phoneInput, TextView statusText, LoginResult[] results, AlertDialog dialog) {
        this.mode = 2;
        this.activity = activity;
        this.input = phoneInput;
        this.view = statusText;
        this.extra = results;
        this.target = dialog;
    }

    /**
     * Mode 5 is handled by the default branch. It parses the sentence field into the title and
     * deadline fields plus the hint label.
     */
    public ClickHandler(MainActivity activity, EditText sentenceInput, EditText titleInput, EditText deadlineInput, TextView priorityHint) {
        this.mode = 5;
        this.activity = activity;
        this.input = sentenceInput;
        this.target = titleInput;
        this.extra = deadlineInput;
        this.view = priorityHint;
    }

    /**
     * The only constructor that can build modes 0, 1 and 3. Objects must match the casts in
     * onClick for the chosen mode, or a ClassCastException occurs on click.
     */
    public ClickHandler(MainActivity activity, Object input, Object target, Object view, Object extra, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.target = target;
        this.view = view;
        this.extra = extra;
    }

    /**
     * dialogRef is read only at click time, so its first element must be set before the first
     * click.
     */
    public ClickHandler(MainActivity activity, AlertDialog[] dialogRef, EditText usernameInput, EditText passwordInput, Button loginBtn) {
        this.mode = 4;
        this.activity = activity;
        this.view = dialogRef;
        this.input = usernameInput;
        this.extra = passwordInput;
        this.target = loginBtn;
    }

    @Override
    public final void onClick(View widget) {
        MainActivity activity = this.activity;
        // The local names differ from the fields: target is this.view, target2 is this.target and
        // target3 is this.input.
        Object target = this.view;
        Object extra = this.extra;
        Object target2 = this.target;
        Object target3 = this.input;
        switch (mode) {
            case 0: {
                LoginResult[] results = (LoginResult[]) extra;
                // A generated challenge id must exist before the phone number is checked at all.
                if (results[0] == null || results[0].challengeId == null || results[0].challengeId.isEmpty()) {
                    Toast.makeText(activity, "请先生成验证码", Toast.LENGTH_SHORT).show();
                } else {
                    String phone = ((EditText) target3).getText().toString().trim();
                    // Requires exactly 11 digits, with leading and trailing spaces already
                    // trimmed. For example, 12345678901 passes and +8612345678901 fails.
                    if (!phone.matches("^\\d{11}$")) {
                        Toast.makeText(activity, "手机号填 11 位数字", Toast.LENGTH_SHORT).show();
                    } else {
                        TextView statusText = (TextView) target;
                        Button verifyButton = (Button) target2;
                        // The button is disabled and relabelled before the thread starts. Nothing
                        // in this method enables it again.
                        verifyButton.setEnabled(false);
                        verifyButton.setText("验证中…");
                        new Thread(new DeviceUiTask(activity, phone, results[0], results, statusText, verifyButton)).start();
                    }
                }
                break;
            }
            case 1: {
                String input = ((EditText) target3).getText().toString().trim();
                // An empty review date is allowed. Non-empty text must normalize to a date, or the
                // dialog stays open with a format hint.
                String deadline = input.isEmpty() ? "" : PlanStore.normalizeDate(input, true);
                if (!input.isEmpty() && (deadline == null || deadline.isEmpty())) {
                    Toast.makeText(activity, "复查日期格式用 YYYY-MM-DD", Toast.LENGTH_SHORT).show();
                } else {
                    String note = ((EditText) target).getText().toString();
                    PlanStore settings = activity.settings;
                    Task task = (Task) target2;
                    // A finished task keeps its fields, but the snapshot, queueing, log event,
                    // refresh and dismissal below still run.
                    if (!task.done) {
                        task.paused = true;
                        task.pausedAt = System.currentTimeMillis();
                        task.pauseReason = note == null ? "" : note.trim();
                        String reviewedOn = PlanStore.normalizeDate(deadline, true);
                        // A null normalization result is stored as an empty string.
                        task.pauseReviewDate = reviewedOn != null ? reviewedOn : "";
                    }
                    // The snapshot is taken after the pause fields are set, so the logged event
                    // carries them.
                    String snapshot = MainActivity.toJson(task);
                    settings.queuePendingId(task.localId);
                    activity.scheduleFollowUp();
                    MainActivity.queueLogEvent("task", task.localId, "task_paused", snapshot);
                    activity.scheduleAutoSync();
                    if (activity.adapter != null) {
                        activity.adapter.refresh();
                    }
                    ((AlertDialog) extra).dismiss();
                    Toast.makeText(activity, "待办已暂停", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 2: {
                Button legacyVerifyButton = null;
                // The verify button is optional. It is taken from index 1 of a Button[] tag on the
                // status text, and without such a tag no button is disabled.
                Object tag = ((TextView) target).getTag();
                if (tag instanceof Button[] && ((Button[]) tag).length > 1) {
                    legacyVerifyButton = ((Button[]) tag)[1];
                }
                LoginResult[] results = (LoginResult[]) extra;
                if (results[0] == null || results[0].challengeId == null || results[0].challengeId.isEmpty()) {
                    Toast.makeText(activity, "请先生成验证码", Toast.LENGTH_SHORT).show();
                } else {
                    String phone = ((EditText) target3).getText().toString().trim();
                    if (!phone.matches("^\\d{11}$")) {
                        Toast.makeText(activity, "手机号填 11 位数字", Toast.LENGTH_SHORT).show();
                    } else {
                        TextView statusText = (TextView) target;
                        if (legacyVerifyButton != null) {
                            legacyVerifyButton.setEnabled(false);
                            legacyVerifyButton.setText("验证中…");
                        }
                        new Thread(new AccountActionTask(activity, phone, results[0], results, statusText, (AlertDialog) target2, legacyVerifyButton)).start();
                    }
                }
                break;
            }
            case 3: {
                // An invalid session closes the dialog without recording anything.
                if (!SessionManager.isSessionValid((AccountState) target3)) {
                    ((AlertDialog) target2).dismiss();
                } else {
                    PlanStore settings = activity.settings;
                    String message = settings.lastErrorMessage = (String) target;
                    settings.lastSyncTime = System.currentTimeMillis();
                    // view holds the message and extra holds a key prefix. For example, prefix
                    // notice is logged as notice_announcement.
                    settings.appendSyncHistory((String) extra + "_announcement", "shown", message);
                    activity.scheduleFollowUp();
                    ((AlertDialog) target2).dismiss();
                }
                break;
            }
            case 4: {
                ((AlertDialog[]) target)[0].dismiss();
                activity.attemptLogin((EditText) target3, (EditText) extra, (Button) target2);
                break;
            }
            default: {
                String raw = ((EditText) target3).getText().toString();
                ParseResult parsed = parseQuickInput(raw);
                ((EditText) target2).setText(parsed.title);
                // Status 2 means no date was found, so today is used. Status 3 leaves a null
                // deadline and the field shows empty.
                String deadline = parsed.status == 2 ? MainActivity.todayDate() : parsed.deadline;
                ((EditText) extra).setText(deadline);
                // The hint is built from the field's text after it was set, so it shows exactly
                // what the field holds.
                String priorityHint = parsed.status == 3 ? "日期待确认" : "截止日期：" + ((EditText) extra).getText();
                ((TextView) target).setText(priorityHint);
                break;
            }
        }
    }

    // Status 1: one leading date was recognised, 2: no date at all, 3: date could not be resolved.
    private static ParseResult parseQuickInput(String raw) {
        // Today is taken in the Shanghai zone, so relative words resolve against that calendar
        // day.
        LocalDate date = LocalDate.now(PlanStore.shanghaiZone.toZoneId());
        String text = SyncHelper.stripControlChars(raw, false).trim();
        // Text longer than 576 characters is not scanned. It returns as status 3 with the whole
        // text as title.
        if (text.length() > 576) {
            return new ParseResult(3, text, null);
        }
        Matcher matcher = DatePatterns.DATE_PATTERN.matcher(text);
        ArrayList<int[]> spans = new ArrayList<>();
        while (matcher.find()) {
            spans.add(new int[]{matcher.start(), matcher.end()});
        }
        Pattern hintPattern = DatePatterns.RELATIVE_DATE_PATTERN;
        // Exactly one date match, starting at index 0, is accepted. No match and no relative hint
        // give status 2, and anything else gives status 3.
        if (spans.size() != 1 || spans.get(0)[0] != 0) {
            return new ParseResult(spans.isEmpty() && !hintPattern.matcher(text).find() ? 2 : 3, text, null);
        }
        int start = spans.get(0)[0];
        int end = spans.get(0)[1];
        String token = text.substring(start, end);
        // A relative-date hint left in the rest of the text makes the date ambiguous.
        if (hintPattern.matcher(text.substring(0, start) + text.substring(end)).find()) {
            return new ParseResult(3, text, null);
        }
        if (start > 0 && (text.charAt(start - 1) == '大' || text.charAt(start - 1) == '下')) {
            return new ParseResult(3, text, null);
        }
        // A digit touching the match means it was cut out of a longer number.
        if ((start > 0 && Character.isDigit(text.charAt(start - 1)))
                || (end < text.length() && Character.isDigit(text.charAt(end)))) {
            return new ParseResult(3, text, null);
        }
        try {
            if (!"今天".equals(token)) {
                if ("明天".equals(token)) {
                    date = date.plusDays(1L);
                } else if ("后天".equals(token)) {
                    date = date.plusDays(2L);
                } else if (token.startsWith("下周")
                        || token.startsWith("本周")
                        || token.startsWith("这周")
                        || token.startsWith("周")
                        || token.startsWith("星期")) {
                    // Maps the last character through 一…六 to 1–6, and any other character gives 0,
                    // which becomes 7 (Sunday). For example, 周三 → index 2 → 3 → WEDNESDAY.
                    int weekday = "一二三四五六".indexOf(token.charAt(token.length() - 1)) + 1;
                    DayOfWeek dayOfWeek = DayOfWeek.of(weekday == 0 ? 7 : weekday);
                    if (token.startsWith("下周")) {
                        // Next week's day is this week's Monday, plus one week, plus the day
                        // offset. On a Thursday, 下周三 is Monday (3 days back) + 7 + 2 = 6 days
                        // ahead.
                        date = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                                .plusWeeks(1L).plusDays(dayOfWeek.getValue() - 1);
                    } else if (token.startsWith("本周") || token.startsWith("这周")) {
                        // This week's day counts from this week's Monday, so 本周一 said on a
                        // Thursday gives a date 3 days in the past.
                        date = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                                .plusDays(dayOfWeek.getValue() - 1);
                    } else {
                        // A bare weekday takes the next occurrence, counting today. On a Thursday,
                        // 周四 is today and 周三 is 6 days ahead.
                        date = date.with(TemporalAdjusters.nextOrSame(dayOfWeek));
                    }
                } else if (token.contains("月")) {
                    // 日 and 号 are removed and the text is split on 月. A bad number or an
                    // impossible day throws and is caught as status 3.
                    String[] parts = token.replace("日", "").replace("号", "").split("月");
                    LocalDate monthDay = LocalDate.of(date.getYear(),
                            Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                    // A month-day earlier than today is not moved to next year but reported as
                    // unresolved.
                    if (monthDay.isBefore(date)) {
                        return new ParseResult(3, text, null);
                    }
                    date = monthDay;
                } else {
                    // Any other token is read as year-month-day separated by hyphens. Missing
                    // parts throw and are caught as status 3.
                    String[] parts = token.split("-");
                    date = LocalDate.of(Integer.parseInt(parts[0]),
                            Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                }
            }
            int year = date.getYear();
            // Years outside 2000–2200 are thrown on purpose, so the catch reports them as status
            // 3.
            if (year < 2000 || year > 2200) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException e) {
            return new ParseResult(3, text, null);
        }
        // A 前 right after the date is dropped along with it.
        int restStart = end < text.length() && text.charAt(end) == '前' ? end + 1 : end;
        // If the pattern matches 明天, then 明天前，交报告 gives the rest ，交报告, then 交报告 once the leading
        // punctuation is removed, with tomorrow as the deadline.
        String title = (text.substring(0, start) + " " + text.substring(restStart)).trim()
                .replaceFirst("^[，,：:、\\s]+", "").trim();
        return new ParseResult(1, title, date.toString());
    }
}
