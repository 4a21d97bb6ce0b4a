/*
 * Checks Honor device registration after login and several more-page menu actions under
 * Robolectric, against a local server started fresh for each test. start() drops session listeners
 * bound to other applications, restarts the app state, clears the session and points
 * SessionManager at the new server with one known user. login() signs that user in, and settle()
 * drains the registration worker's executor so the registry's record and the backoff times kept in
 * sync.prefs can be read at once. The menu tests fire MenuClickListener or ActionClickListener2
 * with numeric action codes, then check the dialog, intent, clipboard, toast or saved state that
 * results.
 */
package fun.welnotix.moyumaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.core.ActionClickListener2;
import app.core.DashboardDatabase;
import app.core.EventDispatcher;
import app.core.MenuClickListener;
import app.core.PlanStore;
import app.core.RegistrationSync;
import app.core.RequestContext;
import app.core.SessionManager;
import app.core.SyncHelper;
import stubs.HonorKitProviderStandIn;
import stubs.HonorRegistry;
import stubs.StandInServer;

/** Honor device registration after login, and the more page's developer tools, website, recreate, exit and closure address; then the registration's rules. */
@RunWith(RobolectricTestRunner.class)
public class HonorAndMoreTest {
    /**
     * Milliseconds in an hour, used to bound the six-hour backoff window.
     */
    private static final long HOUR = 3600_000L;
    private StandInServer server;
    private HonorRegistry registry;
    /**
     * The application's own scheduler; tests read its running flag, executor and prefs directly.
     */
    private RegistrationSync sync;
    /**
     * The id the server gave the one seeded user; registry lookups pair it with the session's
     * device id.
     */
    private String userId;

    @Before
    public void start() throws Exception {
        Ui.animationsOff();
        MoyuMasterApplication app = (MoyuMasterApplication) RuntimeEnvironment.getApplication();
        // The listeners of earlier tests' applications went with their process.
        SessionManager.listeners.removeIf(listener -> ((EventDispatcher) listener).context != app);
        StartTest.restart();
        SessionManager.clearSession(SessionManager.currentSession(), "");
        server = StandInServer.start();
        registry = HonorRegistry.of(server);
        // Every request made during the test goes to this server.
        SessionManager.state.serverUrl = server.url();
        userId = server.addUser("13800000000", "moyu2026", "摸鱼测试");
        sync = app.syncScheduler;
    }

    @After
    public void stop() {
        // Stopped after each test, so the next start() gets a new server with an empty registry.
        server.stop();
    }

    /** Logs in, which schedules the registration, and waits for it. */
    private void login() throws Exception {
        // Uses the account added in start(); the device name comes from MainActivity.
        SyncHelper.loginAndSwitchAccount(SessionManager.currentSession(), "13800000000", "moyu2026",
                MainActivity.deviceName(), "2.0.4");
        settle();
    }

    /** Waits for the registration worker, reruns included; it must let go of its running flag. */
    private void settle() throws Exception {
        // The first pass always runs, and later passes run only while running is still set, five
        // at most. Each pass queues an empty task and blocks up to 10 s for it, so the wait also
        // covers a rerun the worker queued for itself.
        for (int i = 0; i < 5 && (i == 0 || sync.running.get()); i++) sync.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        assertFalse(sync.running.get());
    }

    /** The latest next_attempt_at stored under a key containing part. */
    private long nextAttempt(String part) {
        // Starts at 0, so when no key matches, the caller's time-window check fails instead of
        // passing.
        long latest = 0;
        for (Map.Entry<String, ?> e : sync.prefs.getAll().entrySet()) {
            // Several keys can contain the part, so the largest stored value wins; the values are
            // read as Long.
            if (e.getKey().contains(part) && e.getKey().endsWith("next_attempt_at")) latest = Math.max(latest, (Long) e.getValue());
        }
        return latest;
    }

