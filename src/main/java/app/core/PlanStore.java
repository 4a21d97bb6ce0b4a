/*
 * Keeps the in-memory state of an app that tracks cases made of paid stages and works out pay from
 * a work schedule. It also holds the bookkeeping that queues local changes for sync. Static
 * helpers parse and format dates, money and clock times, and every date is taken in the
 * Asia/Shanghai zone. Pay methods turn restDayMode, the holiday table, half-day lists and
 * ScheduleStore overrides into per-day rates, then scale baseIncome plus bonus by them. Edit
 * methods such as trackStageChange, markStageDeleted and markCaseDone write ids into the tracking
 * sets and maps and call touchRevision, which sets a sync deadline. clearAll and markSynced empty
 * that bookkeeping again.
 */
package app.core;

import android.content.Context;
import android.content.res.Configuration;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public final class PlanStore {
    /**
     * Every calendar built in this class uses this zone, so "today" and the month bounds follow
     * Shanghai time whatever the device zone is.
     */
    public static final TimeZone shanghaiZone = TimeZone.getTimeZone("Asia/Shanghai");

    /**
     * Per-date overrides keyed by "yyyy-MM-dd". scheduleFor finds the rule for one date, and
     * projectedMonthIncome scans the schedules keys by month prefix.
     */
    public final ScheduleStore rules = new ScheduleStore();
    /**
     * Holds the queued sync commands, submitted mutations, snapshots of deleted cases and undo
     * entries that countPendingItems and restoreFromSnapshot read.
     */
    public final SyncQueue cacheStore = new SyncQueue();

    /**
     * Two [start, end) shifts in seconds from midnight, 32400–43200 and 50400–64800 by default.
     * setShiftTimes writes into this array in place, so any holder of the reference sees the new
     * times.
     */
    public final int[][] defaultShiftRanges = new int[][]{{9 * 3600, 12 * 3600}, {14 * 3600, 18 * 3600}};
    /**
     * Mirrors defaultShiftRanges. displaySeconds reads these fields, while the shift-state and
     * ratio code reads the array.
     */
    public int shiftStart1 = 9 * 3600, shiftEnd1 = 12 * 3600,
            shiftStart2 = 14 * 3600, shiftEnd2 = 18 * 3600;

    /**
     * When false, workRatioForDay returns 0 on any day without a schedule rule and not listed as a
     * half day.
     */
    public boolean defaultRatesEnabled = true;
    public boolean loggedIn = false;
    /**
     * isDarkMode reads this value: 2 forces dark, 1 forces light, and any other value follows the
     * system night mode.
     */
    public int authMode = 0;

    public String userName = "demo_user", displayName = "\u6d4b\u8bd5\u7528\u6237", serverUrl = "https://sync.example",
            accessToken = "", refreshToken = "", deviceSessionId = "";
    public String deviceName = "", tokenType = "Bearer", userId = "",
            deviceId = newDeviceId("device"),
            lastErrorCode = "", lastErrorMessage = "";
    public int activeDevices = 0, maxDevices = 0;

    public long accessExpiresAt = 0L, refreshExpiresAt = 0L, lastSyncTime = 0L;

    /**
     * baseIncome plus bonusAmount, the latter only when bonusEnabled is true, is the monthly
     * amount that baseDailyRate spreads over the month's summed day rates.
     */
    public double baseIncome = 8000.0, bonusAmount = 0.0, actualIncomeTotal = 0.0;
    public boolean bonusEnabled = false, useActualIncome = false, strictMode = false;
    /**
     * In isWorkDayOn, 0 gives every Saturday off, 2 gives off the Saturdays listed in weekendDays,
     * 3 makes every Saturday a work day and 4 uses customWorkDays. Any other value, including 1,
     * alternates Saturdays by parity.
     */
    public int restDayMode = 2;
    /**
     * Used only on the parity path. A Saturday is worked when the number of Saturdays up to and
     * including it is odd and this flag is true, or even and this flag is false.
     */
    public boolean holidayCheckEnabled = false, alternateWeekParity = true;
    /**
     * Comma-separated day-of-month numbers. The default is computed once, when the store is built,
     * from the month current at that time.
     */
    public String weekendDays = defaultWeekendDays(), customWorkDays = "";

    /**
     * Half-day lists take effect only when restDayMode is 4. A listed day rates 0.5, and only the
     * morning or the afternoon shift counts for it.
     */
    public boolean halfDayEnabled = false;
    public String halfMorningDays = "", halfAfternoonDays = "";
    public int selectedTab = 0;
    public String lastOperationNote = "";

    /**
     * Newest first: addCase and restoreFromSnapshot both insert at index 0.
     */
    public final ArrayList<Task> tasks = new ArrayList<>();
    public final ArrayList<Template> templates = new ArrayList<>();
    /**
     * Each entry has an id, a "yyyy-MM-dd" date and an amount. leaveOnDay and leavesThisMonth
     * subtract or sum them as leave.
     */
    public final ArrayList<Deduction> deductions = new ArrayList<>();

    // HashSet/HashMap 用于 sync 状态标记
    public final HashSet<String> pendingCaseIds = new HashSet<>(),
            doneCaseIds = new HashSet<>(),
            skippedCaseIds = new HashSet<>(),
            dirtyStageIds = new HashSet<>(),
            blankStageIds = new HashSet<>(),
            completedStageIds = new HashSet<>(),
            syncedIncomeIds = new HashSet<>(),
            queuedIds = new HashSet<>(),
            failedIds = new HashSet<>(),
            templateIds = new HashSet<>(),
            archivedIds = new HashSet<>(),
            cancelledIds = new HashSet<>();

    /**
     * caseDueOverrides is keyed by case local id. The stage maps are keyed by stage local id and
     * filled by markStageDeleted: stageNoteMap holds the stage server id, stageCaseIdMap the case
     * local id and stageCaseNameMap the case server id.
     */
    public final HashMap<String, String> caseDueOverrides = new HashMap<>(),
            stageNoteMap = new HashMap<>(),
            stageCaseIdMap = new HashMap<>(),
            stageCaseNameMap = new HashMap<>();
    /**
     * stageMoneyMap stores the stage revision captured by markStageDeleted, not an amount.
     */
    public final HashMap<String, Integer> caseNoteOverrides = new HashMap<>(),
            stageMoneyMap = new HashMap<>();

    public final HashMap<String, String> incomeDayMap = new HashMap<>(),
            incomeSourceMap = new HashMap<>();
    public final HashMap<String, Integer> incomeNoteMap = new HashMap<>(),
            incomeCategoryMap = new HashMap<>();

    /**
     * Set by rebuildIndexes. While true it adds one to countPendingItems, until clearAll resets
     * it.
     */
    public boolean indexReady = false;
    /**
     * lastRevisionTime only grows between clearAll calls, and syncDeadline is always 20 seconds
     * after it.
     */
    public long lastRevisionTime = 0L, syncDeadline = 0L, lastEditAt = 0L,
            lastSyncStartAt = 0L;
    public int syncVersion = 1;
    public String lastSyncSource = "", syncHistoryText = "";
    public boolean syncPaused = false;

    /**
     * 0 means real time. In shiftStateAt, values 1 to 4 force that state and 5 forces the rest
     * state.
     */
    public int workMode = 0;

    public PlanStore() {
        // Seeds the built-in template so that templates is not empty on first use.
        ensureDefaultTemplate();
    }

    // ===== 核心工具 =====

    public static String formatDateOffset(int offsetDays) {
        // Today's date shifted by offsetDays. add() rolls across month and year ends, so adding 1
        // to the last day of a year gives the first day of the next one.
        GregorianCalendar cal = new GregorianCalendar(shanghaiZone, Locale.CHINA);
        cal.add(Calendar.DAY_OF_YEAR, offsetDays);
        return String.format(Locale.CHINA, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Shanghai midnight falls at 16:00 UTC of the previous day, so dividing the millis by a day
     * gives a number one below the UTC epoch day. parseDateToEpochDay has the same shift, so
     * differences between the two are exact.
     */
    public static int todayEpochDay() {
        GregorianCalendar cal = new GregorianCalendar(shanghaiZone, Locale.CHINA);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return (int) (cal.getTimeInMillis() / 86_400_000L);
    }

    /**
     * The first stage without a completion date, or else the last stage. Returns null when the task
     * is null or has no stages.
     */
    public static Stage currentStageOf(Task task) {
        Stage pending = firstPendingStage(task);
        if (pending != null) return pending;
        if (task != null) {
            ArrayList stages = task.stages;
            if (!stages.isEmpty()) return (Stage) stages.get(stages.size() - 1);
        }
        return null;
    }

    /**
     * normalizeDate pads to "yyyy-MM-dd", so the fixed substring positions below are safe. Blank
     * and invalid input both return the 0x7fffffff sentinel, which callers test for.
     */
    public static int parseDateToEpochDay(String raw) {
        String date = normalizeDate(raw, false);
        if (date == null || date.isEmpty()) return 0x7fffffff;
        int y = Integer.parseInt(date.substring(0, 4));
        int m = Integer.parseInt(date.substring(5, 7));
        int d = Integer.parseInt(date.substring(8, 10));
        GregorianCalendar cal = new GregorianCalendar(shanghaiZone, Locale.CHINA);
        // clear() zeroes the time fields, so the result is midnight of that date and matches
        // todayEpochDay.
        cal.clear();
        cal.set(y, m - 1, d);
        return (int) (cal.getTimeInMillis() / 86_400_000L);
    }

    /**
     * Negative means overdue and 0 means due today. The sentinel passes through unchanged, so a
     * case with no stage or no valid due date never counts as overdue.
     */
    public static int daysUntilDue(Task task) {
        String due = currentStageOf(task) == null ? null : currentStageOf(task).dueDate;
        int dueDay = parseDateToEpochDay(due);
        return dueDay == 0x7fffffff ? 0x7fffffff : dueDay - todayEpochDay();
    }

    /**
     * Unlike daysUntilDue, blank or invalid input gives 0 here, so a caller cannot tell it apart
     * from a date that is today.
     */
    public static int daysUntilDate(String raw) {
        String date = normalizeDate(raw, false);
        if (date == null || date.isEmpty()) return 0;
        int day = parseDateToEpochDay(date);
        return day == 0x7fffffff ? 0 : day - todayEpochDay();
    }

    /**
     * Checks run in order: paused, then no due date, then an unparsable due date, then future,
     * today or overdue. substring(5) drops "yyyy-" so the date shows as MM/dd, which expects the
     * stored text to be in that form.
     */
    public static String describeDue(Task task) {
        if (task.paused) {
            String resume = task.pauseReviewDate;
            return "\u5df2\u6682\u505c \u00b7 " + (resume == null || resume.isEmpty() ? "\u672a\u8bbe\u590d\u67e5\u65e5"
                    : "\u590d\u67e5 " + task.pauseReviewDate.substring(5).replace('-', '/'));
        }
        Stage currentStage = currentStageOf(task);
        if (currentStage == null || currentStage.dueDate == null || currentStage.dueDate.isEmpty()) {
            return "\u672a\u8bbe\u7f6e DDL";
        }
        int days = daysUntilDue(task);
        // Reached when the stage has a non-empty due date that normalizeDate rejects.
        if (days == 0x7fffffff) {
            return "DDL \u683c\u5f0f\u5f02\u5e38";
        }
        String due = currentStage.dueDate.substring(5).replace('-', '/');
        if (days > 0) {
            return "DDL " + due + " \u00b7 \u8fd8\u5269 " + days + " \u5929";
        }
        if (days == 0) {
            return "DDL \u4eca\u5929 \u00b7 \u4eca\u5929\u622a\u6b62";
        }
        return "DDL " + due + " \u00b7 \u5df2\u8d85\u671f " + Math.abs(days) + " \u5929";
    }

    /**
     * Needs two ordered shifts with a real gap that end by 23:59 (86340 s). For example 9–12 and
     * 14–18 pass; making e1 equal s2 fails.
     */
    public static boolean isValidTimeRange(int s1, int e1, int s2, int e2) {
        return s1 >= 0 && s1 < e1 && e1 < s2 && s2 < e2 && e2 <= 24 * 3600 - 60;
    }

    /**
     * Clamps to 0..86340 first and drops leftover seconds, so 30659 gives "08:30".
     */
    public static String formatSeconds(int secs) {
        secs = Math.max(0, Math.min(24 * 3600 - 60, secs));
        return String.format(Locale.CHINA, "%02d:%02d", secs / 3600, (secs % 3600) / 60);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Paused cases are never overdue, and neither are cases with no valid due date, because the
     * sentinel is positive.
     */
    public static boolean isOverdue(Task task) {
        return task != null && !task.paused && daysUntilDue(task) < 0;
    }

    /**
     * Moves the stage out of the active list into undoStages, keeping its old index for undo. It
     * returns false when hasCompletedDate() is true or the stage is not in this task.
     */
    public static boolean cancelStage(Task task, Stage stage) {
        // A stage with a completion date cannot be cancelled. The stored index lets an undo put it
        // back where it was.
        if (stage.hasCompletedDate()) return false;
        int idx = task.stages.indexOf(stage);
        if (idx < 0) return false;
        task.stages.remove(idx);
        stage.sortOrderHint = idx;
        stage.deleted = true;
        stage.deletedAt = System.currentTimeMillis();
        task.undoStages.add(stage);
        // Removing the last pending stage can leave only completed stages, so the finished flag is
        // recomputed.
        refreshFinishedFlag(task);
        return true;
    }

    /**
     * Yuan sign, grouping commas and two decimals: 1234.5 gives "¥1,234.50".
     */
    public static String formatMoney(double amount) {
        return String.format(Locale.CHINA, "\u00a5%,.2f", amount);
    }

    /**
     * Money counts only stages with a completion date. The stage count shows at least 1 as the
     * denominator.
     */
    public static String describeProgress(Task task) {
        // With stages worth 20, 10 and 20 where only the first has a completion date, the money
        // part reads ¥20.00/¥50.00 and the count reads 1/3.
        StringBuilder sb = new StringBuilder();
        double done = 0.0, total = 0.0;
        for (Object item : task.stages) { Stage s = (Stage) item; if (s.hasCompletedDate()) done += s.commissionAmount; }
        for (Object item : task.stages) total += ((Stage) item).commissionAmount;
        sb.append("\u63d0\u6210 ").append(formatMoney(done)).append("/").append(formatMoney(total))
          .append(" \u00b7 \u9636\u6bb5 ").append(countDoneStages(task)).append("/")
          .append(Math.max(1, task.stages.size()));
        return sb.toString();
    }

    /**
     * The prefix, then "_local_", then the 32 hex digits of a random UUID with the dashes removed.
     */
    public static String newDeviceId(String prefix) {
        return prefix + "_local_" + UUID.randomUUID().toString().replace("-", "");
    }

    public static int countDoneStages(Task task) {
        int count = 0;
        for (Object item : task.stages) { if (((Stage) item).hasCompletedDate()) count++; }
        return count;
    }

    /**
     * Returns 0 for empty input and NaN for anything malformed, negative, in exponent form, longer
     * than 24 characters or above 100,000,000. Callers must check for NaN. "¥1,234.567" becomes
     * 1234.567, which rounds to 1234.57.
     */
    public static double parseMoney(String raw) {
        String value = raw == null ? "" : raw.trim().replace("\u00a5", "").replace(",", "");
        if (value.isEmpty()) return 0;
        if (value.length() > 24 || !value.matches("^(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)$")) return Double.NaN;
        try {
            double amount = Double.parseDouble(value);
            if (Double.isNaN(amount) || Double.isInfinite(amount) || amount > 100_000_000d) return Double.NaN;
            // Rounding amount*100 to a whole number keeps cents: 123456.7 rounds to 123457, giving
            // 1234.57.
            return Math.round(amount * 100) / 100.0;
        } catch (RuntimeException ignored) {
            return Double.NaN;
        }
    }

    /**
     * Returns "" for blank input and null for invalid input, so callers can tell "unset" from
     * "bad". Single-digit month and day are padded on output.
     */
    public static String normalizeDate(String raw, boolean futureOnly) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return "";
        if (!value.matches("^[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}$")) return null;
        String[] parts = value.split("-");
        try {
            int y = Integer.parseInt(parts[0]), m = Integer.parseInt(parts[1]), d = Integer.parseInt(parts[2]);
            // futureOnly narrows the accepted years to the window checked here. Otherwise any
            // four-digit year from 1 up is accepted.
            if (y < 1 || y > 9999 || (futureOnly && (y < 2000 || y > 2200))) return null;
            GregorianCalendar cal = new GregorianCalendar(shanghaiZone, Locale.CHINA);
            // A strict calendar rejects a day past the month's end, such as day 31 in a 30-day
            // month.
            cal.setLenient(false);
            cal.clear();
            cal.set(y, m - 1, d);
            // Strict fields are validated only when the time is computed, so this call makes a bad
            // date throw into the catch below.
            cal.getTime();
            return String.format(Locale.CHINA, "%04d-%02d-%02d", y, m, d);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Only the haystack is lowercased, so the needle has to be passed in lowercase already.
     */
    public static boolean containsIgnoreCase(String haystack, String needle) {
        return haystack != null && haystack.toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Accepts "H:mm" or "HH:mm" and returns seconds from midnight: "9:05" gives 32700. "24:00",
     * "9:60" and blank input give -1.
     */
    public static int parseTimeOfDay(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (!value.matches("^\\d{1,2}:\\d{2}$")) return -1;
        String[] parts = value.split(":");
        try {
            int hour = Integer.parseInt(parts[0]), minute = Integer.parseInt(parts[1]);
            return hour < 0 || hour > 23 || minute < 0 || minute > 59 ? -1 : hour * 3600 + minute * 60;
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Stages from a template get a due date dueOffsetDays days from today, and their per-instance
     * fields are reset. Other copies keep every field.
     */
    public static ArrayList copyStages(ArrayList source, boolean fromTemplate) {
        // A null source gives an empty list and null elements are skipped. Every copy is a new
        // Stage, so later edits to it leave the source stage unchanged. localId is not copied.
        ArrayList copy = new ArrayList();
        if (source == null) return copy;
        for (Object item : source) {
            Stage s = (Stage) item;
            if (s == null) continue;
            // Template stages store an offset, and each copy turns it into a real date counted
            // from today.
            String dueDate = fromTemplate ? formatDateOffset(s.dueOffsetDays) : s.dueDate;
            Stage stage = new Stage(s.commissionAmount, s.content, dueDate);
            // 复制所有字段
            stage.content = s.content;
            stage.dueDate = dueDate;
            stage.label = fromTemplate ? null : s.label;
            stage.dueOffsetDays = s.dueOffsetDays;
            // Template copies start with a blank server id. trackStageChange therefore treats them
            // as never synced.
            stage.serverId = !fromTemplate && s.serverId != null ? s.serverId : "";
            stage.revision = fromTemplate ? 0 : s.revision;
            stage.completedDate = !fromTemplate && s.completedDate != null ? s.completedDate : "";
            stage.deleted = !fromTemplate && s.deleted;
            stage.deletedAt = fromTemplate ? 0 : s.deletedAt;
            stage.sortOrderHint = s.sortOrderHint;
            copy.add(stage);
        }
        return copy;
    }

    // ===== 模板 =====

    public final boolean updateTemplate(Template template, String name, ArrayList stages) {
        // Only templates already in the list can be updated. A blank name gets a placeholder, and
        // stages are copied with every field kept.
        if (template == null || !templates.contains(template)) return false;
        String finalName = name == null ? "" : name.trim();
        template.name = finalName.isEmpty() ? "\u672a\u547d\u540d\u6a21\u677f" : finalName;
        template.stages.clear();
        template.stages.addAll(copyStages(stages, false));
        // A template is never left without stages: an empty list gets a zero-commission
        // placeholder stage due today.
        if (template.stages.isEmpty()) {
            template.stages.add(new Stage(0.0, "\u586b\u5199\u9636\u6bb5", formatDateOffset(0)));
        }
        return true;
    }

    /**
     * The default template is found by name, so once it is renamed through updateTemplate the next
     * call adds a fresh one. hasLocalRecords uses the same name to ignore it.
     */
    public final void ensureDefaultTemplate() {
        for (Object item : templates) {
            Template t = (Template) item;
            if ("\u6848\u4ef6\u6807\u51c6\u6d41\u7a0b".equals(t.name)) return;
        }
        ArrayList stages = new ArrayList(Arrays.asList(
                new Stage(20.0, "\u5199\u8bc9\u72b6", formatDateOffset(0)),
                new Stage(10.0, "\u63d0\u4ea4\u6cd5\u9662", formatDateOffset(0)),
                new Stage(20.0, "\u80dc\u8bc9/\u7ed3\u6848", formatDateOffset(0))));
        templates.add(new Template("\u6848\u4ef6\u6807\u51c6\u6d41\u7a0b", stages));
    }

    /**
     * day is a day of the current month. A schedule rule for that date replaces the rate worked
     * out from the rest-day settings.
     */
    public final double dayRateOf(int day) {
        GregorianCalendar cal = monthStartCalendar();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        String dateKey = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day);
        DaySchedule rule = rules.scheduleFor(dateKey);
        return rule == null
                ? dayRateOn(year, month, day)
                : rule.coverageRatio(this);
    }

    /**
     * Linear search over deductions by id; returns null when no entry matches.
     */
    public final Deduction findIncome(String id) {
        if (id == null) return null;
        for (Object item : deductions) {
            Deduction r = (Deduction) item;
            if (id.equals(r.id)) return r;
        }
        return null;
    }

    /**
     * Searches both active and cancelled stages of every case, and the first matching localId
     * wins.
     */
    public final Stage findStage(String key) {
        if (key == null) return null;
        for (Object caseObj : tasks) {
            Task t = (Task) caseObj;
            for (Object stageObj : t.stages) {
                Stage s = (Stage) stageObj;
                if (key.equals(s.localId)) return s;
            }
            for (Object stageObj : t.undoStages) {
                Stage s = (Stage) stageObj;
                if (key.equals(s.localId)) return s;
            }
        }
        return null;
    }

    public final Task findCase(String label) {
        if (label == null) return null;
        for (Object item : tasks) { Task t = (Task) item; if (label.equals(t.localId)) return t; }
        return null;
    }

    /**
     * Same search as findStage, but returns the owning case, so a cancelled stage still leads back
     * to its case.
     */
    public final Task findCaseOfStage(String stageKey) {
        if (stageKey == null) return null;
        for (Object caseObj : tasks) {
            Task t = (Task) caseObj;
            for (Object stageObj : t.stages) { if (stageKey.equals(((Stage) stageObj).localId)) return t; }
            for (Object stageObj : t.undoStages) { if (stageKey.equals(((Stage) stageObj).localId)) return t; }
        }
        return null;
    }

    public final Template findTemplate(String label) {
        if (label == null) return null;
        for (Object item : templates) { Template t = (Template) item; if (label.equals(t.localId)) return t; }
        return null;
    }

    /**
     * Only a non-blank access token counts; serverUrl is not checked.
     */
    public final boolean hasSyncServer() { return !isBlank(accessToken); }

    public final boolean hasPendingItems() { return countPendingItems() > 0; }

    /**
     * True when the store holds tasks, deductions, day overrides or templates other than the
     * built-in default.
     */
    public final boolean hasLocalRecords() {
        if (!tasks.isEmpty() || !deductions.isEmpty() || !rules.schedules.isEmpty()) return true;
        for (Template t : templates) {
            if (!"\u6848\u4ef6\u6807\u51c6\u6d41\u7a0b".equals(t.name)) return true;
        }
        return false;
    }

    /**
     * An id held in several of these sets counts once per set. doneCaseIds, blankStageIds,
     * queuedIds and archivedIds are not summed. markCaseDone also adds to pendingCaseIds, so a
     * done case is still counted.
     */
    public final int countPendingItems() {
        return pendingCaseIds.size() + skippedCaseIds.size() + dirtyStageIds.size()
                + completedStageIds.size() + syncedIncomeIds.size() + failedIds.size()
                + templateIds.size() + cancelledIds.size() + cacheStore.pendingCommands.size()
                + cacheStore.submittedMutations.size() + (indexReady ? 1 : 0);
    }

    /**
     * context is read only when authMode is neither 1 nor 2.
     */
    public final boolean isDarkMode(Context context) {
        if (authMode == 2) return true;
        if (authMode == 1) return false;
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Projects from last month. With no schedule rule in that month, the full base plus bonus is
     * returned. Otherwise the amount is scaled by the paid rate over the nominal rate: a rateSum
     * of 22 and a paidRate of 20 give 8000 / 22 * 20 ≈ 7272.73.
     */
    public final double projectedMonthIncome() {
        if (useActualIncome) return Math.max(0.0, actualIncomeTotal);
        YearMonth lastMonth = YearMonth.now(ZoneId.of("Asia/Shanghai")).minusMonths(1L);
        // YearMonth prints as "yyyy-MM", and the dash added here stops one month's prefix from
        // matching a different month's keys.
        String prefix = lastMonth.toString() + "-";
        // 上月没有排班规则时按全额计算
        boolean hasRules = false;
        for (Object key : rules.schedules.keySet()) {
            if (((String) key).startsWith(prefix)) {
                hasRules = true;
                break;
            }
        }
        if (!hasRules) return baseIncome + (bonusEnabled ? bonusAmount : 0.0);
        int year = lastMonth.getYear(), month = lastMonth.getMonthValue();
        double rateSum = monthRateSum(year, month);
        // Prevents dividing by zero when last month has no work days at all, for example mode 4
        // with an empty customWorkDays.
        if (rateSum <= 0.0) return 0.0;
        double paidRate = 0.0;
        for (int d = 1; d <= YearMonth.of(year, month).lengthOfMonth(); d++) {
            // dayIncomeOn applies the schedule overrides while monthRateSum does not, so paidRate
            // can come out above rateSum.
            paidRate += dayIncomeOn(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, d));
        }
        return (baseIncome + (bonusEnabled ? bonusAmount : 0.0)) / rateSum * paidRate;
    }

    public static int monthTodayOfMonth() {
        return new GregorianCalendar(shanghaiZone, Locale.CHINA).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Midnight on the first of the current month. Callers read its year and month, or
     * getActualMaximum, to walk the month.
     */
    public static GregorianCalendar monthStartCalendar() {
        GregorianCalendar cal = new GregorianCalendar(shanghaiZone, Locale.CHINA);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    // 本月前两个周六
    public static String defaultWeekendDays() {
        // Every month has at least four Saturdays, so the result always holds exactly two day
        // numbers, such as "6,13".
        GregorianCalendar cal = monthStartCalendar();
        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        ArrayList saturdays = new ArrayList();
        for (int d = 1; d <= maxDay; d++) {
            cal.set(Calendar.DAY_OF_MONTH, d);
            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) saturdays.add(d);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < saturdays.size() && i < 2; i++) {
            if (sb.length() > 0) sb.append(',');
            sb.append(saturdays.get(i));
        }
        return sb.toString();
    }

    /**
     * Returns null both for a null task and for a task whose stages all have a completion date.
     */
    public static Stage firstPendingStage(Task task) {
        if (task == null) return null;
        for (Object item : task.stages) {
            Stage s = (Stage) item;
            if (!s.hasCompletedDate()) return s;
        }
        return null;
    }

    /**
     * An empty stage list leaves the flag unchanged. A task whose stages all have a completion date
     * is finished, and its archive flag, timestamp and tags are cleared.
     */
    public static void refreshFinishedFlag(Task task) {
        if (task == null || task.stages.isEmpty()) return;
        boolean finished = !task.stages.isEmpty();
        for (Object item : task.stages) {
            Stage s = (Stage) item;
            if (!s.hasCompletedDate()) finished = false;
        }
        // done can also go back to false when a stage loses its completion date; the pause fields
        // are cleared only when the case finishes.
        task.done = finished;
        if (finished) {
            task.paused = false;
            task.pausedAt = 0;
            task.pauseReason = "";
            task.pauseReviewDate = "";
        }
    }

    /**
     * Carriage returns and newlines become spaces. Longer text is cut to 240 characters and an
     * ellipsis character is appended; null gives "".
     */
    public static String truncateNote(String note) {
        String value = note == null ? "" : note.replace('\n', ' ').replace('\r', ' ').trim();
        return value.length() > 240 ? value.substring(0, 240) + "\u2026" : value;
    }

    public static String stageSummary(Task task) {
        Stage stage = firstPendingStage(task);
        return stage == null ? "\u5168\u90e8\u9636\u6bb5\u5df2\u5b8c\u6210"
                : "\u5f53\u524d\u9636\u6bb5\uff1a" + stage.content + " \u00b7 " + formatMoney(stage.commissionAmount);
    }

    /**
     * Adds dayRateOn over every day of the month while ignoring schedule rules. For example 22
     * full days and 2 half days give 23.
     */
    public final double monthRateSum(int year, int month) {
        double sum = 0;
        int len = YearMonth.of(year, month).lengthOfMonth();
        for (int d = 1; d <= len; d++) sum += dayRateOn(year, month, d);
        return sum;
    }

    /**
     * Out-of-range months and days rate 0. The half-day check follows the same mode 4 and
     * halfDayEnabled rule used in workRatioForDay.
     */
    public final double dayRateOn(int year, int month, int day) {
        if (month < 1 || month > 12 || day < 1) return 0;
        GregorianCalendar cal = new GregorianCalendar(shanghaiZone, Locale.CHINA);
        cal.clear();
        cal.set(year, month - 1, 1);
        if (day > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) return 0;
        boolean working = isWorkDayOn(year, month, day);
        boolean customHalf = restDayMode == 4 && halfDayEnabled
                && (parseDayList(halfMorningDays).contains(day)
                || parseDayList(halfAfternoonDays).contains(day));
        // A listed half day rates 0.5 even when it is also a work day or is missing from
        // customWorkDays. Otherwise a work day rates 1 and any other day 0.
        return !working && !customHalf ? 0 : customHalf ? 0.5 : 1;
    }

    /**
     * Sundays are never work days. In mode 4, customWorkDays lists the days that count as work.
     * The holiday table applies only in the years checked below. Saturday handling depends on
     * restDayMode.
     */
    public final boolean isWorkDayOn(int year, int month, int day) {
        if (month < 1 || month > 12) return false;
        GregorianCalendar cal = new GregorianCalendar(shanghaiZone, Locale.CHINA);
        cal.clear();
        cal.set(year, month - 1, 1);
        if (day < 1 || day > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return false;
        }
        // Mode 4 returns before the holiday check, so a custom list overrides both the holiday
        // table and the weekdays.
        if (restDayMode == 4) return parseDayList(customWorkDays).contains(day);
        if (holidayCheckEnabled && (year == 2025 || year == 2026) && month >= 1 && month <= 12 && day >= 1 && day <= 31) {
            // year*10000 + month*100 + day makes an integer that sorts like yyyyMMdd, so each
            // table row compares as an inclusive [from, to] pair. Holidays can remove work days
            // but never add them.
            int key = year * 10000 + month * 100 + day;
            int[][] holidays = SyncHelper.holidayRanges;
            for (int i = 0; i < 13; i++) {
                if (key >= holidays[i][0] && key <= holidays[i][1]) return false;
            }
        }
        cal.set(Calendar.DAY_OF_MONTH, day);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        if (dow == Calendar.SUNDAY) return false;
        if (dow != Calendar.SATURDAY) return true;
        if (restDayMode == 0) return false;
        if (restDayMode == 3) return true;

        // Non-numeric entries in weekendDays are skipped, just as parseDayList skips them.
        if (restDayMode == 2) {
            HashSet weekendSet = new HashSet();
            String weekendStr = weekendDays == null ? "" : weekendDays.trim();
            if (!weekendStr.isEmpty()) {
                for (String s : weekendStr.split(",")) {
                    try { weekendSet.add(Integer.parseInt(s.trim())); } catch (RuntimeException ignored) {}
                }
            }
            return !weekendSet.contains(day);
        }
        // Every restDayMode not handled above ends here. The loop counts Saturdays from the 1st up
        // to and including this day: the first Saturday gives 1 (odd), the second gives 2 (even),
        // and so on.
        cal = new GregorianCalendar(shanghaiZone, Locale.CHINA);
        cal.clear();
        cal.set(year, month - 1, 1);
        int weekendCount = 0;
        for (int d = 1; d <= day; d++) {
            cal.set(Calendar.DAY_OF_MONTH, d);
            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) weekendCount++;
        }
        boolean odd = weekendCount % 2 == 1;
        return alternateWeekParity == odd;
    }

    /**
     * Same check for a day of the current month.
     */
    public final boolean isWorkDay(int day) {
        GregorianCalendar cal = monthStartCalendar();
        return isWorkDayOn(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, day);
    }

    /**
     * Removing the case from skipped lets it sync again. Once the case is in doneCaseIds,
     * trackStageChange and markStageDeleted queue the whole case instead of single stages.
     */
    public final void markCaseDone(String caseId) {
        if (isBlank(caseId)) return;
        doneCaseIds.add(caseId);
        skippedCaseIds.remove(caseId);
        pendingCaseIds.add(caseId);
        touchRevision();
    }

    /**
     * A skipped case is never queued here; markCaseDone is the path that lifts the skip.
     */
    public final void queuePendingId(String caseId) {
        if (isBlank(caseId) || skippedCaseIds.contains(caseId)) return;
        pendingCaseIds.add(caseId);
        touchRevision();
    }

    /**
     * Snapshots the stage's server id, revision, case local id and case server id under its id, and
     * moves the id from dirty and blank to completed. stage must not be null. When the case is
     * already done or its server id is blank, the whole case is queued as well.
     */
    public final void markStageDeleted(Task task, Stage stage) {
        if (isBlank(stage.localId)) return;
        stage.deleted = true;
        // An earlier deletedAt, such as one set by cancelStage, is kept so the first deletion time
        // survives.
        if (stage.deletedAt <= 0) stage.deletedAt = System.currentTimeMillis();
        stageNoteMap.put(stage.localId, stage.serverId == null ? "" : stage.serverId);
        stageMoneyMap.put(stage.localId, stage.revision);
        stageCaseIdMap.put(stage.localId, task.localId == null ? "" : task.localId);
        stageCaseNameMap.put(stage.localId, task.serverId == null ? "" : task.serverId);
        dirtyStageIds.remove(stage.localId);
        blankStageIds.remove(stage.localId);
        completedStageIds.add(stage.localId);
        // queuePendingId still ignores skipped cases, so for those only the stage-level records
        // change.
        if (doneCaseIds.contains(task.localId) || isBlank(task.serverId)) queuePendingId(task.localId);
        touchRevision();
    }

    /**
     * Reverses markStageDeleted. When the case is not queued as a whole, the stage becomes dirty
     * and blank again.
     */
    public final void unmarkStageDeleted(Task task, Stage stage) {
        if (stage == null || isBlank(stage.localId)) return;
        stage.deleted = false;
        // Clearing deletedAt lets a later markStageDeleted stamp a new time.
        stage.deletedAt = 0;
        completedStageIds.remove(stage.localId);
        stageNoteMap.remove(stage.localId);
        stageMoneyMap.remove(stage.localId);
        stageCaseIdMap.remove(stage.localId);
        stageCaseNameMap.remove(stage.localId);
        if (doneCaseIds.contains(task.localId) || isBlank(task.serverId)) queuePendingId(task.localId);
        else {
            blankStageIds.add(stage.localId);
            dirtyStageIds.add(stage.localId);
            touchRevision();
        }
    }

    /**
     * Drops every per-stage record for this id. It does not call touchRevision, so no new sync
     * deadline is set.
     */
    public final void forgetStage(Stage stage) {
        if (stage == null || isBlank(stage.localId)) return;
        String id = stage.localId;
        dirtyStageIds.remove(id);
        blankStageIds.remove(id);
        completedStageIds.remove(id);
        stageNoteMap.remove(id);
        stageMoneyMap.remove(id);
        stageCaseIdMap.remove(id);
        stageCaseNameMap.remove(id);
    }

    /**
     * Changes are not tracked for skipped cases or stages already completed. A done case, or one
     * with a blank server id, is queued as a whole instead of per stage.
     */
    public final void trackStageChange(Task task, Stage stage) {
        if (stage == null || isBlank(stage.localId)) return;
        if (skippedCaseIds.contains(task.localId)) return;
        if (completedStageIds.contains(stage.localId)) return;
        if (doneCaseIds.contains(task.localId) || isBlank(task.serverId)) {
            queuePendingId(task.localId);
            return;
        }
        // blankStageIds marks stages that have no server id yet, while dirtyStageIds marks every
        // changed stage.
        if (isBlank(stage.serverId)) blankStageIds.add(stage.localId);
        dirtyStageIds.add(stage.localId);
        touchRevision();
    }

    /**
     * name must not be null because it is trimmed directly; a null note is allowed. Blank values
     * get placeholder text before the Task is built.
     */
    public final Task addCase(String name, String note, List stages, boolean preserveNotes) {
        String trimmed = name.trim();
        String extra = note == null ? "" : note.trim();
        String finalName = trimmed.isEmpty() ? "\u65b0\u5efa\u5f85\u529e" : trimmed;
        String finalExtra = extra.isEmpty() ? "\u6682\u65e0\u5907\u6ce8" : extra;
        Task task = new Task(finalName, finalExtra, stages, preserveNotes);
        tasks.add(0, task);
        return task;
    }

    /**
     * Always moves forward at least 1 ms even if the clock repeats or goes back: a last value of
     * 1000 and a clock of 1000 give 1001. The deadline is then 21000.
     */
    public final void touchRevision() {
        lastRevisionTime = Math.max(System.currentTimeMillis(), lastRevisionTime + 1);
        syncDeadline = lastRevisionTime + 20_000;
    }

    /**
     * Counts cases that are neither done nor paused.
     */
    public final int countActiveCases() {
        int count = 0;
        for (Object item : tasks) {
            Task t = (Task) item;
            if (!t.done && !t.paused) count++;
        }
        return count;
    }

    /**
     * Done cases whose last stage was completed after its due date are left out.
     */
    public final int countCompletedCases() {
        int count = 0;
        for (Object item : tasks) {
            Task t = (Task) item;
            if (t.done && !isLateFinished(t)) count++;
        }
        return count;
    }

    /**
     * The result is in day-rate units, not money: past days add their dayIncomeOn rate, and today
     * adds workRatioForDay at the time passed as income, in seconds.
     */
    public final double monthToDateIncome(double income) {
        GregorianCalendar cal = new GregorianCalendar(shanghaiZone, Locale.CHINA);
        int today = cal.get(Calendar.DAY_OF_MONTH);
        double sum = 0;
        for (int d = 1; d < today; d++) sum += dayIncomeOn(monthDateString(d));
        return sum + workRatioForDay(income);
    }

    /**
     * Counts only stages still in the active list whose completion date starts with this month's
     * "yyyy-MM".
     */
    public final double monthIncomeTotal() {
        String prefix = formatDateOffset(0).substring(0, 7);
        double sum = 0;
        for (Object caseObj : tasks) {
            Task t = (Task) caseObj;
            for (Object stageObj : t.stages) {
                Stage s = (Stage) stageObj;
                if (s.completedDate != null && s.completedDate.startsWith(prefix)) sum += s.commissionAmount;
            }
        }
        return sum;
    }

    /**
     * Only stages still in the active list with a completion date of exactly today count;
     * cancelled stages do not.
     */
    public final double todayIncome() {
        String today = formatDateOffset(0);
        double sum = 0;
        for (Object caseObj : tasks) {
            Task t = (Task) caseObj;
            for (Object stageObj : t.stages) {
                Stage s = (Stage) stageObj;
                if (today.equals(s.completedDate)) sum += s.commissionAmount;
            }
        }
        return sum;
    }

    /**
     * dateStr must be ISO "yyyy-MM-dd" or LocalDate.parse throws. A rule whose salaryEffect is
     * "none" counts as a full day (1); any other rule uses its coverage ratio; with no rule the
     * weekday settings decide.
     */
    public final double dayIncomeOn(String dateStr) {
        LocalDate day = LocalDate.parse(dateStr);
        DaySchedule rule = rules.scheduleFor(dateStr);
        return rule != null ? ("none".equals(rule.salaryEffect) ? 1 : rule.coverageRatio(this))
                : dayRateOn(day.getYear(), day.getMonthValue(), day.getDayOfMonth());
    }

    /**
     * The day number goes through monthDateString, so out-of-range days are clamped to the month's
     * first or last day.
     */
    public final double sumIncomeOnDay(int day) {
        String dateKey = monthDateString(day);
        double sum = 0;
        for (Object caseObj : tasks) {
            Task t = (Task) caseObj;
            for (Object stageObj : t.stages) {
                Stage s = (Stage) stageObj;
                if (dateKey.equals(s.completedDate)) sum += s.commissionAmount;
            }
        }
        return sum;
    }

    /**
     * Comma-separated numbers with anything unparsable skipped: " 1, 3,x" gives {1, 3}. Null or
     * blank input gives an empty set.
     */
    public static HashSet parseDayList(String raw) {
        HashSet result = new HashSet();
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return result;
        for (String item : value.split(",")) {
            try { result.add(Integer.parseInt(item.trim())); } catch (RuntimeException ignored) {}
        }
        return result;
    }

    /**
     * Clamps the day into the current month: 0 becomes the 1st and 40 becomes the last day.
     */
    public static String monthDateString(int day) {
        GregorianCalendar cal = monthStartCalendar();
        int safeDay = Math.max(1, Math.min(cal.getActualMaximum(Calendar.DAY_OF_MONTH), day));
        return String.format(Locale.CHINA, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, safeDay);
    }

    // 时刻在区间内的进度比例（0..1）
    public static double ratioWithinRange(double seconds, int[] range) {
        // With range 9:00–12:00 (32400–43200), 10:30 (37800) gives 5400/10800 = 0.5.
        if (seconds <= range[0]) return 0.0;
        if (seconds >= range[1]) return 1.0;
        return (seconds - range[0]) / (range[1] - range[0]);
    }

    /**
     * income is used as the time of day in seconds. Simulated modes 1 to 4 use a rate of 1 even on
     * rest days, and only real-time mode looks at schedule rules.
     */
    public final double workRatioForDay(double income) {
        GregorianCalendar cal = new GregorianCalendar(shanghaiZone, Locale.CHINA);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        if (workMode == 5) return 0;
        // Schedule exception 覆盖
        String dateKey = formatDateOffset(0);
        DaySchedule rule = rules.scheduleFor(dateKey);
        int[][] effectiveShifts = defaultShiftRanges;
        if (workMode == 0 && rule != null) {
            // A rule with no pay effect ignores its own intervals and measures progress against
            // the default shifts at full rate.
            if ("none".equals(rule.salaryEffect)) return ScheduleStore.coveredFraction(effectiveShifts, income);
            double rate = rule.coverageRatio(this);
            return rate * ScheduleStore.coveredFraction(rule.intervalsFor(this), income);
        }
        double rate = workMode != 0 ? 1
                : dayRateOn(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, day);
        if (rate <= 0) return 0;
        // A listed half day earns half a day spread across one shift: halfway through a listed
        // morning shift gives 0.25.
        if (restDayMode == 4 && halfDayEnabled && parseDayList(halfMorningDays).contains(day)) return 0.5 * ratioWithinRange(income, effectiveShifts[0]);
        if (restDayMode == 4 && halfDayEnabled && parseDayList(halfAfternoonDays).contains(day)) return 0.5 * ratioWithinRange(income, effectiveShifts[1]);
        return rate * (defaultRatesEnabled ? ScheduleStore.coveredFraction(effectiveShifts, income) : 0);
    }

    /**
     * Money earned so far today: baseDailyRate times the share of today's shifts already covered
     * at time income.
     */
    public final double workDayIncome(double income) {
        GregorianCalendar cal = new GregorianCalendar(shanghaiZone, Locale.CHINA);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return baseDailyRate() * workRatioForDay(income);
    }

    /**
     * Sums deduction amounts whose date equals this day exactly, after monthDateString clamps the
     * day.
     */
    public final double leaveOnDay(int day) {
        String dateKey = monthDateString(day);
        double sum = 0;
        for (Object item : deductions) {
            Deduction r = (Deduction) item;
            if (dateKey.equals(r.date)) sum += r.amount;
        }
        return sum;
    }

    /**
     * Each active day's gain is its base pay (live for today, full for earlier days) plus
     * commissions minus deductions. The first value seeds the maximum, so all-negative gains still
     * give a real maximum; no active days gives 0.
     */
    public final double maxDayGain(int income) {
        boolean hasValue = false;
        double maxGain = 0;
        ArrayList days = activeDaysInRange(income);
        for (Object item : days) {
            int day = (int) item;
            double gain = (day == monthTodayOfMonth() ? workDayIncome(income) : baseDailyRate() * dayIncomeOn(monthDateString(day)))
                    + sumIncomeOnDay(day) - leaveOnDay(day);
            maxGain = hasValue ? Math.max(maxGain, gain) : gain;
            hasValue = true;
        }
        return hasValue ? maxGain : 0;
    }

    /**
     * Mirrors maxDayGain and keeps the smallest gain instead.
     */
    public final double minDayGain(int income) {
        boolean hasValue = false;
        double minGain = 0;
        ArrayList days = activeDaysInRange(income);
        for (Object item : days) {
            int day = (int) item;
            double gain = (day == monthTodayOfMonth() ? workDayIncome(income) : baseDailyRate() * dayIncomeOn(monthDateString(day)))
                    + sumIncomeOnDay(day) - leaveOnDay(day);
            minGain = hasValue ? Math.min(minGain, gain) : gain;
            hasValue = true;
        }
        return hasValue ? minGain : 0;
    }

    /**
     * Only active days count toward the divisor, so days with no pay, commission or deduction do
     * not pull the average down.
     */
    public final double averageDailyIncome(int income) {
        double sum = 0;
        int count = 0;
        ArrayList days = activeDaysInRange(income);
        for (Object item : days) {
            int day = (int) item;
            double baseIncome = (day == monthTodayOfMonth() ? workDayIncome(income) : baseDailyRate() * dayIncomeOn(monthDateString(day)));
            sum += baseIncome + sumIncomeOnDay(day) - leaveOnDay(day);
            count++;
        }
        return count == 0 ? 0 : sum / count;
    }

    /**
     * Adds the amounts of all deductions dated in the current month.
     */
    public final double leaveAmountThisMonth() {
        double sum = 0;
        for (Object item : leavesThisMonth()) {
            sum += ((Deduction) item).amount;
        }
        return sum;
    }

    /**
     * Resets only the sync tracking state. Tasks, templates and deductions stay.
     * collectPending runs last, after everything is cleared.
     */
    public final void clearAll() {
        rules.pendingChanges.clear();
        pendingCaseIds.clear(); doneCaseIds.clear(); skippedCaseIds.clear();
        caseDueOverrides.clear(); caseNoteOverrides.clear();
        dirtyStageIds.clear(); blankStageIds.clear(); completedStageIds.clear();
        stageNoteMap.clear(); stageMoneyMap.clear(); stageCaseIdMap.clear(); stageCaseNameMap.clear();
        syncedIncomeIds.clear(); queuedIds.clear(); failedIds.clear();
        incomeDayMap.clear(); incomeNoteMap.clear();
        templateIds.clear(); archivedIds.clear(); cancelledIds.clear();
        incomeSourceMap.clear(); incomeCategoryMap.clear();
        // Resetting lastRevisionTime lets the next touchRevision start from the current clock
        // rather than from the old value.
        indexReady = false; syncDeadline = 0; lastRevisionTime = 0;
        cacheStore.collectPending(this);
    }

    /**
     * restDayMode 4 and any other unmatched value get the custom label.
     */
    public final String workModeLabel() {
        if (restDayMode == 0) return "\u6b63\u5e38\u53cc\u4f11";
        if (restDayMode == 1) return "\u5927\u5c0f\u5468";
        if (restDayMode == 2) return "\u53ef\u9009\u5927\u5c0f\u5468";
        if (restDayMode == 3) return "\u5355\u4f11";
        return "\u81ea\u5b9a\u4e49";
    }

    /**
     * With 8000 and 22 rated days this gives about 363.64 per day. Schedule overrides are not in
     * the divisor, and a month with no rated days gives 0.
     */
    public final double baseDailyRate() {
        double income = baseIncome + (bonusEnabled ? bonusAmount : 0);
        GregorianCalendar cal = monthStartCalendar();
        double rate = monthRateSum(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        return rate <= 0 ? 0 : income / rate;
    }

    /**
     * In mode 4 with no list yet, customWorkDays is seeded with the days mode 2 treats as work.
     * restDayMode is already 4 at this point, so it is switched to 2 just for the isWorkDay scan
     * and then set back.
     */
    public final void setWorkMode(int mode) {
        restDayMode = mode;
        // Seeding happens only when the custom list is empty, so an existing list survives a
        // switch back to mode 4.
        if (mode == 4 && (customWorkDays == null || customWorkDays.trim().isEmpty())) {
            int oldMode = restDayMode;
            if (oldMode == 4) restDayMode = 2;
            ArrayList workDays = new ArrayList();
            GregorianCalendar cal = monthStartCalendar();
            int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int d = 1; d <= maxDay; d++) {
                if (isWorkDay(d)) workDays.add(d);
            }
            restDayMode = oldMode;
            StringBuilder sb = new StringBuilder();
            for (Object day : workDays) {
                if (sb.length() > 0) sb.append(',');
                sb.append(day);
            }
            // The seeded list comes from the current month only, because isWorkDay walks today's
            // month.
            customWorkDays = sb.toString();
        }
    }

    /**
     * Invalid input leaves every shift unchanged. The array is then written in place so that it
     * matches the four fields.
     */
    public final void setShiftTimes(int s1, int e1, int s2, int e2) {
        if (!isValidTimeRange(s1, e1, s2, e2)) return;
        shiftStart1 = s1; shiftEnd1 = e1;
        shiftStart2 = s2; shiftEnd2 = e2;
        if (!isValidTimeRange(shiftStart1, shiftEnd1, shiftStart2, shiftEnd2)) {
            shiftStart1 = 9 * 3600; shiftEnd1 = 12 * 3600;
            shiftStart2 = 14 * 3600; shiftEnd2 = 18 * 3600;
        }
        defaultShiftRanges[0][0] = shiftStart1;
        defaultShiftRanges[0][1] = shiftEnd1;
        defaultShiftRanges[1][0] = shiftStart2;
        defaultShiftRanges[1][1] = shiftEnd2;
    }

    /**
     * Returns false when no snapshot exists or a command is still pending for the case. A snapshot
     * with the confirmed flag is restored through the cache unless it is blocked or conflicted,
     * one with the sent flag only records a restore request, and any other is rebuilt into tasks
     * locally.
     */
    public final boolean restoreFromSnapshot(String caseId) {
        SyncQueue cache = cacheStore;
        CaseSnapshot snapshot = (CaseSnapshot) cache.deletedTasks.get(caseId);
        if (snapshot == null || cache.pendingCommands.containsKey(caseId)) return false;
        if (snapshot.confirmed) {
            if (!snapshot.canRestore) return false;
            if (SyncQueue.isConflicted(snapshot)) {
                // Only the conflict path sets an error code; the other false results leave
                // lastErrorCode as it was.
                lastErrorCode = "recovery_snapshot_conflict";
                return false;
            }
            cache.restoreDeletion(caseId);
            touchRevision();
            return true;
        }
        if (snapshot.sent) {
            snapshot.restoreRequested = true;
            touchRevision();
            return true;
        }
        // The task is parsed before the duplicate check, but it is inserted only when no case with
        // this local id exists yet.
        Task task = SyncQueue.parseTask(snapshot.task);
        if (findCase(caseId) != null) return false;
        tasks.add(0, task);
        // Clearing the skip and the per-case overrides lets the restored case be tracked again
        // from a clean state.
        skippedCaseIds.remove(caseId);
        caseDueOverrides.remove(caseId);
        caseNoteOverrides.remove(caseId);
        cache.deletedTasks.remove(caseId);
        cache.undoEntries.removeIf(new IdMatchPredicate(0, caseId));
        // This mirrors the queueing rules of trackStageChange: a case with a blank server id is
        // marked done as a whole; otherwise the case and each active stage are queued separately.
        if (isBlank(task.serverId)) markCaseDone(caseId);
        else {
            queuePendingId(caseId);
            for (Object stageObj : task.stages) trackStageChange(task, (Stage) stageObj);
        }
        // Stages in the undo list are marked completed again when the snapshot recorded them so or
        // their server id is blank; reopened ones are also marked dirty.
        for (Object stageObj : task.undoStages) {
            Stage s = (Stage) stageObj;
            if (snapshot.pendingStageDeletes.contains(s.localId) || isBlank(s.serverId)) markStageDeleted(task, s);
            if (snapshot.pendingStageUpserts.contains(s.localId)) dirtyStageIds.add(s.localId);
        }
        return true;
    }

    /**
     * Queues the id of every task, template and deduction without clearing what is already queued,
     * then marks the index ready, which adds one to countPendingItems.
     */
    public final void rebuildIndexes() {
        for (Object item : tasks) {
            Task t = (Task) item;
            if (t != null && !isBlank(t.localId)) pendingCaseIds.add(t.localId);
        }
        for (Object item : templates) {
            Template t = (Template) item;
            if (t != null && !isBlank(t.localId)) templateIds.add(t.localId);
        }
        for (Object item : deductions) {
            Deduction r = (Deduction) item;
            if (r != null && !isBlank(r.id)) syncedIncomeIds.add(r.id);
        }
        indexReady = true;
        touchRevision();
    }

    /**
     * clearAll runs first, so collectPending sees the emptied tracking state before the sync time
     * and source are recorded.
     */
    public final void markSynced(String source) {
        clearAll();
        lastEditAt = System.currentTimeMillis();
        lastSyncSource = source == null ? "" : source;
        syncPaused = false;
    }

    public final int[][] scheduleRanges() {
        // Schedule rules apply only in real time; simulated modes always get the default shifts.
        String dateKey = workMode == 0 ? formatDateOffset(0) : null;
        DaySchedule rule = dateKey == null ? null : rules.scheduleFor(dateKey);
        return rule == null ? defaultShiftRanges : rule.intervalsFor(this);
    }

    // 0 休息, 1 上班前, 2 上班中, 3 午休, 4 下班后
    public final int shiftStateAt(int seconds) {
        if (workMode == 5) return 0;
        // A schedule rule applies only in real-time mode, as in scheduleRanges.
        DaySchedule rule = workMode == 0 ? rules.scheduleFor(formatDateOffset(0)) : null;
        if (rule != null) {
            // Ranges are read as ascending and non-overlapping. With
            // [[32400,43200],[50400,64800]], 45000 is past the first range and before the second,
            // so it returns 3.
            int[][] ranges = rule.intervalsFor(this);
            // A rule with no intervals makes today a rest day.
            if (ranges.length == 0) return 0;
            if (seconds < ranges[0][0]) return 1;
            for (int[] range : ranges) {
                if (seconds >= range[0] && seconds < range[1]) return 2;
                if (seconds < range[0]) return 3;
            }
            return 4;
        }
        // Simulated modes 1 to 4 return their own number as the state.
        if (workMode == 1) return 1;
        if (workMode == 2) return 2;
        if (workMode == 3) return 3;
        if (workMode == 4) return 4;
        int today = monthTodayOfMonth();
        // Uses dayRateOf so that a schedule rule or a rest day can turn the whole day into the
        // rest state.
        if (dayRateOf(today) <= 0) return 0;
        boolean firstShiftOnly = restDayMode == 4 && halfDayEnabled && parseDayList(halfMorningDays).contains(today);
        boolean secondShiftOnly = restDayMode == 4 && halfDayEnabled && parseDayList(halfAfternoonDays).contains(today);
        if (firstShiftOnly) {
            if (seconds < defaultShiftRanges[0][0]) return 1;
            if (seconds < defaultShiftRanges[0][1]) return 2;
            return 4;
        }
        if (secondShiftOnly) {
            if (seconds < defaultShiftRanges[1][0]) return 1;
            if (seconds < defaultShiftRanges[1][1]) return 2;
            return 4;
        }
        // With the default shifts: before 9:00 gives 1, 9:00–12:00 gives 2, 12:00–14:00 gives 3,
        // 14:00–18:00 gives 2 and after that 4.
        if (seconds < defaultShiftRanges[0][0]) return 1;
        if (seconds < defaultShiftRanges[0][1]) return 2;
        if (seconds < defaultShiftRanges[1][0]) return 3;
        if (seconds < defaultShiftRanges[1][1]) return 2;
        return 4;
    }

    public final String simulatedStatusLabel() {
        if (workMode == 1) return "模拟上班前";
        if (workMode == 2) return "模拟上班中";
        if (workMode == 3) return "模拟午休";
        if (workMode == 4) return "模拟下班后";
        if (workMode == 5) return "模拟休息日";
        return "真实时间";
    }

    // 模拟模式下替换当前时刻（秒）
    public final int displaySeconds(int seconds) {
        // Defaults give 9:00 minus 30 min = 30600 for mode 1, the first shift's midpoint 37800 for
        // modes 2 and 5, the lunch midpoint 46800 for mode 3 and 18:00 plus one hour = 68400
        // (capped at 23:59) for mode 4.
        if (workMode == 1) return Math.max(0, shiftStart1 - 1800);
        if (workMode == 2) return Math.max(0, shiftEnd1 - shiftStart1) / 2 + shiftStart1;
        if (workMode == 3) return Math.max(0, shiftStart2 - shiftEnd1) / 2 + shiftEnd1;
        if (workMode == 4) return Math.min(24 * 3600 - 60, shiftEnd2 + 3600);
        if (workMode == 5) return Math.max(0, shiftEnd1 - shiftStart1) / 2 + shiftStart1;
        return seconds;
    }

    public final boolean isSimulated() { return workMode != 0; }

    /**
     * Days from the 1st through today that have non-zero base pay plus commissions, or any
     * deduction. income is the time of day in seconds used for today's partial pay.
     */
    public final ArrayList activeDaysInRange(int income) {
        ArrayList result = new ArrayList();
        for (int d = 1; d <= monthTodayOfMonth(); d++) {
            if (d < 1 || d > monthTodayOfMonth()) continue;
            double baseRate = d == monthTodayOfMonth() ? workDayIncome(income) : baseDailyRate() * dayIncomeOn(monthDateString(d));
            if (baseRate + sumIncomeOnDay(d) != 0 || leaveOnDay(d) != 0) result.add(d);
        }
        return result;
    }

    /**
     * A record's date is "yyyy-MM-dd", so a prefix match selects this month. leaveOnDay matches
     * the full date.
     */
    public final ArrayList leavesThisMonth() {
        ArrayList result = new ArrayList();
        String month = formatDateOffset(0).substring(0, 7);
        for (Object item : deductions) {
            Deduction r = (Deduction) item;
            if (r.date != null && r.date.startsWith(month)) result.add(r);
        }
        return result;
    }

    /**
     * A completed case is late when its last stage was completed after that stage's due date.
     */
    public static boolean isLateFinished(Task t) {
        // A done case has no pending stage, so currentStageOf returns its last stage. A missing or
        // invalid date on either side means the case is not late.
        Stage last = t != null && t.done ? currentStageOf(t) : null;
        if (last == null) return false;
        int due = parseDateToEpochDay(last.dueDate), completed = parseDateToEpochDay(last.completedDate);
        return due != 0x7fffffff && completed != 0x7fffffff && completed > due;
    }

    /**
     * income is a time of day in seconds. With the default shifts, 45000 returns {43200, 50400};
     * times before the first range, inside a range or after the last give null.
     */
    public final int[] findGapAround(int income) {
        int[][] ranges = scheduleRanges();
        for (int i = 1; i < ranges.length; i++) {
            if (income >= ranges[i - 1][1] && income < ranges[i][0])
                return new int[]{ranges[i - 1][1], ranges[i][0]};
        }
        return null;
    }

    /**
     * Entries are split on the separator line; blank pieces are dropped and the rest are trimmed,
     * newest first as appendSyncHistory writes them.
     */
    public final ArrayList parseSyncHistory() {
        ArrayList result = new ArrayList();
        String text = syncHistoryText;
        if (text == null || text.trim().isEmpty()) return result;
        String[] lines = text.split("\n---sync-history---\n");
        for (String line : lines) {
            String trimmed = line == null ? "" : line.trim();
            if (!trimmed.isEmpty()) result.add(trimmed);
        }
        return result;
    }

    /**
     * Adds the entry at the front and keeps the five newest. truncateNote turns newlines into
     * spaces, so no field can contain the separator line.
     */
    public final void appendSyncHistory(String source, String scope, String detail) {
        String safeSource = truncateNote(source), safeScope = truncateNote(scope),
                safeDetail = truncateNote(detail);
        String entry = System.currentTimeMillis() + " | " + safeSource + " | " + safeScope + " | " + safeDetail;
        ArrayList history = parseSyncHistory();
        history.add(0, entry);
        while (history.size() > 5) history.remove(history.size() - 1);
        StringBuilder sb = new StringBuilder();
        for (Object item : history) {
            String line = (String) item;
            if (line == null || line.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append("\n---sync-history---\n");
            sb.append(line.trim());
        }
        syncHistoryText = sb.toString();
    }
}
