package com.galdador.aopiot.sdk.impl;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every cloud call follows one pattern: a private is* helper returns false only for HTTP 403, and
 * the public method then refreshes credentials and retries once before throwing the forbidden
 * exception. Any other non-success status throws directly from the helper.
 */
public class AopIotBeingManagementApiImpl implements AopIotBeingManagementApi {

    /**
     * The tag comes from the interface name, so log lines read as the public API rather than this
     * implementation class.
     */
    private static final String TAG = AopIotBeingManagementApi.class.getSimpleName();

    private InternalBeingManagementApi mInternalApi;

    /**
     * Fetches the devices paired to the current user and stores their ids in the cache. It
     * requires a non-empty userBeingId, accessToken and partnerId plus connectivity, and it throws
     * before any request is built if one is missing.
     */
    private boolean isGetDeviceList() {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        if (empty(iUser.userBeingId)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no userBeingId", error.getCode(), null, null);
        }
        if (empty(iUser.accessToken)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken", error.getCode(), null, null);
        }
        if (empty(iUser.partnerId)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no partnerId", error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            // The user being is the "end" of each DevicePairedBy relationship, so the paired
            // device ids come from each entry's "start".
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/relationships?relationshipType=byoc:DevicePairedBy&end=" + iUser.userBeingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent User info GET request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            // Only 200 counts as success here. A 403 returns false so the caller can refresh
            // credentials, 500 and above maps to CLOUD, and everything else (for example 401 or
            // 404) maps to HTTP.
            if (httpRet != HttpURLConnection.HTTP_OK) {
                if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                    return false;
                } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    BeingManagementError error = BeingManagementError.CLOUD;
                    throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
                } else {
                    BeingManagementError error = BeingManagementError.HTTP;
                    throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
                }
            }

            ArrayList<String> deviceBeingIds = new ArrayList<String>();
            String response = IOUtils.toString(conn.getInputStream(), "UTF-8");
            JSONObject mainObject = new JSONObject(response);
            JSONArray relationshipsJSONArray = mainObject.getJSONArray("relationships");
            for (int i = 0; i < relationshipsJSONArray.length(); i++) {
                JSONObject relationshipJSONObject = relationshipsJSONArray.getJSONObject(i);
                // A relationship without "start" throws JSONException, so the cache is not written
                // for that response.
                deviceBeingIds.add(relationshipJSONObject.getString("start"));
            }
            Log.i(TAG, "Number of paired devices=" + deviceBeingIds.size());

