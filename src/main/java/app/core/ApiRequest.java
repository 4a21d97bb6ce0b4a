package app.core;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;

/**
 * A JsonParser that acts on one agent token. kind 3 revokes the token named by arg; it is the only
 * kind callers use.
 */
public final class ApiRequest implements JsonParser {
    public final int kind;
    public final String arg;

    public ApiRequest(int kind, String arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final Object parse(RequestContext context) throws IOException, JSONException {
        // The id is trimmed and URL-encoded like TokenRotateRequest. The response body is returned
        // unparsed; the revoke caller ignores it.
        String tokenId = arg == null ? "" : arg.trim();
        String path = "/api/me/agent-tokens/" + URLEncoder.encode(tokenId, "UTF-8");
        return SyncHelper.sendRequest("DELETE", context.serverUrl, path, context.accessToken, null);
    }
}
