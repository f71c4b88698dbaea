package com.galdador.aopiot.easysetuplite;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.galdador.aopiot.easysetuplite.devicelist.DeviceListFrag;
import com.galdador.aopiot.easysetuplite.devicepaired.DevicePairedFrag;
import com.galdador.aopiot.easysetuplite.enterwifipassword.EnterWifiPasswordFrag;
import com.galdador.aopiot.easysetuplite.namingdevice.NamingDeviceFrag;
import com.galdador.aopiot.easysetuplite.selectwifi.SelectWifiFrag;
import com.galdador.smartplug.R;

import java.util.ArrayList;

/**
 * Adds a plug, one step per fragment: find it (DeviceListFrag), give it a Wi-Fi network
 * (EnterWifiPasswordFrag, SelectWifiFrag), pair and name it (NamingDeviceFrag), done
 * (DevicePairedFrag). The steps share this activity's EasySetupHelper. Started for result with
 * the name a new plug gets; the paired plug's being id comes back in the result.
 */
public class EasySetupActivity extends AppCompatActivity {
    public static final String EXTRA_DEFAULT_DEVICE_NAME = "extra_default_device_name";
    public static final String EXTRA_DEVICE_BEING_ID = "extra_device_being_id";

    /** Steps shown by the page indicator. */
    private static final int PAGE_COUNT = 4;

    private EasySetupHelper mEasySetupHelper;
    private String mDefaultDeviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ezsetup_activity_easy_setup);

        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mEasySetupHelper = new EasySetupHelper(getApplicationContext(), wifiMgr, conMgr);
        mDefaultDeviceName = getIntent().getStringExtra(EXTRA_DEFAULT_DEVICE_NAME);

        if (savedInstanceState == null) {
            onShowDeviceList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mEasySetupHelper.destroy();
    }

    public EasySetupHelper getEasySetupHelper() {
        return mEasySetupHelper;
    }

    /** Fills the indicator with one dot per step, the given step (from 1) highlighted. */
    public void setupProgressIndicator(View indicator, int page) {
        LinearLayout dots = (LinearLayout) indicator;
        dots.removeAllViews();
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 1; i <= PAGE_COUNT; i++) {
            View dot = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            dot.setBackgroundColor(ContextCompat.getColor(this, i == page ? R.color.colorPrimary : R.color.text_gray_disable));
            dots.addView(dot, params);
        }
    }

    public void onShowDeviceList() {
        show(new DeviceListFrag(), false);
    }

    public void onShowEnterWifiPassword(EasySetupHelper.WifiInfo wifi, ArrayList<EasySetupHelper.WifiInfo> wifiList,
                                        EasySetupHelper.IotDeviceInfo device) {
        EnterWifiPasswordFrag frag = new EnterWifiPasswordFrag();
        frag.setSelectedWifi(wifi);
        frag.setWifiList(wifiList);
        frag.setSelectedDevice(device);
        show(frag, false);
    }

    /** The network list opens over the password step; back returns to it. */
    public void onShowSelectWifi(ArrayList<EasySetupHelper.WifiInfo> wifiList, EasySetupHelper.IotDeviceInfo device) {
        SelectWifiFrag frag = new SelectWifiFrag();
        frag.setWifiList(wifiList);
        frag.setSelectedDevice(device);
        show(frag, true);
    }

    /** The plug gets the name the caller passed, else the name it was found under. */
    public void onShowNamingDevice(String deviceName) {
        NamingDeviceFrag frag = new NamingDeviceFrag();
        frag.setDeviceDefaultName(TextUtils.isEmpty(mDefaultDeviceName) ? deviceName : mDefaultDeviceName);
        show(frag, false);
    }

    public void onShowDevicePaired(String deviceBeingId) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_BEING_ID, deviceBeingId));
        show(new DevicePairedFrag(), false);
    }

    public void onCancelPairing() {
        finish();
    }

    private void show(Fragment frag, boolean overCurrent) {
        FragmentManager fm = getSupportFragmentManager();
        if (!overCurrent) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        android.support.v4.app.FragmentTransaction transaction = fm.beginTransaction().replace(R.id.fragment_container, frag);
        if (overCurrent) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
