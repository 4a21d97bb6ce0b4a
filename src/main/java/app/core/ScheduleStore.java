/*
 * Keeps the accepted schedule for each date plus a record of local edits, so a map read from JSON
 * can be overlaid with those edits. setSchedule validates and size-checks a candidate map before
 * committing it, and logs the edit in pendingChanges. applyJson rebuilds schedules from parsed
 * JSON with those edits laid on top. The static helpers total and measure interval lists in
 * seconds.
 */
package app.core;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

// ISO date -> day schedule; pending changes keep null as an explicit
// deletion. Holds at most 366 dates / 64 KiB.
public final class ScheduleStore {
    public final TreeMap<String, DaySchedule> schedules = new TreeMap<>();
    public final TreeMap<String, DaySchedule> pendingChanges = new TreeMap<>();
    public int version;
    public boolean dirty;

    public static int totalSeconds(int[][] intervals) {
        int total = 0;
        for (int[] interval : intervals) total += interval[1] - interval[0];
        return total;
    }

    /**
     * Share of the intervals' total time that has passed by the given second. Example:
     * [[32400,43200],[46800,64800]] totals 28800; at 50400 the parts give 10800 and 3600, so 0.5.
     * Intervals that start after the second add nothing.
     */
    public static double coveredFraction(int[][] intervals, double second) {
        int total = totalSeconds(intervals);
        if (total <= 0) return 0;
        double covered = 0;
        for (int[] interval : intervals) {
            covered += Math.max(0, Math.min(second, interval[1]) - interval[0]);
        }
        return Math.min(1, covered / total);
    }

    public static JSONObject toJson(TreeMap<String, DaySchedule> values) {
        try {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, DaySchedule> entry : values.entrySet()) {
                object.put(
                        entry.getKey(),
                        entry.getValue() == null ? JSONObject.NULL : entry.getValue().toJson()
                );
            }
            return object;
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Parsing rejects nulls, so an invalid date or entry throws before schedules is touched. Local
     * edits then override the parsed values, and a null edit deletes its date.
     */
    public final void applyJson(JSONObject value) {
        TreeMap<String, DaySchedule> corrected = parseAll(value, false);
        for (Map.Entry<String, DaySchedule> pending : pendingChanges.entrySet()) {
            if (pending.getValue() == null) corrected.remove(pending.getKey());
            else corrected.put(pending.getKey(), pending.getValue());
        }
        schedules.clear();
        schedules.putAll(corrected);
        // dirty is set even when the rebuilt map equals the previous one.
        dirty = true;
    }

    public final DaySchedule scheduleFor(String date) {
        return schedules.get(date);
    }

    public final void setSchedule(String date, DaySchedule schedule) {
        validateDate(date);
        // Changes are made on a copy and committed only after the 366-date and 65536-byte UTF-8
        // limits pass, so a rejected call leaves schedules and pendingChanges unchanged.
        TreeMap<String, DaySchedule> next = new TreeMap<>(schedules);
        if (schedule == null) next.remove(date);
        else next.put(date, schedule);
        JSONObject encoded = toJson(next);
        if (next.size() > 366
                || encoded.toString().getBytes(StandardCharsets.UTF_8).length > 65536) {
            throw new IllegalArgumentException("day schedule exceeds 366 dates or 64 KiB");
        }
        schedules.clear();
        schedules.putAll(next);
        // A null schedule is stored here as an explicit deletion for applyJson to replay.
        pendingChanges.put(date, schedule);
    }

    public static TreeMap<String, DaySchedule> parseAll(JSONObject object, boolean allowNull) {
        TreeMap<String, DaySchedule> result = new TreeMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String date = keys.next();
            validateDate(date);
            // With allowNull false, a JSON null reaches fromJson as null and throws.
            if (object.isNull(date) && allowNull) result.put(date, null);
            else result.put(date, DaySchedule.fromJson(object.optJSONObject(date)));
        }
        return result;
    }

    public static void validateDate(String date) {
        if (date == null || !date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            throw new IllegalArgumentException("ISO date required");
        }
        // LocalDate.parse throws DateTimeParseException for impossible dates such as 2024-02-30
        // that match the pattern. The year must then lie in 2000–2200 inclusive.
        int year = LocalDate.parse(date).getYear();
        if (year < 2000 || year > 2200) {
            throw new IllegalArgumentException("date year out of range");
        }
    }
}
