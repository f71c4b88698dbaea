/*
 * Shows and edits one smart plug's settings for a detail screen, keeping a single in-memory
 * DeviceInfo in step with the repository, the cloud and the device. Local settings (type, brand,
 * model, monthly target) are written straight to the repository. Settings the device must apply
 * (name, standby limit, notifications, on-time limit, timezone) are first changed in mDeviceInfo
 * with the old value saved, then sent as a remote command. They are rolled back if the ack reports
 * failure, the send fails or 30 seconds pass. Acks, timeouts, send failures and device removal all
 * meet in mHandler through the MESSAGE_* codes. Device-state pushes overwrite differing fields and
 * persist them. loadDevice must succeed before any edit, since edits dereference mDeviceInfo.
 */
package com.galdador.smartplug.devicedetail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aopiot.easysetuplite.EasySetupHelper;
import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.AopIotDeviceStateApi;
import com.galdador.aopiot.sdk.AopIotRcmdRegisterCb;
import com.galdador.aopiot.sdk.BeingManagementException;
import com.galdador.aopiot.sdk.MQTTErrorEventType;
import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.data.DeviceRepository;
import com.galdador.smartplug.utils.AopIotRcmdNGApiHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DeviceDetailPresenter implements DeviceDetailContract.ActionsListener {

    private static final String TAG = DeviceDetailPresenter.class.getSimpleName();
    private DeviceRepository mRepository = null;

    private DeviceDetailContract.View mView = null;

    private Context mContext = null;

    private AopIotBeingManagementApi mBeingManagementApi = null;

    private AopIotRcmdNGApiHelper mAopIotRcmdNGApiHelper;

    private DeviceInfo mDeviceInfo = null;

    private static final String COMMAND_SET_DEVICE_TIMEZONE = "UpdateTimezone";

    private static final String COMMAND_SET_DEVICE_NAME = "UpdateDispName";

    private static final String COMMAND_SET_DEVICE_NOTIFICATION = "SetNotifsStatus";

    private static final String COMMAND_ARGS_ON_NOTIFICATION_ON = "power_on=on";

    private static final String COMMAND_ARGS_ON_NOTIFICATION_OFF = "power_on=off";

    private static final String COMMAND_ARGS_OFF_NOTIFICATION_ON = "power_off=on";

    private static final String COMMAND_ARGS_OFF_NOTIFICATION_OFF = "power_off=off";

    private static final String COMMAND_ARGS_MAX_DURATION_ON = "ontime=on";

    private static final String COMMAND_ARGS_MAX_DURATION_OFF = "ontime=off";

    private static final String COMMAND_FACTORY_RESET = "FactoryReset";

    private static final String COMMAND_SET_STANDBY_LIMIT = "SetStandbyLimit";

    private static final String COMMAND_SET_DEVICE_ON_LIMIT_NOTIFICATION = "SetDevOnLimit";

    /**
     * Id of the one command being tracked: a random int, negated when negative, that an ack must
     * echo back. A timeout resets it to -1 so a late ack no longer matches. Each new command
     * overwrites it, so only the latest command can complete.
     */
    private int mCommandId = -1;

    /**
     * Name and args of the tracked command. The handler's failure branch reads both to decide
     * which field of mDeviceInfo to restore and which error to show.
     */
    private String mCommandName = null;

    private String mCommandArgs = null;

    /**
     * The four mTempOriginal* fields hold the value a pending command replaced. The power-on and
     * power-off toggles share mTempOriginalBooleanValue, and mCommandArgs tells the handler which
     * field to put it back into.
     */
    private float mTempOriginalFloatValue = -1;

    private int mTempOriginalIntValue = -1;

    private boolean mTempOriginalBooleanValue = false;

    private String mTempOriginalDeviceName = null;

    private NetworkConnStateChangeReceiver mNetworkConnStateChangeReceiver = null;

    private AopIotDeviceStateApi mDeviceState = null;

    /**
     * Timestamp of the last accepted connection-state callback. Callbacks carrying an equal or
     * older timestamp are dropped, so a late delivery cannot overwrite a newer online/offline
     * state.
     */
    private long mConnectionStateTimeStamp = 0;

    /**
     * 30 s in milliseconds. If no matching ack arrives in this time, the command counts as failed
     * and its optimistic change is rolled back.
     */
    private static final long REMOTE_COMMAND_TIMEOUT = 30 * 1000;

    /**
     * The three message codes are private to mHandler and only need to differ from each other.
     */
    private static final int MESSAGE_REMOTE_COMMAND_TIMEOUT = 1111;

    private static final int MESSAGE_REMOTE_COMMAND_RESULT = 1112;

    private static final int MESSAGE_REMOVE_DEVICE = 1113;

    /**
     * Registers the device-state callback at once, but nothing arrives for this device until
     * loadDevice connects with its being id. Until then mDeviceInfo is null and the callbacks
     * ignore every push.
     */
    DeviceDetailPresenter(DeviceRepository repository, DeviceDetailContract.View view,
                          Context context, AopIotBeingManagementApi beingManagementApi,
                          AopIotDeviceStateApi deviceStateApi, AopIotRcmdNGApiHelper cmdNGApiHelper) {
        mRepository = repository;
        mView = view;
        mContext = context;
        mBeingManagementApi = beingManagementApi;
        mAopIotRcmdNGApiHelper = cmdNGApiHelper;
        mDeviceState = deviceStateApi;
        mDeviceState.aopIotDeviceStateRegisterCb(mDeviceStateListener);
    }

    @Override
    public void loadDevice(String deviceBeingId, final String ssid,
                           final String wifiMac, final String firmwareVersion) {
        // An empty or null id reports failure without querying the repository.
        if (!TextUtils.isEmpty(deviceBeingId)) {
            mView.setProgressIndicator(true);
            mRepository.getDevice(deviceBeingId, new DeviceRepository.GetDeviceCallback() {
                @Override
                public void onDeviceLoaded(DeviceInfo device) {
                    mView.setProgressIndicator(false);
                    if (device != null) {
                        mDeviceInfo = device;
                        // The caller's SSID, MAC and firmware version replace the stored ones, and
                        // later device-state pushes can replace them again.
                        mDeviceInfo.SSID = ssid;
                        mDeviceInfo.macAddress = wifiMac;
                        mDeviceInfo.firmwareVersion = firmwareVersion;
                        mView.showDeviceInfo(device);
                        // The connect call runs on a new thread. It starts only after mDeviceInfo
                        // is assigned, so the first state callbacks find a matching being id.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                Log.i(TAG, "device state connect!");
                                mDeviceState.aopIotDeviceStateConnect(mDeviceInfo.deviceBeingId);
                            }
                        }.start();
                    } else {
                        mView.showLoadDeviceFailed();
                    }
                }
            });
        } else {
            mView.showLoadDeviceFailed();
        }
    }

    @Override
    public void onChangeWifi() {
        // Without Wi-Fi the view is told there is no network.
        boolean isConnectedToAOP = EasySetupHelper.isConnectedToWifi(mContext);
        if (!isConnectedToAOP) {
            mView.showNoNetworkConnection();
        } else {
            // APSSID is filled in by device-state pushes ("APModeSSID"). If none has arrived yet,
            // nothing is shown and the error is only logged.
            if (!TextUtils.isEmpty(mDeviceInfo.APSSID)) {
                mView.showChangeWifi(mDeviceInfo.APSSID);
            } else {
                Log.e(TAG, "AP SSID empty!");
            }
        }
    }

    /**
     * The update result is only logged. The view is refreshed from mDeviceInfo either way, so a
     * failed save leaves the new value shown and held in memory.
     */
    private void updateDeviceInfo() {
        mView.setProgressIndicator(true);
        mRepository.updateDevice(mDeviceInfo, new DeviceRepository.UpdateDeviceCallback() {
            @Override
            public void onDeviceUpdated(boolean result) {
                Log.i(TAG, "device settings update result: " + result);
                mView.setProgressIndicator(false);
                mView.showDeviceInfo(mDeviceInfo);
            }
        });
    }

    @Override
    public void onChangeType(int type) {
        // Unchanged values are ignored so no redundant repository write happens. onChangeBrand,
        // onChangeModel and the other setters use the same guard.
        if (type != mDeviceInfo.dotType) {
            mDeviceInfo.dotType = type;
            updateDeviceInfo();
        }
    }

    @Override
    public void onChangeName(String name) {
        // The old name is saved before the change. If the UpdateDispName command fails or times
        // out, the handler restores it; if it succeeds, the handler persists the new name through
        // updateDeviceInfo.
        if (!TextUtils.isEmpty(name) && !name.equals(mDeviceInfo.displayName)) {
            mTempOriginalDeviceName = mDeviceInfo.displayName;
            mDeviceInfo.displayName = name;
            mView.setProgressIndicator(true);
            sendRemoteCommand(COMMAND_SET_DEVICE_NAME, name);
        }
    }

    @Override
    public void onChangeMonthTarget(int kwh) {
        // Negative targets are rejected. Zero is accepted as a valid target.
        if (kwh >= 0 && kwh != mDeviceInfo.monthlyUsageTarget) {
            mDeviceInfo.monthlyUsageTarget = kwh;
            updateDeviceInfo();
        }
    }

    /**
     * Timezone changes take two steps. The new zone id is first saved to the repository, and then
     * the cloud's view of the device is fetched so the device receives the cloud's offsets and
     * transition times, not values computed on the phone.
     */
    @Override
    public void onChangeTimezone(TimeZone timezone) {
        // Zone ids are compared, e.g. "Europe/Berlin" against the stored string. An equal id, or a
        // null zone, does nothing.
        if (timezone != null && !timezone.getID().equals(mDeviceInfo.timezone)) {
            mDeviceInfo.timezone = timezone.getID();
            mView.setProgressIndicator(true);

            mRepository.updateDevice(mDeviceInfo,new DeviceRepository.UpdateDeviceCallback() {
                @Override
                public void onDeviceUpdated(boolean result) {
                    Log.i(TAG, "device settings update result: " + result);
                    if (result) {
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                AopIotBeingManagementApi.DeviceInfo deviceInfo;
                                try {
                                    // This is a blocking cloud call, so it runs on the worker
                                    // thread. If it throws, the progress indicator is cleared and
                                    // no command is sent.
                                    deviceInfo = mBeingManagementApi.aopIotCloudGetDeviceInfo
                                            (mDeviceInfo.deviceBeingId);
                                } catch (BeingManagementException e) {
                                    e.printStackTrace();
                                    hideProgressOnMainThread();
                                    return;
                                }
                                // If the cloud returns no timezoneInfo, no command is sent and
                                // only the progress indicator is cleared.
                                if (deviceInfo.timezoneInfo != null) {
                                    try {
                                        JSONObject targetTimezoneInfo = new JSONObject();
                                        targetTimezoneInfo.put("standardTimeOffset",
                                                deviceInfo.timezoneInfo.standardTimeOffset);
                                        targetTimezoneInfo.put("dstOffset", deviceInfo.timezoneInfo.dstOffset);
                                        // The "nextTransitionTimes" key is added only when at
                                        // least one transition exists. Otherwise the object
                                        // carries just the two offsets.
                                        if (deviceInfo.timezoneInfo.nextTransitionTimes != null &&
                                                deviceInfo.timezoneInfo.nextTransitionTimes.size() > 0) {
                                            JSONArray nextTransitionTimes = new JSONArray();
                                            for (AopIotBeingManagementApi.TransitionTimeInfo info :
                                                    deviceInfo.timezoneInfo.nextTransitionTimes) {
                                                JSONObject timeInfo = new JSONObject();
                                                timeInfo.put("startTime", info.startTime);
                                                timeInfo.put("endTime", info.endTime);
                                                timeInfo.put("dstOffset", info.dstOffset);
                                                nextTransitionTimes.put(timeInfo);
                                            }
                                            targetTimezoneInfo.put("nextTransitionTimes",
                                                    nextTransitionTimes);
                                        }
                                        // The payload sent is {"timezone": <cloud timezone>,
                                        // "timezoneInfo": {...}}, serialized to a string and
                                        // passed as the command's args.
                                        JSONObject payload = new JSONObject();
                                        payload.put("timezone", deviceInfo.timezone);
                                        payload.put("timezoneInfo", targetTimezoneInfo);
                                        sendRemoteCommand(COMMAND_SET_DEVICE_TIMEZONE,
                                                payload.toString());
                                        // Progress is hidden as soon as the send is queued,
                                        // without waiting for the ack. The handler therefore only
                                        // logs the timezone result and skips the view reset on
                                        // failure.
                                        hideProgressOnMainThread();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        hideProgressOnMainThread();
                                    }
                                } else {
                                    hideProgressOnMainThread();
                                }
                            }
                        }.start();
                    } else {
                        // The repository save failed. mDeviceInfo still holds the new zone id,
                        // because this path does not roll it back.
                        mView.setProgressIndicator(false);
                        mView.showDeviceInfo(mDeviceInfo);
                    }
                }
            });
        }
    }

    /**
     * Posts to the main thread: hides the progress indicator and shows the device info again.
     */
    private void hideProgressOnMainThread() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mView.setProgressIndicator(false);
                mView.showDeviceInfo(mDeviceInfo);
            }
        });
    }

    @Override
    public void onChangeBrand(String brand) {
        if (brand != null && !brand.equals(mDeviceInfo.dotBrand)) {
            mDeviceInfo.dotBrand = brand;
            updateDeviceInfo();
        }
    }

    @Override
    public void onChangeModel(String model) {
        if (model != null && !model.equals(mDeviceInfo.dotModel)) {
            mDeviceInfo.dotModel = model;
            updateDeviceInfo();
        }
    }

    @Override
    public void onChangeStandbyThreshold(float threshold) {
        // Only positive thresholds are accepted. The view is refreshed at once with the new value,
        // and it is sent as text, e.g. 2.5f becomes "2.5".
        if (threshold > 0 && threshold != mDeviceInfo.standbyThreshold) {
            mTempOriginalFloatValue = mDeviceInfo.standbyThreshold;
            mDeviceInfo.standbyThreshold = threshold;
            mView.setProgressIndicator(true);
            mView.showDeviceInfo(mDeviceInfo);
            sendRemoteCommand(COMMAND_SET_STANDBY_LIMIT, String.valueOf(threshold));
        }
    }

    @Override
    public void onNotificationSwitchPowerOn(boolean enable) {
        if (enable != mDeviceInfo.notificationPowerOn) {
            // The old value goes into the shared boolean slot. The "power_on=..." args later let
            // the handler restore notificationPowerOn, not notificationPowerOff.
            mTempOriginalBooleanValue = mDeviceInfo.notificationPowerOn;
            mDeviceInfo.notificationPowerOn = enable;
            mView.setProgressIndicator(true);
            sendRemoteCommand(COMMAND_SET_DEVICE_NOTIFICATION, enable ?
                    COMMAND_ARGS_ON_NOTIFICATION_ON:COMMAND_ARGS_ON_NOTIFICATION_OFF);
        }
    }

    @Override
    public void onNotificationSwitchPowerOff(boolean enable) {
        if (enable != mDeviceInfo.notificationPowerOff) {
            // Mirrors the power-on switch, but with "power_off=..." args, so a failure restores
            // notificationPowerOff.
            mTempOriginalBooleanValue = mDeviceInfo.notificationPowerOff;
            mDeviceInfo.notificationPowerOff = enable;
            mView.setProgressIndicator(true);
            sendRemoteCommand(COMMAND_SET_DEVICE_NOTIFICATION, enable ?
                    COMMAND_ARGS_OFF_NOTIFICATION_ON : COMMAND_ARGS_OFF_NOTIFICATION_OFF);
        }
    }

    @Override
    public void onChangeMaxDuration(int value) {
        // 0 means "no limit" and is sent as SetNotifsStatus "ontime=off". A positive value, e.g.
        // 45, is sent as SetDevOnLimit "45". On success the handler chains SetNotifsStatus
        // "ontime=on", so enabling takes two acks. Either failure restores mTempOriginalIntValue,
        // which the chained command does not overwrite.
        if (value >= 0 && value != mDeviceInfo.notificationMaxDuration) {
            mTempOriginalIntValue = mDeviceInfo.notificationMaxDuration;
            mDeviceInfo.notificationMaxDuration = value;
            mView.setProgressIndicator(true);
            mView.showDeviceInfo(mDeviceInfo);
            if (value == 0) {
                sendRemoteCommand(COMMAND_SET_DEVICE_NOTIFICATION, COMMAND_ARGS_MAX_DURATION_OFF);
            } else {
                sendRemoteCommand(COMMAND_SET_DEVICE_ON_LIMIT_NOTIFICATION,
                        String.valueOf(value));
            }
        }
    }

    @Override
    public void onRemoveDevice() {
        mView.setProgressIndicator(true);
        // Removal starts by taking the device out of its family group through the repository.
        ArrayList<DeviceInfo> devices = new ArrayList<>();
        devices.add(mDeviceInfo);
        Log.i(TAG, "update family devices");
        mRepository.updateFamilyDevices(AopIotBeingManagementApi.UpdateGroupOptions.REMOVE_DEVICE,
                devices, new DeviceRepository.UpdateFamilyDevicesCallback() {
            @Override
            public void onFamilyDeviceUpdated(int count) {
                Log.i(TAG, "onFamilyDeviceUpdated with count: " + count);
                // Any count of zero or more counts as success. A negative count stops the removal
                // and reports failure.
                if (count >= 0) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                // reset device first when device removed
                                // create command id with random number
                                int commandId = new Random().nextInt();
                                if (commandId < 0) {
                                    commandId = commandId * -1;
                                }
                                // The factory-reset payload has a commandId and name but no args:
                                // {"payload":{"commandId":n,"name":"FactoryReset"}}. It is not
                                // tracked in mCommandId and has no timeout, so no ack is awaited.
                                JSONObject payload = new JSONObject();
                                JSONObject commandPayload = new JSONObject();
                                try {
                                    payload.put("commandId", commandId);
                                    payload.put("name", COMMAND_FACTORY_RESET);
                                    commandPayload.put("payload", payload);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String command = commandPayload.toString();
                                Log.i(TAG, "send remote command to " + mDeviceInfo.deviceBeingId +
                                        " with command: " + command);
                                mAopIotRcmdNGApiHelper.aopIotRcmdSend(COMMAND_FACTORY_RESET,
                                        command, mDeviceInfo.deviceBeingId);
                            } catch (MqttException e) {
                                e.printStackTrace();
                            }
                            // This is reached whether or not the send threw. The device record is
                            // removed 5 s later through MESSAGE_REMOVE_DEVICE.
                            mHandler.sendEmptyMessageDelayed(MESSAGE_REMOVE_DEVICE, 5 * 1000);
                        }
                    }.start();
                } else {
                    mView.setProgressIndicator(false);
                    mView.showRemoveDeviceFailed();
                }
            }
        });
    }

    @Override
    public boolean isActiveNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Counts "connecting" as connected. With no active network at all it returns false.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    @Override
    public void startListenNetworkChange() {
        registerNetworkConnectionChangeReceiver();
    }

    @Override
    public void stopListenNetworkChange() {
        unregisterNetworkConnectionChangeReceiver();
    }

    /**
     * Without an active network the command fails at once: a failed result is posted, which rolls
     * back the caller's change to mDeviceInfo and clears its progress indicator.
     */
    private void sendRemoteCommand(final String command, final String args) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Same test as isActiveNetworkConnected.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // The id is generated on the worker thread before the send, so it is already
                    // in mCommandId when a matching ack is checked.
                    mCommandId = new Random().nextInt();
                    if (mCommandId < 0) {
                        mCommandId = mCommandId * -1;
                    }
                    mCommandName = command;
                    mCommandArgs = args;
                    // For example, name "UpdateDispName" with args "Kitchen" produces
                    // {"payload":{"commandId":n,"name":"UpdateDispName","args":"Kitchen"}}.
                    JSONObject payload = new JSONObject();
                    JSONObject commandPayload = new JSONObject();
                    try {
                        payload.put("commandId", mCommandId);
                        payload.put("name", command);
                        payload.put("args", args);
                        commandPayload.put("payload", payload);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        mAopIotRcmdNGApiHelper.aopIotRcmdSend(command, commandPayload.toString(),
                                mDeviceInfo.deviceBeingId);
                    } catch (MqttException e) {
                        e.printStackTrace();
                        // A failed MQTT send removes any pending timeout and posts a failure
                        // result, which goes through the same rollback as a timeout.
                        mHandler.removeMessages(MESSAGE_REMOTE_COMMAND_TIMEOUT);
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REMOTE_COMMAND_RESULT, -1));
                    }
                }
            }.start();
            // The timeout is armed on the calling thread. A matching ack in mRcmCallback removes
            // it before it fires.
            mHandler.sendEmptyMessageDelayed(MESSAGE_REMOTE_COMMAND_TIMEOUT, REMOTE_COMMAND_TIMEOUT);
        } else {
            Log.w(TAG, "sendRemoteCommand with no network!");
            // Name and args are set even though nothing is sent, so the handler's failure branch
            // can choose the right rollback. mCommandId is left unchanged.
            mCommandName = command;
            mCommandArgs = args;
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REMOTE_COMMAND_RESULT, -1));
        }
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the presenter. That is how results from worker and callback threads reach the
     * view on one thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_REMOTE_COMMAND_TIMEOUT:
                    Log.e(TAG, "Remote Command: " + mCommandName + " timeout!");
                    // The id is cleared first so a late ack cannot match. The failure is then
                    // queued, not handled inline, so timeouts share one rollback path.
                    mCommandId = -1;
                    sendMessage(obtainMessage(MESSAGE_REMOTE_COMMAND_RESULT, -1));
                    break;
                case MESSAGE_REMOTE_COMMAND_RESULT:
                    // msg.obj is a boxed int. 0 is success; any other value, including -1 from
                    // timeouts, send errors or acks without a "result" key, is failure.
                    int result = (int) msg.obj;
                    if (result == 0) { // command successful
                        if (COMMAND_SET_DEVICE_ON_LIMIT_NOTIFICATION.equals(mCommandName)) {
                            // Success of SetDevOnLimit is only the first half of enabling the
                            // on-time limit. The notification switch is sent next, and that
                            // command's own ack ends the flow.
                            sendRemoteCommand(COMMAND_SET_DEVICE_NOTIFICATION,
                                    COMMAND_ARGS_MAX_DURATION_ON);
                        } else if(COMMAND_SET_DEVICE_TIMEZONE.equals(mCommandName)) {
                            Log.i(TAG, "update timezone command successful");
                        } else {
                            // Other successful commands persist the optimistic change to the
                            // repository, and the progress indicator is cleared in that update's
                            // callback.
                            updateDeviceInfo();
                        }
                    } else { // command failed
                        if (COMMAND_SET_STANDBY_LIMIT.equals(mCommandName)) {
                            mDeviceInfo.standbyThreshold = mTempOriginalFloatValue;
                            mView.showChangeStandbyThresholdFailed();
                        } else if (COMMAND_SET_DEVICE_NOTIFICATION.equals(mCommandName)) {
                            // All three notification changes share the SetNotifsStatus name, so
                            // the args string decides which field is restored.
                            if (COMMAND_ARGS_ON_NOTIFICATION_ON.equals(mCommandArgs) ||
                                    COMMAND_ARGS_ON_NOTIFICATION_OFF.equals(mCommandArgs)) {
                                mDeviceInfo.notificationPowerOn = mTempOriginalBooleanValue;
                                mView.showSetNotificationPowerOnFailed();
                            } else if (COMMAND_ARGS_OFF_NOTIFICATION_ON.equals(mCommandArgs) ||
                                    COMMAND_ARGS_OFF_NOTIFICATION_OFF.equals(mCommandArgs)) {
                                mDeviceInfo.notificationPowerOff = mTempOriginalBooleanValue;
                                mView.showSetNotificationPowerOffFailed();
                            } else if (COMMAND_ARGS_MAX_DURATION_ON.equals(mCommandArgs) ||
                                    COMMAND_ARGS_MAX_DURATION_OFF.equals(mCommandArgs)){
                                mDeviceInfo.notificationMaxDuration = mTempOriginalIntValue;
                                mView.showChangeMaxDurationFailed();
                            }
                        } else if (COMMAND_SET_DEVICE_ON_LIMIT_NOTIFICATION.equals(mCommandName)) {
                            mDeviceInfo.notificationMaxDuration = mTempOriginalIntValue;
                            mView.showChangeMaxDurationFailed();
                        } else if(COMMAND_SET_DEVICE_TIMEZONE.equals(mCommandName)) {
                            Log.i(TAG, "update timezone command failed! result: " + result);
                            // The timezone failure leaves the branch early, because
                            // onChangeTimezone already hid the progress indicator and left the new
                            // zone in place.
                            break;
                        } else if (COMMAND_SET_DEVICE_NAME.equals(mCommandName)) {
                            mDeviceInfo.displayName = mTempOriginalDeviceName;
                            Log.i(TAG, "update device name command failed! result: " + result);
                        }
                        // Every other failure clears progress and re-shows the restored values,
                        // including a command name that matches no rollback.
                        mView.setProgressIndicator(false);
                        mView.showDeviceInfo(mDeviceInfo);
                    }
                    break;
                case MESSAGE_REMOVE_DEVICE:
                    Log.i(TAG, "Start to remove device");
                    // Runs 5 s after the reset command, whether or not that command was sent.
                    mRepository.removeDevice(mDeviceInfo,
                            new DeviceRepository.RemoveDeviceCallback() {
                        @Override
                        public void onDeviceRemoved(boolean result) {
                            Log.i(TAG, "onDeviceRemoved with result: " + result);
                            mView.setProgressIndicator(false);
                            if (result) {
                                // clear the firmware update records of the removed device
                                SharedPreferences sp = mContext.
                                        getSharedPreferences("firmware_update", Context.MODE_PRIVATE);
                                // Per-device keys in the "firmware_update" preferences are
                                // "keyCriticalTimestamp" or "keyNormalVersion" followed by the
                                // being id. Both are removed so a device added later with the same
                                // id starts clean.
                                String key = "keyCriticalTimestamp" + mDeviceInfo.deviceBeingId;
                                sp.edit().remove(key).apply();
                                key = "keyNormalVersion" + mDeviceInfo.deviceBeingId;
                                sp.edit().remove(key).apply();

                                // Clearing mDeviceInfo makes both state callbacks ignore further
                                // pushes for the removed device.
                                mDeviceInfo = null;
                                mView.showDeviceList();
                            } else {
                                mView.showRemoveDeviceFailed();
                            }
                        }
                    });
                    break;
            }
        }
    };

    private void registerNetworkConnectionChangeReceiver() {
        // The null check makes repeated start calls register only one receiver. Setting the field
        // to null on unregister lets a later start register a fresh one.
        if (mNetworkConnStateChangeReceiver == null) {
            mNetworkConnStateChangeReceiver = new NetworkConnStateChangeReceiver();
            mContext.registerReceiver(mNetworkConnStateChangeReceiver,
                    mNetworkConnStateChangeReceiver.getIntentFilter());
        }
    }

    private void unregisterNetworkConnectionChangeReceiver() {
        if (mNetworkConnStateChangeReceiver != null) {
            mContext.unregisterReceiver(mNetworkConnStateChangeReceiver);
            mNetworkConnStateChangeReceiver = null;
        }
    }

    private class NetworkConnStateChangeReceiver extends BroadcastReceiver {

        public IntentFilter getIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent extras are not read. Connectivity is queried again through
            // isActiveNetworkConnected and forwarded to the view.
            if (intent != null && intent.getAction().equals(
                    ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean isNetworkConnected = isActiveNetworkConnected();
                Log.i(TAG, "network changed, isNetworkConnected: " + isNetworkConnected);
                mView.setNetworkConnection(isNetworkConnected);
            }
        }
    }

    @Override
    public void initRcmdApi() {
        // mRcmCallback is the only place in this presenter that matches acks, cancels the command
        // timeout and delivers a result, so this should run before commands are sent.
        mAopIotRcmdNGApiHelper.aopIotRcmdSetListener(mRcmCallback);
    }

    private AopIotRcmdRegisterCb mRcmCallback = new AopIotRcmdRegisterCb() {
        @Override
        public void aopIotRcmdOnFailed(MQTTErrorEventType type, final String errorMsg) {
            Log.e(TAG, "aopIotRcmdOnFailed type: " + type + ", errorMsg: " + errorMsg);
        }

        @Override
        public void aopIotRcmdOnStatusUpdate(String topic, byte[] payload) {
            // new String(payload) uses the platform default charset.
            String response = new String(payload);
            Log.i(TAG, "receive command ack, topic: " + topic + ", response: " + response);
            // the command name is the last segment of the topic
            int indexSlash = topic.lastIndexOf("/");
            String commandName = topic.substring(indexSlash + 1);
            if (commandName.equals(mCommandName)) {
                try {
                    JSONObject jsonPayload = new JSONObject(response).optJSONObject("payload");
                    int commandId = jsonPayload.optInt("commandId");
                    // An ack without a "result" key is treated as failure (-1).
                    int result = -1;
                    if (jsonPayload.has("result")) {
                        result = jsonPayload.optInt("result");
                    }
                    // The echoed id must also match. This rejects acks for an earlier command with
                    // the same name and any ack after a timeout reset the id to -1.
                    if (mCommandId == commandId) {
                        mHandler.removeMessages(MESSAGE_REMOTE_COMMAND_TIMEOUT);
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REMOTE_COMMAND_RESULT, result));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private AopIotDeviceStateApi.AopIotDeviceStateCallbacks mDeviceStateListener =
            new AopIotDeviceStateApi.AopIotDeviceStateCallbacks() {
        // Only "devicestate" pushes for the loaded device are applied. Each field is compared with
        // mDeviceInfo and copied only when it differs. String fields are copied only when
        // non-empty, but the threshold, switches and duration are always compared, so a missing
        // key resets them to their defaults here.
        @Override
        public void stateCb(String deviceId, String channel, String strPayload) {
            // check device id is same or not
            if (mDeviceInfo != null && deviceId.equals(mDeviceInfo.deviceBeingId)) {
                // devicestate
                if (channel.equals("devicestate")) {
                    try {
                        JSONObject jsonObject = new JSONObject(strPayload);
                        boolean modified = false;
                        JSONObject jsonPayload = jsonObject.optJSONObject("payload");
                        JSONObject jsonState = jsonPayload.optJSONObject("deviceState");
                        String productSerialNumber = jsonState.optString("ProductSerialNumber");
                        String ssid = jsonState.optString("WifiSSID");
                        String wifiMac = jsonState.optString("WifiMAC");
                        String firmwareVersion = jsonState.optString("FirmwareVersion");
                        String apssid = jsonState.optString("APModeSSID");
                        // update standby threshold
                        String standByThresholdStr = jsonState.optString("StandbyPwrLimit");
                        // 5 is used when the field is missing or unparsable. For example, "3.5 W"
                        // becomes "3.5 " after the W is removed, then "3.5" after trimming, which
                        // parses to 3.5f.
                        float standbyThreshold = 5;
                        if (standByThresholdStr != null) {
                            if (standByThresholdStr.indexOf('W') > -1) {
                                standByThresholdStr =standByThresholdStr.replace("W", "");
                            }
                            standByThresholdStr = standByThresholdStr.trim();
                            try {
                                standbyThreshold = Float.parseFloat(standByThresholdStr);
                            } catch (Exception e) {
                                Log.e(TAG, "error standby threshold string: " + standByThresholdStr);
                            }
                        }

                        boolean notificationPowerOn = false;
                        String notificationPowerOnStr = jsonState.optString("PwrOnNotify");
                        if (notificationPowerOnStr != null &&
                                notificationPowerOnStr.equalsIgnoreCase("On")) {
                            notificationPowerOn = true;
                        }

                        boolean notificationPowerOff = false;
                        String notificationPowerOffStr = jsonState.optString("PwrOffNotify");
                        if (notificationPowerOffStr != null &&
                                notificationPowerOffStr.equalsIgnoreCase("On")) {
                            notificationPowerOff = true;
                        }

                        // The duration is read only when OntimeNotify is "On" (any case).
                        // Otherwise it stays 0, the same value onChangeMaxDuration uses for "no
                        // limit".
                        int notificationMaxDuration = 0;
                        String ontimeNotifyStr = jsonState.optString("OntimeNotify");
                        if (ontimeNotifyStr != null && ontimeNotifyStr.equalsIgnoreCase("On")) {
                            String ontimeLimitStr = jsonState.optString("OntimeLimit");
                            if (ontimeLimitStr != null) {
                                try {
                                    notificationMaxDuration = Integer.parseInt(ontimeLimitStr);
                                } catch (Exception e) {
                                    Log.e(TAG, "error ontime limit string: " + ontimeLimitStr);
                                }
                            }
                        }

                        String displayName = jsonState.optString("DisplayName");

                        if (!TextUtils.isEmpty(productSerialNumber) &&
                                !productSerialNumber.equals(mDeviceInfo.productSerialNumber)) {
                            mDeviceInfo.productSerialNumber = productSerialNumber;
                            modified = true;
                        }
                        if (!TextUtils.isEmpty(ssid) && !ssid.equals(mDeviceInfo.SSID)) {
                            mDeviceInfo.SSID = ssid;
                            modified = true;
                        }
                        if (!TextUtils.isEmpty(wifiMac) && !wifiMac.equals(mDeviceInfo.macAddress)) {
                            mDeviceInfo.macAddress = wifiMac;
                            modified = true;
                        }
                        if (!TextUtils.isEmpty(firmwareVersion) && !firmwareVersion.equals(mDeviceInfo.firmwareVersion)) {
                            mDeviceInfo.firmwareVersion = firmwareVersion;
                            modified = true;
                        }
                        if (!TextUtils.isEmpty(apssid) && !apssid.equals(mDeviceInfo.APSSID)) {
                            mDeviceInfo.APSSID = apssid;
                            modified = true;
                        }
                        if (!TextUtils.isEmpty(displayName) && !displayName.equals(mDeviceInfo.displayName)) {
                            mDeviceInfo.displayName = displayName;
                            modified = true;
                        }
                        if (standbyThreshold != mDeviceInfo.standbyThreshold) {
                            mDeviceInfo.standbyThreshold = standbyThreshold;
                            modified= true;
                        }

                        if (notificationPowerOn !=mDeviceInfo.notificationPowerOn) {
                            mDeviceInfo.notificationPowerOn = notificationPowerOn;
                            modified= true;
                        }

                        if (notificationPowerOff !=mDeviceInfo.notificationPowerOff) {
                            mDeviceInfo.notificationPowerOff= notificationPowerOff;
                            modified= true;
                        }

                        if (notificationMaxDuration !=mDeviceInfo.notificationMaxDuration) {
                            mDeviceInfo.notificationMaxDuration= notificationMaxDuration;
                            modified= true;
                        }

                        String FwUpdateScheduleStr = jsonState.optString("FwUpdateSchedule");
                        if (!TextUtils.isEmpty(FwUpdateScheduleStr)) {
                            // Semicolon-separated fields: field 0 "enable" means an upgrade is
                            // scheduled, and field 2 holds minutes since midnight. For example, a
                            // third field of 90 gives 90/60 = 1 hour and 90%60 = 30 minutes, so
                            // 01:30 on today's date.
                            String[] FwUpdateScheduleInfo = FwUpdateScheduleStr.split(";");
                            boolean isFirmwareUpgradeScheduled = FwUpdateScheduleInfo[0].equals("enable");
                            if (isFirmwareUpgradeScheduled != mDeviceInfo.isFirmwareUpgradeScheduled) {
                                mDeviceInfo.isFirmwareUpgradeScheduled = isFirmwareUpgradeScheduled;
                                modified= true;
                            }

                            if (isFirmwareUpgradeScheduled) {
                                int hour = (Integer.valueOf(FwUpdateScheduleInfo[2]))/60;
                                int minute = (Integer.valueOf(FwUpdateScheduleInfo[2]))%60;
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, minute);
                                long firmwareUpgradeScheduleTime = calendar.getTimeInMillis();
                                if (firmwareUpgradeScheduleTime != mDeviceInfo.firmwareUpgradeScheduleTime) {
                                    mDeviceInfo.firmwareUpgradeScheduleTime = firmwareUpgradeScheduleTime;
                                    modified= true;
                                }
                            }

                        }

                        // Only a real change refreshes the view and writes to the database, and
                        // the database write runs off this thread.
                        if (modified) {
                            mView.showDeviceInfo(mDeviceInfo);
                            updateDeviceFromDb(mDeviceInfo);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        @Override
        public void connectionStateCb(String deviceBeingId, AopIotDeviceStateApi.ConnectState connectState, long timeStamp) {
            Log.d(TAG, "connectionStateCb with device_id: " + deviceBeingId +
                    ", connectState: " + connectState + ", timeStamp: " + timeStamp);
            // An equal or older timestamp, or another device's id, is ignored. Only
            // CONNECT_STATE_ONLINE maps to connected; every other state shows as disconnected.
            if (mDeviceInfo != null && deviceBeingId.equals(mDeviceInfo.deviceBeingId)
                    && timeStamp > mConnectionStateTimeStamp) {
                mConnectionStateTimeStamp = timeStamp;
                mView.setDeviceConnection(connectState == AopIotDeviceStateApi.ConnectState.CONNECT_STATE_ONLINE);
            }
        }

        @Override
        public void eventsCb(String deviceBeingId, String channel, String event) {
            // DO NOTHING
        }
    };

    /**
     * Passes the same DeviceInfo instance that the presenter keeps modifying, and writes it on a
     * new thread each call.
     */
    private void updateDeviceFromDb(final DeviceInfo device){
        new Thread(){
            @Override
            public void run() {
                super.run();
                mRepository.updateDeviceFromDb(device);
            }
        }.start();
    }
}
