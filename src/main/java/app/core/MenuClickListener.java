/*
 * Routes taps on menu buttons to app actions. Each listener is built with a fixed action number,
 * and onClick switches on it. Most branches call a single MainActivity or AppUpdater method. Three
 * branches build whole dialog sheets inline: password change (3), AI agent tokens (4) and the undo
 * list (6). Their buttons are wired to other listeners that receive the inputs, the current
 * session and the dialog. Some numbers share a behaviour: 9 and 11, 14 and 15, and 16, 17 and 19.
 * Action 10 and every unlisted number start a manual sync.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import java.util.ArrayList;

public final class MenuClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Picks the branch taken in onClick and cannot change after construction, so each distinct
     * menu action needs its own listener instance.
     */
    public final int action;

    public MenuClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch(action) {
            case 0:
                // Opens the system document picker for a JSON file. The chosen file comes back to
                // the activity's onActivityResult under request code 308, so that code must match
                // the one the activity handles.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/json");
                try {
                    activity.startActivityForResult(intent, 308);
                } catch (RuntimeException e) {
                    Toast.makeText(activity, "无法打开系统文件选择器", Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                activity.exportDiagnostic();
                break;
            case 2:
                activity.showOverwriteLocalDialog();
                break;
            case 3:
                // The session is read once, when the sheet is built, and handed to the save
                // handler, so a session change while the dialog is open is not picked up.
                final AccountState session3 = SessionManager.currentSession();
                final LinearLayout sheet3 = activity.makeCard("修改密码", "需要当前密码；新密码至少 8 位，并满足字母、数字、特殊符号三类中的任意两类。");
                final EditText oldPw3 = activity.makeEditText("当前密码", true);
                // All three password fields get the same 256-character cap and the same input
                // type, so none accepts longer or differently shown text than the others.
                MainActivity.setMaxLength(oldPw3, 256);
                oldPw3.setInputType(129);
                final EditText p13 = activity.makeEditText("新密码", true);
                MainActivity.setMaxLength(p13, 256);
                p13.setInputType(129);
                final EditText p23 = activity.makeEditText("再次输入新密码", true);
                MainActivity.setMaxLength(p23, 256);
                p23.setInputType(129);
                sheet3.addView(activity.createLabeledField("当前密码", oldPw3));
                sheet3.addView(activity.createLabeledField("新密码", p13));
                sheet3.addView(activity.createLabeledField("确认新密码", p23));
                // The dialog is created before the buttons because both the cancel listener and
                // the save handler hold a reference to it. The button row is only added to sheet3
                // after that.
                final AlertDialog passwordDialog3 = activity.createDialog(sheet3);
                ViewGroup row3 = activity.makeRow();
                row3.addView(activity.makeButton("取消", activity.secondaryColor(), activity.getAccentColor(), new DialogDismissListener(passwordDialog3, 27)), new LinearLayout.LayoutParams(0, activity.dpToPx(48.0F), 1.0F));
                LinearLayout.LayoutParams saveParams3 = new LinearLayout.LayoutParams(0, activity.dpToPx(48.0F), 1.0F);
                saveParams3.leftMargin = activity.dpToPx(10.0F);
                // ClickHandler2 receives all three fields, the session captured above and the
                // dialog. Nothing in this branch reads the field values itself.
                row3.addView(activity.makeButton("保存", activity.primaryColor(), activity.primaryTextColor(), new ClickHandler2(activity, oldPw3, p13, p23, session3, passwordDialog3)), saveParams3);
                sheet3.addView(row3);
                break;
            case 4:
                // Any dialog already held in confirmDialog is closed first. The field is
                // overwritten with this sheet's dialog further down, and the old dialog would
                // otherwise stay on screen with no reference kept.
                if (activity.confirmDialog != null && activity.confirmDialog.isShowing()) {
                    activity.confirmDialog.dismiss();
                }
                final AccountState session4 = SessionManager.currentSession();
                final LinearLayout sheet4 = activity.makeCard("AI Agent 接入", "Token 只显示一次，之后只能撤销重建。授权范围限于待办、提成、扣款和工资；下班进度、账号安全、备份恢复不开放。");
                final PlanStore store4 = activity.settings;
                // hasSyncServer decides both the status text and the chip colour, so the two
                // always agree.
                String statusText4 = store4.hasSyncServer() ? "云同步已连接" : "请先登录云同步";
                sheet4.addView(activity.makeChip(store4.hasSyncServer() ? -14306443 : -1810355, statusText4));
                final EditText nameInput = activity.makeEditText("例如：OpenClaw / Claude / 自定义", true);
                MainActivity.setMaxLength(nameInput, 80);
                nameInput.setText("AI Agent");
                final EditText dayInput = activity.makeEditText("例如：30，可填 1-3650", true);
                // Four digits are enough for the largest preset, 3650. The field starts at 30, the
                // same value as the 30-day preset.
                MainActivity.setMaxLength(dayInput, 4);
                dayInput.setInputType(2);
                dayInput.setText("30");
                sheet4.addView(activity.createLabeledField("Agent 名称", nameInput));
                sheet4.addView(activity.createLabeledField("有效期（天，用户自选，1-3650）", dayInput));
                LinearLayout presetRow = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams presetParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                presetParams.topMargin = activity.dpToPx(6.0F);
                presetRow.setLayoutParams(presetParams);
                activity.addStepButton(presetRow, dayInput, "7天", 7);
                activity.addStepButton(presetRow, dayInput, "30天", 30);
                activity.addStepButton(presetRow, dayInput, "90天", 90);
                activity.addStepButton(presetRow, dayInput, "1年", 365);
                activity.addStepButton(presetRow, dayInput, "10年", 3650);
                sheet4.addView(presetRow);
                // Each checkbox carries a scope string as its second argument. Only the delete
                // scope starts unchecked; the other seven are pre-selected.
                CheckBox todoRead = activity.createCheckBox("读取待办", "todo:read", true);
                CheckBox todoWrite = activity.createCheckBox("新建/修改待办", "todo:write", true);
                CheckBox todoDelete = activity.createCheckBox("单个待办删除/回滚", "todo:delete", false);
                CheckBox commissionRead = activity.createCheckBox("读取提成", "commission:read", true);
                CheckBox commissionWrite = activity.createCheckBox("修改阶段提成", "commission:write", true);
                CheckBox deductRead = activity.createCheckBox("读取扣款", "deduction:read", true);
                CheckBox deductWrite = activity.createCheckBox("新增/修改扣款", "deduction:write", true);
                CheckBox salaryRead = activity.createCheckBox("读取工资业务摘要", "salary:read", true);
                LinearLayout scopeBox = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
                scopeBox.setPadding(activity.dpToPx(12.0F), activity.dpToPx(10.0F), activity.dpToPx(12.0F), activity.dpToPx(10.0F));
                // The scope panel reuses createRippleMask with kind 1 as a rounded background. Its
                // fill colour and the heading colour both switch on isDarkMode.
                scopeBox.setBackground(StyleUtils.createRippleMask(activity, store4.isDarkMode(activity), 1, store4.isDarkMode(activity) ? Color.rgb(31, 43, 70) : Color.rgb(255, 244, 214), activity.dpToPx(18.0F), 2));
                scopeBox.addView(activity.makeTextView("授予权限", 13, store4.isDarkMode(activity) ? Color.rgb(236, 242, 252) : Color.rgb(84, 61, 43), true));
                scopeBox.addView(todoRead);
                scopeBox.addView(todoWrite);
                scopeBox.addView(todoDelete);
                scopeBox.addView(commissionRead);
                scopeBox.addView(commissionWrite);
                scopeBox.addView(deductRead);
                scopeBox.addView(deductWrite);
                scopeBox.addView(salaryRead);
                LinearLayout.LayoutParams scopeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                scopeParams.topMargin = activity.dpToPx(10.0F);
                sheet4.addView(scopeBox, scopeParams);
                // output4 is the shared result area. The generate button, the refresh button and
                // the requestAgentToken call at the end of this branch all receive it, together
                // with dayInput and session4.
                final LinearLayout output4 = new LinearLayout(activity);
                output4.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams outputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                outputParams.topMargin = activity.dpToPx(12.0F);
                sheet4.addView(output4, outputParams);
                ViewGroup actionRow4 = activity.makeRow();
                actionRow4.addView(activity.makeButton("生成并复制", activity.primaryColor(), activity.primaryTextColor(), new PermissionTokenClickListener(activity, todoRead, todoWrite, todoDelete, commissionRead, commissionWrite, deductRead, deductWrite, salaryRead, dayInput, session4, nameInput, output4)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(48.0F)));
                sheet4.addView(actionRow4);
                ViewGroup row4 = activity.makeRow();
                View backButton4 = activity.makeButton("返回菜单", activity.secondaryColor(), activity.getAccentColor(), new ActionClickListener2(activity, 12));
                row4.addView(backButton4, new LinearLayout.LayoutParams(0, activity.dpToPx(48.0F), 1.0F));
                LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(0, activity.dpToPx(48.0F), 1.0F);
                refreshParams.leftMargin = activity.dpToPx(10.0F);
                View refreshButton4 = activity.makeButton("刷新列表", activity.primaryColor(), activity.primaryTextColor(), new DialogActionListener2(activity, session4, output4, dayInput, 2));
                row4.addView(refreshButton4, refreshParams);
                sheet4.addView(row4);
                AlertDialog dialog4 = activity.createDialog(sheet4);
                // Keeping the dialog in confirmDialog lets the next opening of this sheet close it
                // at the start of this branch.
                activity.confirmDialog = dialog4;
                dialog4.setOnDismissListener(new DismissHandler(activity, dialog4, 1));
                // The request is made only after every view and the dialog exist, so output4 is
                // already in the sheet when it is used.
                activity.requestAgentToken(session4, output4, dayInput);
                break;
            case 5:
                activity.showTemplateManager();
                break;
            case 6:
                final AccountState session6 = SessionManager.currentSession();
                final LinearLayout sheet6 = activity.makeCard("撤销最近操作", "");

                final AlertDialog undoDialog = activity.createDialog(sheet6);
                final PlanStore store6 = activity.settings;
                // With no entries, a placeholder line is shown and the loop adds nothing, so the
                // close button is the only control.
                if (store6.cacheStore.undoEntries.isEmpty()) {
                    sheet6.addView(activity.makeTextView("暂无可撤销操作", 14, activity.getAccentColor(), false));
                }

                // The loop walks a copy of undoEntries, so a change to that list while entries are
                // being built cannot break the iteration.
                for (final RequestRecord snapshot : new ArrayList<RequestRecord>(store6.cacheStore.undoEntries)) {
                    // An entry is enabled only while its snapshot still matches the current data.
                    // Otherwise it gets the " · 已变化" suffix and is disabled. Example: method X
                    // with no title in the request shows as "X · 任务 · 已变化".
                    final boolean currentMatch = store6.cacheStore.matchesUndoSnapshot(store6, snapshot);
                    String title = snapshot.request.optString("title", "任务");
                    View entry = activity.makeButton(snapshot.method + " · " + title + (currentMatch ? "" : " · 已变化"), activity.secondaryColor(), activity.getThemeTextColor(), new DialogActionListener2(activity, session6, undoDialog, snapshot, 7));
                    entry.setEnabled(currentMatch);
                    sheet6.addView(entry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(48.0F)));
                }

                sheet6.addView(activity.makeButton("关闭", activity.secondaryColor(), activity.getAccentColor(), new DialogDismissListener(undoDialog, 26)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(48.0F)));
                break;
            case 7:
                activity.recreate();
                break;
            case 8:
                activity.openWebsite();
                break;
            case 9:
                activity.showDeveloperUnlockDialog();
                break;
            case 10:
                activity.triggerSync("manual");
                break;
            case 11:
                activity.showDeveloperUnlockDialog();
                break;
            case 12:
                activity.setAuthMode(0, true);
                break;
            case 13:
                activity.setAuthMode(1, true);
                break;
            case 14:
                activity.loader.startInstall();
                break;
            case 15:
                activity.loader.startInstall();
                break;
            case 16:
                activity.loader.resetState();
                break;
            case 17:
                activity.loader.resetState();
                break;
            case 18:
                // prepareExit runs while the activity is still alive. finishAffinity then closes
                // this activity and the activities below it in the task that share its affinity.
                activity.prepareExit();
                activity.finishAffinity();
                break;
            case 19:
                activity.loader.resetState();
                break;
            case 20:
                AppUpdater updater = activity.loader;
                // When the manifest is null, nothing is recorded, but the state is still reset to
                // idle below.
                UpdateManifest m = updater.state.manifest;
                // 非强制更新时记录跳过的版本
                if (m != null && !m.mandatory) {
                    UpdateVerifier prefs = updater.prefs;
                    ((SharedPreferences) prefs.store).edit().putLong("skipped_version_code", m.versionCode).apply();
                    prefs.saveStatus("已跳过 " + m.displayVersion);
                }
                updater.applyState(AppUpdater.idleState()); // 关闭弹窗，回到主界面
                break;
            case 21:
                // This branch only sets the flag; it starts no install.
                activity.loader.installing = true;
                break;
            default:
                // Any action number not listed above, such as 22 or -1, starts a manual sync, the
                // same as action 10.
                activity.triggerSync("manual");
                break;
        }
    }
}
