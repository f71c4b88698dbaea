/*
 * Turns incoming push messages about smart plugs into either in-app broadcasts or system
 * notifications. onCreate builds the management API and the device repository and reads the login
 * state once. onMessageReceived drops a message when the user is not logged in or it has no
 * messageId, checks foreground state on a background thread, then posts to the handler to look up
 * the cached device named by beingId. The lookup fills the shared fields mDevice, mDeviceName and
 * mDuration, which sendFirmwareUpdateNotification or sendNotification then read, so both depend on
 * the lookup having run first.
 */
package com.galdador.smartplug.notification;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.smartplug.R;
import com.galdador.smartplug.dashboard.DashboardActivity;
import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.data.DeviceRepository;
import com.galdador.smartplug.data.DeviceRepositoryImpl;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.Iterator;
import java.util.List;

/**
 * Service used to receive GCM messages.
 */
public class DeviceGcmListenerService extends GcmListenerService {
    private static final String TAG = DeviceGcmListenerService.class.getSimpleName();
    /**
     * Action for both kinds of broadcast: the firmware result carries the being id, result, title
     * and message extras, while the dashboard update carries only the message extra.
     */
    public static final String BROADCAST_NOTIFICATION = "com.galdador.smartplug.BROADCAST_NOTIFICATION";
    public static final String EXTRA_NOTIFICATION_TITLE = "com.galdador.smartplug.EXTRA_NOTIFICATION_TITLE";
    public static final String EXTRA_NOTIFICATION_MSG = "com.galdador.smartplug.EXTRA_NOTIFICATION_MSG";
    public static final String EXTRA_FIRMWARE_UPDATE_RESULT = "com.galdador.smartplug.EXTRA_FIRMWARE_UPDATE_RESULT";
    public static final String EXTRA_FIRMWARE_UPDATE_BEINGID = "com.galdador.smartplug.EXTRA_FIRMWARE_UPDATE_BEINGID";

    /**
     * Set from the cached device whose beingId matches the latest message and cleared for each
     * message, so a message with no matching device keeps none of the previous device's values.
     */
    private String mDeviceName = null;
    private String mDeviceBeingId = null;
    /**
     * Value of the result field that counts as a successful firmware update; any other value,
     * including a missing one, is treated as failure.
     */
    public static final String FIRMWARE_UPDATE_SUCCESS = "0";
    /**
     * Copied from the matched device's notificationMaxDuration and passed as the second format
     * argument of the power-on-duration string; reset to 0 before each lookup.
     */
    private int mDuration = 0;
    /**
     * Assigned only in onCreate; if that check throws it stays false, and every message is then
     * ignored.
     */
    private boolean mIsLogin = false;

    /**
     * Created when the service is constructed, which Android does on the main thread, so posted
     * runnables run on the main looper.
     */
    private Handler mHandler =  new Handler();

    private AopIotBeingManagementApi mBeingMgr = null;

    private DeviceRepository mDeviceRepository = null;

