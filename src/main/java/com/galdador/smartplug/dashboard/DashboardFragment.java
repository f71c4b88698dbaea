/*
 * Shows the dashboard tab as one swipeable page per device, with a tab for each, and turns
 * presenter callbacks into page updates, dialogs and screen launches. onCreate builds a
 * DashboardPresenter with this fragment as its view; clicks on a page go through
 * DeviceItemListener to the presenter, and the presenter answers through the
 * DashboardContract.View methods here. DevicePageAdapter holds the device list and a map from
 * pager position to each live DevicePage, and most updates find a page through it by position or
 * by device id. mPosition holds the selected page and is read by page selection, schedule display
 * and history display. One java.util.Timer drives the schedule and timer countdown label, one task
 * at a time.
 */
package com.galdador.smartplug.dashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdador.aopiot.easysetuplite.EasySetupActivity;
import com.galdador.aopiot.sdk.impl.AopIotDeviceStateApiImpl;
import com.galdador.aopiot.sdk.impl.AopIotKvsApiImpl;
import com.galdador.smartplug.BaseActivity;
import com.galdador.smartplug.R;
import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.data.HistoryData;
import com.galdador.smartplug.data.HistoryRepositoryImpl;
import com.galdador.smartplug.data.ScheduleInfo;
import com.galdador.smartplug.data.ScheduleTimerRepositoryImpl;
import com.galdador.smartplug.data.TimerInfo;
import com.galdador.smartplug.devicedetail.DeviceDetailActivity;
import com.galdador.smartplug.energysaving.EnergySavingActivity;
import com.galdador.smartplug.historical.HistoricalActivity;
import com.galdador.smartplug.notification.GcmRegistrationIntentService;
import com.galdador.smartplug.schedule.ScheduleTimerActivity;
import com.galdador.smartplug.splashscreen.SplashScreenActivity;
import com.galdador.smartplug.utils.AopIotCheckUpdateApiHelperImpl;
import com.galdador.smartplug.utils.AopIotRcmdNGApiHelperImpl;
import com.galdador.smartplug.utils.ScheduleTimerUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Display the fragment of "Dashboard" tab.
 */
public class DashboardFragment extends Fragment implements DashboardContract.View {

    private static final String TAG = DashboardFragment.class.getSimpleName();

    /**
     * Request code for the device detail screen, matched in onActivityResult to handle the remove
     * and firmware-updating results.
     */
    private static final int REQUEST_DEVICE_DETAIL = 1111;
    /**
     * Request code for easy setup, matched in onActivityResult to read the new device id.
     */
    private static final int REQUEST_EASY_SETUP = 1112;
    /**
     * Extra key read from the easy setup result in onActivityResult.
     */
    public static final String EXTRA_DEVICE_BEING_ID = "extra_device_being_id";

    /**
     * The one countdown task currently scheduled on mTimer. Both start methods call stopCountdown
     * first and then replace it, so at most one task updates the label.
     */
    private TimerTask mTaskCountdown;
    /**
     * Joins the 12-hour clock text and the AM or PM label in showNextSchedule.
     */
    private final String FORMAT_SCHED_TIME = "%s %s";
    /**
     * Countdown tick interval in milliseconds, so the timer label is refreshed once a second.
     */
    private final int COUNTDOWN_PERIOD = 1000;

    /**
     * Timer last shown for the selected page. showTimer passes it to the schedule screen only
     * while mScheduleType is SCHED_TYPE_TIMER.
     */
    private TimerInfo mCountingTimer;

    @BindView(R.id.deviceTab)
    TabLayout mTabLayout;

    @BindView(R.id.pager)
    ViewPager mViewPager;

    @BindView(R.id.wrapper_empty_device)
    View mEmptyView;

    private DashboardContract.ActionsListener mActionsListener = null;
    private DevicePageAdapter mDevicePageAdapter = null;

    @BindView(R.id.refresh_device)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @BindView(R.id.text_add)
    TextView mTextAdd;

    /**
     * Icon font loaded in onCreateView. getTabView applies it, so tab views built before
     * onCreateView would get a null typeface.
     */
    private Typeface mFont;
    /**
     * Set in onAttach, which runs before onCreate, so the presenter receives a non-null activity.
     */
    private DashboardActivity mDashboardActivity = null;
    /**
     * Index of the selected page. Starts at 0 and is changed by page selection and by showDevices.
     */
    private int mPosition = 0;

    private AlertDialog mMonthlyTargetReminder = null;
    /**
     * Device id returned by easy setup. showDevices moves the selection to that device's page once
     * and then clears it.
     */
    private String mDeviceBeingId = null;
    private AlertDialog mFirmwareUpdateDialog = null;
    private AlertDialog mNoNetworkDialog = null;
    /**
     * Inviter's name kept by joinFamily for the duplicated-invitation message.
     */
    private String mSenderName = null;
    /**
     * Prints a remaining duration as a 24-hour clock value. Its time zone is set to the device's
     * zone in showNextSchedule before a timer is shown.
     */
    private SimpleDateFormat mFormatTimer = new SimpleDateFormat("HH:mm:ss");
    /**
     * 12-hour time without an AM/PM marker; showNextSchedule appends that label from string
     * resources.
     */
    private SimpleDateFormat mFormatSched = new SimpleDateFormat("hh:mm");
    /**
     * One background thread for both countdown kinds. It is cancelled in onDestroy, after which a
     * java.util.Timer accepts no new tasks.
     */
    private Timer mTimer = new Timer();

    /**
     * Schedule kinds the presenter passes to showNextSchedule as its type argument.
     */
    private static final int SCHED_TYPE_IDLE  = -1;
    private static final int SCHED_TYPE_TIMER = 0;
    private static final int SCHED_TYPE_ON    = 1;
    private static final int SCHED_TYPE_OFF   = 2;

