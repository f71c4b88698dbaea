/*
 * Builds the sign-in page shown inside AccountManageActivity: email and password entry, Google and
 * Facebook sign-in buttons, and an optional logo, background and prefilled email passed in as
 * fragment arguments. newInstance stores those options in a Bundle, onCreateView reads them back
 * into fields, and initializeView binds the views and wires every listener. Each text change
 * reruns checkSignInValid to enable or disable the sign-in text, and leaving the email field shows
 * an error through checkEmailValid. Both social paths end in mActivity.performSocialSignIn with a
 * provider name and token, while mDefaultEmail carries the typed email across pause and resume.
 */
package com.galdador.aopiot.ccm.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdador.aopiot.ccm.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.Locale;

/**
 * Root page of Sign-in fragment.
 * </p>
 */
public class AccountRootFragment extends Fragment {

    private static final String TAG = AccountRootFragment.class.getSimpleName();

    /**
     * Provider names passed as the first argument of performSocialSignIn, paired with the token
     * from that provider.
     */
    private static final String PROVIDER_NAME_GOOGLE = "google";
    private static final String PROVIDER_NAME_FACEBOOK = "facebook";

    /**
     * onActivityResult uses this code to pick out the Google sign-in result; every other request
     * code is handed to the Facebook callback manager.
     */
    private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 0;

    /**
     * Bound by ButterKnife in initializeView, so this and the other bound fields are null before
     * the view exists and again after unbind.
     */
    @BindView(R.id.root)
    View mRootView;

    @BindView(R.id.text_sign_in)
    TextView mTextSignIn;

    @BindView(R.id.edit_email)
    EditText mEditEmail;

    @BindView(R.id.edit_password)
    EditText mEditPassword;

    @BindView(R.id.text_sign_up)
    TextView mTextSignUp;

    @BindView(R.id.text_error_msg)
    TextView mTextErrMsg;

    @BindView(R.id.image)
    ImageView mImageLogo;

    @BindView(R.id.button_sign_in_googleplus)
    ImageButton mBtnSignInGoogle;

    @BindView(R.id.button_sign_in_facebook)
    ImageButton mBtnFacebook;

    @BindView(R.id.text_tos)
    TextView mTextTosPp;

    @BindView(R.id.text_forgot)
    TextView mTextForgotPwd;

    /**
     * 0 and -1 are the "not customized" sentinels that newInstance and initializeView test for; as
     * an ARGB int, -1 is opaque white, so that colour cannot be requested through these arguments.
     */
    private int mLogoResId = 0;
    private int mBackgroundColor = -1;
    private int mBackgroundResId = -1;

    /**
     * Email shown in the email field; empty means none, and onPause overwrites it with the trimmed
     * text the user typed.
     */
    private String mDefaultEmail = "";
    /**
     * Query parameter name that carries the device country on both legal-page links built in
     * initializeView.
     */
    private final String COUNTRY_CODE = "userCountry";
    private final String URL_TERMS_OF_SERVICE = "https:///www.cloud.example/ops/showEula";
    private final String URL_PRIVACY_POLICY = "https:///www.cloud.example/ops/showPrivacy";

    /**
     * Set in onCreate by casting the host activity, so this fragment must be hosted by
     * AccountManageActivity or the cast throws ClassCastException.
     */
    private AccountManageActivity mActivity;
    /**
     * Created once in onCreate and released and nulled in onDestroy.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * The Facebook login result reaches mFacebookCallback only after onActivityResult forwards it
     * to this manager.
     */
    private CallbackManager mFbCallbackManager;
    private LoginManager mFbLoginManager;

    /**
     * Constructor.
     * </p>
     */
    public AccountRootFragment() {
    }

