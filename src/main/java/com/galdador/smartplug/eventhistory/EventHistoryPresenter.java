/*
 * Loads the user's devices into the view, then builds a three-day history of power on/off commands
 * for those devices on a background thread and hands the view a newest-first list. loadDevices
 * passes unique display names plus the raw device list to the view. loadEventHistory starts a
 * LoadEventHistoryTask, which queries each device's command history and the user's family groups.
 * It turns each command into an EventHistory with an action, a user label and a formatted time,
 * and drops incomplete entries. An error from any remote call is stored in the task and, once the
 * task finishes, replaces the list with an error dialog.
 */
package com.galdador.smartplug.eventhistory;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;
import com.galdador.smartplug.R;
import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.data.DeviceRepository;
import com.galdador.smartplug.utils.FamilyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * listens to user actions from the UI, retrieves the data and updates
 * the UI as required.
 */
class EventHistoryPresenter implements EventHistoryContract.ActionsListener {

    private static final String TAG = EventHistoryPresenter.class.getSimpleName();
    /**
     * Digit count that getTimeStamp pads or cuts sent times to, the length of a millisecond epoch
     * value.
     */
    private static final int TIMESTAMP_LENGTH = 13;
    @NonNull
    private Context mContext = null;
    @NonNull
    private EventHistoryContract.View mView = null;
    @NonNull
    private DeviceRepository mDeviceRepository = null;
    @NonNull
    private AopIotBeingManagementApi mBeingMgr = null;

    /**
     * presenter constructor.
     *
     * @param context        context
     * @param view           view
     * @param deviceRepository device repository
     */
    EventHistoryPresenter(@NonNull Context context,
                          @NonNull DeviceRepository deviceRepository,
                          @NonNull EventHistoryContract.View view,
                          AopIotBeingManagementApi mgr) {
        mContext = context;
        mDeviceRepository = deviceRepository;
        mView = view;
        mBeingMgr = mgr;
    }

    @Override
    public void loadDevices() {
        // The dialog is hidden here only when no devices came back; otherwise it stays up, and
        // LoadEventHistoryTask.onPostExecute later hides it.
        mView.showProgressDialog(true);
        mDeviceRepository.getDevices(new DeviceRepository.LoadDeviceCallback() {
            @Override
            public void onDevicesLoaded(List<DeviceInfo> devices) {
                // Names are deduplicated in first-seen order, so two devices sharing a displayName
                // give one name while both remain in the device list passed on.
                List<String> deviceNames = new ArrayList<>();
                if (devices != null) {
                    for (DeviceInfo device : devices) {
                        String name = device.displayName;
                        if (!deviceNames.contains(name)) {
                            deviceNames.add(name);
                        }
                    }
                }
                //Add progress dialog condition
                if (devices == null || devices.size() == 0)
                    mView.showProgressDialog(false);
                // devices may be null here; deviceNames is then empty but never null.
                mView.setDevices(deviceNames, devices);
            }
        });
    }

