/*
 * Runs one of several UI or background jobs for the main activity, chosen by taskType, with
 * payload, extra, text1 and text2 cast to a fixed type in each case. Cases 0 and 3 do
 * session-bound network work and then pass the result or error to the UI thread through
 * runOnUiThread. Cases 1, 2, 4 and the default touch views directly, so they must run on the UI
 * thread. Cases 1, 4 and the default first check SessionManager.isSessionValid on the AccountState
 * snapshot and do nothing when it fails. A wrong field type for the chosen case throws
 * ClassCastException only when run() executes.
 */
package app.core;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionRunnable implements Runnable {
    public final int taskType;
    public final MainActivity activity;
    public final Object payload;
    public final Object extra;
    public final Object text1;
    public final Object text2;

    /**
     * Builds the sync-result job with taskType 5, which has no case of its own, so run() takes the
     * default branch. pendingBatches must hold String responses, payloadText is the sent payload,
     * and responseText is used as the sync reason string.
     */
    public ActionRunnable(MainActivity activity, AccountState accountState,
                          ArrayList pendingBatches, String payloadText, String responseText) {
        this.taskType = 5;
        this.activity = activity;
        this.payload = accountState;
        this.extra = pendingBatches;
        this.text1 = payloadText;
        this.text2 = responseText;
    }

    /**
     * The argument order differs from the field order: extra comes after text2 here, so callers
     * must pass values in this order.
     */
    public ActionRunnable(MainActivity activity, Object payload, Object text1,
                          Object text2, Object extra, int taskType) {
        this.taskType = taskType;
        this.activity = activity;
        this.payload = payload;
        this.text1 = text1;
        this.text2 = text2;
        this.extra = extra;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Object text2 = this.text2;
        Object text1 = this.text1;
        Object extra = this.extra;
        Object payload = this.payload;
        switch (this.taskType) {
            case 0: {
                AccountState accountState = (AccountState) payload;
                String oldPassword = (String) text1;
                String newPassword = (String) text2;
                AlertDialog dialog = (AlertDialog) extra;
                try {
                    // A throw from runWithSession goes to ResultToast mode 1. The dialog is passed
                    // on only on the success path, through MainActionTask.
                    SyncHelper.runWithSession(accountState, new AccountTask(oldPassword, newPassword, 1));
                    activity.runOnUiThread(new MainActionTask(activity, accountState, dialog, 0));
                    return;
                } catch (Exception error) {
                    activity.runOnUiThread(new ResultToast(activity, accountState, error, 1));
                    return;
                }
            }
            case 1: {
                AccountState accountState = (AccountState) payload;
                // If the snapshot no longer matches the live session, the container keeps its old
                // content and no rows are built.
                if (SessionManager.isSessionValid(accountState)) {
                    LinearLayout tokenListContainer = (LinearLayout) text1;
                    // The container is cleared before rebuilding, so running this again replaces
                    // rows instead of adding to them.
                    tokenListContainer.removeAllViews();
                    JSONArray tokens = (JSONArray) extra;
                    if (tokens == null || tokens.length() == 0) {
                        activity.showMessage(tokenListContainer, "暂无授权 Agent。");
                        return;
                    }
                    long nowMs = System.currentTimeMillis();
                    int visibleCount = 0;
                    int hiddenRevokedCount = 0;
                    for (int index = 0; index < tokens.length(); index++) {
                        JSONObject token = tokens.optJSONObject(index);
                        // Entries that are not JSON objects are skipped and counted neither as
                        // visible nor as revoked.
                        if (token == null) continue;
                        if (token.optLong("revokedAt", 0L) > 0L) {
                            hiddenRevokedCount++;
                            continue;
                        }
                        long expiresAt = token.optLong("expiresAt", 0L);
                        String tokenId = token.optString("id", "");
                        String tokenState = "有效";
                        // An expiresAt of 0 or a missing one keeps "有效". Example: an expiry 30
                        // hours away leaves remainingMs above one day (86,400,000 ms) but within
                        // seven days, so the state is "7天内到期". Exactly one day left still counts
                        // as "今日到期" because the test uses <=.
                        if (expiresAt > 0L) {
                            long remainingMs = expiresAt - nowMs;
                            if (remainingMs < 0L) {
                                tokenState = "已过期";
                            } else if (remainingMs <= TimeUnit.DAYS.toMillis(1L)) {
                                tokenState = "今日到期";
                            } else if (remainingMs <= TimeUnit.DAYS.toMillis(7L)) {
                                tokenState = "7天内到期";
                            }
                        }

                        LinearLayout row = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
                        row.setPadding(activity.dpToPx(12), activity.dpToPx(10),
                                activity.dpToPx(12), activity.dpToPx(10));
                        PlanStore settings = activity.settings;
                        boolean darkMode = settings.isDarkMode(activity);
                        int quaternaryColor = SyncHelper.quaternaryColorFor(settings.isDarkMode(activity));
                        int rippleColor = 1;
                        row.setBackground(StyleUtils.createRippleMask(
                                activity, darkMode, rippleColor, quaternaryColor,
                                activity.dpToPx(18), 2));
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        rowParams.bottomMargin = activity.dpToPx(10);
                        tokenListContainer.addView(row, rowParams);

                        TextView stateLabel = activity.makeTextView(
                                tokenState + " · " + token.optString("name", "AI Agent"),
                                13, activity.getThemeTextColor(), true);
                        row.addView(stateLabel);
                        row.addView(activity.createHintText(activity.getAccentColor(), tokenId));
                        row.addView(activity.createHintText(
                                activity.getAccentColor(),
                                "权限：" + MainActivity.joinArray(token.optJSONArray("scopes"))));
                        // The accent color is used only for the "有效" state, and every other state
                        // gets the fixed color. A token without an expiry passes 0 to formatTime.
                        row.addView(activity.createHintText(
                                "有效".equals(tokenState)
                                        ? activity.getAccentColor()
                                        : 0xffe49b39,
                                "到期：" + MainActivity.formatTime(expiresAt)));

                        ViewGroup tokenRow = activity.makeRow();
                        // Both buttons use ExpiryClickListener. Only the argument order picks the
                        // overload: the EditText comes first for rotate and last for revoke.
                        Button rotateButton = activity.makeButton(
                                "换新并复制",
                                activity.primaryColor(),
                                activity.primaryTextColor(),
                                new ExpiryClickListener(
                                        activity, (EditText) text2, accountState,
                                        tokenId, tokenListContainer));
                        // A width of 0 with weight 1.0 on both buttons splits the row evenly
                        // between them.
                        tokenRow.addView(rotateButton, new LinearLayout.LayoutParams(
                                0, activity.dpToPx(44),
                                1.0F));

                        LinearLayout.LayoutParams revokeButtonParams = new LinearLayout.LayoutParams(
                                0, activity.dpToPx(44),
                                1.0F);
                        revokeButtonParams.leftMargin = activity.dpToPx(10);
                        Button revokeButton = activity.makeButton(
                                "吊销",
                                activity.secondaryColor(),
                                activity.getAccentColor(),
                                new ExpiryClickListener(
                                        activity, accountState, tokenId,
                                        tokenListContainer, (EditText) text2));
                        tokenRow.addView(revokeButton, revokeButtonParams);
                        row.addView(tokenRow);
                        visibleCount++;
                    }
                    // When nothing is visible, the message depends on whether revoked tokens were
                    // hidden. When some rows are shown, a note with the hidden count is added
                    // below them instead.
                    if (visibleCount == 0) {
                        activity.showMessage(tokenListContainer, hiddenRevokedCount > 0
                                ? "暂无有效 Agent Token，已吊销的授权已隐藏。"
                                : "暂无授权 Agent。");
                    } else if (hiddenRevokedCount > 0) {
                        TextView hiddenCount = activity.makeTextView(
                                "已隐藏 " + hiddenRevokedCount + " 个已吊销 Token。",
                                11, activity.getAccentColor(), false);
                        LinearLayout.LayoutParams hiddenParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        hiddenParams.topMargin = activity.dpToPx(6);
                        tokenListContainer.addView(hiddenCount, hiddenParams);
                    }
                    return;
                }
                return;
            }
            case 2: {
                // The caller's one-element array receives the latest result, so it can read it
                // after this UI task runs.
                LoginResult[] resultHolder = (LoginResult[]) payload;
                LoginResult result = (LoginResult) text1;
                resultHolder[0] = result;
                String message = MainActivity.buildResetPasswordMessage(result);
                TextView messageView = (TextView) text2;
                messageView.setText(message);
                // The dialog closes only when the result is both verified and completed. Otherwise
                // it stays open and a toast asks the user to try again later.
                if (result.verified && result.completed) {
                    AlertDialog dialog = (AlertDialog) extra;
                    dialog.dismiss();
                    activity.showPasswordResetDone();
                    return;
                }
                Toast.makeText(activity, "后台正在验证，请稍后再试", Toast.LENGTH_LONG).show();
                return;
            }
            case 3: {
                AccountState accountState = (AccountState) payload;
                String oldPassword = (String) text1;
                TextView messageView = (TextView) text2;
                LinearLayout deviceListContainer = (LinearLayout) extra;
                try {
                    // The session is checked against RequestContext.current() before and after the
                    // fetch. Any exception from either check, the fetch or the ItemList cast goes
                    // to UiTask mode 4 instead of DeviceUiTask.
                    AccountTask task = new AccountTask(accountState, oldPassword);
                    SyncHelper.checkSessionMatches(RequestContext.current(), accountState);
                    Object result = task.fetchDeviceSessions();
                    SyncHelper.checkSessionMatches(RequestContext.current(), accountState);
                    app.core.ItemList itemList = (app.core.ItemList) result;
                    activity.runOnUiThread(new DeviceUiTask(activity, accountState, oldPassword, itemList, messageView, deviceListContainer));
                    return;
                } catch (Exception error) {
                    activity.runOnUiThread(new UiTask(activity, accountState, messageView, error, 4));
                    return;
                }
            }
            case 4: {
                AccountState accountState = (AccountState) payload;
                // If the session is still valid, the revoke button is re-enabled with its label
                // restored and the error text is shown. A stale snapshot leaves the views
                // unchanged.
                if (SessionManager.isSessionValid(accountState)) {
                    Button revokeButton = (Button) text1;
                    revokeButton.setEnabled(true);
                    revokeButton.setText("吊销此设备");
                    Exception error = (Exception) extra;
                    String message = "吊销失败：" + MainActivity.exceptionMessage(error);
                    TextView messageView = (TextView) text2;
                    messageView.setText(message);
                    return;
                }
                return;
            }
            default: {
                PlanStore settings = activity.settings;
                AccountState accountState = (AccountState) payload;
                if (SessionManager.isSessionValid(accountState)) {
                    boolean accepted = true;
                    String rawPayload = (String) text1;
                    StringBuilder ackBuilder = new StringBuilder();
                    String response = "";
                    // Responses are applied in list order and each is appended to ackBuilder on
                    // its own line. The loop stops at the first one applySyncResponse rejects.
                    // After the loop, response holds the last processed entry: the rejected one,
                    // the final one, or "" when the list is empty.
                    Iterator iterator = ((ArrayList) extra).iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            accepted = true;
                            break;
                        }
                        response = (String) iterator.next();
                        if (response == null) response = "";
                        if (ackBuilder.length() > 0) ackBuilder.append("\n");
                        ackBuilder.append(response);
                        if (!activity.applySyncResponse(accountState, response, rawPayload)) {
                            accepted = false;
                            break;
                        }
                    }
                    String syncStatus = accepted ? "success" : "conflict";
                    String syncDetails;
                    try {
                        // Counts come from the sent payload's "changes" and from arrays in the
                        // last response, with a missing array counted as 0 and the cursor falling
                        // back to settings.lastSyncStartAt. If either text fails to parse, for
                        // example response "" from an empty list, the details fall back to
                        // character lengths.
                        JSONObject payloadJson = new JSONObject(rawPayload == null ? "{}" : rawPayload);
                        JSONObject responseJson = new JSONObject(response);
                        JSONArray changes = payloadJson.optJSONArray("changes");
                        JSONArray accepts = responseJson.optJSONArray("accepted");
                        JSONArray remote = responseJson.optJSONArray("remoteChanges");
                        JSONArray conflicts = responseJson.optJSONArray("conflicts");
                        JSONArray errors = responseJson.optJSONArray("errors");
                        syncDetails = "changes=" + (changes == null ? 0 : changes.length())
                                + ", accepted=" + (accepts == null ? 0 : accepts.length())
                                + ", remote=" + (remote == null ? 0 : remote.length())
                                + ", conflicts=" + (conflicts == null ? 0 : conflicts.length())
                                + ", errors=" + (errors == null ? 0 : errors.length())
                                + ", cursor=" + responseJson.optLong("serverCursor", settings.lastSyncStartAt);
                    } catch (Exception ignored) {
                        syncDetails = "payload=" + (rawPayload == null ? 0 : rawPayload.length())
                                + " chars, response=" + response.length() + " chars";
                    }
                    settings.appendSyncHistory((String) text2, syncStatus, syncDetails);
                    // The payload and acks are stored through markSynced only when every response
                    // was accepted and lastRevisionTime still equals activity.lastSyncTime.
                    // Otherwise nothing is marked.
                    if (accepted && settings.lastRevisionTime == activity.lastSyncTime) {
                        settings.markSynced(rawPayload + "\n\n# Server Ack\n" + ackBuilder);
                    }
                    activity.scheduleFollowUp();
                    HomeView adapter = activity.adapter;
                    if (adapter != null) adapter.refresh();
                    SalarySummaryView repository = activity.repository;
                    if (repository != null) repository.refresh();
                    // The syncing and failure flags are set before refreshSyncButton, so the
                    // button reflects this outcome.
                    activity.syncing = false;
                    activity.syncFailed = !accepted;
                    activity.refreshSyncButton();
                    String reason = (String) text2;
                    // Toasts appear only for reasons other than "auto_20s" or those starting with
                    // "startup" or "token_refresh". The failure toast is also skipped when
                    // lastErrorCode is "sync_conflict".
                    if (!"auto_20s".equals(reason) && !reason.startsWith("startup") && !reason.startsWith("token_refresh")) {
                        if (accepted) {
                            Toast.makeText(activity, "已同步后端", Toast.LENGTH_SHORT).show();
                        } else if (!"sync_conflict".equals(settings.lastErrorCode)) {
                            Toast.makeText(activity, "同步未完成，已保留待上传队列", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Only a fully accepted sync chains the follow-up calls, each tagged
                    // "after_sync".
                    if (accepted) {
                        activity.triggerBackgroundSync("after_sync");
                        activity.requestSync("after_sync");
                        activity.startSyncIfNeeded();
                        activity.scheduleAutoSync();
                    }
                    return;
                }
                return;
            }
        }
    }
}
