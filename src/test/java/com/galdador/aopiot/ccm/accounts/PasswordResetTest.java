/*
 * Drives the forgot-password and reset screens through their views and checks the outcome against
 * the cloud through the SDK. forgotPassword opens the sign-in page, follows its forgot link into
 * the screen that link starts, and submits an email. reset starts ResetPasswordActivity straight
 * from a mailed link's beingId and confirmationCode and saves a password. The first test chains
 * the request, the mailed link, the reset and a sign-in with the new password; the second checks
 * that an unknown email and a reset code used a second time are both refused.
 */
package com.galdador.aopiot.ccm.accounts;

import static com.galdador.aopiot.ccm.accounts.AccountScreens.accountScreen;
import static com.galdador.aopiot.ccm.accounts.AccountScreens.activatedUser;
import static com.galdador.aopiot.ccm.accounts.AccountScreens.newEmail;
import static com.galdador.aopiot.ccm.accounts.AccountScreens.openLink;
import static com.galdador.aopiot.ccm.accounts.AccountScreens.type;
import static com.galdador.smartplug.Screens.start;
import static com.galdador.smartplug.StandIn.mailLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi.PasswordResetVerificationMethod;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.smartplug.R;
import com.galdador.smartplug.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Forgot password on the sign-in page, and the reset from the mailed link. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns as soon as submit is clicked without waiting for the cloud's answer, so each caller
     * waits for the outcome it expects: the end text on success, or a toast on refusal.
     */
    private static Activity forgotPassword(String email) {
        Activity screen = accountScreen();
        screen.findViewById(R.id.text_forgot).performClick();
        // The forgot screen is the activity the sign-in page asked to start, so it is taken from
        // the shadow's started intents and built here.
        Activity forgot = start(shadowOf(screen).getNextStartedActivity());
        type(forgot, R.id.edit_email, email);
        forgot.findViewById(R.id.text_submit).performClick();
        return forgot;
    }

    @Test
    public void forgotPasswordThenResetFromTheLinkAndSignInWithTheNewPassword() throws Exception {
        // The user starts with the password Before123, so the later sign-in with After1234 only
        // passes if the reset actually changed it.
        String email = activatedUser("Before123");
        Activity forgot = forgotPassword(email);
        StandIn.waitFor("mail sent", 30000, () -> forgot.findViewById(R.id.text_forgot_password_end).getVisibility() == View.VISIBLE);
        // On success the email field is hidden; in the refusal test the same field stays visible.
        assertEquals(View.GONE, forgot.findViewById(R.id.edit_email).getVisibility());
        // The same submit view closes the screen once the mail is sent, instead of sending again.
        forgot.findViewById(R.id.text_submit).performClick();
        assertTrue(forgot.isFinishing());

        Activity screen = openLink(mailLink("password-reset", email));
        // The intent is kept because receiveResult below has to match the request this screen
        // made.
        Intent resetIntent = shadowOf(screen).getNextStartedActivity();
        Activity reset = start(resetIntent);
        type(reset, R.id.edit_password, "After1234");
        // The confirmation differs by one character (After1234 against After12345), so the screen
        // must show its mismatch message instead of calling the cloud.
        type(reset, R.id.edit_confirm_password, "After12345");
        reset.findViewById(R.id.text_submit).performClick();
        assertEquals(reset.getString(R.string.ccm_message_confirm_password_invalid), text(reset, R.id.text_error_msg));
        type(reset, R.id.edit_confirm_password, "After1234");
        reset.findViewById(R.id.text_submit).performClick();
        StandIn.waitFor("reset", 30000, reset::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        // Hands RESULT_OK back to the screen the link opened, as the system would once the reset
        // finished, before signing in on that screen.
        shadowOf(screen).receiveResult(resetIntent, Activity.RESULT_OK, null);

        type(screen, R.id.edit_email, email);
        type(screen, R.id.edit_password, "After1234");
        screen.findViewById(R.id.text_sign_in).performClick();
        StandIn.waitFor("sign-in", 30000, screen::isFinishing);
        // The SDK's cached user only holds this email if the sign-in with the new password
        // succeeded.
        assertEquals(email, new AopIotBeingManagementApiImpl(screen).aopIotCacheGetUserInfo().username);
    }

    /** The reset screen as the link opens it, with a new password typed twice and saved. */
    private static Activity reset(Uri link, String password) {
        // Builds the intent directly from the link's query parameters rather than going through
        // the splash screen, so the same link can be opened twice.
        Activity reset = start(new Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity.class)
                .putExtra("beingId", link.getQueryParameter("beingId"))
                .putExtra("confirmationCode", link.getQueryParameter("confirmationCode")));
        type(reset, R.id.edit_password, password);
        type(reset, R.id.edit_confirm_password, password);
        reset.findViewById(R.id.text_submit).performClick();
        // Waits for either outcome, a finished screen on success or a visible error on refusal,
        // and leaves the caller to check which one happened.
        StandIn.waitFor("answer", 30000, () -> reset.isFinishing()
                || reset.findViewById(R.id.text_error_msg).getVisibility() == View.VISIBLE);
        return reset;
    }

    @Test
    public void anUnknownEmailAndAUsedResetCodeAreRefused() throws Exception {
        // The email is new, so no account exists for it and the request must be refused.
        Activity forgot = forgotPassword(newEmail("nobody"));
        String fail = forgot.getString(R.string.ccm_forgot_password_fail);
        // The refusal shows up only as a toast, so the test polls the text of the latest toast.
        StandIn.waitFor("refusal", 30000, () -> fail.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.edit_email).getVisibility());

        String email = activatedUser("Before123");
        // Asks for the reset through the SDK instead of the screens, so a link is mailed for this
        // user without starting any activities.
        new AopIotBeingManagementApiImpl(RuntimeEnvironment.getApplication()).aopIotCloudRequestUserPasswordReset(email,
                PasswordResetVerificationMethod.PASSWORD_RESET_TOKEN_VERIFICATION, AccountDefine.APP_LINK_URL_RESET_PASSWORD);
        Uri link = Uri.parse(mailLink("password-reset", email));
        assertTrue(reset(link, "First1234").isFinishing());
        // Uses the same link, and so the same confirmation code, a second time.
        Activity again = reset(link, "Second123");

        assertFalse(again.isFinishing());
        assertEquals(again.getString(R.string.ccm_reset_password_fail), text(again, R.id.text_error_msg));
    }
}
