// Stand-in for the Branch link service (https://api.branch.io, the host the Branch SDK's PrefHelper
// names, mapped to loopback by stubs/hosts), on the REST server's port: the session requests the
// SDK sends when the app starts from a link, POST /v1/install (first session of an install) and
// /v1/open, and the session end, /v1/close. A session that came with the link that opened the app
// (external_intent_uri) is a clicked link: its data are the link's query fields with
// "+clicked_branch_link" true, which the SDK hands to the app as the link's metadata.
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

final class LinkService implements HttpHandler {
    private static final String NO_VALUE = "bnc_no_value";
    private final AtomicInteger ids = new AtomicInteger(1000);

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JSONObject body;
        try (InputStream in = ex.getRequestBody()) {
            body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 400, new JSONObject().put("error", "body is not JSON"));
            return;
        }
        if (!body.optString("branch_key").startsWith("key_")) {
            send(ex, 400, new JSONObject().put("error", "no branch_key"));
        } else if (path.equals("/v1/install") || path.equals("/v1/open")) {
            send(ex, 200, session(body, path.equals("/v1/install")));
        } else if (path.equals("/v1/close")) {
            send(ex, 200, new JSONObject());
        } else {
            send(ex, 404, new JSONObject().put("error", "not found"));
        }
    }

    private JSONObject session(JSONObject body, boolean install) {
        JSONObject data = new JSONObject().put("+is_first_session", install).put("+clicked_branch_link", false);
        String link = body.optString("external_intent_uri", NO_VALUE);
        String query = link.equals(NO_VALUE) ? null : URI.create(link).getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    data.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            data.put("+clicked_branch_link", true).put("~referring_link", link);
        }
        String identity = known(body, "identity_id");
        return new JSONObject()
                .put("session_id", String.valueOf(ids.incrementAndGet()))
                .put("identity_id", identity)
                .put("device_fingerprint_id", known(body, "device_fingerprint_id"))
                // The install's own link, which the SDK keeps.
                .put("link", "https://api.branch.io/a/" + body.getString("branch_key") + "?%24identity_id=" + identity)
                .put("data", data.toString());
    }

    /** The id the SDK already holds, or a new one. */
    private String known(JSONObject body, String key) {
        String id = body.optString(key, NO_VALUE);
        return id.isEmpty() || id.equals(NO_VALUE) ? String.valueOf(ids.incrementAndGet()) : id;
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        // The SDK reads one line of the answer.
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
