/*
 * Receives PackageInstaller status broadcasts for the UPDATE_INSTALL_STATUS action and forwards
 * each result to the AppUpdater singleton through onInstallResult. When the installer needs user
 * confirmation, the receiver launches the system's confirmation intent as a new task. If that
 * launch throws, it instead posts a notification that opens the same intent. A missing
 * confirmation intent is reported as STATUS_FAILURE with a message.
 */
package fun.welnotix.moyumaster;

import app.core.AppUpdater;
import app.core.IntentExtras;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || !"fun.welnotix.moyumaster.action.UPDATE_INSTALL_STATUS".equals(intent.getAction())) {return;}
        // A missing status extra counts as STATUS_FAILURE.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        AppUpdater updater = AppUpdater.getInstance(context);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // On API 33 and later the confirmation intent is read through
            // IntentExtras.getParcelableIntent. Earlier releases read EXTRA_INTENT with the
            // untyped getParcelableExtra.
            Intent confirm = Build.VERSION.SDK_INT >= 33
                ? (Intent) IntentExtras.getParcelableIntent(intent)
                : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) {
                updater.onInstallResult(PackageInstaller.STATUS_FAILURE, "系统没有给出安装确认界面");
                return;
            }
            // NEW_TASK is needed because a receiver's context is not an activity.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(confirm);
                // The pending status is reported without a message, both here and after the
                // notification fallback.
                updater.onInstallResult(status, null);
            } catch (RuntimeException e) {
                // The confirmation screen could not be opened directly, so offer it through a notification.
                NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    // The "app_update" channel is shared with UpdatePackageReplacedReceiver, which
                    // uses notification id 20261002 instead of 20261001.
                    manager.createNotificationChannel(new NotificationChannel(
                        "app_update", "软件更新", NotificationManager.IMPORTANCE_DEFAULT));
                    PendingIntent pi = PendingIntent.getActivity(context, 0, confirm,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    manager.notify(20261001, new Notification.Builder(
                        context, "app_update")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle("摸鱼大师更新已准备好")
                        .setContentText("点按确认安装")
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .build());
                }
                updater.onInstallResult(status, null);
            }
            return;
        }
        // Every other status is forwarded together with the installer's message, which may be
        // null.
        updater.onInstallResult(status, message);
    }
}
