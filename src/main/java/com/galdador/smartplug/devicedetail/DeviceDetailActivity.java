/*
 * Shows one plug's settings as a RecyclerView list and passes every edit to a
 * DeviceDetailPresenter through DeviceDetailContract.ActionsListener. The presenter answers
 * through the View methods here. onCreate reads the device id, Wi-Fi SSID, MAC and firmware from
 * the launching Intent, asks the presenter to load the device, and shows a placeholder list built
 * from a null device until showDeviceInfo rebuilds it. Two flags, mNetworkConnected and
 * mIsDeviceOnline, are shared by the click handler and the adapter's binding code, and decide
 * which rows react and which are grayed. Removing the device or starting a firmware update
 * finishes the screen with a custom result code and the device name.
 */
package com.galdador.smartplug.devicedetail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdador.aopiot.easysetuplite.changewifi.ChangeWifiActivity;
import com.galdador.aopiot.sdk.impl.AopIotDeviceStateApiImpl;
import com.galdador.smartplug.BaseActivity;
import com.galdador.smartplug.R;
import com.galdador.smartplug.changedevicephoto.ChangeDevicePhotoActivity;
import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.devicefirmwareinfo.DeviceFirmwareInfoActivity;
import com.galdador.smartplug.utils.AopIotRcmdNGApiHelperImpl;
import com.galdador.smartplug.utils.DialogUtils;
import com.galdador.smartplug.utils.EditTextDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as the View side of DeviceDetailContract; the presenter built in onCreate is given this
 * instance and calls the show and set methods below.
 */
public class DeviceDetailActivity extends BaseActivity implements DeviceDetailContract.View {
    private static final String TAG = DeviceDetailActivity.class.getSimpleName();
    /**
     * Request codes let onActivityResult tell the Wi-Fi change screen apart from the firmware info
     * screen (REQUEST_FIRMWARE_INFO).
     */
    private static final int REQUEST_CHANGE_WIFI = 1111;
    /**
     * The EXTRA_ keys are used to read launch arguments, to pass values to child screens, and to
     * fill the result Intent returned to the caller.
     */
    public static final String EXTRA_DEVICE_ID = "extra_device_id";
    public static final String EXTRA_DEVICE_NAME = "extra_device_name";
    public static final String EXTRA_DEVICE_WIFI_SSID = "extra_device_wifi_ssid";
    public static final String EXTRA_DEVICE_WIFI_MAC = "extra_device_wifi_mac";
    public static final String EXTRA_DEVICE_FIRMWARE_VERSION = "extra_device_firmware_version";
    public static final String EXTRA_DEVICE_CONNECT_STATUS = "extra_device_connect_status";
    /**
     * Read as a float; any value other than the -1 default makes onCreate open the monthly target
     * dialog prefilled with the rounded value.
     */
    public static final String EXTRA_MONTHLY_TARGET_SUGGESTION = "extra_monthly_target_suggestion";

    /**
     * Returned with EXTRA_DEVICE_NAME in the result Intent when showDeviceList finishes the
     * screen.
     */
    public static final int RESULT_REMOVE_DEVICE = 2;

    /**
     * Returned, with the device id and name, when the firmware info screen comes back with
     * RESULT_OK.
     */
    public static final int RESULT_FIRMWARE_UPDATING = 3;
    private static final int REQUEST_FIRMWARE_INFO = 1112;
    @BindView(R.id.list_view)
    RecyclerView mListView;

    /**
     * Set once in onCreate; the lifecycle methods and click handlers assume it is already
     * non-null.
     */
    private DeviceDetailContract.ActionsListener mActionsListener = null;
    private ItemsAdapter mItemsAdapter = null;
    /**
     * Null until the presenter's first showDeviceInfo call; code that reads it, such as the toasts
     * naming the device, relies on that call having happened.
     */
    private DeviceInfo mDeviceInfo = null;
    /**
     * Launch values; any extra that is missing leaves its field null. mDeviceSsid is replaced when
     * a Wi-Fi change succeeds.
     */
    private String mDeviceId = null;
    private String mDeviceSsid = null;
    private String mDeviceWifiMac = null;
    private String mDeviceFirmwareVersion = null;

    /**
     * Starts false and is only updated through setNetworkConnection, first in onStart.
     */
    private boolean mNetworkConnected;
    /**
     * Seeded from EXTRA_DEVICE_CONNECT_STATUS, defaulting to false, and later updated by the
     * presenter through setDeviceConnection.
     */
    private boolean mIsDeviceOnline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        ButterKnife.bind(this);

        // The presenter gets the repository and being-management API from BaseActivity, the
        // application context, and fresh device-state and Rcmd helper objects.
        mActionsListener = new DeviceDetailPresenter(getDeviceRepository(), this, getApplicationContext(),
                getAopIotBeingManagementApi(),
                new AopIotDeviceStateApiImpl(this),
                new AopIotRcmdNGApiHelperImpl());

