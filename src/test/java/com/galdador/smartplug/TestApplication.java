package com.galdador.smartplug;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.galdador.aopiot.sdk.impl.ConfigApi;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;

/**
 * The app as the tests start it: the cloud host is set to the stand-in before the app reads it
 * (ConfigApi, as ConfigReceiver's SetConfig leaves it), and the host's part that Robolectric
 * lacks is done: Paho's MqttService is made and its binder registered for bindService.
 */
public class TestApplication extends BaseApplication {
    private MqttService mqttService;

    @Override
    public void onCreate() {
        StandIn.freshProcess();
        ConfigApi.Settings settings = new ConfigApi.Settings();
        settings.mitosisHost = "localhost";
        ConfigApi.set(this, settings);
        mqttService = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, MqttService.class), mqttService.onBind(new Intent()));
        super.onCreate();
    }

    /** Robolectric ends each test with this: the test's process ends too (StandIn.endProcess). */
    @Override
    public void onTerminate() {
        StandIn.endProcess(mqttService);
        super.onTerminate();
    }
}
