/*
 * Builds the month-over-month energy comparison for the energy saving screen, and also saves view
 * screenshots and checks the network before sharing. loadDataList turns the progress indicator on,
 * reads the cached devices from the device repository, then starts LoadDataTask on the thread
 * pool. The task sums each device's monthly history for the current month and the six before it,
 * compares each month with the one before, prices the difference and sends the list to the view.
 * storeScreenShot writes a PNG copy of a view to external storage, and openSharingApp either shows
 * a no-network dialog or asks the view to share.
 */
package com.galdador.smartplug.energysaving;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.data.DeviceRepository;
import com.galdador.smartplug.data.HistoryData;
import com.galdador.smartplug.data.HistoryRepository;
import com.galdador.smartplug.utils.Def;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Energy saving presenter
 */
class EnergySavingPresenter implements EnergySavingContract.ActionsListener {

    private static final String TAG = EnergySavingPresenter.class.getSimpleName();
    /**
     * At most this many comparison entries are produced; each needs its month and the one before,
     * so MAX_ENERGY_SAVING_PAGE + 1 months of history are read.
     */
    private static final int MAX_ENERGY_SAVING_PAGE = 6;

    private Context mContext;
    private EnergySavingContract.View mView;
    private DeviceRepository mDeviceRepository;
    private HistoryRepository mHistoryRepository;

    EnergySavingPresenter(Context context, EnergySavingContract.View view,
                          DeviceRepository deviceRepository,
                          HistoryRepository historyRepository) {
        mContext = context;
        mView = view;
        mDeviceRepository = deviceRepository;
        mHistoryRepository = historyRepository;
    }

