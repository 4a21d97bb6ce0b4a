/*
 * Sends download progress to the main thread by posting an UpdateCheckTask through the updater's
 * handler. It uses the updater's lastProgressTime as a shared throttle.
 */
package app.core;

public final class ProgressReporter {
   public final AppUpdater owner;
   public final UpdateManifest task;
   public final UpdatePackage listener;

   public ProgressReporter(AppUpdater owner, UpdateManifest task, UpdatePackage listener) {
      super();
      this.owner = owner;
      this.task = task;
      this.listener = listener;
   }

   public final void reportProgress(long done, long total) {
      AppUpdater updater = this.owner;
      long now = System.currentTimeMillis();
      // Throttle UI updates, but always deliver the final one.
      if (done >= total || now - updater.lastProgressTime >= 150L) {
         updater.lastProgressTime = now;
         updater.mainHandler.post(new UpdateCheckTask(updater, this.task, this.listener, done, total));
      }

   }
}
