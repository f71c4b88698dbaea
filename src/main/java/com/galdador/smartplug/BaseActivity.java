/*
 * Base for screens that report their start and stop to the application by simple class name. It
 * also hands out the application-wide SDK manager and device repository, which
 * BaseApplication.onCreate builds once.
 */
package com.galdador.smartplug;

import android.support.v7.app.AppCompatActivity;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.smartplug.data.DeviceRepository;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected  void  onStart() {
        super.onStart();
        ((BaseApplication)getApplication()).onStart(getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((BaseApplication)getApplication()).onStop(getClass().getSimpleName());
    }

    /**
     * Every activity gets the same instance, since it is held by the application rather than by
     * the activity.
     */
    public AopIotBeingManagementApi getAopIotBeingManagementApi() {
        return ((BaseApplication)getApplication()).mBeingManager;
    }

    public DeviceRepository getDeviceRepository() {
        return ((BaseApplication)getApplication()).mDeviceRepository;
    }
}
