package com.galdador.aopiot.ccm.exception;

/**
 * Thrown by the account screens' API when a screen cannot be started. Unchecked: no caller
 * catches it.
 */
public class AopIotCcmException extends RuntimeException {
    public AopIotCcmException(String message) {
        super(message);
    }
}
