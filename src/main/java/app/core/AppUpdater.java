/*
 * Runs the app's self-update as a state machine kept in a single UpdatePackage. checkForUpdate and
 * startInstall run on the main thread: each records an in-progress status through buildState and
 * applyState, then hands the network or install work to a single-thread executor, so those tasks
 * run one at a time in submission order. Background work reports back by posting to mainHandler,
 * and onInstallResult turns system installer results into a waiting or failed status. applyState
 * replaces state and, when callback holds a MainActivity listener, redraws its status text and
 * picks a dialog or toast. Statuses 2, 7, 8 and 10 block both a new check and a new install.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppUpdater {
   /**
    * Created lazily by getInstance and then reused for the life of the process.
    */
   public static AppUpdater instance;
   public final Context context;
   /**
    * Bound to the main looper, so runnables posted from the worker thread run on the UI thread.
    */
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   public final UpdateVerifier prefs;
   /**
    * A single thread means a queued check and a queued install never run at the same time.
    */
   public final ExecutorService worker = Executors.newSingleThreadExecutor(new UpdateThreadFactory());
   public final PackageDownloader versionHelper;
   public final UpdateVerifier keyStore;
   public final String channel;
   /**
    * Within this class, state is assigned only in the constructor and in applyState.
    */
   public UpdatePackage state;
   public ClearCloudDataTask callback;
   /**
    * Volatile so that the main thread and the worker thread both see the latest value.
    */
   public volatile boolean installing;
   /**
    * Shared progress throttle timestamp that ProgressReporter reads and writes.
    */
   public long lastProgressTime;

   /**
    * Synchronized so that concurrent first calls create only one instance. Keeping the application
    * context stops the singleton from holding on to an Activity.
    */
   public static synchronized AppUpdater getInstance(Context context) {
      if (instance == null) {
         instance = new AppUpdater(context.getApplicationContext());
      }

      return instance;
   }

   public AppUpdater(Context context) {
      super();
      this.context = context;
      this.prefs = new UpdateVerifier(context);
      // The base URL comes from the verifier's SharedPreferences store and is null when
      // "update_base_url" was never saved.
      this.versionHelper = new PackageDownloader(((SharedPreferences) this.prefs.store).getString("update_base_url", null));
      HashMap<String, String> keys = new HashMap<>();
      keys.put("moyu-update-2026-09",
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEncodsOMu4YspC4cVzvK9NPpt4tqaMaG6O6vb3aG8i/TX4fYvMLR3lt97bv7TqvnrjYRxWrpbIBGtEAA6hb+1rw==");
      // keyStore is built from a map with a single entry, from a key id to its key text; it is
      // separate from prefs, which wraps the Context.
      this.keyStore = new UpdateVerifier(keys);
      this.channel = "android-stable";
      this.state = idleState();
   }

   /**
    * Status 1 with no manifest, no items, a blank version, zero progress and manual false; it is
    * the state used at startup and by resetState.
    */
   public static UpdatePackage idleState() {
      return new UpdatePackage(1, null, Collections.emptyList(), "", 0L, 0L, null, false);
   }

   public final void checkForUpdate(boolean manual) {
      // When called off the main thread, the call re-posts itself to the main looper, so every
      // state check below runs on one thread.
      if (Looper.myLooper() != Looper.getMainLooper()) {
         Runnable task = () -> this.checkForUpdate(manual);
         this.mainHandler.post(task);
      } else {
         int status = this.state.status;
         if (status != 2 && status != 7 && status != 8 && status != 10) {
            // An automatic check may start only from status 1 or 3, while a manual one may also
            // start from any other non-blocking status. For example, at status 4 an automatic call
            // returns here and a manual call goes on.
            if (!manual && status != 1 && status != 3) {
               return;
            }

            List<?> placeholder = Collections.emptyList();
            // Status 2 is published before the task is queued, so a second call made while the
            // check runs is rejected by the status test above.
            UpdatePackage checking = this.buildState(2, null, placeholder, 0L, 0L, null, manual);
            this.applyState(checking);
            Context context = this.context;

            PackageInfo packageInfo = null;
            try {
               packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (Exception ignored) {
            }

            // If the package lookup fails, the version code is 0. On API 28 and later it reads the
            // long version code; older releases use the int field.
            long versionCode = packageInfo == null ? 0L : (Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : (long) packageInfo.versionCode);
            CheckUpdateTask task = new CheckUpdateTask(this, versionCode, manual);
            this.worker.execute(task);
         }
      }
   }

   /**
    * Returns "" when the package lookup fails or versionName is null, so callers never get null.
    */
   public final String getVersionName() {
      Context context = this.context;
      PackageInfo info = null;
      try {
         info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      } catch (Exception ignored) {
      }
      if (info != null && info.versionName != null) {
         return info.versionName;
      } else {
         return "";
      }
   }

   // Results follow the PackageInstaller status codes.
   public final void onInstallResult(int packageInstallResult, String statusMessage) {
      // -1 is the pending-user-action result. It moves to status 10 with done equal to total and a
      // prompt to confirm in the system dialog. It is skipped when the status is already 10 or
      // there is no manifest. A result of 0 matches neither branch and leaves state unchanged.
      if (packageInstallResult == -1) {
         UpdatePackage currentState = this.state;
         UpdateManifest manifest = currentState.manifest;
         if (manifest != null) {
            int status = currentState.status;
            if (status != 10) {
               String message = "请在系统弹窗中确认安装";
               UpdatePackage waitingState = this.buildState(10, manifest, currentState.items, currentState.total, currentState.total, message, currentState.manual);
               this.applyState(waitingState);
            }
         }
      } else if (packageInstallResult != 0) {
         UpdatePackage currentState = this.state;
         SharedPreferences preferences = (SharedPreferences) this.prefs.store;
         SharedPreferences.Editor editor = preferences.edit();
         // commit writes synchronously, so the pending install code is already 0 before the
         // failure state is shown.
         editor.putLong("pending_install_code", 0L).commit();
         String message;
         // 3 means the user cancelled and 6 means low storage. 5 and 7 report a signature or
         // version mismatch, and anything else reports a generic failure. For example, code 5 with
         // message "conflict" ends with "（conflict）".
         if (packageInstallResult == 3) {
            message = "已取消安装，可以稍后重试";
         } else if (packageInstallResult == 6) {
            message = "手机存储空间不足，请清理后重试";
         } else if (packageInstallResult == 5 || packageInstallResult == 7) {
            String detail = AppUpdater.wrapInParens(statusMessage);
            message = "系统拒绝安装：签名或版本与当前不一致" + detail;
         } else {
            String detail = AppUpdater.wrapInParens(statusMessage);
            message = "系统安装失败" + detail;
         }

         UpdateManifest manifest = currentState.manifest;
         if (manifest != null) {
            // Status 11 keeps the manifest, items and total but resets done to 0. startInstall
            // accepts status 11, so a retry restarts from zero.
            UpdatePackage failedState = this.buildState(11, manifest, currentState.items, 0L, currentState.total, message, currentState.manual);
            this.applyState(failedState);
         } else {
            List<?> noItems = Collections.emptyList();
            // With no manifest there is nothing to install, so an empty failed state is built and
            // flagged manual.
            UpdatePackage failedState = this.buildState(11, null, noItems, 0L, 0L, message, true);
            this.applyState(failedState);
         }
      }
   }

   public final void applyState(UpdatePackage newState) {
      // The new state is stored before the listener check, so it updates even when no UI is
      // attached.
      this.state = newState;
      ClearCloudDataTask listener = this.callback;
      if (listener != null) {
         MainActivity host = listener.activity;
         // When the host reports it is not safe to update, the state is saved but the UI is left
         // untouched.
         if (host.isSafeToUpdate()) {
            TextView status = host.statusText;
            if (status != null) {
               status.setText(host.buildUpdateInfo());
            }

            // The cases key on ViewUtils.minusOne of the status, not on the status itself. Key 0
            // dismisses the current dialog, key 1 only refreshes the text and key 2 toasts "up to
            // date" with the version name. Key 10 toasts the message when there is no manifest.
            switch(ViewUtils.minusOne(newState.status)) {
            case 0:
               host.dismissCurrentDialog();
               return;
            case 1:
               return;
            case 2:
               Toast.makeText(host, "已是最新版本 " + host.loader.getVersionName(), Toast.LENGTH_SHORT).show();
               return;
            case 3:
            case 4:
               // A dialog for keys 3 and 4 is shown when the check was manual or a dialog is
               // already open. Otherwise it needs a focused, safe host with cloud enabled.
               if (newState.manual || host.dialog != null || host.isSafeToUpdate() && host.cloudEnabled && host.hasWindowFocus() && host.dialog == null) {
                  host.showUpdateDialog(newState);
                  return;
               }

               return;
            case 10:
               UpdateManifest manifest = newState.manifest;
               if (manifest == null) {
                  Toast.makeText(host, newState.message, Toast.LENGTH_LONG).show();
                  return;
               }

               host.showUpdateDialog(newState);
               return;
            default:
               host.showUpdateDialog(newState);
               return;
            }
         }
      }
   }

   public final void resetState() {
      this.applyState(idleState());
   }

   public final void startInstall() {
      // Off the main thread, the call posts a CacheClearRunnable to the main handler instead of
      // acting.
      if (Looper.myLooper() != Looper.getMainLooper()) {
         Runnable task = new CacheClearRunnable(this, 0);
         this.mainHandler.post(task);
      } else {
         UpdatePackage snapshot = this.state;
         UpdateManifest manifest = snapshot.manifest;
         // The call needs a manifest marked installable; otherwise it returns silently.
         if (manifest != null && manifest.installable) {
            int status = snapshot.status;
            if (status != 2 && status != 7 && status != 8 && status != 10) {
               // Beyond the blocking statuses, an install may start only from 4, 11 or 9. For
               // example, status 1 returns here.
               if (status != 4 && status != 11 && status != 9) {
                  return;
               }

               // Without permission to install packages the state becomes 9, with total set to
               // apkBytes. A later call is allowed from status 9 and checks the permission again.
               if (!this.context.getPackageManager().canRequestPackageInstalls()) {
                  UpdatePackage restored = this.buildState(9, manifest, snapshot.items, 0L, manifest.apkBytes, null, snapshot.manual);
                  this.applyState(restored);
                  return;
               }

               // The resume flag is consumed and installing is cleared before the new install task
               // is queued.
               this.prefs.consumeResumeFlag();
               this.installing = false;
               // Status 7 blocks another startInstall or check until the install task moves the
               // state on.
               UpdatePackage installingState = this.buildState(7, manifest, snapshot.items, 0L, manifest.apkBytes, null, snapshot.manual);
               this.applyState(installingState);
               // The task gets the manifest and the snapshot taken before status 7 was applied.
               Runnable command = new UpdateInstallTask(this, manifest, snapshot, 0);
               this.worker.execute(command);
            }
         }
      }
   }

   /**
    * Wraps the arguments in a new UpdatePackage together with the version name, which is read
    * fresh on each call.
    */
   public final UpdatePackage buildState(final int status, final UpdateManifest manifest, final List items, final long inProgress, final long total, final String message, final boolean manual) {
      Context context = this.context;
      PackageInfo info = null;
      try {
         info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      } catch (Exception ignored) {
      }

      if (info != null && Build.VERSION.SDK_INT >= 28) {
         info.getLongVersionCode();
      }

      String versionName = this.getVersionName();
      return new UpdatePackage(status, manifest, items, versionName, inProgress, total, message, manual);
   }

   /**
    * Wraps the value in full-width parentheses for appending to a message, and gives "" for null
    * or empty input. For example, "x" gives "（x）".
    */
   public static String wrapInParens(final String value) {
      String result;
      if (value == null || value.isEmpty()) {
         result = "";
      } else {
         result = "（" + value + "）";
      }

      return result;
   }
}
