/*
 * Runs as a started Android service that repeatedly copies power-consumption history from the
 * cloud time-series API into the local content provider, one device at a time. An intent's
 * EXTRA_ACTION either starts a background SyncThread or stops the service. Each pass collects
 * device ids, then fetches daily and five-minute series for each device, starting a little before
 * the newest cached record. It merges the record that overlaps the cache, inserts the rest in
 * batches and broadcasts BROADCAST_HISTORY_CHANGED when rows changed. After a pass the thread
 * posts a delayed message to mHandler, which calls startSync again, so passes repeat until
 * stopService flags the thread.
 */
package com.galdador.smartplug.data;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.AopIotTsApi;
import com.galdador.aopiot.sdk.BeingManagementException;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.aopiot.sdk.impl.AopIotTsApiImpl;

import java.util.ArrayList;
import java.util.List;

public class SyncService extends Service {
    /**
     * Values carried in EXTRA_ACTION; ACTION_INVALID is the default when the extra is absent, and
     * any value other than start or stop is only logged.
     */
    public static final int ACTION_INVALID = -1;
    public static final int ACTION_START_SYNC = 0;
    public static final int ACTION_STOP_SYNC = 1;
    public static final String EXTRA_ACTION = "com.galdador.smartplug.EXTRA_ACTION";
    /**
     * Sent after rows change for one device and history type, with EXTRA_DEVICE_ID and
     * EXTRA_HISTORY_TYPE (1 or 2) attached.
     */
    public static final String BROADCAST_HISTORY_CHANGED = "com.galdador.smartplug.BROADCAST_HISTORY_CHANGED";
    public static final String EXTRA_DEVICE_ID = "com.galdador.smartplug.EXTRA_DEVICE_ID";
    public static final String EXTRA_HISTORY_TYPE = "com.galdador.smartplug.EXTRA_HISTORY_TYPE";

    private static final String TAG = SyncService.class.getSimpleName();
    private static final int SYNC_REPEAT_DURATION = 1000 * 60 * 5; // 5 minutes
    /**
     * Cloud series names: the first serves history type 1, the second history type 2.
     */
    private static final String TIME_SERIES_NAME_A_DAY = "power_consumption_86400";
    private static final String TIME_SERIES_NAME_FIVE_MINUTES = "power_consumption";
    /**
     * Durations in seconds, matching the second-based start and end times sent to the time-series
     * API.
     */
    private static final int DURATION_A_DAY = 60 * 60 * 24;
    private static final int DURATION_AN_HOUR = 60 * 60;
    private static final int DURATION_FIVE_MINUTES = 60 * 5;
    /**
     * Cap on points per request; for daily history it is also the fixed request size, since that
     * type has no point interval to estimate a count from.
     */
    private static final int LIMIT_MAX = 5000;

    private static final int MESSAGE_SYNC_REPEAT = 0;

    /**
     * Holds this service itself, used from the worker thread as the Context for the SDK clients,
     * the content resolver and broadcasts.
     */
    private Service mService;
    private AopIotBeingManagementApi mBeingMgr;
    private AopIotTsApiImpl mTsApiImpl;

    /**
     * Current worker; startSync replaces it when it is absent, flagged or finished, and stopSync
     * clears it.
     */
    private SyncThread mSyncThread;
    /**
     * Created with the service, so its messages run on the thread that built the service; the
     * worker posts MESSAGE_SYNC_REPEAT here to schedule the next pass.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_SYNC_REPEAT:
                    // Drops any other pending repeat so one tick starts at most one pass.
                    mHandler.removeMessages(MESSAGE_SYNC_REPEAT);
                    startSync();
                    break;
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        mService = this;
        // Both SDK clients are built once per service instance and shared by every worker thread.
        mBeingMgr = new AopIotBeingManagementApiImpl(mService);
        mTsApiImpl = new AopIotTsApiImpl(mService);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent; nothing starts
        // then, so syncing resumes only on the next ACTION_START_SYNC.
        if (intent == null) {
            Log.e(TAG, "onStartCommand with intent is null, do nothing.");
        } else {
            int action = intent.getIntExtra(EXTRA_ACTION, ACTION_INVALID);
            Log.i(TAG, "onStartCommand action: " + action);
            if (action == ACTION_START_SYNC) {
                startSync();
            } else if (action == ACTION_STOP_SYNC) {
                stopService();
            }
        }
        return START_STICKY;
    }

    private void stopService() {
        Log.i(TAG, "stopService");
        // Cancels the queued repeat before flagging the worker, so the queue cannot start a new
        // pass; a pass still running sees the flag and skips rescheduling.
        mHandler.removeMessages(MESSAGE_SYNC_REPEAT);
        stopSync();
        this.stopSelf();
    }

    private void startSync() {
        // Starts a worker only when none exists, the current one was flagged by stopSync, or its
        // run has returned; otherwise the call does nothing, so repeated start commands do not
        // overlap passes.
        if (mSyncThread == null || mSyncThread.isInterrupted() || !mSyncThread.isAlive()) {
            mSyncThread = new SyncThread();
            mSyncThread.start();
        }
    }

    private void stopSync() {
        if (mSyncThread != null && !mSyncThread.isInterrupted() && mSyncThread.isAlive()) {
            mSyncThread.interrupt();
        }
        // Dropping the reference lets the next startSync create a fresh worker.
        mSyncThread = null;
    }

    private class SyncThread extends Thread {
        /**
         * Set by interrupt and never cleared, unlike the thread's own interrupt status, which
         * InterruptedException resets; run reads it to decide whether to reschedule.
         */
        private boolean mIsInterrupted = false;

