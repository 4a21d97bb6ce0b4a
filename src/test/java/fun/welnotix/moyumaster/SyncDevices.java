package fun.welnotix.moyumaster;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.core.ActionClickListener2;
import app.core.DashboardDatabase;
import app.core.PlanStore;
import app.core.SessionManager;
import app.core.Stage;
import app.core.SyncHelper;
import app.core.Task;
import stubs.AndroidKeyStoreStandIn;
import stubs.StandInServer;

/**
 * Two (or more) installs of the app on one account, taking turns in one JVM: the running device's
 * database file is parked while another one runs, and loaded back when it runs again. A new device
 * starts from an empty store with its own device id and logs in like the login form does.
 */
final class SyncDevices {
    static final String PHONE = "13900000001", PASSWORD = "moyu2026";
    final StandInServer server;
    final MainActivity activity;
    private String current;

    SyncDevices() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = StandInServer.start();
        server.addUser(PHONE, PASSWORD, "同步测试");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Parks the running device and runs the named one; a new one logs in and pulls the snapshot. */
    void use(String name) throws Exception {
        settle();
        Context app = RuntimeEnvironment.getApplication();
        File db = app.getDatabasePath(DashboardDatabase.NAME);
        if (current != null) {
            SessionManager.database.saveState(SessionManager.state, true);
            SessionManager.database.close();
            Files.copy(db.toPath(), new File(db + "." + current).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else if (SessionManager.database != null) {
            SessionManager.database.close();
        }
        File parked = new File(db + "." + name);
        SessionManager.database = null;
        SessionManager.initialized = false;
        current = name;
        if (parked.exists()) {
            Files.copy(parked.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
            SessionManager.init(app);
            activity.updateSyncView();
            return;
        }
        Files.deleteIfExists(db.toPath());
        PlanStore state = SessionManager.state;
        SyncHelper.clearAccountState(state);
        state.ensureDefaultTemplate();
        state.deviceId = PlanStore.newDeviceId("device");
        state.serverUrl = server.url();
        SessionManager.init(app);
        SessionManager.database.saveState(state, true);
        SyncHelper.loginAndSwitchAccount(SessionManager.currentSession(), PHONE, PASSWORD, MainActivity.deviceName(), "2.0.4");
        activity.scheduleReconcile("login");
        settle();
    }

    /** A case made on the running device and sent with the more page's sync button. */
    Task syncedCase() throws Exception {
        PlanStore state = SessionManager.state;
        Task task = state.addCase("合同纠纷", "张三", Collections.singletonList(new Stage(100.0, "写诉状", PlanStore.formatDateOffset(3))), false);
        state.markCaseDone(task.localId);
        new ActionClickListener2(activity, 25).onClick(null);
        settle();
        return task;
    }

    /** Runs the main looper until no worker thread is left and nothing is due. */
    static void settle() throws InterruptedException {
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 5; i++) {
            ShadowLooper.shadowMainLooper().idle();
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) busy |= t.isAlive() && t.getName().startsWith("Thread-");
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(10);
        }
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.shadowMainLooper().idle();
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }
}
