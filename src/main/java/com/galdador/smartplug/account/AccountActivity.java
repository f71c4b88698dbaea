/*
 * Shows the signed-in user's name, email, country and profile picture from intent extras, and lets
 * the user change the password or sign out. It builds an AccountPresenter from the shared SDK
 * objects and a history repository, and forwards button actions to it after a network check.
 * Results come back through the AccountContract.View callbacks, which show a waiting dialog, an
 * alert, a toast or the picture, or finish with RESULT_LOGOUT.
 */
package com.galdador.smartplug.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdador.smartplug.BaseActivity;
import com.galdador.smartplug.R;
import com.galdador.smartplug.data.HistoryRepositoryImpl;
import com.galdador.smartplug.utils.DialogUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.util.HashMap;
import java.util.Locale;

public class AccountActivity extends BaseActivity implements AccountContract.View{

    private static final String TAG = AccountActivity.class.getSimpleName();

    /**
     * Extras the caller supplies; each one is optional, and a missing one leaves the layout's
     * default text.
     */
    public static final String EXTRA_USER_NAME = "com.galdador.smartplug.account.EXTRA_USER_NAME";
    public static final String EXTRA_EMAIL = "com.galdador.smartplug.account.EXTRA_EMAIL";
    public static final String EXTRA_COUNTRY = "com.galdador.smartplug.account.EXTRA_COUNTRY";
    /**
     * Expected as a serializable HashMap from provider key to id; the presenter looks for the keys
     * "fbId" and "googleId".
     */
    public static final String EXTRA_PROVIDER_IDS = "com.galdador.smartplug.account.EXTRA_PROVIDER_IDS";

    /**
     * Result code returned on sign-out so the caller can react; this activity sets no other
     * result.
     */
    public static final int RESULT_LOGOUT = 1;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.text_name)
    TextView mTextName;
    @BindView(R.id.text_email)
    TextView mTextEmail;
    @BindView(R.id.text_country)
    TextView mTextCountry;
    @BindView(R.id.image_user)
    ImageView mImageUser;


    private AccountContract.ActionsListener mActionsListener = null;
    /**
     * Non-null while the change-password dialog is open; it is cleared on cancel or success, so
     * tapping again while it is open does nothing.
     */
    private ChangePasswordDialog mChangePasswordDialog = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);

        Intent intent = getIntent();
        String userName = intent.getStringExtra(EXTRA_USER_NAME);
        if (userName != null) {
            mTextName.setText(userName);
        }

        String email = intent.getStringExtra(EXTRA_EMAIL);
        if (email != null) {
            mTextEmail.setText(email);
        }

        String country = intent.getStringExtra(EXTRA_COUNTRY);
        if (country != null) {
            // Combines the device's language with the given country code, so for example "DE" on
            // an English device shows "Germany".
            Locale locale = new Locale(Locale.getDefault().getLanguage(), country);
            mTextCountry.setText(locale.getDisplayCountry());
        }

        // Unchecked cast: the extra must have been put as a HashMap, otherwise this line throws
        // ClassCastException.
        @SuppressWarnings("unchecked")
        HashMap<String, String> providerIds = (HashMap<String, String>)intent
                .getSerializableExtra(EXTRA_PROVIDER_IDS);

        Context applicationContext = getApplicationContext();
        // Network checks and token requests use the application context, while results still come
        // back to this activity as the view.
        mActionsListener = new AccountPresenter(applicationContext, this, getAopIotBeingManagementApi(),
                new HistoryRepositoryImpl(applicationContext), getDeviceRepository());

        if (providerIds != null) {
            // The picture is requested only when provider ids are present; otherwise the image
            // from the layout stays.
            mActionsListener.loadUserImageUrl(providerIds);
        }
    }

    @OnClick({R.id.text_change_password, R.id.text_signout})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.text_change_password:
                // Checks connectivity before any request, so a tap while offline shows the
                // settings prompt instead.
                if (mActionsListener.isActiveNetworkConnected()) {
                    if (mChangePasswordDialog == null) {
                        mChangePasswordDialog = new ChangePasswordDialog(this, new ChangePasswordDialog.OnClickListener() {
                            @Override
                            public void onCanceled() {
                                // Dismissed and then nulled so that the next tap builds a fresh
                                // dialog.
                                mChangePasswordDialog.dismiss();
                                mChangePasswordDialog = null;
                            }

                            @Override
                            public void onSaved(String oldPassword, String newPassword) {
                                // The dialog stays open while the request runs;
                                // changePasswordSuccess closes it, while a failure only shows an
                                // alert and leaves the dialog up for another try.
                                mActionsListener.changePassword(oldPassword, newPassword);
                            }
                        });

                        mChangePasswordDialog.show();
                    }
                }
                else {
                    showNoNetworkDialog();
                }
                break;
            case R.id.text_signout:
                if (mActionsListener.isActiveNetworkConnected()) {
                    // Asks for confirmation first; only the positive button starts the logout
                    // task.
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.sign_out_confirm)
                            .setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mActionsListener.logout();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
                else {
                    showNoNetworkDialog();
                }
                break;
        }
    }

    @Override
    public void showProgressDialog(boolean active) {
        if(active) {
            DialogUtils.showWaitingDialog(this);
        }
        else {
            DialogUtils.dismissWaitingDialog();
        }
    }

    @Override
    public void logoutSuccess() {
        // The result is set before finish so that the caller receives RESULT_LOGOUT.
        setResult(RESULT_LOGOUT);
        finish();
    }

    @Override
    public void changePasswordSuccess() {
        // Closes the dialog opened by the change-password tap and clears the field so that a new
        // one can be opened.
        mChangePasswordDialog.dismiss();
        mChangePasswordDialog = null;
        Toast.makeText(this, R.string.change_password_success, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAlertDialog(String message) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    @Override
    public void showUserImage(String url) {
        // A null or empty url, as when no provider matched or the lookup failed, falls back to the
        // default account image.
        if (TextUtils.isEmpty(url)) {
            mImageUser.setImageResource(R.drawable.img_account);
        }
        else {
            Log.i(TAG, "Show user image with url: " + url);
            Glide.with(this).load(url).asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.img_account)
                    .into(new BitmapImageViewTarget(mImageUser) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            mImageUser.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }
    }

    /**
     * Not cancelable, so the user must choose OK or open the Wi-Fi settings.
     */
    private void showNoNetworkDialog() {
        new AlertDialog.Builder(this)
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
}