        @Override
        public void interrupt() {
            mIsInterrupted = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsInterrupted;
        }

        @Override
        public void run() {
            super.run();

            List<String> deviceIdList = null;
            try {
                // The account's device ids are extended below with devices of the first family
                // group, skipping ids already present so each device syncs once per pass.
                deviceIdList = mBeingMgr.aopIotCloudGetDeviceList();
                Log.i(TAG, "devices count: " + deviceIdList.size());

                AopIotBeingManagementApi.GetFamilyGroupsResponse getGroupsResponse = mBeingMgr.aopIotCloudGetFamilyGroupsOfUser();
                if (getGroupsResponse != null && getGroupsResponse.groupList.size() > 0) {
                    AopIotBeingManagementApi.FamilyGroup group = mBeingMgr.aopIotCloudGetFamilyGroup(getGroupsResponse.groupList.get(0).groupId);
                    for (AopIotBeingManagementApi.FamilyGroupDevice familyGroupDevice : group.deviceList) {
                        if (!deviceIdList.contains(familyGroupDevice.beingId)) {
                            deviceIdList.add(familyGroupDevice.beingId);
                        }
                    }
                }
            } catch (BeingManagementException e) {
                e.printStackTrace();
            }

            if (deviceIdList != null) {

                for (String deviceId : deviceIdList) {
                    // type 1: daily history, type 2: five-minute history
                    syncHistoryData(deviceId, 1);
                    syncHistoryData(deviceId, 2);
                }
            }

            // Reschedule five minutes after this pass ends, even when a device or a request
            // failed, unless the service was stopped during the pass.
            if (!isInterrupted()) {
                mHandler.sendEmptyMessageDelayed(MESSAGE_SYNC_REPEAT, SYNC_REPEAT_DURATION);
            }
        }

