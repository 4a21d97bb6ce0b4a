/*
 * Runs after this app's package is replaced by an update. It initializes SessionManager and
 * restarts EarningsStatusService when the stored strictMode flag shows the status bar was on,
 * ignoring any runtime failure along the way. Then, if notifications may be posted, it shows an
 * auto-cancelling notification naming the installed version that opens the app's launch activity.
 */
package fun.welnotix.moyumaster;

import app.core.SessionManager;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class UpdatePackageReplacedReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            return;
        }
        // The application context is used for init, the service start and the notification, so
        // none of them depends on the receiver's short-lived context.
        Context appContext = context.getApplicationContext();
        try {
            SessionManager.init(appContext);
            // Restart the status-bar service after an update, in case it had been active.
            if (SessionManager.state.strictMode) {
                appContext.startForegroundService(new Intent(appContext, EarningsStatusService.class)
                    .setAction(EarningsStatusService.ACTION_START));
            }
        } catch (RuntimeException ignored) {
            // Startup is best-effort.
        }
        // On API 33 and later POST_NOTIFICATIONS is a runtime permission. Without it, only the
        // service restart above takes place.
        if (Build.VERSION.SDK_INT >= 33
            && appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Intent launchIntent = appContext.getPackageManager()
            .getLaunchIntentForPackage(appContext.getPackageName());
        NotificationManager manager =
            (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (launchIntent == null || manager == null) {
            return;
        }
        manager.createNotificationChannel(new NotificationChannel(
            "app_update", "软件更新", NotificationManager.IMPORTANCE_DEFAULT));
        // Fallback text used when versionName is null or the package lookup fails.
        String version = "新版本";
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(
                appContext.getPackageName(), 0);
            if (info.versionName != null) version = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(20261002, new Notification.Builder(
            appContext, "app_update")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("摸鱼大师已更新")
            .setContentText("已更新到 " + version + "，点按打开")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setTimeoutAfter(10 * 60 * 1000L)
            .build());
    }
}
