/*
 * Holds one process-wide MQTT connection to the configured host over SSL, authenticating as the
 * cached user with the cached access token. getInstance builds it once. connect must run before
 * publish, subscribe, unsubscribe or disconnect, which use the client that connect creates.
 * Failures of those calls are not thrown. They are passed, along with lost-connection events, to
 * whichever of the three registered callbacks are set, and every incoming message goes to them as
 * well.
 */
package com.galdador.aopiot.sdk.impl;

import android.content.Context;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotRcmdRegisterCb;
import com.galdador.aopiot.sdk.MQTTClientReporterCb;
import com.galdador.aopiot.sdk.MQTTErrorEventType;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQTTClient implements MqttCallback {

    /**
     * Volatile so the unlocked check in getInstance sees a fully built instance.
     */
    private static volatile MQTTClient instance = null;
    private static Object lock = new Object();

    protected Context context = null;
    protected String TAG;
    private String serverUri;
    private String clientId;
    private MqttConnectOptions connOpts;
    private MqttClient client;
    private MQTTClientReporterCb msgCb;
    private AopIotRcmdRegisterCb rcmdMsgCb;
    private AopIotDeviceStateApiImpl.MqttCbs dsCb;


    /**
     * Credentials are read once here from the cached user record; userBeingId u1 with sessionNum 3
     * gives client id u1-3. A token renewed later does not reach these connect options. The
     * record's accessToken must be non-null, or toCharArray throws.
     */
    private MQTTClient(Context context) {
        this.context = context;
        InternalBeingManagementApi beingManagement = new InternalBeingManagementApi(context);
        iUser = beingManagement.internalGetUserInfo();
        TAG = MQTTClient.class.getSimpleName();
        this.clientId = iUser.userBeingId + "-" + iUser.sessionNum;
        connOpts = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions between connections, so topics
        // have to be subscribed again after each connect.
        connOpts.setCleanSession(true);
        connOpts.setUserName(iUser.userBeingId);
        connOpts.setPassword(iUser.accessToken.toCharArray());
    }

    private InternalBeingManagementApi.InternalUserInfo iUser;

    /**
     * Only the context passed on the first call is kept; later arguments are ignored.
     */
    public static MQTTClient getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MQTTClient(context);
                }
            }
        }
        return instance;
    }

    private ConfigApi.Settings getSettings(Context l_context) {
        return ConfigApi.get(l_context);
    }

    public boolean connect() {
        boolean result = false;
        try {
            ConfigApi.Settings mSettings = getSettings(context);

            if (mSettings.mitosisHost.equals("")) {
                Log.e(TAG, "Can not get mitosis host from settings.");
                return false;
            }

            if (mSettings.mitosisMqttPort <= 0) {
                Log.e(TAG, "Can not get mitosis mqtt port from settings.");
                return false;
            }

            this.serverUri = "ssl://" + mSettings.mitosisHost + ":" + Integer.toString(mSettings.mitosisMqttPort);
            Log.i(TAG, "Connected to " + this.serverUri + " with client Id = " + this.clientId);
            this.client = new MqttClient(this.serverUri, this.clientId, new MemoryPersistence());
            this.client.setCallback(this);
            this.client.connect(this.connOpts);
            result = true;
        } catch (MqttException e) {
            Log.e(TAG, "Connect to mqtt blocker failed.", e);
            this.reportEvent(MQTTErrorEventType.MQTT_ERROR_EVENT_TYPE_CONNECT, e.getMessage());
        }

        return result;
    }

    /**
     * Uses the client from the most recent connect, so one must have run first.
     */
    public void disconnect() {

        Log.i(TAG, "Disconnecting mqtt blocker with client Id = " + this.client.getClientId());

        try {
            this.client.disconnect();
        } catch (MqttException e) {
            Log.e(TAG, "disconnect mqtt blocker failed.");
            this.reportEvent(MQTTErrorEventType.MQTT_ERROR_EVENT_TYPE_DISCONNECT, e.getMessage());
        }
    }

    public void publish(String topic, String payload) {
        publish(topic, payload, 0, false);
    }

    /**
     * The payload is sent as UTF-8 bytes; the two-argument form uses QoS 0, not retained. Errors
     * go to reportEvent as PUBLISH events.
     */
    public void publish(String topic, String payload, int qos, boolean setRetained) {
        MqttMessage message;

        Log.i(TAG, " Publishing to topic " + "\"" + topic + "\"" + " ,qos = " + qos + ", setRetained = " + setRetained);

        try {
            message = new MqttMessage(payload.getBytes("UTF-8"));
            message.setRetained(setRetained);
            message.setQos(qos);
            this.client.publish(topic, message);
        } catch (UnsupportedEncodingException | MqttException e) {
            Log.e(TAG, " Publish to topic " + "\"" + topic + "\"" + " failed.");
            this.reportEvent(MQTTErrorEventType.MQTT_ERROR_EVENT_TYPE_PUBLISH, e.getMessage());
        }
    }

    public void unsubscribe(String topic) {
        Log.i(TAG, " UnSubscribe to topic " + "\"" + topic + "\"");
        try {
            this.client.unsubscribe(topic);
        } catch (MqttException e) {
            Log.e(TAG, " UnSubscribe to topic " + "\"" + topic + "\"" + " failed.");
            this.reportEvent(MQTTErrorEventType.MQTT_ERROR_EVENT_TYPE_UNSUBSCRIBE, e.getMessage());
        }
    }

    public void subscribe(String topic) {
        subscribe(topic, 0);
    }

    /**
     * On failure it reports the wrapped cause's message when the exception has one, otherwise its
     * own message.
     */
    public void subscribe(String topic, int qos) {
        Log.i(TAG, " Subscribing to topic " + "\"" + topic + "\"" + " qos " + qos);
        try {
            this.client.subscribe(topic, qos);
        } catch (MqttException e) {
            Log.e(TAG, " Subscribing to topic " + "\"" + topic + "\"" + " qos " + qos + " failed.");
            this.reportEvent(MQTTErrorEventType.MQTT_ERROR_EVENT_TYPE_SUBSCRIBE,
                    e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
    }

    /**
     * Each slot holds one callback: registering again replaces the previous one, and null clears
     * it.
     */
    public void registerReporterCb(MQTTClientReporterCb cb) {
        this.msgCb = cb;
    }

    public void registerRemoteCmdStatusCb(AopIotRcmdRegisterCb cb) {
        this.rcmdMsgCb = cb;
    }

    public void registerDeviceStateCbs(AopIotDeviceStateApiImpl.MqttCbs cb)
    {
        this.dsCb = cb;
    }

    public boolean isConnected() {
        return this.client == null ? false : this.client.isConnected();
    }

    /**
     * Sends the error to each registered callback in the order reporter, remote-command,
     * device-state.
     */
    public void reportEvent(MQTTErrorEventType type, String errMsg) {

        if (this.msgCb != null) {
            this.msgCb.OnFailed(type, errMsg);
        }

        if (this.rcmdMsgCb != null) {
            this.rcmdMsgCb.aopIotRcmdOnFailed(type, errMsg);
        }

        if(this.dsCb != null) {
            this.dsCb.rxErr(type, errMsg);
        }
    }

    /**
     * Every registered callback receives every message; no topic filtering happens here.
     */
    public void reportReceivedMsg(String topic, byte[] payload) {

        if (this.msgCb != null) {
            this.msgCb.OnMqttMessage(topic, payload);
        }

        if (this.rcmdMsgCb != null) {
            this.rcmdMsgCb.aopIotRcmdOnStatusUpdate(topic, payload);
        }

        if(this.dsCb != null) {
            this.dsCb.rxMsg(topic, payload);
        }
    }

    /**
     * Reported with the CONNECT event type, the same type a failed connect uses.
     */
    @Override
    public void connectionLost(Throwable cause) {
        Log.e(TAG, "Connection to " + this.serverUri + " lost." + cause);
        this.reportEvent(MQTTErrorEventType.MQTT_ERROR_EVENT_TYPE_CONNECT, cause.getMessage());
    }

    /**
     * Catches everything so an exception from a callback does not escape to Paho, which shuts the
     * client down when messageArrived throws. The log decodes the payload with the platform
     * default charset.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        try {
            Log.i(TAG, " messageArrived - Topic:\t" + topic + "  Message:\t" + new String(message.getPayload()) + "  QoS:\t" + message.getQos());
            this.reportReceivedMsg(topic, message.getPayload());
        } catch (Throwable cause) {
            Log.e(TAG, "messageArrived fail cause : " + cause);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
