package com.galdador.smartplug.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.AopIotTsApi;
import com.galdador.aopiot.sdk.impl.AopIotTsApiImpl;
import com.galdador.smartplug.StandIn;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The signed-in user's history as the app holds it after SyncService ran (started as the app
 * starts it), and the stand-in's readings to check the screens against: kWh per local day
 * (yyyyMMdd) and per local hour (yyyyMMddHH) of each plug.
 */
public final class SyncedHistory {
    public final List<String> devices;
    public final Map<String, Map<Long, Float>> daily = new HashMap<>();
    public final Map<String, Map<Long, Float>> hourly = new HashMap<>();

    private SyncedHistory(List<String> devices) {
        this.devices = devices;
    }

    /** Signs in, reads the readings, runs a sync pass of SyncService, caches the plugs as the dashboard does. */
    public static SyncedHistory sync(Context context) {
        AopIotBeingManagementApi api = StandIn.signIn(context);
        SyncedHistory h = new SyncedHistory(api.aopIotCloudGetDeviceList());
        AopIotTsApi ts = new AopIotTsApiImpl(context);
        Set<String> toSync = new HashSet<>();
        for (String device : h.devices) {
            h.daily.put(device, readings(ts, device, "power_consumption_86400", "yyyyMMdd", 1));
            h.hourly.put(device, readings(ts, device, "power_consumption", "yyyyMMddHH", 0));
            // a plug paired a moment ago (by another test) may have no history yet
            if (!h.daily.get(device).isEmpty()) {
                toSync.add(device + HistoryData.TYPE_DAILY);
            }
            if (!h.hourly.get(device).isEmpty()) {
                toSync.add(device + HistoryData.TYPE_HOURLY);
            }
        }
        Set<String> synced = new HashSet<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                synced.add(i.getStringExtra(SyncService.EXTRA_DEVICE_ID) + i.getIntExtra(SyncService.EXTRA_HISTORY_TYPE, 0));
            }
        }, new IntentFilter(SyncService.BROADCAST_HISTORY_CHANGED));
        Intent start = new Intent(context, SyncService.class).putExtra(SyncService.EXTRA_ACTION, SyncService.ACTION_START_SYNC);
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
        List<DeviceInfo>[] cloudDevices = new List[1];
        DeviceRepositoryImpl repository = new DeviceRepositoryImpl(context, api);
        repository.getDevices(list -> cloudDevices[0] = list);
        StandIn.waitFor("history sync", 30000, () -> synced.containsAll(toSync) && cloudDevices[0] != null);
        service.withIntent(new Intent(start).putExtra(SyncService.EXTRA_ACTION, SyncService.ACTION_STOP_SYNC)).startCommand(0, 2);
        repository.addDeviceToDb(new ArrayList<>(cloudDevices[0]));
        return h;
    }

    /** A point's period is that of its stamp, less stampShift ms (daily points end their day). */
    private static Map<Long, Float> readings(AopIotTsApi ts, String device, String series, String format, long stampShift) {
        Map<Long, Float> kwh = new HashMap<>();
        SimpleDateFormat period = new SimpleDateFormat(format);
        long now = System.currentTimeMillis() / 1000;
        AopIotTsApi.TsdData data = ts.aopIotTsGetTimeSeriesData(device, series, new AopIotTsApi.TsParams(5000, now + 1, 0, "backward"));
        for (AopIotTsApi.TsdPoint p : data.dataList == null ? new ArrayList<AopIotTsApi.TsdPoint>() : data.dataList) {
            long key = Long.parseLong(period.format(new Date(p.timeStamp - stampShift)));
            float v = (float) ((JSONObject) p.value).optDouble("v") / 3600000;
            kwh.put(key, kwh.containsKey(key) ? kwh.get(key) + v : v);
        }
        return kwh;
    }
}
