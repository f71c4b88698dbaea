/*
 * Subscribes to each device's MQTT "states" and "eventReports" topics and routes incoming messages
 * to the registered device-state callbacks. Connect resolves the device's home MQTT server and
 * subscribes to wildcard topics, and the inner MqttCbsImpl receives messages and splits each topic
 * into device id and channel. For a device awaiting its first connection state, lastConnected and
 * lastDisconnected values are gathered until both arrive, or until a Handler-driven timer decides
 * from the single value after the threshold. A per-device timestamp map drops connection reports
 * older than the last one delivered. Callbacks must be registered before messages arrive, because
 * message handling calls mCbs directly.
 */
package com.galdador.aopiot.sdk.impl;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.AopIotDeviceStateApi;
import com.galdador.aopiot.sdk.DeviceStateException;
import com.galdador.aopiot.sdk.MQTTErrorEventType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AopIotDeviceStateApiImpl implements AopIotDeviceStateApi {

    private static final String TAG = AopIotDeviceStateApi.class.getSimpleName();
    /**
     * Milliseconds: it is compared with System.currentTimeMillis() differences and also used as
     * the Handler polling delay, so a lone connection value is held about one to two seconds
     * before being reported.
     */
    private static final int TIMEOUT_THRESHOLD = 1000;

    private static final String TOPIC_STATES = "states";
    private static final String TOPIC_EVENT_REPORTS = "eventReports";
    private static final String TOPIC_LAST_CONNECTED = "lastConnected";
    private static final String TOPIC_LAST_DISCONNECTED = "lastDisconnected";

    /**
     * Pairs each failure kind with a numeric code and a description; this class throws only
     * INVALID, through DeviceStateException.
     */
    public enum DeviceStateError {
        OK(0, "OK"),
        INVALID(-1, "Invalid parameters"),
        FAIL(-2, "Generic failure"),
        HTTP(-3, "Generic HTTP failure"),
        NETWORK(-4, "Generic network failure"),

        CLOUD(-100, "Cloud - Generic failure"),
        CLOUD_USER_NOT_LOGGED_IN(-101, "Cloud - User not logged in"),
        CLOUD_CONNECT(-102, "Cloud - Cannot MQTT connect"),

        DS(-200, "Device state - Generic failure"),
        DS_FORBIDDEN(-201, "Device state -  User not authorized to subscribe to topic"),
        DS_BAD_REQ(-202, "Device state -  Malformed payload."),
        DS_INTERNAL(-203, "Device state - Cloud cannot process the request now.  Request dropped. Retry."),

        NOT_IMPLEMENTED(-1000, "Device state - Feature not implemented yet");

        private final int code;
        private final String description;

        DeviceStateError(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            // For example INVALID prints as "-1: Invalid parameters".
            return code + ": " + description;
        }
    }

    private AopIotBeingManagementApi aopIotBeingManagementApi;
    private AndroidMQTTClient mMqttClient;
    private MqttCbsImpl mMqttCb;
    private AopIotDeviceStateCallbacks mCbs;

    /**
     * Devices added by connect that still wait for their initial connection state; an entry leaves
     * once that state is reported or the device is disconnected.
     */
    private HashMap<String, DeviceConnectionTopicInfo> mDeviceConnectionMap = new HashMap<>();
    /**
     * Holds the timestamp of the last connection state delivered per device id, so
     * connectionStateCallback can drop older reports.
     */
    private HashMap<String, Long> mDeviceConnectionTimestampMap = new HashMap<>();
    /**
     * Null means no timer is scheduled; the runnable resets it to null when it stops so
     * startWaitingConnectionStateIfNeeded can create a new one.
     */
    private Handler mHandler;
    private Runnable checkingDeviceConnectionState = new Runnable() {
        @Override
        public void run() {
            if (mDeviceConnectionMap.size() == 0) {
                Log.i(TAG, "no more waiting item, abort!");
                mHandler = null;
                return;
            }

            Set<String> ids = mDeviceConnectionMap.keySet();
            int waitingItemCount = 0;
            ArrayList<String> removedIds = new ArrayList<>();
            for (String id: ids) {
                DeviceConnectionTopicInfo status = mDeviceConnectionMap.get(id);
                // Entries that have received nothing yet are neither decided nor counted as
                // waiting, so on their own they do not keep the timer alive.
                if (status.firstCallbackTime == -1) {
                    continue;
                }
                // Example: a first value at 5000 ms checked at 6000 ms gives 1000 >= 1000, so it
                // is decided now; checked at 5800 ms it keeps waiting.
                if (System.currentTimeMillis() - status.firstCallbackTime >= TIMEOUT_THRESHOLD) {
                    Log.i(TAG, "only receive one connection state, id: " + id + ", callback");
                    // Only one of the two values arrived, so a positive lastConnected means
                    // online; otherwise lastDisconnected is reported as offline.
                    boolean isOnline = status.lastConnected > 0;

                    connectionStateCallback(id,
                            isOnline ? AopIotDeviceStateApi.ConnectState.CONNECT_STATE_ONLINE : AopIotDeviceStateApi.ConnectState.CONNECT_STATE_OFFLINE,
                            isOnline ? status.lastConnected : status.lastDisconnected);
                    // Removal is deferred to the second loop because removing from the map while
                    // iterating its keySet would throw ConcurrentModificationException.
                    removedIds.add(id);
                } else {
                    waitingItemCount++;
                }
            }
            for (String id: removedIds) {
                mDeviceConnectionMap.remove(id);
            }
            // The runnable reschedules itself while some entry is still inside its window.
            if (waitingItemCount > 0) {
                mHandler.postDelayed(this, TIMEOUT_THRESHOLD);
            } else {
                Log.i(TAG, "no more waiting item");
                mHandler = null;
            }
        }
    };
    
    
    
    /**
     * Both the singleton MQTT client and the being-management API get the application context; a
     * null context throws with the INVALID code.
     */
    public AopIotDeviceStateApiImpl(Context context) {

        if (context == null) {
            throw new DeviceStateException("" + DeviceStateError.INVALID.getDescription() + ": no context", DeviceStateError.INVALID.getCode());
        }
        
        this.mMqttClient = AndroidMQTTClient.getInstance(context.getApplicationContext());
        this.aopIotBeingManagementApi = new AopIotBeingManagementApiImpl(context.getApplicationContext());
        this.mMqttCb = new MqttCbsImpl();

    }


    @Override
    public void aopIotDeviceStateConnect(String deviceBeingId) {
        if (empty(deviceBeingId)) {
            throw new DeviceStateException("" +DeviceStateError.INVALID.getDescription()+ ": no deviceBeingId", DeviceStateError.INVALID.getCode());
        }

        // An existing entry is kept, so a repeated connect does not discard connection values
        // already collected.
        if (!mDeviceConnectionMap.containsKey(deviceBeingId)) {
            mDeviceConnectionMap.put(deviceBeingId, new DeviceConnectionTopicInfo());
        }

        AopIotBeingManagementApi.ConnectionInfo connectionInfo = aopIotBeingManagementApi.aopIotCloudGetConnectionInfoFromBeingId(deviceBeingId);
        String serverUri = connectionInfo.homeMqttPrefix;
        //mqtt subscribe
        String topic = "mqtt/v1/" + deviceBeingId + "/states" + "/#";
        // QoS 0 on the device's home MQTT prefix; the topic shape puts the device id at split
        // index 2, e.g. "mqtt/v1/abc/states/lastConnected" splits into mqtt, v1, abc, states,
        // lastConnected.
        mMqttClient.subscribe(topic, 0, serverUri);
        topic = "mqtt/v1/" + deviceBeingId + "/eventReports" + "/#";
        mMqttClient.subscribe(topic, 0, serverUri);
    }


    /**
     * Stores the callbacks and registers the shared inner listener with the client, which routes
     * messages to rxMsg.
     */
    @Override
    public void aopIotDeviceStateRegisterCb(AopIotDeviceStateCallbacks cbs) {

        if(null == cbs) {
            throw new DeviceStateException("" +DeviceStateError.INVALID.getDescription()+ ": no callbacks", DeviceStateError.INVALID.getCode());
        }

        this.mCbs = cbs;

        mMqttClient.registerDeviceStateCbs(mMqttCb);

    }

    @Override
    public void aopIotDeviceStateDisconnect(String deviceBeingId) {

        if (empty(deviceBeingId)) {
            throw new DeviceStateException("" +DeviceStateError.INVALID.getDescription()+ ": no deviceBeingId", DeviceStateError.INVALID.getCode());
        }

        // Dropping the pending entry stops the timer from later reporting a state for this device;
        // both unsubscribes target the same server as connect.
        if (mDeviceConnectionMap.containsKey(deviceBeingId)) {
            mDeviceConnectionMap.remove(deviceBeingId);
        }

        AopIotBeingManagementApi.ConnectionInfo connectionInfo = aopIotBeingManagementApi.aopIotCloudGetConnectionInfoFromBeingId(deviceBeingId);
        String serverUri = connectionInfo.homeMqttPrefix;
        String topic = "mqtt/v1/" + deviceBeingId + "/states" + "/#";
        mMqttClient.unsubscribe(topic, serverUri);
        topic = "mqtt/v1/" + deviceBeingId + "/eventReports" + "/#";
        mMqttClient.unsubscribe(topic, serverUri);

    }

    private boolean empty(String s) {

        return (null == s || s.isEmpty());
    }

    /**
     * Receives raw MQTT traffic from the client and turns it into state, event and connection
     * callbacks.
     */
    private class MqttCbsImpl implements MqttCbs {

        @Override
        public void rxErr(MQTTErrorEventType errorType, String errorMsg) {
            // MQTT errors are not acted on here
            switch (errorType) {
                default:
                    break;
            }
        }

        @Override
        public void rxMsg(String topic, byte[] payload) {
            String channel = "";

            // contains is a substring test anywhere in the topic, not a match on a specific
            // segment.
            if (topic.contains(TOPIC_STATES) || topic.contains(TOPIC_EVENT_REPORTS)) {
                String[] tokens = topic.split("/");
                String deviceBeingId = tokens[2];

                if (deviceBeingId.isEmpty()) return;

                // The channel is the fifth segment; it stays empty when absent, and deeper
                // segments are ignored.
                if(tokens.length > 4) channel = tokens[4];

                String strPayload = new String(payload, StandardCharsets.UTF_8);
                if (topic.contains(TOPIC_STATES)) {
                    if (channel.contains(TOPIC_LAST_CONNECTED) || channel.contains(TOPIC_LAST_DISCONNECTED)) {
                        // Pending devices collect values; any other device, including one already
                        // decided, is reported at once.
                        if (mDeviceConnectionMap.size() > 0 && mDeviceConnectionMap.containsKey(deviceBeingId)) {
                            DeviceConnectionTopicInfo connectionInfo = mDeviceConnectionMap.get(deviceBeingId);
                            // The first arrival stamps the time that opens the threshold window
                            // checked by the runnable.
                            if (connectionInfo.firstCallbackTime == -1) {
                                connectionInfo.firstCallbackTime = System.currentTimeMillis();
                            }
                            if (channel.contains(TOPIC_LAST_CONNECTED)) {
                                connectionInfo.lastConnected = getRequestTime(strPayload);
                            } else {
                                connectionInfo.lastDisconnected = getRequestTime(strPayload);
                            }

                            // With both values, the later one wins: lastConnected 5000 and
                            // lastDisconnected 3000 report online at 5000.
                            if (connectionInfo.lastConnected > 0 && connectionInfo.lastDisconnected > 0) {
                                Log.i(TAG, "received both connection state, id: " + deviceBeingId + ", callback");
                                boolean isOnline = connectionInfo.lastConnected > connectionInfo.lastDisconnected;
                                connectionStateCallback(deviceBeingId,
                                        isOnline ? AopIotDeviceStateApi.ConnectState.CONNECT_STATE_ONLINE : AopIotDeviceStateApi.ConnectState.CONNECT_STATE_OFFLINE,
                                        isOnline ? connectionInfo.lastConnected : connectionInfo.lastDisconnected);
                                mDeviceConnectionMap.remove(deviceBeingId);
                            }
                            // Called after each collected value so a timer starts for a pending
                            // device that has only one value so far.
                            startWaitingConnectionStateIfNeeded();
                        } else {
                            connectionStateCallback(deviceBeingId,
                                    channel.contains(TOPIC_LAST_CONNECTED) ? AopIotDeviceStateApi.ConnectState.CONNECT_STATE_ONLINE : AopIotDeviceStateApi.ConnectState.CONNECT_STATE_OFFLINE,
                                    getRequestTime(strPayload));
                        }
                    } else {
                        // Other state channels are forwarded unparsed with the channel name.
                        mCbs.stateCb(deviceBeingId, channel, strPayload);
                    }
                } else if (topic.contains(TOPIC_EVENT_REPORTS)){
                    mCbs.eventsCb(deviceBeingId, channel, strPayload);
                }
            }
        }

        /**
         * Reads "requestTime", strips dots and treats the digits as a 13-digit millisecond value:
         * "1234567890.123456" becomes 1234567890123 by truncation, and "12345.6" becomes
         * 1234560000000 by right-padding with zeros. It returns -1 for an empty payload, a missing
         * field or invalid JSON.
         */
        private long getRequestTime(String payload) {
            long timestamp = -1;
            if (!empty(payload)) {
                try {
                    JSONObject jsonObject = new JSONObject(payload);
                    String requestTime = jsonObject.optString("requestTime");
                    if (!empty(requestTime)) {
                        requestTime = requestTime.replace(".", "");
                        if (requestTime.length() >= 13) {
                            timestamp = Long.parseLong(requestTime.substring(0, 13));
                        } else {
                            // pad to 13 digits (milliseconds)
                            StringBuilder strBuilder = new StringBuilder(requestTime);
                            for (int i = 0; i < 13 - requestTime.length(); i++) {
                                strBuilder.append("0");
                            }
                            timestamp = Long.parseLong(strBuilder.toString());
                        }
                    } else {
                        Log.e(TAG, "payload does not contain requestTime, " + payload);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "getRequestTime error, payload: " + payload);
                }
            }
            return timestamp;
        }
    }

    /**
     * Each field stays at -1 until its value arrives, which is why the checks compare with 0 or
     * -1.
     */
    private class DeviceConnectionTopicInfo {
        long firstCallbackTime = -1;
        long lastConnected = -1;
        long lastDisconnected = -1;
    }

    private void startWaitingConnectionStateIfNeeded() {
        if (mDeviceConnectionMap.size() > 0  && mHandler == null) {
            Set<String> ids = mDeviceConnectionMap.keySet();
            boolean needStart = false;
            for (String id: ids) {
                // A positive firstCallbackTime marks an entry that has received one value and so
                // needs the timeout check.
                if (mDeviceConnectionMap.get(id).firstCallbackTime > 0) {
                    needStart = true;
                    break;
                }
            }
            if (needStart) {
                Log.i(TAG, "start waiting connection state");
                // new Handler() binds to the Looper of the calling thread, so the runnable later
                // runs on the thread that delivered the message.
                mHandler = new Handler();
                mHandler.postDelayed(checkingDeviceConnectionState, TIMEOUT_THRESHOLD);
            }
        }
    }

    /**
     * A report with an equal or later timestamp replaces the stored one and is delivered; an
     * earlier one is logged and dropped.
     */
    private void connectionStateCallback(String id, ConnectState connectState, long timeStamp) {
        if (mDeviceConnectionTimestampMap.containsKey(id)) {
            long tmpTime = mDeviceConnectionTimestampMap.get(id);
            if (timeStamp < tmpTime) {
                Log.i(TAG, "id: " + id + ", connection state is earlier than previous one, skip");
                return;
            }
        }
        mDeviceConnectionTimestampMap.put(id, timeStamp);
        mCbs.connectionStateCb(id, connectState, timeStamp);
    }


    /**
     * Implemented by MqttCbsImpl and registered with AndroidMQTTClient through
     * registerDeviceStateCbs.
     */
    public interface MqttCbs {
        void rxErr(MQTTErrorEventType errCode, String errorMsg);
        void rxMsg(String topic, byte[] payload);}
}
