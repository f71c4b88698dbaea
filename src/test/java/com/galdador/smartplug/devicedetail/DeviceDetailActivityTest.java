/*
 * Robolectric tests of DeviceDetailActivity that edit each setting of a plug through its dialogs
 * and check the result in the cloud record, in the state the plug reports, and in the settings
 * list. The first test captures the record and the plug state before editing, and its finally
 * block writes both back through Devices.restore and remote commands. The second test adds a plug
 * for a new user through the set-up screens, removes it, and checks the result the screen returns.
 * Both tests drive every dialog step through confirm(), which taps OK and then waits until no
 * progress dialog is showing.
 */
package com.galdador.smartplug.devicedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galdador.aopiot.easysetuplite.EasySetupActivity;
import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.smartplug.R;
import com.galdador.smartplug.Screens;
import com.galdador.smartplug.StandIn;
import com.galdador.smartplug.data.DeviceInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 17: the device settings change the plug's cloud record and, by remote commands, the plug. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailActivityTest {
    /**
     * Setting keys in the order that settings() joins them, so any expected string built with "|"
     * must follow this order.
     */
    private static final String[] PLUG_SETTINGS = {"DisplayName", "Timezone", "StandbyPwrLimit", "PwrOnNotify",
            "PwrOffNotify", "OntimeNotify", "OntimeLimit"};
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsReachTheCloudRecordAndThePlug() throws Exception {
        // The record and the plug's state are captured before any edit, so the finally block can
        // put both back.
        AopIotBeingManagementApi api = StandIn.signIn(app);
        AopIotBeingManagementApi.DeviceInfo record = api.aopIotCloudGetDeviceInfo(StandIn.PLUG);
        JSONObject plug = Devices.plugState(app, StandIn.PLUG, s -> true);
        try {
            // As the dashboard's monthly-target reminder opens it: the target dialog comes first.
            RecyclerView list = Devices.openSettings(app, StandIn.PLUG, 119.6f).get().findViewById(R.id.list_view);
            assertEquals("120", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editor)).getText().toString());
            confirm();
            // A name given as the network drops fails at once and is not kept.
            Devices.tap(list, "Name");
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editor)).setText("Offline lamp");
            ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = network.getActiveNetworkInfo();
            // With no active network the name change fails before any request, and the row must
            // keep its old value.
            shadowOf(network).setActiveNetworkInfo(null);
            confirm();
            shadowOf(network).setActiveNetworkInfo(active);
            assertFalse(Devices.rows(list).contains("Name | Offline lamp"));
            edit(list, "Name", "Desk lamp");
            Devices.tap(list, "Type");
            ListView types = (ListView) dialogView();
            // Position 1 is stored as type 2 in the cloud record, as the assertion below expects.
            types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1); // TV
            confirm();
            edit(list, "Brand", "Acme");
            edit(list, "Model", "TV-9");
            Devices.tap(list, "Time zone");
            ListView zones = (ListView) dialogView();
            // The zone rows are labelled "Tokyo-…", and the choice is stored as Asia/Tokyo.
            for (int i = 0; i < zones.getAdapter().getCount(); i++) {
                View row = zones.getAdapter().getView(i, null, zones);
                if (((TextView) row.findViewById(R.id.text)).getText().toString().startsWith("Tokyo-")) {
                    ((RadioButton) row.findViewById(R.id.radioBtn)).setChecked(true);
                }
            }
            confirm();
            edit(list, "Standby threshold", "3.5");
            Devices.tap(list, "Power On");
            // These rows switch on a tap with no dialog, so only the progress wait is needed.
            settle();
            Devices.tap(list, "Power Off");
            settle();
            pickHours(list, 8);

            List<String> rows = Devices.rows(list);
            for (String shown : new String[] {"Name | Desk lamp", "Type | " + app.getString(R.string.icon_tv),
                    "Monthly usage target | 120 kWh", "Brand | Acme", "Model | TV-9", "Time zone | Tokyo",
                    "Standby threshold | 3.5 W", "Power On | [on]", "Power Off | [on]",
                    "Notify when on longer than | 8 hours"}) {
                assertTrue(shown + " in " + rows, rows.contains(shown));
            }
            DeviceInfo stored = new DeviceInfo().parse(api.aopIotCloudGetDeviceInfo(StandIn.PLUG));
            // Every stored field is checked at once, in one joined string.
            assertEquals("Desk lamp 2 120 Acme TV-9 Asia/Tokyo", stored.displayName + " " + stored.dotType + " "
                    + stored.monthlyUsageTarget + " " + stored.dotBrand + " " + stored.dotModel + " " + stored.timezone);
            String[] want = {"Desk lamp", "Asia/Tokyo", "3.5 W", "On", "On", "On", "8"};
            // The expected values follow PLUG_SETTINGS: name, zone, standby limit with its unit,
            // the three notices, then the limit of 8 hours.
            Devices.plugState(app, StandIn.PLUG, s -> settings(s).equals(String.join("|", want)));

            // Zero hours turns the on-time notice off: the row reads "Off", and so does the plug's
            // OntimeNotify.
            pickHours(list, 0); // off
            assertTrue(Devices.rows(list).contains("Notify when on longer than | Off"));
            Devices.plugState(app, StandIn.PLUG, s -> s.optString("OntimeNotify").equals("Off"));
        } finally {
            Devices.restore(api, record);
            // The plug's own settings are sent back with the captured values. The notice flags go
            // as one lowercased string, such as "power_on=on;power_off=off;ontime=on".
            Devices.command(StandIn.PLUG, "UpdateDispName", plug.getString("DisplayName"));
            Devices.command(StandIn.PLUG, "UpdateTimezone", new JSONObject().put("timezone", plug.getString("Timezone")).toString());
            Devices.command(StandIn.PLUG, "SetStandbyLimit", plug.getString("StandbyPwrLimit"));
            Devices.command(StandIn.PLUG, "SetDevOnLimit", plug.getString("OntimeLimit"));
            Devices.command(StandIn.PLUG, "SetNotifsStatus", ("power_on=" + plug.getString("PwrOnNotify") + ";power_off="
                    + plug.getString("PwrOffNotify") + ";ontime=" + plug.getString("OntimeNotify")).toLowerCase());
            // Restoring ends only when the reported settings equal the captured ones in every key.
            Devices.plugState(app, StandIn.PLUG, s -> settings(s).equals(settings(plug)));
        }
    }

    @Test
    public void removedPlugLeavesTheCloud() throws Exception {
        Screens.signUpAndSignIn(app);
        AopIotBeingManagementApi api = new AopIotBeingManagementApiImpl(app);
        String plug = addPlug("SmartPlug-0002", "Hall plug");
        try {
            // A target of -1 opens the screen without the target dialog that the first test
            // expects.
            ActivityController<DeviceDetailActivity> screen = Devices.openSettings(app, plug, -1);

            Devices.tap(screen.get().findViewById(R.id.list_view), "Remove this plug");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            await("the plug removed", () -> screen.get().isFinishing());
            // The result tells the caller that the plug was removed and gives its name for the
            // removal message.
            assertEquals(DeviceDetailActivity.RESULT_REMOVE_DEVICE, shadowOf(screen.get()).getResultCode());
            assertEquals("Hall plug", shadowOf(screen.get()).getResultIntent().getStringExtra("extra_device_name"));
            assertFalse(api.aopIotCloudGetDeviceList().contains(plug));
        } finally {
            // Unprovisions only when the removal did not happen, so a failed test does not leave
            // the plug bound to this user.
            if (api.aopIotCloudGetDeviceList().contains(plug)) {
                api.aopIotCloudUnprovisionDevice(plug); // the plug awaits set-up again for the other tests
            }
        }
    }

    private static String settings(JSONObject plugState) {
        List<String> values = new ArrayList<>();
        for (String key : PLUG_SETTINGS) {
            // optString keeps each key's position even when the state lacks that key, so the
            // joined strings stay comparable.
            values.add(plugState.optString(key));
        }
        return String.join("|", values);
    }

    /** Adds the plug whose access point the Wi-Fi scan shows, on HomeWiFi; returns its device id. */
    private String addPlug(String accessPoint, String name) {
        List<ScanResult> scan = new ArrayList<>();
        // Two scan results: the home network, secured with WPA2, and the plug's open access point.
        // Their BSSIDs end in 0 and 1.
        for (String ssid : new String[] {"HomeWiFi", accessPoint}) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            r.BSSID = "02:00:00:00:00:0" + scan.size();
            r.capabilities = ssid.equals(accessPoint) ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
            scan.add(r);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
        // The name given here is the default name the set-up screen offers, and it becomes the
        // plug's name.
        Intent intent = new Intent(app, EasySetupActivity.class).putExtra("extra_default_device_name", name);
        ActivityController<EasySetupActivity> setup = Robolectric.buildActivity(EasySetupActivity.class, intent).setup();
        EasySetupActivity activity = setup.get();
        ListView plugs = activity.findViewById(R.id.device_list);
        await(accessPoint + " found", () -> plugs.getAdapter().getCount() > 0);
        // Picks the first plug in the list, which is the one access point that the scan shows.
        click(plugs.getAdapter().getView(0, null, plugs).findViewById(R.id.next));
        await("the plug's Wi-Fi networks", () -> activity.findViewById(R.id.wifi_ssid) != null);
        ((EditText) activity.findViewById(R.id.wifi_password)).setText("home-pass-1");
        click(activity.findViewById(R.id.connect_btn));
        await("the plug paired", () -> activity.findViewById(R.id.finish_page_btn) != null);
        click(activity.findViewById(R.id.finish_page_btn));
        // The set-up result holds the new plug's device id, which the caller uses and later
        // unprovisions.
        String id = shadowOf(activity).getResultIntent().getStringExtra("extra_device_being_id");
        setup.destroy();
        return id;
    }

    private static void click(View view) {
        // Runs any work queued on the main looper first, so the click reaches views that are up to
        // date.
        shadowOf(Looper.getMainLooper()).idle();
        view.performClick();
    }

    /** Waits while the main looper's clock goes on with the real one (set-up and removal wait on it). */
    private static void await(String what, Callable<Boolean> condition) {
        // Each check moves the main looper on by 100 ms before testing, for up to 60 seconds of
        // real time.
        StandIn.waitFor(what, 60000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    private static void edit(RecyclerView list, String row, String text) {
        Devices.tap(list, row);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editor)).setText(text);
        confirm();
    }

    private static void pickHours(RecyclerView list, int hours) {
        Devices.tap(list, "Notify when on longer than");
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.number_picker)).setValue(hours);
        confirm();
    }

    /** The view a dialog on screen was given. */
    private static View dialogView() {
        // The first child of the appcompat custom frame, which is the view set on the dialog.
        return ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
    }

    /** OK on the dialog on screen, then waits for what it started to be done. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void settle() {
        // A showing ProgressDialog marks a request still in flight. This waits up to 30 seconds
        // for none to be showing.
        StandIn.waitFor("the setting done", 30000, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof ProgressDialog && d.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }
}
