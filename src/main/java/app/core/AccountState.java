package app.core;

/**
 * Snapshot of account fields read from PlanStore, tagged with loadedAt. A null store gives an
 * inactive state with empty strings and expiresAt 0.
 */
public final class AccountState {
    public final boolean active;
    public final String userId;
    public final String deviceId;
    public final String platform;
    public final String appVersion;
    public final String username;
    public final String nickname;
    public final long expiresAt;
    public final String signature;
    public final String hashKey;
    public final String normalizedName;
    public final long loadedAt;

    public AccountState(PlanStore store, long loadedAt) {
        this.active = store != null && store.loggedIn;
        this.userId = SessionManager._safe(store == null ? "" : store.serverUrl);
        this.deviceId = SessionManager._safe(store == null ? "" : store.userId);
        this.platform = SessionManager._safe(store == null ? "" : store.deviceSessionId);
        this.appVersion = SessionManager._safe(store == null ? "" : store.deviceId);
        this.username = SessionManager._safe(store == null ? "" : store.accessToken);
        this.nickname = SessionManager._safe(store != null ? store.refreshToken : "");
        this.expiresAt = store == null ? 0L : store.accessExpiresAt;
        // The signature covers only the four identifiers. Username and nickname are kept only as
        // SHA-256 hex for comparison.
        this.signature = SyncHelper.createAccountScope(
                this.userId, this.deviceId, this.platform, this.appVersion).value;
        this.hashKey = SyncHelper.sha256Hex(this.username);
        this.normalizedName = SyncHelper.sha256Hex(this.nickname);
        this.loadedAt = loadedAt;
    }

    /**
     * Ignores the username and nickname hashes. Throws NullPointerException when other is null.
     */
    public final boolean isSameAccount(AccountState other) {
        return this.active == other.active
                && this.loadedAt == other.loadedAt
                && this.signature.equals(other.signature);
    }

    /**
     * Like isSameAccount, but also requires equal username and nickname hashes.
     */
    public final boolean isSameAccountData(AccountState other) {
        return this.active == other.active
                && this.loadedAt == other.loadedAt
                && this.signature.equals(other.signature)
                && this.hashKey.equals(other.hashKey)
                && this.normalizedName.equals(other.normalizedName);
    }
}
