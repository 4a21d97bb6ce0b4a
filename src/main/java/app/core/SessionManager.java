/*
 * Holds the single shared account and plan state in static fields and guards changes to it with
 * the class lock. Callers take an AccountState snapshot with currentSession and pass it back
 * later. clearSession, refreshSession, quickRecord and isSessionValid compare that snapshot with
 * the live state and version and refuse to act when they differ. The locked mutating methods
 * persist through the database, build a ListHolder via snapshot while still locked, and call
 * notifyListeners only after releasing the lock. init must succeed before quickRecord will write.
 */
package app.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

public abstract class SessionManager {

    /**
     * The one live state object, which methods change in place; the field itself is final.
     */
    public static final PlanStore state = new PlanStore();

    /**
     * Null until init succeeds, and set back to null when loading fails.
     */
    public static DashboardDatabase database;

    /**
     * Registered EventDispatchers; snapshot copies this list so dispatch works on a stable copy.
     */
    public static final ArrayList listeners = new ArrayList();

    public static boolean initialized;

    /**
     * Increased by snapshot on account changes; an AccountState holding an older value no longer
     * validates.
     */
    public static long version;

    /**
     * stateChanged, lastLoggedIn and lastToken remember what the version was last increased for.
     */
    public static boolean stateChanged;
    public static boolean lastLoggedIn;
    public static String lastToken = "";

    /**
     * The last key handed out, used to suppress a repeat notification for the same state.
     */
    public static SessionKey lastState;

    /**
     * Must be called while holding the class lock, as every caller here does. The version grows
     * when forced, while stateChanged is still false, or when the login flag or account scope
     * token differs from the last increase. The method returns null when the resulting key equals
     * the previous one, so the same state is never reported twice in a row.
     */
    public static ListHolder snapshot(boolean force) {

        boolean loggedIn = state.loggedIn;

        PlanStore store = state;
        String token = SyncHelper.createAccountScope(store.serverUrl, store.userId, store.deviceSessionId, store.deviceId).value;

        if (force || !stateChanged || loggedIn != lastLoggedIn || !token.equals(lastToken)) {
            version += 1L;
            stateChanged = true;
            lastLoggedIn = loggedIn;
            lastToken = token;
        }

        SessionKey key = SessionKey.create(state, version);

        if (key.equals(lastState)) {
            return null;
        } else {
            lastState = key;
            return new ListHolder(key, new ArrayList(listeners));
        }
    }

    /**
     * Static synchronized, so it shares the class lock; a null or already present listener is not
     * added. The returned key lets the caller read the current state without waiting for a
     * notification.
     */
    public static synchronized SessionKey addListener(EventDispatcher listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        return SessionKey.create(state, version);
    }

    /**
     * Not locked itself; refreshSession calls it under the lock. Blank server values fall back to
     * the typed input when useInput is true, and to the stored values otherwise. For example, an
     * empty username with useInput gives the trimmed inputName, and an empty displayName then
     * reuses that name.
     */
    public static void applySession(AuthSession session, String inputName, String inputNote, boolean useInput) {
        String userName = _safe(session.username);
        String displayName = _safe(session.displayName);
        String deviceName = _safe(session.deviceName);

        if (userName.isEmpty()) {
            userName = useInput ? inputName.trim() : state.userName;
        }
        if (displayName.isEmpty()) {
            displayName = useInput ? userName : state.displayName;
        }
        if (deviceName.isEmpty()) {
            deviceName = useInput ? inputNote.trim() : state.deviceName;
        }

        state.userName = userName;
        state.displayName = displayName;
        state.accessToken = _safe(session.accessToken);
        state.refreshToken = _safe(session.refreshToken);
        state.deviceSessionId = _safe(session.deviceSessionId);
        state.deviceId = _safe(session.deviceId);
        state.deviceName = deviceName;
        state.activeDevices = session.activeDevices;
        state.maxDevices = session.maxDevices;
        String tokenType = _safe(session.tokenType);
        state.tokenType = tokenType.isEmpty() ? "Bearer" : tokenType;

        // Lifetimes arrive in seconds and are stored as absolute expiry times.
        long now = System.currentTimeMillis();
        // For example, expiresIn 3600 gives now + 3,600,000 ms, while 0 or a negative value stores
        // 0.
        state.accessExpiresAt = session.expiresIn > 0L ? session.expiresIn * 1000L + now : 0L;
        state.refreshExpiresAt = session.refreshExpiresIn > 0L ? session.refreshExpiresIn * 1000L + now : 0L;

        state.userId = _safe(session.userId);
        state.loggedIn = true;
        state.lastErrorCode = "";
    }

