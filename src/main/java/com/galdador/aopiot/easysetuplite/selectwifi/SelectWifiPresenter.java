/*
 * Fetches the device's Wi-Fi list on a background thread, removes networks that need no password,
 * and passes the result to the Handler's thread. onRefreshWifiList shows progress, sets
 * mIsGettingWifiList and starts the thread. The handler clears that flag, hides progress and picks
 * one View call: failure for a null list, the list if it has entries, otherwise the empty-list
 * tip. Once onDestroy sets mIsDestroied, late results are ignored.
 */
package com.galdador.aopiot.easysetuplite.selectwifi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galdador.aopiot.easysetuplite.EasySetupHelper;
import com.galdador.smartplug.utils.SPLog;

import java.util.ArrayList;
import java.util.List;

class SelectWifiPresenter implements SelectWifiContract.ActionsListener
{
    private static final String TAG = SelectWifiPresenter.class.getSimpleName();
    private final SelectWifiContract.View mView;
    private final EasySetupHelper mEasySetupHelper;
    /**
     * Bundle key that carries whether the password filter removed any network.
     */
    private final String KEY_FILTERED = "filtered";

    private static final int MESSAGE_GET_WIFI_LIST_RESULT = 1;
    private boolean mIsGettingWifiList = false;
    private boolean mIsDestroied = false;

    SelectWifiPresenter(SelectWifiContract.View view, EasySetupHelper easySetupHelper)
    {
        mView = view;
        mEasySetupHelper = easySetupHelper;
    }

    @Override public void onSetWifi(EasySetupHelper.WifiInfo wifi)
    {
        mView.showEnterWifiPassword(wifi);
    }

    @Override public void onRefreshWifiList()
    {
        mView.setProgress(true);
        // Set before the thread starts so the handler accepts the result; a result that arrives
        // while this is false is logged and ignored.
        mIsGettingWifiList = true;
        (new GetWifiListFromDeviceThread()).start();
    }

    @Override public void onDestroy()
    {
        mIsDestroied = true;
    }

    private class GetWifiListFromDeviceThread extends Thread
    {
        @Override public void run()
        {
            super.run();

            List<EasySetupHelper.WifiInfo> wifiList = mEasySetupHelper.getWifiListFromIotDevice();

            // Filter out those without password...
            boolean filtered = false;
            for (int i = 0; wifiList != null && i < wifiList.size() && i < wifiList.size(); i++)
            {
                if (!wifiList.get(i).needPassword)
                {
                    filtered = true;
                    // remove(i--) steps the index back so the element shifted into slot i is
                    // checked too. For example, with [open, open, secured] both open entries are
                    // removed, then secured is checked at index 0 and kept.
                    wifiList.remove(i--);
                }
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean(KEY_FILTERED, filtered);

            // The list travels as msg.obj and the filter flag in the Bundle, because obj holds
            // only one value.
            Message msg = mHandler.obtainMessage(MESSAGE_GET_WIFI_LIST_RESULT, wifiList);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * A Handler built with no Looper runs on the thread that creates the presenter, which here is
     * the fragment's onActivityCreated on the main thread.
     */
    private Handler mHandler = new Handler()
    {
        @Override public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            if (mIsDestroied)
                return;

            switch (msg.what)
            {
                case MESSAGE_GET_WIFI_LIST_RESULT:
                    if (!mIsGettingWifiList)
                    {
                        SPLog.w(TAG, "not querying wifi list");
                        break;
                    }

                    mIsGettingWifiList = false;

                    mView.setProgress(false);

                    ArrayList<EasySetupHelper.WifiInfo> wifiList = (ArrayList<EasySetupHelper.WifiInfo>) msg.obj;
                    if (wifiList == null)
                    {
                        SPLog.i(TAG, "get wifi list from failed!");
                        mView.showRefreshWifiFailed("(018)");
                    }
                    else if (wifiList.size() > 0)
                        mView.showWifiList(wifiList);
                    else
                        mView.showEmptyWiFiListTips(msg.getData().getBoolean(KEY_FILTERED, false));

                    break;
            }
        }
    };
}
