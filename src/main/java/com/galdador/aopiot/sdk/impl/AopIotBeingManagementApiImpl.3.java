package com.galdador.aopiot.sdk.impl;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the AOP IoT platform Beings Management REST API (services).
 */
public class AopIotBeingManagementApiImpl implements AopIotBeingManagementApi
{
    /**
     * The tag comes from the interface, so log lines appear under the interface's simple name, not
     * this class's.
     */
    private static final String TAG = AopIotBeingManagementApi.class.getSimpleName();

    /*
     * ---------------------------------------------------------------------
     * ---------------------------------------------------------------------
     * Internal helper members
     * ---------------------------------------------------------------------
     * ---------------------------------------------------------------------
     */

    private InternalBeingManagementApi mInternalApi;
    /**
     * This host and port are used by the calls that run without an access token, password reset
     * and reset request.
     */
    private String mMitosisHost;
    private int mMitosisPort;

    private enum UserAccountFunction
    {
        ACTIVATE,
        UPDATE_PASSWORD
    }

    /*
     * ---------------------------------------------------------------------
     * ---------------------------------------------------------------------
     * Public interface from Android -> AOP IoT Cloudlet -> Cloud
     * ---------------------------------------------------------------------
     * ---------------------------------------------------------------------
     */

    @Override
    public void aopIotCloudUpdateUserInfo(UserInfo user) {
        // The credentials are refreshed at most once and the request is retried once. A second
        // 403, or a failed refresh, ends in the forbidden exception.
        if (!isUpdateUserInfo(user)) {
            // something went wrong, try to update Beings credentials
            if (mInternalApi.internalUpdateCredentials()) {
                // retry
                if (!isUpdateUserInfo(user)) {
                    throwForbiddenException();
                }
            } else {
                throwForbiddenException();
            }
        }
    }

    @Override
    public void aopIotCloudUpdateUserInfoWithConfirmationCode(
            UserInfo user,
            String confirmationCode) {
        if (!isUpdateUserInfo(user, confirmationCode)) {
            // something went wrong, try to update Beings credentials
            if (mInternalApi.internalUpdateCredentials()) {
                // retry
                if (!isUpdateUserInfo(user, confirmationCode)) {
                    throwForbiddenException();
                }
            } else {
                throwForbiddenException();
            }
        }
    }

    private boolean isUpdateUserInfo(UserInfo user) {
        return isUpdateUserInfo(user, null);
    }