    /**
     * The returned snapshot is the token later checked by clearSession, refreshSession and
     * isSessionValid, and by quickRecord through isSessionValid.
     */
    public static AccountState currentSession() {
        synchronized (SessionManager.class) {
            return new AccountState(state, version);
        }
    }

    /**
     * Turns null into an empty string and trims everything else.
     */
    public static String _safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Logs out only if the caller's snapshot still matches the login flag, version, account scope
     * token and both token hashes; otherwise another change came first and nothing happens. User
     * id, server URL and device id are kept, and only credentials and expiries are cleared.
     */
    public static void clearSession(AccountState expected, String errorCode) {
        ListHolder holder;
        synchronized (SessionManager.class) {
            boolean loggedIn = state.loggedIn;

            PlanStore store = state;
            String serverUrl = _safe(store.serverUrl);
            String account = _safe(store.userId);
            String secret = _safe(store.deviceSessionId);
            String deviceId = _safe(store.deviceId);
            String accessToken = _safe(store.accessToken);
            String refreshToken = _safe(store.refreshToken);

            String curToken = SyncHelper.createAccountScope(serverUrl, account, secret, deviceId).value;
            String hashAccessToken = SyncHelper.sha256Hex(accessToken);
            String hashRefreshToken = SyncHelper.sha256Hex(refreshToken);

            if (
                loggedIn != expected.loggedIn
                || version != expected.version
                || !curToken.equals(expected.signature)
                || !hashAccessToken.equals(expected.accessTokenHash)
                || !hashRefreshToken.equals(expected.refreshTokenHash)
                ) {
                return;
            }
            store.loggedIn = false;
            store.accessToken = "";
            store.refreshToken = "";
            store.deviceSessionId = "";
            store.accessExpiresAt = 0L;
            store.refreshExpiresAt = 0L;
            store.lastErrorCode = _safe(errorCode);

            if (database != null) {
                database.saveState(store, false);
            }

            // Built under the lock; listeners run after the lock is released.
            holder = snapshot(false);
        }
        notifyListeners(holder);
    }

    /**
     * Throws IllegalStateException when the manager is uninitialized, the session is stale or
     * logged out, or the save fails; callers treat any RuntimeException as a failed save.
     */
    public static synchronized void quickRecord(AccountState session, String title, String textDate, double amount) {
        if (!initialized || database == null || !isSessionValid(session) || !session.loggedIn) {
            throw new IllegalStateException("account session changed");
        } else {
            PlanStore store = state;

            // Saved before addCase so that a failed write can restore them.
            long revisionTime = store.lastRevisionTime;

            long syncDeadline = store.syncDeadline;

            Stage stage = new Stage(amount, title, textDate);

            Task task = store.addCase(title, "", Collections.singletonList(stage), false);

            try {
                store.markCaseDone(task.localId);

                // In simulated mode the task stays in memory only.
                if (!store.isSimulated()) {
                    database.saveNewTask(store, task.localId, SyncHelper.taskToJson(task).toString());
                }
            } catch (Exception e) {
                // Roll the in-memory state back so the record can be retried.
                store = state;
                store.tasks.remove(task);
                store.pendingCaseIds.remove(task.localId);
                store.doneCaseIds.remove(task.localId);
                store.lastRevisionTime = revisionTime;
                store.syncDeadline = syncDeadline;

                throw new IllegalStateException("quick record could not be saved", e);
            }
        }
    }

    /**
     * Does its work only once, and later calls return at once. If loading fails, the database is
     * closed and nulled and initialized stays false, so a later call can try again.
     */
    public static void init(Context context) {
        ListHolder holder;
        synchronized (SessionManager.class) {
            if (!initialized) {
                database = new DashboardDatabase(context.getApplicationContext());
                try {
                    database.loadState(state);
                } catch (RuntimeException e) {
                    database.close();
                    database = null;
                    throw e;
                }
                initialized = true;
                holder = snapshot(false);
            } else {
                return;
            }
        }
        notifyListeners(holder);
    }