    /**
     * Stores only values that differ from the sentinels; for example newInstance(0, -1, -1, "")
     * puts nothing in the Bundle, so no arguments are set, getArguments returns null in
     * onCreateView and the field defaults stay.
     */
    public static AccountRootFragment newInstance(int logoResId, int backgroundColor,
                                                  int backgroundResId, String email) {

        AccountRootFragment fragment = new AccountRootFragment();
        Bundle bundle = new Bundle();

        if (logoResId != 0) {
            bundle.putInt("com.galdador.aop.customize_logo", logoResId);
        }

        if (backgroundColor != -1) {
            bundle.putInt("com.galdador.aop.extra_customize_background_color", backgroundColor);
        }

        if (backgroundResId != -1) {
            bundle.putInt("com.galdador.aop.extra_customize_background_res", backgroundResId);
        }

        if (!TextUtils.isEmpty(email)) {
            Log.i(TAG, "default email:" + email);
            bundle.putString("account_bundle_email", email);
        }

        // Arguments are attached only when at least one option was stored.
        if (bundle.size() > 0) {
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    /**
     * Call when the fragment is first created.
     *
     * @param savedBundleInstance The saved instance.
     */
    @Override
    public void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        // The activity is needed here because the Google client is auto-managed by it and the
        // Facebook SDK is initialized with its application context.
        mActivity = (AccountManageActivity) getActivity();

        // The null checks keep an existing client or Facebook setup if onCreate runs again on the
        // same instance.
        if (mGoogleApiClient == null) {
            // Requests an ID token for the server client id plus the email; that ID token is what
            // handleGoogleSignInResult later sends to performSocialSignIn.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.google_signin_server_client_id))
                    .requestEmail()
                    .build();

            // enableAutoManage ties connect and disconnect to the activity lifecycle; a connection
            // failure is only logged, with no message to the user.
            mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                    .enableAutoManage(mActivity, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            Log.d(TAG, "Connection failed");
                        }
                    })
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        // Initializes the SDK and rebuilds the manager pair whenever any of the three is missing,
        // registering mFacebookCallback so login results have somewhere to go.
        if (!FacebookSdk.isInitialized() || mFbCallbackManager == null || mFbLoginManager == null) {
            FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
            mFbCallbackManager = CallbackManager.Factory.create();
            mFbLoginManager = LoginManager.getInstance();
            mFbLoginManager.registerCallback(mFbCallbackManager, mFacebookCallback);
        }
    }

    /**
     * Call to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater object.
     * @param container          The parent view.
     * @param savedInstanceState The saved instance.
     * @return                   The created root view.
     */
    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the activity's action bar each time this page builds its view; getSupportActionBar
        // must not return null here.
        mActivity.getSupportActionBar().hide();

