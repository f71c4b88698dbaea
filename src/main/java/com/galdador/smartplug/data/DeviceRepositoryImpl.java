/*
 * Implements DeviceRepository by running each cloud or cache operation as an AsyncTask on the
 * shared thread pool and handing its result to the caller's callback from onPostExecute, which
 * runs on the main thread. Cloud calls go through the shared AopIotBeingManagementApi, and cache
 * access goes through the ContentResolver on the device table URI built from CacheProvider. The
 * public cache helpers (addDeviceToDb, removeDeviceFromDb, updateDeviceFromDb, clearDeviceCache)
 * run synchronously on the calling thread, and UpdateDeviceDetailTask reuses them from a pool
 * thread to bring the cache in line after a cloud write. Family operations use only the first
 * group the cloud reports for the user.
 */
package com.galdador.smartplug.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;
import com.galdador.smartplug.utils.FamilyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Device repository impl, all data fetch from bOPEN cloud then local DB cache.
 *
 */

public class DeviceRepositoryImpl implements DeviceRepository {

    private static final String TAG = DeviceRepositoryImpl.class.getSimpleName();
    /**
     * Compared case-insensitively against each cloud device's model code in
     * getCloudDeviceInfoById, so "sp100" also matches; devices with any other model are dropped
     * from cloud results.
     */
    private static final String MODEL_CODE_SMART_PLUG = "SP100";

    /**
     * Used for the ContentResolver and for ConnectivityManager, and held for the repository's
     * whole lifetime.
     */
    private Context mContext;
    /**
     * Shared by every task, and since tasks run on the thread pool several of them may call it at
     * the same time.
     */
    private AopIotBeingManagementApi mBeingMgr;

    public DeviceRepositoryImpl(Context context, AopIotBeingManagementApi beingManager) {
        mContext = context;
        mBeingMgr = beingManager;
    }

