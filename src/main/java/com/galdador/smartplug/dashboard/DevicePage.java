/*
 * Builds and drives one device's dashboard page: the constructor inflates the layout, binds views
 * with ButterKnife, reads the current month and day, and sets up the bar chart. Callers then push
 * state in through the public update methods, and each method restyles the bound views from the
 * fields it stores. These cover the switch state, appliance status, live readings, monthly
 * history, network and device connection, and firmware status. The view counts as online only when
 * two flags are both true: the device's own online flag and the network flag. Clicks are forwarded
 * with the current device to the DeviceItemListener. The price view reads its unit price and its
 * one-time banner flags from the "settings" shared preferences.
 */
package com.galdador.smartplug.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdador.smartplug.R;
import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.data.HistoryData;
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
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Holds the views and state of one device page; getView() hands out the inflated root for the
 * caller to place.
 */
class DevicePage {

    private static final String TAG = DevicePage.class.getSimpleName();

    private View mRootView;
    private Context mContext;
    private DeviceInfo mDevice;
    /**
     * Upper-cased short month name, used both as the chart's first x-axis label and by the
     * renderer to recognise that label.
     */
    private String mMonthText = "";
    /**
     * 1-based month (1–12), compared with the month digits of each history record.
     */
    private int mMonth = 0;
    /**
     * Today's day of month; the formatter puts the marker here and labels no later day.
     */
    private int mDate = 0;
    /**
     * Number of days in the current month; it fixes the x-axis range and label count in initChart.
     */
    private int mDays = 0;
    /**
     * Sum of this month's history values, rebuilt by setHistory; it drives the kWh figure, the
     * price and the target bar.
     */
    private float mTotalPower = 0;
    private boolean mShowPrice = false;
    public boolean mIsShowingBanner = false;
    /**
     * True while a firmware update is reported; setNetworkConnection then leaves the view alone,
     * and going offline clears it.
     */
    private boolean mIsUpdating = false;
    /**
     * The two halves of the combined connection state: the device's own online flag and network
     * connectivity.
     */
    private boolean mIsOnline = false;
    private boolean mIsNetworkConnection = false;
    private boolean mIsFirmwareAvailable = false;
    private DashboardFragment.DeviceItemListener mDeviceItemListener;

    @BindView(R.id.text_month_total) TextView mTextMonth;
    @BindView(R.id.text_info_current) TextView mTextInfo;
    @BindView(R.id.text_unit_current) TextView mTextUnit;
    @BindView(R.id.text_power_info) TextView mTextPowerInfo;
    @BindView(R.id.text_state) TextView mTextState;
    @BindView(R.id.text_offline) TextView mTextOffline;
    @BindView(R.id.wrapper_current_info) View mWrapperInfo;
    @BindView(R.id.button_switch) Button mButtonSwitch;
    @BindView(R.id.chart) BarChart mChart;
    @BindView(R.id.text_electric_icon) TextView mIconElectric;
    @BindView(R.id.text_schedule_icon) TextView mIconSchedule;
    @BindView(R.id.text_schedule_title) TextView mScheduleTitle;
    @BindView(R.id.text_schedule_time) TextView mScheduleTime;
    @BindView(R.id.price_banner_layout) RelativeLayout mPriceBanner;
    @BindView(R.id.text_setting) TextView mTextSetting;
    @BindView(R.id.red_circle_hint) ImageView mRedCircleHint;
    @BindView(R.id.progressbar) ProgressBar mProgressBar;
    @BindView(R.id.image_graduation) ImageView mImageGraduation;
    @BindView(R.id.text_power_zero) TextView mTextZero;
    @BindView(R.id.text_power_target) TextView mTextTarget;
    @BindView(R.id.progress_switch) ProgressBar mProgressSwitch;
    @BindView(R.id.button_energy_saving) ImageButton mBtnEnergySaving;
    @BindView(R.id.text_setting_icon) TextView mIconSetting;
    @BindView(R.id.img_device_background) ImageView mImgDeviceBackground;
    @BindView(R.id.mask_off) View mMaskOff;
    @BindView(R.id.mask_offline) View mMaskOffline;

