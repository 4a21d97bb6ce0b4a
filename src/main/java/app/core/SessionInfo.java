/*
 * Plain holder for one session's validity, user, expiry, token and expired flag.
 */
package app.core;

public final class SessionInfo {
    public boolean valid;
    public String userId;
    public String userName;
    public String expiry;
    public String token;
    public boolean expired;
}