    /**
     * Type last handled by showNextSchedule; starts as SCHED_TYPE_IDLE.
     */
    private int mScheduleType = -1;

    /**
     * Forwards each click from a device page straight to the presenter together with that page's
     * DeviceInfo.
     */
    private DeviceItemListener mDeviceItemListener = new DeviceItemListener() {

        @Override
        public void onDeviceClick(DeviceInfo deviceInfo) {
            mActionsListener.openDeviceDetail(deviceInfo);
        }

        @Override
        public void onCurrentInfoClick(DeviceInfo deviceInfo) {
            mActionsListener.clickCurrentInfo(deviceInfo);
        }

        @Override
        public void onSwitchClick(DeviceInfo deviceInfo) {
            mActionsListener.remoteControlDevice(deviceInfo);
        }

        @Override
        public void onTimerClick(DeviceInfo deviceInfo) {
            mActionsListener.openTimer(deviceInfo);
        }

        @Override
        public void onChartClick(DeviceInfo deviceInfo) {
            mActionsListener.openHistorical(deviceInfo);
        }

        @Override
        public void onEnergySavingClick() {
            mActionsListener.openEnergySaving();
        }
    };

    private ViewPager.OnPageChangeListener mOnDevicePageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // Loads history, asks for the next schedule and syncs schedule and timer data for the
        // newly selected device, then refreshes the page from the stored DeviceInfo.
        @Override
        public void onPageSelected(int position) {
            // Stored first so that replies for this page, checked against mPosition in
            // showNextSchedule and showDeviceHistory, are accepted.
            mPosition = position;
            DeviceInfo deviceInfo = mDevicePageAdapter.getDevice(position);
            if (null != deviceInfo) {
                Log.i(TAG, "Device page selected: " + deviceInfo.displayName);
                mActionsListener.loadHistory(deviceInfo.deviceBeingId);
                mActionsListener.getNextSchedule(position, deviceInfo.deviceBeingId);
                // The device's time zone string becomes a TimeZone here; TimeZone.getTimeZone
                // falls back to GMT for an id it does not know.
                mActionsListener.syncScheduleAndTimerFromKVS(position, deviceInfo.deviceBeingId, TimeZone.getTimeZone(deviceInfo.timezone));

                // Update UI state.
                mDevicePageAdapter.onPageSelected(position);

                DevicePage devicePage = mDevicePageAdapter.getDevicePage(position);
                // Showing a device page hides its set-price banner if it is up.
                if ((null != devicePage) && devicePage.mIsShowingBanner) {
                    devicePage.showSetPriceBanner(false);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            // Pull-to-refresh is allowed only while the pager is idle, so a sideways drag between
            // devices does not also start a refresh.
            enableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);
        }
    };

    /**
     * Both the add button and the empty-state area start the add-device flow.
     */
    @OnClick({R.id.btn_add, R.id.wrapper_empty_device})
    public void onAddDeviceClick() {
        mActionsListener.addDevice();
    }

