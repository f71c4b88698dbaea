package com.galdador.aopiot.sdk.impl;

import android.content.Context;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the being management API against the Mitosis cloud.
 */
public class AopIotBeingManagementApiImpl implements AopIotBeingManagementApi {

    /**
     * This fixed partner ID is sent with every request and stored in cached user records.
     */
    private static final String DEFAULT_PARTNER_ID = "byoc";

    /**
     * Logs are tagged with the interface name, not this class's name.
     */
    private static final String TAG = AopIotBeingManagementApi.class.getSimpleName();

    // HTTP response codes
    private final int OK = 200;
    private final int CREATED = 201;
    private final int NO_CONTENT = 204;
    private final int BAD_REQUEST = 400;
    private final int FORBIDDEN = 403;
    private final int NOT_FOUND = 404;
    private final int CONFLICT = 409;
    private final int IM_A_TEAPOT = 418;
    private final int UNEXPECTED = 500;

    private Context mContext;
    private String mMitosisHost;
    private int mMitosisPort;
    private InternalBeingManagementApi mInternalApi;

    public AopIotBeingManagementApiImpl(Context context) {
        // This is checked first because the settings lookup below needs the context.
        if (context == null) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no context",
                    error.getCode(), null, null);
        }
        mContext = context;

        // Settings are read once here, so later configuration changes need a new instance.
        ConfigApi.Settings settings = ConfigApi.get(mContext);
        if (empty(settings.mitosisHost)) {
            BeingManagementError error = BeingManagementError.CLOUD_UNKNOWN_HOST;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no hostname",
                    error.getCode(), null, null);
        }
        mMitosisHost = settings.mitosisHost;

        if (settings.mitosisBasPort < 0) {
            BeingManagementError error = BeingManagementError.CLOUD_UNKNOWN_PORT;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": port=" + settings.mitosisBasPort,
                    error.getCode(), null, null);
        }
        mMitosisPort = settings.mitosisBasPort;

        // This is created last, so a failed host or port check never builds the internal API.
        mInternalApi = new InternalBeingManagementApi(mContext);
    }

    @Override
    public void aopIotCloudSignupUser(UserInfo user, String appLink) {
        // Precondition: user is non-null, or this first field read throws NullPointerException.
        if (empty(user.username)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no username",
                    error.getCode(), null, null);
        }
        if (empty(user.password)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no password",
                    error.getCode(), null, null);
        }
        if (empty(user.country)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no country",
                    error.getCode(), null, null);
        }

        // This runs after the field checks, so bad input is reported as INVALID even when offline.
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(
                    error.getDescription(),
                    error.getCode(), null, null);
        }

        if (empty(user.primaryEmail) && user.username.contains("@")) {
            user.primaryEmail = user.username;
        }

        try {
            URL url;
            url = new URL("https://" + mMitosisHost + ":" + mMitosisPort + "/api/v1/userSignups");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");

            conn.setDoOutput(true);

            // Write POST message body
            JSONObject jsonObject = new JSONObject();
            JSONObject userData = new JSONObject();
            userData.put("beingType", "user");
            userData.put("partnerId", DEFAULT_PARTNER_ID);
            userData.put("username", user.username);
            userData.put("password", user.password);
            // This is always put, but org.json drops a key whose value is null, so a null
            // primaryEmail is simply absent from the body.
            userData.put("primaryEmail", user.primaryEmail);
            userData.put("country", user.country);
            // Optional fields are added only when non-empty. The required fields were validated
            // before the request.
            if (!empty(user.timezone)) {
                userData.put("timezone", user.timezone);
            }
            if (!empty(user.locale)) {
                userData.put("locale", user.locale);
            }
            if (user.emailList != null && !user.emailList.isEmpty()) {
                JSONObject emailJsonObject = new JSONObject();
                for (int i = 0; i < user.emailList.size(); i++) {
                    EmailEntry emailEntry = user.emailList.get(i);
                    // Addresses are the keys, so a repeated address keeps only the last label, and
                    // a null label removes the entry.
                    emailJsonObject.put(emailEntry.emailAddress, emailEntry.label);
                }
                userData.put("emailList", emailJsonObject);
            }
            if (user.phoneList != null && !user.phoneList.isEmpty()) {
                JSONObject phoneJsonObject = new JSONObject();
                for (int i = 0; i < user.phoneList.size(); i++) {
                    PhoneEntry phoneEntry = user.phoneList.get(i);
                    // This uses the same keying as the email list: a repeated number keeps only
                    // the last label.
                    phoneJsonObject.put(phoneEntry.phoneNumber, phoneEntry.label);
                }
                userData.put("phoneList", phoneJsonObject);
            }
            if (!empty(user.primaryPhone)) {
                userData.put("primaryPhone", user.primaryPhone);
            }
            if (!empty(user.firstName)) {
                userData.put("firstName", user.firstName);
            }
            if (!empty(user.lastName)) {
                userData.put("lastName", user.lastName);
            }
            if (!empty(user.displayName)) {
                userData.put("displayName", user.displayName);
            }
            if (user.attributeList != null && !user.attributeList.isEmpty()) {
                JSONObject attributeJsonObject = new JSONObject();
                // The raw iterator casts keys and values to String. Any other type throws
                // ClassCastException, which the catch below does not handle.
                for (Iterator iter = user.attributeList.keySet().iterator(); iter.hasNext(); ) {
                    String key = (String) iter.next();
                    String val = (String) user.attributeList.get(key);
                    attributeJsonObject.put(key, val);
                }
                userData.put("attributeList", attributeJsonObject);
            }
            jsonObject.put("userData", userData);
            // appLink sits beside userData, not inside it, and is left out when empty.
            if (!empty(appLink)) {
                jsonObject.put("appLink", appLink);
            }
            // No charset is given, so the platform default is used. On Android that is UTF-8,
            // which matches the JSON content type.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent create User POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // Only 200 counts as success here. A 201, or any other code below 500 except 400, ends
            // in the HTTP error.
            if (httpRet == OK) {
                Log.i(TAG, "Signup user success");
            } else if (httpRet == BAD_REQUEST) {
                BeingManagementError error = BeingManagementError.INVALID;
                // Errors raised after a response pass the connection, while checks made before the
                // request pass null.
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            } else if (httpRet >= UNEXPECTED) {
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
        } catch (IOException | JSONException e) {
            // An IOException or JSONException ends here. It is logged and the method returns
            // normally, so the caller sees the same outcome as a 200.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void aopIotCloudCreateUser(UserInfo user, String emailVerificationToken) {
        if (user == null) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no user info",
                    error.getCode(), null, null);
        }
        if (empty(user.username)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no username",
                    error.getCode(), null, null);
        }
        if (empty(user.password)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no password",
                    error.getCode(), null, null);
        }
        if (empty(user.country)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no country",
                    error.getCode(), null, null);
        }
        if (empty(emailVerificationToken)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no email verification token",
                    error.getCode(), null, null);
        }

        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(
                    error.getDescription(),
                    error.getCode(), null, null);
        }

        try {
            URL url;
            url = new URL("https://" + mMitosisHost + ":" + mMitosisPort + "/api/v1/beings");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");

            conn.setDoOutput(true);

            // Write POST message body
            JSONObject jsonObject = new JSONObject();
            // Unlike signup, the fields are sent flat at the top level rather than inside a
            // userData object.
            jsonObject.put("beingType", "user");
            jsonObject.put("partnerId", DEFAULT_PARTNER_ID);
            jsonObject.put("username", user.username);
            jsonObject.put("password", user.password);
            jsonObject.put("country", user.country);
            jsonObject.put("emailVerificationToken", emailVerificationToken);
            // The primary email sent is always the username. user.primaryEmail is not read by this
            // method.
            jsonObject.put("primaryEmail", user.username);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent create User POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // Success here is 201 only, while signup accepts 200 only.
            if (httpRet == CREATED) {
                // The body is read only on 201, because for error codes
                // HttpURLConnection.getInputStream() throws instead of returning the body.
                String response = IOUtils.toString(conn.getInputStream(), "UTF-8");
                // Parse JSON
                JSONObject mainObject = new JSONObject(response);
                // Build iUser
                InternalBeingManagementApi.InternalUserInfo iUser = new InternalBeingManagementApi.InternalUserInfo();
                // beingId is the one required response field. getString throws JSONException when
                // it is missing, which skips the cache write below.
                iUser.userBeingId = mainObject.getString("beingId");
                Log.i(TAG, "userBeingId = " + iUser.userBeingId);
                iUser.partnerId = DEFAULT_PARTNER_ID;
                iUser.username = user.username;
                iUser.password = user.password;
                if (mainObject.has("sessionNum")) {
                    // getLong also accepts a numeric string such as "7". Any other non-number
                    // throws JSONException.
                    iUser.sessionNum = mainObject.getLong("sessionNum");
                }
                if (mainObject.has("refreshToken")) {
                    iUser.refreshToken = mainObject.getString("refreshToken");
                }
                if (mainObject.has("refreshTokenExpiresInSec")) {
                    // This is stored as a string even when the server sends a number, since
                    // org.json getString coerces it: 3600 becomes "3600".
                    iUser.refreshTokenExpiresInSec = mainObject.getString("refreshTokenExpiresInSec");
                }
                if (mainObject.has("datacenter")) {
                    iUser.dataCenter = mainObject.getString("datacenter");
                }
                if (mainObject.has("beingInfoLink")) {
                    iUser.beingInfoLink = mainObject.getString("beingInfoLink");
                }
                if (mainObject.has("homeDatacenterPrefix")) {
                    iUser.homeDatacenterPrefix = mainObject.getString("homeDatacenterPrefix");
                }
                if (mainObject.has("accessTokenLink")) {
                    iUser.accessTokenLink = mainObject.getString("accessTokenLink");
                }
                if (mainObject.has("mqttClientId")) {
                    iUser.clientId = mainObject.getString("mqttClientId");
                }
                // The cache is written only after every field above has parsed, so a failed parse
                // leaves it untouched. The cached record holds the password as given.
                mInternalApi.internalPutCache(iUser);
            } else if (httpRet == BAD_REQUEST) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            } else if (httpRet == CONFLICT) {
                // A 409 is reported as CLOUD_USER_EXISTS. Signup has no such case and reports 409
                // as HTTP.
                BeingManagementError error = BeingManagementError.CLOUD_USER_EXISTS;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            } else if (httpRet >= UNEXPECTED) {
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
        } catch (IOException | JSONException e) {
            // An IOException or JSONException is only logged, and that includes a response without
            // beingId. The method returns normally and nothing is cached.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void aopIotCloudEmailVerificationResend(String email, String appLink, String locale) {
        if (empty(email)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no email",
                    error.getCode(), null, null);
        }
        // appLink is required here, though signup treats it as optional.
        if (empty(appLink)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no appLink",
                    error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(
                    error.getDescription(),
                    error.getCode(), null, null);
        }

        try {
            URL url;
            url = new URL("https://" + mMitosisHost + ":" + mMitosisPort + "/api/v1/emailVerificationResends");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            // The partner ID goes in a header here, while signup and create send it in the body.
            conn.setRequestProperty("X-partnerId", DEFAULT_PARTNER_ID);

            conn.setDoOutput(true);

            // Write POST message body
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("emailAddress", email);
            jsonObject.put("appLink", appLink);
            if (!empty(locale)) {
                jsonObject.put("locale", locale);
            }
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent create User POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == OK) {
                Log.i(TAG, "Resend verification email success");
            } else if (httpRet == BAD_REQUEST) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            } else if (httpRet >= UNEXPECTED) {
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
        } catch (IOException | JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void aopIotCloudEmailVerificationChange(String oldEmail, String newEmail, String password, String appLink, String locale) {
        if (empty(oldEmail)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no oldEmail",
                    error.getCode(), null, null);
        }
        if (empty(newEmail)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no newEmail",
                    error.getCode(), null, null);
        }
        if (empty(password)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no password",
                    error.getCode(), null, null);
        }
        if (empty(appLink)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no appLink",
                    error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(
                    error.getDescription(),
                    error.getCode(), null, null);
        }

        try {
            URL url;
            // This is the same endpoint as the resend call. The server can tell a change from a
            // resend only by the extra newEmailAddress and password fields in the body.
            url = new URL("https://" + mMitosisHost + ":" + mMitosisPort + "/api/v1/emailVerificationResends");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-partnerId", DEFAULT_PARTNER_ID);

            conn.setDoOutput(true);

            // Write POST message body
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("emailAddress", oldEmail);
            jsonObject.put("newEmailAddress", newEmail);
            jsonObject.put("password", password);
            jsonObject.put("appLink", appLink);
            if (!empty(locale)) {
                jsonObject.put("locale", locale);
            }
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent create User POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == OK) {
                Log.i(TAG, "Change email success");
            } else if (httpRet == BAD_REQUEST) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            } else if (httpRet >= UNEXPECTED) {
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
        } catch (IOException | JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
