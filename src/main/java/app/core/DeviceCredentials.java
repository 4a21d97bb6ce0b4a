package app.core;

/**
 * Immutable login context tied to one account. deviceName holds the SHA-256 hex of platform, not
 * the platform string itself.
 */
public final class DeviceCredentials {
    public final long expiresAt;
    public final String deviceName;
    public final Account account;
    public final DeviceSource token;

    public DeviceCredentials(Account account, String serverUrl, String token, String deviceId, String platform, String clientVersion, long expiresAt) {
        this.account = account;
        this.deviceName = ApkUtils.sha256Hex(platform);
        this.token = ApkUtils.createAccountScope(serverUrl, token, deviceId, clientVersion);
        this.expiresAt = expiresAt;
    }

    /**
     * True only while the stored account still matches the current session's account data.
     */
    public final boolean matchesCurrentUser() {
        Account current = AccountUtil.currentSession();
        return this.account.isSameAccountData(current);
    }
}