    /**
     * new instance of dashboardFragment
     */
    public static DashboardFragment newInstance() {
        // No arguments are set; all state is built in onCreate and onCreateView.
        DashboardFragment tabFragment = new DashboardFragment();
        return tabFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used for the history repository, the device state API and
        // starting the registration service, so these do not hold the activity.
        Context appContext = getActivity().getApplicationContext();
        // Needs mDashboardActivity from onAttach; the getActivity casts require the host to be a
        // BaseActivity.
        mActionsListener = new DashboardPresenter(
                mDashboardActivity,
                ((BaseActivity) getActivity()).getDeviceRepository(),
                new HistoryRepositoryImpl(appContext),
                new AopIotDeviceStateApiImpl(appContext),
                new AopIotRcmdNGApiHelperImpl(),
                new AopIotCheckUpdateApiHelperImpl(),
                this,
                ((BaseActivity) getActivity()).getAopIotBeingManagementApi(),
                new ScheduleTimerRepositoryImpl(getActivity()),
                new AopIotKvsApiImpl(getActivity(), "schedules"),
                new ScheduleTimerUtil());

        mDevicePageAdapter = new DevicePageAdapter();
        // Called with null at creation; onActivityResult calls it again with the id returned by
        // easy setup.
        mActionsListener.displayFirmwareUpdateResult(null);
        // Starts GcmRegistrationIntentService each time the fragment is created.
        appContext.startService(new Intent(appContext, GcmRegistrationIntentService.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // Fills the @BindView fields from the inflated layout; before this they are null, which is
        // why the refresh layout is null-checked where it is used.
        ButterKnife.bind(this, root);

        // The font is reloaded from assets every time the view is created.
        mFont = Typeface.createFromAsset(mDashboardActivity.getAssets(), "smartplug.ttf");
        mTextAdd.setTypeface(mFont);

        mViewPager.setAdapter(mDevicePageAdapter);
        // setupWithViewPager builds the tabs from the adapter's page titles and rebuilds them on
        // data changes; showDevices then swaps in custom tab views.
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(mOnDevicePageChangeListener);
        // Makes tab taps move the pager to the tapped page.
        mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        initialSwipeViews();

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires the host to be a DashboardActivity; any other host throws ClassCastException
        // here.
        mDashboardActivity = (DashboardActivity)getActivity();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start reloads devices and restarts history sync, network listening and the firmware
        // check; onStop stops the last three.
        mActionsListener.loadDevices(true);
        mActionsListener.startSyncHistory();
        mActionsListener.startListenNetworkChange();
        mDevicePageAdapter.notifyDataSetChanged();
        mActionsListener.checkFirmwareUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The RcmdNG API is set up again on every resume.
        mActionsListener.initRcmdNGApi();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The countdown halts when the fragment leaves the foreground and starts again only when
        // showNextSchedule is called.
        stopCountdown();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops what onStart started, keeping the two callbacks paired.
        mActionsListener.stopSyncHistory();
        mActionsListener.stopListenNetworkChange();
        mActionsListener.stopCheckFirmwareUpdate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the timer thread; a countdown cannot be scheduled after this.
        mTimer.cancel();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two request codes are handled; other results are ignored.
        if (requestCode == REQUEST_DEVICE_DETAIL) {
            if (resultCode == DeviceDetailActivity.RESULT_REMOVE_DEVICE) {
                // The list is reloaded after a removal even when no data intent comes back.
                mActionsListener.loadDevices(true);
                if (data != null) {
                    String deleteDeviceName = data.getStringExtra("extra_device_name");
                    if (!TextUtils.isEmpty(deleteDeviceName)) {
                        Toast.makeText(getActivity(), getString(R.string.remove_device_successful, deleteDeviceName),
                                Toast.LENGTH_SHORT).show();
                    }

                    String deviceBeingId = data.getStringExtra("extra_device_id");
                    if (!TextUtils.isEmpty(deviceBeingId)) {
                        // The presenter removes devices by list, so the single id is wrapped in
                        // one.
                        ArrayList<String> deletelist = new ArrayList<>();
                        deletelist.add(deviceBeingId);
                        mActionsListener.removeDeviceFromDb(deletelist);
                    }
                }
            } else if (resultCode == DeviceDetailActivity.RESULT_FIRMWARE_UPDATING) {
                // For a firmware update in progress only a toast is shown; the page state is
                // updated through other callbacks.
                if (data != null) {
                    String updateDeviceName = data.getStringExtra("extra_device_name");
                    if (!TextUtils.isEmpty(updateDeviceName)) {
                        Toast.makeText(getActivity(), updateDeviceName + " is updating...",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == REQUEST_EASY_SETUP) {
            if (data != null) {
                // Kept until the next showDevices so the pager can move to the new device's page.
                mDeviceBeingId = data.getStringExtra(DashboardFragment.EXTRA_DEVICE_BEING_ID);
                mActionsListener.displayFirmwareUpdateResult(mDeviceBeingId);
            }
        }
    }

    @Override
    public void setLoadDeviceProgress(boolean active) {
        // May be called before the view is created or after it is bound to nothing, hence the null
        // check.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(active);
        }
    }

    private void initialSwipeViews() {
        if (null != mSwipeRefreshLayout) {
            mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override public void onRefresh() {
                    // Pull-to-refresh loads with false, where onStart and device removal load with
                    // true.
                    mActionsListener.loadDevices(false);
                }
            });
        }
    }

    /**
     * Shows the time left until info's actual time on the page, refreshing every COUNTDOWN_PERIOD
     * milliseconds from the first tick.
     */
    private void startCountdownTimer(final DevicePage devicePage, final TimerInfo info) {
        stopCountdown();
        // Captured now, because mPosition can change before the countdown ends.
        final int position = mPosition;

        mTaskCountdown = new TimerTask() {
            @Override
            public void run() {
                final Calendar currentTime = Calendar.getInstance();
                final Calendar targetTime = Calendar.getInstance();
                // Both calendars use the device zone set on mFormatTimer, so the clock fields
                // subtracted below are read in that zone.
                currentTime.setTimeZone(mFormatTimer.getTimeZone());
                targetTime.setTimeZone(mFormatTimer.getTimeZone());
                targetTime.setTimeInMillis(info.getActualTime());
                // Subtracting the current hour, minute and second from the target leaves the
                // remaining time in the target's time-of-day fields. Example: target 14:30:00 and
                // now 13:15:20 gives 01:30:00, then 01:15:00, then 01:14:40. Whole days between
                // the two are not part of the shown value.
                targetTime.add(Calendar.HOUR_OF_DAY, -currentTime.get(Calendar.HOUR_OF_DAY));
                targetTime.add(Calendar.MINUTE, -currentTime.get(Calendar.MINUTE));
                targetTime.add(Calendar.SECOND, -currentTime.get(Calendar.SECOND));
                // TimerTask runs on the Timer thread, so view changes are posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        devicePage.mScheduleTime.setText(mFormatTimer.format(targetTime.getTime()));
                        devicePage.mScheduleTime.setVisibility(View.VISIBLE);

                        // The countdown ends on the tick where all three displayed fields are
                        // zero, or on the first tick at or after the target time.
                        if ((targetTime.get(Calendar.HOUR_OF_DAY) == 0
                                && targetTime.get(Calendar.MINUTE) == 0
                                && targetTime.get(Calendar.SECOND) == 0)
                                || currentTime.getTimeInMillis() >= info.getActualTime()) {

                            // If the counting reaches zero, disable timer in AopIO.
                            stopCountdown();
                            // The page falls back to the set-schedule prompt with no time shown.
                            devicePage.mScheduleTitle.setText(R.string.set_schedule);
                            devicePage.mScheduleTime.setVisibility(View.GONE);
                            // The timer is disabled for the device of the page this task was
                            // started with.
                            mActionsListener.disableTimer(position, devicePage.getDevice().deviceBeingId, info);
                        }
                    }
                });
            }
        };

        // A zero delay makes the first tick run at once, so the label appears without waiting a
        // second.
        mTimer.schedule(mTaskCountdown, 0, COUNTDOWN_PERIOD);
    }

