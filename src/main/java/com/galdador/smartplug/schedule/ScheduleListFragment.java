/*
 * Shows one device's schedules in a pull-to-refresh list and passes user actions to a
 * ScheduleListPresenter. The presenter calls back through the ScheduleListContract.View methods
 * below to redraw the list and to show dialogs and toasts. The presenter is built in onCreate.
 * Device id, name, time zone and effect id are read from the arguments in onCreateView, and every
 * presenter call passes these fields, so they only hold real values once the view exists.
 * setupView loads the stored list first, then wires the refresh, add, tap and toggle events. Each
 * callback checks isAdded, and the list update also checks the bound views, because results can
 * arrive after the view is gone.
 */
package com.galdador.smartplug.schedule;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.galdador.aopiot.sdk.impl.AopIotKvsApiImpl;
import com.galdador.smartplug.R;
import com.galdador.smartplug.data.ScheduleInfo;
import com.galdador.smartplug.data.ScheduleTimerRepositoryImpl;
import com.galdador.smartplug.utils.AopIotRcmdNGApiHelperImpl;
import com.galdador.smartplug.utils.DialogUtils;
import com.galdador.smartplug.utils.ScheduleTimerUtil;
import com.galdador.smartplug.widget.ScheduleListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Display schedule list and supports various operations,
 * such as "status-change" and "move-to-next-screen".
 */

public class ScheduleListFragment extends Fragment implements ScheduleListContract.View {

    private static String TAG = ScheduleListFragment.class.getSimpleName();
    /**
     * Argument key for an effect id. The id is handed to the list view with the next list update
     * only, then reset to -1.
     */
    public static final String KEY_EFFECT_ID = "effect_id";

    private ScheduleListPresenter mScheduleListPresenter;

    @BindView(R.id.refresh_device_info)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @BindView(R.id.schedule_list)
    ScheduleListView mScheduleListView;

    private String mDeviceId;
    private String mDeviceName;
    private TimeZone mDeviceTimeZone;

    /**
     * Falls back to the phone's zone. onCreateView overwrites it from the arguments using the same
     * fallback.
     */
    private String mDeviceTimeZoneId = TimeZone.getDefault().getID();

    private Unbinder mUnbinder;

    /**
     * -1 means none. The first call to updateScheduleListView uses it up.
     */
    private int mEffectId = -1;

    /**
     * Pull-to-refresh asks the presenter to re-read the list from the cloud. The presenter does
     * nothing when offline and only redraws when a non-empty list arrives, so this listener stops
     * the spinner itself after 3000 ms. The null check covers the view being unbound before the
     * delay ends.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mScheduleListPresenter.syncScheduleFromKVS(mDeviceId, mDeviceTimeZone);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }, 3000);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cloud key-value client is opened with the name "schedules". The presenter gets this
        // fragment as its view and the host activity as its context, which it casts to Activity to
        // post results to the UI thread.
        mScheduleListPresenter = new ScheduleListPresenter(getActivity(),
                new AopIotKvsApiImpl(getActivity(), "schedules"),
                new AopIotRcmdNGApiHelperImpl(),
                new ScheduleTimerRepositoryImpl(getActivity()), new ScheduleTimerUtil(),
                this);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_list, container, false);
        // Binding fills mSwipeRefreshLayout and mScheduleListView. mUnbinder clears them again in
        // onDestroyView.
        mUnbinder = ButterKnife.bind(this, view);

        // Missing keys fall back to an empty string or to the phone's zone. getArguments() is used
        // without a null check, so the fragment must be created with an arguments bundle.
        mDeviceId = getArguments().getString("device_being_id", "");
        mDeviceName = getArguments().getString("device_display_name", "");
        mDeviceTimeZoneId = getArguments().getString("device_time_zone_id", TimeZone.getDefault().getID());
        mEffectId = getArguments().getInt(KEY_EFFECT_ID, -1);
        // TimeZone.getTimeZone returns GMT for an id it does not know, so an unknown id shifts
        // every time shown to GMT.
        mDeviceTimeZone = TimeZone.getTimeZone(mDeviceTimeZoneId);

        setupView();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // After this call the bound fields are null, which is why the delayed refresh runnable and
        // the list update check them before use.
        mUnbinder.unbind();
    }

    private void setupView() {
        // Starts the asynchronous load of the stored list; the result arrives through
        // updateScheduleListView.
        mScheduleListPresenter.getScheduleList(mDeviceId);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);

        // A full list shows a toast instead of opening the editor. An empty bundle opens the
        // editor for a new schedule, while a tapped item passes its ScheduleInfo under
        // "schedule_info". The host must be a ScheduleTimerActivity, or the cast throws.
        mScheduleListView.setOnNewItemClickListener(new ScheduleListView.OnNewItemClickListener() {
            @Override
            public void onItemClick(boolean isListFull) {
                if (isListFull) {
                    Toast.makeText(getActivity(), R.string.schedule_exceed_upper_limit, Toast.LENGTH_SHORT).show();
                } else {
                    ((ScheduleTimerActivity) getActivity()).showScheduleEditPage(new Bundle());
                }
            }
        });
        mScheduleListView.setOnScheduleClickListener(new ScheduleListView.OnScheduleClickListener() {
            @Override
            public void onItemClick(ScheduleInfo info) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("schedule_info", info);

                ((ScheduleTimerActivity) getActivity()).showScheduleEditPage(bundle);
            }
        });
        // Toggling a switch goes straight to the presenter, which checks the network and conflicts
        // and then redraws the list.
        mScheduleListView.setOnCheckedChangeListener(new ScheduleListView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ScheduleInfo info, boolean isChecked) {
                mScheduleListPresenter.setScheduleEnabled(info, mDeviceTimeZone, isChecked);
            }
        });
    }

    /**
     * Builds the day label for the activation toast from the start time, read in the device zone.
     * The label is empty when the day of month matches today's and the start is still ahead. It is
     * "tomorrow" when the start's weekday is today's plus one, with Saturday to Sunday tested on
     * its own because SATURDAY is 7 and SUNDAY is 1. Otherwise it is the weekday name. Example:
     * today is Saturday 10:00 and the start is Sunday 08:00; the day of month differs and 1 is not
     * 7+1, but the Saturday-Sunday test matches, so the label is tomorrow.
     */
    private String getStartDay(ScheduleInfo info) {
        String startDay = "";
        Calendar today = Calendar.getInstance(mDeviceTimeZone);
        Calendar checkDate = Calendar.getInstance(mDeviceTimeZone);
        checkDate.setTimeInMillis(info.getActStartTimeMill());

        if (today.get(Calendar.DAY_OF_MONTH) == checkDate.get(Calendar.DAY_OF_MONTH) &&
                checkDate.after(today)) {
            // Later today: no day label
        } else if ((checkDate.get(Calendar.DAY_OF_WEEK) == today.get(Calendar.DAY_OF_WEEK) + 1) ||
                (today.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY &&
                        checkDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)) {
            startDay = getActivity().getString(R.string.tomorrow);
        } else {
            switch (checkDate.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    startDay = getActivity().getString(R.string.monday);
                    break;
                case Calendar.TUESDAY:
                    startDay = getActivity().getString(R.string.tuesday);
                    break;
                case Calendar.WEDNESDAY:
                    startDay = getActivity().getString(R.string.wednesday);
                    break;
                case Calendar.THURSDAY:
                    startDay = getActivity().getString(R.string.thursday);
                    break;
                case Calendar.FRIDAY:
                    startDay = getActivity().getString(R.string.friday);
                    break;
                case Calendar.SATURDAY:
                    startDay = getActivity().getString(R.string.saturday);
                    break;
                case Calendar.SUNDAY:
                    startDay = getActivity().getString(R.string.sunday);
                    break;
                default:
                    break;
            }
        }
        return startDay;
    }

