/*
 * Draws the month chart from PlanStore figures that are recomputed on every onDraw, and maps taps
 * back to a day. onDraw replaces days and dayX first, so onTouchEvent resolves a tap against the
 * positions of the latest frame. selectedIndex persists between frames and changes only when a tap
 * lands nearest a different day. That change invalidates this view and refreshes the
 * SalarySummaryView found in detailHolder, if one is there. Values are scaled into the plot box by
 * yOf and labelled through shortMoney.
 */
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Trend chart of the current month on the salary page. Every day from ledger.activeDaysInRange
 * is placed by its day of month: the net of the day (pay so far plus commission minus deductions)
 * as a line with dots, the daily average as a dashed line, and commission and deductions as bars
 * up and down from zero. selectedIndex is a position in the day list; a tap selects the nearest
 * day and asks the SalarySummaryView in detailHolder to refresh its detail line.
 */
public final class MonthChartView extends View {
    public final PlanStore ledger;
    public final boolean dark;
    /**
     * -1 means no day is selected; any other value indexes days as built by the latest draw.
     */
    public int selectedIndex = -1;
    /** Holds the SalarySummaryView that owns this chart; set by that view after construction. */
    public ValueHolder detailHolder;
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint averagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    /**
     * Pixels per dp; strokes, margins, radii and label offsets are multiplied by it so sizes scale
     * with screen density.
     */
    public final float density;
    // Day list and x positions of the last draw, used to resolve taps.
    public ArrayList days = new ArrayList();
    public float[] dayX = new float[0];

