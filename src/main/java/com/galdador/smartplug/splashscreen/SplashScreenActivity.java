package com.galdador.smartplug.splashscreen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.smartplug.R;
import com.galdador.smartplug.account.SmartPlugAccountApi;
import com.galdador.smartplug.dashboard.DashboardActivity;
import com.galdador.smartplug.welcomepage.WelcomePageActivity;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.ArrayList;
import java.util.HashMap;

public class SplashScreenActivity extends AppCompatActivity {
    private static final String TAG = SplashScreenActivity.class.getSimpleName();

    /**
     * Only the welcome page is started for result with this code, so it is the only result
     * onActivityResult acts on.
     */
    private static final int REQUEST_CODE_LOGIN = 0;

    private AopIotBeingManagementApi mBeingManagement;
    /**
     * Stays null when the user is logged out or the cache read throws; startMainActivity compares
     * its userBeingId with a reset_password link's beingId.
     */
    private AopIotBeingManagementApi.UserInfo mUserInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        mBeingManagement = new AopIotBeingManagementApiImpl(getApplicationContext());

        // Starts false so that a throwing login check is treated as logged out and sends the user
        // to the welcome flow.
        boolean isLogin = false;
        try {
            isLogin = mBeingManagement.aopIotIsUserLoggedIn();
        } catch (BeingManagementException e) {
            e.printStackTrace();
        }

