package app.core;

import java.util.Comparator;
import java.util.Map;

/**
 * Kind 0 sorts Integers ascending. Kind 1 puts urgent tasks first. Kind 2 sorts map entries by
 * CaseSnapshot deletedAt, newest first. Kind 3 sorts Strings in natural order. Any other kind puts
 * the newest RequestRecord first.
 */
public final class SortComparator implements Comparator {
    public final int sortKind;

    public SortComparator(int sortKind) {
        this.sortKind = sortKind;
    }

    @Override
    public final int compare(Object arg1, Object arg2) {
        switch (this.sortKind) {
            case 0: {
                Integer in1 = (Integer) arg1;
                Integer in2 = (Integer) arg2;
                return in1.compareTo(in2);
            }

            case 1: {
                Task t1 = (Task) arg1;
                Task t2 = (Task) arg2;
                // Only urgent versus not urgent is ordered. Equal tasks compare as 0, so a stable
                // sort keeps their existing order.
                return Boolean.compare(t2.urgent, t1.urgent);
            }

            case 2: {
                Map.Entry me1 = (Map.Entry) arg1;
                Map.Entry me2 = (Map.Entry) arg2;
                return Long.compare(((CaseSnapshot) me2.getValue()).deletedAt, ((CaseSnapshot) me1.getValue()).deletedAt);
            }

            case 3: {
                return ((String) arg1).compareTo((String) arg2);
            }

            default: {
                RequestRecord r1 = (RequestRecord) arg1;
                RequestRecord r2 = (RequestRecord) arg2;
                return Long.compare(r2.timestamp, r1.timestamp);
            }
        }
    }
}
