// Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm, which no registry
// serves): only the token scope the app asks InstanceID for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /** The scope of a token that push messages are sent to. */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
