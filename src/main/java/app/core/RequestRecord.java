/*
 * Mutable record of one request and its response as JSON, keyed by a random UUID assigned at
 * construction.
 */
package app.core;

import java.util.UUID;

import org.json.JSONObject;

public final class RequestRecord {
    public String requestId;
    public String method;
    public long timestamp;
    public JSONObject request;
    public JSONObject response;

    public RequestRecord() {
        this.requestId = UUID.randomUUID().toString();
    }
}
