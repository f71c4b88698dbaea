/*
 * Defines the two-way contract for the Wi-Fi selection screen: a View the presenter drives, and an
 * ActionsListener the view calls back.
 */
package com.galdador.aopiot.easysetuplite.selectwifi;

import com.galdador.aopiot.easysetuplite.EasySetupHelper;

import java.util.ArrayList;

public class SelectWifiContract
{
    interface View
    {
        void setProgress(boolean show);
        void showEnterWifiPassword(EasySetupHelper.WifiInfo wifi);
        void showWifiList(ArrayList<EasySetupHelper.WifiInfo> wifiList);
        void showRefreshWifiFailed(String iotError);
        /**
         * hasFiltered is true when networks without a password were dropped, so the tip can say
         * why the list is empty.
         */
        void showEmptyWiFiListTips(boolean hasFiltered);
    }

    interface ActionsListener
    {
        void onSetWifi(EasySetupHelper.WifiInfo wifi);
        void onRefreshWifiList();
        void onDestroy();
    }
}