    @Override
    public void loadEventHistory(String userBeingId, List<DeviceInfo> devices) {
        // Running on the thread pool lets this task run alongside other AsyncTasks instead of
        // queuing on the serial default executor; each call creates a fresh task with its own
        // results.
        new LoadEventHistoryTask(userBeingId, devices).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, (Void) null
        );
    }

    class LoadEventHistoryTask extends AsyncTask<Void, Void, String> {
        List<DeviceInfo> mDevices = null;
        List<EventHistory> mEventHistories = null;
        /**
         * Compared with each command's senderId to label the current user's own commands.
         */
        String mUserBeingId = "";
        /**
         * Holds only the last error seen; any error, even if other devices succeeded, makes
         * onPostExecute show it instead of the list.
         */
        String mErrorMessage = null;

        LoadEventHistoryTask(String userBeingId, List<DeviceInfo> devices) {
            mDevices = devices;
            mUserBeingId = userBeingId;
        }

        @Override
        protected String doInBackground(Void... params) {
            String groupId = null;

            mEventHistories = new ArrayList<>();
            Calendar cr = Calendar.getInstance();
            // The query window starts three days before now, sent in whole seconds, e.g.
            // 1700000000123 ms becomes "1700000000".
            cr.add(Calendar.DAY_OF_YEAR, -3);
            String startTime = String.valueOf(cr.getTimeInMillis()/1000);
            for (DeviceInfo device : mDevices) {
                AopIotBeingManagementApi.DeviceRcmdHistory rcmdHistory;
                AopIotBeingManagementApi.GetFamilyGroupsResponse response;
                try {
                    // If either call throws, this device is skipped entirely and the error is
                    // kept. The family group lookup is repeated for every device.
                    rcmdHistory = mBeingMgr.aopIotDeviceGetRcmdHistory(device.deviceBeingId, startTime, null, null, "forward");
                    response = mBeingMgr.aopIotCloudGetFamilyGroupsOfUser();
                } catch (BeingManagementException e) {
                    e.printStackTrace();
                    mErrorMessage = e.toString();
                    continue;
                }

                // Only the first group is used; if the list is empty, groupId keeps the value from
                // an earlier device, or null.
                if (response != null) {
                    if (response.groupList.size() > 0) {
                        groupId = response.groupList.get(0).groupId;
                    }
                }

                if (rcmdHistory != null && rcmdHistory.commands != null) {
                    for (AopIotBeingManagementApi.Command command : rcmdHistory.commands) {
                        EventHistory eventHistory = new EventHistory();

                        // An empty commandPayload marks a command carried out locally on the
                        // device, described only by its ack payload; otherwise it is a cloud
                        // command with a sender.
                        if (TextUtils.isEmpty(command.commandPayload)) {
                            eventHistory.action = parseLocalCommandActionName(command.commandAckPayload);
                            eventHistory.userName = parseLocalCommandUser(command.commandAckPayload,  device.displayName);
                        } else {
                            eventHistory.action = parseCommandActionName(command.commandPayload);
                            eventHistory.userName = parseCommandUserName(groupId, command.senderId);
                        }

                        eventHistory.deviceName = device.displayName;

                        long timestamp = getTimeStamp(command.sentTime);
                        eventHistory.timestamp = timestamp;
                        // Today gives "HH:mm" plus the today label, and a time that lands in today
                        // when shifted by one day gives the yesterday label. Anything older gets
                        // the full time and date.
                        if (DateUtils.isToday(timestamp)) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

                            eventHistory.dateTime = dateFormat.format(new Date(timestamp)) + " " +
                                    mContext.getString(R.string.today);

                        } else if (DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS)) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

                            eventHistory.dateTime = dateFormat.format(new Date(timestamp)) + " " +
                                    mContext.getString(R.string.yesterday);

                        } else {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm MMMM dd yyyy", Locale.getDefault());
                            eventHistory.dateTime = dateFormat.format(new Date(timestamp));
                        }

                        // Entries with an empty action, user or device name are dropped, e.g. an
                        // unknown command name or a sender not found in the family group.
                        if (!TextUtils.isEmpty(eventHistory.action) && !TextUtils.isEmpty(eventHistory.userName) && !TextUtils.isEmpty(eventHistory.deviceName)) {
                            mEventHistories.add(eventHistory);
                        }
                    }
                }
            }

            // newest first
            Collections.sort(mEventHistories, new Comparator<EventHistory>() {
                @Override
                public int compare(EventHistory o1, EventHistory o2) {
                    // Long.compareTo returns -1, 0 or 1, so negating it reverses the order to
                    // descending timestamps.
                    return -Long.valueOf(o1.timestamp).compareTo(Long.valueOf(o2.timestamp));
                }
            });
            // mErrorMessage is set when a history or family group lookup failed, so onPostExecute
            // shows it.
            return mErrorMessage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts.
            mView.showProgressDialog(true);
        }

        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);
            // Runs on the UI thread after doInBackground, receiving its mErrorMessage as error.
            mView.showProgressDialog(false);

            if (TextUtils.isEmpty(error)) {
                mView.setEventHistories(mEventHistories);
            } else {
                mView.showDialog(null, error);
            }
        }

        /**
         * Strips dots and normalizes to 13 digits. "1700000000.123" becomes 1700000000123
         * unchanged, "1700000000" is zero-padded to 1700000000000, and "1700000000.123456" is cut
         * to its first 13 digits. A null or empty value gives 0.
         */
        private long getTimeStamp(String timeStamp) {
            long l=0;
            if (!TextUtils.isEmpty(timeStamp)) {
                String timeTmp = timeStamp.replace(".", "");
                if (timeTmp.length() >= TIMESTAMP_LENGTH) {
                    l = Long.parseLong(timeTmp.substring(0, TIMESTAMP_LENGTH));
                } else {
                    do {
                        timeTmp = timeTmp + "0";
                    } while (timeTmp.length() < TIMESTAMP_LENGTH);

                    l = Long.parseLong(timeTmp);
                }
            }

            return l;
        }

        /**
         * Returns the you label for the current user. Otherwise it fetches the family group, one
         * remote call per command, and returns the matching member's display name. The result is
         * empty when there is no group or no match, and a failed fetch also records mErrorMessage.
         */
        private String parseCommandUserName(String groupId, String senderId) {
            String displayName = "";

            if (senderId.equals(mUserBeingId)) { // this is sender of user
                displayName = mContext.getString(R.string.you);
            } else if (!TextUtils.isEmpty(groupId)){
                try {
                    AopIotBeingManagementApi.FamilyGroup familyGroup = mBeingMgr.aopIotCloudGetFamilyGroup(groupId);
                    for (AopIotBeingManagementApi.FamilyGroupMember familyGroupMember : familyGroup.memberList) {
                        if (familyGroupMember.beingId.equals(senderId)) {
                            displayName = FamilyUtils.getDisplayName(familyGroupMember);
                            break;
                        }
                    }
                } catch (BeingManagementException e) {
                    e.printStackTrace();
                    mErrorMessage = e.toString();
                }
            }

            return displayName;
        }

        /**
         * Only a JSON payload named "SetPowerState" yields an action: args exactly "Outcome=on"
         * maps to on and any other args to off. Other names, or a missing key that makes getString
         * throw, leave the result empty so the entry is dropped.
         */
        private String parseCommandActionName(String commandPayload) {
            String actionName = "";

            try {
                JSONObject obj = new JSONObject(commandPayload);

                if (obj.getString("name").equals("SetPowerState")) { //Cloud
                    if (obj.getString("args").equals("Outcome=on")) {
                        actionName = mContext.getString(R.string.on);
                    } else {
                        actionName = mContext.getString(R.string.off);
                    }
                }else {
                    Log.i(TAG, "commandPayload = " + commandPayload);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return actionName;
        }

        /**
         * Both "localSetPowerState" and "trigger" must be present; a value of exactly "on" maps to
         * on and anything else to off. An empty or unparsable ack gives an empty action.
         */
        private String parseLocalCommandActionName(String commandAckPayload) {
            String actionName = "";

            if(!TextUtils.isEmpty(commandAckPayload)) {
                try {
                    JSONObject obj = new JSONObject(commandAckPayload);

                    if (obj.has("localSetPowerState")&&obj.has("trigger")){ //Local
                        if (obj.getString("localSetPowerState").equals("on")) {
                            actionName = mContext.getString(R.string.on);
                        } else {
                            actionName = mContext.getString(R.string.off);
                        }
                    }else {
                        Log.i(TAG, "commandAckPayload = " + commandAckPayload);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return actionName;
        }

        /**
         * Maps the trigger to a user label: "button" formats the device name into the manual
         * label, while "schedule" and "timer" use fixed labels. Any other trigger, a missing key
         * or bad JSON gives an empty name, so the entry is later dropped.
         */
        private String parseLocalCommandUser(String commandAckPayload, String deviceName) {
            String displayName = "";
            if (!TextUtils.isEmpty(commandAckPayload)) {
                try {
                    JSONObject obj = new JSONObject(commandAckPayload);

                    if (obj.has("trigger")){ //Local
                        if (obj.getString("trigger").equals("button")) {
                            displayName = mContext.getString(R.string.trigger_manually, deviceName);
                        }else if (obj.getString("trigger").equals("schedule")){
                            displayName = mContext.getString(R.string.trigger_schedule);
                        }else if (obj.getString("trigger").equals("timer")){
                            displayName = mContext.getString(R.string.trigger_timer);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return displayName;
        }
    }
}
