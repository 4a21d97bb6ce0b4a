/*
 * Builds the JSON body for creating an agent token and POSTs it with the server URL and access
 * token from the given RequestContext, returning sendRequest's result unchanged.
 */
package app.core;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CreateAgentTokenRequest implements JsonParser {
    public final String tokenName;
    public final JSONArray scopes;
    public final int expiresInDays;

    public CreateAgentTokenRequest(String tokenName, JSONArray scopes, int expiresInDays) {
        this.tokenName = tokenName;
        this.scopes = scopes;
        this.expiresInDays = expiresInDays;
    }

    @Override
    public final Object parse(RequestContext spec) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        // A null or blank name falls back to the default, and other names are trimmed, so " ci bot
        // " is sent as "ci bot".
        body.put("name", tokenName == null || tokenName.trim().isEmpty() ? "AI Agent" : tokenName.trim());
        // A zero or negative lifetime becomes 30 days, so -5 is sent as 30, while positive values
        // pass through.
        body.put("expiresInDays", expiresInDays <= 0 ? 30 : expiresInDays);
        body.put("scopes", scopes);
        return SyncHelper.sendRequest("POST", spec.serverUrl, "/api/me/agent-tokens", spec.accessToken, body.toString());
    }
}
