/*
 * Drives the device-discovery step of the setup flow. It shows a searching animation, lists the
 * devices the presenter reports and, on a tap, asks the presenter to connect while a connecting
 * animation replaces the list. A Handler posts two delayed messages: one ends the minimum
 * animation time and the other declares the search empty, and both read the shared mIotDeviceList.
 * mSelectedDevice works as a lock: taps are ignored while it is set, and the callbacks clear it
 * when the user gives up or the flow moves on to the activity. The presenter is created in
 * onActivityCreated, so it exists before onStart starts discovery, which runs until onStop.
 */
package com.galdador.aopiot.easysetuplite.devicelist;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.galdador.aopiot.easysetuplite.EasySetupActivity;
import com.galdador.aopiot.easysetuplite.EasySetupHelper;
import com.galdador.smartplug.R;
import com.galdador.smartplug.utils.SPLog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class DeviceListFrag extends Fragment implements DeviceListContract.View {
    private static final String TAG = DeviceListFrag.class.getSimpleName();

    // Message id
    private static final int MESSAGE_SEARCHING_ANIMATION = 1;
    private static final int MESSAGE_SEARCHING_TIMEOUT = 2;

    /**
     * Delays in milliseconds. The searching animation stays up at least 2000 even if devices
     * arrive sooner, and the search counts as empty if no device is listed 5000 after a discovery
     * start.
     */
    private static final long SEARCHING_ANIMATION = 2000;
    private static final long SEARCHING_TIMEOUT = 5000;

    @BindView(R.id.searching_device)
    View mSearchingDeviceView;
    @BindView(R.id.searching_icon)
    ImageView mSearchingIcon;
    @BindView(R.id.device_list_view)
    View mDeviceListView;
    @BindView(R.id.device_not_found_view)
    TextView mDeviceNotFoundView;
    @BindView(R.id.device_list)
    ListView mListView;
    @BindView(R.id.page_indicator)
    View mPageIndicator;

    @BindView(R.id.connecting_device)
    View mConnectingDeviceView;
    @BindView(R.id.connecting_icon)
    ImageView mConnectingIcon;

    private Unbinder mUnbinder;
    private DeviceListContract.ActionsListener mActionsListener;
    private ArrayList<EasySetupHelper.IotDeviceInfo> mIotDeviceList = null;
    private DeviceListAdapter mListAdapter = null;
    private EasySetupHelper.IotDeviceInfo mSelectedDevice = null;
    /**
     * Set once the 2000 animation delay has passed. Before that, showDiscoveredDevices only stores
     * the list and leaves the searching view up.
     */
    private boolean mIsSearchingAnimatinTimeout = false;

    /**
     * Messages that arrive after the activity is gone or finishing are dropped, so no views are
     * touched then.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null || getActivity().isFinishing()) return;

            switch(msg.what) {
                // Ends the minimum animation. Devices that arrived earlier were stored but kept
                // hidden, so the list is revealed now; if none have arrived, a later non-empty
                // showDiscoveredDevices reveals it.
                case MESSAGE_SEARCHING_ANIMATION:
                    mIsSearchingAnimatinTimeout = true;
                    if (mIotDeviceList != null && mIotDeviceList.size() != 0) {
                        mSearchingDeviceView.setVisibility(View.GONE);
                        mDeviceListView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Fires 5000 after a startDiscoverDevices unless stopDiscoverDevices removed it.
                // With no devices, the list area opens with the not-found text in place of the
                // searching view.
                case MESSAGE_SEARCHING_TIMEOUT:
                    if (mIotDeviceList == null || mIotDeviceList.size() <= 0) {
                        SPLog.i(TAG, "searching device timeout!");
                        mDeviceListView.setVisibility(View.VISIBLE);
                        mSearchingDeviceView.setVisibility(View.GONE);
                        mDeviceNotFoundView.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstState) {
        View view = inflater.inflate(R.layout.ezsetup_frag_device_list, parent, false);
        // Fills the @BindView fields from the inflated layout; mUnbinder is released in
        // onDestroyView.
        mUnbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstState) {
        // The host must be an EasySetupActivity or the casts below throw ClassCastException. The
        // presenter gets that activity's helper and this fragment as its View.
        super.onActivityCreated(savedInstState);

        // initialize Presenter of this Fragment
        mActionsListener = new DeviceListPresenter(this, ((EasySetupActivity)getActivity()).getEasySetupHelper());

        // set title for activity
        getActivity().setTitle(R.string.ezsetup_new_device_list_title);

        ((EasySetupActivity)getActivity()).setupProgressIndicator(mPageIndicator, 2);

        // set content visibility
        mSearchingDeviceView.setVisibility(View.VISIBLE);
        // The list area stays hidden until the animation delay has passed and devices exist, or
        // until the search times out.
        mDeviceListView.setVisibility(View.GONE);

        // The adapter reads mIotDeviceList directly, so the list updates by replacing that field
        // and calling notifyDataSetChanged.
        mListAdapter = new DeviceListAdapter();
        mListView.setAdapter(mListAdapter);

        Glide.with(this)
                .load(R.raw.ezsetup_searchplug)
                .asGif()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(mSearchingIcon);
        // Starts the minimum animation window once per view creation; onDestroyView removes the
        // message if it is still pending.
        mHandler.sendEmptyMessageDelayed(MESSAGE_SEARCHING_ANIMATION, SEARCHING_ANIMATION);
    }

    @Override
    public void onStart() {
        // While a device is selected (connecting, or a dialog is open), discovery stays off across
        // a restart; the dialogs restart it themselves.
        super.onStart();

        // start discovering devices unless a device is selected; its dialogs restart discovery
        if (mSelectedDevice == null) {
            startDiscoverDevices();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // stop discovering devices after page goes to background
        stopDiscoverDevices();
    }

    @Override
    public void showDiscoveredDevices(ArrayList<EasySetupHelper.IotDeviceInfo> iotDeviceInfoList) {
        // A null or empty report leaves visibility as it is, so a list already on screen stays
        // visible with zero rows after the refresh below.
        if (iotDeviceInfoList != null && iotDeviceInfoList.size() > 0) {
            // Before the animation delay ends, the list is only stored and the handler reveals it
            // later. This also hides the not-found text in case the timeout already showed it.
            if (mIsSearchingAnimatinTimeout) {
                mDeviceNotFoundView.setVisibility(View.GONE);
                mSearchingDeviceView.setVisibility(View.GONE);
                mDeviceListView.setVisibility(View.VISIBLE);
            }
        }

        mIotDeviceList = iotDeviceInfoList;
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void showConnectDeviceFailed(String errorCode) {
        // Needs mSelectedDevice to be set, since its name goes into the message. Retry calls
        // connectDevice with the same device still selected. Cancel or back clears the selection
        // and restarts discovery, and any close redraws the rows.
        new AlertDialog.Builder(getActivity(), R.style.EZSetupDialogTheme)
                .setMessage(getString(R.string.ezsetup_error_cannot_connect_to_device, mSelectedDevice.name) + " " + errorCode)
                .setPositiveButton(R.string.ezsetup_retry_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connectDevice();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedDevice = null;
                        startDiscoverDevices();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mSelectedDevice = null;
                        startDiscoverDevices();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mListView.invalidateViews();
                    }
                })
                .show();

        // Swaps the connecting view back for the list while the dialog is up.
        mDeviceListView.setVisibility(View.VISIBLE);
        mConnectingDeviceView.setVisibility(View.GONE);
    }

    @Override
    public void showEmptyWiFiListTips(boolean hasFiltered) {
        // Show empty wifi list tips
        new AlertDialog.Builder(getActivity(), R.style.EZSetupDialogTheme)
                .setMessage(getString(hasFiltered ? R.string.ezsetup_not_support_open_wifi_tips : R.string.ezsetup_get_wifi_list_empty_tips))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedDevice = null;
                        startDiscoverDevices();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mListView.invalidateViews();
                    }
                })
                .show();

        mDeviceListView.setVisibility(View.VISIBLE);
        mConnectingDeviceView.setVisibility(View.GONE);
    }

    @Override
    public void showSetWifiToDeviceFailed(String errorCode, final DialogInterface.OnClickListener retryListener) {
        // With a retry listener, Retry hands control to it and keeps the selection, and Cancel
        // gives up. Without one, OK gives up. Giving up or pressing back clears mSelectedDevice
        // and restarts discovery. The view visibility is left as it is here.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.EZSetupDialogTheme);

        builder.setMessage(getString(R.string.ezsetup_error_cannot_set_wifi_profile_to_device));

        if (retryListener != null) {
            builder.setPositiveButton(R.string.ezsetup_retry_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    retryListener.onClick(dialog, which);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mSelectedDevice = null;
                    startDiscoverDevices();
                }
            });
        } else {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mSelectedDevice = null;
                    startDiscoverDevices();
                }
            });
        }

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mSelectedDevice = null;
                startDiscoverDevices();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mListView.invalidateViews();
            }
        });
        builder.show();
    }

    @Override
    public void showDeviceAlreadySetup() {
        // Clears the selection only on dismiss, so taps work again; discovery is not restarted
        // here.
        new AlertDialog.Builder(getActivity(), R.style.EZSetupDialogTheme)
                .setMessage(R.string.ezsetup_error_device_already_setup)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mSelectedDevice = null;
                        mListView.invalidateViews();
                    }
                })
                .show();
    }

    @Override
    public void showWifiPasswordError() {
        // Like showDeviceAlreadySetup, this only clears the selection and redraws rows on dismiss;
        // discovery is not restarted.
        new AlertDialog.Builder(getActivity(), R.style.EZSetupDialogTheme)
                .setMessage(R.string.ezsetup_error_wifi_password_error)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mSelectedDevice = null;
                        mListView.invalidateViews();
                    }
                })
                .show();
    }

    @Override
    public void showNamingDevice() {
        // let the activity show the device naming step
        ((EasySetupActivity)getActivity()).onShowNamingDevice(mSelectedDevice.name);
        mSelectedDevice = null;
    }

    @Override
    public void showEnterWifiPassword(ArrayList<EasySetupHelper.WifiInfo> wifiInfoList) {
        // let the activity show the wifi password step
        ((EasySetupActivity)getActivity()).onShowEnterWifiPassword(null, wifiInfoList, mSelectedDevice);
        mSelectedDevice = null;
    }

    /**
     * A pending timeout is not removed here, so repeated restarts can queue several timeout
     * checks; each one rechecks the list when it fires.
     */
    private void startDiscoverDevices() {
        // start discovering devices
        mActionsListener.startDiscoverDevices();
        mHandler.sendEmptyMessageDelayed(MESSAGE_SEARCHING_TIMEOUT, SEARCHING_TIMEOUT);
    }

    /**
     * Removes every pending timeout message, so none fires while connecting or in the background.
     */
    private void stopDiscoverDevices() {
        // stop discovering devices
        mActionsListener.stopDiscoverDevices();
        mHandler.removeMessages(MESSAGE_SEARCHING_TIMEOUT);
    }

    /**
     * Does nothing unless a device is selected. The presenter is told to connect before discovery
     * stops, and then the list is swapped for the connecting animation. The result comes back
     * through one of the View callbacks, which restore the list or hand off to the activity.
     */
    private void connectDevice() {
        if (mSelectedDevice != null) {
            SPLog.i(TAG, "select device: " + mSelectedDevice.name);

            mActionsListener.onConnectDevice(mSelectedDevice);

            // cancel discovering device
            stopDiscoverDevices();

            mListView.invalidateViews();

            // show connecting view when connecting to device
            mConnectingDeviceView.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(R.raw.connecttoplug)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(mConnectingIcon);
            mDeviceListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the animation message needs removing; stopDiscoverDevices in onStop, which runs
        // before this, already removed the timeout. Unbinding nulls the view fields.
        mHandler.removeMessages(MESSAGE_SEARCHING_ANIMATION);
        mUnbinder.unbind();
        mActionsListener.onDestroy();
    }

    /**
     * Shows rows from the fragment's mIotDeviceList field rather than a copy; a null list counts
     * as zero rows.
     */
    private class DeviceListAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        DeviceListAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return (mIotDeviceList != null) ? mIotDeviceList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (mIotDeviceList != null) ? mIotDeviceList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // For a position past the end of the list, convertView is returned unchanged and may
            // be null.
            if (mIotDeviceList != null && position < mIotDeviceList.size()) {
                EasySetupHelper.IotDeviceInfo deviceInfo = mIotDeviceList.get(position);
                ViewTag viewTag;
                // A recycled row reuses its ViewTag and skips findViewById; a new row is inflated
                // without a parent.
                if (convertView == null) {
                    viewTag = new ViewTag();

                    convertView = mInflater.inflate(R.layout.ezsetup_device_item, null);
                    viewTag.title = (TextView) convertView.findViewById(R.id.title);
                    viewTag.next = (Button) convertView.findViewById(R.id.next);

                    convertView.setTag(viewTag);
                } else {
                    viewTag = (ViewTag)convertView.getTag();
                }

                if (viewTag != null) {
                    viewTag.title.setText(deviceInfo.name);
                    // The click listener is replaced on each bind, so it captures this row's
                    // current position.
                    viewTag.next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap is ignored while another device is selected, which blocks a
                            // second connection attempt. The index is rechecked because the list
                            // may have been replaced since the row was bound.
                            if (mSelectedDevice == null && mIotDeviceList != null &&  position < mIotDeviceList.size()) {
                                mSelectedDevice = mIotDeviceList.get(position);
                                connectDevice();
                            }
                        }
                    });
                }
            }
            return convertView;
        }

        class ViewTag {
            TextView icon;
            TextView title;
            Button   next;
        }
    }
}
