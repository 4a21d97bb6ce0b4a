/*
 * Keeps the status code, the response body and a trimmed message of an HTTP error as an
 * IOException, and can pull a "detail" text out of a JSON body.
 */
package app.core;

import java.io.IOException;

import org.json.JSONObject;

public final class HttpException extends IOException {

    public final String body;
    public final String message;
    public final String detail;
    public final int statusCode;

    public HttpException(int code, String body, String message) {
        super("HTTP " + code);
        this.statusCode = code;
        // A null body or message becomes "", so neither field is ever null.
        this.body = body == null ? "" : body;
        this.message = message == null ? "" : message.trim();
        this.detail = "";
    }

    public String getDetail() {
        if (!this.detail.isEmpty()) return this.detail;
        try {
            JSONObject json = new JSONObject(this.body);
            // Accepts two shapes: {"detail":{"detail":"x"}} gives "x" and {"detail":"y"} gives
            // "y"; anything else, including a body that is not JSON, gives "".
            Object detail = json.opt("detail");
            return detail instanceof JSONObject
                    ? ((JSONObject) detail).optString("detail", "")
                    : json.optString("detail", "");
        } catch (Exception e) {
            return "";
        }
    }
}
