package app.core;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import org.json.JSONArray;

public final class PermissionTokenClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final CheckBox todoRead;
    public final CheckBox todoWrite;
    public final CheckBox todoDelete;
    public final CheckBox commissionRead;
    public final CheckBox commissionWrite;
    public final CheckBox deductionRead;
    public final CheckBox deductionWrite;
    public final CheckBox salaryRead;
    public final EditText daysInput;
    public final AccountState account;
    public final EditText labelInput;
    public final LinearLayout resultLayout;

    public PermissionTokenClickListener(MainActivity mainActivity, CheckBox checkBox, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5, CheckBox checkBox6, CheckBox checkBox7, CheckBox checkBox8, EditText editText, AccountState accountState, EditText editText2, LinearLayout linearLayout) {
        this.activity = mainActivity;
        this.todoRead = checkBox;
        this.todoWrite = checkBox2;
        this.todoDelete = checkBox3;
        this.commissionRead = checkBox4;
        this.commissionWrite = checkBox5;
        this.deductionRead = checkBox6;
        this.deductionWrite = checkBox7;
        this.salaryRead = checkBox8;
        this.daysInput = editText;
        this.account = accountState;
        this.labelInput = editText2;
        this.resultLayout = linearLayout;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        JSONArray jSONArray = new JSONArray();
        MainActivity.addIfChecked(jSONArray, this.todoRead, "todo:read");
        MainActivity.addIfChecked(jSONArray, this.todoWrite, "todo:write");
        MainActivity.addIfChecked(jSONArray, this.todoDelete, "todo:delete");
        MainActivity.addIfChecked(jSONArray, this.commissionRead, "commission:read");
        MainActivity.addIfChecked(jSONArray, this.commissionWrite, "commission:write");
        MainActivity.addIfChecked(jSONArray, this.deductionRead, "deduction:read");
        MainActivity.addIfChecked(jSONArray, this.deductionWrite, "deduction:write");
        MainActivity.addIfChecked(jSONArray, this.salaryRead, "salary:read");
        EditText daysInput = this.daysInput;
        // The days are parsed before the scope check, but the result matters only once at least
        // one scope is chosen. Only values of zero or less are rejected here.
        int parseDays = MainActivity.parseDays(daysInput.getText().toString());
        // The empty-scope check comes first, so a user who has fixed neither problem sees only the
        // scope toast.
        if (jSONArray.length() == 0) {
            Toast.makeText(mainActivity, "至少选择一个权限", Toast.LENGTH_SHORT).show();
        } else if (parseDays <= 0) {
            Toast.makeText(mainActivity, "有效期需要 1-3650 天", Toast.LENGTH_SHORT).show();
        } else {
            // The label is read without trimming and may be empty.
            String obj = this.labelInput.getText().toString();
            AccountState accountState = this.account;
            // Both the loggedIn flag and a valid session are needed. If either fails, no thread is
            // started.
            if (!accountState.loggedIn || !SessionManager.isSessionValid(accountState)) {
                Toast.makeText(mainActivity, "请先登录云同步", Toast.LENGTH_SHORT).show();
                return;
            }
            // Each click that passes the checks starts its own thread, so repeated taps can start
            // several requests.
            new Thread(new RemoteFetchTask(mainActivity, accountState, obj, jSONArray, parseDays, this.resultLayout, daysInput)).start();
        }
    }
}
