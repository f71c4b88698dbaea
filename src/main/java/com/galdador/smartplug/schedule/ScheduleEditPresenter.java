/*
 * Saves or deletes one schedule for a device and keeps a local repository, the cloud KVS store and
 * the device itself in step. Each action first checks connectivity and shows a progress dialog. It
 * then pulls the current schedule list and timer from KVS on a worker thread into the repository
 * and applies the change locally. Next it reads back the full list plus timer, sends a command
 * built from them over MQTT, and writes the list back to KVS. The shared mRemoteFailed flag,
 * cleared before these two remote steps and set by either on failure, decides whether the view
 * gets a failure dialog or the success result.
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

public class ScheduleEditPresenter implements ScheduleEditContract.ActionsListener {
    private final String TAG = ScheduleEditPresenter.class.getSimpleName();
    /**
     * Used for the connectivity service and cast to Activity to post view updates, so it must be
     * an Activity or every result callback throws ClassCastException.
     */
    private Context mContext;
    private AopIotKvsApi mAopIotKvsApi;
    private AopIotRcmdNGApiHelper mCmdApiHelper;
    private ScheduleTimerRepository mScheduleTimerRepository;
    private ScheduleTimerUtil mScheduleTimerUtil;
    private ScheduleEditContract.View mView;
    /**
     * volatile makes writes from the worker thread that runs the remote steps visible to later
     * reads on other threads.
     */
    private volatile boolean mRemoteFailed;

    public ScheduleEditPresenter(Context context, AopIotKvsApi kvsApi,
                                 AopIotRcmdNGApiHelper cmdApiHelper,
                                 ScheduleTimerRepository schedTimerRepo,
                                 ScheduleTimerUtil scheduleTimerUtil,
                                 ScheduleEditContract.View view) {
        mContext = context;
        mAopIotKvsApi = kvsApi;
        mCmdApiHelper = cmdApiHelper;
        mScheduleTimerRepository = schedTimerRepo;
        mScheduleTimerUtil = scheduleTimerUtil;
        mView = view;
    }

    /**
     * A network that is only connecting still counts as alive, so a request may pass this check
     * and still fail later through sendFailResult.
     */
    private boolean isNetworkAlive(){
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    private interface KvsListener{
        void onSyncDone();
    }

    /**
     * Runs on a new thread, and the listener is called on that thread, not the UI thread. A
     * missing schedule list or any timer failure is only logged and does not stop the callback. In
     * that case callers go on with whatever the repository already holds. Any other schedule list
     * failure is reported to the view and the callback is not called.
     */
    private void syncScheduleAndTimerFromKVS(final String deviceId, final TimeZone timeZone,
                                             final KvsListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The schedule list is stored under the key "schedule_list" per device id; a
                    // null or empty reply leaves the repository as it was.
                    String schedulesJSON = mAopIotKvsApi.aopIotCloudGetData("schedule_list", deviceId);
                    if(!TextUtils.isEmpty(schedulesJSON)){
                        ArrayList<ScheduleInfo> list = mScheduleTimerUtil.parseScheduleResp(deviceId, timeZone, schedulesJSON);
                        mScheduleTimerRepository.refreshScheduleList(deviceId, list);
                    }
                } catch (KvsException e) {
                    if (e.getErrorCode() == AopIotKvsApiImpl.KvsError.KVS_NOT_FOUND.getCode()) {
                        Log.e(TAG, "startSyncSchedule() | KVS data not found");
                    } else {
                        Log.e(TAG, "syncSchedulesAndTimerFromKVS() fail! message: " + e.getMessage());
                        // Returning here skips the timer fetch and the listener, so set or delete
                        // never goes ahead; the progress dialog is dismissed by sendFailResult.
                        sendFailResult();
                        return;
                    }
                }

                // This fetch has its own try block, so a missing schedule list does not skip the
                // timer.
                try {
                    String timerJSON = mAopIotKvsApi.aopIotCloudGetData("timer", deviceId);
                    if(!TextUtils.isEmpty(timerJSON)){
                        TimerInfo info = mScheduleTimerUtil.parseTimerResp(deviceId, timeZone, timerJSON);
                        mScheduleTimerRepository.refreshTimerInfo(deviceId, info);
                    }
                } catch (KvsException e) {
                    if (e.getErrorCode() == AopIotKvsApiImpl.KvsError.KVS_NOT_FOUND.getCode()) {
                        Log.e(TAG, "startSyncTimer() | KVS data not found");
                    } else {
                        Log.e(TAG, "syncSchedulesAndTimerFromKVS() fail! message: " + e.getMessage());
                    }
                }

                // A null listener still runs the sync and refreshes the repository, with nothing
                // to call when it finishes.
                if(listener!=null){
                    listener.onSyncDone();
                }
            }
        }).start();
    }

    /**
     * A null command sends nothing. MQTT failures are logged and flagged, so the caller reports
     * a failure to the view.
     */
    private void sendCommand(String deviceId, String cmd){
        if(cmd!=null){
            try {
                // Runs synchronously on the caller's thread and blocks it until the MQTT send
                // returns or throws.
                mCmdApiHelper.aopIotRcmdSend("SetPowerSchd", cmd, deviceId);
            } catch (MqttException e){
                e.printStackTrace();
                String errorMessage = "MQTT Client Error" + "\n\tReason:  " + e.getReasonCode() +
                        "\n\tMessage: " + e.getMessage() + "\n\tLocalMsg: " + e.getLocalizedMessage() +
                        "\n\tCause: " + e.getCause() + "\n\tException: " + e;
                Log.e(TAG, "sendCommandToDevice fail! message:"+errorMessage);
                mRemoteFailed = true;
            }
        }
    }

    /**
     * A null body writes nothing. KVS failures are logged and flagged, so the caller reports a
     * failure to the user.
     */
    private void saveScheduleToKVS(String deviceId, String requestBody) {
        if(requestBody!=null){
            try {
                mAopIotKvsApi.aopIotCloudPutData("schedule_list", requestBody, deviceId);
            } catch (KvsException e) {
                if (e.getErrorCode() == AopIotKvsApiImpl.KvsError.KVS_NOT_FOUND.getCode()) {
                    Log.e(TAG, "storeSchedulesAndTimerToKVS() | KVS data not found");
                } else {
                    Log.e(TAG, "storeSchedulesAndTimerToKVS() fail! message: " + e.getMessage());
                }
                // Unlike the read path in the sync, a not-found error here also counts as a
                // failure, because any write that does not succeed sets the flag.
                mRemoteFailed = true;
            }
        }
    }

    /**
     * Posts to the UI thread; a conflict shows the conflict toast in place of the activated one,
     * and both cases then return to the list page with the saved schedule.
     */
    private void sendSetResult(final boolean isConflict, final ScheduleInfo info){
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mView.dismissProgressDialog();
                if(isConflict){
                    mView.showConflictToast();
                }else{
                    mView.showActivatedToast(info);
                }
                mView.showScheduleListPage(info);
            }
        });
    }

    /**
     * Passes null to the list page because no schedule remains to show after a delete.
     */
    private void sendDeleteResult(){
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mView.dismissProgressDialog();
                mView.showDeleteToast();
                mView.showScheduleListPage(null);
            }
        });
    }

    /**
     * Any remote failure, whether from KVS or MQTT, ends in the same no-network dialog after the
     * progress dialog is dismissed.
     */
    private void sendFailResult(){
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mView.dismissProgressDialog();
                mView.showNoNetworkDialog();
            }
        });
    }

    @Override
    public void setSchedule(int id, final String deviceId,
                                   long selectStartTime, long selectEndTime,
                                   final TimeZone deviceTimeZone,
                                   String repeat, boolean operation) {
        // When offline, the dialog is shown at once and no progress dialog or background work
        // starts.
        if(!isNetworkAlive()){
            mView.showNoNetworkDialog();
        }else{
            mView.showProgressDialog();
            // Built on the calling thread before the sync, so it reflects only the user's choices
            // and not the synced data.
            final ScheduleInfo targetInfo = mScheduleTimerUtil.generateScheduleInfo(id, deviceId, selectStartTime, selectEndTime, repeat, operation);
            syncScheduleAndTimerFromKVS(deviceId, deviceTimeZone, new KvsListener() {
                @Override
                public void onSyncDone() {
                    mScheduleTimerRepository.getScheduleList(deviceId, new ScheduleTimerRepository.ScheduleListListener() {
                        @Override
                        public void getList(final ArrayList<ScheduleInfo> list) {
                            mScheduleTimerUtil.checkContain(targetInfo, list);
                            // A schedule that conflicts is still saved, but in the disabled state.
                            final boolean isConflict = mScheduleTimerUtil.checkConflict(targetInfo, list);
                            if (isConflict) {
                                targetInfo.setEnableState(ScheduleInfo.VALUE_STATE_DISABLE);
                            }

                            // An id of -1 inserts a new row; any other id updates the existing
                            // schedule with that id.
                            if(targetInfo.getId()==-1) {
                                mScheduleTimerRepository.insertSchedule(targetInfo);
                            }else {
                                mScheduleTimerRepository.updateSchedule(targetInfo);
                            }

                            // The list is read again after the write so that the command and
                            // request body cover the whole current list, including this change,
                            // together with the timer.
                            mScheduleTimerRepository.getScheduleListAndTimer(deviceId, new ScheduleTimerRepository.ScheuldTimerListener() {
                                @Override
                                public void getAll(ArrayList<ScheduleInfo> list, TimerInfo timerInfo) {
                                    // Cleared at the start of each run so a failure from an
                                    // earlier operation does not leak into this result.
                                    mRemoteFailed = false;
                                    // For a conflicting schedule no device command is sent; only
                                    // the KVS list is rewritten, so the disabled entry is still
                                    // stored.
                                    if(!isConflict) {
                                        String cmd = mScheduleTimerUtil.generateRemoteCommand(list, timerInfo, deviceTimeZone);
                                        sendCommand(deviceId, cmd);
                                    }
                                    String requestBody = mScheduleTimerUtil.generateScheduleRequestBody(list, deviceTimeZone);
                                    saveScheduleToKVS(deviceId, requestBody);
                                    // Both remote steps always run, so KVS can be updated even
                                    // when the command failed; either failure alone selects the
                                    // failure path.
                                    if (mRemoteFailed) {
                                        sendFailResult();
                                    } else {
                                        sendSetResult(isConflict, targetInfo);
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @Override
    public void deleteSchedule(final String deviceId, final ScheduleInfo info, final TimeZone deviceTimeZone){
        // A null info does nothing at all when online: no dialog, no sync and no callback.
        if(!isNetworkAlive()){
            mView.showNoNetworkDialog();
        }else {
            if (info != null) {
                mView.showProgressDialog();
                // The sync reads data for info's own device id, while the rebuilt list, the
                // command and the store below use the deviceId argument.
                syncScheduleAndTimerFromKVS(info.getDevId(), deviceTimeZone, new KvsListener() {
                    @Override
                    public void onSyncDone() {
                        // The delete runs after the sync has refreshed the repository, so the list
                        // sent out is the synced list without this entry.
                        mScheduleTimerRepository.deleteSchedule(info);
                        mScheduleTimerRepository.getScheduleListAndTimer(deviceId, new ScheduleTimerRepository.ScheuldTimerListener() {
                            @Override
                            public void getAll(ArrayList<ScheduleInfo> list, TimerInfo timerInfo) {
                                mRemoteFailed = false;
                                // Unlike setSchedule, a delete always sends the rebuilt command to
                                // the device.
                                String cmd = mScheduleTimerUtil.generateRemoteCommand(list, timerInfo, deviceTimeZone);
                                sendCommand(deviceId, cmd);
                                String requestBody = mScheduleTimerUtil.generateScheduleRequestBody(list, deviceTimeZone);
                                saveScheduleToKVS(deviceId, requestBody);
                                if (mRemoteFailed) {
                                    sendFailResult();
                                } else {
                                    sendDeleteResult();
                                }
                            }
                        });
                    }
                });
            }
        }
    }
}
