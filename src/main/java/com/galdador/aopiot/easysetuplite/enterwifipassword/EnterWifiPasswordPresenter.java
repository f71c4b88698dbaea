/*
 * Runs Wi-Fi setup for an IoT device from a password screen, in four chained stages: send the
 * chosen network and password to the device, join the phone to that network, discover the selected
 * device on it, then connect to the discovered device. Each stage sets its own busy flag and does
 * its work on a background thread or through EasySetupHelper callbacks. It then reports back by
 * posting a message to one Handler. handleMessage clears the flag and either starts the next stage
 * or asks the view for an error dialog, with a retry action while setup time remains. Success ends
 * at the view's device-naming screen, and after onDestroy every posted result is ignored.
 */
package com.galdador.aopiot.easysetuplite.enterwifipassword;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.galdador.aopiot.easysetuplite.EasySetupHelper;
import com.galdador.aopiot.easysetuplite.EasySetupHelper.IotDeviceInfo;
import com.galdador.aopiot.easysetuplite.EasySetupHelper.WifiInfo;
import com.galdador.smartplug.utils.SPLog;

import java.util.ArrayList;

class EnterWifiPasswordPresenter implements EnterWifiPasswordContract.ActionsListener {

    private static final String TAG = EnterWifiPasswordPresenter.class.getSimpleName();

    /**
     * Upper bound for finding the selected device once the phone is on the target network: 90 ×
     * 1000 = 90,000 ms, enforced by a delayed MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT.
     */
    private static final long DISCOVER_DEVICE_TIMEOUT = 90 * 1000; // 90s

    /**
     * Passed to connectToIotDevice as its limit: 5 × 1000 = 5,000 ms.
     */
    private static final long CONNECT_TO_DISCOVERED_DEVICE_TIMEOUT = 5 * 1000; // 5s

    /**
     * Message codes, one per stage result, so handleMessage can match each result to the stage
     * whose busy flag is set.
     */
    private static final int MESSAGE_SET_WIFI_TO_DEVICE_RESULT = 1;

    private static final int MESSAGE_CONNECT_WIFI_RESULT = 2;

    private static final int MESSAGE_DISCOVER_SELECTED_DEVICE_RESULT = 3;

    private static final int MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT = 4;

    private static final int MESSAGE_CONNECT_TO_DISCOVERED_DEVICE_RESULT = 5;

    private final EnterWifiPasswordContract.View mView;

    private final EasySetupHelper mEasySetupHelper;

    /**
     * Network chosen in loadWifiInfo; startConnect refuses to run while it is null, and later
     * stages reuse it for the device profile, the phone connection and dialog text.
     */
    private WifiInfo mCurrentWifiInfo = null;

    private String mCurrentWifiPwd = null;

    /**
     * Device passed to startConnect; discovery matches found devices against its name, and retries
     * reuse it.
     */
    private IotDeviceInfo mCurrentDevice = null;

    /**
     * Device reported by discovery, kept so a retry of the connect stage targets the same device.
     */
    private IotDeviceInfo mDiscoveredDevice = null;

    /**
     * Busy flags, one per stage. Each is set true when its stage starts and false when its result
     * message is handled. While true, a second start is logged and skipped; while false, a result
     * for that stage is dropped, so a late timeout after a success or a duplicate callback has no
     * effect.
     */
    private boolean mIsSettingWifiProfile = false;

    private boolean mIsConnectingTargetWifi = false;

    private boolean mIsDiscoveringSelectedDevice = false;

    private boolean mIsConnectingToDiscoveredDevice = false;

    /**
     * Set by onDestroy; once true, handleMessage ignores every message, so work still running in
     * the background cannot drive the view.
     */
    private boolean mIsDestroied = false;

    EnterWifiPasswordPresenter(EnterWifiPasswordContract.View view,
                               EasySetupHelper easySetupHelper) {
        mView = view;
        mEasySetupHelper = easySetupHelper;
    }

