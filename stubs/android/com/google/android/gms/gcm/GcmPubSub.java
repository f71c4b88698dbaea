// Stand-in for Google Play services' GcmPubSub (play-services-gcm, which no registry serves): keeps
// the topics each token is subscribed to in the app's SharedPreferences; nothing is sent anywhere.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

    private static final String PREFS_NAME = "com.google.android.gms.gcm.GcmPubSub";

    private final SharedPreferences mPrefs;

    private GcmPubSub(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    /** Adds the topic to the token's set of topics. */
    public void subscribe(String registrationToken, String topic, Bundle extras)
            throws IOException {
        Set<String> topics = new HashSet<>(mPrefs.getStringSet(registrationToken,
                Collections.<String>emptySet()));
        topics.add(topic);
        mPrefs.edit().putStringSet(registrationToken, topics).apply();
    }
}
