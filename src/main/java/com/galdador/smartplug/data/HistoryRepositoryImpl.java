/*
 * Serves stored history rows for one device at hour, day, week, month and year granularity,
 * querying a content URI built from CacheProvider.CONTENT_URI, the history table name and the
 * device id. Each load method starts an AsyncTask on the thread pool executor: doInBackground
 * queries the resolver and turns rows into HistoryData through parseDbData, then onPostExecute
 * hands the result to the callback on the main thread. Rows are matched by a type value and an
 * integer date_time whose digits read yyyyMMdd or yyyyMMddHH, so a day, month or year is picked by
 * dividing date_time by a power of ten. Week, month and year views are built from type 1 per-day
 * rows, while the current day's total is always summed from its type 2 rows by getTodayData.
 */
package com.galdador.smartplug.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * HistoryRepositoryImpl implements HistoryRepository
 * to load history data from the cache provider.
 */
public class HistoryRepositoryImpl implements HistoryRepository {

    private static final String TAG = HistoryRepositoryImpl.class.getSimpleName();

    private Context mContext;

    /**
     * The context is kept for the life of this object and its resolver is fetched again inside
     * every query, including from background threads.
     */
    public HistoryRepositoryImpl(Context context) {
        mContext = context;
    }

    @Override
    public void clearHistoryData(ArrayList<String> deviceIds) {

        // Each device id gets one delete on its own history URI with no selection; an empty list
        // makes no call.
        ContentResolver resolver = mContext.getContentResolver();

        for (String deviceId : deviceIds) {
            Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI,
                    CacheProvider.HistoryTable.TABLE_NAME + "/" + deviceId);

            resolver.delete(uri, null, null);
        }
    }

    @Override
    public void loadDateHourlyData(String deviceId, long timestamp, @NonNull LoadHistoryCallback callback) {

        LoadDateHourlyDataTask task = new LoadDateHourlyDataTask(deviceId, timestamp, callback);
        // THREAD_POOL_EXECUTOR lets loads run side by side instead of queueing on AsyncTask's
        // serial executor, so callbacks can arrive out of request order; each callback echoes
        // deviceId and timestamp so the caller can match it.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Queries one local day's type 2 rows in timestamp order; the list it returns is never null,
     * and it is empty when nothing matches.
     */
    private class LoadDateHourlyDataTask extends AsyncTask<Void, Void, List<HistoryData>> {

        private final HistoryRepository.LoadHistoryCallback mCallback;

        private final String mDeviceId;
        private final long mTimestamp;

        LoadDateHourlyDataTask(String deviceId, long timestamp, @NonNull LoadHistoryCallback callback) {
            mDeviceId = deviceId;
            mTimestamp = timestamp;
            mCallback = callback;
        }

        @Override
        protected List<HistoryData> doInBackground(Void... voids) {

            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI,
                    CacheProvider.HistoryTable.TABLE_NAME + "/" + mDeviceId);

            // 指定日期的每小時用電資料
            // 1. 利用 timestamp 取得 yyyyMMdd 日期設 selection ( 除以 100, 因為它在 DB 裡是 yyyyMMddHH 格式 )
            // 2. 利用 cursor 去跑資料，並將資料轉成 HistoryData 物件，並把該物件放到 list 中。
            SimpleDateFormat tzDateDataFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            // SimpleDateFormat works in the default time zone, so the day matched is the device's
            // local calendar day of mTimestamp.
            long tzDataDate = Long.valueOf(tzDateDataFormat.format(new Date(mTimestamp))); // yyyyMMdd
            List<HistoryData> historyDataList = new ArrayList<>();
            String selection = "type=2 AND date_time/100=" + tzDataDate;

            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, null, selection, null, "timestamp ASC");
                // moveToFirst returning false covers an empty result; the do-while reads the first
                // row before advancing.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        HistoryData history = new HistoryData();
                        history.parseDbData(cursor);

                        historyDataList.add(history);
                    } while (cursor.moveToNext());
                }
            } catch (SQLiteException ex) {
                // A SQLiteException is only printed; rows added before it stay in the list, which
                // is still returned.
                ex.printStackTrace();
            } finally {
                // Closing in finally releases the cursor on the normal, empty and exception paths
                // alike.
                if (cursor != null) {
                    cursor.close();
                }
            }

            return historyDataList;
        }

        @Override
        protected void onPostExecute(List<HistoryData> historyDataList) {
            super.onPostExecute(historyDataList);
            // Runs on the main thread after doInBackground, passing back the original request
            // values with the list.
            mCallback.onHistoryLoaded(mDeviceId, mTimestamp, historyDataList);
        }
    }

    /**
     * Returns the year that the calendar's WEEK_OF_YEAR belongs to.
     */
    private static int weekYearOf(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        int month = calendar.get(Calendar.MONTH);
        // WEEK_OF_YEAR can name a week of the neighbouring year: a late-December day reported as
        // week 1 belongs to next year's first week, and an early-January day in week 52 or 53
        // belongs to last year's final week, so year and week together stay one key across the new
        // year.
        if (week == 1 && month == Calendar.DECEMBER) {
            return year + 1;
        }
        if (week >= 52 && month == Calendar.JANUARY) {
            return year - 1;
        }
        return year;
    }

    @Override
    public void loadWeekDailyData(String deviceId, long timestamp, @NonNull LoadHistoryCallback callback) {
        LoadWeekDailyDataTask task = new LoadWeekDailyDataTask(deviceId, timestamp, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Reads at most one type 1 row per day for one week, newest day first; the list is never null
     * and skips days with no row.
     */
    private class LoadWeekDailyDataTask extends AsyncTask<Void, Void, List<HistoryData>> {

        private final HistoryRepository.LoadHistoryCallback mCallback;

        private final String mDeviceId;
        private final long mTimestamp;

        LoadWeekDailyDataTask(String deviceId, long timestamp, @NonNull LoadHistoryCallback callback) {
            mDeviceId = deviceId;
            mTimestamp = timestamp;
            mCallback = callback;
        }

        @Override
        protected List<HistoryData> doInBackground(Void... voids) {

            List<HistoryData> historyDataList = new ArrayList<>();

            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI,
                    CacheProvider.HistoryTable.TABLE_NAME + "/" + mDeviceId);

            SimpleDateFormat tzDataDateFormat = new SimpleDateFormat("yyyyMMdd");

            // 判斷是否為本週
            // 不是本週 : 設定至該週的最後一天，往前回推七天
            // 是本週   :
            //           1. 先讀取"今日資料"
            //           2. 從昨天往前回推至本週第一天
            Calendar calendar = Calendar.getInstance();
            // Both now and mTimestamp go through weekYearOf, so a week that straddles the new year
            // compares equal from either side.
            int currentedThisYear = weekYearOf(calendar);
            int currentedThisWeekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);

            // The same Calendar is reused; from here it holds mTimestamp, and the past-week branch
            // moves it within that week.
            calendar.setTimeInMillis(mTimestamp);
            int timestampYear = weekYearOf(calendar);
            int timestampWeekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);

            // 要讀取的天數
            int daysToRead = Calendar.SATURDAY;

            // For a past week daysToRead stays at Calendar.SATURDAY, i.e. 7 days. For the current
            // week it becomes the number of days before today since the locale's first day of
            // week: with Sunday first, Sunday (1) gives 0, so only today's record is returned, and
            // Saturday (7) gives 6.
            if (timestampYear == currentedThisYear && timestampWeekOfYear == currentedThisWeekOfYear) {

                // 直接以當天時間為出發點
                calendar.setTimeInMillis(System.currentTimeMillis());
                daysToRead = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;

                // 設定為昨天的 tzdata
                calendar.add(Calendar.DAY_OF_WEEK, -1);

                // Today comes first and is summed from type 2 rows by getTodayData rather than
                // read as a stored type 1 row; it is left out when today has no rows.
                HistoryData todayHistory = getTodayData(mDeviceId);
                if (todayHistory != null) {
                    historyDataList.add(todayHistory);
                }
            } else {
                // Move to that week's last day per the locale, e.g. with Sunday first a Wednesday
                // moves to Saturday, and the loop then reads 7 days back to Sunday.
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                calendar.add(Calendar.DATE, 6);
            }

            // Each pass formats the calendar's date as yyyyMMdd, reads the matching row, then
            // steps one day back, so the list runs newest to oldest and can be shorter than the
            // count when days lack data.
            while (daysToRead > 0) {
                long tzDataDate = Long.valueOf(tzDataDateFormat.format(calendar.getTime()));
                String selection = "type=1 AND date_time=" + tzDataDate;

                Cursor cursor = null;
                try {
                    // No sort order is given; when several rows share the date only the first
                    // returned is used.
                    cursor = resolver.query(uri, null, selection, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        HistoryData history = new HistoryData();
                        history.parseDbData(cursor);
                        historyDataList.add(history);
                    }
                } catch (SQLiteException ex) {
                    ex.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Calendar.add rolls over month and year edges, so a week crossing them keeps
                // stepping back day by day.
                calendar.add(Calendar.DATE, -1);
                daysToRead--;
            }

            return historyDataList;
        }

        @Override
        protected void onPostExecute(List<HistoryData> historyDataList) {
            super.onPostExecute(historyDataList);

            mCallback.onHistoryLoaded(mDeviceId, mTimestamp, historyDataList);
        }
    }

    @Override
    public void loadMonthDailyData(String deviceId, long timestamp, @NonNull LoadHistoryCallback callback) {
        LoadMonthDailyDataTask task = new LoadMonthDailyDataTask(deviceId, timestamp, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Delegates to getMonthDailyData, so the callback may receive null when the month has no rows
     * and no today data.
     */
    private class LoadMonthDailyDataTask extends AsyncTask<Void, Void, List<HistoryData>> {

        private final HistoryRepository.LoadHistoryCallback mCallback;

        private final String mDeviceId;
        private final long mTimestamp;

        LoadMonthDailyDataTask(String deviceId, long timestamp, @NonNull LoadHistoryCallback callback) {
            mDeviceId = deviceId;
            mTimestamp = timestamp;
            mCallback = callback;
        }

        @Override
        protected List<HistoryData> doInBackground(Void... voids) {

            return getMonthDailyData(mDeviceId, mTimestamp);
        }

        @Override
        protected void onPostExecute(List<HistoryData> historyDataList) {
            super.onPostExecute(historyDataList);

            mCallback.onHistoryLoaded(mDeviceId, mTimestamp, historyDataList);
        }
    }

    /**
     * Collapses a month's daily list into one record: valueTotal and dataCount are summed,
     * timestamp is the first list entry's, and dateTime drops the day digits, e.g. yyyyMMdd / 100
     * leaves yyyyMM. Returns null when the month yields nothing, which the year loader uses to
     * skip that month.
     */
    @Override
    public HistoryData getMonthlyData(String deviceId, long timestamp) {

        HistoryData outData = null;

        List<HistoryData> list = getMonthDailyData(deviceId, timestamp);
        if (list != null && list.size() > 0) {
            outData = new HistoryData();
            outData.timestamp = list.get(0).timestamp;
            outData.dateTime = list.get(0).dateTime / 100;
            outData.type = HistoryData.TYPE_MONTHLY;
            outData.valueTotal = 0;
            outData.dataCount = 0;
            for (HistoryData history : list) {
                outData.valueTotal += history.valueTotal;
                outData.dataCount += history.dataCount;
            }
        }

        return outData;
    }

    /**
     * Returns the month's type 1 rows in timestamp order, or null when none match and today's
     * total is not added; for the current month today's summed record is appended last.
     */
    @Override
    public List<HistoryData> getMonthDailyData(String deviceId, long timestamp) {

        List<HistoryData> historyDataList = null;

        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI,
                CacheProvider.HistoryTable.TABLE_NAME + "/" + deviceId);

        SimpleDateFormat tzDataDateFormat = new SimpleDateFormat("yyyyMM", Locale.getDefault());
        long tzDataDate = Long.valueOf(tzDataDateFormat.format(new Date(timestamp)));
        // yyyyMM comes from the default time zone; a yyyyMMdd date_time divided by 100 leaves
        // yyyyMM, so every day of that month matches.
        String selection = "type=1 AND date_time/100=" + tzDataDate;

        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, selection, null, "timestamp ASC");

            if (cursor != null && cursor.moveToFirst()) {
                historyDataList = new ArrayList<>();
                do {
                    HistoryData history = new HistoryData();
                    history.parseDbData(cursor);

                    historyDataList.add(history);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Comparing now's yyyyMM with the requested one tells whether today falls in this month
        // and needs its live total.
        long tzDataDateOfCurrented = Long.valueOf(tzDataDateFormat.format(new Date(System.currentTimeMillis())));

        if (tzDataDateOfCurrented == tzDataDate) {

            HistoryData today = getTodayData(deviceId);
            if (today != null) {
                // still add today data to the history list
                if (historyDataList == null) {
                    historyDataList = new ArrayList<>();
                }
                // today's daily row, synced while the day runs, gives way to the hourly sum
                for (int i = historyDataList.size() - 1; i >= 0; i--) {
                    if (historyDataList.get(i).dateTime == today.dateTime) {
                        historyDataList.remove(i);
                    }
                }
                historyDataList.add(today);
            }
        }

        return historyDataList;
    }

    /**
     * Sums all of today's type 2 rows into one TYPE_DAILY record whose dateTime is today's
     * yyyyMMdd; rows come in ascending timestamp order, so timestamp ends as the last row's.
     * Returns null when today has no rows.
     */
    private HistoryData getTodayData(String deviceId) {

        HistoryData outData = null;

        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI,
                CacheProvider.HistoryTable.TABLE_NAME + "/" + deviceId);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        long tzDataDate = Long.valueOf(dateFormat.format(new Date(System.currentTimeMillis())));
        String selection = "type=2 AND date_time/100=" + tzDataDate;

        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, selection, null, "timestamp ASC");

            if (cursor != null && cursor.moveToFirst()) {
                outData = new HistoryData();
                outData.dateTime = tzDataDate;
                outData.type = HistoryData.TYPE_DAILY;
                // sum up today's hourly data into one daily record
                do {

                    HistoryData todayHistoryData = new HistoryData();
                    todayHistoryData.parseDbData(cursor);

                    outData.timestamp = todayHistoryData.timestamp;
                    outData.valueTotal += todayHistoryData.valueTotal;
                    outData.dataCount += todayHistoryData.dataCount;

                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return outData;
    }


    @Override
    public void loadYearMonthlyData(String deviceId, long timestamp, @NonNull LoadHistoryCallback callback) {
        LoadYearMonthlyDataTask task = new LoadYearMonthlyDataTask(deviceId, timestamp, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Builds one monthly total per month of the requested year, newest month first, leaving out
     * months with no data; the list is never null.
     */
    private class LoadYearMonthlyDataTask extends AsyncTask<Void, Void, List<HistoryData>> {

        private final HistoryRepository.LoadHistoryCallback mCallback;

        private final String mDeviceId;
        private final long mTimestamp;

        LoadYearMonthlyDataTask(String deviceId, long timestamp, @NonNull LoadHistoryCallback callback) {
            mDeviceId = deviceId;
            mTimestamp = timestamp;
            mCallback = callback;
        }

        @Override
        protected List<HistoryData> doInBackground(Void... voids) {

            List<HistoryData> historyDataList = new ArrayList<>();

            // 利用日期物件，取得"今年"
            // 判斷今年與歷史資料年，如果不同:
            // - 利用日期物件，取得歷史資料的"月"
            // - 將日期物件設定至歷史資料年的十二月，讀取十二個月
            // 如果相同 :
            // - 將日期物件設定至現在時刻，取得"今月"
            Calendar calendar = Calendar.getInstance();
            int currentedThisYear = calendar.get(Calendar.YEAR);

            calendar.setTimeInMillis(mTimestamp);
            int requestedYear = calendar.get(Calendar.YEAR);
            int monthsToRead = 12;
            // For another year, move to that year's December: month is 1-based here, so a March
            // timestamp gives 3 and adds 9 months, and all 12 months are read back to January.
            // Calendar clamps the day in shorter months, which does not matter because only yyyyMM
            // is used later.
            if (requestedYear != currentedThisYear) {
                int month = calendar.get(Calendar.MONTH) + 1;
                calendar.add(Calendar.MONTH, (12 - month));
            } else {
                // For the current year start at this month: MONTH is 0-based, so May gives 4 + 1 =
                // 5 months, read back to January.
                calendar.setTimeInMillis(System.currentTimeMillis());
                monthsToRead = calendar.get(Calendar.MONTH) + 1;
            }

            while (monthsToRead > 0) {
                // getMonthlyData runs synchronously on this background thread, so the current
                // month's total also takes in today's hourly sum.
                HistoryData history = getMonthlyData(mDeviceId, calendar.getTimeInMillis());
                if (history != null)
                    historyDataList.add(history);

                calendar.add(Calendar.MONTH, -1);
                monthsToRead--;
            }

            return historyDataList;
        }

        @Override
        protected void onPostExecute(List<HistoryData> historyDataList) {
            super.onPostExecute(historyDataList);

            mCallback.onHistoryLoaded(mDeviceId, mTimestamp, historyDataList);
        }
    }

    @Override
    public void loadTimestampList(String deviceId, long fromDate, long toDate, int type, @NonNull LoadTimestampListCallback callback) {

        LoadTimestampListTask task = new LoadTimestampListTask(deviceId, fromDate, toDate, type, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Lists timestamps of the periods that hold data between mFromDate and mToDate for one range
     * type; the list is null when nothing matches, when the query throws before any row, or when
     * mType is unknown.
     */
    private class LoadTimestampListTask extends AsyncTask<Void, Void, List<Long>> {

        private final HistoryRepository.LoadTimestampListCallback mCallback;

        private final String mDeviceId;
        private final long mFromDate;
        private final long mToDate;
        private final int mType;

        LoadTimestampListTask(String deviceId, long beginTimestamp, long endTimestamp, int type, @NonNull LoadTimestampListCallback callback) {
            mDeviceId = deviceId;
            mFromDate = beginTimestamp;
            mToDate = endTimestamp;
            mType = type;
            mCallback = callback;
        }

        @Override
        protected List<Long> doInBackground(Void... voids) {

            List<Long> timestampList = null;

            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI,
                    CacheProvider.HistoryTable.TABLE_NAME + "/" + mDeviceId);

            String selection;

            int type;
            int divider;
            int datePattern;

            // divider cuts the requested range, datePattern cuts the stored date_time,
            // so both sides are compared at the same granularity
            switch (mType) {
                // The pairs assume bounds in yyyyMMddHH digits: for a month, yyyyMMddHH / 10000
                // gives yyyyMM, matching a yyyyMMdd date_time / 100; for a year, / 1000000 and /
                // 10000 both give yyyy.
                case DATE_TYPE_DAY:
                    divider = 100;
                    datePattern = 100;
                    type = HistoryData.TYPE_HOURLY;
                    break;
                case DATE_TYPE_WEEK:
                    divider = 100;
                    datePattern = 1;
                    type = HistoryData.TYPE_DAILY;
                    break;
                case DATE_TYPE_MONTH:
                    divider = 10000;
                    datePattern = 100;
                    type = HistoryData.TYPE_DAILY;
                    break;
                case DATE_TYPE_YEAR:
                    divider = 1000000;
                    datePattern = 10000;
                    type = HistoryData.TYPE_DAILY;
                    break;
                default:
                    // An unknown range type skips the query and the callback receives null.
                    return null;
            }

            long beginTimestamp = mFromDate / divider;
            long endTimestamp = mToDate / divider;
            // The GROUP BY clause is carried inside the selection text, keyed on the same
            // date_time division as the range.
            selection = "type=" + type + " AND date_time/" + datePattern + ">=" + beginTimestamp + " AND date_time/" + datePattern + "<=" + endTimestamp + " GROUP BY date_time/" + datePattern;

            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, null, selection, null, "date_time ASC");
                if (cursor != null && cursor.moveToFirst()) {
                    timestampList = new ArrayList<>();
                    do {
                        // Column index 2 is read as the timestamp, so this depends on the
                        // provider's column order.
                        long timestamp = cursor.getLong(2);
                        timestampList.add(timestamp);
                    } while (cursor.moveToNext());
                }
            } catch (SQLiteException ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // filter same week data of weekly data
            if (mType == DATE_TYPE_WEEK && timestampList != null && timestampList.size() > 0) {
                // Rows come in date_time order, so the first timestamp of each week key is kept
                // and later ones from the same week are dropped. lastWeek starts empty, so the
                // first timestamp is always kept. The week number follows the default locale's
                // week rules.
                Calendar weekCalendar = Calendar.getInstance();
                List<Long> tempList = new ArrayList<>();
                String lastWeek = "";
                for (long timestamp : timestampList) {
                    weekCalendar.setTimeInMillis(timestamp);
                    String week = weekYearOf(weekCalendar) + "/" + weekCalendar.get(Calendar.WEEK_OF_YEAR);
                    if (week.equals(lastWeek)) {
                        tempList.add(timestamp);
                    } else {
                        lastWeek = week;
                    }
                }

                if (tempList.size() > 0) {
                    timestampList.removeAll(tempList);
                }
            }

            return timestampList;
        }

        @Override
        protected void onPostExecute(List<Long> timestampList) {
            super.onPostExecute(timestampList);

            // mType is sent back so the caller knows which range the list belongs to; the list may
            // be null.
            mCallback.onTimestampListLoaded(mType, timestampList);
        }
    }
}