        // Keys and defaults must match those written in newInstance and setDefaultEmail, or the
        // customization is read back as the sentinel.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mLogoResId = bundle.getInt("com.galdador.aop.customize_logo", 0);
            mBackgroundColor = bundle.getInt(
                "com.galdador.aop.extra_customize_background_color", -1);
            mBackgroundResId = bundle.getInt(
                "com.galdador.aop.extra_customize_background_res", -1);
            mDefaultEmail = bundle.getString("account_bundle_email", "");
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.ccm_fragment_account_root, container, false);
        initializeView(fragmentView);

        return fragmentView;
    }

    /**
     * Call when the fragment is visible to the user and actively running.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden when the page becomes visible instead of opening it for
        // the focused field.
        mActivity.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // setText also fires mTextWatcher, so the sign-in enabled state is rechecked against the
        // restored email.
        if (mEditEmail != null) {
            // Restore default email text if user is back from other fragment.
            mEditEmail.setText(mDefaultEmail);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mEditEmail != null) {
            // Saves the trimmed text so onResume can put it back after another page was shown.
            mDefaultEmail = mEditEmail.getText().toString().trim();
        }
    }

    /**
     * Called from onCreateView and onOrientationChanged; ButterKnife must bind first because every
     * later line uses the bound fields.
     */
    private void initializeView(View rootView) {
        ButterKnife.bind(this, rootView);

        if (mLogoResId != 0) {
            mImageLogo.setImageResource(mLogoResId);
        }

        // A background colour takes precedence; the background resource is used only when no
        // colour was given.
        if (mBackgroundColor != -1) {
            mRootView.setBackgroundColor(mBackgroundColor);
        } else if (mBackgroundResId != -1) {
            mRootView.setBackgroundResource(mBackgroundResId);
        }

        // Set Email area.
        mEditEmail.setText(mDefaultEmail);
        // Email and password share one watcher, so a change in either field rechecks both.
        mEditEmail.addTextChangedListener(mTextWatcher);
        mEditEmail.setOnFocusChangeListener(mEmailFocusChangeListener);

        // Set Password area.
        mEditPassword.setTypeface(Typeface.DEFAULT);
        mEditPassword.addTextChangedListener(mTextWatcher);
        mTextSignIn.setOnClickListener(mSignInClickListener);

        // Set Sign up text with underline style.
        SpannableString singnUpContent = new SpannableString(mTextSignUp.getText().toString());
        // The underline span covers the whole label, from index 0 to its full length.
        singnUpContent.setSpan(new UnderlineSpan(), 0, mTextSignUp.getText().toString().length(), 0);
        mTextSignUp.setText(singnUpContent);
        mTextSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.showSignUpPage();
            }
        });

        // For Google signing.
        mBtnSignInGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the remembered Google account so the sign-in intent asks for an account
                // again instead of reusing the last one.
                mGoogleApiClient.clearDefaultAccountAndReconnect();
                Intent intent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                // Started from the fragment so the result comes back to this fragment's
                // onActivityResult with REQUEST_CODE_GOOGLE_SIGN_IN.
                startActivityForResult(intent, REQUEST_CODE_GOOGLE_SIGN_IN);
            }
        });

        // For Facebook signing.
        mBtnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An existing unexpired access token is sent straight to performSocialSignIn with
                // no login screen; otherwise a login is started whose result arrives through
                // mFbCallbackManager and mFacebookCallback.
                AccessToken currentToken = AccessToken.getCurrentAccessToken();
                if (currentToken != null && !currentToken.isExpired()) {
                    mActivity.performSocialSignIn(PROVIDER_NAME_FACEBOOK, currentToken.getToken());
                } else {
                    mFbLoginManager.logInWithReadPermissions(mActivity, Arrays.asList(
                            "public_profile", "email"));
                }
            }
        });

        String msgString = getString(R.string.welcome_text_tos_pp);
        // For a device locale whose country is "US", urlPostFix is "userCountry=US", and each
        // legal link becomes its base URL followed by "?userCountry=US".
        String urlPostFix = COUNTRY_CODE + "=" + Locale.getDefault().getCountry();
        String urlEula = URL_TERMS_OF_SERVICE + "?" + urlPostFix;
        String urlPrivacy = URL_PRIVACY_POLICY + "?" + urlPostFix;

        // The _LINK1_ and _LINK2_ placeholders in the string resource are replaced before HTML
        // parsing, so they must sit where link targets belong; LinkMovementMethod then makes the
        // links tappable.
        msgString = msgString.replace("_LINK1_", urlEula);
        msgString = msgString.replace("_LINK2_", urlPrivacy);

        mTextTosPp.setText(Html.fromHtml(msgString));
        mTextTosPp.setClickable(true);
        mTextTosPp.setMovementMethod(LinkMovementMethod.getInstance());

        mTextForgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        // Sets the initial enabled state of the sign-in text for a prefilled email, because no
        // text change has fired yet.
        checkSignInValid();
    }

    /**
     * On success the account's ID token is passed on with the "google" provider name; on failure
     * the status code and message are joined as "code: message" and shown in an alert dialog.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleGoogleSignInResult:" + result.isSuccess() + " status="
            + result.getStatus());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            String token = acct.getIdToken();

            Log.d(TAG, "Google token received");
            mActivity.performSocialSignIn(PROVIDER_NAME_GOOGLE, token);
        } else {
            String errorMessage = result.getStatus().getStatusCode()
                + ": " + result.getStatus().getStatusMessage();
            Log.d(TAG, getString(R.string.ccm_sign_in_google_failed) + " " + errorMessage);
            mActivity.showAlertDialog(getString(R.string.ccm_sign_in_google_failed), errorMessage);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode: " + requestCode
            + ", resultCode: " + resultCode);

        // A Google result is parsed only for RESULT_OK, so a cancelled or failed sign-in activity
        // shows no alert; all other request codes go to the Facebook callback manager.
        if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleGoogleSignInResult(result);
            }
        } else {
            mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Rebuilds the page in place: removes the children of the fragment's root view and inflates
     * the layout into it, so getView must be a ViewGroup. inflate with a root returns that root,
     * which ButterKnife then binds from, and the argument fields read in onCreateView are reused.
     */
    public void onOrientationChanged() {
        ViewGroup container = (ViewGroup) getView();
        container.removeAllViewsInLayout();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View fragmentView = inflater.inflate(R.layout.ccm_fragment_account_root, container);
        initializeView(fragmentView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Auto-manage is stopped and the client disconnected whether or not the client is connected;
        // a page added again builds a new client in onCreate.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.stopAutoManage(mActivity);
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
    }

    /**
     * Set default Email address to sign-in page.
     *
     * @param email Email for fill to sign-in page.
     */
    public void setDefaultEmail(String email) {
        mDefaultEmail = email;
        if (!TextUtils.isEmpty(mDefaultEmail)) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                bundle.putString("account_bundle_email", mDefaultEmail);
            }
            if (mEditEmail != null) {
                mEditEmail.setText(mDefaultEmail);
            }
        }
    }

    /**
     * Show error message.
     *
     * @param errMsg The message for showing.
     */
    public void showErrorMessage(String errMsg) {
        // Does nothing while the error view is unbound, so a message sent before the view exists
        // or after unbind is dropped.
        if (mTextErrMsg != null) {
            mTextErrMsg.setText(errMsg);
            mTextErrMsg.setVisibility(View.VISIBLE);
        }
    }

    private void checkSignInValid() {
        boolean isValid = true;
        if (mEditEmail != null) {
            String email = mEditEmail.getText().toString().trim();
            if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                isValid = false;
            }
        }

        if (mEditPassword != null && mEditPassword.getText().toString().isEmpty()) {
            isValid = false;
        }
        mTextSignIn.setEnabled(isValid);
    }

    /**
     * A valid email hides the error with INVISIBLE, which keeps its layout space; otherwise an
     * empty address gets the empty-email message and any other text the invalid-email message.
     */
    private void checkEmailValid() {
        String email = mEditEmail.getText().toString().trim();
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mTextErrMsg.setVisibility(View.INVISIBLE);
        } else if (email.isEmpty()) {
            showErrorMessage(getString(R.string.ccm_message_email_empty));
        } else {
            showErrorMessage(getString(R.string.ccm_message_email_invalid));
        }
    }

    /**
     * The email is trimmed but the password is passed exactly as typed, so spaces in a password
     * are kept.
     */
    private Bundle prepareUserInfo() {
        Bundle user = new Bundle();
        user.putString("account_bundle_email",
            mEditEmail.getText().toString().trim());
        user.putString("account_bundle_password",
            mEditPassword.getText().toString());
        return user;
    }

    /**
     * Only onTextChanged does work, rerunning checkSignInValid after every edit of either field.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            checkSignInValid();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Losing focus validates the email and may show an error; regaining focus hides the error
     * while the user edits.
     */
    private View.OnFocusChangeListener mEmailFocusChangeListener
        = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (mEditEmail != null) {
                if (!hasFocus) {
                    checkEmailValid();
                } else {
                    mTextErrMsg.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Hands the typed credentials to the activity; clicks can only reach here while
     * checkSignInValid has left the text enabled.
     */
    private final View.OnClickListener mSignInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i(TAG, "SignIn button on click");
            mActivity.onSignInClick(prepareUserInfo());
        }
    };

    /**
     * Success sends the access token to performSocialSignIn under the "facebook" provider name; a
     * cancel is only logged, while an error also shows an alert with the exception message.
     */
    private FacebookCallback<LoginResult> mFacebookCallback =
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    AccessToken accessToken = loginResult.getAccessToken();
                    String userId = accessToken.getUserId();
                    String token = accessToken.getToken();

                    Log.i(TAG, "Facebook login success with userId: " + userId);
                    mActivity.performSocialSignIn(PROVIDER_NAME_FACEBOOK, token);
                }

                @Override
                public void onCancel() {
                    String message = getString(R.string.ccm_sign_in_facebook_cancel);
                    Log.d(TAG, message);
                }

                @Override
                public void onError(FacebookException exception) {
                    String errorMessage = exception.getMessage();
                    Log.d(TAG, getString(R.string.ccm_sign_in_facebook_failed)
                        + " " + errorMessage);
                    mActivity.showAlertDialog(
                            getString(R.string.ccm_sign_in_facebook_failed), errorMessage);
                }
            };
}
