/*
 * Declares the two interfaces for the device detail screen. View receives display state, the
 * loaded device and one failure notice per action that can fail. ActionsListener receives the
 * initial load, the user's edits, device removal and Wi-Fi change, the notification switches, and
 * calls to start or stop network-change listening.
 */
package com.galdador.smartplug.devicedetail;

import com.galdador.smartplug.data.DeviceInfo;

import java.util.TimeZone;

/**
 * Holds no state or behaviour of its own; it only groups the two interfaces under one name.
 */
public class DeviceDetailContract {
    /**
     * Output side: the progress and connection setters take booleans, and each show…Failed method
     * reports one operation that did not succeed.
     */
    interface View {
        void setProgressIndicator(boolean active);
        void setDeviceConnection(boolean connected);
        void setNetworkConnection(boolean connected);

        void showDeviceInfo(DeviceInfo deviceInfo);
        void showDeviceList();
        void showChangeWifi(String ssid);
        void showNoNetworkConnection();
        void showNoWifiConnectionError();
        void showRemoveDeviceFailed();
        void showChangeStandbyThresholdFailed();
        void showChangeMaxDurationFailed();
        void showSetNotificationPowerOnFailed();
        void showSetNotificationPowerOffFailed();
        void showLoadDeviceFailed();
    }

    /**
     * Input side: the change methods pass the already converted value, such as a type code,
     * minutes, kWh or a TimeZone, not a raw list position.
     */
    interface ActionsListener {
        boolean isActiveNetworkConnected();
        void startListenNetworkChange();
        void stopListenNetworkChange();

        void loadDevice(String did, String mac, String ip, String dotId);
        void onRemoveDevice();
        void onChangeWifi();
        void onChangeName(String name);
        void onChangeBrand(String brand);
        void onChangeModel(String model);
        void onChangeType(int type);
        void onChangeStandbyThreshold(float th);
        void onChangeMaxDuration(int minutes);
        void onChangeMonthTarget(int kwh);
        void onChangeTimezone(TimeZone timezone);

        void initRcmdApi();
        void onNotificationSwitchPowerOn(boolean onOff);
        void onNotificationSwitchPowerOff(boolean onOff);
    }
}
