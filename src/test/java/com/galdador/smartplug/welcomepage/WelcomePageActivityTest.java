/*
 * Follows the signed-out start from the splash screen into the welcome carousel, checks that the
 * first real page shows, and uses the welcome button to open sign-in. Each started activity is
 * read from Robolectric's queue and started by hand through Screens.start.
 */
package com.galdador.smartplug.welcomepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.galdador.smartplug.R;
import com.galdador.smartplug.Screens;
import com.galdador.smartplug.account.SmartPlugAccountManageActivity;
import com.galdador.smartplug.splashscreen.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The welcome carousel the splash screen shows a signed-out user, and its way to sign in. */
@RunWith(RobolectricTestRunner.class)
public class WelcomePageActivityTest {

    @Test
    public void splashShowsTheWelcomePagesWhoseButtonOpensSignIn() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        WelcomePageActivity welcome = (WelcomePageActivity) Screens.start(shadowOf(splash).getNextStartedActivity());

        // Three pages, with a copy of the last in front and of the first at the end.
        ViewPager pager = welcome.findViewById(R.id.viewpager_welcome);
        // Three real pages plus a copy at each end make five.
        assertEquals(5, pager.getAdapter().getCount());
        // Item 0 is the copy of the last page, so the first real page is at 1.
        assertEquals(1, pager.getCurrentItem());
        TextView shown = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())
                .getView().findViewById(R.id.txt_welcome);
        assertEquals(welcome.getString(R.string.welcome_page_1), shown.getText().toString());

        // Clicked directly without idling the looper, so the start and finish happen within this
        // call.
        welcome.findViewById(R.id.button_welcome).performClick();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SmartPlugAccountManageActivity.class.getName(), login.getComponent().getClassName());
        // The welcome page closes itself when it opens sign-in, so going back does not return to
        // it.
        assertTrue(welcome.isFinishing());
        Activity account = Screens.start(login);
        assertNotNull(account.findViewById(R.id.text_sign_in));
    }
}
