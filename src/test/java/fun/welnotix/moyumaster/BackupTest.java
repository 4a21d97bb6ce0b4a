/*
 * Tests the more page's backup tools through SyncDevices. setUp builds device "A" and shows tab 2,
 * and most tests then create a synced case with d.syncedCase(). pick() clicks a button, takes the
 * document-picker intent it started and answers it with a file Uri from a JUnit temporary folder.
 * Exports also register an output stream for that Uri, so the written bytes land in the file.
 * Results are checked through toasts, on-screen texts, the clipboard, PlanStore fields and cloud
 * contents read back with ApiRequest2. tearDown stops d.server after each test.
 */
package fun.welnotix.moyumaster;

import static fun.welnotix.moyumaster.SyncDevices.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import app.core.ApiRequest2;
import app.core.DashboardDatabase;
import app.core.Deduction;
import app.core.MainTaskRunnable;
import app.core.PlanStore;
import app.core.SessionManager;
import app.core.Stage;
import app.core.SyncHelper;
import app.core.Task;
import stubs.BackupService;

/** Cloud backup from the more page: export to a file, restore from one, the backup list, announcements, diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A new SyncDevices is built for each test in setUp.
     */
    private SyncDevices d;
    /**
     * The static SessionManager.state, read here at construction. The tests change it directly,
     * for example its serverUrl and case titles.
     */
    private final PlanStore state = SessionManager.state;

    @Before
    public void setUp() throws Exception {
        Ui.animationsOff();
        d = new SyncDevices();
        d.use("A");
        // Tab 2 is the more page, whose buttons the tests click by their text.
        d.activity.showTab(2);
    }

    @After
    public void tearDown() {
        d.server.stop();
    }


    /** Clicks the more page's button and answers its document picker with the file. */
    private void pick(String button, File file) throws Exception {
        Ui.click(d.activity, button);
        // Takes the intent the click just started for a result. Answering that same intent with
        // RESULT_OK and the file Uri stands in for the user choosing the file.
        Intent picker = shadowOf(d.activity).getNextStartedActivityForResult().intent;
        shadowOf(d.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // settle() lets the work started by the result finish before the caller asserts anything.
        settle();
    }

    private File export() throws Exception {
        File file = exportWith("导出云端备份");
        assertEquals("云端备份已导出", ShadowToast.getTextOfLatestToast());
        return file;
    }

    private File exportWith(String button) throws Exception {
        // Each export writes into a new empty file from the temporary folder.
        File file = tmp.newFile();
        // What the document provider writes through (opening a file descriptor needs module access the run lacks).
        shadowOf(d.activity.getContentResolver()).registerOutputStreamSupplier(Uri.fromFile(file), () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                // The supplier lambda cannot throw a checked IOException, so it is rethrown
                // unchecked.
                throw new UncheckedIOException(e);
            }
        });
        pick(button, file);
        return file;
    }

    private File file(byte[] bytes) throws Exception {
        File file = tmp.newFile();
        // Raw bytes let tests build files that are oversized or not valid UTF-8.
        Files.write(file.toPath(), bytes);
        return file;
    }

    private JSONObject cloud(int endpoint) throws Exception {
        // Runs the request as the current session and parses the reply. Endpoint 1 supplies
        // revisionDigest and endpoint 2 the tasks array, as the tests read them.
        return new JSONObject((String) SyncHelper.runWithSession(SessionManager.currentSession(), new ApiRequest2(endpoint)));
    }

    @Test
    public void exportedFileRestoredWithForceBringsBackClearedCloud() throws Exception {
        d.syncedCase();
        File file = export();
        JSONObject doc = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("合同纠纷", doc.getJSONArray("tasks").getJSONObject(0).getString("title"));
        // The export records the user's id as localRecovery.accountId. A file naming another
        // account fails its preview, as the refusal test shows.
        assertEquals(state.userId, doc.getJSONObject("localRecovery").getString("accountId"));
        // Task runnable 3 empties the cloud tasks, which the next assertion confirms with a length
        // of 0.
        new MainTaskRunnable(d.activity, SessionManager.currentSession(), 3).run();
        settle();
        assertEquals(0, cloud(2).getJSONArray("tasks").length());
        pick("从备份恢复", file);
        // The preview counts the file's contents before anything is written: 1 setting, 1 task, 1
        // stage, 0 deductions and 1 template.
        assertTrue(Ui.shows(d.activity, "设置 1，任务 1，阶段 1，扣款 0，模板 1"));
        Ui.click(d.activity, "强制覆盖");
        settle();
        assertEquals("云端备份已恢复", ShadowToast.getTextOfLatestToast());
        JSONObject task = cloud(2).getJSONArray("tasks").getJSONObject(0);
        assertEquals("写诉状", task.getJSONArray("stages").getJSONObject(0).getString("content"));
        // After the restore, the local digest at the last sync start equals the cloud's
        // revisionDigest, and nothing is left pending.
        assertEquals(cloud(1).getString("revisionDigest"), d.activity.revisionDigest(state.lastSyncStartAt));
        assertFalse(state.hasPendingItems());
    }

    @Test
    public void localDataExportWritesTheCasesAndDeductionsAsXml() throws Exception {
        state.addCase("合同纠纷", "张三", Collections.singletonList(new Stage(100.0, "写诉状", PlanStore.formatDateOffset(3))), false);
        state.addCase("房屋租赁", "", Collections.emptyList(), false);
        state.deductions.add(new Deduction(50.0, PlanStore.formatDateOffset(0), "迟到"));
        File file = exportWith("导出本机数据");
        assertEquals("本机数据已导出", ShadowToast.getTextOfLatestToast());
        XPath xml = XPathFactory.newInstance().newXPath();
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        // The XML root is moyu-master-data. Each case is a case element whose values are field
        // elements keyed by name.
        NodeList titles = (NodeList) xml.evaluate("/moyu-master-data/case/field[@name='title']", doc, XPathConstants.NODESET);
        assertEquals(2, titles.getLength());
        // The case added second comes first in the export: "房屋租赁" before "合同纠纷".
        assertEquals("房屋租赁 合同纠纷", titles.item(0).getTextContent() + " " + titles.item(1).getTextContent());
        assertEquals("写诉状", xml.evaluate("//case/field[@name='stages']/item/field[@name='content']", doc));
        // The amount is written as Java prints the double 50.0.
        assertEquals("50.0", xml.evaluate("/moyu-master-data/deduction/field[@name='amount']", doc));
    }

    @Test
    public void restoreConflictKeepsCloudAndLocalQueue() throws Exception {
        Task task = d.syncedCase();
        File file = export();
        state.findCase(task.localId).title = "云端较新";
        state.queuePendingId(task.localId);
        // This manual sync pushes "云端较新" to the cloud. The local title is then changed again and
        // queued, so local and cloud now differ.
        d.activity.triggerSync("manual", true);
        settle();
        state.findCase(task.localId).title = "本机未同步";
        state.queuePendingId(task.localId);
        pick("从备份恢复", file);
        // With the server-first choice and local changes still queued, the restore keeps the cloud
        // title and also leaves the local edit and its queue entry untouched.
        Ui.click(d.activity, "服务器优先");
        settle();
        assertEquals("恢复存在冲突，已保留本机队列", ShadowToast.getTextOfLatestToast());
        assertTrue(state.pendingCaseIds.contains(task.localId));
        assertEquals("本机未同步", state.findCase(task.localId).title);
        assertEquals("云端较新", cloud(2).getJSONArray("tasks").getJSONObject(0).getString("title"));
    }

    @Test
    public void tooLargeNonUtf8AndOtherAccountsFilesAreRefused() throws Exception {
        // 1024 * 1024 + 1 = 1048577 bytes, one byte over the 1 MiB limit.
        pick("从备份恢复", file(new byte[1024 * 1024 + 1]));
        assertEquals("备份文件超过 1 MiB，无法恢复", ShadowToast.getTextOfLatestToast());
        // The byte 0xff never occurs in valid UTF-8, so decoding the file fails.
        pick("从备份恢复", file(new byte[]{'{', (byte) 0xff, '}'}));
        assertEquals("备份文件不是有效的 UTF-8 文本", ShadowToast.getTextOfLatestToast());
        // Valid JSON under another accountId fails at the preview, so the restore dialog never
        // opens.
        pick("从备份恢复", file("{\"tasks\":[],\"localRecovery\":{\"accountId\":\"someone-else\"}}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("云端备份预览失败", ShadowToast.getTextOfLatestToast());
        assertFalse(Ui.shows(d.activity, "恢复云端备份"));
    }

    @Test
    public void backupListShowsExportsAndItsFailureIsNoSyncFailure() throws Exception {
        d.syncedCase();
        export();
        Ui.click(d.activity, "云端备份列表");
        settle();
        assertTrue(Ui.shows(d.activity, "共 1 份"));
        // Loopback port 1 makes the list request fail, which the toast below confirms.
        state.serverUrl = "http://127.0.0.1:1";
        Ui.click(d.activity, "云端备份列表");
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("读取云端备份失败"));
        // A failure to read the backup list leaves the activity's syncFailed flag unset.
        assertFalse(d.activity.syncFailed);
    }

    @Test
    public void announcementAfterSyncIsNotShownAgainOnceDismissed() throws Exception {
        BackupService.of(d.server).announce("a1", "维护通知", "今晚 22 点维护", "warning", false);
        d.syncedCase();
        // The announcement appears with the sync inside syncedCase, shown with its id and the
        // label "提示" for the warning level.
        assertTrue(Ui.shows(d.activity, "公告 ID：a1 · 提示"));
        Ui.click(d.activity, "知道了");
        // A second sync after "知道了" does not bring the dismissed announcement back.
        d.activity.triggerSync("manual", true);
        settle();
        assertFalse(Ui.shows(d.activity, "今晚 22 点维护"));
    }

    @Test
    public void diagnosticsShowTheLastSyncsAndCopyTheReport() throws Exception {
        d.syncedCase();
        Ui.click(d.activity, "同步诊断");
        // Diagnostics list the recent syncs as "trigger · result · changes=…".
        assertTrue(Ui.shows(d.activity, "manual · success · changes="));
        Ui.click(d.activity, "复制诊断");
        assertEquals("同步诊断已复制", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) d.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("manual · success"));
    }

    @Test
    public void upgradeFirstCopiesTheDatabaseFiles() {
        Context app = RuntimeEnvironment.getApplication();
        // Saving first gives the database file content, so the copy's size check has something to
        // measure.
        SessionManager.database.saveState(state, true);
        // onUpgrade is called directly from version 0. Before upgrading it copies the database
        // into a data-recovery folder under the no-backup dir and marks the copy finished with a
        // "complete" file.
        SessionManager.database.onUpgrade(SessionManager.database.getWritableDatabase(), 0, DashboardDatabase.VERSION);
        File copy = new File(app.getNoBackupFilesDir(), "data-recovery/" + DashboardDatabase.NAME + "-before-204");
        assertTrue(new File(copy, DashboardDatabase.NAME).length() > 0);
        assertTrue(new File(copy, "complete").isFile());
    }
}
