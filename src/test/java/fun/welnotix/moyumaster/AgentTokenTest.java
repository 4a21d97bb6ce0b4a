/*
 * Tests the agent-token sheet against a server started on loopback for each test. open() points
 * SessionManager.state at that server, optionally registers and logs in a user, builds
 * MainActivity and opens the sheet, which lives in activity.confirmDialog. The helpers walk that
 * dialog's view tree to read, find and click TextViews by their exact text. await() pumps the main
 * looper until an expected text appears, because list and create results arrive from worker
 * threads. Assertions cover the list labels, toasts, the copied clipboard text and, through
 * AgentTokenService, which secrets the server accepts for which scope.
 */
package fun.welnotix.moyumaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.ApiRequest;
import app.core.CreateAgentTokenRequest;
import app.core.HttpException;
import app.core.MenuClickListener;
import app.core.SessionManager;
import app.core.SyncHelper;
import stubs.AgentTokenService;
import stubs.AndroidKeyStoreStandIn;
import stubs.StandInServer;

/**
 * The "AI Agent 接入" sheet (MenuClickListener 4) against the stand-in server on loopback. The
 * logged-out test runs first: after a logged-in test (statics keep its session, whose server is
 * gone) the next activity's start fails in PopupPositioner ("must be a descendant of this view").
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentTokenTest {
    /**
     * Set by open(). stop() checks for null, so a test that never reached open() still tears down
     * cleanly.
     */
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void animationsOff() {
        Ui.animationsOff();
    }

    @After
    public void stop() {
        // Each test starts its own server, so stopping here frees this one before the next test's
        // open() starts another.
        if (server != null) server.stop();
    }

    /** Starts the stand-in, logs a user in (or not), starts the app and opens the sheet. */
    private void open(boolean loggedIn) throws Exception {
        AndroidKeyStoreStandIn.install();
        server = StandInServer.start();
        // The URL is written before the login and before the activity is built, so both of them
        // talk to this test's server.
        SessionManager.state.serverUrl = server.url();
        if (loggedIn) {
            server.addUser("13800000000", "moyu2026", "摸鱼测试");
            // The login runs directly, before the activity exists, so the activity starts with
            // this user's session already current.
            SyncHelper.loginAndSwitchAccount(SessionManager.currentSession(), "13800000000", "moyu2026",
                    MainActivity.deviceName(), "2.0.4");
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The listener is called with a null view. The sheet it opens is the confirmDialog that
        // views() reads.
        new MenuClickListener(activity, 4).onClick(null);
        // "暂无" is the start of both empty-list messages ("暂无授权 Agent。" and "暂无有效 Agent Token…"),
        // so this waits for the first list load whichever one it shows.
        if (loggedIn) await("暂无");
    }

    private List<TextView> views() {
        List<TextView> out = new ArrayList<>();
        // Only the confirm dialog's window is searched. Toasts are checked separately through
        // ShadowToast.
        walk(activity.confirmDialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void walk(View view, List<TextView> out) {
        // Pre-order depth-first walk. CheckBox and EditText are TextView subclasses, so boxes and
        // input fields are collected too, which is how the tests reach them.
        if (view instanceof TextView) out.add((TextView) view);
        // Re-checking instanceof in the loop condition makes a plain view end the loop at once,
        // without a cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            walk(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private String texts() {
        StringBuilder out = new StringBuilder();
        // Writes one view per line, so a contains() check on the result normally matches text
        // inside a single view.
        for (TextView view : views()) out.append(view.getText()).append('\n');
        return out.toString();
    }

    private TextView view(String text) {
        // Uses exact equality, and the first match in tree order wins. A miss fails with a dump of
        // every text in the dialog.
        for (TextView view : views()) if (view.getText().toString().equals(text)) return view;
        throw new AssertionError(text + " not in\n" + texts());
    }

    private void click(String text) {
        // performClick runs the listener synchronously. Anything it hands to a worker thread still
        // needs await().
        view(text).performClick();
    }

    /** Runs the main looper until the sheet shows text (worker threads post their results there). */
    private void await(String text) throws InterruptedException {
        // 400 rounds with a 25 ms sleep each gives about 10 s of waiting, plus the idle time,
        // before the test fails.
        for (int i = 0; i < 400; i++) {
            // idle() runs what has already been posted to the main looper. The sleep then gives
            // worker threads time to post more.
            ShadowLooper.shadowMainLooper().idle();
            if (texts().contains(text)) return;
            Thread.sleep(25);
        }
        fail(text + " not in\n" + texts());
    }

    /** The secret in the copied configuration. */
    private String copiedSecret() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copy must carry ClipDescription.EXTRA_IS_SENSITIVE set to true in its description
        // extras.
        assertTrue(clipboard.getPrimaryClipDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
        assertTrue(copied, copied.contains("Base URL: " + server.url()));
        // Captures the first run of non-whitespace after "Token: ". For example, "Token: abc"
        // followed by a newline yields abc.
        Matcher secret = Pattern.compile("Token: (\\S+)").matcher(copied);
        assertTrue(copied, secret.find());
        return secret.group(1);
    }

    @Test
    public void sheetListsLiveTokensWithStateScopesAndExpiry() throws Exception {
        open(true);
        assertTrue(texts(), texts().contains("暂无授权 Agent。"));
        int checked = 0;
        for (TextView view : views()) if (view instanceof CheckBox && ((CheckBox) view).isChecked()) checked++;
        // All seven scope boxes start checked.
        assertEquals(7, checked);
        click("7天");
        // The days field, which holds "30" before the click (see the range test), reads "7" after
        // the 7-day preset.
        assertEquals("7", view("7").getText().toString());

        JSONArray scopes = new JSONArray().put("todo:read").put("salary:read");
        JSONObject a = create("A", scopes, 30);
        // A one-day token is expected to appear labelled as due today ("今日到期").
        create("B", scopes, 1);
        // Token C is created, and its id is then passed to ApiRequest 3 as the user. Afterwards
        // the list leaves C out and reports one hidden revoked token.
        SyncHelper.runWithSession(SessionManager.currentSession(), new ApiRequest(3, create("C", scopes, 30).getString("id")));
        // Tokens made outside the sheet appear only after the list is refreshed.
        click("刷新列表");
        await("有效 · A");
        String shown = texts();
        assertTrue(shown, shown.contains("今日到期 · B"));
        assertFalse(shown, shown.contains("· C"));
        assertTrue(shown, shown.contains("已隐藏 1 个已吊销 Token。"));
        assertTrue(shown, shown.contains("权限：todo:read, salary:read"));
        // The expiry line uses MainActivity.formatTime on the server's expiresAt for token A.
        assertTrue(shown, shown.contains("到期：" + MainActivity.formatTime(a.getLong("expiresAt"))));
    }

    /** A token made with the app's own create request, as the user. */
    private static JSONObject create(String name, JSONArray scopes, int days) throws Exception {
        // The create response is a JSON string that carries at least the id and expiresAt read by
        // the listing test.
        return new JSONObject((String) SyncHelper.runWithSession(SessionManager.currentSession(),
                new CreateAgentTokenRequest(name, scopes, days)));
    }

    @Test
    public void createCopiesTheConfigurationOnceAndListsTheToken() throws Exception {
        open(true);
        // The name field is found by its default text "AI Agent", the same name later tests expect
        // in "有效 · AI Agent".
        view("AI Agent").setText("Claude");
        click("7天");
        for (String box : new String[] {"新建/修改待办", "读取提成", "修改阶段提成", "读取扣款", "新增/修改扣款"}) click(box);
        click("生成并复制");
        // A 7-day token is labelled "7天内到期".
        await("7天内到期 · Claude");
        assertEquals("Agent 接入配置已复制，只显示这一次", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(), texts().contains("权限：todo:read, salary:read"));
        String secret = copiedSecret();
        AgentTokenService tokens = AgentTokenService.of(server);
        assertTrue(tokens.accepts(secret, "salary:read"));
        assertFalse(tokens.accepts(secret, "todo:write"));
        try {
            // The agent secret is sent in place of a user session. The token-list endpoint answers
            // 403, so an agent token cannot see the other tokens.
            SyncHelper.sendRequest("GET", server.url(), "/api/me/agent-tokens", secret, null);
            fail("an agent token listed the tokens");
        } catch (HttpException refused) {
            assertEquals(403, refused.statusCode);
        }
    }

    @Test
    public void rotateCopiesANewSecretAndRevokesTheOldOne() throws Exception {
        open(true);
        click("生成并复制");
        await("有效 · AI Agent");
        String old = copiedSecret();
        click("换新并复制");
        // Rotating revokes the old token, so the list now reports one hidden revoked token.
        await("已隐藏 1 个已吊销 Token。");
        assertEquals("已换新并复制新 Token，旧 Token 已吊销", ShadowToast.getTextOfLatestToast());
        String fresh = copiedSecret();
        assertNotEquals(old, fresh);
        // Only the new secret is still accepted, even for a scope both tokens were granted.
        assertFalse(AgentTokenService.of(server).accepts(old, "todo:read"));
        assertTrue(AgentTokenService.of(server).accepts(fresh, "todo:read"));
    }

    @Test
    public void revokeTakesTheTokenOffTheListAndTheServerRefusesIt() throws Exception {
        open(true);
        click("生成并复制");
        await("有效 · AI Agent");
        String secret = copiedSecret();
        click("吊销");
        // This message is shown when tokens exist but all are revoked. "暂无授权 Agent。" covers the
        // case of no tokens at all.
        await("暂无有效 Agent Token，已吊销的授权已隐藏。");
        assertEquals("已吊销 Agent Token", ShadowToast.getTextOfLatestToast());
        assertFalse(AgentTokenService.of(server).accepts(secret, "todo:read"));
    }

    @Test
    public void daysOutsideOneToThreeThousandSixHundredFiftyAndNoScopeAreRefused() throws Exception {
        open(true);
        for (String days : new String[] {"0", "3651"}) {
            // On the first pass the field still reads "30" and becomes "0". On the second it is
            // found by "0" and becomes "3651". Both values fall outside 1-3650.
            view(days.equals("0") ? "30" : "0").setText(days);
            click("生成并复制");
            assertEquals("有效期需要 1-3650 天", ShadowToast.getTextOfLatestToast());
        }
        // Putting a valid 30 back means the only check left to fail is the empty scope set.
        view("3651").setText("30");
        for (TextView view : views()) if (view instanceof CheckBox) ((CheckBox) view).setChecked(false);
        click("生成并复制");
        assertEquals("至少选择一个权限", ShadowToast.getTextOfLatestToast());
        // The short wait and the idle let any posted work run. The sheet still shows the no-token
        // message afterwards.
        Thread.sleep(200);
        ShadowLooper.shadowMainLooper().idle();
        assertTrue(texts(), texts().contains("暂无授权 Agent。"));
    }

    @Test
    public void aLoggedOutUserIsRefused() throws Exception {
        open(false);
        // There is no await here: the refusal toast comes straight from the click, and open(false)
        // skipped the list load.
        click("生成并复制");
        assertEquals("请先登录云同步", ShadowToast.getTextOfLatestToast());
    }
}