    /**
     * Depth-first search for the first TextView whose text starts with the prefix, so a label
     * followed by more text still matches; returns null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static View inDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that has already closed fails here, rather than surfacing later as a null view.
        assertTrue(dialog.isShowing());
        return find(dialog.getWindow().getDecorView(), text);
    }

    // ---- one test per job ----

    @Test
    public void anHonorDeviceRegistersItsUuidAfterLogin() throws Exception {
        // The manufacturer is set before login, so the registration that login schedules sees an
        // Honor device.
        ShadowBuild.setManufacturer("HONOR");
        HonorKitProviderStandIn provider = HonorKitProviderStandIn.install();
        login();
        // The provider's uuid is stored under the seeded user together with the device id the
        // session holds.
        assertEquals(provider.uuid, registry.uuidOf(userId, SessionManager.state.deviceId));
    }

    @Test
    public void j14TheFiveMinuteFlushRunsTheRegistrationWhileAnActivityIsStarted() throws Exception {
        // Login runs while the device is not yet an Honor and has no provider, so the login-time
        // registration makes no call; only the later flush can.
        login();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowBuild.setManufacturer("HONOR");
        HonorKitProviderStandIn provider = HonorKitProviderStandIn.install();
        // Four minutes of main-looper time falls short of the five-minute flush, so the registry
        // still has no calls.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        settle();
        assertEquals(0, registry.calls);
        // The fifth minute reaches the flush, which schedules the registration; settle() then
        // waits for it to finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        settle();
        assertEquals(provider.uuid, registry.uuidOf(userId, SessionManager.state.deviceId));
    }

    @Test
    public void developerToolsSimulateTheClock() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Action 9 opens the developer tools dialog; its 模拟午休 button sets work mode 3, and 真实时间
        // sets it back to 0.
        new MenuClickListener(activity, 9).onClick(null);
        inDialog("模拟午休").performClick();
        assertEquals(3, SessionManager.state.workMode);
        assertEquals("模拟午休", ShadowToast.getTextOfLatestToast());
        // The tools open again, showing the new clock.
        assertNotNull(inDialog("当前：模拟午休。"));
        inDialog("真实时间").performClick();
        assertEquals(0, SessionManager.state.workMode);
    }

    @Test
    public void websiteClosureAddressRecreateAndExit() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        new MenuClickListener(activity, 8).onClick(null);
        // Action 8 starts a view intent for the website rather than showing a dialog.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://updates.example/", web.getDataString());

        // Action 13 of ActionClickListener2 puts the closure address on the clipboard and shows a
        // toast.
        new ActionClickListener2(activity, 13).onClick(null);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("closure@mail.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("邮箱已复制", ShadowToast.getTextOfLatestToast());

        new MenuClickListener(activity, 7).onClick(null);
        // Idling lets the recreate that action 7 asked for complete, so the controller now holds a
        // new instance.
        ShadowLooper.idleMainLooper();
        MainActivity recreated = controller.get();
        assertTrue(recreated != activity);

        // An edit not yet saved is saved on the way out.
        SessionManager.state.baseIncome = 6600.0;
        // Action 18 finishes the activity. The check reads the value back through a new
        // DashboardDatabase into a fresh PlanStore, which proves it reached storage and not just
        // memory.
        new MenuClickListener(recreated, 18).onClick(null);
        assertTrue(recreated.isFinishing());
        PlanStore saved = new PlanStore();
        DashboardDatabase db = new DashboardDatabase(RuntimeEnvironment.getApplication());
        db.loadState(saved);
        db.close();
        assertEquals(6600.0, saved.baseIncome, 0.0);
    }

    // ---- the registration's rules ----

    @Test
    public void anotherDeviceMakesNoCall() throws Exception {
        // No manufacturer is set, so neither the provider nor the registry is asked anything.
        HonorKitProviderStandIn provider = HonorKitProviderStandIn.install();
        login();
        assertEquals(0, provider.calls);
        assertEquals(0, registry.calls);
    }

    @Test
    public void aSecondRunTheSameDayMakesNoCall() throws Exception {
        ShadowBuild.setManufacturer("HONOR");
        HonorKitProviderStandIn.install();
        login();
        // Kept so the check below can prove the refresh really issued a new token.
        String token = SessionManager.state.accessToken;
        // A token refresh keeps the account's scope, so the day's stamp still holds.
        synchronized (SyncHelper.sessionLock) {
            SyncHelper.getValidSession(RequestContext.current(), true);
        }
        assertTrue(!token.equals(SessionManager.state.accessToken));
        // A second run the same day; the count stays at one call.
        sync.requestSync();
        settle();
        assertEquals(1, registry.calls);
    }

    @Test
    public void a409BacksOffSixHours() throws Exception {
        ShadowBuild.setManufacturer("HONOR");
        HonorKitProviderStandIn.install();
        // The registry answers every call with 409 until this is reset to 0.
        registry.refuseWith = 409;
        long before = System.currentTimeMillis();
        login();
        // The backoff time is kept under the user-scoped key.
        long next = nextAttempt("_u_");
        // If login starts at time T and returns at T', the next attempt must lie between T + 6 h
        // and T' + 6 h.
        assertTrue(next >= before + 6 * HOUR && next <= System.currentTimeMillis() + 6 * HOUR);
        // With the refusal lifted, an immediate retry still falls inside the backoff. So the count
        // stays at one and no uuid is stored.
        registry.refuseWith = 0;
        sync.requestSync();
        settle();
        assertEquals(1, registry.calls);
        assertNull(registry.uuidOf(userId, SessionManager.state.deviceId));
    }

    @Test
    public void aFailedProviderCallBacksOff() throws Exception {
        // An Honor device whose kit service is missing.
        ShadowBuild.setManufacturer("HONOR");
        long before = System.currentTimeMillis();
        login();
        // This failure is kept under the provider-scoped key, not the user's.
        long next = nextAttempt("_provider_");
        // The first failure waits 60 s, give or take a quarter.
        assertTrue(next >= before + 45_000L && next <= System.currentTimeMillis() + 75_000L);
        // Installing the provider now does not help: the retry still falls inside the 60 s
        // backoff, so neither side is called.
        HonorKitProviderStandIn provider = HonorKitProviderStandIn.install();
        sync.requestSync();
        settle();
        assertEquals(0, provider.calls);
        assertEquals(0, registry.calls);
    }
}
