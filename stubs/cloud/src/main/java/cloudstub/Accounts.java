// Stand-in for the cloud's account service: sign-up with e-mail verification, user beings,
// sign-in with password or with a Google/Facebook token, sessions, access-token refresh,
// password change and reset, one-time passwords. Mails go to the outbox.
package cloudstub;

import java.util.Iterator;

import org.json.JSONObject;

import cloudstub.Rest.Fail;
import cloudstub.Rest.Req;
import cloudstub.Rest.Resp;

final class Accounts {
    private Accounts() {
    }

    /** /beings paths that are about users rather than devices. */
    static boolean isUserPath(Cloud c, Req r) {
        return r.path.length == 1 || "passwordResetToken".equals(r.seg(1)) || !c.devices.containsKey(r.seg(1));
    }

    static Resp handle(Cloud c, Req r) {
        switch (r.seg(0)) {
            case "userSignups":
                return r.is("POST", 1) ? signup(c, r.json()) : null;
            case "emailVerificationResends":
                return r.is("POST", 1) ? resend(c, r.json()) : null;
            case "sessions":
                if (r.is("POST", 1)) {
                    return login(c, r);
                }
                if (r.path.length == 3) {
                    return session(c, r);
                }
                return null;
            case "accessTokens":
                return r.is("POST", 1) ? refresh(c, r) : null;
            case "otpTokens":
                if (r.is("POST", 2) && "verification".equals(r.seg(1))) {
                    return verifyOneTimePassword(c, r);
                }
                return r.is("POST", 2) ? requestOneTimePassword(c, r) : null;
            default: // beings
                if (r.is("POST", 1)) {
                    return createUser(c, r.json());
                }
                if (r.is("POST", 2) && "passwordResetToken".equals(r.seg(1))) {
                    return requestPasswordReset(c, r.json());
                }
                if (r.path.length != 2) {
                    return null;
                }
                if (r.method.equals("GET")) {
                    return getUser(c, r);
                }
                return r.method.equals("POST") ? updateUser(c, r) : null;
        }
    }

    private static Resp signup(Cloud c, JSONObject body) {
        JSONObject data = body.optJSONObject("userData");
        if (data == null) {
            throw new Fail(400, 99, "no userData");
        }
        String username = Rest.need(data, "username");
        Rest.need(data, "password");
        Rest.need(data, "country");
        String email = data.optString("primaryEmail", username);
        if (c.userByName(username) != null || c.userByName(email) != null) {
            throw new Fail(400, 43, "user already exists");
        }
        if (c.signups.containsKey(email.toLowerCase())) {
            throw new Fail(400, 48, "sign-up already pending");
        }
        Cloud.Signup s = new Cloud.Signup();
        s.email = email;
        s.password = data.getString("password");
        s.userData = data;
        s.token = c.newToken(16);
        c.signups.put(email.toLowerCase(), s);
        sendActivation(c, s, body.optString("appLink"));
        return new Resp(200, new JSONObject());
    }

    private static void sendActivation(Cloud c, Cloud.Signup s, String appLink) {
        String link = (appLink.isEmpty() ? "https://" + c.host + "/activate?" : appLink)
                + "emailVerificationToken=" + s.token;
        c.outbox.send("activation", s.email, "Activate your account",
                "Open the link to activate the account " + s.email + ".", link);
    }

    /** Resend the activation mail, or, with newEmailAddress and password, move the sign-up. */
    private static Resp resend(Cloud c, JSONObject body) {
        String email = Rest.need(body, "emailAddress");
        Cloud.Signup s = c.signups.get(email.toLowerCase());
        if (s == null) {
            throw new Fail(400, 99, "no pending sign-up for " + email);
        }
        String newEmail = body.optString("newEmailAddress");
        if (!newEmail.isEmpty()) {
            if (!s.password.equals(body.optString("password"))) {
                throw new Fail(400, 47, "wrong password");
            }
            if (c.userByName(newEmail) != null || c.signups.containsKey(newEmail.toLowerCase())) {
                throw new Fail(400, 43, newEmail + " is taken");
            }
            c.signups.remove(email.toLowerCase());
            s.email = newEmail;
            s.userData.put("username", newEmail).put("primaryEmail", newEmail);
            s.token = c.newToken(16);
            c.signups.put(newEmail.toLowerCase(), s);
        }
        sendActivation(c, s, body.optString("appLink"));
        return new Resp(200, new JSONObject());
    }

