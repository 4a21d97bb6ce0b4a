/*
 * Immutable record of one release from the update manifest: version strings, numeric code, date,
 * optional title and notes. The notes list is an unmodifiable view of the caller's list, so later
 * changes to that list still show through.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReleaseEntry {
    public final String version;
    public final String displayVersion;
    public final long versionCode;
    public final String date;
    public final String title;
    public final List notes;

    public ReleaseEntry(String version, String displayVersion, long versionCode,
                        String date, String title, ArrayList notes) {
        this.version = version;
        this.displayVersion = displayVersion;
        this.versionCode = versionCode;
        this.date = date;
        this.title = title;
        this.notes = Collections.unmodifiableList(notes);
    }
}
