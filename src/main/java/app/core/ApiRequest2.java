/*
 * Maps an integer endpoint code to one authenticated GET request, built from the RequestContext's
 * serverUrl and accessToken. Codes 0 to 4 return the result of SyncHelper.sendRequest unchanged.
 * Code 5 parses the announcements response as JSON and copies its fields into a SessionInfo. Any
 * other code falls back to the dashboard snapshot path, the same one codes 2 and 3 use.
 */
package app.core;


import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRequest2 implements JsonParser {
    /**
     * Fixed at construction, so every parse call on one instance takes the same branch of the
     * switch.
     */
    public final int endpoint;

    public ApiRequest2(int endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public final Object parse(RequestContext requestContext) throws IOException, JSONException {
        switch (this.endpoint) {
            case 0:
                return SyncHelper.sendRequest("GET", requestContext.serverUrl, "/api/export", requestContext.accessToken, null);
            case 1:
                return SyncHelper.sendRequest("GET", requestContext.serverUrl, "/api/sync/status", requestContext.accessToken, null);
            case 2:
                return SyncHelper.sendRequest("GET", requestContext.serverUrl, "/api/dashboard-snapshot", requestContext.accessToken, null);
            case 3:
                return SyncHelper.sendRequest("GET", requestContext.serverUrl, "/api/dashboard-snapshot", requestContext.accessToken, null);
            case 4:
                return SyncHelper.sendRequest("GET", requestContext.serverUrl, "/api/me/agent-tokens", requestContext.accessToken, null);
            case 5:
                JSONObject json = new JSONObject(SyncHelper.sendRequest("GET", requestContext.serverUrl, "/api/announcements/current", requestContext.accessToken, null));
                // Each opt call supplies its own default, so a missing key yields false, an empty
                // string or "info" instead of throwing.
                SessionInfo sessionInfo = new SessionInfo();
                sessionInfo.valid = json.optBoolean("active", false);
                sessionInfo.token = json.optString("id", "");
                sessionInfo.userId = json.optString("title", "");
                sessionInfo.userName = json.optString("body", "");
                sessionInfo.expiry = json.optString("level", "info");
                json.optLong("updatedAt", 0);
                json.optLong("expiresAt", 0);
                sessionInfo.expired = json.optBoolean("repeatEverySync", false);
                return sessionInfo;
            default:
                return SyncHelper.sendRequest("GET", requestContext.serverUrl, "/api/dashboard-snapshot", requestContext.accessToken, null);
        }
    }
}
