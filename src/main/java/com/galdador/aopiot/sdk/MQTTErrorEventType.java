package com.galdador.aopiot.sdk;

/**
 * MQTT operation type definition
 *
 */
public enum MQTTErrorEventType {
    /**
     * Error on sending connect request to Broker
     */
    MQTT_ERROR_EVENT_TYPE_CONNECT,
    /**
     * Error on sending disconnect request to Broker
     */
    MQTT_ERROR_EVENT_TYPE_DISCONNECT,
    /**
     * Error on sending publish request to Broker
     */
    MQTT_ERROR_EVENT_TYPE_PUBLISH,
    /**
     * Error on sending subscribe request to Broker
     */
    MQTT_ERROR_EVENT_TYPE_SUBSCRIBE,
    /**
     * Error on sending un-subscribe request to Broker
     */
    MQTT_ERROR_EVENT_TYPE_UNSUBSCRIBE
}
