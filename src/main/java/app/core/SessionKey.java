package app.core;

public final class SessionKey {
    public final boolean loggedIn;
    public final String accessTokenHash;
    public final String accountHash;
    public final long version;

    public SessionKey(boolean loggedIn, String accessTokenHash, String accountHash, long version) {
        this.loggedIn = loggedIn;
        this.accessTokenHash = accessTokenHash;
        this.accountHash = accountHash;
        this.version = version;
    }

    public static SessionKey create(PlanStore store, long version) {
        boolean loggedIn = store != null && store.loggedIn;
        String accessTokenHash = SyncHelper.sha256Hex(store == null ? "" : store.accessToken);
        String serverUrl = store == null ? "" : store.serverUrl;
        String userId = store == null ? "" : store.userId;
        String deviceSessionId = store == null ? "" : store.deviceSessionId;
        String deviceId = store == null ? "" : store.deviceId;
        String source = "dashboard-account-session-v1\u0000"
                + (loggedIn ? "1" : "0") + "\u0000"
                + SyncHelper.trimOrEmpty(serverUrl) + "\u0000"
                + SyncHelper.trimOrEmpty(userId) + "\u0000"
                + SyncHelper.trimOrEmpty(deviceSessionId) + "\u0000"
                + SyncHelper.trimOrEmpty(deviceId) + "\u0000"
                + SyncHelper.trimOrEmpty(accessTokenHash);
        return new SessionKey(loggedIn, accessTokenHash, SyncHelper.sha256Hex(source), version);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof SessionKey)) {
            return false;
        }
        SessionKey key = (SessionKey) other;
        return loggedIn == key.loggedIn
                && version == key.version
                && accessTokenHash.equals(key.accessTokenHash)
                && accountHash.equals(key.accountHash);
    }

    @Override
    public final int hashCode() {
        int result = loggedIn ? 1 : 0;
        result = 31 * result + Long.hashCode(version);
        result = 31 * result + accessTokenHash.hashCode();
        result = 31 * result + accountHash.hashCode();
        return result;
    }
}
