/*
 * Posts the held JSON body to /api/restore on the context's server URL with its access token, and
 * returns whatever SyncHelper.sendRequest yields. Every kind sends the same request, and the body
 * is serialized at call time.
 */
package app.core;


import java.io.IOException;

import org.json.JSONObject;

public final class RestoreRequest implements JsonParser {
    public final int kind;
    public final JSONObject body;

    public RestoreRequest(JSONObject body, int kind) {
        this.kind = kind;
        this.body = body;
    }

    @Override
    public final Object parse(RequestContext httpRequestBody) throws IOException {
        JSONObject object = body;
        switch (kind) {
            case 0:
                return SyncHelper.sendRequest("POST", httpRequestBody.serverUrl, "/api/restore", httpRequestBody.accessToken, object.toString());
            default:
                return SyncHelper.sendRequest("POST", httpRequestBody.serverUrl, "/api/restore", httpRequestBody.accessToken, object.toString());
        }
    }
}
