/*
 * Drives the countdown page's timer changes against a cloud key-value store (KVS) and the device.
 * Reads fetch the "timer" entry from KVS on a new thread, parse it with the util and refresh the
 * local repository; writes also fetch "schedule_list" first. Pause, resume and reset then
 * overwrite the local timer and build one remote command from all schedules plus the timer. That
 * command is sent to the device, the timer is saved back to KVS, and finally the progress dialog
 * is hidden and the view redrawn on the UI thread. The context must be an Activity, because
 * results are posted through runOnUiThread.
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

/**
 * Presenter for timer countdown page
 */
public class TimerCountdownPresenter implements TimerCountdownContract.ActionsListener {

    private final String TAG = TimerCountdownPresenter.class.getSimpleName();
    private Context mContext;
    private TimerCountdownContract.View mView;

    private AopIotKvsApi mAopIotKvsApi;
    private AopIotRcmdNGApiHelper mCmdApiHelper;
    private ScheduleTimerRepository mScheduleTimerRepository;
    private ScheduleTimerUtil mScheduleTimerUtil;

    public TimerCountdownPresenter(Context context, AopIotKvsApi aopIotKvsApi, AopIotRcmdNGApiHelper cmdApiHelper,
                                   ScheduleTimerRepository scheduleTimerRepo, ScheduleTimerUtil scheduleTimerUtil,
                                   TimerCountdownContract.View timerView) {
        mContext = context;
        mAopIotKvsApi = aopIotKvsApi;
        mCmdApiHelper = cmdApiHelper;
        mScheduleTimerRepository = scheduleTimerRepo;
        mScheduleTimerUtil = scheduleTimerUtil;
        mView = timerView;
    }

    /**
     * Callback from sync KVS operation
     */
    private interface KvsListener {
        void onSyncDone();
    }

