package com.galdador.aopiot.sdk;

/**
 * Enumeration of all AoP IoT API error code.
 */
public enum AopIotError {
    /* Generic error codes */
    AOP_IOT_OK(0, "OK"),
    /**
     * 0 means success and every failure is negative: generic failures run from -1 to -4, cloud
     * failures from -100 downward.
     */
    AOP_IOT_ERROR_INVALID(-1, "Invalid parameters"),
    AOP_IOT_ERROR_FAIL(-2, "Generic failure"),
    AOP_IOT_ERROR_HTTP(-3, "Generic HTTP failure"),
    AOP_IOT_ERROR_NETWORK(-4, "Generic network failure"),

    /* Cloud error codes */
    AOP_IOT_ERROR_CLOUD(-100, "Cloud: Generic failure"),

    /* Being management error codes */
    AOP_IOT_ERROR_CLOUD_USER_EXISTS(-101, "Being management: User Being already exists"),
    AOP_IOT_ERROR_CLOUD_FORBIDDEN(-102, "Being management: Being doesn't have authorization"),
    AOP_IOT_ERROR_CLOUD_EXT_PROVIDER_INVALID(-103, "Being management: Invalid external provider"),
    AOP_IOT_ERROR_CLOUD_EXT_PROVIDER_CONNECT(-104, "Being management: Cannot connect to external provider"),
    AOP_IOT_ERROR_CLOUD_EXT_PROVIDER_PROFILE(-105, "Being management: Missing external provider profile ID"),
    AOP_IOT_ERROR_CLOUD_EXT_PROVIDER_FORBIDDEN(-106, "Being management: Cannot login to external provider"),

    /* Unknown host/port */
    AOP_IOT_ERROR_CLOUD_UNKNOWN_HOST(-107, "Cloud: Unknown cloud hostname or IP address"),
    AOP_IOT_ERROR_CLOUD_UNKNOWN_PORT(-108, "Cloud: Unknown cloud port"),

    /*Failed to connect to Broker*/
    AOP_IOT_ERROR_MQTT_CONNECT_ERROR(-109, "Failed to connect to MQTT Broker\n");
    private final int code;
    private final String description;

    /**
     * Creates an enum object with the provided parameters.
     *
     * @param code        value of AoP IoT error code
     * @param description string of AoP IoT error code
     */
    AopIotError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Gets description string of current AoP IoT Error code.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets AoP IoT Error code.
     */
    public int getCode() {
        return code;
    }

    /**
     * Gets full description string of current AoP IoT Error code.
     */
    @Override
    public String toString() {
        // For example, AOP_IOT_ERROR_HTTP gives "-3: Generic HTTP failure".
        return code + ": " + description;
    }
}