    /**
     * Waits delay milliseconds once, then clears the page's schedule label and asks the presenter
     * for the following schedule.
     */
    private void startCountdownSched(final DevicePage devicePage, long delay) {
        stopCountdown();
        final int position = mPosition;

        mTaskCountdown = new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        devicePage.mScheduleTitle.setText(R.string.set_schedule);
                        devicePage.mScheduleTime.setVisibility(View.GONE);
                        // Once the wait ends, the label is cleared and the next schedule for the
                        // page this task was started with is requested.
                        mActionsListener.getNextSchedule(position, devicePage.getDevice().deviceBeingId);
                    }
                });
            }
        };

        // A start or end time already past gives a negative delay, which Timer.schedule rejects
        // with an exception, so it is clamped to run at once.
        if (delay < 0) {
            delay = 0;
        }

        mTimer.schedule(mTaskCountdown, delay);
    }

    private void stopCountdown() {
        // Cancelling stops further runs; a UI update already posted by the task can still run.
        if (null != mTaskCountdown) {
            mTaskCountdown.cancel();
        }
    }

    @Override
    public void setSwitchButtonProgress(String deviceBeingId, boolean active) {
        // Only a page the pager currently holds can show progress; otherwise the call does
        // nothing.
        DevicePage deviceViewPage = mDevicePageAdapter.getDevicePageById(deviceBeingId);
        if (deviceViewPage != null) {
            deviceViewPage.setSwitchButtonProgress(active);
        }
    }

    @Override
    public void setEmptyDevice(boolean active) {
        // Shows either the empty-device view or the pager, never both.
        mEmptyView.setVisibility(active ? View.VISIBLE : View.GONE);
        mViewPager.setVisibility(active ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showDevices(List<DeviceInfo> deviceInfoList) {
        // setDevices triggers notifyDataSetChanged, and the tabs linked by setupWithViewPager are
        // rebuilt from it, so the tab count below matches the new list.
        mDevicePageAdapter.setDevices(deviceInfoList);
        // More than three tabs scroll; three or fewer share the width.
        if (mTabLayout.getTabCount() > 3)
            mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        else
            mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            // Each tab gets its custom view built from the device at the same index.
            tab.setCustomView(mDevicePageAdapter.getTabView(i));
        }
        // After easy setup the selection moves to the new device. getDevicePagePosById searches
        // only live pages and returns 0 when the id is not found.
        if (mDeviceBeingId != null) {
            mPosition = mDevicePageAdapter.getDevicePagePosById(mDeviceBeingId);
            mDeviceBeingId = null;
        }

        // With a null or empty list there is no page to select, so none of the selection steps
        // run.
        if (null != deviceInfoList && deviceInfoList.size() > 0) {
            mViewPager.setCurrentItem(mPosition);
            // Called directly because setCurrentItem does not fire onPageSelected when the item is
            // already current, and the page still needs loading.
            mOnDevicePageChangeListener.onPageSelected(mPosition);

            mActionsListener.syncScheduleAndTimerFromKVS(mPosition, deviceInfoList.get(mPosition).deviceBeingId, TimeZone.getTimeZone(deviceInfoList.get(mPosition).timezone));
        }
    }

    @Override
    public void showDeviceHistory(String deviceBeingId, List<HistoryData> historyDataList) {
        // History for any device but the selected one is dropped, since only the current page
        // shows it.
        DeviceInfo currentDevice = mDevicePageAdapter.getDevice(mPosition);
        if (null != currentDevice && null != deviceBeingId
                && deviceBeingId.equals(currentDevice.deviceBeingId)) {
            DevicePage devicePage = mDevicePageAdapter.getDevicePage(mPosition);
            if (null != devicePage) {
                devicePage.setHistory(historyDataList);
                // Each history arrival also lets the presenter decide whether to show the monthly
                // target reminder.
                mActionsListener.checkMonthlyTargetReminder(devicePage.getDevice(), historyDataList);
            }
        }
    }

    @Override
    public void showDeviceDetail(DeviceInfo deviceInfo) {
        // The result returns to onActivityResult under REQUEST_DEVICE_DETAIL, where removal and
        // firmware updating are handled.
        Intent intent = new Intent(getActivity(), DeviceDetailActivity.class);
        intent.putExtra("extra_device_id", deviceInfo.deviceBeingId);
        intent.putExtra("extra_device_wifi_ssid", deviceInfo.SSID);
        intent.putExtra("extra_device_wifi_mac", deviceInfo.macAddress);
        intent.putExtra("extra_device_firmware_version", deviceInfo.firmwareVersion);
        intent.putExtra("extra_device_connect_status", deviceInfo.isOnline);
        startActivityForResult(intent, REQUEST_DEVICE_DETAIL);
    }

    @Override
    public void showHistorical(DeviceInfo deviceInfo) {
        Intent intent = new Intent(getActivity(), HistoricalActivity.class);
        intent.putExtra("extra_device_id", deviceInfo.deviceBeingId);
        startActivity(intent);
    }

    @Override
    public void showTimer(DeviceInfo deviceInfo) {
        Intent intent = new Intent(getActivity(), ScheduleTimerActivity.class);
        intent.putExtra("device_being_id", deviceInfo.deviceBeingId);
        intent.putExtra("device_display_name", deviceInfo.displayName);
        intent.putExtra("device_time_zone_id", deviceInfo.timezone);

        // While the selected page shows a running or paused timer, the schedule screen gets
        // target_page 1 and the current timer info.
        if (mScheduleType == SCHED_TYPE_TIMER) {
            intent.putExtra("target_page", 1);
            intent.putExtra("timer_info", mCountingTimer);
        }

        startActivity(intent);
    }

    @Override
    public void showEnergySaving() {
        Intent intent = new Intent(getActivity(), EnergySavingActivity.class);
        startActivity(intent);
    }

    @Override
    public void showEasySetup(String defaultDeviceName) {
        // The result returns under REQUEST_EASY_SETUP carrying the new device id.
        Intent intent = new Intent(mDashboardActivity, EasySetupActivity.class);
        if (!TextUtils.isEmpty(defaultDeviceName)) {
            intent.putExtra("extra_default_device_name", defaultDeviceName);
        }

        startActivityForResult(intent, REQUEST_EASY_SETUP);
    }

    @Override
    public void switchCurrentInfo(DeviceInfo deviceInfo) {
        // Looks the page up by id and toggles its current-info display.
        if (null != deviceInfo && null != deviceInfo.deviceBeingId) {
            DevicePage deviceViewPage = mDevicePageAdapter.getDevicePageById(deviceInfo.deviceBeingId);
            deviceViewPage.switchCurrentInfo();
        }
    }

    @Override
    public void showCurrentPowerInfo(String deviceBeingId, int power, int current) {
        mDevicePageAdapter.showCurrentPowerInfo(deviceBeingId, power, current);
    }

    @Override
    public void showSwitchStateAndAplStatus(String deviceBeingId, int state, int aplStatus) {
        // Both values go to that device's page; devices without a live page are skipped.
        mDevicePageAdapter.updateDeviceState(deviceBeingId, state);
        mDevicePageAdapter.updateDeviceAplStatus(deviceBeingId, aplStatus);
    }

    @Override
    public void showRemoteCommandFail(String deviceBeingId, int state, String message) {
        // Puts the page's switch back to the state given by the presenter; the message itself is
        // not shown.
        if (!mDashboardActivity.isFinishing()) {
            mDevicePageAdapter.updateDeviceState(deviceBeingId, state);
        }
    }

    @Override
    public void showNextSchedule(int page, int type, Object schedule) {
        // Replies are used only while the fragment is attached and page is still the selected one,
        // so results for a page the user has left are dropped.
        if (isAdded() && (mDevicePageAdapter != null) && (mPosition == page)) {
            DevicePage devicePage = mDevicePageAdapter.getDevicePage(page);
            if (null != devicePage) {
                mScheduleType = type;
                // Any running countdown is stopped before the new schedule decides whether to
                // start another.
                stopCountdown();

                switch (type) {
                    case SCHED_TYPE_TIMER:
                        mCountingTimer = (TimerInfo) schedule;

                        // Always set the time zone to the device.
                        mFormatTimer.setTimeZone(TimeZone.getTimeZone(devicePage.getDevice().timezone));
                        // The title follows the timer's operation: turn on after, or turn off
                        // after.
                        devicePage.mScheduleTitle.setText(mCountingTimer.getOperation() == TimerInfo.VALUE_OPERATION_ON ? R.string.turn_on_after : R.string.turn_off_after);

                        // If timer is paused, just show the pause time.
                        if (mCountingTimer.getEnableState() == TimerInfo.VALUE_STATE_PAUSE) {
                            // A paused timer shows its stored pause time as a fixed value with no
                            // countdown.
                            devicePage.mScheduleTime.setText(mFormatTimer.format(new Date(mCountingTimer.getPauseTime())));
                            devicePage.mScheduleTime.setVisibility(View.VISIBLE);
                        } else {
                            startCountdownTimer(devicePage, mCountingTimer);
                        }

                        break;

                    // The ON type shows the schedule's start time and OFF its end time, both read
                    // in the device's time zone.
                    case SCHED_TYPE_ON:
                    case SCHED_TYPE_OFF:
                        ScheduleInfo info = (ScheduleInfo) schedule;
                        Calendar c = Calendar.getInstance();
                        TimeZone tz = TimeZone.getTimeZone(devicePage.getDevice().timezone);
                        c.setTimeZone(tz);
                        mFormatSched.setTimeZone(tz);

                        c.setTimeInMillis(type == SCHED_TYPE_ON ? info.getActStartTimeMill() : info.getActEndTimeMill());
                        // Example: an end time of 18:05 device time gives "06:05" followed by the
                        // PM label.
                        String time = String.format(FORMAT_SCHED_TIME, mFormatSched.format(c.getTime()),
                                c.get(Calendar.AM_PM) == Calendar.AM ? getString(R.string.am_clock) : getString(R.string.pm_clock));
                        // At the end time the schedule's operation is reversed.
                        devicePage.mScheduleTitle.setText((type == SCHED_TYPE_ON) == (info.getOperation() == ScheduleInfo.VALUE_OPERATION_ON) ? R.string.turn_on_at : R.string.turn_off_at);
                        devicePage.mScheduleTime.setText(time);
                        devicePage.mScheduleTime.setVisibility(View.VISIBLE);

                        // Milliseconds from now to the shown time; when it passes,
                        // startCountdownSched asks for the next schedule. Example: a start 90000
                        // ms away waits 90 seconds.
                        long delay = (type == SCHED_TYPE_ON ?
                                ((ScheduleInfo) schedule).getActStartTimeMill() :
                                ((ScheduleInfo) schedule).getActEndTimeMill()) - System.currentTimeMillis();

                        startCountdownSched(devicePage, delay);
                        break;

                    case SCHED_TYPE_IDLE:
                        // No schedule: the page shows the set-schedule prompt and hides the time.
                        devicePage.mScheduleTitle.setText(R.string.set_schedule);
                        devicePage.mScheduleTime.setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void setNetworkConnection(boolean networkConnected) {
        // In case no device is added yet, request for network loading.
        if (mDevicePageAdapter.getCount() == 0 && networkConnected) {
            mActionsListener.loadDevices(true);
        } else {
            // Coming back online closes the no-network dialog if it is open.
            if (networkConnected && mNoNetworkDialog != null && mNoNetworkDialog.isShowing()) {
                mNoNetworkDialog.dismiss();
            }

            // Only the selected page is told here; onPageSelected and setDevicesConnection pass
            // the network state to a page when it is shown or updated.
            DevicePage devicePage = mDevicePageAdapter.getDevicePage(mPosition);
            if (devicePage != null) {
                devicePage.setNetworkConnection(networkConnected);
            }
        }
    }

    @Override
    public void showNoNetworkDialog() {
        // A new dialog is built only when none is showing, so repeated calls do not stack dialogs.
        if (mNoNetworkDialog == null || !mNoNetworkDialog.isShowing()) {
            mNoNetworkDialog = new AlertDialog.Builder(mDashboardActivity)
                    .setTitle(R.string.no_network_title)
                    .setMessage(R.string.no_network_desc)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The Settings button opens the system Wi-Fi settings; OK only closes
                            // the dialog.
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    })
                    .show();
        }
    }

    @Override
    public void showMonthlyTargetReminder(DeviceInfo deviceInfo, final float suggestValue) {
        // Skipped while the activity is finishing or while a reminder is already showing.
        if (!mDashboardActivity.isFinishing() && (mMonthlyTargetReminder == null || !mMonthlyTargetReminder.isShowing())) {
            final DeviceInfo device = deviceInfo;
            mMonthlyTargetReminder = new AlertDialog.Builder(mDashboardActivity)
                    .setTitle(R.string.monthly_usage_target)
                    .setMessage(getString(R.string.monthly_usage_target_reminder, device.displayName))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), DeviceDetailActivity.class);
                            intent.putExtra("extra_device_id", device.deviceBeingId);
                            intent.putExtra("extra_device_wifi_ssid", device.SSID);
                            intent.putExtra("extra_device_wifi_mac", device.macAddress);
                            intent.putExtra("extra_device_firmware_version", device.firmwareVersion);
                            // Same extras as showDeviceDetail plus the suggested monthly target
                            // value.
                            intent.putExtra("extra_monthly_target_suggestion", suggestValue);
                            intent.putExtra("extra_device_connect_status", device.isOnline);
                            startActivityForResult(intent, REQUEST_DEVICE_DETAIL);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Shows one firmware update dialog for a list of devices, replacing any that is showing.
     * Update hands the whole list to the presenter; the dismiss path depends on whether the
     * devices are new or any update is critical.
     */
    @Override
    public void showFirmwareUpdateAvailable(final ArrayList<DeviceInfo> devices, boolean isNewDevice) {
        // Filter N/A devices out.
        if ((getActivity() == null) || (getActivity().isFinishing()) || (devices == null) || (devices.size() == 0)) {
            return;
        }

        // Keeps at most one firmware dialog open through mFirmwareUpdateDialog.
        if (mFirmwareUpdateDialog != null && mFirmwareUpdateDialog.isShowing()) {
            mFirmwareUpdateDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.new_firmware_version);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActionsListener.onFirmwareUpdate(devices);
            }
        });

        // For a new device the dialog has only the Update button and cannot be cancelled.
        if (isNewDevice) {
            builder.setMessage(getString(R.string.new_device_firmware_version_available_description));
            builder.setCancelable(false);
        } else {
            boolean hasCritical = false;
            final ArrayList<DeviceInfo> criticalFirmwareDevices = new ArrayList<>();
            // These preferences record what was declined: each offered normal version per device,
            // and the time critical updates were put off.
            final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("firmware_update", Context.MODE_PRIVATE);
            // Any one critical device makes the dialog non-cancellable and switches to the
            // critical message; only critical devices are collected for auto-update.
            for (DeviceInfo device : devices) {
                if (device.newFirmwareStatus == DeviceInfo.FIRMWARE_STATUS_CRITICAL_UPDATE) {
                    hasCritical = true;
                    builder.setCancelable(false);
                    criticalFirmwareDevices.add(device);
                }
            }

            if (!hasCritical) {
                // One device is named in the message; several are given as a count.
                if (devices.size() == 1) {
                    builder.setMessage(getString(R.string.new_firmware_version_available_description, devices.get(0).displayName));
                } else {
                    builder.setMessage(getString(R.string.new_firmware_version_available_description_multiple, devices.size()));
                }
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing reselects the current page to reload its data, then stores each
                        // offered version under keyNormalVersion plus the device id.
                        mOnDevicePageChangeListener.onPageSelected(mPosition);
                        for (DeviceInfo device : devices) {
                            sharedPreferences.edit()
                                    .putString("keyNormalVersion" + device.deviceBeingId, device.newFirmwareVersion)
                                    .apply();
                        }
                    }
                });
                // Back or an outside touch does the same as Cancel, since this dialog is
                // cancellable.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mOnDevicePageChangeListener.onPageSelected(mPosition);
                        for (DeviceInfo device : devices) {
                            sharedPreferences.edit()
                                    .putString("keyNormalVersion" + device.deviceBeingId, device.newFirmwareVersion)
                                    .apply();
                        }
                    }
                });
            } else {
                builder.setMessage(getString(R.string.critical_firmware_version_available_description));
                // Later also reselects the page and asks the presenter to enable automatic update
                // for the critical devices only.
                builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOnDevicePageChangeListener.onPageSelected(mPosition);
                        mActionsListener.enableAutoFirmwareUpdate(criticalFirmwareDevices);

                        // Record the dismiss timestamp.
                        for (DeviceInfo device : criticalFirmwareDevices) {
                            sharedPreferences.edit()
                                    .putLong("keyCriticalTimestamp" + device.deviceBeingId,
                                            System.currentTimeMillis())
                                    .apply();
                        }
                    }
                });
            }
        }

        // The reference lets the next call dismiss this dialog before showing a new one.
        mFirmwareUpdateDialog = builder.show();
    }

    @Override
    public void setFirmwareUpdateStatus(String deviceBeingId, boolean inProgress, int firmwareState) {
        DevicePage deviceViewPage = mDevicePageAdapter.getDevicePageById(deviceBeingId);
        if (deviceViewPage != null) {
            // Any non-zero firmwareState marks an update as available.
            deviceViewPage.setFirmwareAvailable(firmwareState != 0);
            deviceViewPage.setFirmwareUpdateStatus(inProgress);
        }
    }

    @Override
    public void showFirmwareUpdateFailed(final DeviceInfo device) {
        // Try again restarts the update for this one device; OK just closes.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.update_firmware_fail)
                .setMessage(getString(R.string.update_firmware_fail_description, device.displayName))
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ArrayList<DeviceInfo> deviceIn = new ArrayList<DeviceInfo>();
                        deviceIn.add(device);
                        mActionsListener.onFirmwareUpdate(deviceIn);
                    }
                })
                .setNegativeButton(R.string.ok, null)
                .show();
    }

    @Override
    public void setDeviceConnection(String deviceBeingId, boolean isConnected) {
        mDevicePageAdapter.setDevicesConnection(deviceBeingId, isConnected);
    }

    @Override
    public void showOfflineHint(DeviceInfo deviceInfo) {
        // The display name is passed twice to fill the string's format.
        Toast.makeText(getActivity(), getString(R.string.device_offline_desc, deviceInfo.displayName, deviceInfo.displayName),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showJoinFamilyFailed(String errorMessage) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.join_failed)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.ok, null)
                .setCancelable(false)
                .show();
    }

    @Override
    public void showDuplicatedJoinFamily() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.family_invitation)
                .setMessage(getString(R.string.family_invitation_duplicated, mSenderName))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getActivity(), R.string.invitation_reject, Toast.LENGTH_SHORT).show();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void showLogoutFailed(String errorMessage) {
        new AlertDialog.Builder(getActivity())
                .setMessage(errorMessage)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void logoutSuccess() {
        // Returns to the splash screen and finishes the dashboard activity.
        mDashboardActivity.startActivity(new Intent(mDashboardActivity, SplashScreenActivity.class));
        mDashboardActivity.finish();
    }

    /**
     * Runs when this tab becomes visible; it hides the selected page's set-price banner. The
     * adapter check covers calls made before onCreate.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (null != mDevicePageAdapter && isVisibleToUser) {
            DevicePage devicePage = mDevicePageAdapter.getDevicePage(mPosition);
            if ((null != devicePage) && (devicePage.mIsShowingBanner)) {
                devicePage.showSetPriceBanner(false);
            }
        }
    }

    private void enableSwipeRefresh(boolean enable) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(enable);
        }
    }


    /**
     * Creates a DevicePage for each position the ViewPager asks for and keeps live pages in
     * mMapDevicePages, so presenter updates reach them by position or device id. Pages the pager
     * has destroyed are not in the map.
     */
    class DevicePageAdapter extends PagerAdapter {

        private List<DeviceInfo> mDevices;
        private HashMap<Integer, DevicePage> mMapDevicePages;

        @Override
        public int getCount() {
            // A null list counts as no pages.
            return (null == mDevices ? 0 : mDevices.size());
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page's root view as the key object, so key and view are
            // the same object.
            return object == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            DeviceInfo device = mDevices.get(position);

            return device.displayName;
        }

        /**
         * Adds the page's view to the container and stores the page; out of range it logs and
         * returns null.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.i(TAG, "instantiateItem: " + position);
            View devicePageView = null;

            if ((null != mDevices) && !mDevices.isEmpty() && (position >= 0) && (position < mDevices.size())) {
                DevicePage page = new DevicePage(mDashboardActivity, mDevices.get(position), mDeviceItemListener, container);
                devicePageView = page.getView();
                container.addView(devicePageView);

                // Save the reference of device page in pager.
                if (null == mMapDevicePages) {
                    mMapDevicePages = new HashMap<Integer, DevicePage>();
                }
                // Replaces any page stored earlier at this position.
                mMapDevicePages.put(position, page);
            } else {
                Log.e(TAG, "Wrong position or device list!");
            }

            return devicePageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page leaves the map together with its view, so updates for it are skipped until
            // it is made again.
            container.removeView((View) object);

            // Remove the reference of device page from pager.
            mMapDevicePages.remove(position);
        }

        /**
         * On notifyDataSetChanged the selected page's view gets POSITION_NONE and is rebuilt with
         * the new DeviceInfo, while other pages stay. If no page is stored for the selection,
         * every page is rebuilt.
         */
        @Override
        public int getItemPosition(Object object) {
            DevicePage devicePage = getDevicePage(mPosition);

            if (null == devicePage || devicePage.getView() == null ||
                    devicePage.getView().equals((View)object)) {
                return POSITION_NONE;
            }

            return POSITION_UNCHANGED;
        }

        /**
         * Holds the caller's list itself and refreshes pages and tabs.
         */
        private void setDevices(List<DeviceInfo> deviceInfo) {
            mDevices = deviceInfo;
            notifyDataSetChanged();
        }

        /**
         * Returns null when the map is empty, the position is out of range, or the page is not
         * instantiated.
         */
        private DevicePage getDevicePage(int position) {
            DevicePage devicePage = null;

            if (null != mMapDevicePages
                    && !mMapDevicePages.isEmpty()
                    && (position >= 0)
                    && (position < mDevices.size())) {
                if (mMapDevicePages.containsKey(position)) {
                    devicePage = mMapDevicePages.get(position);
                }
            } else {
                Log.e(TAG, "Wrong position or device map! position: " + position);
            }

            return devicePage;
        }

        /**
         * Returns null and logs when the list is empty or the position is out of range.
         */
        private DeviceInfo getDevice(int position) {
            DeviceInfo device = null;

            if ((null != mDevices)
                    && !mDevices.isEmpty()
                    && (position >= 0)
                    && (position < mDevices.size())) {
                device = mDevices.get(position);
            } else {
                Log.e(TAG, "Wrong position or device list! position: " + position);
            }

            return device;
        }

        /**
         * Linear search over live pages; returns null when none has that device id.
         */
        private DevicePage getDevicePageById(String deviceBeingId) {
            DevicePage result = null;
            for (Map.Entry<Integer, DevicePage> entry : mMapDevicePages.entrySet()) {
                DevicePage devicePage = entry.getValue();
                if (devicePage.getDevice().deviceBeingId.equals(deviceBeingId)) {
                    result = devicePage;
                    break;
                }
            }
            return result;
        }

        /**
         * Returns the map key of the live page whose device id matches, or 0 when none does, which
         * selects the first page.
         */
        private int getDevicePagePosById(String deviceBeingId) {
            int pos = 0;
            for (Map.Entry<Integer, DevicePage> entry : mMapDevicePages.entrySet()) {
                DevicePage devicePage = entry.getValue();
                DevicePage devicePageFind = getDevicePageById(deviceBeingId);
                if (devicePage != null && devicePageFind != null) {
                    if (devicePage.getDevice().deviceBeingId.equals(devicePageFind.getDevice().deviceBeingId)) {
                        pos = entry.getKey();
                        break;
                    }
                }
            }
            return pos;
        }

        /**
         * Updates only a live page; updates for other devices are dropped.
         */
        private void showCurrentPowerInfo(String deviceBeingId, int power, int current) {
            DevicePage devicePage = getDevicePageById(deviceBeingId);
            if (null != devicePage) {
                devicePage.showCurrentPowerInfo(power, current);
            }
        }

        private void updateDeviceState(String deviceBeingId, int switchState) {
            DevicePage devicePage = getDevicePageById(deviceBeingId);
            if (null != devicePage) {
                devicePage.updateStateInfo(switchState);
            }
        }

        private void updateDeviceAplStatus(String deviceBeingId, int aplStatus) {
            DevicePage devicePage = getDevicePageById(deviceBeingId);
            if (null != devicePage) {
                devicePage.updateAplStatus(aplStatus);
            }
        }

        /**
         * Takes both the network state from the presenter and the device's own connection state.
         */
        private void setDevicesConnection(String deviceBeingId, boolean isConnected) {
            DevicePage devicePage = getDevicePageById(deviceBeingId);
            if (null != devicePage) {
                // A page made after the network state was handed on has none yet.
                devicePage.setNetworkConnection(mActionsListener.isActiveNetworkConnected());
                devicePage.setDevicesConnection(isConnected);
            }
        }

        /**
         * Pushes the stored DeviceInfo values and the presenter's current network and device
         * online state into the selected page.
         */
        private void onPageSelected(int position) {
            if ((null != mMapDevicePages) && (null != mDevices) && !mDevices.isEmpty() && (position >= 0) && (position < mDevices.size())) {
                // Goes through the fragment's adapter field, which is this same adapter.
                DevicePage devicePage = mDevicePageAdapter.getDevicePage(position);

                if (null != devicePage) {
                    devicePage.updateDeviceBackground();
                    DeviceInfo deviceInfo = mDevices.get(position);

                    devicePage.updateStateInfo(deviceInfo.state);
                    devicePage.updateAplStatus(deviceInfo.aplStatus);
                    devicePage.showCurrentPowerInfo(deviceInfo.power, deviceInfo.current);
                    devicePage.setNetworkConnection(mActionsListener.isActiveNetworkConnected());
                    devicePage.setDevicesConnection(mActionsListener.isDeviceOnline(deviceInfo.deviceBeingId));
                    // Any status other than no-update marks firmware as available on the page.
                    devicePage.setFirmwareAvailable(deviceInfo.newFirmwareStatus != DeviceInfo.FIRMWARE_STATUS_NO_UPDATE);
                    devicePage.setFirmwareUpdateStatus(deviceInfo.isFirmwareUpdating);
                }
            } else {
                Log.e(TAG, "Wrong position or device list! position: " + position);
            }
        }

        /**
         * Builds the custom tab view: the icon is shown, in the icon font, only for devices that
         * are not the user's own, and the title is the device name.
         */
        private View getTabView(int position) {

            DeviceInfo info = mDevices.get(position);

            // Inflated without a parent; the tab attaches it when set as its custom view.
            View v = LayoutInflater.from(mDashboardActivity).inflate(R.layout.device_tab_item, null);

            TextView icon = (TextView)v.findViewById(R.id.text_icon);

            if (info.isMyDevice) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setVisibility(View.VISIBLE);
                icon.setTypeface(mFont);
            }

            TextView title = (TextView)v.findViewById(R.id.text_title);
            title.setText(mDevices.get(position).displayName);
            return v;
        }
    }

    /**
     * The sender name is stored first so showDuplicatedJoinFamily can name the inviter.
     */
    public void joinFamily(String invitationId, String invitationSecret, String senderName) {
        mSenderName = senderName;
        mActionsListener.joinFamily(invitationId, invitationSecret);
    }

    public void logout() {
        mActionsListener.logout();
    }

    /**
     * Click callbacks passed to each DevicePage; mDeviceItemListener implements them by calling
     * the presenter.
     */
    interface DeviceItemListener {
        void onDeviceClick(DeviceInfo deviceInfo);
        void onCurrentInfoClick(DeviceInfo deviceInfo);
        void onSwitchClick(DeviceInfo deviceInfo);
        void onTimerClick(DeviceInfo deviceInfo);
        void onChartClick(DeviceInfo deviceInfo);
        void onEnergySavingClick();
    }
}
