/*
 * Drives cases and their stages through MainActivity's own dialogs, including create, quick
 * record, complete, roll back, cancel and restore a step, edit, pause, delete and restore, undo,
 * and templates. Tests then check PlanStore fields, the home page texts and, after
 * StartTest.restart(), what was persisted. Every test starts from a fresh activity over a state
 * with no tasks, only the built-in template and an empty cacheStore, saved as logged in. The
 * helpers act on the topmost showing dialog: find() locates a TextView by text, type() fills its
 * EditTexts in tree order, and click() presses a view and idles the main looper so posted UI
 * updates land before assertions.
 */
package fun.welnotix.moyumaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.ActionClickListener2;
import app.core.MenuClickListener;
import app.core.PlanStore;
import app.core.RecoverTask;
import app.core.SessionManager;
import app.core.Stage;
import app.core.SyncQueue;
import app.core.Task;
import app.core.Template;

/** Cases with stages, each driven through the app's own buttons, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CasesTest {
    /**
     * Today's date with offset 0, in PlanStore's date format. Tests use it as both due date and
     * completion date.
     */
    private static final String TODAY = PlanStore.formatDateOffset(0);
    private MainActivity activity;
    private PlanStore state;

    @Before
    public void start() {
        Ui.animationsOff();
        state = SessionManager.state;
        // SessionManager.state is static and outlives each test, so tasks, templates and the cache
        // are reset here and the built-in template is recreated.
        state.tasks.clear();
        state.templates.clear();
        state.ensureDefaultTemplate();
        state.cacheStore.clear();
        // The state is saved before open(), so the new activity starts from this logged-in,
        // emptied state.
        StartTest.saveLoggedInState();
        activity = open(null);
    }

    private static MainActivity open(Intent intent) {
        MainActivity shown = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling after setup lets work posted during launch run before the test begins.
        ShadowLooper.idleMainLooper();
        return shown;
    }

    // ---- helpers: the topmost shown dialog, its views by text, typing, clicking ----

    private static Dialog top() {
        Dialog found = null;
        // Keeps the last dialog in shown order that is still showing, which is the one on top.
        // Fails when no dialog is showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) found = dialog;
        assertNotNull("no dialog", found);
        return found;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            // A label also matches when the given text is followed by " ·". For example, "提成
            // ¥0.00/¥80.00 · 阶段 0/1" is found by "提成 ¥0.00/¥80.00".
            if (shown.equals(text) || shown.startsWith(text + " ·")) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first search in which the first match wins. Duplicate labels therefore
                // resolve to the earliest one in tree order.
                View hit = find(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static void collectEdits(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectEdits(((ViewGroup) view).getChildAt(i), out);
    }

    /** Fills the top dialog's inputs in order; null leaves one as it is. */
    private static void type(String... values) {
        List<EditText> edits = new ArrayList<>();
        collectEdits(top().getWindow().getDecorView(), edits);
        // Values map by index onto the dialog's EditTexts in tree order. For example, type(null,
        // null, null, "300") sets only the fourth field, and fields past the last value are left
        // alone.
        for (int i = 0; i < values.length; i++) if (values[i] != null) edits.get(i).setText(values[i]);
    }

    private static void click(String text) {
        View button = find(top().getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    private boolean onHome(String text) {
        return Screens.texts(activity).contains(text);
    }

    /** Taps the case's row on the home page, which opens its detail sheet. */
    private void openCase(String name) {
        View view = find(activity.getWindow().getDecorView(), name);
        assertNotNull(name, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private Task seed(String name, Stage... stages) {
        Task task = state.addCase(name, "备注", Arrays.asList(stages), false);
        // addCase skips the UI, so the adapter is refreshed to put the new row on the home page
        // before openCase searches for it.
        activity.adapter.refresh();
        return task;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- one test per job ----

    @Test
    public void j11CreateCaseFromTheHomePageButton() {
        find(activity.getWindow().getDecorView(), "＋ 新建待办").performClick();
        // Fills title, note, the first step's content, its amount and its due date in that order,
        // as the assertions below read them back.
        type("起诉张三", "合同纠纷", "写诉状", "100", TODAY);
        // The priority button starts at "普通", and one click makes the case urgent, as task.urgent
        // and the "加急 ·" home label confirm.
        click("普通");
        click("保存");
        Task task = state.tasks.get(0);
        assertEquals("合同纠纷", task.subtitle);
        assertTrue(task.urgent);
        assertEquals(100.0, task.stages.get(0).commissionAmount, 0.0);
        // The new case's localId is added to both doneCaseIds and pendingCaseIds.
        assertTrue(state.doneCaseIds.contains(task.localId) && state.pendingCaseIds.contains(task.localId));
        assertTrue(onHome("加急 · 起诉张三"));
        // restart() reloads from storage, so the title shows the case was persisted.
        StartTest.restart();
        assertEquals("起诉张三", state.tasks.get(0).title);
    }

    @Test
    public void j12CreateCaseFromTheBuiltInTemplate() {
        activity.showAddTodoDialog();
        click("套用模板");
        click("案件标准流程");
        // Closing the template list returns to the add dialog, where type() then fills the title
        // field.
        click("关闭");
        type("李四离婚案");
        click("保存");
        Task task = state.tasks.get(0);
        // The built-in template has three steps, and each comes out due today.
        assertEquals(3, task.stages.size());
        for (Stage stage : task.stages) assertEquals(TODAY, stage.dueDate);
        assertTrue(onHome("DDL 今天 · 今天截止"));
    }

    @Test
    public void j13QuickRecordFromTheLauncherShortcut() {
        activity = open(new Intent(MainActivity.QUICK_RECORD_ACTION));
        // "明天前" puts the due date one day ahead, and the text after the comma becomes the title,
        // as the assertions below check.
        type("明天前，交证据材料");
        click("识别");
        type(null, null, null, "300");
        click("保存");
        Task task = state.tasks.get(0);
        assertEquals("交证据材料", task.title);
        assertEquals(PlanStore.formatDateOffset(1), task.stages.get(0).dueDate);
        assertEquals(300.0, task.stages.get(0).commissionAmount, 0.0);
        StartTest.restart();
        assertEquals("交证据材料", state.tasks.get(0).title);
        // After the restart the case is still queued in pendingCaseIds.
        assertTrue(state.pendingCaseIds.contains(task.localId));
    }

    @Test
    public void j14DetailSheetIsBlockedWhileACommandIsPending() {
        Task task = seed("王五案", new Stage(80, "立案", TODAY));
        openCase("王五案");
        // The sheet summary reads as earned of total commission, then completed of total stages:
        // ¥0.00 of ¥80.00 and 0 of 1.
        assertNotNull(find(top().getWindow().getDecorView(), "提成 ¥0.00/¥80.00 · 阶段 0/1"));
        click("关闭");
        // An entry in pendingCommands for this case makes a tap show a toast instead of the sheet.
        state.cacheStore.pendingCommands.put(task.localId, new RecoverTask());
        openCase("王五案");
        assertEquals("撤销或恢复待同步确认", toast());
    }

    @Test
    public void j15CompletingAStageAddsTodaysCommission() {
        Task task = seed("赵六案", new Stage(120, "写诉状", TODAY), new Stage(30, "开庭", PlanStore.formatDateOffset(2)));
        openCase("赵六案");
        click("完成本阶段");
        assertEquals(TODAY, task.stages.get(0).completedDate);
        // Only the completed first stage counts, so today's income is 120. The second stage's 30
        // is not included.
        assertEquals(120.0, state.todayIncome(), 0.0);
        assertTrue(onHome("¥120.00"));
        // Completing a stage records an undo entry named "完成阶段".
        assertEquals("完成阶段", state.cacheStore.undoEntries.get(0).method);
        StartTest.restart();
        assertEquals(TODAY, state.tasks.get(0).stages.get(0).completedDate);
    }

    @Test
    public void j16RollBackTheLastCompletedStage() {
        Stage done = new Stage(50, "写诉状", TODAY);
        done.completedDate = TODAY;
        Task task = seed("回退案", done, new Stage(10, "开庭", TODAY));
        openCase("回退案");
        click("回退阶段");
        // Rolling back clears the last completed stage's date to "" and removes its 50 from
        // today's income.
        assertEquals("", done.completedDate);
        assertEquals(0.0, state.todayIncome(), 0.0);
        assertTrue(state.pendingCaseIds.contains(task.localId));
    }

    @Test
    public void j17CancelAStepAndRestoreIt() {
        Stage second = new Stage(10, "调解", TODAY);
        Task task = seed("取消案", new Stage(10, "立案", TODAY), second, new Stage(10, "结案", TODAY));
        openCase("取消案");
        click("取消步骤 · 调解");
        // Cancelling moves the middle step into undoStages and adds its localId to
        // completedStageIds. Restoring puts it back at index 1 and undoes both changes.
        assertEquals(Arrays.asList(second), task.undoStages);
        assertTrue(state.completedStageIds.contains(second.localId));
        openCase("取消案");
        click("恢复步骤 · 调解");
        assertEquals(second, task.stages.get(1));
        assertTrue(task.undoStages.isEmpty());
        assertFalse(state.completedStageIds.contains(second.localId));
    }

    @Test
    public void j18EditKeepsTheServerId() {
        Task task = seed("旧标题", new Stage(10, "立案", TODAY));
        // The serverId is set by hand to check that editing keeps it.
        task.serverId = "srv-9";
        openCase("旧标题");
        click("编辑");
        type("新标题", "新备注");
        click("普通");
        click("保存");
        assertEquals("新标题", task.title);
        assertTrue(task.urgent);
        assertEquals("新备注", task.subtitle);
        assertEquals("srv-9", task.serverId);
        assertTrue(onHome("加急 · 新标题"));
    }

    @Test
    public void j19PauseWithAReviewDateThenResume() {
        Task task = seed("暂停案", new Stage(10, "立案", TODAY));
        String review = PlanStore.formatDateOffset(5);
        openCase("暂停案");
        click("暂停待办");
        type("等材料", review);
        click("确认暂停");
        assertTrue(task.paused);
        assertEquals(review, task.pauseReviewDate);
        // The home label shows the review date as month/day. substring(5) drops the "yyyy-" part
        // of "yyyy-MM-dd", and the dash becomes a slash.
        assertTrue(onHome("已暂停 · 复查 " + review.substring(5).replace('-', '/')));
        openCase("暂停案");
        click("恢复待办");
        assertFalse(task.paused);
        // Resuming clears the review date to an empty string.
        assertEquals("", task.pauseReviewDate);
    }

    @Test
    public void j20DeleteKeepsASnapshot() {
        Task task = seed("删除案", new Stage(10, "立案", TODAY));
        openCase("删除案");
        click("删除待办");
        click("确认删除");
        assertTrue(state.tasks.isEmpty());
        // The deleted case's snapshot stays in cacheStore.deletedTasks under its localId.
        assertTrue(state.cacheStore.deletedTasks.containsKey(task.localId));
        assertTrue(onHome("暂无待办"));
    }

    @Test
    public void j21RestoreBringsBackTheSameStages() {
        Stage done = new Stage(40, "立案", TODAY);
        done.completedDate = TODAY;
        seed("恢复案", done, new Stage(60, "开庭", TODAY));
        // The stages are serialised before the delete, so restoring must reproduce the same JSON,
        // including ids, dates and amounts.
        String before = SyncQueue.toJson(state.tasks.get(0)).optJSONArray("stages").toString();
        openCase("恢复案");
        click("删除待办");
        click("确认删除");
        // Deleting the case also removes the 40 it earned today. Restoring brings the 40 back.
        assertEquals(0.0, state.todayIncome(), 0.0);
        // Listener 8 opens a dialog whose "恢复" button brings back the deleted case.
        new ActionClickListener2(activity, 8).onClick(null);
        click("恢复");
        assertEquals(before, SyncQueue.toJson(state.tasks.get(0)).optJSONArray("stages").toString());
        assertEquals(40.0, state.todayIncome(), 0.0);
        assertTrue(onHome("恢复案"));
    }

    @Test
    public void j22UndoAnEditFromTheUndoList() {
        Task task = seed("原标题", new Stage(10, "立案", TODAY));
        openCase("原标题");
        click("完成本阶段");
        openCase("原标题");
        click("编辑");
        type("改过的标题");
        click("保存");
        // Listener 6 opens the undo list. The earlier completion is marked "已变化" because a later
        // edit changed the case. Undoing the edit entry restores the old title.
        new MenuClickListener(activity, 6).onClick(null);
        assertNotNull(find(top().getWindow().getDecorView(), "完成阶段 · 原标题 · 已变化"));
        click("编辑任务 · 原标题");
        assertEquals("原标题", state.findCase(task.localId).title);
        assertTrue(onHome("原标题"));
    }

    @Test
    public void j23StepRowsAddRemoveAndKeepOne() {
        activity.showAddTodoDialog();
        click("＋ 步骤");
        // Each step row has three fields: content, amount and due date. Index 2 is the first
        // step's content and index 5 the second's.
        type(null, null, "第一步", null, null, "第二步");
        click("－ 步骤");
        click("－ 步骤");
        // The second removal is refused, because a case must keep at least one step.
        assertEquals("至少保留一步", toast());
        type("一步案");
        click("保存");
        assertEquals(1, state.tasks.get(0).stages.size());
    }

    @Test
    public void j24SaveStepsAsATemplate() {
        activity.showAddTodoDialog();
        // Only the first step is filled (content, amount, due date four days out). The template
        // stores that date as an offset of 4 days.
        type(null, null, "调解", "200", PlanStore.formatDateOffset(4));
        click("另存为预设模板");
        type("调解流程");
        click("保存");
        Template template = state.templates.get(0);
        assertEquals("调解流程", template.name);
        assertEquals(4, template.stages.get(0).dueOffsetDays);
        // The template's localId is added to both templateIds and archivedIds.
        assertTrue(state.templateIds.contains(template.localId) && state.archivedIds.contains(template.localId));
        StartTest.restart();
        assertEquals(4, state.templates.get(0).stages.get(0).dueOffsetDays);
    }

    @Test
    public void j25ManageTemplatesNewEditDelete() {
        new MenuClickListener(activity, 5).onClick(null);
        // With only the built-in template in the list, no "删除" button is shown.
        assertNull(find(top().getWindow().getDecorView(), "删除"));
        click("＋ 新建模板");
        // Fields are name, step content, amount and due date. A date three days out is stored as
        // offset 3.
        type("仲裁流程", "申请仲裁", "50", PlanStore.formatDateOffset(3));
        click("保存");
        assertEquals(3, state.templates.get(0).stages.get(0).dueOffsetDays);
        click("编辑");
        type("仲裁流程二");
        click("保存");
        assertEquals("仲裁流程二", state.templates.get(0).name);
        click("删除");
        assertEquals(1, state.templates.size());
        // Deleting the custom template leaves only the built-in "案件标准流程".
        assertEquals("案件标准流程", state.templates.get(0).name);
    }

    // ---- rules ----

    @Test
    public void stagesCompleteInOrderAndTheLastSetsTheFinishedFlag() {
        Stage first = new Stage(10, "立案", TODAY), second = new Stage(20, "结案", TODAY);
        Task task = seed("顺序案", first, second);
        openCase("顺序案");
        click("完成本阶段");
        // Stages complete in order: after one completion only the first has a date, and the case
        // is not yet done.
        assertTrue(first.hasCompletedDate() && !second.hasCompletedDate() && !task.done);
        openCase("顺序案");
        click("完成本阶段");
        assertTrue(task.done);
        assertEquals("全部阶段已完成", toast());
    }

    @Test
    public void completingNeedsTheNextStagesDueDate() {
        Stage first = new Stage(10, "立案", TODAY);
        // The second stage has an empty due date, so completing the first is refused and the first
        // stays open.
        seed("缺期案", first, new Stage(20, "结案", ""));
        openCase("缺期案");
        click("完成本阶段");
        assertEquals("下一阶段 DDL 为空，先编辑补上", toast());
        assertFalse(first.hasCompletedDate());
    }

    @Test
    public void commissionCountsOnTheCompletionDate() {
        Stage yesterday = new Stage(70, "立案", TODAY), today = new Stage(30, "开庭", TODAY);
        // Income counts by completion date: the 70 completed yesterday is excluded and the 30
        // completed today gives 30.
        yesterday.completedDate = PlanStore.formatDateOffset(-1);
        today.completedDate = TODAY;
        seed("昨日案", yesterday, today);
        assertEquals(30.0, state.todayIncome(), 0.0);
    }

    @Test
    public void aFinishedCaseIsLateOnlyWhenItsLastStageWasCompletedAfterItsDueDate() {
        Stage onTime = new Stage(10, "结案", PlanStore.formatDateOffset(-2));
        // Completed three days ago against a due date two days ago is on time. The other stage,
        // completed one day ago, is late.
        onTime.completedDate = PlanStore.formatDateOffset(-3);
        Stage late = new Stage(10, "结案", PlanStore.formatDateOffset(-2));
        late.completedDate = PlanStore.formatDateOffset(-1);
        // refreshFinishedFlag is called on each seeded case before the adapter refresh below reads
        // the done flags.
        PlanStore.refreshFinishedFlag(seed("按期案", onTime));
        PlanStore.refreshFinishedFlag(seed("逾期案", late));
        activity.adapter.refresh();
        // Both cases are finished, but the done counter shows 1, and the on-time case's sheet
        // carries the "已完成待办" label.
        assertEquals("1", activity.adapter.doneCountView.getText().toString());
        openCase("按期案");
        assertNotNull(find(top().getWindow().getDecorView(), "已完成待办"));
    }

    @Test
    public void aMalformedDueDateIsShownAsAFormatError() {
        // "abc" cannot be read as a date, so the home row shows the format-error label.
        seed("坏期案", new Stage(10, "立案", "abc"));
        assertTrue(onHome("DDL 格式异常"));
    }

    @Test
    public void anEmptyTitleIsRefused() {
        activity.showAddTodoDialog();
        click("保存");
        assertEquals("标题不能为空", toast());
        assertTrue(state.tasks.isEmpty());
        // The refused dialog stays open and no case is added.
        assertTrue(top().isShowing());
    }

    @Test
    public void quickRecordParsesRelativeDatesAndAmountsAndRefusesOthers() {
        activity.showEventDialog();
        type("后天 开庭");
        click("识别");
        // "后天" means two days ahead, so the parsed due date is today plus two.
        assertNotNull(find(top().getWindow().getDecorView(), "截止日期：" + PlanStore.formatDateOffset(2)));
        type("12月31日 开庭");
        click("识别");
        // A month and day with no year take the current year, the first four characters of TODAY.
        assertNotNull(find(top().getWindow().getDecorView(), "截止日期：" + TODAY.substring(0, 4) + "-12-31"));
        type("昨天 开庭");
        click("识别");
        // A past date such as "昨天" is not accepted, and the dialog asks for the date to be
        // confirmed.
        assertNotNull(find(top().getWindow().getDecorView(), "日期待确认"));
        click("保存");
        List<EditText> edits = new ArrayList<>();
        collectEdits(top().getWindow().getDecorView(), edits);
        // Saving while the date is unconfirmed puts an error on the third field (index 2), the
        // date input.
        assertEquals("请确认有效日期", edits.get(2).getError().toString());
        // 200000000 is above the 100000000 limit, so the amount field (index 3) gets the range
        // error and nothing is saved.
        type(null, null, TODAY, "200000000");
        click("保存");
        assertEquals("金额须为 0 到 1 亿", edits.get(3).getError().toString());
        assertTrue(state.tasks.isEmpty());
    }
}
