/*
 * Runs one of two update actions chosen by mode: 0 hands off to the owner's install step, and any
 * other value empties the updates folder inside the app cache directory.
 */
package app.core;

import java.io.File;

public final class CacheClearRunnable implements Runnable {
  public final int mode;
  public final AppUpdater owner;

  public CacheClearRunnable(AppUpdater owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        owner.startInstall();
        return;
      default:
        {
          File[] files = new File(owner.context.getCacheDir(), "updates").listFiles();
          // listFiles gives null when the folder is missing or unreadable, and then nothing is
          // deleted.
          if (files != null) {
            for (File file : files) {
              file.delete();
            }
          }
          return;
        }
    }
  }
}
