/*
 * Declares the dashboard screen's two package-private interfaces. View is a set of display
 * callbacks that take device records, history lists and per-device state. ActionsListener lists
 * the requests: loading devices, controlling a device, schedules and timers, history sync, logout
 * and firmware updates. The contract fixes only signatures, so which display callback answers
 * which request is decided by the implementing classes.
 */
package com.galdador.smartplug.dashboard;

import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.data.HistoryData;
import com.galdador.smartplug.data.TimerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class DashboardContract {

    /**
     * Package-private, so only types in the dashboard package can implement or reference it.
     * Per-device setters such as connection, switch progress and firmware progress pick the device
     * by its MAC string rather than by a DeviceInfo.
     */
    interface View {

        void showDevices(List<DeviceInfo> devices);

        void showEasySetup(String deviceId);

        void showDeviceDetail(DeviceInfo deviceInfo);

        void showDeviceHistory(String avg, List<HistoryData> historyData);

        void showEnergySaving();

        void showMonthlyTargetReminder(DeviceInfo deviceInfo, float budget);

        void showOfflineHint(DeviceInfo deviceInfo);

        void showJoinFamilyFailed(String msg);

        void showDuplicatedJoinFamily();

        void showNoNetworkDialog();

        void showTimer(DeviceInfo deviceInfo);

        /**
         * The device is chosen by pos here, unlike the MAC-keyed setters. nextScheduleTime is
         * typed Object, so implementations must check or cast it themselves.
         */
        void showNextSchedule(int pos, int nextState, Object nextScheduleTime);

        void showRemoteCommandFail(String deviceMac, int scheduleOrTimerId, String action);

        void setNetworkConnection(boolean connected);

        void setEmptyDevice(boolean showEmptyView);

        void setDeviceConnection(String deviceMac, boolean isOnline);

        void setSwitchButtonProgress(String deviceMac, boolean progress);

        void logoutSuccess();

        void showLogoutFailed(String msg);

        void showSwitchStateAndAplStatus(String deviceModel, int switchState, int aplStatus);

        void showCurrentPowerInfo(String deviceModel, int switchState, int power);

        void switchCurrentInfo(DeviceInfo deviceInfo);

        void showHistorical(DeviceInfo deviceInfo);

        void setFirmwareUpdateStatus(String deviceMac, boolean inProgress, int percentage);

        void setLoadDeviceProgress(boolean setLoad);

        /**
         * Takes an ArrayList rather than a List, so callers holding another List type must copy it
         * first.
         */
        void showFirmwareUpdateAvailable(ArrayList<DeviceInfo> deviceInfos, boolean isRoutine);

        void showFirmwareUpdateFailed(DeviceInfo device);
    }


    /**
     * Only isActiveNetworkConnected and isDeviceOnline return a value. All other requests are
     * void, so any result reaches the screen by another route, such as the View callbacks.
     */
    interface ActionsListener {

        void loadDevices(boolean forceSyncFromServer);

        void openDeviceDetail(DeviceInfo deviceInfo);

        void remoteControlDevice(DeviceInfo deviceInfo);

        /**
         * Paired with stopListenNetworkChange. The interface itself does nothing to enforce that
         * pairing.
         */
        void startListenNetworkChange();

        void stopListenNetworkChange();

        void addDevice();

        void getNextSchedule(int sheduleTableId, String lastUpdateTime);

        boolean isActiveNetworkConnected();

        boolean isDeviceOnline(String mac);

        void clickCurrentInfo(DeviceInfo deviceInfo);

        void openHistorical(DeviceInfo deviceInfo);

        void loadHistory(String mac);

        /**
         * Paired with stopSyncHistory, with no ordering enforced by the interface.
         */
        void startSyncHistory();

        void stopSyncHistory();

        void initRcmdNGApi();

        void logout();

        void joinFamily(String familyId, String userId);

        void openEnergySaving();

        void checkMonthlyTargetReminder(DeviceInfo deviceInfo, List<HistoryData> historyData);

        void openTimer(DeviceInfo deviceInfo);

        void disableTimer(int id, String mac, TimerInfo timerInfo);

        void syncScheduleAndTimerFromKVS(int errorCode, String errorMessage, TimeZone timeZone);

        /**
         * The firmware requests take ArrayList<DeviceInfo> rather than List, while
         * removeDeviceFromDb identifies devices only by strings.
         */
        void enableAutoFirmwareUpdate(ArrayList<DeviceInfo> devices);

        void checkFirmwareUpdate();

        void onFirmwareUpdate(ArrayList<DeviceInfo> devices);

        void removeDeviceFromDb(ArrayList<String> deviceToBeRemoved);

        void displayFirmwareUpdateResult(String deviceMac);

        void stopCheckFirmwareUpdate();
    }


}
