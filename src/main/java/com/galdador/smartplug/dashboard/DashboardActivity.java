package com.galdador.smartplug.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galdador.aopiot.ccm.accounts.ResetPasswordActivity;
import com.galdador.smartplug.BaseActivity;
import com.galdador.smartplug.R;
import com.galdador.smartplug.notification.DeviceGcmListenerService;
import com.galdador.smartplug.settings.SettingsFragment;
import com.galdador.smartplug.utils.Def;

/**
 * The main screen: the "Dashboard" tab (DashboardFragment) and the "Settings" tab
 * (SettingsFragment). It carries out the action of the app link the splash screen passes on and
 * shows the notices the push service broadcasts while the app is in front.
 */
public class DashboardActivity extends BaseActivity {

    private DashboardFragment mDashboardFragment;
    private View mCircleHint;
    private ViewPager mPager;

    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(DashboardActivity.this)
                    .setTitle(intent.getStringExtra(DeviceGcmListenerService.EXTRA_NOTIFICATION_TITLE))
                    .setMessage(intent.getStringExtra(DeviceGcmListenerService.EXTRA_NOTIFICATION_MSG))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        mDashboardFragment = DashboardFragment.newInstance();
        final Fragment[] pages = {mDashboardFragment, SettingsFragment.newInstance()};
        final int[] titles = {R.string.dashboard, R.string.settings};
        final ViewPager pager = mPager = (ViewPager) findViewById(R.id.main_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        TabLayout tabLayout = (TabLayout) findViewById(R.id.main_tab);
        tabLayout.setupWithViewPager(pager);
        for (int i = 0; i < titles.length; i++) {
            View tab = LayoutInflater.from(this).inflate(R.layout.main_tab_item, null);
            ((TextView) tab.findViewById(R.id.text_title)).setText(titles[i]);
            tabLayout.getTabAt(i).setCustomView(tab);
        }
        mCircleHint = tabLayout.getTabAt(1).getCustomView().findViewById(R.id.circle_hint);
        // The badge stays while the price hint was shown and no price has been set yet.
        SharedPreferences sp = getSharedPreferences(Def.SP_NAME_SETTING, Context.MODE_PRIVATE);
        showCircleHint(sp.getBoolean(Def.KEY_HAS_SHOW_PRICE, false)
                && !sp.getBoolean(Def.KEY_HAS_SET_PRICE, false));

        // The fragments are made when the pager is first laid out, so the link's action waits
        // for that.
        if (savedInstanceState == null) {
            pager.post(new Runnable() {
                @Override
                public void run() {
                    handleAppLinkAction(getIntent());
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mNotificationReceiver,
                new IntentFilter(DeviceGcmListenerService.BROADCAST_NOTIFICATION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mNotificationReceiver);
    }

    /**
     * Back on the Settings tab (and SettingsFragment after joining a family) shows the Dashboard
     * tab, whose fragment then reloads the plugs.
     */
    @Override
    public void onBackPressed() {
        if (mPager.getCurrentItem() != 0) {
            mPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows or hides the badge on the settings tab.
     */
    public void showCircleHint(boolean show) {
        mCircleHint.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The "action" extra SplashScreenActivity passes: a family invitation to join, a password
     * reset for the signed-in user, or a reset link that is not for this user.
     */
    private void handleAppLinkAction(Intent intent) {
        String action = intent.getStringExtra(Def.APP_LINK_ACTION);
        if (Def.APP_LINK_ACTION_FAMILY_SHARING.equals(action)) {
            mDashboardFragment.joinFamily(intent.getStringExtra(Def.APP_LINK_FIELD_INVITATION_ID),
                    intent.getStringExtra(Def.APP_LINK_FIELD_INVITATION_SECRET),
                    intent.getStringExtra(Def.APP_LINK_FIELD_INVITATION_SENDER));
        } else if (Def.APP_LINK_ACTION_RESET_PASSWORD.equals(action)) {
            Intent reset = new Intent(this, ResetPasswordActivity.class);
            reset.putExtra(Def.APP_LINK_FIELD_BEING_ID, intent.getStringExtra(Def.APP_LINK_FIELD_BEING_ID));
            reset.putExtra(Def.APP_LINK_FIELD_CONFORMATION_CODE,
                    intent.getStringExtra(Def.APP_LINK_FIELD_CONFORMATION_CODE));
            startActivity(reset);
        } else if (Def.APP_LINK_ACTION_RESET_PASSWORD_FAIL.equals(action)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.reset_password_link_other_user)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}
