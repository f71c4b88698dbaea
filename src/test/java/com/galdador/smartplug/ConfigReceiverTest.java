/*
 * Sends the SDK's SetConfig and GetConfig broadcasts and reads the result broadcasts through a
 * receiver that the test registers first and that appends each one to results. send waits until a
 * new result arrives and returns the latest, so each step sees the answer to its own broadcast.
 * The test points the SDK at another host, checks that sign-in then fails, damages the config
 * cache, restores localhost, and finally asks for the app's data to be cleared.
 */
package com.galdador.smartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galdador.aopiot.sdk.BeingManagementException;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 29: ConfigReceiver's broadcasts, as another app sends them, point the SDK at a host. */
@RunWith(RobolectricTestRunner.class)
public class ConfigReceiverTest {
    private static final String SDK = "com.galdador.aopiot.sdk.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in the test; send needs that receiver to be in place
     * before it is first called.
     */
    private final List<Intent> results = new ArrayList<>();

    private Intent send(String action, String host) {
        Intent intent = new Intent(SDK + action);
        if (host != null) {
            intent.putExtra("host", host);
        }
        // Counting the results before sending lets the wait tell this broadcast's answer apart
        // from earlier ones.
        int before = results.size();
        context.sendBroadcast(intent);
        StandIn.waitFor(action + " result", 10000, () -> results.size() > before);
        return results.get(results.size() - 1);
    }

    @Test
    public void setConfigThenGetConfigReportsTheHostTheSdkUses() throws Exception {
        IntentFilter filter = new IntentFilter(SDK + "SetConfigResult");
        filter.addAction(SDK + "GetConfigResult");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent);
            }
        }, filter);

        Intent set = send("SetConfig", "cloud.example");
        // A result of 0 means the config was accepted; -1 would mean the extra was missing.
        assertEquals(0, set.getIntExtra("result", -1));
        Intent get = send("GetConfig", null);
        assertEquals("cloud.example", get.getStringExtra("host"));
        assertEquals(context.getPackageName(), get.getStringExtra("package"));
        // With the SDK pointed at cloud.example, signing in has to fail with
        // BeingManagementException.
        assertThrows(BeingManagementException.class, () -> StandIn.signIn(context));

        // A config file that can't be read back gives the defaults.
        try (FileOutputStream out = context.openFileOutput("config_cache", Context.MODE_PRIVATE)) {
            // These bytes are not a config the SDK can read back, so GetConfig has to fall back to
            // its default host.
            out.write(new byte[]{1, 2, 3});
        }
        assertEquals("api.example", send("GetConfig", null).getStringExtra("host"));

        // Back to the stand-in: the SDK signs in there again.
        assertEquals("localhost", send("SetConfig", "localhost").getStringExtra("host"));
        // Setting the same host a second time has to report it just the same.
        assertEquals("localhost", send("SetConfig", "localhost").getStringExtra("host"));
        assertTrue(StandIn.signIn(context).aopIotIsUserLoggedIn());

        // Sent without waiting on results; the outcome is read from the shadow ActivityManager's
        // data-cleared flag instead.
        context.sendBroadcast(new Intent(SDK + "SetConfig").putExtra("clearData", true));
        StandIn.waitFor("data cleared", 10000, () -> shadowOf(
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }
}