        /**
         * Brings one device's history of one type up to date. It reads the newest cached row and
         * requests points from a little before it up to now. The first point matching the cached
         * row's dateTime becomes an update, and the others are inserted. It then pages further
         * back while more points are expected. Every exception is caught, so one device or type
         * cannot end the pass.
         */
        private void syncHistoryData(String deviceId, int dataType) {
            Log.i(TAG, "start sync history data with type: " + dataType + ", deviceId: " + deviceId);
            ContentResolver contentResolver = mService.getContentResolver();
            // Rows are addressed per device by appending the table name and device id to the
            // provider's base URI.
            Uri historyUri = Uri.withAppendedPath(CacheProvider.CONTENT_URI, CacheProvider.HistoryTable.TABLE_NAME + "/" + deviceId);

            HistoryData lastDbHistoryData = null;
            Cursor c = null;
            try {
                // Newest cached row of this type by descending timestamp; it stays null when the
                // table has none or the query fails, and then the request starts from time zero.
                c = contentResolver.query(historyUri, null, "type=?", new String[]{String.valueOf(dataType)}, "timestamp DESC LIMIT 1");
                if (c != null && c.moveToFirst()) {
                    lastDbHistoryData = new HistoryData();
                    lastDbHistoryData.parseDbData(c);
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            String timeSeriesName = null;
            // how far before the last stored record to re-fetch
            int timeOffset = 0;
            // interval between data points, used to estimate the expected count
            int durationTime = 0;
            int expectCount = -1;
            int limit = 0;
            switch (dataType) {
                case 2:
                    expectCount = -1;
                    timeSeriesName = TIME_SERIES_NAME_FIVE_MINUTES;
                    timeOffset = DURATION_AN_HOUR;
                    durationTime = DURATION_FIVE_MINUTES;
                    break;
                case 1:
                    // Daily history keeps expectCount at LIMIT_MAX, so one request of 5000 points
                    // is made; afterwards expectCount becomes 0 whether the batch was short or
                    // full, and the paging loop never runs.
                    expectCount = LIMIT_MAX;
                    timeSeriesName = TIME_SERIES_NAME_A_DAY;
                    timeOffset = DURATION_A_DAY;
                    break;
            }


            long startTime = 0;
            // The API takes seconds while stored timestamps are in milliseconds, hence the
            // division by 1000.
            long endTime = System.currentTimeMillis() / 1000;
            if (lastDbHistoryData != null) {
                // Starting one offset before the cached row fetches its period again so that row
                // can be updated; e.g. a five-minute row at 1,000,000,000,000 ms gives
                // 1,000,000,000 - 3600 = 999,996,400.
                startTime = (dataType == 1) ? ((lastDbHistoryData.timestamp + 1) / 1000 - timeOffset) : (lastDbHistoryData.timestamp / 1000 - timeOffset);
            }
            if (durationTime > 0) {
                // Example: startTime 999,996,400 and endTime 1,000,000,600 span 4200 s, so 4200 /
                // 300 + 1 = 15 points; with no cached row startTime is 0, so the count covers all
                // time since zero and is capped below.
                expectCount = (int) ((endTime - startTime) / durationTime) + 1;
            }
            limit = (expectCount > LIMIT_MAX) ? LIMIT_MAX : expectCount;

            Log.i(TAG, "Get tsData timeSeriesName: " + timeSeriesName + ", startTime: " + startTime + ", endTime: " + endTime + ", limit: " + limit);
            try {
                // Requests up to limit points between startTime and endTime, in the backward
                // direction.
                AopIotTsApi.TsdData tsData = mTsApiImpl.aopIotTsGetTimeSeriesData(deviceId, timeSeriesName, new AopIotTsApi.TsParams(limit, endTime, startTime, "backward"));

                List<HistoryData> historyDataList = parseHistoryData(tsData, dataType);
                if (historyDataList != null && historyDataList.size() > 0) {
                    // A batch shorter than requested means the range is exhausted and expectCount
                    // drops to 0; otherwise the points just requested are subtracted from what
                    // remains.
                    expectCount = (limit > tsData.count) ? 0 : (expectCount - limit);

                    boolean updated = false;
                    boolean inserted = false;
                    ContentValues cv = new ContentValues();
                    List<HistoryData> historyDataToAdd = new ArrayList<>(historyDataList);

                    if (lastDbHistoryData != null) {
                        for (HistoryData historyData : historyDataList) {
                            // Only the first fetched record with the cached row's dateTime is
                            // matched; it leaves the insert list, and only its changed columns go
                            // into cv.
                            if (historyData.dateTime == lastDbHistoryData.dateTime) {
                                historyDataToAdd.remove(historyData);
                                if (lastDbHistoryData.timestamp != historyData.timestamp) {
                                    lastDbHistoryData.timestamp = historyData.timestamp;
                                    cv.put("timestamp", historyData.timestamp);
                                }
                                if (lastDbHistoryData.valueTotal != historyData.valueTotal) {
                                    lastDbHistoryData.valueTotal = historyData.valueTotal;
                                    cv.put("value_total", historyData.valueTotal);
                                }
                                if (lastDbHistoryData.dataCount != historyData.dataCount) {
                                    cv.put("data_count", historyData.dataCount);
                                }
                                break;
                            }
                        }
                    }
                    if (cv.size() > 0) {
                        updated = true;
                        // lastDbHistoryData is non-null here because cv only gets values inside
                        // the match above; the row is selected by type and dateTime.
                        contentResolver.update(historyUri, cv, "type=" + dataType + " AND date_time='" + lastDbHistoryData.dateTime + "'", null);
                    }

                    if (historyDataToAdd.size() > 0) {
                        inserted = true;
                        addHistoryDataToDb(contentResolver, historyUri, historyDataToAdd);
                    }

                    // This broadcast covers the first batch; the paging loop sends at most one
                    // more, after all pages.
                    if (updated || inserted) {
                        Intent broadcast = new Intent(BROADCAST_HISTORY_CHANGED);
                        broadcast.putExtra(EXTRA_DEVICE_ID, deviceId);
                        broadcast.putExtra(EXTRA_HISTORY_TYPE, dataType);
                        mService.sendBroadcast(broadcast);
                    }
                    Log.i(TAG, "finish sync first batch data, changed: " + (updated || inserted));

                    boolean dataHasAdded = false;
                    while (expectCount > 0) {
                        // Each page moves the window end to the seconds timestamp of the previous
                        // page's last record while startTime stays fixed.
                        endTime = historyDataList.get(historyDataList.size() - 1).timestamp / 1000;
                        limit = (expectCount > LIMIT_MAX) ? LIMIT_MAX : expectCount;
                        Log.i(TAG, "Get tsData timeSeriesName: " + timeSeriesName + ", startTime: " + startTime + ", endTime: " + endTime + ", limit: " + limit);
                        tsData = mTsApiImpl.aopIotTsGetTimeSeriesData(deviceId, timeSeriesName, new AopIotTsApi.TsParams(limit, endTime, startTime, "backward"));
                        historyDataList = parseHistoryData(tsData, dataType);

                        if (historyDataList != null && historyDataList.size() > 0) {
                            dataHasAdded = true;
                            // Paged records are inserted directly, without the dateTime matching
                            // applied to the first batch.
                            addHistoryDataToDb(contentResolver, historyUri, historyDataList);
                            expectCount = (limit > tsData.count) ? 0 : (expectCount - limit);
                        } else {
                            // An empty page stops paging even if expectCount is still positive.
                            break;
                        }
                    }

                    if (dataHasAdded) {
                        Intent broadcast = new Intent(BROADCAST_HISTORY_CHANGED);
                        broadcast.putExtra(EXTRA_DEVICE_ID, deviceId);
                        broadcast.putExtra(EXTRA_HISTORY_TYPE, dataType);
                        mService.sendBroadcast(broadcast);
                    }
                    Log.i(TAG, "finish sync remaining data, changed: " + dataHasAdded);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Inserts records through bulkInsert in chunks of at most 300 rows, skipping TYPE_NONE
         * records; e.g. 650 valid records become calls of 300, 300 and 50.
         */
        private void addHistoryDataToDb(ContentResolver contentResolver, Uri historyUri, List<HistoryData> historyDataList) {
            ArrayList<ContentValues> listCv = new ArrayList<>();
            final int ONE_BATCH = 300;

            for (HistoryData historyData : historyDataList) {
                // type 0 marks an invalid record
                if (historyData.type != HistoryData.TYPE_NONE) {
                    listCv.add(historyData.getContentValues());
                    if (listCv.size() >= ONE_BATCH) {
                        contentResolver.bulkInsert(historyUri, listCv.toArray(new ContentValues[listCv.size()]));
                        listCv.clear();
                    }
                }
            }
            // Flushes the last partial chunk.
            if (listCv.size() > 0) {
                contentResolver.bulkInsert(historyUri, listCv.toArray(new ContentValues[listCv.size()]));
                listCv.clear();
            }
        }

        /**
         * Converts cloud points to records and merges each run of consecutive points sharing a
         * dateTime: totals and counts are summed and the latest timestamp kept. For example,
         * dateTimes D, D, E with totals 2, 3, 4 give D with 5 and E with 4. Non-adjacent
         * duplicates stay separate, and the result is null when tsData has no points.
         */
        private List<HistoryData> parseHistoryData(AopIotTsApi.TsdData tsData, int type) {
            List<HistoryData> result = null;
            if (tsData != null && tsData.count > 0 && tsData.dataList != null && tsData.dataList.size() > 0) {
                result = new ArrayList<>();
                HistoryData previewHistoryData = null;
                for (AopIotTsApi.TsdPoint pointData : tsData.dataList) {
                    HistoryData historyData = new HistoryData();
                    historyData.parseCloudData(pointData, type);
                    Log.i(TAG, "parsed history data: " + historyData.toString());
                    if (previewHistoryData != null) {
                        if (previewHistoryData.dateTime == historyData.dateTime) {
                            historyData.valueTotal += previewHistoryData.valueTotal;
                            historyData.dataCount += previewHistoryData.dataCount;
                            if (historyData.timestamp < previewHistoryData.timestamp) {
                                historyData.timestamp = previewHistoryData.timestamp;
                            }
                        } else {
                            // A record is added only once the next point shows a new dateTime, so
                            // nothing more can merge into it.
                            result.add(previewHistoryData);
                        }
                    }
                    previewHistoryData = historyData;
                }
                // The final run has no successor to trigger its addition, so it is added after the
                // loop.
                if (previewHistoryData != null) {
                    result.add(previewHistoryData);
                }
            } else {
                Log.d(TAG, "No data in tsdData");
            }
            return result;
        }
    }
}
