/*
 * Backs the device firmware screen: it loads a stored device record, overlays the serial number,
 * MAC and version passed in, shows it, and then asks the cloud check-update service for newer
 * firmware on a worker thread. Installing or scheduling firmware sends a remote command over MQTT
 * from a worker thread, which stamps mCommandId and mCommandName before sending. Replies come back
 * through mRcmCallback, which acts only on the one whose command id matches, and a 30 second
 * delayed message on mHandler reports failure if none does. initRcmd must run first so that
 * replies reach the callback, and mDeviceInfo must be set by loadDevice before any task starts,
 * since every task reads it.
 */
package com.galdador.smartplug.devicefirmwareinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotCheckUpdateApi;
import com.galdador.aopiot.sdk.AopIotRcmdRegisterCb;
import com.galdador.aopiot.sdk.BeingManagementException;
import com.galdador.aopiot.sdk.MQTTErrorEventType;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.smartplug.R;
import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.data.DeviceRepository;
import com.galdador.smartplug.utils.AopIotCheckUpdateApiHelper;
import com.galdador.smartplug.utils.AopIotRcmdNGApiHelper;

import java.util.Calendar;
import java.util.Random;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the screen's action listener, turning view events into repository calls, cloud checks
 * and remote commands, and pushing every result back through mView.
 */
