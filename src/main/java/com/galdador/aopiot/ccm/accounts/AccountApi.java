/*
 * Builder-style launcher that collects background options, an email-verification token and
 * password-reset data, then passes them as intent extras. It starts either the account management
 * screen or a welcome pager. The setters return this for chaining and take effect only if called
 * before login or startWelcome. If the Context is an Activity, the screen starts for a result
 * under the request code; otherwise it starts in a new task and no result comes back. Launch
 * failures and a null Context are reported as AopIotCcmException.
 */
package com.galdador.aopiot.ccm.accounts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aopiot.ccm.exception.AopIotCcmException;
import com.galdador.smartplug.welcomepage.WelcomePageActivity;

import java.util.ArrayList;

public class AccountApi {

    private final static String TAG = AccountApi.class.getSimpleName();
    protected Context mContext = null;
    /**
     * A value of -1 means unset; each background setter clears the other, so at most one of color
     * and resource id is active.
     */
    protected int mBackgroundColor = -1;
    protected int mBackgroundResId = -1;
    protected String mExtraToken = null;
    /**
     * Empty means no reset request; both the id and the code must be non-empty for either to be
     * sent.
     */
    protected String mResetPassWordId = "";
    protected String mResetPassWordCode = "";

    public AccountApi() {

    }

    public AccountApi(Context context) {
        mContext = context;
    }

    public AccountApi setContext(Context context) {
        mContext = context;
        return this;
    }

    public AccountApi setBackgroundColor(int color) {
        mBackgroundColor = color;
        mBackgroundResId = -1;
        return this;
    }

    public AccountApi setBackgroundResId(int resId) {
        mBackgroundColor = -1;
        mBackgroundResId = resId;
        return this;
    }

    public AccountApi setExtraToken(String token) {
        // Null or empty tokens are ignored, so any earlier token is kept.
        if (!TextUtils.isEmpty(token)) {
            mExtraToken = token;
        }
        return this;
    }

    public AccountApi setResetPassword(String beingId, String code) {
        mResetPassWordId = beingId;
        mResetPassWordCode = code;
        return this;
    }

    public void login(int requestCode) throws AopIotCcmException {
        // Uses logo id 0, which is still put into the intent.
        login(requestCode, 0);
    }

    public void login(int requestCode, int logoResId) throws AopIotCcmException {
        if (mContext == null) {
            String errorMessage = "Login error! context is null";
            Log.e(TAG, errorMessage);
            throw new AopIotCcmException(errorMessage);
        }

        Intent intent = new Intent(mContext, AccountManageActivity.class);
        intent.putExtra("com.galdador.aop.customize_logo", logoResId);
        // Color is checked first, but the setters leave only one of the two set anyway.
        if (mBackgroundColor != -1) {
            intent.putExtra("com.galdador.aop.extra_customize_background_color", mBackgroundColor);
        } else if (mBackgroundResId != -1) {
            intent.putExtra("com.galdador.aop.extra_customize_background_res", mBackgroundResId);
        }
        if (!TextUtils.isEmpty(mExtraToken)) {
            intent.putExtra("extra_email_verification_token", mExtraToken);
        }
        // A reset needs both values, so one given without the other is dropped.
        if (!TextUtils.isEmpty(mResetPassWordId) && !TextUtils.isEmpty(mResetPassWordCode)) {
            intent.putExtra("beingId", mResetPassWordId);
            intent.putExtra("confirmationCode", mResetPassWordCode);
        }
        try {
            // Only an Activity can receive a result. Other contexts, such as a service, need
            // FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (mContext instanceof Activity) {
                Log.i(TAG, "Login mContext is instance of Activity");
                ((Activity)mContext).startActivityForResult(intent, requestCode);
            } else {
                Log.i(TAG, "Login mContext is instance of service or others");
                intent.addFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            String errorMessage = "Activity is not found: " + e.getMessage();
            Log.e(TAG, errorMessage);
            throw new AopIotCcmException(errorMessage);
        }
    }

    /**
     * Pairs an image resource id with a text resource id for one welcome page.
     */
    public class pageItem{
        public int imgId;
        public int txtId;
        public pageItem(int imgId, int txtId){
            this.imgId = imgId;
            this.txtId = txtId;
        }
    }
    public void startWelcome(int requestCode, ArrayList<pageItem> pageItems) throws AopIotCcmException {
        startWelcome(requestCode, pageItems,0);
    }

    public void startWelcome(int requestCode, ArrayList<pageItem> pageItems,int logoResId ) throws AopIotCcmException {

        // Parallel lists: index i of each list holds page i's image id and text id.
        ArrayList<Integer> logoImgId = new ArrayList<Integer>();
        ArrayList<Integer> logoTxtId = new ArrayList<Integer>();
        // A null or empty page list skips the welcome pager and calls login(requestCode), which
        // sends logo 0 rather than logoResId.
        if (pageItems != null && !pageItems.isEmpty()){
            if (mContext == null) {
                String errorMessage = "Login error! context is null";
                Log.e(TAG, errorMessage);
                throw new AopIotCcmException(errorMessage);
            }
            for (pageItem i: pageItems){
                logoImgId.add(i.imgId);
                logoTxtId.add(i.txtId);
            }

            Intent intent = new Intent(mContext, WelcomePageActivity.class);
            intent.putIntegerArrayListExtra("com.galdador.aop.customize_logo_img", logoImgId);
            intent.putIntegerArrayListExtra("com.galdador.aop.customize_logo_txt", logoTxtId);
            intent.putExtra("com.galdador.aop.customize_logo", logoResId);

            try {
                if (mContext instanceof Activity) {
                    Log.i(TAG, "Login mContext is instance of Activity");
                    ((Activity)mContext).startActivityForResult(intent, requestCode);
                } else {
                    Log.i(TAG, "Login mContext is instance of service or others");
                    intent.addFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                String errorMessage = "Activity is not found: " + e.getMessage();
                Log.e(TAG, errorMessage);
                throw new AopIotCcmException(errorMessage);
            }
        } else {
            // This path checks the Context inside login and throws the same exception if it is
            // null.
            login(requestCode);
        }
    }

}
