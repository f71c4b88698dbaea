/*
 * Drives an IoT device through a WiFi change: it finds the device by name, connects to it, reads
 * the WiFi networks the device sees, sends it the chosen network and password, then joins that
 * network again. EasySetupHelper callbacks and two worker threads post every result to one
 * Handler, so the presenter's fields are read and written from the thread that built the
 * presenter. The helper's init must finish before discovery can run; a discoverDevice call made
 * earlier only stores the name, and the init callback repeats it. setWiFiToDevice relies on
 * mConnectedWifi, which is set by the first list result or by setWiFi.
 */
package com.galdador.aopiot.easysetuplite.changewifi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.galdador.aopiot.easysetuplite.EasySetupHelper;
import com.galdador.smartplug.utils.SPLog;

import java.util.ArrayList;
import java.util.List;

class ChangeWifiPresenter implements ChangeWifiContract.ActionsListener {

    private static final String TAG = ChangeWifiPresenter.class.getSimpleName();
    /**
     * Message codes for each kind of result posted to mHandler; the handler's switch picks the
     * next step by these codes.
     */
    private static final int MESSAGE_DISCOVER_DEVICE_FOUND = 1;
    private static final int MESSAGE_DISCOVER_DEVICE_TIMEOUT = 2;
    private static final int MESSAGE_CONNECT_TO_DEVICE_RESULT = 3;
    private static final int MESSAGE_GET_WIFI_LIST_RESULT = 4;
    private static final int MESSAGE_SET_WIFI_TO_DEVICE_RESULT = 5;
    private static final int MESSAGE_CONNECT_TO_TARGET_WIFI_RESULT = 6;
    /**
     * 20000 ms, so "device not found" is shown 20 s after discovery starts unless the target is
     * found first.
     */
    private static final long DISCOVER_DEVICE_TIMEOUT = 20000;
    private final ChangeWifiContract.View mView;
    /**
     * Bundle key that reports whether any networks with needPassword false were dropped from the
     * list.
     */
    private final String KEY_FILTERED = "filtered";
    private final EasySetupHelper mEasySetupHelper;
    /**
     * Kept so the init callback can restart discovery if discoverDevice ran before init finished.
     */
    private String mTargetDeviceName = null;
    private EasySetupHelper.IotDeviceInfo mTargetDevice = null;
    /**
     * Network the device will be told to join. It defaults to the first entry of the first list
     * and is replaced by setWiFi; the set-profile thread and the reconnect both read it.
     */
    private EasySetupHelper.WifiInfo mConnectedWifi = null;
    private String mWiFiPwd = null;
    private Handler mHandler;
    /**
     * Last list received. A failed refresh restores the previous value instead of leaving null.
     */
    private ArrayList<EasySetupHelper.WifiInfo> mWiFiList = null;
    /**
     * True from a refresh request until its result arrives, which routes that result to the
     * refresh branch instead of the first-load branch.
     */
    private boolean mIsRefreshingWiFiList = false;
    private boolean mIsEasySetupHelperInited = false;