        if (isLogin) {
            try {
                // If this read fails, mUserInfo stays null and every reset_password link on the
                // dashboard path becomes reset_password_fail.
                mUserInfo = mBeingManagement.aopIotCacheGetUserInfo();
            } catch (BeingManagementException e) {
                e.printStackTrace();
            }
            startMainActivity();
        } else {
            startWelcomeActivity();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult requestCode: " + requestCode
                + ", resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LOGIN) {
            if (resultCode == RESULT_OK) {
                // RESULT_OK is checked against the SDK again before moving on; if the SDK still
                // reports logged out, only a snackbar is shown and this activity stays open.
                if (mBeingManagement.aopIotIsUserLoggedIn()) {
                    startMainActivity();
                } else {
                    String errorMessage = "Error!It should be logged in, but sdk said not!";
                    Log.e(TAG, errorMessage);
                    Snackbar.make(findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_SHORT).show();
                }
            } else {
                // Any other result, such as the user backing out of the welcome page, closes the
                // splash screen.
                finish();
            }
        }
    }

    /**
     * Builds the dashboard intent from the launch intent's deep link, if there is one, then starts
     * it and finishes, except on the Branch path, where the callback does both.
     */
    private void startMainActivity() {
        Intent intent = getIntent();
        if(intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                // Only the https branch ends with break, so a VIEW intent whose URI fits neither
                // link shape falls through to default and gets a plain dashboard intent.
                case Intent.ACTION_VIEW:
                    final Uri url = intent.getData();

                    if("smartplug".equals(url.getScheme()) && "open".equals(url.getHost())) {
                        Branch branch = Branch.getInstance();

                        branch.initSession(new Branch.BranchUniversalReferralInitListener() {
                            @Override
                            public void onInitFinished(BranchUniversalObject branchUniversalObject, LinkProperties linkProperties, BranchError error) {
                                // Plain dashboard intent, used as is when Branch reports an error
                                // or the link metadata has no "action" key.
                                Intent intent =new Intent (SplashScreenActivity.this,DashboardActivity.class);

                                if (error == null && branchUniversalObject != null
                                        && branchUniversalObject.getMetadata() != null
                                        && branchUniversalObject.getMetadata().containsKey("action")
                                        ){
                                    HashMap<String, String> aMetadata = branchUniversalObject.getMetadata();
                                    String aActionString = aMetadata.get("action");

                                    // Replaced with a VIEW intent so DashboardActivity receives
                                    // the action and its extras.
                                    intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setClass(SplashScreenActivity.this, DashboardActivity.class);
                                    intent.putExtra("action",aActionString);
                                    if("family_sharing".equals(aActionString)) {

                                        intent.putExtra("invitationId", aMetadata.get("invitationId"));
                                        intent.putExtra("invitationSecret", aMetadata.get("invitationSecret"));
                                        intent.putExtra("senderName", aMetadata.get("senderName"));
                                    } else if("reset_password".equals(aActionString)) {
                                        String beingId = aMetadata.get("beingId");
                                        // The reset code is passed on only for the signed-in user:
                                        // a link beingId of "b1" against a cached userBeingId of
                                        // "b2" takes the else branch.
                                        if(mUserInfo!= null && !TextUtils.isEmpty(beingId) && beingId.equals(mUserInfo.userBeingId)) {
                                            intent.putExtra("beingId", aMetadata.get("beingId"));
                                            intent.putExtra("confirmationCode", aMetadata.get("confirmationCode"));
                                        } else {
                                            // Writing "action" again replaces the value put
                                            // earlier, so the dashboard sees reset_password_fail
                                            // and gets no confirmation code.
                                            intent.putExtra("action", "reset_password_fail");
                                        }
                                    }

                                } else if (error != null) {
                                    Log.i(TAG,error.getMessage());
                                }
                                SplashScreenActivity.this.startActivity(intent);
                                finish();
                            }
                        },url,this);
                        // The Branch callback starts the dashboard and finishes this activity
                        return;
                    } else if("https".equals(url.getScheme()) && "deeplinks.example".equals(url.getHost())) {
                        String aActionString = url.getQueryParameter("action");
                        // Reuses the launch intent itself, keeping its ACTION_VIEW and data URI,
                        // and only points it at DashboardActivity before adding extras.
                        intent.setClass(SplashScreenActivity.this, DashboardActivity.class);
                        intent.putExtra("action",aActionString);

                        if("family_sharing".equals(aActionString)) {
                            intent.putExtra("invitationId", url.getQueryParameter("invitationId"));
                            intent.putExtra("invitationSecret",url.getQueryParameter("invitationSecret"));
                            intent.putExtra("senderName",url.getQueryParameter("senderName"));
                        } else if("reset_password".equals(aActionString)) {
                            String beingId = url.getQueryParameter("beingId");

                            if (mUserInfo != null && !TextUtils.isEmpty(beingId) && beingId.equals(mUserInfo.userBeingId)) {
                                intent.putExtra("beingId", url.getQueryParameter("beingId"));
                                intent.putExtra("confirmationCode", url.getQueryParameter("confirmationCode"));
                            } else {
                                intent.putExtra("action", "reset_password_fail");
                            }

                        }
                        break;
                    }

                // Reached by any action other than VIEW, and by fall-through from a VIEW intent
                // that matched neither link shape.
                default:
                    intent = new Intent(SplashScreenActivity.this, DashboardActivity.class);
            }
        } else {
            // A launch with no intent or no action opens the dashboard with no extras.
            intent = new Intent(SplashScreenActivity.this, DashboardActivity.class);
        }
        // By now, intent is either the retargeted launch intent or a new plain dashboard intent.
        SplashScreenActivity.this.startActivity(intent);
        finish();
    }

    /**
     * Builds the welcome page intent with a sign-in logo and three image and text resources. It
     * then either hands a deep link to the account login screen or opens the welcome page.
     */
    private void startWelcomeActivity() {
        Intent welcomeIntent = new Intent(SplashScreenActivity.this, WelcomePageActivity.class);
        welcomeIntent.putExtra("com.galdador.aop.customize_logo",
                R.drawable.img_signin_icon);
        // Images and texts are added in the same order, so index i of one list sits beside index i
        // of the other.
        ArrayList<Integer> logoImgId = new ArrayList<>();
        ArrayList<Integer> logoTxtId = new ArrayList<>();

        logoImgId.add(R.drawable.img_welcome1);
        logoImgId.add(R.drawable.img_welcome2);
        logoImgId.add(R.drawable.img_welcome3);
        logoTxtId.add(R.string.welcome_page_1);
        logoTxtId.add(R.string.welcome_page_2);
        logoTxtId.add(R.string.welcome_page_3);
        welcomeIntent.putIntegerArrayListExtra("com.galdador.aop.customize_logo_img", logoImgId);
        welcomeIntent.putIntegerArrayListExtra("com.galdador.aop.customize_logo_txt", logoTxtId);
        final Intent launchIntent = getIntent();

        if(launchIntent != null && launchIntent.getAction() != null) {
            if(launchIntent.getAction().equals(Intent.ACTION_VIEW)) {
                final Uri url = launchIntent.getData();

                if("smartplug".equals(url.getScheme()) && "open".equals(url.getHost())) {
                    Branch branch = Branch.getInstance();
                    // The callback opens the welcome page with startActivity rather than for
                    // result, so onActivityResult never runs for it. It then finishes this
                    // activity whatever the link held.
                    branch.initSession(new Branch.BranchUniversalReferralInitListener() {
                        @Override
                        public void onInitFinished(BranchUniversalObject branchUniversalObject, LinkProperties linkProperties, BranchError error) {
                            if (error == null && branchUniversalObject != null
                                    && branchUniversalObject.getMetadata() != null
                                    && branchUniversalObject.getMetadata().containsKey("action")
                                    ){
                                HashMap<String, String> aMetadata = branchUniversalObject.getMetadata();
                                String aActionString = aMetadata.get("action");
                                // Unlike the dashboard path, no beingId check is made here, since
                                // no user is logged in. The link's beingId and code go straight to
                                // the account login screen.
                                if("reset_password".equals(aActionString)) {
                                    SmartPlugAccountApi api = new SmartPlugAccountApi();
                                    api.setContext(getApplicationContext())
                                            .setBackgroundColor(getResources().getColor(R.color.colorPrimary))
                                            .setResetPassword(aMetadata.get("beingId"), aMetadata.get("confirmationCode"))
                                            .login(REQUEST_CODE_LOGIN,R.drawable.img_signin_icon);
                                } else if("account_activation".equals(aActionString)) {
                                    SmartPlugAccountApi api = new SmartPlugAccountApi();
                                    String token = aMetadata.get("emailVerificationToken");

                                    api.setContext(getApplicationContext())
                                            .setBackgroundColor(getResources().getColor(R.color.colorPrimary))
                                            .setExtraToken(token)
                                            .login(REQUEST_CODE_LOGIN,R.drawable.img_signin_icon);
                                } else {
                                    SplashScreenActivity.this.startActivity(welcomeIntent);
                                }
                            } else {
                                if (error != null) {
                                    Log.i(TAG,error.getMessage());
                                }
                                SplashScreenActivity.this.startActivity(welcomeIntent);
                            }
                            finish();
                        }
                    },url,this);

                } else if("https".equals(url.getScheme()) && "deeplinks.example".equals(url.getHost())) {
                    // The same actions as the Branch path, but read from the https query string.
                    String aActionString = url.getQueryParameter("action");
                    if("reset_password".equals(aActionString)) {
                        SmartPlugAccountApi api = new SmartPlugAccountApi();
                        api.setContext(getApplicationContext())
                                .setBackgroundColor(getResources().getColor(R.color.colorPrimary))
                                .setResetPassword(url.getQueryParameter("beingId"), url.getQueryParameter("confirmationCode"))
                                .login(REQUEST_CODE_LOGIN, R.drawable.img_signin_icon);
                        // This activity finishes right after asking the account API to show login,
                        // so it does not wait for a result here.
                        finish();
                    } else if ("account_activation".equals(aActionString)) {
                        String token = url.getQueryParameter("emailVerificationToken");
                        SmartPlugAccountApi api = new SmartPlugAccountApi();
                        api.setContext(getApplicationContext())
                                .setBackgroundColor(getResources().getColor(R.color.colorPrimary))
                                .setExtraToken(token)
                                .login(REQUEST_CODE_LOGIN, R.drawable.img_signin_icon);
                        finish();
                    } else {
                        // Any other action, and every non-deep-link launch below, opens the
                        // welcome page for result and keeps this activity alive until
                        // onActivityResult.
                        startActivityForResult(welcomeIntent, REQUEST_CODE_LOGIN);
                    }
                } else {
                    startActivityForResult(welcomeIntent, REQUEST_CODE_LOGIN);
                }

            } else {
                startActivityForResult(welcomeIntent, REQUEST_CODE_LOGIN);
            }
        } else {
            startActivityForResult(welcomeIntent, REQUEST_CODE_LOGIN);
        }
    }

    /**
     * Only stores the new intent, so that later getIntent calls, such as startMainActivity after a
     * login result, read the newest deep link. No routing happens here.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
    }
}
