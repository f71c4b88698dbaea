/*
 * Defines the contract between the schedule list screen and its presenter: the view side shows
 * toasts, refreshes the list and shows dialogs, and the presenter side syncs, loads schedules and
 * turns a schedule on or off.
 */
package com.galdador.smartplug.schedule;

import com.galdador.smartplug.data.ScheduleInfo;

import java.util.ArrayList;
import java.util.TimeZone;

public interface ScheduleListContract{
    interface View {
        void showConflictToast();
        void showActivatedToast(ScheduleInfo info);
        void updateScheduleListView(ArrayList<ScheduleInfo> list);
        void showNoNetworkDialog();
        void showProgressDialog();
        void dismissProgressDialog();
    }

    interface ActionsListener {
        void syncScheduleFromKVS(String deviceId, TimeZone deviceTimeZone);
        void getScheduleList(String devId);
        void setScheduleEnabled(ScheduleInfo info, TimeZone tz, boolean isEnabled);
    }
}
