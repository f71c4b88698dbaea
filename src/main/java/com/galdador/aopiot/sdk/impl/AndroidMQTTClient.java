package com.galdador.aopiot.sdk.impl;

import android.content.Context;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.AopIotRcmdRegisterCb;
import com.galdador.aopiot.sdk.MQTTClientReporterCb;
import com.galdador.aopiot.sdk.MQTTErrorEventType;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Single process-wide instance that holds one Paho client per broker "host:port" key and acts as
 * the callback for all of them, forwarding failures and messages to up to three registered
 * listeners.
 */
public class AndroidMQTTClient implements MqttCallbackExtended {
    protected Context context;
    protected String TAG;
    private static volatile AndroidMQTTClient instance;
    private static final Object lock = new Object();
    private Map<String, MqttAndroidClient> clients;
    private MqttConnectOptions connOpts;
    private InternalBeingManagementApi.InternalUserInfo iUser;
    private MQTTClientReporterCb msgCb;
    private AopIotRcmdRegisterCb rcmdMsgCb;

    private AopIotDeviceStateApiImpl.MqttCbs dsCb;
    private InternalBeingManagementApi mInternalBeingManagementApi;
    private AopIotBeingManagementApi mBeingManagementApi;

    /**
     * Only the context from the first call is used; contexts passed later are ignored. An
     * instance made while no user was logged in is made again.
     */
    public static AndroidMQTTClient getInstance(Context context) {
        if (instance == null || instance.clients == null) {
            synchronized (lock) {
                if (instance == null || instance.clients == null) {
                    AndroidMQTTClient created = new AndroidMQTTClient(context);
                    if (instance != null) {
                        created.msgCb = instance.msgCb;
                        created.rcmdMsgCb = instance.rcmdMsgCb;
                        created.dsCb = instance.dsCb;
                    }
                    instance = created;
                }
            }
        }
        return instance;
    }

    /**
     * Assign context and, if a user is logged in, prepare the client map
     * and the MQTT connect options such as TAG, clients, ...
     *
     * @param context context passed from Activity or Service
     */
    private AndroidMQTTClient(Context context) {
        // The application context is kept so the cached singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        mBeingManagementApi = new AopIotBeingManagementApiImpl(this.context);
        // The fields below are set only if a user is logged in when the instance is created;
        // getInstance makes it again until they are.
        if(mBeingManagementApi.aopIotIsUserLoggedIn()){
            mInternalBeingManagementApi = new InternalBeingManagementApi(this.context);

            TAG = AndroidMQTTClient.class.getSimpleName();
            clients = new ConcurrentHashMap<>();
            connOpts = new MqttConnectOptions();
            // With automatic reconnect and cleanSession false, the broker keeps subscriptions for
            // this client id across reconnects. The keep-alive interval is 30 seconds.
            connOpts.setAutomaticReconnect(true);
            connOpts.setCleanSession(false);
            connOpts.setKeepAliveInterval(30);
        }
    }