    public MonthChartView(Context context, PlanStore ledger, boolean dark) {
        super(context);
        this.ledger = ledger;
        this.dark = dark;
        density = context.getResources().getDisplayMetrics().density;
        // Makes sure onDraw is called for this custom view, and makes it clickable so performClick
        // has an effect.
        setWillNotDraw(false);
        setClickable(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2f * density);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(SyncHelper.tertiaryColorFor(dark));
        dotPaint.setColor(SyncHelper.tertiaryColorFor(dark));
        averagePaint.setStyle(Paint.Style.STROKE);
        averagePaint.setStrokeWidth(1.4f * density);
        averagePaint.setPathEffect(new DashPathEffect(new float[]{5f * density, 4f * density}, 0f));
        averagePaint.setColor(SyncHelper.accentColorFor(dark));
        barPaint.setColor(SyncHelper.septenaryColorFor(dark));
        int line = dark ? Color.rgb(53, 68, 104) : Color.rgb(231, 199, 145);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(Math.max(1f, density * 0.8f));
        gridPaint.setColor(Color.argb(dark ? 90 : 110, Color.red(line), Color.green(line), Color.blue(line)));
        textPaint.setColor(SyncHelper.primaryColorFor(dark));
        textPaint.setTextSize(10f * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Same clock as SalarySummaryView.currentDayIndex: seconds of day in Shanghai, simulated if set. */
    public final int nowSeconds() {
        Calendar calendar = new GregorianCalendar(PlanStore.shanghaiZone, Locale.CHINA);
        // Real seconds of the day, e.g. 09:30:15 gives 9*3600 + 30*60 + 15 = 34215, are passed
        // through displaySeconds before use.
        return ledger.displaySeconds(calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int now = nowSeconds();
        days = ledger.activeDaysInRange(now);
        int count = days.size();
        dayX = new float[count];
        // Plot box margins: 30 dp on the left for value labels, 6 dp on the right, 8 dp at the top
        // and 18 dp at the bottom for day labels.
        float left = 30f * density, right = getWidth() - 6f * density;
        float top = 8f * density, bottom = getHeight() - 18f * density;
        // Nothing is drawn while the view is smaller than its margins, but days and dayX were
        // already replaced above.
        if (right <= left || bottom <= top) return;
        int today = PlanStore.monthTodayOfMonth();
        int monthDays = PlanStore.monthStartCalendar().getActualMaximum(Calendar.DAY_OF_MONTH);
        double[] net = new double[count], commission = new double[count], deduction = new double[count];
        double average = ledger.averageDailyIncome(now);
        // max starts at the average and min at 0, so both the dashed average line and the zero
        // line fall inside the scale.
        double max = Math.max(0, average), min = 0;
        for (int i = 0; i < count; i++) {
            int day = (Integer) days.get(i);
            // Today uses the income earned up to now; every other day uses the base daily rate
            // times dayIncomeOn for that date.
            double pay = day == today ? ledger.workDayIncome(now)
                    : ledger.baseDailyRate() * ledger.dayIncomeOn(PlanStore.monthDateString(day));
            commission[i] = ledger.sumIncomeOnDay(day);
            deduction[i] = ledger.leaveOnDay(day);
            net[i] = pay + commission[i] - deduction[i];
            max = Math.max(max, Math.max(net[i], commission[i]));
            min = Math.min(min, Math.min(net[i], -deduction[i]));
            // Linear in day of month, from day 1 at left to the last day at right; in a 31-day
            // month with a 300 px wide box, day 16 sits at left + 300*15/30 = left + 150.
            dayX[i] = left + (right - left) * (monthDays <= 1 ? 0.5f : (day - 1) / (float) (monthDays - 1));
        }
        // Guarantees a span of at least 1, so yOf never divides by zero when every value is 0.
        if (max - min < 1) max = min + 1;
        // 8 % headroom above and below, so dots and bars never touch the edges.
        double span = max - min;
        max += span * 0.08;
        // Padding below is added only when there are negative values; e.g. max 500, min 0 gives
        // 540 and 0, while max 500, min -100 gives 548 and -148.
        min -= min < 0 ? span * 0.08 : 0;
        // Three grid lines: top, zero and bottom (or middle when nothing is negative).
        double[] marks = min < 0 ? new double[]{max, 0, min} : new double[]{max, (max + min) / 2, min};
        for (double mark : marks) {
            float y = yOf(mark, min, max, top, bottom);
            canvas.drawLine(left, y, right, y, gridPaint);
            // Value labels sit at x 0 in the left margin, with the baseline moved down a third of
            // the text size so they line up with the grid line.
            canvas.drawText(shortMoney(mark), 0f, y + textPaint.getTextSize() / 3f, textPaint);
        }
        // Day labels: the first and last day of the month and today.
        drawDayLabel(canvas, 1, left, right, monthDays, bottom);
        drawDayLabel(canvas, monthDays, left, right, monthDays, bottom);
        // Today gets a label only when it is more than 3 days from both ends; in a 30-day month
        // day 4 is skipped and day 5 is labelled.
        if (today != 1 && today != monthDays && Math.abs(today - 1) > 3 && Math.abs(monthDays - today) > 3) {
            drawDayLabel(canvas, today, left, right, monthDays, bottom);
        }
        // Grid and labels are drawn even for an empty month; bars, the average line and the net
        // line need at least one day.
        if (count == 0) return;
        float zero = yOf(0, min, max, top, bottom);
        // Bar half-width is 30 % of one day's slot, clamped to 1.5 to 4 dp; at density 2 with 300
        // px over 30 days it is 3 px.
        float barHalf = Math.max(1.5f * density, Math.min(4f * density, (right - left) / Math.max(1, monthDays) * 0.3f));
        for (int i = 0; i < count; i++) {
            if (commission[i] > 0) {
                // Commission bars rise from the zero line; deductions below hang down from it.
                canvas.drawRect(dayX[i] - barHalf, yOf(commission[i], min, max, top, bottom), dayX[i] + barHalf, zero, barPaint);
            }
            if (deduction[i] > 0) {
                canvas.drawRect(dayX[i] - barHalf, zero, dayX[i] + barHalf, yOf(-deduction[i], min, max, top, bottom), barPaint);
            }
        }
        float avgY = yOf(average, min, max, top, bottom);
        canvas.drawLine(left, avgY, right, avgY, averagePaint);
        // The shared Path is reset so the previous frame's line is not drawn again.
        path.reset();
        for (int i = 0; i < count; i++) {
            float y = yOf(net[i], min, max, top, bottom);
            if (i == 0) path.moveTo(dayX[i], y);
            else path.lineTo(dayX[i], y);
        }
        canvas.drawPath(path, linePaint);
        // Dots are drawn after the line so they sit on top; the selected day also gets a vertical
        // guide and a larger dot.
        for (int i = 0; i < count; i++) {
            float y = yOf(net[i], min, max, top, bottom);
            boolean selected = i == selectedIndex;
            if (selected) {
                canvas.drawLine(dayX[i], top, dayX[i], bottom, gridPaint);
            }
            canvas.drawCircle(dayX[i], y, (selected ? 4.5f : 2.6f) * density, dotPaint);
        }
    }

    /**
     * Uses the same x formula as onDraw, centres the label on it and keeps it within the view's
     * right edge and at x 0 or more.
     */
    public final void drawDayLabel(Canvas canvas, int day, float left, float right, int monthDays, float bottom) {
        String label = day + "日";
        float x = left + (right - left) * (monthDays <= 1 ? 0.5f : (day - 1) / (float) (monthDays - 1));
        float width = textPaint.measureText(label);
        x = Math.max(left - width / 2f, Math.min(getWidth() - width, x - width / 2f));
        canvas.drawText(label, Math.max(0f, x), bottom + 14f * density, textPaint);
    }

    /**
     * Linear scale with min at bottom and max at top; value 270 with min 0, max 540, top 16,
     * bottom 200 gives 200 - 0.5*184 = 108.
     */
    public static float yOf(double value, double min, double max, float top, float bottom) {
        return (float) (bottom - (value - min) / (max - min) * (bottom - top));
    }

    /** Axis label: whole yuan below 10 000, otherwise in 万 with one decimal. */
    public static String shortMoney(double value) {
        // 12345 gives "1.2万" and -15000 gives "-1.5万"; 850 gives "850".
        if (Math.abs(value) >= 10000) return String.format(Locale.CHINA, "%.1f万", value / 10000);
        return String.format(Locale.CHINA, "%.0f", value);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Taking the down event keeps the gesture, so the up event reaches this view.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The nearest day is chosen by horizontal distance alone; on a tie the earlier day is
            // kept, and an empty dayX selects nothing.
            int nearest = -1;
            float best = Float.MAX_VALUE;
            for (int i = 0; i < dayX.length; i++) {
                float distance = Math.abs(dayX[i] - event.getX());
                if (distance < best) {
                    best = distance;
                    nearest = i;
                }
            }
            // Tapping the already selected day neither clears the selection nor refreshes the
            // summary.
            if (nearest >= 0 && nearest != selectedIndex) {
                selectedIndex = nearest;
                invalidate();
                if (detailHolder != null && detailHolder.value instanceof SalarySummaryView) {
                    ((SalarySummaryView) detailHolder.value).refresh();
                }
            }
            performClick();
            return true;
        }
        // Move, cancel and other actions get the default View handling.
        return super.onTouchEvent(event);
    }

    @Override
    public final boolean performClick() {
        // Delegates unchanged to View, which runs any click listener and sends the accessibility
        // click event.
        return super.performClick();
    }
}
