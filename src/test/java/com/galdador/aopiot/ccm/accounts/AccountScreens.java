package com.galdador.aopiot.ccm.accounts;

import static com.galdador.smartplug.Screens.start;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.smartplug.StandIn;
import com.galdador.smartplug.account.SmartPlugAccountManageActivity;
import com.galdador.smartplug.splashscreen.SplashScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the account tests share: starting the screens the app starts, typing, new users. */
public final class AccountScreens {

    private AccountScreens() {
    }

    /** The sign-in page as the welcome page opens it, storage access granted. */
    public static Activity accountScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return start(new Intent(app, SmartPlugAccountManageActivity.class));
    }

    /** Opens a mailed link as the browser would (Splash's VIEW filter); gives the screen it starts. */
    static Activity openLink(String link) {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, SplashScreenActivity.class);
        Robolectric.buildActivity(SplashScreenActivity.class, view).setup();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return start(shadowOf(app).getNextStartedActivity());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String newEmail(String what) {
        return what + System.nanoTime() + "@example.com";
    }

    /** A new, activated user of the stand-in, made through the SDK. */
    static String activatedUser(String password) {
        AopIotBeingManagementApi.UserInfo user = new AopIotBeingManagementApi.UserInfo();
        user.username = newEmail("reset");
        user.password = password;
        user.country = "US";
        StandIn.signUpAndActivate(RuntimeEnvironment.getApplication(), user);
        return user.username;
    }
}
