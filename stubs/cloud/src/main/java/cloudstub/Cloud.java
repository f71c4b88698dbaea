// Stand-in for the cloud's storage: users, sign-ups, sessions and tokens, devices and their
// pairing, family groups and invitations, key-value data, time series and command history, all
// in memory. Every REST handler and the broker's hooks lock this object while they work on it.
package cloudstub;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class Cloud {
    static final String PARTNER = "byoc";
    static final String PAIRED_BY = PARTNER + ":DevicePairedBy";
    static final long ACCESS_TOKEN_TTL_MS = 60 * 60 * 1000L;
    static final long REFRESH_TOKEN_TTL_SEC = 30 * 24 * 60 * 60L;
    static final String TS_FIVE_MINUTES = "power_consumption";
    static final String TS_DAILY = "power_consumption_86400";

    /** The app id the plug's firmware releases are published under (the app's aop_firmware_app_id). */
    static final String FIRMWARE_APP_ID = "smartplug-firmware";
    /** Firmware releases, oldest first: version and how important it is to move past it. */
    static final String FIRMWARE_PREFIX = "Acer-SmartPlug-";
    static final String[][] FIRMWARE = {
            {FIRMWARE_PREFIX + "1.0.8", "NONE"},
            {FIRMWARE_PREFIX + "1.1.0", "NORMAL"},
            {FIRMWARE_PREFIX + "1.1.4", "NORMAL"},
    };

    static final class User {
        String id, username, password, country, timezone, locale, firstName, lastName,
                displayName, primaryEmail, primaryPhone;
        String status = "ACTIVE";
        JSONObject emailList = new JSONObject(), phoneList = new JSONObject(),
                attributeList = new JSONObject(), externalProviderIds = new JSONObject();
        long createTime, versionTime;
        int sessionCount;
    }

    /** A sign-up waiting for its e-mail to be verified. */
    static final class Signup {
        String email, password, token;
        JSONObject userData;
    }

    static final class Session {
        String userId, refreshToken, appId, pushToken;
        long num;
        final Map<String, Long> accessTokens = new HashMap<>();
    }

    static final class Device {
        String id, serial, manufacturerCode, modelCode, displayName, timezone, country, owner,
                secret;
        JSONObject attributeList = new JSONObject();
        long createTime, versionTime;
    }

    static final class Group {
        String id;
        final Map<String, String> members = new LinkedHashMap<>(); // being id -> role
        final LinkedHashSet<String> devices = new LinkedHashSet<>();
    }

    static final class Invitation {
        String id, groupId, sender, email, secret;
        long createTime;
    }

    static final class ProvisioningToken {
        String userId, manufacturerCode, modelCode, serial;
    }

    static final class Command {
        String receiverId, senderId, payload, channel, ack;
        long sentTimeMs;
        long commandId;
    }

    final String host;
    final int restPort, mqttPort;
    final Outbox outbox;
    Broker broker;
    /** Plugs by serial number; the set-up side and unprovisioning reach them here. */
    final Map<String, Plug> plugs = new LinkedHashMap<>();
    /** Side effects that must not run under the lock (MQTT traffic of the plugs). */
    final ExecutorService background = Executors.newSingleThreadExecutor();

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Signup> signups = new HashMap<>(); // by e-mail
    final Map<String, Session> sessionsByAccessToken = new HashMap<>();
    final Map<String, Session> sessionsByRefreshToken = new HashMap<>();
    final Map<String, String> resetTokens = new HashMap<>(); // token -> user id
    final Map<String, String> oneTimePasswords = new HashMap<>(); // user id -> code
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, ProvisioningToken> provisioningTokens = new HashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Invitation> invitations = new LinkedHashMap<>();
    final Map<String, String> kvData = new HashMap<>();
    final Map<String, TreeMap<Long, JSONObject>> timeSeries = new HashMap<>();
    final Map<String, List<Command>> commands = new HashMap<>();

    private final SecureRandom random = new SecureRandom();
    private int nextId = 1001;

    Cloud(String host, int restPort, int mqttPort, Outbox outbox) {
        this.host = host;
        this.restPort = restPort;
        this.mqttPort = mqttPort;
        this.outbox = outbox;
    }

    String datacenterPrefix() {
        return host + ":" + restPort;
    }

    String mqttPrefix() {
        return host + ":" + mqttPort;
    }

    String baseUrl() {
        return "https://" + datacenterPrefix() + "/api/v1";
    }

    String newId(String prefix) {
        return prefix + (nextId++);
    }

    String newToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    User userByName(String name) {
        for (User u : users.values()) {
            if (name != null && (name.equalsIgnoreCase(u.username) || name.equalsIgnoreCase(u.primaryEmail)
                    || name.equals(u.primaryPhone))) {
                return u;
            }
        }
        return null;
    }

    /** The session whose access token is given, while the token is unexpired, or null. */
    Session sessionOf(String accessToken) {
        Session s = accessToken == null ? null : sessionsByAccessToken.get(accessToken);
        if (s == null || s.accessTokens.get(accessToken) < System.currentTimeMillis()) {
            return null;
        }
        return s;
    }

    Session newSession(User u, String appId) {
        Session s = new Session();
        s.userId = u.id;
        s.num = ++u.sessionCount;
        s.appId = appId;
        s.refreshToken = newToken(24);
        sessionsByRefreshToken.put(s.refreshToken, s);
        return s;
    }

    String newAccessToken(Session s) {
        String token = newToken(24);
        s.accessTokens.put(token, System.currentTimeMillis() + ACCESS_TOKEN_TTL_MS);
        sessionsByAccessToken.put(token, s);
        return token;
    }

    void endSession(Session s) {
        sessionsByRefreshToken.remove(s.refreshToken);
        for (String t : s.accessTokens.keySet()) {
            sessionsByAccessToken.remove(t);
        }
    }

    /** The first family group that has this being as a member, or null. */
    Group groupOf(String beingId) {
        for (Group g : groups.values()) {
            if (g.members.containsKey(beingId)) {
                return g;
            }
        }
        return null;
    }

    // ---- devices ---------------------------------------------------------------------------

    /**
     * What a plug's set-up side does with the provisioning token the app handed it: the cloud
     * makes the device being and pairs it to the user who asked for the token. Returns the new
     * device, or null when the token is unknown or names another plug.
     */
    Device provision(String token, String serial, String secret, String timezone) {
        ProvisioningToken pt = provisioningTokens.get(token);
        if (pt == null || !pt.serial.equals(serial)) {
            return null;
        }
        provisioningTokens.remove(token);
        Device d = new Device();
        d.id = newId("d_");
        d.serial = serial;
        d.manufacturerCode = pt.manufacturerCode;
        d.modelCode = pt.modelCode;
        d.owner = pt.userId;
        d.secret = secret;
        d.timezone = timezone;
        d.country = users.get(pt.userId).country;
        d.displayName = "Smart plug-" + serial.substring(serial.length() - 4);
        d.createTime = d.versionTime = System.currentTimeMillis();
        devices.put(d.id, d);
        return d;
    }

    String newProvisioningToken(String userId, String manufacturerCode, String modelCode, String serial) {
        ProvisioningToken pt = new ProvisioningToken();
        pt.userId = userId;
        pt.manufacturerCode = manufacturerCode;
        pt.modelCode = modelCode;
        pt.serial = serial;
        String token = newToken(16);
        provisioningTokens.put(token, pt);
        return token;
    }

    /** Deletes a device being with all that hangs on it; its plug goes back to set-up mode. */
    void unprovision(Device d) {
        devices.remove(d.id);
        for (Group g : groups.values()) {
            g.devices.remove(d.id);
        }
        kvData.keySet().removeIf(k -> k.startsWith(d.id + "/"));
        timeSeries.keySet().removeIf(k -> k.startsWith(d.id + "/"));
        commands.remove(d.id);
        Plug plug = plugs.get(d.serial);
        background.execute(() -> {
            if (plug != null) {
                plug.leaveCloud(d.id);
            }
            broker.clearStates(d.id);
        });
    }

    /** A device connects to the broker with its id as user name and its secret as password. */
    boolean deviceSecretValid(String deviceId, String secret) {
        Device d = devices.get(deviceId);
        return d != null && d.secret.equals(secret);
    }

    // ---- time series -------------------------------------------------------------------------

    TreeMap<Long, JSONObject> series(String beingId, String name, boolean create) {
        String key = beingId + "/" + name;
        TreeMap<Long, JSONObject> s = timeSeries.get(key);
        if (s == null && create) {
            s = new TreeMap<>();
            timeSeries.put(key, s);
        }
        return s;
    }

    /**
     * A plug's energy reading for the five minutes that start at slotStartSec: one point in the
     * five-minute series, stamped at the slot's start, and added into the day's point.
     */
    void addReading(String deviceId, long slotStartSec, double joules, long dayStartSec) {
        if (!devices.containsKey(deviceId)) {
            return;
        }
        series(deviceId, TS_FIVE_MINUTES, true).put(slotStartSec,
                new JSONObject().put("v", joules).put("u", "J").put("dataPointCount", 1));
        addToDay(deviceId, dayStartSec, slotStartSec + 300, joules, 1);
    }

    /**
     * Adds energy (and the number of readings it sums) to the point of the day that starts at
     * dayStartSec. The day's point is stamped at the end of its latest reading: the midnight
     * that ends it once the day is over, a moment of today for today's point.
     */
    void addToDay(String deviceId, long dayStartSec, long stampSec, double joules, int readings) {
        TreeMap<Long, JSONObject> daily = series(deviceId, TS_DAILY, true);
        Map.Entry<Long, JSONObject> last = daily.floorEntry(stampSec);
        JSONObject day = last != null && last.getKey() > dayStartSec ? daily.remove(last.getKey())
                : new JSONObject().put("v", 0.0).put("u", "J").put("dataPointCount", 0);
        day.put("v", day.getDouble("v") + joules);
        day.put("dataPointCount", day.getInt("dataPointCount") + readings);
        daily.put(stampSec, day);
    }

    // ---- command history ---------------------------------------------------------------------

    /** Seen by the broker: a command on mqtt/v1/assists/{device}/commands/{sender}/... */
    void recordCommand(String deviceId, String senderId, String channel, JSONObject payload) {
        Command c = new Command();
        c.receiverId = deviceId;
        c.senderId = senderId;
        c.channel = channel;
        c.payload = payload.toString();
        c.commandId = payload.optLong("commandId");
        c.sentTimeMs = System.currentTimeMillis();
        commands.computeIfAbsent(deviceId, k -> new ArrayList<>()).add(c);
    }

    /** Seen by the broker: the device's ack, kept with the command it answers. */
    void recordAck(String deviceId, JSONObject payload) {
        List<Command> list = commands.get(deviceId);
        for (int i = list == null ? -1 : list.size() - 1; i >= 0; i--) {
            Command c = list.get(i);
            if (c.commandId == payload.optLong("commandId") && c.ack == null) {
                c.ack = payload.toString();
                return;
            }
        }
    }

    /** A switch made on the plug itself (button, schedule, timer): no command, only its report. */
    void recordLocalSwitch(String deviceId, boolean on, String trigger) {
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Command c = new Command();
        c.receiverId = deviceId;
        c.senderId = deviceId;
        c.channel = "local";
        c.payload = "";
        c.ack = new JSONObject().put("localSetPowerState", on ? "on" : "off").put("trigger", trigger).toString();
        c.sentTimeMs = System.currentTimeMillis();
        commands.computeIfAbsent(deviceId, k -> new ArrayList<>()).add(c);
    }

    // ---- firmware ----------------------------------------------------------------------------

    /** Index of a known firmware version, or -1. */
    static int firmwareIndex(String version) {
        for (int i = 0; i < FIRMWARE.length; i++) {
            if (FIRMWARE[i][0].equals(version)) {
                return i;
            }
        }
        return -1;
    }

    /** The most important update over the releases newer than index: NONE, NORMAL, ... */
    static String updateImportance(int index) {
        String[] order = {"NONE", "OPTIONAL", "NORMAL", "CRITICAL"};
        int best = 0;
        for (int i = index + 1; i < FIRMWARE.length; i++) {
            for (int k = 0; k < order.length; k++) {
                if (order[k].equals(FIRMWARE[i][1]) && k > best) {
                    best = k;
                }
            }
        }
        return order[best];
    }

    static String latestFirmware() {
        return FIRMWARE[FIRMWARE.length - 1][0];
    }
}
