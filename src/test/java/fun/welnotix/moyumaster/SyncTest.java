package fun.welnotix.moyumaster;

import static fun.welnotix.moyumaster.SyncDevices.await;
import static fun.welnotix.moyumaster.SyncDevices.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import app.core.ActionClickListener2;
import app.core.ApiRequest2;
import app.core.Deduction;
import app.core.PlanStore;
import app.core.SessionManager;
import app.core.Stage;
import app.core.SyncHelper;
import app.core.Task;
import app.core.TaskConfirmClick;

/** Cloud sync between two devices on one account, against the stand-in sync service. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private SyncDevices d;
    /**
     * Captured once per test instance, so the assertions made after each use(...) read through
     * this same reference.
     */
    private final PlanStore state = SessionManager.state;

    @Before
    public void setUp() throws Exception {
        Ui.animationsOff();
        d = new SyncDevices();
        d.use("A");
    }

    @After
    public void tearDown() {
        d.server.stop();
    }


    /**
     * Changes a case's title in place and queues its id as pending, which is what a later sync
     * uploads. findCase must find the label, or the assignment throws NullPointerException.
     */
    private void edit(String label, String title) {
        state.findCase(label).title = title;
        state.queuePendingId(label);
    }

    /**
     * Sends one request to the given endpoint with the current session and parses the reply as
     * JSON. In these tests endpoint 1 answers with latestServerCursor and revisionDigest, and
     * endpoint 2 with the tasks array. A reply that is not a String fails the cast.
     */
    private JSONObject cloud(int endpoint) throws Exception {
        return new JSONObject((String) SyncHelper.runWithSession(SessionManager.currentSession(), new ApiRequest2(endpoint)));
    }

    /**
     * Presses the view with exactly this text in the dialog that ShadowDialog reports as latest.
     * It fails the test with the text as message when nothing matches, and returns that dialog.
     */
    private static Dialog click(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        return dialog;
    }

    /**
     * Depth-first search that returns the first match or null. An empty text matches the first
     * EditText, which is how the clear-cloud test reaches its input field. Any other text must
     * equal a TextView's whole text, Buttons included. Unlike Ui.find, hidden views are not
     * skipped.
     */
    private static View find(View view, String text) {
        if (text.isEmpty() ? view instanceof EditText : view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void manualSyncBringsCaseToOtherDevice() throws Exception {
        // syncedCase leaves one synced case on device A, and the accepted upload must have filled
        // in its server id.
        Task task = d.syncedCase();
        assertEquals("已同步后端", ShadowToast.getTextOfLatestToast());
        assertFalse(state.hasPendingItems());
        assertTrue(state.syncHistoryText, state.syncHistoryText.contains("accepted="));
        assertFalse(task.serverId.isEmpty());
        // Switching to B must bring the case into state under the same local id, stage content
        // included, with nothing queued.
        d.use("B");
        Task there = state.findCase(task.localId);
        assertEquals("合同纠纷", there.title);
        assertEquals("写诉状", ((Stage) there.stages.get(0)).content);
        assertFalse(state.hasPendingItems());
    }

    @Test
    public void editSyncsByItselfAfterTwentySeconds() throws Exception {
        Task task = d.syncedCase();
        edit(task.localId, "改过的标题");
        d.activity.scheduleAutoSync();
        // Idling 19 s is one second short of the 20 s delay, so the edit must still be pending.
        // The further 2 s brings the clock to 21 s, past the delay, and settle waits for the
        // upload that this starts.
        ShadowLooper.idleMainLooper(19, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(state.hasPendingItems());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        settle();
        assertFalse(state.hasPendingItems());
        assertEquals("改过的标题", cloud(2).getJSONArray("tasks").getJSONObject(0).getString("title"));
    }

    @Test
    public void statusCheckPullsOtherDevicesChangesAndDigestMatches() throws Exception {
        Task task = d.syncedCase();
        d.use("B");
        // On B, an edited title, a deduction already marked as synced income, and shift times of
        // 8:00–12:00 and 13:00–17:00 in seconds (8 * 3600 = 28800) all go up in one manual sync.
        edit(task.localId, "B 改的");
        state.deductions.add(new Deduction(50.0, PlanStore.formatDateOffset(0), "迟到"));
        state.syncedIncomeIds.add(state.deductions.get(0).id);
        state.setShiftTimes(8 * 3600, 12 * 3600, 13 * 3600, 17 * 3600);
        d.activity.resetSettingsAndSync("schedule");
        d.activity.triggerSync("manual", true);
        d.use("A");
        // A pulls B's changes through a status check. Its history must name the remote cursor, and
        // its title, first shift start and single deduction must match B.
        d.activity.requestSync("manual");
        settle();
        assertTrue(state.syncHistoryText, state.syncHistoryText.contains("remote_cursor"));
        assertEquals("B 改的", state.findCase(task.localId).title);
        assertEquals(8 * 3600, state.defaultShiftRanges[0][0]);
        assertEquals(1, state.deductions.size());
        JSONObject status = cloud(1);
        // After the pull, A's recorded cursor equals the server's latest cursor, and A's digest
        // computed at that cursor equals the server's, so both sides agree on every revision.
        assertEquals(status.getLong("latestServerCursor"), state.lastSyncStartAt);
        assertEquals(status.getString("revisionDigest"), d.activity.revisionDigest(state.lastSyncStartAt));
    }

    @Test
    public void conflictKeepsLocalEditAndEachChoiceEndsAsLabelled() throws Exception {
        Task task = d.syncedCase();
        // Visiting B first lets it take the synced case, so both devices hold the same base before
        // either edits it.
        d.use("B");
        d.use("A");
        edit(task.localId, "A 的标题");
        // A's edit is accepted first, so B's later edit of the same case meets a conflict.
        d.activity.triggerSync("manual", true);
        d.use("B");
        edit(task.localId, "B 的标题");
        Deduction deduction = new Deduction(20.0, PlanStore.formatDateOffset(0), "请假");
        state.deductions.add(deduction);
        state.syncedIncomeIds.add(deduction.id);
        d.activity.triggerSync("manual", true);
        settle();
        // Reported, nothing lost: the edit stays queued; the accepted deduction's mark is cleared.
        assertEquals("sync_conflict", state.lastErrorCode);
        assertEquals("B 的标题", state.findCase(task.localId).title);
        assertTrue(state.pendingCaseIds.contains(task.localId));
        assertFalse(state.syncedIncomeIds.contains(deduction.id));
        // This choice leaves the queued edit in place, so the next sync meets the same conflict
        // and offers the choices again.
        click("放弃待上传的恢复/撤销");
        assertTrue(state.pendingCaseIds.contains(task.localId));
        d.activity.triggerSync("manual", true);
        settle();
        // Pushes B's local title over the cloud copy, as the toast and cloud(2) confirm.
        click("本机覆盖云端");
        settle();
        assertEquals("已用本机覆盖云端", ShadowToast.getTextOfLatestToast());
        assertEquals("B 的标题", cloud(2).getJSONArray("tasks").getJSONObject(0).getString("title"));
        // A syncs to take B's title, then both devices edit again with A uploading first, which
        // gives B a second conflict.
        d.use("A");
        d.activity.triggerSync("manual", true);
        settle();
        edit(task.localId, "A 又改");
        d.activity.triggerSync("manual", true);
        d.use("B");
        edit(task.localId, "B 又改");
        d.activity.triggerSync("manual", true);
        settle();
        // Adopting the cloud data drops B's queued edit and takes A's title.
        click("采用云端数据");
        settle();
        assertEquals("A 又改", state.findCase(task.localId).title);
        assertFalse(state.hasPendingItems());
        // B's third edit is only queued. A's third edit reaches the cloud before B syncs, so B
        // meets a third conflict.
        edit(task.localId, "B 第三次");
        d.use("A");
        edit(task.localId, "A 第三次");
        d.activity.triggerSync("manual", true);
        d.use("B");
        d.activity.triggerSync("manual", true);
        settle();
        // Rebuilding from the cloud discards B's queue and must also end with A's title.
        click("放弃恢复并用云端重建");
        settle();
        assertEquals("A 第三次", state.findCase(task.localId).title);
        assertFalse(state.hasPendingItems());
    }

    @Test
    public void cloudRebuildReplacesLocalDataAndClearsQueues() throws Exception {
        Task task = d.syncedCase();
        // Leaves one queued edit and one case that was never uploaded. The confirmed rebuild must
        // drop both and keep exactly the one cloud case with its original title.
        edit(task.localId, "未同步的修改");
        state.addCase("未同步的新案件", "", new ArrayList<>(), false);
        d.activity.showOverwriteLocalDialog();
        click("确认覆盖");
        settle();
        assertEquals("已用云端重建本机并清空队列", ShadowToast.getTextOfLatestToast());
        assertEquals(1, state.tasks.size());
        assertEquals("合同纠纷", state.tasks.get(0).title);
        assertFalse(state.hasPendingItems());
    }

    @Test
    public void clearCloudDataNeedsPhraseAndKeepsLocalData() throws Exception {
        d.syncedCase();
        // Opens the dialog with the confirmation field. A near-miss phrase is refused with a
        // toast, and only the full phrase clears the cloud.
        new ActionClickListener2(d.activity, 23).onClick(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), "")).setText("清空");
        click("确认清空");
        assertEquals("请输入“清空云端”", ShadowToast.getTextOfLatestToast());
        ((EditText) find(dialog.getWindow().getDecorView(), "")).setText("清空云端");
        click("确认清空");
        settle();
        assertEquals("云端数据已清空，本机数据未删除", ShadowToast.getTextOfLatestToast());
        // Clearing empties the cloud's task list, while the local case stays and nothing is queued
        // for upload.
        assertEquals(0, cloud(2).getJSONArray("tasks").length());
        assertEquals(1, state.tasks.size());
        assertFalse(state.hasPendingItems());
    }

    @Test
    public void expiredTokenIsRefreshedAndTheResentBatchIsNotAppliedTwice() throws Exception {
        Task task = d.syncedCase();
        edit(task.localId, "令牌过期后");
        // With the phone's access tokens expired, the sync must still upload the edit. A cloud
        // revision equal to the local one, plus matching digests, shows the batch took effect only
        // once.
        d.server.expireAccessTokens(SyncDevices.PHONE);
        d.activity.triggerSync("manual", true);
        settle();
        assertFalse(state.hasPendingItems());
        JSONObject cloudTask = cloud(2).getJSONArray("tasks").getJSONObject(0);
        assertEquals("令牌过期后", cloudTask.getString("title"));
        assertEquals(task.revision, cloudTask.getInt("revision"));
        assertEquals(cloud(1).getString("revisionDigest"), d.activity.revisionDigest(state.lastSyncStartAt));
    }

    @Test
    public void restoreOfDeletedCaseTravelsAndIsClearedByItsAck() throws Exception {
        Task task = d.syncedCase();
        // Confirms deletion of the case through its click handler. After the sync the cloud holds
        // no tasks and the local deleted-task entry is marked confirmed.
        new TaskConfirmClick(d.activity, SessionManager.currentSession(), task, d.activity.createDialog(d.activity.makeCard("", "")), 1).onClick(null);
        d.activity.triggerSync("manual", true);
        settle();
        assertEquals(0, cloud(2).getJSONArray("tasks").length());
        assertTrue(state.cacheStore.deletedTasks.get(task.localId).confirmed);
        // Restoring from the snapshot queues a command. Its acknowledgement must empty the command
        // queue, remove the deleted-task entry and put the case back in the cloud.
        assertTrue(state.restoreFromSnapshot(task.localId));
        d.activity.triggerSync("manual", true);
        settle();
        assertTrue(state.cacheStore.pendingCommands.isEmpty());
        assertNull(state.cacheStore.deletedTasks.get(task.localId));
        assertEquals("合同纠纷", state.findCase(task.localId).title);
        assertEquals(1, cloud(2).getJSONArray("tasks").length());
        assertFalse(state.hasPendingItems());
    }

    @Test
    public void theMorePageShowsASyncRunningItsLastLineAndAFailure() throws Exception {
        MainActivity activity = d.activity;
        // Opens the tab at index 2, where the sync button is. Its label carries countPendingItems,
        // so the label is looked up only after the case is added and marked done.
        activity.tabs[2].performClick();
        settle();
        Task task = state.addCase("合同纠纷", "张三", Collections.singletonList(new Stage(100.0, "写诉状", PlanStore.formatDateOffset(3))), false);
        state.markCaseDone(task.localId);
        activity.refreshViews();
        Button sync = Ui.find(activity, Button.class, "立即同步（" + state.countPendingItems() + " 项待同步）");
        assertNotNull(sync);
        // While the sync runs the button reads as in progress and is disabled. After settle it
        // returns to the plain label.
        sync.performClick();
        assertEquals("同步中…", sync.getText().toString());
        assertFalse(sync.isEnabled());
        settle();
        assertEquals("立即同步", sync.getText().toString());
        // The newest line: the status check that follows an accepted sync.
        assertTrue(Ui.shows(activity, " · after_sync_status · clean · cursor="));
        // With the server stopped, the next sync fails, the button becomes an enabled retry, and
        // the error line repeats state.lastErrorCode.
        d.server.stop();
        sync.performClick();
        settle();
        assertEquals("同步失败，点此重试", sync.getText().toString());
        assertTrue(sync.isEnabled());
        assertTrue(Ui.shows(activity, "最近错误：" + state.lastErrorCode));
    }

    @Test
    public void afterSignOutAnotherAccountsDiagnosticsListNoneOfTheFirstAccountsSyncs() throws Exception {
        d.syncedCase();
        ArrayList<String> first = new ArrayList<>();
        // Keeps each history entry from its first " | " on and turns every " | " into " · ", the
        // form the diagnostics page shows. For example, "t | a | b" becomes " · a · b". An entry
        // without " | " makes substring throw.
        for (Object entry : state.parseSyncHistory()) first.add(((String) entry).substring(((String) entry).indexOf(" | ")).replace(" | ", " · "));
        d.server.addUser("13900000002", SyncDevices.PASSWORD, "另一个账号");
        MainActivity activity = d.activity;
        activity.tabs[2].performClick();
        settle();
        Ui.click(activity, "退出登录");
        Ui.await("the login page", () -> Ui.shows(activity, "登录 / 注册"));
        Ui.type(activity, "手机号", "13900000002");
        Ui.type(activity, "密码", SyncDevices.PASSWORD);
        Ui.click(activity, "登录");
        // Waits for both the new display name and the adapter, so the pages are built before the
        // tabs are used.
        Ui.await("the other account", () -> "另一个账号".equals(state.displayName) && activity.adapter != null);
        settle();
        activity.tabs[2].performClick();
        settle();
        Ui.click(activity, "同步诊断");
        // The diagnostics list must be on screen, yet no line from the first account's history may
        // appear in it.
        assertTrue(Ui.shows(activity, "待同步 "));
        for (String line : first) assertFalse(line, Ui.shows(activity, line));
    }
}
