package com.galdador.aopiot.sdk;

/**
 * The AoP IoT SDK device state Application Program interface: follows a device's reported
 * states, events and connection over MQTT.
 */
public interface AopIotDeviceStateApi {

    enum ConnectState {
        CONNECT_STATE_ONLINE,
        CONNECT_STATE_OFFLINE
    }

    /**
     * Callbacks for what a followed device reports.
     */
    interface AopIotDeviceStateCallbacks {
        /** A message on the device's states topic, e.g. channel "devicestate". */
        void stateCb(String deviceBeingId, String channel, String payload);

        /** The device went online or offline at timeStamp. */
        void connectionStateCb(String deviceBeingId, ConnectState connectState, long timeStamp);

        /** A message on the device's eventReports topic. */
        void eventsCb(String deviceBeingId, String channel, String event);
    }

    /**
     * Starts following the states, events and connection of a device.
     *
     * @throws DeviceStateException An error occurred
     */
    void aopIotDeviceStateConnect(String deviceBeingId) throws DeviceStateException;

    /**
     * Stops following a device.
     *
     * @throws DeviceStateException An error occurred
     */
    void aopIotDeviceStateDisconnect(String deviceBeingId) throws DeviceStateException;

    /**
     * Registers the callbacks that receive what followed devices report.
     *
     * @throws DeviceStateException An error occurred
     */
    void aopIotDeviceStateRegisterCb(AopIotDeviceStateCallbacks cbs) throws DeviceStateException;
}
