/*
 * Turns view requests into repository calls for one device and passes the results back to the
 * view. loadTimestampList asks the repository for timestamps over a recent range. Its callback
 * expands them into exactly one entry per day, week, month or year, from the first timestamp up to
 * now, and fills any gaps with times stepped from that first timestamp. loadHistoricalData issues
 * two independent loads, one for the chosen period and one for the period before it, found by
 * getPreviousTimestamp. Each load answers through its own callback field, and both callbacks
 * replace a null or empty result with a single placeholder entry.
 */
package com.galdador.smartplug.historical;

import android.util.Log;

import com.galdador.smartplug.data.HistoryData;
import com.galdador.smartplug.data.HistoryRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class HistoricalPresenter implements HistoricalContract.ActionsListener {

    private static final String TAG = HistoricalPresenter.class.getSimpleName();
    private static final long DAYS_LIST_LIMIT = 2592000000L;
    /**
     * Set once by the constructor. Every request uses mDeviceId, and every result goes to mView.
     */
    private String mDeviceId = null;
    private HistoryRepository mRepository = null;
    private HistoricalContract.View mView = null;

    HistoricalPresenter(String deviceId, HistoryRepository repository, HistoricalContract.View view) {
        mDeviceId = deviceId;
        mRepository = repository;
        mView = view;
    }

    @Override
    public void loadTimestampList(int dateType) {
        long fromDate = 0;
        // toDate is the current local date and hour written as ten decimal digits in yyyyMMddHH
        // order, so later hours compare as larger numbers. fromDate uses the same encoding.
        long toDate = Long.valueOf((new SimpleDateFormat("yyyyMMddHH", Locale.getDefault())).format(new Date(System.currentTimeMillis())));
        Calendar date = Calendar.getInstance();

        // Day view looks back 30 days, and week and month views look back one year. Any other date
        // type leaves fromDate at 0.
        switch (dateType) {
            case HistoryRepository.DATE_TYPE_DAY:
                date.add(Calendar.DATE, -30);
                fromDate = Long.valueOf((new SimpleDateFormat("yyyyMMddHH", Locale.getDefault())).format(new Date(date.getTimeInMillis())));
                break;
            case HistoryRepository.DATE_TYPE_WEEK:
            case HistoryRepository.DATE_TYPE_MONTH:
                date.add(Calendar.YEAR, -1);
                fromDate = Long.valueOf((new SimpleDateFormat("yyyyMMddHH", Locale.getDefault())).format(new Date(date.getTimeInMillis())));
                break;
        }

        mRepository.loadTimestampList(mDeviceId, fromDate, toDate, dateType, new HistoryRepository.LoadTimestampListCallback() {
            @Override
            public void onTimestampListLoaded(int dateType, List<Long> timestampList) {
                List<Long> difList = new ArrayList<>();
                // A null result becomes a list holding only the current time, which yields exactly
                // one slot below for every date type.
                if (timestampList == null) {
                    Log.w(TAG, "timestampList is null!");
                    timestampList = new ArrayList<>();
                    timestampList.add(System.currentTimeMillis());
                }
                // start is taken from the first entry, which is expected to be the earliest, since
                // every slot index is measured from it. end is the current time.
                long start = timestampList.get(0);
                long end = System.currentTimeMillis();
                // c walks forward from start one period per slot and supplies the time for slots
                // with no data, keeping start's time of day.
                Calendar c = Calendar.getInstance();

                c.setTimeInMillis(start);
                if (dateType == HistoryRepository.DATE_TYPE_DAY) {
                    // count is the number of calendar days from start's day through today,
                    // inclusive. Example: start two days ago gives count 3; an entry from
                    // yesterday has getDaysCount 2, so its index is 1, and an entry from today
                    // lands at index 2.
                    int count = getDaysCount(start, end);
                    long[] idxArray = new long[count];
                    for (long time : timestampList) {
                        int idx = count - getDaysCount(time, end);
                        idxArray[idx] = time;
                    }

                    // A slot still holding 0 had no entry, so it takes c's time instead. If two
                    // entries fall on the same day, the later one in the list overwrites the
                    // earlier.
                    for (long timeStamp : idxArray) {
                        if (timeStamp != 0) {
                            difList.add(timeStamp);
                        } else {
                            difList.add(c.getTimeInMillis());
                        }
                        c.add(Calendar.DATE, 1);
                    }
                } else if (dateType == HistoryRepository.DATE_TYPE_WEEK) {
                    // Same slotting by weeks: an entry in the current week has getWeeksCount 1 and
                    // lands in the last slot.
                    int count = getWeeksCount(start, end);
                    long[] idxArray = new long[count];
                    for (long time : timestampList) {
                        int idx = count - getWeeksCount(time, end);
                        idxArray[idx] = time;
                    }

                    for (long timeStamp : idxArray) {
                        if (timeStamp != 0) {
                            difList.add(timeStamp);
                        } else {
                            difList.add(c.getTimeInMillis());
                        }
                        c.add(Calendar.WEEK_OF_YEAR, 1);
                    }
                } else if (dateType == HistoryRepository.DATE_TYPE_MONTH) {
                    // Month slots step one calendar month at a time, up to the end of the current
                    // month.
                    int count = getMonthsCount(start, end);
                    long[] idxArray = new long[count];
                    for (long time : timestampList) {
                        int idx = count - getMonthsCount(time, end);
                        idxArray[idx] = time;
                    }

                    for (long timeStamp : idxArray) {
                        if (timeStamp != 0) {
                            difList.add(timeStamp);
                        } else {
                            difList.add(c.getTimeInMillis());
                        }
                        c.add(Calendar.MONTH, 1);
                    }
                } else {
                    // Any date type other than day, week or month is slotted by year.
                    int count = getYearsCount(start, end);
                    long[] idxArray = new long[count];
                    for (long time : timestampList) {
                        int idx = count - getYearsCount(time, end);
                        idxArray[idx] = time;
                    }

                    for (long timeStamp : idxArray) {
                        if (timeStamp != 0) {
                            difList.add(timeStamp);
                        } else {
                            difList.add(c.getTimeInMillis());
                        }
                        c.add(Calendar.YEAR, 1);
                    }
                }
                mView.setTimestampList(difList);
            }
        });
    }

    @Override
    public void loadHistoricalData(int dateType, long timestamp) {
        // The current and previous periods are requested back to back, and nothing here orders
        // their callbacks. An unmatched date type issues no request.
        switch (dateType) {
            case HistoryRepository.DATE_TYPE_DAY:
                mRepository.loadDateHourlyData(mDeviceId, timestamp, mLoadHistoryCallback);
                mRepository.loadDateHourlyData(mDeviceId, getPreviousTimestamp(dateType, timestamp), mLoadPreviousHistoryCallback);
                break;
            case HistoryRepository.DATE_TYPE_WEEK:
                mRepository.loadWeekDailyData(mDeviceId, timestamp, mLoadHistoryCallback);
                mRepository.loadWeekDailyData(mDeviceId, getPreviousTimestamp(dateType, timestamp), mLoadPreviousHistoryCallback);
                break;
            case HistoryRepository.DATE_TYPE_MONTH:
                mRepository.loadMonthDailyData(mDeviceId, timestamp, mLoadHistoryCallback);
                mRepository.loadMonthDailyData(mDeviceId, getPreviousTimestamp(dateType, timestamp), mLoadPreviousHistoryCallback);
                break;
            case HistoryRepository.DATE_TYPE_YEAR:
                mRepository.loadYearMonthlyData(mDeviceId, timestamp, mLoadHistoryCallback);
                mRepository.loadYearMonthlyData(mDeviceId, getPreviousTimestamp(dateType, timestamp), mLoadPreviousHistoryCallback);
                break;
        }
    }

    @Override
    public long getPreviousTimestamp(int dateType, long timestamp) {
        // Moves timestamp back one period in the default calendar, and an unmatched date type
        // returns it unchanged. Month and year steps clamp the day, so day 31 becomes the last day
        // of a shorter previous month.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);

        switch (dateType) {
            case HistoryRepository.DATE_TYPE_DAY:
                c.add(Calendar.DATE, -1);
                break;
            case HistoryRepository.DATE_TYPE_WEEK:
                c.add(Calendar.DATE, -7);
                break;
            case HistoryRepository.DATE_TYPE_MONTH:
                c.add(Calendar.MONTH, -1);
                break;
            case HistoryRepository.DATE_TYPE_YEAR:
                c.add(Calendar.YEAR, -1);
                break;
        }
        return c.getTimeInMillis();
    }

    /**
     * Results for the chosen period: a null list becomes empty, and an empty list gets one
     * HistoryData stamped with the requested time, so showHistoricalData always receives at least
     * one entry.
     */
    private HistoryRepository.LoadHistoryCallback mLoadHistoryCallback = new HistoryRepository.LoadHistoryCallback() {
        @Override
        public void onHistoryLoaded(String deviceId, long dateTime, List<HistoryData> historyDataList) {
            if (historyDataList == null) {
                historyDataList = new ArrayList<>();
            }

            if (historyDataList.size() == 0) {
                HistoryData data = new HistoryData();
                data.timestamp = dateTime;
                historyDataList.add(data);
            }
            mView.showHistoricalData(dateTime, historyDataList);
        }
    };

    /**
     * Same normalisation for the earlier period, sent to setPreviousHistoricalData instead.
     */
    private HistoryRepository.LoadHistoryCallback mLoadPreviousHistoryCallback = new HistoryRepository.LoadHistoryCallback() {
        @Override
        public void onHistoryLoaded(String deviceId, long timestamp, List<HistoryData> historyDataList) {
            if (historyDataList == null) {
                historyDataList = new ArrayList<>();
            }

            if (historyDataList.size() == 0) {
                HistoryData data = new HistoryData();
                data.timestamp = timestamp;
                historyDataList.add(data);
            }
            mView.setPreviousHistoricalData(timestamp, historyDataList);
        }
    };

    /**
     * Counts the calendar days the span touches, including both ends, and returns at least 1; the
     * arguments may come in either order. Start is floored to midnight and end raised to
     * 23:59:59.999, then start steps one day at a time until it passes end. Example: 23:00 on one
     * day to 01:00 the next gives 2.
     */
    private int getDaysCount(long startTime, long endTime) {
        int count = 0;
        long tmp = 0;
        if (startTime > endTime) {
            tmp = endTime;
            endTime = startTime;
            startTime = tmp;
        }
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(startTime);
        startDate.set(Calendar.MILLISECOND, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.HOUR_OF_DAY, 0);

        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(endTime);
        endDate.set(Calendar.MILLISECOND, 999);
        endDate.set(Calendar.SECOND, 59);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.HOUR_OF_DAY, 23);

        while (!startDate.after(endDate)) {
            startDate.add(Calendar.DAY_OF_MONTH, 1);
            count++;
        }
        return count;
    }

    /**
     * Counts weekly steps from start's exact time until it passes the end of end's week. Example:
     * a start in the same week as end gives 1, and one week earlier gives 2.
     */
    private int getWeeksCount(long startTime, long endTime) {
        int count = 0;
        long tmp = 0;
        if (startTime > endTime) {
            tmp = endTime;
            endTime = startTime;
            startTime = tmp;
        }
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(startTime);

        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(endTime);
        // End moves to the last day of its week, per the locale's first day of week, at
        // 23:59:59.999. Start is not truncated, so weeks are counted from start's exact time.
        endDate.set(Calendar.DAY_OF_WEEK, endDate.getFirstDayOfWeek());
        endDate.add(Calendar.DATE, 6);
        endDate.set(Calendar.MILLISECOND, 999);
        endDate.set(Calendar.SECOND, 59);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.HOUR_OF_DAY, 23);

        while (!startDate.after(endDate)) {
            startDate.add(Calendar.WEEK_OF_YEAR, 1);
            count++;
        }
        return count;
    }

    /**
     * End is pushed to 23:59:59.999 on its month's last day: move one month ahead, set day 1, then
     * step back one day. Start then steps one month at a time. Example: a start on day 20 of the
     * previous month gives 2.
     */
    private int getMonthsCount(long startTime, long endTime) {
        int count = 0;
        long tmp = 0;
        if (startTime > endTime) {
            tmp = endTime;
            endTime = startTime;
            startTime = tmp;
        }
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(startTime);

        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(endTime);
        endDate.add(Calendar.MONTH, 1);
        endDate.set(Calendar.DAY_OF_MONTH, 1);
        endDate.add(Calendar.DATE, -1);
        endDate.set(Calendar.MILLISECOND, 999);
        endDate.set(Calendar.SECOND, 59);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.HOUR_OF_DAY, 23);

        while (!startDate.after(endDate)) {
            startDate.add(Calendar.MONTH, 1);
            count++;
        }
        return count;
    }

    /**
     * End is pushed to the last moment of its year in the same way, and start steps one year at a
     * time. Any start in end's year gives 1, and a start in the prior year gives 2.
     */
    private int getYearsCount(long startTime, long endTime) {
        int count = 0;
        long tmp = 0;
        if (startTime > endTime) {
            tmp = endTime;
            endTime = startTime;
            startTime = tmp;
        }

        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(startTime);

        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(endTime);
        endDate.add(Calendar.YEAR, 1);
        endDate.set(Calendar.DAY_OF_YEAR, 1);
        endDate.add(Calendar.DAY_OF_YEAR, -1);
        endDate.set(Calendar.MILLISECOND, 999);
        endDate.set(Calendar.SECOND, 59);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.HOUR_OF_DAY, 23);

        while (!startDate.after(endDate)) {
            startDate.add(Calendar.YEAR, 1);
            count++;
        }
        return count;
    }
}
