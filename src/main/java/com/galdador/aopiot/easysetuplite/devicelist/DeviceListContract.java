/*
 * Splits the device-list screen into a view and a presenter. View is what the presenter calls to
 * show discovery results, connection outcomes and error dialogs. ActionsListener is what the
 * screen calls to start or stop discovery, connect to a chosen device and release resources.
 */
package com.galdador.aopiot.easysetuplite.devicelist;

import android.content.DialogInterface;

import com.galdador.aopiot.easysetuplite.EasySetupHelper;

import java.util.ArrayList;

class DeviceListContract {

    interface View {
        void showDiscoveredDevices(ArrayList<EasySetupHelper.IotDeviceInfo> iotDeviceInfoList);

        void showConnectDeviceFailed(String errorCode);
        void showEmptyWiFiListTips(boolean hasFiltered);
        /**
         * retryListener may be null; the fragment then offers only an OK button that abandons the
         * device.
         */
        void showSetWifiToDeviceFailed(String errorCode, DialogInterface.OnClickListener retryListener);
        void showWifiPasswordError();
        void showDeviceAlreadySetup();

        void showNamingDevice();
        void showEnterWifiPassword(ArrayList<EasySetupHelper.WifiInfo> wifiInfoList);
    }

    interface ActionsListener {
        void startDiscoverDevices();

        void stopDiscoverDevices();

        void onConnectDevice(EasySetupHelper.IotDeviceInfo deviceInfo);

        void onDestroy();
    }
}
