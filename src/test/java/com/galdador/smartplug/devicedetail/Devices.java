/*
 * Test helpers that open a plug's settings screen and drive it under Robolectric. openSettings
 * reads the plug's published state through plugState, loads the signed-in user's device list,
 * copies that state into the plug's entry, saves the list to the local database and launches
 * DeviceDetailActivity with extras built from the entry. open, rows, tap and layOutAll then read
 * and click that screen's RecyclerView. command sends a remote command on a worker thread, and
 * restore writes a device record back to the cloud. Each helper hands a condition to
 * StandIn.waitFor before it goes on.
 */
package com.galdador.smartplug.devicedetail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.AopIotDeviceStateApi;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.aopiot.sdk.impl.AopIotDeviceStateApiImpl;
import com.galdador.aopiot.sdk.impl.AopIotRcmdNGApi;
import com.galdador.smartplug.R;
import com.galdador.smartplug.StandIn;
import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.data.DeviceRepositoryImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

/** What the device-settings tests share: the device cache the dashboard fills, and putting the plug back. */
public final class Devices {
    /**
     * The class holds only static helpers, so it is never instantiated.
     */
    private Devices() {
    }

    /**
     * Opens the plug's device settings as the dashboard does: the signed-in user's devices, the
     * plug with what its state tells, in the local cache, and the plug's extras (a monthly target
     * suggestion unless it is -1).
     */
    public static ActivityController<DeviceDetailActivity> openSettings(Context context, String plug, float suggestion) {
        // The condition accepts any state, so the first message the plug publishes is used; its
        // fields fill the plug's entry below.
        JSONObject state = plugState(context, plug, s -> true);
        DeviceRepositoryImpl repository = new DeviceRepositoryImpl(context, new AopIotBeingManagementApiImpl(context));
        AtomicReference<List<DeviceInfo>> loaded = new AtomicReference<>();
        // getDevices reports through a callback, so the list goes into an AtomicReference; the
        // write there is then visible to the thread that waits on it.
        repository.getDevices(loaded::set);
        StandIn.waitFor("the device list", 20000, () -> loaded.get() != null);
        DeviceInfo device = null;
        // Entries are matched on deviceBeingId. If none matches, device stays null and building
        // the intent below throws a NullPointerException.
        for (DeviceInfo d : loaded.get()) {
            if (d.deviceBeingId.equals(plug)) {
                device = d;
                d.SSID = state.optString("WifiSSID");
                d.macAddress = state.optString("WifiMAC");
                d.productSerialNumber = state.optString("ProductSerialNumber");
                d.APSSID = state.optString("APModeSSID");
                d.firmwareVersion = state.optString("FirmwareVersion");
                d.isOnline = true;
            }
        }
        // The whole list is saved, including the plug's updated entry, so the local cache holds
        // what the extras describe.
        repository.addDeviceToDb(new ArrayList<>(loaded.get()));
        Intent intent = new Intent(context, DeviceDetailActivity.class)
                .putExtra("extra_device_id", device.deviceBeingId)
                .putExtra("extra_device_wifi_ssid", device.SSID)
                .putExtra("extra_device_wifi_mac", device.macAddress)
                .putExtra("extra_device_firmware_version", device.firmwareVersion)
                .putExtra("extra_device_connect_status", device.isOnline);
        // -1 means no suggestion. Any other value, for example 25.0f, is added as a float extra.
        if (suggestion != -1) {
            intent.putExtra("extra_monthly_target_suggestion", suggestion);
        }
        // setup() takes the activity through create, start, resume and visible before the list is
        // read.
        ActivityController<DeviceDetailActivity> screen = Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup();
        RecyclerView list = screen.get().findViewById(R.id.list_view);
        // The screen counts as loaded once rows reports the Name row in its own format: the key, "
        // | ", then the device's display name.
        String name = "Name | " + device.displayName;
        StandIn.waitFor("the plug's settings", 20000, () -> rows(list).contains(name));
        return screen;
    }

    /** Taps a settings row and takes the screen it starts. */
    public static Intent open(ActivityController<DeviceDetailActivity> settings, String row) {
        tap(settings.get().findViewById(R.id.list_view), row);
        // This is the intent that the click started. It is null if the tap started nothing.
        return shadowOf(settings.get()).getNextStartedActivity();
    }

    /** Every row of a settings list as shown: its texts (and a switch's state), " | " between. */
    public static List<String> rows(RecyclerView list) {
        // Layout comes first so that findViewHolderForAdapterPosition returns a holder for each
        // position. A position that was not laid out would return null and throw on the next line.
        layOutAll(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            StringBuilder row = new StringBuilder();
            // The row's visible texts are flattened into one string. For example, a key, a value
            // and a checked switch give "Key | Value | [on]".
            texts(list.findViewHolderForAdapterPosition(i).itemView, row);
            rows.add(row.toString());
        }
        return rows;
    }

