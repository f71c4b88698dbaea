/*
 * Moves a device onto a different Wi-Fi network. onCreate builds an EasySetupHelper from the
 * system Wi-Fi and connectivity managers and hands it to a ChangeWifiPresenter. Once coarse
 * location permission is granted, the activity asks the presenter to discover the device whose
 * access-point SSID came in the launch intent. The presenter drives the screen back through the
 * ChangeWifiContract.View callbacks, which switch among three stacked panels: the password form,
 * the Wi-Fi list and the device-not-found panel. Success returns the entered SSID to the caller
 * with RESULT_OK, while each failure dialog finishes the activity when it is dismissed.
 */
package com.galdador.aopiot.easysetuplite.changewifi;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdador.aopiot.easysetuplite.EasySetupHelper;
import com.galdador.aopiot.easysetuplite.EasySetupHelper.WifiInfo;
import com.galdador.smartplug.R;
import com.galdador.smartplug.utils.SPLog;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;

import java.util.ArrayList;

/**
 * Acts as the View side of ChangeWifiContract. The annotated view fields stay null until
 * ButterKnife.bind runs in onCreate, so nothing may touch them before that call.
 */
public class ChangeWifiActivity extends AppCompatActivity implements ChangeWifiContract.View {
    private static final String TAG = ChangeWifiActivity.class.getSimpleName();

    /**
     * Intent extra key for the device access-point SSID. It is read once in onCreate and passed
     * unchanged to every discoverDevice call.
     */
    public static final String EXTRA_DEVICE_AP_SSID = "extra_device_ap_ssid";
    /**
     * Result extra key. showChaneWiFiSuccess writes the SSID field's text under it into the
     * returned intent.
     */
    public static final String EXTRA_WIFI_SSID = "extra_wifi_ssid";

    @BindView(R.id.text_key)
    TextView mTitle;
    @BindView(R.id.icon_exit)
    TextView mExitBtn;
    @BindView(R.id.wifi_ssid)
    EditText mWifiSsid;
    @BindView(R.id.wifi_password)
    EditText mWifiPwd;
    @BindView(R.id.show_password)
    TextView mShowPwdBtn;
    @BindView(R.id.connect_btn)
    TextView mConnectBtn;
    @BindView(R.id.wifi_list)
    TextView mShowWifiListBtn;
    @BindView(R.id.progress)
    ProgressBar mProgress;
    @BindView(R.id.no_device_found)
    TextView noDeviceFound;
    @BindView(R.id.device_reset_description)
    TextView deviceResetDescription;
    @BindView(R.id.confirm_btn)
    TextView mConfirmBtn;
    @BindView(R.id.no_device_found_view)
    RelativeLayout mNoDeviceFoundView;
    @BindView(R.id.enter_wifi_password_view)
    RelativeLayout mEnterWifiPasswordView;
    @BindView(R.id.wifi_list_view)
    RelativeLayout mWifiListView;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout mRefreshLayout;
    @BindView(R.id.list)
    ListView mListView;

    /**
     * Created in onCreate. Every user action, refresh and discovery request goes through it, and
     * it reports back through this activity's View methods.
     */
    private ChangeWifiContract.ActionsListener mActionsListener;

    private EasySetupHelper mEasySetupHelper = null;
    private String mDeviceAPSSID = null;

    private WifiInfoListAdapter mListAdapter = null;
    /**
     * Set from the tapped list row just before it is handed to setWiFi.
     */
    private WifiInfo mSelectedWifi = null;
    /**
     * Replaced as a whole by showWifiList. It stays null until the first list arrives, and the
     * adapter treats null as an empty list.
     */
    private ArrayList<WifiInfo> mWifiList = null;

