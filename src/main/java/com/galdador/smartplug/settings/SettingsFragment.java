/*
 * Shows the settings screen as a RecyclerView list of key/value rows and passes user actions to a
 * SettingsPresenter, which answers through the SettingsContract.View methods below. onCreate
 * builds the presenter, onActivityCreated fills the list with blank placeholder rows, and onStart
 * asks the presenter to load; the loaded values arrive in showSettings, which caches them in
 * mSettingsInfo and rebuilds the rows. Row taps are dropped until that cache exists, then routed
 * by the row's string resource id to presenter calls or, for pricing, to an input dialog. The
 * "settings" SharedPreferences file is shared with the presenter, and the fragment also keeps a
 * "keyHasSetPrice" flag there that drives the pricing row's hint dot.
 */
package com.galdador.smartplug.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.smartplug.BaseActivity;
import com.galdador.smartplug.R;
import com.galdador.smartplug.account.AccountActivity;
import com.galdador.smartplug.customerservice.CustomerServiceActivity;
import com.galdador.smartplug.dashboard.DashboardActivity;
import com.galdador.smartplug.eventhistory.EventHistoryActivity;
import com.galdador.smartplug.family.FamilyActivity;
import com.galdador.smartplug.splashscreen.SplashScreenActivity;
import com.galdador.smartplug.utils.EditTextDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.math.NumberUtils;

public class SettingsFragment extends Fragment implements SettingsContract.View {
    /**
     * Captured in onCreate and used for intents, dialogs, toasts and preferences.
     */
    private Activity mActivity = null;

    private SettingsContract.ActionsListener mActionsListener = null;

    private ItemsAdapter mItemsAdapter = null;

    @BindView(R.id.actionbar) Toolbar mActionbar;
    @BindView(R.id.list_view) RecyclerView mListView;
    @BindView(R.id.progress) ProgressBar mProgress;

    /**
     * Last values delivered by the presenter; null until the first load completes, and the click
     * listener ignores taps while it is null.
     */
    private SettingsPresenter.SettingsInfo mSettingsInfo = null;

