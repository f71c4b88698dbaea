/*
 * A Robolectric test that drives a plug's About screen against the running plug. It opens settings
 * through Devices, follows the About row and waits for the firmware row to offer an update. It
 * then checks the fixed rows, sets an automatic upgrade time through the time picker and waits for
 * the plug's FwUpdateSchedule to match. Next it accepts the update and checks the results that the
 * About screen and then settings return. The finally block sends commands that disable the
 * schedule and reinstall FIRMWARE, and waits until the plug reports both, so a failed run still
 * leaves the plug as the next run expects it.
 */
package com.galdador.smartplug.devicefirmwareinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.galdador.smartplug.R;
import com.galdador.smartplug.StandIn;
import com.galdador.smartplug.devicedetail.DeviceDetailActivity;
import com.galdador.smartplug.devicedetail.Devices;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 19: the plug's settings' About screen shows the plug, offers its update, installs it and sets the upgrade time. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFirmwareInfoActivityTest {
    /**
     * This is the firmware version the plug is put back to after the test.
     */
    private static final String FIRMWARE = "Acer-SmartPlug-1.1.0";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutOffersTheUpdateSchedulesAndInstallsIt() {
        StandIn.signIn(app);
        ActivityController<DeviceDetailActivity> settings = Devices.openSettings(app, StandIn.PLUG, -1);
        Intent about = Devices.open(settings, "About");
        ActivityController<DeviceFirmwareInfoActivity> screen =
                Robolectric.buildActivity(DeviceFirmwareInfoActivity.class, about).setup();
        RecyclerView list = screen.get().findViewById(R.id.list_view);
        try {
            StandIn.waitFor("the update offered", 20000,
                    () -> Devices.rows(list).contains("Firmware version | 1.1.0 | New firmware version"));
            List<String> rows = Devices.rows(list);
            assertTrue(rows.toString(), rows.contains("Serial number | GSP-0001"));
            assertTrue(rows.toString(), rows.contains("Wi-Fi MAC address | 02:00:5E:10:00:01"));
            // The third row is the upgrade schedule, which starts switched off.
            assertTrue(rows.toString(), rows.get(2).startsWith("Automatic firmware upgrade | Upgrade time")
                    && rows.get(2).endsWith("[off]"));

            // Twelve hours from now, so the plug's three-hour window does not start the update.
            int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
            Devices.tap(list, "Automatic firmware upgrade");
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // The hour is 12 hours from now, wrapped into 0 to 23; for example, at 15:00 it is 3.
            picker.updateTime(hour, 30);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The 12-hour form maps hour 0 to "12:30 AM", 3 to "03:30 AM" and 13 to "01:30 PM".
            String shown = String.format("Automatic firmware upgrade | Upgrade time | %02d:30 %s | [on]",
                    hour % 12 == 0 ? 12 : hour % 12, hour < 12 ? "AM" : "PM");
            StandIn.waitFor("the upgrade time set", 30000, () -> Devices.rows(list).contains(shown));
            // The plug stores the window in minutes after midnight: the start is hour*60+30 and
            // the end is 180 minutes later. For example, hour 3 gives "enable;normal;210;390".
            Devices.plugState(app, StandIn.PLUG, s -> s.optString("FwUpdateSchedule")
                    .equals("enable;normal;" + (hour * 60 + 30) + ";" + (hour * 60 + 210)));

            Devices.tap(list, "Firmware version");
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Accepting the offer finishes the About screen, which must report RESULT_OK.
            StandIn.waitFor("the update accepted", 30000, () -> screen.get().isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
            // The About screen's result is fed back into settings by hand, as Robolectric does not
            // deliver it. Settings then ends with RESULT_FIRMWARE_UPDATING and the device's name.
            shadowOf(settings.get()).receiveResult(about, Activity.RESULT_OK, null);
            assertEquals(DeviceDetailActivity.RESULT_FIRMWARE_UPDATING, shadowOf(settings.get()).getResultCode());
            assertEquals("Smart plug-0001", shadowOf(settings.get()).getResultIntent().getStringExtra("extra_device_name"));
            // The test ends only when the plug reports the new version as installed.
            Devices.plugState(app, StandIn.PLUG, s -> s.optString("FirmwareVersion").equals("Acer-SmartPlug-1.1.4"));
        } finally {
            // This runs whether the assertions passed or not. It sets the schedule to disabled
            // from minute 120 to minute 300, then asks for FIRMWARE to be reinstalled.
            Devices.command(StandIn.PLUG, "SetFwUpdateSchd", "State=disable;Threshold=normal;StartTime=120;EndTime=300");
            Devices.command(StandIn.PLUG, "UpdateFirmware", "Version=" + FIRMWARE);
            Devices.plugState(app, StandIn.PLUG, s -> s.optString("FirmwareVersion").equals(FIRMWARE)
                    && s.optString("FwUpdateSchedule").equals("disable;normal;120;300"));
        }
    }
}
