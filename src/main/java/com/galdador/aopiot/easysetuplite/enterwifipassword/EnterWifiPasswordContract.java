/*
 * Pairs the calls a Wi-Fi password screen exposes for showing each step or error with the calls it
 * makes to load network info, start connecting and release work when its view is destroyed.
 */
package com.galdador.aopiot.easysetuplite.enterwifipassword;

import android.content.DialogInterface;

import com.galdador.aopiot.easysetuplite.EasySetupHelper;

import java.util.ArrayList;

class EnterWifiPasswordContract {
    interface View {

        void showConnectingWiFi();

        void showWifiEditor();

        void showDeviceList();

        void showNamingDevice();

        void showLoadWifiError();

        void showWifiPasswordError();

        void showCurrentWifiInfo(EasySetupHelper.WifiInfo wifiInfo, String savedPassword);

        /**
         * EnterWifiPasswordFrag treats a null retryListener as a timeout. It then shows an OK-only
         * message instead of a retry/cancel choice.
         */
        void showSetWifiToDeviceFailed(String functionName, final DialogInterface.OnClickListener retryListener, String errorCode);
    }

    interface ActionsListener {

        void onDestroy();

        void loadWifiInfo(EasySetupHelper.WifiInfo currentWifiInfo, ArrayList<EasySetupHelper.WifiInfo> list);

        void startConnect(String ssid, EasySetupHelper.IotDeviceInfo device);
    }
}
