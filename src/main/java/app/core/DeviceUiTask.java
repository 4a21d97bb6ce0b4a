/*
 * Runnable whose kind selects one of four jobs around login, SMS verification and device sessions.
 * Kind 0 checks a registration SMS code over the network and posts the result, a toast and a
 * button reset with runOnUiThread. Kind 1 handles a failed login: it restores the login button,
 * then opens a device-limit dialog, builds an SMS verification card, or records the error and
 * shows a toast. Kind 2 fills a container with one card per device session, and the default branch
 * confirms a revocation and starts a background reload. Kinds 1 to 3 do nothing more once
 * SessionManager reports the account's session as invalid.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public final class DeviceUiTask implements Runnable {
    public final MainActivity activity;
    /**
     * Holds the challenge LoginResult for kind 0, the Exception for kind 1, and the AccountState
     * for kinds 2 and 3.
     */
    public final Object first;
    /**
     * Holds the LoginResult[] for kind 0, the username EditText for kind 1, the ItemList for kind
     * 2 and the DeviceSession for kind 3.
     */
    public final Object second;
    /**
     * Holds the code String for kind 0, the AccountState for kind 1 and the token String for kinds
     * 2 and 3.
     */
    public final Object third;
    /**
     * For kind 1 this is the password EditText; for the other kinds it is a status TextView.
     */
    public final TextView view;
    /**
     * Holds the button for kinds 0 and 1 and the LinearLayout list container for kinds 2 and 3.
     */
    public final View anchor;
    public final int kind;

    public DeviceUiTask(DeviceSession session, AccountState account, LinearLayout container, TextView statusText, MainActivity activity, String token) {
        this.kind = 3;
        this.activity = activity;
        this.first = account;
        this.second = session;
        this.third = token;
        this.view = statusText;
        this.anchor = container;
    }

    public DeviceUiTask(MainActivity activity, AccountState account, String token, ItemList sessions, TextView statusText, LinearLayout container) {
        this.kind = 2;
        this.activity = activity;
        this.first = account;
        this.second = sessions;
        this.third = token;
        this.view = statusText;
        this.anchor = container;
    }

    public DeviceUiTask(MainActivity activity, AccountState account, Button btn, Exception exception, EditText usernameInput, EditText passwordInput) {
        this.kind = 1;
        this.third = account;
        this.activity = activity;
        this.anchor = btn;
        this.first = exception;
        this.second = usernameInput;
        this.view = passwordInput;
    }

    public DeviceUiTask(MainActivity activity, String code, LoginResult challenge, LoginResult[] results, TextView statusView, Button button) {
        this.kind = 0;
        this.activity = activity;
        this.third = code;
        this.first = challenge;
        this.second = results;
        this.view = statusView;
        this.anchor = button;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                String str = (String) this.third;
                LoginResult assetsResult = (LoginResult) this.first;
                LoginResult[] cachingHistory = (LoginResult[]) this.second;
                TextView pinToggle = this.view;
                Button loginBtn = (Button) this.anchor;
                MainActivity ctx = this.activity;

                try {
                    String key = ctx.settings.serverUrl;
                    LoginResult result = SyncHelper.verifyRegisterSms(key, str, assetsResult.challengeId);
                    ctx.runOnUiThread(new UiTask(ctx, cachingHistory, result, pinToggle, 3));
                } catch (Exception buddyMgr) {
                    ctx.runOnUiThread(new ToastTask(ctx, buddyMgr, 1));
                } finally {
                    // Posted from finally, after the success or toast task, so the login button is
                    // reset whichever path ran.
                    ctx.runOnUiThread(new ButtonResetRunnable(loginBtn, 0));
                }
                return;
            }
            case 1: {
                MainActivity blockId = this.activity;
                // If the activity cannot be updated, the button is not even re-enabled.
                if (!blockId.isSafeToUpdate()) {
                    return;
                }
                AccountState blockId2 = (AccountState) this.third;
                if (!SessionManager.isSessionValid(blockId2)) {
                    return;
                }
                Button buddyAvatar = (Button) this.anchor;
                buddyAvatar.setEnabled(true);
                // Restores the button label to "登录", the same label the retry flow expects.
                buddyAvatar.setText("登录");
                Exception exception = (Exception) this.first;
                boolean statusRes = exception instanceof HttpException;
                // The device-limit dialog needs all three conditions: an HttpException, status 409
                // and the detail device_limit_reached. Any other failure goes to the generic path
                // below.
                if (statusRes && ((HttpException) exception).statusCode == 409 && "device_limit_reached".equals(((HttpException) exception).getDetail())) {
                    JSONObject limitData;
                    String jsonErr = ((HttpException) exception).body;
                    // A body that is not valid JSON becomes an empty object. The token then reads
                    // as "", the dialog is skipped, and the generic error path runs instead.
                    try {
                        limitData = new JSONObject(jsonErr);
                    } catch (Exception jsonErr2) {
                        limitData = new JSONObject();
                    }
                    TextHolder buddyTitle = new TextHolder();
                    buddyTitle.value = limitData.optString("deviceManagementToken", "");
                    limitData.optLong("deviceManagementExpiresIn", 0);
                    limitData.optInt("activeDevices", 0);
                    limitData.optInt("maxDevices", 0);
                    String viewHolder = buddyTitle.value;
                    // Without a device management token the revoke list cannot be loaded, so the
                    // dialog is only built when a non-empty token is present.
                    if (viewHolder != null && !viewHolder.isEmpty()) {
                        ViewGroup buddyEmail = blockId.makeCard("登录设备已满", "账号密码已验证。请手动吊销不再使用的旧设备，再重试登录；系统不会自动踢掉任何设备。");
                        TextView emailView = blockId.makeTextView("正在读取设备列表…", 14, blockId.getAccentColor(), false);
                        buddyEmail.addView(emailView);
                        LinearLayout buddyPk = ViewUtils.createLinearLayout(blockId, LinearLayout.VERTICAL);
                        ScrollView sc = new ScrollView(blockId);
                        sc.setFillViewport(false);
                        sc.setOverScrollMode(1);
                        sc.addView(buddyPk, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // The scroll area is fixed at 360 dp high, so a long list scrolls inside
                        // the card.
                        LinearLayout.LayoutParams scParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, blockId.dpToPx(360.0f));
                        scParams.topMargin = blockId.dpToPx(10.0f);
                        buddyEmail.addView(sc, scParams);
                        ViewGroup buttonRow = blockId.makeRow();
                        // The one-element array gives the close and retry listeners a handle to a
                        // dialog that does not exist yet. Its slot is filled right after create().
                        android.app.AlertDialog[] showTitleEmail = new android.app.AlertDialog[1];
                        Button lu = blockId.makeButton("关闭", blockId.secondaryColor(), blockId.getAccentColor(), new ClickActionListener(showTitleEmail, 1));
                        buttonRow.addView(lu, new LinearLayout.LayoutParams(0, blockId.dpToPx(48.0f), 1.0f));
                        LinearLayout.LayoutParams notifyId = new LinearLayout.LayoutParams(0, blockId.dpToPx(48.0f), 1.0f);
                        notifyId.leftMargin = blockId.dpToPx(8.0f);
                        Button baseUrl = blockId.makeButton("重试登录", blockId.primaryColor(), blockId.primaryTextColor(), new ClickHandler(blockId, showTitleEmail, (EditText) this.second, (EditText) this.view, buddyAvatar));
                        buttonRow.addView(baseUrl, notifyId);
                        buddyEmail.addView(buttonRow);
                        android.app.AlertDialog dialog = new AlertDialog.Builder(blockId).setView(buddyEmail).create();
                        showTitleEmail[0] = dialog;
                        // The device list is only fetched once the dialog is on screen. The loader
                        // receives the management token holder, the status text and the empty list
                        // container.
                        dialog.setOnShowListener(new DeviceListLoader(blockId, dialog, blockId2, buddyTitle, emailView, buddyPk));
                        dialog.show();
                        return;
                    }
                }
                // Every login failure that did not open the device dialog comes here, SMS cases
                // included. The message is stored as lastErrorCode, added to the sync history as a
                // login error, and scheduleFollowUp() is called.
                String b2 = MainActivity.exceptionMessage(exception);
                PlanStore awWhy = blockId.settings;
                awWhy.lastErrorCode = b2;
                awWhy.appendSyncHistory("login", "error", b2);
                blockId.scheduleFollowUp();
                if (statusRes) {
                    HttpException rawUnameException = (HttpException) exception;
                    String detail = rawUnameException.getDetail();
                    // These two details both mean the account needs SMS verification. The
                    // challenge is parsed from the response body, which falls back to an empty
                    // object if it is not valid JSON.
                    if ("sms_verification_required".equals(detail) || "registration_dry_run_verified".equals(detail)) {
                        JSONObject data2;
                        String body = rawUnameException.body;
                        try {
                            data2 = new JSONObject(body);
                        } catch (Exception jsonErr) {
                            data2 = new JSONObject();
                        }
                        LoginResult cplayer2 = SyncHelper.parseSmsChallenge(data2);
                        // If the parsed challenge is already completed, the result dialog is shown
                        // in place of the SMS card.
                        if (cplayer2.completed) {
                            blockId.showResultDialog(cplayer2, false);
                            return;
                        }
                        String title = cplayer2.message;
                        // Uses a default notice when the challenge message is null or empty.
                        String emailNotify = title == null || title.isEmpty() ? "账号尚未完成短信验证。" : cplayer2.message;
                        LinearLayout buddyDefaultIcon = blockId.makeCard("短信验证", emailNotify);
                        TextView smsNotice = blockId.makeTextView(MainActivity.buildSmsVerifyMessage(cplayer2), 14, blockId.getThemeTextColor(), false);
                        smsNotice.setPadding(blockId.dpToPx(14.0f), blockId.dpToPx(12.0f), blockId.dpToPx(14.0f), blockId.dpToPx(12.0f));
                        smsNotice.setBackground(StyleUtils.createPlainDrawable(blockId, awWhy.isDarkMode(blockId), blockId.secondaryColor(), blockId.dpToPx(16.0f), awWhy.isDarkMode(blockId) ? 150 : 132, 2));
                        buddyDefaultIcon.addView(smsNotice);
                        android.app.AlertDialog dialog = blockId.createDialog(buddyDefaultIcon);
                        ViewGroup row = blockId.makeRow();
                        Button closeBtn = blockId.makeButton("关闭", blockId.secondaryColor(), blockId.getAccentColor(), new DialogDismissListener(dialog, 21));
                        row.addView(closeBtn, new LinearLayout.LayoutParams(0, blockId.dpToPx(48.0f), 1.0f));
                        LinearLayout.LayoutParams btnLpParams2 = new LinearLayout.LayoutParams(0, blockId.dpToPx(48.0f), 1.0f);
                        btnLpParams2.leftMargin = blockId.dpToPx(10.0f);
                        Button urlView = blockId.makeButton("一键短信", blockId.primaryColor(), blockId.secondaryColor(), new ActionClickListener(blockId, cplayer2, 5));
                        row.addView(urlView, btnLpParams2);
                        LinearLayout.LayoutParams btnLpParams3 = new LinearLayout.LayoutParams(0, blockId.dpToPx(48.0f), 1.0f);
                        btnLpParams3.leftMargin = blockId.dpToPx(10.0f);
                        Button btnReverifySms = blockId.makeButton("重新验证", blockId.primaryColor(), blockId.primaryTextColor(), new DialogClickListener(blockId, cplayer2, dialog, 4));
                        row.addView(btnReverifySms, btnLpParams3);
                        buddyDefaultIcon.addView(row);
                        return;
                    }
                }
                // Reached when the failure is not an SMS case. The toast shows the lastErrorCode
                // that was just recorded.
                Toast.makeText(blockId, "登录失败：" + awWhy.lastErrorCode, Toast.LENGTH_LONG).show();
                return;
            }
            case 2: {
                MainActivity mainActivity = this.activity;
                AccountState blockId5 = (AccountState) this.first;
                String token = (String) this.third;
                // When the account's session is no longer valid, the list stays as it was and the
                // status text is not changed.
                if (SessionManager.isSessionValid(blockId5)) {
                    LinearLayout container = (LinearLayout) this.anchor;
                    // The container is cleared first so a reload does not add cards on top of old
                    // ones.
                    container.removeAllViews();
                    ItemList result = (ItemList) this.second;
                    TextView statusView = this.view;
                    // For example, version 2 and size 3 render as "当前 2 / 3 台活跃设备…".
                    statusView.setText("当前 " + result.version + " / " + result.size + " 台活跃设备。吊销后请点“重试登录”。");
                    ArrayList<?> sessions = result.items;
                    if (sessions.isEmpty()) {
                        container.addView(mainActivity.makeTextView("没有可管理的活跃设备，请直接重试登录。", 14, mainActivity.getAccentColor(), false));
                    } else {
                        Iterator<?> iterator = sessions.iterator();
                        while (iterator.hasNext()) {
                            DeviceSession deviceSession = (DeviceSession) iterator.next();
                            LinearLayout card = ViewUtils.createLinearLayout(mainActivity, LinearLayout.VERTICAL);
                            card.setPadding(mainActivity.dpToPx(14.0f), mainActivity.dpToPx(12.0f), mainActivity.dpToPx(14.0f), mainActivity.dpToPx(12.0f));
                            PlanStore dataManager = mainActivity.settings;
                            card.setBackground(StyleUtils.createPlainDrawable(mainActivity, dataManager.isDarkMode(mainActivity), mainActivity.secondaryColor(), mainActivity.dpToPx(12.0f), dataManager.isDarkMode(mainActivity) ? 152 : 132, 2));
                            String deviceName = deviceSession.deviceName;
                            // A null or blank device name falls back to "Android device";
                            // otherwise the trimmed name is shown.
                            card.addView(mainActivity.makeTextView(deviceName != null && !deviceName.trim().isEmpty() ? deviceSession.deviceName.trim() : "Android device", 14, mainActivity.getThemeTextColor(), true));
                            String clientVersion = deviceSession.clientVersion;
                            card.addView(mainActivity.makeTextView("客户端：" + (clientVersion != null && !clientVersion.trim().isEmpty() ? deviceSession.clientVersion.trim() : "未知版本"), 12, mainActivity.getAccentColor(), false));
                            // Timestamps are treated as epoch milliseconds and formatted as
                            // yyyy-MM-dd HH:mm. A value of 0 or less shows "未知" in place of a
                            // date.
                            card.addView(mainActivity.makeTextView("最后在线：" + (deviceSession.lastSeenAt <= 0 ? "未知" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(deviceSession.lastSeenAt))), 12, mainActivity.getAccentColor(), false));
                            card.addView(mainActivity.makeTextView("首次登录：" + (deviceSession.createdAt <= 0 ? "未知" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(deviceSession.createdAt))), 12, mainActivity.getAccentColor(), false));
                            // Each card's revoke button is given the session, the account, the
                            // container, the status view and the token.
                            Button button = mainActivity.makeButton("吊销此设备", -1810355, -1, new ClickHandler2(deviceSession, blockId5, container, statusView, mainActivity, token));
                            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainActivity.dpToPx(44.0f));
                            buttonParams.topMargin = mainActivity.dpToPx(8.0f);
                            card.addView(button, buttonParams);
                            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            cardParams.bottomMargin = mainActivity.dpToPx(8.0f);
                            container.addView(card, cardParams);
                        }
                    }
                }
                return;
            }
            default: {
                MainActivity mainActivity2 = this.activity;
                AccountState fAccount = (AccountState) this.first;
                DeviceSession session = (DeviceSession) this.second;
                // The session is checked before the toast and checked again before the list is
                // touched.
                if (SessionManager.isSessionValid(fAccount)) {
                    Toast.makeText(mainActivity2, "已吊销：" + session.deviceName, Toast.LENGTH_SHORT).show();
                    TextView textViewx = this.view;
                    String token = (String) this.third;
                    ViewGroup groupx = (LinearLayout) this.anchor;
                    if (SessionManager.isSessionValid(fAccount)) {
                        textViewx.setText("正在读取设备列表…");
                        groupx.removeAllViews();
                        // The status text and container are reset before the reload starts.
                        // ActionRunnable with code 3 then fetches the list on a new thread.
                        new Thread(new ActionRunnable(mainActivity2, fAccount, token, textViewx, groupx, 3)).start();
                    }
                }
                return;
            }
        }
    }
}
