/*
 * Answers configuration broadcasts from outside the app. A get request is answered with this
 * package's name and stored host. A set request either clears the app's user data or stores a new
 * host with fixed ports, then broadcasts a result carrying the package name. Each action reads the
 * current settings through ConfigApi first, and actions other than these two are only logged.
 */
package com.galdador.smartplug;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galdador.aopiot.sdk.impl.ConfigApi;

public class ConfigReceiver extends BroadcastReceiver {
    private static final String ACTION_GET_CONFIG = "com.galdador.aopiot.sdk.GetConfig";
    private static final String ACTION_SET_CONFIG = "com.galdador.aopiot.sdk.SetConfig";
    private static final String ACTION_GET_CONFIG_RESULT = "com.galdador.aopiot.sdk.GetConfigResult";
    private static final String ACTION_SET_CONFIG_RESULT = "com.galdador.aopiot.sdk.SetConfigResult";

    private static final String TAG = ConfigReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "receive action: " + action);
        // Read for every action, including unrecognised ones, because both branches need the
        // current host.
        ConfigApi.Settings settings = ConfigApi.get(context);

        if(ACTION_GET_CONFIG.equals(action)) {
            Intent resultIntent = new Intent(ACTION_GET_CONFIG_RESULT);
            resultIntent.putExtra("package", context.getPackageName());
            resultIntent.putExtra("host", settings.mitosisHost);
            context.sendBroadcast(resultIntent);
        }
        else if(ACTION_SET_CONFIG.equals(action)) {
            Intent resultIntent = new Intent(ACTION_SET_CONFIG_RESULT);
            resultIntent.putExtra("package", context.getPackageName());
            // Defaults to false, so a set request without this extra is treated as a host change.
            Boolean isClearData = intent.getBooleanExtra("clearData", false);

            if(isClearData) {
                Log.i(TAG, "clearing data...");
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // On success the system stops the app and wipes its data, so a result broadcast is
                // sent only when clearing fails, carrying result 1.
                boolean result = am.clearApplicationUserData();

                if(!result) {
                    resultIntent.putExtra("clearData", true);
                    resultIntent.putExtra("result", 1);
                    context.sendBroadcast(resultIntent);
                }
            }
            else {
                String host = intent.getStringExtra("host");
                // An unchanged host is acknowledged with result 0, and the settings are not
                // written.
                if (host.equals(settings.mitosisHost)) {
                    Log.i(TAG, "host no change");
                    resultIntent.putExtra("result", 0);
                    resultIntent.putExtra("host", settings.mitosisHost);
                    context.sendBroadcast(resultIntent);
                } else {
                    // Setting a host also resets both ports to fixed values, so any other ports in
                    // the stored settings are replaced.
                    settings.mitosisHost = host;
                    settings.mitosisBasPort = 443;
                    settings.mitosisMqttPort = 8883;

                    // Persisted before the reply, so a later get request reports the new host.
                    ConfigApi.set(context, settings);

                    Log.i(TAG, "host changed");
                    resultIntent.putExtra("result", 0);
                    resultIntent.putExtra("host", settings.mitosisHost);
                    context.sendBroadcast(resultIntent);
                }
            }
        }
    }
}
