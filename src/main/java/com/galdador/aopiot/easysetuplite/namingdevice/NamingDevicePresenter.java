/*
 * Runs the device sign-in sequence that starts once the user enters a name. It reads hardware info
 * from the device, fetches a provisioning token from the cloud, writes that token to the device,
 * polls the repository until a device with the same serial number appears, then names it and
 * resets its defaults. Each blocking step runs on its own worker thread and reports back by
 * posting a message to mHandler, so result handling and the start of the next step run on the
 * handler's thread. A failed step shows a sign-in error whose retry restarts only that step, and
 * the retry is offered only while the overall setup timeout has not passed.
 */
package com.galdador.aopiot.easysetuplite.namingdevice;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.galdador.aopiot.easysetuplite.EasySetupHelper;
import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;
import com.galdador.smartplug.R;
import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.data.DeviceRepository;
import com.galdador.smartplug.utils.SPLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Naming device business logic and interact with data layer:
 * 1. Send pairing token to device.
 * 2. Update the device name through the device repository.
 */
class NamingDevicePresenter implements NamingDeviceContract.ActionsListener {
    private static final String TAG = NamingDevicePresenter.class.getSimpleName();

    /**
     * Progress percentages shown as each step starts. Failure paths pass 0 with a null description
     * instead.
     */
    private static final int PROGRESS_GET_DEVICE_INFO = 55;
    private static final int PROGRESS_GET_PROVISION_TOKEN = 86;
    private static final int PROGRESS_SIGN_IN_WITH_TOKEN = 99;
    private static final int PROGRESS_FINISH = 100;

    /**
     * Message codes posted to mHandler. The payload differs by code: a DeviceInfo or null for
     * hardware info, a String or null for the token, a Boolean for pairing and reset, and a
     * DeviceInfo or null for find and update.
     */
    private static final int MESSAGE_GET_HARDWARE_INFO_RESULT = 1;
    private static final int MESSAGE_GET_PARING_TOKEN_RESULT = 2;
    private static final int MESSAGE_PARING_RESULT = 3;
    private static final int MESSAGE_START_TO_FIND_DEVICE = 4;
    private static final int MESSAGE_FIND_DEVICE_RESULT = 5;
    private static final int MESSAGE_RESET_DEVICE_DEFAULT_RESULT = 6;
    private static final int MESSAGE_UPDATE_DEVICE_NAME_RESULT = 7;

    /**
     * Values in milliseconds. Polling stops once 30000 has passed since findNewDevice, with 2000
     * between polls. If every fetch returned at once, fetches would run at 0, 2000, … 30000, which
     * is 16 tries. At 30000 the elapsed time is no longer under the limit, so that fetch reports
     * failure.
     */
    private static final long FIND_DEVICE_TIMEOUT = 30000;
    private static final long FIND_DEVICE_INTERVAL = 2000;
    private static final long FIND_DEVICE_SUCCESS_DEALY = 6000;

    private final Context mContext;
    private final AopIotBeingManagementApi mBeingMgr;
    private final EasySetupHelper mEasySetupHelper;
    private final NamingDeviceContract.View mView;
    private final DeviceRepository mDeviceRepository;

    /**
     * Results carried between steps. mHWInfo is read by the token thread and by the serial-number
     * match. mPairingToken is read by the thread that writes it to the device.
     */
    private String mDeviceName = null;
    private EasySetupHelper.DeviceInfo mHWInfo = null;
    private String mPairingToken = null;

    /**
     * Busy flags, one per step. A set flag blocks a second start of that step, and a cleared flag
     * makes the handler ignore a late result for it.
     */
    private boolean mIsGettingHardwareInfo = false;
    private boolean mIsGettingPairingToken = false;
    private boolean mIsSettingPairingToken = false;

    /**
     * mStartFindingTime is set by findNewDevice and marks the start of the polling window.
     * mDeviceBeingId is filled when a serial number matches and is handed to showSetupSuccess at
     * the end.
     */
    private long mStartFindingTime = -1;
    private String mDeviceBeingId = null;

    /**
     * Set only by onDestroy. Worker threads keep running after it is set, but the handler and the
     * delayed success runnable drop their work.
     */
    private boolean mIsDestroied = false;

