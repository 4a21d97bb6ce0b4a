package app.core;

import java.io.IOException;

/**
 * One sync call with a text argument. Kind 0 pulls the changes after the cursor in body, kind 1
 * lists the cloud backups, and any other kind (2) POSTs body as a sync batch. The response text is
 * returned unchanged. Every call is safe to repeat: a resent batch keeps its clientMutationIds.
 */
public final class CloudFetchRequest implements JsonParser {
    public final int kind;
    public final String body;

    public CloudFetchRequest(int kind, String body) {
        this.kind = kind;
        this.body = body;
    }

    @Override
    public final Object parse(RequestContext context) throws IOException {
        switch (kind) {
            case 0:
                return SyncHelper.sendRequest("GET", context.serverUrl, "/api/sync/changes?since=" + body + "&limit=500",
                        context.accessToken, null);
            case 1:
                return SyncHelper.sendRequest("GET", context.serverUrl, "/api/backups", context.accessToken, null);
            default:
                return SyncHelper.sendRequest("POST", context.serverUrl, "/api/sync/batch", context.accessToken, body);
        }
    }
}