    /**
     * Applies the same five-part check as clearSession and returns false when the snapshot is
     * stale. requireComplete throws before anything changes, so an incomplete response leaves the
     * state untouched. snapshot(true) always increases the version, so every AccountState taken
     * before this call stops validating.
     */
    public static boolean refreshSession(AccountState expected, AuthSession session, String userInputName, String userInputPending, boolean clearLocalData) {
        ListHolder holder;
        synchronized (SessionManager.class) {
            boolean userStatus = state.loggedIn;
            PlanStore store = state;
            String serverUrl = _safe(store.serverUrl);
            String account = _safe(store.userId);
            String secret = _safe(store.deviceSessionId);
            String deviceId = _safe(store.deviceId);
            String accessToken = _safe(store.accessToken);
            String refreshToken = _safe(store.refreshToken);

            String curToken = SyncHelper.createAccountScope(serverUrl, account, secret, deviceId).value;
            String hashAccessToken = SyncHelper.sha256Hex(accessToken);

            String hashRefreshToken = SyncHelper.sha256Hex(refreshToken);

            if (
                userStatus != expected.loggedIn ||
                version != expected.version ||
                !curToken.equals(expected.signature) ||
                !hashAccessToken.equals(expected.accessTokenHash) ||
                !hashRefreshToken.equals(expected.refreshTokenHash)
            ) {
                return false;
            } else {
                requireComplete(session);
                // The previous account's local data is wiped and persisted first, before the new
                // credentials are applied.
                if (clearLocalData) {
                    SyncHelper.clearAccountState(store);

                    if (database != null) {
                        database.saveState(store, true);
                    }
                }

                applySession(session, userInputName, userInputPending, true);

                // Indexes are rebuilt only for a fresh store: never edited, no local records and
                // sync not paused.
                if (store.lastEditAt == 0L && !store.hasLocalRecords() && !store.syncPaused) {
                    store.rebuildIndexes();
                }

                if (database != null) {
                    database.saveState(store, false);
                }
                holder = snapshot(true);
            }
        }

        notifyListeners(holder);

        return true;
    }

    /**
     * A null session is never valid. Only the login flag, version and account scope token decide
     * the result.
     */
    public static boolean isSessionValid(AccountState session) {
        if (session != null) {
            synchronized (SessionManager.class) {
                boolean loggedIn = state.loggedIn;

                PlanStore store = state;

                String serverUrl = _safe(store.serverUrl);

                String account = _safe(store.userId);

                String secret = _safe(store.deviceSessionId);

                String deviceId = _safe(store.deviceId);

                String accessToken = _safe(store.accessToken);
                String refreshToken = _safe(store.refreshToken);

                String curToken = SyncHelper.createAccountScope(serverUrl, account, secret, deviceId).value;

                SyncHelper.sha256Hex(accessToken);

                SyncHelper.sha256Hex(refreshToken);

                boolean stateMatch =
                        session.loggedIn == loggedIn
                        && session.version == version
                        && session.signature.equals(curToken);

                return stateMatch;
            }
        }
        return false;
    }

    /**
     * holder.items is the copy made in snapshot, so listeners may register during dispatch; a null
     * holder means there is no change to report.
     */
    public static void notifyListeners(ListHolder holder) {
        if (holder != null) {
            for (EventDispatcher listener : (ArrayList<EventDispatcher>) holder.items) {
                // A failing listener must not stop the others.
                try {
                    listener.dispatch(holder.item);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * All five ids and tokens must be non-blank after trimming.
     */
    public static void requireComplete(AuthSession session) {
        if (
                _safe(session.accessToken).isEmpty()
                || _safe(session.refreshToken).isEmpty()
                || _safe(session.deviceSessionId).isEmpty()
                || _safe(session.deviceId).isEmpty()
                || _safe(session.userId).isEmpty()
                ) {
            throw new IllegalStateException("incomplete backend session result");
        }
    }

    /**
     * Persists and notifies; it does nothing at all when there is no database or in simulated
     * mode.
     */
    public static void refresh() {
        ListHolder holder;
        synchronized (SessionManager.class) {
            if (database == null || state.isSimulated()) {
                return;
            }

            database.saveState(state, false);

            holder = snapshot(false);
        }
        notifyListeners(holder);
    }

    /**
     * Accepts the incoming id when either side is blank or both match. For example, a stored u1
     * with an incoming u2 returns false and changes nothing. Names are overwritten only with
     * non-blank values and are stored as given, without trimming.
     */
    public static boolean updateAccount(String incoming, String userName, String displayName) {

        synchronized (SessionManager.class) {
            String incomingValue = _safe(incoming);
            PlanStore store = state;
            String current = _safe(store.userId);

            boolean sameAccount = incomingValue.isEmpty() || current.isEmpty() || incomingValue.equals(current);

            if (sameAccount) {

                if (!incomingValue.isEmpty()) {
                    store.userId = incomingValue;
                }

                if (!_safe(userName).isEmpty()) {
                    store.userName = userName;
                }

                if (!_safe(displayName).isEmpty()) {
                    store.displayName = displayName;
                }

                return true;
            }

            return false;
        }
    }
}
