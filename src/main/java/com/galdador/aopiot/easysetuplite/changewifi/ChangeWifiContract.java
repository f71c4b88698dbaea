/*
 * Pairs the two sides of the change-WiFi screen: ActionsListener holds the requests the screen
 * makes, and View holds the calls the presenter uses to show progress, the device's WiFi list,
 * password prompts, and each failure or success.
 */
package com.galdador.aopiot.easysetuplite.changewifi;

import com.galdador.aopiot.easysetuplite.EasySetupHelper;

import java.util.ArrayList;

class ChangeWifiContract {

    /**
     * ChangeWifiPresenter implements these. Passing true to loadWiFiList asks the device for a
     * fresh list, while false redisplays the list already held.
     */
    interface ActionsListener {

        void discoverDevice(String targetDeviceName);
        void stopDiscoverDevice();
        void setWiFiToDevice(String password);
        void loadWiFiList(boolean showDialog);
        void setWiFi(EasySetupHelper.WifiInfo wifiInfo);
    }

    interface View {

        void setProgress(boolean isLoading);
        void showDeviceNotFound();
        void showDeviceSSIDError();
        void showSetWiFiProfileFailed();
        void showChaneWiFiSuccess();
        void showEnterWifiPassword(EasySetupHelper.WifiInfo wifiInfo);
        void showWifiPasswordError();
        void setLoadingWiFiProgress(boolean isLoading);
        void showWifiList(ArrayList<EasySetupHelper.WifiInfo> wifiList);
        void showConnectDeviceFailed();
        void showEmptyWiFiListTips(boolean hasFiltered);
    }
}
