package fun.welnotix.moyumaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import app.core.DashboardDatabase;
import app.core.DaySchedule;
import app.core.HomeView;
import app.core.PlanStore;
import app.core.SessionManager;
import stubs.AndroidKeyStoreStandIn;

/** The start: logged out it shows the login page; a saved logged-in state opens the home page. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /** Logs the saved state in with a known pay and shifts, saves it, and restarts the session from the database. */
    static void saveLoggedInState() {
        restart();
        PlanStore state = SessionManager.state;
        state.loggedIn = true;
        state.userId = "user-1";
        state.accessToken = "access-token";
        state.refreshToken = "refresh-token";
        state.deviceSessionId = "device-session-1";
        state.displayName = "测试员";
        state.baseIncome = 8800.0;
        state.bonusEnabled = true;
        state.bonusAmount = 400.0;
        state.setShiftTimes(9 * 3600, 12 * 3600, 13 * 3600, 18 * 3600);
        // Today is a work day whatever the weekday.
        state.rules.setSchedule(PlanStore.formatDateOffset(0), new DaySchedule("work", "none", new int[0][]));
        SessionManager.refresh();
        // The in-memory store is forgotten and loaded again from the database.
        state.loggedIn = false;
        state.baseIncome = 0.0;
        state.bonusEnabled = false;
        state.setShiftTimes(8 * 3600, 11 * 3600, 12 * 3600, 17 * 3600);
        restart();
    }

    /** A process restart as far as the session goes: the database is closed and loaded again. */
    static void restart() {
        AndroidKeyStoreStandIn.install();
        if (SessionManager.database != null) SessionManager.database.close();
        SessionManager.database = null;
        SessionManager.initialized = false;
        SessionManager.init(RuntimeEnvironment.getApplication());
    }

    @Before
    public void animationsOff() {
        Ui.animationsOff();
    }

    @Test
    public void loggedOutStartShowsLoginPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertTrue(SessionManager.initialized);
        assertFalse(SessionManager.state.loggedIn);
        assertNotNull(activity.drawerLayout);
        assertEquals(null, activity.adapter);
        assertTrue(Screens.texts(activity).contains("登录 / 注册"));
    }

    @Test
    public void savedLoggedInStateReloadsAndShowsTodaysFigures() {
        saveLoggedInState();
        PlanStore state = SessionManager.state;
        assertTrue(state.loggedIn);
        assertEquals(8800.0, state.baseIncome, 0.0);
        assertEquals(13 * 3600, state.shiftStart2);

        PlanStore fresh = new PlanStore();
        DashboardDatabase db = new DashboardDatabase(RuntimeEnvironment.getApplication());
        db.loadState(fresh);
        db.close();
        assertTrue(fresh.loggedIn);
        assertEquals("access-token", fresh.accessToken);
        assertTrue(fresh.bonusEnabled);
        assertEquals(400.0, fresh.bonusAmount, 0.0);
        assertEquals(18 * 3600, fresh.shiftEnd2);

        // The simulated clock (memory only) puts the home page mid-shift whatever the hour.
        state.workMode = 2;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(2));
        HomeView home = activity.adapter;
        assertNotNull(home);
        assertEquals(null, activity.drawerLayout);
        List<String> texts = Screens.texts(activity);
        assertTrue(texts.toString(), texts.contains("目标 " + PlanStore.formatMoney(state.baseDailyRate())));
        assertTrue(state.baseDailyRate() > 0);
        String income = home.incomeView.getText().toString();
        assertTrue(income, income.startsWith("¥"));
    }
}