    /**
     * Code for the runtime permission dialog, answered in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION = 1;
    /**
     * Code for the return from the app-details settings screen, after which the permission is
     * checked again.
     */
    private static final int REQUEST_PERMISSION_IN_SETTINGS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ezsetup_activity_change_wifi);
        // Must run before any of the view fields below are used.
        ButterKnife.bind(this);

        // apply the updated security provider on the affected Android versions.
        if ((Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 22) || Build.VERSION.SDK_INT == 24) {
            try {
                // Setup carries on whichever way this ends: a repairable failure shows Play
                // services' own error dialog, and an unavailable one is only logged.
                ProviderInstaller.installIfNeeded(getApplicationContext());
            } catch (GooglePlayServicesRepairableException e) {
                // Prompt the user to install/update/enable Google Play services.
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), this, 0);
                if (errorDialog != null) {
                    errorDialog.show();
                }
            } catch (GooglePlayServicesNotAvailableException e) {
                // Indicates a non-recoverable error;
                SPLog.e("SecurityException", "Google Play Services not available.");
            }
        }

        mTitle.setText(R.string.ezsetup_change_wifi);

        mExitBtn.setTypeface(Typeface.createFromAsset(getAssets(), "smartplug.ttf"));

        WifiManager wifiMrg = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager conMrg = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Built from the application context so the helper does not hold this activity.
        mEasySetupHelper = new EasySetupHelper(getApplicationContext(), wifiMrg, conMrg);
        mActionsListener = new ChangeWifiPresenter(this, mEasySetupHelper);
        // Stays null if the caller left out the extra, and is forwarded as it is.
        mDeviceAPSSID = getIntent().getStringExtra(EXTRA_DEVICE_AP_SSID);

        mWifiPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps Connect disabled while the password is empty; deleting the last character
                // disables it again.
                mConnectBtn.setEnabled(s.length() > 0);
            }
        });
        // The keyboard's Done key is routed through mOnEditorActionListener.
        mWifiPwd.setOnEditorActionListener(mOnEditorActionListener);

        mShowPwdBtn.setTypeface(Typeface.createFromAsset(getAssets(), "smartplug.ttf"));
        // Press-and-hold reveals the password: ACTION_DOWN switches to visible text, and ACTION_UP
        // or ACTION_CANCEL switches back to masked. After each input-type switch the cursor is
        // moved back to the end of the text.
        mShowPwdBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean handled = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mWifiPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        mWifiPwd.setSelection(mWifiPwd.getText().length());
                        handled = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mWifiPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        mWifiPwd.setSelection(mWifiPwd.getText().length());
                        handled = true;
                        break;
                }
                return handled;
            }
        });

        mShowWifiListBtn.setTypeface(Typeface.createFromAsset(getAssets(), "smartplug.ttf"));

        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes true, whereas the Wi-Fi list button passes false.
                mActionsListener.loadWiFiList(true);
            }
        });

        mListAdapter = new WifiInfoListAdapter();
        mListView.setAdapter(mListAdapter);
        // The same mWifiList backs both the rows and the click handler, so a row position indexes
        // it directly.
        mListView.setOnItemClickListener(mOnItemClickListener);

        // Discovery starts either here, if the permission is already held, or later from
        // onRequestPermissionsResult.
        this.checkPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any discovery started through discoverDevice once the activity is going away.
        mActionsListener.stopDiscoverDevice();
    }

    @Override
    public void onBackPressed() {
        // Back from the Wi-Fi list returns to the password form instead of leaving the activity.
        if (mWifiListView.getVisibility() == View.VISIBLE) {
            mWifiListView.setVisibility(View.GONE);
            mEnterWifiPasswordView.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Receives clicks from the debounced listeners set up in ChangeWifiActivity_ViewBinding, and
     * picks an action by view id.
     */
    @OnClick({R.id.icon_exit,
            R.id.wifi_list,
            R.id.connect_btn,
            R.id.confirm_btn})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.icon_exit:
                finish();
                break;
            case R.id.wifi_list:
                mActionsListener.loadWiFiList(false);
                break;
            case R.id.connect_btn:
                // Hands the password to the presenter, then locks the field and button and shows
                // the connecting label while the presenter works.
                mActionsListener.setWiFiToDevice(mWifiPwd.getEditableText().toString());
                mWifiPwd.setEnabled(false);
                mConnectBtn.setEnabled(false);
                mConnectBtn.setText(R.string.ezsetup_enter_wifi_password_connecting);
                // Hides the keyboard, because the disabled field can no longer take input.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mWifiPwd.getWindowToken(), 0);
                break;
            case R.id.confirm_btn:
                // Retry: hides the not-found panel and starts discovery again with the same
                // access-point SSID.
                mNoDeviceFoundView.setVisibility(View.GONE);
                mActionsListener.discoverDevice(mDeviceAPSSID);
                break;
        }
    }

    /**
     * Reads the outer mWifiList directly, so notifyDataSetChanged must follow each replacement, as
     * showWifiList does.
     */
    private class WifiInfoListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public WifiInfoListAdapter() {
        }

        public int getCount() {
            // A null list counts as zero rows.
            return mWifiList == null ? 0 : mWifiList.size();
        }

        public Object getItem(int i) {
            return mWifiList == null ? null : mWifiList.get(i);
        }

        public long getItemId(int i) {
            // Uses the row position as the id.
            return i;
        }

        public View getView(int i, View view, ViewGroup viewgroup) {
            // When the list is missing or shorter than the position, the recycled view is returned
            // as it is, and it may be null.
            if (mWifiList == null || i >= mWifiList.size())
                return view;

            WifiInfo item = mWifiList.get(i);
            ViewHolder holder;
            // Inflates only when no recycled view is offered. The holder kept in the view's tag
            // saves the findViewById lookups on reuse.
            if (view == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.ezsetup_wifi_item, null);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.title.setText(item.SSID);
            // The icon comes from WifiInfo's signal-strength mapping.
            holder.icon.setImageResource(item.getWiFiStrengeIconResId());
            return view;
        }

        class ViewHolder {
            TextView title;
            ImageView icon;
        }
    }

    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
            boolean handled = false;

            // Only the Done action is consumed; any other action returns false so the default
            // handling still runs.
            if (action == EditorInfo.IME_ACTION_DONE) {
                // An empty password only shows a toast. Otherwise onClick is called directly with
                // the Connect button, which bypasses the debouncing listener.
                if (mWifiPwd.length() == 0) {
                    Toast.makeText(ChangeWifiActivity.this, R.string.ezsetup_error_wifi_password_empty, Toast.LENGTH_SHORT).show();
                } else {
                    onClick(mConnectBtn);
                }
                handled = true;
            }
            return handled;
        }
    };

    private final ListView.OnItemClickListener mOnItemClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position matches mWifiList because the adapter serves rows from that same list.
            mSelectedWifi = mWifiList.get(position);
            mActionsListener.setWiFi(mSelectedWifi);
        }
    };

    @Override
    public void setProgress(boolean isLoading) {
        mProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }


    @Override
    public void showDeviceSSIDError() {
        // The toast stays up after finish closes the screen.
        Toast.makeText(this, R.string.ezsetup_change_wifi_ssid_error, Toast.LENGTH_SHORT).show();
        finish();
    }


    @Override
    public void showEnterWifiPassword(WifiInfo wifi) {
        mNoDeviceFoundView.setVisibility(View.GONE);
        mWifiListView.setVisibility(View.GONE);
        mEnterWifiPasswordView.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.ezsetup_enter_wifi_password);

        mWifiSsid.setText(wifi.SSID);
        // A new listener is set on each call and replaces the earlier one. Showing or hiding the
        // keyboard is posted to the view's queue so it runs after the focus change has finished.
        mWifiPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, boolean hasFocus) {
                if (hasFocus) {
                    mWifiPwd.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mWifiPwd, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                } else {
                    mWifiPwd.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    });
                }
            }
        });
        // Taking focus fires the listener above, which opens the keyboard.
        mWifiPwd.requestFocus();
    }

    @Override
    public void showDeviceNotFound() {
        // Only the password panel is hidden; the list panel's visibility is left as it was.
        mEnterWifiPasswordView.setVisibility(View.GONE);
        mNoDeviceFoundView.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.ezsetup_change_wifi);
    }

    /**
     * Shared by two failure callbacks. The dismiss listener finishes the activity however the
     * dialog closes, whether by OK, by back, or by a touch outside.
     */
    private void showChangeWiFiFailed() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.ezsetup_change_wifi)
                .setMessage(R.string.ezsetup_change_wifi_failed)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void showConnectDeviceFailed() {
        showChangeWiFiFailed();
    }

    @Override
    public void showEmptyWiFiListTips(boolean isDueToOpenWifiNotSupport) {
        // The flag chooses between the open-network message and the empty-list message; both
        // dialogs finish the activity on dismiss.
        new AlertDialog.Builder(this)
                .setTitle(R.string.ezsetup_change_wifi)
                .setMessage(isDueToOpenWifiNotSupport ? R.string.ezsetup_not_support_open_wifi_tips : R.string.ezsetup_get_wifi_list_empty_tips)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void showSetWiFiProfileFailed() {
        showChangeWiFiFailed();
    }

    @Override
    public void showWifiPasswordError() {
        // Unlike the empty-password toast, this error closes the whole screen once the dialog is
        // dismissed.
        new AlertDialog.Builder(this)
                .setTitle(R.string.ezsetup_change_wifi)
                .setMessage(R.string.ezsetup_error_wifi_password_error)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void showChaneWiFiSuccess() {
        // The SSID is taken from the text field rather than from mSelectedWifi. Reusing the launch
        // intent as the result means its original extras are returned as well.
        getIntent().putExtra(EXTRA_WIFI_SSID, mWifiSsid.getText().toString());
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void showWifiList(ArrayList<WifiInfo> wifiList) {
        // Shows the list and hides the password panel; the not-found panel is left untouched.
        mWifiListView.setVisibility(View.VISIBLE);
        mEnterWifiPasswordView.setVisibility(View.GONE);
        mWifiList = wifiList;
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void setLoadingWiFiProgress(boolean isLoading) {
        mRefreshLayout.setRefreshing(isLoading);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked, since each request names a single permission.
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mActionsListener.discoverDevice(mDeviceAPSSID);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.EZSetupDialogTheme);
                    // If a rationale may still be shown, OK asks again. Otherwise the user is sent
                    // to the app's settings page to grant it by hand.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        builder.setMessage(R.string.ezsetup_request_location_permission_message);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                ActivityCompat.requestPermissions(ChangeWifiActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION);
                            }
                        });
                    } else {
                        builder.setMessage(getString(R.string.ezsetup_request_location_permission_message) + getString(R.string.ezsetup_request_permission_from_settings_message));
                        builder.setPositiveButton(R.string.ezsetup_open_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                // Returning from settings lands in onActivityResult, which checks
                                // the permission again.
                                startActivityForResult(intent, REQUEST_PERMISSION_IN_SETTINGS);
                            }
                        });
                    }
                    // Cancel and dismissal both go through onBackPressed, which leaves the
                    // activity unless the Wi-Fi list panel is showing.
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onBackPressed();
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // resultCode is ignored; the permission state is simply read again.
            case REQUEST_PERMISSION_IN_SETTINGS:
                checkPermission();
                break;
        }
    }

    private void checkPermission() {
        // Requests only ACCESS_COARSE_LOCATION. The result comes back in
        // onRequestPermissionsResult under REQUEST_PERMISSION.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION);
        } else {
            mActionsListener.discoverDevice(mDeviceAPSSID);
        }
    }
}
