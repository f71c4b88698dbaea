/*
 * Drives the plug setup and Wi-Fi change screens through their views while scanShows sets what the
 * phone's Wi-Fi scan returns. Every wait goes through await, which advances the main looper in 100
 * ms steps, and every click goes through click, which idles the looper first. addPlug picks a
 * plug's access point, chooses the home network, enters its password and reads the screen's
 * result; changeWifi moves the plug behind SmartPlug-0001 onto a chosen network. The tests that
 * add plugs or move a plug undo their change in finally blocks, either unprovisioning the added
 * plugs or moving the plug back to HomeWiFi.
 */
package com.galdador.aopiot.easysetuplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.aopiot.easysetuplite.changewifi.ChangeWifiActivity;
import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.AopIotDeviceStateApi;
import com.galdador.aopiot.sdk.impl.AopIotDeviceStateApiImpl;
import com.galdador.smartplug.R;
import com.galdador.smartplug.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adding plugs and moving one to another network, against the stand-in's plugs (their Wi-Fi
 * networks and passwords: stubs/cloud/README.md). The test is the phone's host: it sets what the
 * Wi-Fi scan shows; Robolectric's WifiManager joins a network when asked.
 */
@RunWith(RobolectricTestRunner.class)
public class EasySetupTest {
    /**
     * The Robolectric application, used both as the context for intents and as the source of the
     * shadowed system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void addsPlugsThatGetTheDefaultNameAndAreTheUsersDevices() {
        AopIotBeingManagementApi api = StandIn.signIn(app);
        scanShows("HomeWiFi", "SmartPlug-0002", "SmartPlug-0003");
        try {
            // The first add goes through the network list and a wrong password; the second expects
            // the password that worked the first time to be filled in already.
            String first = addPlug(start("Desk lamp"), "SmartPlug-0002", true).getStringExtra("extra_device_being_id");
            String second = addPlug(start("Kettle"), "SmartPlug-0003", false).getStringExtra("extra_device_being_id");

            assertTrue(api.aopIotCloudGetDeviceList().contains(first));
            assertTrue(api.aopIotCloudGetDeviceList().contains(second));
            assertEquals("Desk lamp", api.aopIotCloudGetDeviceInfo(first).displayName);
            // The plug behind access point SmartPlug-0003 reports serial GSP-0003, and this serial
            // is what the cleanup below matches on.
            assertEquals("GSP-0003", api.aopIotCloudGetDeviceInfo(second).serialNumber);
            assertEquals("Kettle", api.aopIotCloudGetDeviceInfo(second).displayName);
        } finally {
            // Removes every device whose serial is GSP-0002 or GSP-0003, even if an assertion
            // failed, so the next run finds these plugs free to add.
            for (String id : new ArrayList<>(api.aopIotCloudGetDeviceList())) {
                if (api.aopIotCloudGetDeviceInfo(id).serialNumber.matches("GSP-000[23]")) {
                    api.aopIotCloudUnprovisionDevice(id);
                }
            }
        }
    }

    @Test
    public void plugThatDoesNotAnswerOnItsAccessPointCannotBeConnected() {
        scanShows("SmartPlug-0001"); // set up already: its access point is off
        EasySetupActivity activity = Robolectric.buildActivity(EasySetupActivity.class).setup().get();
        clickPlug(activity, "SmartPlug-0001");

        await("the failure", () -> message() != null);
        // The test compares the whole dialog text, code included, exactly as the screen shows it.
        assertEquals("Could not connect to SmartPlug-0001. (012)", message());
    }

    @Test
    public void changeWifiMovesThePlugToAnotherNetwork() {
        StandIn.signIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The state callback can run on a thread other than the one that reads this list in await,
        // hence a thread-safe list.
        List<String> states = new CopyOnWriteArrayList<>();
        AopIotDeviceStateApi deviceState = new AopIotDeviceStateApiImpl(app);
        deviceState.aopIotDeviceStateRegisterCb(StandIn.recordStates(states));
        try {
            changeWifi("OfficeWiFi", "office-pass-2");

            // Connects on its own thread while await keeps the main looper running on the test
            // thread.
            new Thread(() -> deviceState.aopIotDeviceStateConnect(StandIn.PLUG)).start();
            // Only the latest reported state counts, and it has to name OfficeWiFi as the plug's
            // SSID.
            await("the plug's state on the new network", () -> !states.isEmpty()
                    && states.get(states.size() - 1).contains("\"WifiSSID\":\"OfficeWiFi\""));
        } finally {
            // Puts the plug back on HomeWiFi with its password, even after a failure, for the
            // other tests that expect it there.
            changeWifi("HomeWiFi", "home-pass-1");
        }
    }

    /**
     * The default name given here is what the added plug is expected to be called in the cloud.
     */
    private Intent start(String defaultName) {
        return new Intent(app, EasySetupActivity.class).putExtra("extra_default_device_name", defaultName);
    }

