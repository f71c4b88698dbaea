/*
 * Calls the SDK's account, key-value, time-series, device-state and remote-command APIs directly,
 * after signing in through StandIn, and checks what the cloud returns. Tests that watch
 * asynchronous output collect it from callbacks into CopyOnWriteArrayList instances and poll those
 * with StandIn.waitFor. The remote-command test sends from a worker thread and joins that thread
 * at the end.
 */
package com.galdador.aopiot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.aopiot.sdk.impl.AopIotDeviceStateApiImpl;
import com.galdador.aopiot.sdk.impl.AopIotKvsApiImpl;
import com.galdador.aopiot.sdk.impl.AopIotRcmdNGApi;
import com.galdador.aopiot.sdk.impl.AopIotTsApiImpl;
import com.galdador.smartplug.StandIn;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK as the app calls it, against the stand-in cloud and its plug. */
@RunWith(RobolectricTestRunner.class)
public class CloudSdkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signInWithPasswordListsThePairedPlug() {
        AopIotBeingManagementApi api = StandIn.signIn(context);

        assertTrue(api.aopIotIsUserLoggedIn());
        // After sign-in the cached user is the account that signed in, and the paired plug appears
        // in its device list.
        assertEquals(StandIn.EMAIL, api.aopIotCacheGetUserInfo().username);
        ArrayList<String> devices = api.aopIotCloudGetDeviceList();
        assertTrue(devices.contains(StandIn.PLUG));
        assertEquals("GSP-0001", api.aopIotCloudGetDeviceInfo(StandIn.PLUG).serialNumber);
    }

    @Test
    public void wrongPasswordIsRefusedAndLeavesNoUser() {
        AopIotBeingManagementApi api = new AopIotBeingManagementApiImpl(context);
        AopIotBeingManagementApi.UserInfo user = new AopIotBeingManagementApi.UserInfo();
        user.username = StandIn.EMAIL;
        user.password = "wrong-password";
        // The login call also gets the app id from the app's string resource, as a real sign-in
        // would send it.
        user.appId = context.getString(com.galdador.smartplug.R.string.aop_app_title_id);
        try {
            api.aopIotCloudLoginUser(user);
            fail("a wrong password signed in");
        } catch (BeingManagementException e) {
            // The refusal has to arrive as an exception that carries at least one status subcode,
            // not as a silent failure.
            assertTrue(e.getStatusSubcodes() != null && !e.getStatusSubcodes().isEmpty());
        }
        // A failed login must leave no signed-in user behind.
        assertFalse(api.aopIotIsUserLoggedIn());
    }

    @Test
    public void keyValueStorePutGetAndMissingKey() {
        StandIn.signIn(context);
        AopIotKvsApi kvs = new AopIotKvsApiImpl(context, "schedules");
        // nanoTime makes the stored value differ on every run, so a value left over from an
        // earlier run cannot pass the check.
        String value = "{\"at\":" + System.nanoTime() + "}";

        kvs.aopIotCloudPutData("sdk_test", value, StandIn.PLUG);

        assertEquals(value, kvs.aopIotCloudGetData("sdk_test", StandIn.PLUG));
        // A key is one path segment, whatever it holds.
        kvs.aopIotCloudPutData("sdk_test?v=2", "{}", StandIn.PLUG);
        assertEquals("{}", kvs.aopIotCloudGetData("sdk_test?v=2", StandIn.PLUG));
        // If the second put had written to sdk_test, this read would return {} instead of the
        // first value.
        assertEquals(value, kvs.aopIotCloudGetData("sdk_test", StandIn.PLUG));
        try {
            kvs.aopIotCloudGetData("no_such_key", StandIn.PLUG);
            fail("a missing key gave data");
        } catch (KvsException e) {
            // A missing key has to throw KvsException with the error code -202, not return empty
            // data.
            assertEquals(-202, e.getErrorCode());
        }
    }

    @Test
    public void timeSeriesGivesThePlugsReadings() {
        StandIn.signIn(context);
        AopIotTsApi ts = new AopIotTsApiImpl(context);
        // The SDK parameters are in seconds, while the point timestamps checked below are in
        // milliseconds, hence the factor 1000 later on.
        long now = System.currentTimeMillis() / 1000;

        // Asks for 10 points within the last 86400 seconds, read backward from now.
        AopIotTsApi.TsdData data = ts.aopIotTsGetTimeSeriesData(StandIn.PLUG, "power_consumption",
                new AopIotTsApi.TsParams(10, now, now - 86400, "backward"));

        assertEquals(10, data.count);
        AopIotTsApi.TsdPoint newest = data.dataList.get(0);
        assertTrue(newest.timeStamp > (now - 86400) * 1000L);
        // Read backward, the first point is the newest, so its timestamp is at least that of the
        // tenth.
        assertTrue(newest.timeStamp >= data.dataList.get(9).timeStamp);
        assertTrue(String.valueOf(newest.value).contains("\"v\""));
    }

    @Test
    public void remoteCommandIsAckedAndChangesTheDeviceState() throws Exception {
        StandIn.signIn(context);
        List<String> acks = new CopyOnWriteArrayList<>();
        List<String> states = new CopyOnWriteArrayList<>();
        AopIotDeviceStateApi deviceState = new AopIotDeviceStateApiImpl(context);
        deviceState.aopIotDeviceStateRegisterCb(StandIn.recordStates(states));
        AopIotRcmdNGApi.aopIotRcmdInit(context);
        AopIotRcmdNGApi.aopIotRcmdSetListener(new AopIotRcmdRegisterCb() {
            @Override
            public void aopIotRcmdOnFailed(MQTTErrorEventType type, String error) {
            }

            @Override
            public void aopIotRcmdOnStatusUpdate(String topic, byte[] message) {
                // Only command acks are kept; any other status update is ignored.
                if (topic.contains("/commandAcks/")) {
                    acks.add(topic + " " + new String(message));
                }
            }
        });
        // Connecting and sending run off the test thread, which meanwhile polls the collected acks
        // and states.
        Thread worker = new Thread(() -> {
            deviceState.aopIotDeviceStateConnect(StandIn.PLUG);
            try {
                for (String outcome : new String[] {"off", "on"}) {
                    // commandId is the outcome's length, so off sends 3 and on sends 2; that is
                    // why the first ack has to carry 3.
                    JSONObject payload = new JSONObject().put("commandId", outcome.length())
                            .put("name", "SetPowerState").put("args", "Outcome=" + outcome);
                    AopIotRcmdNGApi.aopIotRcmdSend("SetPowerState",
                            new JSONObject().put("payload", payload).toString(), StandIn.PLUG);
                }
            } catch (Exception e) {
                // JSONObject.put throws the checked JSONException, which cannot escape a Runnable,
                // so it is rethrown as a RuntimeException.
                throw new RuntimeException(e);
            }
        });
        worker.start();

        StandIn.waitFor("two acks", 20000, () -> acks.size() >= 2);
        assertTrue(acks.get(0), acks.get(0).startsWith("mqtt/v1/" + StandIn.PLUG + "/commandAcks/"));
        JSONObject ack = new JSONObject(acks.get(0).substring(acks.get(0).indexOf(' ') + 1));
        assertEquals(3, ack.getJSONObject("payload").getInt("commandId"));
        assertEquals(0, ack.getJSONObject("payload").getInt("result"));
        // The last command sent sets on, so the latest state must report PowerState on.
        StandIn.waitFor("the plug's state after the last command", 20000, () -> !states.isEmpty()
                && states.get(states.size() - 1).contains("\"PowerState\":\"on\""));
        // Makes sure the sending thread has finished before the test ends.
        worker.join();
    }
}
