/*
 * Screen for creating or editing one on/off schedule of a device, with times shown and picked in
 * the device's time zone rather than the phone's. Arguments supply the device id, name, zone id
 * and an optional ScheduleInfo; without one it is a new schedule, otherwise its times, operation
 * and weekday flags fill the form. Picker callbacks store chosen times as epoch milliseconds in
 * mSelectStartTime and mSelectEndTime, and checkSetLegal enables the Set button from them. Set and
 * Delete hand the form's values to ScheduleEditPresenter, which is built with this fragment as its
 * View, so feedback returns through the show methods at the end.
 */
package com.galdador.smartplug.schedule;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.galdador.aopiot.sdk.impl.AopIotKvsApiImpl;
import com.galdador.smartplug.R;
import com.galdador.smartplug.data.ScheduleInfo;
import com.galdador.smartplug.data.ScheduleTimerRepositoryImpl;
import com.galdador.smartplug.utils.AopIotRcmdNGApiHelperImpl;
import com.galdador.smartplug.utils.DialogUtils;
import com.galdador.smartplug.utils.ScheduleTimerUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ScheduleEditFragment extends Fragment implements ScheduleEditContract.View {
    /**
     * Arguments key for the ScheduleInfo being edited; when it is absent the screen creates a new
     * schedule.
     */
    public static final String KEY_SCHEDULE_INFO = "schedule_info";

    @BindView(R.id.top_bar_message)
    TextView mTvTitle;
    @BindView(R.id.radiogroup)
    RadioGroup mRadioGroup;
    @BindView(R.id.start_time)
    TextView mTvStartTime;
    @BindView(R.id.am_pm_start)
    TextView mTvStartTimeAmPm;
    @BindView(R.id.end_time)
    TextView mTvEndTime;
    @BindView(R.id.am_pm_end)
    TextView mTvEndTimeAmPm;
    @BindView(R.id.button_set)
    TextView mTvSet;
    @BindView(R.id.button_delete_schedule)
    TextView mTvDelete;
    @BindView(R.id.clear_button)
    TextView mTvClear;
    @BindView(R.id.week_date_item_container)
    ViewGroup mLayoutWeekday;

    /**
     * Each weekday button's tag holds one of these Booleans; setupWeekdayView sets it,
     * clickWeekday toggles it and getRepeatDay reads it.
     */
    private final boolean TAG_UNSELECTED = false;
    private final boolean TAG_SELECTED = true;
    private final boolean TAG_OFF = false;
    private final boolean TAG_ON = true;

    /**
     * Child index of the On radio button in mRadioGroup; index 1 is Off, the same positions
     * setStartTimeOperation checks.
     */
    private final int RADIO_POS_ON = 0;
    private final int RADIO_POS_OFF = 1;

    private Unbinder mUnbinder;
    private TimePickerDialog mStartTimePickerDialog;
    private TimePickerDialog mEndTimePickerDialog;

    private String mDeviceId;
    private String mDeviceName;
    private String mDeviceTimeZoneId;
    private TimeZone mDeviceTimeZone;

    private ScheduleEditPresenter mScheduleEditPresenter;
    private ScheduleInfo mInfo;

    /**
     * 12-hour clock text without the AM/PM part, which is set in a separate label from
     * Calendar.AM_PM; its zone is set to the device zone before each use.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("hh:mm");

    /**
     * Chosen times as epoch milliseconds, where 0 means not chosen; an end of 0 stands for a
     * schedule with no end time.
     */
    private long mSelectStartTime = 0;
    private long mSelectEndTime = 0;

    private AlertDialog mDeleteDialog;

    /**
     * Radio button id saved in onStop and checked again in onStart; -1 means nothing has been
     * saved yet.
     */
    private int mCheckedRadioId = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mScheduleEditPresenter = new ScheduleEditPresenter(getActivity(),
                                 new AopIotKvsApiImpl(getActivity() ,"schedules"),
                                 new AopIotRcmdNGApiHelperImpl(),
                                 new ScheduleTimerRepositoryImpl(getActivity()),
                                 new ScheduleTimerUtil(),this);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_edit, container, false);
        mUnbinder = ButterKnife.bind(this, view);

        // getArguments() must be non-null here; a missing device or name gives an empty string,
        // and a missing zone id falls back to the phone's default zone.
        mDeviceId = getArguments().getString("device_being_id", "");
        mDeviceName = getArguments().getString("device_display_name", "");
        mDeviceTimeZoneId = getArguments().getString("device_time_zone_id", TimeZone.getDefault().getID());
        mInfo = getArguments().getParcelable(KEY_SCHEDULE_INFO);

        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad zone id shows
        // times in GMT instead of failing.
        mDeviceTimeZone = TimeZone.getTimeZone(mDeviceTimeZoneId);

        setupView();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the first start nothing is saved, so the choice made by setStartTimeOperation stays.
        if (mCheckedRadioId != -1) {
            mRadioGroup.check(mCheckedRadioId);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The id is read before clearCheck, otherwise onStart would have nothing to restore.
        mCheckedRadioId = mRadioGroup.getCheckedRadioButtonId();
        mRadioGroup.clearCheck();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mUnbinder.unbind();
    }

    private void setupView() {
        int srcStartHour, srcStartMinute, srcEndHour, srcEndMinute;
        // Picker start values come from the current hour and minute, read before the device zone
        // is applied; a saved schedule's times replace them below.
        Calendar calendar = Calendar.getInstance();
        srcStartHour = calendar.get(Calendar.HOUR_OF_DAY);
        srcStartMinute = calendar.get(Calendar.MINUTE);
        srcEndHour = calendar.get(Calendar.HOUR_OF_DAY);
        srcEndMinute = calendar.get(Calendar.MINUTE);

        // Both formatter and calendar need the device zone so every label matches the device's
        // clock.
        mFormat.setTimeZone(mDeviceTimeZone);
        calendar.setTimeZone(mDeviceTimeZone);

        setupWeekdayView();

        // New schedule: no times chosen, Set starts disabled, the delete button reads Cancel and
        // the operation defaults to On.
        if(mInfo == null) {
            mSelectStartTime = 0;
            mSelectEndTime = 0;
            mTvStartTime.setText("--:--");
            mTvEndTime.setText("--:--");
            mTvTitle.setText(R.string.new_schedule);
            mTvDelete.setText(R.string.cancel);
            setStartTimeOperation(true);
            checkSetLegal();
        } else {
            // A saved start is always shown; its hour and minute in the device zone also become
            // the start picker's initial value.
            mSelectStartTime = mInfo.getActStartTimeMill();
            mSelectEndTime = mInfo.getActEndTimeMill();

            calendar.setTimeInMillis(mInfo.getActStartTimeMill());
            mTvStartTime.setText(mFormat.format(calendar.getTime()));
            mTvStartTimeAmPm.setText(calendar.get(Calendar.AM_PM) == Calendar.AM ? R.string.am_clock : R.string.pm_clock);

            srcStartHour = calendar.get(Calendar.HOUR_OF_DAY);
            srcStartMinute = calendar.get(Calendar.MINUTE);

            // An end of 0 is an open-ended schedule; the end picker then keeps the current time as
            // its initial value.
            if(mInfo.getActEndTimeMill() == 0) {
                mTvEndTime.setText("--:--");
            } else {
                calendar.setTimeInMillis(mInfo.getActEndTimeMill());
                mTvEndTime.setText(mFormat.format(calendar.getTime()));
                mTvEndTimeAmPm.setText(calendar.get(Calendar.AM_PM) == Calendar.AM ? R.string.am_clock : R.string.pm_clock);

                srcEndHour = calendar.get(Calendar.HOUR_OF_DAY);
                srcEndMinute = calendar.get(Calendar.MINUTE);
            }

            mTvTitle.setText(R.string.change_schedule);
            // Any operation other than VALUE_OPERATION_ON checks the Off button.
            setStartTimeOperation(mInfo.getOperation() == ScheduleInfo.VALUE_OPERATION_ON ? true : false);
        }

        mStartTimePickerDialog = new TimePickerDialog(getActivity(), R.style.ScheduleTimerPickerTheme,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Builds today's date in the device zone at the picked time with seconds
                        // and milliseconds zeroed; for example picking 19:05 shows "07:05" with
                        // the PM label and stores today at 19:05:00.000 device time.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(mDeviceTimeZone);
                        mFormat.setTimeZone(mDeviceTimeZone);
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        mTvStartTime.setText(mFormat.format(calendar.getTime()));
                        mTvStartTimeAmPm.setText(calendar.get(Calendar.AM_PM) == Calendar.AM ? R.string.am_clock : R.string.pm_clock);
                        mSelectStartTime = calendar.getTimeInMillis();

                        checkSetLegal();
                    }
                }
                ,srcStartHour ,srcStartMinute ,false);


        mEndTimePickerDialog = new TimePickerDialog(getActivity(), R.style.ScheduleTimerPickerTheme,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Same steps as the start picker, filling the end labels and
                        // mSelectEndTime instead.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(mDeviceTimeZone);
                        mFormat.setTimeZone(mDeviceTimeZone);
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE,minute);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        mTvEndTime.setText(mFormat.format(calendar.getTime()));
                        mTvEndTimeAmPm.setText(calendar.get(Calendar.AM_PM) == Calendar.AM ? R.string.am_clock : R.string.pm_clock);
                        mSelectEndTime = calendar.getTimeInMillis();

                        checkSetLegal();

                    }
                }
                ,srcEndHour ,srcEndMinute ,false);
    }

    private void setStartTimeOperation(boolean operation) {
        // The check is posted to the radio group's message queue, so it runs after setupView and
        // onCreateView have returned, not during view creation.
        mRadioGroup.post(new Runnable() {
            @Override
            public void run() {
                // Child 0 is On and child 1 is Off, the same positions clickSet reads through
                // RADIO_POS_ON.
                if(operation) {
                    ((RadioButton)mRadioGroup.getChildAt(0)).setChecked(true);
                } else {
                    ((RadioButton)mRadioGroup.getChildAt(1)).setChecked(true);
                }

            }
        });

    }

    private void setupWeekdayView() {
        String repeatDate[] = null;
        // Stored flags are read by button position, so the saved string needs at least one integer
        // entry per weekday button; "1,0,0,0,0,0,1" selects the first and last buttons.
        if(mInfo != null)
            repeatDate = mInfo.getRepeatDate().split(",");

        Button btn;
        for(int pos = 0;pos < mLayoutWeekday.getChildCount();pos++) {
            btn = (Button)mLayoutWeekday.getChildAt(pos);
            if(mInfo != null && repeatDate != null) {
                if(Integer.parseInt(repeatDate[pos]) == 1) {
                    btn.setTag(TAG_SELECTED);
                    btn.setTextColor(getActivity().getResources().getColor(R.color.weekday_selected));
                    btn.setBackgroundResource(R.drawable.schedule_week_day_selected_bg);
                } else {
                    // Unselected buttons only get the tag and keep the look defined in the layout.
                    btn.setTag(TAG_UNSELECTED);
                }

            } else {
                btn.setTag(TAG_UNSELECTED);
            }
        }
    }

    // Comma-separated flags, one per weekday button: 1 selected, 0 not
    private String getRepeatDay() {
        StringBuilder sb = new StringBuilder();
        Button btn;
        for(int pos = 0;pos < mLayoutWeekday.getChildCount();pos++) {
            btn = (Button)mLayoutWeekday.getChildAt(pos);
            // The cast needs the Boolean tag that setupWeekdayView puts on every button; with
            // seven buttons and the second selected this yields "0,1,0,0,0,0,0".
            sb.append(((boolean)btn.getTag()) == TAG_SELECTED ? String.valueOf(1) : String.valueOf(0));
            if(pos != mLayoutWeekday.getChildCount() - 1) {
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * Builds the day word for the activated toast. It is empty when the start is later today,
     * "tomorrow" for the next weekday, and otherwise the weekday name, all in the device zone
     * like the time beside it.
     */
    private String getStartDay(ScheduleInfo info) {
        // Both calendars use the device zone so day fields are compared as the device sees them.
        Calendar current = Calendar.getInstance(mDeviceTimeZone);
        Calendar target = Calendar.getInstance(mDeviceTimeZone);
        target.setTimeInMillis(info.getActStartTimeMill());

        String repeatDateString = "";

        // Same day of month and still ahead of now gives no day word.
        if(current.get(Calendar.DAY_OF_MONTH) == target.get(Calendar.DAY_OF_MONTH) && target.after(current)) {
            repeatDateString = "";
        } else if(target.get(Calendar.DAY_OF_WEEK) == current.get(Calendar.DAY_OF_WEEK) + 1 ||
               (current.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && target.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)) {
            repeatDateString = getActivity().getString(R.string.tomorrow);
        } else {
            // Any other start gets its weekday name; for example now Wednesday 10:00 and a start
            // of Wednesday 09:00 fails the first test as it is not after now, is not the next
            // weekday, and yields Wednesday's name.
            switch(target.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    repeatDateString = getActivity().getString(R.string.sunday);
                    break;
                case Calendar.MONDAY:
                    repeatDateString = getActivity().getString(R.string.monday);
                    break;
                case Calendar.TUESDAY:
                    repeatDateString = getActivity().getString(R.string.tuesday);
                    break;
                case Calendar.WEDNESDAY:
                    repeatDateString = getActivity().getString(R.string.wednesday);
                    break;
                case Calendar.THURSDAY:
                    repeatDateString = getActivity().getString(R.string.thursday);
                    break;
                case Calendar.FRIDAY:
                    repeatDateString = getActivity().getString(R.string.friday);
                    break;
                case Calendar.SATURDAY:
                    repeatDateString = getActivity().getString(R.string.saturday);
                    break;
            }

        }

        return repeatDateString;
    }

    private void checkSetLegal() {
        // Set needs a chosen start and an end that differs from it; an unset end of 0 passes, so
        // start 19:05 with no end enables Set, while start equal to end disables it.
        if(mSelectStartTime != 0 && mSelectStartTime != mSelectEndTime) {
            mTvSet.setEnabled(true);
        } else {
            mTvSet.setEnabled(false);
        }

    }

    @OnClick(R.id.button_delete_schedule)
    public void clickDelete() {
        // For a new schedule the button reads Cancel and simply leaves the screen.
        if(mInfo == null) {
            getActivity().onBackPressed();
        } else {
            // Keeps a second confirmation from stacking on one still showing.
            if (mDeleteDialog == null || !mDeleteDialog.isShowing()) {
                mDeleteDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.delete)
                        .setMessage(R.string.delete_schedule_message)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion is requested only after the user confirms, with the
                                // device zone passed along.
                                mScheduleEditPresenter.deleteSchedule(mDeviceId, mInfo, mDeviceTimeZone);
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }
        }
    }

    @OnClick(R.id.button_set)
    public void clickSet() {
        String repeatDay = getRepeatDay();

        // A new schedule sends -1 as its id; the operation is true only when the first radio
        // button, On, is checked.
        mScheduleEditPresenter.setSchedule(mInfo != null ? mInfo.getId() : -1, mDeviceId, mSelectStartTime, mSelectEndTime, mDeviceTimeZone, repeatDay,
                    ((RadioButton)mRadioGroup.getChildAt(RADIO_POS_ON)).isChecked());
    }

    @OnClick(R.id.clear_button)
    public void clickClear() {
        // Only the end is reset to 0, which makes the schedule open-ended; the start stays, so Set
        // remains enabled if a start was chosen.
        mTvEndTime.setText("--:--");
        mTvEndTimeAmPm.setText("");
        mSelectEndTime = 0;
        checkSetLegal();

    }

    @OnClick({R.id.start_time, R.id.end_time})
    public void clickTime(View view) {
        // Any open picker is cancelled first so at most one shows at a time.
        if(mStartTimePickerDialog.isShowing())
            mStartTimePickerDialog.cancel();

        if(mEndTimePickerDialog.isShowing())
            mEndTimePickerDialog.cancel();

        switch(view.getId()) {
            case R.id.start_time:
                mStartTimePickerDialog.show();
                break;
            case R.id.end_time:
                mEndTimePickerDialog.show();
                break;
        }
    }

    @OnClick({R.id.week_sunday, R.id.week_monday, R.id.week_tuesday, R.id.week_wednesday, R.id.week_thursday, R.id.week_friday, R.id.week_saturday})
    public void clickWeekday(View view) {

        // Flips the Boolean tag that getRepeatDay reads and swaps text colour and background to
        // match.
        if((boolean)view.getTag() == TAG_SELECTED) {
            view.setTag(TAG_UNSELECTED);
            ((Button)view).setTextColor(getActivity().getResources().getColor(R.color.weekday_unselected));
            view.setBackgroundResource(R.drawable.schedule_week_day_unselected_bg);
        } else {
            view.setTag(TAG_SELECTED);
            ((Button)view).setTextColor(getActivity().getResources().getColor(R.color.weekday_selected));
            view.setBackgroundResource(R.drawable.schedule_week_day_selected_bg);
        }
    }

    @Override
    public void showProgressDialog() {
        // Skipped when the fragment is not attached, where getActivity() would return null.
        if(isAdded()) {
            // Dismissing first keeps a single waiting dialog if this is called again while one is
            // showing.
            DialogUtils.dismissWaitingDialog();
            DialogUtils.showWaitingDialog(getActivity());
        }
    }

    @Override
    public void dismissProgressDialog() {
        if(isAdded()) {
            DialogUtils.dismissWaitingDialog();
        }
    }

    @Override
    public void showNoNetworkDialog() {
        if(isAdded()) {
            // The dialog cannot be cancelled; the user either presses OK or opens the Wi-Fi
            // settings screen.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.no_network_title)
                    .setMessage(R.string.no_network_desc)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    })
                    .show();
        }
    }

    @Override
    public void showConflictToast() {
        if(isAdded())
            Toast.makeText(getActivity(), R.string.schedule_set_inactivated, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showActivatedToast(ScheduleInfo info) {
        // Formats the start in the device zone, giving the same time and AM/PM labels as the form.
        if(isAdded() && mFormat != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(info.getActStartTimeMill());
            mFormat.setTimeZone(mDeviceTimeZone);
            calendar.setTimeZone(mDeviceTimeZone);
            String operation, time, am_pm, startDay;

            if(info.getOperation() == ScheduleInfo.VALUE_OPERATION_ON)
                operation = getActivity().getString(R.string.state_on);
            else
                operation = getActivity().getString(R.string.state_off);

            time = mFormat.format(calendar.getTime());
            am_pm = calendar.get(Calendar.AM_PM) == Calendar.AM ? getActivity().getString(R.string.am_clock) : getActivity().getString(R.string.pm_clock);
            startDay = getStartDay(info);

            // Format arguments in order: device name, On/Off word, hh:mm time, AM/PM word, and the
            // day word from getStartDay, which can be empty.
            String msg_format = String.format(getActivity().getString(R.string.device_will_turn_at), mDeviceName, operation, time, am_pm, startDay);
            Toast.makeText(getActivity(), msg_format, Toast.LENGTH_SHORT).show();


        }
    }

    @Override
    public void showDeleteToast() {
        if(isAdded())
            Toast.makeText(getActivity(), R.string.schedule_is_delete, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showScheduleListPage(ScheduleInfo info) {
        Bundle data = new Bundle();

        // A null info sends an empty bundle without effect_id.
        if (info != null)
            data.putInt("effect_id", info.getId());

        // The host activity must be a ScheduleTimerActivity for this cast to succeed.
        if (isAdded())
            ((ScheduleTimerActivity) getActivity()).showScheduleListPage(data);

    }
}
