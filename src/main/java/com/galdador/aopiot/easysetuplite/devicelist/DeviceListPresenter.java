/*
 * Drives device setup for a device list screen. It discovers nearby devices and lets the user
 * connect to one. For a hotspot device it then fetches the device's Wi-Fi list, sends the chosen
 * network profile, joins that network, finds the device again there and reconnects before asking
 * the view to name it. Helper callbacks and two worker threads only post messages to mHandler,
 * whose handleMessage runs each step and starts the next. Each step has a boolean flag: a starter
 * refuses to run while its flag is set, and a result is dropped once its flag is clear.
 */
package com.galdador.aopiot.easysetuplite.devicelist;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galdador.aopiot.easysetuplite.EasySetupHelper;
import com.galdador.smartplug.utils.SPLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to user actions from the UI, retrieves the data and
 * updates the UI as required.
 */
class DeviceListPresenter implements DeviceListContract.ActionsListener {

    private static final String TAG = DeviceListPresenter.class.getSimpleName();

    /**
     * Passed to connectToIotDevice in connectToDiscoveredDevice; the first connection in
     * onConnectDevice uses 60000 ms instead.
     */
    private static final long CONNECT_TO_DISCOVERED_DEVICE_TIMEOUT = 5000; // ms
    /**
     * Delay before MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT fires in startDiscoverDevice; the
     * handler turns that message into a null discovery result.
     */
    private static final long DISCOVER_DEVICE_TIMEOUT = 90000; // ms

    private final DeviceListContract.View mView;
    private final EasySetupHelper mEasySetupHelper;

    /**
     * Values of msg.what posted by callbacks and worker threads; codes 1 and 2 feed the visible
     * list, and 3 to 9 advance the setup steps roughly in the order listed.
     */
    private static final int MESSAGE_DISCOVER_DEVICE_FOUND = 1;
    private static final int MESSAGE_DISCOVER_DEVICE_LOST = 2;
    private static final int MESSAGE_CONNECT_TO_DEVICE_RESULT = 3;
    private static final int MESSAGE_GET_WIFI_LIST_RESULT = 4;
    private static final int MESSAGE_SET_WIFI_TO_DEVICE_RESULT = 5;
    private static final int MESSAGE_CONNECT_WIFI_RESULT = 6;
    private static final int MESSAGE_DISCOVER_SELECTED_DEVICE_RESULT = 7;
    private static final int MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT = 8;
    private static final int MESSAGE_CONNECT_TO_DISCOVERED_DEVICE_RESULT = 9;
    /**
     * Bundle key whose value tells whether the worker thread removed at least one network without
     * a password, so an empty list can be explained.
     */
    private final String KEY_FILTERED = "filtered";

    /**
     * Devices shown to the user, matched by name, so two devices reporting the same name share one
     * entry; changed only in discoverDeviceResult on the handler.
     */
    private ArrayList<EasySetupHelper.IotDeviceInfo> mIotDeviceList = new ArrayList<>();
    /**
     * Device the setup flow works on: set by the connect result, replaced by the rediscovered
     * entry, and cleared on a failed Wi-Fi query or when the final connect settles.
     */
    private EasySetupHelper.IotDeviceInfo mSelectedDevice = null;

    /**
     * Set when the helper's init callback fires, whatever its result; until then
     * startDiscoverDevices only records the request in mIsDiscovering.
     */
    private boolean mIsEasySetupHelperInited = false;
    private boolean mIsDiscovering = false;
    private boolean mIsConnectingToDevice = false;
    private boolean mIsGettingWifiList = false;
    private boolean mIsSettingWifiProfile = false;
    private boolean mIsConnectingToWifi = false;
    private boolean mIsDiscoveringSelectedDevice = false;
    private boolean mIsConnectingToDiscoveredDevice = false;
    private boolean mIsDestroied = false;

