// Stand-in for the cloud's data services: the key-value store (/kvData/{being}/{store}/{key})
// and the time series store (/timeSeries, /timeSeriesData) that the plugs' readings go into.
package cloudstub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import cloudstub.Rest.Fail;
import cloudstub.Rest.Req;
import cloudstub.Rest.Resp;

final class Data {
    private Data() {
    }

    static Resp handle(Cloud c, Req r) {
        Rest.auth(c, r);
        if (r.seg(0).equals("kvData")) {
            return r.path.length >= 4 ? keyValue(c, r) : null;
        }
        if (r.seg(0).equals("timeSeriesData")) {
            return r.is("GET", 3) ? data(c, r) : null;
        }
        if (r.is("GET", 2)) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, TreeMap<Long, JSONObject>> e : c.timeSeries.entrySet()) {
                if (e.getKey().startsWith(r.seg(1) + "/")) {
                    list.put(info(r.seg(1), e.getKey().substring(r.seg(1).length() + 1)));
                }
            }
            return new Resp(200, list);
        }
        if (r.path.length != 3 || c.series(r.seg(1), r.seg(2), false) == null) {
            throw new Fail(404, 0, "no such time series");
        }
        if (r.method.equals("GET")) {
            return new Resp(200, info(r.seg(1), r.seg(2)));
        }
        if (r.method.equals("DELETE")) {
            c.timeSeries.remove(r.seg(1) + "/" + r.seg(2));
            return new Resp(200, new JSONObject());
        }
        return null;
    }

    private static Resp keyValue(Cloud c, Req r) {
        String key = String.join("/", r.path).substring("kvData/".length());
        switch (r.method) {
            case "PUT":
                c.kvData.put(key, r.body);
                return new Resp(200, new JSONObject());
            case "GET":
                if (!c.kvData.containsKey(key)) {
                    throw new Fail(404, 0, "no data at " + key);
                }
                return new Resp(200, c.kvData.get(key));
            case "DELETE":
                if (c.kvData.remove(key) == null) {
                    throw new Fail(404, 0, "no data at " + key);
                }
                return new Resp(200, new JSONObject());
            default:
                return null;
        }
    }

    private static JSONObject info(String beingId, String name) {
        return new JSONObject().put("being_id", beingId).put("time_series_name", name)
                .put("segment_size_sec", name.equals(Cloud.TS_DAILY) ? 86400 : 300)
                .put("ttl_sec", 2 * 366 * 86400);
    }

    /**
     * Points with position <= timestamp < end (seconds), at most limit of them, oldest first for
     * direction "forward" and newest first otherwise. The answer's position is the timestamp of
     * its last point.
     */
    private static Resp data(Cloud c, Req r) {
        TreeMap<Long, JSONObject> s = c.series(r.seg(1), r.seg(2), false);
        if (s == null) {
            throw new Fail(404, 0, "no such time series");
        }
        long from = r.queryLong("position", 0);
        long to = r.queryLong("end", Long.MAX_VALUE);
        int limit = (int) r.queryLong("limit", 1000);
        List<Map.Entry<Long, JSONObject>> hits = new ArrayList<>(s.subMap(from, true, Math.max(from, to), false).entrySet());
        if (!"forward".equals(r.query.get("direction"))) {
            Collections.reverse(hits);
        }
        JSONArray points = new JSONArray();
        for (Map.Entry<Long, JSONObject> e : hits.subList(0, Math.max(0, Math.min(limit, hits.size())))) {
            points.put(new JSONObject().put("timestamp", e.getKey()).put("value", new JSONObject(e.getValue().toString())));
        }
        JSONObject out = new JSONObject().put("count", points.length()).put("has_more", hits.size() > points.length())
                .put("data", points);
        if (points.length() > 0) {
            out.put("position", points.getJSONObject(points.length() - 1).getLong("timestamp"));
        }
        return new Resp(200, out);
    }
}