    /** POST /beings with the token from the activation mail turns the sign-up into a user. */
    private static Resp createUser(Cloud c, JSONObject body) {
        String token = Rest.need(body, "emailVerificationToken");
        Cloud.Signup s = null;
        for (Cloud.Signup x : c.signups.values()) {
            if (x.token.equals(token)) {
                s = x;
            }
        }
        if (s == null) {
            throw new Fail(400, 42, "unknown e-mail verification token");
        }
        if (!s.email.equalsIgnoreCase(body.optString("username"))) {
            throw new Fail(400, 41, "token is for another e-mail");
        }
        if (!s.password.equals(body.optString("password"))) {
            throw new Fail(400, 47, "wrong password");
        }
        if (c.userByName(s.email) != null) {
            throw new Fail(409, 43, "user already exists");
        }
        c.signups.remove(s.email.toLowerCase());
        Cloud.User u = newUser(c, s.email, s.password, s.userData.optString("country"));
        applyUserFields(u, s.userData);
        u.primaryEmail = s.email;
        return new Resp(201, new JSONObject().put("beingId", u.id)
                .put("beingInfoLink", c.baseUrl() + "/beings/" + u.id)
                .put("homeDatacenterPrefix", c.datacenterPrefix()).put("datacenter", "local"));
    }

    static Cloud.User newUser(Cloud c, String username, String password, String country) {
        Cloud.User u = new Cloud.User();
        u.id = c.newId("u_");
        u.username = username;
        u.password = password;
        u.country = country;
        u.createTime = u.versionTime = System.currentTimeMillis();
        c.users.put(u.id, u);
        return u;
    }

    private static void applyUserFields(Cloud.User u, JSONObject b) {
        u.firstName = b.optString("firstName", u.firstName);
        u.lastName = b.optString("lastName", u.lastName);
        u.displayName = b.optString("displayName", u.displayName);
        u.primaryEmail = b.optString("primaryEmail", u.primaryEmail);
        u.primaryPhone = b.optString("primaryPhone", u.primaryPhone);
        u.timezone = b.optString("timezone", u.timezone);
        u.locale = b.optString("locale", u.locale);
        if (b.has("emailList")) {
            u.emailList = b.getJSONObject("emailList");
        }
        if (b.has("phoneList")) {
            u.phoneList = b.getJSONObject("phoneList");
        }
        JSONObject attributes = b.optJSONObject("attributeList");
        for (Iterator<String> it = attributes == null ? null : attributes.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            u.attributeList.put(k, attributes.get(k).toString());
        }
        u.versionTime = System.currentTimeMillis();
    }

    private static Resp login(Cloud c, Req r) {
        String appId = r.header("X-appId");
        if (appId == null || appId.isEmpty()) {
            throw new Fail(400, 99, "no appId");
        }
        JSONObject body = r.json();
        Cloud.User u;
        if (body.has("providerName")) {
            u = providerUser(c, body);
        } else {
            String username = r.header("X-username");
            u = c.userByName(username);
            if (u == null && username != null && c.signups.containsKey(username.toLowerCase())) {
                throw new Fail(403, 49, "e-mail not verified yet");
            }
            if (u == null || !u.password.equals(r.header("X-password"))) {
                throw new Fail(403, 8, "unknown user or wrong password");
            }
        }
        Cloud.Session s = c.newSession(u, appId);
        JSONObject out = new JSONObject().put("beingId", u.id).put("sessionNum", s.num)
                .put("refreshToken", s.refreshToken)
                .put("refreshTokenExpiresInSec", String.valueOf(Cloud.REFRESH_TOKEN_TTL_SEC))
                .put("datacenter", "local").put("accessTokenLink", c.baseUrl() + "/accessTokens")
                .put("beingInfoLink", c.baseUrl() + "/beings/" + u.id)
                .put("homeDatacenterPrefix", c.datacenterPrefix()).put("homeMqttPrefix", c.mqttPrefix())
                .put("mqttClientId", u.id + "-" + s.num).put("locale", u.locale)
                .put("country", u.country).put("timezone", u.timezone);
        if ("true".equals(r.query.get("includeMqttInfo"))) {
            out.put("mqttConnection", new JSONObject().put("hostname", c.host).put("port", String.valueOf(c.mqttPort)));
        }
        return new Resp(201, out);
    }