    private Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // After onDestroy every message still queued or posted later is ignored, so no view
            // call follows destruction.
            if (mIsDestroied) {
                return;
            }
            switch (msg.what) {
                case MESSAGE_DISCOVER_DEVICE_FOUND: {
                    EasySetupHelper.IotDeviceInfo iotDeviceInfo = (EasySetupHelper.IotDeviceInfo)msg.obj;
                    discoverDeviceResult(iotDeviceInfo, true);
                    break;
                }
                case MESSAGE_DISCOVER_DEVICE_LOST: {
                    EasySetupHelper.IotDeviceInfo iotDeviceInfo = (EasySetupHelper.IotDeviceInfo)msg.obj;
                    discoverDeviceResult(iotDeviceInfo, false);
                    break;
                }
                case MESSAGE_CONNECT_TO_DEVICE_RESULT: {
                    // Drops a result that arrives after the connect attempt was already settled.
                    if (!mIsConnectingToDevice) {
                        SPLog.w(TAG, "not connecting to device");
                        break;
                    }
                    mIsConnectingToDevice = false;
                    mSelectedDevice = (EasySetupHelper.IotDeviceInfo)msg.obj;
                    if (mSelectedDevice != null) {
                        // A hotspot device still needs Wi-Fi credentials, so its network list is
                        // fetched; any other device goes straight to naming.
                        if (mSelectedDevice.isHotSpot) {
                            getWifiList();
                        } else {
                            mView.showNamingDevice();
                        }
                    } else {
                        SPLog.i(TAG, "can not connect to device");
                        // onError puts the helper's error code in arg1: code 2 shows the
                        // already-setup dialog, and any other code shows the generic failure with
                        // its "(012)" tag.
                        if (msg.arg1 == 2) {
                            mView.showDeviceAlreadySetup();
                        } else {
                            mView.showConnectDeviceFailed("(012)");
                        }
                    }
                    break;
                }
                case MESSAGE_GET_WIFI_LIST_RESULT: {
                    if (!mIsGettingWifiList) {
                        SPLog.w(TAG, "not querying wifi list");
                        break;
                    }
                    mIsGettingWifiList = false;
                    // Null means the worker thread's query failed; an empty list means nothing was
                    // returned or every network was removed by the password filter.
                    ArrayList<EasySetupHelper.WifiInfo> wifiList = (ArrayList<EasySetupHelper.WifiInfo>)msg.obj;
                    if (wifiList == null) {
                        SPLog.i(TAG, "get wifi list from " + mSelectedDevice.name + " failed!");
                        mView.showConnectDeviceFailed("(018)");
                        // The selected device is cleared so a failed query leaves no device in the
                        // flow.
                        mSelectedDevice = null;
                    } else {
                        if (wifiList.size() > 0) {
                            mView.showEnterWifiPassword(wifiList);
                        } else {
                            // The flag from the worker thread tells the view whether filtering
                            // caused the empty list.
                            mView.showEmptyWiFiListTips(msg.getData().getBoolean(KEY_FILTERED, false));
                        }
                    }
                    break;
                }
                case MESSAGE_SET_WIFI_TO_DEVICE_RESULT: {
                    if (!mIsSettingWifiProfile) {
                        SPLog.w(TAG, "not setting wifi profile");
                        break;
                    }
                    mIsSettingWifiProfile = false;
                    // Boxed int from SetWifiProfileToDeviceThread; each == against a literal
                    // unboxes it, so the comparisons are by value.
                    Integer resultCode = (Integer)msg.obj;
                    SPLog.i(TAG, "set wifi to device result: " + resultCode);
                    // Only code 200 starts the setup timer checked later by isSetupTimeout and
                    // moves on to joining the target network; code 100 fetches the Wi-Fi list
                    // again.
                    if (resultCode == 200) {
                        mEasySetupHelper.startSetupTimer();
                        connectTargetWifi();
                    } else if (resultCode == 402 || resultCode == 403) {
                        SPLog.i(TAG, resultCode == 402 ? "Device is already setup!" : "Illegal AcerId");
                        mView.showDeviceAlreadySetup();
                    } else if (resultCode == 101 || resultCode == 102) {
                        SPLog.i(TAG, resultCode == 101 ? "Wifi password error!" : "Can not associate Wifi");
                        mView.showWifiPasswordError();
                    } else if (resultCode == 100) {
                        getWifiList();
                    } else {
                        // The retry listener calls setWiFiProfile, which starts a new worker
                        // thread only if no send is in flight.
                        mView.showSetWifiToDeviceFailed(mEasySetupHelper.getTargetWifi().SSID, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                setWiFiProfile();
                            }
                        });
                    }
                    break;
                }
                case MESSAGE_CONNECT_WIFI_RESULT: {
                    if (!mIsConnectingToWifi) {
                        SPLog.w(TAG, "not connecting to wifi");
                        break;
                    }
                    mIsConnectingToWifi = false;
                    // Boolean posted by connectTargetWifi's callbacks, or false from its
                    // timer-expired branch.
                    Boolean success = (Boolean) msg.obj;
                    SPLog.i(TAG, "connect wifi result: " + success);
                    if (success) {
                        startDiscoverDevice(mSelectedDevice);
                    } else {
                        DialogInterface.OnClickListener retryListener = null;
                        // A retry is offered only while the setup timer has not expired; otherwise
                        // null is passed as the listener.
                        if (!mEasySetupHelper.isSetupTimeout()) {
                            retryListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    connectTargetWifi();
                                }
                            };
                        }
                        mView.showSetWifiToDeviceFailed(mEasySetupHelper.getTargetWifi().SSID, retryListener);
                    }
                    break;
                }
                case MESSAGE_DISCOVER_SELECTED_DEVICE_RESULT: {
                    if (!mIsDiscoveringSelectedDevice) {
                        SPLog.w(TAG, "not discovering service");
                        break;
                    }
                    mIsDiscoveringSelectedDevice = false;
                    // Null comes from the timeout message or from the timer-expired branch of
                    // startDiscoverDevice.
                    EasySetupHelper.IotDeviceInfo iotDevice = (EasySetupHelper.IotDeviceInfo) msg.obj;
                    if (iotDevice != null) {
                        mSelectedDevice = iotDevice;
                        connectToDiscoveredDevice(mSelectedDevice);
                    } else {
                        DialogInterface.OnClickListener retryListener = null;
                        if (!mEasySetupHelper.isSetupTimeout()) {
                            retryListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The failure path leaves mSelectedDevice unchanged, so the
                                    // retry searches for the same device again.
                                    startDiscoverDevice(mSelectedDevice);
                                }
                            };
                        }
                        mView.showSetWifiToDeviceFailed(mEasySetupHelper.getTargetWifi().SSID, retryListener);
                    }
                    // Runs on both outcomes and stops the scan that startDiscoverDevice began.
                    mEasySetupHelper.stopDiscoverIotDevices();
                    break;
                }
                case MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT: {
                    // Turns the timeout into a null result so one case handles every failure; if a
                    // match was already handled, the flag is clear and this result is dropped.
                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DISCOVER_SELECTED_DEVICE_RESULT, null));
                    break;
                }
                case MESSAGE_CONNECT_TO_DISCOVERED_DEVICE_RESULT: {
                    if (!mIsConnectingToDiscoveredDevice) {
                        SPLog.w(TAG, "not connecting to device");
                        break;
                    }
                    mIsConnectingToDiscoveredDevice = false;
                    // Captured before mSelectedDevice is cleared below, so a retry reconnects to
                    // the same device.
                    final EasySetupHelper.IotDeviceInfo discoveredDevice = mSelectedDevice;
                    if (msg.obj != null) {
                        mView.showNamingDevice();
                    } else {
                        DialogInterface.OnClickListener retryListener = null;
                        if (!mEasySetupHelper.isSetupTimeout()) {
                            retryListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    connectToDiscoveredDevice(discoveredDevice);
                                }
                            };
                        }
                        mView.showSetWifiToDeviceFailed(mEasySetupHelper.getTargetWifi().SSID, retryListener);
                    }
                    // The flow ends here on either outcome.
                    mSelectedDevice = null;
                    break;
                }
            }
        }
    };

    /**
     * Constructor
     *
     * @param deviceListView View to interact
     * @param easySetupHelper EasySetupHelper instance
     */
    DeviceListPresenter(DeviceListContract.View deviceListView, EasySetupHelper easySetupHelper) {
        mView = deviceListView;
        mEasySetupHelper = easySetupHelper;
        // A failed init is only logged. A discovery requested before init finished is started from
        // this callback.
        mEasySetupHelper.init(new EasySetupHelper.OnInitListener() {
            @Override
            public void onResult(int result) {
                if (result != 0) {
                    SPLog.e(TAG, "easy setup helper init failed! " + result);
                }
                mIsEasySetupHelperInited = true;
                // The flag must be reset first, because startDiscoverDevices does nothing while it
                // is true.
                if (mIsDiscovering) {
                    mIsDiscovering = false;
                    startDiscoverDevices();
                }
            }
        });
    }

    @Override
    public void startDiscoverDevices() {
        if (!mIsDiscovering) {
            // Before init only the request is recorded; the constructor's init callback starts the
            // scan later.
            if (mIsEasySetupHelperInited) {
                // Found and lost events are posted rather than handled here, so mIotDeviceList and
                // the view change only on the handler.
                mEasySetupHelper.startDiscoverIotDevices(new EasySetupHelper.OnDiscoveryListener() {
                    @Override
                    public void onFound(EasySetupHelper.IotDeviceInfo iotDevice) {
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DISCOVER_DEVICE_FOUND, iotDevice));
                    }

                    @Override
                    public void onLost(EasySetupHelper.IotDeviceInfo iotDevice) {
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DISCOVER_DEVICE_LOST, iotDevice));
                    }
                });
            }
            mIsDiscovering = true;
        }
    }

    @Override
    public void stopDiscoverDevices() {
        // The helper is stopped only when discovery was requested; the flag is cleared either way.
        if (mIsDiscovering) {
            mEasySetupHelper.stopDiscoverIotDevices();
        }
        mIsDiscovering = false;
    }

    @Override
    public void onConnectDevice(final EasySetupHelper.IotDeviceInfo iotDevice) {
        // Only one first-stage connect runs at a time; the flag stays set until the handler
        // processes the result.
        if (mIsConnectingToDevice) {
            SPLog.e(TAG, "is connecting to a device, abort!");
            return;
        }
        if (iotDevice == null) {
            SPLog.e(TAG, "device info error!");
            return;
        }
        SPLog.i(TAG, "start connecting to device: " + iotDevice.name);
        mIsConnectingToDevice = true;
        mEasySetupHelper.connectToIotDevice(iotDevice, new EasySetupHelper.OnConnectToIotDeviceListener() {
            @Override
            public void onConnected(EasySetupHelper.IotDeviceInfo iotDevice) {
                SPLog.i(TAG, "connected to " + iotDevice.name);
                // A callback arriving after the attempt settled is dropped without posting.
                if (!mIsConnectingToDevice) {
                    SPLog.e(TAG, "not connecting to device");
                    return;
                }
                // List discovery stops once a device answers, before the result is posted, so the
                // list stops changing while setup proceeds.
                stopDiscoverDevices();
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_TO_DEVICE_RESULT, iotDevice));
            }

            @Override
            public void onError(EasySetupHelper.IotDeviceInfo iotDevice, int errorCode) {
                SPLog.e(TAG, "connected to " + iotDevice.name + " timeout!!");
                if (!mIsConnectingToDevice) {
                    SPLog.e(TAG, "not connecting");
                    return;
                }
                // The error code travels in arg1; obj stays null, which the handler takes as failure.
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_TO_DEVICE_RESULT, errorCode, 0, null));
            }
        }, 60000L);
    }

    @Override
    public void onDestroy() {
        // Setting the flag first makes queued messages no-ops. Only the selected-device search and
        // its pending timeout are cancelled here; list discovery is left to stopDiscoverDevices.
        mIsDestroied = true;
        if (mIsDiscoveringSelectedDevice) {
            mIsDiscoveringSelectedDevice = false;
            mHandler.removeMessages(MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT);
            mEasySetupHelper.stopDiscoverIotDevices();
        }
    }

    /**
     * Merges a found or lost event into the list by name. For example, a device first seen as a
     * service and then as a hotspot keeps its entry, which switches to hotspot and takes the new
     * address fields; the reverse order leaves the hotspot entry as it was. A lost event removes
     * the entry whichever kind was lost.
     */
    private void discoverDeviceResult(EasySetupHelper.IotDeviceInfo iotDeviceInfo, boolean isFound) {
        boolean isContain = false;
        for (EasySetupHelper.IotDeviceInfo info : mIotDeviceList) {
            if (info.name.equals(iotDeviceInfo.name)) {
                if (!isFound) {
                    SPLog.i(TAG, "onLost, name: " + iotDeviceInfo.name + ", is service: " + !iotDeviceInfo.isHotSpot);
                    // Removing inside the for-each works only because the loop breaks right after;
                    // iterating on would throw ConcurrentModificationException.
                    mIotDeviceList.remove(info);
                } else {
                    if (!info.isHotSpot && iotDeviceInfo.isHotSpot) {
                        info.isHotSpot = true;
                        info.ipv4 = iotDeviceInfo.ipv4;
                        info.ipv6 = iotDeviceInfo.ipv6;
                        info.port = iotDeviceInfo.port;
                        info.identity = iotDeviceInfo.identity;
                        info.isResolved = iotDeviceInfo.isResolved;
                    }
                }
                isContain = true;
                break;
            }
        }
        if (isFound && !isContain) {
            mIotDeviceList.add(iotDeviceInfo);
            SPLog.i(TAG, "onFound, name: " + iotDeviceInfo.name + ", is service: " + !iotDeviceInfo.isHotSpot);
        }
        // The view is refreshed after every event, even when nothing changed.
        mView.showDiscoveredDevices(mIotDeviceList);
    }

    /**
     * The flag is cleared only when the handler receives the result, which also blocks a second
     * fetch from a retry path.
     */
    private void getWifiList() {
        if (mIsGettingWifiList) {
            SPLog.e(TAG, "is querying wifi list, abort!");
            return;
        }
        mIsGettingWifiList = true;
        new GetWifiListFromDeviceThread().start();
    }

    private class GetWifiListFromDeviceThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Blocking call made off the handler thread; its list is filtered here before being
            // posted.
            List<EasySetupHelper.WifiInfo> wifiList = mEasySetupHelper.getWifiListFromIotDevice();
            boolean hasFiltered = false;
            if (wifiList != null) {
                // Removes networks that need no password, and i-- steps back so the element
                // shifted into slot i is checked too. For example, [open, open, secured] removes
                // index 0 twice, leaves [secured] and sets hasFiltered.
                for (int i = 0; i < wifiList.size() && i < wifiList.size(); i++) {
                    if (!wifiList.get(i).needPassword) {
                        hasFiltered = true;
                        wifiList.remove(i);
                        i--;
                    }
                }
            }
            Bundle data = new Bundle();
            data.putBoolean(KEY_FILTERED, hasFiltered);
            // A null list is posted as is, and the handler treats it as a failed query.
            Message msg = mHandler.obtainMessage(MESSAGE_GET_WIFI_LIST_RESULT, wifiList);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }

    private void setWiFiProfile() {
        if (mIsSettingWifiProfile) {
            SPLog.e(TAG, "is setting wifi profile, abort!");
            return;
        }
        mIsSettingWifiProfile = true;
        new SetWifiProfileToDeviceThread().start();
    }

    private class SetWifiProfileToDeviceThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Blocking send with a 60000 ms limit; the int result is posted and arrives in the
            // handler as a boxed Integer.
            int result = mEasySetupHelper.setWifiProfileOfIotDevice(
                    mEasySetupHelper.getTargetWifi(),
                    mEasySetupHelper.getTargetWifiPwd(),
                    60000);
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SET_WIFI_TO_DEVICE_RESULT, result));
        }
    }

    private void connectTargetWifi() {
        if (mIsConnectingToWifi) {
            SPLog.e(TAG, "is connecting to wifi, abort!");
            return;
        }
        mIsConnectingToWifi = true;
        // Once the setup timer has expired, no connection is tried: failure is posted at once so
        // the handler still clears the flag and shows a dialog without retry.
        if (!mEasySetupHelper.isSetupTimeout()) {
            mEasySetupHelper.connectToWifiNetwork(mEasySetupHelper.getTargetWifi(), mEasySetupHelper.getTargetWifiPwd(), new EasySetupHelper.OnConnectWifiListener() {
                @Override
                public void onConnected() {
                    SPLog.i(TAG, "connected to wifi");
                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_WIFI_RESULT, true));
                }

                @Override
                public void onTimedOut() {
                    SPLog.e(TAG, "connect to wifi timeout!");
                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_WIFI_RESULT, false));
                }
            }, 60000L);
        } else {
            SPLog.e(TAG, "reach 2 minutes timeout!");
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_WIFI_RESULT, false));
        }
    }

    private void startDiscoverDevice(final EasySetupHelper.IotDeviceInfo device) {
        if (mIsDiscoveringSelectedDevice) {
            SPLog.e(TAG, "is discovering device, abort!");
            return;
        }
        mIsDiscoveringSelectedDevice = true;
        if (!mEasySetupHelper.isSetupTimeout()) {
            mEasySetupHelper.startDiscoverIotDevices(new EasySetupHelper.OnDiscoveryListener() {
                @Override
                public void onFound(EasySetupHelper.IotDeviceInfo iotDevice) {
                    if (mIsDiscoveringSelectedDevice) {
                        SPLog.i(TAG, "onFound device name: " + iotDevice.name);
                        // Only a non-hotspot entry with the selected device's name counts, that
                        // is, the device appearing on the target network; the match cancels the
                        // pending timeout.
                        if (!iotDevice.isHotSpot && iotDevice.name.equals(device.name)) {
                            SPLog.i(TAG, "onFound selected device");
                            mHandler.removeMessages(MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT);
                            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DISCOVER_SELECTED_DEVICE_RESULT, iotDevice));
                        }
                    }
                }

                @Override
                public void onLost(EasySetupHelper.IotDeviceInfo iotDevice) {
                }
            });
            // The timeout is armed after discovery starts; a match in onFound removes it first.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT), DISCOVER_DEVICE_TIMEOUT);
        } else {
            SPLog.e(TAG, "reach 2 minutes timeout!");
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DISCOVER_SELECTED_DEVICE_RESULT, null));
        }
    }

    private void connectToDiscoveredDevice(final EasySetupHelper.IotDeviceInfo device) {
        if (mIsConnectingToDiscoveredDevice) {
            SPLog.e(TAG, "is connecting to device, abort!");
            return;
        }
        mIsConnectingToDiscoveredDevice = true;
        if (!mEasySetupHelper.isSetupTimeout()) {
            mEasySetupHelper.connectToIotDevice(device, new EasySetupHelper.OnConnectToIotDeviceListener() {
                @Override
                public void onConnected(EasySetupHelper.IotDeviceInfo iotDevice) {
                    // Late callbacks after the attempt settled are ignored.
                    if (mIsConnectingToDiscoveredDevice) {
                        SPLog.i(TAG, "device connected");
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_TO_DISCOVERED_DEVICE_RESULT, iotDevice));
                    }
                }

                @Override
                public void onError(EasySetupHelper.IotDeviceInfo iotDevice, int errorCode) {
                    if (mIsConnectingToDiscoveredDevice) {
                        SPLog.e(TAG, "connect to device timeout!!");
                        // Failure is signalled by a null obj; the error code is not passed on.
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_TO_DISCOVERED_DEVICE_RESULT, null));
                    }
                }
            }, CONNECT_TO_DISCOVERED_DEVICE_TIMEOUT);
        } else {
            SPLog.e(TAG, "reach 2 minutes timeout!");
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_TO_DISCOVERED_DEVICE_RESULT, null));
        }
    }
}
