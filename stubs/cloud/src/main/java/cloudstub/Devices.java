// Stand-in for the cloud's device service: device beings (info, update, unprovision), the
// DevicePairedBy relationships, provisioning tokens, the history of remote commands and the
// firmware update metadata.
package cloudstub;

import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cloudstub.Rest.Fail;
import cloudstub.Rest.Req;
import cloudstub.Rest.Resp;

final class Devices {
    private Devices() {
    }

    static Resp handle(Cloud c, Req r) {
        if (r.seg(0).equals("softwareUpdateMetadata")) {
            return r.is("GET", 1) ? softwareUpdate(r) : null;
        }
        Cloud.Session s = Rest.auth(c, r);
        switch (r.seg(0)) {
            case "beings":
                return r.path.length == 2 ? being(c, r, device(c, r.seg(1))) : null;
            case "relationships":
                if (r.is("GET", 1)) {
                    return relationships(c, r);
                }
                return r.is("DELETE", 4) ? unpair(c, r) : null;
            case "provisioningTokens":
                if (!r.is("POST", 1)) {
                    return null;
                }
                JSONObject b = r.json();
                String token = c.newProvisioningToken(s.userId, Rest.need(b, "manufacturerCode"),
                        Rest.need(b, "modelCode"), Rest.need(b, "serialNum"));
                // The plug's set-up side takes token and URL; the plug stand-in lives in this
                // program and provisions through Cloud.provision instead of calling the URL.
                return new Resp(201, new JSONObject().put("provisioningToken", token)
                        .put("provisioningUrl", c.baseUrl() + "/deviceProvisioning"));
            default: // commands
                return r.is("GET", 1) ? commandHistory(c, r) : null;
        }
    }

    private static Cloud.Device device(Cloud c, String id) {
        Cloud.Device d = c.devices.get(id);
        if (d == null) {
            throw new Fail(404, 0, "no such device");
        }
        return d;
    }

    private static Resp being(Cloud c, Req r, Cloud.Device d) {
        switch (r.method) {
            case "GET":
                JSONObject o = new JSONObject().put("beingId", d.id).put("beingType", "device")
                        .put("beingName", "plug-" + d.serial).put("partnerId", Cloud.PARTNER)
                        .put("createTime", d.createTime).put("versionTime", d.versionTime)
                        .put("country", d.country).put("cluster", "local").put("displayName", d.displayName)
                        .put("secureDeviceClass", "smartplug").put("manufacturerCode", d.manufacturerCode)
                        .put("modelCode", d.modelCode).put("serialNumber", d.serial)
                        .put("attributeList", d.attributeList).put("beingInfoLink", c.baseUrl() + "/beings/" + d.id)
                        .put("homeDatacenterPrefix", c.datacenterPrefix()).put("homeMqttPrefix", c.mqttPrefix())
                        .put("timezone", d.timezone).put("timezoneInfo", timezoneInfo(d.timezone));
                return new Resp(200, o);
            case "POST":
                JSONObject b = r.json();
                if (b.has("timezone")) {
                    if (timezoneInfo(b.getString("timezone")) == null) {
                        throw new Fail(400, 24, "unknown time zone");
                    }
                    d.timezone = b.getString("timezone");
                }
                d.displayName = b.optString("displayName", d.displayName);
                JSONObject attributes = b.optJSONObject("attributeList");
                for (Iterator<String> it = attributes == null ? null : attributes.keys(); it != null && it.hasNext(); ) {
                    String k = it.next();
                    d.attributeList.put(k, attributes.get(k).toString());
                }
                d.versionTime = System.currentTimeMillis();
                return new Resp(200, new JSONObject());
            case "DELETE":
                c.unprovision(d);
                return new Resp(204, null);
            default:
                return null;
        }
    }

    /** Offsets in seconds; DST periods from the one in force (if any) onward, at most two. */
    static JSONObject timezoneInfo(String zone) {
        ZoneRules rules;
        try {
            rules = ZoneId.of(zone).getRules();
        } catch (RuntimeException e) {
            return null;
        }
        Instant now = Instant.now();
        JSONArray periods = new JSONArray();
        ZoneOffsetTransition t = rules.isDaylightSavings(now) ? rules.previousTransition(now) : rules.nextTransition(now);
        while (t != null && periods.length() < 2) {
            ZoneOffsetTransition end = rules.nextTransition(t.getInstant());
            if (rules.isDaylightSavings(t.getInstant()) && end != null) {
                periods.put(new JSONObject().put("startTime", t.getInstant().getEpochSecond())
                        .put("endTime", end.getInstant().getEpochSecond())
                        .put("dstOffset", rules.getDaylightSavings(t.getInstant()).getSeconds()));
            }
            t = end;
        }
        return new JSONObject().put("standardTimeOffset", rules.getStandardOffset(now).getTotalSeconds())
                .put("dstOffset", rules.getDaylightSavings(now).getSeconds())
                .put("nextTransitionTimes", periods);
    }

