package fun.welnotix.moyumaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.core.ActionRunnable2;
import app.core.AppUpdater;
import app.core.PackageDownloader;
import app.core.PageResult;
import app.core.UpdateException;
import app.core.UpdateManifest;
import app.core.UpdateVerifier;
import app.core.ValueHolder;
import stubs.StandInUpdateServer;

/** The app update against the stand-in update server, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Channel name used both when publishing and when fetching the manifest.
     */
    static final String CHANNEL = "android-stable";
    StandInUpdateServer server;
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * apk and sha are the package bytes and hash from the last publish. The sha also names the
     * downloaded file, updates/<sha>.apk.
     */
    byte[] apk;
    String sha;

    @Before
    public void setUp() throws Exception {
        Ui.animationsOff();
        // Clears the static updater so each test builds its own instead of one left from an
        // earlier test.
        AppUpdater.instance = null;
        app = RuntimeEnvironment.getApplication();
        server = new StandInUpdateServer();
        // commit writes synchronously, so the URL is stored before start builds the activity that
        // reads it.
        prefs().edit().putString("update_base_url", server.baseUrl()).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("moyu_update", 0);
    }

    /** Publishes versionCode with a 300 kB package; the installed app is 204 (2.0.4). */
    void publish(long versionCode, boolean mandatory, int schema) throws Exception {
        apk = new byte[300_000];
        // Seeding Random with the version code gives the same 300,000 bytes for the same code, and
        // different bytes and hash for 204 and 205.
        new Random(versionCode).nextBytes(apk);
        sha = server.addPackage(apk);
        // The replace changes the manifest only when it contains "\"schema\":1". With schema 1 it
        // leaves the manifest as is; with 2 it yields the manifest the website test needs.
        server.publish(CHANNEL, StandInUpdateServer.manifest(CHANNEL, 1, versionCode, sha, apk.length, mandatory)
                .replace("\"schema\":1", "\"schema\":" + schema));
    }

    /** Logged in, automatic checks off unless autoCheck, on the more page. */
    MainActivity start(boolean autoCheck) {
        // The auto-check choice and the logged-in state are stored before buildActivity, because a
        // start with auto_check on fetches the manifest during setup.
        prefs().edit().putBoolean("auto_check", autoCheck).commit();
        StartTest.saveLoggedInState();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Idling runs the start-up work posted to the main looper before the test switches to page
        // 2.
        ShadowLooper.shadowMainLooper().idle();
        activity.switchPage(2);
        ShadowLooper.shadowMainLooper().idle();
        return activity;
    }

    void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 800 times with 10 ms sleeps, about 8 s of sleep in all. Each round idles
        // the main looper so results posted from background threads are delivered. The final
        // assert fails the test if the condition still does not hold.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.shadowMainLooper().idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** What CheckUpdateTask does once the envelope is verified, with the stand-in's test key in place of the app's. */
    void checkWithTestKey(boolean manual) throws Exception {
        HashMap<String, String> keys = new HashMap<>();
        keys.put(StandInUpdateServer.KEY_ID, server.publicKey());
        AppUpdater updater = activity.loader;
        byte[] payload = new UpdateVerifier(keys).verifyEnvelope(updater.versionHelper.fetchManifest(CHANNEL));
        UpdateManifest manifest = UpdateManifest.parse(new JSONObject(new String(payload, StandardCharsets.UTF_8)),
                CHANNEL, app.getPackageName());
        // 204 is the installed version, and the skipped code defaults to 0 when none is stored.
        // The manual flag decides whether a skipped version is still offered, as the
        // skipped-version test shows.
        PageResult result = manifest.updatesSince(204, Build.VERSION.SDK_INT, prefs().getLong("skipped_version_code", 0L), manual);
        // Runs the result handler on the test thread, so its dialog and status are in place as
        // soon as this returns.
        new ActionRunnable2(updater, manifest, result, manual, 2).run();
    }

    static List<String> texts(View view, List<String> out) {
        // Only a TextView's own visibility is checked; a ViewGroup's children are visited whatever
        // the group's visibility.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Works on any view root and idles the main looper after the click, so reactions posted by the
     * click have run before the caller asserts.
     */
    static void click(View view, String text) {
        View found = find(view, text);
        assertTrue(text, found != null);
        found.performClick();
        ShadowLooper.shadowMainLooper().idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Reads the update card's texts while a dialog is set and returns an empty list otherwise, so
     * a closed dialog never matches a wanted text.
     */
    List<String> dialogTexts() {
        return activity.dialog == null ? new ArrayList<>() : texts(activity.updateCard, new ArrayList<>());
    }

    /** Hands each text that the more page's update status line is given to the consumer. */
    void onStatusLine(java.util.function.Consumer<String> consumer) {
        // afterTextChanged fires on every change to the status line, so the consumer sees each
        // line in the order it was written.
        activity.statusText.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(android.text.Editable s) { consumer.accept(s.toString()); }
        });
    }

    int status() {
        return activity.loader.state.status;
    }

    /** The archive the download becomes parses as this app at versionCode, signed like the installed app. */
    void signedArchive(long versionCode) {
        // One signature instance goes to both the archive and the installed package, so their
        // signers match. The archive's version code is the parameter, which lets a test report a
        // version other than the published one.
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[]{new Signature("c0ffee")});
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.setLongVersionCode(versionCode);
        archive.signingInfo = signing;
        // The archive info is keyed by the exact path the download is written to,
        // updates/<sha>.apk in the cache directory.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(
                new File(new File(app.getCacheDir(), "updates"), sha + ".apk").getAbsolutePath(), archive);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        // Allowing install requests keeps the flow from stopping at the permission step.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @Test
    public void automaticCheckAtStartIsRefusedByTheAppKeySilently() throws Exception {
        publish(205, false, 1);
        start(true);
        // Waits for the single manifest fetch, status 1 and the recorded check time. The refusal
        // is only stored and shown on the status line, with no toast and no dialog.
        await(() -> server.manifestRequests == 1 && status() == 1 && prefs().contains("last_check_ms"));
        assertEquals("检查失败：更新信息的签名校验未通过，已拒绝", prefs().getString("last_status", ""));
        assertNull(ShadowToast.getLatestToast());
        assertNull(activity.dialog);
        assertTrue(activity.statusText.getText().toString().contains("检查失败"));
    }

    @Test
    public void manualCheckAgainstTheStandInEndsWithTheSignatureMessage() throws Exception {
        publish(205, false, 1);
        start(false);
        // A manual check reports the same refusal as a toast and ends at status 11.
        click(activity.currentPage, "检查更新");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("更新信息的签名校验未通过，已拒绝", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.manifestRequests);
        assertEquals(11, status());
    }

    @Test
    public void toggleTurnsTheStartCheckOff() throws Exception {
        publish(205, false, 1);
        start(true);
        await(() -> status() == 1 && server.manifestRequests == 1);
        // Turning the toggle off must store false and relabel the button. A second activity built
        // afterwards must not fetch the manifest, so the request count stays at 1.
        click(activity.currentPage, "自动检查：开");
        assertFalse(prefs().getBoolean("auto_check", true));
        assertTrue(find(activity.currentPage, "自动检查：关") != null);
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.shadowMainLooper().idle();
        assertEquals(1, server.manifestRequests);
    }

    @Test
    public void newVersionDialogShowsTheNotesSinceTheInstalledVersion() throws Exception {
        publish(205, false, 1);
        start(false);
        // With 205 published and 204 installed, the dialog names 2.0.5 and shows only the notes
        // newer than 204.
        checkWithTestKey(true);
        List<String> texts = dialogTexts();
        assertTrue(texts.toString(), texts.contains("发现新版本 2.0.5"));
        assertTrue(texts.toString(), texts.contains("2.0.5 · 2026-09-01\n摸鱼更顺手\n• 新增 2.0.5 的改进\n• 修复若干问题"));
        assertFalse(texts.toString(), texts.toString().contains("2.0.4 的说明"));
        assertTrue(activity.statusText.getText().toString().contains("发现新版本 2.0.5"));
    }

    @Test
    public void automaticCheckOpensTheDialogOnlyForANewVersion() throws Exception {
        publish(204, false, 1);
        start(false);
        controller.windowFocusChanged(true);
        // An automatic check of 204, equal to the installed version, ends at status 1 with no
        // dialog. After 205 is published, the same check opens the dialog.
        checkWithTestKey(false);
        assertEquals(1, status());
        assertNull(activity.dialog);
        publish(205, false, 1);
        checkWithTestKey(false);
        assertTrue(dialogTexts().contains("发现新版本 2.0.5"));
    }

    @Test
    public void olderOrEqualVersionIsNotOffered() throws Exception {
        publish(204, false, 1);
        start(false);
        // A manual check of an equal version ends at status 3 with a toast instead of a dialog.
        checkWithTestKey(true);
        assertEquals(3, status());
        assertEquals("已是最新版本 2.0.4", ShadowToast.getTextOfLatestToast());
        assertNull(activity.dialog);
    }

    @Test
    public void skippedVersionIsNotOfferedAgainAutomatically() throws Exception {
        publish(205, false, 1);
        start(false);
        checkWithTestKey(true);
        // Skipping stores 205. The next automatic check stops at status 1, while a manual check
        // still reaches status 4.
        click(activity.updateCard, "跳过此版本");
        assertEquals(205, prefs().getLong("skipped_version_code", 0));
        assertNull(activity.dialog);
        checkWithTestKey(false);
        assertEquals(1, status());
        assertNull(activity.dialog);
        checkWithTestKey(true);
        assertEquals(4, status());
    }

    @Test
    public void laterClosesTheDialog() throws Exception {
        publish(205, false, 1);
        start(false);
        checkWithTestKey(true);
        // Choosing later returns the updater to status 1 and drops the dialog.
        click(activity.updateCard, "稍后");
        assertEquals(1, status());
        assertNull(activity.dialog);
    }

    @Test
    public void downloadResumesVerifiesAndCommitsTheInstallSession() throws Exception {
        publish(205, false, 1);
        start(false);
        signedArchive(205);
        checkWithTestKey(true);
        // The server stops the next download after 100,000 of the 300,000 bytes, and the
        // downloader must ask again from that offset. The recorded Range headers are therefore
        // none ("null") and then "bytes=100000-".
        server.cutNextAfter(100_000);
        List<String> lines = new ArrayList<>();
        onStatusLine(lines::add);
        click(activity.updateCard, "立即更新");
        // The commit shows up as a broadcast intent, so waiting for the first one means the whole
        // file has been written.
        await(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.contains("正在下载 100%")));
        assertEquals(Arrays.asList("null", "bytes=100000-"), server.ranges);
        File installed = new File(new File(app.getCacheDir(), "updates"), sha + ".apk");
        // The resumed file must equal the published bytes exactly, so the two pieces were joined
        // in order.
        assertArrayEquals(apk, Files.readAllBytes(installed.toPath()));
        // Robolectric's installer answers the commit with the status intent bare (no EXTRA_STATUS).
        Intent committed = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("fun.welnotix.moyumaster.action.UPDATE_INSTALL_STATUS", committed.getAction());
        assertEquals(UpdateInstallReceiver.class.getName(), committed.getComponent().getClassName());
    }

    @Test
    public void cancelDuringADownloadReturnsToTheOffer() throws Exception {
        publish(205, false, 1);
        start(false);
        signedArchive(205);
        checkWithTestKey(true);
        // The download is cut after 1,000 bytes, and the test cancels once the first request is in
        // and status 7 holds. Status 4, the offer button back and still one recorded request show
        // no further request was made.
        server.cutNextAfter(1000);
        click(activity.updateCard, "立即更新");
        await(() -> server.ranges.size() == 1 && status() == 7);
        click(activity.updateCard, "取消下载");
        await(() -> status() == 4);
        assertEquals(1, server.ranges.size());
        assertTrue(dialogTexts().contains("立即更新"));
    }

    @Test
    public void wrongPackageHashIsRefused() throws Exception {
        start(false);
        // The package is registered under the hash of 5,000 zero bytes, then its file is replaced
        // by bytes that differ in the first byte, so the download no longer matches the claimed
        // hash.
        byte[] other = new byte[5000];
        String claimed = server.addPackage(new byte[5000]);
        other[0] = 1;
        server.addFile(claimed, other);
        File dir = new File(app.getCacheDir(), "updates");
        try {
            new PackageDownloader(server.baseUrl()).download(claimed, 5000, dir,
                    new app.core.ProgressReporter(activity.loader, null, null), new ValueHolder(activity.loader));
            throw new AssertionError("accepted");
        } catch (UpdateException refused) {
            // The refusal carries error code 6, and the updates directory must be left empty, so
            // the mismatched file is not kept.
            assertEquals(6, refused.errorCode);
        }
        assertEquals(0, dir.list().length);
    }

    @Test
    public void permissionIsAskedForAndTheInstallGoesOnOnceGranted() throws Exception {
        publish(205, false, 1);
        start(false);
        // With install requests not allowed, starting the update stops at status 9 and offers the
        // settings button.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        checkWithTestKey(true);
        click(activity.updateCard, "立即更新");
        assertEquals(9, status());
        click(activity.updateCard, "去设置");
        // The flag is stored before leaving for the settings screen. After signedArchive allows
        // installs, pause then resume brings status 7 and clears the flag.
        assertTrue(prefs().getBoolean("resume_after_permission", false));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());
        signedArchive(205);
        controller.pause().resume();
        assertEquals(7, status());
        assertFalse(prefs().getBoolean("resume_after_permission", false));
        activity.loader.worker.submit(() -> { }).get();
    }

    @Test
    public void installStatusesMapToTheirStates() throws Exception {
        publish(205, false, 1);
        start(false);
        checkWithTestKey(true);
        UpdateInstallReceiver receiver = new UpdateInstallReceiver();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending user action with the system's confirm intent in EXTRA_INTENT sets status 10
        // with a prompt message and starts that intent.
        receiver.onReceive(app, status(PackageInstaller.STATUS_PENDING_USER_ACTION, null).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(10, status());
        assertEquals("请在系统弹窗中确认安装", activity.loader.state.message);
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        // Success does not move the state; status stays at 10.
        receiver.onReceive(app, status(PackageInstaller.STATUS_SUCCESS, null));
        assertEquals(10, status());
        // The codes are PackageInstaller's STATUS_FAILURE_ABORTED (3), STATUS_FAILURE_STORAGE (6),
        // STATUS_FAILURE_CONFLICT (5) and STATUS_FAILURE (1). Each ends at status 11 with its own
        // message, and the last two add the system message in brackets.
        String[][] failures = {{"3", "已取消安装，可以稍后重试"}, {"6", "手机存储空间不足，请清理后重试"},
                {"5", "系统拒绝安装：签名或版本与当前不一致（冲突）"}, {"1", "系统安装失败（冲突）"}};
        for (String[] failure : failures) {
            receiver.onReceive(app, status(Integer.parseInt(failure[0]), "冲突"));
            assertEquals(11, status());
            assertEquals(failure[1], activity.loader.state.message);
        }
        // The last failure's message must appear on the update card.
        assertTrue(dialogTexts().contains("系统安装失败（冲突）"));
    }

    /**
     * Builds the receiver's intent with a PackageInstaller status and an optional message, under
     * the same action the commit in the download test carries.
     */
    static Intent status(int status, String message) {
        return new Intent("fun.welnotix.moyumaster.action.UPDATE_INSTALL_STATUS")
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
    }

    @Test
    public void packageReplacedPostsTheUpdatedNotice() {
        // Notification permission is granted first so the receiver's notice can be posted. Its
        // text names 2.0.4, the version now running.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        new UpdatePackageReplacedReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Notification notice = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getNotification(20261002);
        assertEquals("已更新到 2.0.4，点按打开", notice.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void startAfterTheUpdateClearsItsPackages() throws Exception {
        File dir = new File(app.getCacheDir(), "updates");
        dir.mkdirs();
        Files.write(new File(dir, "old.apk").toPath(), new byte[10]);
        // Stores a pending install code of 204, equal to the installed version. On start the old
        // package must be removed and the code set to 0.
        prefs().edit().putLong("pending_install_code", 204).commit();
        start(false);
        // Waits for a no-op task on the updater's worker to complete before checking the cleanup.
        activity.loader.worker.submit(() -> { }).get();
        assertEquals(0, dir.list().length);
        // The default of -1 tells a stored 0 apart from a removed key, and only a stored 0 passes.
        assertEquals(0, prefs().getLong("pending_install_code", -1));
    }

    @Test
    public void notInstallableVersionOffersTheWebsite() throws Exception {
        // Schema 2 makes the offer end at status 5, where the website button is shown.
        publish(205, false, 2);
        start(false);
        checkWithTestKey(true);
        assertEquals(5, status());
        click(activity.updateCard, "去官网下载");
        // The website is the root of the update host that the setting points at.
        assertEquals(android.net.Uri.parse(server.baseUrl()).buildUpon().path("/").build().toString(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void mandatoryUpdateOffersLeavingInsteadOfSkipping() throws Exception {
        publish(205, true, 1);
        start(false);
        checkWithTestKey(true);
        // A mandatory update has no skip button, and its exit button finishes the activity.
        assertFalse(dialogTexts().contains("跳过此版本"));
        click(activity.updateCard, "退出应用");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backgroundDownloadKeepsTheDialogClosedUntilTheDownloadEnds() throws Exception {
        publish(205, false, 1);
        start(false);
        signedArchive(205);
        checkWithTestKey(true);
        // Both clicks run without idling, so the background choice is made right after the
        // download starts.
        find(activity.updateCard, "立即更新").performClick();
        find(activity.updateCard, "后台下载").performClick();
        assertNull(activity.dialog);
        // Each state's status line is written before its dialog is handled: what it sees is what the state before left.
        List<String> seen = new ArrayList<>();
        // Each entry records the status, whether a dialog is set, and the line, captured at the
        // moment the line is written.
        onStatusLine(line -> seen.add(status() + (activity.dialog == null ? " closed " : " open ") + line));
        await(() -> status() != 7);
        // The first line, at status 7, is written with the dialog closed. The first line at status
        // 8 also sees it closed, and only after the wait does a showing dialog remain.
        assertTrue(seen.toString(), seen.get(0).startsWith("7 closed") && seen.get(0).contains("正在下载"));
        assertTrue(seen.toString(), seen.stream().filter(line -> line.startsWith("8 ")).findFirst().get().startsWith("8 closed"));
        assertTrue(activity.dialog != null && activity.dialog.isShowing());
    }

    @Test
    public void aPackageRefusedAtVerificationIsDeleted() throws Exception {
        publish(205, false, 1);
        start(false);
        // Reporting 206 for an archive published as 205 makes verification refuse it, with status
        // 11, its message and an empty updates directory.
        signedArchive(206);
        checkWithTestKey(true);
        click(activity.updateCard, "立即更新");
        await(() -> status() == 11);
        assertEquals("安装包校验未通过，已丢弃", activity.loader.state.message);
        assertEquals(0, new File(app.getCacheDir(), "updates").list().length);
    }
}
