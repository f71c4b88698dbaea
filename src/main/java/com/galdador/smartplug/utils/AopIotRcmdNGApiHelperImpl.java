/*
 * Implements the remote-command wrapper by delegating each method one-to-one to the static
 * AopIotRcmdNGApi, with no state of its own. TimerEditPresenter receives an instance through its
 * constructor and sends SetPowerSchd through aopIotRcmdSend.
 */
package com.galdador.smartplug.utils;

import android.content.Context;

import com.galdador.aopiot.sdk.AopIotError;
import com.galdador.aopiot.sdk.AopIotRcmdRegisterCb;
import com.galdador.aopiot.sdk.impl.AopIotRcmdNGApi;

import org.eclipse.paho.client.mqttv3.MqttException;

public class AopIotRcmdNGApiHelperImpl implements AopIotRcmdNGApiHelper {

    /**
     * Has no fields to set up, since every call goes to static SDK methods.
     */
    public AopIotRcmdNGApiHelperImpl() {
    }

    @Override
    public AopIotError aopIotRcmdInit(Context context) {

        return AopIotRcmdNGApi.aopIotRcmdInit(context);
    }

    @Override
    public void aopIotRcmdSetListener(AopIotRcmdRegisterCb callback) {

        AopIotRcmdNGApi.aopIotRcmdSetListener(callback);
    }

    @Override
    public void aopIotRcmdSendIgnoringResult(String remoteCommand, String remoteCommandPayload, String targetDeviceBeingId) throws MqttException {

        // Makes the same SDK send as aopIotRcmdSend but drops the returned result; an
        // MqttException still reaches the caller.
        AopIotRcmdNGApi.aopIotRcmdSend(remoteCommand, remoteCommandPayload, targetDeviceBeingId);
    }

    @Override
    public AopIotRcmdNGApi.AopIotRcmdSendResult aopIotRcmdSend(String remoteCommand, String remoteCommandPayload, String targetDeviceBeingId) throws MqttException {

        return AopIotRcmdNGApi.aopIotRcmdSend(remoteCommand, remoteCommandPayload, targetDeviceBeingId);
    }

    @Override
    public AopIotError aopIotRcmdUnsetListener() {

        return AopIotRcmdNGApi.aopIotRcmdUnsetListener();
    }

    @Override
    public AopIotError aopIotRcmdExit() {

        return AopIotRcmdNGApi.aopIotRcmdExit();
    }
}
