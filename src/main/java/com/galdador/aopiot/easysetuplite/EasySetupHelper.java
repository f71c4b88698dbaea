package com.galdador.aopiot.easysetuplite;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.galdador.smartplug.R;
import com.galdador.smartplug.utils.SPLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds smart plugs and sets them up. A plug that is not set up shows in the phone's Wi-Fi scan
 * as its own access point ("SmartPlug-xxxx"); a plug on a Wi-Fi network answers a discovery
 * broadcast there under the same name. The plug's set-up service is reached at the address it
 * answers from and the port it names; it takes one JSON request per TCP connection and answers
 * with one line:
 * <pre>
 * UDP {"cmd":"discover"}                        -> {"name","id","port","mode":"ap"|"sta"}
 * TCP {"cmd":"hello"}                           -> {"result":200,"name"}
 *     {"cmd":"wifilist"}                        -> {"result":200,"list":[{"ssid","security","rssi"}]}
 *     {"cmd":"wifi","ssid","password"}          -> {"result":200 | 101 wrong password | 102 not in range}
 *     {"cmd":"info"}                            -> {"result":200,"manufacturerCode","modelCode","serialNum"}
 *     {"cmd":"pair","partnerId","name","token"} -> {"result":200 | other: not paired}
 * </pre>
 * The phone joins networks through the host's WifiManager and ConnectivityManager. Callbacks
 * run on worker threads.
 */
public class EasySetupHelper {
    private static final String TAG = EasySetupHelper.class.getSimpleName();

    private static final String AP_SSID_PREFIX = "SmartPlug-";
    private static final int DISCOVERY_PORT = 48899;
    /** Where discovery is broadcast: this system property, else the limited broadcast address. */
    private static final String BROADCAST_ADDRESS_PROPERTY = "easysetup.broadcast";
    private static final String BROADCAST_ADDRESS = "255.255.255.255";
    private static final int DISCOVERY_WAIT = 1000; // ms one discovery round listens for answers
    private static final long LOCATE_TIMEOUT = 5000; // ms to find a joined plug's set-up service
    private static final int REQUEST_TIMEOUT = 15000;
    private static final long SETUP_TIMEOUT = 2 * 60 * 1000;
    private static final String PREFS_WIFI_PASSWORDS = "easysetup_wifi_passwords";

    private static final int RESULT_OK = 200;
    private static final int ERROR_CONNECT = 1;

    private static SharedPreferences sWifiPasswords;

    private final WifiManager mWifiManager;
    private final ConnectivityManager mConnectivityManager;

    private volatile IotDeviceInfo mConnectedDevice = null;
    private volatile int mDeviceApNetworkId = -1;
    private Discovery mDiscovery = null;
    private WifiInfo mTargetWifi = null;
    private String mTargetWifiPwd = null;
    private long mSetupStartTime = -1;

    /** A plug: seen as its access point (isHotSpot) or as a set-up service on a network. */
    public static class IotDeviceInfo {
        public String name;
        public boolean isHotSpot;
        public String ipv4;
        public String ipv6;
        public int port;
        /** BSSID of the access point, or the plug's MAC address as its service gives it. */
        public String identity;
        /** Whether the set-up service's address is known. */
        public boolean isResolved;
    }

    /** A Wi-Fi network the plug sees. */
    public static class WifiInfo {
        public String SSID;
        public boolean needPassword;
        /** Signal in dBm. */
        public int level;

        public int getWiFiStrengeIconResId() {
            switch (WifiManager.calculateSignalLevel(level, 4)) {
                case 0: return R.drawable.ezsetup_wifi_signal_1;
                case 1: return R.drawable.ezsetup_wifi_signal_2;
                case 2: return R.drawable.ezsetup_wifi_signal_3;
                default: return R.drawable.ezsetup_wifi_signal_4;
            }
        }
    }

    /** The plug's hardware. */
    public static class DeviceInfo {
        public String manufacturerCode;
        public String modelCode;
        public String serialNum;
    }

    public interface OnInitListener {
        /** 0 when Wi-Fi is on. */
        void onResult(int result);
    }

    public interface OnDiscoveryListener {
        void onFound(IotDeviceInfo iotDevice);
        void onLost(IotDeviceInfo iotDevice);
    }

