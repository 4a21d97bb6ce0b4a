package fun.welnotix.moyumaster;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

import app.core.SessionManager;
import stubs.AndroidKeyStoreStandIn;

/**
 * The app's start in its host: launches MainActivity under Robolectric, lets the main looper run
 * a few seconds, writes target/start.png and prints the texts on screen. Run it with
 * `mvn -q test -Dtest=AppStart` (add -Dstart.loggedIn=true to start from a saved logged-in state,
 * and -Dstart.page=1 or 2 for the salary or the more page).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        if (Boolean.getBoolean("start.loggedIn")) StartTest.saveLoggedInState();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(3));
        // -Dstart.page=1 or 2 shows the salary or the more page (logged in).
        if (Integer.getInteger("start.page", 0) > 0 && activity.apiClient != null) {
            activity.switchPage(Integer.getInteger("start.page"));
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(2));
        }
        File png = Screens.png(activity, "start.png");
        System.out.println("screen: " + png.getAbsolutePath()
                + (SessionManager.state.holidayTableEnabled ? " (logged in)" : " (logged out)"));
        for (String text : Screens.texts(activity)) System.out.println("  " + text);
    }
}
