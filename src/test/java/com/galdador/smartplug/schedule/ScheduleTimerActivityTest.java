/*
 * Drives the plug's schedule-and-timer screen under Robolectric and checks each change in three
 * places: the views, the "schedules" key-value store and the args of the newest SetPowerSchd the
 * plug acknowledged. Each test first notes the stored "schedule_list" and "timer" values and,
 * afterwards, writes them back and sends the plug the command the app would build from them,
 * waiting until the plug acks exactly those args. The screen helpers tap views and then run the
 * main looper. Network-backed results are polled through StandIn.waitFor rather than read once.
 */
package com.galdador.smartplug.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.AopIotKvsApi;
import com.galdador.aopiot.sdk.KvsException;
import com.galdador.aopiot.sdk.impl.AopIotKvsApiImpl;
import com.galdador.aopiot.sdk.impl.AopIotRcmdNGApi;
import com.galdador.smartplug.R;
import com.galdador.smartplug.StandIn;
import com.galdador.smartplug.data.TimerInfo;
import com.galdador.smartplug.utils.ScheduleTimerUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The schedule and timer screen of the seeded plug, started as DashboardFragment.showTimer starts
 * it: each change shows on screen, in the key-value store and in the SetPowerSchd the plug acked.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTimerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AopIotBeingManagementApi api;
    private AopIotKvsApi kvs;
    private TimeZone zone;
    /**
     * The store's values as found before the test; null means the key was absent, because stored
     * turns a KvsException into null.
     */
    private String foundSchedules, foundTimer;
    /**
     * Set again by start, so the second test can reopen the screen and keep using the helpers.
     */
    private ScheduleTimerActivity activity;
    /** A one-time schedule's yy:MM:dd: in a SetPowerSchd entry. */
    private static final String DATE = "\\d\\d:\\d\\d:\\d\\d:";

    @Before
    public void signInAndNoteTheStore() {
        api = StandIn.signIn(context);
        // The plug's own time zone, so the hours picked below and the times parsed from the store
        // follow the plug's clock rather than the host's.
        zone = TimeZone.getTimeZone(api.aopIotCloudGetDeviceInfo(StandIn.PLUG).timezone);
        kvs = new AopIotKvsApiImpl(context, "schedules");
        // Read before the test changes anything, so restore can put back exactly this, or delete a
        // key that had not existed.
        foundSchedules = stored("schedule_list");
        foundTimer = stored("timer");
    }

    /** Puts back the store as found, and the plug's schedules the app would send for it. */
    @After
    public void restore() throws Exception {
        restore("schedule_list", foundSchedules);
        restore("timer", foundTimer);
        ScheduleTimerUtil util = new ScheduleTimerUtil();
        // Rebuilds the command from the found values: an empty schedule list when none was stored,
        // and no timer when none was stored, so the plug's schedules end up matching the restored
        // store.
        String command = util.generateRemoteCommand(foundSchedules == null ? new ArrayList<>()
                        : util.parseScheduleResp(StandIn.PLUG, zone, foundSchedules),
                foundTimer == null ? null : util.parseTimerResp(StandIn.PLUG, zone, foundTimer), zone);
        // Off the main thread, which must run while the MQTT client connects.
        new Thread(() -> {
            try {
                AopIotRcmdNGApi.aopIotRcmdSend("SetPowerSchd", command, StandIn.PLUG);
            } catch (Exception e) {
                // An exception here ends only the sending thread; the test sees the failure
                // through the wait below, which never finds the acked args.
                throw new RuntimeException(e);
            }
        }).start();
        // Only the args string is compared, because plugSchedule returns just that field of the
        // acked command.
        String args = new JSONObject(command).getJSONObject("payload").getString("args");
        StandIn.waitFor("the plug's schedules put back", 30000, () -> args.equals(plugSchedule()));
    }

    @Test
    public void schedulesAreAddedEditedSwitchedDeletedAndRefreshed() throws Exception {
        start(new Intent());
        // Six hours past the plug's current hour, wrapped at midnight; for example, at 20:30 this
        // gives 2 and repeatHour gives 5.
        int h = (Calendar.getInstance(zone).get(Calendar.HOUR_OF_DAY) + 6) % 24;
        // Three hours after h, also wrapped: h = 22 gives 1.
        int repeatHour = (h + 3) % 24;

        // Repeating on Monday and Wednesday (tapped weekdays), then once with an end time.
        newSchedule();
        tap(activity.findViewById(R.id.week_monday));
        tap(activity.findViewById(R.id.week_wednesday));
        pickTime(R.id.start_time, repeatHour, 15);
        set();
        // The toast uses the 12-hour clock without AM/PM, so repeatHour 17 is looked for as
        // "05:15".
        assertTrue(ShadowToast.getTextOfLatestToast().contains("will turn on at " + clock(repeatHour, 15)));
        // The store keeps the 24-hour form, so 17 is "17:15" here.
        JSONObject repeating = scheduleAt(String.format("%02d:15", repeatHour));
        // Monday and Wednesday tapped set positions 1 and 3 of the seven flags.
        assertEquals("0,1,0,1,0,0,0", repeating.getString("repeat_day"));
        // V is minutes since midnight: repeatHour 5 gives 5 * 60 + 15 = 315.
        awaitPlug("O=on;T=r13;V=" + (repeatHour * 60 + 15));
        newSchedule();
        pickTime(R.id.start_time, h, 5);
        pickTime(R.id.end_time, h, 50);
        set();
        assertEquals(String.format("%02d:50", h), scheduleAt(String.format("%02d:05", h)).getString("end_time"));
        // A one-time schedule with an end time is sent as two entries, an on at the start and an
        // off at the end, each after a date in DATE's form. Both patterns must be found in the
        // same args.
        awaitPlug(String.format("O=on;T=o;V=%s%02d:05", DATE, h), String.format("O=off;T=o;V=%s%02d:50", DATE, h));
        // Kept to show that the conflicting save below sends nothing.
        String beforeConflict = plugSchedule();

        // One inside the other's hours: the code's warning, kept switched off, nothing sent.
        newSchedule();
        // h:20 lies inside the h:05–h:50 schedule just set, so this one conflicts.
        pickTime(R.id.start_time, h, 20);
        set();
        assertEquals(context.getString(R.string.schedule_set_inactivated), ShadowToast.getTextOfLatestToast());
        assertEquals(0, scheduleAt(String.format("%02d:20", h)).getInt("enabled_state"));
        assertFalse(((Switch) row(clock(h, 20)).findViewById(R.id.item_enabled)).isChecked());
        assertEquals(beforeConflict, plugSchedule());

        // Edited to a free time it is on again and sent.
        tap(row(clock(h, 20)).findViewById(R.id.schedule_info_container));
        // Moved to minute 40 of the next hour, outside h:05–h:50; h = 23 wraps to 00:40.
        pickTime(R.id.start_time, (h + 1) % 24, 40);
        set();
        assertEquals(1, scheduleAt(String.format("%02d:40", (h + 1) % 24)).getInt("enabled_state"));
        awaitPlug(String.format("O=on;T=o;V=%s%02d:40", DATE, (h + 1) % 24));

        // Switched off in the list, then deleted.
        ShadowToast.reset();
        // Tapping the row's switch saves the change without opening the editor.
        tap(row(clock(repeatHour, 15)).findViewById(R.id.item_enabled));
        StandIn.waitFor("the schedule switched off", 30000,
                () -> scheduleAt(String.format("%02d:15", repeatHour)).getInt("enabled_state") == 0);
        // The repeating entry is the only one with T=r13, so its absence shows the plug got the
        // list without it.
        StandIn.waitFor("the plug without it", 30000, () -> !plugSchedule().contains("T=r13"));
        tap(row(clock(h, 5)).findViewById(R.id.schedule_info_container));
        tap(activity.findViewById(R.id.button_delete_schedule));
        // The delete confirmation is a support-library AlertDialog, unlike the TimePickerDialog
        // used for picking times.
        tap(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE));
        awaitToast();
        assertEquals(context.getString(R.string.schedule_is_delete), ShadowToast.getTextOfLatestToast());
        // Three schedules were set and one is deleted: the repeating one and the one at minute 40
        // remain.
        assertEquals(2, schedules().length());
        // The deleted schedule was the only one ending at minute 50 of hour h.
        StandIn.waitFor("the plug without it", 30000, () -> !plugSchedule().contains(String.format(":%02d:50", h)));

        // Changed elsewhere: pulling the list down shows it.
        kvs.aopIotCloudPutData("schedule_list", stored("schedule_list").replace(
                String.format("\"%02d:15\"", repeatHour), String.format("\"%02d:45\"", repeatHour)), StandIn.PLUG);
        SwipeRefreshLayout pull = activity.findViewById(R.id.refresh_device_info);
        // The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
        // called the way a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Turned on first, so the check after the refresh shows that the screen itself turned the
        // spinner off.
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // The row shows up only if the screen read the edited list back from the store.
        StandIn.waitFor("the refreshed list", 30000, () -> row(clock(repeatHour, 45)) != null);
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void countdownTimerIsSetPausedResumedAndReset() throws Exception {
        start(new Intent());
        ((TabLayout) activity.findViewById(R.id.function_switch_bar)).getTabAt(1).select();
        StandIn.waitFor("the timer page", 30000, () -> activity.findViewById(R.id.timer_start_button) != null);
        tap(activity.findViewById(R.id.timer_time_view));
        // This picker is a platform AlertDialog holding two NumberPickers, not a TimePickerDialog.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.hour_picker)).setValue(5);
        ((NumberPicker) picker.findViewById(R.id.minute_picker)).setValue(20);
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("20", text(R.id.timer_minute));
        // The expected firing time in epoch seconds: now plus (5 * 60 + 20) * 60 = 19200 seconds.
        long due = System.currentTimeMillis() / 1000 + (5 * 60 + 20) * 60;
        tap(activity.findViewById(R.id.timer_start_button));

        // Waits for the counting-down page: its button reads "Pause" and the stored timer's
        // enabled_state is 1.
        awaitTimer("Pause", 1);
        assertEquals("05:20", timer().getString("duration"));
        String sent = awaitPlug("O=on;T=et;V=");
        // The seconds value runs from just after "T=et;V=" up to the first space. A minute of
        // slack below allows for the time between noting due and the screen starting the timer.
        long firesAt = Long.parseLong(sent.substring(sent.indexOf("T=et;V=") + 7).split(" ")[0]);
        assertTrue(Math.abs(firesAt - due) < 60);

        // Pause takes the time left from the countdown's latest tick, as a user's tap would.
        String second = text(R.id.timer_second);
        // Waits for a displayed second to change, so the pause below reads a time left the
        // countdown has already ticked to.
        StandIn.waitFor("a tick of the countdown", 5000, () -> !second.equals(text(R.id.timer_second)));
        tap(activity.findViewById(R.id.timer_counting_down_button_pause_resume));
        // A paused timer is stored with enabled_state 2 and the button then reads "Resume".
        awaitTimer("Resume", 2);
        // Less than an hour has passed since the 5:20 start, so the time left still begins with
        // "05:".
        assertTrue(timer().getString("time_left").startsWith("05:"));
        StandIn.waitFor("the plug without the timer", 30000, () -> !plugSchedule().contains("T=et"));
        tap(activity.findViewById(R.id.timer_counting_down_button_pause_resume));
        awaitTimer("Pause", 1);
        awaitPlug("O=on;T=et;V=");

        // Opened again as the device page opens it with a running timer, then reset.
        activity.finish();
        // Builds the TimerInfo from the store as it now stands, running again after the resume.
        TimerInfo running = new ScheduleTimerUtil().parseTimerResp(StandIn.PLUG, zone, stored("timer"));
        // target_page 1 opens the timer tab, and the running timer passed in should go straight to
        // its countdown.
        start(new Intent().putExtra("target_page", 1).putExtra("timer_info", running));
        awaitTimer("Pause", 1);
        tap(activity.findViewById(R.id.timer_counting_down_button_reset));
        StandIn.waitFor("the timer set page", 30000, () -> activity.findViewById(R.id.timer_start_button) != null);
        assertEquals(0, timer().getInt("enabled_state"));
        StandIn.waitFor("the plug without the timer", 30000, () -> !plugSchedule().contains("T=et"));
    }

    // ---- the screen ----------------------------------------------------------------------------

    private void start(Intent extras) {
        // putExtras comes first, so the device id, name and zone set after it override any keys of
        // the same name in extras.
        Intent intent = new Intent(context, ScheduleTimerActivity.class).putExtras(extras)
                .putExtra("device_being_id", StandIn.PLUG)
                .putExtra("device_display_name", "Smart plug-0001")
                .putExtra("device_time_zone_id", zone.getID());
        // setup() takes the activity through create, start, resume and being visible before the
        // test touches it.
        activity = Robolectric.buildActivity(ScheduleTimerActivity.class, intent).setup().get();
    }

    /** Clicks go through a debouncing listener, and pages and dialog buttons act on the looper. */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void newSchedule() {
        // Waits until the list shows and no editor's set button does, so the last child below is a
        // list entry and not a part of an open editor.
        StandIn.waitFor("the list", 30000, () -> activity.findViewById(R.id.schedule_list) != null
                && activity.findViewById(R.id.button_set) == null);
        ViewGroup list = activity.findViewById(R.id.schedule_list);
        // The test opens a new schedule's editor by tapping the list's last child.
        tap(list.getChildAt(list.getChildCount() - 1));
    }

    private void pickTime(int field, int hour, int minute) {
        StandIn.waitFor("the editor", 30000, () -> activity.findViewById(field) != null);
        tap(activity.findViewById(field));
        // The time field opens a TimePickerDialog; updateTime sets it as a user's turn of the
        // dials would, and OK hands it to the screen.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private void set() {
        // Cleared first, so awaitToast waits for the toast of this save and not an older one.
        ShadowToast.reset();
        tap(activity.findViewById(R.id.button_set));
        awaitToast();
        // The save is done once the editor's set button is gone and the list shows again.
        StandIn.waitFor("the list again", 30000, () -> activity.findViewById(R.id.button_set) == null);
    }

    private void awaitToast() {
        StandIn.waitFor("a toast", 30000, () -> ShadowToast.getLatestToast() != null);
    }

    /** The shown schedule starting at that 12-hour clock time, or null. */
    private View row(String clock) {
        ViewGroup list = activity.findViewById(R.id.schedule_list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView start = list.getChildAt(i).findViewById(R.id.item_time_start);
            if (start != null && start.getText().toString().equals(clock)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String clock(int hour, int minute) {
        // Hours 0 and 12 both show as 12. For example, (13, 5) gives "01:05" and (0, 30) gives
        // "12:30".
        return String.format("%02d:%02d", hour % 12 == 0 ? 12 : hour % 12, minute);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void awaitTimer(String button, int state) {
        StandIn.waitFor("the countdown", 30000, () -> activity.findViewById(R.id.timer_second) != null
                && button.equals(text(R.id.timer_counting_down_button_pause_resume)) && text(R.id.timer_hour).equals("05"));
        StandIn.waitFor("the timer stored", 30000, () -> timer().getInt("enabled_state") == state);
    }

    // ---- the store and the plug ----------------------------------------------------------------

    private String stored(String key) {
        try {
            return kvs.aopIotCloudGetData(key, StandIn.PLUG);
        } catch (KvsException e) {
            return null;
        }
    }

    private void restore(String key, String value) {
        // A found value is written back. A key that had not existed is deleted only if the test
        // created it, so an absent key is left alone.
        if (value != null) {
            kvs.aopIotCloudPutData(key, value, StandIn.PLUG);
        } else if (stored(key) != null) {
            kvs.aopIotCloudDeleteData(key, StandIn.PLUG);
        }
    }

    private JSONArray schedules() throws Exception {
        return new JSONObject(stored("schedule_list")).getJSONArray("schedule_list");
    }

    private JSONObject scheduleAt(String start) throws Exception {
        JSONArray list = schedules();
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("start_time").equals(start)) {
                return list.getJSONObject(i);
            }
        }
        // Fails with the whole stored list in the message, so a missing start time can be seen in
        // the report.
        throw new AssertionError("no schedule at " + start + " in " + list);
    }

    private JSONObject timer() throws Exception {
        return new JSONObject(stored("timer"));
    }

    /** The args of the newest SetPowerSchd the plug acked with result 0, or null. */
    private String plugSchedule() throws Exception {
        // Looks at up to 30 commands of the plug's history.
        for (AopIotBeingManagementApi.Command c : api.aopIotDeviceGetRcmdHistory(StandIn.PLUG, null, 30, null, null).commands) {
            JSONObject sent = new JSONObject(c.commandPayload);
            if ("SetPowerSchd".equals(sent.optString("name"))) {
                // Only the first SetPowerSchd in the history decides the result: one that is not
                // acked, or is acked with a non-zero result, gives null rather than an earlier
                // command's args.
                return c.commandAckPayload != null && new JSONObject(c.commandAckPayload).getInt("result") == 0
                        ? sent.getString("args") : null;
            }
        }
        return null;
    }

    private String awaitPlug(String... parts) {
        // A one-slot array, because the lambda cannot assign a local; it keeps the args of the
        // last poll so they can be returned.
        String[] args = new String[1];
        StandIn.waitFor("the plug's schedules", 30000, () -> {
            args[0] = plugSchedule();
            for (String part : parts) {
                // Each part is a regular expression that must be found somewhere in the args; null
                // args never match.
                if (args[0] == null || !Pattern.compile(part).matcher(args[0]).find()) {
                    return false;
                }
            }
            return true;
        });
        assertNotNull(args[0]);
        return args[0];
    }
}
