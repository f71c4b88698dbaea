// Stand-in for a smart plug (a device, not a rebuild of its firmware): it answers the app's local
// set-up over sockets (discovery, Wi-Fi list, Wi-Fi profile, hardware info, pairing); once
// provisioned it is an MQTT client of the broker that answers the app's remote commands with an ack
// {"payload":{"commandId":…,"result":0}} and changes its state, publishes its retained
// states/devicestate, measures the power of a modelled appliance and reports it to the time
// series every five minutes, and runs its power schedules, timer and firmware updates itself.
package cloudstub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Plug implements MqttCallback {
    static final String MANUFACTURER_CODE = "galdador";
    static final String MODEL_CODE = "SP100";
    private static final double VOLTS = 230;
    private static final double APPLIANCE_IDLE_WATTS = 0.8;

    private final Cloud cloud;
    private final SSLSocketFactory tls;
    // What the hardware is.
    final String serial, mac, apSsid;
    private final double applianceWatts;
    private String firmware;

    // What set-up and the cloud gave it.
    private String deviceId, secret, wifiSsid;
    private MqttClient client;

    // Settings and state; factory values come from reset().
    private boolean unplugged;
    private boolean on, pwrOnNotify, pwrOffNotify, ontimeNotify, installing;
    private double standbyLimit;
    private int ontimeLimit; // hours, as the app's maximum on-time
    private String installVersion;
    private String displayName, timezone, fwSchedule;
    private List<Map<String, String>> schedule = new ArrayList<>();

    // Measuring.
    private double watts, slotJoules;
    private long slotStart, lastTickMs, lastMinute, lastStatePublish, lastConnectTry;

    Plug(Cloud cloud, SSLSocketFactory tls, String serial, String mac, String firmware, double applianceWatts) {
        this.cloud = cloud;
        this.tls = tls;
        this.serial = serial;
        this.mac = mac;
        this.apSsid = "SmartPlug-" + serial.substring(serial.length() - 4);
        this.firmware = firmware;
        this.applianceWatts = applianceWatts;
        reset();
    }

    private void reset() {
        on = true;
        pwrOnNotify = pwrOffNotify = ontimeNotify = false;
        standbyLimit = 2.0;
        ontimeLimit = 0;
        displayName = null;
        timezone = "UTC"; // out of the box, until UpdateTimezone gives it another
        fwSchedule = "disable;normal;120;300";
        schedule = new ArrayList<>();
        slotStart = 0;
        slotJoules = 0;
    }

    synchronized String deviceId() {
        return deviceId;
    }

    // ---- set-up side -------------------------------------------------------------------------
    // Until it has a Wi-Fi network the plug is an access point (apSsid) that the phone joins; with
    // one (wifiSsid) it is on that network under the same name. Either way its set-up service
    // answers the discovery broadcast (UDP DISCOVERY_PORT: {"cmd":"discover"} ->
    // {"name","id","port","mode":"ap"|"sta"}) and takes one JSON line per TCP connection on its
    // own port: hello, wifilist, wifi (200 joined, 101 wrong password, 102 not in range), info
    // and pair (the provisioning token the app got from the cloud, and the plug's name), which
    // ends in provision(). All of it listens on loopback.

    static final int DISCOVERY_PORT = 48899;
    /** The Wi-Fi networks around the plugs: SSID, security, signal (dBm), password. */
    private static final String[][] NETWORKS = {
            {"HomeWiFi", "WPA2", "-48", "home-pass-1"},
            {"OfficeWiFi", "WPA2", "-63", "office-pass-2"},
            {"CafeGuest", "OPEN", "-77", ""},
    };
    /** Seconds a plug given a network waits to be paired before it is an access point again. */
    private static final long PAIRING_WINDOW = 180;

    private ServerSocket setupServer;
    private long joinedAt;

    private interface IoLoop {
        void once() throws IOException;
    }

    private static void serveForever(String name, IoLoop loop) {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    loop.once();
                } catch (IOException | RuntimeException e) {
                    System.out.println(name + ": " + e);
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /** Starts every plug's set-up service and the answering of discovery broadcasts. */
    static void startSetup(Cloud cloud) throws IOException {
        for (Plug p : cloud.plugs.values()) {
            p.setupServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
            serveForever("set-up " + p.serial, () -> {
                try (Socket s = p.setupServer.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    JSONObject answer = p.setup(new JSONObject(line == null ? "{}" : line));
                    s.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                }
            });
        }
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), DISCOVERY_PORT));
        serveForever("discovery", () -> {
            DatagramPacket query = new DatagramPacket(new byte[512], 512);
            udp.receive(query);
            if ("discover".equals(new JSONObject(new String(query.getData(), 0, query.getLength(), StandardCharsets.UTF_8)).optString("cmd"))) {
                for (Plug p : cloud.plugs.values()) {
                    byte[] answer = p.announce().toString().getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                }
            }
        });
    }

    private synchronized JSONObject announce() {
        return new JSONObject().put("name", apSsid).put("id", mac).put("port", setupServer.getLocalPort())
                .put("mode", wifiSsid == null ? "ap" : "sta");
    }

    private synchronized JSONObject setup(JSONObject q) {
        JSONObject a = new JSONObject().put("result", 200);
        switch (q.optString("cmd")) {
            case "hello":
                return a.put("name", apSsid);
            case "wifilist":
                JSONArray list = new JSONArray();
                for (String[] n : NETWORKS) {
                    list.put(new JSONObject().put("ssid", n[0]).put("security", n[1]).put("rssi", Integer.parseInt(n[2])));
                }
                return a.put("list", list);
            case "wifi":
                return a.put("result", joinWifi(q.optString("ssid"), q.optString("password")));
            case "info":
                return a.put("manufacturerCode", MANUFACTURER_CODE).put("modelCode", MODEL_CODE).put("serialNum", serial);
            case "pair":
                return a.put("result", pair(q.optString("token"), q.optString("name")));
            default:
                return a.put("result", 400);
        }
    }

    private int joinWifi(String ssid, String password) {
        for (String[] n : NETWORKS) {
            if (n[0].equals(ssid)) {
                if (!n[1].equals("OPEN") && !n[3].equals(password)) {
                    return 101;
                }
                wifiSsid = ssid;
                joinedAt = System.currentTimeMillis() / 1000;
                System.out.println("plug " + serial + ": on Wi-Fi " + ssid);
                if (deviceId != null) {
                    publishState();
                }
                return 200;
            }
        }
        return 102;
    }

    /** 200 paired; 503 no network yet, 402 already paired, 403 token refused. */
    private int pair(String token, String name) {
        if (wifiSsid == null) {
            return 503;
        }
        if (deviceId != null) {
            return 402;
        }
        String id = provision(token, wifiSsid);
        if (id == null) {
            return 403;
        }
        if (!name.isEmpty()) {
            displayName = name;
            synchronized (cloud) {
                cloud.devices.get(id).displayName = name;
            }
            publishState();
        }
        System.out.println("plug " + serial + ": paired as " + id + " \"" + displayName + "\"");
        return 200;
    }

    /**
     * Joins the cloud with a provisioning token: returns the new device id, or null. A plug that
     * joined but could not connect to the broker yet connects on a later tick, as it would after
     * losing its connection.
     */
    synchronized String provision(String token, String wifi) {
        if (deviceId != null) {
            return null;
        }
        String newSecret = cloud.newToken(16);
        Cloud.Device d;
        synchronized (cloud) {
            d = cloud.provision(token, serial, newSecret, timezone);
        }
        if (d == null) {
            return null;
        }
        deviceId = d.id;
        secret = newSecret;
        displayName = d.displayName;
        wifiSsid = wifi;
        try {
            connect();
        } catch (MqttException e) {
            System.out.println("plug " + serial + ": cannot connect yet: " + e);
        }
        return deviceId;
    }

    /** Leaves the cloud (factory reset, or its device being was deleted) and awaits set-up. */
    void leaveCloud(String id) {
        MqttClient c;
        synchronized (this) {
            if (deviceId == null || id != null && !id.equals(deviceId)) {
                return;
            }
            c = client;
            client = null;
            deviceId = null;
            secret = null;
            wifiSsid = null;
            reset();
        }
        close(c);
    }

    // ---- the stand-in's own paths (no cloud API) -----------------------------------------------

    /**
     * /api/v1/plugs/{serial} (README): GET tells whether the plug is plugged in, on and online;
     * POST .../unplug drops it off the broker, so it answers nothing, and .../plugIn brings it
     * back within a second; POST .../button presses its button.
     */
    static Rest.Resp control(Cloud cloud, Rest.Req r) {
        Plug plug = cloud.plugs.get(r.seg(1));
        String action = r.is("GET", 2) ? "" : r.is("POST", 3) ? r.seg(2) : "?";
        if (plug != null && action.equals("button")) {
            cloud.background.execute(plug::pressButton);
            return new Rest.Resp(204, null);
        }
        if (plug == null || !action.matches("|unplug|plugIn")) {
            throw new Rest.Fail(404, 0, "no such path: " + r.method + " /" + String.join("/", r.path));
        }
        if (!action.isEmpty()) {
            plug.setPlugged(action.equals("plugIn"));
        }
        return new Rest.Resp(200, plug.status());
    }

    private void setPlugged(boolean plugged) {
        MqttClient c = null;
        synchronized (this) {
            unplugged = !plugged;
            lastConnectTry = 0;
            if (unplugged) {
                c = client;
                client = null;
            }
        }
        close(c);
    }

    private synchronized JSONObject status() {
        return new JSONObject().put("plugged", !unplugged).put("on", on)
                .put("online", client != null && client.isConnected());
    }

    // ---- MQTT ----------------------------------------------------------------------------------

    private void connect() throws MqttException {
        MqttClient c = new MqttClient("ssl://" + cloud.host + ":" + cloud.mqttPort, deviceId, new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setUserName(deviceId);
        o.setPassword(secret.toCharArray());
        o.setSocketFactory(tls);
        o.setCleanSession(true);
        c.setCallback(this);
        c.connect(o);
        try {
            c.subscribe("mqtt/v1/assists/" + deviceId + "/commands/#", 0);
        } catch (MqttException e) {
            // The broker (moquette) can drop a connection whose first subscription comes before
            // it has finished taking the connection: the caller connects again.
            close(c);
            throw e;
        }
        client = c;
        publishState();
    }

    private static void close(MqttClient c) {
        if (c != null) {
            try {
                if (c.isConnected()) {
                    c.disconnect();
                }
                c.close();
            } catch (MqttException e) {
                System.out.println("plug: " + e);
            }
        }
    }

    private void publish(String topic, JSONObject payload, boolean retained) {
        try {
            if (client != null && client.isConnected()) {
                // The broker keeps a retained message only when it is sent with QoS 1 or 2.
                client.publish(topic, payload.toString().getBytes(StandardCharsets.UTF_8), retained ? 1 : 0, retained);
            }
        } catch (MqttException e) {
            System.out.println("plug " + serial + ": publish failed: " + e);
        }
    }

    private void publishState() {
        JSONObject s = new JSONObject().put("PowerState", on ? "on" : "off")
                .put("Power", Math.round(watts * 1000)).put("Current", Math.round(watts / VOLTS * 1000))
                .put("AplStatus", on && watts >= standbyLimit ? 1 : 0)
                .put("ProductSerialNumber", serial).put("WifiSSID", wifiSsid).put("WifiMAC", mac)
                .put("FirmwareVersion", firmware).put("APModeSSID", apSsid)
                .put("StandbyPwrLimit", String.format(Locale.ROOT, "%.1f W", standbyLimit))
                .put("PwrOnNotify", pwrOnNotify ? "On" : "Off").put("PwrOffNotify", pwrOffNotify ? "On" : "Off")
                .put("OntimeNotify", ontimeNotify ? "On" : "Off").put("OntimeLimit", String.valueOf(ontimeLimit))
                .put("DisplayName", displayName).put("FwUpdateSchedule", fwSchedule).put("Timezone", timezone)
                .put("PowerSchedule", scheduleArgs());
        publish("mqtt/v1/" + deviceId + "/states/devicestate", new JSONObject()
                .put("payload", new JSONObject().put("deviceState", s)).put("requestTime", Broker.requestTime()), true);
        lastStatePublish = System.currentTimeMillis() / 1000;
    }

    @Override
    public void connectionLost(Throwable cause) {
        System.out.println("plug " + serial + ": connection lost: " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /** Commands are run off Paho's callback thread, which must stay free to complete publishes. */
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        byte[] payload = message.getPayload();
        cloud.background.execute(() -> command(topic, payload));
    }

    /** mqtt/v1/assists/{device}/commands/{sender}/{session}/{command}: run it, ack on commandAcks. */
    private synchronized void command(String topic, byte[] payload) {
        String[] t = topic.split("/");
        JSONObject p;
        try {
            p = new JSONObject(new String(payload, StandardCharsets.UTF_8)).getJSONObject("payload");
        } catch (JSONException e) {
            System.out.println("plug " + serial + ": bad command on " + topic);
            return;
        }
        if (t.length < 8 || deviceId == null) {
            return;
        }
        String name = t[7];
        JSONObject ack = new JSONObject().put("commandId", p.opt("commandId"));
        int result;
        try {
            result = execute(name, p.optString("args"), ack);
        } catch (RuntimeException e) {
            result = 1;
        }
        ack.put("result", result);
        System.out.println("plug " + serial + ": " + name + " " + p.optString("args") + " -> " + result);
        publish("mqtt/v1/" + deviceId + "/commandAcks/" + t[5] + "/" + t[6] + "/" + name,
                new JSONObject().put("payload", ack), false);
        publishState();
        if (result == 0 && name.equals("FactoryReset")) {
            cloud.background.execute(() -> leaveCloud(null));
        } else if (result == 0 && name.equals("UpdateFirmware")) {
            startInstall();
        }
    }

    /** Returns 0 when done, 1 when the command or its arguments are not accepted. */
    private int execute(String name, String args, JSONObject ack) {
        Map<String, String> a = pairs(args, ";");
        switch (name) {
            case "SetPowerState":
                String outcome = a.get("Outcome");
                if (!"on".equals(outcome) && !"off".equals(outcome)) {
                    return 1;
                }
                setPower(outcome.equals("on"));
                return 0;
            case "SetPowerSchd":
                List<Map<String, String>> entries = new ArrayList<>();
                for (String e : args.trim().isEmpty() ? new String[0] : args.trim().split("\\s+")) {
                    Map<String, String> entry = pairs(e, ";");
                    if (!entry.containsKey("V") || !String.valueOf(entry.get("O")).matches("on|off")
                            || !String.valueOf(entry.get("T")).matches("o|et|r[0-6]*")) {
                        return 1;
                    }
                    entries.add(entry);
                }
                schedule = entries;
                return 0;
            case "UpdateDispName":
                if (args.isEmpty()) {
                    return 1;
                }
                displayName = args;
                return 0;
            case "UpdateTimezone":
                String zone = new JSONObject(args).getString("timezone");
                ZoneId.of(zone);
                timezone = zone;
                return 0;
            case "SetNotifsStatus":
                for (Map.Entry<String, String> e : a.entrySet()) {
                    boolean value = "on".equals(e.getValue());
                    if (e.getKey().equals("power_on")) {
                        pwrOnNotify = value;
                    } else if (e.getKey().equals("power_off")) {
                        pwrOffNotify = value;
                    } else if (e.getKey().equals("ontime")) {
                        ontimeNotify = value;
                    } else {
                        return 1;
                    }
                }
                return a.isEmpty() ? 1 : 0;
            case "SetStandbyLimit":
                double limit = Double.parseDouble(args.replace("W", "").trim());
                if (limit <= 0) {
                    return 1;
                }
                standbyLimit = limit;
                return 0;
            case "SetDevOnLimit":
                int hours = Integer.parseInt(args.trim());
                if (hours < 0) {
                    return 1;
                }
                ontimeLimit = hours;
                return 0;
            case "FactoryReset":
                return 0;
            case "UpdateFirmware":
                // Version= names a release to install instead of the newest (to put a plug back).
                String version = a.getOrDefault("Version", Cloud.latestFirmware());
                if (installing || Cloud.firmwareIndex(version) < 0 || version.equals(firmware)
                        || !a.containsKey("Version") && !updateAvailable()) {
                    return 1;
                }
                installVersion = version;
                return 0;
            case "SetFwUpdateSchd":
                if (!String.valueOf(a.get("State")).matches("enable|disable")) {
                    return 1;
                }
                fwSchedule = a.get("State") + ";" + a.getOrDefault("Threshold", "normal") + ";"
                        + Integer.parseInt(a.get("StartTime")) + ";" + Integer.parseInt(a.get("EndTime"));
                return 0;
            case "CheckFwUpdate":
                int index = Cloud.firmwareIndex(firmware);
                ack.put("outputArgs", "CurVersion=" + firmware + ";NewVersion=" + Cloud.latestFirmware()
                        + ";Importance=" + Cloud.updateImportance(index).toLowerCase(Locale.ROOT));
                return 0;
            default:
                return 1;
        }
    }

    private static Map<String, String> pairs(String s, String separator) {
        Map<String, String> m = new HashMap<>();
        for (String part : s.split(separator)) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                m.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        return m;
    }

    private String scheduleArgs() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> e : schedule) {
            sb.append(sb.length() > 0 ? " " : "").append("O=").append(e.get("O")).append(";T=").append(e.get("T"))
                    .append(";V=").append(e.get("V"));
        }
        return sb.toString();
    }

    private void setPower(boolean newOn) {
        on = newOn;
        watts = on ? applianceWatts(System.currentTimeMillis() / 1000) : 0;
    }

    // ---- firmware ------------------------------------------------------------------------------

    private boolean updateAvailable() {
        return !"NONE".equals(Cloud.updateImportance(Cloud.firmwareIndex(firmware)));
    }

    /** Goes offline, installs installVersion and comes back, as a plug does after an update. */
    private void startInstall() {
        installing = true;
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                MqttClient c;
                synchronized (this) {
                    c = client;
                    client = null;
                }
                close(c);
                Thread.sleep(5000);
                synchronized (this) {
                    firmware = installVersion;
                    installing = false;
                    if (deviceId != null) {
                        connect();
                    }
                }
            } catch (InterruptedException | MqttException e) {
                System.out.println("plug " + serial + ": firmware update: " + e);
            }
        }).start();
    }

    // ---- measuring and local automation --------------------------------------------------------

    /** The appliance's draw at a moment: in use 07:00-09:00 and 17:00-23:30, otherwise idle. */
    private double applianceWatts(long epochSec) {
        ZonedDateTime t = Instant.ofEpochSecond(epochSec).atZone(ZoneId.of(timezone));
        int minute = t.getHour() * 60 + t.getMinute();
        boolean inUse = minute >= 7 * 60 && minute < 9 * 60 || minute >= 17 * 60 && minute < 23 * 60 + 30;
        return inUse ? applianceWatts * (0.92 + 0.08 * Math.sin(epochSec / 97.0)) : APPLIANCE_IDLE_WATTS;
    }

    private long dayStart(long epochSec, int plusDays) {
        ZoneId zone = ZoneId.of(timezone);
        return Instant.ofEpochSecond(epochSec).atZone(zone).toLocalDate().plusDays(plusDays).atStartOfDay(zone)
                .toEpochSecond();
    }

    /** The readings of a plug that was on all along: 5-minute ones for fiveMinuteDays, daily before. */
    synchronized void backfill(int fiveMinuteDays, int days) {
        long now = System.currentTimeMillis() / 1000;
        long fiveMinuteStart = dayStart(now, -fiveMinuteDays);
        synchronized (cloud) {
            for (long day = dayStart(now, -days); day < fiveMinuteStart; day = dayStart(day, 1)) {
                double joules = 0;
                int readings = 0;
                for (long slot = day; slot < dayStart(day, 1); slot += 300, readings++) {
                    joules += applianceWatts(slot) * 300;
                }
                cloud.addToDay(deviceId, day, dayStart(day, 1), joules, readings);
            }
            for (long slot = fiveMinuteStart; slot + 300 <= now; slot += 300) {
                cloud.addReading(deviceId, slot, applianceWatts(slot) * 300, dayStart(slot, 0));
            }
        }
    }

    /** Once a second: measure, report each finished five-minute slot, run schedules and timer. */
    synchronized void tick() {
        long nowMs = System.currentTimeMillis();
        long now = nowMs / 1000;
        if (deviceId == null && wifiSsid != null && now - joinedAt > PAIRING_WINDOW) {
            wifiSsid = null; // not paired in time: an access point again
        }
        if (deviceId == null || installing || unplugged) {
            lastTickMs = 0;
            return;
        }
        if (client == null || !client.isConnected()) {
            if (now - lastConnectTry < 10) {
                return;
            }
            lastConnectTry = now;
            try {
                close(client);
                connect();
            } catch (MqttException e) {
                System.out.println("plug " + serial + ": cannot reconnect: " + e);
                return;
            }
        }
        watts = on ? applianceWatts(now) : 0;
        long slot = now - now % 300;
        if (slotStart == 0) {
            slotStart = slot;
        } else if (slot != slotStart) {
            synchronized (cloud) {
                cloud.addReading(deviceId, slotStart, slotJoules, dayStart(slotStart, 0));
            }
            slotStart = slot;
            slotJoules = 0;
        }
        slotJoules += lastTickMs == 0 ? 0 : watts * (nowMs - lastTickMs) / 1000.0;
        lastTickMs = nowMs;
        ZonedDateTime local = Instant.ofEpochSecond(now).atZone(ZoneId.of(timezone));
        for (Map<String, String> e : new ArrayList<>(schedule)) {
            if (e.get("T").equals("et") && now >= Long.parseLong(e.get("V"))) {
                schedule.remove(e);
                fire(e, "timer");
            }
        }
        if (now / 60 != lastMinute) {
            lastMinute = now / 60;
            minuteTick(local);
        }
        if (now - lastStatePublish >= 30) {
            publishState();
        }
    }

    private void minuteTick(ZonedDateTime local) {
        int minute = local.getHour() * 60 + local.getMinute();
        String today = String.valueOf(local.getDayOfWeek().getValue() % 7); // Sunday is 0
        String stamp = local.format(DateTimeFormatter.ofPattern("yy:MM:dd:HH:mm"));
        for (Map<String, String> e : new ArrayList<>(schedule)) {
            String type = e.get("T");
            if (type.equals("o") && e.get("V").equals(stamp)) {
                schedule.remove(e);
                fire(e, "schedule");
            } else if (type.startsWith("r") && type.contains(today) && e.get("V").equals(String.valueOf(minute))) {
                fire(e, "schedule");
            }
        }
        String[] fw = fwSchedule.split(";");
        int start = Integer.parseInt(fw[2]);
        int end = Integer.parseInt(fw[3]);
        boolean inWindow = minute >= start && minute < end || minute + 1440 >= start && minute + 1440 < end;
        if (fw[0].equals("enable") && inWindow && updateAvailable()) {
            installVersion = Cloud.latestFirmware();
            startInstall();
        }
    }

    /** The plug's own button (pressed through the stand-in-only POST /api/v1/plugs/{serial}/button): toggles it. */
    synchronized void pressButton() {
        fire(Map.of("O", on ? "off" : "on"), "button");
    }

    private void fire(Map<String, String> entry, String trigger) {
        boolean target = entry.get("O").equals("on");
        if (target != on) {
            setPower(target);
            synchronized (cloud) {
                cloud.recordLocalSwitch(deviceId, target, trigger);
            }
            publishState();
        }
    }
}
