/*
 * Overrides login so that it opens SmartPlugAccountManageActivity, copying the logo, background,
 * email-verification token and reset-password values from inherited fields into intent extras.
 * From an Activity context the screen is started for a result under requestCode; from any other
 * context it is started in a new task. A null context or an unresolvable activity is logged and
 * rethrown as AopIotCcmException.
 */
package com.galdador.smartplug.account;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aopiot.ccm.accounts.AccountApi;
import com.galdador.aopiot.ccm.exception.AopIotCcmException;

public class SmartPlugAccountApi extends AccountApi {
    private static final String TAG = SmartPlugAccountApi.class.getSimpleName();

    @Override
    public void login(int requestCode, int logoResId) throws AopIotCcmException {
        if (mContext == null) {
            String errorMessage = "Login error! context is null";
            Log.e(TAG, errorMessage);
            throw new AopIotCcmException(errorMessage);
        }

        Intent intent = new Intent(mContext, SmartPlugAccountManageActivity.class);
        intent.putExtra("com.galdador.aop.customize_logo", logoResId);

        // -1 means no custom background was set
        if (mBackgroundColor != -1) {
            // A set color takes precedence, and the resource ID is sent only when no color is set.
            intent.putExtra(
                    "com.galdador.aop.extra_customize_background_color",
                    mBackgroundColor);
        } else if (mBackgroundResId != -1) {
            intent.putExtra(
                    "com.galdador.aop.extra_customize_background_res",
                    mBackgroundResId);
        }

        if (!TextUtils.isEmpty(mExtraToken)) {
            intent.putExtra("extra_email_verification_token", mExtraToken);
        }

        // Both values are needed. If only one is present, neither is sent.
        if (!TextUtils.isEmpty(mResetPassWordId) && !TextUtils.isEmpty(mResetPassWordCode)) {
            intent.putExtra("beingId", mResetPassWordId);
            intent.putExtra("confirmationCode", mResetPassWordCode);
        }
        try {
            // Only an Activity can receive the result for requestCode.
            if (mContext instanceof Activity) {
                Log.i(TAG, "Login mContext is instance of Activity");
                ((Activity) mContext).startActivityForResult(intent, requestCode);
            } else {
                Log.i(TAG, "Login mContext is instance of service or others");
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK, and no result comes back on this path.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            String errorMessage = "Activity is not found: " + e.getMessage();
            Log.e(TAG, errorMessage);
            throw new AopIotCcmException(errorMessage);
        }
    }
}
