/*
 * Runs on the UI thread to report a background failure, with actionType choosing the message.
 * Every branch first checks that the session is still valid, so a failure from a session that is
 * no longer valid is dropped without a word. Types 0, 1 and 4 store exceptionMessage in the
 * settings' lastErrorCode and schedule a follow-up. Types 2, 3, 5 and 6 only toast text from
 * SyncHelper.userMessageFor. Any other type reports a backup preview error.
 */
package app.core;

import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import java.nio.charset.CharacterCodingException;

public final class ResultToast implements Runnable {
   public final MainActivity activity;
   public final AccountState session;
   public final Exception error;
   public final int actionType;

   public ResultToast(MainActivity activity, AccountState session, Exception error, int actionType) {
      this.actionType = actionType;
      this.activity = activity;
      this.session = session;
      this.error = error;
   }

   @Override
   public final void run() {
      Exception localError = this.error;
      AccountState localSession = this.session;
      MainActivity host = this.activity;
      // RemoteFetchTask sends type 2 ("generation failed") and TokenRotateTask sends type 6
      // ("renewal failed").
      switch(this.actionType) {
      case 0:
         if (SessionManager.isSessionValid(localSession)) {
            // Type 0 shows no toast; it records the error and refreshes the sync button so the
            // failure shows there.
            host.settings.lastErrorCode = MainActivity.exceptionMessage(localError);
            host.scheduleFollowUp();
            host.refreshSyncButton();
         }
         break;
      case 1:
         if (SessionManager.isSessionValid(localSession)) {
            PlanStore settings = host.settings;
            settings.lastErrorCode = MainActivity.exceptionMessage(localError);
            host.scheduleFollowUp();
            // The toast shows the stored lastErrorCode, so it matches what was just saved.
            Toast.makeText(host, "修改失败：" + settings.lastErrorCode, Toast.LENGTH_LONG).show();
         }
         break;
      case 2:
         if (SessionManager.isSessionValid(localSession)) {
            Toast.makeText(host, "生成失败：" + SyncHelper.userMessageFor(localError), Toast.LENGTH_LONG).show();
         }
         break;
      case 3:
         if (SessionManager.isSessionValid(localSession)) {
            Toast.makeText(host, "清空失败：" + SyncHelper.userMessageFor(localError), Toast.LENGTH_LONG).show();
         }
         break;
      case 4:
         if (SessionManager.isSessionValid(localSession)) {
            // Type 4 clears syncing and sets syncFailed before the sync button is refreshed, so
            // the button shows the failed state.
            host.syncing = false;
            host.syncFailed = true;
            PlanStore settings = host.settings;
            settings.lastErrorCode = MainActivity.exceptionMessage(localError);
            host.scheduleFollowUp();
            host.refreshSyncButton();
            Toast.makeText(host, "本机覆盖云端失败：" + settings.lastErrorCode, Toast.LENGTH_LONG).show();
         }
         break;
      case 5:
         if (SessionManager.isSessionValid(localSession)) {
            Toast.makeText(host, "撤销失败：" + SyncHelper.userMessageFor(localError), Toast.LENGTH_LONG).show();
         }
         break;
      case 6:
         if (SessionManager.isSessionValid(localSession)) {
            Toast.makeText(host, "换新失败：" + SyncHelper.userMessageFor(localError), Toast.LENGTH_LONG).show();
         }
         break;
      default:
         if (SessionManager.isSessionValid(localSession)) {
            String message;
            // The specific cases are a backup over 1 MiB and text that is not valid UTF-8. Any
            // other exception gets the generic "cloud backup preview failed" message.
            if (localError instanceof BackupTooLargeException) {
               message = "备份文件超过 1 MiB，无法恢复";
            } else if (localError instanceof CharacterCodingException) {
               message = "备份文件不是有效的 UTF-8 文本";
            } else {
               message = "云端备份预览失败";
            }

            Toast.makeText(host, message, Toast.LENGTH_LONG).show();
         }
      }
   }
}