class DeviceFirmwareInfoPresenter implements
        DeviceFirmwareInfoContract.ActionsListener {
    private static final String TAG = DeviceFirmwareInfoPresenter.class.getSimpleName();
    /**
     * The "what" codes of the two kinds of message that mHandler handles.
     */
    private static final int MESSAGE_REMOTE_COMMAND_TIMEOUT = 1;
    private static final int MESSAGE_CHECK_FIRMWARE_UPDATE = 2;
    /**
     * Wait for a command reply: 30 * 1000 = 30000 ms, which is 30 seconds.
     */
    private static final long REMOTE_COMMAND_TIMEOUT = 30 * 1000;

    private DeviceRepository mRepository = null;
    private DeviceFirmwareInfoContract.View mView = null;
    private Context mContext = null;
    /**
     * The device currently shown; it stays null until loadDevice gets a record, and every task and
     * reply handler reads or changes it.
     */
    private DeviceInfo mDeviceInfo = null;
    /**
     * One slot per kind of background thread; each is replaced only once its old thread has
     * finished.
     */
    private CheckFirmwareVersionTask mCheckFirmwareVersionTask = null;
    private InstallFirmwareTask mInstallFirmwareTask = null;
    private ScheduleFirmwareUpdateTask mScheduleFirmwareUpdateTask = null;

    /**
     * The name of the pending remote command, which decides which failure message a timeout shows.
     */
    private String mCommandName = "";
    /**
     * Id of the pending remote command; a reply is used only when its commandId equals this, and a
     * timeout sets it back to -1.
     */
    private int mCommandId = -1;
    private AopIotRcmdNGApiHelper mAopIotRcmdNGApiHelper;
    private AopIotCheckUpdateApiHelper mAopIotCheckUpdateApiHelper;

    /**
     * Schedule settings held while the SetFwUpdateSchd command is in flight and copied into
     * mDeviceInfo only after a successful reply.
     */
    private boolean mEnableFirmwareUpgradeSchedule = false;
    private long mTempStartTime = 0;
    /**
     * The schedule start as minutes since midnight, the form the device command takes.
     */
    private int mStartTime = 0;

    /**
     * Receives remote command replies, routing each by the last segment of its topic to the
     * CheckFwUpdate, UpdateFirmware or SetFwUpdateSchd handling.
     */
    private AopIotRcmdRegisterCb mRcmCallback = new AopIotRcmdRegisterCb() {
        @Override
        public void aopIotRcmdOnFailed(MQTTErrorEventType type, String errorMsg) {
            // Failures are only logged; any pending command is then closed by its timeout message.
            Log.e(TAG, "aopIotRcmdOnFailed type: " + type + ", errorMsg: "
                    + errorMsg);
        }

        @Override
        public void aopIotRcmdOnStatusUpdate(String topic, byte[] payload) {
            // Decodes the payload bytes with the platform default charset.
            String response = new String(payload);
            Log.i(TAG, "aopIotRcmdOnStatusUpdate topic: " + topic
                    + ", response: " + response);
            // For a topic ending in "/UpdateFirmware" this yields "UpdateFirmware"; with no slash,
            // lastIndexOf returns -1 and the whole topic is used.
            int indexSlash = topic.lastIndexOf("/");
            String commandName = topic.substring(indexSlash + 1);
            if (commandName.equals("CheckFwUpdate")) {
                try {
                    JSONObject replyJson = new JSONObject(response);
                    JSONObject payloadJson = replyJson.optJSONObject("payload");
                    // optInt gives 0 when commandId is absent, so such a reply matches only a
                    // pending id of 0.
                    int commandId = payloadJson.optInt("commandId");
                    // A reply with no result field keeps -1 and is handled as a failure.
                    int result = -1;
                    if (payloadJson.has("result")) {
                        result = payloadJson.optInt("result");
                    }
                    String output = "";
                    if (payloadJson.has("outputArgs")) {
                        output = payloadJson.optString("outputArgs");
                    }

                    // Only the reply to the pending command counts; removing the timeout stops the
                    // same command from also being reported as failed.
                    if (mCommandId == commandId) {
                        mHandler.removeMessages(MESSAGE_REMOTE_COMMAND_TIMEOUT);
                        if (result == 0) {
                            // A successful reply with no output just shows the device as it
                            // stands.
                            if (TextUtils.isEmpty(output)) {
                                mView.showDeviceInfo(mDeviceInfo);
                            } else {
                                // Output is key=value pairs split on ";", e.g.
                                // "CurVersion=1.2;NewVersion=1.3;Importance=critical" sets
                                // newFirmwareVersion to "1.3" and the status to critical, and sets
                                // firmwareVersion to "1.2" only if it is still empty.
                                String[] splits = output.split(";");

                                for (String str : splits) {
                                    if (str.startsWith("CurVersion")
                                            && TextUtils.isEmpty(mDeviceInfo.firmwareVersion)) {
                                        // The value is the text after the first "="; with no "=",
                                        // indexOf is -1 and the whole piece is kept.
                                        int index = str.indexOf("=");
                                        mDeviceInfo.firmwareVersion = str
                                                .substring(index + 1);
                                    } else if (str.startsWith("NewVersion")) {
                                        int index = str.indexOf("=");
                                        mDeviceInfo.newFirmwareVersion = str
                                                .substring(index + 1);
                                    } else if (str.startsWith("Importance")) {
                                        int index = str.indexOf("=");
                                        String updateStatus = str.substring(index + 1);

                                        // An Importance value other than these three leaves
                                        // newFirmwareStatus as it was.
                                        if (updateStatus.equals("optional")) {
                                            mDeviceInfo.newFirmwareStatus = DeviceInfo.FIRMWARE_STATUS_OPTIONAL_UPDATE;
                                        } else if (updateStatus.equals("critical")) {
                                            mDeviceInfo.newFirmwareStatus = DeviceInfo.FIRMWARE_STATUS_CRITICAL_UPDATE;
                                        } else if (updateStatus.equals("normal")) {
                                            mDeviceInfo.newFirmwareStatus = DeviceInfo.FIRMWARE_STATUS_NORMAL_UPDATE;
                                        }
                                    }
                                }

                                mView.showDeviceInfo(mDeviceInfo);
                            }
                        } else {
                            Log.e(TAG, "checking firmware failed!");
                            mView.showLoadDeviceFailed();
                        }
                        // The progress indicator is cleared on success and on failure alike.
                        mView.setProgressIndicator(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (commandName.equals("UpdateFirmware")) {
                try {
                    JSONObject replyJson = new JSONObject(response);
                    JSONObject payloadJson = replyJson.optJSONObject("payload");
                    int commandId = payloadJson.optInt("commandId");
                    int result = -1;
                    if (payloadJson.has("result")) {
                        result = payloadJson.optInt("result");
                    }

                    if (mCommandId == commandId) {
                        mHandler.removeMessages(MESSAGE_REMOTE_COMMAND_TIMEOUT);
                        if (result == 0) {
                            // Marks the device as updating and stores that before telling the
                            // view; the success message is shown whatever the repository's result
                            // is.
                            mDeviceInfo.isFirmwareUpdating = true;
                            mRepository.updateDevice(mDeviceInfo, new DeviceRepository.UpdateDeviceCallback() {
                                @Override
                                public void onDeviceUpdated(boolean result) {
                                    Log.i(TAG, "update device to is updating firmware result: " + result);
                                    mView.showFirmwareUpdateCommandSuccess();
                                    mView.setProgressIndicator(false);
                                }
                            });
                        } else {
                            mView.showFirmwareUpdateCommandFailed();
                            mView.setProgressIndicator(false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (commandName.equals("SetFwUpdateSchd")) {
                try {
                    JSONObject replyJson = new JSONObject(response);
                    JSONObject payloadJson = replyJson.optJSONObject("payload");
                    int commandId = payloadJson.optInt("commandId");
                    int result = -1;
                    if (payloadJson.has("result")) {
                        result = payloadJson.optInt("result");
                    }

                    if (mCommandId == commandId) {
                        mHandler.removeMessages(MESSAGE_REMOTE_COMMAND_TIMEOUT);
                        if (result == 0) {
                            // Schedule values take effect only now that the device has accepted
                            // them; updateDeviceInfo saves them and refreshes the view.
                            mDeviceInfo.isFirmwareUpgradeScheduled = mEnableFirmwareUpgradeSchedule;
                            mDeviceInfo.firmwareUpgradeScheduleTime = mTempStartTime;
                            updateDeviceInfo();
                        } else {
                            // On rejection mDeviceInfo still holds the previous schedule, so it is
                            // shown again together with the failure.
                            mView.showFirmwareUpgradeScheduleCommandFail();
                            mView.showDeviceInfo(mDeviceInfo);
                            mView.setProgressIndicator(false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the presenter, so
     * worker threads post here and the view is called on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MESSAGE_REMOTE_COMMAND_TIMEOUT:
                    Log.e(TAG, "check firmware update timeout");
                    // Resetting the id makes a reply that arrives after the timeout mismatch and
                    // be ignored.
                    mCommandId = -1;
                    mView.setProgressIndicator(false);
                    // mCommandName is set by the schedule and update tasks and is cleared here, so
                    // later timeouts take the else branch.
                    if (mCommandName.equals("SetFwUpdateSchd")) {
                        mCommandName = "";
                        mView.showDeviceInfo(mDeviceInfo);
                        mView.showFirmwareUpgradeScheduleCommandFail();
                    } else if (mCommandName.equals("UpdateFirmware")) {
                        mCommandName = "";
                        mView.showFirmwareUpdateCommandFailed();
                    } else {
                        mView.showLoadDeviceFailed();
                    }
                    break;
                case MESSAGE_CHECK_FIRMWARE_UPDATE:
                    // Ends the progress that loadDevice turned on.
                    mView.setProgressIndicator(false);
                    AopIotCheckUpdateApi.AopIotUpdateAvailabilityInfo info =
                            (AopIotCheckUpdateApi.AopIotUpdateAvailabilityInfo) msg.obj;
                    // info is null when the update check failed with any error other than
                    // not-found.
                    if (info == null) {
                        mView.showLoadDeviceFailed();
                    } else {
                        mDeviceInfo.newFirmwareVersion = info.appVersionName;
                        // Maps the cloud importance onto the device status; NONE and any other
                        // value become FIRMWARE_STATUS_NO_UPDATE, which makes onFirmwareUpdate do
                        // nothing.
                        switch (info.importance) {
                            case AopIotCheckUpdateApi.AOP_IOT_APP_UPDATE_OPTIONAL:
                                mDeviceInfo.newFirmwareStatus = DeviceInfo.FIRMWARE_STATUS_OPTIONAL_UPDATE;
                                break;
                            case AopIotCheckUpdateApi.AOP_IOT_APP_UPDATE_NORMAL:
                                mDeviceInfo.newFirmwareStatus = DeviceInfo.FIRMWARE_STATUS_NORMAL_UPDATE;
                                break;
                            case AopIotCheckUpdateApi.AOP_IOT_APP_UPDATE_CRITICAL:
                                mDeviceInfo.newFirmwareStatus = DeviceInfo.FIRMWARE_STATUS_CRITICAL_UPDATE;
                                break;
                            default:
                                mDeviceInfo.newFirmwareStatus = DeviceInfo.FIRMWARE_STATUS_NO_UPDATE;
                                break;
                        }
                        mView.showDeviceInfo(mDeviceInfo);
                    }
                    break;
            }
        }
    };

    /**
     * Holds the collaborators only; no listener is registered and no work starts until initRcmd
     * and loadDevice are called.
     */
    DeviceFirmwareInfoPresenter(DeviceRepository repository,
                                DeviceFirmwareInfoContract.View view,
                                Context context,
                                AopIotRcmdNGApiHelper cmdNGApiHelper,
                                AopIotCheckUpdateApiHelper checkUpdateApiHelper) {
        mRepository = repository;
        mView = view;
        mContext = context;
        mAopIotRcmdNGApiHelper = cmdNGApiHelper;
        mAopIotCheckUpdateApiHelper = checkUpdateApiHelper;
    }

    @Override
    public void loadDevice(String deviceBeingId, final String serialNum, final String wifiMac,
                           final String firmwareVersion) {
        if (TextUtils.isEmpty(deviceBeingId)) {
            mView.showLoadDeviceFailed();
        } else {
            mView.setProgressIndicator(true);
            mRepository.getDevice(deviceBeingId, new DeviceRepository.GetDeviceCallback() {
                @Override
                public void onDeviceLoaded(DeviceInfo device) {
                    if (device == null) {
                        mView.setProgressIndicator(false);
                        mView.showLoadDeviceFailed();
                    } else {
                        // The values passed in replace the stored ones before display, and
                        // firmwareVersion is the version the cloud check then compares.
                        device.macAddress = wifiMac;
                        device.firmwareVersion = firmwareVersion;
                        device.productSerialNumber = serialNum;
                        mDeviceInfo = device;
                        mView.showDeviceInfo(mDeviceInfo);
                        startCheckFirmwareVersion();
                    }
                }
            });
        }
    }

    @Override
    public void initRcmd() {
        // Must be called before any command is sent, or replies never reach mRcmCallback.
        mAopIotRcmdNGApiHelper.aopIotRcmdSetListener(mRcmCallback);
    }

    @Override
    public void onFirmwareUpdate() {
        // Installs only when a check has found some update; with no device loaded or no update it
        // only logs.
        if (mDeviceInfo != null && mDeviceInfo.newFirmwareStatus != DeviceInfo.FIRMWARE_STATUS_NO_UPDATE) {
            startInstallFirmwareTask();
        } else {
            Log.i(TAG, "no new firmware");
        }
    }

    @Override
    public void onFirmwareUpgradeSchedule(boolean enable, long startTime) {
        // startTime is epoch milliseconds; it is kept whole for mDeviceInfo and also reduced to
        // minutes since midnight for the command.
        mEnableFirmwareUpgradeSchedule = enable;
        mTempStartTime = startTime;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);

        // Uses the default time zone; for example 14:30 gives 14 * 60 + 30 = 870.
        mStartTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        scheduleFirmwareUpdate();
    }

    @Override
    public boolean isActiveNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // True while connected or connecting; no active network gives false.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private void startCheckFirmwareVersion() {
        // A running check is left alone, while a finished thread is replaced because a Thread
        // cannot be started twice.
        if (mCheckFirmwareVersionTask != null && mCheckFirmwareVersionTask.isAlive()) {
            Log.i(TAG, "is checking firmware...");
        } else {
            mCheckFirmwareVersionTask = new CheckFirmwareVersionTask();
            mCheckFirmwareVersionTask.start();
        }
    }

    private void startInstallFirmwareTask() {
        if (mInstallFirmwareTask != null && mInstallFirmwareTask.isAlive()) {
            Log.i(TAG, "is installing firmware...");
        } else {
            // Progress is shown only when a new install thread actually starts; the reply or
            // timeout clears it.
            mView.setProgressIndicator(true);
            mInstallFirmwareTask = new InstallFirmwareTask();
            mInstallFirmwareTask.start();
        }
    }

    private void scheduleFirmwareUpdate() {
        if (mScheduleFirmwareUpdateTask != null && mScheduleFirmwareUpdateTask.isAlive()) {
            Log.i(TAG, " is scheduling firmware upgrade");
        } else {
            mView.setProgressIndicator(true);
            mScheduleFirmwareUpdateTask = new ScheduleFirmwareUpdateTask();
            mScheduleFirmwareUpdateTask.start();
        }
    }

    private void updateDeviceInfo() {
        // The repository result is ignored: progress is cleared and the device shown either way.
        mRepository.updateDevice(mDeviceInfo, new DeviceRepository.UpdateDeviceCallback() {
            @Override
            public void onDeviceUpdated(boolean result) {
                mView.setProgressIndicator(false);
                mView.showDeviceInfo(mDeviceInfo);
            }
        });
    }

    private class CheckFirmwareVersionTask extends Thread {
        @Override
        public void run() {
            super.run();
            AopIotCheckUpdateApi.AopIotUpdateAvailabilityInfo info = null;

            try {
                // Runs on the worker thread, so the network call does not block the Handler's
                // thread.
                info = mAopIotCheckUpdateApiHelper.aopIotUpdateCheck(mContext,
                        mContext.getString(R.string.aop_firmware_app_id),
                        mDeviceInfo.firmwareVersion);
            } catch (BeingManagementException e) {
                Log.e(TAG, "check update failed! e: " + e.getMessage());
                // A not-found error is taken to mean no update exists, so it becomes an info with
                // importance NONE rather than a failure.
                if (e.getErrorCode() == AopIotBeingManagementApiImpl.BeingManagementError.CLOUD_NOT_FOUND.getCode()) {
                    Log.e(TAG, "Not found error, treat as no update");
                    info = new AopIotCheckUpdateApi.AopIotUpdateAvailabilityInfo();
                    info.importance = AopIotCheckUpdateApi.AOP_IOT_APP_UPDATE_NONE;
                }
            }
            // Every outcome, including a null info, is handed to mHandler for display.
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CHECK_FIRMWARE_UPDATE, info));
        }
    }

    private class InstallFirmwareTask extends Thread {
        @Override
        public void run() {
            super.run();

            // A fresh id per command, made non-negative, lets the reply handler tell this
            // command's reply from any other.
            mCommandId = new Random().nextInt();
            if (mCommandId < 0) {
                mCommandId = (-1) * mCommandId;
            }
            // Set before sending so that a timeout shows the update failure message.
            mCommandName = "UpdateFirmware";
            JSONObject payload = new JSONObject();
            JSONObject commandPayload = new JSONObject();

            try {
                payload.put("commandId", mCommandId);
                payload.put("name", "UpdateFirmware");
                String threadhold = null;
                // Sends the same importance words the reply parser reads, e.g. a critical status
                // sends "Threshold=critical".
                switch (mDeviceInfo.newFirmwareStatus) {
                    case DeviceInfo.FIRMWARE_STATUS_OPTIONAL_UPDATE:
                        threadhold = "optional";
                        break;
                    case DeviceInfo.FIRMWARE_STATUS_NORMAL_UPDATE:
                        threadhold = "normal";
                        break;
                    case DeviceInfo.FIRMWARE_STATUS_CRITICAL_UPDATE:
                        threadhold = "critical";
                        break;
                    default:
                        break;
                }
                payload.put("args", "Threshold=" + threadhold);
                commandPayload.put("payload", payload);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String command = commandPayload.toString();
            Log.i(TAG, "send remote command to " + mDeviceInfo.deviceBeingId + " with command: " + command);

            try {
                // The timeout is armed only after a successful send; a send error posts it at once
                // so the failure runs through the same handling.
                mAopIotRcmdNGApiHelper.aopIotRcmdSend("UpdateFirmware", command, mDeviceInfo.deviceBeingId);
                mHandler.sendEmptyMessageDelayed(MESSAGE_REMOTE_COMMAND_TIMEOUT, REMOTE_COMMAND_TIMEOUT);
            } catch (MqttException ee) {
                ee.printStackTrace();
                mHandler.sendEmptyMessage(MESSAGE_REMOTE_COMMAND_TIMEOUT);
                Log.e(TAG, "MQTT Client Error"
                        + "\n\tReason:  " + ee.getReasonCode()
                        + "\n\tMessage: " + ee.getMessage()
                        + "\n\tLocalMsg: " + ee.getLocalizedMessage()
                        + "\n\tCause: " + ee.getCause()
                        + "\n\tException: " + ee);
            }
        }
    }

    private class ScheduleFirmwareUpdateTask extends Thread {
        @Override
        public void run() {
            super.run();

            // Same id scheme as the install task; the reply must echo this id to count.
            mCommandId = new Random().nextInt();
            if (mCommandId < 0) {
                mCommandId = (-1) * mCommandId;
            }
            // Set before sending so that a timeout redisplays the device and shows the schedule
            // failure.
            mCommandName = "SetFwUpdateSchd";
            JSONObject payload = new JSONObject();
            JSONObject commandPayload = new JSONObject();

            try {
                payload.put("commandId", mCommandId);
                payload.put("name", "SetFwUpdateSchd");

                // The window is three hours, e.g. a start of 120 (02:00) gives an end of 300
                // (05:00).
                int endTime = mStartTime + 180;  // add 3 hours
                String arg;
                // Enabling and disabling send the same times and threshold and differ only in the
                // State value.
                if (mEnableFirmwareUpgradeSchedule) {
                    arg = String.format("State=%s;Threshold=normal;StartTime=%s;EndTime=%s", "enable", mStartTime, endTime);
                } else {
                    arg = String.format("State=%s;Threshold=normal;StartTime=%s;EndTime=%s", "disable", mStartTime, endTime);
                }
                payload.put("args", arg);
                commandPayload.put("payload", payload);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String command = commandPayload.toString();
            Log.i(TAG, "send remote command to " + mDeviceInfo.deviceBeingId + " with command: " + command);

            try {
                // As with the install task, the timeout is armed after the send, or fires at once
                // if the MQTT send throws.
                mAopIotRcmdNGApiHelper.aopIotRcmdSend("SetFwUpdateSchd", command, mDeviceInfo.deviceBeingId);
                mHandler.sendEmptyMessageDelayed(MESSAGE_REMOTE_COMMAND_TIMEOUT, REMOTE_COMMAND_TIMEOUT);
            } catch (MqttException ee) {
                ee.printStackTrace();
                mHandler.sendEmptyMessage(MESSAGE_REMOTE_COMMAND_TIMEOUT);
                Log.e(TAG, "MQTT Client Error"
                        + "\n\tReason:  " + ee.getReasonCode()
                        + "\n\tMessage: " + ee.getMessage()
                        + "\n\tLocalMsg: " + ee.getLocalizedMessage()
                        + "\n\tCause: " + ee.getCause()
                        + "\n\tException: " + ee);
            }
        }
    }
}
