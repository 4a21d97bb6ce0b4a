/*
 * Runs one of several UI or background actions, chosen by kind, and casts the untyped host, first,
 * second and third fields to whatever that action expects. Kinds 0 and 4 show a read-failure
 * message only while the given session is still valid. Kind 1 builds an announcement dialog, kind
 * 2 refreshes a schedule preview, kind 3 applies an SMS verification result, and kind 5 writes an
 * exported JSON document to a Uri. Kind 6 fades an image in, and any other kind applies an
 * update-failure state to an AppUpdater. A caller must pass objects of the types the chosen kind
 * casts to, or run throws ClassCastException.
 */
package app.core;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Packing several callbacks into one class means the meaning of each field depends entirely on
 * kind.
 */
public final class UiTask implements Runnable {

    public final Object host;
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public UiTask(Object host, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.host = host;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        Object host = this.host;
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) host;
                // The message is dropped if the session ended while the read was in flight.
                if (SessionManager.isSessionValid((AccountState) first)) {
                    String message = "\u8bfb\u53d6\u5931\u8d25\uff1a" + SyncHelper.userMessageFor((Exception) third);
                    activity.showMessage((LinearLayout) second, message);
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) host;
                AccountState session = (AccountState) first;
                if (SessionManager.isSessionValid(session)) {
                    SessionInfo announcement = (SessionInfo) second;
                    if (announcement != null && announcement.valid) {
                        // The announcement id comes from the token field, the body from userName,
                        // the title from userId, the level from expiry, and the always-show flag
                        // from expired.
                        String rawId = announcement.token;
                        String level = "";
                        String id = rawId == null ? "" : rawId.trim();
                        String rawContent = announcement.userName;
                        String content = rawContent == null ? "" : rawContent.trim();
                        // Skip announcements already dismissed unless flagged to always show
                        if (!id.isEmpty() && !content.isEmpty()
                                && (announcement.expired || !id.equals(activity.settings.lastErrorMessage))) {
                            String title = announcement.userId;
                            LinearLayout layout = activity.makeCard(
                                    title != null && !title.trim().isEmpty() ? announcement.userId.trim()
                                            : "\u6478\u9c7c\u5927\u5e08\u516c\u544a", "");
                            TextView contentView = activity.makeTextView(content, 14, activity.getThemeTextColor(), false);
                            contentView.setLineSpacing(activity.dpToPx(4.0F), 1.08F);
                            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            contentParams.topMargin = activity.dpToPx(12.0F);
                            layout.addView(contentView, contentParams);
                            StringBuilder builder = new StringBuilder("\u516c\u544a ID\uff1a").append(id)
                                    .append(" \u00b7 ");
                            String rawLevel = announcement.expiry;
                            if (rawLevel != null) {
                                level = rawLevel.trim().toLowerCase(Locale.ROOT);
                            }
                            // The level is compared after trimming and lower-casing. Values
                            // "critical" and "warning" get their own labels, and anything else,
                            // including null, gets the third label.
                            TextView metaView = activity.makeTextView(builder.append("critical".equals(level) ? "\u91cd\u8981"
                                    : "warning".equals(level) ? "\u63d0\u793a" : "\u901a\u77e5").toString(), 12,
                                    activity.getAccentColor(), false);
                            LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            metaParams.topMargin = activity.dpToPx(8.0F);
                            layout.addView(metaView, metaParams);
                            // The dialog must exist before the button row, because ClickHandler
                            // holds a reference to it.
                            AlertDialog dialog = activity.createDialog(layout);
                            ViewGroup buttonRow = activity.makeRow();
                            // The button's handler receives the announcement id and the string
                            // passed as third, along with the dialog it can dismiss.
                            buttonRow.addView(activity.makeButton("\u77e5\u9053\u4e86", activity.primaryColor(),
                                    activity.primaryTextColor(), new ClickHandler(activity, session, dialog, id, (String) third, 3)),
                                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(48.0F)));
                            layout.addView(buttonRow);
                        }
                    }
                }
                return;
            }
            case 2: {
                TextView view = (TextView) first;
                String text = (String) second;
                ScheduleSupplier pending = (ScheduleSupplier) third;
                MainActivity activity = (MainActivity) host;
                try {
                    // pending.get() may throw a RuntimeException for an invalid schedule. In that
                    // case a fixed validation message replaces the preview.
                    view.setText(activity.formatSchedule(text, (DaySchedule) pending.get()));
                } catch (RuntimeException exception) {
                    view.setText("\u65f6\u6bb5\u987b\u6709\u6548\u3001\u6309\u5148\u540e\u6392\u5e8f\u4e14\u4e0d\u91cd\u53e0");
                }
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) host;
                LoginResult[] holder = (LoginResult[]) first;
                LoginResult result = (LoginResult) second;
                // Storing the result in the shared one-element array lets the code that created
                // this task read the latest result afterwards.
                holder[0] = result;
                String status = MainActivity.buildSmsVerifyMessage(result);
                ((TextView) third).setText(status);
                // Verified results open the result dialog. Otherwise a long toast asks the user to
                // try logging in again later.
                if (result.verified) {
                    activity.showResultDialog(result, true);
                } else {
                    Toast.makeText(activity,
                            "\u540e\u53f0\u6b63\u5728\u9a8c\u8bc1\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u767b\u5f55",
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 4: {
                if (SessionManager.isSessionValid((AccountState) first)) {
                    String message = "\u8bfb\u53d6\u5931\u8d25\uff1a" + SyncHelper.userMessageFor((Exception) third);
                    ((TextView) second).setText(message);
                }
                return;
            }
            case 5: {
                AccountState session = (AccountState) first;
                JSONObject localRecovery = (JSONObject) second;
                Uri uri = (Uri) third;
                MainActivity activity = (MainActivity) host;
                try {
                    // The server export is fetched under the session first. The file is written
                    // only if the session is still valid afterwards.
                    String exported = (String) SyncHelper.runWithSession(session, new ApiRequest2(0));
                    if (SessionManager.isSessionValid(session)) {
                        // The exported JSON gains a "localRecovery" field holding the local object
                        // before the whole document is written as UTF-8.
                        JSONObject document = new JSONObject(exported).put("localRecovery", localRecovery);
                        try (OutputStream stream = activity.getContentResolver().openOutputStream(uri)) {
                            // A null stream is turned into an exception, so it reaches the same
                            // failure path as an I/O or JSON error.
                            if (stream == null) {
                                throw new IllegalStateException("openOutputStream returned null");
                            }
                            stream.write(document.toString().getBytes(StandardCharsets.UTF_8));
                        }
                        // Success and failure are both reported through MainTaskRunnable posted to
                        // the UI thread, with kinds 0 and 1. If the session became invalid,
                        // nothing is posted.
                        activity.runOnUiThread(new MainTaskRunnable(activity, session, 0));
                    }
                } catch (Exception exception) {
                    activity.runOnUiThread(new MainTaskRunnable(activity, session, 1));
                }
                return;
            }
            case 6: {
                MainActivity activity = (MainActivity) host;
                boolean[] pendingAnimation = (boolean[]) first;
                boolean animate = pendingAnimation[0];
                float[] progress = (float[]) second;
                View view = (ImageView) third;
                float alpha = 0.94F;
                PlanStore settings = activity.settings;
                // The fade-in runs only while an animation is pending and progress is at most
                // 0.08. Later calls set the final values immediately and clear the pending flag.
                if (animate && !(progress[0] > 0.08F)) {
                    view.setAlpha(0.0F);
                    if (settings.isDarkMode(activity)) {
                        alpha = 0.96F;
                    }
                    // Fade out while the progress advances in display mode 1
                    float target = activity.attemptCount == 1 ? alpha * Math.max(0.0F, 1.0F - progress[0] / 0.38F) : alpha;
                    // The view starts at alpha 0 and animates over 520 ms with a slight overshoot.
                    // The end action is given the pending flag array.
                    view.animate().alpha(target).scaleX(1.0F).scaleY(1.0F).setDuration(520L)
                            .setInterpolator(new OvershootInterpolator(0.48F))
                            .withEndAction(new TaskRunnable(pendingAnimation, 2)).start();
                } else {
                    pendingAnimation[0] = false;
                    if (settings.isDarkMode(activity)) {
                        alpha = 0.96F;
                    }
                    // This uses the same formula as the animated path, so a skipped animation ends
                    // at the same alpha.
                    view.setAlpha(activity.attemptCount == 1 ? alpha * Math.max(0.0F, 1.0F - progress[0] / 0.38F) : alpha);
                    view.setScaleX(1.0F);
                    view.setScaleY(1.0F);
                }
                return;
            }
            default: {
                AppUpdater updater = (AppUpdater) host;
                UpdateException outcome = (UpdateException) first;
                int code = outcome.errorCode;
                UpdateManifest channel = (UpdateManifest) second;
                UpdatePackage request = (UpdatePackage) third;
                // Only code 10 (cancelled) returns to status 4 without detail. Every other code
                // shows status 11 with outcome.userMessage().
                if (code == 10) {
                    // Both states reset progress to 0 and pass along the manifest's apkBytes and
                    // the request's manual flag.
                    updater.applyState(updater.buildState(4, channel, request.items, 0L, channel.apkBytes, null, request.manual));
                } else {
                    updater.applyState(updater.buildState(11, channel, request.items, 0L, channel.apkBytes, outcome.userMessage(), request.manual));
                }
                return;
            }
        }
    }
}
