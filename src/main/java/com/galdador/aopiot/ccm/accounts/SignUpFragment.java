/*
 * Collects sign-up details, checks them locally and passes them as a Bundle to the hosting
 * AccountManageActivity. The host must be that activity, because onCreate casts to it.
 * initializeView wires the fields and the submit text of a freshly inflated layout.
 * onOrientationChanged reuses it to rebuild the layout in place, first copying the typed values
 * through prepareUserInfo so they can be put back. Submit also hands on prepareUserInfo's Bundle,
 * so the same trimming and upper-casing apply on both paths.
 */
package com.galdador.aopiot.ccm.accounts;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galdador.aopiot.ccm.R;

import java.util.Locale;

/**
 * Sign-up page of AccountManageActivity: e-mail, password, region, first and last name, handed
 * to AccountManageActivity.performSignUp under the account_bundle_* keys.
 */
public class SignUpFragment extends Fragment {

    private AccountManageActivity mActivity;
    private EditText mEditEmail;
    private EditText mEditPassword;
    private EditText mEditRegion;
    private EditText mEditFirstName;
    private EditText mEditLastName;
    private TextView mTextErrMsg;

    public SignUpFragment() {
    }

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept from onCreate, which runs before onCreateView uses it for the action bar and before
        // submit calls performSignUp.
        mActivity = (AccountManageActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root page hides the action bar; this page shows it, with its back arrow.
        mActivity.getSupportActionBar().show();
        mActivity.getSupportActionBar().setTitle(R.string.ccm_sign_up);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.ccm_fragment_sign_up, container, false);
        // A null Bundle means a fresh form, so the region is prefilled from the locale instead of
        // restored.
        initializeView(view, null);
        return view;
    }

    /** Inflates the layout again inside the page's root view, keeping what was typed. */
    public void onOrientationChanged() {
        Bundle typed = prepareUserInfo();
        // Relies on the fragment's root view being a ViewGroup, because the new layout is inflated
        // into it.
        ViewGroup container = (ViewGroup) getView();
        container.removeAllViewsInLayout();
        // When a root is given, inflate attaches the layout to container and returns container, so
        // initializeView searches the whole root for the new views.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.ccm_fragment_sign_up, container);
        initializeView(view, typed);
    }

    private void initializeView(View view, Bundle typed) {
        mEditEmail = (EditText) view.findViewById(R.id.edit_email);
        mEditPassword = (EditText) view.findViewById(R.id.edit_password);
        mEditRegion = (EditText) view.findViewById(R.id.edit_region);
        mEditFirstName = (EditText) view.findViewById(R.id.edit_first_name);
        mEditLastName = (EditText) view.findViewById(R.id.edit_last_name);
        mTextErrMsg = (TextView) view.findViewById(R.id.text_error_msg);

        if (typed != null) {
            mEditEmail.setText(typed.getString(AccountDefine.ACCOUNT_BUNDLE_EMAIL));
            mEditPassword.setText(typed.getString(AccountDefine.ACCOUNT_BUNDLE_PASSWORD));
            mEditRegion.setText(typed.getString(AccountDefine.ACCOUNT_BUNDLE_REGION));
            mEditFirstName.setText(typed.getString(AccountDefine.ACCOUNT_BUNDLE_FIRST_NAME));
            mEditLastName.setText(typed.getString(AccountDefine.ACCOUNT_BUNDLE_LAST_NAME));
        } else {
            // Prefills the device locale's country code, for example "US" for en_US; the code can
            // be empty, and checkInput then rejects the region.
            mEditRegion.setText(Locale.getDefault().getCountry());
        }

        view.findViewById(R.id.text_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String error = checkInput();
                if (error != null) {
                    mTextErrMsg.setText(error);
                    mTextErrMsg.setVisibility(View.VISIBLE);
                } else {
                    mTextErrMsg.setVisibility(View.INVISIBLE);
                    mActivity.performSignUp(prepareUserInfo());
                }
            }
        });
    }

    /** The first rule the input breaks, or null when it may be sent. */
    private String checkInput() {
        Resources resources = getResources();
        int minLen = resources.getInteger(R.integer.ccm_minimum_password_length);
        int maxLen = resources.getInteger(R.integer.ccm_maximum_password_length);
        String email = mEditEmail.getText().toString().trim();
        // This is the raw length, spaces included, which matches the untrimmed password that
        // prepareUserInfo sends.
        int lenPassword = mEditPassword.getText().length();

        // Only the first failure is reported, in this order. First and last names are never
        // checked, so they may be sent empty.
        if (email.isEmpty()) {
            return getString(R.string.ccm_message_email_empty);
        } else if (!email.matches(AccountDefine.REGULAR_EXPRESSION_EMAIL)) {
            return getString(R.string.ccm_message_email_invalid);
        } else if (lenPassword == 0) {
            return getString(R.string.ccm_message_password_empty);
        } else if (lenPassword < minLen || lenPassword > maxLen) {
            return getString(R.string.ccm_message_pw_length_not_enough, minLen, maxLen);
        } else if (TextUtils.isEmpty(mEditRegion.getText().toString().trim())) {
            return getString(R.string.ccm_message_region_empty);
        }
        return null;
    }

    private Bundle prepareUserInfo() {
        Bundle user = new Bundle();
        user.putString(AccountDefine.ACCOUNT_BUNDLE_EMAIL, mEditEmail.getText().toString().trim());
        user.putString(AccountDefine.ACCOUNT_BUNDLE_PASSWORD, mEditPassword.getText().toString());
        // The region is trimmed and upper-cased with Locale.ROOT, so " us" becomes "US" whatever
        // the device language is.
        user.putString(AccountDefine.ACCOUNT_BUNDLE_REGION,
                mEditRegion.getText().toString().trim().toUpperCase(Locale.ROOT));
        user.putString(AccountDefine.ACCOUNT_BUNDLE_FIRST_NAME, mEditFirstName.getText().toString().trim());
        user.putString(AccountDefine.ACCOUNT_BUNDLE_LAST_NAME, mEditLastName.getText().toString().trim());
        return user;
    }
}
