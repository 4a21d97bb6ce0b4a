package fun.welnotix.moyumaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

import app.core.PlanStore;
import app.core.SessionManager;
import app.core.SyncHelper;
import stubs.AndroidKeyStoreStandIn;
import stubs.StandInServer;

/**
 * The app's start in its host: runs the stand-in server on loopback and points the app's server
 * setting at it, launches MainActivity under Robolectric with animations off, lets the main looper
 * run a few seconds, writes target/start.png and prints the texts on screen. Run it with
 * `mvn -q test -Dtest=AppStart` (add -Dstart.loggedIn=true to start logged in, with a known pay
 * and shifts, and -Dstart.page=1 or 2 for the salary or the more page).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Ui.animationsOff();
        AndroidKeyStoreStandIn.install();
        StandInServer server = StandInServer.start();
        try {
            PlanStore state = SessionManager.state;
            state.serverUrl = server.url();
            if (Boolean.getBoolean("start.loggedIn")) {
                server.addUser("13800000000", "moyu2026", "摸鱼测试");
                SyncHelper.loginAndSwitchAccount(SessionManager.currentSession(), "13800000000", "moyu2026",
                        MainActivity.deviceName(), "2.0.4");
                state.baseIncome = 8800.0;
                state.setShiftTimes(9 * 3600, 12 * 3600, 13 * 3600, 18 * 3600);
            }
            SessionManager.refresh();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(3));
            if (Integer.getInteger("start.page", 0) > 0 && activity.apiClient != null) {
                activity.switchPage(Integer.getInteger("start.page"));
                ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(2));
            }
            File png = Screens.png(activity, "start.png");
            System.out.println("server: " + server.url() + ", screen: " + png.getAbsolutePath()
                    + (state.loggedIn ? " (logged in)" : " (logged out)"));
            for (String text : Screens.texts(activity)) System.out.println("  " + text);
        } finally {
            server.stop();
        }
    }
}
