/*
 * Checks two rules of ScheduleTimerUtil on a fixed list of schedules: the command built from them
 * and the conflict check.
 */
package com.galdador.smartplug.schedule;

import static org.junit.Assert.assertTrue;

import com.galdador.smartplug.data.ScheduleInfo;
import com.galdador.smartplug.utils.ScheduleTimerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the schedule screens send and check schedules by. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTimerUtilTest {
    /** A disabled schedule ahead of enabled ones, and a daily one that ends after midnight. */
    @Test
    public void aDisabledScheduleSkipsOnlyItselfAndAnOvernightOneReachesPastMidnight() throws Exception {
        ScheduleTimerUtil util = new ScheduleTimerUtil();
        // Today at 22:00, 06:00 and 23:00 in the default zone. six is earlier in the same day than
        // ten, so the daily schedule runs overnight.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 22);
        at.set(Calendar.MINUTE, 0);
        long ten = at.getTimeInMillis();
        at.set(Calendar.HOUR_OF_DAY, 6);
        long six = at.getTimeInMillis();
        at.set(Calendar.HOUR_OF_DAY, 23);
        long eleven = at.getTimeInMillis();
        String daily = "1,1,1,1,1,1,1", once = ScheduleTimerUtil.VALUE_NONE_REPEAT_FORMAT;

        ArrayList<ScheduleInfo> list = new ArrayList<>(Arrays.asList(
                new ScheduleInfo(1, "d_1002", eleven, 0, once, 1, 0),
                new ScheduleInfo(2, "d_1002", ten, six, daily, 1, 1)));
        // No timer is passed, and the args are taken from the payload as the plug receives them.
        String args = new JSONObject(util.generateRemoteCommand(list, null, TimeZone.getDefault())).getJSONObject("payload").getString("args");
        // The args begin with the repeating entry, so the schedule listed first added nothing in
        // front of it.
        assertTrue(args, args.startsWith("O=on;T=r"));
        // 23:00 to 23:30 lies within the daily 22:00 to 06:00 window, so this counts as a
        // conflict.
        assertTrue(util.checkConflict(new ScheduleInfo(3, "d_1002", eleven, eleven + 1800000, once, 1, 1), list));
    }
}
