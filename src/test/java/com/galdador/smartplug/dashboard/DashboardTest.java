/*
 * Robolectric tests that drive DashboardActivity for a user signed in through StandIn and check
 * its screens against the plug records that the same backend reports. Each test builds its own
 * activity, waits for the pager to create the plug pages, and reads them through the reflective
 * page() helper. The plug() helper reads or changes the seeded plug over HTTP, so a test can
 * switch, unplug or press it behind the app's back. Tests that change the seeded plug put it back
 * in a finally block, because later tests expect it online and in its starting state.
 */
package com.galdador.smartplug.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galdador.aopiot.easysetuplite.EasySetupActivity;
import com.galdador.aopiot.easysetuplite.EasySetupTest;
import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.AopIotTsApi;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.aopiot.sdk.impl.AopIotTsApiImpl;
import com.galdador.smartplug.R;
import com.galdador.smartplug.Screens;
import com.galdador.smartplug.StandIn;
import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.data.SyncService;
import com.galdador.smartplug.devicedetail.DeviceDetailActivity;
import com.galdador.smartplug.devicedetail.Devices;
import com.galdador.smartplug.energysaving.EnergySavingActivity;
import com.galdador.smartplug.historical.HistoricalActivity;
import com.galdador.smartplug.schedule.ScheduleTimerActivity;
import com.github.mikephil.charting.charts.BarChart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The dashboard against the stand-in: its plugs, switching, live state, the month's use, settings. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * The Robolectric application, shared by the sign-in calls, the SDK clients and the assertions
     * on string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachPlugOfTheUserHasItsTabAndPage() {
        // The expected names come from the SDK's device list in its own order, and tab i is
        // compared with name i, so the tabs must keep that order.
        AopIotBeingManagementApi api = StandIn.signIn(context);
        List<String> names = new ArrayList<>();
        for (String id : api.aopIotCloudGetDeviceList()) {
            names.add(api.aopIotCloudGetDeviceInfo(id).displayName);
        }
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.deviceTab);

        // Tabs are filled in after the device list loads, so the count is awaited before any tab
        // is read.
        Screens.await("a tab per plug", () -> tabs.getTabCount() == names.size());
        for (int i = 0; i < names.size(); i++) {
            assertEquals(names.get(i), ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.text_title)).getText());
        }
        // With at least one plug, the empty-device view must be gone rather than just hidden
        // behind the tabs.
        assertEquals(View.GONE, activity.findViewById(R.id.wrapper_empty_device).getVisibility());
        // page() returns null until the adapter has its page map, so the page is awaited and not
        // read at once.
        Screens.await("the plug's page", () -> page(activity, StandIn.PLUG) != null);
    }

    @Test
    public void switchingThePlugChangesItOnTheStandInAndOnScreenAndAPlugThatDoesNotAnswerFails() throws Exception {
        StandIn.signIn(context);
        // The seeded plug's state is read only after the page shows it online, so wasOn matches
        // what the screen started with.
        View page = startWithSeededPlugOnline();
        boolean wasOn = plug(null).getBoolean("on");
        try {
            // Toggles to the opposite state and then back. For wasOn=false the first pass expects
            // on=true with img_switch_on and the second expects off, so the plug ends as it began.
            for (boolean on : new boolean[] {!wasOn, wasOn}) {
                Screens.click(page.findViewById(R.id.button_switch));
                // The condition also waits for the button to be enabled again, so the next click
                // is not made while a switch is still pending.
                Screens.await("the plug switched " + (on ? "on" : "off"), () -> plug(null).getBoolean("on") == on
                        && switchImage(page) == (on ? R.drawable.img_switch_on : R.drawable.img_switch_off)
                        && page.findViewById(R.id.button_switch).isEnabled());
            }

            // The POST leaves the plug unable to answer commands, which the page shows as offline.
            plug("unplug");
            Screens.await("the plug offline", () -> page.findViewById(R.id.text_offline).isShown());
            Screens.click(page.findViewById(R.id.button_switch));
            // The progress indicator shows at once after the click, while the command waits for an
            // answer that never comes.
            assertEquals(View.VISIBLE, page.findViewById(R.id.progress_switch).getVisibility());
            // Advancing the main looper by 31 seconds of simulated time lets the pending switch
            // time out. The checks that follow expect the old image, an enabled button, the
            // offline toast and an unchanged plug state.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

            assertEquals(wasOn ? R.drawable.img_switch_on : R.drawable.img_switch_off, switchImage(page));
            assertTrue(page.findViewById(R.id.button_switch).isEnabled());
            assertEquals(context.getString(R.string.device_offline_desc, "Smart plug-0001", "Smart plug-0001"),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(wasOn, plug(null).getBoolean("on"));
        } finally {
            // Plugging back in happens even when an assertion fails, so later tests find the plug
            // online.
            plug("plugIn");
        }
        Screens.await("the plug back online", () -> !page.findViewById(R.id.text_offline).isShown());
    }

    @Test
    public void livePowerAndOfflineStateFollowThePlug() throws Exception {
        StandIn.signIn(context);
        View page = startWithSeededPlugOnline();
        DashboardActivity activity = (DashboardActivity) page.getContext();
        // Each online plug's page, the one not selected too, drops "Offline" once its power shows.
        for (String id : new String[] {StandIn.PLUG, "d_1003"}) {
            View shown = page(activity, id).getView();
            // The pattern needs text such as "12.3W, 0.1A": some characters, "W, ", some
            // characters, then "A".
            Screens.await("the power of " + id, () -> page(activity, id).getDevice().isOnline
                    && ((TextView) shown.findViewById(R.id.text_power_info)).getText().toString().matches(".+W, .+A"));
            assertFalse(shown.findViewById(R.id.text_offline).isShown());
        }

        try {
            plug("unplug");
            // Offline must show the text and the mask together and hide the power line, not just
            // set a flag.
            Screens.await("the plug offline", () -> page.findViewById(R.id.text_offline).isShown()
                    && page.findViewById(R.id.mask_offline).isShown() && !page.findViewById(R.id.text_power_info).isShown());
        } finally {
            plug("plugIn");
        }
        Screens.await("the plug online", () -> !page.findViewById(R.id.text_offline).isShown()
                && !page.findViewById(R.id.mask_offline).isShown());
    }

    @Test
    public void aPlugOffWhenTheAppOpensShowsOnlineAndSwitchesOnWithoutOffline() throws Exception {
        StandIn.signIn(context);
        // The plug is switched off before the activity starts, so the app's first reading is an
        // off plug rather than a switch made while it watches.
        pressButtonUntil(false);
        try {
            View page = startWithSeededPlugOnline();
            // An off plug still counts as online: its state is DEVICE_STATE_OFF, and the offline
            // text and state text both stay hidden.
            assertEquals(DeviceInfo.DEVICE_STATE_OFF, page((DashboardActivity) page.getContext(), StandIn.PLUG).getDevice().state);
            assertFalse(page.findViewById(R.id.text_offline).isShown());
            assertFalse(page.findViewById(R.id.text_state).isShown());
            assertTrue(page.findViewById(R.id.button_energy_saving).isEnabled());

            Screens.click(page.findViewById(R.id.button_switch));
            // After switching on, the state text and a power reading of the "W, A" form must
            // appear, with no offline text in between.
            Screens.await("the plug on with its state and power", () -> plug(null).getBoolean("on")
                    && page.findViewById(R.id.text_state).isShown()
                    && page.findViewById(R.id.text_power_info).isShown()
                    && ((TextView) page.findViewById(R.id.text_power_info)).getText().toString().matches(".+W, .+A"));
            assertFalse(page.findViewById(R.id.text_offline).isShown());
        } finally {
            // Switches the plug back on whatever the outcome, since the other tests start from an
            // online plug that is on.
            pressButtonUntil(true);
        }
    }

    @Test
    public void historySyncShowsTheMonthsEnergyPriceAndChart() throws Exception {
        StandIn.signIn(context);
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Screens.await("the plug's page", () -> page(activity, StandIn.PLUG) != null);
        View page = page(activity, StandIn.PLUG).getView();
        TextView shown = page.findViewById(R.id.text_info_current);
        BarChart chart = page.findViewById(R.id.chart);
        // The expected month total comes straight from the time series, read before the sync runs,
        // and is independent of what the app stores.
        float kwh = monthKwh();
        Screens.runStartedServices();
        // A bar for each day of the month so far, and their sum.
        Screens.await("the synced month", () -> chart.getData() != null
                && chart.getData().getDataSetByIndex(0).getValues().size() == Calendar.getInstance().get(Calendar.DATE)
                && Math.abs(Float.parseFloat(shown.getText().toString()) - kwh) < 0.1f);

        // Row 2 of the settings list is the electricity pricing row, following the key order
        // checked in settingsRowsListsItsRows.
        Screens.click(Screens.settingsRows(activity).getChildAt(2));
        // The price dialog, also when the firmware prompt came up over it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(shownDialog -> shownDialog.isShowing() && shownDialog.findViewById(R.id.editor) != null).findFirst().get();
        ((EditText) dialog.findViewById(R.id.editor)).setText("0.5");
        // A price of 0.5 per kWh makes the current-use panel show cost once it is toggled.
        Screens.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // Goes back to the dashboard tab, since the price was set on the settings tab.
        selectTab(activity, 0);
        // Tapping the current-use panel switches it from energy to cost, so 10 kWh would read 5
        // with the unit "$".
        Screens.click(page.findViewById(R.id.wrapper_current_info));

        assertEquals("$", ((TextView) page.findViewById(R.id.text_unit_current)).getText().toString());
        assertEquals(kwh * 0.5f, Float.parseFloat(shown.getText().toString()), 0.1f);
    }

    @Test
    public void historySyncStoppedDuringItsPassStartsNoOtherPass() {
        StandIn.signIn(context);
        Intent start = new Intent(context, SyncService.class).putExtra(SyncService.EXTRA_ACTION, SyncService.ACTION_START_SYNC);
        // Start id 1 starts a sync pass, and the stop command that follows uses start id 2 on the
        // same service.
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
        // As the dashboard pauses while the pass runs.
        service.withIntent(new Intent(start).putExtra(SyncService.EXTRA_ACTION, SyncService.ACTION_STOP_SYNC)).startCommand(0, 2);
        // Waits up to 30 seconds of real time for the pass's thread to end after the stop.
        StandIn.waitFor("the pass to end", 30000, () -> !syncRunning());

        // Six minutes of simulated main-looper time would run any follow-up pass the service had
        // posted, so no sync thread may appear afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertFalse(syncRunning());
    }

    @Test
    public void eachScreenOfAPlugOpensWithTheExtrasItReads() throws Exception {
        StandIn.signIn(context);
        View page = startWithSeededPlugOnline();
        DashboardActivity activity = (DashboardActivity) page.getContext();
        DeviceInfo plug = page(activity, StandIn.PLUG).getDevice();
        // The default name for a new plug is based on the tab count: with three tabs the expected
        // name is "Smart plug-4".
        int plugs = ((TabLayout) activity.findViewById(R.id.deviceTab)).getTabCount();

        assertEquals(Arrays.asList("Smart plug-" + (plugs + 1)), extras(open(activity.findViewById(R.id.btn_add),
                EasySetupActivity.class), EasySetupActivity.EXTRA_DEFAULT_DEVICE_NAME));
        // The values are listed in the order of the keys passed to extras(). Connect status is
        // true because the page was awaited online.
        assertEquals(Arrays.asList(plug.deviceBeingId, plug.SSID, plug.macAddress, plug.firmwareVersion, true),
                extras(open(page.findViewById(R.id.wrapper_setting), DeviceDetailActivity.class),
                        DeviceDetailActivity.EXTRA_DEVICE_ID, DeviceDetailActivity.EXTRA_DEVICE_WIFI_SSID,
                        DeviceDetailActivity.EXTRA_DEVICE_WIFI_MAC, DeviceDetailActivity.EXTRA_DEVICE_FIRMWARE_VERSION,
                        DeviceDetailActivity.EXTRA_DEVICE_CONNECT_STATUS));
        assertEquals(Arrays.asList(plug.deviceBeingId, plug.displayName, plug.timezone),
                extras(open(page.findViewById(R.id.wrapper_timer), ScheduleTimerActivity.class),
                        ScheduleTimerActivity.KEY_DEVICE_BEING_ID, ScheduleTimerActivity.KEY_DEVICE_DISPLAY_NAME,
                        ScheduleTimerActivity.KEY_DEVICE_TIME_ZONE_ID));
        assertEquals(Arrays.asList(plug.deviceBeingId),
                extras(open(page.findViewById(R.id.chart), HistoricalActivity.class), HistoricalActivity.EXTRA_DEVICE_ID));
        // Only the target class is checked for the energy-saving screen, with no extras.
        open(page.findViewById(R.id.button_energy_saving), EnergySavingActivity.class);
    }

    @Test
    public void userWithoutPlugsSetsOneUpFromTheEmptyViewAndSeesItsTabUntilItIsRemoved() throws Exception {
        // A freshly signed-up user owns no plugs, so the empty view is what the dashboard shows
        // first.
        Screens.signUpAndSignIn(context);
        AopIotBeingManagementApi api = new AopIotBeingManagementApiImpl(context);
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = dashboard.get();
        TabLayout tabs = activity.findViewById(R.id.deviceTab);
        Screens.await("the empty view", () -> activity.findViewById(R.id.wrapper_empty_device).isShown());
        // Makes the Wi-Fi scan list the home network and the plug's access point, which the set-up
        // flow then offers.
        EasySetupTest.scanShows("HomeWiFi", "SmartPlug-0002");
        try {
            Intent setUp = open(activity.findViewById(R.id.wrapper_empty_device), EasySetupActivity.class);
            // The dashboard is paused and stopped while the set-up screen runs, as when leaving
            // it.
            dashboard.pause().stop();
            Intent added = EasySetupTest.addPlug(setUp, "SmartPlug-0002", true);
            // Screens.back delivers the set-up result to the dashboard, which then adds the new
            // plug's tab.
            Screens.back(dashboard, setUp, Activity.RESULT_OK, added);
            String id = added.getStringExtra(EasySetupActivity.EXTRA_DEVICE_BEING_ID);
            Screens.await("the new plug's tab", () -> tabs.getTabCount() == 1 && page(activity, id) != null);
            // With no plugs before, the default name is "Smart plug-" followed by 0 + 1.
            assertEquals("Smart plug-1", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.text_title)).getText());

            Intent settings = open(page(activity, id).getView().findViewById(R.id.wrapper_setting), DeviceDetailActivity.class);
            dashboard.pause().stop();
            // The detail screen is built from the exact intent the dashboard started, so it reads
            // the extras the dashboard passed.
            DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class, settings).setup().get();
            Devices.tap(detail.findViewById(R.id.list_view), "Remove this plug");
            Screens.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            Screens.await("the plug removed", detail::isFinishing);
            // The detail screen's result code and intent are handed back to the dashboard, which
            // removes the tab and shows the removal toast.
            Screens.back(dashboard, settings, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
            Screens.await("the tab gone", () -> tabs.getTabCount() == 0 && activity.findViewById(R.id.wrapper_empty_device).isShown());
            assertEquals(context.getString(R.string.remove_device_successful, "Smart plug-1"), ShadowToast.getTextOfLatestToast());
        } finally {
            // The device list is copied before unprovisioning, so the loop does not walk a list
            // that removal may change. This leaves the user with no plugs even when the test
            // failed midway.
            for (String id : new ArrayList<>(api.aopIotCloudGetDeviceList())) {
                api.aopIotCloudUnprovisionDevice(id);
            }
        }
    }

    @Test
    public void settingsTabListsItsRows() {
        StandIn.signIn(context);
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Tab index 1 of main_tab is the settings tab.
        selectTab(activity, 1);
        RecyclerView rows = activity.findViewById(R.id.list_view);
        // Exactly seven rows, with the user's name in row 0 once the account has loaded.
        Screens.await("the user's name", () -> rows.getChildCount() == 7
                && "Demo User".equals(((TextView) rows.getChildAt(0).findViewById(R.id.text_value)).getText().toString()));

        int[] keys = {R.string.account, R.string.family_sharing, R.string.electricity_pricing, R.string.history,
                R.string.contact_us, R.string.help, R.string.app_version};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(context.getString(keys[i]), ((TextView) rows.getChildAt(i).findViewById(R.id.text_key)).getText());
        }
        // Row 6 is the app version row, whose value is "1.0".
        assertEquals("1.0", ((TextView) rows.getChildAt(6).findViewById(R.id.text_value)).getText().toString());
    }

    /** The page of the seeded plug once its state and connection came in. */
    private View startWithSeededPlugOnline() throws Exception {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // A non-negative state together with isOnline means both the state and the connection have
        // been received. Until then the page may exist without them.
        Screens.await("the plug's page online", () -> page(activity, StandIn.PLUG) != null
                && page(activity, StandIn.PLUG).getDevice().isOnline && page(activity, StandIn.PLUG).getDevice().state >= 0);
        return page(activity, StandIn.PLUG).getView();
    }

    private static boolean syncRunning() {
        // Detects a sync pass by looking for a live thread whose class name ends with
        // SyncService$SyncThread, so renaming that nested class breaks this check.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getClass().getName().endsWith("SyncService$SyncThread"));
    }

    /** Taps the view and returns the intent of the screen it started, checked to be of the given class. */
    private static Intent open(View view, Class<? extends Activity> screen) {
        Screens.click(view);
        // Takes the oldest started intent not yet read, so intents left by earlier clicks in the
        // same test would be read here first.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Values come back in the order of the keys, so a test can compare them with one list.
     */
    private static List<Object> extras(Intent intent, String... keys) {
        List<Object> values = new ArrayList<>();
        for (String key : keys) {
            values.add(intent.getExtras().get(key));
        }
        return values;
    }

    private static void selectTab(DashboardActivity activity, int index) {
        ((TabLayout) activity.findViewById(R.id.main_tab)).getTabAt(index).select();
        // Gives the tab switch 500 ms to finish before the caller reads its views.
        Screens.runFor(500);
    }

    private static int switchImage(View page) {
        // The id of the drawable resource the button's background was created from, compared with
        // img_switch_on and img_switch_off.
        return shadowOf(page.findViewById(R.id.button_switch).getBackground()).getCreatedFromResId();
    }

    /** The page of a plug, once the pager made it. */
    private static DevicePage page(DashboardActivity activity, String deviceBeingId) throws Exception {
        // Only the first DashboardFragment is searched. It returns null when there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DashboardFragment) {
                // Reads the private mDevicePageAdapter and mMapDevicePages fields and the private
                // getDevicePageById method by reflection, so renaming any of them breaks this
                // helper only at run time.
                Field field = DashboardFragment.class.getDeclaredField("mDevicePageAdapter");
                field.setAccessible(true);
                Object adapter = field.get(fragment);
                Field pages = adapter.getClass().getDeclaredField("mMapDevicePages");
                pages.setAccessible(true);
                // A null map means the pager has not built its pages yet, and callers treat that
                // as "not ready".
                if (pages.get(adapter) == null) {
                    return null;
                }
                Method byId = adapter.getClass().getDeclaredMethod("getDevicePageById", String.class);
                byId.setAccessible(true);
                return (DevicePage) byId.invoke(adapter, deviceBeingId);
            }
        }
        return null;
    }

    /** Presses the seeded plug's button on the stand-in until the plug is on or off as asked. */
    private static void pressButtonUntil(boolean on) throws Exception {
        // A single press is sent only when the state differs, and the await then checks that the
        // plug reached the asked state.
        if (plug(null).getBoolean("on") != on) {
            plug("button");
            Screens.await("the plug switched by its button", () -> plug(null).getBoolean("on") == on);
        }
    }

    /** The seeded plug on the stand-in (its own paths, stubs/cloud/README.md), after the action if any. */
    private static JSONObject plug(String action) throws Exception {
        // Without an action the request is a GET of the plug's current record. With an action it
        // is a POST to that action's path, and the reply is read as the state after it.
        String url = "https://localhost/api/v1/plugs/GSP-0001" + (action == null ? "" : "/" + action);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (action != null) {
            conn.setRequestMethod("POST");
        }
        try (InputStream in = conn.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // An empty reply body yields null, so callers that read a field must use a path that
            // returns a body.
            return body.isEmpty() ? null : new JSONObject(body);
        }
    }

    /**
     * The stand-in's readings of the month so far, in kWh: its daily points for the days over
     * (each stamped at the midnight that ends it) and today's five-minute points.
     */
    private float monthKwh() throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        // Local midnight today, in seconds. The calendar is then moved to midnight on the 1st of
        // the month.
        long today = day.getTimeInMillis() / 1000;
        day.set(Calendar.DATE, 1);
        long now = System.currentTimeMillis() / 1000;
        AopIotTsApi ts = new AopIotTsApiImpl(context);
        double joules = 0;
        for (AopIotTsApi.TsdPoint p : ts.aopIotTsGetTimeSeriesData(StandIn.PLUG, "power_consumption_86400",
                new AopIotTsApi.TsParams(40, today + 1, day.getTimeInMillis() / 1000 + 1, "backward")).dataList) {
            joules += new JSONObject(String.valueOf(p.value)).getDouble("v");
        }
        for (AopIotTsApi.TsdPoint p : ts.aopIotTsGetTimeSeriesData(StandIn.PLUG, "power_consumption",
                new AopIotTsApi.TsParams(300, now, today, "backward")).dataList) {
            joules += new JSONObject(String.valueOf(p.value)).getDouble("v");
        }
        // Each "v" is in joules, and 3,600,000 J is 1 kWh, so a total of 7,200,000 J gives 2.0.
        return (float) (joules / 3600000);
    }
}
