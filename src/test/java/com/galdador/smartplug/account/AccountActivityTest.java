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
import com.galdador.smartplug.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 23: the account screen as the settings tab opens it, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The account screen with the extras SettingsFragment.showAccount passes for this user. */
    private AccountActivity open(AopIotBeingManagementApi.UserInfo user) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra(AccountActivity.EXTRA_USER_NAME, user.firstName + " " + user.lastName);
        intent.putExtra(AccountActivity.EXTRA_EMAIL, user.primaryEmail);
        intent.putExtra(AccountActivity.EXTRA_COUNTRY, user.country);
        if (user.externalProviderIds instanceof HashMap) {
            intent.putExtra(AccountActivity.EXTRA_PROVIDER_IDS, (HashMap) user.externalProviderIds);
        }
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    private static String text(AccountActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserAndSignsOut() {
        AopIotBeingManagementApi api = StandIn.signIn(context);
        AccountActivity account = open(api.aopIotCloudGetUserInfo());
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Demo User", text(account, R.id.text_name));
        assertEquals(StandIn.EMAIL, text(account, R.id.text_email));
        assertEquals("United States", text(account, R.id.text_country));
        ImageView avatar = account.findViewById(R.id.image_user);
        assertEquals(R.drawable.img_account, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        account.findViewById(R.id.text_signout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor("sign-out", 20000, account::isFinishing);
        assertEquals(AccountActivity.RESULT_LOGOUT, shadowOf(account).getResultCode());
        assertFalse(new AopIotBeingManagementApiImpl(context).aopIotIsUserLoggedIn());
    }

    @Test
    public void changePasswordRefusesAMismatchAndSavesAGoodOne() {
        // A user of this test's own, so the seeded password stays.
        String email = "pw" + System.nanoTime() + "@example.com";
        AopIotBeingManagementApi api = new AopIotBeingManagementApiImpl(context);
        AopIotBeingManagementApi.UserInfo user = new AopIotBeingManagementApi.UserInfo();
        user.username = email;
        user.password = "Old12345";
        user.country = "GB";
        user.firstName = "Pat";
        user.lastName = "Word";
        api.aopIotCloudSignupUser(user, null);
        String link = activationLink(email);
        api.aopIotCloudCreateUser(user, link.substring(link.indexOf("emailVerificationToken=") + 23));
        assertTrue(signIn(email, "Old12345").aopIotIsUserLoggedIn());
        AccountActivity account = open(api.aopIotCloudGetUserInfo());

        account.findViewById(R.id.text_change_password).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_old_password)).setText("Old12345");
        ((EditText) dialog.findViewById(R.id.edit_new_password)).setText("New12345");
        ((EditText) dialog.findViewById(R.id.edit_confirm_password)).setText("New54321");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertNotNull(((TextInputLayout) dialog.findViewById(R.id.text_input_layout_confirm_password)).getError());

        // The cloud refuses a wrong old password; its message shows and the fields stay.
        ((EditText) dialog.findViewById(R.id.edit_old_password)).setText("Wrong123");
        ((EditText) dialog.findViewById(R.id.edit_confirm_password)).setText("New12345");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor("the refusal", 20000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != dialog);
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.edit_old_password)).setText("Old12345");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor("the password change", 20000, () -> !dialog.isShowing());
        assertEquals(account.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast());

        api.aopIotCloudLogoutUser();
        assertFalse(signIn(email, "Old12345").aopIotIsUserLoggedIn());
        assertTrue(signIn(email, "New12345").aopIotIsUserLoggedIn());
    }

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

    /** The link in the stand-in's activation mail to this address (stubs/cloud/README.md). */
    private static String activationLink(String email) {
        File[] mails = new File("stubs/cloud/target/outbox").listFiles(
                (dir, name) -> name.endsWith("-activation-" + email + ".txt"));
        assertEquals(1, mails.length);
        try {
            List<String> lines = Files.readAllLines(mails[0].toPath());
            return lines.get(lines.size() - 1);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
