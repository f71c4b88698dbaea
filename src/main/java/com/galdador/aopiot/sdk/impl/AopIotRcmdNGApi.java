/*
 * Sends remote commands and subscribes to their acknowledgements through AndroidMQTTClient, where
 * each publish and subscribe names the MQTT server to use. That server is the target being's
 * homeMqttPrefix, looked up from its connection info on each call. Init stores the context,
 * creates the two being-management objects and obtains the client, without connecting here. The
 * listener methods return AOP_IOT_ERROR_FAIL when init has not run, while send uses the static
 * objects directly.
 */
package com.galdador.aopiot.sdk.impl;

import android.content.Context;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.AopIotError;
import com.galdador.aopiot.sdk.AopIotRcmdRegisterCb;

import org.eclipse.paho.client.mqttv3.MqttException;

public class AopIotRcmdNGApi {

  public static final String TAG = AopIotRcmdNGApi.class.getSimpleName();
  /**
   * Null until init; exit disconnects the client but does not reset this field.
   */
  public static AndroidMQTTClient mqttAndroidClient = null;
  protected static Context context;
  protected static InternalBeingManagementApi beingManagement;
  /**
   * Resolves a target being id to its connection info, the source of the MQTT server URI.
   */
  protected static AopIotBeingManagementApi aopIotBeingManagementApi;

  public class AopIotRcmdSendResult {
    AopIotError sendStatus;
    String commandId;
  }

  /**
   * Returns AOP_IOT_OK whenever it returns; an exception from reading user info or getting the
   * client propagates to the caller.
   */
  public static AopIotError aopIotRcmdInit(Context context) {
    Log.i(TAG, "Initializing Remote Command Module..\n");

    AopIotRcmdNGApi.context = context;

    if (mqttAndroidClient != null) {
      System.out.println("mqttSubscriptionListener: SHOULD NEVER HAPPEN, onPause() called?");
    }

    beingManagement = new InternalBeingManagementApi(context);
    aopIotBeingManagementApi = new AopIotBeingManagementApiImpl(context);

    String userBeingId = getUserBeingId();
    String clientId = userBeingId + "-" + getSessionNum();
    String credAccessToken = getAccessToken();

    mqttAndroidClient = AndroidMQTTClient.getInstance(context);

    return AopIotError.AOP_IOT_OK;
  }

  public static AopIotError aopIotRcmdSetListener(AopIotRcmdRegisterCb callBackObj) {
    AopIotError result = AopIotError.AOP_IOT_OK;

    if (mqttAndroidClient == null) {
      result = AopIotError.AOP_IOT_ERROR_FAIL;
    } else {
      mqttAndroidClient.registerRemoteCmdStatusCb(callBackObj);
      Log.i(TAG, "Setting Listener for Remote Command Module..\n");
    }

    return result;
  }

  /**
   * Looks up the target's connection info twice, once here and once in the ack subscribe, and an
   * MqttException from either the subscribe or the publish reaches the caller. Target dev1, user
   * u1, session 7 and command reboot give mqtt/v1/assists/dev1/commands/u1/7/reboot.
   */
  public static AopIotRcmdSendResult aopIotRcmdSend(String remoteCommand,
      String remoteCommandPayload, String targetDeviceBeingId) throws MqttException {
    Log.i(TAG, "Sending a remote command from this Remote Command Module..\n");

    String myBeingId = getUserBeingId();
    long sessionNum = getSessionNum();

    AopIotBeingManagementApi.ConnectionInfo connectionInfo;

    connectionInfo =
        aopIotBeingManagementApi.aopIotCloudGetConnectionInfoFromBeingId(targetDeviceBeingId);
    String serverUri = connectionInfo.homeMqttPrefix;

    String topic =
        "mqtt/v1/assists/" + targetDeviceBeingId + "/commands/" + myBeingId + "/" + sessionNum + "/"
            + remoteCommand;
    String payload = remoteCommandPayload;

    // Subscribed before the command goes out, so an ack that comes back at once is not missed.
    aopIotRemoteCommandAckSubscribe(remoteCommand, targetDeviceBeingId);

    mqttAndroidClient.publish(topic, payload, serverUri);

    return null;
  }

  public static AopIotError aopIotRcmdUnsetListener() {
    AopIotError result = AopIotError.AOP_IOT_OK;

    if (mqttAndroidClient == null) {
      result = AopIotError.AOP_IOT_ERROR_FAIL;
    } else {
      mqttAndroidClient.unRegisterRemoteCmdStatusCb();

      Log.i(TAG, "Resetting Listener for Remote Command Module..\n");
    }

    return result;
  }

  /**
   * Any exception from disconnectAll is reported as MQTT_CONNECT_ERROR.
   */
  public static AopIotError aopIotRcmdExit() {
    try {
      mqttAndroidClient.disconnectAll();
    } catch (Exception e) {
      return AopIotError.AOP_IOT_ERROR_MQTT_CONNECT_ERROR;
    }
    System.out.println("mqttClient DISCONNECTED");

    Log.i(TAG, "Exiting Remote Command Module..\n");

    return AopIotError.AOP_IOT_OK;
  }

  private static void aopIotRemoteCommandAckSubscribe(String remoteCommand,
      String targetDeviceBeingId) throws MqttException {
    String myBeingId = getUserBeingId();
    long sessionNum = getSessionNum();

    AopIotBeingManagementApi.ConnectionInfo connectionInfo;

    connectionInfo =
        aopIotBeingManagementApi.aopIotCloudGetConnectionInfoFromBeingId(targetDeviceBeingId);
    String serverUri = connectionInfo.homeMqttPrefix;

    // For the example above this is mqtt/v1/dev1/commandAcks/u1/7/reboot, subscribed at QoS 0 on
    // the server found from the target's connection info, as for the command.
    String rcmdAckTopic =
        "mqtt/v1/" + targetDeviceBeingId + "/commandAcks/" + myBeingId + "/" + sessionNum + "/"
            + remoteCommand;

    mqttAndroidClient.subscribe(rcmdAckTopic, 0, serverUri);
  }

  private static String getAccessToken() {
    InternalBeingManagementApi.InternalUserInfo internalUserInfo = beingManagement.internalGetUserInfo();
    return internalUserInfo.accessToken;
  }

  private static String getClientId() {
    InternalBeingManagementApi.InternalUserInfo internalUserInfo = beingManagement.internalGetUserInfo();
    return internalUserInfo.clientId;
  }

  private static String getUserBeingId() {
    InternalBeingManagementApi.InternalUserInfo internalUserInfo = beingManagement.internalGetUserInfo();
    return internalUserInfo.userBeingId;
  }

  private static long getSessionNum() {
    InternalBeingManagementApi.InternalUserInfo internalUserInfo = beingManagement.internalGetUserInfo();
    return internalUserInfo.sessionNum;
  }

}