    /**
     * Google or Facebook sign-in. The stand-in cannot ask the provider who the token belongs to,
     * so the token itself stands for the provider account: the same token signs in the same user,
     * a new one makes a new user linked to it.
     */
    private static Cloud.User providerUser(Cloud c, JSONObject body) {
        String provider = body.getString("providerName");
        String key = "google".equals(provider) ? "googleId" : "facebook".equals(provider) ? "fbId" : null;
        if (key == null) {
            throw new Fail(400, 6241, "unknown provider " + provider);
        }
        JSONObject cred = body.optJSONObject("providerCredentialAttributes");
        String token = cred == null ? "" : cred.optString("accessToken");
        if (token.isEmpty()) {
            throw new Fail(403, 6244, "no provider token");
        }
        for (Cloud.User u : c.users.values()) {
            if (token.equals(u.externalProviderIds.optString(key, null))) {
                return u;
            }
        }
        Cloud.User u = newUser(c, null, c.newToken(16), body.optString("country"));
        u.username = provider + "-" + u.id;
        u.timezone = body.optString("timezone", null);
        u.locale = body.optString("locale", null);
        u.externalProviderIds.put(key, token);
        return u;
    }

    private static Cloud.Session findSession(Cloud c, String userId, String num) {
        for (Cloud.Session s : c.sessionsByRefreshToken.values()) {
            if (s.userId.equals(userId) && String.valueOf(s.num).equals(num)) {
                return s;
            }
        }
        throw new Fail(404, 16, "no such session");
    }

    /** POST /sessions/{user}/{num}: push token; DELETE: sign out. */
    private static Resp session(Cloud c, Req r) {
        Rest.auth(c, r);
        Cloud.Session s = findSession(c, r.seg(1), r.seg(2));
        if (r.method.equals("POST")) {
            s.pushToken = Rest.need(r.json(), "pushNotificationToken");
            return new Resp(200, new JSONObject());
        }
        if (r.method.equals("DELETE")) {
            c.endSession(s);
            return new Resp(204, null);
        }
        return null;
    }

    private static Resp refresh(Cloud c, Req r) {
        String refreshToken = r.header("X-refreshToken");
        Cloud.Session s = refreshToken == null ? null : c.sessionsByRefreshToken.get(refreshToken);
        if (s == null) {
            throw new Fail(403, 15, "refresh token expired or unknown");
        }
        return new Resp(200, new JSONObject().put("accessToken", c.newAccessToken(s))
                .put("refreshToken", s.refreshToken)
                .put("accessTokenExpiresInSec", String.valueOf(Cloud.ACCESS_TOKEN_TTL_MS / 1000)));
    }

    private static Cloud.User user(Cloud c, String id) {
        Cloud.User u = c.users.get(id);
        if (u == null) {
            throw new Fail(404, 0, "no such being");
        }
        return u;
    }

    private static Resp getUser(Cloud c, Req r) {
        Cloud.Session s = Rest.auth(c, r);
        Cloud.User u = user(c, r.seg(1));
        JSONObject o = new JSONObject().put("beingId", u.id).put("beingType", "user")
                .put("beingName", u.username).put("partnerId", Cloud.PARTNER).put("status", u.status)
                .put("createTime", u.createTime).put("versionTime", u.versionTime)
                .put("country", u.country).put("timezone", u.timezone).put("cluster", "local")
                .put("displayName", u.displayName).put("firstName", u.firstName)
                .put("lastName", u.lastName).put("primaryEmail", u.primaryEmail)
                .put("emailList", u.emailList.isEmpty() ? null : u.emailList).put("primaryPhone", u.primaryPhone)
                .put("phoneList", u.phoneList.isEmpty() ? null : u.phoneList)
                .put("externalProviderIds", u.externalProviderIds)
                .put("attributeList", u.attributeList).put("beingInfoLink", c.baseUrl() + "/beings/" + u.id)
                .put("homeDatacenterPrefix", c.datacenterPrefix())
                .put("accessTokenLink", c.baseUrl() + "/accessTokens");
        if (s.userId.equals(u.id)) {
            o.put("mqttClientId", u.id + "-" + s.num);
        }
        return new Resp(200, o);
    }

