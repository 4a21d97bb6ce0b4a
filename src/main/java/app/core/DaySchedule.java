/*
 * Validates and holds one date's schedule, and converts it to and from a JSON shape with mode,
 * salaryEffect and a segments array of startSecond/endSecond objects. Construction throws
 * IllegalArgumentException on any broken rule, so every instance is valid, including those built
 * by fromJson. intervalsFor and coverageRatio resolve non-custom modes against the recurring
 * shifts in PlanStore. coverageRatio uses ScheduleStore.totalSeconds to turn custom intervals into
 * a share of a working day.
 */
package app.core;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

// Per-date schedule: mode, salary effect and, for "custom", 1–4 ordered,
// non-overlapping intervals (seconds) confined to one day.
public final class DaySchedule {
    public final String mode;
    public final String salaryEffect;
    /**
     * Pairs of start and end seconds. The array is empty for every mode except custom, and
     * intervalsFor returns it as is.
     */
    public final int[][] segments;

    public DaySchedule(String mode, String effect, int[][] segments) {
        this.mode = mode;
        salaryEffect = effect;
        this.segments = segments;
        if (!Arrays.asList("rest", "work", "morning", "afternoon", "custom").contains(mode)
                || !"none".equals(effect) && !"proportional".equals(effect)) {
            throw new IllegalArgumentException("invalid day schedule mode");
        }
        // Non-custom modes must carry an empty array, so fromJson still requires a segments key
        // for them.
        if (segments == null || !"custom".equals(mode) && segments.length != 0
                || "custom".equals(mode) && (segments.length < 1 || segments.length > 4)) {
            throw new IllegalArgumentException("custom schedule requires 1 to 4 intervals");
        }
        // Starting at 0 and comparing each start with the previous end lets segments touch but not
        // overlap: [0,3600] then [3600,7200] passes, while [0,3600] then [3000,7200] throws. An
        // end of exactly 86400 is allowed.
        int previousEnd = 0;
        for (int[] segment : segments) {
            if (segment.length != 2 || segment[0] < previousEnd || segment[0] < 0
                    || segment[1] > 24 * 3600 || segment[0] >= segment[1]) {
                throw new IllegalArgumentException("intervals must be ordered and within one day");
            }
            previousEnd = segment[1];
        }
    }

    public static DaySchedule fromJson(JSONObject object) {
        if (object == null) throw new IllegalArgumentException("day schedule must be an object");
        JSONArray array = object.optJSONArray("segments");
        if (array == null) throw new IllegalArgumentException("segments required");
        int[][] segments = new int[array.length()][];
        for (int index = 0; index < segments.length; index++) {
            JSONObject segment = array.optJSONObject(index);
            // Values must be JSON numbers; a numeric string such as "3600" is rejected rather than
            // converted.
            if (segment == null || !(segment.opt("startSecond") instanceof Number)
                    || !(segment.opt("endSecond") instanceof Number)) {
                throw new IllegalArgumentException("integer interval required");
            }
            double startValue = segment.optDouble("startSecond", -1);
            double endValue = segment.optDouble("endSecond", -1);
            // Fractional seconds such as 3600.5 fail the rint check. The range is checked here
            // before the int cast, and ordering is left to the constructor.
            if (startValue != Math.rint(startValue) || endValue != Math.rint(endValue)
                    || !Double.isFinite(startValue) || !Double.isFinite(endValue)
                    || startValue < 0 || endValue > 24 * 3600.0) {
                throw new IllegalArgumentException("integer interval required");
            }
            segments[index] = new int[]{(int) startValue, (int) endValue};
        }
        // A missing mode becomes an empty string, which the constructor rejects; a missing
        // salaryEffect defaults to none.
        return new DaySchedule(
                object.optString("mode", ""), object.optString("salaryEffect", "none"),
                segments);
    }

    public final int[][] intervalsFor(PlanStore settings) {
        if ("rest".equals(mode)) return new int[][]{};
        if ("morning".equals(mode)) return new int[][]{{settings.shiftStart1, settings.shiftEnd1}};
        if ("afternoon".equals(mode)) return new int[][]{{settings.shiftStart2, settings.shiftEnd2}};
        // Work mode returns the recurring shift ranges from settings, so its result follows any
        // change to those settings.
        if ("work".equals(mode)) return settings.defaultShiftRanges;
        return segments;
    }

    public final JSONObject toJson() {
        try {
            JSONObject object = new JSONObject()
                    .put("mode", mode)
                    .put("salaryEffect", salaryEffect);
            JSONArray array = new JSONArray();
            for (int[] segment : segments) {
                array.put(new JSONObject()
                        .put("startSecond", segment[0])
                        .put("endSecond", segment[1]));
            }
            return object.put("segments", array);
        } catch (Exception error) {
            // JSON write failures are rethrown unchecked, so callers need not handle a checked
            // exception.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Share of a working day this schedule counts for; a custom schedule is
     * measured against the whole recurring shift, capped at 1.
     */
    public final double coverageRatio(PlanStore settings) {
        if ("rest".equals(mode)) return 0;
        if ("work".equals(mode)) return 1;
        if (!"custom".equals(mode)) {
            // morning/afternoon count as half a day.
            return 0.5;
        }
        // Example: recurring shifts totalling 28800 seconds and a custom 09:00–12:00 segment
        // (10800 seconds) give 0.375. Custom segments longer than the shifts are capped at 1.
        int denominator = ScheduleStore.totalSeconds(settings.defaultShiftRanges);
        if (denominator <= 0) {
            throw new IllegalArgumentException("recurring duration must be positive");
        }
        double ratio = (double) ScheduleStore.totalSeconds(segments) / denominator;
        return Math.min(1, ratio);
    }
}
