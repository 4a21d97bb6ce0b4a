package app.core;

/**
 * Snapshot of account fields read from PlanStore, tagged with the session version. A null store
 * gives an inactive state with empty strings and expiresAt 0.
 */
public final class AccountState {
    public final boolean loggedIn;
    public final String serverUrl;
    public final String userId;
    public final String deviceSessionId;
    public final String deviceId;
    public final String accessToken;
    public final String refreshToken;
    public final long expiresAt;
    public final String signature;
    public final String accessTokenHash;
    public final String refreshTokenHash;
    public final long version;

    public AccountState(PlanStore store, long version) {
        this.loggedIn = store != null && store.loggedIn;
        this.serverUrl = SessionManager._safe(store == null ? "" : store.serverUrl);
        this.userId = SessionManager._safe(store == null ? "" : store.userId);
        this.deviceSessionId = SessionManager._safe(store == null ? "" : store.deviceSessionId);
        this.deviceId = SessionManager._safe(store == null ? "" : store.deviceId);
        this.accessToken = SessionManager._safe(store == null ? "" : store.accessToken);
        this.refreshToken = SessionManager._safe(store != null ? store.refreshToken : "");
        this.expiresAt = store == null ? 0L : store.accessExpiresAt;
        // The signature covers only the four identifiers. The two tokens are compared only as
        // SHA-256 hex.
        this.signature = SyncHelper.createAccountScope(
                this.serverUrl, this.userId, this.deviceSessionId, this.deviceId).value;
        this.accessTokenHash = SyncHelper.sha256Hex(this.accessToken);
        this.refreshTokenHash = SyncHelper.sha256Hex(this.refreshToken);
        this.version = version;
    }

    /**
     * Ignores the token hashes. Throws NullPointerException when other is null.
     */
    public final boolean isSameAccount(AccountState other) {
        return this.loggedIn == other.loggedIn
                && this.version == other.version
                && this.signature.equals(other.signature);
    }

    /**
     * Like isSameAccount, but also requires equal token hashes.
     */
    public final boolean isSameAccountData(AccountState other) {
        return this.loggedIn == other.loggedIn
                && this.version == other.version
                && this.signature.equals(other.signature)
                && this.accessTokenHash.equals(other.accessTokenHash)
                && this.refreshTokenHash.equals(other.refreshTokenHash);
    }
}
