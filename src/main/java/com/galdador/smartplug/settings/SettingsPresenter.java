/*
 * Loads the values shown on the settings screen and handles that screen's actions for a
 * SettingsContract.View. loadSettings starts LoadSettingsTask. Off the main thread, the task
 * fetches the user and the first family group from the cloud API, reads or seeds the stored
 * electricity price and reads the app version; it then hands the shared mSettings object to the
 * view on the main thread. The open actions first check the network, then use mUserInfo and
 * mFamilyGroup cached by that task, so the account, family and history actions do nothing until a
 * fetch has succeeded. Price changes are saved to the "settings" preferences and pushed back to
 * the view.
 */
package com.galdador.smartplug.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;

import java.util.HashMap;
import java.util.Locale;

class SettingsPresenter implements SettingsContract.ActionsListener {
    private SettingsContract.View mView = null;

    private Context mContext = null;
    private AopIotBeingManagementApi mBeingMrg = null;
    private AopIotBeingManagementApi.UserInfo mUserInfo = null;
    private AopIotBeingManagementApi.FamilyGroup mFamilyGroup = null;

    /**
     * Default price per country, keyed by upper-case country code. The load task reads it to seed
     * the stored price, and the fragment reads it for the dialog hint.
     */
    public static final HashMap<String, Float> sPriceMap = new HashMap<String, Float>();
    static {
        sPriceMap.put("MX", 1.243f);
        sPriceMap.put("MY", 104.494f);
        sPriceMap.put("TW", 2.8409f);
        sPriceMap.put("CN", 0.581f);
        sPriceMap.put("NO", 0.793f);
        sPriceMap.put("KR", 128.949f);
        sPriceMap.put("US", 0.127f);
        sPriceMap.put("HU", 37.242f);
        sPriceMap.put("TR", 0.412f);
        sPriceMap.put("IL", 0.593f);
        sPriceMap.put("CZ", 3.736f);
        sPriceMap.put("SG", 0.226f);
        sPriceMap.put("CL", 106.89f);
        sPriceMap.put("PL", 0.687f);
        sPriceMap.put("FI", 0.158f);
        sPriceMap.put("SE", 1.497f);
        sPriceMap.put("CA", 0.187f);
        sPriceMap.put("RU", 8.567f);
        sPriceMap.put("FR", 0.17f);
        sPriceMap.put("LU", 0.177f);
        sPriceMap.put("NZ", 0.293f);
        sPriceMap.put("GR", 0.184f);
        sPriceMap.put("CH", 0.209f);
        sPriceMap.put("NL", 0.194f);
        sPriceMap.put("PH", 10.388f);
        sPriceMap.put("AT", 0.298f);
        sPriceMap.put("JP", 28.345f);
        sPriceMap.put("BE", 0.213f);
        sPriceMap.put("GB", 0.160f);
        sPriceMap.put("IE", 0.236f);
        sPriceMap.put("PT", 0.237f);
        sPriceMap.put("IT", 0.242f);
        sPriceMap.put("DE", 0.306f);
        sPriceMap.put("DK", 2.359f);
        sPriceMap.put("ES", 0.141f);
        sPriceMap.put("UA", 0.004f);
    }

    /**
     * A single object updated by the load task and by onChangeElectricityPricing and passed by
     * reference to the view, so the view's cached copy is this same object.
     */
    private SettingsInfo mSettings = new SettingsInfo();

    SettingsPresenter(SettingsContract.View view, Context context, AopIotBeingManagementApi mgr) {
        this.mView = view;
        this.mContext = context;
        this.mBeingMrg = mgr;
    }

    @Override
    public void loadSettings() {
        mView.setProgressIndicator(false);

        LoadSettingsTask task = new LoadSettingsTask();
        // The thread pool executor runs the task alongside other AsyncTasks instead of queuing it
        // on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    private boolean isActiveNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connection that is still being set up counts as connected.
        return      (activeNetwork != null)
                && (activeNetwork.isConnectedOrConnecting());
    }

    @Override
    public void openAccount() {
        if (!isActiveNetworkConnected()) {
            mView.showNoNetworkDialog();
        } else if (mUserInfo != null) {
            mView.showAccount(mUserInfo);
        }
    }

    @Override
    public void openFamilySharing() {
        if (!isActiveNetworkConnected()) {
            mView.showNoNetworkDialog();
        } else {
            // Without a family group, an empty id and a count of 0 are sent.
            String groupId = "";
            int memberCount = 0;

            if (mFamilyGroup != null) {
                groupId = mFamilyGroup.groupId;
                memberCount = mFamilyGroup.memberCount;
            }

            if (mUserInfo != null) {
                mView.showFamilySharing(mUserInfo.userBeingId, mSettings.userName,
                        groupId, memberCount);
            }
        }
    }

