/*
 * Lets the user pick an hour, minute and on/off action for a device timer and start it, with times
 * shown in the device's time zone. On view creation it reads the device ID and zone from the
 * arguments, calls the presenter's getTimerInfo and syncTimerFromKVS, and builds one reusable
 * hour/minute picker dialog. The presenter reports back through updateTimerView. For a disabled
 * timer that method fills in the fields; for any other state it asks the hosting
 * ScheduleTimerActivity to switch to the countdown page. mSelectTime holds the chosen instant and
 * stays 0 until a time is picked or loaded.
 */
package com.galdador.smartplug.timer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.galdador.aopiot.sdk.impl.AopIotKvsApiImpl;
import com.galdador.smartplug.R;
import com.galdador.smartplug.data.ScheduleTimerRepositoryImpl;
import com.galdador.smartplug.data.TimerInfo;
import com.galdador.smartplug.schedule.ScheduleTimerActivity;
import com.galdador.smartplug.utils.AopIotRcmdNGApiHelperImpl;
import com.galdador.smartplug.utils.DialogUtils;
import com.galdador.smartplug.utils.ScheduleTimerUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Initial timer setting page
 */
public class TimerEditFragment extends Fragment implements TimerEditContract.View {

    //Component
    @BindView(R.id.timer_time_view)
    RelativeLayout mLayoutTime;
    @BindView(R.id.timer_hour)
    TextView mTvHour;
    @BindView(R.id.timer_minute)
    TextView mTvMin;
    @BindView(R.id.radiogroup)
    RadioGroup mRadioGroup;


    private Unbinder mUnbinder;

    //Variable
    private TimerEditPresenter mTimerEditPresenter;
    private String mDeviceId;
    private TimeZone mDeviceTimeZone;
    private AlertDialog mNumPickerDlg;
    private NumberPicker mHourPicker;
    private NumberPicker mMinutePicker;
    private final boolean TAG_OFF = false;
    private final boolean TAG_ON = true;
    /**
     * These are child indexes of the two radio buttons in mRadioGroup. setOperation and clickStart
     * rely on ON being the first child and OFF the second.
     */
    private final int RADIO_POS_ON = 0;
    private final int RADIO_POS_OFF = 1;
    /**
     * Both formats get the device zone in onCreateView, so hours and minutes are shown in the
     * device's local time rather than the phone's.
     */
    private SimpleDateFormat mFormatHour = new SimpleDateFormat("HH");
    private SimpleDateFormat mFormatMin = new SimpleDateFormat("mm");
    /**
     * Holds the phone's zone until the arguments are read.
     */
    private String mDeviceTimeZoneId = TimeZone.getDefault().getID();
    private long mSelectTime = 0;
    /**
     * NO_ID means there is no saved radio choice for onStart to restore.
     */
    private int mCheckedRadioId = View.NO_ID;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The KVS client is created with "schedules", and every collaborator is a concrete
        // implementation. The presenter therefore exists before onCreateView calls into it.
        mTimerEditPresenter = new TimerEditPresenter(getActivity(),
                new AopIotKvsApiImpl(getActivity(), "schedules"),
                new AopIotRcmdNGApiHelperImpl(), new ScheduleTimerRepositoryImpl(getActivity()), new ScheduleTimerUtil(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timer, container, false);
        mUnbinder = ButterKnife.bind(this, view);

        // getArguments must not be null here. A missing device ID becomes an empty string, and a
        // missing zone falls back to the phone's.
        mDeviceId = getArguments().getString("device_being_id", "");
        mDeviceTimeZoneId = getArguments().getString("device_time_zone_id", TimeZone.getDefault().getID());
        mDeviceTimeZone = TimeZone.getTimeZone(mDeviceTimeZoneId);
        mFormatHour.setTimeZone(mDeviceTimeZone);
        mFormatMin.setTimeZone(mDeviceTimeZone);

        setupView();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mCheckedRadioId != View.NO_ID) {
            // Restores the choice cleared in onStop and resets the marker, so the saved choice is
            // applied only once.
            mRadioGroup.check(mCheckedRadioId);
            mCheckedRadioId = View.NO_ID;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The radio selection is cleared here and restored in onStart. updateTimerView also
        // re-selects it when timer data arrives.
        mCheckedRadioId = mRadioGroup.getCheckedRadioButtonId();
        mRadioGroup.clearCheck();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mUnbinder.unbind();
    }

    private void setupView() {
        //Get live info
        mTimerEditPresenter.getTimerInfo(mDeviceId);
        mTimerEditPresenter.syncTimerFromKVS(mDeviceId, mDeviceTimeZone);

        mNumPickerDlg = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.set_timer)
                .setView(setupNumPickerView())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts from now, moves it into the device zone and keeps that zone's
                        // date, so the result is today at the picked time. For example, hour 7 and
                        // minute 5 display as "07" and "05", and the resulting instant may already
                        // be in the past.
                        Calendar timer = Calendar.getInstance();
                        timer.setTimeZone(mDeviceTimeZone);
                        timer.set(Calendar.HOUR_OF_DAY, mHourPicker.getValue());
                        timer.set(Calendar.MINUTE, mMinutePicker.getValue());
                        timer.set(Calendar.SECOND, 0);
                        timer.set(Calendar.MILLISECOND, 0);

