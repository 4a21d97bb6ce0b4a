/*
 * Predicate that matches by local id. Kind 0 matches a RequestRecord that has no response yet and
 * whose request "localId" equals the id. Any other kind matches a Task by its localId field.
 */
package app.core;

import java.util.function.Predicate;

public final class IdMatchPredicate implements Predicate {
    public final int kind;
    public final String id;

    public IdMatchPredicate(int kind, String id) {
        this.kind = kind;
        this.id = id;
    }

    @Override
    public final boolean test(Object object) {
        switch (this.kind) {
            case 0: {
                RequestRecord record = (RequestRecord) object;
                if (record.response != null) return false;
                String local = record.request.optString("localId");
                return this.id.equals(local);
            }

            default: {
                Task task = (Task) object;
                String label = task.localId;
                return this.id.equals(label);
            }
        }
    }
}
