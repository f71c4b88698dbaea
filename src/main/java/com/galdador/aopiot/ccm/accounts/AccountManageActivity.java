/*
 * Runs the account screen: sign-in, sign-up, social sign-in, and hand-off to activation and
 * password-reset screens. onCreate finishes at once with RESULT_OK when the SDK reports a
 * logged-in user; otherwise it shows the root fragment and asks for storage access. Each onStart
 * reads the current intent's extras and may launch the activation or reset activity; onNewIntent
 * swaps in the new intent so the next onStart sees it. Fragments call the public methods, which
 * start AsyncTasks that call the SDK off the main thread and report back on it. mUserSignupInfo is
 * shared between sign-up, activation, the email-change event and sign-in.
 */
package com.galdador.aopiot.ccm.accounts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdador.aopiot.ccm.R;
import com.galdador.aopiot.ccm.Utils.DialogUtils;
import com.galdador.aopiot.sdk.AopIotBASStatusSubcodes;
import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManageActivity extends AppCompatActivity {

	public static final String EXTRA_EMAIL_VERIFICATION_TOKEN = "extra_email_verification_token";
	private static final String ERROR_KEY_CODE = "errorCode";
	private static final String ERROR_KEY_MESSAGE = "errorMessage";
	/**
	 * Matched against the errorCode field of a JSON error only when the exception carries no
	 * status subcodes.
	 */
	private static final int CODE_SIGN_UP_EXISTED = -101;
	private static final int CODE_SIGN_IN_AUTHORIZATION_ERROR = -102;
	private static final String TAG_ACCOUNT_ROOT = "tag_account_root";
	private static final String TAG_SIGN_UP = "tag_sign_up";
	private static final String TAG = AccountManageActivity.class.getSimpleName();
	/**
	 * Its length is cut from the start of an exception message so that the rest can be parsed as a
	 * JSON error object.
	 */
	private static final String ERROR_MESSAGE_PREFIX = "BeingManagementException: ";
	private final String[] PERMISSIONS = new String[]{
			Manifest.permission.READ_EXTERNAL_STORAGE
	};
	/**
	 * Shares the value 0 with REQUEST_CODE_PERMISSION_SETTING, so the settings screen started
	 * under this code comes back to onActivityResult as a settings result and triggers a new
	 * permission check.
	 */
	private final int PERMISSIONS_REQUEST = 0;
	private final int REQUEST_CODE_PERMISSION_SETTING = 0;
	private final int REQUEST_ACTIVATE_ACCOUNT = 1;
	private final int REQUEST_RESET_PASSWORD = 2;
	@BindView(R.id.toolbar)
	Toolbar mToolbar;
	@BindView(R.id.fragment_container)
	ViewGroup mFragmentContainer;
	private FragmentManager mFragmentManager;
	private SignUpFragment mSignUpFragment;
	private AccountRootFragment mAccountRootFragment;
	private AopIotBeingManagementApi mBeingManagement;
	// 1: portrait, 2: landscape
	private int mPreOrientation;
	private String mCurrFragTag = "";
	private int mLogoResId = 0;
	/**
	 * Defaults used when the launching intent lacks the customization extras; all three are passed
	 * unchanged to AccountRootFragment.newInstance.
	 */
	private int mBackgroundColor = -1;
	private int mBackgroundResId = -1;
	private Activity mActivity = null;
	/**
	 * Set from the intent in onStart and cleared once activation returns; while it is non-empty, a
	 * sign-in click starts activation instead of a plain sign-in.
	 */
	private String mEmailVerificationToken = null;
	private String mResetPasswordBeingId = null;
	private String mResetPasswordCode = null;
	/**
	 * Email and password of the account being signed up or activated; written by SignUpAsync on
	 * its background thread, by onSignInClick and by SignInAsync.
	 */
	private Bundle mUserSignupInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ccm_activity_account_manage);

		mActivity = this;
		ButterKnife.bind(mActivity);

		setSupportActionBar(mToolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		mFragmentManager = getSupportFragmentManager();
		mBeingManagement = new AopIotBeingManagementApiImpl(getApplicationContext());
		// An existing session skips the whole screen; the return stops the UI setup and the
		// permission check for an activity that is already finishing.
		if (mBeingManagement.aopIotIsUserLoggedIn()) {
			finishWithResult(Activity.RESULT_OK);
			return;
		}

		Intent intent = getIntent();
		mLogoResId = intent.getIntExtra("com.galdador.aop.customize_logo", 0);
		mBackgroundColor = intent.getIntExtra("com.galdador.aop.extra_customize_background_color", -1);
		mBackgroundResId = intent.getIntExtra("com.galdador.aop.extra_customize_background_res", -1);

		// init UI
		showRootPage(null);

		checkPermissions();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);

		if (requestCode == REQUEST_CODE_PERMISSION_SETTING) {
			checkPermissions();
		} else if (requestCode == REQUEST_ACTIVATE_ACCOUNT) {
			// Activation succeeded, so the stored credentials are used for an immediate sign-in,
			// which finishes the activity with RESULT_OK if it succeeds.
			if (resultCode == Activity.RESULT_OK) {
				Bundle userInfo = new Bundle();
				userInfo.putString("account_bundle_email", mUserSignupInfo.getString("account_bundle_email"));
				userInfo.putString("account_bundle_password", mUserSignupInfo.getString("account_bundle_password"));
				performSignIn(userInfo);
			} else {
				if (mCurrFragTag.equals(TAG_SIGN_UP)) {
					showRootPage(null);
				}
			}
			// onStart runs again after the child activity returns, so the token and the extra are
			// cleared here; otherwise activation would be launched again.
			mEmailVerificationToken = null;
			mUserSignupInfo = null;
			getIntent().removeExtra(EXTRA_EMAIL_VERIFICATION_TOKEN);
		} else if (requestCode == REQUEST_RESET_PASSWORD) {

			// Same reason as above: without removing these extras, the next onStart would reopen
			// the reset screen.
			mResetPasswordBeingId = null;
			mResetPasswordCode = null;
			getIntent().removeExtra("beingId");
			getIntent().removeExtra("confirmationCode");
		} else {
			// Other results go to the root fragment only while it is the page on screen.
			switch (mCurrFragTag) {
				case TAG_ACCOUNT_ROOT:
					if (mAccountRootFragment != null) {
						mAccountRootFragment.onActivityResult(requestCode, resultCode, data);
					}
					break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back from sign-up returns to the root page; back from the root page cancels the whole
		// flow.
		if (mCurrFragTag.equals(TAG_SIGN_UP)) {
			showRootPage(null);
		} else {
			finishWithResult(Activity.RESULT_CANCELED);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's up arrow behaves exactly like the back key.
				onBackPressed();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only a real switch between portrait and landscape is forwarded; other configuration
		// changes stop here.
		if (mPreOrientation == newConfig.orientation) {
			Log.d(TAG, "orientation not changed: " + mPreOrientation);
			return;
		} else {
			mPreOrientation = newConfig.orientation;
		}

		switch (mCurrFragTag) {
			case TAG_ACCOUNT_ROOT:
				if (mAccountRootFragment != null) {
					mAccountRootFragment.onOrientationChanged();
				}
				break;
			case TAG_SIGN_UP:
				if (mSignUpFragment != null) {
					mSignUpFragment.onOrientationChanged();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case PERMISSIONS_REQUEST: {
				boolean isDeny = false;
				// An empty result, which the platform gives when a request is interrupted, leaves
				// isDeny false and shows no dialog.
				if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
					for (int i = 0; i < permissions.length; i++) {
						Log.i(TAG, permissions[i] + " requested result is " + grantResults[i]);
						if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
							if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
								isDeny = true;
							}
							// The loop stops at the first storage entry; entries for other
							// permissions are only logged.
							break;
						}
					}
				}
				if (isDeny) {
					showStoragePermissionDeniedDialog();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The guard keeps unregister from running when no registration was made.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on every return to the foreground; the check keeps EventBus from
		// registering the same subscriber twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		// active account
		Intent intent = getIntent();
		mEmailVerificationToken = intent.getStringExtra(EXTRA_EMAIL_VERIFICATION_TOKEN);
		mResetPasswordBeingId = intent.getStringExtra("beingId");
		mResetPasswordCode = intent.getStringExtra("confirmationCode");

		// Activation needs both the token and credentials; on a fresh start mUserSignupInfo is
		// null, so the token waits until onSignInClick supplies credentials. Activation takes
		// precedence over a reset when both sets of extras are present.
		if (!TextUtils.isEmpty(mEmailVerificationToken) && mUserSignupInfo != null) {
			activateAccount();
		} else if (!TextUtils.isEmpty(mResetPasswordBeingId) && !TextUtils.isEmpty(mResetPasswordCode)) {
			resetPassword();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only stores the intent; the extras are acted on in the onStart that follows.
		setIntent(intent);
	}

	private void showStoragePermissionDeniedDialog() {
		final String appName = getString(R.string.app_name);
		new AlertDialog.Builder(mActivity)
				.setMessage(getString(R.string.ccm_need_permission_storage, appName))
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A true rationale means the system will still show the prompt, so the
						// request is repeated. Otherwise the app's settings page opens, and its
						// result comes back under code 0, which leads to checkPermissions again.
						if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
							ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
						} else {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.parse("package:" + AccountManageActivity.this.getPackageName()));
							startActivityForResult(intent, PERMISSIONS_REQUEST);
						}
					}
				})
				.setNegativeButton(R.string.ccm_exit, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// finishAffinity closes every activity of this task and sets no result;
						// older API levels only finish this activity with RESULT_CANCELED.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							finishAffinity();
						} else {
							finishWithResult(Activity.RESULT_CANCELED);
						}
					}
				}).show();
	}

	protected void finishWithResult(int result) {
		setResult(result);
		finish();
	}

	private void checkPermissions() {
		ArrayList<String> requestList = new ArrayList<>();
		for (String permission : PERMISSIONS) {
			int result = ContextCompat.checkSelfPermission(mActivity, permission);
			Log.i(TAG, "check " + permission + ", result is " + result);
			if (result != PackageManager.PERMISSION_GRANTED) {
				requestList.add(permission);
			}
		}

		String[] requestArray = new String[requestList.size()];
		String[] requestResult = requestList.toArray(requestArray);
		// The system prompt appears only when at least one listed permission is not yet granted;
		// with all granted nothing happens.
		if (requestResult != null && requestResult.length > 0) {
			ActivityCompat.requestPermissions(mActivity, requestResult, PERMISSIONS_REQUEST);
		}
	}

	private void showProgressDialog() {
		DialogUtils.showWaitingDialog(this);
	}

	private void dismissProgressDialog() {
		DialogUtils.dismissWaitingDialog();
	}

	private void hideKeyboard() {
		View view = getCurrentFocus();
		// With no focused view there is no window token to close the keyboard against, so nothing
		// is done.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public AlertDialog showAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null);

		return builder.show();
	}

	public AlertDialog showAlertDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null);

		return builder.show();
	}

	private void switchFragment(Fragment fragment, String tag) {
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.replace(mFragmentContainer.getId(), fragment, tag);
		transaction.commit();

		// The tag is recorded when the transaction is committed, not when it runs, so back
		// handling and result forwarding follow the new page at once.
		mCurrFragTag = tag;
	}

	private void showRootPage(String email) {
		// The root fragment is built once; later calls only change the prefilled email, for
		// example the address from a failed sign-up.
		if (mAccountRootFragment == null) {
			mAccountRootFragment = AccountRootFragment.newInstance(mLogoResId, mBackgroundColor, mBackgroundResId, email);
		} else {
			mAccountRootFragment.setDefaultEmail(email);
		}
		switchFragment(mAccountRootFragment, TAG_ACCOUNT_ROOT);
	}

	public void showSignUpPage() {
		if (mSignUpFragment == null) {
			mSignUpFragment = SignUpFragment.newInstance();
		}
		switchFragment(mSignUpFragment, TAG_SIGN_UP);
	}

	public void performSocialSignIn(String providerName, String providerAccessToken) {
		new SocialSignInAsync().execute(providerName, providerAccessToken);
	}

	public void performSignIn(Bundle userInfo) {
		new SignInAsync().execute(userInfo);
	}

	public void onSignInClick(Bundle userInfo) {
		// A pending verification token turns this click into activation with the typed
		// credentials; the sign-in then happens in onActivityResult after activation succeeds.
		if (!TextUtils.isEmpty(mEmailVerificationToken)) {
			mUserSignupInfo = userInfo;
			activateAccount();
		} else {
			performSignIn(userInfo);
		}
	}

	private void activateAccount() {
		// Checked again here because onSignInClick calls this without the onStart guard.
		if (!TextUtils.isEmpty(mEmailVerificationToken) && mUserSignupInfo != null) {
			Intent intent = new Intent(this, AccountActivationActivity.class);

			intent.putExtra("extra_userinfo", mUserSignupInfo);
			intent.putExtra("extra_token", mEmailVerificationToken);
			startActivityForResult(intent, REQUEST_ACTIVATE_ACCOUNT);
		}
	}

	private void resetPassword() {
		Intent intent = new Intent(this, ResetPasswordActivity.class);

		intent.putExtra("beingId", mResetPasswordBeingId);
		intent.putExtra("confirmationCode", mResetPasswordCode);
		startActivityForResult(intent, REQUEST_RESET_PASSWORD);
	}

	public void performSignUp(Bundle userInfo) {
		new SignUpAsync().execute(userInfo);
	}

	private void startCheckEmailActivity() {
		// Started without a request code, so no result comes back to this activity.
		if (mUserSignupInfo != null) {
			Intent intent = new Intent(this, AccountActivationActivity.class);
			intent.putExtra("extra_userinfo", mUserSignupInfo);
			startActivity(intent);
		}
	}

	@Subscribe
	public void onChangeEmailEvent(ChangeEmailEvent event) {
		Log.d(TAG, "onChangeEmailEvent = " + event.getMail());
		// Keeps the stored credentials in step with an email changed on the activation screen, so
		// the sign-in after activation uses the new address.
		mUserSignupInfo.putString("account_bundle_email", event.getMail());
	}

	private class SignUpAsync extends AsyncTask<Bundle, Void, String> {

		private List<Integer> errorSubcodes;

		@Override
		protected String doInBackground(Bundle... params) {
			String errorMessage = null;

			if (params != null) {
				// Only the first bundle is used; it becomes the shared signup info even if the
				// call then fails.
				mUserSignupInfo = params[0];

				AopIotBeingManagementApi.UserInfo being = new AopIotBeingManagementApi.UserInfo();
				being.username = mUserSignupInfo.getString("account_bundle_email");
				being.password = mUserSignupInfo.getString("account_bundle_password");
				being.country = mUserSignupInfo.getString("account_bundle_region");
				being.firstName = mUserSignupInfo.getString("account_bundle_first_name");
				being.lastName = mUserSignupInfo.getString("account_bundle_last_name");
				being.timezone = TimeZone.getDefault().getID();
				being.primaryEmail = being.username;

				try {
					mBeingManagement.aopIotCloudSignupUser(being, "https://deeplinks.example/activation?action=account_activation&");
					// The timezone is added to the shared bundle only after the SDK call returns
					// without an exception.
					mUserSignupInfo.putString("account_bundle_timezone", being.timezone);
				} catch (BeingManagementException e) {
					// errorSubcodes is filled on the background thread and read in onPostExecute,
					// which the task runs after this method returns.
					errorMessage = e.getMessage().substring(ERROR_MESSAGE_PREFIX.length());
					errorSubcodes = e.getStatusSubcodes();
				}
			} else {
				errorMessage = "no params";
			}

			return errorMessage;
		}

		@Override
		protected void onPreExecute() {
			hideKeyboard();
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			dismissProgressDialog();

			// A null or empty result means sign-up succeeded and the check-email screen opens.
			if (!TextUtils.isEmpty(errorMessage)) {
				Log.e(TAG, getString(R.string.ccm_sign_up_failed) + " " + errorMessage);
				try {
					JSONObject jsonObject = new JSONObject(errorMessage);
					int code = jsonObject.optInt(ERROR_KEY_CODE);
					String message = jsonObject.optString(ERROR_KEY_MESSAGE);

					// The first subcode decides the case when subcodes exist, and errorCode is
					// then ignored; for example, a USER_ALREADY_EXISTS subcode leads to
					// showAlreadyExist whatever errorCode holds.
					if (errorSubcodes != null && errorSubcodes.size() > 0) {
						// use status subcodes to distinguish error type
						int subCode = errorSubcodes.get(0);
						if (subCode == AopIotBASStatusSubcodes.USER_ALREADY_SIGNUP.getCode()
								|| subCode == AopIotBASStatusSubcodes.USER_ALREADY_EXISTS.getCode()) {
							showAlreadyExist();
						} else {
							showAlertDialog(getString(R.string.ccm_sign_up_failed), message);
						}
					} else {
						// Without subcodes, errorCode -101 is the only value treated as an
						// existing account.
						if (code == CODE_SIGN_UP_EXISTED) {
							showAlreadyExist();
						} else {
							showAlertDialog(getString(R.string.ccm_sign_up_failed), message);
						}
					}
				} catch (JSONException e) {
					// A message that is not JSON is shown as it came.
					showAlertDialog(getString(R.string.ccm_sign_up_failed), errorMessage);
				}
			} else {
				startCheckEmailActivity();
			}
		}

		private void showAlreadyExist() {
			final String email = mUserSignupInfo.getString("account_bundle_email");
			new AlertDialog.Builder(mActivity)
					.setTitle(R.string.ccm_sign_up_failed)
					.setMessage(getString(R.string.ccm_sign_up_redirect_sign_in, email))
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// OK returns to the root page with the address prefilled so the user
							// can sign in instead; No leaves the sign-up page open.
							showRootPage(email);
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
		}
	}

	private class SignInAsync extends AsyncTask<Bundle, Void, String> {

		private List<Integer> errorSubcodes;
		/**
		 * Kept so that an unverified-email failure can hand these credentials to the check-email
		 * screen.
		 */
		private Bundle userInfo = null;

		@Override
		protected String doInBackground(Bundle... params) {
			String errorMessage = null;

			AopIotBeingManagementApi.UserInfo being = new AopIotBeingManagementApi.UserInfo();
			if (params != null) {
				userInfo = params[0];

				being.username = userInfo.getString("account_bundle_email");
				being.password = userInfo.getString("account_bundle_password");
				// Unlike sign-up, sign-in sends the app id and no name or country fields.
				being.appId = getString(R.string.aop_app_title_id);
				being.timezone = TimeZone.getDefault().getID();

				try {
					mBeingManagement.aopIotCloudLoginUser(being);
				} catch (BeingManagementException e) {
					errorMessage = e.getMessage().substring(ERROR_MESSAGE_PREFIX.length());
					errorSubcodes = e.getStatusSubcodes();
				}
			} else {
				errorMessage = "no params";
			}

			return errorMessage;
		}

		@Override
		protected void onPreExecute() {
			hideKeyboard();
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			dismissProgressDialog();

			if (!TextUtils.isEmpty(errorMessage)) {
				Log.e(TAG, getString(R.string.ccm_sign_in_failed) + " " + errorMessage);
				try {
					JSONObject jsonObject = new JSONObject(errorMessage);
					int code = jsonObject.optInt(ERROR_KEY_CODE);

					String message = getString(R.string.ccm_sign_in_failed);

					// Example: subcodes [USER_BEING_NOT_FOUND] give the authorization-error text;
					// no subcodes with errorCode -102 give the same text; any other case keeps the
					// generic sign-in failure text.
					if (errorSubcodes != null && errorSubcodes.size() > 0) {
						// use status subcodes to distinguish error type
						int subCode = errorSubcodes.get(0);
						if (subCode == AopIotBASStatusSubcodes.USER_EMAIL_UNVERIFIED.getCode()) {
							// An unverified email is handled by opening the check-email screen, so
							// the fragment receives null in place of an error text.
							message = null;
							mUserSignupInfo = userInfo;
							startCheckEmailActivity();
						} else if (subCode == AopIotBASStatusSubcodes.USER_BEING_NOT_FOUND.getCode()) {
							message = getString(R.string.ccm_sign_in_authorization_error);
						}
					} else {
						if (code == CODE_SIGN_IN_AUTHORIZATION_ERROR) {
							message = getString(R.string.ccm_sign_in_authorization_error);
						}
					}

					if (mAccountRootFragment != null) {
						mAccountRootFragment.showErrorMessage(message);
					}

				} catch (JSONException e) {
					// A non-JSON error is passed to the fragment unchanged.
					if (mAccountRootFragment != null) {
						mAccountRootFragment.showErrorMessage(errorMessage);
					}
				}
			} else {
				// Success returns RESULT_OK to the caller and closes the account screen.
				finishWithResult(Activity.RESULT_OK);
			}
		}
	}

	private class SocialSignInAsync extends AsyncTask<String, Void, String> {

		private String providerName = null;
		private String providerAccessToken = null;

		@Override
		protected String doInBackground(String... params) {
			String errorMessage = null;

			AopIotBeingManagementApi.UserInfo being = new AopIotBeingManagementApi.UserInfo();
			if (params != null) {
				// Expects the provider name first and its access token second; any further values
				// are ignored.
				providerName = params[0];
				providerAccessToken = params[1];

				Log.d(TAG, "start social sign in with providerName: " + providerName);

				// Only the app id is set on the user info; the identity comes from the provider
				// token.
				being.appId = getString(R.string.aop_app_title_id);

				try {
					mBeingManagement.aopIotCloudLoginUser(being, providerName, providerAccessToken);
				} catch (BeingManagementException e) {
					// The message is kept whole, without stripping the prefix or parsing JSON as
					// the other tasks do.
					errorMessage = e.getMessage();
				}
			} else {
				errorMessage = "no params";
			}

			return errorMessage;
		}

		@Override
		protected void onPreExecute() {
			hideKeyboard();
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			dismissProgressDialog();

			if (!TextUtils.isEmpty(errorMessage)) {
				Log.e(TAG, getString(R.string.ccm_sign_in_failed) + " " + errorMessage);
				// Social sign-in errors appear in a dialog, not in the root fragment's error area.
				showAlertDialog(getString(R.string.ccm_sign_in_failed), errorMessage);
			} else {
				finishWithResult(Activity.RESULT_OK);
			}
		}
	}
}
