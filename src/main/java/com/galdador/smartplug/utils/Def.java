/*
 * Holds app-wide constants with no behavior. They include provider keys, names and keys for stored
 * settings, and the scheme, host, actions and query-field names of app links. There are also a CO2
 * factor, display defaults, and the command names, argument strings and JSON keys for firmware
 * updates and power commands. The literal values must match what the device, the link host and
 * stored data expect, so changing one can break compatibility with existing data or firmware.
 */
package com.galdador.smartplug.utils;

public class Def {
    public static final String PROVIDER_KEY_FB = "fbId";
    public static final String PROVIDER_KEY_GOOGLE = "googleId";

    public static final String SP_NAME_SETTING = "settings";
    public static final String SP_NAME_FIRMWARE_UPDATE = "firmware_update";
    public static final String KEY_HAS_SHOW_PRICE = "keyHasShowPrice";
    public static final String KEY_HAS_SET_PRICE = "keyHasSetPrice";
    public static final String KEY_ELECTRICITY_PRICE = "keyElectricityPrice";
    public static final String KEY_NORMAL_FIRMWARE_VERSION = "keyNormalVersion";
    public static final String KEY_CRITICAL_FIRMWARE_TIMESTAMP = "keyCriticalTimestamp";

    public static final String ICON_FONT_NAME = "smartplug.ttf";

    //Application Link
    public static final String APP_LINK_SCHEME = "smartplug";
    public static final String APP_LINK_HTTP_SCHEME = "https";
    public static final String APP_LINK_HTTP_HOST = "invite-host.example";
    public static final String APP_LINK_HOST = "open";
    public static final String APP_LINK_ACTION = "action";
    public static final String APP_LINK_ACTION_ACCOUNT_ACTIVATION = "account_activation";
    public static final String APP_LINK_ACTION_RESET_PASSWORD = "reset_password";
    public static final String APP_LINK_ACTION_RESET_PASSWORD_FAIL = "reset_password_fail";
    public static final String APP_LINK_ACTION_FAMILY_SHARING = "family_sharing";
    /**
     * The single %s takes the sender name. The trailing & lets further query fields be appended
     * after formatting.
     */
    public static final String APP_LINK_URL_FAMILY_SHARING = "https://invite-host.example/go?action=family_sharing&senderName=%s&";
    /**
     * Also ends with &, so query fields such as the confirmation code can be appended directly.
     */
    public static final String APP_LINK_URL_RESET_PASSWORD = "https://invite-host.example/go?action=reset_password&";


    /**
     * APP Link query fields
     */
    public static final String APP_LINK_FIELD_CONFORMATION_CODE = "confirmationCode";
    public static final String APP_LINK_FIELD_EMAIL_VERIFICATION_TOKEN = "emailVerificationToken";
    public static final String APP_LINK_FIELD_INVITATION_ID = "invitationId";
    public static final String APP_LINK_FIELD_INVITATION_SENDER = "senderName";
    public static final String APP_LINK_FIELD_INVITATION_SECRET = "invitationSecret";
    public static final String APP_LINK_FIELD_BEING_ID = "beingId";

    /**
     * A float constant, so arithmetic with it is done in float precision unless widened.
     */
    public static final float CO2_PER_KWH = 0.51f;
    /**
     * Shown as a formatted zero with two decimal places.
     */
    public static final String SYMBOL_EMPTY_INFO = "0.00";
    /**
     * Ends with a hyphen so that a suffix can follow it directly.
     */
    public static final String DEVICE_DEFAULT_NAME_PREFIX = "Smart plug-";

    /**
     * Firmware update content json keyword
     */
    public static final String COMMAND_CHECK_FIRMWARE = "CheckFwUpdate";
    public static final String COMMAND_INSTALL_FIRMWARE = "UpdateFirmware";
    public static final String COMMAND_CHECK_FIRMWARE_SCHEDULE = "SetFwUpdateSchd";
    public static final String OUTPUT_CHECK_FIRMWARE = "outputArgs";
    /**
     * Only the key and the equals sign; the threshold value must be appended after it.
     */
    public static final String ARGS_INSTALL_FIRMWARE = "Threshold=";
    public static final String COMMAND_KEY_LOCAL_SET_POWER_STATE = "localSetPowerState";
    public static final String COMMAND_KEY_TRIGGER = "trigger";

    /**
     * Device command
     */
    //RCMD
    public static final String COMMAND_SET_POWER_STATE = "SetPowerState";
    //State channel
    public static final String STATE_CHANNEL_DEVICE_STATE = "devicestate";

    //Command payload
    public static final String RC_KEY_NAME = "name";
    public static final String RC_KEY_ARGS = "args";
    public static final String RC_KEY_PAYLOAD = "payload";
    public static final String RC_KEY_COMMAND_ID = "commandId";
    public static final String COMMAND_LOCAL_SET_POWER_STATE_ON = "on";
    public static final String COMMAND_LOCAL_SET_POWER_STATE_OFF = "off";
    public static final String COMMAND_TRIGGER_BUTTON = "button";
    public static final String COMMAND_TRIGGER_SCHEDULE = "schedule";
    public static final String COMMAND_TRIGGER_TIMER = "timer";
    /**
     * Key=value argument strings that are passed as the whole args text rather than being built at
     * runtime.
     */
    public static final String COMMAND_ARGS_TURN_ON = "Outcome=on";
    public static final String COMMAND_ARGS_TURN_OFF = "Outcome=off";
    /**
     * Three %s slots fill State, StartTime and EndTime in that order, for example String.format
     * with enable and two time strings. Threshold is fixed to normal.
     */
    public static final String FIRMWARE_UPDATE_SCHEDULE_ARG = "State=%s;Threshold=normal;StartTime=%s;EndTime=%s";
    public static final String FIRMWARE_UPDATE_SCHEDULE_TYPE_NORMAL = "normal";
    public static final String FIRMWARE_UPDATE_SCHEDULE_STATE_ENABLE = "enable";
}
