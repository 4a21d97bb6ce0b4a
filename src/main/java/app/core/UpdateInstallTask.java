/*
 * Drives an update through download and install, with the step chosen by kind. Kind 0 is the
 * background work: it makes an "updates" cache folder, checks free space, downloads the APK named
 * by its SHA-256, verifies it, stores the pending version code and launches the installer. It
 * posts kind 1 to the main handler after the download and kind 2 after the launch. Kind 1 moves
 * the state to status 8 with full byte counts, and kind 2 moves status 8 to 10 with a prompt to
 * confirm the system dialog. Any UpdateException is posted as a UiTask.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.File;
import java.util.List;

public final class UpdateInstallTask implements Runnable {
    public final int kind;
    public final AppUpdater service;
    public final UpdateManifest request;
    public final UpdatePackage result;

    public UpdateInstallTask(AppUpdater appUpdater, UpdateManifest updateManifest, UpdatePackage progressInfo, int i) {
        this.kind = i;
        this.service = appUpdater;
        this.request = updateManifest;
        this.result = progressInfo;
    }

        @Override // java.lang.Runnable
        public final void run() {
            switch (this.kind) {
                case 0:
                    AppUpdater appUpdater = this.service;
                    Handler handler = appUpdater.mainHandler;
                    Context context = appUpdater.context;
                    UpdateManifest updateManifest = this.request;
                    try {
                        File file = new File(context.getCacheDir(), "updates");
                        // isDirectory is tested first because mkdirs returns false for a folder
                        // that already exists.
                        if (file.isDirectory() || file.mkdirs()) {
                            long j = updateManifest.versionCode;
                            // The cached file is named by the hash, so an existing copy of the
                            // same package lowers the space test. For a 50 MiB APK, the test needs
                            // 164 MiB free without that copy and 114 MiB with it.
                            File file2 = new File(file, updateManifest.sha256 + ".apk");
                            // Room for the download (twice if no copy exists yet) plus 64 MiB headroom
                            if (file.getUsableSpace() >= updateManifest.apkBytes * (file2.isFile() ? 1L : 2L) + 67108864L) {
                                File download = appUpdater.versionHelper.download(updateManifest.sha256, updateManifest.apkBytes, file, new ProgressReporter(appUpdater, updateManifest, this.result), new ValueHolder(appUpdater));
                                // Kind 1 is posted as soon as the download returns, before
                                // verification, so the UI shows the full size even if verification
                                // then fails.
                                handler.post(new UpdateInstallTask(appUpdater, updateManifest, this.result, 1));
                                try {
                                    SyncHelper.verifyUpdatePackage(context, download, j);
                                } catch (UpdateException refused) {
                                    // A refused package is discarded, as its message says.
                                    if (refused.errorCode == 6) download.delete();
                                    throw refused;
                                }
                                // The pending version code is stored only after verification
                                // passes. commit writes it synchronously, before the installer is
                                // launched.
                                SessionManager.refresh();
                                ((SharedPreferences) appUpdater.prefs.store).edit().putLong("pending_install_code", j).commit();
                                SyncHelper.installUpdateApk(context, download);
                                // Kind 2 is posted only if installUpdateApk returns without
                                // throwing.
                                handler.post(new UpdateInstallTask(appUpdater, updateManifest, this.result, 2));
                            } else {
                                throw new UpdateException(7, "not enough space");
                            }
                        } else {
                            throw new UpdateException(7, "cannot create cache");
                        }
                    } catch (UpdateException e) {
                        // Only UpdateException is caught here, so any other exception escapes run.
                        handler.post(new UiTask(appUpdater, e, updateManifest, this.result, 7));
                    }
                    return;
                case 1:
                    AppUpdater appUpdater3 = this.service;
                    UpdateManifest updateManifest2 = this.request;
                    List entries = this.result.items;
                    // Downloaded and total bytes are both set to apkBytes, so progress reads as
                    // complete.
                    appUpdater3.applyState(appUpdater3.buildState(8, updateManifest2, entries, updateManifest2.apkBytes, updateManifest2.apkBytes, null, this.result.manual));
                    return;
                default:
                    // Kind 2 acts only while the status is still 8, so a state that changed in the
                    // meantime is not overwritten.
                    if (this.service.state.status != 8) {
                        return;
                    }
                    AppUpdater appUpdater4 = this.service;
                    UpdatePackage progressInfo = this.result;
                    UpdateManifest updateManifest3 = this.request;
                    appUpdater4.applyState(appUpdater4.buildState(10, updateManifest3, progressInfo.items, updateManifest3.apkBytes, updateManifest3.apkBytes, "已提交安装，请在系统弹窗中确认", progressInfo.manual));
                    return;
            }
        }
}
