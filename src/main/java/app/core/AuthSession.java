package app.core;

/**
 * A login or refresh result as the server sent it. Lifetimes are in seconds; SessionManager
 * turns them into absolute expiry times when the session is applied.
 */
public final class AuthSession {
    public String accessToken = "";
    public String refreshToken = "";
    public String tokenType = "Bearer";
    public long expiresIn;
    public long refreshExpiresIn;
    public String deviceSessionId = "";
    public String deviceId = "";
    public String deviceName = "";
    public int activeDevices;
    public int maxDevices;
    public String userId = "";
    public String username = "";
    public String displayName = "";
}
