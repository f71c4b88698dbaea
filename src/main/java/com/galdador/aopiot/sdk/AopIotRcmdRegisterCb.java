package com.galdador.aopiot.sdk;

/**
 * MQTT client MQTT Operation receive remote status update
 *
 */
public interface AopIotRcmdRegisterCb {

    /**
     * MQTT operation event type
     */
    public static enum RCMDErrorEventType {
        /**
         * Error on sending connect request to Broker
         */
        RCMD_MQTT_ERROR_EVENT_TYPE_CONNECT,
        /**
         * Error on sending disconnect request to Broker
         */
        RCMD_MQTT_ERROR_EVENT_TYPE_DISCONNECT,
        /**
         * Error on sending publish request to Broker
         */
        RCMD_MQTT_ERROR_EVENT_TYPE_PUBLISH,
        /**
         * Error on sending subscribe request to Broker
         */
        RCMD_MQTT_ERROR_EVENT_TYPE_SUBSCRIBE,
        /**
         * Error on sending un-subscribe request to Broker
         */
        RCMD_MQTT_ERROR_EVENT_TYPE_UNSUBSCRIBE
    }

    /**
     * Callback when MQTT Operation return failed.
     *
     * @param type  Event type of MQTT operation
     * @param error Error message
     */
    void aopIotRcmdOnFailed(MQTTErrorEventType type, String error);

    /**
     * callback when a message arrived
     *
     * @param topic   Message arrived topic
     * @param message Message content
     */
    void aopIotRcmdOnStatusUpdate(String topic, byte[] message);
}
