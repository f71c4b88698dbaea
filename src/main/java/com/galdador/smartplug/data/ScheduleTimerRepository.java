/*
 * Declares access to a device's schedules and timer: reads hand their results to a listener
 * callback instead of returning them, while the refresh, insert, update and delete calls return
 * nothing.
 */
package com.galdador.smartplug.data;

import java.util.ArrayList;

public interface ScheduleTimerRepository {

    interface ScheduleListListener {
        void getList(ArrayList<ScheduleInfo> scheduleList);
    }

    interface TimerInfoListener {
        void getInfo(TimerInfo timerInfo);
    }

    interface ScheuldTimerListener {
        void getAll(ArrayList<ScheduleInfo> scheduleList, TimerInfo timerInfo);
    }

    void getScheduleList(String devId, ScheduleListListener listener);
    void getEnabledScheduleList(String devId, ScheduleListListener listener);
    void refreshScheduleList(String devId, ArrayList<ScheduleInfo> scheduleList);
    void insertSchedule(ScheduleInfo scheduleInfo);
    void updateSchedule(ScheduleInfo scheduleInfo);
    void deleteSchedule(ScheduleInfo scheduleInfo);

    void getTimerInfo(String devId, TimerInfoListener listener);
    void refreshTimerInfo(String devId, TimerInfo timerInfo);

    /**
     * Delivers the schedule list and the timer info together in a single getAll callback.
     */
    void getScheduleListAndTimer(String devId, ScheuldTimerListener listener);

}
