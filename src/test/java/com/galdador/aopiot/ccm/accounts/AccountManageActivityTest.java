/*
 * Each test opens the account screen with accountScreen, types into fields with type, clicks views
 * and polls with StandIn.waitFor, since results arrive after the click returns. Google and
 * Facebook sign-in are driven by handing the screen the result their own activities would return.
 * waitForDashboard is the common success check, reading the signed-in user back through the SDK
 * API.
 */
package com.galdador.aopiot.ccm.accounts;

import static com.galdador.aopiot.ccm.accounts.AccountScreens.accountScreen;
import static com.galdador.aopiot.ccm.accounts.AccountScreens.newEmail;
import static com.galdador.aopiot.ccm.accounts.AccountScreens.openLink;
import static com.galdador.aopiot.ccm.accounts.AccountScreens.type;
import static com.galdador.smartplug.Screens.start;
import static com.galdador.smartplug.StandIn.mailLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.smartplug.R;
import com.galdador.smartplug.StandIn;
import com.galdador.smartplug.dashboard.DashboardActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing in (password, Google, Facebook), signing up and activating, on the account screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountManageActivityTest {

    /**
     * Fails if no view has this id or it is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the screen finished with RESULT_OK after opening the dashboard; the user signed in. */
    private static AopIotBeingManagementApi.UserInfo waitForDashboard(Activity screen) {
        // Finishing alone could mean anything, so the result code and the next started activity
        // are checked to confirm a successful sign-in.
        StandIn.waitFor("sign-in", 30000, screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // A new API instance on the screen's context reports login state and returns the cached
        // user, so tests can assert on who signed in.
        AopIotBeingManagementApi api = new AopIotBeingManagementApiImpl(screen);
        assertTrue(api.aopIotIsUserLoggedIn());
        return api.aopIotCacheGetUserInfo();
    }

    private static void waitForToast(String text) {
        // Compares with the latest toast only, so an earlier matching toast stops counting once a
        // newer one is shown.
        StandIn.waitFor(text, 30000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signInShowsTheErrorForAWrongPasswordThenOpensTheDashboard() {
        Activity screen = accountScreen();
        type(screen, R.id.edit_email, StandIn.EMAIL);
        // The wrong password must leave the screen open with the authorization error; the same
        // screen then succeeds with the right password, so a failed attempt does not block a
        // retry.
        type(screen, R.id.edit_password, "Wrong123");
        screen.findViewById(R.id.text_sign_in).performClick();
        StandIn.waitFor("error", 30000, () -> screen.findViewById(R.id.text_error_msg).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.ccm_sign_in_authorization_error), text(screen, R.id.text_error_msg));
        assertFalse(screen.isFinishing());

        type(screen, R.id.edit_password, StandIn.PASSWORD);
        screen.findViewById(R.id.text_sign_in).performClick();
        assertEquals(StandIn.EMAIL, waitForDashboard(screen).username);
    }

    @Test
    public void signInWithGoogle() throws Exception {
        Activity screen = accountScreen();
        // Google's sign-in activity answers the root page's request (code 0) with the account.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g1\",\"tokenId\":\"google-id-token-"
                + System.nanoTime() + "\",\"email\":\"g@example.com\",\"expirationTime\":\""
                + (System.currentTimeMillis() / 1000 + 3600) + "\",\"obfuscatedIdentifier\":\"g1\",\"grantedScopes\":[]}");
        // Finds the root page in fragment_container and calls its onActivityResult directly, so no
        // Google activity runs in the test.
        Fragment rootPage = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        rootPage.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        // Only the u_ prefix of the user being id is checked here, not the account's e-mail.
        assertTrue(waitForDashboard(screen).userBeingId.startsWith("u_"));
    }

    @Test
    public void signInWithFacebook() throws Exception {
        Activity screen = accountScreen();
        // The Facebook button must start FacebookActivity; the test intercepts that intent instead
        // of running it.
        screen.findViewById(R.id.button_sign_in_facebook).performClick();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());

        // The Facebook activity's answer: a token result for the request it was given.
        Object request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token carries the app's facebook_app_id, both requested permissions and a one-hour
        // expiry; nanoTime makes each run's token string distinct.
        AccessToken token = new AccessToken("facebook-token-" + System.nanoTime(), screen.getString(R.string.facebook_app_id),
                "fb1", Arrays.asList("public_profile", "email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600000), new Date(), null);
        // createTokenResult is reached by reflection and setAccessible, then invoked with a null
        // receiver as a static method, pairing the token with the original request.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult",
                Class.forName("com.facebook.login.LoginClient$Request"), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent answer = new Intent().putExtra("com.facebook.LoginFragment:Result",
                (android.os.Parcelable) tokenResult.invoke(null, request, token));
        // receiveResult feeds the answer back as the result of the login intent, as if the
        // Facebook activity had returned RESULT_OK.
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, answer);

        assertTrue(waitForDashboard(screen).userBeingId.startsWith("u_"));
    }

    @Test
    public void signUpCheckEmailResendChangeEmailActivateFromTheLinkAndSignIn() throws Exception {
        // email signs up; movedTo replaces it from the check-e-mail screen and is the address
        // later activated.
        String email = newEmail("signup");
        String movedTo = newEmail("moved");
        Activity screen = accountScreen();
        screen.findViewById(R.id.text_sign_up).performClick();
        StandIn.waitFor("sign-up page", 30000, () -> screen.findViewById(R.id.edit_first_name) != null);
        type(screen, R.id.edit_email, email);
        // Five characters is under the 6 to 16 length rule, so submit shows the length message at
        // once, without any wait.
        type(screen, R.id.edit_password, "12345");
        type(screen, R.id.edit_first_name, "Ann");
        type(screen, R.id.edit_last_name, "Lee");
        screen.findViewById(R.id.text_submit).performClick();
        assertEquals(screen.getString(R.string.ccm_message_pw_length_not_enough, 6, 16), text(screen, R.id.text_error_msg));

        type(screen, R.id.edit_password, "Secret123");
        screen.findViewById(R.id.text_submit).performClick();
        // A valid sign-up is seen as a started activity, which is brought up from its intent and
        // must mention the e-mail.
        StandIn.waitFor("check-e-mail screen", 30000, () -> shadowOf(screen).peekNextStartedActivity() != null);
        Activity check = start(shadowOf(screen).getNextStartedActivity());
        assertTrue(text(check, R.id.check_email_message).contains(email));

        check.findViewById(R.id.resend_email).performClick();
        waitForToast(check.getString(R.string.ccm_activate_account_resend_email_success));
        // The change-e-mail dialog has its own edit_email field; the positive button submits
        // movedTo.
        check.findViewById(R.id.change_email).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_email)).setText(movedTo);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(check.getString(R.string.ccm_activate_account_change_email_success));
        // A resend after the change goes to the new address.
        check.findViewById(R.id.resend_email).performClick();
        waitForToast(check.getString(R.string.ccm_activate_account_resend_email_success));

        // Signing in before the account is active opens the check-e-mail screen again.
        screen.onBackPressed();
        // Back leaves the sign-up page, and the sign-in button reappearing marks the sign-in page.
        StandIn.waitFor("sign-in page", 30000, () -> screen.findViewById(R.id.text_sign_in) != null);
        type(screen, R.id.edit_email, movedTo);
        type(screen, R.id.edit_password, "Secret123");
        screen.findViewById(R.id.text_sign_in).performClick();
        StandIn.waitFor("check-e-mail screen", 30000, () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertTrue(text(start(shadowOf(screen).getNextStartedActivity()), R.id.check_email_message).contains(movedTo));

        // The activation link for movedTo opens as its own screen; signing in from it starts an
        // activation activity rather than the dashboard.
        Activity linked = openLink(mailLink("activation", movedTo));
        type(linked, R.id.edit_email, movedTo);
        type(linked, R.id.edit_password, "Secret123");
        linked.findViewById(R.id.text_sign_in).performClick();
        Intent activate = shadowOf(linked).getNextStartedActivity();
        Activity activation = start(activate);
        String signIn = activation.getString(R.string.ccm_account_activated_btn_text);
        StandIn.waitFor("activated", 30000, () -> signIn.equals(text(activation, R.id.button1)));
        activation.findViewById(R.id.button1).performClick();
        // The activation screen's result code is handed back to the linked screen as the answer to
        // its activate intent, which then continues to the dashboard.
        shadowOf(linked).receiveResult(activate, shadowOf(activation).getResultCode(), null);

        // The dashboard user is movedTo, not the first address, so the change reached the account.
        assertEquals(movedTo, waitForDashboard(linked).username);
    }

    @Test
    public void signUpWithATakenEmailOffersToSignInWithIt() {
        Activity screen = accountScreen();
        screen.findViewById(R.id.text_sign_up).performClick();
        StandIn.waitFor("sign-up page", 30000, () -> screen.findViewById(R.id.edit_first_name) != null);
        type(screen, R.id.edit_email, StandIn.EMAIL);
        type(screen, R.id.edit_password, "Another123");
        // Submitting an existing e-mail must not create an account; an AlertDialog offers
        // ccm_sign_up_redirect_sign_in for that address instead.
        screen.findViewById(R.id.text_submit).performClick();
        String offer = screen.getString(R.string.ccm_sign_up_redirect_sign_in, StandIn.EMAIL);
        // Polls until the latest dialog is a showing AlertDialog with exactly the offer text; its
        // positive button then accepts it.
        StandIn.waitFor("offer", 30000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().equals(offer));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor("sign-in page", 30000, () -> screen.findViewById(R.id.text_sign_in) != null);

        // Accepting returns to the sign-in page with the e-mail carried over, and no other
        // activity has been started.
        assertEquals(StandIn.EMAIL, text(screen, R.id.edit_email));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
