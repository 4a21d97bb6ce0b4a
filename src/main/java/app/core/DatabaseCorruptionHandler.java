package app.core;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

/**
 * The exception propagates to whatever opened the database, so the open fails.
 */
public final class DatabaseCorruptionHandler implements DatabaseErrorHandler {
    @Override public final void onCorruption(SQLiteDatabase database) {
        // Fails instead of deleting the damaged database file.
        throw new IllegalStateException("local database is damaged; source retained");
    }
}