    public static SettingsFragment newInstance() {
        SettingsFragment settingsFragment = new SettingsFragment();
        return settingsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        // The cast requires the host to be a BaseActivity; the presenter receives this fragment as
        // its view.
        mActionsListener = new SettingsPresenter(this, mActivity ,
                ((BaseActivity)mActivity).getAopIotBeingManagementApi());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Fills the @BindView fields, which onActivityCreated and the view callbacks rely on.
        ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActionbar.setTitle(R.string.app_settings);

        mListView.setLayoutManager(new LinearLayoutManager(mActivity));

        mItemsAdapter = new ItemsAdapter(mItemClickListener);

        // Passing null yields the seven rows with empty or null values, so the list is laid out
        // before the asynchronous load returns.
        ArrayList<ListItem> items = setupListItems(null);
        mItemsAdapter.setItems(items);

        mListView.setAdapter(mItemsAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so coming back from the account or family screen reloads the
        // values.
        mActionsListener.loadSettings();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The adapter is created in onActivityCreated, and this hint can arrive before that.
        // Rebinding refreshes the pricing hint dot, which reads preferences at bind time.
        if (isVisibleToUser && mItemsAdapter != null) {
            mItemsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Request codes for startActivityForResult; REQUEST_ACCOUNT's value 1 is also compared against
     * result codes below.
     */
    private static final int REQUEST_ACCOUNT = 1;
    private static final int REQUEST_FAMILY = 2;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both branches compare resultCode with REQUEST_ACCOUNT (1). When the account screen
        // returns 1, the app restarts at the splash screen and this activity finishes. When the
        // family screen returns 1, the host goes back. Any other pair does nothing.
        if (requestCode == REQUEST_ACCOUNT && resultCode == REQUEST_ACCOUNT) {
            mActivity.startActivity(new Intent(mActivity, SplashScreenActivity.class));
            mActivity.finish();
        } else if (requestCode == REQUEST_FAMILY && resultCode == REQUEST_ACCOUNT) {
            mActivity.onBackPressed();
        }
    }

    @Override
    public void setProgressIndicator(boolean active) {
        mProgress.setVisibility((active) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showAccount(AopIotBeingManagementApi.UserInfo userInfo) {
        Intent intent = new Intent(mActivity, AccountActivity.class);
        // mSettingsInfo is set here because taps that lead to this call are dropped until
        // showSettings has run.
        if (mSettingsInfo.userName != null) {
            intent.putExtra("com.galdador.smartplug.account.EXTRA_USER_NAME", mSettingsInfo.userName);
        }

        // The email is chosen in order: primary email, then the first emailList entry, then
        // username; if all are empty the extra is left out.
        String email = null;
        if (!TextUtils.isEmpty(userInfo.primaryEmail)) {
            email = userInfo.primaryEmail;
        } else if (userInfo.emailList != null && userInfo.emailList.size() > 0) {
            email = userInfo.emailList.get(0).emailAddress;
        } else if (!TextUtils.isEmpty(userInfo.username)) {
            email = userInfo.username;
        }
        if (email != null) {
            intent.putExtra("com.galdador.smartplug.account.EXTRA_EMAIL", email);
        }

        if (userInfo.country != null) {
            intent.putExtra("com.galdador.smartplug.account.EXTRA_COUNTRY", userInfo.country);
        }

        // Only a HashMap instance is passed, because putExtra needs a Serializable and the field's
        // declared type may be another map.
        if (userInfo.externalProviderIds != null &&
                userInfo.externalProviderIds instanceof HashMap) {
            intent.putExtra("com.galdador.smartplug.account.EXTRA_PROVIDER_IDS",
                    (HashMap)userInfo.externalProviderIds);
        }

        // The result comes back to onActivityResult under REQUEST_ACCOUNT.
        startActivityForResult(intent, REQUEST_ACCOUNT);
    }

    @Override
    public void showFamilySharing(String userId, String userName, String groupId, int memberCount) {
        Intent intent = new Intent(mActivity, FamilyActivity.class);
        intent.putExtra("com.galdador.smartplug.family.EXTRA_USER_ID", userId);
        intent.putExtra("com.galdador.smartplug.family.EXTRA_USER_NAME", userName);

        startActivityForResult(intent, REQUEST_FAMILY);
    }

    @Override
    public void showEventHistory(String userBeingId) {
        Intent intent = new Intent(mActivity, EventHistoryActivity.class);
        intent.putExtra("com.galdador.smartplug.eventhistory.EXTRA_USER_BEING_ID", userBeingId);

        startActivity(intent);
    }

    @Override
    public void showCustomerService(String type) {
        Intent intent = new Intent(mActivity, CustomerServiceActivity.class);
        intent.putExtra("com.galdador.smartplug.customerservice.EXTRA_CUSTOMER_TYPE", type);

        startActivity(intent);
    }

    @Override
    public void showSettings(SettingsPresenter.SettingsInfo settingsInfo) {
        // The load finishes asynchronously, so a result that arrives after the host began
        // finishing is ignored.
        if (mActivity != null && mActivity.isFinishing()) {
            return;
        }

        // Keeps the presenter's object so that later taps and the pricing dialog read the current
        // values.
        mSettingsInfo = settingsInfo;

        ArrayList<ListItem> items = setupListItems(settingsInfo);
        mItemsAdapter.setItems(items);
        mItemsAdapter.notifyDataSetChanged();
    }

    @Override
    public void showNoNetworkDialog() {
        // Cannot be dismissed by touching outside it. OK just closes it; the Settings button opens
        // the system Wi-Fi settings.
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.no_network_title)
                .setMessage(R.string.no_network_desc)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                })
                .show();
    }

    /**
     * Records that the user opened pricing, so the hint dot stays hidden from then on.
     * notifyDataSetChanged makes onBindViewHolder reread the flag. The cast requires the host to
     * be a DashboardActivity, whose own hint is cleared as well.
     */
    private void setPriceHintOff() {
        SharedPreferences sp = mActivity.
                getSharedPreferences("settings", Context.MODE_PRIVATE);
        sp.edit().putBoolean("keyHasSetPrice", true).apply();

        mItemsAdapter.notifyDataSetChanged();

        DashboardActivity dashboardActivity = (DashboardActivity)getActivity();
        dashboardActivity.showCircleHint(false);
    }

    ItemClickListener mItemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(ListItem item) {

            // Every branch either reads mSettingsInfo or relies on the presenter's loaded data, so
            // taps before the first load are ignored.
            if (mSettingsInfo == null) {
                return;
            }

            // Rows are identified by their key string resource id, which is also their view type.
            switch (item.keyTextResId) {
                case R.string.account:
                    mActionsListener.openAccount();
                    break;
                case R.string.family_sharing:
                    mActionsListener.openFamilySharing();
                    break;
                case R.string.electricity_pricing:
                    // The flag is set as soon as the dialog opens, so cancelling also hides the
                    // hint.
                    setPriceHintOff();

                    EditTextDialog dialog = new EditTextDialog(
                            SettingsFragment.this.getActivity(), new EditTextDialog.OnClickListener() {
                        @Override
                        public void onConfirmed(String text) {
                            // Text that is not a number, including the empty text that allowEmpty
                            // permits, is dropped. For example, "0.15" becomes 0.15f, and the
                            // presenter then ignores it if it is negative or unchanged.
                            if (NumberUtils.isNumber(text)) {
                                float pricing = Float.valueOf(text);
                                mActionsListener.onChangeElectricityPricing(pricing);
                            }
                        }
                        @Override
                        public void onCanceled() {
                            // Do nothing...
                        }
                    });
                    dialog.setTitle(R.string.electricity_pricing);
                    // Only a positive price is prefilled; with 0 the field stays empty and the
                    // hint text shows instead.
                    if (mSettingsInfo.electricityPricing > 0.0f) {
                        dialog.setDefaultText(String.valueOf(mSettingsInfo.electricityPricing));
                    }
                    dialog.setUnitText(getString(R.string.per_kwh));
                    // The hint is the default price for the device locale's country, or empty when
                    // there is none.
                    dialog.setHintText(getDefaultPrice());
                    dialog.setInputType(
                            InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_NUMBER);
                    dialog.allowEmpty(true);

                    dialog.show();
                    break;
                case R.string.history:
                    mActionsListener.openEventHistory();
                    break;
                case R.string.contact_us:
                    mActionsListener.openContactUs();
                    break;
                case R.string.help:
                    mActionsListener.openHelp();
                    break;
                default:
                    Toast.makeText(SettingsFragment.this.getActivity(),
                            "not supported yet!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Builds the seven rows in a fixed display order. With null settings every value is empty, or
     * null for the three action rows. Member count and price appear only when positive and the
     * fragment is attached, because getString needs attachment. For example, a count of 3 gives "3
     * " followed by the member string.
     */
    private ArrayList<ListItem> setupListItems(SettingsPresenter.SettingsInfo settings) {
        ArrayList<ListItem> items = new ArrayList<>();
        items.add(new ListItem(R.string.account, (settings == null) ? "" : settings.userName));
        items.add(new ListItem(R.string.family_sharing, (settings == null ||
                settings.familyMemberCount <= 0 || !isAdded()) ? "" :
                String.valueOf(settings.familyMemberCount) + " " + getString(R.string.member)));
        items.add(new ListItem(R.string.electricity_pricing, (settings == null ||
                settings.electricityPricing <= 0.0f || !isAdded()) ? "" :
                String.valueOf(settings.electricityPricing) + " " + getString(R.string.per_kwh)));
        items.add(new ListItem(R.string.history, null));
        items.add(new ListItem(R.string.contact_us, null));
        items.add(new ListItem(R.string.help, null));
        // The version row is made non-clickable by its holder.
        items.add(new ListItem(R.string.app_version, (settings == null) ? "" : settings.appVersion));

        return items;
    }

    /**
     * Upper-cases the default locale's country code and looks it up in the presenter's sPriceMap.
     * A missing country or a missing entry yields "".
     */
    private String getDefaultPrice() {
        String localDefault = Locale.getDefault().getCountry();

        if (!TextUtils.isEmpty(localDefault)) {
            localDefault = localDefault.toUpperCase();
            if (SettingsPresenter.sPriceMap.containsKey(localDefault)) {
                return SettingsPresenter.sPriceMap.get(localDefault).toString();
            }
        }

        return "";
    }


    // ----- Adapter -----

    class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ViewHolder> {
        /**
         * Replaced as a whole by setItems and null before that; getItemCount then reports 0.
         */
        private List<ListItem> mItems;
        private ItemClickListener mItemClickListener = null;

        ItemsAdapter(ItemClickListener listener) {
            mItemClickListener = listener;
        }

        void setItems(List<ListItem> items) {
            mItems = items;
        }

        @Override
        public ItemsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();

            View contactView = LayoutInflater.from(context).inflate(
                    R.layout.activity_setting_item, parent, false);

            // The view type is the row's key resource id, which tells the holder whether to accept
            // clicks.
            ViewHolder viewHolder = new ViewHolder(contactView, mItemClickListener, viewType);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ItemsAdapter.ViewHolder holder, int position) {
            final ListItem item = mItems.get(position);

            holder.keyText.setText(item.keyTextResId);
            holder.valueText.setText(item.valueText);

            // Only the pricing row has hint logic. The dot is hidden once a price was set and
            // shown if "keyHasShowPrice" is true; otherwise its visibility is left as the layout
            // or the recycled holder had it.
            if (item.keyTextResId == R.string.electricity_pricing) {
                SharedPreferences sp = getActivity().
                        getSharedPreferences("settings", Context.MODE_PRIVATE);

                if (sp.getBoolean("keyHasSetPrice", false)) {
                    holder.circleHint.setVisibility(View.GONE);
                } else if (sp.getBoolean("keyHasShowPrice", false)) {
                    holder.circleHint.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Each row has its own view type, so holders are never reused across different rows
            // and each holder's clickability matches its row.
            return mItems.get(position).keyTextResId;
        }

        @Override
        public int getItemCount() {
            return ((mItems == null) ? 0 : mItems.size());
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView valueText;
            TextView keyText;
            ImageView circleHint;

            private ItemClickListener mItemClickListener = null;

            ViewHolder(View itemView, ItemClickListener listener, int keyTextResId) {
                super(itemView);

                mItemClickListener = listener;

                valueText = (TextView)itemView.findViewById(R.id.text_value);
                keyText = (TextView)itemView.findViewById(R.id.text_key);
                circleHint = (ImageView) itemView.findViewById(R.id.circle_hint);

                // The version row gets no listener, so it never reaches onItemClick.
                if (keyTextResId == R.string.app_version) {
                    itemView.setClickable(false);
                } else {
                    itemView.setClickable(true);
                    itemView.setOnClickListener(this);
                }
            }

            @Override
            public void onClick(View view) {
                // NO_POSITION means the holder was removed or a layout is pending, so the tap is
                // ignored.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Reads the adapter's current list at click time rather than the list that existed
                // when the holder was created.
                mItemClickListener.onItemClick(mItems.get(position));
            }
        }
    }

    private static interface ItemClickListener {
        void onItemClick(ListItem item);
    }

    /**
     * One row. The key id drives both the click switch and the view type, and valueText may be
     * null for rows without a value.
     */
    private class ListItem {
        int keyTextResId;
        String valueText;

        ListItem(int key, String value) {
            keyTextResId = key;
            valueText = value;
        }
    }
}
