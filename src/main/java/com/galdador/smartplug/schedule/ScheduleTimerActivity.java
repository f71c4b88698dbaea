/*
 * Hosts a device's schedule and timer screens as four fragments that are created once and swapped
 * in place, with a two-tab bar switching between the schedule list and timer editing. The
 * launching intent supplies the device id, display name and time zone, and each show...Page method
 * copies these into the arguments of the fragment it opens. switchPage removes whichever fragment
 * was shown last, then puts the new one in the inner container, or in the outer one for schedule
 * editing, and records it for the back button. Back from any page other than the schedule list
 * returns to that list instead of leaving.
 */
package com.galdador.smartplug.schedule;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdador.smartplug.BaseActivity;
import com.galdador.smartplug.R;
import com.galdador.smartplug.timer.TimerCountdownFragment;
import com.galdador.smartplug.timer.TimerEditFragment;

import java.util.TimeZone;

public class ScheduleTimerActivity extends BaseActivity {

    /**
     * Tab positions, in the order setupView adds the tabs; PAGE_TIMER as the intent's target page
     * opens the timer countdown.
     */
    public static final int PAGE_SCHEDULE = 0;
    public static final int PAGE_TIMER = 1;

    /**
     * Intent extra keys; the three device keys below are also the argument keys every page
     * fragment receives.
     */
    public static final String KEY_TARGET_PAGE = "target_page";
    public static final String KEY_TIMER_INFO = "timer_info";

    public static final String KEY_DEVICE_BEING_ID = "device_being_id";
    public static final String KEY_DEVICE_DISPLAY_NAME = "device_display_name";
    public static final String KEY_DEVICE_TIME_ZONE_ID = "device_time_zone_id";

    @BindView(R.id.function_switch_bar)
    TabLayout mTabLayout;

    @BindView(R.id.action_bar_underline)
    LinearLayout mLayoutUnderline;

    @BindView(R.id.inner_fragment_container)
    ViewGroup mInnerFragContainer;

    @BindView(R.id.outer_fragment_container)
    ViewGroup mOuterFragContainer;

    /**
     * Fragment last passed to switchPage, null until setupView shows the first page; switchPage
     * removes it before adding the next one, and onBackPressed decides from it.
     */
    private Fragment mLastFragment;

    private ScheduleListFragment mScheduleListFragment;

    private ScheduleEditFragment mScheduleEditFragment;

    private TimerEditFragment mTimerEditFragment;

    private TimerCountdownFragment mTimerCountdownFragment;

    private String mDeviceId;

    private String mDeviceName;

    private String mDeviceTimeZoneId;

