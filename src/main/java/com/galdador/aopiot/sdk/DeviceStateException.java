/*
 * Unchecked error thrown by the device state calls, carrying a numeric code besides its message.
 */
package com.galdador.aopiot.sdk;

public class DeviceStateException extends RuntimeException {
    private int errorCode;

    public DeviceStateException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
