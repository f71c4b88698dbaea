/*
 * Drives the timer edit screen. It reads the current timer from the repository for display and
 * refreshes it from the cloud key-value store (KVS). startTimer syncs schedules and timer from
 * KVS, replaces the stored timer, sends one SetPowerSchd command built from all schedules plus the
 * timer, then writes the timer back to KVS. Network and KVS work runs on freshly started threads,
 * and view updates are posted through runOnUiThread on the Context, which must therefore be an
 * Activity. mSendFailed carries sendCommand's outcome back to the callback that called it.
 */
package com.galdador.smartplug.timer;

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

public class TimerEditPresenter implements TimerEditContract.ActionsListener{
    private final String TAG = TimerEditPresenter.class.getSimpleName();
    private Context mContext;
    private AopIotKvsApi mAopIotKvsApi;
    private AopIotRcmdNGApiHelper mCmdApiHelper;
    private ScheduleTimerRepository mScheduleTimerRepository;
    private ScheduleTimerUtil mScheduleTimerUtil;
    private TimerEditContract.View mView;
    /**
     * Written by sendCommand and read immediately afterwards in the same startTimer callback.
     */
    private boolean mSendFailed;

    public TimerEditPresenter(Context context, AopIotKvsApi kvsApi, AopIotRcmdNGApiHelper cmdApiHelper, ScheduleTimerRepository schedTimerRepo, ScheduleTimerUtil scheduleTimerUtil, TimerEditContract.View view) {
        mContext = context;
        mAopIotKvsApi = kvsApi;
        mCmdApiHelper = cmdApiHelper;
        mScheduleTimerRepository = schedTimerRepo;
        mScheduleTimerUtil = scheduleTimerUtil;
        mView = view;
    }

