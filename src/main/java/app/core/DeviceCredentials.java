/*
 * Immutable record that links an AccountState to a SHA-256 hex digest of a platform string, an
 * account scope, and an expiry time. The account scope is built by SyncHelper from the server URL,
 * token, device id and client version.
 */
package app.core;

public final class DeviceCredentials {
    public final long expiresAt;
    public final String deviceName;
    public final AccountState account;
    public final TextHolder token;

    public DeviceCredentials(AccountState account, String serverUrl, String token, String deviceId, String platform, String clientVersion, long expiresAt) {
        this.account = account;
        // Despite its name, deviceName holds sha256Hex(platform), not a readable device name.
        this.deviceName = SyncHelper.sha256Hex(platform);
        this.token = SyncHelper.createAccountScope(serverUrl, token, deviceId, clientVersion);
        this.expiresAt = expiresAt;
    }

    /**
     * Compares the stored account with SessionManager's current session using isSameAccountData.
     */
    public final boolean matchesCurrentUser() {
        AccountState current = SessionManager.currentSession();
        return this.account.isSameAccountData(current);
    }
}
