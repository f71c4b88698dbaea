/*
 * Sends remote commands to a target being over MQTT and subscribes to their acknowledgements,
 * using static state shared by every caller. aopIotRcmdInit must run first: it creates the
 * being-management object that supplies the user being id and session number, and connects the
 * MQTTClient instance the listener, send and subscribe methods use. Command and ack topics are
 * both built from the target id, the caller's being id, the session number and the command name.
 * aopIotRcmdExit disconnects and, on success, clears the client.
 */
package com.galdador.aopiot.sdk.impl;

import android.content.Context;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotError;
import com.galdador.aopiot.sdk.AopIotRcmdRegisterCb;

public class AopIotRcmdApi {

  public static final String TAG = AopIotRcmdApi.class.getSimpleName();
  /**
   * Null until init; set back to null only when exit disconnects without an exception.
   */
  public static MQTTClient mqttClient = null;
  protected static Context context;
  protected static AopIotRcmdRegisterCb msgCb;
  /**
   * Replaced on each init; every getter below asks it for user info again rather than caching.
   */
  protected static InternalBeingManagementApi beingManagement;

  public class AopIotRcmdSendResult {
    AopIotError sendStatus;
    String commandId;
  }

  /**
   * Returns MQTT_CONNECT_ERROR when connect() reports false or when getting or connecting the
   * client throws; otherwise AOP_IOT_OK. Exceptions from reading user info happen before the try
   * and reach the caller.
   */
  public static AopIotError aopIotRcmdInit(Context context) {
    Log.i(TAG, "Initializing Remote Command Module..\n");

    AopIotRcmdApi.context = context;

    if (mqttClient != null) {
      System.out.println("mqttSubscriptionListener: SHOULD NEVER HAPPEN, onPause() called?");
    }

    beingManagement = new InternalBeingManagementApi(context);

    String userBeingId = getUserBeingId();
    String clientId = userBeingId + "-" + getSessionNum();
    getAccessToken();

    try {
      mqttClient = MQTTClient.getInstance(context);
      if (!mqttClient.connect()) {
        System.out.println(
            "mqttClient.connect(" + clientId + "," + userBeingId + ",***) failed");
        return AopIotError.AOP_IOT_ERROR_MQTT_CONNECT_ERROR;
      }
    } catch (Exception e) {
      return AopIotError.AOP_IOT_ERROR_MQTT_CONNECT_ERROR;
    }

    return AopIotError.AOP_IOT_OK;
  }

  /**
   * Hands the callback straight to mqttClient, so init must have run first; it returns AOP_IOT_OK
   * whenever it returns.
   */
  public static AopIotError aopIotRcmdSetListener(AopIotRcmdRegisterCb callBackObj) {
    aopIotRcmdRegisterRemoteCmdStatusCb(callBackObj);

    Log.i(TAG, "Setting Listener for Remote Command Module..\n");

    return AopIotError.AOP_IOT_OK;
  }

  public static AopIotRcmdSendResult aopIotRcmdSend(String remoteCommand,
      String remoteCommandPayload, String targetDeviceBeingId) {
    Log.i(TAG, "Sending a remote command from this Remote Command Module..\n");

    String myBeingId = getUserBeingId();
    long sessionNum = getSessionNum();

    // Example: target dev1, this user u1, session 7, command reboot gives
    // mqtt/v1/assists/dev1/commands/u1/7/reboot.
    String topic =
        "mqtt/v1/assists/" + targetDeviceBeingId + "/commands/" + myBeingId + "/" + sessionNum + "/"
            + remoteCommand;
    String payload = remoteCommandPayload;

    // The ack topic mirrors the command topic: mqtt/v1/dev1/commandAcks/u1/7/reboot for the
    // example above. Subscribed before the command goes out, so an ack that comes back at once is
    // not missed.
    aopIotRemoteCommandAckSubscribe(remoteCommand, targetDeviceBeingId);

    mqttClient.publish(topic, payload);

    return null;
  }

  public static AopIotError aopIotRcmdUnsetListener() {
    // Also takes the callback back from mqttClient, which exit may have cleared already.
    msgCb = null;
    if (mqttClient != null) {
      mqttClient.registerRemoteCmdStatusCb(null);
    }

    Log.i(TAG, "Resetting Listener for Remote Command Module..\n");

    return AopIotError.AOP_IOT_OK;
  }

  /**
   * If disconnect throws, the error code is returned and mqttClient keeps its instance.
   */
  public static AopIotError aopIotRcmdExit() {
    try {
      mqttClient.disconnect();
    } catch (Exception e) {
      return AopIotError.AOP_IOT_ERROR_MQTT_CONNECT_ERROR;
    }
    mqttClient = null;
    System.out.println("mqttClient DISCONNECTED");

    Log.i(TAG, "Exiting Remote Command Module..\n");

    return AopIotError.AOP_IOT_OK;
  }

  private static void aopIotRcmdRegisterRemoteCmdStatusCb(
      AopIotRcmdRegisterCb aopIotRemoteCommandStatusListener) {
    mqttClient.registerRemoteCmdStatusCb(aopIotRemoteCommandStatusListener);
  }

  private static void aopIotRemoteCommandAckSubscribe(String remoteCommand,
      String targetDeviceBeingId) {
    String myBeingId = getUserBeingId();
    long sessionNum = getSessionNum();

    String rcmdAckTopic =
        "mqtt/v1/" + targetDeviceBeingId + "/commandAcks/" + myBeingId + "/" + sessionNum + "/"
            + remoteCommand;

    // Subscribes at QoS 0.
    mqttClient.subscribe(rcmdAckTopic, 0);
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
