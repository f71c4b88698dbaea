package com.galdador.smartplug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.galdador.smartplug.dashboard.DashboardActivity;
import com.galdador.smartplug.splashscreen.SplashScreenActivity;

import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start, not a test (its name keeps it out of the test run): launches
 * SplashScreenActivity against the running stand-ins on a phone-sized screen, the host's part
 * done by TestApplication and Screens, and prints what each screen reached shows. Started by ./run-app (README); with
 * -Dapp.signIn=true it signs in as the seeded user and goes on to the dashboard, its settings tab
 * and a second, signed-in start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RunApp {

    @Test
    public void run() {
        Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Activity welcome = Screens.startNext();
        print(welcome);
        if (!Boolean.getBoolean("app.signIn")) {
            return;
        }
        Screens.click(welcome.findViewById(R.id.button_welcome));
        Activity account = Screens.startNext();
        ((EditText) account.findViewById(R.id.edit_email)).setText(StandIn.EMAIL);
        ((EditText) account.findViewById(R.id.edit_password)).setText(StandIn.PASSWORD);
        print(account);
        Screens.click(account.findViewById(R.id.text_sign_in));
        Screens.await("the dashboard", () -> isNext(DashboardActivity.class));
        final Activity dashboard = Screens.startNext();
        Screens.await("the plugs", () -> dashboard.findViewById(R.id.text_power_info) != null
                || dashboard.findViewById(R.id.wrapper_empty_device).isShown());
        Screens.runStartedServices();
        Screens.runFor(5000);
        print(dashboard);
        ((ViewPager) dashboard.findViewById(R.id.main_pager)).setCurrentItem(1, false);
        Screens.runFor(3000);
        print(dashboard);

        Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        print("A second start, signed in, opens " + Screens.startNext().getClass().getSimpleName());
    }

    private static boolean isNext(Class<?> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next != null && next.getComponent() == null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
    }

    private static void print(Activity activity) {
        print(Screens.texts(activity));
    }

    /** To target/run-app.txt, which ./run-app shows: the app's own logging goes to the console. */
    private static void print(String text) {
        try (FileWriter out = new FileWriter("target/run-app.txt", true)) {
            out.write(text + "\n");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
