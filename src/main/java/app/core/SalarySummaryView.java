/*
 * Builds a vertical salary dashboard over a PlanStore: a three-row grid of stat cards, a status
 * card, a trend card holding a MonthChartView and a detail line, and a card listing deductions.
 * The constructor creates every view once and then calls refresh. refresh recomputes all texts
 * from the model at the seconds-of-day value returned by currentDayIndex. On each refresh the
 * deduction rows are rebuilt, while the stat views only get new text. The chart shares salaryModel
 * with this view, and its detailHolder is a ValueHolder built around this instance.
 */
package app.core;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fun.welnotix.moyumaster.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public final class SalarySummaryView extends LinearLayout {
    public final PlanStore salaryModel;public final UpdateVerifier updateStore;
    public final boolean darkTheme;
    /**
     * Theme colours fixed at construction: accentColor goes to every card background, textColor to
     * titles and deduction rows, and mutedColor to stat labels and the empty-list text.
     */
    public final int accentColor;public final int textColor;public final int mutedColor;
    public final TextView lastMonthPaidView;
    public final TextView netWageView;
    public final TextView deductionView;
    public final TextView commissionView;
    public final TextView statusView;
    public final TextView trendAverageView;
    public final TextView rangeView;
    public final TextView detailView;
    public final MonthChartView trendChart;public final LinearLayout deductionList;

    public SalarySummaryView(MainActivity activity, PlanStore model, UpdateVerifier store, boolean dark) {
        super(activity);
        salaryModel = model;
        updateStore = store;

        darkTheme = dark;SyncHelper.secondaryColorFor(dark);accentColor = SyncHelper.quaternaryColorFor(dark);textColor = SyncHelper.surfaceColorFor(dark);mutedColor = SyncHelper.primaryColorFor(dark);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(dpToPx(18), dpToPx(10), dpToPx(18), dpToPx(24));
        setBackgroundColor(Color.TRANSPARENT);

        LinearLayout gridView = new LinearLayout(getContext());
        gridView.setOrientation(LinearLayout.VERTICAL);

        LinearLayout row1 = createRow();
        // Only this cell gets a listener, a ClickActionListener with code 2; the other cells pass
        // null and so are never made clickable.
        lastMonthPaidView = addStatCell(row1, "上月实发工资", SyncHelper.accentColorFor(dark),
                new ClickActionListener(this, 2));
        netWageView = addStatCell(row1, "本月净工资", SyncHelper.tertiaryColorFor(dark), null);gridView.addView(row1);
        LinearLayout row2 = createRow();deductionView = addStatCell(row2, "本月扣款", SyncHelper.senaryColorFor(dark), null);
        commissionView = addStatCell(row2, "已确认提成", SyncHelper.septenaryColorFor(dark), null);
        // Rows after the first get a 10dp top margin, while the first row is added without one so
        // the grid starts flush.
        addWithTopMargin(gridView, row2, dpToPx(10), LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout row3 = createRow();trendAverageView = addStatCell(row3, "趋势日均净额", SyncHelper.accentColorFor(dark), null);
        // The range cell holds two lines, low and high, so its text is set to 17 instead of the 20
        // that createText gave every stat value.
        rangeView = addStatCell(row3, "日净额区间", textColor, null);rangeView.setTextSize(17);rangeView.setLineSpacing(dpToPx(2), 1);
        addWithTopMargin(gridView, row3, dpToPx(10), LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        gridParams.topMargin = dpToPx(4);
        addView(gridView, gridParams);

        LinearLayout statusCard = createCard();statusCard.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
        statusView = createText("", 13,
                dark ? Color.rgb(206, 221, 216) : Color.rgb(39, 55, 50), true);statusView.setLineSpacing(dpToPx(2), 1);
        statusCard.addView(statusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dpToPx(10);
        addView(statusCard, statusParams);

        LinearLayout trendCard = createCard();trendCard.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
        trendCard.addView(createText("净额趋势", 14, textColor, true));LinearLayout legend = createRow();
        legend.addView(createDotLabel(SyncHelper.tertiaryColorFor(dark), "净额"));
        legend.addView(createDotLabel(SyncHelper.accentColorFor(dark), "日均"));
        legend.addView(createDotLabel(SyncHelper.septenaryColorFor(dark), "提成/扣款"));
        addWithTopMargin(trendCard, legend, dpToPx(8), LinearLayout.LayoutParams.WRAP_CONTENT);

        trendChart = new MonthChartView(getContext(), salaryModel, dark);
        // The chart gets a fixed 250dp height inside the trend card, below the legend row.
        trendChart.detailHolder = new ValueHolder(this);addWithTopMargin(trendCard, trendChart, dpToPx(10), dpToPx(250));
        View line = new View(getContext());int dot = dark ? Color.rgb(53, 68, 104) : Color.rgb(231, 199, 145);
        // The divider reuses the theme colour at low alpha, 46 of 255 in dark theme and 34 in
        // light, above the detail text.
        line.setBackgroundColor(Color.argb(dark ? 46 : 34, Color.red(dot), Color.green(dot), Color.blue(dot)));
        addWithTopMargin(trendCard, line, dpToPx(2), dpToPx(1));detailView = createText("", 12,
                dark ? Color.rgb(205, 219, 214) : Color.rgb(52, 67, 62), true);detailView.setLineSpacing(dpToPx(2), 1);
        detailView.setPadding(0, dpToPx(4), 0, 0);addWithTopMargin(trendCard, detailView, 0, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams trendParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        trendParams.topMargin = dpToPx(12);
        addView(trendCard, trendParams);

        LinearLayout deductionCard = createCard();
        deductionCard.addView(createText("扣款记录", 14, textColor, true));deductionList = new LinearLayout(getContext());
        deductionList.setOrientation(LinearLayout.VERTICAL);
        addWithTopMargin(deductionCard, deductionList, dpToPx(8), LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams deductionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        deductionParams.topMargin = dpToPx(12);addView(deductionCard, deductionParams);
        // refresh must run last because it writes into every view field assigned above;
        // deductionList in particular would still be null if it ran earlier.
        refresh();
    }

    /**
     * Adds child at full width with the given height, either a pixel size or WRAP_CONTENT, and
     * sets only a top margin.
     */
    public static void addWithTopMargin(LinearLayout parent, View child, int margin, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.topMargin = margin;parent.addView(child, params);
    }

    /**
     * Each call makes a fresh vertical card with 14dp padding and its own background drawable,
     * registered with the card through StyleUtils. Elevation is 2 in dark theme and 3 in light.
     */
    public final LinearLayout createCard() {
        LinearLayout card = new LinearLayout(getContext());card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
        ElevatedCardDrawable background = StyleUtils.createRippleMask(getContext(), darkTheme, 1, accentColor,
                dpToPx(20), 2);
        card.setBackground(background);StyleUtils.registerView(background, card);StyleUtils.applyElevation(card,
                darkTheme ? 2 : 3);return card;
    }

    /**
     * Returns an empty string for a day index of 0 or less, which refresh uses to hide the detail
     * line. For today the wage comes from workDayIncome at nowTime, and for other days from
     * baseDailyRate times that date's dayIncomeOn value. Net is wage plus the day's income
     * adjustments minus its leave. For example, wage 300, commission 50 and deduction 20 give net
     * 330; against an average of 300 the text reports 30 above. A gap under 0.01 counts as level.
     */
    public final String buildDetailText(int dayIndex, int nowTime) {
        if (dayIndex <= 0) return ""; PlanStore model = salaryModel;double dayIncome = dayIndex == PlanStore.monthTodayOfMonth() ? model.workDayIncome(nowTime)
                : model.baseDailyRate() * model.dayIncomeOn(PlanStore.monthDateString(dayIndex));double adjustments = model.sumIncomeOnDay(dayIndex);double deductions = model.leaveOnDay(dayIndex);
        // grossPay repeats the wage, adjustment and leave terms computed on the line above, so a
        // change to one formula has to be made in both places.
        double grossPay = (dayIndex == PlanStore.monthTodayOfMonth() ? model.workDayIncome(nowTime)
                : model.baseDailyRate() * model.dayIncomeOn(PlanStore.monthDateString(dayIndex))) + model.sumIncomeOnDay(dayIndex) - model.leaveOnDay(dayIndex);double avg = model.averageDailyIncome(nowTime);
        double diff = grossPay - avg;
        String compare = Math.abs(diff) < 0.01 ? "持平日均" : (diff > 0 ? "高于日均 " : "低于日均 ") + PlanStore.formatMoney(Math.abs(diff));
        // The first text line holds the trimmed date, the net amount and the comparison; the
        // second holds wage, commission and deduction.
        return PlanStore.monthDateString(dayIndex).substring(5).replace('-', '/') + " · 净额 " + PlanStore.formatMoney(grossPay)
                + " · " + compare + "\n工资 " + PlanStore.formatMoney(dayIncome) + " · 提成 " + PlanStore.formatMoney(adjustments)
                + " · 扣款 " + PlanStore.formatMoney(deductions);
    }

    /**
     * Rounds to the nearest pixel using the display density. At density 2.75, 18dp gives 49.5,
     * which rounds to 50.
     */
    public final int dpToPx(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final TextView createText(String text, int size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);view.setTextSize(size);view.setTextColor(color);
        // Bold only changes the typeface; every text view also gets the theme text shadow from
        // StyleUtils.
        view.setIncludeFontPadding(true);if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        StyleUtils.applyTextShadow(view, darkTheme);return view;}

    public final TextView createDotLabel(int color, String text) {
        TextView label = createText("● " + text, 11, color, true);label.setGravity(Gravity.CENTER_VERTICAL);
        label.setPadding(0, 0, dpToPx(12), 0);return label;}

    /**
     * Builds one card in row and returns its value TextView for refresh to fill. Zero width with
     * weight 1 splits the row evenly between cells. The 10dp left margin is added only when the
     * row already has a child, so the first cell sits flush. Values may wrap to two lines, which
     * the range cell uses.
     */
    public final TextView addStatCell(LinearLayout row, String title, int color, ClickActionListener clickListener) {
        LinearLayout cell = createCard();cell.setPadding(dpToPx(13), dpToPx(12), dpToPx(13), dpToPx(12));
        cell.setMinimumHeight(dpToPx(112));cell.addView(createText(title, 12, mutedColor, true));
        TextView valueView = createText("", 20, color, true);valueView.setIncludeFontPadding(false);valueView.setSingleLine(false);
        valueView.setMaxLines(2);addWithTopMargin(cell, valueView, dpToPx(8), LinearLayout.LayoutParams.WRAP_CONTENT);
        if (clickListener != null) {
            cell.setClickable(true);
            cell.setOnClickListener(clickListener);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = row.getChildCount() == 0 ? 0 : dpToPx(10);row.addView(cell, params);return valueView;
    }

    /**
     * Recomputes every figure at the current seconds-of-day. Net wage is the commission total plus
     * month-to-date income times the base daily rate, minus this month's leave, clamped at 0. For
     * example, 500 + 10 × 300 − 200 gives 3300. The status text compares that same figure with
     * projectedMonthIncome, and a gap under 0.01 counts as caught up.
     */
    public final void refresh() {
        int nowTime = currentDayIndex();
        lastMonthPaidView.setText(PlanStore.formatMoney(salaryModel.projectedMonthIncome()));
        netWageView.setText(PlanStore.formatMoney(Math.max(0, salaryModel.monthIncomeTotal()
                + salaryModel.monthToDateIncome(nowTime) * salaryModel.baseDailyRate()
                - salaryModel.leaveAmountThisMonth())));
        deductionView.setText(PlanStore.formatMoney(salaryModel.leaveAmountThisMonth()));
        if (commissionView != null) commissionView.setText(PlanStore.formatMoney(salaryModel.monthIncomeTotal()));
        if (trendAverageView != null) trendAverageView.setText(PlanStore.formatMoney(salaryModel.averageDailyIncome(nowTime)));
        if (rangeView != null) rangeView.setText("低 " + PlanStore.formatMoney(salaryModel.minDayGain(nowTime))
                + "\n高 " + PlanStore.formatMoney(salaryModel.maxDayGain(nowTime)));
        if (statusView != null) {
            double estimated = Math.max(0, salaryModel.monthIncomeTotal() + salaryModel.monthToDateIncome(nowTime) * salaryModel.baseDailyRate()
                    - salaryModel.leaveAmountThisMonth());
            double diff = estimated - salaryModel.projectedMonthIncome();
            // useActualIncome only changes the wording of the basis here, and the dialog's default
            // action sets it back to false.
            String basis = salaryModel.useActualIncome ? "上月实发" : "上月估算";
            statusView.setText(Math.abs(diff) < 0.01 ? "截止今日，已经基本追平" + basis + "。暴富雷达开始闪了。"
                    : diff > 0 ? "截止今日，已比" + basis + "高 " + PlanStore.formatMoney(diff) + "，暴富进度条亮了。"
                    : "截止今日，距离" + basis + "还差 " + PlanStore.formatMoney(Math.abs(diff)) + "，后半月继续回血。");
        }
        if (trendChart != null) {trendChart.invalidate();
            if (detailView != null) {
                // days holds the chart's active day indexes up to nowTime. An empty list gives
                // targetDay -1, for which buildDetailText returns an empty string, and the detail
                // line is hidden.
                ArrayList days = trendChart.ledger.activeDaysInRange(nowTime);
                int targetDay;
                if (days.isEmpty()) {
                    targetDay = -1;
                } else {
                    int selected = trendChart.selectedIndex;
                    // A stale selection falls back to the latest day
                    if (selected < 0 || selected >= days.size()) {
                        trendChart.selectedIndex = days.size() - 1;
                    }
                    // Because the corrected index is written back to the chart first, the chart's
                    // selectedIndex and this detail text refer to the same day.
                    targetDay = (Integer) days.get(trendChart.selectedIndex);
                }
                String detail = buildDetailText(targetDay, nowTime);
                detailView.setText(detail);
                detailView.setVisibility(detail.isEmpty() ? View.GONE : View.VISIBLE);
            }}
        // The list is cleared and rebuilt on every refresh, so rows never pile up and each row's
        // listener holds the current Deduction object.
        deductionList.removeAllViews();
        ArrayList<Deduction> deductions = salaryModel.leavesThisMonth();
        if (deductions.isEmpty()) deductionList.addView(createText("暂无扣款记录", 14, mutedColor, false));
        else for (Deduction leave : deductions) {
            LinearLayout row = createRow();LinearLayout texts = new LinearLayout(getContext());
            texts.setOrientation(LinearLayout.VERTICAL);
            // Drops the first five characters of the date and turns '-' into '/'. A date shorter
            // than five characters throws.
            texts.addView(createText(leave.date.substring(5).replace('-', '/') + " · " + leave.reason,
                    14, textColor, true));
            texts.addView(createText("扣款 " + PlanStore.formatMoney(leave.amount), 12,
                    SyncHelper.senaryColorFor(darkTheme), true));row.addView(texts, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Each row is clickable, with its own ripple background and an ActionClickListener
            // that carries the Deduction and code 6.
            row.setClickable(true);row.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
            row.setBackground(StyleUtils.createStrongRipple(getContext(), darkTheme,
                    darkTheme ? Color.rgb(31, 43, 70) : Color.rgb(255, 246, 226), dpToPx(16), false,
                    2));row.setOnClickListener(new ActionClickListener(this, leave, 6));
            addWithTopMargin(deductionList, row, dpToPx(8), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    public final LinearLayout createRow() {LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);return row;}

    public final int currentDayIndex() {
        // Seconds since midnight in PlanStore.shanghaiZone, 0 to 86399. For example, 09:30:15
        // gives 32400 + 1800 + 15 = 34215. This value is passed through displaySeconds and used
        // as nowTime for every model call.
        Calendar calendar = Calendar.getInstance(PlanStore.shanghaiZone, Locale.CHINA);return salaryModel.displaySeconds(calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND));
    }
    }