    /**
     * Adds the plug from the access point the scan shows on the screen started with this intent;
     * returns the screen's result.
     */
    public static Intent addPlug(Intent start, String accessPoint, boolean firstTime) {
        // setup() takes the activity through create, start and resume, so its plug list is already
        // live when clickPlug looks at it.
        ActivityController<EasySetupActivity> controller = Robolectric.buildActivity(EasySetupActivity.class, start).setup();
        EasySetupActivity activity = controller.get();
        clickPlug(activity, accessPoint);

        // The Wi-Fi SSID field only exists once the screen has moved on from the plug list to the
        // network step.
        await("the plug's Wi-Fi networks", () -> activity.findViewById(R.id.wifi_ssid) != null);
        EditText password = activity.findViewById(R.id.wifi_password);
        if (firstTime) {
            // Opens the list of networks the plug can see; an open network is expected to be left
            // out, which leaves 2 entries.
            click(activity.findViewById(R.id.wifi_list));
            await("the network list", () -> activity.findViewById(R.id.list) != null);
            ListView networks = activity.findViewById(R.id.list);
            assertEquals(2, networks.getAdapter().getCount()); // CafeGuest is open: left out
            View home = networks.getAdapter().getView(0, null, networks);
            assertEquals("HomeWiFi", ((TextView) home.findViewById(R.id.title)).getText().toString());
            // Selects HomeWiFi, at index 0, as a user tap on that row would.
            networks.performItemClick(home, 0, 0);
            await("the password step", () -> activity.findViewById(R.id.wifi_password) != null);
            password = activity.findViewById(R.id.wifi_password);
            // Tries a wrong password first, so the error dialog path is covered before the correct
            // one.
            password.setText("wrong-pass");
            click(activity.findViewById(R.id.connect_btn));
            await("the wrong password", () -> message() != null);
            assertEquals("The Wi-Fi password is wrong.", message());
            // The dialog is dismissed so that message() returns null again and cannot satisfy a
            // later wait with this stale text.
            ShadowDialog.getLatestDialog().dismiss();
            password.setText("home-pass-1");
        } else {
            assertEquals("home-pass-1", password.getText().toString()); // the password that worked
        }
        assertEquals("HomeWiFi", ((EditText) activity.findViewById(R.id.wifi_ssid)).getText().toString());
        click(activity.findViewById(R.id.connect_btn));

        await("the plug paired", () -> activity.findViewById(R.id.finish_page_btn) != null);
        click(activity.findViewById(R.id.finish_page_btn));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result intent is read first, because destroying the activity ends it.
        controller.destroy();
        return result;
    }

    private static void clickPlug(EasySetupActivity activity, String name) {
        ListView plugs = activity.findViewById(R.id.device_list);
        // The scan results reach the adapter asynchronously, so the test waits until a row with
        // this name appears before looking up its position.
        await(name + " in the list", () -> position(plugs.getAdapter(), name) >= 0);
        int position = position(plugs.getAdapter(), name);
        // Clicks the row's next view, not the row itself, and builds the row view from the adapter
        // so it works whether or not the list has laid it out.
        click(plugs.getAdapter().getView(position, null, plugs).findViewById(R.id.next));
    }

    private void changeWifi(String ssid, String password) {
        // Always targets the plug at access point SmartPlug-0001, the same plug that
        // changeWifiMovesThePlugToAnotherNetwork watches by state.
        Intent intent = new Intent(app, ChangeWifiActivity.class).putExtra("extra_device_ap_ssid", "SmartPlug-0001");
        ActivityController<ChangeWifiActivity> controller = Robolectric.buildActivity(ChangeWifiActivity.class, intent).setup();
        ChangeWifiActivity activity = controller.get();
        EditText ssidField = activity.findViewById(R.id.wifi_ssid);
        // The SSID field being filled shows that the plug's current network has been loaded, so
        // the network list can be opened.
        await("the plug's networks", () -> ssidField.getText().length() > 0);
        click(activity.findViewById(R.id.wifi_list));
        ListView networks = activity.findViewById(R.id.list);
        // Relies on the list order the plug reports: HomeWiFi at 0, and the other network, here
        // OfficeWiFi, at 1.
        int position = ssid.equals("HomeWiFi") ? 0 : 1;
        networks.performItemClick(networks.getAdapter().getView(position, null, networks), position, position);
        assertEquals(ssid, ssidField.getText().toString());
        ((EditText) activity.findViewById(R.id.wifi_password)).setText(password);
        click(activity.findViewById(R.id.connect_btn));

        // The screen finishes only once the plug has answered; its result then names the new SSID.
        await("the plug on " + ssid, activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ssid, shadowOf(activity).getResultIntent().getStringExtra("extra_wifi_ssid"));
        controller.destroy();
    }

    /** What the phone's Wi-Fi scan shows: plugs' access points are open. */
    public static void scanShows(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            // Each entry gets a distinct BSSID from its index, so three SSIDs give addresses
            // ending in 0, 1 and 2.
            r.BSSID = "02:00:00:00:00:0" + results.size();
            // Plugs' access points are marked open, with ESS only, while any other network is
            // marked WPA2-protected.
            r.capabilities = ssid.startsWith("SmartPlug-") ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
            r.level = -50;
            results.add(r);
        }
        // Replaces whatever the shadow WifiManager returned before, so each call describes the
        // whole scan.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(results);
    }

    /** Clicks once the main looper is idle (ButterKnife takes one click per looper turn). */
    private static void click(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.performClick();
    }

    private static int position(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are read by their name field; -1 means the plug is not listed yet.
            if (name.equals(((EasySetupHelper.IotDeviceInfo) adapter.getItem(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    /** The message of the dialog on screen, or null. */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog, when it is no longer showing, or when it has no
        // standard message view.
        TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /** Runs the main looper, its clock moving on with the real one, until the condition holds. */
    private static void await(String what, Callable<Boolean> condition) {
        // Allows 60 s in all; each poll first moves the main looper's clock on by 100 ms and runs
        // what became due.
        StandIn.waitFor(what, 60000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }
}