    /**
     * Picks the network to configure and shows it. Example: currentWifi null and list [A, B]
     * selects A. A null or empty list shows the load error and leaves mCurrentWifiInfo unchanged.
     */
    @Override
    public void loadWifiInfo(WifiInfo currentWifi, ArrayList<WifiInfo> wifiInfos) {
        if (wifiInfos == null || wifiInfos.size() == 0) {
            mView.showLoadWifiError();
        } else {
            if (currentWifi != null) {
                mCurrentWifiInfo = currentWifi;
            } else {
                mCurrentWifiInfo = wifiInfos.get(0);
            }

            // Prefills the password field with whatever EasySetupHelper holds for this SSID.
            String defaultPassword = EasySetupHelper.getWifiPwd(mCurrentWifiInfo.SSID);

            mView.showCurrentWifiInfo(mCurrentWifiInfo, defaultPassword);
        }
    }

    /**
     * Starts the flow at the first stage. Password and device are stored before the thread starts
     * because the thread reads them from the fields, not from arguments.
     */
    @Override
    public void startConnect(String password, IotDeviceInfo device) {
        if (mCurrentWifiInfo == null) {
            mView.showLoadWifiError();
        } else {
            // A second call while the profile is still being sent does nothing.
            if (mIsSettingWifiProfile) {
                SPLog.e(TAG, "is setting wifi profile, abort!");
            } else {
                mCurrentWifiPwd = password;

                // show password editor before setting wifi profile to IoT device
                mView.showWifiEditor();

                mIsSettingWifiProfile = true;

                mCurrentDevice = device;

                // The device call waits up to 60 seconds, so it runs off the handler's thread and
                // returns only through a posted message.
                SetWifiProfileToDeviceThread setWifiProfileTask = new SetWifiProfileToDeviceThread();
                setWifiProfileTask.start();

                // show progress
                mView.showConnectingWiFi();
            }
        }
    }

    /**
     * Only discovery is cancelled here, since it alone holds a pending delayed timeout and a
     * running scan; other in-flight stages finish on their own and their results are dropped by
     * the destroyed check.
     */
    @Override
    public void onDestroy() {
        mIsDestroied = true;
        if (mIsDiscoveringSelectedDevice) {
            mIsDiscoveringSelectedDevice = false;
            mHandler.removeMessages(MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT);
            mEasySetupHelper.stopDiscoverIotDevices();
        }
    }

    private class SetWifiProfileToDeviceThread extends Thread {

