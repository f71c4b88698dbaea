/*
 * Declares a public class that has no fields or methods.
 */
package com.galdador.aopiot.sdk;

public class MqttApi {
}
