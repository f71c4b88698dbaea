package com.galdador.aopiot.sdk;

/**
 * MQTT client callback API definition
 *
 */
public interface MQTTClientReporterCb {
    /**
     * Callback when MQTT Operation return failed.
     *
     * @param type  Event type of MQTT operation
     * @param error Error message
     */
    void OnFailed(MQTTErrorEventType type, String error);

    /**
     * callback when a message arrived
     *
     * @param topic   Message arrived topic
     * @param message Message content
     */
    void OnMqttMessage(String topic, byte[] message);
}