    @Override
    public void openEventHistory() {
        if (!isActiveNetworkConnected()) {
            mView.showNoNetworkDialog();
        } else if (mUserInfo != null) {
            mView.showEventHistory(mUserInfo.userBeingId);
        }
    }

    @Override
    public void openHelp() {
        if (!isActiveNetworkConnected()) {
            mView.showNoNetworkDialog();
        } else {
            mView.showCustomerService("type_help");
        }
    }

    @Override
    public void openContactUs() {
        if (!isActiveNetworkConnected()) {
            mView.showNoNetworkDialog();
        } else {
            mView.showCustomerService("type_contact_us");
        }
    }

    @Override
    public void onChangeElectricityPricing(float value) {
        // Negative values and values equal to the current price are ignored, but zero is accepted.
        // For example, 0.2 against a stored 0.127 is saved and then shown.
        if (      (value < 0.0f) || (value == mSettings.electricityPricing) ) {
            return;
        }

        mSettings.electricityPricing = value;

        SharedPreferences sp = mContext.
                getSharedPreferences("settings", Context.MODE_PRIVATE);
        // commit writes synchronously on the caller's thread before the view is refreshed.
        sp.edit().putFloat("keyElectricityPrice",
                mSettings.electricityPricing).commit();

        mView.showSettings(mSettings);
    }

    /**
     * Defaults before loading: empty name, one member, a price of 0 (which the fragment shows as
     * no value) and a null version.
     */
    class SettingsInfo {
        String userName = "";
        int familyMemberCount = 1;

        float electricityPricing = 0.0f;

        String appVersion = null;
    }

    private class LoadSettingsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Get user info
            try {
                // Runs off the main thread. The fields written here are read later on the main
                // thread by the open actions and by onPostExecute.
                mUserInfo = mBeingMrg.aopIotCloudGetUserInfo();
                // The name is the first name, then a space and the last name; with only a last
                // name this gives, for example, " Smith".
                mSettings.userName = "";
                if (!TextUtils.isEmpty(mUserInfo.firstName)) {
                    mSettings.userName = mUserInfo.firstName;
                }

                if (!TextUtils.isEmpty(mUserInfo.lastName)) {
                    mSettings.userName += " " + mUserInfo.lastName;
                }

                AopIotBeingManagementApi.GetFamilyGroupsResponse familyGroupsResponse =
                        mBeingMrg.aopIotCloudGetFamilyGroupsOfUser();
                // Only the first listed group is used. With no groups, the cached group is cleared
                // and the count goes back to 1.
                if (familyGroupsResponse != null &&
                        familyGroupsResponse.groupCount > 0 &&
                        familyGroupsResponse.groupList.size() > 0) {
                    AopIotBeingManagementApi.GetFamilyGroupsListItem familyGroupListItem =
                            familyGroupsResponse.groupList.get(0);

                    mFamilyGroup = mBeingMrg.aopIotCloudGetFamilyGroup(familyGroupListItem.groupId);
                    mSettings.familyMemberCount = mFamilyGroup.memberCount;
                } else {
                    mFamilyGroup = null;
                    mSettings.familyMemberCount = 1;
                }
            } catch (BeingManagementException e) {
                e.printStackTrace();
            }

            SharedPreferences sp = mContext.
                    getSharedPreferences("settings", Context.MODE_PRIVATE);

            // On first run the price is seeded from the locale's map entry, or left at 0, and then
            // stored. Because even 0 is stored, the locale lookup happens only once.
            if (!sp.contains("keyElectricityPrice")) {
                String localDefault = Locale.getDefault().getCountry();
                if (!TextUtils.isEmpty(localDefault)) {
                    localDefault = localDefault.toUpperCase();
                    if (sPriceMap.containsKey(localDefault)) {
                        mSettings.electricityPricing = sPriceMap.get(localDefault);
                    }
                }

                sp.edit().putFloat("keyElectricityPrice",
                        mSettings.electricityPricing).commit();
            } else {
                mSettings.electricityPricing = sp.getFloat(
                        "keyElectricityPrice", 0);
            }

            try {
                PackageInfo packInfo = mContext.getPackageManager().getPackageInfo(
                        mContext.getPackageName(), 0);

                // The version name of this app's own package as reported by the package manager.
                mSettings.appVersion = packInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread, so the view can update its widgets directly.
            mView.showSettings(mSettings);
        }
    }
}