        @Override
        public void run() {
            super.run();

            // The result code is boxed into msg.obj; handleMessage treats 200 as success and 101
            // or 102 as a password or association failure.
            int result = mEasySetupHelper.setWifiProfileOfIotDevice(mCurrentWifiInfo, mCurrentWifiPwd, 60 * 1000);
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SET_WIFI_TO_DEVICE_RESULT, result));
        }
    }

    /**
     * Second stage: join the phone to the network just given to the device. If the setup timer
     * started after the first stage has expired, it posts a failed result at once instead of
     * trying.
     */
    private void connectTargetWifi() {
        if (mIsConnectingTargetWifi) {
            SPLog.e(TAG, "is connecting to target wifi, abort!");
        } else {
            mIsConnectingTargetWifi = true;

            if (!mEasySetupHelper.isSetupTimeout()) {
                mEasySetupHelper.connectToWifiNetwork(mCurrentWifiInfo, mCurrentWifiPwd, new EasySetupHelper.OnConnectWifiListener() {
                    @Override
                    public void onConnected() {
                        SPLog.i(TAG, "connected to wifi");
                        // Both callbacks only post a Boolean, so the outcome is handled on the
                        // handler's thread like the other stages.
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_WIFI_RESULT, true));
                    }

                    @Override
                    public void onTimedOut() {
                        SPLog.e(TAG, "connect to wifi timeout!");
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_WIFI_RESULT, false));
                    }
                }, 60 * 1000); // wifi timeout set to 60 seconds
            } else {
                SPLog.e(TAG, "reach 2 minutes timeout!");
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_WIFI_RESULT, false));
            }
        }
    }

    /**
     * Third stage: scan for the device now that it should be on the target network. A timeout is
     * posted 90 s ahead; a match cancels it and posts the found info instead.
     */
    private void startDiscoverDevice(IotDeviceInfo device) {
        if (mIsDiscoveringSelectedDevice) {
            SPLog.e(TAG, "is discovering device, abort!");
        } else {
            mIsDiscoveringSelectedDevice = true;

            if (!mEasySetupHelper.isSetupTimeout()) {
                mEasySetupHelper.startDiscoverIotDevices(new EasySetupHelper.OnDiscoveryListener() {
                    @Override
                    public void onFound(IotDeviceInfo info) {
                        // Checked because found events can keep arriving after the stage has ended
                        // by timeout or an earlier match.
                        if (mIsDiscoveringSelectedDevice) {
                            SPLog.i(TAG, "onFound device name: " + info.name);

                            // Hotspot entries are skipped because the device must now appear on
                            // the target network; a match needs its name to equal the selected
                            // device's name exactly.
                            if (!info.isHotSpot) {
                                if (info.name.equals(device.name)) {
                                    SPLog.i(TAG, "onFound selected device");

                                    mHandler.removeMessages(MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT);
                                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DISCOVER_SELECTED_DEVICE_RESULT, info));
                                }
                            }
                        }
                    }

                    @Override
                    public void onLost(IotDeviceInfo info) {

                    }
                });

                mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT), DISCOVER_DEVICE_TIMEOUT);
            } else {
                SPLog.e(TAG, "reach 2 minutes timeout!");
                // Posting the timeout code rather than the result code sends the expired case
                // through the same not-found path as a real timeout.
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT, null));
            }
        }
    }

    /**
     * Fourth stage: connect to the discovered device within 5 s. Success posts the device info,
     * any error code posts null, and an expired setup timer posts null at once.
     */
    private void connectToDiscoveredDevice(IotDeviceInfo device) {
        if (mIsConnectingToDiscoveredDevice) {
            SPLog.e(TAG, "is connecting to device, abort!");
        } else {
            mIsConnectingToDiscoveredDevice = true;

            if (!mEasySetupHelper.isSetupTimeout()) {
                mEasySetupHelper.connectToIotDevice(device, new EasySetupHelper.OnConnectToIotDeviceListener() {
                    @Override
                    public void onConnected(IotDeviceInfo info) {
                        if (mIsConnectingToDiscoveredDevice) {
                            SPLog.i(TAG, "device connected");

                            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_TO_DISCOVERED_DEVICE_RESULT, info));
                        }
                    }

                    @Override
                    public void onError(IotDeviceInfo info, int errorCode) {
                        if (mIsConnectingToDiscoveredDevice) {
                            SPLog.e(TAG, "connect to device timeout!!");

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

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the presenter; all stage transitions and view calls run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (!mIsDestroied) {
                switch (msg.what) {
                    case MESSAGE_SET_WIFI_TO_DEVICE_RESULT:
                        // Each case first checks its stage flag and returns if it is clear, so
                        // stale or duplicate results cannot advance the flow.
                        if (!mIsSettingWifiProfile) {
                            SPLog.w(TAG, "not setting wifi profile");
                            return;
                        }

                        mIsSettingWifiProfile = false;

                        Integer result = (Integer) msg.obj;
                        // On 200 the target network is stored and the setup timer starts; every
                        // later stage checks that timer before running.
                        if (result == 200) {
                            mEasySetupHelper.setTargetWifiInfo(mCurrentWifiInfo, mCurrentWifiPwd);
                            mEasySetupHelper.startSetupTimer();

                            connectTargetWifi();
                        } else if ((result == 101) || (result == 102)){ // associating network failed
                            SPLog.i(TAG, (result == 101) ? "Wifi password error!" : "Can not associate Wifi");
                            mView.showWifiEditor();
                            mView.showWifiPasswordError();
                        } else {
                            SPLog.i(TAG, "set Iot Device to Wifi " + mCurrentWifiInfo.SSID + " failed! error code: " + result);
                            // Any other code shows failure tag (014) with a retry that reruns
                            // startConnect using the same password and device.
                            mView.showSetWifiToDeviceFailed(mCurrentWifiInfo.SSID, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startConnect(mCurrentWifiPwd, mCurrentDevice);
                                }
                            }, "(014)");
                            mView.showWifiEditor();
                        }
                        break;

                    case MESSAGE_CONNECT_WIFI_RESULT:
                        if (!mIsConnectingTargetWifi) {
                            SPLog.w(TAG, "not connecting to wifi");
                            return;
                        }

                        mIsConnectingTargetWifi = false;

                        Boolean success = (Boolean) msg.obj;
                        SPLog.i(TAG, "connect wifi result: " + success);
                        if (success) {
                            startDiscoverDevice(mCurrentDevice);
                        } else {
                            // The retry is left null once the setup timer has expired, so the
                            // dialog gets no retry action.
                            DialogInterface.OnClickListener retryListener = null;
                            if (!mEasySetupHelper.isSetupTimeout()) {
                                retryListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mView.showConnectingWiFi();
                                        connectTargetWifi();
                                    }
                                };
                            }
                            mView.showSetWifiToDeviceFailed(mCurrentWifiInfo.SSID, retryListener, "(015)");
                            mView.showWifiEditor();
                        }
                        break;

                    case MESSAGE_DISCOVER_SELECTED_DEVICE_RESULT:
                        if (!mIsDiscoveringSelectedDevice) {
                            SPLog.w(TAG, "not discovering service");
                            return;
                        }

                        mIsDiscoveringSelectedDevice = false;

                        // A null obj means not found, which comes from the timeout path; otherwise
                        // it is the matched device.
                        IotDeviceInfo info = (IotDeviceInfo) msg.obj;
                        if (info != null) {
                            mDiscoveredDevice = info;
                            connectToDiscoveredDevice(mDiscoveredDevice);
                        } else {
                            DialogInterface.OnClickListener retryListener = null;
                            if (!mEasySetupHelper.isSetupTimeout()) {
                                retryListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mView.showConnectingWiFi();
                                        startDiscoverDevice(mCurrentDevice);
                                    }
                                };
                            }
                            // From this stage on, the dialog names the target network stored in
                            // EasySetupHelper.
                            mView.showSetWifiToDeviceFailed(mEasySetupHelper.getTargetWifi().SSID, retryListener, "(016)");
                            mView.showWifiEditor();
                        }

                        // stop discovering devices whether or not the selected device was found
                        mEasySetupHelper.stopDiscoverIotDevices();
                        break;

                    // If the device was found first, the flag is already clear and the reposted
                    // null result is dropped.
                    case MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT:
                        // treat discover device timeout as selected device not found
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DISCOVER_SELECTED_DEVICE_RESULT, null));
                        break;

                    case MESSAGE_CONNECT_TO_DISCOVERED_DEVICE_RESULT:
                        if (!mIsConnectingToDiscoveredDevice) {
                            SPLog.w(TAG, "not connecting to device");
                            return;
                        }

                        mIsConnectingToDiscoveredDevice = false;

                        Object resultObj = msg.obj;
                        // Any non-null result means the device connected, and the flow ends at the
                        // naming screen.
                        if (resultObj != null) {
                            mView.showNamingDevice();
                        } else {
                            DialogInterface.OnClickListener retryListener = null;
                            if (!mEasySetupHelper.isSetupTimeout()) {
                                retryListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mView.showConnectingWiFi();
                                        connectToDiscoveredDevice(mDiscoveredDevice);
                                    }
                                };
                            }
                            mView.showSetWifiToDeviceFailed(mEasySetupHelper.getTargetWifi().SSID, retryListener, "(017)");
                        }
                        // Runs in both branches, so the password editor is shown again whether or
                        // not the device connected.
                        mView.showWifiEditor();
                        break;

                    default:
                        break;
                }
            }
        }
    };
}
