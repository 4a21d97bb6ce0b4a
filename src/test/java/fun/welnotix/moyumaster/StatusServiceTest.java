/*
 * Exercises EarningsStatusService together with MainActivity and UpdatePackageReplacedReceiver:
 * the status-bar switch in the salary dialog, the notification permission result, the
 * notification's figures, its three-second refresh, the tap back to the home page and the restart
 * after a package update. Each test starts logged in through StartTest with pay 8800, bonus 400
 * and shifts 9–12 and 13–18. The stored strictMode flag acts as the switch. Services are driven by
 * hand through ServiceController with the intents MainActivity started, and notifications are read
 * from the shadow NotificationManager by id.
 */
package fun.welnotix.moyumaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.core.ActionClickListener2;
import app.core.PlanStore;
import app.core.SessionManager;

/** The status-bar service: the salary settings' switch, the 3 s notification, the tap, and the restart after an update. */
@RunWith(RobolectricTestRunner.class)
public class StatusServiceTest {
    /**
     * The runtime permission the activity asks for before starting the service.
     */
    private static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";
    private Application app;
    private NotificationManager manager;
    private PlanStore state;

    @Before
    public void setUp() {
        Ui.animationsOff();
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
        // The simulated clock is memory only and blocks saving, so a test's setting must not reach the next one.
        SessionManager.state.workMode = 0;
        StartTest.saveLoggedInState();
        state = SessionManager.state;
    }

    @Test
    public void switchOnAsksPermissionAndPostsTodaysFigures() {
        // The simulated clock (memory only) puts the time at 10:30: 1.5 h of the 8 h shift (9–12, 13–18).
        state.workMode = 2;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking 未开启 turns the switch on and saves, which stores strictMode and asks for the
        // permission.
        flipStatusBarMode(activity, "未开启");
        assertTrue(state.strictMode);
        assertEquals(304, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(NOTIFY);
        // Plays the system's grant result back into the activity, which then starts the service
        // with ACTION_START.
        activity.onRequestPermissionsResult(304, new String[]{NOTIFY}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(EarningsStatusService.ACTION_START, start.getAction());
        // The service is built from the exact intent the activity started, then created and given
        // one start command.
        ServiceController<EarningsStatusService> service = Robolectric.buildService(EarningsStatusService.class, start).create().startCommand(0, 1);

        Notification posted = shadowOf(manager).getNotification(20260709);
        // Daily rate times 1.5 of 8 worked hours.
        String wage = PlanStore.formatMoney(state.baseDailyRate() * 1.5 / 8);
        // The custom layout is inflated so each text can be read by id.
        View views = posted.contentView.apply(app, null);
        assertEquals("今日已赚 " + wage, text(views, R.id.notification_title));
        // 1.5 / 8 is 18.75%, shown rounded as 19%.
        assertEquals("19%", text(views, R.id.notification_progress_text));
        assertEquals("净额 " + wage + " · 进度 19%", text(views, R.id.notification_detail));
        // No commission or deduction exists in this state, so both are ¥0.00.
        assertEquals("工资 " + wage + " · 提成 ¥0.00 · 扣款 ¥0.00", text(views, R.id.notification_detail_extra));
        // The home page shows the same wage at the same time.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
        // The home page, after a second of looper time, must agree with the notification.
        String subtitle = activity.adapter.subtitleView.getText().toString();
        assertTrue(subtitle, subtitle.startsWith("今日工资 " + wage + " · 今日提成 ¥0.00"));
        service.destroy();
    }

    @Test
    public void refusedNotificationsGiveToastAndStartNothing() {
        state.strictMode = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the mode on, a denial gives a toast and starts no service.
        activity.onRequestPermissionsResult(304, new String[]{NOTIFY}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("未允许通知，状态栏不会显示今日收入", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchOffStopsServiceAndRemovesNotification() {
        shadowOf(app).grantPermissions(NOTIFY);
        state.strictMode = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<EarningsStatusService> service = Robolectric.buildService(EarningsStatusService.class,
                new Intent(app, EarningsStatusService.class).setAction(EarningsStatusService.ACTION_START)).create().startCommand(0, 1);
        assertNotNull(shadowOf(manager).getNotification(20260709));
        // Clicking 已开启 turns the switch off and saves, which sends a stop intent.
        flipStatusBarMode(activity, "已开启");
        Intent stop = shadowOf(app).getNextStartedService();
        // The stop intent is delivered to the running service, which removes its notification and
        // stops itself.
        service.withIntent(stop).startCommand(0, 2);
        assertNull(shadowOf(manager).getNotification(20260709));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(state.strictMode);
    }

    @Test
    public void tickerRefreshesEveryThreeSecondsAndStopsWhenModeTurnedOffElsewhere() {
        state.workMode = 2;
        ServiceController<EarningsStatusService> service = Robolectric.buildService(EarningsStatusService.class).create().startCommand(0, 1);
        // A null intent (sticky restart) counts as a start.
        assertTrue(state.strictMode);
        // Zero pay and no bonus make the next refresh show ¥0.00.
        state.baseIncome = 0;
        state.bonusEnabled = false;
        // Three seconds of looper time let one refresh run.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(3));
        assertEquals("今日已赚 ¥0.00", shadowOf(manager).getNotification(20260709).extras.getString(Notification.EXTRA_TITLE));
        // The flag is cleared in the store, not through the dialog; the next tick notices it,
        // stops the service and removes the notification.
        state.strictMode = false;
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(manager).getNotification(20260709));
    }

    @Test
    public void tapOpensHomePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Opening tab 2 sets busyState 2, so the return to 0 below shows the tap's effect.
        activity.showTab(2);
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertEquals(2, activity.busyState);
        EarningsStatusService service = Robolectric.buildService(EarningsStatusService.class).create().get();
        // Reads the intent saved in the notification's PendingIntent.
        Intent tap = shadowOf(service.buildNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());
        // Delivers the tap to the existing activity, which switches back to the home page.
        controller.newIntent(tap);
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertEquals(0, activity.busyState);
        assertNotNull(activity.adapter);
    }

    @Test
    public void receiverRestartsServiceOnlyWhenModeWasOn() {
        shadowOf(app).grantPermissions(NOTIFY);
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
        // The saved state has the mode off, so the first broadcast starts nothing.
        new UpdatePackageReplacedReceiver().onReceive(app, replaced);
        assertNull(shadowOf(app).getNextStartedService());
        state.strictMode = true;
        // refresh and restart write the flag and reload it from the database, as a real process
        // restart after an update would.
        SessionManager.refresh();
        StartTest.restart();
        new UpdatePackageReplacedReceiver().onReceive(app, replaced);
        assertEquals(EarningsStatusService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        // The update notice, id 20261002, must start with 已更新到 and hold no null version text.
        String notice = shadowOf(manager).getNotification(20261002).extras.getString(Notification.EXTRA_TEXT);
        assertTrue(notice, notice.startsWith("已更新到 ") && !notice.contains("null"));
    }

    /** Opens the salary timing card (listener 16 of the more page), flips the status-bar switch and saves. */
    private static void flipStatusBarMode(MainActivity activity, String shown) {
        // The card is the activity's active dialog, and both clicks act on it without idling the
        // looper.
        new ActionClickListener2(activity, 16).onClick(null);
        View card = activity.activeDialog.getWindow().getDecorView();
        find(card, shown).performClick();
        find(card, "保存").performClick();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given one; null when none
     * matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(View views, int id) {
        // Throws if the id is missing or not a TextView.
        return ((TextView) views.findViewById(id)).getText().toString();
    }
}
