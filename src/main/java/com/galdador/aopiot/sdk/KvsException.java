/*
 * Unchecked error that carries a numeric code alongside its message, so callers can branch on it.
 */
package com.galdador.aopiot.sdk;

public class KvsException extends RuntimeException {
    private int errorCode;

    public KvsException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
