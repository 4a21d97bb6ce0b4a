/*
 * Matches a RequestRecord against a RecoverTask: true when the record's requestId equals the
 * task's sourceTaskId, or, for a restore task only, when the record has no response and its
 * request's localId equals the given localId.
 */
package app.core;

import java.util.function.Predicate;

public final class RestoreEntryPredicate implements Predicate {
    public final RecoverTask task;
    public final String localId;

    public RestoreEntryPredicate(final RecoverTask task, final String localId) {
        this.task = task;
        this.localId = localId;
    }

    @Override
    public final boolean test(final Object o) {
        final RequestRecord requestRecord = (RequestRecord)o;
        return requestRecord.requestId.equals(this.task.sourceTaskId) || ("restore".equals(this.task.type) && requestRecord.response == null && this.localId.equals(requestRecord.request.optString("localId")));
    }
}
