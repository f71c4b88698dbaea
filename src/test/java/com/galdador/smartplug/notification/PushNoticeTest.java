/*
 * Robolectric tests of push handling: the dashboard starts GcmRegistrationIntentService, which
 * must upload the InstanceID token, and DeviceGcmListenerService receives messages built by
 * deliver. Results are read from recorded broadcast intents, from the plug cache through
 * DeviceRepositoryImpl, from the open dashboard presenter's device list by reflection, and from
 * posted notifications. cachePlugs sets the devices field, so cachedPlug only works after it has
 * run in the same test. appIn fakes the app's process importance, which decides between a
 * broadcast to the open app and a system notification.
 */
package com.galdador.smartplug.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.widget.TextView;

import com.galdador.smartplug.R;
import com.galdador.smartplug.Screens;
import com.galdador.smartplug.StandIn;
import com.galdador.smartplug.dashboard.DashboardActivity;
import com.galdador.smartplug.dashboard.DashboardFragment;
import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.data.DeviceRepository;
import com.galdador.smartplug.data.DeviceRepositoryImpl;
import com.galdador.smartplug.devicedetail.Devices;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 28: push notices, with the push service's stand-in delivering tokens and messages. */
@RunWith(RobolectricTestRunner.class)
public class PushNoticeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceRepository devices;

    @Test
    public void theDashboardRegistersThePushTokenWithTheCloud() throws Exception {
        StandIn.signIn(context);
        Robolectric.buildActivity(DashboardActivity.class).setup();
        Intent started;
        // Skips other services the dashboard started until the registration service's intent is
        // found.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(GcmRegistrationIntentService.class.getName()));
        Robolectric.buildService(GcmRegistrationIntentService.class, started).create().startCommand(0, 1);

        String token = InstanceID.getInstance(context).getToken(
                context.getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        // Both are kept only once the cloud took the token, the user last.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Waiting on the identifier, then reading the token, relies on the order described above.
        Screens.await("the token upload", () -> "u_1001".equals(prefs.getString("gcmIdentifier", "")));
        assertEquals(token, prefs.getString("gcmToken", ""));
    }

    /** The seeded plugs as the dashboard caches them, d_1002 with a firmware update under way. */
    private void cachePlugs() {
        devices = new DeviceRepositoryImpl(context, StandIn.signIn(context));
        // A one-element array carries the callback's list out of the lambda.
        final List<DeviceInfo>[] list = new List[1];
        devices.getDevices(l -> list[0] = l);
        Screens.await("the device list", () -> list[0] != null);
        for (DeviceInfo plug : list[0]) {
            plug.isFirmwareUpdating = plug.deviceBeingId.equals(StandIn.PLUG);
            // Every plug gets status 1, so a later 0 shows that a message reset it.
            plug.newFirmwareStatus = 1;
        }
        devices.addDeviceToDb(new ArrayList<>(list[0]));
    }

    private DeviceInfo cachedPlug() {
        final List<DeviceInfo>[] list = new List[1];
        // Reads the cache that cachePlugs filled with addDeviceToDb, not the cloud list.
        devices.getCachedDevices(l -> list[0] = l);
        Screens.await("the cache", () -> list[0] != null);
        for (DeviceInfo plug : list[0]) {
            if (plug.deviceBeingId.equals(StandIn.PLUG)) {
                return plug;
            }
        }
        throw new AssertionError("not cached");
    }

    private void deliver(String... keyValues) {
        // keyValues alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
        // "from" carries the configured sender id.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("from", context.getString(R.string.gcm_sender_id));
        for (int i = 0; i < keyValues.length; i += 2) {
            message.putExtra(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.buildService(DeviceGcmListenerService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void firmwareResultUpdatesThePlugAndTheDashboardShowsIt() throws Exception {
        cachePlugs();
        // The recorded broadcasts are polled after delivery; a non-empty list marks that the
        // notice was broadcast.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Each delivery carries a different messageId.
        deliver("messageId", "fwUpdate_1", "beingId", StandIn.PLUG, "result", "0");
        Screens.await("the notice", () -> !sent.isEmpty());
        // Result "0" for the plug clears its updating flag and moves the status from 1 back to 0.
        assertFalse(cachedPlug().isFirmwareUpdating);
        assertEquals(0, cachedPlug().newFirmwareStatus);

        // On the open dashboard the plug leaves the update too, not to be written back by its next state.
        DeviceInfo updating = cachedPlug();
        updating.isFirmwareUpdating = true;
        // The cached plug is marked updating again, with the firmware version the plug currently
        // reports.
        updating.firmwareVersion = Devices.plugState(context, StandIn.PLUG, s -> true).getString("FirmwareVersion");
        devices.updateDeviceFromDb(updating);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Screens.await("the plug shown updating", () -> shownPlug(dashboard) != null && shownPlug(dashboard).isFirmwareUpdating);
        deliver("messageId", "fwUpdate_2", "beingId", StandIn.PLUG, "result", "0");
        Screens.await("the notice on the dashboard", () -> {
            // The dialog is found by its message, and its title is read from the appcompat
            // alertTitle view.
            Dialog dialog = Screens.shownDialog("The firmware of Smart plug-0001 has been updated.");
            return dialog != null && ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle))
                    .getText().toString().equals("Firmware updated");
        });
        // Checks the presenter's own copy too, not just the cache.
        Screens.await("the plug shown out of the update", () -> !shownPlug(dashboard).isFirmwareUpdating);
    }

    @Test
    public void firmwareResultForAnUnknownPlugNamesTheAppAndLeavesTheCachedPlugs() {
        cachePlugs();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // An id that no cached plug has, so the notice falls back to the app name.
        deliver("messageId", "fwUpdate_3", "beingId", "d_none", "result", "0");
        Screens.await("the notice", () -> !sent.isEmpty());
        assertEquals(context.getString(R.string.update_firmware_success_description, context.getString(R.string.app_name)),
                sent.get(0).getStringExtra(DeviceGcmListenerService.EXTRA_NOTIFICATION_MSG));
        // Still true as cachePlugs set it, so the unknown id changed no cached plug.
        assertTrue(cachedPlug().isFirmwareUpdating);
    }

    /** The plug as the open dashboard holds it, the copy its state writes put into the cache. */
    private static DeviceInfo shownPlug(DashboardActivity dashboard) throws ReflectiveOperationException {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>";
        // position 0 is the dashboard fragment.
        Fragment fragment = dashboard.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":0");
        Object presenter = field(fragment, DashboardFragment.class, "mActionsListener");
        // mDevices is looked up on the presenter's runtime class.
        for (DeviceInfo plug : (List<DeviceInfo>) field(presenter, presenter.getClass(), "mDevices")) {
            if (plug.deviceBeingId.equals(StandIn.PLUG)) {
                return plug;
            }
        }
        return null;
    }

    private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        // getDeclaredField does not search superclasses, so type must be the class that declares
        // the field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private void appIn(int importance) {
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), android.os.Process.myPid(), null);
        app.importance = importance;
        // Replaces the process list with this app alone, at the given importance.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(app));
    }

    @Test
    public void powerNoticeRefreshesTheOpenAppElseShowsANotification() {
        cachePlugs();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        deliver("messageId", "m1", "beingId", StandIn.PLUG, "bodyLocKey", "STRING_DEVICE_IS_ABOUT_TO_OVERLOAD");
        Screens.await("the dashboard notice", () -> !sent.isEmpty());
        assertEquals("Smart plug-0001 is about to overload.",
                sent.get(0).getStringExtra(DeviceGcmListenerService.EXTRA_NOTIFICATION_MSG));
        // While the app is in the foreground the notice goes out as a broadcast, and no
        // notification is posted.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        deliver("messageId", "m2", "beingId", StandIn.PLUG, "bodyLocKey", "STRING_DEVICE_IS_ABOUT_TO_OVERLOAD");
        // At cached importance the same message becomes a system notification whose text is the
        // notice.
        Screens.await("the notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Smart plug-0001 is about to overload.", n.extras.getString(NotificationCompat.EXTRA_TEXT));
    }
}
