package app.core;

public final class SessionKey {
    public final boolean active;
    public final String hashKey;
    public final String normalizedName;
    public final long loadedAt;

    public SessionKey(boolean active, String hashKey, String normalizedName, long loadedAt) {
        this.active = active;
        this.hashKey = hashKey;
        this.normalizedName = normalizedName;
        this.loadedAt = loadedAt;
    }

    public static SessionKey create(PlanStore store, long loadedAt) {
        boolean active = store != null && store.loggedIn;
        String hashKey = SyncHelper.sha256Hex(store == null ? "" : store.accessToken);
        String userId = store == null ? "" : store.serverUrl;
        String deviceId = store == null ? "" : store.userId;
        String platform = store == null ? "" : store.deviceSessionId;
        String appVersion = store == null ? "" : store.deviceId;
        String source = "dashboard-account-session-v1\u0000"
                + (active ? "1" : "0") + "\u0000"
                + SyncHelper.trimOrEmpty(userId) + "\u0000"
                + SyncHelper.trimOrEmpty(deviceId) + "\u0000"
                + SyncHelper.trimOrEmpty(platform) + "\u0000"
                + SyncHelper.trimOrEmpty(appVersion) + "\u0000"
                + SyncHelper.trimOrEmpty(hashKey);
        return new SessionKey(active, hashKey, SyncHelper.sha256Hex(source), loadedAt);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof SessionKey)) {
            return false;
        }
        SessionKey key = (SessionKey) other;
        return active == key.active
                && loadedAt == key.loadedAt
                && hashKey.equals(key.hashKey)
                && normalizedName.equals(key.normalizedName);
    }

    @Override
    public final int hashCode() {
        int result = active ? 1 : 0;
        result = 31 * result + Long.hashCode(loadedAt);
        result = 31 * result + hashKey.hashCode();
        result = 31 * result + normalizedName.hashCode();
        return result;
    }
}
