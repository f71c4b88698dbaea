/*
 * Shared string constants for account screens: an email pattern, app-link URL prefixes with their
 * action and field names, and key names for account bundle values and logo/background
 * customization extras.
 */
package com.galdador.aopiot.ccm.accounts;

public class AccountDefine {
    public static final String REGULAR_EXPRESSION_EMAIL = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Each prefix ends in '&', so further query parameters can be appended directly.
     */
    public static final String APP_LINK_URL_ACCOUNT_ACTIVATION = "https://deeplinks.example/LINK_ID?action=account_activation&";
    public static final String APP_LINK_URL_RESET_PASSWORD = "https://deeplinks.example/LINK_ID?action=reset_password&";

    /**
     * These values equal the action parameter already written into the URL prefixes above.
     */
    public static final String APP_LINK_ACTION_ACCOUNT_ACTIVATION = "account_activation";
    public static final String APP_LINK_ACTION_RESET_PASSWORD = "reset_password";

    public static final String APP_LINK_FIELD_EMAIL_VERIFICATION_TOKEN = "emailVerificationToken";
    public static final String APP_LINK_FIELD_CONFORMATION_CODE = "confirmationCode";
    public static final String APP_LINK_FIELD_BEING_ID = "beingId";

    public static final String ACCOUNT_BUNDLE_EMAIL = "account_bundle_email";
    public static final String ACCOUNT_BUNDLE_PASSWORD = "account_bundle_password";
    public static final String ACCOUNT_BUNDLE_LANGUAGE = "account_bundle_language";
    public static final String ACCOUNT_BUNDLE_REGION = "account_bundle_region";
    public static final String ACCOUNT_BUNDLE_FIRST_NAME = "account_bundle_first_name";
    public static final String ACCOUNT_BUNDLE_LAST_NAME = "account_bundle_last_name";
    public static final String ACCOUNT_BUNDLE_TIMEZONE = "account_bundle_timezone";

    public static final String EXTRA_CUSTOMIZE_LOGO = "com.galdador.aop.customize_logo";
    public static final String EXTRA_CUSTOMIZE_LOGO_IMG = "com.galdador.aop.customize_logo_img";
    public static final String EXTRA_CUSTOMIZE_LOGO_TXT = "com.galdador.aop.customize_logo_txt";
    public static final String EXTRA_CUSTOMIZE_BACKGROUND_RES = "com.galdador.aop.extra_customize_background_res";
    public static final String EXTRA_CUSTOMIZE_BACKGROUND_COLOR = "com.galdador.aop.extra_customize_background_color";
}
