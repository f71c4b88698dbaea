/*
 * Starts SplashScreenActivity with different intents and sign-in states, and follows the
 * activities it starts. A signed-out main start runs through the welcome page and sign-in to the
 * dashboard. A signed-in one, or one from a link, reaches the dashboard, where the link's action
 * shows as a dialog. Started activities are taken from the application's shadow queue, and work
 * that the network backs is awaited through Screens.await.
 */
package com.galdador.smartplug.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.smartplug.R;
import com.galdador.smartplug.Screens;
import com.galdador.smartplug.StandIn;
import com.galdador.smartplug.account.SmartPlugAccountManageActivity;
import com.galdador.smartplug.dashboard.DashboardActivity;
import com.galdador.smartplug.family.TwoUsers;
import com.galdador.smartplug.welcomepage.WelcomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's start: welcome and sign-in, or straight to the dashboard, with the link's action. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newStartGoesFromWelcomeThroughSignInToTheDashboard() {
        // A main start while signed out.
        Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Activity welcome = Screens.startNext();
        assertTrue(welcome instanceof WelcomePageActivity);

        Screens.click(welcome.findViewById(R.id.button_welcome));
        Activity signIn = Screens.startNext();
        assertTrue(signIn instanceof SmartPlugAccountManageActivity);
        ((EditText) signIn.findViewById(R.id.edit_email)).setText(StandIn.EMAIL);
        ((EditText) signIn.findViewById(R.id.edit_password)).setText(StandIn.PASSWORD);
        Screens.click(signIn.findViewById(R.id.text_sign_in));

        // Sign-in ends its activity once it has started the next one, so finishing marks that the
        // sign-in went through.
        Screens.await("the dashboard", () -> signIn.isFinishing());
        assertEquals(DashboardActivity.class.getName(), nextStartedClass());
    }

    @Test
    public void aSignedOutStartFromAnotherLinkShowsTheWelcomePages() {
        // Signed out, a link whose host the app does not handle still leads to the welcome pages.
        Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x"))).setup();
        assertTrue(Screens.startNext() instanceof WelcomePageActivity);
    }

    @Test
    public void signedInStartGoesStraightToTheDashboard() {
        StandIn.signIn(context);

        Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        assertEquals(DashboardActivity.class.getName(), nextStartedClass());
    }

    @Test
    public void linksCarryTheirActionToTheDashboard() throws Exception {
        // The member signs up first so the organizer can invite them; the invitation mail's link
        // is then opened signed in as the member.
        String member = TwoUsers.signUpMember(context);
        AopIotBeingManagementApi organizer = TwoUsers.signIn(context, null);
        try {
            organizer.aopIotCloudInviteUserToFamilyGroup(organizer.aopIotCloudCreateFamilyGroupForUser().groupId, member,
                    "https://deeplinks.example/invite?action=family_sharing&senderName=DemoUser&");
            AopIotBeingManagementApi api = TwoUsers.signIn(context, member);

            Screens.click(startFromLink(StandIn.mailLink("family-invitation", member), R.string.family_join_confirm)
                    .getButton(DialogInterface.BUTTON_POSITIVE));
            Screens.await("joined", () -> context.getString(R.string.join_success).equals(ShadowToast.getTextOfLatestToast()));
            // The organizer and the joined member make two.
            assertEquals(2, TwoUsers.familyOf(api).memberCount.intValue());

            // The link's beingId is not the signed-in member's, so the dashboard shows the
            // other-user message instead of a reset.
            startFromLink("https://deeplinks.example/go?action=reset_password&beingId=u_0&confirmationCode=code",
                    R.string.reset_password_link_other_user);
        } finally {
            // Runs even when an assertion fails, so no family built here is left behind.
            TwoUsers.removeSeededFamily(context);
        }
    }

    @Test
    public void anAppLinkIsReadThroughTheLinkService() {
        StandIn.signIn(context);

        // A custom-scheme link rather than an https one.
        startFromLink("smartplug://open?action=reset_password&beingId=u_0&confirmationCode=code",
                R.string.reset_password_link_other_user);
    }

    /** The dialog the link's action shows on the dashboard, among the dialogs shown (its firmware prompt too). */
    private AlertDialog startFromLink(String url, int expectedMessage) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Robolectric.buildActivity(SplashScreenActivity.class, link).setup();
        // A smartplug://open link starts the dashboard once the link service answered.
        Screens.await("the dashboard", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Screens.startNext();
        Screens.await("the link's action", () -> Screens.shownDialog(context.getString(expectedMessage)) != null);
        // The dialog is found by its message, since other dialogs may be showing at the same time.
        return (AlertDialog) Screens.shownDialog(context.getString(expectedMessage));
    }

    private static String nextStartedClass() {
        Intent next;
        // Started intents without a component are skipped until one names an activity class.
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next.getComponent() == null);
        return next.getComponent().getClassName();
    }
}
