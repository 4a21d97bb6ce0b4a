/*
 * Drives the settings dialogs of a running MainActivity under Robolectric and checks both the
 * shared SessionManager store and what the screens show. Each test first saves a default store,
 * then the logged-in state from StartTest, so pay 8800 with a 400 bonus and shifts 9–12 and 13–18
 * are the baseline. The helpers find the latest shown dialog and walk its view tree to click a
 * view by its text, fill fields in order and read every text. After each click the main looper
 * runs two seconds of simulated time, so posted work is done before the assertions.
 */
package fun.welnotix.moyumaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import app.core.ActionClickListener2;
import app.core.DashboardDatabase;
import app.core.OptionClickListener;
import app.core.PlanStore;
import app.core.SessionManager;

/** Issue 5: pay, work times, rest days, half days, the month calendar, day overrides, theme and clock, deductions. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleSettingsTest {
    /**
     * The same static store the app uses, so the activity sees writes made here and they outlive a
     * test unless start() resets them.
     */
    private final PlanStore state = SessionManager.state;
    /**
     * Today's date as PlanStore formats it, used as the key of day overrides and as a deduction
     * date.
     */
    private final String today = PlanStore.formatDateOffset(0);
    private MainActivity activity;

    @Before
    public void start() {
        Ui.animationsOff();
        // The store is static: every test starts from a fresh store's values, logged in.
        DashboardDatabase db = new DashboardDatabase(RuntimeEnvironment.getApplication());
        // Saving a fresh PlanStore puts default values in the database before the logged-in values
        // are written on top.
        db.saveState(new PlanStore(), true);
        db.close();
        // workMode is memory only and is not reset by the reload, so a simulated clock or rest day
        // left by an earlier test would otherwise carry into this one.
        state.workMode = 0;
        StartTest.saveLoggedInState();
        // The activity is built only after the store is logged in, so it opens on the home page
        // rather than the login page.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        // Advances the paused main looper by two seconds of simulated time, running every message
        // due in that window.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(2));
    }

    private static Dialog top() {
        // The most recently shown dialog, which may be one opened over an earlier dialog.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Adds the view and then its descendants, depth first with each parent before its children, to
     * out and returns that same list, so tree order decides which of two equal texts comes first.
     */
    private static List<View> views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** Clicks the view of the top dialog whose text is the given one (a calendar cell: its first line). */
    private static void click(String text) {
        for (View view : views(top().getWindow().getDecorView(), new ArrayList<>())) {
            if (!(view instanceof TextView)) continue;
            String shown = ((TextView) view).getText().toString();
            // The prefix form needs a line break right after the text, so click("1") finds the
            // calendar cell for 1 but not the cells for 12 or 21.
            if (shown.equals(text) || shown.startsWith(text + "\n")) {
                view.performClick();
                idle();
                return;
            }
        }
        // A missing text fails the test at once instead of clicking nothing.
        throw new AssertionError("no " + text);
    }

    /** Fills the top dialog's fields in order. */
    private static void type(String... values) {
        int i = 0;
        for (View view : views(top().getWindow().getDecorView(), new ArrayList<>())) {
            // EditTexts are filled in tree order; surplus values are ignored, and fields after the
            // last value keep their text, which the shorter retyping calls below depend on.
            if (view instanceof EditText && i < values.length) ((EditText) view).setText(values[i++]);
        }
    }

    private static void confirm() {
        ((AlertDialog) top()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        for (View view : views(top().getWindow().getDecorView(), new ArrayList<>())) {
            // Unlike Screens.texts, this keeps invisible views and empty texts.
            if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        }
        return out;
    }

    @Test
    public void payAndStatusBarSavedAndDailyRateShown() {
        // Baseline rate for pay 8800 plus a 400 bonus, a month total of 9200.
        double before = state.baseDailyRate();
        new ActionClickListener2(activity, 16).onClick(null); // the more page's 工资计时设置
        type("8000", "0");
        // Turns the full-attendance bonus off, as bonusEnabled confirms below.
        click("满勤");
        // Switches the status-bar mode on, stored as strictMode, and saving starts
        // EarningsStatusService.
        click("未开启");
        click("保存");
        assertEquals(8000.0, state.baseIncome, 0.0);
        assertFalse(state.bonusEnabled);
        assertTrue(state.strictMode);
        assertEquals(EarningsStatusService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The daily rate scales with the month total: with the bonus off it drops from 9200 to
        // 8000, a factor of 8000 / 9200, about 0.87.
        assertEquals(before * 8000 / 9200, state.baseDailyRate(), 1e-6);
        // The simulated clock is set only after the save, and showTab(0) redraws the home page
        // with it.
        state.workMode = 2;
        activity.showTab(0);
        idle();
        assertTrue(Screens.texts(activity).contains("目标 " + PlanStore.formatMoney(state.baseDailyRate())));
    }

    @Test
    public void lastMonthPaySetOnSalaryPageAndReset() {
        activity.showTab(1);
        idle();
        ((View) activity.repository.lastMonthPaidView.getParent()).performClick();
        type("7500");
        click("保存");
        assertTrue(state.useActualIncome);
        assertEquals(PlanStore.formatMoney(7500), activity.repository.lastMonthPaidView.getText().toString());
        ((View) activity.repository.lastMonthPaidView.getParent()).performClick();
        click("恢复估算");
        assertFalse(state.useActualIncome);
        // Restoring the estimate shows projectedMonthIncome in place of the entered amount.
        assertEquals(PlanStore.formatMoney(state.projectedMonthIncome()), activity.repository.lastMonthPaidView.getText().toString());
    }

    @Test
    public void workTimesAndHolidayRestChangeTodaysFigure() {
        new ActionClickListener2(activity, 14).onClick(null); // the more page's 作息设置
        // Morning 9–12 and afternoon 14–18 give 3 + 4 = 7 work hours.
        type("09:00", "12:00", "14:00", "18:00");
        click("法定节假日自动休息");
        click("保存");
        // Times are stored as seconds after midnight: 14:00 is 14 × 3600 = 50400.
        assertEquals(14 * 3600, state.shiftStart2);
        assertTrue(state.holidayCheckEnabled);
        // Simulated mid-morning: 1.5 of the 7 hours worked.
        state.workMode = 2;
        // On the simulated 10:30 clock 1.5 of the 7 hours are worked, so today's pay is the daily
        // rate times 1.5 / 7, about 0.214.
        assertEquals(state.baseDailyRate() * 1.5 / 7, state.workDayIncome(state.displaySeconds(0)), 1e-6);
    }

    @Test
    public void restDayModeButtonSwitchesModeAndItsOption() {
        new ActionClickListener2(activity, 14).onClick(null);
        click("大小周");
        // The mode is stored on the click, before saving.
        assertEquals(1, state.restDayMode);
        click("第1、3、5个周六上班");
        click("保存");
        assertFalse(state.alternateWeekParity);
    }

    @Test
    public void customWorkDaysPickedOnTheGrid() {
        new ActionClickListener2(activity, 14).onClick(null);
        click("自定义");
        // Clicking day 1 on the grid toggles it, so the expected result is the opposite of its
        // state recorded here.
        boolean was = PlanStore.parseDayList(state.customWorkDays).contains(1);
        click("选择上班日");
        click("1");
        click("保存");
        assertEquals(4, state.restDayMode);
        assertEquals(!was, PlanStore.parseDayList(state.customWorkDays).contains(1));
        assertTrue(dialogTexts().contains("半天班日期"));
    }

    @Test
    public void halfDayCountsHalf() {
        // Day 10, or 11 when today is the 10th, so the half day never falls on today.
        int day = PlanStore.monthTodayOfMonth() == 10 ? 11 : 10;
        // Drops today's work override from StartTest, so the chosen day is the month's only work
        // day.
        state.rules.setSchedule(today, null);
        state.setWorkMode(4);
        state.customWorkDays = String.valueOf(day);
        new ActionClickListener2(activity, 14).onClick(null);
        // Turns the half-day switch on, as halfDayEnabled confirms below.
        click("未开启");
        click("半天班日期");
        click("上午");
        click("保存");
        assertEquals(String.valueOf(day), state.halfMorningDays);
        assertTrue(state.halfDayEnabled);
        // A morning half day counts 0.5, and as the month's one work day it is also the whole
        // month's sum.
        assertEquals(0.5, state.dayRateOf(day), 0.0);
        YearMonth month = YearMonth.now(PlanStore.shanghaiZone.toZoneId());
        assertEquals(0.5, state.monthRateSum(month.getYear(), month.getMonthValue()), 0.0);
    }

    @Test
    public void monthCalendarOpensFromScheduleAndTurnsPages() {
        YearMonth month = YearMonth.now(PlanStore.shanghaiZone.toZoneId());
        new ActionClickListener2(activity, 14).onClick(null);
        click("月历与单日作息");
        // The calendar title reads year, 年, month, 月, for example 2025年3月.
        assertTrue(dialogTexts().contains(month.getYear() + "年" + month.getMonthValue() + "月"));
        click("下月 ›");
        YearMonth next = month.plusMonths(1);
        assertTrue(dialogTexts().contains(next.getYear() + "年" + next.getMonthValue() + "月"));
    }

    @Test
    public void dayOverriddenToRestEarnsNothing() {
        activity.showMonthDialog(YearMonth.now(PlanStore.shanghaiZone.toZoneId()));
        click(String.valueOf(PlanStore.monthTodayOfMonth()));
        click("休息");
        // Before saving, the day's summary already reads the date, 休息 and a prorated pay of zero;
        // on failure the message lists every text.
        assertTrue(dialogTexts().toString(), dialogTexts().contains(today + " 休息\n工资：按比例 " + PlanStore.formatMoney(0)));
        click("保存");
        // Saving opens a confirmation, which is accepted here.
        confirm();
        assertEquals("rest", state.rules.scheduleFor(today).mode);
        // 86399 is the last second of the day, 24 × 3600 − 1, so the rest day earns nothing even
        // at its end.
        assertEquals(0.0, state.workDayIncome(86399), 0.0);
        assertEquals(0.0, state.dayIncomeOn(today), 0.0);
    }

    @Test
    public void dayRestoredToDefault() {
        // The work override saved by StartTest is there to begin with.
        assertNotNull(state.rules.scheduleFor(today));
        activity.showMonthDialog(YearMonth.now(PlanStore.shanghaiZone.toZoneId()));
        click(String.valueOf(PlanStore.monthTodayOfMonth()));
        click("恢复默认");
        confirm();
        // Restoring the default removes the override rather than storing another.
        assertNull(state.rules.scheduleFor(today));
    }

    @Test
    public void themeSavedAndSimulatedClockKeptInMemory() {
        new OptionClickListener(activity, 2, 0).onClick(null); // the more page's 深色
        idle();
        assertEquals(2, state.authMode);
        assertTrue(activity.dark);
        activity.showDeveloperTools();
        click("模拟休息日");
        // The developer tool sets the in-memory workMode 5, announces it with a toast, and the
        // simulated rest day earns nothing.
        assertEquals(5, state.workMode);
        assertEquals("模拟休息日", ShadowToast.getTextOfLatestToast());
        assertEquals(0.0, state.workDayIncome(state.displaySeconds(0)), 0.0);
    }

    @Test
    public void deductionAddedEditedAndDeleted() {
        new ActionClickListener2(activity, 5).onClick(null); // the home page's 新建
        click("¥ 记录扣款");
        // Date, amount and reason fill the deduction form's fields in order.
        type(today, "50", "迟到");
        click("保存");
        activity.showTab(1);
        idle();
        assertEquals(PlanStore.formatMoney(50), activity.repository.deductionView.getText().toString());
        assertEquals(50.0, state.leaveAmountThisMonth(), 0.0);
        // Tapping the list's first row opens that deduction's actions.
        activity.repository.deductionList.getChildAt(0).performClick();
        click("编辑");
        // Only date and amount are retyped; the reason keeps its text.
        type(today, "80");
        click("保存");
        assertEquals(80.0, state.deductions.get(0).amount, 0.0);
        assertEquals(PlanStore.formatMoney(80), activity.repository.deductionView.getText().toString());
        activity.repository.deductionList.getChildAt(0).performClick();
        click("删除扣款");
        click("确认删除");
        assertTrue(state.deductions.isEmpty());
        assertTrue(state.failedIds.isEmpty());
    }

    @Test
    public void eachRestDayModeGivesItsWorkDaysInTheMonthShown() {
        // March 2025: Saturdays 1, 8, 15, 22, 29; 21 weekdays.
        state.weekendDays = "8,22";
        state.customWorkDays = "3,4,5";
        // Per mode: 0 counts the 21 weekdays; 1 adds three of the five Saturdays, 24; 2 works the
        // Saturdays not listed, 5 − 2 = 3, also 24; 3 adds all five, 26; 4 keeps only days 3, 4
        // and 5.
        int[] expected = {21, 24, 24, 26, 3};
        for (int mode = 0; mode < 5; mode++) {
            state.restDayMode = mode;
            activity.showMonthDialog(YearMonth.of(2025, 3));
            int work = 0;
            // A work day's calendar cell ends with the line 班.
            for (String text : dialogTexts()) if (text.endsWith("\n班")) work++;
            assertEquals("mode " + mode, expected[mode], work);
            // Each work day counts 1, so the month's rate sum equals the cell count.
            assertEquals(expected[mode], state.monthRateSum(2025, 3), 0.0);
        }
    }

    @Test
    public void invalidTimesAndAmountsRefused() {
        new ActionClickListener2(activity, 14).onClick(null);
        // An end before its start, 12:00 to 09:00, is refused.
        type("12:00", "09:00", "14:00", "18:00");
        click("保存");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("作息时间用 HH:mm"));
        // The fifth field gets days 1 and 2, which are consecutive and so cannot both be
        // Saturdays; the rest-Saturday toast refuses them.
        type("09:00", "12:00", "14:00", "18:00", "1,2");
        click("保存");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("休息周六填本月周六日号"));
        // Neither refused save changed the stored afternoon start, still 13:00.
        assertEquals(13 * 3600, state.shiftStart2);
        new ActionClickListener2(activity, 16).onClick(null);
        type("8k", "0");
        click("保存");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("工资和满勤金额只能填"));
        assertEquals(8800.0, state.baseIncome, 0.0);
        activity.showDeductionDialog(null);
        // February has no 30th, so the date is refused.
        type("2025-02-30", "50");
        click("保存");
        assertEquals("扣款日期格式用 YYYY-MM-DD", ShadowToast.getTextOfLatestToast());
        type(today, "0");
        click("保存");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("扣款金额须大于 0"));
        assertTrue(state.deductions.isEmpty());
    }

    @Test
    public void settingsOverridesAndDeductionsReloadedAfterRestart() {
        new ActionClickListener2(activity, 14).onClick(null);
        click("单休");
        type("08:30", "12:00", "13:30", "17:30");
        click("保存");
        activity.showDeductionDialog(null);
        type(today, "30");
        click("保存");
        // restart closes and reopens the session database, and a fresh store loaded from it shows
        // only what was saved.
        StartTest.restart();
        PlanStore fresh = new PlanStore();
        DashboardDatabase db = new DashboardDatabase(RuntimeEnvironment.getApplication());
        db.loadState(fresh);
        db.close();
        assertEquals(3, fresh.restDayMode);
        // 08:30 is 8 × 3600 + 1800 = 30600 seconds, the first shift's start.
        assertEquals(8 * 3600 + 1800, fresh.defaultShiftRanges[0][0]);
        assertEquals(30.0, fresh.deductions.get(0).amount, 0.0);
        // Today's work override from StartTest survives next to the new settings.
        assertEquals("work", fresh.rules.scheduleFor(today).mode);
        assertEquals(8800.0, fresh.baseIncome, 0.0);
    }
}
