/*
 * Foreground service that keeps an ongoing status-bar notification showing today's earnings, net
 * amount and work-day progress, all read from SessionManager.state. onCreate replaces older
 * channels and enters the foreground with a placeholder. It then initializes SessionManager; if
 * that throws, running stays false and every later start command just stops the service. A start
 * command sets strictMode, cancels older notification ids, posts the computed notification and
 * schedules the ticker. ACTION_STOP clears strictMode and stops the service.
 */
package fun.welnotix.moyumaster;

import app.core.PeriodicTask;
import app.core.PlanStore;
import app.core.ScheduleStore;
import app.core.SessionManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;

public final class EarningsStatusService extends Service {
    /**
     * Before this channel is created, onCreate deletes the channels listed in channelIds.
     */
    private static final String CHANNEL_ID = "earnings_status_v3";
    /**
     * Package-visible because UpdatePackageReplacedReceiver sends it. Any action other than
     * ACTION_STOP is handled as a start.
     */
    static final String ACTION_START = "fun.welnotix.earningsdashboard.action.START_STATUS";
    private static final String ACTION_STOP = "fun.welnotix.earningsdashboard.action.STOP_STATUS";
    private static final int NOTIFICATION_ID = 20260709;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PeriodicTask ticker = new PeriodicTask(this, 0);
    /**
     * Set only after SessionManager.init succeeds in onCreate. onStartCommand refuses to run while
     * it is false.
     */
    public boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            for (String channelId : channelIds) {
                manager.deleteNotificationChannel(channelId);
            }
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "摸鱼状态栏",
                NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("显示今日工作进度、今日已赚和今日提成");
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        PendingIntent intent = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_mask_v3)
            .setContentTitle("摸鱼大师")
            .setContentText("正在读取本地数据")
            .setContentIntent(intent)
            .setOngoing(true)
            .build();
        // Entering the foreground before initialization means startForeground is still called
        // promptly, as startForegroundService requires, even if init then fails.
        startForeground(NOTIFICATION_ID, notification);
        try {
            SessionManager.init(this);
            running = true;
        } catch (RuntimeException e) {
            handler.removeCallbacks(ticker);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        // Older notification ids are cancelled only once initialization has succeeded.
        NotificationManager oldManager = getSystemService(NotificationManager.class);
        if (oldManager != null) {
            for (int oldId : notificationIds) {
                oldManager.cancel(oldId);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running) {
            handler.removeCallbacks(ticker);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent, as delivered when the system recreates a sticky service, is treated as a
        // start.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            // Clearing strictMode records that the status bar is off.
            // UpdatePackageReplacedReceiver reads this flag to decide whether to restart the
            // service after an update.
            SessionManager.state.strictMode = false;
            SessionManager.refresh();
            handler.removeCallbacks(ticker);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        SessionManager.state.strictMode = true;
        SessionManager.refresh();
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            for (int id : notificationIds) {
                manager.cancel(id);
            }
        }
        startForeground(NOTIFICATION_ID, buildNotification());
        // Removing the ticker before posting it keeps at most one pending tick when start commands
        // repeat.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, 3000L);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(ticker);
        super.onDestroy();
    }

    public Notification buildNotification() {
        PlanStore state = SessionManager.state;
        Calendar calendar = Calendar.getInstance(PlanStore.shanghaiZone, Locale.CHINA);
        // Local time in the Shanghai zone is converted to seconds since midnight before display
        // adjustment, e.g. 09:30:15 gives 9*3600 + 30*60 + 15 = 34215.
        double seconds = state.displaySeconds(calendar.get(Calendar.HOUR_OF_DAY) * 3600
            + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND));
        double progress;
        if (state.defaultRatesEnabled) {
            progress = ScheduleStore.coveredFraction(state.scheduleRanges(), seconds);
        } else {
            String dateKey = PlanStore.formatDateOffset(0);
            progress = state.rules.scheduleFor(dateKey) == null ? 0
                : ScheduleStore.coveredFraction(state.scheduleRanges(), seconds);
        }
        // The percentage is rounded, e.g. a progress of 0.456 gives 46. Only the progress bar
        // clamps it to 0..100; the text label shows it unclamped.
        int percent = (int) Math.round(progress * 100);
        double workEarnings = state.workDayIncome(seconds);
        // The total is work-day income plus todayIncome. The details line recomputes both parts
        // with the same calls.
        double income = workEarnings + state.todayIncome();
        double work = state.workDayIncome(seconds);
        double provident = state.todayIncome();
        double withheld = state.leaveOnDay(PlanStore.monthTodayOfMonth());
        // Net amount never goes below zero, e.g. income 100 with 150 withheld shows 0.
        double takeHome = Math.max(0, income - withheld);
        String title = "今日已赚 " + PlanStore.formatMoney(income);
        String text = "净额 " + PlanStore.formatMoney(takeHome) + " · 进度 " + percent + "%";
        String details = "工资 " + PlanStore.formatMoney(work)
            + " · 提成 " + PlanStore.formatMoney(provident)
            + " · 扣款 " + PlanStore.formatMoney(withheld);

        RemoteViews collapsed = new RemoteViews(getPackageName(),
            R.layout.notification_earnings_status);
        collapsed.setTextViewText(R.id.notification_title, title);
        collapsed.setTextViewText(R.id.notification_progress_text, percent + "%");
        collapsed.setTextViewText(R.id.notification_detail, text);
        collapsed.setTextViewText(R.id.notification_detail_extra, details);
        collapsed.setProgressBar(R.id.notification_progress, 100, Math.max(0, Math.min(100, percent)),
            false);

        Intent tapIntent = new Intent(this, MainActivity.class);
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_mask_v3)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setCustomContentView(collapsed)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false);
        builder.setColor(Color.rgb(210, 73, 57));
        return builder.build();
    }

    /**
     * Older channel ids that are deleted on each onCreate.
     */
    public static final String[] channelIds = {
        "earnings_status",
        "earnings_status_v2"
    };

    /**
     * Older notification ids that are cancelled after init and on every start command.
     */
    public static final int[] notificationIds = {
        20260704,
        20260707,
        20260708
    };

}
