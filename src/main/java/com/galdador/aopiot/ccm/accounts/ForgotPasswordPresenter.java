/*
 * Validates the e-mail and, if it passes, asks the cloud on a background thread to mail a
 * token-based reset link. Empty and malformed addresses end in a toast and make no network call.
 * Otherwise RequestResetTask hides the keyboard and shows the waiting dialog before the request.
 * Back on the UI thread, it dismisses the dialog and either switches the view to its sent state or
 * shows a failure toast.
 */
package com.galdador.aopiot.ccm.accounts;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.galdador.aopiot.ccm.R;
import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;

/**
 * Requests the password reset mail; its link (AccountDefine.APP_LINK_URL_RESET_PASSWORD) brings
 * the user back to the app with the beingId and confirmationCode the reset screen needs.
 */
class ForgotPasswordPresenter implements ForgotPasswordContract.ActionsListener {

    private static final String TAG = ForgotPasswordPresenter.class.getSimpleName();

    private final ForgotPasswordContract.View mView;
    private final AopIotBeingManagementApi mBeingManagement;
    private final Activity mActivity;

    ForgotPasswordPresenter(ForgotPasswordContract.View view,
                            AopIotBeingManagementApi beingManagement, Activity activity) {
        mView = view;
        mBeingManagement = beingManagement;
        mActivity = activity;
    }

    @Override
    public void requestForgotPassword(String email) {
        // Empty is checked first so that it gets its own message rather than the invalid-format
        // one.
        if (email.isEmpty()) {
            mView.showToast(mActivity.getString(R.string.ccm_message_email_empty));
        } else if (!email.matches(AccountDefine.REGULAR_EXPRESSION_EMAIL)) {
            mView.showToast(mActivity.getString(R.string.ccm_message_email_invalid));
        } else {
            new RequestResetTask().execute(email);
        }
    }

    private class RequestResetTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            mView.hideKeyboard();
            mView.showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Any BeingManagementException becomes false and its cause is only logged, so the
                // user sees one generic failure message.
                mBeingManagement.aopIotCloudRequestUserPasswordReset(params[0],
                        AopIotBeingManagementApi.PasswordResetVerificationMethod.PASSWORD_RESET_TOKEN_VERIFICATION,
                        AccountDefine.APP_LINK_URL_RESET_PASSWORD);
                return true;
            } catch (BeingManagementException e) {
                Log.e(TAG, e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is dismissed on both outcomes, before the view changes state or shows the
            // toast.
            mView.dismissProgressDialog();
            if (success) {
                mView.requestForgotPasswordSuccess();
            } else {
                mView.showToast(mActivity.getString(R.string.ccm_forgot_password_fail));
            }
        }
    }
}
