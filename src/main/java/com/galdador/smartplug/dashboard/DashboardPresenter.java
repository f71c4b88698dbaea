/*
 * Drives the dashboard screen from device data: it merges the cloud device list with the local
 * cache and shows it, then follows each plug's live state and connection over MQTT. Plugs are
 * switched and updated by remote commands. Each command is kept in mPendingCommands under a random
 * id until an ack, a send failure or a 30-second timeout settles it on the main-thread handler.
 * Results go into the same DeviceInfo objects held in mDevices, which the pages read. Acks reach
 * mRcmCallback only after initRcmdNGApi has set it. stopCheckFirmwareUpdate must follow
 * checkFirmwareUpdate, because it unregisters a receiver that only the latter registers.
 */
package com.galdador.smartplug.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.AopIotCheckUpdateApi;
import com.galdador.aopiot.sdk.AopIotDeviceStateApi;
import com.galdador.aopiot.sdk.AopIotKvsApi;
import com.galdador.aopiot.sdk.AopIotRcmdRegisterCb;
import com.galdador.aopiot.sdk.BeingManagementException;
import com.galdador.aopiot.sdk.KvsException;
import com.galdador.aopiot.sdk.MQTTErrorEventType;
import com.galdador.smartplug.R;
import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.data.DeviceRepository;
import com.galdador.smartplug.data.HistoryData;
import com.galdador.smartplug.data.HistoryRepository;
import com.galdador.smartplug.data.ScheduleInfo;
import com.galdador.smartplug.data.ScheduleTimerRepository;
import com.galdador.smartplug.data.SyncService;
import com.galdador.smartplug.data.TimerInfo;
import com.galdador.smartplug.notification.DeviceGcmListenerService;
import com.galdador.smartplug.utils.AopIotCheckUpdateApiHelper;
import com.galdador.smartplug.utils.AopIotRcmdNGApiHelper;
import com.galdador.smartplug.utils.Def;
import com.galdador.smartplug.utils.FamilyUtils;
import com.galdador.smartplug.utils.ScheduleTimerUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter of the dashboard tab: the device list (cloud, with the local cache), switching plugs
 * by remote command, their live state over MQTT, the month's history, the next schedule or timer
 * and the firmware prompts.
 */
class DashboardPresenter implements DashboardContract.ActionsListener {

    private static final String TAG = DashboardPresenter.class.getSimpleName();

    /**
     * 30 * 1000 ms = 30 seconds to wait for a command's ack.
     */
    private static final long REMOTE_COMMAND_TIMEOUT = 30 * 1000;

    /**
     * Firmware auto-update window for a critical update put off with "Later": 02:00, 3 hours.
     */
    private static final int FIRMWARE_UPDATE_START = 2 * 60;
    /**
     * Both values are minutes of the day, so the default request asks for 120 to 300, which is
     * 02:00 to 05:00.
     */
    private static final int FIRMWARE_UPDATE_WINDOW = 3 * 60;

    /**
     * A critical update put off with "Later" is offered again after a day.
     */
    private static final long CRITICAL_FIRMWARE_REMIND_INTERVAL = 24 * 60 * 60 * 1000;

    /**
     * Passed to the view's showNextSchedule as the kind of entry shown; IDLE goes with a null
     * entry when nothing is coming up.
     */
    private static final int SCHED_TYPE_IDLE = -1;
    private static final int SCHED_TYPE_TIMER = 0;
    private static final int SCHED_TYPE_ON = 1;
    private static final int SCHED_TYPE_OFF = 2;

    private Context mContext;
    private DeviceRepository mRepository;
    private HistoryRepository mHistoryRepository;
    private AopIotDeviceStateApi mDeviceState;
    private AopIotRcmdNGApiHelper mAopIotRcmdNGApiHelper;
    private AopIotCheckUpdateApiHelper mAopIotCheckUpdateApiHelper;
    private DashboardContract.View mView;
    private AopIotBeingManagementApi mBeingManagementApi;
    private ScheduleTimerRepository mScheduleTimerRepository;
    private AopIotKvsApi mAopIotKvsApi;
    private ScheduleTimerUtil mScheduleTimerUtil;

    /**
     * The list the view shows: the device objects are the pages' own, so state changes here are
     * what the pages read.
     */
    private List<DeviceInfo> mDevices = new ArrayList<>();

    /**
     * Commands awaiting their ack, by command id.
     */
    private SparseArray<RemoteCommand> mPendingCommands = new SparseArray<>();

    /**
     * While true, each state report for an unchecked plug starts a firmware check, and a check's
     * result may queue a prompt.
     */
    private boolean mCheckFirmwareUpdate = false;
    /**
     * Plugs waiting in the firmware prompt. The view always gets a copy; the queue is emptied when
     * the user picks install or auto-update.
     */
    private ArrayList<DeviceInfo> mFirmwarePromptDevices = new ArrayList<>();
    /**
     * Nothing in this class removes entries, so each device gets the monthly-target reminder at
     * most once per presenter.
     */
    private HashSet<String> mTargetRemindedDevices = new HashSet<>();

    /**
     * A null value means the receiver is not registered; the start and stop methods use it as that
     * flag.
     */
    private NetworkConnStateChangeReceiver mNetworkConnStateChangeReceiver = null;
    private HistoryChangedReceiver mHistoryChangedReceiver = null;

    /**
     * Bound to the main looper: the worker threads post their results here.
     */
    private Handler mHandler = new Handler();

    /**
     * A pending command. device is the object on the page, so results land on what the view reads.
     * targetState is applied only when a power command succeeds.
     */
    private class RemoteCommand {
        DeviceInfo device;
        String name;
        int targetState;
    }