    /**
     * User will do following step once they click the next button:
     * 1. Get device info.
     * 2. Get pairing token.
     * 3. Send pairing token to device.
     * 4. Find that device in DeviceRepository(server).
     * 5. Update device's display name.
     * 6. Reset this device's default value.
     * 7. Finish naming device process.
     */
    NamingDevicePresenter(Context context, NamingDeviceContract.View view,
            EasySetupHelper easysetupHelper, AopIotBeingManagementApi service,
            DeviceRepository deviceRepo) {
        mContext = context;
        mView = view;
        mEasySetupHelper = easysetupHelper;
        mBeingMgr = service;
        mDeviceRepository = deviceRepo;
    }

    @Override
    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
        // Starting the hardware-info step is what starts the whole chain. Each later step is
        // started from the handler when the step before it succeeds.
        getHardwareInfo();
    }

    @Override
    public void onDestroy() {
        // Busy flags are not cleared here, so any message that arrives after this point is dropped
        // without changing state.
        mIsDestroied = true;
    }

    private void getHardwareInfo() {
        if (mIsGettingHardwareInfo) {
            SPLog.e(TAG, "is getting hardware info, abort!");
            return;
        }
        // The flag is set before the timeout check on purpose. Because of that, the null result
        // posted in the else branch passes the handler's busy check and shows the error. Since the
        // setup has timed out, that error has no retry listener.
        mIsGettingHardwareInfo = true;

        if (!mEasySetupHelper.isSetupTimeout()) {
            mView.showProgress(PROGRESS_GET_DEVICE_INFO,
                    mContext.getString(R.string.ezsetup_signining_get_device_info_description));
            new GetHardwareInfoFromDeviceThread().start();
        } else {
            SPLog.e(TAG, "reach 2 minutes timeout!");
            // A null payload goes down the same failure path as a device read that returned
            // nothing.
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_HARDWARE_INFO_RESULT, null));
        }
    }

    private void getPairingToken() {
        if (mIsGettingPairingToken) {
            SPLog.e(TAG, "is getting pairing token, abort!");
            return;
        }
        mIsGettingPairingToken = true;

        if (!mEasySetupHelper.isSetupTimeout()) {
            mView.showProgress(PROGRESS_GET_PROVISION_TOKEN,
                    mContext.getString(R.string.ezsetup_signining_get_provisiong_token_description));
            new GetParingTokenThread().start();
        } else {
            SPLog.e(TAG, "reach 2 minutes timeout!");
            // A null token is handled the same way as a failed cloud request.
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_PARING_TOKEN_RESULT, null));
        }
    }

    private void setPairingToken() {
        if (mIsSettingPairingToken) {
            SPLog.e(TAG, "is setting pairing token, abort!");
            return;
        }
        mIsSettingPairingToken = true;

        if (!mEasySetupHelper.isSetupTimeout()) {
            mView.showProgress(PROGRESS_SIGN_IN_WITH_TOKEN,
                    mContext.getString(R.string.ezsetup_signining_set_token_description));
            new SetParingTokenToDeviceThread().start();
        } else {
            SPLog.e(TAG, "reach 2 minutes timeout!");
            // Boolean false is posted here rather than null because the handler unboxes msg.obj
            // for this code.
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_PARING_RESULT, false));
        }
    }

    /**
     * Each callback is one poll of the repository. The first device whose serialNumber equals the
     * hardware serial number wins, and its being id is saved. If nothing matches, another poll is
     * queued only while the window is still open; otherwise a null result reports failure. Every
     * outcome goes back through mHandler.
     */
    private DeviceRepository.LoadDeviceCallback mLoadDeviceCallback =
            new DeviceRepository.LoadDeviceCallback() {
        @Override
        public void onDevicesLoaded(List<DeviceInfo> deviceList) {
            SPLog.i(TAG, "finding device, serial num: " + mHWInfo.serialNum);
            DeviceInfo findDevice = null;
            // A null list counts the same as a list with no match: the code either polls again or
            // fails.
            if (deviceList != null) {
                for (DeviceInfo device : deviceList) {
                    SPLog.i(TAG, "device serial num: " + device.serialNumber);
                    if (mHWInfo.serialNum.equals(device.serialNumber)) {
                        findDevice = device;
                        mDeviceBeingId = findDevice.deviceBeingId;
                        SPLog.i(TAG, "found new device, deviceBeingId = " + mDeviceBeingId
                            + " displayName = " + device.displayName );
                        break;
                    }
                }
            }

            if (findDevice != null) {
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_FIND_DEVICE_RESULT, findDevice));
            } else if (System.currentTimeMillis() - mStartFindingTime < FIND_DEVICE_TIMEOUT) {
                mHandler.sendEmptyMessageDelayed(MESSAGE_START_TO_FIND_DEVICE,
                        FIND_DEVICE_INTERVAL);
            } else {
                SPLog.i(TAG, "can not find new device");
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_FIND_DEVICE_RESULT, null));
            }
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the presenter is destroyed, every message, including pending poll messages, is
            // discarded here before any view call.
            if (mIsDestroied) { return; } // already detached

            switch(msg.what) {
                case MESSAGE_GET_HARDWARE_INFO_RESULT:
                    // The result is accepted only while this step is marked as running. A result
                    // that arrives after a retry or a timeout path has cleared the flag is just
                    // logged.
                    if (mIsGettingHardwareInfo) {
                        mIsGettingHardwareInfo = false;
                        mHWInfo = (EasySetupHelper.DeviceInfo)msg.obj;
                        SPLog.i(TAG, "get hw info result: " + (mHWInfo != null));
                        if (mHWInfo != null) {
                            getPairingToken();
                        } else {
                            DialogInterface.OnClickListener retryListener = null;
                            if (!mEasySetupHelper.isSetupTimeout()) {
                                retryListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getHardwareInfo();
                                    }
                                };
                            }
                            // Each step passes its own code string to the failure view, which lets
                            // failures be told apart. The retry listener is null once the setup
                            // timeout has passed.
                            mView.showDeviceSigninFailed(retryListener, "(022)");
                            mView.showProgress(0, null);
                        }
                    } else {
                        SPLog.w(TAG, "not getting hardware info");
                    }
                break;

                case MESSAGE_GET_PARING_TOKEN_RESULT:
                    if (mIsGettingPairingToken) {
                        mIsGettingPairingToken = false;
                        // A null token fails this step. An empty but non-null token continues, and
                        // the setting thread then reports false for it.
                        mPairingToken = (String)msg.obj;
                        SPLog.i(TAG, "get pairing token result: " + (mPairingToken != null));
                        if (mPairingToken != null) {
                            setPairingToken();
                        } else {
                            DialogInterface.OnClickListener retryListener = null;
                            if (!mEasySetupHelper.isSetupTimeout()) {
                                retryListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getPairingToken();
                                    }
                                };
                            }
                            mView.showDeviceSigninFailed(retryListener, "(023)");
                            mView.showProgress(0, null);
                        }
                    } else {
                        SPLog.w(TAG, "not getting pairing token");
                    }
                break;

                case MESSAGE_PARING_RESULT:
                    if (mIsSettingPairingToken) {
                        mIsSettingPairingToken = false;
                        // Unboxing relies on the sender always posting a Boolean for this code,
                        // and both senders do.
                        boolean result = (Boolean)msg.obj;
                        SPLog.i(TAG, "set pairing token result: " + result);
                        if (result) {
                            // The token was accepted by the device. The next step polls the server
                            // until the device shows up.
                            findNewDevice();
                        } else {
                            DialogInterface.OnClickListener retryListener = null;
                            if (!mEasySetupHelper.isSetupTimeout()) {
                                retryListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setPairingToken();
                                    }
                                };
                            }
                            mView.showDeviceSigninFailed(retryListener, "(024)");
                            mView.showProgress(0, null);
                        }
                    } else {
                        SPLog.w(TAG, "not setting pairing token");
                    }
                break;

                case MESSAGE_START_TO_FIND_DEVICE:
                    // Each poll fetches the device list again. The result comes back through
                    // mLoadDeviceCallback, which either posts MESSAGE_FIND_DEVICE_RESULT or queues
                    // this message again.
                    mDeviceRepository.getDevices(mLoadDeviceCallback);
                break;

                case MESSAGE_FIND_DEVICE_RESULT:
                    final DeviceInfo foundDevice = (DeviceInfo)msg.obj;
                    if (foundDevice != null ) {
                        // A device without a display name gets the name the user entered, then the
                        // reset. A device that already has a name keeps it and goes straight to
                        // the reset.
                        if (TextUtils.isEmpty(foundDevice.displayName)) {
                            foundDevice.displayName = mDeviceName;
                            new UpdateDeviceNameThread(foundDevice).start();
                        } else {
                            new ResetDeviceDefaultSettingThread(foundDevice).start();
                        }
                    } else {
                        DialogInterface.OnClickListener retryListener = null;
                        if (!mEasySetupHelper.isSetupTimeout()) {
                            retryListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retrying goes through findNewDevice, which restarts the
                                    // 30000 polling window.
                                    findNewDevice();
                                }
                            };
                        }
                        mView.showDeviceSigninFailed(retryListener, "(025)");
                        mView.showProgress(0, null);
                    }
                break;

                case MESSAGE_RESET_DEVICE_DEFAULT_RESULT:
                    // The reset result is only logged. The flow moves to the finish state whether
                    // or not the update succeeded.
                    boolean resetDefaultSettingsResult = (Boolean)msg.obj;
                    SPLog.i(TAG, "reset device default value result: " + resetDefaultSettingsResult);
                    mView.showProgress(PROGRESS_FINISH,
                            mContext.getString(R.string.ezsetup_signining_finish_description));
                    // Success is shown only after the delay, on this same handler. The runnable
                    // checks mIsDestroied again because the view may detach during the wait.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsDestroied) { return; }
                            mView.showSetupSuccess(mDeviceBeingId);
                        }
                    }, FIND_DEVICE_SUCCESS_DEALY);
                break;

                case MESSAGE_UPDATE_DEVICE_NAME_RESULT:
                    final DeviceInfo targetDevice = (DeviceInfo)msg.obj;
                    // The worker posts its own non-null DeviceInfo whatever the update result was,
                    // so the reset runs even after a failed name update.
                    if (targetDevice != null ) {
                        new ResetDeviceDefaultSettingThread(targetDevice).start();
                    }
                break;
            }
        }
   };

    private void findNewDevice() {
        SPLog.i(TAG, "start to find logged in device");

        // The start time is reset on every call, so a retry from the error dialog gets a full new
        // window instead of timing out at once.
        mStartFindingTime = System.currentTimeMillis();
        mHandler.sendEmptyMessage(MESSAGE_START_TO_FIND_DEVICE);
    }

    private class GetHardwareInfoFromDeviceThread extends Thread {
        @Override
        public void run() {
            super.run();
            SPLog.i(TAG, "getting hardware information from device");
            EasySetupHelper.DeviceInfo info = mEasySetupHelper.getDeviceInfoOfIotDevice(
                    60000L);
            // Any result, including null, is posted back. The handler's busy check decides whether
            // it is still wanted.
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_HARDWARE_INFO_RESULT, info));
        }
    }

    private class GetParingTokenThread extends Thread {
        @Override
        public void run() {
            super.run();
            SPLog.i(TAG, "getting paring token");
            String token = null;
            try {
                // The request combines the partner id from resources with the manufacturer code,
                // model code and serial number read from the device. A BeingManagementException
                // leaves the token null.
                AopIotBeingManagementApi.DeviceInfo deviceInfo = new AopIotBeingManagementApi.DeviceInfo();
                deviceInfo.partnerId = mContext.getString(R.string.aop_partner_id);
                deviceInfo.manufacturerCode = mHWInfo.manufacturerCode;
                deviceInfo.modelCode = mHWInfo.modelCode;
                deviceInfo.serialNumber = mHWInfo.serialNum;
                token = mBeingMgr.aopIotCloudGetDeviceProvisioningToken(deviceInfo);
            } catch (BeingManagementException e) {
                e.printStackTrace();
                SPLog.e(TAG, "GetParingTokenThread failed!, e: " + e.getMessage());
            }
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_PARING_TOKEN_RESULT, token));
        }
    }

    private class SetParingTokenToDeviceThread extends Thread {
        @Override
        public void run() {
            super.run();
            SPLog.i(TAG, "setting pairing token to device");
            boolean result = false;
            try {
                // An empty token skips the device call and posts false. The same happens when the
                // device call throws.
                if (!TextUtils.isEmpty(mPairingToken)) {
                    String partnerId = mContext.getString(R.string.aop_partner_id);
                    result = mEasySetupHelper.setPairingTokeOfIotDevice(partnerId, mDeviceName,
                            mPairingToken, 60000);

                }
            } catch (BeingManagementException e) {
                e.printStackTrace();
                SPLog.e(TAG, "SetParingTokenToDeviceThread failed!, e: " + e.getMessage());
            }
            SPLog.i(TAG, "set pairing token result: " + result);
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_PARING_RESULT, result));
        }
    }

    private class UpdateDeviceNameThread extends Thread {
        private DeviceInfo targetDeviceInfo;
        UpdateDeviceNameThread(DeviceInfo deviceInfo) {
            targetDeviceInfo = deviceInfo;
        }

        @Override
        public void run() {
            super.run();
            // The repository update is only started from this thread. Its callback reports the
            // device object itself, not the boolean, so the handler always goes on to the reset.
            mDeviceRepository.updateDevice(targetDeviceInfo, new DeviceRepository.UpdateDeviceCallback() {

                @Override
                public void onDeviceUpdated(boolean result) {
                    SPLog.i(TAG, "update device name result: " + result);
                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_UPDATE_DEVICE_NAME_RESULT, targetDeviceInfo));
                }
            });
        }
    }

    private class ResetDeviceDefaultSettingThread extends Thread {
        private DeviceInfo targetDeviceInfo;
        ResetDeviceDefaultSettingThread(DeviceInfo deviceInfo) {
            targetDeviceInfo = deviceInfo;
        }
        @Override
        public void run() {
            super.run();

            ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
            // These status fields are set before the device is saved to the local database and
            // added to the family group, so both receive the same values.
            targetDeviceInfo.state = 1;
            targetDeviceInfo.aplStatus = 0;
            devices.add(targetDeviceInfo);

            // The local save and the group update happen every time, before any default field is
            // checked.
            mDeviceRepository.addDeviceToDb(devices);
            mDeviceRepository.updateFamilyDevices(
                    AopIotBeingManagementApi.UpdateGroupOptions.ADD_DEVICE, devices, null);

            // updateDevice is called only if at least one field differs from its default. For
            // example, monthlyUsageTarget 500 with the other fields already at defaults sets it to
            // -1 and triggers one update. A device already at defaults posts true directly.
            boolean hasChanged = false;

            if (targetDeviceInfo.monthlyUsageTarget != -1) {
                targetDeviceInfo.monthlyUsageTarget = -1;
                hasChanged = true;
            }

            if (targetDeviceInfo.dotType != 0) {
                targetDeviceInfo.dotType = 0;
                hasChanged = true;
            }

            // "".equals(null) is false, so a null text field is also replaced with "" and counts
            // as a change.
            if (!"".equals(targetDeviceInfo.dotBrand)) {
                targetDeviceInfo.dotBrand = "";
                hasChanged = true;
            }

            if (!"".equals(targetDeviceInfo.dotModel)) {
                targetDeviceInfo.dotModel = "";
                hasChanged = true;
            }

            if (!"".equals(targetDeviceInfo.photoRawData)) {
                targetDeviceInfo.photoRawData = "";
                hasChanged = true;
            }

            if(hasChanged) {
                mDeviceRepository.updateDevice(targetDeviceInfo,
                        new DeviceRepository.UpdateDeviceCallback() {
                    @Override
                    public void onDeviceUpdated(boolean result) {
                        SPLog.i(TAG, "updateDevice result: " + result);
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_RESET_DEVICE_DEFAULT_RESULT, result));
                    }
                });
            } else {
                // Nothing needed changing, so success is reported without a repository call.
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_RESET_DEVICE_DEFAULT_RESULT, true));
            }
        }
    }
}
