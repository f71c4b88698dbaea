/*
 * Event history screen that lists device events in a RecyclerView, filtered by a device spinner.
 * onCreate binds views, creates the presenter, and seeds the spinner with an "all" entry. onStart
 * asks the presenter for devices, and the presenter answers through setDevices, which rebuilds the
 * spinner and selects its first entry. Each selection turns the spinner label into a list of
 * DeviceInfo and asks the presenter for events. The events come back through setEventHistories
 * into EventHistoryAdapter.
 */
package com.galdador.smartplug.eventhistory;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdador.smartplug.BaseActivity;
import com.galdador.smartplug.R;
import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Event history main activity
 */
public class EventHistoryActivity extends BaseActivity implements EventHistoryContract.View {

    public static final String EXTRA_USER_BEING_ID =
            "com.galdador.smartplug.eventhistory.EXTRA_USER_BEING_ID";
    private static final String TAG = EventHistoryActivity.class.getSimpleName();

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.spinner_device)
    Spinner mSpinnerDevice;
    @BindView(R.id.text_spinner_arrow)
    TextView mTextSpinnerArrow;
    @BindView(R.id.event_list)
    RecyclerView mListView;

    private EventHistoryContract.ActionsListener mActionsListener = null;
    private EventHistoryAdapter mEventHistoryAdapter;
    private ArrayAdapter<String> mSpinnerAdapter = null;
    /**
     * getStringExtra returns null when the extra is absent, so this empty default is replaced by
     * null in that case.
     */
    private String mUserBeingId = "";
    /**
     * This stays null until setDevices runs, and until then selectDevice does nothing. Because of
     * that, a selection of the seeded "all" entry does not start a load.
     */
    private List<DeviceInfo> mDeviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_history);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "smartplug.ttf");
        mTextSpinnerArrow.setTypeface(typeface);

        // Initialize the event history presenter
        Context appContext = getApplicationContext();
        // The presenter receives the application context rather than the activity, together with
        // the device repository and the management API from BaseActivity.
        mActionsListener = new EventHistoryPresenter(
                appContext, getDeviceRepository(), this, getAopIotBeingManagementApi());

        // Set spinner list of devices
        mSpinnerAdapter = new ArrayAdapter<>(this, R.layout.item_spinner_device);
        // This placeholder gives the spinner an item before the real device names arrive.
        mSpinnerAdapter.add(getString(R.string.all));
        mSpinnerDevice.setAdapter(mSpinnerAdapter);
        mSpinnerDevice.setOnItemSelectedListener(mOnSpinnerItemSelectedListener);

        // Set event list view
        mListView.setLayoutManager(new LinearLayoutManager(this));
        mEventHistoryAdapter = new EventHistoryAdapter();
        mListView.setAdapter(mEventHistoryAdapter);

        mUserBeingId = getIntent().getStringExtra(EXTRA_USER_BEING_ID);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Load devices
        mActionsListener.loadDevices();
    }

    // The device Spinner selected listener
    private AdapterView.OnItemSelectedListener mOnSpinnerItemSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    // The listener fires for user choices and also for selection changes made in
                    // code.
                    selectDevice(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing
                }
            };

    @Override
    public void showProgressDialog(boolean active) {
        if (active) {
            DialogUtils.showWaitingDialog(this);
        } else {
            DialogUtils.dismissWaitingDialog();
        }
    }

    @Override
    public void showDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A null or empty title or message is left off the dialog. The dialog cannot be cancelled
        // with back or an outside touch, and the OK button only closes it.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        builder.setPositiveButton(R.string.ok, null)
                .setCancelable(false)
                .show();
    }

    @Override
    public void setDevices(List<String> deviceNames, List<DeviceInfo> deviceList) {
        // A null name list is ignored, so the previous spinner contents and device list stay as
        // they were.
        if (deviceNames != null) {
            mDeviceList = deviceList;

            mSpinnerAdapter.clear();
            // The "all" entry is added for zero devices or for two or more. [Lamp] gives [Lamp],
            // [Lamp, Fan] gives [All, Lamp, Fan], and [] gives [All].
            if (deviceNames.size() > 1 || deviceNames.size() == 0) {
                mSpinnerAdapter.add(getString(R.string.all));
            }
            mSpinnerAdapter.addAll(deviceNames);
            mSpinnerAdapter.notifyDataSetChanged();

            // Spinner reports a selection only when it changes, so selectDevice is also called
            // directly; when the listener does fire too, the load runs twice.
            mSpinnerDevice.setSelection(0);
            selectDevice(0);
        }
    }

    @Override
    public void setEventHistories(List<EventHistory> eventHistories) {
        // The adapter keeps the given list and redraws every row.
        mEventHistoryAdapter.setEventHistories(eventHistories);
        mEventHistoryAdapter.notifyDataSetChanged();
    }

    /**
     * Select the specified device.
     *
     * @param position the selected device position
     */
    private void selectDevice(int position) {
        Log.i(TAG, "selectDevice position: " + position);
        // The position is checked against the adapter count, so a selection outside the current
        // spinner contents is ignored.
        if (mDeviceList != null &&
                mSpinnerAdapter != null && position >= 0 && position < mSpinnerAdapter.getCount()) {
            String deviceName = mSpinnerAdapter.getItem(position);
            List<DeviceInfo> selectedDeviceList = new ArrayList<>();

            // An empty label or the "all" label selects every device. Otherwise devices are
            // matched by displayName, so every device sharing that name is included.
            if (TextUtils.isEmpty(deviceName) || deviceName.equals(getString(R.string.all))) {
                selectedDeviceList.addAll(mDeviceList);
            } else {
                for (DeviceInfo deviceInfo : mDeviceList) {
                    if (deviceInfo.displayName.equals(deviceName)) {
                        selectedDeviceList.add(deviceInfo);
                    }
                }
            }
            // The user id may be null when the intent carried no extra.
            mActionsListener.loadEventHistory(mUserBeingId, selectedDeviceList);
        }
    }

    /**
     * Adapter to map the EventHistory to the views inside the RecyclerView.
     */
    class EventHistoryAdapter extends RecyclerView.Adapter<EventHistoryAdapter.ViewHolder> {

        /**
         * This is null until the first setEventHistories call, and getItemCount then reports 0.
         */
        List<EventHistory> mEventHistories = null;

        public void setEventHistories(List<EventHistory> events) {
            mEventHistories = events;
        }

        @Override
        public EventHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View eventView =
                    inflater.inflate(R.layout.item_event_history, parent, false);

            ViewHolder viewHolder = new ViewHolder(eventView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(EventHistoryAdapter.ViewHolder viewHolder, int position) {
            if (mEventHistories != null && position >= 0 && position < mEventHistories.size()) {
                EventHistory eventHistory = mEventHistories.get(position);
                // The title joins the device name and the action with a space.
                viewHolder.textTitle.setText(eventHistory.deviceName + " " + eventHistory.action);
                viewHolder.textUser.setText(
                        EventHistoryActivity.this.getString(R.string.by_user, eventHistory.userName));
                viewHolder.textDateTime.setText(eventHistory.dateTime);
            }
        }

        @Override
        public int getItemCount() {
            return mEventHistories == null ? 0 : mEventHistories.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView textTitle;
            TextView textUser;
            TextView textDateTime;

            ViewHolder(View viewHolder) {
                super(viewHolder);
                // Child views are looked up once per holder, so binding only sets text.
                textTitle = (TextView) viewHolder.findViewById(R.id.text_title);
                textUser = (TextView) viewHolder.findViewById(R.id.text_user);
                textDateTime = (TextView) viewHolder.findViewById(R.id.text_date_time);
            }
        }
    }
}