    /**
     * Get cached devices in local DB.
     *
     * @param callback callback to return fetched device info list to UI
     */
    @Override
    public void getCachedDevices(@NonNull LoadCachedDeviceCallback callback) {
        GetCachedDevicesTask task = new GetCachedDevicesTask(callback);
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run in parallel with the
        // other repository tasks instead of queuing behind them on the default serial executor;
        // the (Void) null cast passes one null element to the Void varargs, which doInBackground
        // ignores.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Get devices form bOPEN cloud.
     *
     * @param callback callback to return fetched device info list to UI
     */
    @Override
    public void getDevices(@NonNull LoadDeviceCallback callback) {
        // The callback gets null if the cloud device list call itself fails, and a possibly
        // partial list if a later cloud call fails.
        GetDevicesTask task = new GetDevicesTask(callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Get device detail from local DB cache.
     *
     * @param deviceId device being Id
     * @param callback callback to return fetched device info to UI
     */
    @Override
    public void getDevice(@NonNull String deviceId, @NonNull GetDeviceCallback callback) {
        GetDeviceDetailTask task = new GetDeviceDetailTask(deviceId, callback);
        // The lookup reads only the local cache, so a device never stored by addDeviceToDb comes
        // back as null.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Temporary data, to get scene list of device.
     *
     * @param callback callback to return fetched scene list to UI
     */
    @Override
    public void getScenes(@NonNull LoadScenesCallback callback) {
        // The list is fixed, built on the calling thread, and the callback fires before this
        // method returns, with "+ New" always last.
        ArrayList<String> scenes = new ArrayList<>();
        scenes.add("Movie");
        scenes.add("Eco");
        scenes.add("KTV");
        scenes.add("+ New");
        callback.onScenesLoaded(scenes);
    }

    /**
     * Update device detail to bOPEN cloud.
     *
     * @param device   updated device info
     * @param callback callback to return updated result
     */
    @Override
    public void updateDevice(@NonNull DeviceInfo device, @NonNull UpdateDeviceCallback callback) {
        UpdateDeviceDetailTask task = new UpdateDeviceDetailTask(device, callback);
        // The task writes to the cloud first and then syncs the local cache, in that order.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Remove(un-provision) device.
     *
     * @param device   device to remove
     * @param callback callback to return remove result
     */
    @Override
    public void removeDevice(@NonNull DeviceInfo device, @NonNull RemoveDeviceCallback callback) {
        RemoveDeviceDetailTask task = new RemoveDeviceDetailTask(device, callback);
        // Only the cloud unprovision is done by the task; the cached row stays until
        // removeDeviceFromDb or clearDeviceCache removes it.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Update family devices attribute, one call per device.
     * @param options batch update options
     * @param devices family devices(device list at main screen)
     * @param callback callback to return update result(success item count)
     */
    @Override
    public void updateFamilyDevices(AopIotBeingManagementApi.UpdateGroupOptions options,
                                    ArrayList<DeviceInfo> devices,
                                    UpdateFamilyDevicesCallback callback) {
        UpdateFamilyDevicesTask task = new UpdateFamilyDevicesTask(options, devices, callback);
        // The callback receives the device count, 0 when nothing was attempted, or -1 on an
        // exception.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Delete all cached device info in DB.
     */
    @Override
    public void clearDeviceCache() {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI, CacheProvider.DeviceTable.TABLE_NAME);
        // Null selection and arguments delete every row in the device table, synchronously on the
        // calling thread.
        resolver.delete(uri, null, null);
    }

    /**
     * Insert/Update device info to DB.
     * @param devices device info list
     * @return the number of success inserted/updated device
     */
    @Override
    public int addDeviceToDb(ArrayList<DeviceInfo> devices) {
        // Values are sent in batches of 300 and the counts the provider returns are summed; for
        // example 650 devices with ids give bulkInsert calls of 300, 300 and then 50 in the final
        // flush. Devices with an empty or null id are skipped and never counted.
        int count = 0;
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI, CacheProvider.DeviceTable.TABLE_NAME);
        ArrayList<ContentValues> valuesList = new ArrayList<>();
        for (DeviceInfo device : devices) {
            // for safety, id can not be null
            if (!TextUtils.isEmpty(device.deviceBeingId)) {
                valuesList.add(device.getContentValues());
                // The batch is flushed once it reaches 300 entries and then cleared, so no single
                // bulkInsert carries more than 300 rows.
                if (valuesList.size() >= 300) {
                    count += resolver.bulkInsert(uri, valuesList.toArray(new ContentValues[valuesList.size()]));
                    valuesList.clear();
                }
            }
        }
        // This flushes the remainder; if no device had an id, bulkInsert is never called and 0 is
        // returned.
        if (valuesList.size() > 0) {
            count += resolver.bulkInsert(uri, valuesList.toArray(new ContentValues[valuesList.size()]));
            valuesList.clear();
        }
        return count;
    }

    /**
     * Remove cached device info in DB.
     * @param deviceIdList device's being Id list
     * @return the number of success removed device
     */
    @Override
    public int removeDeviceFromDb(ArrayList<String> deviceIdList) {
        // A null or empty list returns 0 without touching the provider. Otherwise one placeholder
        // is added per id, so ids [a, b, c] build "device_being_id IN (?,?,?," with args {a, b, c}
        // before the trailing comma is fixed.
        int count = 0;
        if (deviceIdList != null && deviceIdList.size() > 0) {
            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI, CacheProvider.DeviceTable.TABLE_NAME);
            String where = "device_being_id IN (";
            String[] whereArgs = new String[deviceIdList.size()];
            int i = 0;
            for (String deviceId : deviceIdList) {
                where += "?,";
                // String.valueOf turns a null list element into the text "null" rather than a null
                // argument.
                whereArgs[i++] = String.valueOf(deviceId);
            }
            where = where.substring(0, where.length() -1) + ")";
            count = resolver.delete(uri, where, whereArgs);
        }
        return count;
    }

    /**
     * Update one device info in DB.
     * @param device device info
     * @return the result of updated device info
     */
    @Override
    public synchronized int updateDeviceFromDb(DeviceInfo device) {
        // synchronized on this repository, so concurrent updateDeviceFromDb calls run one at a
        // time; the other cache helpers are not synchronized. Returns the provider's updated row
        // count, or 0 when the device is null or has no id.
        int result = 0;
        if (device != null && !TextUtils.isEmpty(device.deviceBeingId)) {
            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI, CacheProvider.DeviceTable.TABLE_NAME);
            String where = "device_being_id=?";
            result = resolver.update(uri, device.getContentValues(), where, new String[]{device.deviceBeingId});
        }
        return result;
    }

    /**
     * Get device info by device's being Id from local DB cache.
     * @param deviceBeingId device being Id
     * @return device info
     */
    private DeviceInfo getDeviceFromDb(String deviceBeingId) {
        // Only the first matching row is parsed. A SQLiteException is printed and gives null, and
        // the cursor is closed in finally on every path.
        DeviceInfo device = null;
        if (!TextUtils.isEmpty(deviceBeingId)) {
            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI, CacheProvider.DeviceTable.TABLE_NAME);
            String where = "device_being_id=?";
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, null, where, new String[]{deviceBeingId}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    device = new DeviceInfo();
                    device.parseDbData(cursor);
                }
            } catch (SQLiteException sqlEx) {
                sqlEx.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return device;
    }

    // AsyncTask: Get Cached Devices from local DB
    private class GetCachedDevicesTask extends AsyncTask<Void, Void, ArrayList<DeviceInfo>> {

        /**
         * The callback is invoked from onPostExecute on the main thread with whatever
         * doInBackground returned.
         */
        private final LoadCachedDeviceCallback mCallback;
        GetCachedDevicesTask(@NonNull LoadCachedDeviceCallback callback) {
            mCallback = callback;
        }

        @Override
        protected ArrayList<DeviceInfo> doInBackground(Void... params) {
            // The result is never null: an empty table or a SQLiteException yields an empty or
            // partly filled list, in the order the provider returns rows.
            ArrayList<DeviceInfo> devices = new ArrayList<>();
            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI, CacheProvider.DeviceTable.TABLE_NAME);
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, null, null, null, null);
                // moveToFirst is false for an empty cursor, so the do-while body, which assumes a
                // current row, is skipped.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        DeviceInfo device = new DeviceInfo();
                        device.parseDbData(cursor);
                        devices.add(device);
                    } while (cursor.moveToNext());
                }
            } catch (SQLiteException sqlEx) {
                sqlEx.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return devices;
        }

        @Override
        protected void onPostExecute(ArrayList<DeviceInfo> devices) {
            mCallback.onCachedDevicesLoaded(devices);
        }
    }

    // AsyncTask: Get Devices from bOPEN cloud
    private class GetDevicesTask extends AsyncTask<Void, Void, ArrayList<DeviceInfo>> {

        private final LoadDeviceCallback mCallback;

        GetDevicesTask(@NonNull LoadDeviceCallback callback) {
            mCallback = callback;
        }

        @Override
        protected ArrayList<DeviceInfo> doInBackground(Void... params) {
            // devices stays null only if the device-list call throws; any later failure returns
            // the devices gathered so far.
            ArrayList<DeviceInfo> devices = null;
            try {
                // Each id costs one more cloud call in getCloudDeviceInfoById, so N devices mean N
                // + 1 calls before the family group is read.
                ArrayList<String> deviceIdList = mBeingMgr.aopIotCloudGetDeviceList();
                Log.i(TAG, "device count: " + deviceIdList.size());
                devices = new ArrayList<>();
                for (String deviceBeingId : deviceIdList) {
                    DeviceInfo device = getCloudDeviceInfoById(deviceBeingId);
                    if (device != null) {
                        Log.i(TAG, "parsed device id: " + device.deviceBeingId
                                + ", beingName: " + device.beingName
                                + ", displayName: " + device.displayName);
                        // Devices from the user's own list are flagged as owned, unlike the
                        // group-only devices added below.
                        device.isMyDevice = true;
                        devices.add(device);
                    }
                }
                // get user's family group
                AopIotBeingManagementApi.GetFamilyGroupsResponse familyGroups = mBeingMgr.aopIotCloudGetFamilyGroupsOfUser();
                // Only the first group in groupList is used; a null response or an empty list
                // skips the family step.
                if (familyGroups != null && familyGroups.groupList.size() > 0) {
                    AopIotBeingManagementApi.FamilyGroup familyGroup = mBeingMgr.aopIotCloudGetFamilyGroup(familyGroups.groupList.get(0).groupId);
                    for (AopIotBeingManagementApi.FamilyGroupDevice groupDevice : familyGroup.deviceList) {
                        // filter non-repeat device
                        if (!deviceIdList.contains(groupDevice.beingId)) {
                            DeviceInfo device = getCloudDeviceInfoById(groupDevice.beingId);
                            if (device != null) {
                                // Devices reached only through the family group are flagged as not
                                // owned.
                                device.isMyDevice = false;
                                devices.add(device);
                            }
                        }
                    }
                }
            } catch (BeingManagementException bmEx) {
                // Devices added before the exception stay in the list that is returned.
                Log.e(TAG, "Get Devices Task BeingManagementException: " + bmEx.getMessage());
            } catch (Exception ex) {
                Log.e(TAG, "Get Devices Task Exception: " + ex.getMessage());
            }
            return devices;
        }

        /**
         * Get single device info by bOPEN cloud.
         *
         * @param deviceId device being Id
         * @return device info
         */
        private DeviceInfo getCloudDeviceInfoById(String deviceId) {
            // Returns null for a non-SP100 model or for any exception. A null response or model
            // code raises a NullPointerException, which the generic catch logs before null is
            // returned.
            DeviceInfo device = null;
            try {
                AopIotBeingManagementApi.DeviceInfo deviceInfo = mBeingMgr.aopIotCloudGetDeviceInfo(deviceId);
                if (deviceInfo.modelCode.equalsIgnoreCase(MODEL_CODE_SMART_PLUG)) {
                    device = new DeviceInfo();
                    device.parse(deviceInfo);
                }
            } catch (BeingManagementException bmEx) {
                Log.e(TAG, "Get Cloud DeviceInfo BeingManagementException: " + bmEx.getMessage());
            } catch (Exception ex) {
                Log.e(TAG, "Get Cloud DeviceInfo Exception: " + ex.getMessage());
            }
            return device;
        }

        @Override
        protected void onPostExecute(ArrayList<DeviceInfo> devices) {
            mCallback.onDevicesLoaded(devices);
        }
    }

    // AsyncTask: Get Device Detail from local DB cache
    private class GetDeviceDetailTask extends AsyncTask<Void, Void, DeviceInfo> {

        private final String mDeviceId;
        private final GetDeviceCallback mCallback;

        GetDeviceDetailTask(String deviceId, @NonNull GetDeviceCallback callback) {
            mDeviceId = deviceId;
            mCallback = callback;
        }

        @Override
        protected DeviceInfo doInBackground(Void... params) {
            // This is the same query as getDeviceFromDb but without the empty-id check;
            // String.valueOf makes a null id the text "null", which the query uses as its
            // argument.
            DeviceInfo device = null;
            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI, CacheProvider.DeviceTable.TABLE_NAME);
            String where = "device_being_id=?";
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, null, where, new String[]{String.valueOf(mDeviceId)}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    device = new DeviceInfo();
                    device.parseDbData(cursor);
                }
            } catch (SQLiteException sqlEx) {
                sqlEx.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return device;
        }

        @Override
        protected void onPostExecute(DeviceInfo device) {
            mCallback.onDeviceLoaded(device);
        }
    }

    // AsyncTask: Update Device info to bOPEN cloud
    private class UpdateDeviceDetailTask extends AsyncTask<Void, Void, Boolean> {

        private final DeviceInfo mDevice;
        private final UpdateDeviceCallback mCallback;

        UpdateDeviceDetailTask(DeviceInfo device, @NonNull UpdateDeviceCallback callback) {
            mDevice = device;
            mCallback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The cloud record is read first; if that read or the update throws, the cache is left
            // untouched and false is returned.
            try {
                // compare cloud data and UI data
                AopIotBeingManagementApi.DeviceInfo deviceInfo = mBeingMgr.aopIotCloudGetDeviceInfo(mDevice.deviceBeingId);
                // The cloud write happens only when mDevice.equals reports a difference from the
                // fetched record, and generateAttributes runs on mDevice just before the upload.
                if (!mDevice.equals(deviceInfo)) {
                    Log.i(TAG, "cloud properties changed, update device info");
                    mDevice.generateAttributes();
                    mBeingMgr.aopIotCloudUpdateDeviceInfo(mDevice);
                }
                // compare local db data and UI data
                DeviceInfo device = getDeviceFromDb(mDevice.deviceBeingId);
                if (device == null) {
                    ArrayList<DeviceInfo> newDevices = new ArrayList<>();
                    newDevices.add(mDevice);
                    addDeviceToDb(newDevices);
                } else if (!mDevice.equals(device)) {
                    updateDeviceFromDb(mDevice);
                }
                return true;
            } catch (BeingManagementException bmEx) {
                Log.e(TAG, "Update Device Detail Task BeingManagementException: " + bmEx.getMessage());
            } catch (Exception ex) {
                Log.e(TAG, "Update Device Detail Task Exception: " + ex.getMessage());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mCallback.onDeviceUpdated(result);
        }
    }

    // AsyncTask: Remove Device(un-provision) in bOPEN cloud
    private class RemoveDeviceDetailTask extends AsyncTask<Void, Void, Boolean> {

        private final DeviceInfo mDevice;
        private final RemoveDeviceCallback mCallback;

        RemoveDeviceDetailTask(DeviceInfo device, @NonNull RemoveDeviceCallback callback) {
            mDevice = device;
            mCallback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Success means only that the cloud call returned without throwing.
                mBeingMgr.aopIotCloudUnprovisionDevice(mDevice.deviceBeingId);
                return true;
            } catch (BeingManagementException bmEx) {
                Log.e(TAG, "Unprovision device error: " + bmEx.getMessage());
            } catch (Exception ex) {
                Log.e(TAG, "Unprovision device error: " + ex.getMessage());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mCallback.onDeviceRemoved(result);
        }
    }

    // AsyncTask: Update Family Devices attribute to bOPEN cloud
    private class UpdateFamilyDevicesTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Set once in the constructor and only read in doInBackground.
         */
        private AopIotBeingManagementApi.UpdateGroupOptions mOptions = null;
        private ArrayList<DeviceInfo> mDevices = null;
        private final UpdateFamilyDevicesCallback mCallback;

        UpdateFamilyDevicesTask(AopIotBeingManagementApi.UpdateGroupOptions options,
                                ArrayList<DeviceInfo> devices,
                                UpdateFamilyDevicesCallback callback) {
            mOptions = options;
            mDevices = devices;
            mCallback = callback;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Result rules: 0 when devices is null, there is no network, there is no group, or the
            // user is not the organizer or is unknown; -1 on any exception; otherwise the full
            // device count.
            int count = 0;
            if (mDevices == null) {
                return count;
            }
            // check network
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                return count;
            }
            try {
                String groupId = null;
                // step 1: get group id
                Log.i(TAG, "Get user's family group");
                AopIotBeingManagementApi.GetFamilyGroupsResponse familyGroups = mBeingMgr.aopIotCloudGetFamilyGroupsOfUser();
                if (familyGroups != null && familyGroups.groupList.size() > 0) {
                    // As in GetDevicesTask, only the first group of the user is used.
                    groupId = familyGroups.groupList.get(0).groupId;
                }
                if (!TextUtils.isEmpty(groupId)) {
                    boolean isFamilyOrgagizer = false;
                    // step 2: check organizer's right
                    AopIotBeingManagementApi.UserInfo userInfo = mBeingMgr.aopIotCacheGetUserInfo();
                    Log.i(TAG, "Get family group detail");
                    AopIotBeingManagementApi.FamilyGroup familyGroup = mBeingMgr.aopIotCloudGetFamilyGroup(groupId);
                    if (familyGroup.memberList != null && userInfo != null) {
                        isFamilyOrgagizer = FamilyUtils.isFamilyOrgagizer(userInfo.userBeingId, familyGroup);
                        if(isFamilyOrgagizer) {
                            // count is set to the full list size before any update runs; if a
                            // later update throws, the catch replaces it with -1.
                            count = mDevices.size();
                        } else {
                            Log.i(TAG, "Not organizer, can not update family device");
                        }
                        Log.i(TAG, "Group device count: " + count);
                        // step 3: update family device attribute
                        if (count > 0) {
                            for(DeviceInfo device : mDevices) {
                                // Each device gets its own single-element id list, so three
                                // devices mean three aopIotCloudUpdateGroup calls with the same
                                // options.
                                List<String> deviceIdList = new ArrayList<>();
                                deviceIdList.add(device.deviceBeingId);
                                mBeingMgr.aopIotCloudUpdateGroup(groupId, mOptions, deviceIdList);
                            }
                        }
                    }
                }
            } catch (BeingManagementException bmEx) {
                Log.i(TAG, "Update family devices task BeingManagementException: " + bmEx.getMessage());
                // -1 lets the callback tell an error apart from the 0 returned when nothing was
                // attempted.
                count = -1;
            } catch (Exception ex) {
                Log.i(TAG, "Update family devices task Exception: " + ex.getMessage());
                count = -1;
            }
            return count;
        }

        @Override
        protected void onPostExecute(Integer count) {
            super.onPostExecute(count);
            // Unlike the other tasks, this callback parameter has no @NonNull, so null is checked
            // before calling it.
            if (mCallback != null) {
                mCallback.onFamilyDeviceUpdated(count);
            }
        }
    }
}
