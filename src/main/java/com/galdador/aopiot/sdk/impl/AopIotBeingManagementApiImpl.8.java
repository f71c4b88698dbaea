package com.galdador.aopiot.sdk.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AopIotBeingManagementApiImpl implements AopIotBeingManagementApi {

    /**
     * The tag uses the interface name, so log lines from this class appear under the API's name.
     */
    private static final String TAG = AopIotBeingManagementApi.class.getSimpleName();

    private enum UserAccountFunction {
        ACTIVATE,
        UPDATE_PASSWORD
    }

    /**
     * Codes from -1 to -6 are local failures, codes from -100 down to -111 are cloud responses,
     * and -1000 marks unimplemented calls. toString gives, for example, "-3: Generic HTTP
     * failure".
     */
    public enum BeingManagementError {
        OK(0, "OK"),
        INVALID(-1, "Invalid parameters"),
        FAIL(-2, "Generic failure"),
        HTTP(-3, "Generic HTTP failure"),
        NETWORK(-4, "Generic network failure"),
        INTERNET(-5, "No Internet connection"),
        LOGGED_IN(-6, "Already logged in"),
        CLOUD(-100, "Cloud - Generic failure"),
        CLOUD_USER_EXISTS(-101, "Being management - User Being already exists"),
        CLOUD_FORBIDDEN(-102, "Being management - Being doesn't have authorization"),
        CLOUD_EXT_PROVIDER_INVALID(-103, "Being management - Invalid external provider"),
        CLOUD_EXT_PROVIDER_CONNECT(-104, "Being management - Cannot connect to external provider"),
        CLOUD_EXT_PROVIDER_PROFILE(-105, "Being management - Missing external provider profile ID"),
        CLOUD_EXT_PROVIDER_FORBIDDEN(-106, "Being management - Cannot login to external provider"),
        CLOUD_UNKNOWN_HOST(-107, "Cloud - Unknown hostname or IP address"),
        CLOUD_UNKNOWN_PORT(-108, "Cloud - Unknown port"),
        CLOUD_USER_NOT_LOGGED_IN(-109, "Being management - User not logged in"),
        CLOUD_BAD_REQUEST(-110, "Being management - Bad request.  Check status subcodes for details"),
        CLOUD_NOT_FOUND(-111, "Being management - Not found.  Check status subcodes for details"),

        NOT_IMPLEMENTED(-1000, "Being management - Feature not implemented yet");

        private final int code;
        private final String description;

        BeingManagementError(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
        public int getCode() {
            return code;
        }
        @Override
        public String toString() {
            return code + ": " + description;
        }
    }

    private InternalBeingManagementApi mInternalApi;
    private Context mContext;

    /**
     * Copies the cached user field by field. The internal clientId is exposed as mqttClientId, and
     * the access token is not copied.
     */
    @Override
    public AopIotBeingManagementApi.UserInfo aopIotCacheGetUserInfo() {
        AopIotBeingManagementApi.UserInfo user = new AopIotBeingManagementApi.UserInfo();
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

        user.userBeingId =  iUser.userBeingId;
        user.username =  iUser.username;
        user.password =  iUser.password;
        user.country =  iUser.country;
        user.timezone =  iUser.timezone;
        user.locale =  iUser.locale;
        user.emailList =  iUser.emailList;
        user.primaryEmail =  iUser.primaryEmail;
        user.phoneList =  iUser.phoneList;
        user.primaryPhone =  iUser.primaryPhone;
        user.firstName =  iUser.firstName;
        user.lastName =  iUser.lastName;
        user.displayName =  iUser.displayName;
        user.attributeList =  iUser.attributeList;
        user.status =  iUser.status;
        user.createTime =  iUser.createTime;
        user.versionTime =  iUser.versionTime;
        user.externalProviderIds =  iUser.externalProviderIds;
        user.appId =  iUser.appId;
        user.accessTokenLink =  iUser.accessTokenLink;
        user.beingInfoLink =  iUser.beingInfoLink;
        user.homeDatacenterPrefix = iUser.homeDatacenterPrefix;
        user.mqttClientId = iUser.clientId;
        user.homeMqttPrefix = iUser.homeMqttPrefix;
        user.dataCenter = iUser.dataCenter;

        return user;
    }

    @Override
    public ArrayList<String> aopIotCacheGetDeviceList() {
        return mInternalApi.internalGetDeviceList();
    }

    @Override
    public AopIotBeingManagementApi.DeviceInfo aopIotCacheGetDeviceInfo(String deviceBeingId) {
        AopIotBeingManagementApi.DeviceInfo device = new AopIotBeingManagementApi.DeviceInfo();
        InternalBeingManagementApi.InternalDeviceInfo iDevice = mInternalApi.internalGetDeviceInfo(deviceBeingId);

        // A cache miss, shown by an empty id, returns a DeviceInfo with only default fields
        // instead of null.
        if(!empty(iDevice.deviceBeingId)) {
            device.beingName = iDevice.beingName;
            device.deviceBeingId = iDevice.deviceBeingId;
            device.partnerId = iDevice.partnerId;
            device.createTime = iDevice.createTime;
            device.versionTime = iDevice.versionTime;
            device.country = iDevice.country;
            device.displayName = iDevice.displayName;
            device.secureDeviceClass = iDevice.secureDeviceClass;
            device.manufacturerCode = iDevice.manufacturerCode;
            device.modelCode = iDevice.modelCode;
            device.serialNumber = iDevice.serialNumber;
            device.deviceLocation = iDevice.deviceLocation;
            device.provisioningToken = iDevice.provisioningToken;
            device.attributeList = iDevice.attributeList;
            device.beingInfoLink = iDevice.beingInfoLink;

            device.homeDatacenterPrefix = iDevice.homeDatacenterPrefix;
            device.homeMqttPrefix = iDevice.homeMqttPrefix;

            device.timezone = iDevice.timezone;
            // A missing or empty timezoneInfo string leaves device.timezoneInfo unset.
            if (!TextUtils.isEmpty(iDevice.timezoneInfo)) {
                try {
                    JSONObject timezoneInfo = new JSONObject(iDevice.timezoneInfo);
                    // The object is attached before its fields are parsed, so a JSON error
                    // part-way through leaves a partly filled timezoneInfo on the device.
                    device.timezoneInfo = new TimezoneInfo();
                    if(timezoneInfo.has("standardTimeOffset")) {
                        device.timezoneInfo.standardTimeOffset = timezoneInfo.getLong("standardTimeOffset");
                    }
                    if(timezoneInfo.has("dstOffset")) {
                        device.timezoneInfo.dstOffset = timezoneInfo.getInt("dstOffset");
                    }
                    if(timezoneInfo.has("nextTransitionTimes")) {
                        JSONArray transitionTimes = timezoneInfo.getJSONArray("nextTransitionTimes");
                        device.timezoneInfo.nextTransitionTimes = new ArrayList<>();
                        for(int i = 0; i < transitionTimes.length(); i++) {
                            TransitionTimeInfo transInfo = new TransitionTimeInfo();
                            JSONObject json = transitionTimes.getJSONObject(i);
                            if(json.has("startTime")) {
                                transInfo.startTime = json.getLong("startTime");
                            }
                            if(json.has("endTime")) {
                                transInfo.endTime = json.getLong("endTime");
                            }
                            if(json.has("dstOffset")) {
                                transInfo.dstOffset = json.getInt("dstOffset");
                            }
                            device.timezoneInfo.nextTransitionTimes.add(transInfo);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return device;
    }

    @Override
    public AopIotBeingManagementApi.DeviceInfo aopIotCacheGetDeviceInfoBySerialNumber(String serialNumber) {
        AopIotBeingManagementApi.DeviceInfo device = new AopIotBeingManagementApi.DeviceInfo();
        InternalBeingManagementApi.InternalDeviceInfo iDevice = mInternalApi.internalGetDeviceInfoBySerialNumber(serialNumber);

        // Here a cache hit is judged by serial number. Unlike the lookup by id, no timezone fields
        // are copied.
        if(!empty(iDevice.serialNumber)) {
            device.beingName = iDevice.beingName;
            device.deviceBeingId = iDevice.deviceBeingId;
            device.partnerId = iDevice.partnerId;
            device.createTime = iDevice.createTime;
            device.versionTime = iDevice.versionTime;
            device.country = iDevice.country;
            device.displayName = iDevice.displayName;
            device.secureDeviceClass = iDevice.secureDeviceClass;
            device.manufacturerCode = iDevice.manufacturerCode;
            device.modelCode = iDevice.modelCode;
            device.serialNumber = iDevice.serialNumber;
            device.deviceLocation = iDevice.deviceLocation;
            device.provisioningToken = iDevice.provisioningToken;
            device.attributeList = iDevice.attributeList;
            device.beingInfoLink = iDevice.beingInfoLink;

            device.homeDatacenterPrefix = iDevice.homeDatacenterPrefix;
            device.homeMqttPrefix = iDevice.homeMqttPrefix;

        }

        return device;
    }

    @Override
    public AopIotBeingManagementApi.DeviceRcmdHistory aopIotDeviceGetRcmdHistory(String deviceId, String startingPoint, Integer limit, String end, String direction) {
        String limitString = "";
        String startingPointString = "";
        String endString = "";
        String directionString = "";

        DeviceRcmdHistory rcmdHistory = new DeviceRcmdHistory();

        if(limit != null) {
            limitString = "&limit=" + limit.toString();
        }
        if(startingPoint!=null && !startingPoint.isEmpty()) {
            startingPointString = "&position=" + startingPoint;
        }
        if(end!=null && !end.isEmpty()) {
            endString = "&end=" + end;
        }
        if(direction!=null && !direction.isEmpty()) {
            directionString = "&direction=" + direction;
        }

        try {
            String devicePrefix;
            InternalBeingManagementApi.InternalDeviceInfo iDevice = mInternalApi.internalGetDeviceInfo(deviceId);
            // The cached device prefix is preferred, and the cloud lookup runs only when the cache
            // has none.
            if (!empty(iDevice.homeDatacenterPrefix)) {
                devicePrefix = iDevice.homeDatacenterPrefix;
            } else {
                DeviceInfo device = aopIotCloudGetDeviceInfo(deviceId);
                devicePrefix = device.homeDatacenterPrefix;
            }

            // Each optional part starts with '&' so any combination can follow beingId, and values
            // are appended as given. For example, limit 20 and startingPoint "abc" give
            // "...?beingId=<id>&limit=20&position=abc".
            URL url = new URL("https://" + devicePrefix + "/api/v1/commands/?beingId="+deviceId + limitString + startingPointString + endString + directionString);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");

            InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
            // A missing token throws before any request goes out. BeingManagementException is
            // unchecked, so it is not caught by the IOException and JSONException handlers below.
            if(empty(iUser.accessToken)) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken", error.getCode(), null, null);
            }
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            // HttpURLConnection sends the request only when the response is first asked for, so
            // the access token header must be set before this call.
            int httpRet=conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent RcmdHisotry GET request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == HttpURLConnection.HTTP_OK) {
                // The list is created only on a 200 response, so it is empty rather than null when
                // the body has no commandList.
                rcmdHistory.commands = new ArrayList<>();
                String response = IOUtils.toString(conn.getInputStream(), "UTF-8");
                JSONObject mainObject = new JSONObject(response);
                JSONArray commandsList;
                if(mainObject.has("count")) {
                    rcmdHistory.count = mainObject.getInt("count");
                }
                if(mainObject.has("hasMore")) {
                    rcmdHistory.hasMore = mainObject.getBoolean("hasMore");
                }
                if(mainObject.has("nextPosition")) {
                    rcmdHistory.nextPosition = mainObject.getString("nextPosition");
                }
                if(mainObject.has("commandList")) {
                    commandsList = mainObject.getJSONArray("commandList");
                    for (int i = 0; i < commandsList.length(); i++) {
                        JSONObject commandJson = commandsList.getJSONObject(i);
                        Command command = new Command();

                        if(commandJson.has("receiverId")) {
                            command.receiverId = commandJson.getString("receiverId");
                        }
                        if(commandJson.has("senderId")) {
                            command.senderId = commandJson.getString("senderId");
                        }
                        if(commandJson.has("sentTime")) {
                            command.sentTime = commandJson.getString("sentTime");
                        }
                        if(commandJson.has("commandPayload")) {
                            command.commandPayload = commandJson.getString("commandPayload");
                        }
                        if(commandJson.has("channel")) {
                            command.channel = commandJson.getString("channel");
                        }
                        if(commandJson.has("commandAckPayload")) {
                            command.commandAckPayload = commandJson.getString("commandAckPayload");
                        }

                        rcmdHistory.commands.add(command);
                    }
                }

                return rcmdHistory;
            } else if (httpRet == HttpURLConnection.HTTP_BAD_REQUEST) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
            } else if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                // A 403 returns null instead of throwing, so callers must handle a null result as
                // well as an exception.
                return null;
            } else if (httpRet >= 500) {
                BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
            } else {
                BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
            }
        } catch (IOException e) {
            // On an I/O or parse failure the partly filled history is returned. Its commands list
            // is still unset if the failure happened before a 200 response, or holds only the
            // commands parsed so far.
            Log.e(TAG, e.getMessage(), e);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return rcmdHistory;
    }

    @Override
    public void aopIotDeviceLoginUser(AopIotBeingManagementApi.UserInfo user, String deviceBeingId) {
        Log.e(TAG, "aopIotDeviceLoginUser() not implemented yet.");
    }

    @Override
    public AopIotBeingManagementApi.DeviceInfo aopIotDeviceGetDeviceInfo() {
        AopIotBeingManagementApi.DeviceInfo device = new AopIotBeingManagementApi.DeviceInfo();
        Log.e(TAG, "aopIotDeviceGetDeviceInfo() not implemented yet.");
        return device;
    }

    @Override
    public void aopIotDeviceUpdateDeviceInfo(AopIotBeingManagementApi.DeviceInfo device) {
        Log.e(TAG, "aopIotDeviceUpdateDeviceInfo() not implemented yet.");
    }

    @Override
    public void aopIotDeviceLogoutUser() {
        Log.e(TAG, "aopIotDeviceLogoutUser() not implemented yet.");
    }

    private boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private void throwForbiddenException()
    {
        BeingManagementError error = BeingManagementError.CLOUD_FORBIDDEN;
        throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
    }

    /**
     * getActiveNetworkInfo gives null when there is no default network, which counts as not
     * connected.
     */
    private boolean isConnectedToTheInternet(){
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private String getResponseAsString(URLConnection conn) throws IOException {
        String response = null;
        try (InputStream in = conn.getInputStream()) {
            response = IOUtils.toString(conn.getInputStream(), "UTF-8");
        }
        return response;
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw" and the compiler
     * treats the call as ending the path. When conn is non-null, the X-Request-ID header and any
     * "statusSubcodes" in the error body are attached to it.
     */
    private BeingManagementException logAndReturnBeingManagementException(String message, int errorCode, Throwable cause, HttpURLConnection conn) {
        if (cause != null) {
            Log.e(TAG, cause.getMessage(), cause);
        }

        List<Integer> statusSubcodes = new ArrayList<>();
        String requestId = null;

        if (conn != null) {
            requestId = conn.getHeaderField("X-Request-ID");
        }

        if (conn != null) {
            String errorResponse = null;
            try (InputStream errorStream = conn.getErrorStream()) {
                if (errorStream != null) {
                    errorResponse = IOUtils.toString(errorStream, "UTF-8");
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException occurred on attempting to parse HttpURLConnection errorStream", e);
            }

            if (errorResponse != null) {
                Log.e(TAG, "Response: " + errorResponse);
                JSONObject responseJSON = null;
                try {
                    // A body that is not JSON leaves the subcode list empty and is not treated as
                    // a failure.
                    responseJSON = new JSONObject(errorResponse);
                } catch (JSONException e) {
                    Log.d(TAG, "developerMessage and statusSubcodes were not returned in the response body.", e);
                }

                JSONArray statusSubcodesJSON = null;
                if (responseJSON != null) {
                    try {
                        statusSubcodesJSON = responseJSON.getJSONArray("statusSubcodes");
                    } catch (JSONException e) {
                        Log.d(TAG, "statusSubcodes was not returned in the response body.", e);
                    }

                    if (statusSubcodesJSON != null) {
                        // Each entry is parsed on its own, so one entry that is not a string or
                        // not numeric does not stop the remaining subcodes from being collected.
                        for (int x = 0; x < statusSubcodesJSON.length(); x++) {
                            try {
                                String codeStr = statusSubcodesJSON.getString(x);
                                // Only "BAS"-prefixed subcodes are kept, as their numeric part
                                if(codeStr.startsWith("BAS")) {
                                    try {
                                        // Strips the three-character "BAS" prefix and keeps the
                                        // rest as a number, so "BAS1234" becomes 1234. A tail that
                                        // is not an integer is logged and that one entry is
                                        // dropped.
                                        int code = Integer.valueOf(codeStr.substring(3));
                                        statusSubcodes.add(code);
                                    }
                                    catch(Exception e) {
                                        Log.e(TAG, "parsing sub code error");
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "Failed to parse statusSubcodes in the response. It is expected to be a JSON array of Strings.", e);
                            }
                        }
                    }
                }
            }
        }


        // requestId stays null when there is no connection or the header is absent, and
        // statusSubcodes is never null, only empty.
        BeingManagementException e = new BeingManagementException(message, errorCode, statusSubcodes, requestId, cause);
        Log.e(TAG, e.getMessage());
        return e;
    }

    @Override
    public ConnectionInfo aopIotCloudGetConnectionInfoFromBeingId(String beingId) {
        ConnectionInfo connectionInfo = new ConnectionInfo();

        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        // The user's own id, group ids and group invitation ids all use the user's prefixes and
        // MQTT client id. Device ids use the device's prefixes and leave mqttClientId unset.
        if(TextUtils.equals(iUser.userBeingId, beingId) || isGroupId(beingId) || isGroupInvititationId(beingId)) {
            connectionInfo.homeDatacenterPrefix = iUser.homeDatacenterPrefix;
            connectionInfo.homeMqttPrefix = iUser.homeMqttPrefix;
            connectionInfo.mqttClientId = iUser.clientId;

        } else {
            InternalBeingManagementApi.InternalDeviceInfo iDevice = mInternalApi.internalGetDeviceInfo(beingId);
            // beingId must be non-null here. If the cached device does not match, the prefixes are
            // fetched from the cloud.
            if(beingId.equals(iDevice.deviceBeingId)) {
                connectionInfo.homeDatacenterPrefix = iDevice.homeDatacenterPrefix;
                connectionInfo.homeMqttPrefix = iDevice.homeMqttPrefix;
            } else {
                DeviceInfo deviceInfo = aopIotCloudGetDeviceInfo(beingId);
                connectionInfo.homeDatacenterPrefix = deviceInfo.homeDatacenterPrefix;
                connectionInfo.homeMqttPrefix = deviceInfo.homeMqttPrefix;
            }
        }
        return connectionInfo;
    }

    /**
     * "gi_" does not start with "g_", so group invitation ids need their own check below.
     */
    private boolean isGroupId(String id) {
        return id != null && id.startsWith("g_");
    }

    private boolean isGroupInvititationId(String id) {
        return id != null && id.startsWith("gi_");
    }
}
