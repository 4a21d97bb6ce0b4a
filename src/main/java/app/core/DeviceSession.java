package app.core;

/**
 * One signed-in device of the account, as listed by GET /api/auth/device-sessions. Times are epoch
 * milliseconds; 0 means unknown.
 */
public final class DeviceSession {
    public String id;
    public String deviceName;
    public String clientVersion;
    public long createdAt;
    public long lastSeenAt;
}
