/*
 * Converts power schedules and countdown timers between the device's JSON form and
 * ScheduleInfo/TimerInfo objects that hold absolute epoch milliseconds. The device form uses
 * "HH:mm" strings and a seven-flag, Sunday-first repeat string. parseScheduleResp and
 * parseTimerResp resolve each stored time to a concrete moment: getNextActualTimeMill and
 * resortRepeatDay find the next selected weekday for repeating schedules. generateScheduleInfo and
 * generateTimerInfo build new objects from picker values. checkConflict and isScheduleConflict
 * test interval overlap. generateScheduleRequestBody, generateTimerRequestBody and
 * generateRemoteCommand serialize the objects back out. The class keeps no mutable state, but most
 * results depend on the current clock and the default time zone at the moment of the call.
 */
package com.galdador.smartplug.utils;

import com.galdador.smartplug.data.ScheduleInfo;
import com.galdador.smartplug.data.TimerInfo;
import com.galdador.smartplug.schedule.ScheduleListPresenter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleTimerUtil {

    private final String TAG = ScheduleListPresenter.class.getSimpleName();

    /**
     * Keys of the schedule and timer JSON bodies. Schedule entries and the timer object share the
     * literal names start_time_operation and enabled_state, so the timer constants repeat those
     * values.
     */
    private final String KVS_OBJECT_SCHEDULE = "schedule_list";
    private final String KVS_KEY_SCH_ID = "s_id";
    private final String KVS_KEY_SCH_START_TIME = "start_time";
    private final String KVS_KEY_SCH_END_TIME = "end_time";
    private final String KVS_KEY_SCH_REPEAT_DAY = "repeat_day";
    private final String KVS_KEY_SCH_START_TIME_OPERATION = "start_time_operation";
    private final String KVS_KEY_SCH_END_TIME_OPERATION = "end_time_operation";
    private final String KVS_KEY_SCH_ENABLED_STATE = "enabled_state";
    private final String KVS_KEY_SCH_NONRE_START_TIME = "non_repeat_start_time";
    private final String KVS_KEY_SCH_NONRE_END_TIME = "non_repeat_end_time";
    private final String KVS_KEY_TIMER_DURATION = "duration";
    private final String KVS_KEY_TIMER_TIME_LEFT = "time_left";
    private final String KVS_KEY_TIMER_ACTUAL_START_TIME = "actual_start_time";
    private final String KVS_KEY_TIMER_START_TIME_OPERATION = "start_time_operation";
    private final String KVS_KEY_TIMER_ENABLED_STATE = "enabled_state";

    public static final String SCHEDULE_LIST_KEY = "schedule_list";
    public static final String TIMER_KEY = "timer";
    /**
     * Written as end_time when a schedule's end millis is 0. On parsing, both this and the legacy
     * three-dash form are read as "no end time".
     */
    public static final String VALUE_STRING_EMPTY_TIME = "--:--";
    public static final String VALUE_STRING_EMPTY_TIME_LEGACY = "---:---";
    public static final String VALUE_STRING_EMPTY_HOUR_MINUTE = "--";
    /**
     * Seven comma-separated flags, index 0 being Sunday as in the DAY_ constants. isRepeatSchedule
     * treats only this exact string as one-time, so any other text, even with different spacing,
     * counts as repeating.
     */
    public static final String VALUE_NONE_REPEAT_FORMAT = "0,0,0,0,0,0,0";

    public static final String SYMBOL_HOUR_MIN = ":";
    public static final String SYMBOL_COMMA = ",";
    public static final String SCHEDULE_STORED_ID = "schedules";

    /**
     * Sunday-based indices 0 to 6 into the repeat-day string. DAY_NONE is what
     * convertCalendarDayOfWeek returns for an unrecognised Calendar value.
     */
    public static final int DAY_NONE = -1;
    public static final int DAY_SUNDAY = 0;
    public static final int DAY_MONDAY = 1;
    public static final int DAY_TUESDAY = 2;
    public static final int DAY_WEDNESDAY = 3;
    public static final int DAY_THURSDAY = 4;
    public static final int DAY_FRIDAY = 5;
    public static final int DAY_SATURDAY = 6;

    /**
     * One command token: operation (on/off), type ("o", "r" followed by day digits, or "et"), and
     * value. generateRemoteCommand joins tokens with single spaces.
     */
    private final String CMD_ARGS_FORMAT = "O=%s;T=%s;V=%s";
    private final String CMD_VALUE_OPERATION_ON = "on";
    private final String CMD_VALUE_OPERATION_OFF = "off";
    private final String CMD_VALUE_TYPE_ONCE = "o";
    private final String CMD_VALUE_TYPE_REPEAT = "r";
    private final String CMD_VALUE_TYPE_TIMER = "et";

    public static final String CMD_VALUE_NAME = "SetPowerSchd";

    private final String CMD_TEXT_SPACE = " ";

    /**
     * Indices into the result of splitting "HH:mm" on the colon. getPauseTime additionally reads
     * index 2 for seconds.
     */
    private final int SPLIT_POSITION_HOUR = 0;
    private final int SPLIT_POSITION_MINUTE = 1;

    /**
     * Used to turn a time of day into minutes since midnight (getCommandValue) and epoch millis
     * into seconds (timer command value).
     */
    private final int HOUR_IN_MINUTES = 60;
    private final int SECOND_IN_MIILIS = 1000;

    public ScheduleTimerUtil(){

    }

    /**
     * Parse the get schedule response to schedule information array list.
     *
     * @param deviceId device id.
     * @param timeZone the time zone of the device.
     * @param resp     the response of get schedule.
     * @return schedule information array list.
     */
    public ArrayList<ScheduleInfo> parseScheduleResp(String deviceId, TimeZone timeZone, String resp) {

        ArrayList<ScheduleInfo> result = new ArrayList<>();

        // A response that is not JSON or lacks schedule_list lands in the outer catch and yields
        // an empty list.
        try {
            JSONObject jsonResp = new JSONObject(resp);
            JSONArray schedList = jsonResp.getJSONArray(KVS_OBJECT_SCHEDULE);
            for (int i = 0; i < schedList.length(); i++) {
                // Per-entry catch: an entry missing a key or holding a wrongly typed value is
                // dropped while the rest are still parsed. Integer.parseInt on s_id throws
                // NumberFormatException, which neither catch handles.
                try {
                    JSONObject sched = schedList.getJSONObject(i);
                    String scheduleId = sched.getString(KVS_KEY_SCH_ID);
                    String startTime = sched.getString(KVS_KEY_SCH_START_TIME);
                    String endTime = sched.getString(KVS_KEY_SCH_END_TIME);
                    String repeatDay = sched.getString(KVS_KEY_SCH_REPEAT_DAY);
                    int startTimeOperation = sched.getInt(KVS_KEY_SCH_START_TIME_OPERATION);
                    // The value is discarded; the read only makes a missing end_time_operation
                    // reject the entry. The end operation is taken as the opposite of the start
                    // operation, which is how generateScheduleRequestBody writes it.
                    sched.getInt(KVS_KEY_SCH_END_TIME_OPERATION);
                    int enabledState = sched.getInt(KVS_KEY_SCH_ENABLED_STATE);
                    // Repeat schedules store 0 here, and optLong also gives 0 when the key is
                    // absent.
                    long nonRepeatStartTime = sched.optLong(KVS_KEY_SCH_NONRE_START_TIME, 0);
                    long nonRepeatEndTime = sched.optLong(KVS_KEY_SCH_NONRE_END_TIME, 0);

                    long actStartTime;
                    long actEndTime;

                    // Repeating entries carry only wall-clock "HH:mm" strings, so they are
                    // resolved to their next occurrence in the device zone. One-time entries carry
                    // absolute millis in the non_repeat fields.
                    if (isRepeatSchedule(repeatDay)){
                        long[] parsedSet = getNextActualTimeMill(startTime, endTime, repeatDay, timeZone);
                        actStartTime = parsedSet[0];
                        actEndTime = parsedSet[1];

                    } else {
                        // Seconds and millis are cleared so that later minute-level comparisons
                        // line up. An end of 0 stays 0 through this step, because epoch 0 already
                        // has zero seconds and millis, so "no end" is preserved.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(nonRepeatStartTime);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        actStartTime = calendar.getTimeInMillis();

                        calendar.setTimeInMillis(nonRepeatEndTime);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        actEndTime = calendar.getTimeInMillis();

                        // A one-time schedule whose end has passed (or whose start has passed,
                        // when it has no end) is returned as disabled (0), whatever the device
                        // reported. Repeating schedules are not checked for expiry.
                        if (isScheduleExpired(actStartTime, actEndTime)){
                            enabledState = 0;
                        }
                    }

                    ScheduleInfo scheduleInfo = new ScheduleInfo(Integer.parseInt(scheduleId), deviceId, actStartTime, actEndTime,
                            repeatDay, startTimeOperation, enabledState);

                    result.add(scheduleInfo);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Parse the get timer response to timer information.
     *
     * @param deviceId device id.
     * @param timeZone the time zone of the device.
     * @param resp     the response of get timer.
     * @return timer information.
     */
    public TimerInfo parseTimerResp(String deviceId, TimeZone timeZone, String resp) {

        // Stays null when anything below throws. The catch takes any Exception, so missing keys,
        // non-numeric parts and too few colon-separated parts in the time strings all return null.
        TimerInfo result = null;

        try {
            JSONObject timer = new JSONObject(resp);
            String timeDuration = timer.getString(KVS_KEY_TIMER_DURATION);
            String timeLeft = timer.getString(KVS_KEY_TIMER_TIME_LEFT);
            int startTimeOperation = timer.getInt(KVS_KEY_TIMER_START_TIME_OPERATION);
            long actualStartTimeMill = timer.getLong(KVS_KEY_TIMER_ACTUAL_START_TIME);

            int enabledState = timer.getInt(KVS_KEY_TIMER_ENABLED_STATE);
            // Only state 1 is downgraded. Once the clock reaches actual_start_time, it becomes 0.
            // Other states pass through unchanged.
            if (enabledState == 1 && isTimerExpired(actualStartTimeMill)) {
                enabledState = 0;
            }

            // The duration is stored as a time of day: "01:30" becomes today's 01:30:00.000 in
            // timeZone, not 90 minutes of length. generateTimerRequestBody formats it back with
            // the same pattern and zone.
            long origTime = getOrigTime(timeDuration, timeZone);
            long pauseTime = origTime;
            long actualTime = actualStartTimeMill;
            // time_left ("HH:mm:ss") is parsed only in state 2. In every other state pauseTime
            // equals origTime, and time_left only has to be present.
            if (enabledState == 2) {
                pauseTime = getPauseTime(timeLeft, timeZone);
            }

            result = new TimerInfo(deviceId, origTime, pauseTime,
                    actualTime, startTimeOperation, enabledState);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Generate schedule information according to the parameters.
     *
     * @param id the id of the schedule.
     * @param deviceId the device id.
     * @param selectStartTime select start time with unix time mills.
     * @param selectEndTime select end time with unix time mills.
     * @param repeat schedule repeat data
     * @param operation start time operation, true for On and false for Off.
     * @return the schedule information.
     */
    public ScheduleInfo generateScheduleInfo(int id, String deviceId, long selectStartTime, long selectEndTime, String repeat,
                                             boolean operation){
        // Only the time of day of selectStartTime is kept, including its seconds and millis; its
        // date is replaced by today's. This uses the default time zone, unlike generateTimerInfo,
        // which uses the device zone.
        Calendar currentCalendar = Calendar.getInstance();
        Calendar selectCalendar = Calendar.getInstance();
        selectCalendar.setTimeInMillis(selectStartTime);
        selectCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
        selectCalendar.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH));
        selectCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.get(Calendar.DAY_OF_MONTH));
        long actStartTimeMill = selectCalendar.getTimeInMillis();

        // An end of 0 means "no end time" and is left at 0 by every shift below.
        if (selectEndTime != 0) {
            selectCalendar.setTimeInMillis(selectEndTime);
            selectCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
            selectCalendar.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH));
            selectCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.get(Calendar.DAY_OF_MONTH));
            selectEndTime = selectCalendar.getTimeInMillis();
        }

        int dayInterval;

        // The rotated flags start at today. The first selected day wins, but today is skipped when
        // its start time is at or before now. Example: on a Tuesday with "1,0,0,1,0,0,0", rotation
        // gives "0,1,0,0,0,1,0", so dayInterval is 1 (Wednesday). If only today is flagged and its
        // time has passed, the loop runs out and dayInterval is 7, which is the same weekday next
        // week.
        if (isRepeatSchedule(repeat)){
            String[] checkList = resortRepeatDay(repeat);
            for (dayInterval = 0; dayInterval < checkList.length; dayInterval++){
                if (Integer.parseInt(checkList[dayInterval]) == 1){
                    if (dayInterval == 0){
                        selectCalendar = Calendar.getInstance();
                        selectCalendar.setTimeInMillis(actStartTimeMill);
                        if (selectCalendar.before(currentCalendar) || selectCalendar.equals(currentCalendar)){
                            continue;
                        }
                    }
                    break;
                }
            }

            // currentCalendar stops holding "now" from here on; it is reused to shift start and
            // end by the same number of days.
            currentCalendar.setTimeInMillis(actStartTimeMill);
            currentCalendar.add(Calendar.DAY_OF_MONTH, dayInterval);
            actStartTimeMill = currentCalendar.getTimeInMillis();

            if (selectEndTime != 0) {
                currentCalendar.setTimeInMillis(selectEndTime);
                currentCalendar.add(Calendar.DAY_OF_MONTH, dayInterval);
                selectEndTime = currentCalendar.getTimeInMillis();
            }

        } else if (actStartTimeMill <= currentCalendar.getTimeInMillis()){
            currentCalendar.setTimeInMillis(actStartTimeMill);
            currentCalendar.add(Calendar.DAY_OF_MONTH, 1);
            actStartTimeMill = currentCalendar.getTimeInMillis();

            if (selectEndTime != 0) {
                currentCalendar.setTimeInMillis(selectEndTime);
                currentCalendar.add(Calendar.DAY_OF_MONTH, 1);
                selectEndTime = currentCalendar.getTimeInMillis();
            }
        }

        // An end earlier than the start marks an overnight range. Start 22:00 and end 06:00 on the
        // same day become 22:00 today and 06:00 tomorrow.
        if (selectEndTime != 0) {
            if (selectEndTime < actStartTimeMill){
                selectCalendar.setTimeInMillis(selectEndTime);
                selectCalendar.add(Calendar.DAY_OF_MONTH, 1);
                selectEndTime = selectCalendar.getTimeInMillis();
            }
        }

        // The boolean maps to 1 for on and 0 for off. New schedules are always created with
        // enabled state 1.
        int statOperation = operation ? 1 : 0;

        return new ScheduleInfo(id, deviceId, actStartTimeMill, selectEndTime, repeat, statOperation,
                1);
    }

    /**
     * Generate timer information according to the parameters.
     *
     * @param devId the device id.
     * @param origTime the original time of the timer.
     * @param pauseTime the pause time of the timer.
     * @param selectTime select time with unix time mills.
     * @param deviceTimeZone time zone of the device.
     * @param operation start time operation, ON for 1 and OFF for 0.
     * @return timer information.
     */
    public TimerInfo generateTimerInfo(String devId, long origTime, long pauseTime,
                                long selectTime, TimeZone deviceTimeZone, int operation){

        // Both calendars use the device zone. The hour, minute and second fields of selectTime are
        // read as a duration and added to now. Example: selectTime showing 00:45:00 gives now plus
        // 45 minutes, with now's millis kept. parseTimerResp later compares this moment with the
        // clock to detect expiry.
        Calendar currentCalendar = Calendar.getInstance();
        Calendar selectCalendar = Calendar.getInstance();
        currentCalendar.setTimeZone(deviceTimeZone);
        selectCalendar.setTimeZone(deviceTimeZone);
        selectCalendar.setTimeInMillis(selectTime);
        currentCalendar.add(Calendar.HOUR_OF_DAY, selectCalendar.get(Calendar.HOUR_OF_DAY));
        currentCalendar.add(Calendar.MINUTE, selectCalendar.get(Calendar.MINUTE));
        currentCalendar.add(Calendar.SECOND, selectCalendar.get(Calendar.SECOND));

        return new TimerInfo(devId, origTime, pauseTime, currentCalendar.getTimeInMillis(), operation,
                1);
    }

    /**
     * Check if there is any schedule conflict between the comparisonList and schedule information.
     *
     * @param info the schedule information.
     * @param comparisonList the compare schedule array list.
     * @return if there is any schedule conflict.
     */
    public boolean checkConflict(ScheduleInfo info, ArrayList<ScheduleInfo> comparisonList){
        boolean result = false;

        // A one-time schedule is compared directly, as an absolute interval, against each other
        // schedule in the list.
        if (!isRepeatSchedule(info.getRepeatDate())){
            for (ScheduleInfo comparison : comparisonList) {
                // Only activated schedules can conflict. A schedule with the same id is skipped,
                // so an edited schedule is not compared with its own stored copy.
                if (comparison.getEnableState() != ScheduleInfo.VALUE_STATE_ACTIVATED) {
                    continue;
                }
                if (info.getId() == comparison.getId()) {
                    continue;
                }

                if (isScheduleConflict(info, comparison)) {
                    result = true;
                    break;
                }
            }
        } else {
            long startTime = info.getActStartTimeMill();
            // With no end, the schedule is treated as a zero-length interval at its start.
            long endTime = info.getActEndTimeMill() == 0 ? startTime : info.getActEndTimeMill();

            // A repeating schedule's time of day is projected onto each of the seven days starting
            // today. Each selected day is tested as a separate occurrence against every
            // comparison.
            String[] checkList = resortRepeatDay(info.getRepeatDate());

            Calendar startCalendar = Calendar.getInstance();
            int currentYear = startCalendar.get(Calendar.YEAR);
            int currentMonth = startCalendar.get(Calendar.MONTH);
            int currentDate = startCalendar.get(Calendar.DAY_OF_MONTH);

            startCalendar.setTimeInMillis(startTime);
            startCalendar.set(Calendar.YEAR, currentYear);
            startCalendar.set(Calendar.MONTH, currentMonth);
            startCalendar.set(Calendar.DAY_OF_MONTH, currentDate);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);

            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTimeInMillis(endTime);
            endCalendar.set(Calendar.YEAR, currentYear);
            endCalendar.set(Calendar.MONTH, currentMonth);
            endCalendar.set(Calendar.DAY_OF_MONTH, currentDate);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);
            // After both are moved onto today's date, an end before the start means an overnight
            // range, so the end moves to the next day.
            if (endCalendar.before(startCalendar)) {
                endCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            // Both calendars advance on every iteration, even for unselected days, so index i
            // always corresponds to today plus i days.
            for (int i = 0; i < checkList.length; i++){
                if (Integer.parseInt(checkList[i]) == 1){
                    for (ScheduleInfo comparison : comparisonList){

                        if (comparison.getEnableState() != ScheduleInfo.VALUE_STATE_ACTIVATED){
                            continue;
                        }
                        if (info.getId() == comparison.getId()){
                            continue;
                        }

                        ScheduleInfo target = new ScheduleInfo(info.getId(), info.getDevId(),
                                startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(),
                                info.getRepeatDate(), info.getOperation(), info.getEnableState());

                        if (isScheduleConflict(target, comparison)){
                            result = true;
                            // This only leaves the inner loop. The remaining days still run, but
                            // nothing sets result back to false.
                            break;
                        }
                    }
                }

                startCalendar.add(Calendar.DAY_OF_MONTH, 1);
                endCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        return result;
    }

    /**
     * Check if the primaryList contains the schedule information.
     * @param info the schedule information.
     * @param primaryList the primary schedule array list.
     * @return if the primaryList contains the schedule information.
     */
    public boolean checkContain(ScheduleInfo info, ArrayList<ScheduleInfo> primaryList){
        boolean exist = false;
        // Matching is by id alone; the other fields are not compared.
        for (ScheduleInfo listItem : primaryList) {
            if (listItem.getId() == info.getId()) {
                exist = true;
                break;
            }
        }

        // When the id is not found, the passed object is changed: its id is set to -1 before false
        // is returned.
        if (!exist) {
            info.setId(-1);
        }

        return exist;
    }

    /**
     * Generate remote schedule command from schedule array list and timer information.
     *
     * @param list the schedule array list.
     * @param timer the timer information.
     * @param deviceTimeZone the time zone of the device.
     * @return the remote schedule command.
     */
    public String generateRemoteCommand(ArrayList<ScheduleInfo> list, TimerInfo timer, TimeZone deviceTimeZone){
        JSONObject result = new JSONObject();

        StringBuilder sb = new StringBuilder();
        // Each activated schedule gives a start token and, when it has an end, a second token with
        // the opposite operation and the same type. Example: repeat "0,1,0,1,0,0,0", on from 07:30
        // to 08:00 gives "O=on;T=r13;V=450 O=off;T=r13;V=480".
        for (ScheduleInfo schedule : list) {
            if (schedule.getEnableState() != ScheduleInfo.VALUE_STATE_ACTIVATED) {
                continue;
            }
            if (!sb.toString().isEmpty()) {
                sb.append(CMD_TEXT_SPACE);
            }
            String operation;
            // Any operation other than VALUE_OPERATION_ON is sent as off.
            if (schedule.getOperation() == ScheduleInfo.VALUE_OPERATION_ON) {
                operation = CMD_VALUE_OPERATION_ON;
            } else {
                operation = CMD_VALUE_OPERATION_OFF;
            }
            String type = getCommandType(schedule);
            String value = getCommandValue(schedule, deviceTimeZone, true);
            sb.append(String.format(CMD_ARGS_FORMAT, operation, type, value));

            if (schedule.getActEndTimeMill() != 0) {
                sb.append(CMD_TEXT_SPACE);
                if (schedule.getOperation() == ScheduleInfo.VALUE_OPERATION_ON) {
                    operation = CMD_VALUE_OPERATION_OFF;
                } else {
                    operation = CMD_VALUE_OPERATION_ON;
                }
                value = getCommandValue(schedule, deviceTimeZone, false);
                sb.append(String.format(CMD_ARGS_FORMAT, operation, type, value));
            }
        }
        // The timer token comes last, and only for a non-null, activated timer. Its value is the
        // timer's actual time in epoch seconds.
        if (timer != null && timer.getEnableState() == TimerInfo.VALUE_STATE_ACTIVATED) {
            if (!sb.toString().isEmpty()) {
                sb.append(CMD_TEXT_SPACE);
            }

            String timerOperation = timer.getOperation() == TimerInfo.VALUE_OPERATION_ON ? CMD_VALUE_OPERATION_ON : CMD_VALUE_OPERATION_OFF;
            String type = CMD_VALUE_TYPE_TIMER;
            String value = getCommandValue(timer);
            sb.append(String.format(CMD_ARGS_FORMAT, timerOperation, type, value));
        }

        JSONObject payload = new JSONObject();
        try {
            // commandId is a fresh random int each call; it may be negative or repeat an earlier
            // one.
            payload.put("commandId", new Random().nextInt());
            payload.put("name", CMD_VALUE_NAME);
            payload.put("args", sb.toString());
            result.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // The result has the shape {"payload":{"commandId":…,"name":"SetPowerSchd","args":…}}.
        // args is an empty string when no schedule or timer is active.
        return result.toString();
    }

    /**
     * Reverse of parseScheduleResp. Every schedule in the list is written, disabled ones included.
     * Times are formatted as "HH:mm" in the given zone. Repeating schedules get 0 in the
     * non_repeat fields, while one-time schedules get their absolute millis there, which is what
     * the parser reads back.
     */
    public String generateScheduleRequestBody(ArrayList<ScheduleInfo> list, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        format.setTimeZone(timeZone);
        JSONArray arrSchedule = new JSONArray();

        for (ScheduleInfo info : list) {
            JSONObject obj = new JSONObject();

            try {
                obj.put(KVS_KEY_SCH_ID, info.getId());
                obj.put(KVS_KEY_SCH_START_TIME, format.format(new Date(info.getActStartTimeMill())));
                // An end of 0 is written as "--:--", which getNextActualTimeMill reads back as "no
                // end".
                obj.put(KVS_KEY_SCH_END_TIME, info.getActEndTimeMill() == 0 ? VALUE_STRING_EMPTY_TIME : format.format(new Date(info.getActEndTimeMill())));
                obj.put(KVS_KEY_SCH_REPEAT_DAY, info.getRepeatDate());
                obj.put(KVS_KEY_SCH_START_TIME_OPERATION, info.getOperation());
                // The end operation is the complement of the start operation: 1 gives 0, and any
                // other value gives 1.
                obj.put(KVS_KEY_SCH_END_TIME_OPERATION, info.getOperation() == 1 ? 0 : 1);
                obj.put(KVS_KEY_SCH_ENABLED_STATE, info.getEnableState());

                if (isRepeatSchedule(info.getRepeatDate())){
                    obj.put(KVS_KEY_SCH_NONRE_START_TIME, 0L);
                    obj.put(KVS_KEY_SCH_NONRE_END_TIME, 0L);
                } else {
                    obj.put(KVS_KEY_SCH_NONRE_START_TIME, info.getActStartTimeMill());
                    obj.put(KVS_KEY_SCH_NONRE_END_TIME, info.getActEndTimeMill());
                }

                arrSchedule.put(obj);

            } catch (JSONException e) {
                // An entry that fails to serialize is left out while the others are still written.
                e.printStackTrace();
            }
        }

        JSONObject result = new JSONObject();
        try {
            result.put(KVS_OBJECT_SCHEDULE, arrSchedule);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result.toString();
    }

    /**
     * Reverse of getOrigTime and getPauseTime. The duration is written as "HH:mm" and the time
     * left as "HH:mm:ss" from the time of day of those millis. With the same zone on both sides, a
     * stored "01:30" reads and writes back unchanged.
     */
    public String generateTimerRequestBody(TimerInfo info, TimeZone timeZone) {
        SimpleDateFormat formatDuration = new SimpleDateFormat("HH:mm");
        SimpleDateFormat formatLeft = new SimpleDateFormat("HH:mm:ss");
        formatDuration.setTimeZone(timeZone);
        formatLeft.setTimeZone(timeZone);
        JSONObject result = new JSONObject();

        try {
            result.put(KVS_KEY_TIMER_DURATION, formatDuration.format(new Date(info.getOrigTime())));
            result.put(KVS_KEY_TIMER_TIME_LEFT, formatLeft.format(new Date(info.getPauseTime())));
            result.put(KVS_KEY_TIMER_ACTUAL_START_TIME, info.getActualTime());
            result.put(KVS_KEY_TIMER_START_TIME_OPERATION, info.getOperation());
            result.put(KVS_KEY_TIMER_ENABLED_STATE, info.getEnableState());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return result.toString();
    }

    /**
     * Returns {start, end} millis for the next occurrence in timeZone; end is 0 when there is
     * none. Example: on a Tuesday at 10:00, with start "09:00" and only Tuesday flagged, today's
     * 09:00 has passed, so dayInterval is 7 and the start is next Tuesday 09:00.
     */
    private long[] getNextActualTimeMill(String startTime, String endTime, 
                                         String repeatDay, TimeZone timeZone){

        String[] split = startTime.split(SYMBOL_HOUR_MIN);
        int startHour = Integer.parseInt(split[SPLIT_POSITION_HOUR]);
        int startMin = Integer.parseInt(split[SPLIT_POSITION_MINUTE]);

        Calendar calendar =  Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        int dayInterval;

        String[] checkList = resortRepeatDay(repeatDay);

        // Same selection as in generateScheduleInfo. Today is used only when its start time is
        // strictly after now; otherwise the first later selected day is used, or 7 when none is.
        for (dayInterval = 0; dayInterval < checkList.length; dayInterval++){
            if (Integer.parseInt(checkList[dayInterval]) == 1){
                if (dayInterval == 0){
                    Calendar compareTime = Calendar.getInstance();
                    compareTime.setTimeInMillis(calendar.getTimeInMillis());
                    compareTime.set(Calendar.HOUR_OF_DAY, startHour);
                    compareTime.set(Calendar.MINUTE, startMin);

                    if (!compareTime.before(calendar)
                            && !compareTime.equals(calendar)) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        // The date is moved first and the wall-clock fields are set after, so the hour and minute
        // are those of the device zone on the chosen day.
        calendar.add(Calendar.DAY_OF_MONTH, dayInterval);

        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, startMin);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long resultStartTime = calendar.getTimeInMillis();
        long resultEndTime = 0;

        // Either empty-time marker leaves the end at 0.
        if (!(endTime.equals(VALUE_STRING_EMPTY_TIME) ||
                endTime.equals(VALUE_STRING_EMPTY_TIME_LEGACY))){

            split = endTime.split(SYMBOL_HOUR_MIN);
            int endHour = Integer.parseInt(split[SPLIT_POSITION_HOUR]);
            int endMin = Integer.parseInt(split[SPLIT_POSITION_MINUTE]);

            // The end is built from the start's day. When it is not later than the start, it moves
            // to the next day: "22:00"–"06:00" and the equal pair "08:00"–"08:00" both end on the
            // next day.
            if (isEndTimeCrossDay(startTime, endTime)) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            calendar.set(Calendar.HOUR_OF_DAY, endHour);
            calendar.set(Calendar.MINUTE, endMin);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            resultEndTime = calendar.getTimeInMillis();
        }

        return new long[]{resultStartTime, resultEndTime};
    }

    /**
     * True when today's given hour and minute, with now's seconds kept, is at or before the
     * current moment.
     */
    private boolean isStartTimeHappenNextDay(String timeString) {
        String[] split = timeString.split(SYMBOL_HOUR_MIN);
        int hour = Integer.parseInt(split[SPLIT_POSITION_HOUR]);
        int min = Integer.parseInt(split[SPLIT_POSITION_MINUTE]);
        Calendar current = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(current.getTimeInMillis());
        target.set(Calendar.HOUR_OF_DAY, hour);
        target.set(Calendar.MINUTE, min);

        return target.before(current) || target.equals(current);
    }

    /**
     * Drops the colon and compares the numbers: "22:00" becomes 2200 and "06:00" becomes 600, so
     * 2200 >= 600 reports a crossing. Equal times also count as crossing.
     */
    private boolean isEndTimeCrossDay(String startTime, String endTime) {
        startTime = startTime.replace(SYMBOL_HOUR_MIN, "");
        endTime = endTime.replace(SYMBOL_HOUR_MIN, "");

        return Integer.parseInt(startTime) >= Integer.parseInt(endTime);
    }

    /**
     * Exact string comparison with the all-zero pattern; a null repeat string throws.
     */
    private boolean isRepeatSchedule(String repeat){

        return !repeat.equals(VALUE_NONE_REPEAT_FORMAT);
    }

    private String[] resortRepeatDay(String scheduleRepeatDay) {
        //Rotate the repeat days so that the list starts from today.
        //Example: 1 , 0 , 0 , 1 , 0 , 0 ,0 and currently is Tuesday.
        //convert to : 0 , 1 , 0 , 0 , 0 , 1 , 0

        int currentDayOfWeek = convertCalendarDayOfWeek(Calendar.getInstance().
                get(Calendar.DAY_OF_WEEK));

        String[] repeatDay = scheduleRepeatDay.split(SYMBOL_COMMA);

        // Calendar.DAY_OF_WEEK gives SUNDAY to SATURDAY, so the split index is 0 to 6. After the
        // rotation, index i in the result means today plus i days (default time zone).
        String[] arrFront = Arrays.copyOfRange(repeatDay, currentDayOfWeek, repeatDay.length);
        String[] arrBehind = Arrays.copyOfRange(repeatDay, 0, currentDayOfWeek);

        return ArrayUtils.addAll(arrFront, arrBehind);
    }

    /**
     * Convert calendar day of week to the format the system used.
     * The system uses 0 for sunday, the calendar day of week
     * uses 1 for sunday.
     *
     * @param calendarDay the day in the calendar.
     * @return the system day of week, or DAY_NONE if unknown.
     */
    private int convertCalendarDayOfWeek(int calendarDay) {
        int dayOfWeek = DAY_NONE;

        // For the seven Calendar constants (1 to 7), the result is calendarDay minus 1.
        switch (calendarDay) {
            case Calendar.SUNDAY:
                dayOfWeek = DAY_SUNDAY;
                break;

            case Calendar.MONDAY:
                dayOfWeek = DAY_MONDAY;
                break;

            case Calendar.TUESDAY:
                dayOfWeek = DAY_TUESDAY;
                break;

            case Calendar.WEDNESDAY:
                dayOfWeek = DAY_WEDNESDAY;
                break;

            case Calendar.THURSDAY:
                dayOfWeek = DAY_THURSDAY;
                break;

            case Calendar.FRIDAY:
                dayOfWeek = DAY_FRIDAY;
                break;

            case Calendar.SATURDAY:
                dayOfWeek = DAY_SATURDAY;
                break;
        }
        return dayOfWeek;
    }

    /**
     * Check is the schedule expired or not.
     * @param startTime the setting schedule start time.
     * @param endTime the setting schedule end time.
     * @return if the schedule is expired.
     */
    private boolean isScheduleExpired(long startTime, long endTime){

        // The initial value is always replaced. With no end, the schedule expires at its start;
        // otherwise it expires at its end. Both comparisons include equality with now.
        long currentTime = System.currentTimeMillis();
        boolean expired = true;

        if (endTime == 0){
            if (currentTime >= startTime) {
                expired = true;
            } else {
                expired = false;
            }
        } else {
            if (currentTime >= endTime) {
                expired = true;
            } else {
                expired = false;
            }
        }

        return expired;
    }

    /**
     * Check is the timer expired or not.
     * @param time the actual start time of the timer.
     * @return if the timer is expired.
     */
    private boolean isTimerExpired(long time){

        // Expired once the clock reaches the given moment, equality included.
        long currentTime = System.currentTimeMillis();
        boolean expired = true;

        if (currentTime >= time) {
            expired = true;
        } else {
            expired = false;
        }

        return expired;
    }

    /**
     * Get the original time from setting timer.
     *
     * @param duration the original time format.
     * @param timeZone the time zone of the device.
     * @return the time mills of the setting time.
     */
    private long getOrigTime(String duration, TimeZone timeZone) {
        // Today's date in timeZone with the given hour and minute and zeroed seconds. Example:
        // "02:15" gives today 02:15:00.000.
        String[] split = duration.split(SYMBOL_HOUR_MIN);
        int hour = Integer.parseInt(split[SPLIT_POSITION_HOUR]);
        int min = Integer.parseInt(split[SPLIT_POSITION_MINUTE]);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Get the time mills of today at the given time left string.
     *
     * @param left the time string.
     * @param timeZone the time zone of the device.
     * @return the time mills of the time left setting.
     */
    private long getPauseTime(String left, TimeZone timeZone) {
        // Expects three colon-separated parts. A two-part string such as "01:30" throws
        // ArrayIndexOutOfBoundsException, which parseTimerResp catches, so that call returns null.
        String[] split = left.split(SYMBOL_HOUR_MIN);
        int hour = Integer.parseInt(split[SPLIT_POSITION_HOUR]);
        int min = Integer.parseInt(split[SPLIT_POSITION_MINUTE]);
        int sec = Integer.parseInt(split[2]);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Check if there is any schedule conflict between the compare and schedule information.
     *
     * @param info the schedule information.
     * @param compare the schedule information to compare with.
     * @return if there is any schedule conflict.
     */
    private boolean isScheduleConflict(ScheduleInfo info, ScheduleInfo compare){
        // All four bounds are truncated to the minute, and a missing end (0) becomes the start.
        // The overlap test is inclusive: 08:00–09:00 and 09:00–10:00 give 08:00 <= 10:00 and 09:00
        // >= 09:00, so touching ranges conflict.
        Calendar calendarIgnoreSec = Calendar.getInstance();

        calendarIgnoreSec.setTimeInMillis(info.getActStartTimeMill());
        calendarIgnoreSec.set(Calendar.SECOND, 0);
        calendarIgnoreSec.set(Calendar.MILLISECOND, 0);
        long targetStartTime = calendarIgnoreSec.getTimeInMillis();

        calendarIgnoreSec.setTimeInMillis(info.getActEndTimeMill());
        calendarIgnoreSec.set(Calendar.SECOND, 0);
        calendarIgnoreSec.set(Calendar.MILLISECOND, 0);
        long targetEndTime = info.getActEndTimeMill() == 0 ? targetStartTime
                : calendarIgnoreSec.getTimeInMillis();

        calendarIgnoreSec.setTimeInMillis(compare.getActStartTimeMill());
        calendarIgnoreSec.set(Calendar.SECOND, 0);
        calendarIgnoreSec.set(Calendar.MILLISECOND, 0);
        long compareStartTime = calendarIgnoreSec.getTimeInMillis();

        calendarIgnoreSec.setTimeInMillis(compare.getActEndTimeMill());
        calendarIgnoreSec.set(Calendar.SECOND, 0);
        calendarIgnoreSec.set(Calendar.MILLISECOND, 0);
        long compareEndTime = compare.getActEndTimeMill() == 0 ? compareStartTime
                : calendarIgnoreSec.getTimeInMillis();

        boolean result = false;

        // A one-time comparison is a single absolute interval test against the target.
        if (!isRepeatSchedule(compare.getRepeatDate())){

            if (targetStartTime <= compareEndTime &&
                    targetEndTime >= compareStartTime){
                result = true;
            } else {
                result = false;
            }

        } else {
            //repeat days starting from today
            String[] checkList = resortRepeatDay(compare.getRepeatDate());

            //move the compare times to today
            Calendar compareStartCalendar = Calendar.getInstance();
            // A repeating comparison is projected onto today's date and tested on each of its
            // flagged days over the seven days starting today. The target keeps its absolute
            // times, so a target further ahead than those seven days finds no overlap here.
            int currentYear = compareStartCalendar.get(Calendar.YEAR);
            int currentMonth = compareStartCalendar.get(Calendar.MONTH);
            int currentDate = compareStartCalendar.get(Calendar.DAY_OF_MONTH);

            compareStartCalendar.setTimeInMillis(compareStartTime);
            compareStartCalendar.set(Calendar.YEAR, currentYear);
            compareStartCalendar.set(Calendar.MONTH, currentMonth);
            compareStartCalendar.set(Calendar.DAY_OF_MONTH, currentDate);
            compareStartCalendar.set(Calendar.SECOND, 0);
            compareStartCalendar.set(Calendar.MILLISECOND, 0);

            Calendar compareEndCalendar = Calendar.getInstance();
            compareEndCalendar.setTimeInMillis(compareEndTime);
            compareEndCalendar.set(Calendar.YEAR, currentYear);
            compareEndCalendar.set(Calendar.MONTH, currentMonth);
            compareEndCalendar.set(Calendar.DAY_OF_MONTH, currentDate);
            compareEndCalendar.set(Calendar.SECOND, 0);
            compareEndCalendar.set(Calendar.MILLISECOND, 0);
            // An end before the start after projection means an overnight comparison range, so its
            // end moves to the next day.
            if (compareEndCalendar.before(compareStartCalendar)) {
                compareEndCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            for (int i = 0; i < checkList.length; i++){
                if (Integer.parseInt(checkList[i]) == 1){
                    if (targetStartTime <= compareEndCalendar.getTimeInMillis() &&
                            targetEndTime >= compareStartCalendar.getTimeInMillis()){
                        result = true;
                        break;
                    }
                    //if the target ends before this occurrence, later ones cannot conflict either
                    if (targetEndTime < compareStartCalendar.getTimeInMillis()){
                        break;
                    }
                }

                // Both bounds advance together every iteration, keeping index i aligned with today
                // plus i days.
                compareStartCalendar.add(Calendar.DAY_OF_MONTH, 1);
                compareEndCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        return result;
    }

    /**
     * Convert the schedule information to remote command type.
     *
     * @param info the schedule information.
     * @return the remote command type.
     */
    private String getCommandType(ScheduleInfo info){
        // Repeating schedules get "r" followed by the indices of the set flags in the stored
        // Sunday-first order (not rotated). "0,1,0,1,0,0,0" gives "r13". One-time schedules get
        // "o".
        String type;
        if (isRepeatSchedule(info.getRepeatDate())){
            String[] repeatDay = info.getRepeatDate().split(SYMBOL_COMMA);
            StringBuilder sb = new StringBuilder();
            sb.append(CMD_VALUE_TYPE_REPEAT);

            for (int i = 0; i < repeatDay.length; i++){
                if (Integer.parseInt(repeatDay[i]) == 1){
                    sb.append(i);
                }
            }

            type = sb.toString();
        } else {
            type = CMD_VALUE_TYPE_ONCE;
        }

        return type;
    }

    /**
     * Convert the schedule information to remote command value.
     *
     * @param info the schedule information.
     * @param deviceTimeZone the time zone of the device.
     * @param isStartTime if the startTime setting is for the remote command.
     * @return the remote command value.
     */
    private String getCommandValue(ScheduleInfo info, TimeZone deviceTimeZone, boolean isStartTime){
        String result;

        // Repeating schedules send minutes since midnight in the device zone; 07:30 gives 7*60+30
        // = 450. One-time schedules send the full moment formatted as "yy:MM:dd:HH:mm" in the
        // device zone.
        if (isRepeatSchedule(info.getRepeatDate())){
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(deviceTimeZone);
            calendar.setTimeInMillis(isStartTime ? info.getActStartTimeMill() : info.getActEndTimeMill());
            int hourInMinutes = (calendar.get(Calendar.HOUR_OF_DAY) * HOUR_IN_MINUTES) +
                    calendar.get(Calendar.MINUTE);
            result = String.valueOf(hourInMinutes);
        } else {
            Date date = new Date(isStartTime ? info.getActStartTimeMill() : info.getActEndTimeMill());
            SimpleDateFormat format = new SimpleDateFormat("yy:MM:dd:HH:mm");
            format.setTimeZone(deviceTimeZone);
            result = format.format(date);
        }

        return result;
    }

    /**
     * Epoch seconds with the millis dropped by integer division: 123456789 ms gives 123456.
     */
    private String getCommandValue(TimerInfo info){

        return String.valueOf(info.getActualTime() / SECOND_IN_MIILIS);
    }
}
