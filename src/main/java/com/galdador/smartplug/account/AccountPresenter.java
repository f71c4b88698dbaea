/*
 * Carries out the account screen's requests off the UI thread. Logout, password change and picture
 * lookup each run as an AsyncTask on the shared thread pool, so several can run in parallel. In
 * each task, onPreExecute and onPostExecute drive the view's waiting dialog and report success or
 * the error text. An empty error string means success. The network check runs synchronously on the
 * caller's thread.
 */
package com.galdador.smartplug.account;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;
import com.galdador.smartplug.data.DeviceRepository;
import com.galdador.smartplug.data.HistoryRepository;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.json.JSONTokener;

class AccountPresenter implements AccountContract.ActionsListener {


    private AccountContract.View mView = null;
    private AopIotBeingManagementApi mBeingMrg = null;
    private HistoryRepository mHistoryRepository = null;
    private DeviceRepository mDeviceRepository = null;

    private Context mContext;

    AccountPresenter(Context context, AccountContract.View view, AopIotBeingManagementApi beingMrg,
                     HistoryRepository historyRepository, DeviceRepository deviceRepository) {
        mContext = context;
        mView = view;
        mBeingMrg = beingMrg;
        mHistoryRepository = historyRepository;
        mDeviceRepository = deviceRepository;
    }

    @Override
    public void logout() {
        // THREAD_POOL_EXECUTOR is used instead of execute() so this task runs alongside others
        // rather than waiting in the serial queue.
        new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    @Override
    public void changePassword(String oldPwd, String newPwd) {
        new ChangePasswordTask(oldPwd, newPwd).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    @Override
    public void loadUserImageUrl(HashMap<String, String> providerIds) {
        new LoadUserImageUrlTask(providerIds).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    public boolean isActiveNetworkConnected()
    {
        ConnectivityManager cm =
                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // A network that is still connecting counts as connected, so it passes the check.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    private class LogoutTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String errorMessage = "";

            try {
                // Read first so that the history of these devices can be cleared after logout; the
                // device cache is cleared last.
                ArrayList<String> deviceIds = mBeingMrg.aopIotCacheGetDeviceList();
                // If logout throws, the later steps are skipped, and the local history and device
                // cache stay as they were.
                mBeingMrg.aopIotCloudLogoutUser();
                mHistoryRepository.clearHistoryData(deviceIds);
                mDeviceRepository.clearDeviceCache();
            } catch (BeingManagementException e) {
                // The exception text is shown to the user unchanged through showAlertDialog.
                errorMessage = e.getMessage();
            }

            return errorMessage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mView.showProgressDialog(true);
        }

        @Override
        protected void onPostExecute(String errorMessage) {

            super.onPostExecute(errorMessage);

            mView.showProgressDialog(false);
            // The empty string is the success value set at the start of doInBackground.
            if (TextUtils.isEmpty(errorMessage)) {
                mView.logoutSuccess();
            }
            else {
                mView.showAlertDialog(errorMessage);
            }
        }
    }

    private class ChangePasswordTask extends AsyncTask<Void, Void, String> {
        private final String mOldPassword;
        private final String mNewPassword;

        ChangePasswordTask(String oldPwd, String newPwd) {
            mOldPassword = oldPwd;
            mNewPassword = newPwd;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String errorMessage = "";

            try {
                // The SDK call takes the new password first and the old one second, the reverse
                // order of this task's constructor.
                mBeingMrg.aopIotCloudUpdateUserPassword(mNewPassword, mOldPassword);
            } catch (BeingManagementException e) {
                errorMessage = e.getMessage();
            }

            return errorMessage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mView.showProgressDialog(true);
        }

        @Override
        protected void onPostExecute(String errorMessage) {

            super.onPostExecute(errorMessage);

            mView.showProgressDialog(false);
            if (TextUtils.isEmpty(errorMessage)) {
                mView.changePasswordSuccess();
            }
            else {
                mView.showAlertDialog(errorMessage);
            }
        }
    }

    private class LoadUserImageUrlTask extends AsyncTask<Void, Void, String> {
        /**
         * Map from provider key to id, taken from the intent; it is read only in doInBackground.
         */
        HashMap<String, String> mProviderIds;

        LoadUserImageUrlTask(HashMap<String, String> providerIds) {
            mProviderIds = providerIds;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String url = null;

            // The Facebook id wins when both ids exist; with neither key the result is null, and
            // the view shows the default image.
            if (mProviderIds.containsKey("fbId")) {
               url = getImageUrlFromFb(mProviderIds.get("fbId"));
            }
            else if (mProviderIds.containsKey("googleId")) {
                url = getImageUrlFromGoogle(mProviderIds.get("googleId"));
            }

            return url;
        }

        private String getImageUrlFromFb(String fbId) {
            // Builds the picture address from the id without any network request, asking for a
            // large 400 by 400 image.
            return "https://graph.facebook.com/" + fbId + "/picture" +
                    "?type=large&width=400&height=400";
        }

        private String getImageUrlFromGoogle(String googleId) {
            String imageUrl = null;
            HttpURLConnection conn = null;

            try {
                // Blocking token request, which is why this runs in doInBackground; the stored
                // Google id is passed as the account.
                String accessToken = GoogleAuthUtil.getToken(mContext, googleId, "oauth2:profile email");
                URL url = new URL("https://www.googleapis.com/plus/v1/people/me?access_token=" + accessToken);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setUseCaches(false);
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder finalResult = new StringBuilder();
                String input;

                // Reads the whole body line by line, keeping a newline after each line before the
                // JSON is parsed.
                while ((input = br.readLine()) != null) {
                    finalResult.append(input).append("\n");
                }

                JSONTokener jsonTokener = new JSONTokener(finalResult.toString());
                JSONObject result = new JSONObject(jsonTokener);
                // A response without an image object leaves the url null.
                if (result.has("image")) {
                    imageUrl = result.getJSONObject("image").getString("url");
                    // Swaps the size parameter, so a url ending "?sz=50" ends "?sz=400" instead; a
                    // url without that exact text is kept as it is.
                    imageUrl = imageUrl.replace("?sz=50", "?sz=400");
                }

            } catch (Exception e) {
                // Any failure, whether in the token, the network or the JSON, is only logged, and
                // a null result makes the view show the default image.
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    // Runs whether or not an exception was thrown, so the connection is released
                    // after a failure too.
                    conn.disconnect();
                }
            }

            return imageUrl;
        }

        @Override
        protected void onPostExecute(String url) {

            super.onPostExecute(url);

            // Runs on the UI thread and passes null on any failure, so the view falls back to the
            // default image.
            mView.showUserImage(url);
        }
    }
}
