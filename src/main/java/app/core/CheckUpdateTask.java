/*
 * Runs one update check and hands its result to the main thread. It fetches the manifest for the
 * owner's channel, checks its envelope with the key store, parses the returned bytes as UTF-8
 * JSON, and then asks the verifier to accept the manifest's sequence number. On success it records
 * the check time and posts the applicable updates to the main handler. On any UpdateException it
 * saves a failure status, consumes the resume flag and posts the error to the main handler.
 */
package app.core;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class CheckUpdateTask implements Runnable {
    public final AppUpdater owner;
    public final long startedAt;
    public final boolean manual;

    public CheckUpdateTask(AppUpdater owner, long startedAt, boolean manual) {
        this.owner = owner;
        this.startedAt = startedAt;
        this.manual = manual;
    }

    @Override
    public void run() {
        long startedAt = this.startedAt;
        boolean manual = this.manual;
        AppUpdater owner = this.owner;
        Handler mainHandler = owner.mainHandler;
        String channel = owner.channel;
        UpdateVerifier prefs = owner.prefs;
        try {
            byte[] envelope = owner.versionHelper.fetchManifest(channel);
            byte[] rawBytes = owner.keyStore.verifyEnvelope(envelope);
            String packageName = owner.context.getPackageName();
            try {
                JSONObject json = new JSONObject(new String(rawBytes, StandardCharsets.UTF_8));
                UpdateManifest manifest2 = UpdateManifest.parse(json, channel, packageName);
                long sequence = manifest2.sequence;
                boolean accepted = prefs.acceptSequence(channel, sequence);
                SharedPreferences store = (SharedPreferences) prefs.store;
                if (!accepted) {
                    // Error code 5 marks a rejected sequence. The catch block below uses this code
                    // to skip recording last_check_ms.
                    throw new UpdateException(5, "stale sequence " + sequence);
                } else {
                    long currentTimeMillis = System.currentTimeMillis();
                    store.edit().putLong("last_check_ms", currentTimeMillis).apply();
                    // Updates are filtered by the task's start time, the device SDK level, the
                    // skipped version code (0 when none is stored) and whether the check was
                    // manual.
                    PageResult updates = manifest2.updatesSince(startedAt, Build.VERSION.SDK_INT, store.getLong("skipped_version_code", 0L), manual);
                    mainHandler.post(new ActionRunnable2(owner, manifest2, updates, manual, 2));
                }
            } catch (JSONException parseError) {
                // A JSON parse error is rewrapped as an UpdateException so that it reaches the
                // same failure handling as fetch and verification errors.
                throw UpdateManifest.newError("unreadable manifest", parseError);
            }
        } catch (UpdateException err) {
            UpdateException error = err;
            // A stale-sequence rejection leaves last_check_ms unchanged, while every other failure
            // still counts as a completed check.
            if (error.errorCode != 5) {
                long currentTimeMillis2 = System.currentTimeMillis();
                ((SharedPreferences) prefs.store).edit().putLong("last_check_ms", currentTimeMillis2).apply();
            }
            prefs.saveStatus("检查失败：".concat(error.userMessage()));
            prefs.consumeResumeFlag();
            mainHandler.post(new BackgroundTask(owner, manual, error));
        }
    }
}
