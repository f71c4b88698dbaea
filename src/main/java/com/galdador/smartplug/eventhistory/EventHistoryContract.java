/*
 * Defines both sides of the event history screen: View, which the activity implements, receives
 * progress, dialogs, devices and events; ActionsListener loads devices and the events for one user
 * and a device list.
 */
package com.galdador.smartplug.eventhistory;

import com.galdador.smartplug.data.DeviceInfo;

import java.util.List;

/**
 * Event history contract
 */
class EventHistoryContract {

    interface View {
        void showProgressDialog(boolean active);

        void showDialog(String title, String message);

        /**
         * Names and devices come together; the activity matches a chosen name back to devices by
         * displayName.
         */
        void setDevices(List<String> deviceNames, List<DeviceInfo> devices);

        void setEventHistories(List<EventHistory> eventHistories);
    }

    interface ActionsListener {
        void loadDevices();

        void loadEventHistory(String userId, List<DeviceInfo> deviceList);
    }
}
