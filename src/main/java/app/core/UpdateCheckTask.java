/*
 * Applies one download progress update to AppUpdater's state, but only while the updater is still
 * in status 7. It rebuilds that state with the same manifest, the package items, the new
 * downloaded and total byte counts, no message and the package's manual flag. Progress that
 * arrives after the status has left 7 is dropped.
 */
package app.core;

import java.util.List;

public final class UpdateCheckTask implements Runnable {
    public final AppUpdater service;
    public final UpdateManifest request;
    public final UpdatePackage result;
    public final long downloadedBytes;
    public final long totalBytes;

    public UpdateCheckTask(AppUpdater appUpdater, UpdateManifest updateManifest, UpdatePackage progressInfo, long j, long j2) {
        this.service = appUpdater;
        this.request = updateManifest;
        this.result = progressInfo;
        this.downloadedBytes = j;
        this.totalBytes = j2;
    }

        @Override // java.lang.Runnable
        public final void run() {
            if (this.service.state.status != 7) {
                return;
            }
            UpdatePackage progressInfo = this.result;
            List entries = progressInfo.items;
            this.service.applyState(this.service.buildState(7, this.request, entries, this.downloadedBytes, this.totalBytes, null, progressInfo.manual));
        }
}
