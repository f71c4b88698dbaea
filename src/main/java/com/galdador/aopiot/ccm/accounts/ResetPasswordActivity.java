/*
 * Reads the being id and confirmation code from the launching intent, checks the typed password
 * locally, then sends it with both values to the cloud on a background thread. Each submit first
 * runs checkPassword; on a failure it shows the message in the error text and sends nothing.
 * ResetPasswordTask shows the waiting dialog and calls aopIotCloudResetUserPassword. Back on the
 * UI thread it either shows a toast, sets RESULT_OK and finishes, or shows the failure message in
 * the same error text.
 */
package com.galdador.aopiot.ccm.accounts;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aopiot.ccm.R;
import com.galdador.aopiot.ccm.Utils.DialogUtils;
import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;

/**
 * Sets a new password with the beingId and confirmationCode of the mailed reset link, which
 * AccountManageActivity passes on. RESULT_OK once the cloud took the new password.
 */
public class ResetPasswordActivity extends AppCompatActivity {

    private static final String TAG = ResetPasswordActivity.class.getSimpleName();

    private EditText mEditPassword;
    private EditText mEditConfirmPassword;
    private TextView mTextErrMsg;
    private String mBeingId;
    private String mConfirmationCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccm_activity_reset_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.ccm_reset_password_title);
        mEditPassword = (EditText) findViewById(R.id.edit_password);
        mEditConfirmPassword = (EditText) findViewById(R.id.edit_confirm_password);
        mTextErrMsg = (TextView) findViewById(R.id.text_error_msg);

        // Both extras are read once here and later sent to the cloud as they are.
        mBeingId = getIntent().getStringExtra(AccountDefine.APP_LINK_FIELD_BEING_ID);
        mConfirmationCode = getIntent().getStringExtra(AccountDefine.APP_LINK_FIELD_CONFORMATION_CODE);

        findViewById(R.id.text_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String error = checkPassword();
                if (error != null) {
                    showError(error);
                } else {
                    // Hides an earlier error but keeps its space in the layout, because INVISIBLE
                    // is used rather than GONE.
                    mTextErrMsg.setVisibility(View.INVISIBLE);
                    // Only the password travels as the task parameter; doInBackground reads the id
                    // and code from the activity's fields.
                    new ResetPasswordTask().execute(mEditPassword.getText().toString());
                }
            }
        });
    }

    /** The first rule the new password breaks, or null when it may be sent. */
    private String checkPassword() {
        // The limits come from integer resources, so the length message below shows the same
        // bounds the check uses.
        int minLen = getResources().getInteger(R.integer.ccm_minimum_password_length);
        int maxLen = getResources().getInteger(R.integer.ccm_maximum_password_length);
        String password = mEditPassword.getText().toString();

        // The checks run in order and only the first failure is reported. Say the limits are 6 and
        // 16: an empty entry gets the empty message, "abc" gets the length message, and a valid
        // password whose confirmation differs gets the mismatch message. The password is not
        // trimmed, so spaces count toward its length.
        if (password.isEmpty()) {
            return getString(R.string.ccm_message_password_empty);
        } else if (password.length() < minLen || password.length() > maxLen) {
            return getString(R.string.ccm_message_pw_length_not_enough, minLen, maxLen);
        } else if (!password.equals(mEditConfirmPassword.getText().toString())) {
            return getString(R.string.ccm_message_confirm_password_invalid);
        }
        return null;
    }

    private void showError(String error) {
        mTextErrMsg.setText(error);
        mTextErrMsg.setVisibility(View.VISIBLE);
    }

    private class ResetPasswordTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            DialogUtils.showWaitingDialog(ResetPasswordActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // A new API object is built on each run, from the application context rather than the
            // activity.
            AopIotBeingManagementApi beingManagement = new AopIotBeingManagementApiImpl(getApplicationContext());
            try {
                // The implementation takes (beingId, new password, reset code).
                beingManagement.aopIotCloudResetUserPassword(mBeingId, params[0], mConfirmationCode);
                return true;
            } catch (BeingManagementException e) {
                Log.e(TAG, e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            DialogUtils.dismissWaitingDialog();
            if (success) {
                Toast.makeText(ResetPasswordActivity.this, R.string.ccm_reset_password_success, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                showError(getString(R.string.ccm_reset_password_fail));
            }
        }
    }
}