    @Override
    public void loadDataList() {
        // The indicator is switched off only in LoadDataTask.onPostExecute, so it stays on for the
        // whole load.
        mView.setProgressIndicator(true);

        // First, load the cached devices
        mDeviceRepository.getCachedDevices(new DeviceRepository.LoadCachedDeviceCallback() {
            @Override
            public void onCachedDevicesLoaded(List<DeviceInfo> devices) {
                // THREAD_POOL_EXECUTOR lets the task run in parallel instead of queuing behind
                // other AsyncTasks on the serial executor; the task reads the device list on its
                // background thread.
                new LoadDataTask(devices).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    public File storeScreenShot(View view) {
        view.setDrawingCacheEnabled(true);

        // The bitmap is copied before the cache is disabled on the next line, because disabling it
        // can release the cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        // The Screenshots folder sits under the external storage root. The mkdirs result is not
        // checked, so a failure to create it shows up later as an exception in the write, which
        // the catch handles.
        String mPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Screenshots";

        File folder = new File(mPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // The millisecond time keeps names distinct between calls, for example
        // screenshot_<millis>.png.
        String fileName = "screenshot_" + System.currentTimeMillis() + ".png";
        File imageFile = new File(mPath, fileName);

        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality value 85 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written file is deleted, so the caller gets either a complete file or null.
            imageFile.delete();
            return null;
        }
        // The file is returned only when the write succeeded; otherwise null is returned.
        return imageFile;
    }

    @Override
    public void openSharingApp() {
        // The presenter only decides between the two view actions; the view does the sharing or
        // the dialog.
        if (!isActiveNetworkConnected()) {
            mView.showNoNetworkDialog();
        } else {
            mView.shareScreenshot();
        }
    }

    private boolean isActiveNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null active network means no connection, and a network that is still connecting counts
        // as connected.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    private class LoadDataTask extends AsyncTask<Void, Void, List<EnergySavingData>> {

        List<DeviceInfo> mDevices;

        LoadDataTask(List<DeviceInfo> devices) {
            mDevices = devices;
        }

        @Override
        protected List<EnergySavingData> doInBackground(Void... params) {
            List<EnergySavingData> energySavingDataList = new ArrayList<>();
            // Slot i holds the combined history for the month i months before now, with 0 as the
            // current month. A slot stays null when no device returned data for that month.
            HistoryData[] historyDataList = new HistoryData[MAX_ENERGY_SAVING_PAGE + 1];

            Calendar cal = Calendar.getInstance();
            // cal starts at now and moves back one month per pass. Calendar clamps the day of
            // month, so from Mar 31 it goes to Feb 28 and then Jan 28, and each pass stays in the
            // intended month.
            for (int i = 0; i <= MAX_ENERGY_SAVING_PAGE; ++i) {
                long monthTimestamp = cal.getTimeInMillis();
                for (DeviceInfo deviceInfo : mDevices) {
                    HistoryData historyData = mHistoryRepository.getMonthlyData(
                            deviceInfo.deviceBeingId, monthTimestamp);

                    if (historyData != null) {
                        if (historyDataList[i] == null) {
                            historyDataList[i] = new HistoryData();
                        }

                        // timestamp, dateTime and type come from the last device that has data,
                        // while totals and counts add up over all devices. For example, two
                        // devices with 30 and 45 give a valueTotal of 75.
                        historyDataList[i].timestamp = historyData.timestamp;
                        historyDataList[i].dateTime = historyData.dateTime;
                        historyDataList[i].type = historyData.type;
                        historyDataList[i].valueTotal += historyData.valueTotal;
                        historyDataList[i].dataCount += historyData.dataCount;
                    }
                }
                cal.add(Calendar.MONTH, -1);
            }

            // Only positive per-device targets count, so the total is 0 when no device has a
            // target set.
            int powerUsageTarget = 0;
            for (DeviceInfo deviceInfo : mDevices) {
                if (deviceInfo.monthlyUsageTarget > 0) {
                    powerUsageTarget += deviceInfo.monthlyUsageTarget;
                }
            }

            SharedPreferences sp = mContext.getSharedPreferences(
                    "settings", Context.MODE_PRIVATE);
            // With no stored price the default is 0, which makes every money value 0.
            float pricePerUnit = sp.getFloat(
                    "keyElectricityPrice", 0.0F);

            // i stops at MAX_ENERGY_SAVING_PAGE - 1, so i + 1 never passes the last array slot.
            for (int i = 0; i < MAX_ENERGY_SAVING_PAGE; ++i) {
                HistoryData newerMonthData = historyDataList[i];
                HistoryData olderMonthData = historyDataList[i + 1];
                // If the newer month has no data, one placeholder stamped with the current time is
                // added and the list ends.
                if (newerMonthData == null) {
                    EnergySavingData data = new EnergySavingData();
                    data.timestamp = System.currentTimeMillis();
                    data.type = EnergySavingData.TYPE_NO_LAST_MONTH;
                    data.money = data.power * pricePerUnit;
                    data.target = powerUsageTarget;
                    energySavingDataList.add(data);
                    break;
                } else if (olderMonthData != null) {
                    EnergySavingData data = new EnergySavingData();
                    data.timestamp = newerMonthData.timestamp;
                    // Equal totals fall into the "less" branch with power 0. Example: newer 120
                    // and older 150 give TYPE_LESS_THAN_LAST_MONTH with power 30, and with a price
                    // of 0.2 the money is 6.0.
                    if (newerMonthData.valueTotal > olderMonthData.valueTotal) {
                        data.type = EnergySavingData.TYPE_MORE_THAN_LAST_MONTH;
                        data.power = newerMonthData.valueTotal - olderMonthData.valueTotal;
                    } else {
                        data.type = EnergySavingData.TYPE_LESS_THAN_LAST_MONTH;
                        data.power = olderMonthData.valueTotal - newerMonthData.valueTotal;
                    }
                    data.money = data.power * pricePerUnit;
                    data.target = powerUsageTarget;
                    // co2 is set only in this comparison branch, not in the two no-last-month
                    // entries.
                    data.co2 = data.power * Def.CO2_PER_KWH;
                    energySavingDataList.add(data);
                } else {
                    // The newer month has data but the month before does not: one final entry
                    // stamped with the newer month is added and the loop stops. Older months
                    // beyond a gap are never reported.
                    EnergySavingData data = new EnergySavingData();
                    data.timestamp = newerMonthData.timestamp;
                    data.type = EnergySavingData.TYPE_NO_LAST_MONTH;
                    data.money = data.power * pricePerUnit;
                    data.target = powerUsageTarget;
                    energySavingDataList.add(data);
                    break;
                }
            }

            // The list is built newest first. Reversing it puts the oldest entry first, for
            // example [Jan no-last-month, Feb vs Jan, Mar vs Feb]. When all seven months have
            // data, the list holds six comparisons and no no-last-month entry.
            Collections.reverse(energySavingDataList);
            return energySavingDataList;
        }

        @Override
        protected void onPostExecute(List<EnergySavingData> energySavingDataList) {
            super.onPostExecute(energySavingDataList);

            // onPostExecute runs on the main thread, so the view can be updated directly here.
            mView.setProgressIndicator(false);
            mView.setDataList(energySavingDataList);
        }
    }
}
