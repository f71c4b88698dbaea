package com.galdador.aopiot.ccm.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.smartplug.account.SmartPlugAccountManageActivity;
import com.galdador.smartplug.splashscreen.SplashScreenActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the account tests share: starting the screens the app starts, typing, the mailed links. */
public final class AccountScreens {

    private AccountScreens() {
    }

    /** Builds the activity an intent names, with that intent, as the system would start it. */
    public static Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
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

    /** The link of the newest mail of this kind to this address in the stand-in's outbox. */
    static String mailedLink(String kind, String to) throws Exception {
        File[] mails = new File("stubs/cloud/target/outbox").listFiles((dir, name) -> name.endsWith("-" + kind + "-" + to + ".txt"));
        Arrays.sort(mails);
        String mail = new String(Files.readAllBytes(mails[mails.length - 1].toPath()), StandardCharsets.UTF_8);
        return mail.substring(mail.lastIndexOf("Link: ") + 6).trim();
    }

    /** A new, activated user of the stand-in, made through the SDK. */
    static String activatedUser(String password) throws Exception {
        AopIotBeingManagementApi api = new AopIotBeingManagementApiImpl(RuntimeEnvironment.getApplication());
        AopIotBeingManagementApi.UserInfo user = new AopIotBeingManagementApi.UserInfo();
        user.username = newEmail("reset");
        user.password = password;
        user.country = "US";
        api.aopIotCloudSignupUser(user, null);
        String token = Uri.parse(mailedLink("activation", user.username)).getQueryParameter("emailVerificationToken");
        api.aopIotCloudCreateUser(user, token);
        return user.username;
    }
}
