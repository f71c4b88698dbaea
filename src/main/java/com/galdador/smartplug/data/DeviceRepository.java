/*
 * Declares the device data source the app codes against. The first group of calls are asynchronous
 * and report through single-method callback interfaces: loading the device list, one device,
 * scenes and the cached list, updating and removing a device, and updating a family group. The *Db
 * methods are synchronous: they take or return plain values and return an int count or code.
 */
package com.galdador.smartplug.data;

import android.support.annotation.NonNull;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;

import java.util.ArrayList;
import java.util.List;

public interface DeviceRepository {
    interface LoadDeviceCallback {
        void onDevicesLoaded(List<DeviceInfo> list);
    }

    interface GetDeviceCallback {
        void onDeviceLoaded(DeviceInfo deviceInfo);
    }

    interface LoadScenesCallback {
        void onScenesLoaded(List<String> list);
    }

    interface LoadCachedDeviceCallback {
        void onCachedDevicesLoaded(List<DeviceInfo> list);
    }

    interface UpdateDeviceCallback {
        void onDeviceUpdated(boolean success);
    }

    interface RemoveDeviceCallback {
        void onDeviceRemoved(boolean success);
    }

    /**
     * resultCode is an int rather than a success flag, so implementations can report more than two
     * outcomes.
     */
    interface UpdateFamilyDevicesCallback {
        void onFamilyDeviceUpdated(int resultCode);
    }

    void getDevices(@NonNull LoadDeviceCallback callback);

    void getDevice(@NonNull String deviceId, @NonNull GetDeviceCallback callback);

    void getScenes(@NonNull LoadScenesCallback callback);

    void getCachedDevices(@NonNull LoadCachedDeviceCallback callback);

    void updateDevice(@NonNull DeviceInfo deviceInfo, @NonNull UpdateDeviceCallback callback);

    void removeDevice(@NonNull DeviceInfo deviceInfo, @NonNull RemoveDeviceCallback callback);

    void clearDeviceCache();

    /**
     * The group update takes a list of devices and reports through UpdateFamilyDevicesCallback.
     */
    void updateFamilyDevices(AopIotBeingManagementApi.UpdateGroupOptions updateGroupOptions, ArrayList<DeviceInfo> deviceInfos, UpdateFamilyDevicesCallback callback);

    int addDeviceToDb(ArrayList<DeviceInfo> deviceInfos);

    int updateDeviceFromDb(DeviceInfo deviceInfo);

    /**
     * Removal by id takes deviceBeingId values, not DeviceInfo objects.
     */
    int removeDeviceFromDb(ArrayList<String> deviceBeingIds);
}
