/*
 * As a Runnable built from an already fetched list of backup JSON objects, it first checks that
 * the session that asked is still valid and otherwise does nothing; then it builds a card with a
 * count line, one text row per backup and a close button, and wraps the card in a dialog from
 * createDialog.
 */
package app.core;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fun.welnotix.moyumaster.MainActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Shows the fetched cloud backup list, one line per backup (time, size and id). Nothing happens
 * once the session that asked for it is no longer valid.
 */
public final class BackupListResult implements Runnable {
    public final MainActivity activity;
    public final AccountState session;
    public final ArrayList backups;
    public final String payload;
    public final String argument;

    public BackupListResult(MainActivity activity, AccountState session, ArrayList backups, String payload, String argument) {
        this.activity = activity;
        this.session = session;
        this.backups = backups;
        this.payload = payload;
        this.argument = argument;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (!SessionManager.isSessionValid(session)) return;
        // The subtitle is either the empty-list text or the backup count, so an empty list still
        // gets a card and a close button.
        LinearLayout layout = activity.makeCard("\u4e91\u7aef\u5907\u4efd",
                backups.isEmpty() ? "\u4e91\u7aef\u6682\u65e0\u5907\u4efd" : "\u5171 " + backups.size() + " \u4efd");
        for (Object item : backups) {
            // Each item must be a JSONObject; any other element makes this cast throw.
            JSONObject backup = (JSONObject) item;
            // The size is rounded up to whole KB: 0 bytes gives 0 KB, 1 byte gives 1 KB, 1024
            // gives 1 KB and 1025 gives 2 KB. A missing createdAt is formatted as time 0.
            layout.addView(activity.makeTextView(MainActivity.formatTime(backup.optLong("createdAt", 0L))
                    + " \u00b7 " + (backup.optLong("sizeBytes", 0L) + 1023) / 1024 + " KB\n"
                    + backup.optString("id", ""), 13, activity.getThemeTextColor(), false));
        }
        // The dialog is created before the button row because the close listener needs the dialog
        // to dismiss it.
        AlertDialog dialog = activity.createDialog(layout);
        LinearLayout row = activity.makeRow();
        row.addView(activity.makeButton("\u5173\u95ed", activity.secondaryColor(), activity.getAccentColor(),
                new DismissClickListener(activity, dialog, false)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(48.0F)));
        layout.addView(row);
    }
}
