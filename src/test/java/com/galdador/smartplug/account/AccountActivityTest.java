package com.galdador.smartplug.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.smartplug.R;
import com.galdador.smartplug.Screens;
import com.galdador.smartplug.StandIn;
import com.galdador.smartplug.dashboard.DashboardActivity;
import com.galdador.smartplug.splashscreen.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 23: the account screen, opened from the settings tab's account row, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    /**
     * The SDK clients built on this context share sign-in state with the activities the tests
     * start, so a fresh client can check whether the screen signed the user out.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openFromSettings and read after the account screen finishes, so its result can go
     * back to the dashboard that started it.
     */
    private DashboardActivity dashboard;
    private Intent accountIntent;

    /**
     * The signed-in user's dashboard, its settings tab once the user's settings came, the account
     * row; the dashboard stops as the account screen comes to the front, so no prompt of its own
     * comes up over that screen.
     */
    private AccountActivity openFromSettings() {
        // setup() runs create, start and resume, so the settings tab is built before its rows are
        // read.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        dashboard = controller.get();
        // The account row comes first in the settings list. Robolectric records the activity the
        // click starts instead of launching it.
        Screens.click(Screens.settingsRows(dashboard).getChildAt(0));
        // getNextStartedActivity removes the intent it returns, so a later call in the sign-out
        // test sees only the splash intent.
        accountIntent = shadowOf(dashboard).getNextStartedActivity();
        controller.pause().stop();
        return Robolectric.buildActivity(AccountActivity.class, accountIntent).setup().get();
    }

    /**
     * Reads a view's current text as a String. It throws ClassCastException if the id belongs to a
     * view that is not a TextView.
     */
    private static String text(AccountActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserAndSignsOutToTheSplash() {
        // The seeded account, whose profile supplies the name, email and country checked below.
        StandIn.signIn(context);
        AccountActivity account = openFromSettings();

        assertEquals("Demo User", text(account, R.id.text_name));
        assertEquals(StandIn.EMAIL, text(account, R.id.text_email));
        assertEquals("United States", text(account, R.id.text_country));
        // No sign-in provider: the placeholder.
        ImageView avatar = account.findViewById(R.id.image_user);
        assertEquals(R.drawable.img_account, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        // The sign-out link opens a confirmation dialog, and its positive button starts the
        // sign-out.
        Screens.click(account.findViewById(R.id.text_signout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The sign-out finishes on another thread, so the check of the SDK has to wait until the
        // screen finishes.
        Screens.await("the sign-out", account::isFinishing);
        assertFalse(new AopIotBeingManagementApiImpl(context).aopIotIsUserLoggedIn());
        // Robolectric does not deliver activity results by itself. This passes the account
        // screen's result code to the dashboard as if startActivityForResult had returned.
        shadowOf(dashboard).receiveResult(accountIntent, shadowOf(account).getResultCode(), null);
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void changePasswordRefusesAMismatchAndAWrongOldPasswordAndSavesAGoodOne() throws Exception {
        // A user of this test's own (password Pass1234), so the seeded password stays.
        String email = Screens.signUpAndSignIn(context);
        AccountActivity account = openFromSettings();

        Screens.click(account.findViewById(R.id.text_change_password));
        // The change-password link shows this dialog, and the test keeps it to check its fields
        // and compare it with later dialogs.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_old_password)).setText("Pass1234");
        ((EditText) dialog.findViewById(R.id.edit_new_password)).setText("New12345");
        ((EditText) dialog.findViewById(R.id.edit_confirm_password)).setText("New54321");
        // New12345 and New54321 differ, so the dialog stays open and the confirm field's layout
        // shows an error.
        Screens.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(dialog.isShowing());
        assertNotNull(((TextInputLayout) dialog.findViewById(R.id.text_input_layout_confirm_password)).getError());

        // The cloud refuses a wrong old password; its message shows and the fields stay.
        ((EditText) dialog.findViewById(R.id.edit_old_password)).setText("Wrong123");
        ((EditText) dialog.findViewById(R.id.edit_confirm_password)).setText("New12345");
        // The new fields now match, but the old password is wrong, so only the cloud can refuse
        // this one.
        Screens.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // The refusal appears as a second AlertDialog. The wait therefore checks that the latest
        // dialog is a different object, not just that it is an AlertDialog.
        Screens.await("the refusal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != dialog);
        // The password dialog stays open behind the refusal, so only the old password needs typing
        // again.
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.edit_old_password)).setText("Pass1234");
        Screens.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // The dialog closes only when the cloud accepts the change, and a success toast follows.
        Screens.await("the password change", () -> !dialog.isShowing());
        assertEquals(account.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast());

        // Signing out first means each sign-in below starts with no session.
        new AopIotBeingManagementApiImpl(context).aopIotCloudLogoutUser();
        assertFalse(signIn(email, "Pass1234").aopIotIsUserLoggedIn());
        assertTrue(signIn(email, "New12345").aopIotIsUserLoggedIn());
    }

    /**
     * Returns a client that is signed in only if the cloud accepted these credentials. A
     * BeingManagementException becomes a not-signed-in result instead of a test error. Unlike
     * StandIn.signIn, it sets no timezone.
     */
    private AopIotBeingManagementApi signIn(String email, String password) {
        AopIotBeingManagementApi api = new AopIotBeingManagementApiImpl(context);
        AopIotBeingManagementApi.UserInfo user = new AopIotBeingManagementApi.UserInfo();
        user.username = email;
        user.password = password;
        user.appId = context.getString(R.string.aop_app_title_id);
        try {
            api.aopIotCloudLoginUser(user);
        } catch (BeingManagementException refused) {
            // a wrong password: not signed in
        }
        return api;
    }
}
