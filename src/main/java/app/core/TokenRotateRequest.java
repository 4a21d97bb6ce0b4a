/*
 * Builds and sends the request that rotates an agent token. It trims the token, falls back to 30
 * days when days is zero or negative, puts that value as "expiresInDays" in a JSON body, and POSTs
 * it to the token's rotate path. It sends using the context's server URL and access token.
 */
package app.core;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenRotateRequest implements JsonParser {
   public final String token;
   public final int days;

   public TokenRotateRequest(int days, String token) {
      super();
      this.token = token;
      this.days = days;
   }

   @Override
   public final Object parse(RequestContext context) throws IOException, JSONException {
      String rawToken = this.token;
      String trimmed;
      if (rawToken == null) {
         trimmed = "";
      } else {
         trimmed = rawToken.trim();
      }

      JSONObject body = new JSONObject();
      int requestedDays = this.days;
      int expiresInDays;
      // For example, days 0 or -5 gives 30, and days 7 stays 7.
      if (requestedDays <= 0) {
         expiresInDays = 30;
      } else {
         expiresInDays = requestedDays;
      }

      body.put("expiresInDays", expiresInDays);
      // The token is URL-encoded into a single path segment. For example, " ab/c " trims to "ab/c"
      // and the path becomes "/api/me/agent-tokens/ab%2Fc/rotate".
      StringBuilder pathBuilder = (new StringBuilder("/api/me/agent-tokens/")).append(URLEncoder.encode(trimmed, "UTF-8")).append("/rotate");
      String path = pathBuilder.toString();
      String payload = body.toString();
      return SyncHelper.sendRequest("POST", context.serverUrl, path, context.accessToken, payload);
   }
}
