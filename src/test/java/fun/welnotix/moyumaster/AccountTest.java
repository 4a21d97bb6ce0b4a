/*
 * Robolectric tests that drive MainActivity's account forms and dialogs against a StandInServer
 * started fresh for each test, covering registration, login, password reset and change, logout,
 * the device limit and access-token refresh. Because SessionManager.state is static and outlives a
 * test, setUp resets it and points it at the new server before any activity is built. Each test
 * calls open() only after arranging the server side (users, device limit, token lifetime), since
 * the activity reads that state as it comes up. The helpers chain: requestRegistration and login
 * need open() first, and changePassword and assertPasswordChanged need openLoggedIn.
 */
package fun.welnotix.moyumaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.core.SessionManager;
import app.core.SyncHelper;
import stubs.StandInServer;

/**
 * The account jobs and the rules they rest on, driven through MainActivity's
 * forms and dialogs against the stand-in server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The phone has 11 digits and the password 8 characters, so both pass the form checks in
     * blankFieldsAreRefusedByTheForms and any refusal comes from the server.
     */
    static final String PHONE = "13800000001", PASSWORD = "moyu2026";
    StandInServer server;
    /**
     * Stays null until open() runs, which tearDown checks before ending the activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Ui.animationsOff();
        // A new server per test, so users, issued codes and active-device counts never carry over.
        server = StandInServer.start();
        StartTest.restart();
        // SessionManager.state is shared by every test in the JVM, so login flags and tokens left
        // by an earlier test are cleared here.
        SyncHelper.clearAccountState(SessionManager.state);
        // Set after the clear, so every request the activity makes goes to this test's server on
        // its new port.
        SessionManager.state.serverUrl = server.url();
    }

    @After
    public void tearDown() {
        // The activity is ended before the server stops.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    void open() {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // helpers look them up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Fills the registration card, agrees to the terms and sends for the SMS challenge. */
    void requestRegistration() throws Exception {
        Ui.click(activity, "注册");
        Ui.type(activity, "手机号", PHONE);
        Ui.type(activity, "密码", PASSWORD);
        Ui.type(activity, "再次输入密码", PASSWORD);
        Ui.click(activity, "点击完成手机验证");
        // Verification is refused while the terms checkbox is still unticked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请先点击复选框"));
        Ui.click(activity, "我已阅读并同意《用户协议》《隐私政策》（点此阅读）");
        Button agree = Ui.find(activity, Button.class, "请先滑到协议底部");
        assertNotNull(agree);
        // The agree button starts disabled until the terms have been scrolled to the end.
        assertFalse(agree.isEnabled());
        // The real scroll listener lights the button once the text is scrolled to its end.
        ScrollView scroll = (ScrollView) ((ViewGroup) agree.getParent().getParent()).getChildAt(2);
        // Scrolling by the content's full height reaches its end, which lets the real listener
        // enable the button.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        Ui.click(activity, "我已阅读并同意");
        // The same verify button, now that the terms are accepted, sends the request for the
        // challenge.
        Ui.click(activity, "点击完成手机验证");
        Ui.await("the challenge", () -> Ui.shows(activity, "短信内容："));
    }

    @Test
    public void j1RegisterRequestsTheSmsChallengeAfterTheAgreement() throws Exception {
        open();
        requestRegistration();
        // Returns null when no code was issued for the phone, as blankFieldsAreRefusedByTheForms
        // relies on.
        String code = server.latestCode(PHONE);
        assertTrue(Ui.shows(activity, "短信内容：" + code));
        // The challenge also opens an SMS composer, addressed to the server's target, whose body
        // is exactly the code.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + StandInServer.SMS_TARGET, sms.getDataString());
        assertEquals(code, sms.getStringExtra("sms_body"));
    }

    @Test
    public void j2CheckingTheSmsCreatesTheAccount() throws Exception {
        open();
        requestRegistration();
        Ui.click(activity, "我已发送，检查验证结果");
        // Checking before the server has seen the SMS gives the not-yet toast rather than an
        // account.
        Ui.await("not yet", () -> "后台正在验证，请稍后再试登录".equals(ShadowToast.getTextOfLatestToast()));
        // smsInbound reports whether the server accepted the message for this phone, target and
        // code.
        assertTrue(server.smsInbound(PHONE, StandInServer.SMS_TARGET, server.latestCode(PHONE)));
        // The check button is looked up again before the second click, because it reappears only
        // once the first check has finished.
        Ui.await("the button back", () -> Ui.find(activity, Button.class, "我已发送，检查验证结果") != null);
        Ui.click(activity, "我已发送，检查验证结果");
        Ui.await("the result", () -> Ui.shows(activity, "注册成功"));
        Ui.click(activity, "去登录");
        login(PASSWORD);
        Ui.await("login", () -> SessionManager.state.loggedIn);
    }

    void login(String password) {
        Ui.type(activity, "手机号", PHONE);
        Ui.type(activity, "密码", password);
        Ui.click(activity, "登录");
    }

    @Test
    public void j3LoginShowsTheServersMessageThenTheHomePage() throws Exception {
        server.addUser(PHONE, PASSWORD, "摸鱼测试");
        open();
        // The wrong password is 11 characters long, so it passes the length rule and the refusal
        // shown is the server's message.
        login("wrong-pass1");
        Ui.await("the refusal", () -> "登录失败：账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(SessionManager.state.loggedIn);
        login(PASSWORD);
        // A non-null adapter is what marks the home page as built.
        Ui.await("the home page", () -> activity.adapter != null);
        assertEquals("后端登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("摸鱼测试", SessionManager.state.displayName);
        // A successful login records exactly one active device on the server.
        assertEquals(1, server.activeDevices(PHONE));
    }

    @Test
    public void j4TheLoginErrorCardReverifiesTheRegistrationSms() throws Exception {
        // A registration whose SMS was never sent.
        SyncHelper.requestRegisterSms(server.url(), PHONE, PASSWORD, PHONE);
        open();
        login(PASSWORD);
        Ui.await("the SMS card", () -> Ui.shows(activity, "短信内容：" + server.latestCode(PHONE)));
        assertFalse(SessionManager.state.loggedIn);
        // The refused login records no device.
        assertEquals(0, server.activeDevices(PHONE));
        Ui.click(activity, "一键短信");
        assertEquals("smsto:" + StandInServer.SMS_TARGET, shadowOf(activity).getNextStartedActivity().getDataString());
        Ui.click(activity, "重新验证");
        Ui.await("not yet", () -> "后台正在验证，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // The result is not checked here, unlike j2; the assertion on success comes later.
        server.smsInbound(PHONE, StandInServer.SMS_TARGET, server.latestCode(PHONE));
        Ui.click(activity, "重新验证");
        Ui.await("the result", () -> Ui.shows(activity, "注册成功"));
        // After the registration succeeds, the SMS card's button is gone.
        assertFalse(Ui.shows(activity, "一键短信"));
    }

    @Test
    public void j5j6PasswordResetBySmsSetsTheNewPassword() throws Exception {
        server.addUser(PHONE, PASSWORD, "摸鱼测试");
        open();
        Ui.click(activity, "忘记密码");
        Ui.type(activity, "注册手机号", PHONE);
        Ui.type(activity, "新密码", "newpass-2026");
        Ui.type(activity, "再次输入新密码", "newpass-2026");
        Ui.click(activity, "发验证码");
        Ui.await("the challenge", () -> Ui.shows(activity, "短信内容：摸鱼大师重置密码验证码 "));
        // The reset SMS body is the fixed prefix plus the code, so the whole body is sent inbound
        // below, not just the code as in j2.
        String body = shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body");
        assertEquals("摸鱼大师重置密码验证码 " + server.latestCode(PHONE), body);
        Ui.click(activity, "查结果");
        Ui.await("not yet", () -> "后台正在验证，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        server.smsInbound(PHONE, StandInServer.SMS_TARGET, body);
        Ui.await("the button back", () -> Ui.find(activity, Button.class, "查结果") != null);
        Ui.click(activity, "查结果");
        Ui.await("the result", () -> Ui.shows(activity, "密码已重置"));
        Ui.click(activity, "知道了");
        login("newpass-2026");
        Ui.await("login", () -> SessionManager.state.loggedIn);
    }

    /** Logged in as PHONE on the more page. */
    void openLoggedIn() throws Exception {
        server.addUser(PHONE, PASSWORD, "摸鱼测试");
        // Signs in through SyncHelper before open(), so the activity comes up already logged in;
        // the third tab then leads to the more page.
        SyncHelper.loginAndSwitchAccount(SessionManager.currentSession(), PHONE, PASSWORD, MainActivity.deviceName(), "2.0.4");
        open();
        activity.tabs[2].performClick();
        Ui.await("the more page", () -> Ui.find(activity, Button.class, "退出登录") != null);
    }

    void changePassword(String newPassword) {
        Ui.click(activity, "修改密码");
        Ui.type(activity, "当前密码", PASSWORD);
        Ui.type(activity, "新密码", newPassword);
        Ui.type(activity, "再次输入新密码", newPassword);
        Ui.click(activity, "保存");
    }

    void assertPasswordChanged(String newPassword) throws Exception {
        Ui.await("the change", () -> "密码已修改".equals(ShadowToast.getTextOfLatestToast()));
        // The current session must still be valid after the change.
        assertTrue(SessionManager.isSessionValid(SessionManager.currentSession()));
        // A login from a second device id with the new password must succeed; the old password is
        // not tried.
        assertNotNull(SyncHelper.loginRequest(server.url(), PHONE, newPassword, "device_local_other", "另一台", "2.0.4"));
    }

    @Test
    public void j7ChangePasswordKeepsTheSession() throws Exception {
        openLoggedIn();
        changePassword("changed-2026");
        assertPasswordChanged("changed-2026");
    }

    @Test
    public void j8LogoutReturnsToTheLoginPageAndRevokesTheServerSession() throws Exception {
        openLoggedIn();
        Ui.click(activity, "退出登录");
        // Waits for both the login page and the server revoking the device, since these finish
        // separately.
        Ui.await("the login page", () -> Ui.shows(activity, "登录 / 注册") && server.activeDevices(PHONE) == 0);
        assertFalse(SessionManager.state.loggedIn);
        // The access token is cleared to an empty string, not null.
        assertEquals("", SessionManager.state.accessToken);
    }

    /** With one device allowed and an old phone signed in, a login opens the device-limit dialog. */
    void openDeviceLimitDialog() throws Exception {
        // With one slot, the old phone's login below fills it, so the activity's own login runs
        // into the limit.
        server.maxDevices = 1;
        server.addUser(PHONE, PASSWORD, "摸鱼测试");
        SyncHelper.loginRequest(server.url(), PHONE, PASSWORD, "device_local_old", "旧手机", "1.9.0");
        open();
        login(PASSWORD);
        Ui.await("the device list", () -> Ui.find(activity, Button.class, "吊销此设备") != null);
    }

    @Test
    public void j9TheDeviceLimitDialogListsAndSignsOutDevices() throws Exception {
        openDeviceLimitDialog();
        assertTrue(Ui.shows(activity, "当前 1 / 1 台活跃设备"));
        assertTrue(Ui.shows(activity, "旧手机"));
        assertTrue(Ui.shows(activity, "客户端：1.9.0"));
        Ui.click(activity, "吊销此设备");
        Ui.await("the empty list", () -> Ui.shows(activity, "没有可管理的活跃设备"));
        assertEquals("已吊销：旧手机", ShadowToast.getTextOfLatestToast());
        // With the old device revoked, retrying the login now gets the freed slot.
        Ui.click(activity, "重试登录");
        Ui.await("login", () -> SessionManager.state.loggedIn);
        assertEquals(1, server.activeDevices(PHONE));
    }

    @Test
    public void j10AnExpiredAccessTokenIsRefreshedAndTheCallRetried() throws Exception {
        openLoggedIn();
        String accessToken = SessionManager.state.accessToken;
        // The next call is made with an expired token, so the password change succeeds only if the
        // refresh and the retry happen.
        server.expireAccessTokens(PHONE);
        changePassword("changed-2026");
        assertPasswordChanged("changed-2026");
        assertFalse(accessToken.equals(SessionManager.state.accessToken));
    }

    @Test
    public void j10AnAccessTokenInItsLastMinuteIsRefreshedWhenTheAppComesUp() throws Exception {
        // A 30-second lifetime puts the new token in its last minute as soon as it is issued.
        server.accessTtlSeconds = 30;
        server.addUser(PHONE, PASSWORD, "摸鱼测试");
        SyncHelper.loginAndSwitchAccount(SessionManager.currentSession(), PHONE, PASSWORD, MainActivity.deviceName(), "2.0.4");
        String accessToken = SessionManager.state.accessToken;
        open();
        // The refresh is followed by the status check it asks for.
        Ui.await("the refresh", () -> SessionManager.state.syncHistoryText.contains("token_refresh_status"));
        assertFalse(accessToken.equals(SessionManager.state.accessToken));
    }

    // ---- rules ----

    @Test
    public void blankFieldsAreRefusedByTheForms() throws Exception {
        open();
        Ui.type(activity, "手机号", PHONE);
        Ui.click(activity, "登录");
        assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast());
        // A refused form leaves the login button enabled.
        assertTrue(Ui.find(activity, Button.class, "登录").isEnabled());
        Ui.click(activity, "注册");
        Ui.click(activity, "点击完成手机验证");
        assertEquals("手机号填 11 位数字", ShadowToast.getTextOfLatestToast());
        Ui.click(activity, "关闭");
        Ui.click(activity, "忘记密码");
        Ui.type(activity, "注册手机号", PHONE);
        Ui.click(activity, "发验证码");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("密码至少 8 位"));
        // The reset form was refused on the password rule, so the server never issued a code.
        assertEquals(null, server.latestCode(PHONE));
    }

    @Test
    public void theDeviceLimitNeverSignsADeviceOutByItself() throws Exception {
        openDeviceLimitDialog();
        Ui.click(activity, "关闭");
        assertFalse(Ui.shows(activity, "登录设备已满"));
        assertTrue(Ui.find(activity, Button.class, "登录").isEnabled());
        assertFalse(SessionManager.state.loggedIn);
        // Closing the dialog leaves the old device signed in, with its count unchanged.
        assertEquals(1, server.activeDevices(PHONE));
    }

    @Test
    public void anAccessTokenNearItsExpiryIsRefreshedBeforeTheCall() throws Exception {
        // The token starts close to expiry, so it is refreshed before the password-change call
        // rather than after a refusal.
        server.accessTtlSeconds = 30;
        openLoggedIn();
        String accessToken = SessionManager.state.accessToken;
        changePassword("changed-2026");
        assertPasswordChanged("changed-2026");
        assertFalse(accessToken.equals(SessionManager.state.accessToken));
    }

    @Test
    public void aRefusedRefreshClearsTheLocalSession() throws Exception {
        openLoggedIn();
        // This device's session ends on the server (signed out from elsewhere).
        SyncHelper.logout(server.url(), SessionManager.state.refreshToken, SessionManager.state.deviceId);
        changePassword("changed-2026");
        Ui.await("the login page", () -> Ui.find(activity, Button.class, "登录") != null);
        assertFalse(SessionManager.state.loggedIn);
        // The refused refresh empties the stored refresh token as well as the login flag.
        assertEquals("", SessionManager.state.refreshToken);
    }

    @Test
    public void aLoginFailureForAnOlderSessionIsDropped() throws Exception {
        server.addUser(PHONE, PASSWORD, "摸鱼测试");
        open();
        Button button = Ui.find(activity, Button.class, "登录");
        Ui.type(activity, "手机号", PHONE);
        Ui.type(activity, "密码", "wrong-pass1");
        // A direct click, so no looper runs between sending the login and the sign-in below.
        button.performClick();
        // Before the failure reaches the screen (the main looper has not run since the click), the
        // account is signed in by another path.
        SyncHelper.loginAndSwitchAccount(SessionManager.currentSession(), PHONE, PASSWORD, MainActivity.deviceName(), "2.0.4");
        // Waits one second of wall-clock time so that the failed login's result has time to
        // arrive.
        long until = System.currentTimeMillis() + 1000;
        Ui.await("the failed login's result", () -> System.currentTimeMillis() > until);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // The button keeps its in-progress label and no toast appears, showing that the failure
        // for the older session was dropped, not shown.
        assertEquals("登录中…", button.getText().toString());
        assertTrue(SessionManager.state.loggedIn);
        assertNotNull(activity.adapter);
    }
}
