// Stand-in for the cloud's family sharing: family groups (organizer, members, shared devices)
// and group invitations, by e-mail (mailed to the outbox) or by an invitation URL (QR code).
package cloudstub;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import cloudstub.Rest.Fail;
import cloudstub.Rest.Req;
import cloudstub.Rest.Resp;

final class Families {
    static final String ORGANIZER = "ORGANIZER";
    static final String MEMBER = "MEMBER";

    private Families() {
    }

    static Resp handle(Cloud c, Req r) {
        Cloud.Session s = Rest.auth(c, r);
        if (r.seg(0).equals("familyGroups")) {
            if (r.is("POST", 1)) {
                return create(c, r.json().optString("organizerBeingId", s.userId));
            }
            if (r.is("GET", 1)) {
                String member = r.query.getOrDefault("memberUserBeingId", s.userId);
                JSONArray list = new JSONArray();
                for (Cloud.Group g : c.groups.values()) {
                    if (g.members.containsKey(member)) {
                        list.put(new JSONObject().put("groupId", g.id));
                    }
                }
                return new Resp(200, new JSONObject().put("groupCount", list.length()).put("groupList", list));
            }
            if (r.path.length != 2) {
                return null;
            }
            Cloud.Group g = group(c, r.seg(1));
            switch (r.method) {
                case "GET":
                    return new Resp(200, describe(c, g));
                case "POST":
                    return update(c, g, r.json());
                case "DELETE":
                    c.groups.remove(g.id);
                    c.invitations.values().removeIf(i -> i.groupId.equals(g.id));
                    return new Resp(200, new JSONObject());
                default:
                    return null;
            }
        }
        if (r.is("POST", 1)) {
            return invite(c, s, r.json());
        }
        if (r.is("GET", 1)) {
            String from = r.query.getOrDefault("from", s.userId);
            JSONArray list = new JSONArray();
            for (Cloud.Invitation i : c.invitations.values()) {
                if (i.sender.equals(from) && i.email != null) {
                    list.put(new JSONObject().put("invitationId", i.id).put("groupId", i.groupId)
                            .put("toEmail", i.email).put("createTime", i.createTime));
                }
            }
            return new Resp(200, new JSONObject().put("count", list.length()).put("invitationList", list));
        }
        if (r.path.length != 2) {
            return null;
        }
        Cloud.Invitation i = c.invitations.get(r.seg(1));
        if (i == null) {
            throw new Fail(404, 25, "no such invitation");
        }
        if (r.method.equals("DELETE")) {
            c.invitations.remove(i.id);
            return new Resp(204, null);
        }
        return r.method.equals("POST") ? accept(c, s, i, r) : null;
    }

    private static Cloud.Group group(Cloud c, String id) {
        Cloud.Group g = c.groups.get(id);
        if (g == null) {
            throw new Fail(404, 22, "no such group");
        }
        return g;
    }

    private static Resp create(Cloud c, String organizer) {
        if (!c.users.containsKey(organizer)) {
            throw new Fail(400, 8, "no such user");
        }
        if (c.groupOf(organizer) != null) {
            throw new Fail(409, 26, "already in a group");
        }
        Cloud.Group g = new Cloud.Group();
        g.id = c.newId("g_");
        g.members.put(organizer, ORGANIZER);
        c.groups.put(g.id, g);
        Resp resp = new Resp(201, new JSONObject().put("groupId", g.id));
        resp.location = c.baseUrl() + "/familyGroups/" + g.id;
        return resp;
    }

    private static JSONObject describe(Cloud c, Cloud.Group g) {
        JSONArray members = new JSONArray();
        for (String id : g.members.keySet()) {
            Cloud.User u = c.users.get(id);
            members.put(new JSONObject().put("beingId", id).put("firstName", u == null ? null : u.firstName)
                    .put("lastName", u == null ? null : u.lastName).put("roles", new JSONArray().put(g.members.get(id))));
        }
        JSONArray devices = new JSONArray();
        for (String id : g.devices) {
            devices.put(new JSONObject().put("beingId", id));
        }
        return new JSONObject().put("groupId", g.id).put("memberCount", members.length()).put("memberList", members)
                .put("deviceCount", devices.length()).put("deviceList", devices);
    }

    /** usersToRemove (also a member leaving), devicesToAdd, devicesToRemove. */
    private static Resp update(Cloud c, Cloud.Group g, JSONObject b) {
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            String action = it.next();
            JSONArray ids = b.optJSONArray(action);
            for (int i = 0; ids != null && i < ids.length(); i++) {
                String id = ids.getString(i);
                if (action.equals("usersToRemove")) {
                    g.members.remove(id);
                } else if (action.equals("devicesToAdd") && c.devices.containsKey(id)) {
                    g.devices.add(id);
                } else if (action.equals("devicesToRemove")) {
                    g.devices.remove(id);
                } else if (!action.equals("devicesToAdd")) {
                    throw new Fail(400, 99, "unknown action " + action);
                }
            }
        }
        if (!g.members.containsValue(ORGANIZER)) {
            c.groups.remove(g.id);
        }
        return new Resp(200, new JSONObject());
    }

    private static Resp invite(Cloud c, Cloud.Session s, JSONObject b) {
        Cloud.Group g = group(c, Rest.need(b, "groupId"));
        Cloud.Invitation i = new Cloud.Invitation();
        i.id = c.newId("gi_");
        i.groupId = g.id;
        i.sender = b.optString("senderBeingId", s.userId);
        i.email = b.optString("targetEmail", null);
        i.secret = c.newToken(12);
        i.createTime = System.currentTimeMillis();
        c.invitations.put(i.id, i);
        String url = "https://" + c.host + "/join?groupInvitationId=" + i.id + "&invitationCode=" + i.secret;
        if (i.email != null) {
            String appLink = b.optString("appLink");
            String link = (appLink.isEmpty() ? url + "&" : appLink) + "invitationId=" + i.id
                    + "&invitationSecret=" + i.secret;
            Cloud.User sender = c.users.get(i.sender);
            c.outbox.send("family-invitation", i.email, "Join my family",
                    (sender == null ? "Someone" : sender.username) + " invites you to share smart plugs.", link);
        }
        return new Resp(201, new JSONObject().put("invitationId", i.id).put("invitationUiUrl", url));
    }

    /** An e-mail invitation is used up by accepting it; a URL (QR code) one can be used again. */
    private static Resp accept(Cloud c, Cloud.Session s, Cloud.Invitation i, Req r) {
        if (!i.secret.equals(r.header("X-invitationSecret"))) {
            throw new Fail(403, 45, "wrong invitation code");
        }
        Cloud.Group g = group(c, i.groupId);
        String recipient = r.json().optString("recipientBeingId", s.userId);
        if (c.groupOf(recipient) != null) {
            throw new Fail(400, 26, "already in a group");
        }
        g.members.put(recipient, MEMBER);
        if (i.email != null) {
            c.invitations.remove(i.id);
        }
        return new Resp(200, new JSONObject());
    }
}