    /**
     * This returns true on success and false only on 403. Every other failure status throws.
     */
    private boolean isUpdateUserInfo(UserInfo user, String confirmationCode) {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        // These preconditions are checked before any network access. Each one throws rather than
        // returning false, so none of them triggers the credential retry.
        if (empty(iUser.userBeingId)) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": no userBeingId",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (empty(iUser.accessToken)) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": no accessToken",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (!isConnectedToTheInternet()) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INTERNET.getDescription(),
                    BeingManagementError.INTERNET.getCode(),
                    null,
                    null);
        }
        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix +
                    "/api/v1/beings/" + iUser.userBeingId);
            // try to POST JSON object with 'accessToken' in HTTP header
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);
            // An empty confirmation code is treated like null, and no X-otPassword header is sent.
            if (confirmationCode != null && !"".equals(confirmationCode)) {
                // use 'confirmationCode' in HTTP header
                conn.setRequestProperty("X-otPassword", confirmationCode);
            }
            // Every header must be set before getOutputStream() opens the connection.
            // HttpURLConnection throws IllegalStateException for properties set after that.
            conn.setDoOutput(true);
            // create JSON POST data
            JSONObject jsonObject = new JSONObject();
            // Null, empty or non-positive fields are left out of the body. The same conditions
            // below decide which cached fields get overwritten, so both checks must stay in step.
            if (user.versionTime > 0) {
                jsonObject.put("versionTime", user.versionTime);
            }
            if (user.emailList != null && !user.emailList.isEmpty()) {
                JSONObject emailJsonObject = new JSONObject();
                for (int i=0; i < user.emailList.size(); ++i) {
                    EmailEntry emailEntry = user.emailList.get(i);
                    // The address is the JSON key. A duplicate address keeps only the last label,
                    // and a null label drops the entry, because org.json removes a key that is put
                    // with null.
                    emailJsonObject.put(emailEntry.emailAddress, emailEntry.label);
                }
                jsonObject.put("emailList", emailJsonObject);
            }
            if (!empty(user.primaryEmail)) {
                jsonObject.put("primaryEmail", user.primaryEmail);
            }
            if (user.phoneList != null && !user.phoneList.isEmpty()) {
                JSONObject phoneJsonObject = new JSONObject();
                for (int i=0; i < user.phoneList.size(); ++i) {
                    PhoneEntry phoneEntry = user.phoneList.get(i);
                    phoneJsonObject.put(phoneEntry.phoneNumber, phoneEntry.label);
                }
                jsonObject.put("phoneList", phoneJsonObject);
            }
            if (!empty(user.primaryPhone)) {
                jsonObject.put("primaryPhone", user.primaryPhone);
            }
            if (!empty(user.firstName)) {
                jsonObject.put("firstName", user.firstName);
            }
            if (!empty(user.lastName)) {
                jsonObject.put("lastName", user.lastName);
            }
            if (!empty(user.displayName)) {
                jsonObject.put("displayName", user.displayName);
            }
            if (!empty(user.timezone)) {
                jsonObject.put("timezone", user.timezone);
            }
            if (!empty(user.locale)) {
                jsonObject.put("locale", user.locale);
            }
            if (user.attributeList != null && !user.attributeList.isEmpty()) {
                JSONObject attributeJsonObject = new JSONObject();
                Iterator<String> iter = user.attributeList.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String val = user.attributeList.get(key);
                    // A null value removes the key instead of storing it. Duplicate keys cannot
                    // occur because the entries come from a map.
                    attributeJsonObject.put(key, val);
                }
                jsonObject.put("attributeList", attributeJsonObject);
            }
            if (!empty(user.validatePhone)) {
                jsonObject.put("validatePhone", user.validatePhone);
            }
            // send POST data
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();
            // handle response
            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent update User POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            // Only 200 counts as success. Other 2xx codes such as 201 or 204 fall through to the
            // generic HTTP error below.
            if (httpRet == 200) {
                Log.i(TAG, "Update User successful!");
                // update internal cached values as well!
                if (user.versionTime > 0) {
                    iUser.versionTime = user.versionTime;
                }
                if (user.emailList != null && !user.emailList.isEmpty()) {
                    // The caller's list objects are stored themselves, not copies, so later
                    // changes by the caller show up in the cache.
                    iUser.emailList = user.emailList;
                }
                if (!empty(user.primaryEmail)) {
                    iUser.primaryEmail = user.primaryEmail;
                }
                if (user.phoneList != null && !user.phoneList.isEmpty()) {
                    iUser.phoneList = user.phoneList;
                }
                if (!empty(user.primaryPhone)) {
                    iUser.primaryPhone = user.primaryPhone;
                }
                if (!empty(user.firstName)) {
                    iUser.firstName = user.firstName;
                }
                if (!empty(user.lastName)) {
                    iUser.lastName = user.lastName;
                }
                if (!empty(user.displayName)) {
                    iUser.displayName = user.displayName;
                }
                if (!empty(user.timezone)) {
                    iUser.timezone = user.timezone;
                }
                if (!empty(user.locale)) {
                    iUser.locale = user.locale;
                }
                if (user.attributeList != null && !user.attributeList.isEmpty()) {
                    iUser.attributeList = user.attributeList;
                }
                // The cache is written only after a 200, so a rejected update leaves the cached
                // user unchanged.
                mInternalApi.internalPutCache(iUser);
                return true;
            } else if (httpRet == 400) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.INVALID.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.INVALID.getCode(),
                        null,
                        conn);
            } else if (httpRet == 403) {
                // forbidden: let the caller update credentials and retry
                return false;
            } else if (httpRet >= 500) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.CLOUD.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.CLOUD.getCode(),
                        null,
                        conn);
            } else {
                // Everything not handled above ends up here, including 3xx, 401 and 404.
                throw logAndReturnBeingManagementException(
                        BeingManagementError.HTTP.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.HTTP.getCode(),
                        null,
                        conn);
            }
        } catch (IOException | JSONException e) {
            // handled/logged exception
            Log.e(TAG, e.getMessage(), e);
        }
        // errors above are only logged; no credential retry is requested
        return true;
    }

    /**
     * This follows the same single refresh-and-retry pattern as the user info update, with
     * isUpdateUserAccount deciding when a retry is needed.
     */
    @Override
    public void aopIotCloudUpdateUserPassword(String password, String oldPassword) {
        if (!isUpdateUserAccount(password, oldPassword, UserAccountFunction.UPDATE_PASSWORD)) {
            // something went wrong, try to update Beings credentials
            if (mInternalApi.internalUpdateCredentials()) {
                // retry
                if (!isUpdateUserAccount(password, oldPassword, UserAccountFunction.UPDATE_PASSWORD)) {
                    throwForbiddenException();
                }
            } else {
                throwForbiddenException();
            }
        }
    }

    @Override
    public void aopIotCloudResetUserPassword(
            String beingId,
            String password,
            String resetCode) {
        // Validation order decides which message is reported: being id first, then code, then
        // password, then connectivity.
        if (empty(beingId)) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": no userBeingId",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (empty(resetCode)) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": no reset or confirmation token",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (empty(password)) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": no new password",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (!isConnectedToTheInternet()) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INTERNET.getDescription(),
                    BeingManagementError.INTERNET.getCode(),
                    null,
                    null);
        }
        // This call carries no access token and uses the configured mMitosisHost and mMitosisPort
        // instead of the user's homeDatacenterPrefix.
        try {
            // determine URL
            URL url = new URL("https://" + mMitosisHost + ":" + mMitosisPort +
                    "/api/v1/beings/" + beingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            // The length of the code picks the header. A six-character value such as "123456" is
            // sent as X-otPassword, and any other length goes as X-resetToken.
            if (resetCode.length() == 6 /* confirmationCode */) {
                conn.setRequestProperty("X-otPassword", resetCode);
            } else {
                // specify the 'resetToken' in X-resetToken HTTP header
                conn.setRequestProperty("X-resetToken", resetCode);
            }
            conn.setDoOutput(true);
            // create JSON POST data
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("password", password);
            // send POST data
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();
            // handle response
            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent update User POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            if (httpRet == 200) {
                Log.i(TAG, "Password reset successful!");
                return;
            } else if (httpRet == 400) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.INVALID.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.INVALID.getCode(),
                        null,
                        conn);
            } else if (httpRet == 403) {
                // No access token is involved here, so a 403 is thrown at once as CLOUD_FORBIDDEN
                // rather than answered with a credential refresh and retry.
                throw logAndReturnBeingManagementException(
                        BeingManagementError.CLOUD_FORBIDDEN.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.CLOUD_FORBIDDEN.getCode(),
                        null,
                        conn);
            } else if (httpRet >= 500) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.CLOUD.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.CLOUD.getCode(),
                        null,
                        conn);
            } else {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.HTTP.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.HTTP.getCode(),
                        null,
                        conn);
            }
        } catch (IOException | JSONException e) {
            // handled/logged exception
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void aopIotCloudRequestUserPasswordReset(
            String userIdentifier,
            PasswordResetVerificationMethod verificationMethod,
            String appLink) throws BeingManagementException {
        // The identifier must be non-empty and the method non-null. Connectivity is checked last,
        // so input errors are reported even when offline.
        if (empty(userIdentifier)) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": No email or phone number",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (verificationMethod == null) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": No verification method is specified",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (!isConnectedToTheInternet()) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INTERNET.getDescription(),
                    BeingManagementError.INTERNET.getCode(),
                    null,
                    null);
        }
        try {
            // determine URL
            URL url = new URL("https://" + mMitosisHost + ":" + mMitosisPort +
                    "/api/v1/beings/passwordResetToken");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-partnerId", "byoc");
            boolean isEmailSupplied = userIdentifier.contains("@");
            // create JSON POST data
            JSONObject jsonObject = new JSONObject();
            if (isEmailSupplied) {
                jsonObject.put("email", userIdentifier);
            } else {
                jsonObject.put("phone", userIdentifier);
            }
            // The verification channel is chosen separately from the identifier type. A token maps
            // to "email" and a code to "sms", and appLink is sent only with the token method.
            switch (verificationMethod) {
                case PASSWORD_RESET_TOKEN_VERIFICATION:
                    jsonObject.put("verificationMethod", "email");
                    if (!empty(appLink)) {
                        jsonObject.put("appLink", appLink);
                    }
                    break;

                case PASSWORD_CONFIRMATION_CODE_VERIFICATION:
                    jsonObject.put("verificationMethod", "sms");
                    break;

                default:
                    throw logAndReturnBeingManagementException(
                            BeingManagementError.INVALID.getDescription() + ": Unsupported verification method",
                            BeingManagementError.INVALID.getCode(),
                            null,
                            null);
            }
            conn.setDoOutput(true);
            // send POST data
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();
            // handle response
            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            if (httpRet == 200) {
                Log.i(TAG, "Password reset request successful!");
                return;
            } else if (httpRet == 400) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.INVALID.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.INVALID.getCode(),
                        null,
                        conn);
            } else if (httpRet == 403) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.CLOUD_FORBIDDEN.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.CLOUD_FORBIDDEN.getCode(),
                        null,
                        conn);
            } else if (httpRet >= 500) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.CLOUD.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.CLOUD.getCode(),
                        null,
                        conn);
            } else {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.HTTP.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.HTTP.getCode(),
                        null,
                        conn);
            }
        } catch (IOException | JSONException e) {
            // handled/logged exception
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public boolean aopIotCloudRequestOneTimePassword() {
        // This stays true unless the response is a 403.
        boolean requested = true;
        // Get Being credentials
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        if (empty(iUser.userBeingId)) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": no userBeingId",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (empty(iUser.accessToken)) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": no accessToken",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (!isConnectedToTheInternet()) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INTERNET.getDescription(),
                    BeingManagementError.INTERNET.getCode(),
                    null,
                    null);
        }
        try {
            // determine URL
            URL url = new URL("https://" + iUser.homeDatacenterPrefix +
                    "/api/v1/otpTokens/" + iUser.userBeingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            // use 'accessToken'
            conn.setRequestProperty("X-accessToken", iUser.accessToken);
            conn.setDoOutput(true);
            // create empty POST data
            String jsonPostData = "";
            // send POST data
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonPostData);
            wr.flush();
            wr.close();
            // handle response
            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            if (httpRet == 200) {
                Log.i(TAG, "Request one time password is successful!");
            } else if (httpRet == 400) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.INVALID.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.INVALID.getCode(),
                        null,
                        conn);
            } else if (httpRet == 403) {
                // forbidden: report that the request did not go through
                requested = false;
            } else if (httpRet >= 500) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.CLOUD.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.CLOUD.getCode(),
                        null,
                        conn);
            } else {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.HTTP.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.HTTP.getCode(),
                        null,
                        conn);
            }
        } catch (IOException e) {
            // handled/logged exception
            Log.e(TAG, e.getMessage(), e);
        }
        // Only a 403 gives false. An IOException is only logged and still returns true, so true
        // does not prove the request reached the cloud.
        return requested;
    }
}