    @BindView(R.id.wrapper_switch_button) View mSwitchArea;
    @BindView(R.id.wrapper_setting) View mSettingTab;
    @BindView(R.id.wrapper_timer) View mTimerTab;

    @BindView(R.id.wrapper_firmware_update) View mFirmwareUpdating;



    /**
     * Routes each bound click to the listener with the current device; a null device stops all of
     * them with only a log line.
     */
    @OnClick({R.id.wrapper_current_info, R.id.chart, R.id.button_switch, R.id.wrapper_timer,
            R.id.wrapper_setting, R.id.button_energy_saving})
    void onButtonClick(View view) {
        if (mDevice == null) {
            Log.e(TAG, "button clicked with error device");
            return;
        }

        switch (view.getId()) {
            case R.id.wrapper_current_info:
                mDeviceItemListener.onCurrentInfoClick(mDevice);
                break;
            case R.id.chart:
                mDeviceItemListener.onChartClick(mDevice);
                break;
            case R.id.button_switch:
                // The switch image is flipped at once, before the listener answers: states 1 and 2
                // show the off image and any other value shows the on image. updateStateInfo sets
                // it again from whatever state it is given.
                switch (mDevice.state) {
                    case 1:
                    case 2:
                        mButtonSwitch.setBackgroundResource(R.drawable.img_switch_off);
                        break;
                    default:
                        mButtonSwitch.setBackgroundResource(R.drawable.img_switch_on);
                        break;
                }
                mDeviceItemListener.onSwitchClick(mDevice);
                break;
            case R.id.wrapper_timer:
                mDeviceItemListener.onTimerClick(mDevice);
                break;
            case R.id.wrapper_setting:
                mDeviceItemListener.onDeviceClick(mDevice);
                break;
            case R.id.button_energy_saving:
                mDeviceItemListener.onEnergySavingClick();
                break;
            default:
                break;
        }
    }

    public DevicePage(Context context, DeviceInfo deviceInfo,
                      DashboardFragment.DeviceItemListener deviceItemListener,
                      ViewGroup container) {
        this.mContext = context;
        this.mDevice = deviceInfo;
        this.mDeviceItemListener = deviceItemListener;
        // Inflating with attach false lets the caller decide where the root goes; binding must
        // come before any bound view field is used.
        mRootView = LayoutInflater.from(mContext)
                .inflate(R.layout.pager_device, container, false);
        ButterKnife.bind(this, mRootView);
        // init date info
        Calendar calendar = Calendar.getInstance();
        // The calendar is read only here, so the page keeps the month and day it was built on for
        // its whole life.
        mMonthText = calendar.getDisplayName
                (Calendar.MONTH, Calendar.SHORT, Locale.getDefault()).toUpperCase();
        mMonth = calendar.get(Calendar.MONTH) + 1; // January is 0.
        mDays = calendar.getActualMaximum(Calendar.DATE);
        mDate = calendar.get(Calendar.DATE);

        mTextMonth.setText(mContext.getString(R.string.month_total, mMonthText));
        // Set font to icon text view
        Typeface font = Typeface.createFromAsset(mContext.getAssets(), "smartplug.ttf");
        mButtonSwitch.setTypeface(font);
        mButtonSwitch.setText(R.string.icon_other);
        mIconElectric.setTypeface(font);
        mIconSchedule.setTypeface(font);
        mIconSetting.setTypeface(font);
        // initChart reads mDays and mMonthText, so it has to run after the date fields are set.
        initChart();
    }

    /**
     * Shows the device photo behind the page, or removes the image view from the layout (GONE)
     * when the device has no photo.
     */
    public void updateDeviceBackground() {

        if (mImgDeviceBackground == null) {
            Log.e(TAG, "mWrapperBottom is null!");
            return;
        }

        Bitmap bitmap = mDevice.getPhoto();
        if (bitmap == null) {
            mImgDeviceBackground.setVisibility(View.GONE);
        } else {
            mImgDeviceBackground.setVisibility(View.VISIBLE);
            mImgDeviceBackground.setImageBitmap(bitmap);
        }
    }

