/*
 * Shows the Wi-Fi networks the selected device can see, lets the user pull to refresh that list,
 * and passes a tapped network on to the activity's password step. The activity supplies the device
 * and an initial list through the setters. onActivityCreated builds a SelectWifiPresenter, which
 * does the refresh work and reports back through the View methods. The adapter reads mWifiList
 * directly, so new results reach the screen by replacing that field and calling
 * notifyDataSetChanged. Both dialogs cannot be cancelled, and their only button returns to the
 * device list.
 */
package com.galdador.aopiot.easysetuplite.selectwifi;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.galdador.aopiot.easysetuplite.EasySetupActivity;
import com.galdador.aopiot.easysetuplite.EasySetupHelper;
import com.galdador.smartplug.R;

import java.util.ArrayList;

public class SelectWifiFrag extends Fragment implements SelectWifiContract.View
{
    private Unbinder mUnbinder;

    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout mRefreshLayout;
    @BindView(R.id.list)
    ListView mListView;
    @BindView(R.id.page_indicator)
    View mPageIndicator;

    private ArrayList<EasySetupHelper.WifiInfo> mWifiList = null;
    private EasySetupHelper.IotDeviceInfo mSelectedDevice = null;
    private WifiInfoListAdapter mListAdapter = null;
    private SelectWifiContract.ActionsListener mActionsListener;
    private EasySetupHelper.WifiInfo mSelectedWifi = null;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.ezsetup_frag_select_wifi, container, false);
        // ButterKnife fills the @BindView fields here, and the returned Unbinder is released in
        // onDestroyView.
        mUnbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ((EasySetupActivity) getActivity()).setupProgressIndicator(mPageIndicator, 3);

        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // Pull-to-refresh is the only trigger for onRefreshWifiList in this class. The listener is
        // set before mActionsListener is assigned, which works because a refresh callback can only
        // run on the main thread after this method returns.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override public void onRefresh()
            {
                mActionsListener.onRefreshWifiList();
            }
        });

        EasySetupHelper helper = ((EasySetupActivity)getActivity()).getEasySetupHelper();
        // The presenter keeps this fragment as its view, and onDestroyView tells it to stop
        // delivering results.
        mActionsListener = new SelectWifiPresenter(this, helper);

        // Created only after the activity is attached, because the adapter's constructor gets its
        // inflater from getActivity().
        mListAdapter = new WifiInfoListAdapter();
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * Without this call the adapter reports zero rows until showWifiList replaces the field.
     */
    public void setWifiList(ArrayList<EasySetupHelper.WifiInfo> wifiList)
    {
        mWifiList = wifiList;
    }

    /**
     * showRefreshWifiFailed reads this device's name and showEnterWifiPassword passes the device
     * on, so it has to be set before either can run.
     */
    public void setSelectedDevice(EasySetupHelper.IotDeviceInfo device)
    {
        mSelectedDevice = device;
    }

    
    // SelectWifiContract.View
    @Override public void setProgress(boolean show)
    {
        // Skips the spinner update while the activity is finishing, because the presenter's result
        // can arrive after the user has left.
        if (!getActivity().isFinishing())
            mRefreshLayout.setRefreshing(show);
    }

    /**
     * Hands the tapped network to the activity together with the full list and the device, so the
     * password step has all three.
     */
    @Override public void showEnterWifiPassword(EasySetupHelper.WifiInfo wifi)
    {
        ((EasySetupActivity)getActivity()).onShowEnterWifiPassword(wifi, mWifiList, mSelectedDevice);
    }

    @Override public void showWifiList(ArrayList<EasySetupHelper.WifiInfo> wifiList)
    {
        // Replaces the list by reference without copying it, then has the adapter redraw from the
        // new list.
        mWifiList = wifiList;
        mListAdapter.notifyDataSetChanged();
    }

    @Override public void showRefreshWifiFailed(String iotError)
    {
        // The message names the device and ends with iotError after a space. OK returns to the
        // device list.
        new AlertDialog.Builder(getActivity(), R.style.EZSetupDialogTheme)
            .setMessage(getString(R.string.ezsetup_error_cannot_connect_to_device, mSelectedDevice.name) + " " + iotError)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override public void onClick(DialogInterface dialogInterface, int i)
                {
                    ((EasySetupActivity) getActivity()).onShowDeviceList();
                }
            })
            .show();
    }

    @Override public void showEmptyWiFiListTips(boolean hasFiltered)
    {
        new AlertDialog.Builder(getActivity(), R.style.EZSetupDialogTheme)
            .setMessage(getString(hasFiltered ? R.string.ezsetup_not_support_open_wifi_tips : R.string.ezsetup_get_wifi_list_empty_tips))
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override public void onClick(DialogInterface dialogInterface, int i)
                {
                    ((EasySetupActivity) getActivity()).onShowDeviceList();
                }
            })
            .show();
    }

    @Override public void onDestroyView()
    {
        super.onDestroyView();
        mUnbinder.unbind();
        // Unbinding nulls the view fields. Marking the presenter destroyed makes its handler drop
        // any pending list result that would otherwise reach those views.
        mActionsListener.onDestroy();
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            // The position indexes mWifiList directly because getView draws the rows in the same
            // order.
            mSelectedWifi = mWifiList.get(position);
            mActionsListener.onSetWifi(mSelectedWifi);
        }
    };

    /**
     * Reads the enclosing fragment's mWifiList on every call and holds no list of its own.
     */
    class WifiInfoListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public WifiInfoListAdapter()
        {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override public int getCount()
        {
            // A list that has not been supplied yet shows as an empty list.
            return mWifiList == null ? 0 : mWifiList.size();
        }

        @Override public Object getItem(int position)
        {
            return mWifiList == null ? null : mWifiList.get(position);
        }

        @Override public long getItemId(int position)
        {
            // Uses the position as the id because rows have no stable key.
            return position;
        }

        @Override public View getView(int position, View view, ViewGroup parent)
        {
            // When the list is missing or the position is past its end, the passed-in view is
            // returned unchanged.
            if (mWifiList != null && position < mWifiList.size())
            {
                EasySetupHelper.WifiInfo wifi = mWifiList.get(position);
                ViewHolder vh;
                // A row is inflated and its child views cached in a ViewHolder tag only the first
                // time; recycled rows reuse that tag.
                if (view == null)
                {
                    vh = new ViewHolder();
                    view = mInflater.inflate(R.layout.ezsetup_wifi_item, null);
                    vh.title = (TextView) view.findViewById(R.id.title);
                    vh.icon = (ImageView) view.findViewById(R.id.icon);
                    view.setTag(vh);
                }
                else
                    vh = (ViewHolder) view.getTag();

                vh.title.setText(wifi.SSID);
                vh.icon.setImageResource(wifi.getWiFiStrengeIconResId());
            }
            return view;
        }

        class ViewHolder
        {
            TextView title;
            ImageView icon;
        }
    }
}