    private DeviceInfo mDevice = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The repository is given this same API instance, so both exist before any message
        // arrives.
        mBeingMgr = new AopIotBeingManagementApiImpl(getApplicationContext());
        mDeviceRepository = new DeviceRepositoryImpl(getApplicationContext(), mBeingMgr);
        try {
            mIsLogin = mBeingMgr.aopIotIsUserLoggedIn();
        } catch (BeingManagementException e) {
            e.printStackTrace();
        }
    }
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(final String from, final Bundle data) {
        Log.d(TAG, "From: " + from);
        if(!mIsLogin) return;

        final String messageId;
        // A missing messageId becomes the empty string, so the single isEmpty check below rejects
        // both absent and empty ids.
        if(data.containsKey("messageId")) {
            messageId = data.getString("messageId");
        } else
            messageId = "";

        if(TextUtils.isEmpty(messageId)){
            Log.e(TAG, "message id empty, abort!");
            return;
        }

        // The ActivityManager query runs off the main thread; its result is captured in a final
        // local and read later inside the posted runnable.
        new Thread(){
            @Override
            public void run() {
                final boolean isAppRunning = checkAppIsForeground();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each value is read with getString, so values that are not strings log as
                        // null; the dump is used only for logging.
                        StringBuilder msgData = new StringBuilder();
                        for (String key : data.keySet()) {
                            Object value = data.getString(key);
                            msgData.append(key + ": " + value + "\n");
                        }
                        Log.i(TAG, "received data: "+msgData.toString());

                        // Without a non-null beingId nothing further happens: no lookup, no
                        // broadcast and no notification.
                        if(data.containsKey("beingId")) {
                            mDeviceBeingId = data.getString("beingId");

                            if(mDeviceBeingId != null) {
                                mDeviceRepository.getCachedDevices(new DeviceRepository
                                        .LoadCachedDeviceCallback() {
                                    @Override
                                    public void onCachedDevicesLoaded
                                            (List<DeviceInfo> devices) {
                                        mDevice = null;
                                        mDeviceName = null;
                                        mDuration = 0;
                                        if(devices != null) {
                                            for(DeviceInfo deviceInfo : devices) {
                                                // The first device with an equal beingId wins; each
                                                // cached deviceBeingId must be non-null or equals
                                                // would throw.
                                                if(deviceInfo.deviceBeingId.equals(mDeviceBeingId)) {
                                                    mDeviceName = deviceInfo.displayName;
                                                    mDuration = deviceInfo.notificationMaxDuration;
                                                    mDevice = deviceInfo;
                                                    break;
                                                }
                                            }
                                        }

                                        // The messageId is known to be non-empty here because
                                        // empty ids returned early; for example an id such as
                                        // fwUpdate_x takes the firmware path, and any other id
                                        // takes the notification path.
                                        if(data.getString("messageId").startsWith("fwUpdate_")) {
                                            sendFirmwareUpdateNotification(data);
                                        } else {
                                            //send notification to user
                                            sendNotification(isAppRunning,
                                                    getApplicationContext(),
                                                    data);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }.start();

    }

    /**
     * Returns true only when a process with IMPORTANCE_FOREGROUND has a name equal to this package
     * name; a null process list or only other process names give false.
     */
    private boolean checkAppIsForeground() {
        boolean isInForground = false;
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        if (procInfos != null)
        {
            final String packageName = this.getPackageName();
            for (final ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (appProcess.processName.equals(packageName)) {
                        Log.i(TAG, packageName + "is in foreground");
                        isInForground = true;
                        break;
                    }
                }
            }
        }
        return isInForground;
    }

    /**
     * Always reports through a broadcast, never a system notification, whatever the foreground
     * state; for example result "0" gives the success title and text, while a null or any other
     * result gives the failure ones.
     */
    private void sendFirmwareUpdateNotification(Bundle data) {
        String result = data.getString("result");
        Log.i(TAG, "device: "+mDeviceName+", update firmware result: "+result);
        Intent intent = new Intent(BROADCAST_NOTIFICATION);
        intent.putExtra(EXTRA_FIRMWARE_UPDATE_BEINGID, mDeviceBeingId);
        intent.putExtra(EXTRA_FIRMWARE_UPDATE_RESULT, result);
        String title;
        String msg;
        String deviceName = mDeviceName;
        // Falls back to the app name when no device matched or its name is empty, so the message
        // text always has a name to format.
        if(TextUtils.isEmpty(mDeviceName)) {
            deviceName = getString(R.string.app_name);
        }
        // When a device matched, the updating flag is cleared for both outcomes, and the device is
        // saved before the broadcast goes out.
        if(mDevice != null) mDevice.isFirmwareUpdating = false;
        if(result != null && result.equals(DeviceGcmListenerService.FIRMWARE_UPDATE_SUCCESS)) {
            title = getString(R.string.update_firmware_success);
            msg = getString(R.string.update_firmware_success_description, deviceName);
            // Only success clears the pending-update status; on failure newFirmwareStatus keeps
            // whatever value it had.
            if(mDevice != null) mDevice.newFirmwareStatus = DeviceInfo.FIRMWARE_STATUS_NO_UPDATE;
        } else {
            title = getString(R.string.update_firmware_fail);
            msg = getString(R.string.update_firmware_fail_description, deviceName);
        }
        if(mDevice != null) mDeviceRepository.updateDeviceFromDb(mDevice);
        intent.putExtra(EXTRA_NOTIFICATION_TITLE, title);
        intent.putExtra(EXTRA_NOTIFICATION_MSG, msg);
        sendBroadcast(intent);
    }

    /**
     * The text comes from a string resource named by the lowercased bodyLocKey, formatted with the
     * device name, plus mDuration for the power-on-duration string; the title is always the app
     * name.
     */
    private void sendNotification(boolean isAppRunning, Context context, Bundle data) {
        String title = context.getString(R.string.app_name);
        String msg = "";
        // Lowercasing lets a key match the resource name whatever its case; a missing key becomes
        // "", which getStringResourceId maps to 0.
        String bodyKey = data.getString("bodyLocKey", "").toLowerCase();
        int bodyId = getStringResourceId(context, bodyKey);
        if (bodyId == 0 || mDeviceName == null) {
            //unrecognized bodyLocKey or unknown device, message stays empty
            Log.e(TAG, "Message received, bodyId = "+bodyId+" , device name "+mDeviceName);
        } else {
            if(bodyId == R.string.string_power_on_duration) {
                msg = context.getString(bodyId, mDeviceName, mDuration);
            } else {
                msg = context.getString(bodyId, mDeviceName);
            }
        }

        // Only these three dashboard messages are broadcast, and only while the app is in the
        // foreground; every other case, including these three in the background, becomes a system
        // notification.
        if(isAppRunning && (bodyId == R.string.string_power_on_duration
                || bodyId == R.string.string_device_is_about_to_overload
                || bodyId == R.string.string_overload_to_turned_off)) {
            //send notification to update dashboard UI
            Intent intent = new Intent(BROADCAST_NOTIFICATION);
            intent.putExtra(EXTRA_NOTIFICATION_MSG, msg);
            sendBroadcast(intent);
        } else {
            Intent intent = new Intent(context, DashboardActivity.class);
            // CLEAR_TOP brings an existing dashboard forward and closes activities above it
            // instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NotificationManager mNotifyManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
            // PendingIntent whose extras are replaced each time.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder textNotificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.img_notification)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(msg))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            // The id adds the beingId hash to the resource id, so the same message for the same
            // device replaces the earlier notification while other messages or devices get their
            // own; beingId is non-null here because this path runs only when it is.
            mNotifyManager.notify(data.getString("beingId").hashCode() + bodyId, textNotificationBuilder.build());
        }
    }

    /**
     * Returns 0 for a null or empty name, a name with no matching string resource, or when the
     * lookup throws; sendNotification treats 0 as "no message".
     */
    private int getStringResourceId(Context context, String aString)
    {
        int resource = 0;
        if ((aString != null) && (aString.length() > 0)) {
            try {
                Resources res = context.getResources();
                String pkgName = context.getPackageName();
                resource = res.getIdentifier(aString, "string", pkgName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resource;
    }
}
