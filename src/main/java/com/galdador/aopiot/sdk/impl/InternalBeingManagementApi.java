/*
 * Keeps the signed-in user's record, the list of device ids and the per-device records in
 * app-private files, and renews the user's access token over HTTPS. Each of the three caches has a
 * static in-memory copy that outlives any one instance. Each getter returns that copy if it is
 * set, and otherwise deserializes the file under that cache's lock. Each put writes the file and
 * then swaps the copy under the same lock. Token renewal reads the user record, posts its refresh
 * token, and on success stores the new tokens back through the user put.
 */
package com.galdador.aopiot.sdk.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class InternalBeingManagementApi {
    private final int OK = HttpURLConnection.HTTP_OK;
    private final int CREATED = HttpURLConnection.HTTP_CREATED;
    private final int BAD_REQUEST = HttpURLConnection.HTTP_BAD_REQUEST;
    private final int FORBIDDEN = HttpURLConnection.HTTP_FORBIDDEN;
    private final int CONFLICT = HttpURLConnection.HTTP_CONFLICT;
    private final int IM_A_TEAPOT = 418;
    private final int UNEXPECTED = HttpURLConnection.HTTP_INTERNAL_ERROR;

    private final String TAG = InternalBeingManagementApi.class.getSimpleName();

    private final String mUserCacheFilename = "user_cache";
    /**
     * Static so that every instance in the process serializes access to the same file; the
     * filename fields beside these locks are per-instance but constant.
     */
    private static final Object mUserCacheLock = new Object();

    private final String mDevicesCacheFilename = "devices_cache";
    private static final Object mDevicesCacheLock = new Object();

    private final String mDeviceListCacheFilename = "device_list_cache";
    private static final Object mDeviceListCacheLock = new Object();

    private Context mContext;
    private String mHost;
    private int mPort;

    /**
     * Reads connection settings through ConfigApi. On a null context, an empty host or a negative
     * port it logs and returns early, leaving the later fields at their defaults (null context,
     * null host, port 0).
     */
    public InternalBeingManagementApi(Context context) {

        if (context == null) {
            Log.e(TAG, "Context is null");
            return;
        }

        mContext = context;

        ConfigApi.Settings settings = ConfigApi.get(mContext);

        if (empty(settings.mitosisHost)) {
            Log.e(TAG, "No hostname");
            return;
        }

        mHost = settings.mitosisHost;

        if (settings.mitosisBasPort < 0) {
            Log.e(TAG, "No port num");
            return;
        }

        mPort = settings.mitosisBasPort;
    }

    /**
     * Serialized whole with Java object serialization into the user cache file, so adding,
     * removing or retyping fields changes the stored form; an existing file that no longer
     * deserializes is caught in the getter, which then hands out an empty record.
     */
    static class InternalUserInfo implements Serializable {
        long sessionNum;
        String accessToken;
        String refreshToken;
        String accessTokenLink;
        String refreshTokenExpiresInSec;
        String accessTokenExpiresInSec;

        String userBeingId;
        String username;
        String password;
        String displayName;
        String firstName;
        String lastName;
        String primaryEmail;
        String primaryPhone;
        String timezone;
        Map attributeList;
        ArrayList<AopIotBeingManagementApi.EmailEntry> emailList;
        ArrayList<AopIotBeingManagementApi.PhoneEntry> phoneList;
        String locale;
        String status;
        Map externalProviderIds;
        String providerAccessToken;
        String providerName;
        String appId;
        String clientId;
        String clusterId;
        String partnerId;
        String country;
        long createTime;
        long versionTime;

        String pushNotificationToken;

        String dataCenter;
        String providerCountry;
        String cluster;
        String homeDatacenterPrefix;
        String homeClusterPrefix;
        String homeMqttPrefix;
        String mqttUrl;

        String beingInfoLink;
    }

    /**
     * Stored as elements of the serialized device list, with the same serialization rule as the
     * user record; lookups match on deviceBeingId or serialNumber.
     */
    static class InternalDeviceInfo implements Serializable {
        String deviceBeingId;
        String beingName;
        String displayName;
        String deviceLocation;
        String beingInfoLink;

        String cluster;
        String timezone;
        String homeDatacenterPrefix;
        String homeMqttPrefix;

        String partnerId;
        long createTime;
        long versionTime;
        String serialNumber;
        String country;
        String ipAddr;
        int port;
        String manufacturerCode;
        String modelCode;
        String secureDeviceClass;
        String timezoneInfo;

        Map attributeList;

        String provisioningUrl;
        String provisioningToken;
    }

    private static InternalUserInfo sInternalUserInfo;
    /**
     * Loads the shared record from the cache file on first use. An empty record is installed
     * before the read, so a missing or unreadable file gives callers a record with null fields
     * rather than null, and that empty record stays cached for the process.
     */
    InternalUserInfo internalGetUserInfo() {

        if (sInternalUserInfo != null) {
            return sInternalUserInfo;
        }

        sInternalUserInfo = new InternalUserInfo();

        synchronized (mUserCacheLock) {
            try {
                FileInputStream fis = mContext.openFileInput(mUserCacheFilename);
                ObjectInputStream oi = new ObjectInputStream(fis);

                sInternalUserInfo = (InternalUserInfo) oi.readObject();

                oi.close();
                fis.close();

            } catch (ClassNotFoundException | IOException e) {
                e.printStackTrace();
            }
        }

        return sInternalUserInfo;
    }

    /**
     * Returns true only when the server answers 200 and the JSON carries both tokens. A missing
     * refresh token, no active network, a non-200 status, an I/O error, or a malformed or
     * incomplete body all yield false and skip writing the cache file.
     */
    boolean internalUpdateCredentials() {
        boolean ret = false;

        InternalUserInfo iUser = internalGetUserInfo();

        if (empty(iUser.refreshToken)) {
            Log.e(TAG, "No refresh token");
            return false;
        }

        if (!isConnectedToTheInternet()) {
            Log.e(TAG, "Not connected to the Internet");
            return false;
        }

        try {
            ret = true; // Assume success here
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/accessTokens");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");

            // Add the refresh token to the request header
            conn.setRequestProperty("X-refreshToken", iUser.refreshToken);

            conn.setDoOutput(true);

            // Writing nothing and closing the stream sends a POST with an empty body; the refresh
            // token travels only in the header.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            // Done with the parameters
            wr.flush();
            wr.close();

            // Performs the exchange and blocks the calling thread until the server responds.
            int httpRet = conn.getResponseCode();
            Log.i(TAG, "Sent access token POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet);

            if (httpRet == OK) {
                // Refresh access token operation was successful
                // Response from server after login process will be stored in response variable.
                String inputLine;
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer response = new StringBuffer();

                // Read the content from the connection
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                // getString throws JSONException on a missing key, which the catch turns into
                // false. iUser is the shared in-memory record, so the assignments below change it
                // before the put writes the file.
                JSONObject mainObject = new JSONObject(response.toString());

                /* The server will return JSON like this:
                 *
                 * {
                 *      "accessToken": "<access-token>",
                 *      "refreshToken": "<refresh-token>"
                 * }
                 */

                iUser.accessToken = mainObject.getString("accessToken");
                iUser.refreshToken = mainObject.getString("refreshToken");
                Log.i(TAG, "Access and refresh tokens updated");

                internalPutCache(iUser);
            } else {
                Log.e(TAG, "Cloud or network error! HTTP response: " + httpRet);
                ret = false;
            }

        } catch (JSONException | IOException e) {
            Log.e(TAG, e.getMessage(), e);
            ret = false;
        }

        return ret;
    }

    /**
     * The in-memory copy is replaced even when the file write fails, so the process keeps the new
     * record while the file may still hold the old one.
     */
    void internalPutCache(InternalUserInfo user) {

        synchronized (mUserCacheLock) {
            try (FileOutputStream fos = mContext.openFileOutput(mUserCacheFilename, Context.MODE_PRIVATE);
                 ObjectOutputStream of = new ObjectOutputStream(fos)) {

                of.writeObject(user);
                of.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            sInternalUserInfo = user;
        }
    }

    private static ArrayList<String> sInternalDeviceIds;

    /**
     * Same load-once pattern as the user record: an empty list is installed first, so a missing or
     * unreadable file leaves an empty list cached for the process.
     */
    ArrayList<String> internalGetDeviceList() {

        if (sInternalDeviceIds != null) {
            return sInternalDeviceIds;
        }

        sInternalDeviceIds = new ArrayList<String>();

        synchronized (mDeviceListCacheLock) {
            try {
                FileInputStream fis = mContext.openFileInput(mDeviceListCacheFilename);
                ObjectInputStream oi = new ObjectInputStream(fis);

                sInternalDeviceIds = (ArrayList<String>) oi.readObject();

                oi.close();
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException | IOException e) {
                e.printStackTrace();
            }
        }

        return sInternalDeviceIds;
    }

    /**
     * Chosen by argument type: an ArrayList<String> lands here and rewrites the device-id list,
     * not the device records.
     */
    void internalPutCache(ArrayList<String> deviceBeingIds) {

        synchronized (mDeviceListCacheLock) {
            try (FileOutputStream fos = mContext.openFileOutput(mDeviceListCacheFilename, Context.MODE_PRIVATE);
                 ObjectOutputStream of = new ObjectOutputStream(fos)) {

                of.writeObject(deviceBeingIds);
                of.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            sInternalDeviceIds = deviceBeingIds;
        }
    }

    /**
     * Linear scan of the cached device records that returns the first whose non-empty
     * deviceBeingId equals the argument. Otherwise it returns a new empty record, so a miss shows
     * as an empty deviceBeingId rather than null.
     */
    InternalDeviceInfo internalGetDeviceInfo(String deviceBeingId) {

        InternalDeviceInfo device = new InternalDeviceInfo();

        ArrayList<InternalDeviceInfo> devices = getDevices();

        for (int i = 0; i < devices.size(); i++) {
            if (!empty(devices.get(i).deviceBeingId) && devices.get(i).deviceBeingId.equals(deviceBeingId)) {
                device = devices.get(i);
                break;
            }
        }

        return device;
    }

    InternalDeviceInfo internalGetDeviceInfoBySerialNumber(String serialNumber) {
        InternalDeviceInfo device = new InternalDeviceInfo();

        ArrayList<InternalDeviceInfo> devices = getDevices();

        for (int i = 0; i < devices.size(); i++) {
            if (!empty(devices.get(i).serialNumber) && devices.get(i).serialNumber.equals(serialNumber)) {
                device = devices.get(i);
                break;
            }
        }

        return device;
    }

    private static ArrayList<InternalDeviceInfo> sInternalDevices;
    /**
     * Loads the device records once, with an empty list installed first as the fallback for a
     * missing or unreadable file.
     */
    private ArrayList<InternalDeviceInfo> getDevices() {

        if (sInternalDevices != null) {
            return sInternalDevices;
        }

        sInternalDevices = new ArrayList<InternalDeviceInfo>();

        synchronized (mDevicesCacheLock) {
            try {
                FileInputStream fis = mContext.openFileInput(mDevicesCacheFilename);
                ObjectInputStream oi = new ObjectInputStream(fis);

                sInternalDevices = (ArrayList<InternalDeviceInfo>) oi.readObject();

                oi.close();
                fis.close();
            } catch (ClassNotFoundException | IOException e) {
                e.printStackTrace();
            }
        }

        return sInternalDevices;
    }

    /**
     * Upserts one record and rewrites the whole list. The key is deviceBeingId when present,
     * otherwise serialNumber. With cached [A id=1, B serial=S], a record with empty id and serial
     * S replaces B at index 1. A record with id 2 and serial S is matched only by id, finds
     * nothing and is appended beside B.
     */
    void internalPutCache(InternalDeviceInfo device) {

        ArrayList<InternalDeviceInfo> devices;

        // A record with neither key could never be matched later, so it is dropped.
        if (empty(device.deviceBeingId) && empty(device.serialNumber)) {
            return;
        }

        devices = getDevices();

        boolean isDeviceFound = false;
        if (devices != null && !devices.isEmpty()) {

            if (!empty(device.deviceBeingId)) {
                for (int i = 0; i < devices.size(); i++) {
                    if (!empty(devices.get(i).deviceBeingId) && devices.get(i).deviceBeingId.equals(device.deviceBeingId)) {
                        devices.set(i, device);
                        putDevices(devices);
                        isDeviceFound = true;
                        break;
                    }
                }
            } else if (!empty(device.serialNumber)) {
                for (int i = 0; i < devices.size(); i++) {
                    if (!empty(devices.get(i).serialNumber) && devices.get(i).serialNumber.equals(device.serialNumber)) {
                        devices.set(i, device);
                        putDevices(devices);
                        isDeviceFound = true;
                        break;
                    }
                }
            }

            // Reached only for a new key, since a match already wrote the list inside its loop.
            if (!isDeviceFound) {
                devices.add(device);
                putDevices(devices);
            }

        } else {
            devices = new ArrayList<InternalDeviceInfo>();
            devices.add(device);
            putDevices(devices);
        }
    }

    /**
     * Empties both the device-id list and the device-record list, in memory and on disk; the user
     * record is untouched.
     */
    void internalClearDevices() {

        ArrayList<String> deviceBeingIds = new ArrayList<String>();
        internalPutCache(deviceBeingIds);

        ArrayList<InternalDeviceInfo> devices = new ArrayList<InternalDeviceInfo>();
        putDevices(devices);
    }

    /**
     * The list becomes the shared copy by reference, so internalPutCache's later in-place set and
     * add change it directly before the next write.
     */
    private void putDevices(ArrayList<InternalDeviceInfo> devices) {

        synchronized (mDevicesCacheLock) {
            try (FileOutputStream fos = mContext.openFileOutput(mDevicesCacheFilename, Context.MODE_PRIVATE);
                 ObjectOutputStream of = new ObjectOutputStream(fos)) {

                of.writeObject(devices);
                of.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            sInternalDevices = devices;
        }
    }

    private boolean empty(String s)
    {
        return (s == null || s.isEmpty());
    }

    /**
     * Checks only that an active network reports connected, not that the server is reachable.
     */
    private boolean isConnectedToTheInternet()
    {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return (activeNetwork != null && activeNetwork.isConnected());
    }
}