    /** Taps the row whose texts start with the given text: the row, else its switch or its text. */
    public static void tap(RecyclerView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // Matching uses startsWith, so the first row that begins with the text wins, whatever
            // follows it.
            if (rows.get(i).startsWith(text)) {
                View row = list.findViewHolderForAdapterPosition(i).itemView;
                // The row itself is clicked if it has a listener; otherwise its switch_btn,
                // otherwise its text_key. A row with none of these leaves target null, and
                // performClick throws.
                View target = row.hasOnClickListeners() ? row : row.findViewById(R.id.switch_btn);
                target = target != null ? target : row.findViewById(R.id.text_key);
                target.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    /** Lays a list out tall enough for every row to have its view. */
    public static void layOutAll(RecyclerView list) {
        // The list is measured at exactly 1080 by 20000 pixels so that every row fits and gets
        // bound. Rows that run past 20000 pixels would have no holder in rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    /**
     * This is a depth-first walk in child order, and a hidden view skips its whole subtree.
     * CompoundButton is checked before TextView because a switch is itself a TextView; it is
     * written as [on] or [off] instead of its label. Empty texts add nothing, and " | " goes only
     * between entries.
     */
    private static void texts(View view, StringBuilder row) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof CompoundButton) {
            row.append(row.length() > 0 ? " | " : "").append(((CompoundButton) view).isChecked() ? "[on]" : "[off]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            row.append(row.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }

    /** The plug's state as it publishes it, once it satisfies the condition. */
    public static JSONObject plugState(Context context, String plug, Predicate<JSONObject> until) {
        AtomicReference<JSONObject> last = new AtomicReference<>();
        AopIotDeviceStateApi states = new AopIotDeviceStateApiImpl(context);
        states.aopIotDeviceStateRegisterCb(new AopIotDeviceStateApi.AopIotDeviceStateCallbacks() {
            @Override
            public void stateCb(String deviceBeingId, String channel, String payload) {
                // Only the plug's devicestate channel is kept. Each message replaces the last one,
                // so the wait sees the newest payload.deviceState. A payload without those objects
                // throws AssertionError on the callback's thread.
                if (deviceBeingId.equals(plug) && channel.equals("devicestate")) {
                    try {
                        last.set(new JSONObject(payload).getJSONObject("payload").getJSONObject("deviceState"));
                    } catch (JSONException e) {
                        throw new AssertionError(e);
                    }
                }
            }

            @Override
            public void connectionStateCb(String deviceBeingId, AopIotDeviceStateApi.ConnectState state, long time) {
            }

            @Override
            public void eventsCb(String deviceBeingId, String channel, String event) {
            }
        });
        // The callback is registered before connecting, so no early message is missed. Connecting
        // on its own thread lets the wait start at once.
        new Thread(() -> states.aopIotDeviceStateConnect(plug)).start();
        // The returned object is read again after the wait, so a message that arrives in between
        // can replace the one that passed the test.
        StandIn.waitFor("the plug's state", 30000, () -> last.get() != null && until.test(last.get()));
        return last.get();
    }

    /** Sends the plug a remote command as the app does (off the main thread), without waiting for its ack. */
    public static void command(String plug, String name, String args) {
        Thread send = new Thread(() -> {
            try {
                // The command is sent as {"payload":{"commandId":1,"name":...,"args":...}}, with
                // commandId always 1.
                JSONObject payload = new JSONObject().put("commandId", 1).put("name", name).put("args", args);
                AopIotRcmdNGApi.aopIotRcmdSend(name, new JSONObject().put("payload", payload).toString(), plug);
            } catch (JSONException | MqttException e) {
                throw new AssertionError(e);
            }
        });
        send.start();
        // Only the thread's end is awaited. If the send throws, the thread also ends, so the
        // AssertionError surfaces on that thread and not in the caller.
        StandIn.waitFor(name + " sent", 20000, () -> !send.isAlive());
    }

    /** Puts the cloud record back as it was, with the attributes the app writes spelt out. */
    public static void restore(AopIotBeingManagementApi api, AopIotBeingManagementApi.DeviceInfo record) {
        // The SDK record is converted to the app's DeviceInfo, and its attributes are regenerated
        // before the update is sent.
        DeviceInfo restored = new DeviceInfo().parse(record);
        restored.generateAttributes();
        api.aopIotCloudUpdateDeviceInfo(restored);
    }
}
