/*
 * Carries out the schedule list's actions between a view, a local schedule and timer repository, a
 * cloud key-value store and a remote command channel. Plain reads go to the repository and are
 * posted to the UI thread. A refresh reads the cloud list on a new thread, stores it and redraws.
 * Toggling a schedule checks the network, shows a waiting dialog and pulls the cloud list and
 * timer. It then checks for conflicts, saves the schedule locally, sends the device a command
 * unless there is a conflict, writes the list back to the cloud and reports success or failure on
 * the UI thread. The context must be an Activity, because results are posted through
 * runOnUiThread.
 */
package com.galdador.smartplug.schedule;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotKvsApi;
import com.galdador.aopiot.sdk.KvsException;
import com.galdador.aopiot.sdk.impl.AopIotKvsApiImpl;
import com.galdador.smartplug.data.ScheduleInfo;
import com.galdador.smartplug.data.ScheduleTimerRepository;
import com.galdador.smartplug.data.TimerInfo;
import com.galdador.smartplug.utils.AopIotRcmdNGApiHelper;
import com.galdador.smartplug.utils.ScheduleTimerUtil;

import java.util.ArrayList;
import java.util.TimeZone;

import org.eclipse.paho.client.mqttv3.MqttException;

public class ScheduleListPresenter implements ScheduleListContract.ActionsListener {
    private final String TAG = ScheduleListPresenter.class.getSimpleName();

    private AopIotKvsApi mAopIotKvsApi;
    private Context mContext;
    private ScheduleTimerRepository mScheduleTimerRepository;
    private ScheduleListContract.View mView;
    private ScheduleTimerUtil mScheduleTimerUtil;
    /**
     * Cleared before and checked right after saveScheduleToKVS in setScheduleEnabled. It is
     * volatile so the value is visible across threads.
     */
    private volatile boolean mRemoteFailed;
    private AopIotRcmdNGApiHelper mCmdApiHelper;

    /**
     * Called once the cloud reads in syncScheduleAndTimerFromKVS end without a schedule error
     * other than a missing key.
     */
    private interface KvsListener {
        void onSyncDone();
    }

    public ScheduleListPresenter(Context context, AopIotKvsApi aopIotKvsApi,
                               AopIotRcmdNGApiHelper aopIotRcmdApiHelper,
                               ScheduleTimerRepository scheduleTimerRepository,
                               ScheduleTimerUtil scheduleTimerUtil,
                               ScheduleListContract.View scheduleListView) {
        mContext = context;
        mAopIotKvsApi = aopIotKvsApi;
        mCmdApiHelper = aopIotRcmdApiHelper;
        mScheduleTimerRepository = scheduleTimerRepository;
        mScheduleTimerUtil = scheduleTimerUtil;
        mView = scheduleListView;
    }

    /**
     * Returns false when there is no active network; a network that is still connecting counts as
     * alive.
     */
    private boolean isNetworkAlive() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    /**
     * Runs on a new thread and reads the schedule list and then the timer. A missing schedule list
     * or a timer error is logged and does not skip the other read. Any other schedule list error
     * reloads the stored list, tells the view and skips the listener, so the stale list is not
     * written back. An empty response leaves the repository unchanged. The listener runs on this
     * background thread.
     */
    private void syncScheduleAndTimerFromKVS(final String deviceId, final TimeZone timeZone,
                                             final KvsListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String respJSON = mAopIotKvsApi.aopIotCloudGetData("schedule_list", deviceId);
                    if (!TextUtils.isEmpty(respJSON)) {
                        ArrayList<ScheduleInfo> scheduleInfoList = mScheduleTimerUtil.parseScheduleResp(
                                deviceId, timeZone, respJSON);
                        mScheduleTimerRepository.refreshScheduleList(deviceId, scheduleInfoList);
                    }
                } catch (KvsException ke) {
                    if (ke.getErrorCode() == AopIotKvsApiImpl.KvsError.KVS_NOT_FOUND.getCode()) {
                        Log.e(TAG, "startSyncSchedule() | KVS data not found");
                    } else {
                        Log.e(TAG, "syncSchedulesAndTimerFromKVS() fail! message: " + ke.getMessage());
                        sendFailResult(deviceId);
                        return;
                    }
                }

