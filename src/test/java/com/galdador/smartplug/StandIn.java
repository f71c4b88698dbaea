package com.galdador.smartplug;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.impl.AndroidMQTTClient;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.aopiot.sdk.impl.AopIotRcmdNGApi;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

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
     * A new test is a new process: the SDK's static caches and clients, which Robolectric keeps
     * between tests, start empty again, and ButterKnife takes clicks again (its debouncer's static
     * flag stays off when a test ends before the looper ran the post that turns it back on).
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
            Field clicks = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
            clicks.setAccessible(true);
            clicks.set(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