                        mTvHour.setText(mFormatHour.format(timer.getTime()));
                        mTvMin.setText(mFormatMin.format(timer.getTime()));
                        // mSelectTime is set only here and in updateTimerView, and clickStart
                        // needs it to be non-zero.
                        mSelectTime = timer.getTimeInMillis();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Set the timer radio button selection
     *
     * @param operation To indicate which radio button to be selected
     */
    private void setOperation(final boolean operation) {
        //Check the radio button on the next UI pass
        mRadioGroup.post(new Runnable() {
            @Override
            public void run() {
                // true selects the ON button at index 0, and false selects the OFF button at index
                // 1.
                if (operation) {
                    RadioButton btn = (RadioButton) mRadioGroup.getChildAt(RADIO_POS_ON);
                    btn.setChecked(true);
                } else {
                    RadioButton btn = (RadioButton) mRadioGroup.getChildAt(RADIO_POS_OFF);
                    btn.setChecked(true);
                }
            }
        });
    }

    /**
     * Set up the content view of number picker.
     *
     * @return number picker view to show
     */
    private View setupNumPickerView() {
        View numPickerView = LayoutInflater.from(getActivity()).inflate(R.layout.view_number_picker_dialog, null);

        // Labels are plain numbers without padding, for example "7" rather than "07". Each array
        // holds exactly one label per value in its picker's range: 24 for 0-23 and 60 for 0-59.
        String[] displayHour = new String[24];
        for (int i = 0; i < 24; i++) {
            displayHour[i] = String.valueOf(i);
        }
        String[] displayMinute = new String[60];
        for (int i = 0; i < 60; i++) {
            displayMinute[i] = String.valueOf(i);
        }

        mHourPicker = (NumberPicker) numPickerView.findViewById(R.id.hour_picker);
        mHourPicker.setDisplayedValues(displayHour);
        mHourPicker.setMaxValue(23);
        mHourPicker.setMinValue(0);

        mMinutePicker = (NumberPicker) numPickerView.findViewById(R.id.minute_picker);
        mMinutePicker.setDisplayedValues(displayMinute);
        mMinutePicker.setMaxValue(59);
        mMinutePicker.setMinValue(0);

        return numPickerView;
    }

    /**
     * To handle click behavior of timer
     */
    @OnClick(R.id.timer_time_view)
    public void clickTimer() {
        // A dialog that is already open is cancelled and shown again, so it is not stacked.
        if (mNumPickerDlg.isShowing()) {
            mNumPickerDlg.cancel();
        }
        mNumPickerDlg.show();
    }

    /**
     * To handle click behavior of start button
     */
    @OnClick(R.id.timer_start_button)
    public void clickStart() {
        // 0 means no time has been picked or loaded, so nothing is started.
        if (mSelectTime == 0) return;

        // The operation is 1 when the ON button at index 0 is checked, and 0 otherwise, including
        // when neither button is checked.
        mTimerEditPresenter.startTimer(mDeviceId, mSelectTime, (((RadioButton) mRadioGroup.getChildAt(RADIO_POS_ON)).isChecked()) ? 1 : 0, mDeviceTimeZone);
    }

    @Override
    public void updateTimerView(TimerInfo timerInfo) {
        // Replies can arrive after the fragment is detached or its views are unbound, and in that
        // case they are dropped.
        if (!isAdded() || mTvHour == null || mTvMin == null) return;
        if (timerInfo == null) {
            // With no timer, placeholders are shown and ON is selected as the default action.
            mTvHour.setText("--");
            mTvMin.setText("--");
            setOperation(true);
        } else {
            // Any state other than disabled, such as on or paused, means a countdown exists, so
            // the countdown page replaces this one.
            if (timerInfo.getEnableState() != TimerInfo.VALUE_STATE_DISABLE) {
                showCountdownPage(timerInfo);
            } else {
                Date selectedTime = new Date(timerInfo.getOrigTime());
                mTvHour.setText(mFormatHour.format(selectedTime));
                mTvMin.setText(mFormatMin.format(selectedTime));
                // Keeping the loaded time lets Start reuse it without the user opening the picker.
                mSelectTime = timerInfo.getOrigTime();
                setOperation((timerInfo.getOperation() == TimerInfo.VALUE_OPERATION_ON) ? true : false);

                if (mHourPicker != null && mMinutePicker != null) {
                    // For example, "07" parses to 7, which fits the picker's 0-23 range.
                    mHourPicker.setValue(Integer.parseInt(mFormatHour.format(selectedTime)));
                    mMinutePicker.setValue(Integer.parseInt(mFormatMin.format(selectedTime)));
                }
            }
        }
    }

    @Override
    public void showProgressDialog() {
        if (isAdded()) {
            // Dismissing first keeps this fragment to at most one waiting dialog.
            DialogUtils.dismissWaitingDialog();  //To prevent overlapping waiting dialogs
            DialogUtils.showWaitingDialog(getActivity());
        }
    }

    @Override
    public void dismissProgressDialog() {
        if (isAdded()) {
            DialogUtils.dismissWaitingDialog();
        }
    }

    @Override
    public void showNoNetworkDialog() {
        if (isAdded()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.no_network_title)
                    .setMessage(R.string.no_network_desc)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Opens the system Wi-Fi settings screen.
                            startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                        }
                    })
                    .show();
        }
    }

    @Override
    public void showCountdownPage(TimerInfo timerInfo) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("timer_info", timerInfo);
        // The host activity must be a ScheduleTimerActivity, and the bundle carries the timer
        // under "timer_info".
        if (isAdded())
            ((ScheduleTimerActivity) getActivity()).showTimerCountdownPage(bundle);
    }
}
