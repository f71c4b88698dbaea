/*
 * Pairs the View, which the activity implements to show progress, device data and command results,
 * with the ActionsListener, which the presenter implements to load the device, check the network,
 * update firmware and schedule automatic upgrades.
 */
package com.galdador.smartplug.devicefirmwareinfo;

import com.galdador.smartplug.data.DeviceInfo;

class DeviceFirmwareInfoContract {

   interface View {

      void setProgressIndicator(boolean active);

      void showLoadDeviceFailed();

      void showDeviceInfo(DeviceInfo device);

      void showFirmwareUpdateCommandSuccess();

      void showFirmwareUpdateCommandFailed();

      void showFirmwareUpgradeScheduleCommandFail();
   }

   interface ActionsListener {

      void loadDevice(String deviceId, String deviceSN, String deviceWiFiMac, String deviceFirmwareVersion);

      void initRcmd();

      boolean isActiveNetworkConnected();

      void onFirmwareUpgradeSchedule(boolean enabled, long startTime);

      void onFirmwareUpdate();
   }
}
