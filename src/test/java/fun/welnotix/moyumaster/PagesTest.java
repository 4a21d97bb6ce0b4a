/*
 * Drives the home, salary and more pages through a fully set-up MainActivity, reading widget
 * fields on the activity and on HomeView directly. start() saves the logged-in state and sets the
 * work mode, where 0 is the real clock and other values are fixed simulated times, then idles one
 * second so the first tick has filled the views. The helpers collect visible texts, find a view by
 * its exact text, and click the nearest ancestor that has a listener, idling afterwards. forget()
 * resets the shared PlanStore fields these tests change, so later tests start clean.
 */
package fun.welnotix.moyumaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.core.DaySchedule;
import app.core.Deduction;
import app.core.HomeView;
import app.core.PlanStore;
import app.core.SessionManager;
import app.core.SyncHelper;
import app.core.Task;

/**
 * The three main pages through MainActivity: a known pay of 8800 + 400 and shifts 09:00-12:00,
 * 13:00-18:00 (StartTest.saveLoggedInState), with the simulated clock where a fixed time is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Before
    public void animationsOff() {
        // With animations off, animator-driven UI reaches its end state as the looper idles,
        // except where a test drives an animator by hand.
        Ui.animationsOff();
    }

    /** SessionManager.state outlives the test; the simulated clock, memory only, would also block saving. */
    @After
    public void forget() {
        PlanStore state = SessionManager.state;
        state.workMode = 0;
        state.tasks.clear();
        state.deductions.clear();
        // Tab, search text, theme mode and the default-rates flag are the other shared fields
        // these tests change.
        state.selectedTab = 0;
        state.lastOperationNote = "";
        state.authMode = 0;
        state.defaultRatesEnabled = true;
    }

    /**
     * workMode is set after the saved state is written, so it only affects the activity built
     * next. The one-second idle lets the first tick fill the views.
     */
    private static MainActivity start(int workMode) {
        StartTest.saveLoggedInState();
        SessionManager.state.workMode = workMode;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        return activity;
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward and runs every task that falls due within that
        // time.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /** The texts under a view, in order. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Only visible TextViews are collected, so hidden placeholders stay out of compared lists;
        // children are visited depth first, in order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(text((TextView) view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The first view under root showing exactly this text. */
    private static View find(View root, String label) {
        // Needs an exact match, unlike a prefix search, so a chip label cannot match a longer row
        // text.
        if (root instanceof TextView && label.equals(text((TextView) root))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(View root, String label) {
        View view = find(root, label);
        assertNotNull(label, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // performClick returns true only when a listener ran; the half-second idle lets the
        // click's posted work finish.
        assertTrue(label, view.performClick());
        idle(500);
    }

    private static String dialogTexts() {
        // Joined with List.toString so tests can check for a phrase anywhere in the dialog.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void homeShowsTheShiftStateAndTodaysIncome() {
        // Simulated mid-morning: 10:30, so 1.5 h of the 8 h day are worked.
        MainActivity activity = start(2);
        HomeView home = activity.adapter;
        java.util.Calendar month = PlanStore.monthStartCalendar();
        // A day's pay: (8800 + 400 full attendance) over the month's working days.
        double rate = 9200.0 / SessionManager.state.monthRateSum(month.get(java.util.Calendar.YEAR), month.get(java.util.Calendar.MONTH) + 1);
        assertEquals("●  工作中 · 09:00–12:00", text(home.titleView));
        // The worked share is 1.5 of 8 hours at the daily rate, shown with four decimals and
        // grouping; for example, a rate of 400 gives ¥75.0000.
        assertEquals(String.format(Locale.CHINA, "¥%,.4f", rate * 1.5 / 8), text(home.incomeView));
        // 1.5 / 8 = 0.1875, shown as 18.750% and as 18750 on the ring, which counts in
        // hundred-thousandths of the whole.
        assertEquals("18.750%", text(home.percentView));
        assertEquals("09:00 - 12:00", text(home.hintView));
        assertEquals("已工作 1:30:00", text(home.workedView));
        assertEquals("目标 " + PlanStore.formatMoney(rate), text(home.targetView));
        assertEquals(18750, home.progressRing.progress);
        // No cases exist yet, so the to-do count shows 0.
        assertEquals("0", text(home.todoCountView));
    }

    @Test
    public void incomeGrowsEverySecondDuringAShift() throws Exception {
        StartTest.saveLoggedInState();
        // Today is worked around the clock, so the real time is always inside the shift.
        SessionManager.state.rules.setSchedule(PlanStore.formatDateOffset(0), new DaySchedule("custom", "proportional", new int[][]{{0, 86400}}));
        // Today's own rule counts even with the default rates off.
        SessionManager.state.defaultRatesEnabled = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        HomeView home = activity.adapter;
        assertTrue(text(home.titleView), text(home.titleView).contains("工作中"));
        assertEquals("00:00 - 24:00", text(home.hintView));
        // Drops the leading currency sign and the grouping commas before parsing.
        double before = Double.parseDouble(text(home.incomeView).substring(1).replace(",", ""));
        // This test uses the real clock, so a real sleep past one second is needed before the idle
        // lets the ticker post a higher amount.
        Thread.sleep(1100);
        idle(2000);
        // Still set while the home page is shown and its ticker keeps running.
        assertTrue(activity.isSyncing);
        double after = Double.parseDouble(text(home.incomeView).substring(1).replace(",", ""));
        assertTrue(before + " -> " + after, after > before);
    }

    @Test
    public void backdropKeepsOnePicturePerWorkState() {
        MainActivity activity = start(2);
        int picture = activity.activeBackdrop.resId;
        assertTrue(Arrays.toString(SyncHelper.workdayBackgrounds), contains(SyncHelper.workdayBackgrounds, picture));
        // Ten seconds of ticks in the same work state must leave the same picture in place.
        idle(10_000);
        assertEquals(picture, activity.activeBackdrop.resId);
        // After work (simulated 19:00) the next tick cross-fades to an after-work picture.
        SessionManager.state.workMode = 4;
        // 1.1 s is enough for one tick to notice the new mode and switch the picture.
        idle(1100);
        assertTrue(contains(SyncHelper.afterWorkBackgrounds, activity.activeBackdrop.resId));
    }

    private static boolean contains(int[] set, int value) {
        // Linear scan of the picture id arrays.
        for (int item : set) if (item == value) return true;
        return false;
    }

    @Test
    public void chipsAndSearchNarrowTheCaseListAndAreSaved() {
        // Real clock: the simulated one does not save.
        MainActivity activity = start(0);
        PlanStore state = SessionManager.state;
        state.addCase("合同审核", "甲方", new ArrayList<>(), false);
        Task paused = state.addCase("发票报销", "三月", new ArrayList<>(), false);
        // Pausing one case and finishing another gives one case in each of three states.
        paused.paused = true;
        Task done = state.addCase("周报", "", new ArrayList<>(), false);
        done.done = true;
        HomeView home = activity.adapter;
        // The cases were added to the state directly, so the page must be refreshed to show them.
        home.refresh();
        // The 进行中 chip keeps only the case that is neither paused nor done.
        click(home, "进行中");
        List<String> list = texts(home.listContainer);
        assertTrue(list.toString(), list.toString().contains("合同审核"));
        assertFalse(list.toString().contains("发票报销") || list.toString().contains("周报"));
        click(home, "全部");
        // 报 matches 发票报销 and 周报 but not 合同审核; the short idle lets the search box's listener rerun
        // the filter.
        home.searchBox.setText("报");
        idle(100);
        list = texts(home.listContainer);
        assertTrue(list.toString().contains("发票报销") && list.toString().contains("周报"));
        assertFalse(list.toString().contains("合同审核"));
        home.searchBox.setText("没有这件事");
        idle(100);
        assertEquals(Arrays.asList("没有匹配的待办"), texts(home.listContainer));
        // Restarting reloads what was saved: the tab is back to 0 because 全部 was picked last, and
        // the search text was kept in lastOperationNote.
        StartTest.restart();
        assertEquals(0, SessionManager.state.selectedTab);
        assertEquals("没有这件事", SessionManager.state.lastOperationNote);
    }

    @Test
    public void emptyFilterSaysWhatIsMissingAndOnlyAllOffersToCreate() {
        MainActivity activity = start(2);
        HomeView home = activity.adapter;
        // Under the 全部 tab an empty list also offers a create row.
        assertEquals(Arrays.asList("暂无待办", "＋ 新建待办"), texts(home.listContainer));
        click(home, "已暂停");
        // Under another chip it only names what is missing; 已暂停 is tab index 4.
        assertEquals(Arrays.asList("暂无暂停待办"), texts(home.listContainer));
        assertEquals(4, SessionManager.state.selectedTab);
    }

    @Test
    public void tappingACaseRowOpensItsDetailSheet() {
        MainActivity activity = start(2);
        SessionManager.state.addCase("合同审核", "甲方盖章", new ArrayList<>(), false);
        activity.adapter.refresh();
        // The click climbs from the title text to the row's listener, which opens the detail sheet
        // with the note.
        click(activity.adapter.listContainer, "合同审核");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        String sheet = dialogTexts();
        assertTrue(sheet, sheet.contains("待办详情") && sheet.contains("甲方盖章"));
    }

    @Test
    public void tappingTheMascotMakesItPop() {
        MainActivity activity = start(2);
        HomeView home = activity.adapter;
        assertTrue(home.mascotView.performClick());
        // Animations are off, so the pop is looked at halfway by hand.
        ValueAnimator pop = home.mascotAnimator;
        // At 170 ms the pop's scale reads 1.08, the halfway point the test samples.
        pop.setCurrentPlayTime(170);
        assertEquals(1.08f, home.mascotView.getScaleX(), 0.001f);
        idle(400);
        // The pop ran back to 1.0 and handed the mascot over to the idle breathing.
        assertEquals(1.0f, (Float) pop.getAnimatedValue(), 0.001f);
        // After the pop ends, a different animator object drives the mascot.
        assertNotSame(pop, home.mascotAnimator);
    }

    @Test
    public void nightShowsTheNightTitleAndAQuote() {
        StartTest.saveLoggedInState();
        // Work ends 21:30; the simulated after-work hour is then 22:30.
        SessionManager.state.setShiftTimes(9 * 3600, 12 * 3600, 13 * 3600, 21 * 3600 + 1800);
        SessionManager.state.workMode = 4;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        HomeView home = activity.adapter;
        assertEquals("●  夜间休息中 · 22:00–06:00", text(home.titleView));
        assertEquals("夜间", text(home.statusLabel));
        // At night the percent view shows one of HomeView.quotes instead of a percentage.
        assertTrue(text(home.percentView), Arrays.asList(HomeView.quotes).contains(text(home.percentView)));
        assertTrue(contains(SyncHelper.nightBackgrounds, activity.activeBackdrop.resId));
    }

    @Test
    public void tabsAndSwipesSwitchPages() {
        MainActivity activity = start(2);
        // Tab 1 is the salary page. After a one-second idle the swap is over, busy is cleared, and
        // only one page is left in the container.
        activity.tabs[1].performClick();
        idle(1000);
        assertEquals(1, activity.busyState);
        assertFalse(activity.busy);
        assertEquals(1, activity.apiClient.getChildCount());
        assertTrue(texts(activity.apiClient).contains("本月净工资"));
        // The home ticker stops while the salary page is shown.
        assertFalse(activity.isSyncing);
        // A negative dx swipes toward the next page; a second left swipe on the last page stays at
        // 2.
        swipe(activity, -300);
        assertEquals(2, activity.busyState);
        assertTrue(texts(activity.apiClient).contains("修改密码"));
        swipe(activity, -300);
        assertEquals(2, activity.busyState);
        // Two right swipes lead back to home, which restarts the ticker.
        swipe(activity, 300);
        swipe(activity, 300);
        assertEquals(0, activity.busyState);
        assertTrue(activity.isSyncing);
        // The tab pill is fully opaque and centred on tab 0, to within one pixel.
        assertEquals(1f, activity.dialogBuilder.getAlpha(), 0f);
        assertEquals(activity.tabs[0].getX() + activity.tabs[0].getWidth() / 2f,
                activity.dialogBuilder.getX() + activity.dialogBuilder.getWidth() / 2f, 1f);
    }

    private static void swipe(MainActivity activity, float dx) {
        long t = SystemClock.uptimeMillis();
        // Centres the gesture on x = 160, so a dx of -300 runs from x = 310 to x = 10.
        float x = 160 - dx / 2;
        activity.apiClient.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        activity.apiClient.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x + dx, 205, 0));
        // Down, move and up within 50 ms make a quick horizontal swipe.
        activity.apiClient.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, 205, 0));
        idle(1000);
    }

    @Test
    public void swipesAndTapsDuringASwapAreIgnored() {
        MainActivity activity = start(2);
        activity.tabs[1].performClick();
        // busy is set as soon as the tab is tapped, before any idling.
        assertTrue(activity.busy);
        activity.tabs[2].performClick();
        swipe(activity, -300);
        // The tap on tab 2 and the swipe during the swap were both dropped: still page 1, with one
        // child.
        assertEquals(1, activity.busyState);
        assertEquals(1, activity.apiClient.getChildCount());
    }

    @Test
    public void salaryPageShowsTheMonthsFiguresChartAndDeductions() {
        MainActivity activity = start(2);
        PlanStore state = SessionManager.state;
        state.deductions.add(new Deduction(50.0, PlanStore.formatDateOffset(0), "迟到"));
        activity.tabs[1].performClick();
        idle(1000);
        // Net pay is the month's income so far, plus today's share times the daily rate, minus the
        // 50 deduction, floored at 0.
        double net = Math.max(0, state.monthIncomeTotal() + state.monthToDateIncome(state.displaySeconds(0)) * state.baseDailyRate() - 50.0);
        List<String> page = texts(activity.repository);
        assertEquals(PlanStore.formatMoney(state.projectedMonthIncome()), page.get(page.indexOf("上月实发工资") + 1));
        assertEquals(PlanStore.formatMoney(net), page.get(page.indexOf("本月净工资") + 1));
        assertEquals("¥50.00", page.get(page.indexOf("本月扣款") + 1));
        assertTrue(page.toString(), page.toString().contains("距离上月估算还差 " + PlanStore.formatMoney(state.projectedMonthIncome() - net)));
        assertTrue(page.toString(), page.toString().contains("扣款 ¥50.00") && page.toString().contains("迟到"));
        // Tapping last month's figure opens the dialog that edits it.
        click(activity.repository, PlanStore.formatMoney(state.projectedMonthIncome()));
        assertTrue(dialogTexts(), dialogTexts().contains("上月实发金额"));
    }

    @Test
    public void tappingAChartDaySelectsItAndRewritesTheDetailLine() {
        MainActivity activity = start(2);
        activity.tabs[1].performClick();
        idle(1000);
        app.core.MonthChartView chart = activity.repository.trendChart;
        // Laying out at 310 × 250 and drawing once fills dayX with the tap position of each day.
        chart.layout(0, 0, 310, 250);
        chart.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(310, 250, android.graphics.Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        // A down and up at the first day's x, close enough in time to count as a tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, chart.dayX[0], 100, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, chart.dayX[0], 100, 0));
        assertEquals(0, chart.selectedIndex);
        int day = (Integer) chart.days.get(0);
        // The detail line starts with that day's date string with its first five characters
        // dropped and dashes turned into slashes.
        assertTrue(text(activity.repository.detailView), text(activity.repository.detailView).startsWith(PlanStore.monthDateString(day).substring(5).replace('-', '/')));
    }

    @Test
    public void morePageButtonsRunTheirActions() {
        MainActivity activity = start(2);
        // Switches pages directly instead of through the tab buttons.
        activity.showTab(2);
        idle(1000);
        click(activity.apiClient, "修改密码");
        assertTrue(dialogTexts(), dialogTexts().contains("确认新密码"));
        // 深色 sets authMode 2 and leaves the more page shown.
        click(activity.apiClient, "深色");
        assertEquals(2, SessionManager.state.authMode);
        assertEquals(2, activity.busyState);
        // Logging out drops the home page, shows the drawer layout and stops the ticker.
        click(activity.apiClient, "退出登录");
        assertFalse(SessionManager.state.loggedIn);
        assertNull(activity.adapter);
        assertNotNull(activity.drawerLayout);
        assertFalse(activity.isSyncing);
    }

    @Test
    public void statusBarInsetBecomesTheTopPadding() {
        MainActivity activity = start(2);
        android.view.WindowInsets insets = new android.view.WindowInsets.Builder()
                .setInsets(android.view.WindowInsets.Type.statusBars(), android.graphics.Insets.of(0, 48, 0, 0)).build();
        activity.contentView.dispatchApplyWindowInsets(insets);
        assertEquals(48, activity.contentView.getPaddingTop());
    }

    @Test
    public void cardsSampleTheCapturedBackdropUnderTheBlurLayer() {
        MainActivity activity = start(2);
        // The captured backdrop bitmap has the same width as the active backdrop view.
        assertNotNull(app.core.StyleUtils.overlayBitmap);
        assertEquals(activity.activeBackdrop.getWidth(), app.core.StyleUtils.overlayBitmap.getWidth());
        assertTrue(activity.activeBackdrop.blurLayer.style instanceof app.core.Canceller.Controller);
        // Three parents up from the status card is the card view that carries the elevated
        // background.
        View card = (View) activity.adapter.statusCardView.getParent().getParent().getParent();
        assertTrue(String.valueOf(card.getBackground()), card.getBackground() instanceof app.core.ElevatedCardDrawable);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCardInTheScrollingPageKeepsItsFill() {
        MainActivity activity = start(2);
        View card = (View) activity.adapter.statusCardView.getParent().getParent().getParent();
        Bitmap drawn = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        card.getBackground().draw(new Canvas(drawn));
        // The centre pixel's alpha must exceed 60 of 255, which is about a quarter opaque.
        int alpha = Color.alpha(drawn.getPixel(card.getWidth() / 2, card.getHeight() / 2));
        assertTrue(String.valueOf(alpha), alpha > 60);
    }

    @Test
    public void percentageReturnsAfterABreakMessage() {
        MainActivity activity = start(2);
        HomeView home = activity.adapter;
        String working = text(home.percentView);
        // Mode 3 swaps the percentage for a break message; after returning to mode 2, one second
        // of ticks brings the same percentage back.
        SessionManager.state.workMode = 3;
        home.refresh();
        assertNotEquals(working, text(home.percentView));
        SessionManager.state.workMode = 2;
        home.refresh();
        idle(1000);
        assertEquals(working, text(home.percentView));
    }

    @Test
    public void tickerStopsWhenTheHomePageGoesAwayWithoutFailing() {
        MainActivity activity = start(0);
        // With the adapter gone, the next ticks must stop the ticker instead of throwing.
        activity.adapter = null;
        idle(2000);
        assertFalse(activity.isSyncing);
    }

    @Test
    public void aSessionChangeDuringATabSwitchRebuildsThePagesWithoutFailing() {
        MainActivity activity = start(0);
        // The tap comes before any idling, so the session change lands while the swap is still
        // running.
        activity.tabs[1].performClick();
        // Another account's session lands before the pill for the old tab row has moved.
        SessionManager.state.userId = "user-2";
        SessionManager.refresh();
        idle(1000);
        // The pages are rebuilt on tab 0, and the pill ends fully opaque.
        assertEquals(0, activity.busyState);
        assertEquals(1.0f, activity.dialogBuilder.getAlpha(), 0.0f);
    }
}
