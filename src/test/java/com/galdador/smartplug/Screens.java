package com.galdador.smartplug;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the app's screens as a device would: the main looper runs while its clock goes on, the
 * activities and services the app starts are started, and the texts a screen shows are read.
 */
public final class Screens {
    private Screens() {
    }

    /** Runs the main looper with its clock going on until the condition holds (30 s at most). */
    public static void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        } catch (Exception e) {
            throw new AssertionError("while waiting for " + what, e);
        }
    }

    /**
     * Signs up a new user (no plugs, no family) with the activation mail the stand-in sent, and
     * signs the user in.
     */
    public static String signUpAndSignIn(Context context) {
        String email = "dash" + System.nanoTime() + "@example.com";
        AopIotBeingManagementApi.UserInfo user = new AopIotBeingManagementApi.UserInfo();
        user.username = email;
        user.primaryEmail = email;
        user.password = "Pass1234";
        user.country = "US";
        StandIn.signUpAndActivate(context, user);
        user.appId = context.getString(R.string.aop_app_title_id);
        new AopIotBeingManagementApiImpl(context).aopIotCloudLoginUser(user);
        return email;
    }

    /**
     * Opens the dashboard's Settings tab and returns its rows once the user's settings came (the
     * version row filled): the fragment takes no row click before.
     */
    public static RecyclerView settingsRows(Activity dashboard) {
        ((TabLayout) dashboard.findViewById(R.id.main_tab)).getTabAt(1).select();
        RecyclerView rows = dashboard.findViewById(R.id.list_view);
        await("the settings", () -> rows.getChildCount() == 7 && rows.getChildAdapterPosition(rows.getChildAt(0)) == 0
                && "1.0".equals(((TextView) rows.getChildAt(6).findViewById(R.id.text_value)).getText().toString()));
        return rows;
    }

    /** Runs the main looper with its clock going on for a while. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * The next activity of the app that was started, started in turn (null when there is none);
     * other apps' screens (intents without a component) are passed over.
     */
    public static Activity startNext() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent == null ? null : start(intent);
    }

    /** Builds the activity an intent names, with that intent, as the system would start it. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** An activity comes back to the front with the result of the screen it started. */
    public static void back(ActivityController<? extends Activity> activity, Intent request, int resultCode, Intent result) {
        activity.restart();
        shadowOf(activity.get()).receiveResult(request, resultCode, result);
        activity.resume();
    }

    /** The host's part for started services: runs each of the app's services that it started. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Paho's MqttService is already made and bound (TestApplication).
            if (intent.getComponent() == null || !intent.getComponent().getClassName().startsWith("com.galdador")) {
                continue;
            }
            try {
                Class<? extends android.app.Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(android.app.Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Clicks as a user does: the main looper runs after the click, as ButterKnife's click
     * listeners take no other click until it has.
     */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the activity and its latest dialog show, one per line. */
    public static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), sb);
        String dialog = dialogTexts();
        return dialog.isEmpty() ? sb.toString() : sb.append("-- dialog\n").append(dialog).toString();
    }

    /** The texts the latest dialog shows while it is showing, one per line. */
    public static String dialogTexts() {
        StringBuilder sb = new StringBuilder();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    /** The showing dialog whose message is the text, among the dialogs shown; null while none is. */
    public static Dialog shownDialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && text.getText().toString().equals(message)) {
                return dialog;
            }
        }
        return null;
    }

    private static void texts(View view, StringBuilder sb) {
        // What the window shows: pages a pager keeps aside are out of sight.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