    /** POST /beings/{user}: password reset (no session), password change, or profile update. */
    private static Resp updateUser(Cloud c, Req r) {
        Cloud.User u = user(c, r.seg(1));
        JSONObject b = r.json();
        String resetToken = r.header("X-resetToken");
        String otp = r.header("X-otPassword");
        if (r.header("X-accessToken") == null && (resetToken != null || otp != null)) {
            boolean ok = resetToken != null ? u.id.equals(c.resetTokens.get(resetToken))
                    : otp.equals(c.oneTimePasswords.get(u.id));
            if (!ok) {
                throw new Fail(400, 4, "reset token or code does not match");
            }
            u.password = Rest.need(b, "password");
            c.resetTokens.remove(resetToken);
            c.oneTimePasswords.remove(u.id);
            return new Resp(200, new JSONObject());
        }
        Cloud.Session s = Rest.auth(c, r);
        if (!s.userId.equals(u.id)) {
            throw new Fail(403, 45, "not this user's session");
        }
        if (b.has("oldPassword")) {
            if (!u.password.equals(b.optString("oldPassword"))) {
                throw new Fail(400, 3, "old password does not match");
            }
            u.password = Rest.need(b, "password");
        } else if (b.has("confirmEmail")) {
            if (!b.optString("confirmEmail").equalsIgnoreCase(u.primaryEmail)
                    || !b.optString("confirmCode").equals(c.oneTimePasswords.remove(u.id))) {
                throw new Fail(400, 2, "e-mail confirmation does not match");
            }
        } else {
            if (otp != null && !otp.equals(c.oneTimePasswords.remove(u.id))) {
                throw new Fail(400, 4, "one-time password does not match");
            }
            applyUserFields(u, b);
        }
        return new Resp(200, new JSONObject());
    }

    private static Resp requestPasswordReset(Cloud c, JSONObject b) {
        String id = b.has("email") ? b.optString("email") : b.optString("phone");
        Cloud.User u = c.userByName(id);
        if (u == null) {
            throw new Fail(400, 8, "no user " + id);
        }
        if ("sms".equals(b.optString("verificationMethod"))) {
            sendOneTimePassword(c, u);
        } else {
            String token = c.newToken(16);
            c.resetTokens.put(token, u.id);
            String appLink = b.optString("appLink");
            String link = (appLink.isEmpty() ? "https://" + c.host + "/resetPassword?" : appLink)
                    + "beingId=" + u.id + "&confirmationCode=" + token;
            c.outbox.send("password-reset", u.primaryEmail, "Reset your password",
                    "Open the link to choose a new password.", link);
        }
        return new Resp(200, new JSONObject());
    }

    /** A six-digit code, by SMS to the user's phone, or by e-mail when there is none. */
    private static void sendOneTimePassword(Cloud c, Cloud.User u) {
        String code = c.newCode();
        c.oneTimePasswords.put(u.id, code);
        boolean sms = u.primaryPhone != null && !u.primaryPhone.isEmpty();
        c.outbox.send(sms ? "sms" : "code", sms ? u.primaryPhone : u.primaryEmail, "Your code",
                "Your confirmation code is " + code + ".", null);
    }

    private static Resp requestOneTimePassword(Cloud c, Req r) {
        Cloud.Session s = Rest.auth(c, r);
        if (!s.userId.equals(r.seg(1))) {
            throw new Fail(403, 45, "not this user's session");
        }
        sendOneTimePassword(c, user(c, s.userId));
        return new Resp(200, new JSONObject());
    }

    /** Trades a one-time password for a reset token (confirmationCode) of the user. */
    private static Resp verifyOneTimePassword(Cloud c, Req r) {
        JSONObject b = r.json();
        Cloud.User u = c.userByName(b.has("email") ? b.optString("email") : b.optString("phone"));
        String otp = r.header("X-otPassword");
        if (u == null || otp == null || !otp.equals(c.oneTimePasswords.get(u.id))) {
            throw new Fail(400, 4, "code does not match");
        }
        c.oneTimePasswords.remove(u.id);
        String token = c.newToken(16);
        c.resetTokens.put(token, u.id);
        return new Resp(200, new JSONObject().put("confirmationCode", token).put("beingId", u.id));
    }
}
