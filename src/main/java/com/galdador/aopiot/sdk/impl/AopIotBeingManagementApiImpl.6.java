package com.galdador.aopiot.sdk.impl;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AopIotBeingManagementApiImpl implements AopIotBeingManagementApi {

    /**
     * The tag is taken from the interface name, so logs from this implementation appear under the
     * API's name.
     */
    private static final String TAG = AopIotBeingManagementApi.class.getSimpleName();
    private String mMitosisHost;
    private int mMitosisPort;
    private InternalBeingManagementApi mInternalApi;

    @Override
    public void aopIotCloudAcceptFamilyGroupInvitation(String invitationId, String invitationCode) {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

        // The checks run in this order: token, invitationId, invitationCode, then connectivity.
        // The first one that fails is the one reported, and no request is made.
        if (empty(iUser.accessToken)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken",
                    error.getCode(), null, null);
        }
        if (empty(invitationId)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no invitationId",
                    error.getCode(), null, null);
        }
        if (empty(invitationCode)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no invitationCode",
                    error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(),
                    null, null);
        }
        try {
            // The host is the user's home datacenter prefix with no explicit port, so the https
            // default applies.
            URL url = new URL("https://" + iUser.homeDatacenterPrefix
                    + "/api/v1/groupInvitations/" + invitationId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            // The invitation code travels in a header. The body carries only the accepting user's
            // being id.
            conn.setRequestProperty("X-accessToken", iUser.accessToken);
            conn.setRequestProperty("X-invitationSecret", invitationCode);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("recipientBeingId", iUser.userBeingId);

            // Send post request
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            // Reading the response code completes the request, so the body must already be written
            // and closed above.
            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();

            Log.i(TAG, "Sent accept invite request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "Successfully accepted invite: " + invitationId);
            } else {
                BeingManagementError error;
                // Status mapping: 200 is success; 400, 403 and 404 have their own codes; any
                // status of 500 or above becomes CLOUD. Everything else, for example 401 or 201,
                // becomes HTTP.
                if (httpRet == HttpURLConnection.HTTP_BAD_REQUEST) {
                    error = BeingManagementError.CLOUD_BAD_REQUEST;
                } else if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                    error = BeingManagementError.CLOUD_FORBIDDEN;
                } else if (httpRet == HttpURLConnection.HTTP_NOT_FOUND) {
                    error = BeingManagementError.CLOUD_NOT_FOUND;
                } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    error = BeingManagementError.CLOUD;
                } else {
                    error = BeingManagementError.HTTP;
                }
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
        } catch (IOException | JSONException e) {
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e,
                    null);
        }
    }

    /**
     * Checks all fields (param fields) are not empty.<br/>
     * If empty:<br/>
     * 1. Build the error message based on the HashMap keys in the argument (ex. if key is "accessToken"
     * error message will be "{ error description} : no accessToken")<br/>
     * 2. Throw BeingManagementException<br/><br/>
     * <b>NOTE:</b> HashMap keys are just used to build the error description in the case that
     * field is empty, therefore it does NOT have any influence in the program logic.
     *
     * @param fields      HashMap of field keys and their corresponding values.
     */
    private void checkFieldsAreNotEmpty(Map<String, String> fields) {
        // Only the first empty value found is reported. HashMap iteration order is unspecified, so
        // when several fields are empty, the key named in the message is not fixed.
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (empty(entry.getValue())) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": no " + entry.getKey(), error.getCode(),
                        null, null);
            }
        }
    }

    /* NOTE: Used by APIs which sends object to the cloud in a JSONObject format. */
    private void writeOutputToConnection(HttpURLConnection conn, String output) throws IOException {
        // try-with-resources closes the writer and the stream, which flushes the whole body before
        // the caller reads the response code.
        try (OutputStream os = conn.getOutputStream();
             OutputStreamWriter wr = new OutputStreamWriter(os)) {
            wr.write(output);
        }
    }

    /**
     * This function should only be used when the response is not HTTP_OK.
     *
     * @param conn the HTTPUrlConnection.
     * @throws IOException if an I/O Error occurred
     */
    private void handleHttpErrorStatus(HttpURLConnection conn) throws IOException {
        // Every branch throws, so callers never continue past this call. Unlike the accept path,
        // 400 and 404 are not told apart here and both map to HTTP.
        int httpRet = conn.getResponseCode();
        String httpMsg = conn.getResponseMessage();
        if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
            BeingManagementError error = BeingManagementError.CLOUD_FORBIDDEN;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                    error.getCode(), null, conn);
        } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
            BeingManagementError error = BeingManagementError.CLOUD;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                    error.getCode(), null, conn);
        } else {
            BeingManagementError error = BeingManagementError.HTTP;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                    error.getCode(), null, conn);
        }
    }

    /**
     * Checks if the device is connected to the internet<br/>
     * If NOT:<br/>
     * Throw BeingManagementException
     *
     */
    private void checkIsConnectedToTheInternet() {
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(),
                    null, null);
        }
    }

    /**
     * Closes connections related to the HttpURLConnection.
     * Currently closes opened InputStreams and OutputStream
     *
     * @param conn the HttpURLConnection
     */
    private void closeHttpURLConnectionStreams(HttpURLConnection conn) {
        // Each stream is closed in its own try block, so a failure on one does not skip the
        // others. After a response, getOutputStream may throw, and getInputStream throws for error
        // status codes. Those exceptions are only logged at debug level.
        if (null != conn) {
            try {
                OutputStream os = conn.getOutputStream();
                if (null != os) {
                    os.close();
                }
            } catch (IOException ioe) {
                Log.d(TAG, ioe.getMessage(), ioe);
            }

            try {
                InputStream is = conn.getInputStream();
                if (null != is) {
                    is.close();
                }
            } catch (IOException ioe) {
                Log.d(TAG, ioe.getMessage(), ioe);
            }

            try {
                // getErrorStream returns null when there was no error response, hence the null
                // check.
                InputStream es = conn.getErrorStream();
                if (null != es) {
                    es.close();
                }
            } catch (IOException ioe) {
                Log.d(TAG, ioe.getMessage(), ioe);
            }
        }
    }

    @Override
    public void aopIotCloudRemoveUserFromFamilyGroup(String groupId, String[] beingIds) throws BeingManagementException {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        HashMap<String, String> kv = new HashMap<>();
        kv.put("accessToken", iUser.accessToken);
        kv.put("groupId", groupId);
        checkFieldsAreNotEmpty(kv);

        // Only null is rejected here. An empty array passes and is sent as an empty usersToRemove
        // list.
        if (beingIds == null) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no beingIds or beingIds is empty", error.getCode(),
                    null, null);
        }

        checkIsConnectedToTheInternet();

        HttpURLConnection conn = null;
        try {
            // This request goes to the configured mMitosisHost and mMitosisPort, not to the user's
            // home datacenter prefix.
            URL url =
                    new URL("https://" + mMitosisHost + ":" + mMitosisPort
                            + "/api/v1/familyGroups/" + groupId);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            JSONObject jsonObject = new JSONObject();

            // Each element of the String array becomes one entry of the JSON array, in order.
            JSONArray usersToRemove = new JSONArray(beingIds);
            jsonObject.put("usersToRemove", usersToRemove);

            // Send post request
            writeOutputToConnection(conn, jsonObject.toString());

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();

            Log.i(TAG, "Sent remove family member request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == HttpURLConnection.HTTP_OK) {
                return;
            } else {
                // handleHttpErrorStatus always throws, so no return is needed after it. The
                // finally block still closes the streams.
                handleHttpErrorStatus(conn);
            }
        } catch (IOException | JSONException e) {
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e,
                    null);
        } finally {
            // This runs after the normal return, after the error thrown by handleHttpErrorStatus,
            // and after the FAIL exception alike.
            closeHttpURLConnectionStreams(conn);
        }
    }

    @Override
    public void aopIotCloudUpdateGroup(String groupId, UpdateGroupOptions option, List<String> beingIds) {
        // A null or empty id list logs and returns without contacting the cloud or throwing.
        // option is only dereferenced when there are ids to send.
        if ((beingIds != null) && (beingIds.size() != 0)) {
            String actionKeyName = option.getActionKeyName();

            InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

            if (empty(iUser.accessToken)) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken",
                        error.getCode(), null, null);
            }

            if (!isConnectedToTheInternet()) {
                BeingManagementError error = BeingManagementError.INTERNET;
                throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(),
                        null, null);
            }

            try {
                URL url = new URL("https://" + iUser.homeDatacenterPrefix
                        + "/api/v1/familyGroups/" + groupId);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-accessToken", iUser.accessToken);

                /* Prepare the JSON Object */
                JSONObject jsonObject = new JSONObject();
                JSONArray idArray = new JSONArray(beingIds);
                // The option decides which JSON key carries the id array, so the same endpoint and
                // body shape serve every UpdateGroupOptions value.
                jsonObject.put(actionKeyName, idArray);

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(jsonObject.toString());
                wr.flush();
                wr.close();

                int httpRet = conn.getResponseCode();
                String httpMsg = conn.getResponseMessage();

                Log.i(TAG, "Update group request URL : " + url);
                Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

                if (httpRet == HttpURLConnection.HTTP_OK) {
                    Log.i(TAG, "Successfully updated group: " + groupId);
                } else {
                    // 400 and 404 are not mapped separately here. Anything below 500 other than
                    // 403 becomes HTTP.
                    if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                        BeingManagementError error = BeingManagementError.CLOUD_FORBIDDEN;
                        throw logAndReturnBeingManagementException(
                                error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                                error.getCode(), null, conn);
                    } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        BeingManagementError error = BeingManagementError.CLOUD;
                        throw logAndReturnBeingManagementException(
                                error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                                error.getCode(), null, conn);
                    } else {
                        BeingManagementError error = BeingManagementError.HTTP;
                        throw logAndReturnBeingManagementException(
                                error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                                error.getCode(), null, conn);
                    }
                }
            } catch (IOException | JSONException ex) {
                // The exception is logged here, and the message is then wrapped into a FAIL
                // exception with it as the cause.
                Log.e(TAG, ex.getMessage(), ex);
                BeingManagementError error = BeingManagementError.FAIL;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": " + ex.getMessage(), error.getCode(), ex,
                        null);
            }
        } else {
            Log.e(TAG, "Should not attempt to update the group with no parameter, aborting.");
        }
    }

    @Override
    public boolean aopIotCloudDeleteGroup(String groupId) {
        boolean res = false;
        // A null groupId returns false without a request, the same result a 403 gives. An empty
        // string is not rejected and still reaches the URL.
        if (null == groupId) {
            Log.e(TAG, "Should not attempt to delete a group with no parameter, aborting.");
        } else {
            InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

            if (empty(iUser.accessToken)) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken",
                        error.getCode(), null, null);
            }

            if (!isConnectedToTheInternet()) {
                BeingManagementError error = BeingManagementError.INTERNET;
                throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(),
                        null, null);
            }

            try {
                URL url = new URL("https://" + iUser.homeDatacenterPrefix
                        + "/api/v1/familyGroups/" + groupId);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // DELETE sends no body, so the response code is read straight after the headers
                // are set.
                conn.setRequestMethod("DELETE");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-accessToken", iUser.accessToken);

                int httpRet = conn.getResponseCode();
                String httpMsg = conn.getResponseMessage();

                Log.i(TAG, "Delete group request to URL : " + url);
                Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

                if (httpRet == HttpURLConnection.HTTP_OK) {
                    Log.i(TAG, "Group " + groupId + " deleted");
                    res = true;
                } else if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                    // A 403 is reported through the false return, not as an exception. Only 500
                    // and above, and other unexpected statuses, throw.
                    res = false;
                } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    BeingManagementError error = BeingManagementError.CLOUD;
                    throw logAndReturnBeingManagementException(
                            error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                            error.getCode(), null, conn);
                } else {
                    BeingManagementError error = BeingManagementError.HTTP;
                    throw logAndReturnBeingManagementException(
                            error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                            error.getCode(), null, conn);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                BeingManagementError error = BeingManagementError.FAIL;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": " + e.getMessage(), error.getCode(), e,
                        null);
            }
        }
        return res;
    }

    /**
     * Requests a provisioning token for the device, retrying once with updated credentials
     * when the request is forbidden.
     *
     * @param device {@link DeviceInfo} - the device info of the device
     * @return provision token
     */
    @Override
    public String aopIotCloudGetDeviceProvisioningToken(DeviceInfo device) {
        // The first attempt uses the current credentials. If it is refused, the credentials are
        // refreshed and the request is repeated once. If the refresh fails or the second attempt
        // is refused too, control goes to throwForbiddenException. The token is read from the
        // cache filled by isGetDeviceProvisioningToken, not from a return value.
        String provisioningToken = "";
        // first time trying with current credentials
        if (isGetDeviceProvisioningToken(device)) {
            // obtain the provisioningToken from the cached device info
            DeviceInfo updatedDevice = aopIotCacheGetDeviceInfoBySerialNumber(device.serialNumber);
            provisioningToken = updatedDevice.provisioningToken;
        } else {
            // update the credentials
            if (mInternalApi.internalUpdateCredentials()) {
                // second time trying with new credentials
                if (isGetDeviceProvisioningToken(device)) {
                    // obtain the provisioningToken from the cached device info
                    DeviceInfo updatedDevice = aopIotCacheGetDeviceInfoBySerialNumber(device.serialNumber);
                    provisioningToken = updatedDevice.provisioningToken;
                } else {
                    throwForbiddenException();
                }
            } else {
                throwForbiddenException();
            }
        }
        return provisioningToken;
    }

    /**
     * Asks the provisioning token and URL to the provisioning API and stores them in the cache.
     *
     * @param device {@link DeviceInfo} - the device info of the device
     * @return false if forbidden, true in other case
     */
    private boolean isGetDeviceProvisioningToken(DeviceInfo device) {
        boolean sendResult;
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

        if (empty(iUser.accessToken)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken",
                    error.getCode(), null, null);
        }
        // All four device fields must be non-empty before any network call. They are sent as the
        // request body and copied into the cache entry on success.
        if (empty(device.partnerId)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no partnerId",
                    error.getCode(), null, null);
        }
        if (empty(device.manufacturerCode)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no manufacturerCode", error.getCode(), null, null);
        }
        if (empty(device.modelCode)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no modelCode",
                    error.getCode(), null, null);
        }
        if (empty(device.serialNumber)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no serialNumber",
                    error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(),
                    null, null);
        }

        try {
            URL url =
                    new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/provisioningTokens");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);
            // This enables writing the JSON body below on this connection.
            conn.setDoOutput(true);

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("partnerId", device.partnerId);
            jsonObject.put("manufacturerCode", device.manufacturerCode);
            jsonObject.put("modelCode", device.modelCode);
            // The cloud field is named serialNum, while the local field is serialNumber.
            jsonObject.put("serialNum", device.serialNumber);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();

            Log.i(TAG, "Sent get Device provisioning token POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // Only 201 Created counts as success here. Any other 2xx falls through to the generic
            // HTTP error below.
            if (httpRet == HttpURLConnection.HTTP_CREATED) {
                // The response body is decoded as UTF-8 before parsing.
                String response = IOUtils.toString(conn.getInputStream(), "UTF-8");
                InternalBeingManagementApi.InternalDeviceInfo iDevice =
                        new InternalBeingManagementApi.InternalDeviceInfo();
                JSONObject mainObject = new JSONObject(response);
                // getString throws JSONException when a key is missing. That lands in the catch
                // below, and nothing is put in the cache.
                iDevice.provisioningUrl = mainObject.getString("provisioningUrl");
                iDevice.provisioningToken = mainObject.getString("provisioningToken");

                Log.i(TAG, "provisioningUrl=" + iDevice.provisioningUrl);

                iDevice.partnerId = device.partnerId;
                iDevice.manufacturerCode = device.manufacturerCode;
                iDevice.modelCode = device.modelCode;
                // The serial number must be copied into the cache entry, because the caller looks
                // the entry up again by device.serialNumber.
                iDevice.serialNumber = device.serialNumber;
                mInternalApi.internalPutCache(iDevice);
                sendResult = true;
            } else {
                // A 403 returns false instead of throwing, so
                // aopIotCloudGetDeviceProvisioningToken can refresh the credentials and try
                // exactly once more.
                if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                    sendResult = false;
                } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    BeingManagementError error = BeingManagementError.CLOUD;
                    throw logAndReturnBeingManagementException(
                            error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                            error.getCode(), null, conn);
                } else {
                    BeingManagementError error = BeingManagementError.HTTP;
                    throw logAndReturnBeingManagementException(
                            error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                            error.getCode(), null, conn);
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            sendResult = true;
        }
        return sendResult;
    }

    @Override
    public ArrayList<String> aopIotCloudGetDeviceList() {
        // This follows the same refresh-and-retry-once pattern as the provisioning token, with the
        // ids read from the cache after a successful fetch.
        ArrayList<String> deviceBeingIds = new ArrayList<>();

        // first time trying with current credentials
        if (isGetDeviceList()) {
            // obtain the deviceBeingIds from the cache
            deviceBeingIds = aopIotCacheGetDeviceList();
        } else {
            // update the credentials
            if (mInternalApi.internalUpdateCredentials()) {
                // second time trying with new credentials
                if (isGetDeviceList()) {
                    // obtain the deviceBeingIds from the cache
                    deviceBeingIds = aopIotCacheGetDeviceList();
                } else {
                    throwForbiddenException();
                }
            } else {
                throwForbiddenException();
            }
        }

        return deviceBeingIds;
    }

}
