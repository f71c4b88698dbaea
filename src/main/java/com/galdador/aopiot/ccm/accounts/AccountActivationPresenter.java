/*
 * Runs activation, verification-email resend and email change for the activation screen as
 * AsyncTasks on the thread pool. Each task shows the view's progress indicator in onPreExecute and
 * makes the SDK call in doInBackground. It returns null on success or an error text, which
 * onPostExecute turns into a view callback. changeEmail must run before ChangeEmailTask, because
 * the task reads the sign-up info that changeEmail stores. A successful change records the new
 * address in mChangedEmail for the activity to read back.
 */
package com.galdador.aopiot.ccm.accounts;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galdador.aopiot.ccm.R;
import com.galdador.aopiot.sdk.AopIotBASStatusSubcodes;
import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;

import java.util.List;
import java.util.Locale;

class AccountActivationPresenter implements AccountActivationContract.ActionsListener {

    private static final String TAG = AccountActivationPresenter.class.getSimpleName();

    private final AccountActivationContract.View mView;
    private final Activity mActivity;
    private final AopIotBeingManagementApi mBeingManagement;
    /**
     * Prefix stripped from exception messages so only the detail remains; the tasks treat any
     * non-empty remainder as a failure.
     */
    private final static String ERROR_MESSAGE_PREFIX = "BeingManagementException: ";

    /**
     * Set only when ChangeEmailTask succeeds and null until then, which showToast in the activity
     * checks before adopting a new address.
     */
    private String mChangedEmail;
    private EditText mChangeEmailText;
    /**
     * Stored by changeEmail and read by ChangeEmailTask for the old address and the password.
     */
    private AopIotBeingManagementApi.UserInfo mUserSignupInfo = null;
    private AlertDialog mChangeEmailDialog;

    AccountActivationPresenter(AccountActivationContract.View view,
                               AopIotBeingManagementApi beingManagement, Activity activity) {
        mView = view;
        mBeingManagement = beingManagement;
        mActivity = activity;
    }

    @Override
    public void activateAccount(String username, String password, String country, String token){
        // An empty country falls back to the device locale's country code, for example "US" for
        // the en_US locale.
        if (TextUtils.isEmpty(country)){
            Locale currentLocale = mActivity.getResources().getConfiguration().locale;
            country = currentLocale.getCountry();
        }

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        new ActivateAccountTask(username, password, country, token)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
    }