    /**
     * Stores the new state and restyles the switch. State 1 gets the primary colour and the on
     * image. Any other value gets the off colour and image, hides the state label, power line and
     * electric icon, and shows the off mask. State 1 changes only the button and leaves the labels
     * and mask to the other update methods.
     */
    public void updateStateInfo(int state) {
        mDevice.state = state;
        Resources resources = mContext.getResources();
        switch (mDevice.state) {
            case 1:
                mButtonSwitch.setText(mDevice.getTypeIconResId());
                mButtonSwitch.setTextColor(resources.getColor(R.color.colorPrimary));
                mButtonSwitch.setBackgroundResource(R.drawable.img_switch_on);
                break;
            default:
                mButtonSwitch.setText(mDevice.getTypeIconResId());
                mButtonSwitch.setTextColor(resources.getColor(R.color.switch_off));
                mButtonSwitch.setBackgroundResource(R.drawable.img_switch_off);
                mTextState.setVisibility(View.GONE);
                mTextPowerInfo.setVisibility(View.INVISIBLE);
                mIconElectric.setVisibility(View.INVISIBLE);
                mMaskOff.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Stores the appliance status even when the device is not on but redraws only while it is on;
     * updateDeviceConnection later reads the stored value for the mask.
     */
    public void updateAplStatus(int aplStatus) {
        mDevice.aplStatus = aplStatus;
        Resources resources = mContext.getResources();
        if (mDevice.state != DeviceInfo.DEVICE_STATE_ON) {
            return;
        }
        setStateText();
        // Status 0 and 2 show white power text with the off mask, status 1 uses the primary colour
        // and removes the mask, and other values change only the state label.
        switch (mDevice.aplStatus) {
            case 0:
            case 2:
                mTextPowerInfo.setTextColor(resources.getColor(R.color.white));
                // The power line and its icon appear only once a reading text has been set; an
                // empty text keeps them INVISIBLE so their space stays reserved.
                if (mTextPowerInfo.length() > 0) {
                    mTextPowerInfo.setVisibility(View.VISIBLE);
                    mIconElectric.setVisibility(View.VISIBLE);
                } else {
                    mTextPowerInfo.setVisibility(View.INVISIBLE);
                    mIconElectric.setVisibility(View.INVISIBLE);
                }
                mMaskOff.setVisibility(View.VISIBLE);
                break;
            case 1:
                mTextPowerInfo.setTextColor(resources.getColor(R.color.colorPrimary));
                if (mTextPowerInfo.length() > 0) {
                    mTextPowerInfo.setVisibility(View.VISIBLE);
                    mIconElectric.setVisibility(View.VISIBLE);
                } else {
                    mTextPowerInfo.setVisibility(View.INVISIBLE);
                    mIconElectric.setVisibility(View.INVISIBLE);
                }
                mMaskOff.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @SuppressLint("DefaultLocale")
    public void showCurrentPowerInfo(int watt, int amps) {
        if (watt < 0 || amps < 0) {
            return;
        }

        // Only states 1 and 2 show the reading; other states leave the previous text in place.
        switch (mDevice.state) {
            case 1:
            case 2:
                mTextPowerInfo.setVisibility(View.VISIBLE);
                mIconElectric.setVisibility(View.VISIBLE);
                String wattString = "0.0";
                String ampString = "0.0";
                if (watt > 0) {
                    if (watt <= 2000) {
                        wattString = "< 2";
                    } else {
                        wattString = Utils.getNumberFormatString(
                                (float)watt / 1000, mContext);

                    }
                }
                if (amps > 0) {
                    if (amps <= 100) {
                        ampString = "< 0.1";
                    } else {
                        ampString = Utils.getNumberFormatString(
                                (float)amps / 1000, mContext);
                    }
                }
                mTextPowerInfo.setText(wattString + mContext.getString(R.string.watt) + ", " +
                        ampString + mContext.getString(R.string.ampere));
                break;
            default:
                break;
        }
    }

    /**
     * While loading, the switch is disabled, the spinner is shown and the state label is hidden.
     * Afterwards the switch is enabled again and the label comes back only if the device is on.
     */
    public void setSwitchButtonProgress(boolean isLoading) {
        if (isLoading) {
            mButtonSwitch.setEnabled(false);
            mProgressSwitch.setVisibility(View.VISIBLE);
            mTextState.setVisibility(View.GONE);
        } else {
            mButtonSwitch.setEnabled(true);
            mProgressSwitch.setVisibility(View.INVISIBLE);
            // Resets the label to the default typeface before setStateText restyles it with spans.
            mTextState.setTypeface(null);
            if (mDevice.state == DeviceInfo.DEVICE_STATE_ON)
                setStateText();
        }
    }

    public DeviceInfo getDevice() {
        return mDevice;
    }

    /**
     * Sets the chart up once as a fixed, non-zooming view that only reacts to clicks, with no
     * legend, no right axis, and one x slot per day.
     */
    private void initChart() {
        mChart.clear();

        // Swaps in the custom x-axis renderer so labels are aligned by kind and the today marker
        // gets the icon font.
        MyXAxisRenderer customRenderer = new MyXAxisRenderer(mChart.getViewPortHandler(),
                mChart.getXAxis(), mChart.getTransformer(YAxis.AxisDependency.LEFT));
        mChart.setXAxisRenderer(customRenderer);

        mChart.setClickable(true);
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setPinchZoom(false);
        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setDescription(null);
        // Bars grow in from the bottom over two seconds with an overshooting ease.
        mChart.animateY(2000, Easing.EasingOption.EaseOutBack);
        mChart.setNoDataText(mContext.getString(R.string.no_history_data));
        mChart.setNoDataTextColor(Color.WHITE);

        Legend l = mChart.getLegend();
        l.setEnabled(false);

        // X-axis
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(mContext.getResources().getColor(R.color.x_axis_value));
        xAxis.setGranularity(1f);
        xAxis.setDrawLabels(true);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        // The x-axis runs from 0 to mDays + 1. Slot 0 carries the month label, days 1..mDays carry
        // the bars, and the extra slot keeps the last bar off the edge. Granularity 1 with mDays +
        // 1 labels asks for one label per whole value.
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(mDays + 1);
        xAxis.setValueFormatter(new DateValueFormatter());
        xAxis.setLabelCount(mDays + 1);

        mChart.getAxisRight().setEnabled(false);

        // Y-axis
        YAxis yAxis = mChart.getAxisLeft();
        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxis.setTextColor(Color.WHITE);
        yAxis.setDrawLabels(true);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawGridLines(true);
        yAxis.setGridColor(Color.WHITE);
        // Y starts at 0 with three labels and white grid lines; the top follows the data.
        yAxis.setAxisMinimum(0f);
        yAxis.setDrawZeroLine(false);
        yAxis.setLabelCount(3);
    }

    /**
     * Custom X-axis renderer that adjusts label anchors and draws the
     * current-date marker with the icon font.
     */
    private class MyXAxisRenderer extends XAxisRenderer {

        public MyXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis,
                               Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        /**
         * Sets the horizontal anchor by label kind before the base class draws it. The month name
         * is anchored at its right end (1) so it ends at slot 0. Labels longer than two characters
         * start at the position (0), and day numbers are centred (0.5).
         */
        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y,
                                 MPPointF anchor, float angleDegrees) {

            if (formattedLabel.equals(mMonthText)) {
                anchor.x = 1f;
            } else if (formattedLabel.length() > 2) {
                anchor.x = 0;
            } else {
                anchor.x = 0.5f;
            }

            // The label paint is shared by all labels and keeps the last typeface set, so every
            // other label resets it to the default after the marker uses the asset font.
            if (formattedLabel.equals(mContext.
                    getString(R.string.icon_point))) {
                Typeface font = Typeface.createFromAsset(mContext.getAssets(),
                        "smartplug.ttf");
                this.mAxisLabelPaint.setTypeface(font);
            } else {
                this.mAxisLabelPaint.setTypeface(Typeface.DEFAULT);
            }

            super.drawLabel(c, formattedLabel, x, y, anchor, angleDegrees);
        }
    }

    /**
     * Maps x values to labels: 0 is the month name and today shows the marker glyph. Earlier days
     * are labelled only for day 1 and multiples of 5, and later days get an empty label. With
     * mDate 12, the numbers shown are 1, 5 and 10, 12 gets the marker, and 11 and 15 stay empty.
     */
    private class DateValueFormatter implements IAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            String ret = "";
            if (value == 0f) {
                ret = mMonthText;
            } else if ((int)value == mDate) {
                ret = mContext.getString(R.string.icon_point);
            } else if (value < mDate && (value % 5 == 0 || value == 1f)) {
                ret = String.valueOf((int)value);
            }

            return ret;
        }
    }

    public View getView() {
        return mRootView;
    }

    /**
     * A null list clears the chart and shows 0.00. Otherwise the month's total and bars are
     * rebuilt from scratch, and then the info text and target bar are refreshed.
     */
    public void setHistory(List<HistoryData> dataList) {
        Log.i(TAG, mDevice.displayName + " set history data");
        if (dataList == null) {
            mChart.clear();
            mTextInfo.setText("0.00");
        } else {
            // Reset variable
            mTotalPower = 0;

            List<BarEntry> entries = new ArrayList<>();
            for (HistoryData data : dataList) {
                // dateTime is read as a digit string whose fifth and sixth digits are the month
                // and seventh and eighth the day of month. Shorter values are logged and skipped,
                // and non-digits in those places make parseInt throw NumberFormatException.
                String dateTime = String.valueOf(data.dateTime);
                if (dateTime == null || dateTime.length() < 8) {
                    Log.e(TAG, "error dateTime: " + dateTime);
                    continue;
                }
                Log.i(TAG, "set history data: " + data.toString());
                int month = Integer.parseInt(dateTime.substring(4, 6));
                // Records from other months are dropped, so the total and bars cover only the
                // month the page was built in.
                if (month == mMonth) {
                    int date = Integer.parseInt(dateTime.substring(6, 8));
                    float value = data.valueTotal;
                    // The day of month becomes the bar's x value and matches the axis slots; two
                    // records for one day both add to the total and give two entries at the same
                    // x.
                    entries.add(new BarEntry(date, value));
                    mTotalPower += value;
                }
            }

            // An existing data set is reused so the chart keeps its styling. The first call
            // instead builds a white set labelled with the month, with no drawn values and no
            // highlighting.
            if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {

                BarData barData = mChart.getBarData();
                BarDataSet set = (BarDataSet) barData.getDataSetByIndex(0);
                set.setValues(entries);
                barData.notifyDataChanged();
                mChart.notifyDataSetChanged();
            } else {
                BarDataSet set = new BarDataSet(entries, mMonthText);
                set.setDrawValues(false);
                set.setColors(new int[] {Color.WHITE});
                set.setHighlightEnabled(false);
                BarData data = new BarData(set);
                mChart.setData(data);
            }
            mChart.invalidate();
            mChart.refreshDrawableState();

            // showCurrentInfo reads mTotalPower, so it must follow the loop.
            showCurrentInfo();

            // A positive monthly target shows the progress bar and its scale; zero or less hides
            // them.
            int target = mDevice.monthlyUsageTarget;
            if (target > 0) {
                mProgressBar.setVisibility(View.VISIBLE);
                mImageGraduation.setVisibility(View.VISIBLE);
                mTextZero.setVisibility(View.VISIBLE);
                mTextTarget.setVisibility(View.VISIBLE);
                mTextTarget.setText(String.valueOf(target));
                Drawable drawable = mProgressBar.getProgressDrawable();
                if (mTotalPower <= target) {
                    // Calculate percentage
                    mProgressBar.setSecondaryProgress((int)(mTotalPower * 100) / target);
                    drawable.clearColorFilter();
                } else {
                    drawable.setColorFilter(
                            mContext.getResources().getColor(R.color.progress_overload),
                            PorterDuff.Mode.SRC_IN);
                }
            } else {
                mProgressBar.setVisibility(View.INVISIBLE);
                mImageGraduation.setVisibility(View.INVISIBLE);
                mTextZero.setVisibility(View.INVISIBLE);
                mTextTarget.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Records the network state. During a firmware update the view is left unchanged, but the
     * stored flag still counts in the next setDevicesConnection.
     */
    public void setNetworkConnection(boolean connected) {
        mIsNetworkConnection = connected;
        if (mIsUpdating) {
            return;
        }
        updateDeviceConnection(connected && mIsOnline);
    }

    /**
     * Toggles between the kWh total and the price and redraws the info box.
     */
    public void switchCurrentInfo() {
        mShowPrice = !mShowPrice;
        showCurrentInfo();
    }

    /**
     * Price mode shows "$" with total × stored unit price; power mode shows the kWh total. Both
     * modes read the same mTotalPower.
     */
    private void showCurrentInfo() {
        if (mShowPrice) {
            mWrapperInfo.setBackgroundResource(R.drawable.background_current_price);
            mTextUnit.setText("$");
            String priceText = "0.00";
            SharedPreferences sp = mContext.getSharedPreferences("settings",
                    Context.MODE_PRIVATE);
            // The banner and hint appear at most once. The first price view without a set price
            // records keyHasShowPrice, later views show nothing new, and once a price is set every
            // price view hides both.
            if (sp.getBoolean("keyHasSetPrice", false)) {
                Log.i(TAG, "Has set price");
                showSetPriceBanner(false);
                showCircleHint(false);
            } else {
                Log.i(TAG, "No set price");
                if (!sp.getBoolean("keyHasShowPrice", false)) {
                    sp.edit().putBoolean("keyHasShowPrice", true).apply();
                    showSetPriceBanner(true);
                    showCircleHint(true);
                }
            }

            // For a total of 12.5 and a unit price of 0.2 the price is 2.5; a missing unit price
            // gives 0, and a total of zero keeps "0.00".
            if (mTotalPower > 0) {
                float unitPrice = sp.getFloat("keyElectricityPrice", 0);
                float price = mTotalPower * unitPrice;
                priceText = Utils.getNumberFormatString(price, mContext);
            }
            mTextInfo.setText(priceText);

        } else {
            mWrapperInfo.setBackgroundResource(R.drawable.background_current_power);
            mTextUnit.setText(R.string.unit_kwh);
            mTextInfo.setText(Utils.getNumberFormatString(mTotalPower, mContext));
        }
    }

    /**
     * Keeps mIsShowingBanner in step with the banner's visibility; tapping the banner hides it and
     * clears the flag.
     */
    void showSetPriceBanner(boolean show) {
        mPriceBanner.setVisibility(show ? View.VISIBLE : View.GONE);
        if (mPriceBanner.getVisibility() == View.VISIBLE) {
            mIsShowingBanner = true;
            mPriceBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPriceBanner.setVisibility(View.GONE);
                    mIsShowingBanner = false;
                }
            });
        } else {
            mIsShowingBanner = false;
        }
    }

    private void showCircleHint(boolean show) {
        // The context must be a DashboardActivity; any other context makes this cast throw
        // ClassCastException.
        DashboardActivity activity = (DashboardActivity) mContext;
        activity.showCircleHint(show);
    }

    /**
     * The switch, timer and setting areas are swapped for the update indicator only while the
     * device is online and updating; otherwise all three return and the indicator is removed.
     */
    public void setFirmwareUpdateStatus(boolean isUpdating) {
        mIsUpdating = isUpdating;

        if (mDevice.isOnline && isUpdating) {
            mSwitchArea.setVisibility(View.INVISIBLE);
            mTimerTab.setVisibility(View.INVISIBLE);
            mSettingTab.setVisibility(View.INVISIBLE);
            mFirmwareUpdating.setVisibility(View.VISIBLE);
        } else {
            mSwitchArea.setVisibility(View.VISIBLE);
            mTimerTab.setVisibility(View.VISIBLE);
            mSettingTab.setVisibility(View.VISIBLE);
            mFirmwareUpdating.setVisibility(View.GONE);
        }
    }

    /**
     * The flag is stored so updateDeviceConnection can restore the red dot on reconnect; for now
     * the dot is shown only if the device is also online.
     */
    public void setFirmwareAvailable(boolean flag) {
        mIsFirmwareAvailable = flag;
        mRedCircleHint.setVisibility(mDevice.isOnline && flag ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes the flag to both the device and this page, then shows online only if the network is
     * also up. Unlike setNetworkConnection, this call is not skipped during a firmware update.
     */
    public void setDevicesConnection(boolean connected) {
        mDevice.isOnline = mIsOnline = connected;
        updateDeviceConnection(connected && mIsNetworkConnection);
    }

    /**
     * Applies the combined connection state. Offline hides the state and power lines, disables the
     * schedule and energy-saving controls, and swaps the off mask for the offline mask. Online
     * undoes this and restores the red dot from the stored firmware flag.
     */
    private void updateDeviceConnection(boolean connected) {
        if (connected) {
            // The state label and the power line are shown only while the device is not off.
            if (mDevice.state != DeviceInfo.DEVICE_STATE_OFF) {
                setStateText();
                if (mTextPowerInfo.length() > 0) {
                    mTextPowerInfo.setVisibility(View.VISIBLE);
                    mIconElectric.setVisibility(View.VISIBLE);
                } else {
                    mTextPowerInfo.setVisibility(View.INVISIBLE);
                    mIconElectric.setVisibility(View.INVISIBLE);
                }
            }
            mTextOffline.setVisibility(View.GONE);
            mIconSchedule.setEnabled(true);
            mScheduleTitle.setEnabled(true);
            mScheduleTime.setEnabled(true);
            mBtnEnergySaving.setEnabled(true);
            // The off mask follows the stored appliance status: only status 1 removes it, the same
            // rule updateAplStatus uses.
            mMaskOff.setVisibility(
                    mDevice.aplStatus == 1 ? View.GONE : View.VISIBLE);
            mMaskOffline.setVisibility(View.GONE);
            mRedCircleHint.setVisibility(
                    mIsFirmwareAvailable ? View.VISIBLE : View.GONE);
        } else {
            // Clearing the flag lets the next setNetworkConnection update the view again.
            mIsUpdating = false;
            mTextState.setVisibility(View.GONE);
            mTextPowerInfo.setVisibility(View.GONE);
            mIconElectric.setVisibility(View.GONE);
            mTextOffline.setVisibility(View.VISIBLE);
            mIconSchedule.setEnabled(false);
            mScheduleTitle.setEnabled(false);
            mScheduleTime.setEnabled(false);
            mBtnEnergySaving.setEnabled(false);
            mMaskOff.setVisibility(View.GONE);
            mMaskOffline.setVisibility(View.VISIBLE);
            mRedCircleHint.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the on label for appliance status 1 and the off label for any other value, each split
     * into a title part and a state part with two text styles.
     */
    private void setStateText() {
        mTextState.setVisibility(View.VISIBLE);
        String stateTextString;
        int splitIndex;
        switch (mDevice.aplStatus) {
            case 1:
                stateTextString = mContext.getString(R.string.power_on);
                // splitIndex is one before the state word, so a word starting at index 6 gives 5.
                // Characters 0–4 then get the title style, and the rest from 5 get the state
                // style.
                splitIndex = stateTextString.indexOf(mContext.getString(R.string.on)) - 1;
                mTextState.setTextColor(mContext.getResources().getColor(R.color.device_state));
                break;
            default:
                stateTextString = mContext.getString(R.string.power_off);
                splitIndex = stateTextString.indexOf(mContext.getString(R.string.off)) - 1;
                mTextState.setTextColor(mContext.getResources().getColor(R.color.white));
                break;
        }
        SpannableString spannableString = new SpannableString(stateTextString);
        // If the word is missing (indexOf -1 gives -2) or starts at index 0 or 1, no spans are set
        // and the text is shown unstyled.
        if (splitIndex > 0) {
            spannableString.setSpan(new TextAppearanceSpan(
                            mContext, R.style.DeviceStateTitleTheme),
                    0, splitIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new TextAppearanceSpan(
                            mContext, R.style.DeviceStateTheme),
                    splitIndex, stateTextString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mTextState.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

}