    /**
     * Only stores its collaborators. No receiver, listener or thread is started until the matching
     * calls are made.
     */
    DashboardPresenter(Context context, DeviceRepository repository,
                       HistoryRepository historyRepository, AopIotDeviceStateApi deviceStateApi,
                       AopIotRcmdNGApiHelper cmdNGApiHelper, AopIotCheckUpdateApiHelper checkUpdateApiHelper,
                       DashboardContract.View view, AopIotBeingManagementApi beingManagementApi,
                       ScheduleTimerRepository scheduleTimerRepository, AopIotKvsApi aopIotKvsApi,
                       ScheduleTimerUtil scheduleTimerUtil) {
        mContext = context;
        mRepository = repository;
        mHistoryRepository = historyRepository;
        mDeviceState = deviceStateApi;
        mAopIotRcmdNGApiHelper = cmdNGApiHelper;
        mAopIotCheckUpdateApiHelper = checkUpdateApiHelper;
        mView = view;
        mBeingManagementApi = beingManagementApi;
        mScheduleTimerRepository = scheduleTimerRepository;
        mAopIotKvsApi = aopIotKvsApi;
        mScheduleTimerUtil = scheduleTimerUtil;
    }

    // ---- device list ----------------------------------------------------------------------------

    /**
     * The cloud's list is shown and written to the cache. When the caller accepts other data,
     * the cached list is shown first; when the cloud cannot be read, the cached list stays.
     */
    @Override
    public void loadDevices(boolean forceSyncFromServer) {
        // The progress indicator is turned off by showDevices or by each early exit below.
        mView.setLoadDeviceProgress(true);
        // A forced load while online skips the cache. Offline, the cache is shown even when a sync
        // was asked for, because the cloud cannot be reached.
        if (!forceSyncFromServer || !isActiveNetworkConnected()) {
            mRepository.getCachedDevices(new DeviceRepository.LoadCachedDeviceCallback() {
                @Override
                public void onCachedDevicesLoaded(List<DeviceInfo> devices) {
                    // An empty cache is skipped, so the empty-device state is not flashed before
                    // the cloud answers.
                    if (!devices.isEmpty()) {
                        showDevices(devices);
                    }
                }
            });
        }
        // The cached callback above may still show the cache after this return, so offline users
        // see their last list beside the dialog.
        if (!isActiveNetworkConnected()) {
            mView.setLoadDeviceProgress(false);
            mView.showNoNetworkDialog();
            return;
        }
        mRepository.getDevices(new DeviceRepository.LoadDeviceCallback() {
            @Override
            public void onDevicesLoaded(final List<DeviceInfo> devices) {
                // Null marks a failed cloud read and leaves what is shown. An empty list is a real
                // answer and clears the dashboard.
                if (devices == null) {
                    Log.e(TAG, "load devices from cloud failed");
                    mView.setLoadDeviceProgress(false);
                    return;
                }
                // The cache is read again here, after the cloud answers, so the merge works on its
                // current contents.
                mRepository.getCachedDevices(new DeviceRepository.LoadCachedDeviceCallback() {
                    @Override
                    public void onCachedDevicesLoaded(List<DeviceInfo> cachedDevices) {
                        showDevices(mergeWithCache(devices, cachedDevices));
                    }
                });
            }
        });
    }

    /**
     * A device the cache holds keeps what only the plug reports (Wi-Fi, firmware, settings) and
     * takes the cloud's record; the cache is brought in line with the cloud's list.
     */
    private List<DeviceInfo> mergeWithCache(List<DeviceInfo> devices, List<DeviceInfo> cachedDevices) {
        // removedIds starts as every cached id, and each id the cloud still lists is dropped from
        // it. What is left was deleted in the cloud. For example, cache {A, B} and cloud {B, C}
        // give result [B (cached object), C], remove A, add C and update B.
        final ArrayList<DeviceInfo> result = new ArrayList<>();
        final ArrayList<DeviceInfo> newDevices = new ArrayList<>();
        final ArrayList<String> removedIds = new ArrayList<>();
        for (DeviceInfo cached : cachedDevices) {
            removedIds.add(cached.deviceBeingId);
        }
        for (DeviceInfo device : devices) {
            DeviceInfo cached = findDevice(cachedDevices, device.deviceBeingId);
            if (cached == null) {
                newDevices.add(device);
                result.add(device);
            } else {
                // isMyDevice is saved across parse and restored afterwards, so the cloud's value
                // is the one kept.
                boolean isMyDevice = device.isMyDevice;
                cached.parse(device);
                cached.isMyDevice = isMyDevice;
                // ArrayList.remove(Object) drops one equal String, which is enough because cached
                // ids come from one list.
                removedIds.remove(cached.deviceBeingId);
                result.add(cached);
            }
        }
        // The database writes run on a worker thread while the merged list is returned at once.
        // The lists it reads are not changed after this point.
        new Thread() {
            @Override
            public void run() {
                super.run();
                mRepository.removeDeviceFromDb(removedIds);
                mRepository.addDeviceToDb(newDevices);
                for (DeviceInfo device : result) {
                    // New devices were just inserted, so only the merged ones are updated.
                    if (!newDevices.contains(device)) {
                        mRepository.updateDeviceFromDb(device);
                    }
                }
            }
        }.start();
        return result;
    }

