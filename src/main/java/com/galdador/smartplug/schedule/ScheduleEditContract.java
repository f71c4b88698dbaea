/*
 * Pairs the schedule edit screen with its presenter: View receives progress, no-network, toast and
 * list-page callbacks, and ActionsListener takes set and delete requests carrying the device id
 * and time zone.
 */
package com.galdador.smartplug.schedule;

import com.galdador.smartplug.data.ScheduleInfo;

import java.util.TimeZone;

public interface ScheduleEditContract  {

    interface View {

        void showProgressDialog();

        void dismissProgressDialog();

        void showNoNetworkDialog();

        void showConflictToast();

        void showActivatedToast(ScheduleInfo info);

        void showDeleteToast();

        void showScheduleListPage(ScheduleInfo info);
    }

    interface ActionsListener {

        void setSchedule(int id, String deviceId, long startTime, long endTime, TimeZone timeZone, String repeatDay, boolean operation);

        void deleteSchedule(String deviceId, ScheduleInfo info, TimeZone timeZone);

    }
}
