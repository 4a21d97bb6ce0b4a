/*
 * Reads a day-schedule editor into a DaySchedule: the mode from the checked button's tag, up to
 * four time ranges in custom mode, and a salary override choice. Parsing errors are not caught
 * here; ClickHandler2 turns a RuntimeException into an inline message.
 */
package app.core;

import android.widget.EditText;
import android.widget.RadioGroup;

import fun.welnotix.moyumaster.MainActivity;
import fun.welnotix.moyumaster.R;

import java.util.ArrayList;
import java.util.function.Supplier;

public final class ScheduleSupplier implements Supplier {

    public final RadioGroup modeGroup;
    public final EditText[] startInputs;
    public final EditText[] endInputs;
    public final RadioGroup overrideGroup;

    public ScheduleSupplier(RadioGroup modeGroup, EditText[] startInputs, EditText[] endInputs, RadioGroup overrideGroup) {
        this.modeGroup = modeGroup;
        this.startInputs = startInputs;
        this.endInputs = endInputs;
        this.overrideGroup = overrideGroup;
    }

    @Override
    public Object get() {
        // Needs a checked button with a String tag; with none checked, the id is -1, the lookup
        // returns null and getTag throws.
        String type = (String) modeGroup.findViewById(modeGroup.getCheckedRadioButtonId()).getTag();
        ArrayList<int[]> ranges = new ArrayList<>();
        if ("custom".equals(type)) {
            // Exactly four rows are read, so both arrays need at least four fields.
            for (int i = 0; i < 4; i++) {
                String start = startInputs[i].getText().toString().trim();
                String end = endInputs[i].getText().toString().trim();
                // A row with both ends blank is skipped, but one blank end still adds the row, and
                // the empty text goes to parseTimeOfDay; the flag is false for start times and
                // true for end times.
                if (!start.isEmpty() || !end.isEmpty())
                    ranges.add(new int[]{MainActivity.parseTimeOfDay(start, false),
                            MainActivity.parseTimeOfDay(end, true)});
            }
        }
        // Any other selection, or none, gives "none".
        String override = overrideGroup.getCheckedRadioButtonId() == R.id.override_salary_proportional
                ? "proportional" : "none";
        return new DaySchedule(type, override, ranges.toArray(new int[0][]));
    }
}
