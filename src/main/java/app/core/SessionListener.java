package app.core;

/**
 * Persists the store after a session change made under the SessionManager lock. replaceAll is
 * true after the account state was cleared, so stored rows of the old account go too.
 */
public interface SessionListener {
    void onAccountChanged(PlanStore store, boolean replaceAll);

    void onSessionChanged(PlanStore store, boolean replaceAll);
}
