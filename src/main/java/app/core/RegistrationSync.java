/*
 * Registers the signed-in account's device with a provider-supplied UUID and keeps the retry
 * bookkeeping for that in a private SharedPreferences file. requestSync checks that the session is
 * complete and starts at most one job on a single-thread executor; that job calls performSync.
 * performSync reads the UUID through a ContentResolver call, keeps a stable mutation id for each
 * UUID hash, and sends the upload through SyncHelper.runWithSession. It records at most one
 * success per calendar day. On failure it stores a failure count and a next_attempt_at time.
 * Provider-level state sits under keys with the prefix "s_<token>_provider_", and per-UUID state
 * under "s_<token>_u_<uuidHash>_".
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import fun.welnotix.moyumaster.MoyuMasterApplication;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RegistrationSync {
    private static final String REGISTRATION_PREFS = "honor_global_reach_registration_v2";
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, or six hours. This is the fixed wait after a 403, 409 or
     * 422 response.
     */
    private static final long SUCCESS_REFRESH_MILLIS = 6L * 60L * 60L * 1000L;
    /**
     * Upper bound on a delay taken from the server's retry hint; it is also six hours.
     */
    private static final long MAX_FAILURE_RETRY_MILLIS = 6L * 60L * 60L * 1000L;
    /**
     * recordFailure never stores a failure_count above this, so its own retryDelayMillis call is
     * never asked for a count above 30.
     */
    private static final int MAX_FAILURE_COUNT = 30;

    public final Context context;
    public final SharedPreferences prefs;
    /**
     * A single worker thread runs queued jobs one after another, so two performSync runs started
     * from here never overlap.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Becomes true when requestSync submits a job. This class never clears it.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final AtomicBoolean rerunRequested = new AtomicBoolean(false);
    /**
     * Holds "token:deviceName" for the job last submitted. A request that arrives while a job runs
     * is compared with it.
     */
    public volatile String lastKey = "";

    public RegistrationSync(MoyuMasterApplication app) {
        this.context = app.getApplicationContext();
        this.prefs = context.getSharedPreferences(REGISTRATION_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns early unless HonorProviderUtil.isHonorDevice() is true and the session has six
     * non-blank fields. Only the caller that flips running from false to true submits work. Every
     * other caller can at most set rerunRequested, and only when its token or device name differs
     * from lastKey.
     */
    public void requestSync() {
        if (!HonorProviderUtil.isHonorDevice()) return;
        long now = System.currentTimeMillis();
        AccountState session = SessionManager.currentSession();
        DeviceCredentials credentials = null;
        if (session.loggedIn) {
            String userId = trimOrEmpty(session.userId);
            String refreshToken = trimOrEmpty(session.refreshToken);
            String deviceId = trimOrEmpty(session.deviceId);
            String deviceName = trimOrEmpty(session.deviceSessionId);
            String accessToken = trimOrEmpty(session.accessToken);
            String serverUrl = trimOrEmpty(session.serverUrl);
            // Only a fully populated session can register the device
            if (!userId.isEmpty() && !deviceId.isEmpty() && !deviceName.isEmpty() && !accessToken.isEmpty()
                    && !serverUrl.isEmpty() && !refreshToken.isEmpty()) {
                credentials = new DeviceCredentials(session, serverUrl, userId, deviceName, accessToken, deviceId, now);
            }
        }
        // Returns when the user is not logged in or any required field trims to empty.
        if (credentials == null) return;
        if (!running.compareAndSet(false, true)) {
            // A sync is already running; ask for another one if the target changed
            String key = credentials.token.value + ":" + credentials.deviceName;
            if (!key.equals(lastKey)) rerunRequested.set(true);
            return;
        }
        lastKey = credentials.token.value + ":" + credentials.deviceName;
        // Records lastKey before submitting, so a concurrent caller compares against this job's
        // target.
        executor.execute(new UiRunnable(this, credentials, 1));
    }

    /**
     * Stops on any of these: the user no longer matches, a backoff is active, the provider call
     * fails, the mutation id can't be saved, or today's success is already recorded. Otherwise it
     * uploads and records either a success or a failure with a delay. It rechecks
     * matchesCurrentUser after each slow step, and if the check fails it returns without writing
     * anything.
     */
    public void performSync(DeviceCredentials credentials) {
        if (!credentials.matchesCurrentUser()) return;
        String tokenKey = trimOrEmpty(credentials.token.value);
        // Provider backoff is kept per token, independent of the UUID, because the UUID is not
        // known until the provider answers.
        String providerPrefix = "s_" + tokenKey + "_provider_";
        // The timestamp in credentials.expiresAt serves as "now" for every backoff comparison and
        // for every next_attempt_at written below.
        if (isBackedOff(providerPrefix, credentials.expiresAt)) return;
        UuidResult result = getUuid();
        if (!result.success) {
            // A negative delay lets recordFailure choose the delay from the incremented provider
            // failure count.
            recordFailure(credentials, providerPrefix, credentials.expiresAt, -1L);
            return;
        }
        if (!credentials.matchesCurrentUser()) return;
        if (credentials.matchesCurrentUser()) {
            // A successful provider read clears the provider-level backoff. Upload backoff is kept
            // separately under the per-UUID prefix.
            prefs.edit()
                    .putInt(providerPrefix + "failure_count", 0)
                    .putLong(providerPrefix + "next_attempt_at", 0L)
                    .apply();
        }
        String uuidHash = SyncHelper.sha256Hex(trimOrEmpty(result.uuid));
        // The per-UUID key prefix is built from the SHA-256 hex of the UUID rather than the UUID
        // itself.
        String prefix = "s_" + tokenKey + "_u_" + trimOrEmpty(uuidHash) + "_";
        String lastUuidHash = prefs.getString(providerPrefix + "last_uuid_sha256", "");
        // A provider UUID that differs from the stored one starts a fresh mutation
        boolean uuidChanged = !lastUuidHash.isEmpty() && !uuidHash.equals(lastUuidHash);
        String mutationId = trimOrEmpty(prefs.getString(prefix + "mutation_id", ""));
        try {
            if (uuidChanged) throw new IllegalArgumentException("uuid hash changed");
            // A blank or malformed stored id makes UUID.fromString throw IllegalArgumentException,
            // so the first run for a UUID also generates a fresh random id.
            UUID.fromString(mutationId);
        } catch (IllegalArgumentException exception) {
            mutationId = UUID.randomUUID().toString();
        }
        String lastProviderUuidHash = SyncHelper.sha256Hex(trimOrEmpty(result.uuid));
        TextHolder storedMutationSource = new TextHolder();
        storedMutationSource.value = mutationId;
        String localPreviousMutationId = prefs.getString(prefix + "mutation_id", "");
        String localPreviousUuidHash = prefs.getString(providerPrefix + "last_uuid_sha256", "");
        boolean stored;
        // When neither the id nor the hash changed, it skips the write and treats the state as
        // already stored.
        if (mutationId.equals(localPreviousMutationId) && lastProviderUuidHash.equals(localPreviousUuidHash)) {
            stored = true;
        } else {
            if (!credentials.matchesCurrentUser()) return;
            SharedPreferences.Editor editor = prefs.edit()
                    .putString(providerPrefix + "last_uuid_sha256", lastProviderUuidHash)
                    .putString(prefix + "mutation_id", mutationId);
            // The per-UUID prefix already comes from the new hash, so these removals clear any
            // success day or backoff left earlier under that prefix.
            if (uuidChanged) {
                editor.remove(prefix + "success_day")
                        .remove(prefix + "failure_count")
                        .remove(prefix + "next_attempt_at");
            }
            // commit is synchronous and returns whether the write succeeded. The upload only
            // proceeds once the mutation id is durably saved.
            stored = editor.commit();
        }
        if (!stored) return;
        // Formats the timestamp as an eight-digit yyyyMMdd day in the Asia/Shanghai zone. A
        // matching success_day means today's upload already succeeded.
        String completedDay = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT)
                .withZone(ZoneId.of("Asia/Shanghai"))
                .format(Instant.ofEpochMilli(credentials.expiresAt));
        if (completedDay.equals(prefs.getString(prefix + "success_day", ""))) return;
        if (isBackedOff(prefix, credentials.expiresAt)) return;
        if (!credentials.matchesCurrentUser()) return;
        try {
            SyncHelper.runWithSession(credentials.account, new AccountTask(result.uuid, storedMutationSource, 0));
            // The success is recorded only if the session after the call belongs to the same
            // account the upload ran under.
            if (!credentials.account.isSameAccount(SessionManager.currentSession())) return;
            prefs.edit()
                    .putString(prefix + "success_day", completedDay)
                    .putInt(prefix + "failure_count", 0)
                    .putLong(prefix + "next_attempt_at", 0L)
                    .apply();
        } catch (HttpException exception) {
            if (!credentials.matchesCurrentUser()) return;
            int failureCount = prefs.getInt(prefix + "failure_count", 0);
            int statusCode = exception.statusCode;
            long delay;
            // For these statuses the response's retry hint is ignored and the next attempt waits
            // six hours.
            if (statusCode == 403 || statusCode == 409 || statusCode == 422) {
                delay = SUCCESS_REFRESH_MILLIS;
            } else if (statusCode == 429 || statusCode >= 500 && statusCode <= 599) {
                // Server-given delay, in seconds or as an RFC 1123 date, capped at six hours
                String retryAfter = trimOrEmpty(exception.message);
                delay = -1L;
                if (!retryAfter.isEmpty()) {
                    try {
                        // The exception message is read as a retry hint. Whole seconds are
                        // converted to milliseconds, and an empty hint or a negative number leaves
                        // delay at -1. For example, "120" gives 120,000 ms, while "30000" gives
                        // 30,000,000 ms, which is capped to 21,600,000.
                        long seconds = Long.parseLong(retryAfter);
                        if (seconds >= 0L) {
                            // Values above Long.MAX_VALUE / 1000 are saturated before the
                            // multiply, so seconds * 1000 can't overflow.
                            long requested = seconds == 0L ? 0L : seconds > Long.MAX_VALUE / 1000L
                                    ? Long.MAX_VALUE
                                    : seconds * 1000L;
                            delay = Math.min(MAX_FAILURE_RETRY_MILLIS, requested);
                        }
                    } catch (NumberFormatException numberFormatException) {
                        try {
                            // With an RFC 1123 date, the delay is the time from the timestamp to
                            // that date, clamped to the range 0 through six hours.
                            Instant retryAt = ZonedDateTime.parse(retryAfter, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
                            delay = Math.min(
                                    MAX_FAILURE_RETRY_MILLIS,
                                    Math.max(0L, retryAt.toEpochMilli() - credentials.expiresAt)
                            );
                        } catch (DateTimeParseException dateTimeParseException) {
                            // Fall back to the failure-count delay below.
                        }
                    }
                }
                // A hint that is unparsable or negative falls back to a delay based on the next
                // failure count.
                if (delay < 0L) delay = SyncHelper.retryDelayMillis(failureCount + 1);
            } else {
                delay = SyncHelper.retryDelayMillis(failureCount + 1);
            }
            recordFailure(credentials, prefix, credentials.expiresAt, delay);
        } catch (Exception exception) {
            // Any non-HTTP exception falls back to the delay recordFailure computes from the
            // count.
            recordFailure(credentials, prefix, credentials.expiresAt, -1L);
        }
    }

    /**
     * Returns a failed result when the context is null, the device check fails, no content
     * provider resolves for the authority, or the call throws a RuntimeException. Otherwise
     * HonorProviderUtil.parseResult decides success from the returned Bundle.
     */
    private UuidResult getUuid() {
        if (context == null || !HonorProviderUtil.isHonorDevice()) return new UuidResult("", false);
        try {
            if (context.getPackageManager().resolveContentProvider("com.hihonor.brain.kitservice.provider.KitProvider", 0) == null) return new UuidResult("", false);
            Bundle extras = new Bundle();
            ArrayList<String> params = new ArrayList<>(1);
            params.add("uuid");
            extras.putStringArrayList("queryParamList", params);
            // The request asks for the single field "uuid" through the "queryParamList" extra.
            Bundle response = context.getContentResolver().call(HonorProviderUtil.providerUri, "queryBusinessData", "globalReach", extras);
            return HonorProviderUtil.parseResult(response);
        } catch (RuntimeException exception) {
            return new UuidResult("", false);
        }
    }

    /**
     * A missing key reads as 0, so a prefix that has never failed is never backed off.
     */
    public boolean isBackedOff(String prefix, long now) {
        return prefs.getLong(prefix + "next_attempt_at", 0L) > now;
    }

    /**
     * Increments the stored count, capped at 30, and sets next_attempt_at to expectedExpiry plus
     * the delay. A negative requestedDelay means the delay comes from retryDelayMillis of the new
     * count. A count already at 30 stays at 30.
     */
    public void recordFailure(DeviceCredentials credentials, String prefix, long expectedExpiry, long requestedDelay) {
        if (!credentials.matchesCurrentUser()) return;
        int failureCount = Math.min(MAX_FAILURE_COUNT, prefs.getInt(prefix + "failure_count", 0) + 1);
        long delay = requestedDelay < 0L ? SyncHelper.retryDelayMillis(failureCount) : requestedDelay;
        prefs.edit()
                .putInt(prefix + "failure_count", failureCount)
                .putLong(prefix + "next_attempt_at", expectedExpiry + delay)
                .apply();
    }

    /**
     * Null becomes an empty string, so callers can test for blank fields with isEmpty().
     */
    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