    /** The devices paired to a user: DevicePairedBy runs from the device (start) to the user (end). */
    private static Resp relationships(Cloud c, Req r) {
        if (!Cloud.PAIRED_BY.equals(r.query.get("relationshipType"))) {
            throw new Fail(400, 99, "unsupported relationshipType");
        }
        String end = r.query.get("end");
        String start = r.query.get("start");
        JSONArray list = new JSONArray();
        for (Cloud.Device d : c.devices.values()) {
            if (d.owner != null && (end == null || end.equals(d.owner)) && (start == null || start.equals(d.id))) {
                list.put(new JSONObject().put("start", d.id).put("end", d.owner).put("relationshipType", Cloud.PAIRED_BY));
            }
        }
        return new Resp(200, new JSONObject().put("relationships", list));
    }

    private static Resp unpair(Cloud c, Req r) {
        Cloud.Device d = c.devices.get(r.seg(1));
        if (d == null || !Cloud.PAIRED_BY.equals(r.seg(2)) || !r.seg(3).equals(d.owner)) {
            throw new Fail(404, 0, "no such relationship");
        }
        d.owner = null;
        return new Resp(204, null);
    }

    /**
     * Commands sent to a device and the plug's own switches, oldest first for direction
     * "forward" and newest first otherwise; position and end bound sentTime (seconds), end
     * excluded.
     */
    private static Resp commandHistory(Cloud c, Req r) {
        String id = r.query.get("beingId");
        if (id == null || id.isEmpty()) {
            throw new Fail(400, 99, "no beingId");
        }
        long from = r.queryLong("position", 0) * 1000;
        long to = r.queryLong("end", Long.MAX_VALUE / 1000) * 1000;
        int limit = (int) r.queryLong("limit", 100);
        List<Cloud.Command> all = c.commands.getOrDefault(id, new ArrayList<>());
        List<Cloud.Command> hits = new ArrayList<>();
        for (Cloud.Command cmd : all) {
            if (cmd.sentTimeMs >= from && cmd.sentTimeMs < to) {
                hits.add(cmd);
            }
        }
        if (!"forward".equals(r.query.get("direction"))) {
            Collections.reverse(hits);
        }
        JSONArray list = new JSONArray();
        for (Cloud.Command cmd : hits.subList(0, Math.min(limit, hits.size()))) {
            JSONObject o = new JSONObject().put("receiverId", cmd.receiverId).put("senderId", cmd.senderId)
                    .put("sentTime", String.format("%d.%03d", cmd.sentTimeMs / 1000, cmd.sentTimeMs % 1000))
                    .put("commandPayload", cmd.payload).put("channel", cmd.channel);
            if (cmd.ack != null) {
                o.put("commandAckPayload", cmd.ack);
            }
            list.put(o);
        }
        JSONObject out = new JSONObject().put("count", list.length()).put("hasMore", hits.size() > limit)
                .put("commandList", list);
        if (list.length() > 0) {
            out.put("nextPosition", list.getJSONObject(list.length() - 1).getString("sentTime"));
        }
        return new Resp(200, out);
    }

    /** The update available to a firmware version: the newest release, and its importance. */
    private static Resp softwareUpdate(Req r) {
        String current = r.query.getOrDefault("currentAppVersionName", "");
        int index = Cloud.firmwareIndex(current);
        if (index < 0 || !Cloud.FIRMWARE_APP_ID.equals(r.query.get("appId"))) {
            return new Resp(404, new JSONObject().put("subStatus", "UNKNOWN_VERSION")
                    .put("developerMessage", "unknown version " + current));
        }
        String importance = Cloud.updateImportance(index);
        return new Resp(200, new JSONObject().put("updateImportance", importance)
                .put("appVersionName", importance.equals("NONE") ? current : Cloud.latestFirmware()));
    }
}