        Intent i = getIntent();
        mDeviceId = i.getStringExtra(EXTRA_DEVICE_ID);
        mDeviceSsid = i.getStringExtra(EXTRA_DEVICE_WIFI_SSID);
        mDeviceWifiMac = i.getStringExtra(EXTRA_DEVICE_WIFI_MAC);
        mDeviceFirmwareVersion = i.getStringExtra(EXTRA_DEVICE_FIRMWARE_VERSION);
        mIsDeviceOnline = i.getBooleanExtra(EXTRA_DEVICE_CONNECT_STATUS, false);
        Log.i(TAG, "device wifi ssid: " + mDeviceSsid + ", wifi mac: " + mDeviceWifiMac
                + ", firmware: " + mDeviceFirmwareVersion);

        // Starts the load; the result comes back through showDeviceInfo or showLoadDeviceFailed.
        mActionsListener.loadDevice(mDeviceId, mDeviceSsid, mDeviceWifiMac, mDeviceFirmwareVersion);

        mListView.setLayoutManager(new LinearLayoutManager(this));
        mItemsAdapter = new ItemsAdapter(mItemClickListener);
        // With a null device the list has no Wi-Fi, About or remove rows, because setupListItems
        // adds those only for a device whose isMyDevice is true.
        ArrayList<ListItem> items = setupListItems(null);
        mItemsAdapter.setItems(items);
        mListView.setAdapter(mItemsAdapter);