    /**
     * Chooses the page by the tab's label, not its position: the schedule label opens the schedule
     * list, and any other label opens the timer edit page (not the countdown). Reselecting a tab
     * does nothing.
     */
    private TabLayout.OnTabSelectedListener mSelectedTab = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab.getText() != null) {
                if (tab.getText().equals(getString(R.string.schedule))) {
                    showScheduleListPage(new Bundle());
                } else {
                    showTimerEditPage(new Bundle());
                }
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_schedule_timer);

        ButterKnife.bind(this);

        // Device id and name have no default; the time zone falls back to the phone's own zone
        // when the extra is absent or null.
        Bundle extra = getIntent().getExtras();
        mDeviceId = extra.getString(KEY_DEVICE_BEING_ID);
        mDeviceName = extra.getString(KEY_DEVICE_DISPLAY_NAME);
        mDeviceTimeZoneId = extra.getString(KEY_DEVICE_TIME_ZONE_ID, TimeZone.getDefault().getID());

        if (mDeviceId == null) {
            Toast.makeText(getApplicationContext(), "DeviceBeingId is null!", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Also covers an empty time zone id, which the getString default above does not replace.
        if (TextUtils.isEmpty(mDeviceTimeZoneId)) {
            mDeviceTimeZoneId = TimeZone.getDefault().getID();
        }

        // The four page fragments are built once here and reused on every visit, so switchPage
        // rewrites their arguments rather than giving them new ones.
        mScheduleListFragment = new ScheduleListFragment();
        mScheduleEditFragment = new ScheduleEditFragment();
        mTimerEditFragment = new TimerEditFragment();
        mTimerCountdownFragment = new TimerCountdownFragment();

        // setupView needs the bound views and the fragments above, so it runs last.
        setupView();
    }

    @Override
    public void onBackPressed() {
        // From the schedule edit, timer edit or countdown page, back rebuilds the device
        // arguments, returns to the schedule list and highlights the schedule tab; only from the
        // list does back reach the default handling.
        if (mLastFragment.equals(mScheduleEditFragment) ||
                mLastFragment.equals(mTimerEditFragment) ||
                mLastFragment.equals(mTimerCountdownFragment)) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_DEVICE_BEING_ID, mDeviceId);
            bundle.putString(KEY_DEVICE_DISPLAY_NAME, mDeviceName);
            bundle.putString(KEY_DEVICE_TIME_ZONE_ID, mDeviceTimeZoneId);
            switchPage(mScheduleListFragment, bundle);
            mTabLayout.getTabAt(PAGE_SCHEDULE).select();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each show...Page method adds the three device values to the caller's bundle, overwriting any
     * entries with the same keys, then switches to its fragment; a caller can put page-specific
     * data, such as timer info, in args beforehand.
     */
    public void showScheduleListPage(Bundle args) {
        args.putString(KEY_DEVICE_BEING_ID, mDeviceId);
        args.putString(KEY_DEVICE_DISPLAY_NAME, mDeviceName);
        args.putString(KEY_DEVICE_TIME_ZONE_ID, mDeviceTimeZoneId);
        switchPage(mScheduleListFragment, args);
    }

    public void showScheduleEditPage(Bundle args) {
        args.putString(KEY_DEVICE_BEING_ID, mDeviceId);
        args.putString(KEY_DEVICE_DISPLAY_NAME, mDeviceName);
        args.putString(KEY_DEVICE_TIME_ZONE_ID, mDeviceTimeZoneId);
        switchPage(mScheduleEditFragment, args);
    }

    public void showTimerEditPage(Bundle args) {
        args.putString(KEY_DEVICE_BEING_ID, mDeviceId);
        args.putString(KEY_DEVICE_DISPLAY_NAME, mDeviceName);
        args.putString(KEY_DEVICE_TIME_ZONE_ID, mDeviceTimeZoneId);
        switchPage(mTimerEditFragment, args);
    }

    public void showTimerCountdownPage(Bundle args) {
        args.putString(KEY_DEVICE_BEING_ID, mDeviceId);
        args.putString(KEY_DEVICE_DISPLAY_NAME, mDeviceName);
        args.putString(KEY_DEVICE_TIME_ZONE_ID, mDeviceTimeZoneId);
        switchPage(mTimerCountdownFragment, args);
    }

    // View binding

    @BindView(R.id.icon)
    TextView mIcon;

    @BindView(R.id.text_key)
    TextView mTextTitle;

    @BindView(R.id.icon_exit)
    TextView mIconExit;

    private void setupView() {
        // Both icon views use this font so that the icon strings render as its glyphs.
        final Typeface iconFont = Typeface.createFromAsset(getAssets(), "smartplug.ttf");
        mIconExit.setTypeface(iconFont);

        mIcon.setTypeface(iconFont);
        mIcon.setText(R.string.icon_schedule);

        mTextTitle.setText(R.string.schedule);

        // The first tab added becomes the selected one, so schedule stays selected unless the
        // timer tab is selected below.
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.schedule));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.timer));
        mLayoutUnderline.setVisibility(View.GONE);

        // Example: a target page of 1 passes the intent's timer info to the countdown page and
        // selects tab 1; 0, a missing extra or any other value shows the schedule list.
        int targetPage = getIntent().getIntExtra(KEY_TARGET_PAGE, PAGE_SCHEDULE);
        if (targetPage == PAGE_TIMER) {
            Bundle args = new Bundle();
            args.putParcelable(KEY_TIMER_INFO, getIntent().getParcelableExtra(KEY_TIMER_INFO));
            showTimerCountdownPage(args);
            mTabLayout.getTabAt(PAGE_TIMER).select();
        } else { // already default page
            showScheduleListPage(new Bundle());
        }
        // Added after the tabs and the first page. The first addTab auto-selects its tab, and the
        // timer tab is selected above; a listener present then would switch pages an extra time.
        mTabLayout.addOnTabSelectedListener(mSelectedTab);

    }

    // Fragment

    private void switchPage(Fragment targetFragment, Bundle args) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // On a fragment's first visit, args becomes its arguments; on later visits that same
        // Bundle is emptied and refilled, so the reused fragment sees only the new values.
        if (targetFragment.getArguments() == null) {
            targetFragment.setArguments(args);
        } else {
            targetFragment.getArguments().clear();
            targetFragment.getArguments().putAll(args);
        }

        // Remove the last fragment
        if (mLastFragment != null) {
            // The last fragment may sit in the other container, where replace on this one would
            // not reach it, so it is removed explicitly; the two transactions are committed in
            // this order.
            fragmentManager.beginTransaction()
                           .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                           .remove(mLastFragment).commit();
        }
        // Add the new fragment
        if (targetFragment.equals(mScheduleEditFragment)) {
            // Schedule editing goes in the outer container; every other page goes in the inner
            // one.
            fragmentManager.beginTransaction()
                           .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                           .setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out)
                           .replace(mOuterFragContainer.getId(), targetFragment).commit();
        } else {
            fragmentManager.beginTransaction()
                           .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                           .setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out)
                           .replace(mInnerFragContainer.getId(), targetFragment).commit();
        }

        mLastFragment = targetFragment;
    }

    /**
     * The exit icon closes the whole screen, whichever page is showing.
     */
    @OnClick(R.id.icon_exit)
    public void onViewClicked() {
        finish();
    }

}
