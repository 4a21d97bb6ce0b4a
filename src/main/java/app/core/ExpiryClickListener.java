package app.core;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

/**
 * The two buttons of an agent token row. The constructor with the days field first rotates the
 * token, the other one revokes it. Both run the request on a new thread.
 */
public final class ExpiryClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final EditText daysInput;
    public final AccountState account;
    public final String tokenId;
    public final LinearLayout container;

    /** Rotate: the new token gets the lifetime currently typed in daysInput. */
    public ExpiryClickListener(MainActivity activity, EditText daysInput, AccountState account, String tokenId, LinearLayout container) {
        this.mode = 0;
        this.activity = activity;
        this.daysInput = daysInput;
        this.account = account;
        this.tokenId = tokenId;
        this.container = container;
    }

    /** Revoke. */
    public ExpiryClickListener(MainActivity activity, AccountState account, String tokenId, LinearLayout container, EditText daysInput) {
        this.mode = 1;
        this.activity = activity;
        this.daysInput = daysInput;
        this.account = account;
        this.tokenId = tokenId;
        this.container = container;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        AccountState account = this.account;
        if (!SessionManager.isSessionValid(account)) {
            Toast.makeText(activity, "请先登录云同步", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mode == 0) {
            // An invalid day count is passed on as is; TokenRotateRequest sends it as 30.
            int days = MainActivity.parseDays(daysInput.getText().toString());
            new Thread(new TokenRotateTask(days, account, daysInput, container, activity, tokenId)).start();
        } else {
            new Thread(new CopyTokenTask(1, account, daysInput, container, activity, tokenId)).start();
        }
    }
}