    @Override
    public void updateScheduleListView(ArrayList<ScheduleInfo> list) {
        // Results posted to the UI thread can arrive after the view is destroyed; in that case the
        // list is dropped.
        if (isAdded() && mScheduleListView != null && mSwipeRefreshLayout != null) {
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            mScheduleListView.setList(list, mDeviceTimeZoneId, mEffectId);
            // Reset here so later refreshes do not pass the same effect id again.
            mEffectId = -1;
        }
    }

    @Override
    public void showProgressDialog() {
        if (isAdded()) {
            // Dismissing first keeps a single waiting dialog open when calls repeat.
            DialogUtils.dismissWaitingDialog();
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
            // The dialog cannot be cancelled, so the user must pick OK, which only closes it, or
            // Settings, which opens the Wi-Fi settings screen.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.no_network_title)
                    .setMessage(R.string.no_network_desc)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    })
                    .show();
        }
    }

    @Override
    public void showConflictToast() {
        if (isAdded()) {
            Toast.makeText(getActivity(), R.string.schedule_check_inactivated, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showActivatedToast(ScheduleInfo target) {
        if (isAdded()) {
            // The hh pattern gives a 12-hour clock, so the AM/PM word comes separately from the
            // calendar. The formatter and the calendar both use the device zone, so the toast
            // shows the device's local time. Example: a start of 21:05 device time gives "09:05"
            // with the pm string.
            final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
            Calendar cal = Calendar.getInstance();

            sdf.setTimeZone(mDeviceTimeZone);
            cal.setTimeZone(mDeviceTimeZone);
            cal.setTimeInMillis(target.getActStartTimeMill());

            String state;
            if (target.getOperation() == ScheduleInfo.VALUE_OPERATION_ON) {
                state = getActivity().getString(R.string.state_on);
            } else {
                state = getActivity().getString(R.string.state_off);
            }
            String clock = sdf.format(cal.getTime());
            String AMPM = cal.get(Calendar.AM_PM) == Calendar.AM ?
                    getActivity().getString(R.string.am_clock) : getActivity().getString(R.string.pm_clock);
            String startDay = getStartDay(target);

            // The device_will_turn_at format takes five values in this order: device name, on/off
            // word, clock, AM/PM word and day label.
            String msg = String.format(getActivity().getString(R.string.device_will_turn_at),
                    mDeviceName, state, clock, AMPM, startDay);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

}