    ChangeWifiPresenter(ChangeWifiContract.View view, EasySetupHelper easySetupHelper) {

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MESSAGE_DISCOVER_DEVICE_FOUND:
                        SPLog.i(TAG, "device found");
                        EasySetupHelper.IotDeviceInfo deviceInfo = (EasySetupHelper.IotDeviceInfo) msg.obj;
                        // Discovery can report other devices; only an exact name match goes on,
                        // and the timeout keeps running for the rest.
                        if (deviceInfo.name.equals(mTargetDeviceName)) {
                            mTargetDevice = deviceInfo;
                            mEasySetupHelper.stopDiscoverIotDevices();
                            // Cancels the pending timeout so it cannot report "not found" after
                            // the connection has started.
                            mHandler.removeMessages(MESSAGE_DISCOVER_DEVICE_TIMEOUT);
                            connectDevice();
                        }
                        break;

                    case MESSAGE_DISCOVER_DEVICE_TIMEOUT:
                        mEasySetupHelper.stopDiscoverIotDevices();
                        mView.setProgress(false);
                        mView.showDeviceNotFound();
                        break;

                    case MESSAGE_CONNECT_TO_DEVICE_RESULT:
                        EasySetupHelper.IotDeviceInfo device = (EasySetupHelper.IotDeviceInfo) msg.obj;
                        // onError posts a null obj, so every connection failure lands in the else
                        // branch.
                        if (device != null) {
                            getWifiList();
                        } else {
                            SPLog.i(TAG, "can not connect to device");
                            mView.setProgress(false);
                            mView.showConnectDeviceFailed();
                        }
                        break;

                    case MESSAGE_GET_WIFI_LIST_RESULT:
                        // Held so that a failed refresh keeps the list the user was already shown.
                        ArrayList<EasySetupHelper.WifiInfo> previousWiFiList = mWiFiList;
                        mWiFiList = (ArrayList<EasySetupHelper.WifiInfo>) msg.obj;
                        boolean hasFiltered = msg.getData().getBoolean(KEY_FILTERED, false);
                        SPLog.i(TAG, "get wifi list result: " + (mWiFiList == null ? "failed" : "success"));
                        if (mIsRefreshingWiFiList) { // refresh wifi list during WiFi changing
                            mView.setLoadingWiFiProgress(false);
                            if (mWiFiList == null) {
                                mWiFiList = previousWiFiList;
                                mIsRefreshingWiFiList = false;
                                mView.showConnectDeviceFailed();
                            } else if (mWiFiList.size() > 0) { // show refresh wifi list success
                                mView.showWifiList(mWiFiList);
                                mIsRefreshingWiFiList = false;
                            } else { // show empty wifi list tips
                                mView.showEmptyWiFiListTips(hasFiltered);
                                mIsRefreshingWiFiList = false;
                            }
                        } else { // this is the first time get wifi list
                            mView.setProgress(false);
                            if (mWiFiList != null) {
                                // Preselects the first network, e.g. a filtered list [A, B] offers
                                // A for the password prompt at once.
                                if (mWiFiList.size() > 0) {
                                    mConnectedWifi = mWiFiList.get(0);
                                    mView.showEnterWifiPassword(mConnectedWifi);
                                } else {
                                    mView.showEmptyWiFiListTips(hasFiltered);
                                }
                            } else {
                                SPLog.i(TAG, "get wifi list failed!");
                                mView.showConnectDeviceFailed();
                            }
                        }
                        break;

                    case MESSAGE_SET_WIFI_TO_DEVICE_RESULT:
                        Integer resultCode = (Integer) msg.obj;
                        SPLog.i(TAG, "set wifi to device result: " + resultCode);
                        // 200 means the device accepted the profile; the phone then drops the
                        // device link and joins the same network with the same password within
                        // 60000 ms, and the outcome comes back as
                        // MESSAGE_CONNECT_TO_TARGET_WIFI_RESULT.
                        if (resultCode == 200) {
                            mEasySetupHelper.forgetConnectedDevice();
                            mEasySetupHelper.connectToWifiNetwork(mConnectedWifi, mWiFiPwd, new EasySetupHelper.OnConnectWifiListener() {
                                @Override
                                public void onConnected() {
                                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_TO_TARGET_WIFI_RESULT, true));
                                }

                                @Override
                                public void onTimedOut() {
                                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_TO_TARGET_WIFI_RESULT, false));
                                }
                            }, 60000);
                        } else if (resultCode == 101 || resultCode == 102) {
                            // 101 is a wrong password and 102 a failed association; both lead to
                            // the same password-error screen.
                            SPLog.i(TAG, resultCode == 101 ? "Wifi password error!" : "Can not associate Wifi");
                            mView.showWifiPasswordError();
                        } else {
                            mView.showSetWiFiProfileFailed();
                        }
                        break;

                    case MESSAGE_CONNECT_TO_TARGET_WIFI_RESULT:
                        Boolean result = (Boolean) msg.obj;
                        SPLog.i(TAG, "connect to target wifi result: " + result);
                        mView.showChaneWiFiSuccess();
                        break;
                }
            }
        };

        mView = view;
        mEasySetupHelper = easySetupHelper;
        // Init runs asynchronously; the flag is set even when error is non-zero, so discovery is
        // still tried after a failed init.
        mEasySetupHelper.init(new EasySetupHelper.OnInitListener() {
            @Override
            public void onResult(int error) {
                if (error != 0) {
                    SPLog.e(TAG, "easy setup helper init failed! " + error);
                }
                mIsEasySetupHelperInited = true;
                // A name is present only if discoverDevice was called before init finished.
                if (mTargetDeviceName != null) {
                    discoverDevice(mTargetDeviceName);
                }
            }
        });
    }

    @Override
    public void discoverDevice(String targetDeviceName) {
        // A null or empty name stops here, and no discovery or timeout is started.
        if (TextUtils.isEmpty(targetDeviceName)) {
            mView.showDeviceSSIDError();
        } else {
            mTargetDeviceName = targetDeviceName;
            SPLog.i(TAG, "start to find " + mTargetDeviceName);
            mView.setProgress(true);
            // Before init, only the name and spinner are set; the init callback calls this method
            // again to do the rest.
            if (mIsEasySetupHelperInited) {
                mEasySetupHelper.startDiscoverIotDevices(new EasySetupHelper.OnDiscoveryListener() {
                    @Override
                    public void onFound(EasySetupHelper.IotDeviceInfo deviceInfo) {
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DISCOVER_DEVICE_FOUND, deviceInfo));
                    }

                    @Override
                    public void onLost(EasySetupHelper.IotDeviceInfo deviceInfo) { }
                });
                // Each call schedules a fresh timeout, which a match or stopDiscoverDevice
                // removes.
                mHandler.sendEmptyMessageDelayed(MESSAGE_DISCOVER_DEVICE_TIMEOUT, DISCOVER_DEVICE_TIMEOUT);
            }
        }
    }

    @Override
    public void setWiFiToDevice(String wiFiPwd) {
        // Stored because the worker thread and the later reconnect both read mWiFiPwd.
        mWiFiPwd = wiFiPwd;
        mEasySetupHelper.setTargetWifiInfo(mConnectedWifi, wiFiPwd);
        (new SetWifiProfileToDeviceThread()).start();
    }

    @Override
    public void stopDiscoverDevice() {
        // Removed first so a pending timeout cannot touch the view or the helper after teardown.
        mHandler.removeMessages(MESSAGE_DISCOVER_DEVICE_TIMEOUT);
        mEasySetupHelper.forgetConnectedDevice();
        mEasySetupHelper.stopDiscoverIotDevices();
        mEasySetupHelper.destroy();
    }

    @Override
    public void loadWiFiList(boolean isRefreshWiFiList) {
        // first time get wifi list happen on connect, so use connect callback handle the result.
        // but the follow-up to refresh wifi list, it needs its own callback handle the result.
        if (isRefreshWiFiList) {
            mView.setLoadingWiFiProgress(true);
            mIsRefreshingWiFiList = true;
            getWifiList();
        } else {
            // Shows the held list without a request; this is null if no list has arrived yet.
            mView.showWifiList(mWiFiList);
        }
    }

    @Override
    public void setWiFi(EasySetupHelper.WifiInfo wifiInfo) {
        // The next setWiFiToDevice call sends this network instead of the preselected one.
        mConnectedWifi = wifiInfo;
        mView.showEnterWifiPassword(mConnectedWifi);
    }

    private void connectDevice() {
        SPLog.i(TAG, "start to connect device");
        // The helper is given 60000 ms; success or error is posted back as
        // MESSAGE_CONNECT_TO_DEVICE_RESULT.
        mEasySetupHelper.connectToIotDevice(mTargetDevice, new EasySetupHelper.OnConnectToIotDeviceListener() {
            @Override
            public void onConnected(EasySetupHelper.IotDeviceInfo deviceInfo) {
                SPLog.i(TAG, "connected to " + deviceInfo.name);
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_TO_DEVICE_RESULT, deviceInfo));
            }

            @Override
            public void onError(EasySetupHelper.IotDeviceInfo deviceInfo, int resultCode) {
                SPLog.e(TAG, "connected to " + deviceInfo.name + " timeout!!");
                // resultCode goes in arg1 and obj is null, which the handler treats as failure.
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_TO_DEVICE_RESULT, resultCode, 0, null));
            }
        }, 60000);
    }

    /**
     * Runs on its own thread because the helper call blocks; the result returns through mHandler.
     */
    private void getWifiList() {
        (new GetWifiListFromDeviceThread()).start();
    }

    private class SetWifiProfileToDeviceThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Blocking call with a 60000 ms limit, which is why it runs off the handler thread;
            // the int code is posted for the handler's 200/101/102 checks.
            int resultCode = mEasySetupHelper.setWifiProfileOfIotDevice(mConnectedWifi, mWiFiPwd, 60000);
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SET_WIFI_TO_DEVICE_RESULT, resultCode));
        }
    }

    private class GetWifiListFromDeviceThread extends Thread {
        @Override
        public void run() {
            super.run();
            SPLog.i(TAG, "start to get wifi list");
            // The fetch blocks; a non-null result is then pruned in place before being posted.
            List<EasySetupHelper.WifiInfo> wifiInfoList = mEasySetupHelper.getWifiListFromIotDevice();
            boolean hasFiltered = false;
            // a null list means the request failed; it is passed on as is
            for(int i = 0; wifiInfoList != null && i < wifiInfoList.size() && i < wifiInfoList.size(); i++) {
                if (!wifiInfoList.get(i).needPassword) {
                    hasFiltered = true;
                    wifiInfoList.remove(i);
                    i--;
                }
            }
            // The flag goes in a Bundle because obj already carries the list.
            Bundle bundle = new Bundle();
            bundle.putBoolean(KEY_FILTERED, hasFiltered);
            Message msg = mHandler.obtainMessage(MESSAGE_GET_WIFI_LIST_RESULT, wifiInfoList);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }
}