    public interface OnConnectToIotDeviceListener {
        void onConnected(IotDeviceInfo iotDevice);
        void onError(IotDeviceInfo iotDevice, int errorCode);
    }

    public interface OnConnectWifiListener {
        void onConnected();
        void onTimedOut();
    }

    public EasySetupHelper(Context context, WifiManager wifiManager, ConnectivityManager connectivityManager) {
        mWifiManager = wifiManager;
        mConnectivityManager = connectivityManager;
        sWifiPasswords = context.getApplicationContext().getSharedPreferences(PREFS_WIFI_PASSWORDS, Context.MODE_PRIVATE);
    }

    /** The password that last got a plug onto this network, or null. */
    public static String getWifiPwd(String ssid) {
        return sWifiPasswords == null ? null : sWifiPasswords.getString(ssid, null);
    }

    public static boolean isConnectedToWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public void init(OnInitListener listener) {
        boolean on = mWifiManager.isWifiEnabled() || mWifiManager.setWifiEnabled(true);
        listener.onResult(on ? 0 : 1);
    }

    public void destroy() {
        stopDiscoverIotDevices();
        forgetConnectedDevice();
    }

    // ---- set-up timer and target network ------------------------------------------------------

    public void startSetupTimer() {
        mSetupStartTime = System.currentTimeMillis();
    }

    /** True once two minutes have passed since startSetupTimer. */
    public boolean isSetupTimeout() {
        return mSetupStartTime >= 0 && System.currentTimeMillis() - mSetupStartTime > SETUP_TIMEOUT;
    }

    public void setTargetWifiInfo(WifiInfo wifi, String password) {
        mTargetWifi = wifi;
        mTargetWifiPwd = password;
    }

    public WifiInfo getTargetWifi() {
        return mTargetWifi;
    }

    public String getTargetWifiPwd() {
        return mTargetWifiPwd;
    }

    // ---- discovery ----------------------------------------------------------------------------

    /** Reports plugs as they appear and go, until stopped; a new start replaces the listener. */
    public synchronized void startDiscoverIotDevices(OnDiscoveryListener listener) {
        stopDiscoverIotDevices();
        mDiscovery = new Discovery(listener);
        mDiscovery.start();
    }

    public synchronized void stopDiscoverIotDevices() {
        if (mDiscovery != null) {
            mDiscovery.running = false;
            mDiscovery = null;
        }
    }

    private class Discovery extends Thread {
        private final OnDiscoveryListener mListener;
        volatile boolean running = true;

        Discovery(OnDiscoveryListener listener) {
            mListener = listener;
        }

        @Override
        public void run() {
            Map<String, IotDeviceInfo> seen = new HashMap<>();
            while (running) {
                Map<String, IotDeviceInfo> now = new HashMap<>();
                for (IotDeviceInfo d : scanAccessPoints()) {
                    now.put("ap:" + d.name, d);
                }
                for (IotDeviceInfo d : discover("sta", DISCOVERY_WAIT)) {
                    now.put("sta:" + d.name, d);
                }
                if (!running) {
                    break;
                }
                for (Map.Entry<String, IotDeviceInfo> e : now.entrySet()) {
                    if (!seen.containsKey(e.getKey())) {
                        mListener.onFound(e.getValue());
                    }
                }
                for (Map.Entry<String, IotDeviceInfo> e : seen.entrySet()) {
                    if (!now.containsKey(e.getKey())) {
                        mListener.onLost(e.getValue());
                    }
                }
                seen = now;
            }
        }
    }

    /** Plugs waiting for set-up, from the phone's last Wi-Fi scan. */
    private List<IotDeviceInfo> scanAccessPoints() {
        mWifiManager.startScan();
        List<IotDeviceInfo> found = new ArrayList<>();
        List<ScanResult> results = mWifiManager.getScanResults();
        for (ScanResult r : results == null ? new ArrayList<ScanResult>() : results) {
            if (r.SSID != null && r.SSID.startsWith(AP_SSID_PREFIX)) {
                IotDeviceInfo d = new IotDeviceInfo();
                d.name = r.SSID;
                d.isHotSpot = true;
                d.identity = r.BSSID;
                found.add(d);
            }
        }
        return found;
    }

