/*
 * Registers this install's push token with the cloud account while a user is logged in. Each
 * intent runs sendRegistrationToServer, which gets a token from InstanceID, fetches the current
 * user and compares both with the pair saved in default shared preferences. It uploads the token
 * and subscribes to the topics only when the token or the user differs from the stored pair, then
 * stores the new pair so the next run can skip. A failure at any step is logged and leaves the
 * stored pair unchanged.
 */
package com.galdador.smartplug.notification;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.smartplug.R;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * IntentService responsible for registering the GCM token with the server.
 */
public class GcmRegistrationIntentService extends IntentService {
    private static final String TAG = GcmRegistrationIntentService.class.getSimpleName();

    /**
     * Each entry is subscribed as /topics/ followed by its name.
     */
    private static final String[] TOPICS = {"global"};

    /**
     * Holds the userBeingId of the account the stored token was last uploaded for.
     */
    public static final String PREF_KEY_GCM_IDENTIFIER = "gcmIdentifier";
    public static final String PREF_KEY_GCM_TOKEN = "gcmToken";

    AopIotBeingManagementApi mBeingMgr = null;

    public GcmRegistrationIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBeingMgr = new AopIotBeingManagementApiImpl(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // When logged out nothing is requested or stored, so the saved pair stays as it was.
        if(!mBeingMgr.aopIotIsUserLoggedIn()) {
            Log.i(TAG, "user not login, abort!");
        } else {
            sendRegistrationToServer();
        }
    }

    private void sendRegistrationToServer() {
        // Runs on the IntentService worker thread, so onHandleIntent returns after the upload finishes.
        InstanceID instanceID = InstanceID.getInstance(this);
        String token = null;
        try {
            token = instanceID.getToken(getString(R.string.gcm_sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "GCM Registration Token requested");

        if(TextUtils.isEmpty(token)){
            Log.e(TAG, "token error!");
            return;
        }
        AopIotBeingManagementApi.UserInfo userInfo = null;
        try {
            userInfo = mBeingMgr.aopIotCloudGetUserInfo();
        } catch (BeingManagementException e) {
            e.printStackTrace();
        }

        if(userInfo == null) {
            Log.e(TAG, "can not find user info when sendRegistrationToServer");
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String gcmIdentifier = pref.getString(PREF_KEY_GCM_IDENTIFIER, "");
        String gcmToken = pref.getString(PREF_KEY_GCM_TOKEN, "");
        boolean userChanged = false;
        // A null userBeingId always counts as a change, so for such a user the token is uploaded
        // on every run.
        if (userInfo.userBeingId == null || !gcmIdentifier.equals(userInfo.userBeingId)) {
            userChanged = true;
            Log.i(TAG, "user changed, register token");
        }

        // Example: stored token T for user U, with a fetched token T and user U, skips the upload;
        // a new token or a different user forces it.
        if (gcmToken.equals(token) && !userChanged) {
            Log.i(TAG, "token not changed, do not need to update");
            return;
        }

        try {
            // The pair is written only after both the upload and the topic subscription succeed,
            // so a failure in either makes the next run try again.
            mBeingMgr.aopIotCloudUpdateNotificationToken(token);
            subscribeTopics(token);
            pref.edit().putString(PREF_KEY_GCM_TOKEN, token).apply();
            //make sure identifier is user that register notification token
            pref.edit().putString(PREF_KEY_GCM_IDENTIFIER, userInfo.userBeingId).apply();
        } catch (BeingManagementException e) {
            Log.e(TAG, "update token exception! "+e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "subscribeTopics exception! "+e.getMessage());
        }
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // Topics are subscribed one at a time; an IOException stops the loop and reaches the
            // caller, which then skips saving the pair.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