                try {
                    String respJSON = mAopIotKvsApi.aopIotCloudGetData("timer", deviceId);
                    if (!TextUtils.isEmpty(respJSON)) {
                        TimerInfo timerInfo = mScheduleTimerUtil.parseTimerResp(deviceId, timeZone, respJSON);
                        mScheduleTimerRepository.refreshTimerInfo(deviceId, timerInfo);
                    }
                } catch (KvsException ke) {
                    if (ke.getErrorCode() == AopIotKvsApiImpl.KvsError.KVS_NOT_FOUND.getCode()) {
                        Log.e(TAG, "startSyncTimer() | KVS data not found");
                    } else {
                        Log.e(TAG, "syncSchedulesAndTimerFromKVS() fail! message: " + ke.getMessage());
                    }
                }
                if (listener != null) {
                    listener.onSyncDone();
                }
            }
        }).start();
    }

    /**
     * A null command is skipped. MQTT failures are only logged, so the caller carries on and the
     * cloud save still runs.
     */
    private void sendCommand(String deviceId, String cmdJSON) {
        if (cmdJSON != null) {
            try {
                mCmdApiHelper.aopIotRcmdSend("SetPowerSchd", cmdJSON, deviceId);
            } catch (MqttException mqtte) {
                mqtte.printStackTrace();
                String exceptionMessage = "MQTT Client Error\n\tReason:  " + mqtte.getReasonCode() +
                        "\n\tMessage: " + mqtte.getMessage() +
                        "\n\tLocalMsg: " + mqtte.getLocalizedMessage() +
                        "\n\tCause: " + mqtte.getCause() +
                        "\n\tException: " + mqtte;
                Log.e(TAG, "sendCommandToDevice fail! message:" + exceptionMessage);
            }
        }
    }

    /**
     * A null body is skipped. KVS write failures are logged and flagged, so the caller reports a
     * failure to the user.
     */
    private void saveScheduleToKVS(String deviceId, String reqJSON) {
        if (reqJSON != null) {
            try {
                mAopIotKvsApi.aopIotCloudPutData("schedule_list", reqJSON, deviceId);
            } catch (KvsException ke) {
                if (ke.getErrorCode() == AopIotKvsApiImpl.KvsError.KVS_NOT_FOUND.getCode()) {
                    Log.e(TAG, "storeSchedulesAndTimerToKVS() | KVS data not found");
                } else {
                    Log.e(TAG, "storeSchedulesAndTimerToKVS() fail! message: " + ke.getMessage());
                }
                mRemoteFailed = true;
            }
        }
    }

    /**
     * showToast receives the enable flag. Disabling updates the list without a toast, while
     * enabling shows either the conflict toast or the activation-time toast for the schedule.
     */
    private void sendSetResult(final ScheduleInfo info, final ArrayList<ScheduleInfo> scheduleList,
                               final boolean isConflict, final boolean showToast) {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mView.dismissProgressDialog();

                if (showToast) {
                    if (isConflict) {
                        mView.showConflictToast();
                    } else {
                        mView.showActivatedToast(info);
                    }
                }

                mView.updateScheduleListView(scheduleList);
            }
        });
    }

    /**
     * Runs on the UI thread: close the waiting dialog, redraw the stored list and tell the user
     * the change did not reach the cloud.
     */
    private void sendFailResult(final String deviceId) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mView.dismissProgressDialog();
                getScheduleList(deviceId);
                mView.showNoNetworkDialog();
            }
        });
    }

    /**
     * The repository listener may be called on another thread, so the result is posted to the UI
     * thread before the view is told.
     */
    @Override
    public void getScheduleList(String deviceId) {
        mScheduleTimerRepository.getScheduleList(deviceId, new ScheduleTimerRepository.ScheduleListListener() {
            @Override
            public void getList(final ArrayList<ScheduleInfo> list) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mView.updateScheduleListView(list);
                    }
                });
            }
        });
    }

    @Override
    public void setScheduleEnabled(final ScheduleInfo info, final TimeZone deviceTimeZone,
                                   final boolean isEnable) {
        // Offline: the stored list is redrawn, so the view again shows the saved state rather than
        // the toggled one, and the no-network dialog appears.
        if (!isNetworkAlive()) {
            getScheduleList(info.getDevId());
            mView.showNoNetworkDialog();
        } else {
            mView.showProgressDialog();

            final String deviceId = info.getDevId();

            // Enabling rebuilds the schedule through generateScheduleInfo from its id, times,
            // repeat days and on/off operation. Disabling changes the passed object in place, so
            // the caller's ScheduleInfo is marked disabled as well.
            ScheduleInfo tempInfo;
            if (isEnable) {
                tempInfo = mScheduleTimerUtil.generateScheduleInfo(
                        info.getId(), info.getDevId(),
                        info.getActStartTimeMill(), info.getActEndTimeMill(),
                        info.getRepeatDate(), info.getOperation() == ScheduleInfo.VALUE_OPERATION_ON);
            } else {
                tempInfo = info;
                tempInfo.setEnableState(ScheduleInfo.VALUE_STATE_DISABLE);
            }
            final ScheduleInfo currentSchedule = tempInfo;

            // Cloud data is pulled first so the conflict check and the write-back use the latest
            // list. The steps below run in the listener on the sync thread.
            syncScheduleAndTimerFromKVS(deviceId, deviceTimeZone, new KvsListener() {
                @Override
                public void onSyncDone() {
                    mScheduleTimerRepository.getScheduleList(deviceId, new ScheduleTimerRepository.ScheduleListListener() {
                        @Override
                        public void getList(ArrayList<ScheduleInfo> list) {
                            boolean isConflict = false;

                            mScheduleTimerUtil.checkContain(currentSchedule, list);

                            if (isEnable) {
                                // Only enabling can produce a conflict. A conflicting schedule is
                                // saved as disabled, and no device command is sent for it.
                                isConflict = mScheduleTimerUtil.checkConflict(currentSchedule, list);
                                if (isConflict) {
                                    currentSchedule.setEnableState(ScheduleInfo.VALUE_STATE_DISABLE);
                                }
                            }
                            // An id of -1 means the schedule is not stored yet, so it is inserted;
                            // any other id updates the stored row.
                            if (currentSchedule.getId() == -1) {
                                mScheduleTimerRepository.insertSchedule(currentSchedule);
                            } else {
                                mScheduleTimerRepository.updateSchedule(currentSchedule);
                            }

                            final boolean fIsConflict = isConflict;
                            // Re-reads the full list and the timer after the save, so the command
                            // and the cloud body include this change.
                            mScheduleTimerRepository.getScheduleListAndTimer(deviceId, new ScheduleTimerRepository.ScheuldTimerListener() {
                                @Override
                                public void getAll(ArrayList<ScheduleInfo> list, TimerInfo timerInfo) {
                                    if (!fIsConflict) {
                                        String cmdJSON = mScheduleTimerUtil.generateRemoteCommand(list, timerInfo, deviceTimeZone);
                                        sendCommand(deviceId, cmdJSON);
                                    }
                                    String reqJSON = mScheduleTimerUtil.generateScheduleRequestBody(list, deviceTimeZone);
                                    // The flag is cleared before each save, so a failure left over
                                    // from an earlier call does not affect this one.
                                    mRemoteFailed = false;
                                    saveScheduleToKVS(deviceId, reqJSON);
                                    if (mRemoteFailed) {
                                        sendFailResult(deviceId);
                                        return;
                                    }

                                    // The list passed to the view is the one read after the save,
                                    // so the redraw shows the stored state.
                                    sendSetResult(currentSchedule, list, fIsConflict, isEnable);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @Override
    public void syncScheduleFromKVS(final String deviceId, final TimeZone deviceTimeZone) {
        if (!isNetworkAlive()) {
            return;
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String respJSON = mAopIotKvsApi.aopIotCloudGetData("schedule_list", deviceId);
                        if (!TextUtils.isEmpty(respJSON)) {
                            ArrayList<ScheduleInfo> scheduleInfoList = mScheduleTimerUtil.parseScheduleResp(deviceId, deviceTimeZone, respJSON);
                            mScheduleTimerRepository.refreshScheduleList(deviceId, scheduleInfoList);

                            getScheduleList(deviceId);
                        }
                    } catch (KvsException ke) {
                        if (ke.getErrorCode() == AopIotKvsApiImpl.KvsError.KVS_NOT_FOUND.getCode()) {
                            Log.e(TAG, "startSyncSchedule() | KVS data not found");
                        } else {
                            Log.e(TAG, "syncSchedulesAndTimerFromKVS() fail! message: " + ke.getMessage());
                        }
                    }
                }
            }).start();
        }
    }
}
