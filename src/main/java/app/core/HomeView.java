/*
 * Builds and keeps current a home screen for a PlanStore. The screen shows today's live earnings,
 * a work-progress card with a corner mascot, four stat cards, a monthly status line, and a
 * searchable list of tasks filtered by tab. The constructor lays out every view once and ends with
 * refresh(). After that, refresh() is the single entry point: it calls updateStatus() for the
 * time-dependent header and refreshList() to rebuild the task rows. updateStatus() works out a
 * seconds-of-day clock and a shift state, then either writes a state message or sends the figures
 * through showIncome(), sometimes via a 960 ms count animation. setActive() turns the running
 * animations on and off, and cached last values let repeated calls skip text writes that would
 * change nothing.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import fun.welnotix.moyumaster.MainActivity;
import fun.welnotix.moyumaster.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class HomeView extends LinearLayout {
/**
 * Night-time quotes that updateStatus rotates through by uptime. The array length sets the cycle:
 * ten entries at six seconds each give a sixty-second rotation.
 */
public static final String[] quotes = {
        "晚上好，今日收益到此封存，剩下的时间还给自己。",
        "夜间模式已开启：工资不再增长，脑子可以先下班。",
        "辛苦一天了，未完成的事明天再算，今晚先把自己放回生活里。",
        "22 点后不卷进度，先睡一觉，明天再和工资继续相处。",
        "工作已经下线，摸鱼大师提醒你：今晚不必再证明什么。",
        "收益暂时冻结，生活继续运行；把手边的事放下吧。",
        "如果还没睡，先留一口气给明天，今天已经够努力了。",
        "夜间打卡完成：屏幕可以暗一点，心情可以松一点。",
        "未完成不等于失败，今天先收工，明天再接着算。",
        "晚安，今日工时封顶，睡眠收益现在开始结算。"
};
    /**
     * Source of the figures, schedule, selected tab and search query that are read on every
     * refresh.
     */
    public final PlanStore ledger;
    public final boolean darkMode;
    public final Runnable listener;
    public final UpdateCallback palette;
    /**
     * Theme colours are resolved once in the constructor from darkMode, so a theme change needs a
     * new view.
     */
    public final int surfaceColor;
    public final int accentColor;
    public final int mutedColor;
    public final int panelColor;
    public final int highlightColor;
    public final String restMessage;
    public final TextView titleView;
    /**
     * NaN means no income has been shown yet. updateStatus refuses to animate from NaN, so the
     * first value after construction is written directly.
     */
    public double lastIncome = Double.NaN;
    public final TextView incomeView;
    public final TextView subtitleView;
    public final TextView statusLabel;
    public final TextView percentView;
    public final TextView hintView;
    public final ShimmerView progressRing;
    public final LinearLayout progressRow;
    public final TextView workedView;
    public final TextView targetView;
    public final ImageView mascotView;
    /**
     * The running count animation for income and ratio, or null. It is cancelled before a new one
     * starts, whenever the view goes inactive, and whenever the state leaves the animated path.
     */
    public ValueAnimator countAnimator;
    /**
     * Uptime of the last text write by showIncome, used to limit unforced writes to one every 33
     * ms.
     */
    public long lastRefreshTime;
    /**
     * Changed only through setActive. Besides the mascot, it gates the income count animation and
     * is copied into the progress ring's running flag.
     */
    public boolean mascotActive;
    public final TextView confirmedView;
    public final TextView monthBonusView;
    public final TextView todoCountView;
    public final TextView doneCountView;
    public final TextView statusCardView;
    public double lastRatio = Double.NaN;
    /**
     * Last strings written to incomeView and percentView. showIncome compares against them to skip
     * setText when the formatted text has not changed.
     */
    public String lastIncomeText = "";
    public String lastRatioText = "";
    /**
     * Index into quotes that is currently on screen, or -1 when no quote is showing. A new fade
     * starts only when the computed index differs from this one.
     */
    public int lastQuoteIndex = -1;
    public final EditText searchBox;
    public final TextView allFilterView;
    public final TextView ongoingFilterView;
    public final TextView pausedFilterView;
    public final TextView doneFilterView;
    public final TextView archivedFilterView;
    public final LinearLayout listContainer;
    public ValueAnimator mascotAnimator;
    /**
     * Drawable id last requested through setMascot. It is kept even while the idle animation
     * drawable is what is actually displayed, so updateStatus can compare it with the mascot it
     * wants.
     */
    public int mascotImageRes;

    /**
     * Resolves the theme colours, then adds children top to bottom in display order: title,
     * income, subtitle, progress card with mascot, stat grid, status card, search box, filter
     * chips and task list. It ends with refresh(), so the view is filled in as soon as it is
     * constructed.
     */
    public HomeView(MainActivity activity, PlanStore ledger, UpdateCallback palette, Runnable listener, boolean darkMode) {
        super(activity);
        this.ledger = ledger;
        this.palette = palette;
        this.listener = listener;
        this.darkMode = darkMode;
        SyncHelper.secondaryColorFor(darkMode);
        this.surfaceColor = SyncHelper.quaternaryColorFor(darkMode);
        this.accentColor = SyncHelper.surfaceColorFor(darkMode);
        this.mutedColor = SyncHelper.primaryColorFor(darkMode);
        this.panelColor = darkMode ? Color.rgb(38, 51, 82) : Color.rgb(255, 238, 196);
        int orange = SyncHelper.tertiaryColorFor(darkMode);
        this.highlightColor = orange;
        // The rest-day line is picked once per construction from the wall clock modulo 5. For
        // example, a millisecond value ending in 7 gives index 2. It does not change while the
        // view lives.
        this.restMessage = new String[]{
                "😴 啊呀今天不用上班，好好补个觉，出去玩玩吧~",
                "🌿 今天是休息日，别盯着工作了，去晒晒太阳吧~",
                "🍜 不用打工的一天，适合睡懒觉、吃好吃的、慢慢活着~",
                "🎮 今日不上班，允许你把生活模式切回自己。",
                "☕ 休息日到账，工作先放旁边，快乐优先。"
        }[(int) (System.currentTimeMillis() % 5)];
        setOrientation(VERTICAL);
        setPadding(dp(18), dp(12), dp(18), dp(24));
        // A transparent background with clipping turned off lets the mascot, which sits on
        // negative margins, draw outside its card and over this view's padding.
        setBackgroundColor(0);
        setClipChildren(false);
        setClipToPadding(false);

        titleView = newText("", 14, mutedColor, true);
        titleView.setIncludeFontPadding(false);
        addFullWidth(titleView, dp(4), LayoutParams.WRAP_CONTENT);
        incomeView = newText("", 50, accentColor, true);
        incomeView.setSingleLine(true);
        incomeView.setEllipsize(TextUtils.TruncateAt.END);
        // Autosize lets long amounts shrink from 50 sp to 30 sp in 2 sp steps before the end
        // ellipsis applies. Unit 2 is COMPLEX_UNIT_SP.
        incomeView.setAutoSizeTextTypeUniformWithConfiguration(30, 50, 2, 2);
        addFullWidth(incomeView, dp(6), LayoutParams.WRAP_CONTENT);
        subtitleView = newText("", 14, mutedColor, false);
        addFullWidth(subtitleView, dp(6), LayoutParams.WRAP_CONTENT);

        FrameLayout currentCard = new FrameLayout(getContext());
        currentCard.setClipChildren(false);
        currentCard.setClipToPadding(false);
        LinearLayout dayCard = newCard();
        dayCard.setPadding(dp(18), dp(18), dp(18), dp(16));
        LinearLayout header = newRow();
        header.setGravity(Gravity.TOP);
        LinearLayout leftRate = new LinearLayout(getContext());
        leftRate.setOrientation(VERTICAL);
        statusLabel = newText("下班进度", 12, mutedColor, true);
        statusLabel.setIncludeFontPadding(false);
        leftRate.addView(statusLabel);
        percentView = newText("", 28, accentColor, true);
        percentView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        percentParams.topMargin = dp(5);
        leftRate.addView(percentView, percentParams);
        header.addView(leftRate, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        hintView = newText("", 13, mutedColor, false);
        hintView.setIncludeFontPadding(false);
        hintView.setGravity(Gravity.TOP | Gravity.END);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = dp(1);
        header.addView(hintView, hintParams);
        dayCard.addView(header);

        progressRing = new ShimmerView(getContext(), darkMode, panelColor, orange);
        // The ring maximum is fixed at 100000 to match the scale used in showIncome, so a ratio of
        // 0.5 maps to progress 50000. Any existing progress is clamped in case it was above the
        // new maximum.
        int maxProgress = Math.max(1, 100000);
        if (progressRing.maxProgress != maxProgress) {
            progressRing.maxProgress = maxProgress;
            progressRing.progress = Math.min(progressRing.progress, maxProgress);
            progressRing.invalidate();
        }
        addWithMargin(dayCard, progressRing, dp(14), dp(16));

        progressRow = newRow();
        workedView = newText("", 12, mutedColor, false);
        workedView.setIncludeFontPadding(false);
        progressRow.addView(workedView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        targetView = newText("", 12, mutedColor, false);
        targetView.setIncludeFontPadding(false);
        progressRow.addView(targetView);
        addWithMargin(dayCard, progressRow, dp(2), LayoutParams.WRAP_CONTENT);
        currentCard.addView(dayCard, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // 右上角吉祥物
        mascotView = new ImageView(getContext());
        mascotView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mascotView.setAlpha(darkMode ? 0.98f : 0.92f);
        // The mascot gets a larger Z than its card so it stacks above the sibling day card. The
        // bringToFront call below also puts it last in drawing order.
        currentCard.setElevation(dp(6));
        currentCard.setTranslationZ(dp(6));
        mascotView.setElevation(dp(12));
        mascotView.setTranslationZ(dp(12));
        mascotView.setClickable(true);
        mascotView.setFocusable(true);
        mascotView.setContentDescription("首页吉祥物");
        mascotView.setOnClickListener(new ClickDispatcher(this, 0));
        // The 224×149 dp mascot is anchored top-end and pulled 83 dp up and 82 dp right out of the
        // card, so a large part of it overhangs. The 75 dp top margin given to the card leaves
        // room for that overhang.
        FrameLayout.LayoutParams mascotParams = new FrameLayout.LayoutParams(dp(224), dp(149), Gravity.TOP | Gravity.END);
        mascotParams.topMargin = -dp(83);
        mascotParams.rightMargin = -dp(82);
        currentCard.addView(mascotView, mascotParams);
        mascotView.bringToFront();
        // Starts with the default mascot. Its idle scaling through startMascotIdle stays off until
        // setActive(true) sets mascotActive.
        setMascot(R.drawable.home_corner_mascot);
        addFullWidth(currentCard, dp(75), LayoutParams.WRAP_CONTENT);

        LinearLayout stats = new LinearLayout(getContext());
        stats.setOrientation(VERTICAL);
        LinearLayout topStats = newRow();
        // Each stat card returns its value TextView, which refresh fills from the ledger. The
        // label and the card itself stay static.
        confirmedView = addStatCard(topStats, "今日确认", SyncHelper.septenaryColorFor(darkMode));
        monthBonusView = addStatCard(topStats, "本月提成", SyncHelper.accentColorFor(darkMode));
        stats.addView(topStats);
        LinearLayout bottomStats = newRow();
        todoCountView = addStatCard(bottomStats, "待办", SyncHelper.tertiaryColorFor(darkMode));
        doneCountView = addStatCard(bottomStats, "已完成", accentColor);
        addWithMargin(stats, bottomStats, dp(10), LayoutParams.WRAP_CONTENT);
        addFullWidth(stats, dp(12), LayoutParams.WRAP_CONTENT);

        FrameLayout currentCaseCard = new FrameLayout(getContext());
        currentCaseCard.setPadding(dp(16), dp(14), dp(16), dp(14));
        applyCardBackground(currentCaseCard);
        currentCaseCard.setClipChildren(false);
        currentCaseCard.setClipToPadding(false);
        LinearLayout currentRow = newRow();
        TextView moneyIcon = newText("¥", 20, Color.WHITE, true);
        moneyIcon.setGravity(Gravity.CENTER);
        moneyIcon.setBackground(StyleUtils.createPlainDrawable(getContext(), darkMode, orange, dp(14), 218, 1));
        moneyIcon.setTextColor(darkMode ? Color.rgb(15, 21, 20) : Color.WHITE);
        StyleUtils.applyTextShadow(moneyIcon, darkMode);
        currentRow.addView(moneyIcon, new LinearLayout.LayoutParams(dp(42), dp(42)));
        LinearLayout caseText = new LinearLayout(getContext());
        caseText.setOrientation(VERTICAL);
        caseText.setPadding(dp(12), 0, 0, 0);
        caseText.addView(newText("今日战况", 12, mutedColor, false));
        statusCardView = newText("", 15, accentColor, true);
        caseText.addView(statusCardView);
        currentRow.addView(caseText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        currentCaseCard.addView(currentRow, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        addFullWidth(currentCaseCard, dp(12), LayoutParams.WRAP_CONTENT);

        searchBox = new EditText(getContext());
        searchBox.setSingleLine(true);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        searchBox.setTextColor(accentColor);
        searchBox.setHintTextColor(mutedColor);
        StyleUtils.applyTextShadow(searchBox, darkMode);
        searchBox.setHint("搜索标题、备注或步数");
        searchBox.setFilters(new InputFilter[]{new NumberInputFilter(false, false), new InputFilter.LengthFilter(100)});
        searchBox.setPadding(dp(14), 0, dp(14), 0);
        searchBox.setBackground(StyleUtils.createRippleMask(getContext(), darkMode, 3, panelColor, dp(14), 1));
        // The box is seeded from ledger.lastOperationNote, the same field refreshList uses as the
        // query, so a rebuilt view shows the filter that is already applied. setSelection then
        // moves the cursor to the end.
        searchBox.setText(ledger.lastOperationNote != null ? ledger.lastOperationNote : "");
        searchBox.setSelection(searchBox.length());
        searchBox.addTextChangedListener(new TextChangeListener(this, 0));
        addFullWidth(searchBox, dp(14), dp(46));

        LinearLayout filters = newRow();
        // Chip tab ids are not in display order: paused is 4 but is shown third. refresh and
        // refreshList compare ledger.selectedTab with these same ids, so they must stay in step.
        allFilterView = newFilterChip(0, "全部");
        ongoingFilterView = newFilterChip(1, "进行中");
        pausedFilterView = newFilterChip(4, "已暂停");
        doneFilterView = newFilterChip(2, "已完成");
        archivedFilterView = newFilterChip(3, "归档");
        filters.addView(allFilterView);
        filters.addView(ongoingFilterView);
        filters.addView(pausedFilterView);
        filters.addView(doneFilterView);
        filters.addView(archivedFilterView);
        HorizontalScrollView filtersScroll = new HorizontalScrollView(getContext());
        filtersScroll.setHorizontalScrollBarEnabled(false);
        // Chips keep their natural widths inside a horizontal scroller, so the row scrolls instead
        // of squeezing when the five chips exceed the screen width.
        filtersScroll.setFillViewport(false);
        filtersScroll.addView(filters, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(36)));
        addFullWidth(filtersScroll, dp(10), dp(36));

        listContainer = new LinearLayout(getContext());
        listContainer.setOrientation(VERTICAL);
        addFullWidth(listContainer, dp(10), LayoutParams.WRAP_CONTENT);
        // A fixed 16 dp spacer after the list leaves trailing space below the last card.
        addView(new Space(getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(16)));
        refresh();
    }

    /**
     * Builds a vertical card with default padding and the shared rounded, elevated background.
     * Callers override the padding or background when they need to, as the stat cards and pinned
     * rows do.
     */
    public final LinearLayout newCard() {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        applyCardBackground(card);
        return card;
    }

    public final void applyCardBackground(ViewGroup view) {
        // The background drawable is registered with the view it decorates. Elevation is lower in
        // dark mode (2 versus 3).
        ElevatedCardDrawable background = StyleUtils.createRippleMask(getContext(), darkMode, 1, surfaceColor, dp(22), 1);
        view.setBackground(background);
        StyleUtils.registerView(background, view);
        StyleUtils.applyElevation(view, darkMode ? 2.0f : 3.0f);
    }

    public final TextView addStatCard(LinearLayout parent, String label, int color) {
        LinearLayout card = newCard();
        card.setPadding(dp(16), dp(13), dp(16), dp(13));
        card.setMinimumHeight(dp(88));
        card.addView(newText(label, 12, mutedColor, true));
        TextView value = newText("", 24, color, true);
        addWithMargin(card, value, dp(8), LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        // Zero width with weight 1 splits the row equally among its cards. Only the first card in
        // a row has no left margin, which gives a 10 dp gutter between the pair.
        params.leftMargin = parent.getChildCount() == 0 ? 0 : dp(10);
        parent.addView(card, params);
        return value;
    }

    public final LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    public final TextView newText(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        // setTextSize without a unit uses sp, matching the explicit sp sizes used elsewhere in the
        // view.
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(true);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        StyleUtils.applyTextShadow(view, darkMode);
        return view;
    }

    public final TextView newFilterChip(int tab, String label) {
        TextView view = newText(label, 13, mutedColor, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), dp(8), dp(14), dp(8));
        // The click listener receives the chip's tab id. refresh later highlights whichever chip's
        // id equals ledger.selectedTab.
        view.setOnClickListener(new ClickAction(this, tab, 0));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(36));
        params.rightMargin = dp(8);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Updates the time-dependent status first, then the four stat numbers, then the chip styling
     * against selectedTab, and finally rebuilds the whole list.
     */
    public final void refresh() {
        updateStatus();
        confirmedView.setText(PlanStore.formatMoney(ledger.todayIncome()));
        monthBonusView.setText(PlanStore.formatMoney(ledger.monthIncomeTotal()));
        todoCountView.setText(String.valueOf(ledger.countActiveCases()));
        doneCountView.setText(String.valueOf(ledger.countCompletedCases()));
        // Exactly one chip is styled as selected when selectedTab is 0–4. Any other value leaves
        // all five unselected.
        styleFilter(allFilterView, ledger.selectedTab == 0);
        styleFilter(ongoingFilterView, ledger.selectedTab == 1);
        styleFilter(pausedFilterView, ledger.selectedTab == 4);
        styleFilter(doneFilterView, ledger.selectedTab == 2);
        styleFilter(archivedFilterView, ledger.selectedTab == 3);
        refreshList();
    }

    /**
     * In one pass, works out the time, schedule coverage and income, then writes the header,
     * switches the mascot and recomputes the monthly status line.
     */
    public final void updateStatus() {
        int[] gap;
        ImageView mascotView = this.mascotView;
        LinearLayout progressRow = this.progressRow;
        TextView hintView = this.hintView;
        TextView statusLabel = this.statusLabel;
        TextView percentView = this.percentView;
        ShimmerView progressRing = this.progressRing;
        TextView titleView = this.titleView;
        TextView subtitleView = this.subtitleView;
        TextView statusCardView = this.statusCardView;
        // A fresh calendar in PlanStore.shanghaiZone gives the current wall time. Seconds of day
        // keep the millisecond fraction: 13:45:30.250 gives 49500 + 30 + 0.25 = 49530.25.
        Calendar calendar = new GregorianCalendar(PlanStore.shanghaiZone, Locale.CHINA);
        int minuteSeconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60;
        double overSeconds = calendar.get(Calendar.SECOND) + minuteSeconds;
        overSeconds = calendar.get(Calendar.MILLISECOND) / 1000.0 + overSeconds;
        // In any non-zero work mode, the clock is replaced by displaySeconds of the truncated
        // value. The fraction is lost, and every later figure follows the mapped time.
        if (ledger.workMode != 0) {
            overSeconds = ledger.displaySeconds((int) overSeconds);
        }
        // Whole seconds clamped to 0..86399 drive the range tests and the state. The fractional
        // overSeconds drives the income and ratio, so they move between whole seconds.
        int nowSeconds = Math.max(0, Math.min(86399, (int) overSeconds));
        int[][] ranges = ledger.scheduleRanges();
        int[] activeRange = null;
        // Ranges are treated as half-open [start, end). The first range containing the current
        // second becomes activeRange, which later labels the working status and the hint.
        for (int[] range : ranges) {
            if (nowSeconds >= range[0] && nowSeconds < range[1]) {
                activeRange = range;
                break;
            }
        }
        int workedSeconds = 0;
        double currentRatio = 0.0;
        // 有排班时累计已工作秒数
        if (ledger.defaultRatesEnabled || ledger.rules.scheduleFor(PlanStore.formatDateOffset(0)) != null) {
            workedSeconds = 0;
            // Each range that has started adds its elapsed part. With 09:00–12:00 and 13:00–18:00
            // at 14:00 (50400 s), this gives 10800 + 3600 = 14400 s, shown later as 4:00:00.
            for (int[] range : ledger.scheduleRanges()) {
                if (nowSeconds > range[0]) {
                    workedSeconds = workedSeconds + Math.max(0, Math.min(nowSeconds, range[1]) - range[0]);
                }
            }
        }

        // The ratio uses the same schedule condition as workedSeconds. With default rates off and
        // no rule for today, both stay 0.
        currentRatio = (ledger.defaultRatesEnabled || ledger.rules.scheduleFor(PlanStore.formatDateOffset(0)) != null)
                ? ScheduleStore.coveredFraction(ledger.scheduleRanges(), overSeconds) : 0.0;
        // The total shown is the ledger's income for today plus the wage accrued from the schedule
        // at the fractional time.
        double workIncome = ledger.workDayIncome(overSeconds);
        double totalIncome = ledger.todayIncome() + workIncome;
        // The branches below treat state 0 as a day off, 1 as before work, 2 as working, 3 as a
        // break between ranges and 4 as after work.
        int state = ledger.shiftStateAt(nowSeconds);
        String status;
        // 22:00–06:00 为夜间，除非今日有排班且正在工作
        boolean nightMode = (nowSeconds >= 22 * 3600 || nowSeconds < 6 * 3600) && (state != 2 || ledger.rules.scheduleFor(PlanStore.formatDateOffset(0)) == null);
        // Night covers seconds ≥ 79200 or < 21600. It takes precedence over every state in the
        // status line, its colour, the header card and the mascot. Only state 2 on a day with its
        // own rule escapes it.
        if (nightMode) {
            status = "夜间休息中 · 22:00–06:00";
        } else if (state == 0) {
            status = "今日休息";
        } else if (state == 1) {
            // 上班前走这里
            int[][] dayRanges = ledger.scheduleRanges();
            // The start time shown is the first schedule range's start, falling back to
            // shiftStart1 when the range list is empty.
            status = "上班前 · " + formatTime(dayRanges.length == 0 ? ledger.shiftStart1 : dayRanges[0][0]) + " 开始";
        } else if (state == 3) {
            gap = ledger.findGapAround(nowSeconds);
            // When findGapAround returns null, the plain break label is shown without times.
            status = gap == null ? "休息时段" : "休息中 · " + formatTime(gap[0]) + "–" + formatTime(gap[1]);
        } else if (state == 4) {
            status = "已下班 · 今日工作结束";
        } else {
            status = activeRange != null ? "工作中 · " + formatTime(activeRange[0]) + "–" + formatTime(activeRange[1]) : "今日状态";
        }
        // Colour precedence follows the status text: night, then working, then before work or
        // break, then finished. A day off or an unknown state gets the muted colour.
        int statusColor = nightMode ? SyncHelper.accentColorFor(darkMode) : state == 2 ? SyncHelper.tertiaryColorFor(darkMode) : (state == 1 || state == 3) ? SyncHelper.septenaryColorFor(darkMode) : (state == 4 ? SyncHelper.accentColorFor(darkMode) : mutedColor);
        SpannableString titleText = new SpannableString("●  " + status);
        // Only the leading bullet is coloured; the status words keep the title's muted colour.
        titleText.setSpan(new ForegroundColorSpan(statusColor), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleView.setText(titleText);
        // The month total adds monthIncomeTotal to monthToDateIncome at the fractional second
        // multiplied by baseDailyRate.
        subtitleView.setText("今日工资 " + PlanStore.formatMoney(ledger.workDayIncome(overSeconds)) + " · 今日提成 " + PlanStore.formatMoney(ledger.todayIncome()) + " · 本月总 " + PlanStore.formatMoney(ledger.monthIncomeTotal() + ledger.monthToDateIncome(overSeconds) * ledger.baseDailyRate()));
        if (nightMode) {
            // 夜间轮换显示语录
            statusLabel.setText("夜间");
            // Unit 2 is COMPLEX_UNIT_SP. The smaller 18 sp size fits sentence-length text, where
            // the working view uses 28 sp for a percentage.
            percentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            // The quote index advances every 6000 ms of uptime and wraps at quotes.length, so it
            // changes only on calls that cross a 6-second boundary. The fade-out takes 180 ms, and
            // the chosen text is handed to the end action.
            int index = (int) ((SystemClock.uptimeMillis() / 6000L) % quotes.length);
            if (index != lastQuoteIndex) {
                lastQuoteIndex = index;
                String finalText = quotes[index];
                percentView.animate().cancel();
                percentView.animate().alpha(0.0f).setDuration(180L).withEndAction(new UiRunnable(this, finalText, 0)).start();
            }
            hintView.setVisibility(View.GONE);
            progressRing.setVisibility(View.GONE);
            progressRow.setVisibility(View.GONE);
        } else {
            // Leaving night resets any half-finished fade to full opacity and forgets the quote
            // index. The next night entry therefore always starts a fresh fade.
            if (lastQuoteIndex != -1 || percentView.getAlpha() != 1.0f) {
                percentView.animate().cancel();
                percentView.setAlpha(1.0f);
                lastQuoteIndex = -1;
            }
            // Each non-working state writes its own message into percentView and hides the hint,
            // the ring and the worked/target row. showIncome later gets workTime false for states
            // other than 2, so it leaves that message alone.
            if (state == 0){
                statusLabel.setText("休息日");
                percentView.setText(this.restMessage);
                percentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                hintView.setVisibility(View.GONE);
                progressRing.setVisibility(View.GONE);
                progressRow.setVisibility(View.GONE);
            }else if (state == 3){
                statusLabel.setText("午休");
                percentView.setText("午休-休息时间到！建议放下手上工作，短暂休息，反正干了也不会发更多工资给你~");
                percentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                hintView.setVisibility(View.GONE);
                progressRing.setVisibility(View.GONE);
                progressRow.setVisibility(View.GONE);
            }else if (state == 4){
                // 下班页面
                statusLabel.setText("下班");
                percentView.setText("下班时间到，请尽快停下手上工作，回家拥抱生活~");
                percentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                hintView.setVisibility(View.GONE);
                progressRing.setVisibility(View.GONE);
                progressRow.setVisibility(View.GONE);
            }else if (state == 1){
                statusLabel.setText("上班前");
                percentView.setText("还没到上班时间，先慢慢醒一醒。工作不会因为你提前焦虑就变少~");
                percentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                hintView.setVisibility(View.GONE);
                progressRing.setVisibility(View.GONE);
                progressRow.setVisibility(View.GONE);
            }else{
                // 工作中页面
                statusLabel.setText("下班进度");
                percentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28.0f);
                hintView.setVisibility(View.VISIBLE);
                // The hint keeps the day-off label unless default rates are enabled or today has
                // its own rule (the same condition as the worked time). Then it shows the active
                // range, else the surrounding gap, else either "after the last end" or waiting. It
                // keeps the default when the day has no ranges.
                String nowHint = "休息日";
                if (ledger.defaultRatesEnabled || ledger.rules.scheduleFor(PlanStore.formatDateOffset(0)) != null) {
                    if (activeRange != null) {
                        nowHint=formatTime(activeRange[0]) + " - " + formatTime(activeRange[1]);
                    } else {
                        int[][] dayRanges = ledger.scheduleRanges();
                        if (dayRanges.length != 0) {
                            int[] hintGap = ledger.findGapAround(nowSeconds);
                            if (hintGap != null) {
                                nowHint = formatTime(hintGap[0]) + " - " + formatTime(hintGap[1]);
                            } else {
                                nowHint = nowSeconds >= dayRanges[dayRanges.length - 1][1] ? formatTime(dayRanges[dayRanges.length- 1][1]) + " 后" : "等待上班";
                            }
                        }
                    }
                }
                hintView.setText(nowHint);
                // Worked time is shown as h:mm:ss, so 14400 s becomes 4:00:00.
                workedView.setText("已工作 " + String.format(Locale.CHINA, "%d:%02d:%02d",
                        workedSeconds / 3600, workedSeconds % 3600 / 60, workedSeconds % 60));
                // The target is one full baseDailyRate, regardless of how much of the schedule has
                // passed.
                targetView.setText("目标 " + PlanStore.formatMoney(ledger.baseDailyRate()));
                progressRing.setVisibility(View.VISIBLE);
                progressRow.setVisibility(View.VISIBLE);
            }
        }
        
        // 收益数字滚动动画
        boolean parcticeActive = state == 2;
        // Outside work a state message or quote replaces the percentage, so the next working
        // update must write it again even when the ratio text is unchanged.
        if (!parcticeActive) {
            lastRatioText = "";
        }
        // The count animation runs only while active, in state 2, and after a previous value
        // exists. The NaN checks make the very first update jump straight to the value.
        if (mascotActive && parcticeActive && !Double.isNaN(lastIncome) && !Double.isNaN(lastRatio)) {
            double oldIncome = lastIncome;
            double oldRatio = lastRatio;
            // Thresholds of 1e-5 for income and 1e-7 for ratio lie below the displayed precision
            // of four decimals and 0.001 %. Unchanged values fall through to a forced direct
            // write.
            if (Math.abs(totalIncome - oldIncome) >= 1.0E-5d || Math.abs(currentRatio - oldRatio) >= 1.0E-7d) {
                ValueAnimator valueAnimator = this.countAnimator;
                if (valueAnimator != null) {
                    valueAnimator.cancel();
                    this.countAnimator = null;
                }
                // Any earlier count is cancelled first, so two never run together. The new one is
                // a linear 0→1 animator over 960 ms, and MoveAnimationListener receives the old
                // and new income and ratio.
                ValueAnimator valueAnimator2 = ValueAnimator.ofFloat(0.0f, 1.0f);
                this.countAnimator = valueAnimator2;
                valueAnimator2.setInterpolator(new LinearInterpolator());
                this.countAnimator.setDuration(960L);
                this.countAnimator.addUpdateListener(new MoveAnimationListener(this, oldIncome, totalIncome, oldRatio, currentRatio));
                this.countAnimator.start();
            } else {
                showIncome(totalIncome, currentRatio, true, true);
            }
        } else {
            // Outside the animated path, any running count is cancelled and the figures are
            // written at once. workTime is true only in state 2.
            ValueAnimator valueAnimator3 = this.countAnimator;
            if (valueAnimator3 != null) {
                valueAnimator3.cancel();
                this.countAnimator = null;
            }
            showIncome(totalIncome, currentRatio, parcticeActive, true);
        }
        if (mascotView != null) {
            // 按状态切换吉祥物
            boolean done = !nightMode && state == 4;
            // Tired means more than 180 minutes (10800 s) of scheduled work today. Night takes
            // priority, then finished, then tired.
            boolean tired = state == 2 && workedSeconds > 180 * 60;
            int targetMascot = nightMode ? R.drawable.home_corner_mascot_night
                    : done ? R.drawable.home_corner_mascot_done
                    : tired ? R.drawable.home_corner_mascot_tired
                    : R.drawable.home_corner_mascot;
            // 调整吉祥物位置
            if(nightMode){
                // 夜间休息
                mascotView.setTranslationX(-dp(15));
                // Night pose: with the 15 dp left shift just above, the mascot is lifted 10 dp and
                // tilted −10°.
                mascotView.setTranslationY(-dp(10));
                mascotView.setRotation(-10f);
            }else{
                // The finished mascot shifts 55 dp left and 10 dp up. Every other daytime state
                // resets translation and rotation, so an earlier night or finished pose does not
                // persist.
                mascotView.setTranslationX(done ? -dp(55) : 0f);
                mascotView.setTranslationY(done ? -dp(10) : 0f);
                mascotView.setRotation(0f);
            }
            // When the image is already right, only the idle animation is resumed. setMascot would
            // cancel and restart it on every update.
            if (this.mascotImageRes == targetMascot) {
                resumeMascot();
            } else {
                setMascot(targetMascot);
            }
        }

        // 更新今日战况显示
        double monthHours = ledger.monthToDateIncome(nowSeconds);
        // Month hours use the whole-second nowSeconds, while the monthly wage below uses the
        // fractional overSeconds.
        Calendar monthStart = PlanStore.monthStartCalendar();
        // Calendar.MONTH is zero-based, hence the +1 when asking monthRateSum for the current
        // month.
        String hoursText = String.format(
                Locale.CHINA,
                "工时 %.2f/%.1f",
                monthHours,
                ledger.monthRateSum(monthStart.get(Calendar.YEAR), monthStart.get(Calendar.MONTH) + 1)
        );
        double baseRate = ledger.baseDailyRate();
        String monthWage = PlanStore.formatMoney(ledger.monthToDateIncome(overSeconds) * baseRate);
        // A stage counts as done this month when its key starts with the first seven characters of
        // today's formatted date. Stages with a null key are skipped.
        String month = PlanStore.formatDateOffset(0).substring(0, 7);
        int completedCount = 0;
        for (Task task : ledger.tasks) {
            for (Stage stage : task.stages) {
                String key = stage.completedDate;
                if (key != null && key.startsWith(month)) {
                    completedCount++;
                }
            }
        }
        statusCardView.setText(hoursText + " · 本月工资 " + monthWage
                + " · 本月完成 " + completedCount + " 项");
    }

    /**
     * Discards and recreates every row on each call. It filters by tab and then by query, sorts
     * the survivors, builds a card for each, and falls back to an empty-state card.
     */
    public final void refreshList() {
        listContainer.removeAllViews();
        ArrayList<Task> tasks = new ArrayList<>();
        String query = ledger.lastOperationNote;
        // The query is trimmed and lower-cased with Locale.ROOT. An empty needle turns text
        // filtering off entirely.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (Task task : ledger.tasks) {
            int tab = ledger.selectedTab;
            // Tab 0 keeps everything. Tab 1 keeps tasks that are neither expanded nor flagged
            // archived, tab 4 keeps unexpanded flagged ones, and tab 2 keeps expanded ones. Tab 3
            // keeps whatever PlanStore.isLateFinished accepts. Tabs 1, 4 and 2 are disjoint, but
            // tab 3 may overlap them.
            boolean inTab = tab == 0
                    || (tab == 1 && !task.done && !task.paused)
                    || (tab == 4 && !task.done && task.paused)
                    || (tab == 2 && task.done)
                    || (tab == 3 && PlanStore.isLateFinished(task));
            if (!inTab) {
                continue;
            }
            // 标题、备注都不匹配时再查各步骤标题
            if (task != null && !needle.isEmpty()
                    && !PlanStore.containsIgnoreCase(task.title, needle)
                    && !PlanStore.containsIgnoreCase(task.subtitle, needle)) {
                // Name and description have already missed. The search then tries the main stage
                // titles and then the extra stage titles, dropping the task only if none match.
                boolean found = false;
                for (Stage stage : task.stages) {
                    if (PlanStore.containsIgnoreCase(stage.content, needle)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    for (Stage stage : task.undoStages) {
                        if (PlanStore.containsIgnoreCase(stage.content, needle)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    continue;
                }
            }
            tasks.add(task);
        }
        // Sorting happens after filtering, so the comparator sees only visible tasks.
        tasks.sort(new SortComparator(1));
        for (Task task : tasks) {
            LinearLayout row = newCard();
            // Pinned tasks get a warmer background, a prefixed title, and a "!" icon unless they
            // are expanded or flagged archived.
            boolean urgent=task.urgent;
            if (urgent) {
                int urgentColor = darkMode ? Color.rgb(58, 44, 24) : Color.rgb(255, 246, 222);
                row.setBackground(StyleUtils.createStrongRipple(getContext(), darkMode, urgentColor, dp(22), false, 1));
            }
            row.setOrientation(HORIZONTAL);
            // Icon priority: expanded shows a tick, then the archive flag, then pinned, then an
            // open circle. The colour follows the same order.
            TextView icon = newText(task.done ? "✓" : (task.paused ? "Ⅱ" : (urgent ? "!" : "○")), 22,
                    task.done ? SyncHelper.septenaryColorFor(darkMode) : (task.paused ? mutedColor : (urgent ? SyncHelper.senaryColorFor(darkMode) : SyncHelper.accentColorFor(darkMode))), true);
            icon.setGravity(Gravity.CENTER);
            row.addView(icon, new LinearLayout.LayoutParams(dp(28), dp(46)));
            LinearLayout text = new LinearLayout(getContext());
            text.setOrientation(VERTICAL);
            text.setPadding(dp(8), 0, 0, 0);
            text.addView(newText(urgent ? "加急 · " + task.title : task.title, 15, accentColor, true));
            text.addView(newText(task.subtitle, 12, mutedColor, false));
            text.addView(newText(PlanStore.describeProgress(task), 12, SyncHelper.septenaryColorFor(darkMode), true));
            // The stage summary line is left out for expanded tasks.
            if (!task.done) {
                text.addView(newText(PlanStore.stageSummary(task), 12, mutedColor, false));
            }
            // Due text is added only for tasks that isLateFinished rejects. It gets an urgency
            // colour only when the current stage has a non-empty dueDate; otherwise it is muted.
            if (!PlanStore.isLateFinished(task)) {
                String dueText = PlanStore.describeDue(task);
                Stage current = PlanStore.currentStageOf(task);
                text.addView(
                        newText(
                                dueText,
                                12,
                                current != null && current.dueDate != null && !current.dueDate.isEmpty()
                                        ? (PlanStore.isOverdue(task) && !task.done
                                                ? SyncHelper.senaryColorFor(darkMode)
                                                : (PlanStore.isLateFinished(task) ? mutedColor : (PlanStore.daysUntilDue(task) == 0 ? SyncHelper.septenaryColorFor(darkMode) : SyncHelper.accentColorFor(darkMode))))
                                        : mutedColor,
                                true)
                );
            }
            row.addView(text, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            row.setClickable(true);
            // The mask limits the ripple to the card's 22 dp rounded corners, and only its shape
            // matters. The ripple itself is white or black, depending on theme, at alpha 38 of 255
            // (about 15 %).
            GradientDrawable mask = new GradientDrawable();
            mask.setColor(Color.WHITE);
            mask.setCornerRadius(dp(22));
            int rippleBase = darkMode ? Color.WHITE : Color.BLACK;
            row.setForeground(new RippleDrawable(ColorStateList.valueOf(Color.argb(38, Color.red(rippleBase), Color.green(rippleBase), Color.blue(rippleBase))), null, mask));
            row.setOnClickListener(new ActionClickListener(this, task, 0));
            addWithMargin(listContainer, row, dp(0), LayoutParams.WRAP_CONTENT);
        }
        // The empty-state card appears when no task passed the filters.
        if (listContainer.getChildCount() == 0) {
            LinearLayout empty = newCard();
            // With a query, the message is always the no-match text. Without one, it names the
            // selected tab, and tab 0 or an unknown tab gets the generic text.
            String message = ledger.lastOperationNote == null || ledger.lastOperationNote.trim().isEmpty()
                    ? (ledger.selectedTab == 4
                            ? "暂无暂停待办"
                            : (ledger.selectedTab == 2
                                    ? "暂无已完成待办"
                                    : (ledger.selectedTab == 3
                                            ? "暂无归档任务"
                                            : (ledger.selectedTab == 1 ? "暂无进行中待办" : "暂无待办"))))
                    : "没有匹配的待办";
            empty.addView(newText(message, 15, accentColor, true));
            // The create button is offered only for the unfiltered "all" tab, and only when a
            // listener was supplied.
            if ((ledger.lastOperationNote == null || ledger.lastOperationNote.trim().isEmpty())
                    && ledger.selectedTab == 0
                    && listener != null) {
                TextView createButton = newText("＋ 新建待办", 14, Color.WHITE, true);
                createButton.setGravity(Gravity.CENTER);
                createButton.setClickable(true);
                createButton.setFocusable(true);
                createButton.setBackground(
                        StyleUtils.createStrongRipple(
                                getContext(),
                                darkMode,
                                SyncHelper.septenaryColorFor(darkMode),
                                dp(16),
                                true,
                                1
                        )
                );
                createButton.setOnClickListener(new ClickDispatcher(this, 1));
                addWithMargin(empty, createButton, dp(12), dp(44));
            }
            addWithMargin(listContainer, empty, dp(0), LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Ignores a null view. Selected chips get contrast text and the highlight fill; unselected
     * ones get muted text, the panel fill and 0.94 alpha. The text shadow is reapplied after the
     * colour change.
     */
    public final void styleFilter(TextView view, boolean selected) {
        if (view == null) {
            return;
        }
        view.setTextColor(selected ? (darkMode ? Color.rgb(38, 26, 18) : Color.WHITE) : mutedColor);
        StyleUtils.applyTextShadow(view, darkMode);
        view.setAlpha(selected ? 1.0f : 0.94f);
        Context context = getContext();
        int color = selected ? highlightColor : panelColor;
        int radius = dp(18);
        view.setBackground(
                StyleUtils.createSoftRipple(context, darkMode, color, radius, selected, 1)
        );
    }

    /**
     * Adds a full-width child to this view with the given top margin. The height may be a pixel
     * value or a LayoutParams constant.
     */
    public final void addFullWidth(View view, int topMargin, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        params.topMargin = topMargin;
        addView(view, params);
    }

    /**
     * Does the same as addFullWidth but for any parent, so it is static and does not depend on
     * this view.
     */
    public static void addWithMargin(LinearLayout parent, View view, int topMargin, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        params.topMargin = topMargin;
        parent.addView(view, params);
    }

    /**
     * Stops any frame animation and idle animator and restores scale to 1 before swapping the
     * image. The default id is shown through the idle animation drawable plus a posted task; any
     * other id is set as a plain image. mascotImageRes always stores the requested id.
     */
    public final void setMascot(int resId) {
        if (this.mascotView == null) {
            return;
        }
        Drawable drawable = mascotView != null ? mascotView.getDrawable() : null;
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
        ValueAnimator valueAnimator = this.mascotAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
            this.mascotAnimator = null;
        }
        if (mascotView != null) {
            mascotView.setScaleX(1.0f);
            mascotView.setScaleY(1.0f);
        }
        this.mascotImageRes = resId;
        if (resId == R.drawable.home_corner_mascot) {
            mascotView.setImageResource(R.drawable.home_corner_mascot_idle_anim);
            mascotView.post(new TaskRunnable(this, 0));
        } else {
            mascotView.setImageResource(resId);
        }
    }

    /**
     * Only the default mascot is animated, and only while active. This restarts a stopped frame
     * animation and then the idle animator.
     */
    public final void resumeMascot() {
        if (!mascotActive || mascotView == null || this.mascotImageRes != R.drawable.home_corner_mascot) {
            return;
        }
        Drawable drawable = mascotView.getDrawable();
        if (drawable instanceof AnimationDrawable && !((AnimationDrawable) drawable).isRunning()) {
            ((AnimationDrawable) drawable).start();
        }
        startMascotIdle();
    }

    /**
     * Reaction to a tap on the default mascot, after ClickDispatcher restarted its frame
     * animation: a 340 ms pop to 1.08 and back. The pop takes the idle animator's place in
     * mascotAnimator, so the per-second resumeMascot leaves it alone and setMascot or setActive
     * cancel it like the idle one. The idle breathing resumes only after a pop that ran to its end.
     */
    public final void onMascotTapped() {
        if (mascotView == null) {
            return;
        }
        ValueAnimator valueAnimator = this.mascotAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        ValueAnimator pop = ValueAnimator.ofFloat(1.0f, 1.08f, 1.0f);
        this.mascotAnimator = pop;
        pop.setDuration(340L);
        pop.addUpdateListener(animation -> {
            float scale = (Float) animation.getAnimatedValue();
            mascotView.setScaleX(scale);
            mascotView.setScaleY(scale);
        });
        pop.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled || mascotAnimator != animation) return;
                mascotAnimator = null;
                resumeMascot();
            }
        });
        pop.start();
    }

    /**
     * Returns early if an idle animator is already running, so repeated calls do not stack
     * animators. The animator swings 0→1→0 forever at 1800 ms per leg (3600 ms per full cycle),
     * and ViewAnimatorListener receives each frame.
     */
    public final void startMascotIdle() {
        if (!mascotActive || mascotView == null || this.mascotImageRes != R.drawable.home_corner_mascot) {
            return;
        }
        ValueAnimator valueAnimator = this.mascotAnimator;
        if (valueAnimator != null && valueAnimator.isRunning()) {
            return;
        }
        ValueAnimator valueAnimator2 = ValueAnimator.ofFloat(0.0f, 1.0f);
        this.mascotAnimator = valueAnimator2;
        valueAnimator2.setDuration(1800L);
        this.mascotAnimator.setInterpolator(new LinearInterpolator());
        this.mascotAnimator.setRepeatCount(ValueAnimator.INFINITE);
        this.mascotAnimator.setRepeatMode(ValueAnimator.REVERSE);
        this.mascotAnimator.addUpdateListener(new ViewAnimatorListener(this, 2));
        this.mascotAnimator.start();
    }

    /**
     * Repeating the current value does nothing. Activating copies the flag into the progress ring
     * and resumes the mascot. Deactivating also cancels the count, stops the frame and idle
     * animations and restores mascot scale, leaving the last figures on screen.
     */
    public final void setActive(boolean active) {
        if (mascotActive == active) {
            return;
        }
        mascotActive = active;
        ShimmerView progressRing = this.progressRing;
        if (progressRing != null && progressRing.running != active) {
            progressRing.running = active;
            progressRing.restartAnimation();
        }
        if (active) {
            resumeMascot();
            return;
        }
        ValueAnimator valueAnimator = this.countAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
            this.countAnimator = null;
        }
        if (mascotView != null) {
            Drawable drawable = mascotView.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).stop();
            }
        }
        ValueAnimator valueAnimator2 = this.mascotAnimator;
        if (valueAnimator2 != null) {
            valueAnimator2.cancel();
            this.mascotAnimator = null;
        }
        if (mascotView != null) {
            mascotView.setScaleX(1.0f);
            mascotView.setScaleY(1.0f);
        }
    }

    /**
     * Always records income and ratio as the starting point for the next count animation, even
     * when the text write is throttled. Unforced text writes happen at most every 33 ms, but the
     * ring is updated on every call during work time.
     */
    public final void showIncome(double income, double ratio, boolean workTime, boolean force) {
        this.lastIncome = income;
        this.lastRatio = ratio;
        long now = SystemClock.uptimeMillis();
        if (force || now - lastRefreshTime >= 33) {
            // Grouped with four decimals: 1234.5 becomes "¥1,234.5000". The ratio below becomes a
            // percentage with three decimals: 0.4567891 becomes "45.679%".
            String incomeText = String.format(Locale.CHINA, "¥%,.4f", income);
            if (!incomeText.equals(lastIncomeText)) {
                incomeView.setText(incomeText);
                lastIncomeText = incomeText;
            }
            if (workTime) {
                String ratioText = String.format(Locale.CHINA, "%.3f%%", ratio * 100.0);
                if (!ratioText.equals(lastRatioText)) {
                    percentView.setText(ratioText);
                    lastRatioText = ratioText;
                }
            }
            lastRefreshTime = now;
        }
        if (workTime && this.progressRing != null) {
            int scale = 100000;
            // Scaled to the ring's 100000 maximum and clamped: a ratio of 0.5 gives 50000, and 1.2
            // gives 100000.
            progressRing.setProgress(Math.max(0, Math.min(scale, (int) Math.round(ratio * (double) scale))));
        }
    }

    /**
     * Formats hours and minutes from seconds of day, dropping the seconds: 49530 becomes "13:45",
     * and 86400 would print "24:00".
     */
    public static String formatTime(int seconds) {
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 3600, seconds % 3600 / 60);
    }

    /**
     * Converts dp to pixels with rounding. For example, 18 dp at density 2.75 is 49.5, which
     * rounds to 50 px.
     */
    public final int dp(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
