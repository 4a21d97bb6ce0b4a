/*
 * Builds and sends small JSON account requests through SyncHelper.sendRequest. As a JsonParser,
 * parse() takes its server URL, access token and device id from the RequestContext it is given.
 * Kind 0 PUTs a device registration and returns the raw response. Every other kind POSTs a
 * password change and returns null. fetchDeviceSessions() instead uses the account's own server
 * URL with the token from text, and turns the GET response into an ItemList of DeviceSession
 * entries.
 */
package app.core;


import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one request's inputs. kind picks what parse() sends, and the two-argument constructor sets
 * kind 2 for fetchDeviceSessions, which reads payload as an AccountState and text as the token.
 */
public final class AccountTask implements JsonParser {
    /**
     * Holds the uuid for kind 0, the old password for password changes, and the access token for
     * kind 2.
     */
    public final String text;
    /**
     * Holds a TextHolder for kind 0, the new password String for password changes, and an
     * AccountState for kind 2.
     */
    public final Object payload;
    public final int kind;

    public AccountTask(AccountState account, String token) {
        this.kind = 2;
        this.payload = account;
        this.text = token;
    }

    public AccountTask(String text, Object payload, int kind) {
        this.kind = kind;
        this.text = text;
        this.payload = payload;
    }

    // kind 0 registers the device; any other kind changes the password
    @Override
    public final Object parse(RequestContext data) throws IOException, JSONException {
        Object object = payload;
        String str = text;
        switch (kind) {
            case 0: {
                TextHolder source = (TextHolder) object;
                JSONObject obj = new JSONObject();
                String deviceId = data.deviceId;
                // Null values become "" and the others are trimmed, so each of the three JSON
                // fields is always a string.
                obj.put("deviceId", deviceId == null ? "" : deviceId.trim());
                obj.put("uuid", str == null ? "" : str.trim());
                String clientMutationId = source.value;
                obj.put("clientMutationId", clientMutationId != null ? clientMutationId.trim() : "");
                String body = obj.toString();
                // Returns the response exactly as sendRequest returned it; nothing is parsed here.
                return SyncHelper.sendRequest("PUT", data.serverUrl, "/api/honor/global-reach/registration", data.accessToken, body);
            }
            default: {
                JSONObject body = new JSONObject();
                body.put("oldPassword", str);
                // In this branch payload must be a String. Any other type makes this cast throw
                // ClassCastException.
                body.put("newPassword", (String) object);
                String bodyStr = body.toString();
                // The response is discarded, so a failed change shows up only as an exception from
                // sendRequest.
                SyncHelper.sendRequest("POST", data.serverUrl, "/api/auth/change-password", data.accessToken, bodyStr);
                return null;
            }
        }
    }

    public final Object fetchDeviceSessions() throws IOException, JSONException {
        AccountState acc = (AccountState) payload;
        String url = acc.serverUrl;
        String path = "/api/auth/device-sessions";
        // Unlike parse(), this uses the account's own baseUrl and passes text in the token
        // position.
        String response = SyncHelper.sendRequest("GET", url, path, text, null);
        JSONObject json = new JSONObject(response);
        ItemList result = new ItemList();
        // version holds activeDevices and size holds maxDevices, each 0 when the key is missing.
        // DeviceUiTask shows them as "version / size".
        result.version = json.optInt("activeDevices", 0);
        result.size = json.optInt("maxDevices", 0);
        JSONArray sessionsArray = json.optJSONArray("sessions");
        if (sessionsArray != null) {
            for (int i = 0; i < sessionsArray.length(); i++) {
                JSONObject sessionObj = sessionsArray.optJSONObject(i);
                // Array entries that are not objects are skipped, so items can end up shorter than
                // the JSON array.
                if (sessionObj != null) {
                    DeviceSession session = new DeviceSession();
                    session.id = sessionObj.optString("id", "");
                    sessionObj.optString("deviceId", "");
                    session.deviceName = sessionObj.optString("deviceName", "Android device");
                    session.clientVersion = sessionObj.optString("clientVersion", "");
                    // A missing timestamp is stored as 0, which DeviceUiTask displays as unknown.
                    session.createdAt = sessionObj.optLong("createdAt", 0);
                    session.lastSeenAt = sessionObj.optLong("lastSeenAt", 0);
                    result.items.add(session);
                }
            }
        }
        return result;
    }
}
