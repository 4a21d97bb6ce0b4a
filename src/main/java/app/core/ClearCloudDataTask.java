/*
 * Sends a request that asks the server to clear this account's cloud data. It builds a JSON body
 * with the device id, the client version, the client time and a fixed confirmation text. It then
 * posts the body to the clear endpoint with the context's server URL and access token, and parse
 * returns whatever SyncHelper.sendRequest returns.
 */
package app.core;

import fun.welnotix.moyumaster.MainActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClearCloudDataTask
        implements JsonParser {
    public final MainActivity activity;

    public ClearCloudDataTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object parse(RequestContext parameters) throws IOException, JSONException {
        MainActivity self = activity;
        String clientVersion = self.getVersionInfo();
        JSONObject body = new JSONObject();
        // A null device id or version is sent as an empty string, so every key is always present
        // in the body.
        body.put("deviceId", parameters.deviceId == null ? "" : parameters.deviceId);
        body.put("clientVersion", clientVersion == null ? "" : clientVersion);
        body.put("clientTimeMs", System.currentTimeMillis());
        body.put("confirmText", "清空云端");
        String payload = body.toString();
        String path = "/api/me/cloud-data/clear";
        return SyncHelper.sendRequest("POST", parameters.serverUrl, path, parameters.accessToken, payload);
    }
}