    /**
     * Returns false when there is no active network at all; a network that is still connecting
     * counts as alive.
     */
    private boolean isNetworkAlive() {
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null) && (activeNetwork.isConnectedOrConnecting());
    }

    /**
     * Callback invoked after {@link #syncScheduleAndTimerFromKVS(String, TimeZone, KvsListener)} is done
     */
    private interface KvsListener {

        /**
         * Invoked on the sync thread rather than the UI thread, after both KVS reads have finished
         * or failed.
         */
        void onSyncDone();
    }

    /**
     * The two reads are independent. A KVS error or an empty reply for the schedule list leaves
     * the repository's list unchanged but does not stop the timer read. The listener still runs
     * after either fails.
     */
    private void syncScheduleAndTimerFromKVS(final String deviceId, final TimeZone timeZone, final KvsListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String schedulesJSON = mAopIotKvsApi.aopIotCloudGetData("schedule_list", deviceId);

                    // A null or empty reply skips the refresh, so the repository keeps its
                    // previous schedule list.
                    if (!TextUtils.isEmpty(schedulesJSON)) {
                        ArrayList<ScheduleInfo> list = mScheduleTimerUtil.parseScheduleResp(deviceId, timeZone,
                                schedulesJSON);
                        mScheduleTimerRepository.refreshScheduleList(deviceId, list);
                    }
                } catch (KvsException e) {
                    // The not-found code only changes the log message; either way the exception is
                    // swallowed.
                    if (e.getErrorCode() == AopIotKvsApiImpl.KvsError.KVS_NOT_FOUND.getCode())
                        Log.e(TAG, "startSyncSchedule() | KVS data not found");
                    else
                        Log.e(TAG, "syncSchedulesAndTimerFromKVS() fail! message: " + e.getMessage());
                }

                try {
                    String timerJSON = mAopIotKvsApi.aopIotCloudGetData("timer", deviceId);

                    if (!TextUtils.isEmpty(timerJSON)) {
                        TimerInfo info = mScheduleTimerUtil.parseTimerResp(deviceId, timeZone, timerJSON);
                        mScheduleTimerRepository.refreshTimerInfo(deviceId, info);
                    }
                } catch (KvsException e) {
                    if (e.getErrorCode() == AopIotKvsApiImpl.KvsError.KVS_NOT_FOUND.getCode())
                        Log.e(TAG, "startSyncTimer() | KVS data not found");
                    else
                        Log.e(TAG, "syncSchedulesAndTimerFromKVS() fail! message: " + e.getMessage());
                }
                // A null listener is allowed and simply means no follow-up step.
                if (listener != null)
                    listener.onSyncDone();
            }
        }).start();

    }

    /**
     * A null cmd sends nothing. An MQTT failure is logged and recorded in mSendFailed.
     */
    private void sendCommand(String deviceId, String cmd) {
        // Reset first so a failure from an earlier call is not reported again; a null cmd leaves
        // it false.
        mSendFailed = false;
        if (cmd != null) {
            try {
                // The returned send result is ignored; only an MqttException marks the send as
                // failed.
                mCmdApiHelper.aopIotRcmdSend("SetPowerSchd", cmd, deviceId);
            } catch (MqttException e) {
                e.printStackTrace();
                String errorMessage = "MQTT Client Error\n" + "\tReason:  " + e.getReasonCode() + "\n" + "\tMessage: "
                        + e.getMessage() + "\n" + "\tLocalMsg: " + e.getLocalizedMessage() + "\n" + "\tCause: "
                        + e.getCause() + "\n" + "\tException: " + e;
                Log.e(TAG, "sendCommandToDevice fail! message:" + errorMessage);
                mSendFailed = true;
            }
        }
    }

    /**
     * A null body skips the write. KVS errors are only logged, so the caller cannot tell whether
     * the write succeeded.
     */
    private void saveTimerToKVS(String deviceId, String requestBody) {
        if (requestBody != null) {
            try {
                mAopIotKvsApi.aopIotCloudPutData("timer", requestBody, deviceId);
            } catch (KvsException e) {
                if (e.getErrorCode() == AopIotKvsApiImpl.KvsError.KVS_NOT_FOUND.getCode())
                    Log.e(TAG, "storeSchedulesAndTimerToKVS() | KVS data not found");
                else
                    Log.e(TAG, "storeSchedulesAndTimerToKVS() fail! message: " + e.getMessage());
            }
        }
    }
    /**
     * Closes the progress dialog that startTimer opened and opens the countdown page for the given
     * timer, on the UI thread.
     */
    private void sendStartResult(final TimerInfo info) {
        ((Activity) mContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mView.dismissProgressDialog();
                mView.showCountdownPage(info);
            }
        });
    }
    @Override
    public void getTimerInfo(String deviceId) {

        // The repository callback's thread is not fixed here, so the view update is posted to the
        // UI thread.
        mScheduleTimerRepository.getTimerInfo(deviceId, new ScheduleTimerRepository.TimerInfoListener() {
            @Override
            public void getInfo(final TimerInfo info) {
                ((Activity) mContext).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mView.updateTimerView(info);
                    }
                });
            }
        });
    }

    @Override
    public void syncTimerFromKVS(final String deviceId, final TimeZone deviceTimeZone) {
        // When offline this does nothing and shows no dialog, unlike startTimer.
        if (isNetworkAlive()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        String timerJSON = mAopIotKvsApi.aopIotCloudGetData("timer", deviceId);

                        if (!TextUtils.isEmpty(timerJSON)) {
                            TimerInfo info = mScheduleTimerUtil.parseTimerResp(deviceId, deviceTimeZone, timerJSON);
                            mScheduleTimerRepository.refreshTimerInfo(deviceId, info);
                            // Re-reads through the repository so the view shows the stored copy;
                            // this is skipped when the reply is empty or the read fails.
                            getTimerInfo(deviceId);
                        }
                    } catch (KvsException e) {
                        if (e.getErrorCode() == AopIotKvsApiImpl.KvsError.KVS_NOT_FOUND.getCode())
                            Log.e(TAG, "startSyncTimer() | KVS data not found");
                        else
                            Log.e(TAG, "syncSchedulesAndTimerFromKVS() fail! message: " + e.getMessage());
                    }
                }
            }).start();
        }
    }

    @Override
    public void startTimer(final String deviceId, long selectTime, int operation, final TimeZone deviceTimeZone) {
        // The no-network dialog appears before any progress dialog is shown.
        if (!isNetworkAlive()) {
            mView.showNoNetworkDialog();
        } else {
            // Dismissed in sendStartResult once the chain has run, or when the command send fails.
            mView.showProgressDialog();

            // The same selectTime value is passed for all three time arguments.
            final TimerInfo targetInfo = mScheduleTimerUtil.generateTimerInfo(deviceId, selectTime, selectTime, selectTime, deviceTimeZone, operation);
            syncScheduleAndTimerFromKVS(deviceId, deviceTimeZone, new KvsListener() {

                @Override
                public void onSyncDone() {
                    // Runs after the sync, so the new timer overwrites whatever timer KVS
                    // returned, while the synced schedules are kept.
                    mScheduleTimerRepository.refreshTimerInfo(deviceId, targetInfo);
                    mScheduleTimerRepository.getScheduleListAndTimer(deviceId, new ScheduleTimerRepository.ScheuldTimerListener() {

                        @Override
                        public void getAll(ArrayList<ScheduleInfo> list, TimerInfo info) {
                            // A single command encodes every schedule together with the new timer,
                            // so the device receives its full power plan at once.
                            String cmd = mScheduleTimerUtil.generateRemoteCommand(list, info, deviceTimeZone);
                            sendCommand(deviceId, cmd);
                            // When the send fails, the dialog is closed, the no-network dialog is
                            // shown and the return skips the KVS write. The repository already
                            // holds targetInfo at this point.
                            if (mSendFailed) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mView.dismissProgressDialog();
                                        mView.showNoNetworkDialog();
                                    }
                                });
                                return;
                            }

                            // Built from the repository's timer, not targetInfo; a null body means
                            // nothing is written.
                            String requestBody = mScheduleTimerUtil.generateTimerRequestBody(info, deviceTimeZone);
                            saveTimerToKVS(deviceId, requestBody);

                            // Reached even if the KVS write failed, since that error is only
                            // logged. Shows targetInfo, not the repository copy.
                            sendStartResult(targetInfo);
                        }
                    });
                }
            });
        }
    }
}