            // The cache is written only after the whole array has been parsed, so it never holds a
            // partial list.
            mInternalApi.internalPutCache(deviceBeingIds);
        } catch (IOException|JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return true;
    }

    /**
     * Sends at most two DELETE requests: the first with current credentials and the second only if
     * the refresh succeeds.
     */
    @Override
    public void aopIotCloudUnpairDevice(String deviceBeingId) {

        // A false result means the request was forbidden; retry once with refreshed credentials
        if (!isUnpairDevice(deviceBeingId)) {
            if (mInternalApi.internalUpdateCredentials()) {
                if (!isUnpairDevice(deviceBeingId)) {
                    throwForbiddenException();
                }
            } else {
                throwForbiddenException();
            }
        }
    }

    /**
     * Uses the same retry rule as unpairing: one retry after a successful credential refresh,
     * otherwise the forbidden exception.
     */
    @Override
    public void aopIotCloudUnprovisionDevice(String deviceBeingId) {

        if (!isUnprovisionDevice(deviceBeingId)) {
            if (mInternalApi.internalUpdateCredentials()) {
                if (!isUnprovisionDevice(deviceBeingId)) {
                    throwForbiddenException();
                }
            } else {
                throwForbiddenException();
            }
        }
    }

    /**
     * Deletes the pairing relationship between a device and the current user, so all three user
     * fields must be present. For example, device "d1", partner "p" and user "u" give the path
     * /api/v1/relationships/d1/p:DevicePairedBy/u.
     */
    private boolean isUnpairDevice(String deviceBeingId) {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        if (empty(iUser.userBeingId)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no userBeingId", error.getCode(), null, null);
        }
        if (empty(iUser.accessToken)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken", error.getCode(), null, null);
        }
        if (empty(iUser.partnerId)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no partnerId", error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/relationships/" + deviceBeingId + "/" + iUser.partnerId + ":DevicePairedBy/" + iUser.userBeingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("DELETE");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent unpair Device  DELETE request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            // This DELETE succeeds only with 204. A 200 from the server falls into the HTTP error
            // branch.
            if (httpRet != HttpURLConnection.HTTP_NO_CONTENT) {
                if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                    return false;
                } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR){
                    BeingManagementError error = BeingManagementError.CLOUD;
                    throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
                } else {
                    BeingManagementError error = BeingManagementError.HTTP;
                    throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
                }
            }
                // The local list is changed only after the server confirms the delete. If the id
                // is not in the list, remove leaves it unchanged, and duplicates lose only their
                // first copy.
                ArrayList<String> deviceBeingIds = mInternalApi.internalGetDeviceList();
                deviceBeingIds.remove(deviceBeingId);
                mInternalApi.internalPutCache(deviceBeingIds);
                Log.i(TAG, "Number of paired devices=" + deviceBeingIds.size());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return true;
    }

    /**
     * The path needs only the device id, so only the access token is checked. The user and partner
     * ids are not required here.
     */
    private boolean isUnprovisionDevice(String deviceBeingId) {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        if (empty(iUser.accessToken)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken", error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/beings/" + deviceBeingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("DELETE");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent unprovision Device  DELETE request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            // As with unpairing, only 204 is success and 403 is the retry signal.
            if (httpRet != HttpURLConnection.HTTP_NO_CONTENT) {
                if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                    return false;
                } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    BeingManagementError error = BeingManagementError.CLOUD;
                    throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
                } else {
                    BeingManagementError error = BeingManagementError.HTTP;
                    throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
                }
            }

                // Removing the device being also drops it from the cached paired-device list.
                ArrayList<String> deviceBeingIds = mInternalApi.internalGetDeviceList();
                deviceBeingIds.remove(deviceBeingId);
                mInternalApi.internalPutCache(deviceBeingIds);
                Log.i(TAG, "Number of paired devices=" + deviceBeingIds.size());

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return true;
    }

    /**
     * The returned info is read back from the cache that isGetDeviceInfo fills, not from the HTTP
     * response directly.
     */
    @Override
    public DeviceInfo aopIotCloudGetDeviceInfo(String deviceBeingId) {
        DeviceInfo device;


        if (isGetDeviceInfo(deviceBeingId)){
            device = aopIotCacheGetDeviceInfo(deviceBeingId);
        } else {
            if (mInternalApi.internalUpdateCredentials()) {
                if (isGetDeviceInfo(deviceBeingId)){
                    device = aopIotCacheGetDeviceInfo(deviceBeingId);
                } else {
                    device =  new DeviceInfo();
                    throwForbiddenException();
                }
            } else {
                device = new DeviceInfo();
                throwForbiddenException();
            }
        }
        return device;
    }

    /**
     * Checks deviceBeingId before reading user info, so an empty id fails as INVALID even when
     * credentials are also missing.
     */
    private boolean isGetDeviceInfo(String deviceBeingId) {
        if (empty(deviceBeingId)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no deviceBeingId", error.getCode(), null, null);
        }

        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

        if (empty(iUser.accessToken)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken", error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }

        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/beings/" + deviceBeingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent Device info GET request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            // Here 200 is handled first and returns inside the branch. 403, 5xx and other statuses
            // follow the same mapping as the other calls.
            if (httpRet == HttpURLConnection.HTTP_OK) {
                InternalBeingManagementApi.InternalDeviceInfo iDevice = new InternalBeingManagementApi.InternalDeviceInfo();
                iDevice.deviceBeingId = deviceBeingId;

                String response = IOUtils.toString(conn.getInputStream(), "UTF-8");
                JSONObject mainObject = new JSONObject(response);

                // Every field is optional in the response. The has() guards avoid JSONException
                // for absent keys, and absent fields keep the InternalDeviceInfo defaults.
                if (mainObject.has("beingName"))
                    iDevice.beingName = mainObject.getString("beingName");
                if (mainObject.has("partnerId"))
                    iDevice.partnerId = mainObject.getString("partnerId");
                if (mainObject.has("createTime"))
                    iDevice.createTime = mainObject.getLong("createTime");
                if (mainObject.has("versionTime"))
                    iDevice.versionTime = mainObject.getLong("versionTime");
                if (mainObject.has("country"))
                    iDevice.country = mainObject.getString("country");
                if (mainObject.has("cluster"))
                    iDevice.cluster  = mainObject.getString("cluster");
                if (mainObject.has("displayName"))
                    iDevice.displayName = mainObject.getString("displayName");
                if (mainObject.has("secureDeviceClass"))
                    iDevice.secureDeviceClass = mainObject.getString("secureDeviceClass");
                if (mainObject.has("manufacturerCode"))
                    iDevice.manufacturerCode = mainObject.getString("manufacturerCode");
                if (mainObject.has("modelCode"))
                    iDevice.modelCode = mainObject.getString("modelCode");
                if (mainObject.has("serialNumber"))
                    iDevice.serialNumber = mainObject.getString("serialNumber");
                if (mainObject.has("attributeList")) {
                    JSONObject  attributeListObject = mainObject.getJSONObject("attributeList");
                    Iterator<String> iter = attributeListObject.keys();
                    // The map is built fresh, so a present but empty attributeList yields an empty
                    // map, while an absent one leaves the field unset.
                    iDevice.attributeList = new HashMap<>();
                    while (iter.hasNext()) {
                        String tmpkey = iter.next();
                        iDevice.attributeList.put(tmpkey, attributeListObject.getString(tmpkey));
                    }
                }
                if (mainObject.has("beingInfoLink"))
                    iDevice.beingInfoLink = mainObject.getString("beingInfoLink");
                if (mainObject.has("homeDatacenterPrefix"))
                    iDevice.homeDatacenterPrefix = mainObject.getString("homeDatacenterPrefix");
                if (mainObject.has("homeMqttPrefix"))
                    iDevice.homeMqttPrefix = mainObject.getString("homeMqttPrefix");
                if (mainObject.has("timezone"))
                    iDevice.timezone = mainObject.getString("timezone");
                if (mainObject.has("timezoneInfo")){
                    // timezoneInfo is kept as the JSON text of the nested object rather than
                    // parsed into fields.
                    iDevice.timezoneInfo = mainObject.getJSONObject("timezoneInfo").toString();
                }

                Log.i(TAG, "manufacturerCode=" + iDevice.manufacturerCode + " modelCode=" + iDevice.modelCode + " serialNumber=" + iDevice.serialNumber);
                mInternalApi.internalPutCache(iDevice);
                return true;
            } else if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                return false;
            } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
            } else {
                BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
            }
        } catch (IOException|JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return true;
    }
    @Override
    public void aopIotCloudUpdateDeviceInfo(DeviceInfo device) {

        if (!isUpdateDeviceInfo(device)) {
            if (mInternalApi.internalUpdateCredentials()) {
                if (!isUpdateDeviceInfo(device)) {
                    throwForbiddenException();
                }
            } else {
                throwForbiddenException();
            }
        }
    }

    /**
     * Only a non-empty displayName, a non-empty timezone and a non-empty attributeList are sent.
     * Empty values are omitted rather than sent as blanks, so this call cannot clear a field. If
     * all three are empty, the body is "{}".
     */
    private boolean isUpdateDeviceInfo(DeviceInfo device) {
        if (empty(device.deviceBeingId)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no deviceBeingId", error.getCode(), null, null);
        }
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        if (empty(iUser.accessToken)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken", error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/beings/"+ device.deviceBeingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            // Output must be enabled before getOutputStream, or the connection refuses to send a
            // request body.
            conn.setDoOutput(true);

            JSONObject jsonObject = new JSONObject();
            if (!empty(device.displayName)) {
                jsonObject.put("displayName", device.displayName);
            }
            if (!empty(device.timezone)) {
                jsonObject.put("timezone", device.timezone);
            }
            if (device.attributeList != null && !device.attributeList.isEmpty()) {
                JSONObject attributeJsonObject = new JSONObject();
                Iterator iter = device.attributeList.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String val = device.attributeList.get(key);
                    attributeJsonObject.put(key, val);
                }
                jsonObject.put("attributeList", attributeJsonObject);
            }

            // The body is written and closed before getResponseCode, which is the call that
            // completes the request and reads the reply. The writer uses the platform default
            // charset.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();
            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent update Device POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            // Updates succeed with 200, unlike the deletes, which expect 204.
            if (httpRet == HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "Update Device successful!");
                // Only displayName is copied into the cached device. Cached timezone and
                // attributes stay as they were until the next aopIotCloudGetDeviceInfo.
                if (!empty(device.displayName)) {
                    InternalBeingManagementApi.InternalDeviceInfo iDevice = mInternalApi.internalGetDeviceInfo(device.deviceBeingId);
                    iDevice.displayName = device.displayName;
                    mInternalApi.internalPutCache(iDevice);
                }
                return true;
            } else if (httpRet == HttpURLConnection.HTTP_BAD_REQUEST) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
            } else if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                return false;
            } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
            } else {
                BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet  + ": " + httpMsg, error.getCode(), null, conn);
            }
        } catch (IOException| JSONException e) {
            Log.e(TAG, e.getMessage(),e);
        }
        return true;
    }

}
