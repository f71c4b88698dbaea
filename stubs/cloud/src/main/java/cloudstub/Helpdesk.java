// Stand-in for the helpdesk site (https://helpdesk.example, mapped to loopback by stubs/hosts):
// the online FAQ list of department 106 at /api/onlinefaq/deptfaq, paged through NextURL, in
// English only (other languages answer Status "NoData"), and the FAQ pages it links to.
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class Helpdesk {
    static final String HOST = "helpdesk.example";
    private static final int PAGE_SIZE = 4;
    /** FaqID, title, answer. 10661001 is the contact page. */
    private static final String[][] FAQ = {
            {"10661002", "How do I add a smart plug?", "Tap + on the dashboard, hold the plug's button until it blinks, then follow the steps."},
            {"10661003", "The plug does not join my Wi-Fi", "The plug needs a 2.4 GHz network. Check the password and keep the phone near the plug."},
            {"10661004", "How do schedules and the timer work?", "The plug keeps its schedules and timer and switches on its own, even when the phone is off."},
            {"10661005", "How is energy use measured?", "The plug measures the power it delivers and reports the energy every five minutes."},
            {"10661006", "How do I share plugs with my family?", "Open Settings, Family, invite members by e-mail or QR code, then add plugs to the family."},
            {"10661007", "How do I update the firmware?", "Open the plug's settings, About, and tap Update when a new version is shown."},
            {"10661001", "Contact us", "Write to support@helpdesk.example. We answer within two working days."},
    };

    private Helpdesk() {
    }

    /** Serves the site on the cloud's HTTPS server, whose certificate also names HOST. */
    static void start(HttpServer server) {
        server.createContext("/api/onlinefaq/deptfaq", ex -> send(ex, "application/json", list(ex)));
        server.createContext("/faq/", ex -> send(ex, "text/html", page(ex.getRequestURI().getPath().substring(5))));
    }

    private static String param(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static String list(HttpExchange ex) {
        if (!param(ex, "langcode").equals("en") || !param(ex, "deptId").equals("106")) {
            return new JSONObject().put("Status", "NoData").toString();
        }
        int page = param(ex, "page").isEmpty() ? 1 : Integer.parseInt(param(ex, "page"));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(FAQ.length, page * PAGE_SIZE); i++) {
            data.put(new JSONObject().put("DeptID", 106).put("FaqID", FAQ[i][0]).put("Title", FAQ[i][1])
                    .put("LinkURL", "https://" + HOST + "/faq/" + FAQ[i][0]).put("LangCode", "en"));
        }
        String next = page * PAGE_SIZE < FAQ.length
                ? "https://" + HOST + "/api/onlinefaq/deptfaq?langcode=en&os=android&deptId=106&page=" + (page + 1) : "";
        return new JSONObject().put("Status", "Success").put("Data", data).put("NextURL", next).toString();
    }

    private static String page(String id) {
        for (String[] f : FAQ) {
            if (f[0].equals(id)) {
                return "<html><head><title>" + f[1] + "</title></head><body><h1>" + f[1] + "</h1><p>" + f[2]
                        + "</p></body></html>";
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