    @Override
    public void changeEmail(AopIotBeingManagementApi.UserInfo signupInfo) {
        mUserSignupInfo = signupInfo;

        // Closes any earlier dialog so repeated taps leave only one on screen.
        if (mChangeEmailDialog != null && mChangeEmailDialog.isShowing()){
            mChangeEmailDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        View view = mActivity.getLayoutInflater().inflate(R.layout.ccm_dialog_change_email, null);
        builder.setTitle(R.string.ccm_activate_account_btn_change_email)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the field that is assigned after show() below; OK can only be
                        // enabled once that field's watcher has run.
                        String email = mChangeEmailText.getText().toString().trim();
                        new ChangeEmailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false);
        // show() creates the dialog's buttons, so getButton can only return the positive button
        // after this call.
        mChangeEmailDialog = builder.show();
        final Button okBtn = mChangeEmailDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK starts disabled so an empty address cannot be submitted.
        okBtn.setEnabled(false);
        mChangeEmailText = (EditText)view.findViewById(R.id.edit_email);
        mChangeEmailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String email = mChangeEmailText.getText().toString().trim();
                boolean enabled = !email.equals("") &&
                        email.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*" +
                                "@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
                okBtn.setEnabled(enabled);
            }
        });
    }

    @Override
    public void resendEmail(String email) {
        new ResendEmailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email);
    }

    /**
     * Builds a language-country tag such as "en-US" for the email requests, or returns null when
     * the configuration has no locale.
     */
    private String getLocale(){
        Locale currentLocale = mActivity.getResources().getConfiguration().locale;
        return (currentLocale != null) ? currentLocale.getLanguage() + "-" +
                currentLocale.getCountry() : null;
    }

    public String getChangedEmail() {
        return mChangedEmail;
    }

    private class ActivateAccountTask extends AsyncTask<Void, Void, String> {

        /**
         * Captured at construction so the worker thread uses fixed values.
         */
        private String userName, password, country, token;

        ActivateAccountTask(String username, String password, String country, String token){
            this.userName = username;
            this.password = password;
            this.country = country;
            this.token = token;
        }

        @Override
        protected void onPreExecute(){
            mView.setProgressIndicator(true,mActivity.getString(R.string.ccm_activate_account_title));
        }

        @Override
        protected String doInBackground(Void... params) {
            // Null means success; onPostExecute chooses the outcome by whether this is still
            // empty.
            String errorMessage = null;

            try {
                AopIotBeingManagementApi.UserInfo userInfo = new AopIotBeingManagementApi.UserInfo();
                userInfo.username = userName;
                userInfo.password = password;
                userInfo.country = country;
                // Any BeingManagementException thrown here marks activation as failed.
                mBeingManagement.aopIotCloudCreateUser(userInfo, token);
            } catch (BeingManagementException e) {
                Log.e(TAG, "activate failed! " + e.getMessage());
                // Keeps the text after the fixed prefix, so "BeingManagementException: expired"
                // becomes "expired".
                errorMessage = e.getMessage().substring(ERROR_MESSAGE_PREFIX.length());
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage){
            // The progress dialog is hidden before either outcome is shown.
            mView.setProgressIndicator(false,"");
            if (!TextUtils.isEmpty(errorMessage)) {
                mView.showActivateFail();
            } else {
                mView.showActivateSuccess();
            }
        }
    }

    private class ResendEmailTask extends AsyncTask<String, Void, String> {
        /**
         * Filled only when the resend throws, and read in onPostExecute after doInBackground
         * finishes.
         */
        private List<Integer> errorSubcodes;
        @Override
        protected void onPreExecute(){
            mView.setProgressIndicator(true ,
                    mActivity.getString(R.string.ccm_activate_account_btn_resend_email));
        }

        @Override
        protected String doInBackground(String... params) {
            String errorMessage = null;
            // Fixed endpoint string sent to the SDK along with the address and the locale tag.
            final String YOUR_APP_ENDPOINT = "https://deeplinks.example/activate?action=account_activation&";
            String email = params[0];
            if (!TextUtils.isEmpty(email)){
                try {
                    mBeingManagement.aopIotCloudEmailVerificationResend(email,
                            YOUR_APP_ENDPOINT, getLocale());
                } catch (BeingManagementException e) {
                    errorMessage = e.getMessage().substring(ERROR_MESSAGE_PREFIX.length());
                    errorSubcodes = e.getStatusSubcodes();
                }
            } else {
                // An empty address fails without calling the SDK and leads to the generic failure
                // toast.
                errorMessage = "no params";
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage){
            mView.setProgressIndicator(false, "");
            if (!TextUtils.isEmpty(errorMessage)){
                Log.e(TAG, errorMessage);
                // Only the first subcode is checked. A field-validation code shows the
                // invalid-account message and returns early; any other failure shows the generic
                // message.
                if (errorSubcodes != null && errorSubcodes.size() >0){
                    int subCode = errorSubcodes.get(0);
                    if (subCode == AopIotBASStatusSubcodes.FIELD_VALIDATION_ERROR.getCode()) {
                        mView.showToast(mActivity.getString(R.string.ccm_tips_invalid_account));
                        return;
                    }
                }
                mView.showToast(mActivity.getString(R.string.ccm_activate_account_resend_email_fail));
            } else {
                mView.showToast(mActivity.getString(R.string.ccm_activate_account_resend_email_success));
            }
        }
    }

    private class ChangeEmailTask extends AsyncTask<String, Void, String> {
        /**
         * Starts empty and is set in doInBackground; onPostExecute reads it only on success.
         */
        private String email = "";
        @Override
        protected void onPreExecute(){
            mView.setProgressIndicator(true,
                    mActivity.getString(R.string.ccm_activate_account_btn_change_email));
        }

        @Override
        protected String doInBackground(String... params) {
            String errorMessage = null;
            email = params[0];
            final String YOUR_APP_ENDPOINT = "https://deeplinks.example/activate?action=account_activation&";
            // Depends on changeEmail having stored the sign-up info; the old address and password
            // are sent with the new address.
            String oldEmail = mUserSignupInfo.username;
            String password = mUserSignupInfo.password;
            if (!TextUtils.isEmpty(email)){
                try {
                    mBeingManagement.aopIotCloudEmailVerificationChange(oldEmail, email, password,
                            YOUR_APP_ENDPOINT, getLocale());
                } catch (BeingManagementException e) {
                    errorMessage = e.getMessage().substring(ERROR_MESSAGE_PREFIX.length());
                }
            } else {
                // An empty new address fails without calling the SDK, so mChangedEmail stays
                // unchanged.
                errorMessage = "no params";
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage){
            mView.setProgressIndicator(false, "");
            if (!TextUtils.isEmpty(errorMessage)){
                mView.showToast(mActivity.getString(R.string.ccm_activate_account_change_email_fail));
                Log.e(TAG, errorMessage);
            } else {
                // Recorded before the toast, because the activity's showToast reads
                // getChangedEmail to decide whether to adopt the address.
                mChangedEmail = email;
                mView.showToast(mActivity.getString(R.string.ccm_activate_account_change_email_success));
            }
        }
    }

}
