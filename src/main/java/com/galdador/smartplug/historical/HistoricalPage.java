/*
 * Shows one page of an energy-usage history: it inflates a layout, binds its views, draws a bar
 * chart of per-slot kWh totals for a selected day, week, month or year, and prints a comparison
 * against the preceding period. setDate stores the period type and timestamp and sets the x-axis
 * range, so it needs to run before the data setters. setHistory and setPreviousHistory each
 * recompute the comparison labels and redraw. The details toggle switches between a plain chart of
 * current values and stacked bars that overlay previous and current values per slot. mType,
 * mTimestamp, both history lists and the computed compare-date strings are shared by every
 * rendering method and by the axis formatters.
 */
package com.galdador.smartplug.historical;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdador.smartplug.R;
import com.galdador.smartplug.data.HistoryData;
import com.galdador.smartplug.data.HistoryRepository;
import com.galdador.smartplug.utils.Utils;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class HistoricalPage {
    private final static String TAG = HistoricalPage.class.getSimpleName();

    /**
     * Patterns that turn a timestamp into a numeric dateTime; getChartEntryIndex later slices its
     * digits: hour at characters 8-10 of the hourly form, day at 6-8 of the daily form, month at
     * 4-6 of the monthly form.
     */
    public static final String DATE_TIME_FORMAT_HOURLY = "yyyyMMddHH";
    public static final String DATE_TIME_FORMAT_DAILY = "yyyyMMdd";
    public static final String DATE_TIME_FORMAT_MONTHLY = "yyyyMM";

    /**
     * Bound by ButterKnife.bind in the constructor, so these fields stay null until the layout is
     * inflated.
     */
    @BindView(R.id.text_date)
    TextView mTextDate;
    @BindView(R.id.wrapper_compare)
    LinearLayout mWrapperCompare;
    @BindView(R.id.text_compare)
    TextView mTextCompare;
    @BindView(R.id.text_than)
    TextView mTextThan;
    @BindView(R.id.text_last_date)
    TextView mTextLastDate;
    @BindView(R.id.text_details)
    TextView mTextDetails;
    @BindView(R.id.text_hide)
    TextView mTextHide;
    @BindView(R.id.text_compare_date_curr)
    TextView mTextCompareDateCurr;
    @BindView(R.id.text_compare_dollar_sign_curr)
    TextView mTextCompareDollarSignCurr;
    @BindView(R.id.text_compare_power_curr)
    TextView mTextComparePowerCurr;
    @BindView(R.id.text_compare_money_curr)
    TextView mTextCompareMoneyCurr;
    @BindView(R.id.text_compare_date_prev)
    TextView mTextCompareDatePrev;
    @BindView(R.id.text_compare_dollar_sign_prev)
    TextView mTextCompareDollarSignPrev;
    @BindView(R.id.text_compare_power_prev)
    TextView mTextComparePowerPrev;
    @BindView(R.id.text_compare_money_prev)
    TextView mTextCompareMoneyPrev;
    @BindView(R.id.chart)
    BarChart mChart;

    private View mRootView;
    private Context mContext;
    // 0: daily, 1: weekly, 2: monthly, 3: yearly
    private int mType;
    /**
     * Milliseconds of a point inside the selected period; week, month and year bounds and labels
     * are all derived from it.
     */
    private long mTimestamp;
    /**
     * Filled by updateCompareInfo and reused by the details panel and as data set labels, so they
     * hold whatever the last update computed.
     */
    private String mCompareDateCurr;
    private String mCompareDatePrev;
    /**
     * A null list means the data has not arrived yet, and the chart is cleared rather than drawn.
     */
    private List<HistoryData> mHistoryList;
    private List<HistoryData> mHistoryListPrev;
    /**
     * Price per kWh, multiplied into the money axis labels and the money figures in the details
     * panel.
     */
    private float mElectricPrice = 0;
    /**
     * True while the details panel is open; it selects the stacked comparison chart over the plain
     * one.
     */
    private boolean mDetail = false;
    /**
     * Sunday comes first so that Calendar.DAY_OF_WEEK - 1 (Sunday = 1) indexes it directly; MONTHS
     * is indexed by month number - 1.
     */
    private String[] WEEKDAYS = new String[7];
    private String[] MONTHS = new String[12];

    /**
     * Opening details fills the comparison panel before redrawing; hiding only redraws.
     * showCompareInfo runs only here, so the panel shows the totals as they were when it was
     * opened.
     */
    @OnClick({R.id.text_details, R.id.text_hide})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_details:
                mDetail = true;
                mTextDetails.setVisibility(View.GONE);
                mTextHide.setVisibility(View.VISIBLE);
                mWrapperCompare.setVisibility(View.VISIBLE);

                showCompareInfo();
                showChart();
                break;
            case R.id.text_hide:
                mDetail = false;
                mTextDetails.setVisibility(View.VISIBLE);
                mTextHide.setVisibility(View.GONE);
                mWrapperCompare.setVisibility(View.GONE);

                showChart();
                break;
        }
    }

    /**
     * The layout is inflated with attachToRoot false, so the owner must add getView() to the
     * container. The icon font is applied to the two dollar-sign views, which render glyphs from
     * that asset.
     */
    HistoricalPage(Context context, ViewGroup container, float electricPrice) {
        mContext = context;
        mElectricPrice = electricPrice;

        mRootView = LayoutInflater.from(mContext).inflate(R.layout.pager_historical, container, false);
        ButterKnife.bind(this, mRootView);

        Typeface iconFont = Typeface.createFromAsset(mContext.getAssets(), "smartplug.ttf");
        mTextCompareDollarSignCurr.setTypeface(iconFont);
        mTextCompareDollarSignPrev.setTypeface(iconFont);

        int index = 0;
        WEEKDAYS[index++] = mContext.getString(R.string.chart_sunday);
        WEEKDAYS[index++] = mContext.getString(R.string.chart_monday);
        WEEKDAYS[index++] = mContext.getString(R.string.chart_tuesday);
        WEEKDAYS[index++] = mContext.getString(R.string.chart_wednesday);
        WEEKDAYS[index++] = mContext.getString(R.string.chart_thursday);
        WEEKDAYS[index++] = mContext.getString(R.string.chart_friday);
        WEEKDAYS[index++] = mContext.getString(R.string.chart_saturday);

        index = 0;
        MONTHS[index++] = mContext.getString(R.string.january);
        MONTHS[index++] = mContext.getString(R.string.february);
        MONTHS[index++] = mContext.getString(R.string.march);
        MONTHS[index++] = mContext.getString(R.string.april);
        MONTHS[index++] = mContext.getString(R.string.may);
        MONTHS[index++] = mContext.getString(R.string.june);
        MONTHS[index++] = mContext.getString(R.string.july);
        MONTHS[index++] = mContext.getString(R.string.august);
        MONTHS[index++] = mContext.getString(R.string.september);
        MONTHS[index++] = mContext.getString(R.string.october);
        MONTHS[index++] = mContext.getString(R.string.november);
        MONTHS[index++] = mContext.getString(R.string.december);

        // Styles the chart once here; refresh calls initChart again, which also clears any data
        // already shown.
        initChart();
    }

    /**
     * Only stores the period and resizes the x axis; labels and bars change on the next refresh or
     * data setter.
     */
    public void setDate(int type, long timestamp) {
        mType = type;
        mTimestamp = timestamp;
        adjustChart();
    }

    /**
     * Both y axes start at 0 over the same kWh values. The left axis shows them as money through
     * MoneyValueFormatter, the right one as kWh. An x granularity of 1 keeps one label per integer
     * slot. clear() drops any previous data.
     */
    private void initChart() {
        mChart.clear();
        mChart.setClickable(false);
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setPinchZoom(false);
        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setDescription(null);
        // Sets up a 2000 ms grow-in animation on the y axis, replayed each time refresh
        // reinitialises the chart.
        mChart.animateY(2000, Easing.EasingOption.EaseOutBack);
        mChart.setNoDataText(mContext.getString(R.string.no_history_data));
        mChart.setNoDataTextColor(Color.WHITE);

        Legend legend = mChart.getLegend();
        legend.setEnabled(false);

        int axisTextColor = mContext.getResources().getColor(R.color.historical_axis_text);
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setGranularity(1f);
        xAxis.setDrawLabels(true);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(new DateValueFormatter());
        xAxis.setTextColor(axisTextColor);
        xAxis.setTextSize(8f);

        YAxis yAxisLeft = mChart.getAxisLeft();
        yAxisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxisLeft.setTextColor(Color.WHITE);
        yAxisLeft.setDrawLabels(true);
        yAxisLeft.setDrawAxisLine(false);
        yAxisLeft.setDrawGridLines(true);
        yAxisLeft.setGridColor(Color.WHITE);
        yAxisLeft.setAxisMinimum(0);
        yAxisLeft.setDrawZeroLine(false);
        yAxisLeft.setValueFormatter(new MoneyValueFormatter());
        yAxisLeft.setLabelCount(5);
        yAxisLeft.setTextColor(axisTextColor);
        yAxisLeft.setTextSize(10f);

        YAxis yAxisRight = mChart.getAxisRight();
        yAxisRight.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxisRight.setTextColor(Color.WHITE);
        yAxisRight.setAxisMinimum(0);
        yAxisRight.setDrawAxisLine(false);
        yAxisRight.setDrawGridLines(true);
        yAxisRight.setDrawZeroLine(false);
        yAxisRight.setGridColor(Color.WHITE);
        yAxisRight.setValueFormatter(new KwhValueFormatter());
        yAxisRight.setLabelCount(5);
        yAxisRight.setTextColor(axisTextColor);
        yAxisRight.setTextSize(10f);
    }

    /**
     * Each range leaves one empty slot on each side of the data so edge bars are not clipped. Day
     * indexes are hours 0-23, shown over -1..24. Week indexes are 0-6, shown over -1..7. Month
     * indexes start at 1: a 30-day month gives 0..31 with 31 labels. Year indexes are months 1-12,
     * shown over 0..13. An unknown type leaves the axis unchanged.
     */
    private void adjustChart() {
        XAxis xAxis = mChart.getXAxis();
        switch (mType) {
            case HistoryRepository.DATE_TYPE_DAY:
                xAxis.setAxisMinimum(-1);
                xAxis.setAxisMaximum(24);
                xAxis.setLabelCount(25);
                break;
            case HistoryRepository.DATE_TYPE_WEEK:
                xAxis.setAxisMinimum(-1);
                xAxis.setAxisMaximum(7);
                xAxis.setLabelCount(8);
                break;
            case HistoryRepository.DATE_TYPE_MONTH:
                // The number of days in the month comes from the selected timestamp, so February
                // and 31-day months get different axis widths.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mTimestamp);
                int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                xAxis.setAxisMinimum(0);
                xAxis.setAxisMaximum(days + 1);
                xAxis.setLabelCount(days + 1);
                break;
            case HistoryRepository.DATE_TYPE_YEAR:
                xAxis.setAxisMinimum(0);
                xAxis.setAxisMaximum(13);
                xAxis.setLabelCount(13);
                break;
        }
    }

    /**
     * Redraws only in detail mode, because the plain chart does not use the previous period.
     */
    public void setPreviousHistory(List<HistoryData> historyDataList) {
        mHistoryListPrev = historyDataList;
        updateCompareInfo();
        if (mDetail) {
            showDetailChart();
        }
    }

    public void setHistory(List<HistoryData> historyDataList) {
        mHistoryList = historyDataList;
        updateCompareInfo();
        showChart();
    }

    /**
     * noCompare is true when either list is null or empty. In that case the three summary texts
     * are blanked at the end, but the compare-date strings are still computed for the chart labels
     * and the details panel.
     */
    private void updateCompareInfo() {
        boolean noCompare = mHistoryList == null || mHistoryList.size() <= 0 || mHistoryListPrev == null || mHistoryListPrev.size() <= 0;

        float powerCurr = 0;
        if (mHistoryList != null) {
            for (HistoryData historyData : mHistoryList)
                powerCurr += historyData.valueTotal;
        }

        float powerPrev = 0;
        if (mHistoryListPrev != null) {
            for (HistoryData historyData : mHistoryListPrev)
                powerPrev += historyData.valueTotal;
        }

        // The sign shows the direction and the number the gap: totals of 12.5 and 10 give "> "
        // plus the formatted 2.5. Equal totals take the else branch and show "< " with zero.
        if (powerCurr > powerPrev)
            mTextCompare.setText("> " + Utils.getNumberFormatString(powerCurr - powerPrev, mContext));
        else
            mTextCompare.setText("< " + Utils.getNumberFormatString(powerPrev - powerCurr, mContext));

        mTextThan.setText(R.string.kwh_than);

        // The calendar starts at the current time, so today's or this week's string is taken
        // before it is moved to mTimestamp.
        Calendar calendar = Calendar.getInstance();
        switch (mType) {
            case HistoryRepository.DATE_TYPE_DAY:
                String fullDateFormat = "dd, MMMM, yyyy";
                SimpleDateFormat format = new SimpleDateFormat(fullDateFormat);
                String today = format.format(calendar.getTime());
                calendar.setTimeInMillis(mTimestamp);
                String date = format.format(calendar.getTime());

                // Equal formatted strings mean the selected timestamp falls on today's calendar
                // day, so relative words replace the dates.
                if (today.equals(date)) {
                    mCompareDateCurr = mContext.getString(R.string.today);
                    mCompareDatePrev = mContext.getString(R.string.yesterday);
                } else {
                    String shortDateFormat = "dd, MMM";
                    format = new SimpleDateFormat(shortDateFormat);
                    mCompareDateCurr = format.format(calendar.getTime());
                    // Calendar.add rolls across month and year boundaries, so the previous day is
                    // always the calendar day before.
                    calendar.add(Calendar.DATE, -1);
                    mCompareDatePrev = format.format(calendar.getTime());
                }

                mTextLastDate.setText(mCompareDatePrev);
                break;
            case HistoryRepository.DATE_TYPE_WEEK:
                // Year, month name and week of year; all must match for the selected week to be
                // labelled as this week.
                String fullWeekFormat = "yyyyMMMMww";
                format = new SimpleDateFormat(fullWeekFormat);
                String week = format.format(calendar.getTime());
                calendar.setTimeInMillis(mTimestamp);
                String thisWeek = format.format(calendar.getTime());

                if (week.equals(thisWeek)) {
                    mCompareDateCurr = mContext.getString(R.string.this_week);
                    mCompareDatePrev = mContext.getString(R.string.last_week);
                } else {
                    // Moves back to the locale's first day of the same week; adding 6 days then
                    // gives its last day.
                    calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                    String shortWeekFormat = "MMM dd";
                    format = new SimpleDateFormat(shortWeekFormat);
                    String startDate = format.format(calendar.getTime());
                    calendar.add(Calendar.DAY_OF_WEEK, 6);
                    String endDate = format.format(calendar.getTime());

                    mCompareDateCurr = startDate + " - " + endDate;
                    // Steps one week back and repeats the start/end computation for the previous
                    // week's range.
                    calendar.add(Calendar.WEEK_OF_YEAR, -1);
                    calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                    startDate = format.format(calendar.getTime());
                    calendar.add(Calendar.DAY_OF_WEEK, 6);
                    endDate = format.format(calendar.getTime());

                    mCompareDatePrev = startDate + " - " + endDate;
                }

                // For weeks, this label always uses the fixed last-week string, including when an
                // earlier week is selected.
                mTextLastDate.setText(R.string.last_week);
                break;
            case HistoryRepository.DATE_TYPE_MONTH:
                String shortMonthFormat = "MMM";
                format = new SimpleDateFormat(shortMonthFormat);
                calendar.setTimeInMillis(mTimestamp);
                mCompareDateCurr = format.format(calendar.getTime());
                // Subtracting one month from the first month rolls back into the prior year, and
                // the MMM label follows.
                calendar.add(Calendar.MONTH, -1);
                mCompareDatePrev = format.format(calendar.getTime());

                mTextLastDate.setText(mCompareDatePrev);
                break;
            case HistoryRepository.DATE_TYPE_YEAR:
                String yearFormat = "yyyy";
                format = new SimpleDateFormat(yearFormat);
                calendar.setTimeInMillis(mTimestamp);
                mCompareDateCurr = format.format(calendar.getTime());
                calendar.add(Calendar.YEAR, -1);
                mCompareDatePrev = format.format(calendar.getTime());

                mTextLastDate.setText(mCompareDatePrev);
                break;
        }

        if (noCompare) {
            mTextCompare.setText("");
            mTextThan.setText("");
            mTextLastDate.setText("");
        }
    }

    /**
     * Money is price times kWh: with price 0.2 and a 15 kWh total the money text is the formatted
     * 3. The previous row is hidden when there is no previous data.
     */
    private void showCompareInfo() {
        mTextCompareDateCurr.setText(mCompareDateCurr);

        float powerCurr = 0;
        if (mHistoryList != null) {
            for (HistoryData historyData : mHistoryList)
                powerCurr += historyData.valueTotal;
        }

        mTextComparePowerCurr.setText(Utils.getNumberFormatString(powerCurr, mContext) +
                " " + mContext.getString(R.string.unit_kwh));

        mTextCompareMoneyCurr.setText(Utils.getNumberFormatString(mElectricPrice * powerCurr, mContext));

        if(mHistoryListPrev != null && mHistoryListPrev.size() > 0) {
            mTextCompareDatePrev.setVisibility(View.VISIBLE);
            mTextCompareDollarSignPrev.setVisibility(View.VISIBLE);
            mTextComparePowerPrev.setVisibility(View.VISIBLE);
            mTextCompareMoneyPrev.setVisibility(View.VISIBLE);

            mTextCompareDatePrev.setText(mCompareDatePrev);

            float powerPrev = 0;
            for (HistoryData historyData : mHistoryListPrev)
                powerPrev += historyData.valueTotal;

            mTextComparePowerPrev.setText(Utils.getNumberFormatString(powerPrev, mContext) +
                    " " + mContext.getString(R.string.unit_kwh));

            mTextCompareMoneyPrev.setText(Utils.getNumberFormatString(mElectricPrice * powerPrev, mContext));
        } else {
            mTextCompareDatePrev.setVisibility(View.GONE);
            mTextCompareDollarSignPrev.setVisibility(View.GONE);
            mTextComparePowerPrev.setVisibility(View.GONE);
            mTextCompareMoneyPrev.setVisibility(View.GONE);
        }
    }

    private void showChart() {
        if (mDetail) {
            showDetailChart();
        } else {
            showNormalChart();
        }
    }

    /**
     * Entries with dateTime 0 but a timestamp get dateTime filled in place from a pattern chosen
     * by type. This changes the HistoryData objects in the list, and the detail chart later relies
     * on that value. Entries whose slot index is negative are left out.
     */
    private void showNormalChart() {
        if (mHistoryList == null) {
            mChart.clear();
            return;
        }

        ArrayList<BarEntry> yValues = new ArrayList<>();
        for (HistoryData historyData : mHistoryList) {
            if (historyData.dateTime == 0 && historyData.timestamp > 0) {
                String dateTimeFormat = DATE_TIME_FORMAT_DAILY;
                switch (mType) {
                    case HistoryRepository.DATE_TYPE_DAY:
                        dateTimeFormat = DATE_TIME_FORMAT_HOURLY;
                        break;
                    case HistoryRepository.DATE_TYPE_WEEK:
                        dateTimeFormat = DATE_TIME_FORMAT_DAILY;
                        break;
                    case HistoryRepository.DATE_TYPE_MONTH:
                        dateTimeFormat = DATE_TIME_FORMAT_DAILY;
                        break;
                    case HistoryRepository.DATE_TYPE_YEAR:
                        dateTimeFormat = DATE_TIME_FORMAT_MONTHLY;
                        break;
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimeFormat, Locale.getDefault());
                // For the day type this gives a 10-digit number whose last two digits are the
                // hour. For week and month types the last two digits are the day of month, and for
                // the year type they are the month.
                historyData.dateTime = Long.valueOf(dateFormat.format(new Date(historyData.timestamp)));
            }

            String dateTime = String.valueOf(historyData.dateTime);
            Log.i(TAG, "set history data: " + historyData.toString());
            float valueTotal = historyData.valueTotal;

            int index = getChartEntryIndex(dateTime, historyData.timestamp);
            if (index >= 0) {
                yValues.add(new BarEntry(index, valueTotal));
            }
        }

        mChart.clear();
        // The label is not drawn, because initChart disables the legend.
        BarDataSet barDataSet = new BarDataSet(yValues, mCompareDateCurr);
        barDataSet.setDrawValues(false);
        barDataSet.setColors(new int[]{Color.WHITE});
        barDataSet.setHighlightEnabled(false);

        BarData barData = new BarData(barDataSet);
        mChart.setData(barData);
        mChart.invalidate();
    }

    /**
     * Each previous entry is paired with the first current entry in the same slot. Weeks match by
     * weekday; other types match by the last two digits of dateTime. Previous entries are placed
     * by their own dateTime, which this class never fills in. Previous data takes priority: with
     * no previous list the plain chart is drawn instead.
     */
    private void showDetailChart() {
        if (mHistoryListPrev == null) {
            showNormalChart();
            return;
        }

        if (mHistoryList == null) {
            mChart.clear();
            return;
        }

        // to obtain which data need to be remove
        ArrayList<HistoryData> removeDataList = new ArrayList<>();

        // to obtain the decline values
        ArrayList<BarEntry> yValuesDec = new ArrayList<>();

        // to obtain the increase values
        ArrayList<BarEntry> yValuesInc = new ArrayList<>();

        for (int i = 0; i < mHistoryListPrev.size(); i++) {
            HistoryData historyDataPrev = mHistoryListPrev.get(i);
            HistoryData historyDataCurr = null;

            for (HistoryData historyData : mHistoryList) {
                // Weeks are matched by weekday, because the day-of-month digits differ between
                // consecutive weeks.
                if (mType == HistoryRepository.DATE_TYPE_WEEK) {
                    Calendar calendar = Calendar.getInstance();
                    int dayPrev, dayCurr;
                    calendar.setTimeInMillis(historyDataPrev.timestamp);
                    dayPrev = calendar.get(Calendar.DAY_OF_WEEK);
                    calendar.setTimeInMillis(historyData.timestamp);
                    dayCurr = calendar.get(Calendar.DAY_OF_WEEK);

                    if (dayCurr == dayPrev)
                        historyDataCurr = historyData;
                } else {
                    if (historyData.dateTime % 100 == historyDataPrev.dateTime % 100)
                        historyDataCurr = historyData;
                }

                if (historyDataCurr != null) {
                    removeDataList.add(historyDataCurr);
                    break;
                }
            }

            String dateTime = String.valueOf(historyDataPrev.dateTime);
            float valuePrev = historyDataPrev.valueTotal;
            // A previous entry with no matching current entry counts the current value as 0, so it
            // lands in the decline set as [0, prev]; if prev is also 0 it goes to the increase set
            // as [0, 0].
            float valueCurr = historyDataCurr == null ? 0 : historyDataCurr.valueTotal;

            int index = getChartEntryIndex(dateTime, historyDataPrev.timestamp);
            if (index >= 0) {
                // A stacked bar's total height is always the larger value. With prev 5 and curr 3
                // the decline entry is [3, 2]: a white 3 at the bottom and the previous colour on
                // top. With prev 3 and curr 5 the increase entry is [3, 2]: previous colour at the
                // bottom and white on top.
                if (valueCurr < valuePrev)
                    yValuesDec.add(new BarEntry(index, new float[]{valueCurr, valuePrev - valueCurr}));
                else
                    yValuesInc.add(new BarEntry(index, new float[]{valuePrev, valueCurr - valuePrev}));
            }
        }

        // to add the left data into increase data list
        ArrayList<HistoryData> addDataList = new ArrayList<>(mHistoryList);
        // removeAll compares with HistoryData.equals. It drops the matched current entries, so
        // only current slots with no previous counterpart are added below, each as [0, value],
        // fully white.
        addDataList.removeAll(removeDataList);
        for (HistoryData historyData : addDataList) {
            String dateTime = String.valueOf(historyData.dateTime);
            float value = historyData.valueTotal;

            int index = getChartEntryIndex(dateTime, historyData.timestamp);
            if (index >= 0)
                yValuesInc.add(new BarEntry(index, new float[]{0, value}));
        }

        mChart.clear();
        int colorPrev = mContext.getResources().getColor(R.color.historical_bar_prev);
        int colorCurr = Color.WHITE;

        BarDataSet barDataSetInc = new BarDataSet(yValuesInc, mCompareDatePrev);
        barDataSetInc.setDrawValues(false);
        // Stack colours follow the order of the entry values: the increase set draws previous then
        // current, and the decline set draws current then previous.
        barDataSetInc.setColors(new int[]{colorPrev, colorCurr});
        barDataSetInc.setHighlightEnabled(false);

        BarDataSet barDataSetDec = new BarDataSet(yValuesDec, mCompareDateCurr);
        barDataSetDec.setDrawValues(false);
        barDataSetDec.setColors(new int[]{colorCurr, colorPrev});
        barDataSetDec.setHighlightEnabled(false);

        // Both sets share one x axis. A slot normally appears in only one of them, because each
        // previous entry goes to exactly one set.
        BarData barData = new BarData(barDataSetInc, barDataSetDec);
        mChart.setData(barData);
        mChart.invalidate();
    }

    /**
     * Returns -1 when the type is unknown or the digit string is too short, and callers skip those
     * entries. Week ignores dateTime and returns Calendar.DAY_OF_WEEK - 1, giving 0 for Sunday
     * through 6 for Saturday, which matches WEEKDAYS and the -1..7 axis.
     */
    private int getChartEntryIndex(String dateTime, long timestamp) {
        int index = -1;
        switch (mType) {
            case HistoryRepository.DATE_TYPE_DAY:
                if (dateTime == null || dateTime.length() < 10)
                    Log.e(TAG, "error dateTime: " + dateTime);
                else
                    index = Integer.parseInt(dateTime.substring(8, 10));
                break;
            case HistoryRepository.DATE_TYPE_WEEK:
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timestamp);
                index = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                break;
            case HistoryRepository.DATE_TYPE_MONTH:
                if (dateTime == null || dateTime.length() < 8)
                    Log.e(TAG, "error dateTime: " + dateTime);
                else
                    index = Integer.parseInt(dateTime.substring(6, 8));
                break;
            case HistoryRepository.DATE_TYPE_YEAR:
                if (dateTime == null || dateTime.length() < 6)
                    Log.e(TAG, "error dateTime: " + dateTime);
                else
                    index = Integer.parseInt(dateTime.substring(4, 6));
                break;
        }

        return index;
    }

    public View getView() {
        return mRootView;
    }

    /**
     * Rewrites the date header for the current type and then reinitialises the chart, which clears
     * its data. The bars return on the next setHistory or details toggle.
     */
    public void refresh() {
        switch (mType) {
            case HistoryRepository.DATE_TYPE_DAY:
                String dateFormat = "dd, MMMM, yyyy";
                SimpleDateFormat format = new SimpleDateFormat(dateFormat);
                mTextDate.setText(format.format(new Date(mTimestamp)));
                break;
            case HistoryRepository.DATE_TYPE_WEEK:
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mTimestamp);
                // The week shown starts on the locale's first day of the week containing
                // mTimestamp.
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

                String monthDateFormat = "MMM dd";
                SimpleDateFormat monthDateFormatter = new SimpleDateFormat(monthDateFormat);
                String yearFormat = "yyyy";
                SimpleDateFormat yearFormatter = new SimpleDateFormat(yearFormat);
                String startDate = monthDateFormatter.format(calendar.getTime());
                String startYear = yearFormatter.format(calendar.getTime());

                calendar.add(Calendar.DAY_OF_WEEK, 6);
                String endDate = monthDateFormatter.format(calendar.getTime());
                String endYear = yearFormatter.format(calendar.getTime());

                // The year appears once when the week lies within one year, and twice when the
                // week spans a year boundary.
                if (startYear.equals(endYear))
                    mTextDate.setText(startDate + " - " + endDate + ", " + endYear);
                else
                    mTextDate.setText(startDate + ", " + startYear + " - " + endDate + ", " + endYear);
                break;
            case HistoryRepository.DATE_TYPE_MONTH:
                dateFormat = "MMMM, yyyy";
                format = new SimpleDateFormat(dateFormat);
                mTextDate.setText(format.format(new Date(mTimestamp)));
                break;
            case HistoryRepository.DATE_TYPE_YEAR:
                dateFormat = "yyyy";
                format = new SimpleDateFormat(dateFormat);
                mTextDate.setText(format.format(new Date(mTimestamp)));
                break;
        }
        initChart();
    }

    /**
     * Thins the x labels to keep them readable. Day shows hours 0, 3, ... 21; -1 stays blank
     * because -1 % 3 is -1, and 24 is excluded. Week shows names for 0-6 only. Month shows 1 and
     * multiples of 5, leaving 0 blank. Year names months 1-12 and leaves 0 and 13 blank.
     */
    private class DateValueFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            String result = "";
            switch (mType) {
                case HistoryRepository.DATE_TYPE_DAY:
                    if (value % 3 == 0 && value < 24)
                        result = String.valueOf((int) value);
                    break;
                case HistoryRepository.DATE_TYPE_WEEK:
                    if (value >= 0 && value < 7)
                        result = WEEKDAYS[(int) value];
                    break;
                case HistoryRepository.DATE_TYPE_MONTH:
                    if ((value > 0 && value % 5 == 0) || value == 1)
                        result = String.valueOf((int) value);
                    break;
                case HistoryRepository.DATE_TYPE_YEAR:
                    if (value > 0 && value <= 12) {
                        result = MONTHS[(int) value - 1];
                    }
                    break;
            }
            return result;
        }
    }

    private class MoneyValueFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Turns the kWh axis value into money using the current price, with two decimals in
            // the default locale.
            return String.format("%.2f", mElectricPrice * value);
        }
    }

    /**
     * %g with Locale.US gives six significant digits and a '.' decimal point that BigDecimal can
     * parse. stripTrailingZeros trims the result, and toPlainString avoids exponent form: 2.5
     * becomes "2.50000" then "2.5", and 100 becomes "100.000", then 1E+2, then "100". Zero is
     * returned directly as "0".
     */
    private class KwhValueFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            if (value == 0)
                return String.valueOf(0);
            else
                return new BigDecimal(String.format(Locale.US, "%g", value)).stripTrailingZeros().toPlainString();
        }
    }
}