    private void doConnect(String serverUri, MqttAndroidClient client) throws MqttException {
        // Credentials are read from iUser, so getClient or updateConnectionOptions must have
        // loaded it before this runs.
        connOpts.setUserName(iUser.userBeingId);
        connOpts.setPassword(iUser.accessToken.toCharArray());
        client.setCallback(this);
        // waitForCompletion blocks the calling thread and throws MqttException on failure, and
        // getClient's retry depends on that exception.
        client.connect(connOpts, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                Log.i(TAG, "Success to connect");

                // after doing connect, initial buffer
                DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                disconnectedBufferOptions.setBufferEnabled(true);
                disconnectedBufferOptions.setBufferSize(100);
                disconnectedBufferOptions.setPersistBuffer(false);
                disconnectedBufferOptions.setDeleteOldestMessages(false);
                client.setBufferOpts(disconnectedBufferOptions);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.i(TAG, "Failed to connect to: " + serverUri + " exception:" + exception.getMessage() + " ExceptionStack:", exception);
            }
        }).waitForCompletion();
        Log.i(TAG, "Connected to " + serverUri + " with client Id = " + client.getClientId());
    }

    private MqttAndroidClient getClient(String serverUri) throws MqttException {
        MqttAndroidClient client;
        if (!clients.containsKey(serverUri)) {
            Log.i(TAG, "Could not find the client, create new one for " + serverUri);
            iUser = mInternalBeingManagementApi.internalGetUserInfo();
            client = new MqttAndroidClient(context, "ssl://" + serverUri, iUser.clientId, new MemoryPersistence());
            // The client is stored before connecting; if both attempts fail it is removed again,
            // so later calls for this URI create and connect a new one.
            clients.put(serverUri, client);
            try {
                doConnect(serverUri, client);
            } catch (MqttException e) {
                Log.e(TAG, "Connect to mqtt blocker failed.", e);
                reportEvent(MQTTErrorEventType.MQTT_ERROR_EVENT_TYPE_CONNECT, e.getMessage());

                // Only authorization failures refresh the credentials; any other failure is
                // retried once with the same credentials.
                if (e.getReasonCode() == MqttException.REASON_CODE_NOT_AUTHORIZED
                        || e.getReasonCode() == MqttException.REASON_CODE_FAILED_AUTHENTICATION) {
                    // username or password are incorrect, update them
                    Log.e(TAG, "update credential and try again");
                    updateConnectionOptions();
                }
                // If this second attempt also fails, both failures are reported and only this last
                // exception is thrown.
                try {
                    doConnect(serverUri, client);
                } catch (MqttException e1) {
                    Log.e(TAG, "Connect to mqtt blocker failed again.", e1);
                    reportEvent(MQTTErrorEventType.MQTT_ERROR_EVENT_TYPE_CONNECT, e1.getMessage());
                    clients.remove(serverUri);
                    client.unregisterResources();
                    throw e1;
                }
            }

        } else {
            client = clients.get(serverUri);
        }
        return client;
    }

    /**
     * Afterwards the map is empty, so the next getClient call creates and connects a fresh client.
     * An exception on one client is reported and the loop goes on with the remaining clients.
     */
    public void disconnectAll() {
        Log.i(TAG, "Disconnecting mqtt blocker");
        if (clients == null) {
            return;
        }
        for (MqttAndroidClient client: clients.values()) {
            try {
                if(client.isConnected()){
                    client.disconnect();
                }
            } catch (MqttException e) {
                Log.e(TAG, "disconnect mqtt blocker failed.");
                reportEvent(MQTTErrorEventType.MQTT_ERROR_EVENT_TYPE_DISCONNECT, e.getMessage());
            }
            client.unregisterResources();
        }
        clients.clear();
    }

    public void close(String serverUri) {
        try {
            // An unknown URI is ignored. The closed client is removed from the map.
            MqttAndroidClient client = clients.get(serverUri);
            if (client != null) {
                client.close();
                clients.remove(serverUri);
            }
        } catch (Exception e) {
            Log.e(TAG, "close connection failed. " + e.getMessage());
        }
    }

    /**
     * Publish MQTT message
     * @param topic Topic
     * @param payload Payload
     */
    public void publish(String topic, String payload, String serverUri) {
        // Defaults to QoS 0, not retained.
        publish(topic, payload, 0, false, serverUri);
    }

    /**
     * Publish a MQTT message
     * @param topic Topic
     * @param payload Payload
     * @param QoS QoS
     * @param Retained retain
     */
    public void publish(String topic, String payload, int QoS, boolean Retained, String serverUri) {
        Log.i(TAG, " Publishing to topic \"" + topic + "\" ,qos = " + QoS + ", setRetained = " + Retained);
        // Create a new MQTT message with payload.
        try {
            // Passing the charset explicitly makes the payload bytes independent of the platform
            // default.
            MqttMessage message = new MqttMessage(payload.getBytes("UTF-8"));
            message.setRetained(Retained);
            message.setQos(QoS);

            // Publish the message to topic
            getClient(serverUri).publish(topic, message);

        } catch (UnsupportedEncodingException | MqttException e) {
            Log.e(TAG, " Publish to topic \"" + topic + "\" failed.");
            reportEvent(MQTTErrorEventType.MQTT_ERROR_EVENT_TYPE_PUBLISH, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, " Publish to topic \"" + topic + "\" failed. " + e.getMessage());
            reportEvent(MQTTErrorEventType.MQTT_ERROR_EVENT_TYPE_PUBLISH, e.getMessage());
        }
    }

    public void unsubscribe(String topic, String serverUri) {
        Log.i(TAG, " UnSubscribe to topic \"" + topic + "\"");
        try {
            getClient(serverUri).unsubscribe(topic);
        } catch (MqttException e) {
            Log.e(TAG, " UnSubscribe to topic \"" + topic + "\" failed.");
            reportEvent(MQTTErrorEventType.MQTT_ERROR_EVENT_TYPE_UNSUBSCRIBE, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, " UnSubscribe to topic \"" + topic + "\" failed. " + e.getMessage());
            reportEvent(MQTTErrorEventType.MQTT_ERROR_EVENT_TYPE_UNSUBSCRIBE, e.getMessage());
        }
    }

    /**
     * Subscribe topic
     *
     * @param topic Topic
     */
    public void subscribe(String topic, String serverUri){
        // Defaults to QoS 0.
        subscribe(topic, 0, serverUri);
    }

    /**
     * Subscribe a topic
     *
     * @param topic Topic
     * @param qos   qos
     */
    public void subscribe(final String topic, int qos, String serverUri) {
        Log.i(TAG, " Subscribing to topic \"" + topic + "\" qos " + qos);
        try {
            getClient(serverUri).subscribe(topic, qos);
        } catch (MqttException e) {
            Log.e(TAG, " Subscribing to topic \"" + topic + "\" qos " + qos + " failed.");
            // Unlike the other operations, subscribe passes on the cause's message when there is one.
            reportEvent(MQTTErrorEventType.MQTT_ERROR_EVENT_TYPE_SUBSCRIBE,
                    e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, " Subscribing to topic \"" + topic + "\" qos " + qos + " failed. " + e.getMessage());
            reportEvent(MQTTErrorEventType.MQTT_ERROR_EVENT_TYPE_SUBSCRIBE, e.getMessage());
        }
    }

    public void registerReporterCb(MQTTClientReporterCb cb){
        msgCb = cb;
    }
    public void registerRemoteCmdStatusCb(AopIotRcmdRegisterCb cb){
        rcmdMsgCb = cb;
    }
    public void unRegisterRemoteCmdStatusCb(){
        rcmdMsgCb = null;
    }
    public void registerDeviceStateCbs(AopIotDeviceStateApiImpl.MqttCbs cb){
        dsCb = cb;
    }

    /**
     * Never creates a client; an unknown URI simply returns false.
     */
    public boolean isConnected(String serverUri) {
        if(clients == null || !clients.containsKey(serverUri)){
            return false;
        }
        return clients.get(serverUri).isConnected();
    }

    /**
     * Report failed event to SDK layer
     *
     * @param type  MQTT operation type
     * @param errMsg Failed message
     */
    public void reportEvent(MQTTErrorEventType type, String errMsg) {
        if (msgCb != null) {
            msgCb.OnFailed(type, errMsg);
        }
        if (rcmdMsgCb != null){
            rcmdMsgCb.aopIotRcmdOnFailed(type, errMsg);
        }
        if (dsCb != null){
            dsCb.rxErr(type, errMsg);
        }
    }

    /**
     * Report recived message to SDK layer
     *
     * @param topic  arrived message topic
     * @param payload arrived message payload
     */
    public void reportReceivedMsg(String topic, byte[] payload) {
        if (msgCb != null) {
            msgCb.OnMqttMessage(topic, payload);
        }
        if (rcmdMsgCb != null){
            rcmdMsgCb.aopIotRcmdOnStatusUpdate(topic, payload);
        }
        if(dsCb != null){
            dsCb.rxMsg(topic, payload);
        }
    }

    /**
     * @param cause the reason behind the loss of connection.
     */
    @Override
    public void connectionLost(Throwable cause) {
        Log.e(TAG, "Connection lost. " + cause);
        try {
            // cause is null on a normal disconnect, so getMessage() throws here. The rebuild below
            // runs in either case.
            reportEvent(MQTTErrorEventType.MQTT_ERROR_EVENT_TYPE_CONNECT, cause.getMessage());
        } catch (NullPointerException e2){
            Log.i(TAG, "No cause, normal disconnection");
        }
        // refresh credentials, then re-create and reconnect every client
        new Thread() {
            @Override
            public void run() {
                super.run();
                // If the user is logged out, this empties the map through disconnectAll, so the
                // loop does nothing.
                updateConnectionOptions();
                Log.e(TAG, "start to re-create all clients, size: " + clients.size());
                for(String key: clients.keySet()) {
                    MqttAndroidClient client = clients.get(key);
                    try {
                        if(client.isConnected()){
                            client.disconnect();
                        }
                        client.unregisterResources();

                        client = new MqttAndroidClient(context, "ssl://" + key, iUser.clientId, new MemoryPersistence());
                        // put only replaces the value of an existing key, so iterating over keySet
                        // stays valid.
                        clients.put(key, client);
                        Log.e(TAG, "start to do connect, client id: " + client.getClientId());
                        doConnect(key, client);

                    } catch (MqttException e1) {
                        Log.e(TAG, "ConnectionLost, Connect to mqtt blocker failed.", e1);
                        reportEvent(MQTTErrorEventType.MQTT_ERROR_EVENT_TYPE_CONNECT, e1.getMessage());
                        clients.remove(key);
                        client.unregisterResources();
                    }
                }
            }
        }.start();
    }

    /**
     * Message is delivered complete
     *
     * @param token delivery token to track, or wait for delivery to complete
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        Log.e(TAG, "Message Delivery Completed\n");
    }

    /**
     * When a MQTT Broker sends messages to apps that subscribes the topic, we can receive it by this method
     *
     * @param topic   topic of message
     * @param message message object of MQTT message
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // The logged payload is decoded with the platform default charset. Any Throwable,
        // including one from a listener, is caught so it never leaves this callback.
        try {
            Log.i(TAG, " messageArrived - Topic:\t" + topic
                    + "  Message:\t" + new String(message.getPayload())
                    + "  QoS:\t" + message.getQos());
            reportReceivedMsg(topic, message.getPayload());
        } catch (Throwable cause) {
            Log.e(TAG, "messageArrived fail cause : " + cause);
        }
    }

    /**
     * Notify when MQTT connect success
     *
     * @param reconnect true if reconnect
     * @param serverURI server uri
     */
    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        if (reconnect) {
            Log.e(TAG, "Reconnected to : " + serverURI);
        } else {
            Log.e(TAG, "Connected to: " + serverURI + " on connect complete");
        }

    }

    /**
     * Update MQTT Connect Option userName and password
     * userName and password will be used for next doConnect() method
     */
    private void updateConnectionOptions() {
        // When logged out, iUser keeps its previous value, so a later doConnect would use the old
        // credentials.
        if(!mBeingManagementApi.aopIotIsUserLoggedIn()){
            Log.e(TAG, "not logged in!");
            disconnectAll();
            return;
        }
        // Update credentials
        mInternalBeingManagementApi.internalUpdateCredentials();
        iUser = mInternalBeingManagementApi.internalGetUserInfo();

        Log.i(TAG, " Updated connection options, UserName:" + iUser.userBeingId);
    }

}
