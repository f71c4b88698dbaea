package com.galdador.aopiot.sdk.impl;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the being-management cloud calls. Each call validates local state first, then opens a
 * new HttpURLConnection per request. Most failures are thrown as exceptions built by
 * logAndReturnBeingManagementException; only some methods turn a 403 into a false return so the
 * caller can refresh credentials and retry.
 */
public class AopIotBeingManagementApiImpl implements AopIotBeingManagementApi {

    private final static String TAG =
            AopIotBeingManagementApi.class.getSimpleName();

    /**
     * Host and port are used only by OTP verification; other calls take the host from the cached
     * user info.
     */
    private String mMitosisHost;
    private int mMitosisPort;

    /**
     * Selects which JSON keys isUpdateUserAccount sends.
     */
    private enum UserAccountFunction {
        ACTIVATE,
        UPDATE_PASSWORD
    }

    /**
     * Source of cached user info, credential refresh and the user and device caches for every call
     * except OTP verification.
     */
    private InternalBeingManagementApi mInternalApi;

    @Override
    public Map<String, String> aopIotCloudVerifyOneTimePassword(final String userIdentifier, final String oneTimePassword) {
        if (empty(userIdentifier)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": No email or phone number",
                    error.getCode(), null, null);
        }
        if (empty(oneTimePassword)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": No confirmation code",
                    error.getCode(), null, null);
        }
        // Arguments are checked before connectivity, so bad input reports INVALID even offline.
        if (!isConnectedToTheInternet()) {
            final BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            URL url = new URL("https://" + mMitosisHost + ":" + mMitosisPort + "/api/v1/otpTokens/verification");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            // The one-time password travels in a header, not in the JSON body.
            conn.setRequestProperty("X-partnerId", "byoc");
            conn.setRequestProperty("X-otPassword", oneTimePassword);

            boolean isEmailSupplied = userIdentifier.contains("@");

            JSONObject jsonObject = new JSONObject();

            if (isEmailSupplied) {
                jsonObject.put("email", userIdentifier);
            } else {
                jsonObject.put("phone", userIdentifier);
            }

            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            // The body must be fully written and closed before this call, which sends the request
            // and reads the status.
            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();

            Log.i(TAG, "Sent update User POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // Only a 200 body is parsed. A missing confirmationCode or beingId key makes getString
            // throw JSONException, which ends in a null return.
            if (httpRet == 200) {
                Log.i(TAG, "Password reset request successful!");
                String response = IOUtils.toString(conn.getInputStream(), "UTF-8");
                // The payload holds the confirmation code, so only its size is logged.
                Log.i(TAG, "Response payload length: " + response.length());
                JSONObject mainObject = new JSONObject(response);

                // TreeMap keeps the keys sorted, so iteration yields beingId before
                // confirmationCode.
                final Map<String, String> map = new TreeMap<>();
                map.put("confirmationCode", mainObject.getString("confirmationCode"));
                map.put("beingId", mainObject.getString("beingId"));
                return map;
            } else if (httpRet == 400){
                // 400 can mean invalid credentials.
                final BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);

            } else if (httpRet == 403){
                // 403 is permission denied.
                final BeingManagementError error = BeingManagementError.CLOUD_FORBIDDEN;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);

            } else if (httpRet >= 500) {
                // These can be server or cloud error
                final BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);

            } else {
                final BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
        } catch (IOException | JSONException e) {
            // IO and JSON failures yield null instead of an exception; callers must check for
            // null.
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns true on 200 and false on 403, and throws for other statuses. IO or JSON failures are
     * rethrown as FAIL with the cause attached, unlike OTP verification, which returns null.
     */
    private boolean isUpdateUserAccount(final String password, final String oldPassword, final UserAccountFunction func) {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

        if (empty(iUser.userBeingId)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no userBeingId",
                    error.getCode(), null, null);
        }
        if (empty(iUser.accessToken)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken",
                    error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            final BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            // Account calls address the user's home datacenter prefix with no explicit port,
            // unlike OTP verification, which uses the configured host and port.
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/beings/" + iUser.userBeingId);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");

            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            conn.setDoOutput(true);

            JSONObject jsonObject = new JSONObject();

            // The same two arguments fill different JSON keys per function: confirmEmail and
            // confirmCode for ACTIVATE, password and oldPassword for UPDATE_PASSWORD.
            switch (func) {
                case ACTIVATE:
                    jsonObject.put("confirmEmail", password);
                    jsonObject.put("confirmCode", oldPassword);
                    break;
                case UPDATE_PASSWORD:
                    jsonObject.put("password", password);
                    jsonObject.put("oldPassword", oldPassword);
                    break;
                // Reached only if a UserAccountFunction constant is added without a matching case
                // here.
                default:
                    final BeingManagementError error = BeingManagementError.FAIL;
                    throw logAndReturnBeingManagementException(error.getDescription() + ": unreachable code", error.getCode(), null, null);
            }

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();

            Log.i(TAG, "Sent update User POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == 200) {
                Log.i(TAG, "Update User successful!");
                return true;
            } else if (httpRet == 400){
                // 400 can mean invalid credentials.
                final BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);

            } else if (httpRet == 403){
                // 403 is permission denied.
                return false;

            } else if (httpRet >= 500) {
                // These can be server or cloud error
                final BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);

            } else {
                // Nothing else can be handled
                final BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
        } catch (IOException | JSONException e) {
            final BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
    }

    @Override
    public void aopIotCloudUpdateNotificationToken(final String token) {
        // A false result means only a 403. Credentials are refreshed once and the update retried
        // once; a second 403 or a failed refresh becomes a forbidden exception. Every other
        // outcome is already thrown by the helper.
        if (!isUpdateNotificationToken(token)){
            if (mInternalApi.internalUpdateCredentials()){
                if (!isUpdateNotificationToken(token)){
                    throwForbiddenException();
                }
            }
            else {
                throwForbiddenException();
            }
        }
    }

    /**
     * Returns true on 200, false only on 403, and throws for other statuses. All local fields are
     * checked before connectivity, so a missing field reports INVALID even when offline.
     */
    private boolean isUpdateNotificationToken(final String token) {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        if (empty(iUser.userBeingId)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no userBeingId",
                    error.getCode(), null, null);
        }
        if (empty(iUser.accessToken)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken",
                    error.getCode(), null, null);
        }
        // sessionNum becomes the last path segment, so zero or negative values are rejected before
        // any request.
        if (iUser.sessionNum <= 0) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no sessionNum",
                    error.getCode(), null, null);
        }
        if (token == null) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": null token",
                    error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            final BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            // Path is /api/v1/sessions/<userBeingId>/<sessionNum>; being 42 with session 3 gives
            // .../sessions/42/3.
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/sessions/" + iUser.userBeingId + "/" + iUser.sessionNum);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");

            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            conn.setDoOutput(true);

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("pushNotificationToken", token);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();

            Log.i(TAG, "Sent update pushNotificationToken POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == 200) {
                Log.i(TAG, "Update pushNotificationToken successful!");
                // The cached token changes only after the server accepts it, so the cache never
                // holds a token the server rejected.
                iUser.pushNotificationToken = token;
                mInternalApi.internalPutCache(iUser);
                return true;
            } else if (httpRet == 400){
                // 400 can mean invalid credentials.
                final BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);

            } else if (httpRet == 403){
                // 403 is permission denied.
                return false;

            } else if (httpRet >= 500) {
                // These can be server or cloud error
                final BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);

            } else {
                // Nothing else can be handled
                final BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            // Not treated as a permission failure, so no credential refresh is attempted.
            return true;
        }
    }

    @Override
    public void aopIotCloudLogoutUser() {
        // Same single refresh-and-retry as the notification token update: false from isLogoutUser
        // means 403 only.
        if (!isLogoutUser()){
            if (mInternalApi.internalUpdateCredentials()){
                if (!isLogoutUser()){
                    throwForbiddenException();
                }
            }
            else {
                throwForbiddenException();
            }
        }
    }

    /**
     * Success is 204 only; any other status except 403, including 200, throws CLOUD. The result
     * stays true unless a 403 sets it false.
     */
    private boolean isLogoutUser() {
        boolean result = true;

        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        if (empty(iUser.userBeingId)) {
            final BeingManagementError error = BeingManagementError.CLOUD_USER_NOT_LOGGED_IN;
            throw logAndReturnBeingManagementException(error.getDescription() + ": userBeingId is empty",
                    error.getCode(), null, null);
        }
        if(iUser.sessionNum <= 0) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": bad sessionNum",
                    error.getCode(), null, null);
        }
        if (empty(iUser.accessToken)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken",
                    error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            final BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/sessions/" + iUser.userBeingId + "/" + iUser.sessionNum);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("DELETE");

            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            // DELETE sends no body, so output is not enabled; getResponseCode is what sends the
            // request.
            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();

            Log.i(TAG, "Sent DELETE data request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == 204) {
                Log.i(TAG, "Logout User successful!");
                // The cached user is replaced by a freshly constructed one rather than edited, and
                // the device list is cleared too, so no field of the logged-out user stays cached.
                InternalBeingManagementApi.InternalUserInfo emptyUser = new InternalBeingManagementApi.InternalUserInfo();
                mInternalApi.internalPutCache(emptyUser);
                mInternalApi.internalClearDevices();
            }
            else if (httpRet == 403){
                // 403 is permission denied.
                result = false;
            }
            else {
                // Nothing else can be handled
                final BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }

        } catch (IOException e) {
            final BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
        return result;
    }

    /**
     * Expects 201. The group id comes from the response body; the Location header is only logged.
     * A 403 here throws CLOUD_FORBIDDEN with no credential refresh, and 400 falls through to the
     * generic HTTP error.
     */
    @Override
    public CreateFamilyGroupResponse aopIotCloudCreateFamilyGroupForUser() {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

        if (empty(iUser.userBeingId)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no userBeingId",
                    error.getCode(), null, null);
        }
        if (empty(iUser.accessToken)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken",
                    error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            final BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/familyGroups");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);
            conn.setDoOutput(true);

            // getOutputStream connects, so every request property must be set before this line.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("organizerBeingId", iUser.userBeingId);

            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();

            Log.i(TAG, "Sent create family group POST request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // branch for status code
            if (httpRet == 201) {
                String location = conn.getHeaderField("Location");
                Log.d(TAG, "Location: " + location);

                String response = IOUtils.toString(conn.getInputStream(), "UTF-8");
                final CreateFamilyGroupResponse createFamilyGroupResponse = new CreateFamilyGroupResponse();
                JSONObject mainObject = new JSONObject(response);
                createFamilyGroupResponse.groupId = mainObject.getString("groupId");
                return createFamilyGroupResponse;
            }

            // Reached only when the status is not 201.
            if (httpRet == 403){
                // 403 is permission denied.
                final BeingManagementError error = BeingManagementError.CLOUD_FORBIDDEN;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
            else if (httpRet >= 500) {
                final BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
            else {
                final BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
        } catch (IOException | JSONException e) {
            final BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(error.getDescription() + ": " +e.getMessage(), error.getCode(), e, null);
        }
    }
}
