/*
 * Declares an instance wrapper around the SDK's static remote-command API. It covers starting it
 * with a Context, setting or unsetting a callback, sending a named command with a payload to a
 * target device, and exiting. Both send methods may throw MqttException.
 */
package com.galdador.smartplug.utils;

import android.content.Context;

import com.galdador.aopiot.sdk.AopIotError;
import com.galdador.aopiot.sdk.AopIotRcmdRegisterCb;
import com.galdador.aopiot.sdk.impl.AopIotRcmdNGApi;

import org.eclipse.paho.client.mqttv3.MqttException;

public interface AopIotRcmdNGApiHelper {

    AopIotError aopIotRcmdInit(Context context);
    void aopIotRcmdSetListener(AopIotRcmdRegisterCb callback);
    void aopIotRcmdSendIgnoringResult(String remoteCommand, String remoteCommandPayload, String targetDeviceBeingId) throws MqttException;
    AopIotRcmdNGApi.AopIotRcmdSendResult aopIotRcmdSend(String remoteCommand, String remoteCommandPayload, String targetDeviceBeingId) throws MqttException;
    AopIotError aopIotRcmdUnsetListener();
    AopIotError aopIotRcmdExit();
}
