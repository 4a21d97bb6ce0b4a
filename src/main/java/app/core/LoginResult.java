package app.core;

/**
 * State of an SMS challenge for registration or password reset. The user sends code from phone
 * to targetNumber, and the server reports whether that message arrived.
 */
public final class LoginResult {
    public String challengeId = "";
    public String phone = "";
    public String phoneRaw = "";
    public String targetNumber = "";
    public String code = "";
    public String message = "";
    public boolean verified;
    public boolean dryRun;
    public boolean resetApplied;
    /** The account was created or the new password applied. */
    public boolean completed;
}
