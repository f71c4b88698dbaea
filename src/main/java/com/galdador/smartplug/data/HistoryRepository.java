/*
 * Declares the operations for reading and clearing per-device energy history over day, week, month
 * and year ranges. Results arrive through the two callback interfaces, which the load methods
 * require to be non-null.
 */
package com.galdador.smartplug.data;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public interface HistoryRepository {
    /**
     * Range selectors for the day, week, month and year views.
     */
    public static final int DATE_TYPE_DAY = 0;
    public static final int DATE_TYPE_WEEK = 1;
    public static final int DATE_TYPE_MONTH = 2;
    public static final int DATE_TYPE_YEAR = 3;

    public interface LoadHistoryCallback {
        /**
         * Delivers the device name and requested timestamp with the loaded records.
         */
        void onHistoryLoaded(String selectedDeviceName, long historyTimestamp, List<HistoryData> dailyDataList);
    }
    public interface LoadTimestampListCallback {
        void onTimestampListLoaded(int deviceId, List<Long> timestampList);
    }

    /* Clear up the history data */
    void clearHistoryData(ArrayList<String> availableDeviceNameList);

    /**
     * Reports timestamps between the two bounds through the callback, keyed by a numeric device
     * id.
     */
    void loadTimestampList(String deviceName, long startTimestamp, long endTimestamp, int type, @NonNull LoadTimestampListCallback callback);

    /**
     * Returns its result directly rather than through a callback.
     */
    HistoryData getMonthlyData(String deviceName, long timestamp);

    List<HistoryData> getMonthDailyData(String deviceName, long timestamp);

    void loadDateHourlyData(String deviceName, long historyTimestamp, @NonNull LoadHistoryCallback callback);

    void loadWeekDailyData(String deviceName, long historyTimestamp, @NonNull LoadHistoryCallback callback);

    void loadMonthDailyData(String deviceName, long historyTimestamp, @NonNull LoadHistoryCallback callback);

    void loadYearMonthlyData(String deviceName, long historyTimestamp, @NonNull LoadHistoryCallback callback);
}
