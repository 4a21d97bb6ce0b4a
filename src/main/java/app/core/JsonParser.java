package app.core;

import java.io.IOException;

import org.json.JSONException;

/**
 * One authenticated call. SyncHelper.runWithSession passes the request context of a valid session
 * and may run the call a second time after a forced token refresh, so it must be safe to repeat.
 */
public interface JsonParser {
    Object parse(RequestContext context) throws IOException, JSONException;
}
