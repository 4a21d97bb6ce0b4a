package app.core;

/**
 * Immutable copy of the session fields a request needs, read under the SessionManager lock
 * together with the AccountState that later checks the result still belongs to this account.
 * All strings are trimmed and never null. A logged-out store gives an inactive context.
 */
public final class RequestContext {
    public final AccountState account;
    public final String serverUrl;
    public final String accessToken;
    public final String refreshToken;
    public final String deviceId;
    public final String userId;
    /** Absolute access-token expiry in ms; 0 means no known expiry. */
    public final long expiresAt;
    /** Absolute refresh-token expiry in ms; 0 means no known expiry. */
    public final long refreshExpiresAt;
    /** True while the store is logged in, so the session may be used and refreshed. */
    public final boolean refreshable;

    public RequestContext(PlanStore store, long version) {
        this.account = new AccountState(store, version);
        this.serverUrl = SessionManager._safe(store.serverUrl);
        this.accessToken = SessionManager._safe(store.accessToken);
        this.refreshToken = SessionManager._safe(store.refreshToken);
        this.deviceId = SessionManager._safe(store.deviceId);
        this.userId = SessionManager._safe(store.userId);
        this.expiresAt = store.accessExpiresAt;
        this.refreshExpiresAt = store.refreshExpiresAt;
        this.refreshable = store.loggedIn;
    }

    public static RequestContext current() {
        synchronized (SessionManager.class) {
            return new RequestContext(SessionManager.state, SessionManager.version);
        }
    }

    /**
     * Logged in, with an access token that has not expired at now.
     */
    public boolean isValidAt(long now) {
        return refreshable && !accessToken.isEmpty() && (expiresAt == 0L || expiresAt > now);
    }

    /**
     * A refresh token is present and has not expired.
     */
    public boolean canRefresh() {
        return !refreshToken.isEmpty()
                && (refreshExpiresAt == 0L || refreshExpiresAt > System.currentTimeMillis());
    }
}
