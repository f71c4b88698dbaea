/*
 * Drives the account-activation screen. Without a token it asks the user to check their email;
 * when an activation token arrives it activates the account right away. onCreate binds views,
 * builds the presenter with this activity as its view, and then reads the intent. The presenter's
 * async tasks call back into the View methods here to toggle the progress dialog and to update the
 * title, message and button. The one UserInfo object is filled from the intent bundle and updated
 * in place after a successful email change, so later resend and change-email clicks use the new
 * address.
 */
package com.galdador.aopiot.ccm.accounts;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdador.aopiot.ccm.R;
import com.galdador.aopiot.ccm.Utils.DialogUtils;
import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;

import org.greenrobot.eventbus.EventBus;

public class AccountActivationActivity extends AppCompatActivity implements AccountActivationContract.View {

    private static final String TAG = AccountActivationActivity.class.getSimpleName();

    /**
     * Intent extra holding the activation token. When it is empty or absent, the check-email
     * layout is shown instead of activating.
     */
    public static final String EXTRA_TOKEN = "extra_token";
    /**
     * Intent extra holding a Bundle with the keys account_bundle_email, account_bundle_password
     * and account_bundle_region. If the bundle is missing, the activity finishes.
     */
    public static final String EXTRA_USERINFO = "extra_userinfo";

    @BindView(R.id.button1)
    TextView mButton;
    @BindView(R.id.check_email_message)
    TextView mCheckEmailMessage;
    @BindView(R.id.activate_message)
    TextView mActivateMessage;
    @BindView(R.id.resend_email)
    TextView mResendEmail;
    @BindView(R.id.change_email)
    TextView mChangeEmail;
    @BindView(R.id.activate_layout)
    LinearLayout mActivateLayout;
    @BindView(R.id.check_email_layout)
    LinearLayout mCheckEmailLayout;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    private AccountActivationPresenter mActionsListener;
    /**
     * Filled in handleIntent and passed by reference to changeEmail, so the presenter reads this
     * same object.
     */
    private AopIotBeingManagementApi.UserInfo mUserInfo = new AopIotBeingManagementApi.UserInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ccm_activity_account_activation);
        ButterKnife.bind(this);

        mToolbar.setTitle(R.string.ccm_activate_account_title);

        // The presenter gets this activity twice: once as its view callbacks and once as the
        // Activity it uses for resources and dialogs.
        mActionsListener = new AccountActivationPresenter(this, new AopIotBeingManagementApiImpl(this), this);

        // Runs after the presenter exists, because the token path calls activateAccount
        // immediately.
        handleIntent();
    }

    private void handleIntent(){
        String token = getIntent().getStringExtra(EXTRA_TOKEN);
        Bundle user = getIntent().getBundleExtra(EXTRA_USERINFO);
        // Without the user bundle there is no account to act on, so the screen closes.
        if (user == null) {
            Log.e(TAG, "parameter error!");
            finish();
        } else {
            mUserInfo.username = user.getString("account_bundle_email");
            mUserInfo.password = user.getString("account_bundle_password");
            mUserInfo.country = user.getString("account_bundle_region");
            // The primary email mirrors the sign-in name, and showToast changes both together.
            mUserInfo.primaryEmail = mUserInfo.username;

            // No token means activation waits on the emailed link, so only the instructions are
            // shown.
            if (TextUtils.isEmpty(token)){
                mActivateLayout.setVisibility(View.GONE);
                mCheckEmailLayout.setVisibility(View.VISIBLE);

                String activateString = getString(R.string.ccm_activate_account_desc, mUserInfo.username)
                        + "\n\n" + getString(R.string.ccm_activate_account_desc_con);
                int index = activateString.indexOf(mUserInfo.username);
                SpannableString ss = new SpannableString(activateString);
                ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.ccmColorEmail));
                ss.setSpan(span, index, index + mUserInfo.username.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                mCheckEmailMessage.setText(ss);
            } else {
                mActivateLayout.setVisibility(View.VISIBLE);
                mCheckEmailLayout.setVisibility(View.GONE);
                // With a token, activation starts at once; the presenter fills an empty country
                // from the device locale.
                mActionsListener.activateAccount(mUserInfo.username,
                        mUserInfo.password, mUserInfo.country, token);
            }
        }
    }

    @OnClick(R.id.button1)
    public void onButtonClicked(){
        // The button label doubles as state. Only showActivateSuccess sets the activated label, so
        // only then does the caller get RESULT_OK; any other finish returns the default
        // RESULT_CANCELED.
        if (mButton.getText().equals(getString(R.string.ccm_account_activated_btn_text))){
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @OnClick(R.id.resend_email)
    void onResendEmailaClick(){
        // Uses the current username, which already reflects a successful email change.
        mActionsListener.resendEmail(mUserInfo.username);
    }

    @OnClick(R.id.change_email)
    void onChangeEmailaClick(){
        mActionsListener.changeEmail(mUserInfo);
    }

    @Override
    public void setProgressIndicator(boolean active, String msg) {
        // Any open dialog is always closed first, so true restarts the spinner and false just
        // hides it.
        DialogUtils.dismissWaitingDialog();
        if (active){
            DialogUtils.showWaitingDialog(this);
        }
    }

    @Override
    public void showActivateSuccess() {
        // The button appears only once activation completes, and its label tells onButtonClicked
        // which outcome occurred.
        mButton.setVisibility(View.VISIBLE);
        mToolbar.setTitle(R.string.ccm_account_activated_title);
        mActivateMessage.setText(getString(R.string.ccm_account_activated_desc, mUserInfo.primaryEmail));
        mButton.setText(R.string.ccm_account_activated_btn_text);
    }

    @Override
    public void showActivateFail() {
        // Sets a label other than the activated one, so pressing the button finishes without
        // RESULT_OK.
        mButton.setVisibility(View.VISIBLE);
        mToolbar.setTitle(R.string.ccm_account_activate_fail_title);
        mActivateMessage.setText(R.string.ccm_account_activate_fail_desc);
        mButton.setText(R.string.ccm_account_activate_fail_btn_text);
    }

    @Override
    public void showToast(String msg){
        // A successful email change is recognised when the toast text matches the success string
        // and the presenter holds a changed address. In that case the local UserInfo switches to
        // the new address and an event carrying it is posted on the default EventBus.
        String changedEmail = mActionsListener.getChangedEmail();
        if (!TextUtils.isEmpty(changedEmail) &&
                !TextUtils.isEmpty(msg) &&
                msg.equals(getString(R.string.ccm_activate_account_change_email_success))) {
            mUserInfo.username = changedEmail;
            mUserInfo.primaryEmail = changedEmail;
            EventBus.getDefault().post(new ChangeEmailEvent(mActionsListener.getChangedEmail()));
        }
        // Every message is toasted, whether or not it triggered the update above.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

}
