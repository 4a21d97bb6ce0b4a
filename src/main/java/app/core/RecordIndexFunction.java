package app.core;

import java.util.function.ToIntFunction;

/**
 * Key extractor for ordering by sortOrderHint. Non-Stage input throws ClassCastException.
 */
public final class RecordIndexFunction implements ToIntFunction {
    @Override
    public final int applyAsInt(Object object) {
        return ((Stage) object).sortOrderHint;
    }
}