    /** Plugs that answer a discovery broadcast on the phone's network within waitMs, in a mode. */
    private List<IotDeviceInfo> discover(String mode, int waitMs) {
        List<IotDeviceInfo> found = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            byte[] query = new JSONObject().put("cmd", "discover").toString().getBytes(StandardCharsets.UTF_8);
            InetAddress broadcast = InetAddress.getByName(System.getProperty(BROADCAST_ADDRESS_PROPERTY, BROADCAST_ADDRESS));
            socket.send(new DatagramPacket(query, query.length, broadcast, DISCOVERY_PORT));
            long end = System.currentTimeMillis() + waitMs;
            byte[] buffer = new byte[1024];
            while (System.currentTimeMillis() < end) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                try {
                    JSONObject answer = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                    if (mode.equals(answer.optString("mode"))) {
                        IotDeviceInfo d = new IotDeviceInfo();
                        d.name = answer.getString("name");
                        d.identity = answer.optString("id");
                        d.ipv4 = packet.getAddress().getHostAddress();
                        d.port = answer.getInt("port");
                        d.isResolved = true;
                        found.add(d);
                    }
                } catch (JSONException e) {
                    SPLog.w(TAG, "discovery answer: " + e);
                }
            }
        } catch (IOException | JSONException e) {
            SPLog.w(TAG, "discovery: " + e);
        }
        return found;
    }

    // ---- connecting ---------------------------------------------------------------------------

    /**
     * Connects to a plug: joins its access point first when it is one, finds its set-up service
     * and greets it. The device passed in gets the service's address.
     */
    public void connectToIotDevice(final IotDeviceInfo device, final OnConnectToIotDeviceListener listener, final long timeout) {
        new Thread() {
            @Override
            public void run() {
                long end = System.currentTimeMillis() + timeout;
                if (device.isHotSpot) {
                    forgetConnectedDevice();
                    int networkId = joinWifi(device.name, null, end);
                    if (networkId == -1) {
                        listener.onError(device, ERROR_CONNECT);
                        return;
                    }
                    mDeviceApNetworkId = networkId;
                }
                if (device.isHotSpot || !device.isResolved) {
                    IotDeviceInfo service = locate(device.name, device.isHotSpot ? "ap" : "sta",
                            Math.min(end, System.currentTimeMillis() + LOCATE_TIMEOUT));
                    if (service == null) {
                        listener.onError(device, ERROR_CONNECT);
                        return;
                    }
                    device.ipv4 = service.ipv4;
                    device.port = service.port;
                    device.isResolved = true;
                }
                JSONObject hello = request(device, end - System.currentTimeMillis(), "cmd", "hello");
                if (hello != null && hello.optInt("result") == RESULT_OK && device.name.equals(hello.optString("name"))) {
                    mConnectedDevice = device;
                    listener.onConnected(device);
                } else {
                    listener.onError(device, ERROR_CONNECT);
                }
            }
        }.start();
    }

    private IotDeviceInfo locate(String name, String mode, long end) {
        while (System.currentTimeMillis() < end) {
            for (IotDeviceInfo d : discover(mode, DISCOVERY_WAIT)) {
                if (d.name.equals(name)) {
                    return d;
                }
            }
        }
        return null;
    }

    /** Drops the plug: no more requests go to it, and the phone forgets the plug's access point. */
    public void forgetConnectedDevice() {
        mConnectedDevice = null;
        if (mDeviceApNetworkId != -1) {
            mWifiManager.removeNetwork(mDeviceApNetworkId);
            mDeviceApNetworkId = -1;
        }
    }

    // ---- requests to the connected plug -------------------------------------------------------

    /** The networks the plug sees, or null when it does not answer. */
    public ArrayList<WifiInfo> getWifiListFromIotDevice() {
        JSONObject answer = request(mConnectedDevice, REQUEST_TIMEOUT, "cmd", "wifilist");
        if (answer == null || answer.optInt("result") != RESULT_OK) {
            return null;
        }
        ArrayList<WifiInfo> list = new ArrayList<>();
        JSONArray networks = answer.optJSONArray("list");
        for (int i = 0; networks != null && i < networks.length(); i++) {
            JSONObject n = networks.optJSONObject(i);
            WifiInfo wifi = new WifiInfo();
            wifi.SSID = n.optString("ssid");
            wifi.needPassword = !"OPEN".equals(n.optString("security"));
            wifi.level = n.optInt("rssi");
            list.add(wifi);
        }
        return list;
    }

    /**
     * Gives the plug a network to join: 200 when it joined, 101 wrong password, 102 network not
     * reachable, -1 no answer. A password that worked is kept for getWifiPwd.
     */
    public int setWifiProfileOfIotDevice(WifiInfo wifi, String password, long timeout) {
        JSONObject answer = request(mConnectedDevice, timeout, "cmd", "wifi", "ssid", wifi.SSID,
                "password", wifi.needPassword ? password : "");
        int result = answer == null ? -1 : answer.optInt("result", -1);
        if (result == RESULT_OK && wifi.needPassword) {
            sWifiPasswords.edit().putString(wifi.SSID, password).apply();
        }
        return result;
    }

    public DeviceInfo getDeviceInfoOfIotDevice(long timeout) {
        JSONObject answer = request(mConnectedDevice, timeout, "cmd", "info");
        if (answer == null || answer.optInt("result") != RESULT_OK) {
            return null;
        }
        DeviceInfo info = new DeviceInfo();
        info.manufacturerCode = answer.optString("manufacturerCode");
        info.modelCode = answer.optString("modelCode");
        info.serialNum = answer.optString("serialNum");
        return info;
    }

    /** Hands the plug the cloud's provisioning token and its name; true once it is paired. */
    public boolean setPairingTokeOfIotDevice(String partnerId, String deviceName, String token, long timeout) {
        JSONObject answer = request(mConnectedDevice, timeout, "cmd", "pair", "partnerId", partnerId,
                "name", deviceName, "token", token);
        return answer != null && answer.optInt("result") == RESULT_OK;
    }

    /** Sends the plug one request made of key-value pairs; its answer, or null. */
    private JSONObject request(IotDeviceInfo device, long timeout, String... keyValues) {
        if (device == null || device.ipv4 == null || timeout <= 0) {
            return null;
        }
        int ms = (int) Math.min(timeout, Integer.MAX_VALUE);
        try (Socket socket = new Socket()) {
            JSONObject query = new JSONObject();
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                query.put(keyValues[i], keyValues[i + 1]);
            }
            socket.connect(new InetSocketAddress(device.ipv4, device.port), ms);
            socket.setSoTimeout(ms);
            OutputStream out = socket.getOutputStream();
            out.write((query.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            return line == null ? null : new JSONObject(line);
        } catch (IOException | JSONException e) {
            SPLog.w(TAG, keyValues[1] + " to " + device.name + ": " + e);
            return null;
        }
    }

    // ---- the phone's Wi-Fi --------------------------------------------------------------------

    /** Joins the phone to a network and reports when it is on it, or when the timeout passes. */
    public void connectToWifiNetwork(final WifiInfo wifi, final String password, final OnConnectWifiListener listener, final long timeout) {
        new Thread() {
            @Override
            public void run() {
                int networkId = joinWifi(wifi.SSID, wifi.needPassword ? password : null, System.currentTimeMillis() + timeout);
                if (networkId != -1) {
                    listener.onConnected();
                } else {
                    listener.onTimedOut();
                }
            }
        }.start();
    }

    /** Blocks until the phone is on the network (its network id) or the end time passes (-1). */
    private int joinWifi(String ssid, String password, long end) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (password != null) {
            config.preSharedKey = "\"" + password + "\"";
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int networkId = -1;
        List<WifiConfiguration> configured = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration c : configured == null ? new ArrayList<WifiConfiguration>() : configured) {
            if (config.SSID.equals(c.SSID)) {
                config.networkId = c.networkId;
                networkId = mWifiManager.updateNetwork(config);
            }
        }
        boolean added = false;
        if (networkId == -1) {
            networkId = mWifiManager.addNetwork(config);
            added = networkId != -1;
        }
        if (networkId == -1 || !mWifiManager.enableNetwork(networkId, true)) {
            return -1;
        }
        mWifiManager.reconnect();
        while (!isOnWifi(ssid)) {
            if (System.currentTimeMillis() >= end) {
                if (added) {
                    mWifiManager.removeNetwork(networkId);
                }
                return -1;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        return networkId;
    }

    private boolean isOnWifi(String ssid) {
        android.net.wifi.WifiInfo info = mWifiManager.getConnectionInfo();
        NetworkInfo network = mConnectivityManager.getActiveNetworkInfo();
        return info != null && ssid.equals(String.valueOf(info.getSSID()).replace("\"", "")) && network != null
                && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
