package app.core;

import java.util.List;

/**
 * One immutable updater state (see AppUpdater): the status, the manifest it refers to (null when
 * there is none), the newer releases to list, the installed versionName, the download progress in
 * bytes, an optional message and whether the user started the check.
 */
public final class UpdatePackage {
    public final int status;
    public final UpdateManifest manifest;
    public final List<ReleaseEntry> items;
    public final String versionName;
    public final long done;
    public final long total;
    public final String message;
    public final boolean manual;

    public UpdatePackage(int status, UpdateManifest manifest, List<ReleaseEntry> items, String versionName,
                         long done, long total, String message, boolean manual) {
        this.status = status;
        this.manifest = manifest;
        this.items = items;
        this.versionName = versionName;
        this.done = done;
        this.total = total;
        this.message = message;
        this.manual = manual;
    }
}