    private void showDevices(List<DeviceInfo> devices) {
        mView.setLoadDeviceProgress(false);
        // The live state of a device shown before carries over until the plug reports again.
        for (DeviceInfo device : devices) {
            DeviceInfo shown = findDevice(mDevices, device.deviceBeingId);
            // Objects coming from the cache or the cloud lack the MQTT reading, so it is copied
            // over from the object shown before. The same object needs no copy.
            if (shown != null && shown != device) {
                device.state = shown.state;
                device.aplStatus = shown.aplStatus;
                device.power = shown.power;
                device.current = shown.current;
                device.isOnline = shown.isOnline;
                device.isFirmwareChecked = shown.isFirmwareChecked;
            }
        }
        // From here on every lookup by id, including state callbacks and firmware results, works
        // on this list.
        mDevices = devices;
        mView.setEmptyDevice(devices.isEmpty());
        mView.showDevices(devices);

        final ArrayList<String> deviceIds = new ArrayList<>();
        for (DeviceInfo device : devices) {
            deviceIds.add(device.deviceBeingId);
        }
        // The state callback is registered on every call. The connects run on a worker thread, one
        // device at a time, and a failure for one device is logged and does not stop the others.
        mDeviceState.aopIotDeviceStateRegisterCb(mDeviceStateListener);
        new Thread() {
            @Override
            public void run() {
                super.run();
                for (String deviceBeingId : deviceIds) {
                    try {
                        mDeviceState.aopIotDeviceStateConnect(deviceBeingId);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "device state connect failed: " + e.getMessage());
                    }
                }
            }
        }.start();
    }

    /**
     * Linear search that returns the first device with that id, or null.
     */
    private DeviceInfo findDevice(List<DeviceInfo> devices, String deviceBeingId) {
        for (DeviceInfo device : devices) {
            if (device.deviceBeingId.equals(deviceBeingId)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Fire-and-forget on a worker thread; no result or error reaches the view.
     */
    @Override
    public void removeDeviceFromDb(final ArrayList<String> deviceToBeRemoved) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                mRepository.removeDeviceFromDb(deviceToBeRemoved);
            }
        }.start();
    }

    /**
     * Cache write on a worker thread, so callbacks on the main thread do not block on the
     * database.
     */
    private void updateDeviceFromDb(final DeviceInfo device) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                mRepository.updateDeviceFromDb(device);
            }
        }.start();
    }

    // ---- screens ----------------------------------------------------------------------------------

    @Override
    public void openDeviceDetail(DeviceInfo deviceInfo) {
        // Navigation only; the view decides what the screen shows.
        mView.showDeviceDetail(deviceInfo);
    }

    @Override
    public void openHistorical(DeviceInfo deviceInfo) {
        mView.showHistorical(deviceInfo);
    }

    @Override
    public void openEnergySaving() {
        mView.showEnergySaving();
    }

    @Override
    public void openTimer(DeviceInfo deviceInfo) {
        mView.showTimer(deviceInfo);
    }

    @Override
    public void clickCurrentInfo(DeviceInfo deviceInfo) {
        // Only the view switches which reading is shown; no state changes here.
        mView.switchCurrentInfo(deviceInfo);
    }

    /**
     * The new plug is offered the next free default name, e.g. "Smart plug-2" beside one plug.
     */
    @Override
    public void addDevice() {
        if (!isActiveNetworkConnected()) {
            mView.showNoNetworkDialog();
        } else {
            // The suffix is the device count plus one; existing names are not consulted.
            mView.showEasySetup(Def.DEVICE_DEFAULT_NAME_PREFIX + (mDevices.size() + 1));
        }
    }

    // ---- switching --------------------------------------------------------------------------------

    @Override
    public void initRcmdNGApi() {
        // Until this runs, acks do not reach mRcmCallback, and every command ends in the timeout.
        mAopIotRcmdNGApiHelper.aopIotRcmdSetListener(mRcmCallback);
    }

    /**
     * States 1 and 2 are both on, so the switch turns them off; any other state turns on.
     */
    @Override
    public void remoteControlDevice(DeviceInfo deviceInfo) {
        if (!isActiveNetworkConnected()) {
            mView.showNoNetworkDialog();
            // The fail call gets the unchanged state, so the switch is shown back in its old
            // position.
            mView.showRemoteCommandFail(deviceInfo.deviceBeingId, deviceInfo.state, Def.COMMAND_SET_POWER_STATE);
            return;
        }
        boolean turnOff = deviceInfo.state == DeviceInfo.DEVICE_STATE_ON
                || deviceInfo.state == DeviceInfo.DEVICE_STATE_STANDBY;
        // Cleared again in onCommandResult on success, failure and timeout alike.
        mView.setSwitchButtonProgress(deviceInfo.deviceBeingId, true);
        sendRemoteCommand(deviceInfo, Def.COMMAND_SET_POWER_STATE,
                turnOff ? Def.COMMAND_ARGS_TURN_OFF : Def.COMMAND_ARGS_TURN_ON,
                turnOff ? DeviceInfo.DEVICE_STATE_OFF : DeviceInfo.DEVICE_STATE_ON);
    }

    /**
     * The command counts as failed when its ack says so, when the send throws, or when no ack
     * comes within REMOTE_COMMAND_TIMEOUT.
     */
    private void sendRemoteCommand(DeviceInfo device, final String command, final String args, int targetState) {
        final RemoteCommand remoteCommand = new RemoteCommand();
        remoteCommand.device = device;
        remoteCommand.name = command;
        remoteCommand.targetState = targetState;
        // Masking with Integer.MAX_VALUE clears the sign bit, so for example -5 becomes
        // 2147483643. Ids are therefore 0 or more and never the -1 that an ack without an id is
        // read as.
        final int commandId = new Random().nextInt() & Integer.MAX_VALUE;
        // The entry is stored before the send thread starts, so an ack cannot arrive before its
        // pending entry exists.
        mPendingCommands.put(commandId, remoteCommand);

        final String deviceBeingId = device.deviceBeingId;
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The message is an outer object whose RC_KEY_PAYLOAD object holds the id, the
                // name and the args. The ack is matched on that same id.
                JSONObject payload = new JSONObject();
                JSONObject commandPayload = new JSONObject();
                try {
                    payload.put(Def.RC_KEY_COMMAND_ID, commandId);
                    payload.put(Def.RC_KEY_NAME, command);
                    payload.put(Def.RC_KEY_ARGS, args);
                    commandPayload.put(Def.RC_KEY_PAYLOAD, payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "send remote command to " + deviceBeingId + ": " + commandPayload);
                try {
                    mAopIotRcmdNGApiHelper.aopIotRcmdSend(command, commandPayload.toString(), deviceBeingId);
                } catch (MqttException | RuntimeException e) {
                    Log.e(TAG, "send remote command failed: " + e);
                    // A failed send goes through the handler like any other result, so the pending
                    // map and the view are only touched on the main thread.
                    postCommandResult(commandId, -1);
                }
            }
        }.start();
        // Runs on the main thread after 30 s. If an ack or failure already removed the entry, it
        // does nothing.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPendingCommands.get(commandId) != null) {
                    Log.e(TAG, "Remote Command: " + command + " timeout!");
                    onCommandResult(commandId, -1);
                }
            }
        }, REMOTE_COMMAND_TIMEOUT);
    }

    /**
     * Moves a result from a worker or MQTT thread onto the handler's looper.
     */
    private void postCommandResult(final int commandId, final int result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onCommandResult(commandId, result);
            }
        });
    }

    /**
     * Result 0 is success; anything else, -1 for a timeout or a failed send, is a failure.
     */
    private void onCommandResult(int commandId, int result) {
        // Only the first result for an id counts; a late ack after a timeout, or a timeout after
        // an ack, finds no entry.
        RemoteCommand command = mPendingCommands.get(commandId);
        if (command == null) {
            return;
        }
        mPendingCommands.remove(commandId);
        DeviceInfo device = command.device;
        // Power commands are the only ones that move the switch progress; firmware commands report
        // through their own view calls.
        if (Def.COMMAND_SET_POWER_STATE.equals(command.name)) {
            if (result == 0) {
                device.state = command.targetState;
                mView.showSwitchStateAndAplStatus(device.deviceBeingId, device.state, device.aplStatus);
                // The plug's state report can come before its ack: show the reading it kept.
                mView.showCurrentPowerInfo(device.deviceBeingId, device.power, device.current);
            } else {
                mView.showRemoteCommandFail(device.deviceBeingId, device.state, command.name);
                if (!device.isOnline) {
                    mView.showOfflineHint(device);
                }
            }
            mView.setSwitchButtonProgress(device.deviceBeingId, false);
        } else if (Def.COMMAND_INSTALL_FIRMWARE.equals(command.name)) {
            // Success here only means the plug accepted the install; the update ends when a new
            // firmware version arrives in stateCb or the push result arrives in
            // mFirmwareResultReceiver.
            if (result == 0) {
                device.isFirmwareUpdating = true;
                mView.setFirmwareUpdateStatus(device.deviceBeingId, true, device.newFirmwareStatus);
                updateDeviceFromDb(device);
            } else {
                mView.showFirmwareUpdateFailed(device);
            }
        } else if (Def.COMMAND_CHECK_FIRMWARE_SCHEDULE.equals(command.name) && result == 0) {
            device.isFirmwareUpgradeScheduled = true;
            updateDeviceFromDb(device);
        }
    }

    private AopIotRcmdRegisterCb mRcmCallback = new AopIotRcmdRegisterCb() {
        @Override
        public void aopIotRcmdOnFailed(MQTTErrorEventType type, String errorMsg) {
            Log.e(TAG, "aopIotRcmdOnFailed type: " + type + ", errorMsg: " + errorMsg);
        }

        // Reads mPendingCommands from the SDK's calling thread and hands any match to the main
        // thread through postCommandResult.
        @Override
        public void aopIotRcmdOnStatusUpdate(String topic, byte[] payload) {
            String response = new String(payload);
            Log.i(TAG, "receive command ack, topic: " + topic + ", response: " + response);
            // The command name is the topic's last path segment, e.g. "a/b/c" gives "c". With no
            // slash the whole topic is used.
            String commandName = topic.substring(topic.lastIndexOf("/") + 1);
            try {
                // optJSONObject returns null when the key is missing, and the NullPointerException
                // that follows is caught below as a bad ack.
                JSONObject jsonPayload = new JSONObject(response).optJSONObject(Def.RC_KEY_PAYLOAD);
                int commandId = jsonPayload.optInt(Def.RC_KEY_COMMAND_ID, -1);
                RemoteCommand command = mPendingCommands.get(commandId);
                // Both the id and the name must match, so an ack for another command that happens
                // to share an id is ignored.
                if (command != null && command.name.equals(commandName)) {
                    // A payload without "result" counts as a failure.
                    postCommandResult(commandId, jsonPayload.optInt("result", -1));
                }
            } catch (JSONException | NullPointerException e) {
                Log.e(TAG, "bad command ack: " + response);
            }
        }
    };

    // ---- live state -------------------------------------------------------------------------------

    @Override
    public boolean isDeviceOnline(String deviceBeingId) {
        DeviceInfo device = findDevice(mDevices, deviceBeingId);
        return device != null && device.isOnline;
    }

    private AopIotDeviceStateApi.AopIotDeviceStateCallbacks mDeviceStateListener =
            new AopIotDeviceStateApi.AopIotDeviceStateCallbacks() {
        /**
         * The devicestate keys: PowerState "on"/"off", Power in mW, Current in mA, AplStatus 1
         * while the appliance draws more than the standby limit.
         */
        @Override
        public void stateCb(String deviceBeingId, String channel, String payload) {
            // Reports for devices no longer listed, and reports on other channels, are dropped.
            final DeviceInfo device = findDevice(mDevices, deviceBeingId);
            if (device == null || !Def.STATE_CHANNEL_DEVICE_STATE.equals(channel)) {
                return;
            }
            try {
                JSONObject state = new JSONObject(payload).getJSONObject(Def.RC_KEY_PAYLOAD)
                        .getJSONObject("deviceState");
                // Any PowerState other than "on", including a missing one, reads as off, so a
                // state report never yields the standby state.
                device.state = "on".equalsIgnoreCase(state.optString("PowerState")) ?
                        DeviceInfo.DEVICE_STATE_ON : DeviceInfo.DEVICE_STATE_OFF;
                // Each optional key falls back to the current value, so a partial report keeps
                // earlier readings.
                device.aplStatus = state.optInt("AplStatus", device.aplStatus);
                device.power = state.optInt("Power", device.power);
                device.current = state.optInt("Current", device.current);
                device.SSID = state.optString("WifiSSID", device.SSID);
                device.macAddress = state.optString("WifiMAC", device.macAddress);
                device.productSerialNumber = state.optString("ProductSerialNumber", device.productSerialNumber);
                device.APSSID = state.optString("APModeSSID", device.APSSID);
                // Compared against the stored version. The first report also counts as a change
                // whenever the stored version differs.
                String firmwareVersion = state.optString("FirmwareVersion", device.firmwareVersion);
                if (!firmwareVersion.equals(device.firmwareVersion)) {
                    // A plug back from an update reports its new firmware.
                    device.firmwareVersion = firmwareVersion;
                    device.isFirmwareChecked = false;
                    if (device.isFirmwareUpdating) {
                        device.isFirmwareUpdating = false;
                        device.newFirmwareStatus = DeviceInfo.FIRMWARE_STATUS_NO_UPDATE;
                        mView.setFirmwareUpdateStatus(deviceBeingId, false, device.newFirmwareStatus);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "bad device state: " + payload);
                return;
            }
            // A switch awaiting its ack keeps the state it shows.
            for (int i = 0; i < mPendingCommands.size(); i++) {
                if (mPendingCommands.valueAt(i).device == device) {
                    return;
                }
            }
            mView.showSwitchStateAndAplStatus(deviceBeingId, device.state, device.aplStatus);
            mView.showCurrentPowerInfo(deviceBeingId, device.power, device.current);
            updateDeviceFromDb(device);
            // isFirmwareChecked is cleared when the version changes, so each version is checked
            // once while checking is on.
            if (mCheckFirmwareUpdate && !device.isFirmwareChecked) {
                checkFirmwareUpdate(device);
            }
        }

        @Override
        public void connectionStateCb(String deviceBeingId, AopIotDeviceStateApi.ConnectState connectState, long timeStamp) {
            DeviceInfo device = findDevice(mDevices, deviceBeingId);
            if (device != null) {
                // Every state other than online, including unknown ones, marks the device offline.
                device.isOnline = connectState == AopIotDeviceStateApi.ConnectState.CONNECT_STATE_ONLINE;
                mView.setDeviceConnection(deviceBeingId, device.isOnline);
            }
        }

        @Override
        public void eventsCb(String deviceBeingId, String channel, String event) {
            // DO NOTHING
        }
    };

    // ---- network ----------------------------------------------------------------------------------

    @Override
    public boolean isActiveNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Connecting counts as connected, so a network that is still coming up does not trigger
        // the no-network dialog.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Registers at most once.
     */
    @Override
    public void startListenNetworkChange() {
        if (mNetworkConnStateChangeReceiver == null) {
            mNetworkConnStateChangeReceiver = new NetworkConnStateChangeReceiver();
            mContext.registerReceiver(mNetworkConnStateChangeReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void stopListenNetworkChange() {
        // Unregisters only if registered, so repeated stops are harmless.
        if (mNetworkConnStateChangeReceiver != null) {
            mContext.unregisterReceiver(mNetworkConnStateChangeReceiver);
            mNetworkConnStateChangeReceiver = null;
        }
    }

    private class NetworkConnStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The connection is queried again instead of read from the intent.
            boolean isNetworkConnected = isActiveNetworkConnected();
            Log.i(TAG, "network changed, isNetworkConnected: " + isNetworkConnected);
            mView.setNetworkConnection(isNetworkConnected);
            if (!isNetworkConnected) {
                mView.showNoNetworkDialog();
            }
        }
    }

    // ---- history ----------------------------------------------------------------------------------

    @Override
    public void loadHistory(String deviceBeingId) {
        // The month is the one containing the current time.
        mHistoryRepository.loadMonthDailyData(deviceBeingId, System.currentTimeMillis(),
                new HistoryRepository.LoadHistoryCallback() {
            @Override
            public void onHistoryLoaded(String deviceBeingId, long historyTimestamp, List<HistoryData> dailyDataList) {
                mView.showDeviceHistory(deviceBeingId, dailyDataList);
            }
        });
    }

    /**
     * SyncService pulls the history into the cache; each change it broadcasts reloads that
     * device's month.
     */
    @Override
    public void startSyncHistory() {
        // The receiver is registered once, but the sync service is sent a start action on every
        // call.
        if (mHistoryChangedReceiver == null) {
            mHistoryChangedReceiver = new HistoryChangedReceiver();
            mContext.registerReceiver(mHistoryChangedReceiver,
                    new IntentFilter(SyncService.BROADCAST_HISTORY_CHANGED));
        }
        startSyncService(SyncService.ACTION_START_SYNC);
    }

    @Override
    public void stopSyncHistory() {
        if (mHistoryChangedReceiver != null) {
            mContext.unregisterReceiver(mHistoryChangedReceiver);
            mHistoryChangedReceiver = null;
        }
        // The stop action is sent even if the receiver was never registered.
        startSyncService(SyncService.ACTION_STOP_SYNC);
    }

    private void startSyncService(int action) {
        Intent intent = new Intent(mContext, SyncService.class);
        intent.putExtra(SyncService.EXTRA_ACTION, action);
        mContext.startService(intent);
    }

    private class HistoryChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String deviceBeingId = intent.getStringExtra(SyncService.EXTRA_DEVICE_ID);
            // Changes for devices not on the dashboard are ignored.
            if (findDevice(mDevices, deviceBeingId) != null) {
                loadHistory(deviceBeingId);
            }
        }
    }

    /**
     * Reminds once per device while the month's use so far is above the monthly target; the
     * suggestion is the use the month heads for at this pace.
     */
    @Override
    public void checkMonthlyTargetReminder(DeviceInfo deviceInfo, List<HistoryData> historyData) {
        // Skipped when no target is set (zero or less), no history came, or this device was
        // already reminded.
        if (deviceInfo.monthlyUsageTarget <= 0 || historyData == null
                || mTargetRemindedDevices.contains(deviceInfo.deviceBeingId)) {
            return;
        }
        float total = 0;
        for (HistoryData data : historyData) {
            total += data.valueTotal;
        }
        if (total > deviceInfo.monthlyUsageTarget) {
            Calendar calendar = Calendar.getInstance();
            // The use so far is spread over the days elapsed and scaled to the whole month. For
            // example, 60 units on day 10 of a 30-day month gives 60 / 10 × 30 = 180. Math.ceil
            // rounds any fraction up.
            float suggestion = (float) Math.ceil(total / calendar.get(Calendar.DATE)
                    * calendar.getActualMaximum(Calendar.DATE));
            mTargetRemindedDevices.add(deviceInfo.deviceBeingId);
            mView.showMonthlyTargetReminder(deviceInfo, suggestion);
        }
    }

    // ---- schedule and timer -----------------------------------------------------------------------

    /**
     * Shows what comes next on the page: a running or paused timer, else the nearest start or
     * end of an enabled schedule, else nothing.
     */
    @Override
    public void getNextSchedule(final int page, final String deviceBeingId) {
        // Captured once, so every comparison below uses the same instant.
        final long now = System.currentTimeMillis();
        // The store answers on this thread.
        mScheduleTimerRepository.getScheduleListAndTimer(deviceBeingId, new ScheduleTimerRepository.ScheuldTimerListener() {
            @Override
            public void getAll(ArrayList<ScheduleInfo> scheduleList, TimerInfo timerInfo) {
                // && binds tighter than ||. A paused timer is shown whatever its time, while an
                // activated one only while its time is still ahead.
                if (timerInfo != null && (timerInfo.getEnableState() == TimerInfo.VALUE_STATE_PAUSE
                        || timerInfo.getEnableState() == TimerInfo.VALUE_STATE_ACTIVATED
                        && timerInfo.getActualTime() > now)) {
                    mView.showNextSchedule(page, SCHED_TYPE_TIMER, timerInfo);
                    return;
                }
                ScheduleInfo next = null;
                int type = SCHED_TYPE_IDLE;
                long nextTime = Long.MAX_VALUE;
                // Each enabled schedule offers both its start and its end, and the earliest future
                // one wins. For example, at 10:00 with A running 11:00–12:00 and B running
                // 09:00–10:30, B's end at 10:30 wins as OFF. On an exact tie the entry met first
                // is kept.
                for (ScheduleInfo info : scheduleList) {
                    if (info.getEnableState() != ScheduleInfo.VALUE_STATE_ACTIVATED) {
                        continue;
                    }
                    if (info.getActStartTimeMill() > now && info.getActStartTimeMill() < nextTime) {
                        next = info;
                        type = SCHED_TYPE_ON;
                        nextTime = info.getActStartTimeMill();
                    }
                    if (info.getActEndTimeMill() > now && info.getActEndTimeMill() < nextTime) {
                        next = info;
                        type = SCHED_TYPE_OFF;
                        nextTime = info.getActEndTimeMill();
                    }
                }
                // With no candidate the view gets IDLE and null.
                mView.showNextSchedule(page, type, next);
            }
        });
    }

    /**
     * Reads the device's schedules and timer from the key-value store into the local store, then
     * shows the next one.
     */
    @Override
    public void syncScheduleAndTimerFromKVS(final int page, final String deviceBeingId, final TimeZone timeZone) {
        // Offline, nothing is synced and the next schedule is not refreshed either.
        if (!isActiveNetworkConnected()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // Schedules and the timer are read separately, so a failure on one still lets
                    // the other refresh. An empty response leaves the local store as it was.
                    String respJSON = mAopIotKvsApi.aopIotCloudGetData(ScheduleTimerUtil.SCHEDULE_LIST_KEY, deviceBeingId);
                    if (!TextUtils.isEmpty(respJSON)) {
                        mScheduleTimerRepository.refreshScheduleList(deviceBeingId,
                                mScheduleTimerUtil.parseScheduleResp(deviceBeingId, timeZone, respJSON));
                    }
                } catch (KvsException ke) {
                    Log.e(TAG, "sync schedules from KVS: " + ke.getMessage());
                }
                try {
                    String respJSON = mAopIotKvsApi.aopIotCloudGetData(ScheduleTimerUtil.TIMER_KEY, deviceBeingId);
                    if (!TextUtils.isEmpty(respJSON)) {
                        mScheduleTimerRepository.refreshTimerInfo(deviceBeingId,
                                mScheduleTimerUtil.parseTimerResp(deviceBeingId, timeZone, respJSON));
                    }
                } catch (KvsException ke) {
                    Log.e(TAG, "sync timer from KVS: " + ke.getMessage());
                }
                // Runs on the main thread after both reads, whether or not they succeeded.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getNextSchedule(page, deviceBeingId);
                    }
                });
            }
        }.start();
    }

    /**
     * A timer that has run out is turned off here and in the key-value store, then the next
     * schedule is shown.
     */
    @Override
    public void disableTimer(final int page, final String deviceBeingId, final TimerInfo timerInfo) {
        // The local store and the page change first; the key-value store write follows only for a
        // listed device while online.
        timerInfo.setEnableState(TimerInfo.VALUE_STATE_DISABLE);
        mScheduleTimerRepository.refreshTimerInfo(deviceBeingId, timerInfo);
        getNextSchedule(page, deviceBeingId);
        final DeviceInfo device = findDevice(mDevices, deviceBeingId);
        if (device == null || !isActiveNetworkConnected()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The request body is built with the device's own time zone, which is why the
                // device must be found in mDevices.
                String body = mScheduleTimerUtil.generateTimerRequestBody(timerInfo,
                        TimeZone.getTimeZone(device.timezone));
                try {
                    // With a null body nothing is sent, and the local change stays without a
                    // remote copy.
                    if (body != null) {
                        mAopIotKvsApi.aopIotCloudPutData(ScheduleTimerUtil.TIMER_KEY, body, deviceBeingId);
                    }
                } catch (KvsException ke) {
                    Log.e(TAG, "save timer to KVS: " + ke.getMessage());
                }
            }
        }.start();
    }

    // ---- firmware ---------------------------------------------------------------------------------

    /**
     * Each plug's firmware is checked once its state tells its version, until
     * stopCheckFirmwareUpdate.
     */
    @Override
    public void checkFirmwareUpdate() {
        // stopCheckFirmwareUpdate unregisters without checking, and Context.unregisterReceiver
        // throws IllegalArgumentException for a receiver that is not registered, so calls must be
        // paired.
        mCheckFirmwareUpdate = true;
        mContext.registerReceiver(mFirmwareResultReceiver, new IntentFilter(DeviceGcmListenerService.BROADCAST_NOTIFICATION));
        for (DeviceInfo device : mDevices) {
            // Devices whose version is still unknown are checked later, when stateCb reports it.
            if (!device.isFirmwareChecked && !TextUtils.isEmpty(device.firmwareVersion)) {
                checkFirmwareUpdate(device);
            }
        }
    }

    @Override
    public void stopCheckFirmwareUpdate() {
        mCheckFirmwareUpdate = false;
        mContext.unregisterReceiver(mFirmwareResultReceiver);
    }

    /**
     * The push service ends a plug's update in the cache when its result comes; the shown plug
     * ends it too, or its next state write would put the update back into the cache.
     */
    private BroadcastReceiver mFirmwareResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unknown ids are ignored. On a failed result newFirmwareStatus is kept, so the page
            // still shows the update as available.
            DeviceInfo device = findDevice(mDevices,
                    intent.getStringExtra(DeviceGcmListenerService.EXTRA_FIRMWARE_UPDATE_BEINGID));
            if (device != null) {
                device.isFirmwareUpdating = false;
                if (DeviceGcmListenerService.FIRMWARE_UPDATE_SUCCESS.equals(
                        intent.getStringExtra(DeviceGcmListenerService.EXTRA_FIRMWARE_UPDATE_RESULT))) {
                    device.newFirmwareStatus = DeviceInfo.FIRMWARE_STATUS_NO_UPDATE;
                }
                mView.setFirmwareUpdateStatus(device.deviceBeingId, false, device.newFirmwareStatus);
                updateDeviceFromDb(device);
            }
        }
    };

    /**
     * Cloud importance 2, 3 and 4 (optional, normal, critical) give firmware status 1, 2 and 3;
     * a version the cloud does not know has no update.
     */
    private void checkFirmwareUpdate(final DeviceInfo device) {
        // Marked checked before the early return, so devices owned by someone else or without a
        // version are not retried until their version changes.
        device.isFirmwareChecked = true;
        if (!device.isMyDevice || TextUtils.isEmpty(device.firmwareVersion)) {
            return;
        }
        // The version is captured now, so the thread checks the version that was current when the
        // check started.
        final String firmwareVersion = device.firmwareVersion;
        new Thread() {
            @Override
            public void run() {
                super.run();
                AopIotCheckUpdateApi.AopIotUpdateAvailabilityInfo info = null;
                try {
                    info = mAopIotCheckUpdateApiHelper.aopIotUpdateCheck(mContext,
                            mContext.getString(R.string.aop_firmware_app_id), firmwareVersion);
                } catch (BeingManagementException e) {
                    Log.e(TAG, "check firmware update failed! e: " + e.getMessage());
                }
                // A failed check gives null, which onFirmwareChecked treats as no update.
                final AopIotCheckUpdateApi.AopIotUpdateAvailabilityInfo result = info;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFirmwareChecked(device, result);
                    }
                });
            }
        }.start();
    }

    private void onFirmwareChecked(DeviceInfo device, AopIotCheckUpdateApi.AopIotUpdateAvailabilityInfo info) {
        // Importance 0 or 1, or no answer at all, means no update. Otherwise one is subtracted,
        // e.g. 4 becomes 3.
        device.newFirmwareStatus = (info == null || info.importance < 2) ?
                DeviceInfo.FIRMWARE_STATUS_NO_UPDATE : info.importance - 1;
        device.newFirmwareVersion = (info == null) ? "" : info.appVersionName;
        mView.setFirmwareUpdateStatus(device.deviceBeingId, device.isFirmwareUpdating, device.newFirmwareStatus);
        updateDeviceFromDb(device);

        // Normal updates are offered until put off for that version, critical ones again a day
        // after "Later"; optional ones only show on the page.
        SharedPreferences sp = mContext.getSharedPreferences(Def.SP_NAME_FIRMWARE_UPDATE, Context.MODE_PRIVATE);
        boolean offer = false;
        // No prompt while checking is off or an update is already running. Optional updates fall
        // through with offer false.
        if (!mCheckFirmwareUpdate || device.isFirmwareUpdating) {
            offer = false;
        } else if (device.newFirmwareStatus == DeviceInfo.FIRMWARE_STATUS_NORMAL_UPDATE) {
            offer = !device.newFirmwareVersion.equals(
                    sp.getString(Def.KEY_NORMAL_FIRMWARE_VERSION + device.deviceBeingId, ""));
        } else if (device.newFirmwareStatus == DeviceInfo.FIRMWARE_STATUS_CRITICAL_UPDATE) {
            // A missing timestamp defaults to 0, so the first critical update for a device is
            // always offered.
            offer = System.currentTimeMillis() - sp.getLong(Def.KEY_CRITICAL_FIRMWARE_TIMESTAMP
                    + device.deviceBeingId, 0) > CRITICAL_FIRMWARE_REMIND_INTERVAL;
        }
        // A device already waiting in the prompt is not added twice. The view gets a fresh copy of
        // the whole queue each time.
        if (offer && !mFirmwarePromptDevices.contains(device)) {
            mFirmwarePromptDevices.add(device);
            mView.showFirmwareUpdateAvailable(new ArrayList<>(mFirmwarePromptDevices), false);
        }
    }

    /**
     * Called with the id of a plug just set up (null otherwise): a new plug with newer firmware is
     * offered the update at once.
     */
    @Override
    public void displayFirmwareUpdateResult(final String deviceBeingId) {
        if (TextUtils.isEmpty(deviceBeingId)) {
            return;
        }
        // Reads the device from the repository rather than mDevices, so a plug not yet shown on
        // the dashboard can still be offered the update.
        mRepository.getDevice(deviceBeingId, new DeviceRepository.GetDeviceCallback() {
            @Override
            public void onDeviceLoaded(DeviceInfo device) {
                if (device != null && device.newFirmwareStatus != DeviceInfo.FIRMWARE_STATUS_NO_UPDATE) {
                    ArrayList<DeviceInfo> devices = new ArrayList<>();
                    devices.add(device);
                    mView.showFirmwareUpdateAvailable(devices, true);
                }
            }
        });
    }

    @Override
    public void onFirmwareUpdate(ArrayList<DeviceInfo> devices) {
        // Emptying the queue means a later check can prompt these devices again.
        mFirmwarePromptDevices.clear();
        for (DeviceInfo device : devices) {
            String threshold;
            // Every status other than optional and critical, including no update, sends "normal".
            switch (device.newFirmwareStatus) {
                case DeviceInfo.FIRMWARE_STATUS_OPTIONAL_UPDATE:
                    threshold = "optional";
                    break;
                case DeviceInfo.FIRMWARE_STATUS_CRITICAL_UPDATE:
                    threshold = "critical";
                    break;
                default:
                    threshold = "normal";
                    break;
            }
            // findOrSelf makes the result update the shown object. The current state is passed as
            // the target, which install results never apply.
            sendRemoteCommand(findOrSelf(device), Def.COMMAND_INSTALL_FIRMWARE,
                    Def.ARGS_INSTALL_FIRMWARE + threshold, device.state);
        }
    }

    /**
     * The plug updates itself in its update window (02:00 for three hours by default).
     */
    @Override
    public void enableAutoFirmwareUpdate(ArrayList<DeviceInfo> devices) {
        mFirmwarePromptDevices.clear();
        for (DeviceInfo device : devices) {
            int start = FIRMWARE_UPDATE_START;
            // A stored schedule time is turned into a minute of the day in the phone's time zone.
            // For example, 23:30 gives 1410, and the end is 1410 + 180 = 1590.
            if (device.firmwareUpgradeScheduleTime > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(device.firmwareUpgradeScheduleTime);
                start = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            }
            sendRemoteCommand(findOrSelf(device), Def.COMMAND_CHECK_FIRMWARE_SCHEDULE,
                    String.format(Def.FIRMWARE_UPDATE_SCHEDULE_ARG, Def.FIRMWARE_UPDATE_SCHEDULE_STATE_ENABLE,
                            start, start + FIRMWARE_UPDATE_WINDOW), device.state);
        }
    }

    /**
     * Returns the shown object with the same id, or the given one when none is shown.
     */
    private DeviceInfo findOrSelf(DeviceInfo device) {
        DeviceInfo shown = findDevice(mDevices, device.deviceBeingId);
        return shown == null ? device : shown;
    }

    // ---- account ----------------------------------------------------------------------------------

    @Override
    public void logout() {
        // Runs on the thread pool, so it does not wait behind serial AsyncTasks. The device ids
        // are read before the logout so their history can still be cleared. Any
        // BeingManagementException stops the remaining steps.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    ArrayList<String> deviceIds = mBeingManagementApi.aopIotCacheGetDeviceList();
                    mBeingManagementApi.aopIotCloudLogoutUser();
                    mHistoryRepository.clearHistoryData(deviceIds);
                    mRepository.clearDeviceCache();
                } catch (BeingManagementException e) {
                    return e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String errorMessage) {
                // A null message means every step finished.
                if (TextUtils.isEmpty(errorMessage)) {
                    mView.logoutSuccess();
                } else {
                    mView.showLogoutFailed(errorMessage);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Joins after the user confirms; a user who already belongs to a family gets the
     * duplicated-invitation notice.
     */
    @Override
    public void joinFamily(String invitationId, String invitationSecret) {
        // The progress indicator is turned on at start and cleared by loadDevices' showDevices on
        // success, or right here on failure.
        FamilyUtils.joinFamily(mContext, mBeingManagementApi, invitationId, invitationSecret,
                new FamilyUtils.OnJoinFamilyCallback() {
            @Override
            public void onJoinFamilyStart() {
                mView.setLoadDeviceProgress(true);
            }

            @Override
            public void onJoinFamilySuccess() {
                Toast.makeText(mContext, R.string.join_success, Toast.LENGTH_SHORT).show();
                loadDevices(true);
            }

            @Override
            public void onJoinFamilyFailed(String msg) {
                mView.setLoadDeviceProgress(false);
                // A duplicate join gets its own dialog; every other failure shows the message it
                // came with.
                if (FamilyUtils.DUPLICATE_FAMILY_JOIN.equals(msg)) {
                    mView.showDuplicatedJoinFamily();
                } else {
                    mView.showJoinFamilyFailed(msg);
                }
            }
        });
    }
}