        // -1 marks an absent suggestion. For example, 12.6 rounds to 13, and the dialog opens
        // prefilled with 13.
        float monthlySuggestion = i.getFloatExtra(EXTRA_MONTHLY_TARGET_SUGGESTION, -1);
        if (monthlySuggestion != -1) {
            showMonthlyTargetDialog(Math.round(monthlySuggestion));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Order: initialise the Rcmd API, sync the current network state, then start listening, so
        // later changes reach setNetworkConnection.
        mActionsListener.initRcmdApi();
        setNetworkConnection(mActionsListener.isActiveNetworkConnected());
        mActionsListener.startListenNetworkChange();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the listener started in onStart, so network callbacks arrive only while the screen
        // is visible.
        mActionsListener.stopListenNetworkChange();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHANGE_WIFI:
                if (resultCode == RESULT_OK) {
                    // ChangeWifiActivity returns the new SSID under "extra_wifi_ssid"; if it is
                    // empty or missing, nothing changes.
                    String deviceSsid = data.getStringExtra("extra_wifi_ssid");
                    if (!TextUtils.isEmpty(deviceSsid)) {
                        mDeviceSsid = deviceSsid;
                        // Updates the DeviceInfo as well as the local field, because
                        // showDeviceInfo rebuilds the rows from the DeviceInfo.
                        mDeviceInfo.SSID = deviceSsid;
                        showDeviceInfo(mDeviceInfo);
                        Toast.makeText(this, getString(R.string.connect_to_wifi, deviceSsid), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case REQUEST_FIRMWARE_INFO:
                if (resultCode == RESULT_OK) {
                    // Reuses the launching Intent as the result, adding the id and current display
                    // name so the caller knows which device is updating.
                    getIntent().putExtra(EXTRA_DEVICE_ID, mDeviceId);
                    getIntent().putExtra(EXTRA_DEVICE_NAME, mDeviceInfo.displayName);
                    setResult(RESULT_FIRMWARE_UPDATING, getIntent());
                    finish();
                }
                break;
        }
    }

    @Override
    public void setProgressIndicator(boolean active) {
        // Shows or hides the shared waiting dialog in DialogUtils while the presenter works.
        if (active) {
            DialogUtils.showWaitingDialog(this);
        } else {
            DialogUtils.dismissWaitingDialog();
        }
    }

    @Override
    public void showLoadDeviceFailed() {
    }

    @Override
    public void showDeviceInfo(DeviceInfo device) {
        // Keeps the device, then rebuilds every row from it. notifyDataSetChanged rebinds all
        // rows, which also refreshes their colors and enabled state.
        mDeviceInfo = device;
        ArrayList<ListItem> items = setupListItems(device);
        mItemsAdapter.setItems(items);
        mItemsAdapter.notifyDataSetChanged();
    }

    @Override
    public void showChangeStandbyThresholdFailed() {
        Toast.makeText(this, R.string.error_change_standby_threshold, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showSetNotificationPowerOnFailed() {
        Toast.makeText(this, R.string.error_set_notification_power_on, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showSetNotificationPowerOffFailed() {
        Toast.makeText(this, R.string.error_set_notification_power_off, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showChangeMaxDurationFailed() {
        Toast.makeText(this, R.string.error_change_max_duration, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showRemoveDeviceFailed() {
        Toast.makeText(this, getString(R.string.remove_device_failed, mDeviceInfo.displayName), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showDeviceList() {
        // Finishes with RESULT_REMOVE_DEVICE and the device's display name in the launching
        // Intent, so the caller can update its list.
        getIntent().putExtra(EXTRA_DEVICE_NAME, mDeviceInfo.displayName);
        setResult(RESULT_REMOVE_DEVICE, getIntent());
        finish();
    }

    @Override
    public void showNoNetworkConnection() {
        Log.i(TAG, "not connect to any Wifi");
        // Lets the user jump to the system Wi-Fi settings; cancel only closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.ezsetup_no_connection_title)
                .setMessage(R.string.ezsetup_no_connection_description)
                .setPositiveButton(R.string.ezsetup_no_connection_wifi_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void showChangeWifi(final String deviceAPSSID) {
        new AlertDialog.Builder(this).setTitle(R.string.change_wifi_title)
                .setMessage(R.string.change_wifi_description)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(DeviceDetailActivity.this, ChangeWifiActivity.class);
                        intent.putExtra("extra_device_ap_ssid", deviceAPSSID);
                        startActivityForResult(intent, REQUEST_CHANGE_WIFI);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void showNoWifiConnectionError() {
        new AlertDialog.Builder(this).setTitle(R.string.no_connection_title)
                .setMessage(R.string.no_wifi_connection_description)
                .setPositiveButton(R.string.no_wifi_connection_wifi_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(wifiSettings);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void setNetworkConnection(boolean isConnected) {
        // Rebinds only on a real change. Rebinding regrays rows, toggles the switches and restyles
        // the remove footer.
        if (isConnected != mNetworkConnected) {
            mNetworkConnected = isConnected;
            mItemsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setDeviceConnection(boolean isOnline) {
        // Like setNetworkConnection, this flag gates clicks in onItemClick and the colors and
        // switch state set during binding.
        if (isOnline != mIsDeviceOnline) {
            mIsDeviceOnline = isOnline;
            mItemsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Static, so it is built once, on the first opening of the max-duration picker, and is then
     * shared by later instances of this activity.
     */
    private static String[] MAX_DURATION_VALUES = null;

    /**
     * The three click kinds that ViewHolder.onClick routes to: row taps, switch toggles and the
     * action-bar exit icon.
     */
    private interface ItemClickListener {
        void onItemClick(ListItem item);

        void onSwitchClick(ListItem item, boolean checked);

        void onExitClick();
    }

    ItemClickListener mItemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(ListItem item) {
            // Gating: the Wi-Fi row always passes. Other rows need a network, and then an online
            // device unless isExceptedAccessItem allows them. For example, with the network up and
            // the plug offline, tapping Display name shows the offline toast, while the remove
            // footer still goes through.
            if (item.keyTextResId != R.string.wifi) {
                if (!mNetworkConnected) {
                    Toast.makeText(DeviceDetailActivity.this, R.string.no_network_desc, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!mIsDeviceOnline) {
                    if (!isExceptedAccessItem(item.keyTextResId)) {
                        Toast.makeText(DeviceDetailActivity.this,
                                getString(R.string.device_offline_desc, mDeviceInfo.displayName, mDeviceInfo.displayName, mDeviceInfo.displayName),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            // Rows are identified by their label's string resource id, so each branch matches the
            // keyTextResId given in setupListItems.
            if (item.keyTextResId == R.string.wifi) {
                mActionsListener.onChangeWifi();
            } else if (item.keyTextResId == R.string.type) {
                // The type dialog preselects the current dotType and sends the chosen type to the
                // presenter.
                new DeviceTypeDialog(DeviceDetailActivity.this,
                        new DeviceTypeDialog.OnClickListener() {
                            @Override
                            public void onSelected(int type) {
                                mActionsListener.onChangeType(type);
                            }

                            @Override
                            public void onCanceled() {

                            }
                        }, mDeviceInfo.dotType).show();

            } else if (item.keyTextResId == R.string.display_name) {
                EditTextDialog dialog = new EditTextDialog(DeviceDetailActivity.this, new EditTextDialog.OnClickListener() {
                    @Override
                    public void onConfirmed(String text) {
                        mActionsListener.onChangeName(text);
                    }

                    @Override
                    public void onCanceled() {

                    }
                });
                dialog.setTitle(R.string.display_name);
                // Prefilled with the current name; the new text goes to the presenter unchanged.
                dialog.setDefaultText(mDeviceInfo.displayName);
                dialog.show();
            } else if (item.keyTextResId == R.string.monthly_usage_target) {
                // showMonthlyTargetDialog prefills only values above zero, so an unset target of
                // -1 opens an empty field.
                showMonthlyTargetDialog(mDeviceInfo.monthlyUsageTarget);
            } else if (item.keyTextResId == R.string.background_photo) {
                Intent i = new Intent(DeviceDetailActivity.this, ChangeDevicePhotoActivity.class);
                // The photo screen receives the device id and is started without a result, so
                // nothing here refreshes when it closes.
                i.putExtra(EXTRA_DEVICE_ID, mDeviceId);
                startActivity(i);
            } else if (item.keyTextResId == R.string.timezone) {
                // The timezone dialog preselects the current timezone id and sends the chosen
                // TimeZone to the presenter.
                new TimezoneListDialog(DeviceDetailActivity.this, new TimezoneListDialog.OnClickListener() {
                    @Override
                    public void onSelected(TimeZone tz) {
                        mActionsListener.onChangeTimezone(tz);
                    }

                    @Override
                    public void onCanceled() {

                    }
                }, mDeviceInfo.timezone).show();
            } else if (item.keyTextResId == R.string.brand) {
                EditTextDialog dialog = new EditTextDialog(DeviceDetailActivity.this, new EditTextDialog.OnClickListener() {
                    @Override
                    public void onConfirmed(String text) {
                        mActionsListener.onChangeBrand(text);
                    }

                    @Override
                    public void onCanceled() {

                    }
                });
                dialog.setTitle(R.string.brand);
                // An empty brand is not prefilled, and allowEmpty lets the user confirm an empty
                // text to clear the brand.
                if (!TextUtils.isEmpty(mDeviceInfo.dotBrand)) {
                    dialog.setDefaultText(mDeviceInfo.dotBrand);
                }
                dialog.allowEmpty(true);
                dialog.show();
            } else if (item.keyTextResId == R.string.model) {
                EditTextDialog dialog = new EditTextDialog(DeviceDetailActivity.this, new EditTextDialog.OnClickListener() {
                    @Override
                    public void onConfirmed(String text) {
                        mActionsListener.onChangeModel(text);
                    }

                    @Override
                    public void onCanceled() {

                    }
                });
                dialog.setTitle(R.string.model);
                // Same handling as the brand row: no prefill when empty, and an empty entry may be
                // confirmed.
                if (!TextUtils.isEmpty(mDeviceInfo.dotModel)) {
                    dialog.setDefaultText(mDeviceInfo.dotModel);
                }
                dialog.allowEmpty(true);
                dialog.show();
            } else if (item.keyTextResId == R.string.standby_threshold) {
                EditTextDialog dialog = new EditTextDialog(DeviceDetailActivity.this, new EditTextDialog.OnClickListener() {
                    @Override
                    public void onConfirmed(String text) {
                        // The text is parsed as a float; the input type set below limits entry to
                        // numbers with an optional decimal point.
                        mActionsListener.onChangeStandbyThreshold(Float.valueOf(text));
                    }

                    @Override
                    public void onCanceled() {

                    }
                });
                dialog.setTitle(R.string.standby_threshold);
                // -1 marks an unset threshold, so the field starts empty; otherwise it shows the
                // current watts.
                if (mDeviceInfo.standbyThreshold != -1) {
                    dialog.setDefaultText(String.valueOf(mDeviceInfo.standbyThreshold));
                }
                dialog.setUnitText(getString(R.string.unit_watt));
                dialog.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                dialog.show();
            } else if (item.keyTextResId == R.string.over_max_duration) {
                NumberPickerDialog dialog = new NumberPickerDialog(DeviceDetailActivity.this, new NumberPickerDialog.OnClickListener() {
                    @Override
                    public void onConfirmed(int select) {
                        // Index 0 means off and sends 0; other indices send the entry at that
                        // index, which equals the index. For example, select 5 gives "5", so 5
                        // hours.
                        int maxDuration = 0;
                        if (select > 0) {
                            maxDuration = Integer.valueOf(MAX_DURATION_VALUES[select]);
                        }
                        mActionsListener.onChangeMaxDuration(maxDuration);
                    }

                    @Override
                    public void onCanceled() {
                    }
                });
                dialog.setTitle(R.string.continuous_usage);
                // Preselects the entry whose index matches the current max duration; values
                // outside 0 to 24 leave the picker at 0 (off).
                int select = 0;
                if (MAX_DURATION_VALUES != null) {
                    for (int i = 0; i < MAX_DURATION_VALUES.length; i++) {
                        if (i == mDeviceInfo.notificationMaxDuration) {
                            select = i;
                            break;
                        }
                    }
                } else {
                    // First use builds "0" to "24" (25 entries). This loop does not break early,
                    // because it must fill every entry.
                    MAX_DURATION_VALUES = new String[25];
                    for (int i = 0; i < MAX_DURATION_VALUES.length; i++) {
                        MAX_DURATION_VALUES[i] = String.valueOf(i);
                        if (i == mDeviceInfo.notificationMaxDuration) {
                            select = i;
                        }
                    }
                }
                dialog.setNumberList(MAX_DURATION_VALUES, select);
                dialog.setUnitText(getString(R.string.unit_hour));
                dialog.show();
            } else if (item.keyTextResId == R.string.remove_this_plug) {
                // Removal goes to the presenter only when the user confirms with OK.
                new AlertDialog.Builder(DeviceDetailActivity.this)
                        .setTitle(R.string.remove_this_plug)
                        .setMessage(getString(R.string.remove_this_plug_dialog_description) + "\n\n" +
                                getString(R.string.remove_this_plug_dialog_sub_description))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mActionsListener.onRemoveDevice();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else if (item.keyTextResId == R.string.about) {
                Intent aboutIntent = new Intent(DeviceDetailActivity.this, DeviceFirmwareInfoActivity.class);
                // Sends values from the loaded DeviceInfo, not the launch extras. If the firmware
                // screen returns RESULT_OK, onActivityResult finishes this screen with
                // RESULT_FIRMWARE_UPDATING.
                aboutIntent.putExtra(EXTRA_DEVICE_ID, mDeviceInfo.deviceBeingId);
                aboutIntent.putExtra("extra_device_serial_number", mDeviceInfo.productSerialNumber);
                aboutIntent.putExtra(EXTRA_DEVICE_WIFI_MAC, mDeviceInfo.macAddress);
                aboutIntent.putExtra(EXTRA_DEVICE_FIRMWARE_VERSION, mDeviceInfo.firmwareVersion);
                startActivityForResult(aboutIntent, REQUEST_FIRMWARE_INFO);
            } else {
                // Any row without a branch above gets a placeholder toast.
                Toast.makeText(DeviceDetailActivity.this, "not supported yet!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onSwitchClick(ListItem item, boolean checked) {
            // Only the power-on and power-off rows have switches; checked is the switch state
            // after the tap.
            if (item.keyTextResId == R.string.power_on) {
                mActionsListener.onNotificationSwitchPowerOn(checked);
            } else if (item.keyTextResId == R.string.power_off) {
                mActionsListener.onNotificationSwitchPowerOff(checked);
            }
        }

        @Override
        public void onExitClick() {
            // Reached from the exit icon in the action-bar row; it finishes without setting a
            // result.
            finish();
        }
    };

    /**
     * Shared by the Monthly target row and the launch-time suggestion in onCreate; the confirmed
     * text goes to the presenter as an int.
     */
    private void showMonthlyTargetDialog(int defaultText) {
        EditTextDialog dialog = new EditTextDialog(DeviceDetailActivity.this, new EditTextDialog.OnClickListener() {
            @Override
            public void onConfirmed(String text) {
                mActionsListener.onChangeMonthTarget(Integer.valueOf(text));
            }

            @Override
            public void onCanceled() {

            }
        });
        dialog.setTitle(R.string.monthly_usage_target);
        // Values of zero or below, including the -1 sentinel, leave the field empty.
        if (defaultText > 0) {
            dialog.setDefaultText(String.valueOf(defaultText));
        }
        dialog.setUnitText(getString(R.string.unit_kwh));
        // Digits only, so the Integer.valueOf call in onConfirmed receives a whole number.
        dialog.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialog.show();
    }

    /**
     * Builds the rows in display order; each row's type becomes its RecyclerView view type. A null
     * device gives empty or default values. The Wi-Fi, About and remove rows appear only when
     * device.isMyDevice is true.
     */
    private ArrayList<ListItem> setupListItems(DeviceInfo device) {
        ArrayList<ListItem> items = new ArrayList<>();

        items.add(new ListItem(ListItem.TYPE_ACTIONBAR, R.string.action_settings, null, -1));

        if (device != null && device.isMyDevice) {
            items.add(new ListItem(ListItem.TYPE_TEXT_TEXT, R.string.wifi, device == null ? "" : device.SSID, -1));
        }
        items.add(new ListItem(ListItem.TYPE_TEXT_ICON, R.string.type, null, device == null ? -1 : device.getTypeIconResId()));
        items.add(new ListItem(ListItem.TYPE_TEXT_TEXT, R.string.display_name, device == null ? "" : device.displayName, -1));
        // For example, a target of 150 shows as 150 followed by the kWh unit string; -1 shows an
        // empty value.
        items.add(new ListItem(ListItem.TYPE_TEXT_TEXT, R.string.monthly_usage_target,
                device == null || device.monthlyUsageTarget == -1 ?
                        "" : (device.monthlyUsageTarget + " " + getString(R.string.unit_kwh)), -1));
        items.add(new ListItem(ListItem.TYPE_TEXT_TEXT, R.string.background_photo, "", -1));
        ArrayList<String> tzlabels;
        // cities_tz and cities_names are parallel arrays: the index of the timezone id picks the
        // city label. An id not in the list shows an empty label.
        if (device != null && !TextUtils.isEmpty(device.timezone)) {
            ArrayList<String> tzs = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.cities_tz)));
            tzlabels = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.cities_names)));
            int idx = tzs.indexOf(device.timezone);
            String city = idx >= 0 ? tzlabels.get(idx) : "";
            items.add(new ListItem(ListItem.TYPE_TEXT_TEXT, R.string.timezone, city, -1));
        } else {
            items.add(new ListItem(ListItem.TYPE_TEXT_TEXT, R.string.timezone, "", -1));
        }
        items.add(new ListItem(ListItem.TYPE_TITLE, R.string.device_on_plug, null, -1));
        items.add(new ListItem(ListItem.TYPE_TEXT_TEXT, R.string.brand, device == null ? "" : device.dotBrand, -1));
        items.add(new ListItem(ListItem.TYPE_TEXT_TEXT, R.string.model, device == null ? "" : device.dotModel, -1));
        // For example, a threshold of 2.5 shows as "2.5" plus the watt string; -1 shows empty.
        items.add(new ListItem(ListItem.TYPE_TEXT_TEXT, R.string.standby_threshold, device == null || device.standbyThreshold == -1 ? "" :
                device.standbyThreshold + " " + getString(R.string.watt), -1));
        items.add(new ListItem(ListItem.TYPE_TITLE, R.string.notification, null, -1));
        // The switch state is kept as "true" or "false" in valueText and parsed back with
        // Boolean.valueOf when bound; "" parses as false.
        items.add(new ListItem(ListItem.TYPE_TEXT_SWITCH, R.string.power_on, device == null ? "" : Boolean.toString(device.notificationPowerOn), -1));
        items.add(new ListItem(ListItem.TYPE_TEXT_SWITCH, R.string.power_off, device == null ? "" : Boolean.toString(device.notificationPowerOff), -1));
        // Zero or negative shows the off label. For example, 3 shows "3" plus the hour string.
        items.add(new ListItem(ListItem.TYPE_TEXT_TEXT, R.string.over_max_duration,
                device == null || device.notificationMaxDuration <= 0 ?
                        getString(R.string.off) :
                        (device.notificationMaxDuration + " " + getString(R.string.hour)), -1));

        // A title row with key -1 is a blank spacer; binding skips setText for it.
        items.add(new ListItem(ListItem.TYPE_TITLE, -1, null, -1));
        if (device != null && device.isMyDevice) {
            items.add(new ListItem(ListItem.TYPE_TEXT_TEXT, R.string.about, null, -1));
            items.add(new ListItem(ListItem.TYPE_FOOTER, R.string.remove_this_plug, null, -1));
        }
        return items;
    }

    /**
     * Binding reads the activity's mDeviceInfo, mNetworkConnected and mIsDeviceOnline, so
     * notifyDataSetChanged after a change to any of them refreshes colors and click handling.
     */
    class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ViewHolder> {
        private List<ListItem> mItems;
        private Typeface mIconFont;
        private ItemClickListener mItemClickListener;

        ItemsAdapter(ItemClickListener itemClickListener) {
            mItemClickListener = itemClickListener;
            // The icon font from assets draws the type icon and the action-bar icons as text
            // glyphs.
            mIconFont = Typeface.createFromAsset(getAssets(), "smartplug.ttf");
        }

        /**
         * Does not notify. onCreate sets the items before setAdapter, and showDeviceInfo calls
         * notifyDataSetChanged itself.
         */
        void setItems(List<ListItem> items) {
            mItems = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            // viewType is ListItem.type through getItemViewType; an unmatched type falls back to
            // the plain item layout.
            int res = R.layout.device_setting_item;
            switch (viewType) {
                case ListItem.TYPE_TITLE:
                    res = R.layout.device_setting_title;
                    break;
                case ListItem.TYPE_TEXT_ICON:
                case ListItem.TYPE_TEXT_TEXT:
                    res = R.layout.device_setting_item;
                    break;
                case ListItem.TYPE_TEXT_SWITCH:
                    res = R.layout.device_setting_item_switch;
                    break;
                case ListItem.TYPE_FOOTER:
                    res = R.layout.device_setting_footer;
                    break;
                case ListItem.TYPE_ACTIONBAR:
                    res = R.layout.custom_actionbar;
                    break;
            }
            View view = inflater.inflate(res, parent, false);
            return new ViewHolder(view, mItemClickListener, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ListItem item = mItems.get(position);
            // The Type row shows its icon as a string in the icon font; its value text was hidden
            // when the holder was created.
            if (item.type == ListItem.TYPE_TEXT_ICON) {
                holder.keyText.setText(item.keyTextResId);
                if (item.iconResId != -1) {
                    holder.icon.setText(item.iconResId);
                }
                // Until the device is loaded, no click listener is attached here.
                if (mDeviceInfo != null) {
                    if (mDeviceInfo.isMyDevice) {
                        // Owned devices stay clickable while offline and are only grayed; the tap
                        // then meets the gating in onItemClick, which shows a toast.
                        if (mNetworkConnected && mIsDeviceOnline) {
                            holder.valueText.setTextColor(getResources().getColor(R.color.list_item_text_normal));
                            holder.icon.setTextColor(getResources().getColor(R.color.list_item_text_normal));
                        } else {
                            holder.valueText.setTextColor(getResources().getColor(R.color.text_gray_disable));
                            holder.icon.setTextColor(getResources().getColor(R.color.text_gray_disable));
                        }
                        holder.itemView.setOnClickListener(holder);
                        holder.itemView.setEnabled(true);
                    } else {
                        holder.valueText.setTextColor(getResources().getColor(R.color.text_gray_disable));
                        holder.icon.setTextColor(getResources().getColor(R.color.text_gray_disable));
                        holder.itemView.setOnClickListener(null);
                        holder.itemView.setEnabled(false);
                    }
                }

            } else if (item.type == ListItem.TYPE_TEXT_TEXT) {
                holder.keyText.setText(item.keyTextResId);
                holder.valueText.setText(item.valueText);
                if (mDeviceInfo != null) {
                    // The Wi-Fi value always uses the normal color. Other values are normal only
                    // with a network and either an online device or an excepted row.
                    if (item.keyTextResId == R.string.wifi ||
                            (mNetworkConnected && (mIsDeviceOnline || isExceptedAccessItem(item.keyTextResId)))) {
                        holder.valueText.setTextColor(getResources().getColor(R.color.list_item_text_normal));
                    } else {
                        holder.valueText.setTextColor(getResources().getColor(R.color.text_gray_disable));
                    }
                    if (mDeviceInfo.isMyDevice) {
                        holder.itemView.setOnClickListener(holder);
                        holder.itemView.setEnabled(true);
                        // The red dot marks the About row while the device is online and its
                        // firmware status is anything other than FIRMWARE_STATUS_NO_UPDATE.
                        if (item.keyTextResId == R.string.about) {
                            holder.redCircle.setVisibility(mIsDeviceOnline &&
                                    mDeviceInfo.newFirmwareStatus != DeviceInfo.FIRMWARE_STATUS_NO_UPDATE ?
                                    View.VISIBLE : View.GONE);
                        } else {
                            holder.redCircle.setVisibility(View.GONE);
                        }
                    } else {
                        // Devices that are not the user's own are always grayed and take no row
                        // clicks.
                        holder.valueText.setTextColor(getResources().getColor(R.color.text_gray_disable));
                        holder.itemView.setOnClickListener(null);
                        holder.itemView.setEnabled(false);
                    }
                }
            } else if (item.type == ListItem.TYPE_TITLE) {
                // -1 marks the spacer title added near the end of setupListItems.
                if (item.keyTextResId != -1) {
                    holder.keyText.setText(item.keyTextResId);
                }
            } else if (item.type == ListItem.TYPE_TEXT_SWITCH) {
                if (item.keyTextResId == R.string.power_on || item.keyTextResId == R.string.power_off) {
                    // The power-on and power-off labels may contain line breaks in their
                    // resources; these are flattened to spaces so each label fits on one line.
                    String text = getString(item.keyTextResId).replace("\n", " ");
                    holder.keyText.setText(text);
                } else {
                    holder.keyText.setText(item.keyTextResId);
                }
                holder.switchBtn.setChecked(Boolean.valueOf(item.valueText));
                // With a network and an online device, the switch takes taps and the row does not.
                // Otherwise the switch is disabled, and an owned device's row itself takes the
                // tap, so onItemClick shows the no-network or offline toast.
                if (mNetworkConnected && mIsDeviceOnline) {
                    if (mDeviceInfo != null) {
                        if (mDeviceInfo.isMyDevice) {
                            holder.itemView.setOnClickListener(null);
                            holder.switchBtn.setOnClickListener(holder);
                            holder.switchBtn.setEnabled(true);
                        } else {
                            holder.switchBtn.setOnClickListener(null);
                            holder.switchBtn.setEnabled(false);
                        }
                    }

                } else {
                    if (mDeviceInfo != null && mDeviceInfo.isMyDevice) {
                        holder.itemView.setOnClickListener(holder);
                    }
                    holder.switchBtn.setOnClickListener(null);
                    holder.switchBtn.setEnabled(false);
                }
            } else if (item.type == ListItem.TYPE_FOOTER) {
                // The remove footer's style depends only on the network, matching
                // isExceptedAccessItem, which allows removal while the device is offline.
                if (mNetworkConnected) {
                    holder.keyText.setBackgroundResource(R.drawable.sel_btn_red_hollowed);
                    holder.keyText.setTextColor(getResources().getColor(R.color.list_item_footer_color));
                } else {
                    holder.keyText.setBackgroundResource(R.drawable.sel_btn_red_hollowed_disable);
                    holder.keyText.setTextColor(getResources().getColor(R.color.list_item_footer_color_disable));
                }
            } else if (item.type == ListItem.TYPE_ACTIONBAR) {
                holder.keyText.setText(item.keyTextResId);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Returning ListItem.type lets onCreateViewHolder pick one layout per row kind.
            return mItems.get(position).type;
        }

        @Override
        public int getItemCount() {
            // Zero rows until setItems has been called.
            return (mItems == null) ? 0 : mItems.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            private ItemClickListener mItemClickListener;
            TextView icon;
            TextView keyText;
            TextView valueText;
            Switch switchBtn;
            ImageView redCircle;

            /**
             * Looks up only the views its layout type has; the other fields stay null, so binding
             * must touch only the fields for item.type.
             */
            ViewHolder(View itemView, ItemClickListener itemClickListener, int viewType) {
                super(itemView);
                mItemClickListener = itemClickListener;
                if (viewType == ListItem.TYPE_ACTIONBAR) {
                    TextView icon = (TextView) itemView.findViewById(R.id.icon);
                    icon.setTypeface(mIconFont);
                    TextView iconExit = (TextView) itemView.findViewById(R.id.icon_exit);
                    iconExit.setTypeface(mIconFont);
                    // Only the exit icon in the action bar is clickable; onClick recognises it by
                    // the id icon_exit.
                    iconExit.setOnClickListener(this);
                    this.keyText = (TextView) itemView.findViewById(R.id.text_key);
                } else if (viewType == ListItem.TYPE_TEXT_ICON) {
                    this.icon = (TextView) itemView.findViewById(R.id.icon);
                    this.icon.setVisibility(View.VISIBLE);
                    this.icon.setTypeface(mIconFont);
                    valueText = (TextView) itemView.findViewById(R.id.text_value);
                    valueText.setVisibility(View.GONE);
                    this.keyText = (TextView) itemView.findViewById(R.id.text_key);
                } else if (viewType == ListItem.TYPE_TEXT_TEXT) {
                    valueText = (TextView) itemView.findViewById(R.id.text_value);
                    this.keyText = (TextView) itemView.findViewById(R.id.text_key);
                    this.redCircle = (ImageView) itemView.findViewById(R.id.red_circle_hint);
                } else if (viewType == ListItem.TYPE_TITLE) {
                    this.keyText = (TextView) itemView.findViewById(R.id.text_key);
                } else if (viewType == ListItem.TYPE_TEXT_SWITCH) {
                    this.keyText = (TextView) itemView.findViewById(R.id.text_key);
                    this.switchBtn = (Switch) itemView.findViewById(R.id.switch_btn);
                } else if (viewType == ListItem.TYPE_FOOTER) {
                    this.keyText = (TextView) itemView.findViewById(R.id.text_key);
                    // On the footer, only the text view takes clicks, not the whole row.
                    this.keyText.setOnClickListener(this);
                }
            }

            @Override
            public void onClick(View v) {
                // NO_POSITION occurs while the list is being laid out or changed; such clicks are
                // dropped.
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                ListItem item = mItems.get(pos);
                // Routes by the tapped view: the exit icon, the switch, or anything else, which
                // counts as a row or footer tap.
                switch (v.getId()) {
                    case R.id.icon_exit:
                        mItemClickListener.onExitClick();
                        break;
                    case R.id.switch_btn:
                        // isChecked already reflects the toggle that caused this click.
                        mItemClickListener.onSwitchClick(item, ((Switch) v).isChecked());
                        break;
                    default:
                        mItemClickListener.onItemClick(item);
                        break;
                }
            }
        }
    }

    // Items that stay usable while the device is offline.
    private boolean isExceptedAccessItem(int res) {
        // Used by both the onItemClick gating and the TEXT_TEXT coloring, so clickability and
        // color stay in step.
        switch (res) {
            case R.string.wifi:
            case R.string.remove_this_plug:
                return true;
            default:
                return false;
        }
    }

    /**
     * A row: type picks the layout, and keyTextResId is both the label and the id that click
     * dispatch matches on. valueText holds the shown value, or "true"/"false" for switches, and
     * iconResId is -1 for no icon.
     */
    private class ListItem {
        final static int TYPE_TITLE = 2;
        final static int TYPE_TEXT_ICON = 3;
        final static int TYPE_TEXT_TEXT = 4;
        final static int TYPE_TEXT_SWITCH = 5;
        final static int TYPE_FOOTER = 6;
        /**
         * The action-bar row is always the first item added by setupListItems.
         */
        final static int TYPE_ACTIONBAR = 1;
        int type;
        int keyTextResId;
        int iconResId;
        String valueText;

        ListItem(int type, int keyTextResId,
                 String valueText, int iconResId) {
            this.type = type;
            this.keyTextResId = keyTextResId;
            this.valueText = valueText;
            this.iconResId = iconResId;
        }
    }
}
