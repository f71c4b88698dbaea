/*
 * Builds the SDK manager and device repository once per process. It keeps a list of visible
 * activity names, so the recommendation SDK is initialised when the first one starts and shut down
 * when the last one stops. Activities report their start and stop through BaseActivity.
 */
package com.galdador.smartplug;

import android.support.multidex.MultiDexApplication;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.aopiot.sdk.impl.AopIotRcmdNGApi;
import com.galdador.smartplug.data.DeviceRepository;
import com.galdador.smartplug.data.DeviceRepositoryImpl;

import io.branch.referral.Branch;

import java.util.ArrayList;

public class BaseApplication extends MultiDexApplication {
    AopIotBeingManagementApi mBeingManager = null;
    DeviceRepository mDeviceRepository = null;
    /**
     * Holds simple class names, so two instances of the same activity count as one, and a name
     * that is already present is not added again on start.
     */
    private ArrayList<String> mActivitiesQueue = new ArrayList<String>();

    @Override
    public void  onCreate() {
        super.onCreate();

        Branch.getAutoInstance(this);
        // Created before the repository because the repository is given this manager.
        mBeingManager = new AopIotBeingManagementApiImpl(getApplicationContext());
        mDeviceRepository = new DeviceRepositoryImpl(getApplicationContext(), mBeingManager);
    }

    public void onStart(String activityName) {
        if(!mActivitiesQueue.contains(activityName)) {
            mActivitiesQueue.add(activityName);
            // Example: the list is empty and activity A starts, so the size becomes 1 and init
            // runs; a different activity B starting then adds its name without running init again.
            if (mActivitiesQueue.size() == 1) {    //first activity
                AopIotRcmdNGApi.aopIotRcmdInit(getApplicationContext());
            }
        }
    }

    public void onStop(String activityName) {
        if(mActivitiesQueue.contains(activityName)) {
            mActivitiesQueue.remove(activityName);
            // Only a name that was present can bring the size to zero, so every shutdown follows
            // an earlier init.
            if (mActivitiesQueue.size() == 0) {    //last activity
                AopIotRcmdNGApi.aopIotRcmdExit();
            }
        }
    }
}
