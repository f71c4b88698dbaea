package com.galdador.smartplug;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.AopIotDeviceStateApi;
import com.galdador.aopiot.sdk.impl.AndroidMQTTClient;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.aopiot.sdk.impl.AopIotRcmdNGApi;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * What the tests share: the stand-in cloud's seeded account and plug (stubs/cloud/README.md),
 * signing in through the SDK, and waiting for work on other threads while the main looper runs.
 */
public final class StandIn {
    public static final String EMAIL = "demo@example.com";
    public static final String PASSWORD = "Demo1234";
    public static final String PLUG = "d_1002";

    private StandIn() {
    }

    /** Signs the seeded user in as the account screens do. */
    public static AopIotBeingManagementApi signIn(Context context) {
        AopIotBeingManagementApi api = new AopIotBeingManagementApiImpl(context);
        AopIotBeingManagementApi.UserInfo user = new AopIotBeingManagementApi.UserInfo();
        user.username = EMAIL;
        user.password = PASSWORD;
        user.appId = context.getString(R.string.aop_app_title_id);
        user.timezone = java.util.TimeZone.getDefault().getID();
        api.aopIotCloudLoginUser(user);
        return api;
    }

    /** The link of the newest mail of this kind to this address in the stand-in's outbox. */
    public static String mailLink(String kind, String email) {
        File[] mails = new File("stubs/cloud/target/outbox").listFiles(
                (dir, name) -> name.endsWith("-" + kind + "-" + email + ".txt"));
        assertTrue("no " + kind + " mail to " + email, mails != null && mails.length > 0);
        Arrays.sort(mails);
        try {
            List<String> lines = Files.readAllLines(mails[mails.length - 1].toPath());
            return lines.get(lines.size() - 1).substring("Link: ".length());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs a new user up through the SDK and activates it with the token of its mailed link. */
    public static void signUpAndActivate(Context context, AopIotBeingManagementApi.UserInfo user) {
        AopIotBeingManagementApi api = new AopIotBeingManagementApiImpl(context);
        api.aopIotCloudSignupUser(user, null);
        api.aopIotCloudCreateUser(user,
                Uri.parse(mailLink("activation", user.username)).getQueryParameter("emailVerificationToken"));
    }

    /** Device-state callbacks that keep each state payload the SDK delivers, in order. */
    public static AopIotDeviceStateApi.AopIotDeviceStateCallbacks recordStates(List<String> states) {
        return new AopIotDeviceStateApi.AopIotDeviceStateCallbacks() {
            @Override
            public void stateCb(String deviceBeingId, String channel, String payload) {
                states.add(payload);
            }

            @Override
            public void connectionStateCb(String deviceBeingId, AopIotDeviceStateApi.ConnectState state, long timeStamp) {
            }

            @Override
            public void eventsCb(String deviceBeingId, String channel, String event) {
            }
        };
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError("while waiting for " + what, e);
        }
    }

    /**
     * A new test is a new process: the SDK's static caches and clients and the Branch SDK's
     * instance, which Robolectric keeps between tests, start empty again, and ButterKnife takes
     * clicks again (its debouncer's static flag stays off when a test ends before the looper ran
     * the post that turns it back on).
     */
    static void freshProcess() {
        try {
            if (AopIotRcmdNGApi.mqttAndroidClient != null) {
                AopIotRcmdNGApi.aopIotRcmdExit();
            }
            AopIotRcmdNGApi.mqttAndroidClient = null;
            clear(AndroidMQTTClient.class, "instance");
            clear(Class.forName("com.galdador.aopiot.sdk.impl.InternalBeingManagementApi"), "sInternalUserInfo");
            clear(Class.forName("com.galdador.aopiot.sdk.impl.InternalBeingManagementApi"), "sInternalDeviceIds");
            clear(Class.forName("com.galdador.aopiot.sdk.impl.InternalBeingManagementApi"), "sInternalDevices");
            clear(io.branch.referral.Branch.class, "branchReferral_");
            clear(io.branch.referral.PrefHelper.class, "prefHelper_");
            Field clicks = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
            clicks.setAccessible(true);
            clicks.set(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The end of a test is the end of its process. Robolectric keeps the threads and the main
     * looper for the next test, so the app's work still running on other threads (network calls
     * whose results it would post to the looper or write to the SDK's caches) is let finish, and
     * the test's MQTT connections are closed: no message of theirs reaches a later test. A thread
     * waiting for an MQTT connection to complete is left waiting: its completion never comes.
     */
    static void endProcess(MqttService mqtt) {
        try {
            long end = System.currentTimeMillis() + 10000;
            while (appThreadAtWork() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            for (Object connection : ((Map<?, ?>) field(MqttService.class, "connections").get(mqtt)).values()) {
                MqttAsyncClient client = (MqttAsyncClient) field(connection.getClass(), "myClient").get(connection);
                client.setCallback(null);
                client.disconnectForcibly(0, 0, false);
                client.close(true);
            }
            // The closed connections' last callbacks go nowhere: the next test gets its own
            // broadcast manager, without this test's MQTT clients registered.
            clear(LocalBroadcastManager.class, "mInstance");
        } catch (ReflectiveOperationException | InterruptedException | MqttException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Whether another thread runs the app's code or that of a library it called (an AsyncTask,
     * such as the Branch SDK's session requests, or a Glide image load), other than one waiting
     * for an MQTT connection.
     */
    private static boolean appThreadAtWork() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String stack = Arrays.toString(thread.getValue());
            if (thread.getKey() != Thread.currentThread() && WORK.matcher(stack).find()
                    && !stack.contains("MqttTokenAndroid.waitForCompletion")) {
                return true;
            }
        }
        return false;
    }

    private static final Pattern WORK = Pattern.compile("com\\.galdador\\.|io\\.branch\\.|com\\.facebook\\."
            + "|android\\.os\\.AsyncTask\\$|glide\\.load\\.engine\\.EngineRunnable");

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        field(type, name).set(null, null);
    }

    private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