    @Override
    public void syncTimerFromKVS(final String deviceId, final TimeZone deviceTimeZone) {
        // With no network the sync is skipped silently; unlike the write actions, no dialog is
        // shown.
        if(!isNetworkAlive()) return;
        // The KVS request blocks, so it runs on its own thread, and the view update is posted back
        // to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String respStr = mAopIotKvsApi.aopIotCloudGetData("timer", deviceId);
                    // An empty response leaves the stored timer untouched, and the view is not
                    // updated.
                    if(!TextUtils.isEmpty(respStr)) {
                        TimerInfo timerInfo = mScheduleTimerUtil.parseTimerResp(deviceId, deviceTimeZone, respStr);
                        mScheduleTimerRepository.refreshTimerInfo(deviceId, timerInfo);
                        // The timer is read back from the repository instead of using timerInfo
                        // directly, so the view shows what the repository holds after the refresh.
                        mScheduleTimerRepository.getTimerInfo(deviceId, new ScheduleTimerRepository.TimerInfoListener() {
                            @Override
                            public void getInfo(final TimerInfo info) {
                                ((Activity)mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mView.updateTimer(info);
                                    }
                                });
                            }
                        });
                    }

                } catch (KvsException e) {
                    //handle data not found exception while there are no any saved Timer data
                    if(e.getErrorCode() == AopIotKvsApiImpl.KvsError.KVS_NOT_FOUND.getCode()){
                        // A missing entry only means no timer was ever saved; both this and other
                        // errors are just logged, and the view keeps its current state.
                        Log.e(TAG,"startSyncTimer() | KVS data not found");
                    }
                    else {
                        Log.e(TAG, "syncSchedulesAndTimerFromKVS() fail! message: " + e.getMessage());
                    }
                }
            }
        }).start();

    }

    /**
     * To request the network status before making any network traffic
     *
     * @return true if network is available, otherwise false.
     */
    private boolean isNetworkAlive() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // isConnectedOrConnecting also counts a connection that is still being set up as alive.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Set timer entry and execute the action
     *
     * @param targetInfo     new timer entry to set
     * @param deviceTimeZone device timezone for saving the timer to KVS
     */
    private void setTimer(final String deviceId, final TimerInfo targetInfo, final TimeZone deviceTimeZone) {
        // The remote copy is pulled first, so the command built below carries the latest schedules
        // from KVS and not only those cached on the phone.
        syncScheduleAndTimerFromKVS(deviceId, deviceTimeZone, new KvsListener() {
            // This runs after the sync has written the KVS timer into the repository, so the
            // refresh below overwrites that copy with the requested timer before the command is
            // built.
            @Override
            public void onSyncDone() {
                //Update local timer info
                mScheduleTimerRepository.refreshTimerInfo(deviceId, targetInfo);

                //Get latest schedule and timer
                mScheduleTimerRepository.getScheduleListAndTimer(deviceId, new ScheduleTimerRepository.ScheuldTimerListener() {
                    @Override
                    public void getAll(ArrayList<ScheduleInfo> scheduleInfos, TimerInfo timerInfo) {
                        //Send command to device
                        String commandStr = mScheduleTimerUtil.generateRemoteCommand(scheduleInfos, timerInfo, deviceTimeZone);
                        // A null command is skipped inside sendCommand, and a send failure is only
                        // logged, so saving to KVS and closing the dialog still happen.
                        sendCommand(deviceId, commandStr);

                        //Update the timer to KVS
                        String timerStr = mScheduleTimerUtil.generateTimerRequestBody(timerInfo, deviceTimeZone);
                        // The saved body is built from timerInfo as read back from the repository,
                        // next to the same schedules used for the command.
                        saveTimerToKVS(deviceId, timerStr);

                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This runs even if the send or the save failed, since both only
                                // log their errors; the view is given targetInfo rather than the
                                // repository copy.
                                mView.dismissProgressDialog();
                                mView.updateTimer(targetInfo);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * To request the schedules and timer data from KVS.
     *
     * @param deviceId device ID
     * @param timeZone timezone for parsing the request string.
     * @param listener to handle the KVS synced call-back
     */
    private void syncScheduleAndTimerFromKVS(final String deviceId, final TimeZone timeZone, final KvsListener listener) {
        //Update schedules and timer from KVS
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Schedules and timer are fetched in separate try blocks, so a failure or missing
                // entry for one still lets the other be fetched.
                try {
                    String respStr = mAopIotKvsApi.aopIotCloudGetData("schedule_list", deviceId);
                    // An empty response keeps the cached schedule list as it is.
                    if(!TextUtils.isEmpty(respStr)) {
                        ArrayList<ScheduleInfo> scheduleInfoList = mScheduleTimerUtil.parseScheduleResp(deviceId, timeZone, respStr);
                        mScheduleTimerRepository.refreshScheduleList(deviceId, scheduleInfoList);
                    }
                } catch (KvsException e) {
                    //handle data not found exception while there are no any saved schedule data
                    if(e.getErrorCode() == AopIotKvsApiImpl.KvsError.KVS_NOT_FOUND.getCode()){
                        Log.e(TAG,"startSyncSchedule() | KVS data not found");
                    }
                    else {
                        Log.e(TAG, "syncSchedulesAndTimerFromKVS() fail! message: " + e.getMessage());
                    }
                }
                try {
                    String respStr = mAopIotKvsApi.aopIotCloudGetData("timer", deviceId);
                    if(!TextUtils.isEmpty(respStr)) {
                        TimerInfo timerInfo = mScheduleTimerUtil.parseTimerResp(deviceId, timeZone, respStr);
                        mScheduleTimerRepository.refreshTimerInfo(deviceId, timerInfo);
                    }

                } catch (KvsException e) {
                    //handle data not found exception while there are no any saved Timer data
                    if(e.getErrorCode() == AopIotKvsApiImpl.KvsError.KVS_NOT_FOUND.getCode()){
                        Log.e(TAG,"startSyncTimer() | KVS data not found");
                    }
                    else {
                        Log.e(TAG, "syncSchedulesAndTimerFromKVS() fail! message: " + e.getMessage());
                    }
                }

                // The listener fires after both fetches whatever their outcome, so setTimer
                // proceeds with whatever the repository already holds when KVS is unreachable.
                if (listener != null) {
                    listener.onSyncDone();
                }
            }
        }).start();
    }

    /**
     * Send the schedule and timer data to device
     *
     * @param deviceId   device ID
     * @param commandStr the command to send to device
     */
    private void sendCommand(String deviceId, String commandStr) {
        //send command to device
        if (commandStr != null) {
            try {
                // The combined schedule and timer command goes out as "SetPowerSchd". MQTT
                // failures are logged with their reason code and cause, not rethrown.
                mCmdApiHelper.aopIotRcmdSend("SetPowerSchd", commandStr, deviceId);
            } catch (MqttException e) {
                e.printStackTrace();
                //AopIotRcmd Error
                String errorString = "MQTT Client Error\n" +
                        "\tReason:  " + e.getReasonCode() + "\n" +
                        "\tMessage: " + e.getMessage() + "\n" +
                        "\tLocalMsg: " + e.getLocalizedMessage() + "\n" +
                        "\tCause: " + e.getCause() + "\n" +
                        "\tException: " + e;

                Log.e(TAG, "sendCommandToDevice" + " fail! message:" + errorString );
            }
        }
    }

    /**
     * To update the latest timer data to KVS
     *
     * @param deviceId   device ID
     * @param requestStr the-to-save request string for KVS
     */
    private void saveTimerToKVS(final String deviceId, String requestStr) {
        // A null body means nothing is written. Put errors, including not found, are only logged.
        if (requestStr != null) {
            //Save timer to KVS
            try {
                mAopIotKvsApi.aopIotCloudPutData("timer", requestStr, deviceId);
            } catch (KvsException e) {
                if(e.getErrorCode() == AopIotKvsApiImpl.KvsError.KVS_NOT_FOUND.getCode()){
                    Log.e(TAG,"storeSchedulesAndTimerToKVS() | KVS data not found");
                }
                else {
                    Log.e(TAG, "storeSchedulesAndTimerToKVS() fail! message: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void resumeTimer(final String deviceId, final TimerInfo today, final TimeZone deviceTimeZone) {
        // Unlike syncTimerFromKVS, a missing network is reported to the user and nothing is
        // changed.
        if (!isNetworkAlive()) {
            mView.showNoNetworkDialog();
        } else {
            mView.showProgressDialog();

            // Resume rebuilds the timer from its original time and the stored pause time, passing
            // the pause time in both time slots. No enable state is set here, so it is whatever
            // generateTimerInfo produces.
            TimerInfo targetInfo = mScheduleTimerUtil.generateTimerInfo(today.getDevId(), today.getOrigTime(),
                    today.getPauseTime(), today.getPauseTime(), deviceTimeZone, today.getOperation());
            setTimer(deviceId, targetInfo, deviceTimeZone);
        }
    }

    @Override
    public void pauseTimer(final String deviceId, final TimerInfo today, long currentTimeInMills, final TimeZone deviceTimeZone) {
        if (!isNetworkAlive()) {
            mView.showNoNetworkDialog();
        } else {
            mView.showProgressDialog();

            // The caller's current time goes into both time slots, in the places where resumeTimer
            // passes the stored pause time.
            TimerInfo targetInfo = mScheduleTimerUtil.generateTimerInfo(today.getDevId(), today.getOrigTime(),
                    currentTimeInMills, currentTimeInMills, deviceTimeZone, today.getOperation());
            targetInfo.setEnableState(TimerInfo.VALUE_STATE_PAUSE); //0: OFF, 1: ON, 2: Pause
            setTimer(deviceId, targetInfo, deviceTimeZone);
        }
    }

    @Override
    public void resetTimer(final String deviceId, final TimerInfo today, final TimeZone deviceTimeZone) {
        if (!isNetworkAlive()) {
            mView.showNoNetworkDialog();
        } else {
            mView.showProgressDialog();

            // The passed TimerInfo is changed in place, so the caller's object is already disabled
            // before the write finishes.
            today.setEnableState(TimerInfo.VALUE_STATE_DISABLE); //0: OFF, 1: ON, 2: Pause
            setTimer(deviceId, today, deviceTimeZone);
        }
    }

    @Override
    public void disableTimer(String deviceId, TimerInfo today) {
        // This works on local data only: there is no network check, no command to the device and
        // no KVS write, and the view updates at once on the calling thread.
        today.setEnableState(TimerInfo.VALUE_STATE_DISABLE); //0: OFF, 1: ON, 2: Pause
        mScheduleTimerRepository.refreshTimerInfo(deviceId, today);
        mView.updateTimer(today);
    }
}
